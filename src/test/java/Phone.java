import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import cylalio.mobile.nokia.n60m2.GameScreen;

/**
 * Runs GameMidlet in MicroEmulator without a window, as the phone does, and presses its keys.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    /**
     * Starts the emulator with an empty record store and waits for the menu; extraArgs are more
     * emulator arguments, such as "--propertiesjad" and a JAD file.
     */
    static GameMidlet start(String... extraArgs) {
        List<String> args = new ArrayList<>(List.of("--rms", "memory", "--appclassloader", "system", "--resizableDevice", "176", "208", "GameMidlet"));
        args.addAll(List.of(extraArgs));
        Headless.main(args.toArray(new String[0]));
        return waitForMenu();
    }

    /** Starts the game again from the emulator's launcher, keeping the record store. */
    static GameMidlet restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return waitForMenu();
    }

    private static GameMidlet waitForMenu() {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && GameScreen.lastSlot == 1, 20000);
        return (GameMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Moves down the menu to entry and chooses it. */
    static void choose(MainCanvas canvas, String entry) {
        for (int i = 0; i < 9 && !canvas.renderer.texts[0][0].equals(entry); i++)
            press(DOWN);
        if (!canvas.renderer.texts[0][0].equals(entry))
            throw new AssertionError("no menu entry " + entry);
        press(FIRE);
    }

    static void press(int keyCode) {
        hold(keyCode, 150);
    }

    static void hold(int keyCode, long millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(millis);
        display.keyReleased(keyCode);
        sleep(250);
    }

    /** A private field of the game's object, for a test to look at or set up. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private number field of the game's object. */
    static int number(Object object, String name) {
        return ((Number) get(object, name)).intValue();
    }

    static void set(Object object, String name, Object value) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a private method of the game's object by its name. */
    static Object call(Object object, String name, Object... args) {
        for (Method method : object.getClass().getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
                try {
                    method.setAccessible(true);
                    return method.invoke(object, args);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
        throw new IllegalArgumentException(name);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
