/*
 * Checks the battle's rules on a first stage started once from the menu, calling the canvas's
 * private methods through Phone. Before each test the screen is hidden so no game thread moves
 * sprites, and the enemy and draw lists are emptied; sprite slots are read by number, [3] being
 * the animation and [4] the set.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cylalio.mobile.Util;
import cylalio.mobile.nokia.n60m2.GameScreen;

/**
 * The battle's rules, in a first stage started from the menu. While a test sets up the field the
 * game's screen is hidden, which stops its threads; the rules then run as the game calls them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    private static GameMidlet midlet;
    private static MainCanvas canvas;
    private static Vector<short[]> enemies, shots;
    private static short[] cannon;

    @BeforeClass
    public static void start() {
        midlet = Phone.start();
        canvas = midlet.canvas;
        Phone.choose(canvas, "开始游戏");
        // The first FIRE leaves the intro and the second starts stage 0.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.lastSlot == 5, 5000);
    }

    @Before
    public void hideTheScreen() {
        // Waiting until no game thread runs keeps the game from moving anything while the test
        // sets it up.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        Phone.waitFor(() -> GameScreen.threadsRunning == 0, 3000);
        enemies = Phone.get(canvas, "enemyList");
        shots = Phone.get(canvas, "drawList");
        cannon = Phone.get(canvas, "cannonSprite");
        enemies.clear();
        shots.clear();
    }

    private static short[] shell(int x, int y, int damage) {
        // Eight extra slots make room for slot 20, the damage, and slot 23.
        short[] shell = canvas.renderer.createSprite(x, y, 23, 0, 2, 0, -1, 0, 8);
        shell[20] = (short) damage;
        shell[23] = 1;
        shots.addElement(shell);
        return shell;
    }

    @Test
    public void a_aHitDamagesOnlyOutsideTheCooldownAndAKillIsCounted() {
        short[] enemy = (short[]) Phone.call(canvas, "spawnEnemy", 0);
        enemy[1] = 100;
        enemy[2] = 50;
        // A hit leaves enemy slot 23 at 1, sets its cooldown slot 20 to 8 and puts a blast,
        // animation 19 set 1, first in the draw list; the blast itself does no damage within the
        // cooldown.
        Phone.call(canvas, "checkShotHits", shell(100, 50, 1), 0);
        assertEquals(1, enemy[23]);
        assertEquals(8, enemy[20]);
        short[] blast = shots.elementAt(0);
        assertEquals(19, blast[3]);
        assertEquals(1, blast[4]);

        Phone.call(canvas, "checkShotHits", blast, 0);
        assertEquals(1, enemy[23]);

        // With the cooldown cleared the next shell kills it; updateEnemies then removes it, lowers
        // enemiesLeft by 1 and adds 1 to the score.
        enemy[20] = 0;
        shots.clear();
        Phone.call(canvas, "checkShotHits", shell(100, 50, 1), 0);
        assertEquals(0, enemy[23]);
        int left = Phone.number(canvas, "enemiesLeft"), score = canvas.score;
        Phone.call(canvas, "updateEnemies");
        assertFalse(enemies.contains(enemy));
        assertEquals(left - 1, Phone.number(canvas, "enemiesLeft"));
        assertEquals(score + 1, canvas.score);

        shots.clear();
        // Cannon slot 23 is the doubling count; at 10 the shot gets damage 2, and clearing it
        // keeps later shots plain.
        cannon[23] = 10;
        Phone.call(canvas, "fireShot", 0, 2);
        assertEquals(2, shots.elementAt(0)[20]);
        cannon[23] = 0;
    }

    @Test
    public void b_theBossIsStunnedByTenDamageInAComboThenSendsMinionsAlongTheMarkedLanes() {
        Phone.set(canvas, "stage", 9);
        Phone.set(canvas, "difficulty", 3);
        Phone.set(canvas, "bossAttackSprite", canvas.renderer.createSprite(0, 0, 28, 2, 0, 0, -1, 0, 5));
        Phone.call(canvas, "spawnBoss");
        short[] boss = Phone.get(canvas, "playerSprite");
        // Three 4-damage shells, each after slot 20 is cleared, make 12, passing the 10 that stuns
        // the still-living boss into set 1.
        for (int i = 0; i < 3; i++) {
            boss[20] = 0;
            shots.clear();
            Phone.call(canvas, "checkShotHits", shell(boss[1], boss[2], 4), 0);
        }
        assertTrue(boss[23] > 0 && boss[23] < 50);
        assertEquals(1, boss[4]);
        assertFalse(Phone.<Boolean>get(canvas, "bossSummoning"));

        // A cleared slot 24 lets updateBossStage send a minion in lane 0, 3 or 4 (slot 29), with
        // the marker at x 170 on its row.
        boss[24] = 0;
        Phone.call(canvas, "updateBossStage");
        short[] minion = enemies.lastElement();
        short[] marker = Phone.get(canvas, "bossAttackSprite");
        assertTrue(minion[29] == 0 || minion[29] == 3 || minion[29] == 4);
        assertEquals(minion[2], marker[2]);
        assertEquals(170, marker[1]);
        Phone.set(canvas, "stage", 0);
        Phone.set(canvas, "difficulty", 0);
    }

    @Test
    public void c_theStageIsWonOnlyWhenNothingCountedIsLeftAndLostAtTheBar() {
        Phone.set(canvas, "enemiesLeft", 0);
        Phone.set(canvas, "killCount", 0);
        // A kind 0 enemy in the list keeps the stage from ending even with both counts at 0.
        Phone.call(canvas, "spawnEnemy", 0);
        Phone.set(canvas, "killCount", 0);
        Phone.call(canvas, "checkStageEnd");
        assertFalse(Phone.<Boolean>get(canvas, "stageEnding"));

        enemies.clear();
        // Kind 6 is not counted, so the stage is won: stage sprite set 1, cannon set 2.
        Phone.call(canvas, "spawnEnemy", 6);
        Phone.call(canvas, "checkStageEnd");
        assertTrue(Phone.<Boolean>get(canvas, "stageEnding"));
        assertEquals(1, Phone.<short[]>get(canvas, "stageSprite")[4]);
        assertEquals(2, cannon[4]);

        // the stage's end plays, then the next stage starts with its bonus
        Phone.set(canvas, "shotCount", 4);
        // Shown again, the game plays the end and starts stage 1, adding 250 to the score with
        // shotCount at 4.
        int score = canvas.score;
        Display.getDisplay(midlet).setCurrent(canvas);
        Phone.waitFor(() -> Phone.number(canvas, "stage") == 1, 8000);
        assertEquals(score + 250, canvas.score);
        hideTheScreen();

        short[] walker = (short[]) Phone.call(canvas, "spawnEnemy", 1);
        // At x 40 the walker misses; at x 17 it reaches the cannon (set 3), and the stage is then
        // lost (set 2).
        walker[1] = 40;
        Phone.call(canvas, "checkCannonHit", walker);
        assertEquals(0, cannon[4]);
        walker[1] = 17;
        Phone.call(canvas, "checkCannonHit", walker);
        assertEquals(3, cannon[4]);
        Phone.call(canvas, "checkStageEnd");
        assertEquals(2, Phone.<short[]>get(canvas, "stageSprite")[4]);
    }

    /**
     * The item is placed on the cannon; taking it empties the draw list.
     */
    private static void pickUp(int kind) {
        short[] item = canvas.renderer.createSprite(cannon[1], cannon[2], 24, kind, 2, 0, -1, 0, 10);
        shots.addElement(item);
        Phone.call(canvas, "checkPickup", item, 0);
        assertTrue(shots.isEmpty());
    }

    @Test
    public void d_itemsFreezeDoubleTurnTheWindAddBombsAndUnlockWeapons() {
        short[] far = canvas.renderer.createSprite(150, 20, 24, 0, 2, 0, -1, 0, 10);
        shots.addElement(far);
        Phone.call(canvas, "checkPickup", far, 0);
        assertFalse(Phone.<Boolean>get(canvas, "frozen"));
        shots.clear();

        // Kind 0 freezes for 100 (cannon slot 24) and waits on the player; kind 1 sets the
        // doubling count to 50; kind 2 draws a wind of 0 to 3 shown by the direction sprite's set.
        pickUp(0);
        assertTrue(Phone.<Boolean>get(canvas, "frozen"));
        assertEquals(100, cannon[24]);
        assertTrue(Phone.<Boolean>get(canvas, "waitingPlayer"));
        assertEquals(0, Phone.<short[]>get(canvas, "overlaySprite")[4]);

        pickUp(1);
        assertEquals(50, cannon[23]);

        pickUp(2);
        short[] wind = Phone.get(canvas, "windSprite");
        assertTrue(wind[16] >= 0 && wind[16] <= 3);
        assertEquals(wind[16], Phone.<short[]>get(canvas, "windDirectionSprite")[4]);

        cannon[26] = 1;
        // Kind 3 adds a bomb and shows banner table 8; from 2, two more pickups reach only 3, and
        // banner slot 20 stays 0.
        pickUp(3);
        assertEquals(2, cannon[26]);
        assertEquals(8, Phone.number(canvas, "bannerTable"));
        Phone.<short[]>get(canvas, "bannerSprite")[20] = 0;
        pickUp(3);
        pickUp(3);
        assertEquals(3, cannon[26]);
        assertEquals(0, Phone.<short[]>get(canvas, "bannerSprite")[20]);

        // an item picked up at its ninth bounce leaves the list once
        short[] last = canvas.renderer.createSprite(cannon[1], cannon[2], 24, 1, 2, 0, -1, 0, 10);
        last[25] = 9;
        // Cleared first, so 50 afterwards shows the kind 1 pickup took effect.
        cannon[23] = 0;
        shots.addElement(last);
        Phone.call(canvas, "updateShots");
        assertTrue(shots.isEmpty());
        assertEquals(50, cannon[23]);

        // Kind 4 unlocks and selects the second weapon: slot 22 is 1, its icon shows set 7 and the
        // banner table is 7.
        pickUp(4);
        assertEquals(1, Phone.number(canvas, "weaponIndex"));
        assertEquals(1, cannon[22]);
        assertEquals(7, Phone.<short[]>get(canvas, "secondWeaponIcon")[4]);
        assertEquals(7, Phone.number(canvas, "bannerTable"));
    }

    @Test
    public void e_theUnlockedStageKeepsTheHighestAndTheHighScoresTheFiveBest() {
        MainCanvas.saveData = "[30]=5";
        // Key 30 keeps the highest: saving 3 over 5 leaves 5, while 7 raises it.
        Phone.call(canvas, "saveUnlockedStage", 3);
        assertEquals(5, Util.getInt(Util.loadGameProps(), 30, -1));
        Phone.call(canvas, "saveUnlockedStage", 7);
        assertEquals(7, Util.getInt(Util.loadGameProps(), 30, -1));

        for (int i = 0; i < 5; i++)
            MainCanvas.saveData = Util.setInt(MainCanvas.saveData, 40 + i, 50 - 10 * i);
        // 35 goes in below 40, and 10 drops out of the five kept under keys 40 to 44.
        Phone.call(canvas, "saveHighScore", 35);
        String saved = Util.loadGameProps();
        int[] best = new int[5];
        for (int i = 0; i < 5; i++)
            best[i] = Util.getInt(saved, 40 + i, -1);
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, best);
        assertEquals(35, canvas.savedScore);
    }
}
