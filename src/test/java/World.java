import java.lang.reflect.Field;

/**
 * Reads the actors of the running game (their fields are private to Actor).
 */
final class World {
    private World() {
    }

    static Object get(Object actor, String name) {
        return field(Actor.class, actor, name);
    }

    // A private field of owner (null for a static one), set to the value first where one is given
    static Object field(Class<?> type, Object owner, String name, Object... value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            if (value.length > 0) {
                field.set(owner, value[0]);
            }
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int intOf(Object actor, String name) {
        return ((Integer) get(actor, name)).intValue();
    }

    static Actor player() {
        return (Actor) get(null, "player");
    }

    // The first live actor of a type, or null
    static Actor find(int type) {
        Actor[] pool = (Actor[]) get(null, "actorPool");
        int count = intOf(null, "poolCount");
        for (int i = 0; i < count; i++) {
            if (!((Boolean) get(pool[i], "remove")).booleanValue() && intOf(pool[i], "actorType") == type) {
                return pool[i];
            }
        }
        return null;
    }

    static int count(int type) {
        Actor[] pool = (Actor[]) get(null, "actorPool");
        int count = intOf(null, "poolCount");
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (!((Boolean) get(pool[i], "remove")).booleanValue() && intOf(pool[i], "actorType") == type) {
                n++;
            }
        }
        return n;
    }

    static String describe() {
        Actor[] pool = (Actor[]) get(null, "actorPool");
        int count = intOf(null, "poolCount");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Actor a = pool[i];
            if (!((Boolean) get(a, "remove")).booleanValue()) {
                s.append(' ').append(intOf(a, "actorType")).append('@').append(intOf(a, "posX")).append(',')
                        .append(intOf(a, "posY")).append(" k").append(intOf(a, "kind")).append(" m")
                        .append(intOf(a, "mode")).append(" hp").append(intOf(a, "health"));
            }
        }
        return s.toString();
    }

    // The first live actor of a kind that still has health, or null
    static Actor findKind(int kind) {
        Actor[] pool = (Actor[]) get(null, "actorPool");
        int count = intOf(null, "poolCount");
        for (int i = 0; i < count; i++) {
            if (!((Boolean) get(pool[i], "remove")).booleanValue() && intOf(pool[i], "kind") == kind
                    && intOf(pool[i], "health") > 0) {
                return pool[i];
            }
        }
        return null;
    }
}
