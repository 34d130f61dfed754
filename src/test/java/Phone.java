import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import cylalio.mobile.nokia.n60m2.GameScreen;

/**
 * Runs GameMidlet in MicroEmulator without a window, as the phone does, and presses its keys.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Starts the emulator with an empty record store and waits for the menu. */
    static GameMidlet start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "176", "208", "GameMidlet"});
        return waitForMenu();
    }

    /** Starts the MIDlet again in the same emulator, keeping its record store. */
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

    static String record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return new String(rs.getRecord(1));
        } finally {
            rs.closeRecordStore();
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out " + MIDletBridge.getCurrentMIDlet() + " " + GameScreen.lastSlot + " " + GameScreen.threadsRunning);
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
