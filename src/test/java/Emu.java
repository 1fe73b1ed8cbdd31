import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Runs the game as a user does, in a windowless MicroEmulator inside the test JVM, and reaches the
 * game's state through the emulator's MIDlet class loader.
 */
final class Emu {
    /**
     * Game classes are looked up through this loader so that reflection reaches the running game's
     * statics.
     */
    private static ClassLoader loader;

    /** Starts the MIDlet (again, once it was destroyed) and waits until it runs. */
    static synchronized void start() throws Exception {
        // Statics persist between tests while the MIDlet lives. One started game serves every test
        // until a test exits it.
        if (loader != null && get("CMIDlet", "instance") != null) {
            return;
        }
        Object old = MIDletBridge.getCurrentMIDlet();
        org.microemu.app.Headless.main(new String[] { "--resizableDevice", "320", "240", "--appclasspath", "target/classes", "CMIDlet" });
        long end = System.currentTimeMillis() + 20000;
        // Waits for a MIDlet other than the one present before launch, so that a restart is not
        // mistaken for the destroyed instance.
        while (MIDletBridge.getCurrentMIDlet() == old || !"CMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("MIDlet did not start");
            }
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Leaves through the title's Exit entry, then starts the game afresh up to its splash. */
    static void restart() throws Exception {
        toTitle();
        key(-1); // Exit is the last entry
        key(-5);
        start();
        if (!waitFor(20000, () -> "SplashCanvas".equals(current()))) {
            throw new IllegalStateException("no splash");
        }
        Thread.sleep(500);
    }

    /** Starts the game if needed, answers the splash's sound question with on, waits for the title. */
    static void toTitle() throws Exception {
        start();
        if (scene() == 0) {
            if (!waitFor(20000, () -> "SplashCanvas".equals(current()))) {
                throw new IllegalStateException("no splash");
            }
            Thread.sleep(500);
            key(-6);
            if (!waitFor(60000, () -> scene() == 2)) {
                throw new IllegalStateException("no title after the splash");
            }
        }
        // State 1 is paused, and the select key sets it back to 0.
        if ((Integer) call("Game", "getState") == 1) {
            key(-5);
        }
        if (scene() != 2) {
            // Another test left the game elsewhere: back to the title the way the menus do it.
            while ((Integer) get("Inventory", "stackTop") >= 0) {
                call("Inventory", "popMenuMode");
            }
            set("Inventory", "open", false);
            call("Game", "changeScene", (byte) 2);
            Thread.sleep(200);
        }
    }

    /** Class name of the screen the display shows. */
    static String current() {
        Object d = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        return d == null ? null : d.getClass().getName();
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // Walks up the superclasses because getDeclaredField sees only the fields a class declares
        // itself.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    /** A field of a game object. */
    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    /** Calls a method by name and argument count; o is a game object or a class name for statics. */
    static Object call(Object o, String name, Object... args) throws Exception {
        // The first method with the right name and argument count wins, so overloads of equal
        // arity are not told apart. Boxed arguments such as (byte) 2 are unboxed by invoke.
        Class<?> c = o instanceof String ? type((String) o) : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof String ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a device key on the current screen, holding it for two frames. */
    static void key(int code) throws Exception {
        press(code);
        Thread.sleep(160);
        release(code);
        Thread.sleep(160);
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to ms for the check to hold. */
    static boolean waitFor(long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(40);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return check.ok();
    }

    static int scene() throws Exception {
        return (Integer) get("Game", "sceneId");
    }
}
