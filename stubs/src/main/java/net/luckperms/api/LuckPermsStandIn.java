// Stand-in for the LuckPerms plug-in (not served by any registry here) on the real net.luckperms:api types: loaded
// groups, each user's primary group and GroupCreateEvent for the subscribers; Proxy answers only those members.
package net.luckperms.api;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.group.GroupCreateEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

public class LuckPermsStandIn {

    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<UUID, String> primaryGroups = new HashMap<>();
    private final List<Map.Entry<Class<?>, Consumer<Object>>> subscribers = new ArrayList<>();

    public LuckPermsStandIn() {
        createGroup("default");
    }

    /** Makes this the instance that LuckPermsProvider.get() gives. */
    @SuppressWarnings("unchecked")
    public void register() {
        LuckPermsProvider.register(proxy(LuckPerms.class, (method, args) -> switch(method) {
            case "getGroupManager" -> proxy(GroupManager.class, (m, a) -> m.equals("getLoadedGroups") ? new HashSet<>(groups.values()) : unsupported(m));
            case "getUserManager" -> proxy(UserManager.class, (m, a) -> m.equals("getUser") ? user((UUID) a[0]) : unsupported(m));
            case "getEventBus" -> proxy(EventBus.class, (m, a) -> {
                if(!m.equals("subscribe") || a.length != 2) {
                    return unsupported(m);
                }
                subscribers.add(Map.entry((Class<?>) a[0], (Consumer<Object>) a[1]));
                // Only the two-argument subscribe is answered, and it returns null, whereas the
                // real LuckPerms EventBus also offers a plug-in-scoped subscribe and returns an
                // EventSubscription.
                return null;
            });
            default -> unsupported(method);
        }));
    }

    public void setPrimaryGroup(UUID user, String group) {
        primaryGroups.put(user, group.toLowerCase());
    }

    /** Creates the group under its lower-case name and posts a GroupCreateEvent to the subscribers. */
    public void createGroup(String name) {
        Group group = proxy(Group.class, (m, a) -> m.equals("getName") ? name.toLowerCase() : unsupported(m));
        groups.put(name.toLowerCase(), group);
        GroupCreateEvent event = proxy(GroupCreateEvent.class, (m, a) -> m.equals("getGroup") ? group : unsupported(m));
        for(Map.Entry<Class<?>, Consumer<Object>> subscriber : subscribers) {
            if(subscriber.getKey().isInstance(event)) {
                subscriber.getValue().accept(event);
            }
        }
    }

    private User user(UUID uuid) {
        return proxy(User.class, (m, a) -> m.equals("getPrimaryGroup") ? primaryGroups.getOrDefault(uuid, "default") : unsupported(m));
    }

    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> switch(method.getName()) {
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> answer.apply(method.getName(), args);
        }));
    }

    private static Object unsupported(String method) {
        // Any member not listed above throws here, unlike the real LuckPerms API, which implements
        // all of them.
        throw new UnsupportedOperationException(method + " is not part of the LuckPerms stand-in");
    }
}
