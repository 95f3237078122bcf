package de.zaltevia.chatmanager.chatformat;

/**
 * A LuckPerms group's chat prefix and suffix as written in groups.yml, with '&' color codes and
 * placeholders not yet replaced.
 */
public class Group {

    private final String name;
    private final String prefix;
    private final String suffix;

    public Group(String name, String prefix, String suffix) {
        this.name = name;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Read on every chat message, so a changed groups.yml shows only once new Group objects are
     * built.
     */
    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }
}
