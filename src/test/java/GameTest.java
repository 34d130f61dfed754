/*
 * Plays the game in the emulator through Phone's key presses, reflective field access and timed
 * polling. The tests run in name order on one midlet started once, and each starts where the one
 * before left off: b loads a stage, c to e play its battle, f loses it and returns to the menu,
 * and g to i start from the menu. GameScreen.lastSlot tells which screen is up: 1 menu, 4 stage
 * select, 5 battle, 8 upload.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cylalio.mobile.Util;
import cylalio.mobile.nokia.n60m2.GameScreen;

/** The screens past the menu and the battle, played with the phone's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    private static GameMidlet midlet;
    private static MainCanvas canvas;

    @BeforeClass
    public static void start() {
        midlet = Phone.start();
        canvas = midlet.canvas;
    }

    private static boolean flag(String name) {
        return Phone.<Boolean>get(canvas, name);
    }

    /**
     * Returns a copy, so the stream runs over the elements present now rather than over the list
     * the game keeps changing.
     */
    private static Vector<short[]> list(String name) {
        return new Vector<>(Phone.<Vector<short[]>>get(canvas, name));
    }

    /** From the menu through the intro to stage select, then to the stage steps down the list. */
    private static void startStage(int steps) {
        // Kept so the wait below can tell a newly made fade sprite from the old one; the wait ends
        // when the new one's slot 20 reads 0.
        Object before = Phone.get(canvas, "fadeSprite");
        Phone.choose(canvas, "开始游戏");
        Phone.press(Phone.FIRE);
        assertEquals(4, GameScreen.lastSlot);
        for (int i = 0; i < steps; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.get(canvas, "fadeSprite") != before && Phone.<short[]>get(canvas, "fadeSprite")[20] == 0, 8000);
    }

    @Test
    public void a_startShowsTheIntroThenOnlyTheUnlockedStages() {
        Phone.choose(canvas, "开始游戏");
        assertEquals(3, GameScreen.lastSlot);
        // Save key 30 is the highest unlocked stage; at 2, four DOWN presses from stage 0 stop at
        // 2.
        MainCanvas.saveData = Util.setInt(MainCanvas.saveData, 30, 2);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameScreen.lastSlot);

        for (int i = 0; i < 4; i++)
            Phone.press(Phone.DOWN);
        assertEquals(2, Phone.number(canvas, "scrollStep"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.number(canvas, "scrollStep"));

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameScreen.lastSlot);
        assertFalse(flag("inSubScreen"));
    }

    @Test
    public void b_theChosenStageSlidesToTheCentreAndLoads() {
        Phone.choose(canvas, "开始游戏");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(flag("scrolling"));
        // The loaded stage's name fills text table 4, item 0; stages count from 0, so the second
        // one is 1.
        Phone.waitFor(() -> "第二关".equals(canvas.renderer.texts[4][0]), 5000);
        assertEquals(1, Phone.number(canvas, "stage"));
    }

    @Test
    public void c_aimRaiseFireWeaponsAndBomb() {
        Phone.waitFor(() -> Phone.get(canvas, "fadeSprite") != null && Phone.<short[]>get(canvas, "fadeSprite")[20] == 0, 5000);
        // the freeze an item gives keeps the enemies still meanwhile
        short[] cannon = Phone.get(canvas, "cannonSprite");
        // Phone.get returns the game's own array, so this writes the cannon's freeze count, which
        // a freeze item sets to 100.
        cannon[24] = 30000;
        Phone.set(canvas, "frozen", true);

        short[] cursor = Phone.get(canvas, "cursorSprite");
        for (int i = 0; i < 5; i++)
            Phone.press(Phone.RIGHT);
        assertEquals(6, cursor[16]);
        assertEquals(6, cursor[4]);
        // The cursor's set [4] follows its slot 16; seven LEFT presses from 6 end at 0, so the aim
        // stops at its low end.
        for (int i = 0; i < 7; i++)
            Phone.press(Phone.LEFT);
        assertEquals(0, cursor[16]);

        Phone.hold(Phone.UP, 600);
        assertTrue(Phone.number(canvas, "scrollY") > 0);
        // DOWN is held longer than UP was, so scrollY comes all the way back to 0.
        Phone.hold(Phone.DOWN, 1500);
        assertEquals(0, Phone.number(canvas, "scrollY"));

        int shots = Phone.number(canvas, "shotCount");
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.number(canvas, "shotCount") == shots + 1, 2000);
        assertTrue(list("drawList").stream().anyMatch(s -> s[3] == 23));

        // With one weapon STAR keeps index 0; cannon slot 22 at 1 unlocks the second, and STAR
        // then cycles 1 and 0.
        Phone.press(Phone.STAR);
        assertEquals(0, Phone.number(canvas, "weaponIndex"));
        cannon[22] = 1;
        Phone.press(Phone.STAR);
        assertEquals(1, Phone.number(canvas, "weaponIndex"));
        Phone.press(Phone.STAR);
        assertEquals(0, Phone.number(canvas, "weaponIndex"));

        Phone.call(canvas, "spawnEnemy", 0);
        // Slot 26 counts bombs; POUND spends this one, clears the spawned enemy and adds animation
        // 19, set 12 to the draw list.
        cannon[26] = 1;
        Phone.press(Phone.POUND);
        assertEquals(0, cannon[26]);
        assertTrue(list("enemyList").isEmpty());
        assertTrue(list("drawList").stream().anyMatch(s -> s[3] == 19 && s[4] == 12));
        Phone.waitFor(() -> cannon[25] == 0, 3000);
    }

    @Test
    public void d_pauseThenSaveAndResumeFromTheMenu() {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(flag("battlePaused"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(flag("battlePaused"));

        // LEFT_SOFT in the running battle saves and returns to the menu, whose first entry becomes
        // 继续游戏, with key 30 still 2.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, GameScreen.lastSlot);
        assertEquals("继续游戏", canvas.renderer.texts[0][0]);
        assertEquals(2, Util.getInt(Util.loadGameProps(), 30, -1));

        // Continuing reopens stage 1 already paused, so RIGHT_SOFT is needed to play on.
        Phone.press(Phone.FIRE);
        assertEquals(5, GameScreen.lastSlot);
        assertEquals(1, Phone.number(canvas, "stage"));
        assertTrue(flag("battlePaused"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(flag("battlePaused"));
    }

    @Test
    public void e_aHiddenScreenPausesTheBattle() {
        // the host hides the screen on the thread that paints while the game thread waits for it
        boolean[] hidden = {false};
        Display.getDisplay(midlet).callSerially(() -> {
            canvas.repaint();
            Phone.sleep(300);
            canvas.hideNotify();
            hidden[0] = true;
        });
        Phone.waitFor(() -> hidden[0], 3000);
        assertTrue(flag("battlePaused"));
        // Showing a Form hides the canvas and stops the game threads; they start again once the
        // canvas is shown, but the battle stays paused.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        Phone.waitFor(() -> GameScreen.threadsRunning == 0, 3000);
        Display.getDisplay(midlet).setCurrent(canvas);
        Phone.waitFor(() -> GameScreen.threadsRunning > 0, 3000);
        Phone.sleep(300);
        assertTrue(flag("battlePaused"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(flag("battlePaused"));
    }

    @Test
    public void f_anEnemyOnTheCannonIsDefeatThenTheUploadScreen() {
        short[] cannon = Phone.get(canvas, "cannonSprite");
        short[] enemy = (short[]) Phone.call(canvas, "spawnEnemy", 0);
        // On the cannon's spot the enemy turns the cannon to set 3 and the stage sprite to set 2,
        // the same sets RulesTest checks for a lost stage.
        enemy[1] = cannon[1];
        enemy[2] = cannon[2];
        Phone.waitFor(() -> cannon[4] == 3 && Phone.<short[]>get(canvas, "stageSprite")[4] == 2, 2000);
        Phone.waitFor(() -> GameScreen.lastSlot == 8, 6000);
        assertTrue(canvas.hasScore);
        assertEquals(0, canvas.screenSprite[4]);
        // Keys 40 to 44 hold the five best scores, best first, so this score now leads them.
        assertEquals(canvas.score, Util.getInt(Util.loadGameProps(), 40, -1));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameScreen.lastSlot);
    }

    @Test
    public void g_theBossCallsWalkersAndItsDefeatEndsTheGame() {
        MainCanvas.saveData = Util.setInt(MainCanvas.saveData, 30, 9);
        startStage(9);
        assertEquals(9, Phone.number(canvas, "stage"));
        // On this stage playerSprite is the boss: animation 11 with 50 hit points in slot 23.
        short[] boss = Phone.get(canvas, "playerSprite");
        assertEquals(11, boss[3]);
        assertEquals(50, boss[23]);
        Phone.waitFor(() -> list("enemyList").stream().anyMatch(s -> s[3] == 5 || s[3] == 6), 8000);

        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.number(canvas, "shotCount") == 1, 2000);
        // Zeroing its hit points defeats the boss; once no counted enemy is left and a bomb is
        // spent, screen 6 shows with the stage sprite at set 3, then the upload screen.
        boss[23] = 0;
        Phone.waitFor(() -> Phone.number(canvas, "enemiesLeft") == 0, 2000);
        Phone.<short[]>get(canvas, "cannonSprite")[26] = 1;
        Phone.press(Phone.POUND);
        Phone.waitFor(() -> GameScreen.lastSlot == 6, 8000);
        assertEquals(3, Phone.<short[]>get(canvas, "stageSprite")[4]);
        Phone.waitFor(() -> GameScreen.lastSlot == 8, 6000);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void h_highScoresShowTheFiveBestAndOpenTheUpload() {
        // Fills 900 down to 100 in steps of 200; the screen lists them best first, each with its
        // place name.
        for (int i = 0; i < 5; i++)
            MainCanvas.saveData = Util.setInt(MainCanvas.saveData, 40 + i, 900 - 200 * i);
        Phone.choose(canvas, "高分榜");
        assertEquals(7, GameScreen.lastSlot);
        assertArrayEquals(new String[] {"第一名  900", "第二名  700", "第三名  500", "第四名  300", "第五名  100"}, canvas.scoreLabels);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameScreen.lastSlot);

        Phone.choose(canvas, "高分榜");
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, GameScreen.lastSlot);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void i_theInfoPagesWrapScrollAndGoBack() {
        // System face, plain style, small size; each wrapped line must fit 156 pixels of the
        // 176-pixel screen width.
        Font font = Font.getFont(0, 0, 8);
        for (String page : new String[] {"游戏帮助", "按键说明", "关于"}) {
            Phone.choose(canvas, page);
            assertEquals(2, GameScreen.lastSlot);
            assertEquals(page, canvas.renderer.texts[4][0]);
            String[] lines = Phone.get(canvas, "dialogLines");
            for (String line : lines)
                assertTrue(line, font.stringWidth(line) <= 156);
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(1, GameScreen.lastSlot);
        }

        Phone.choose(canvas, "游戏帮助");
        // The game's own array, so layout[11] follows the scroll: DOWN makes it 1 and UP brings it
        // back to 0.
        int[] layout = Phone.get(canvas, "scrollLines");
        Phone.press(Phone.DOWN);
        assertEquals(1, layout[11]);
        Phone.press(Phone.UP);
        assertEquals(0, layout[11]);
        Phone.press(Phone.RIGHT_SOFT);
    }
}
