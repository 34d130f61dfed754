/*
 * Checks the main menu in the emulator: which entry shows as the keys move through it, and that
 * the sound setting survives leaving and restarting the game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import cylalio.mobile.Util;
import cylalio.mobile.nokia.n60m2.GameScreen;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static GameMidlet midlet;

    @BeforeClass
    public static void start() {
        midlet = Phone.start();
    }

    private static String label() {
        return midlet.canvas.renderer.texts[0][0];
    }

    @Test
    public void a_upAndDownWrapThroughTheSevenEntries() {
        assertEquals("开始游戏", label());

        // UP from the first entry wraps to the last, and seven DOWN presses then go once round all
        // seven entries back to the first.
        Phone.press(Phone.UP);
        assertEquals("退出游戏", label());
        String[] entries = {"开始游戏", "声音：开", "高分榜", "游戏帮助", "按键说明", "关于", "退出游戏"};
        for (int i = 0; i < entries.length; i++) {
            Phone.press(Phone.DOWN);
            assertEquals(entries[i], label());
        }
    }

    @Test
    public void b_soundChoiceIsSavedOnExitAndKeptAfterARestart() {
        while (!label().startsWith("声音"))
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("声音：关", label());
        assertFalse(midlet.canvas.isSoundEnabled());

        while (!label().equals("退出游戏"))
            Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext().isLauncher(), 5000);
        assertEquals(0, GameScreen.threadsRunning);
        // After the exit the stored props hold only key 0, set to 0 for sound off.
        assertEquals("[0]=0", Util.loadGameProps());

        GameMidlet first = midlet;
        // Phone.restart keeps the in-memory record store, so the new midlet reads the saved
        // choice.
        midlet = Phone.restart();
        assertNotSame(first, midlet);
        Phone.press(Phone.DOWN);
        assertEquals("声音：关", label());
        assertFalse(midlet.canvas.isSoundEnabled());
    }
}
