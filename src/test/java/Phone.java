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
    static final int UP = -1, DOWN = -2, FIRE = -5;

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

    static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(150);
        display.keyReleased(keyCode);
        sleep(250);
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
