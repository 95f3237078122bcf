// Stand-in for the Bukkit server API (not served by any registry here): the chat colour and format codes.
package org.bukkit;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'),
    DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    private static final String COLORS = "0123456789abcdefr";
    private static final String FORMATS = "klmno";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }

    /** Turns each altColorChar that stands before a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for(int i = 0; i < chars.length - 1; i++) {
            char next = Character.toLowerCase(chars[i + 1]);
            // No x is taken here, unlike Bukkit, which also turns &x for hex colours.
            if(chars[i] == altColorChar && (COLORS + FORMATS).indexOf(next) > -1) {
                chars[i] = '§';
                chars[i + 1] = next;
            }
        }
        return new String(chars);
    }

    /** The codes in force at the end of the text: the last colour, then the formats set after it. */
    public static String getLastColors(String input) {
        String result = "";
        for(int i = 0; i < input.length() - 1; i++) {
            if(input.charAt(i) == '§') {
                char next = input.charAt(i + 1);
                if(COLORS.indexOf(next) > -1) {
                    result = "§" + next;
                }
                else if(FORMATS.indexOf(next) > -1) {
                    result += "§" + next;
                }
            }
        }
        return result;
    }
}
