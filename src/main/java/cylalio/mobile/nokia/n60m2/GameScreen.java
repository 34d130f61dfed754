/*
 * Full-screen canvas base that runs a game on three threads sharing one run method and mostly
 * static state. showNotify starts a loader that queues logo images and a game thread that ticks
 * every frameDelay milliseconds. Each tick shows the next due logo or, once onLoadFinished has
 * run, calls onUpdate, repaints and advances music. A repaint thread counts paintTicks and redraws
 * while loading or paused. Key events land in the keys array and age on each game tick. Nothing
 * advances until markStarted, and hideNotify waits for the threads before pausing sound.
 */
package cylalio.mobile.nokia.n60m2;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends FullCanvas implements Runnable {
    /**
     * Slots 0 to 9 are the digits, then pound, star, the four directions, fire and the two soft
     * keys, 19 in all to match the keys array. KEY_PRESSED, KEY_HELD and KEY_TAPPED are state
     * values, not slots.
     */
    public static final int KEY_STAR = 11;
    public static final int KEY_POUND = 10;
    public static final int KEY_0 = 0;
    public static final int KEY_UP = 12;
    public static final int KEY_DOWN = 13;
    public static final int KEY_LEFT = 14;
    public static final int KEY_RIGHT = 15;
    public static final int KEY_FIRE = 16;
    public static final int KEY_SOFT_LEFT = 17;
    public static final int KEY_SOFT_RIGHT = 18;
    public static final int KEY_PRESSED = 1;
    public static final int KEY_HELD = 2;
    public static final int KEY_TAPPED = -1;
    public static final int NUMERIC_KEYS = 0;
    private MIDlet midlet;
    /**
     * Background drawn behind a logo, read from getFrameColor each time a logo is shown.
     */
    private int frameColor = -1;
    /**
     * Milliseconds per game tick; the loop sleeps at least 25 ms regardless.
     */
    private int frameDelay = 200;
    public int updateThreads = 0;
    public int loadThreads = 0;
    public int paintThreads = 0;
    private Thread loaderThread, gameThread, repaintThread;
    /**
     * These flags are static and shared by every thread. started gates the game loop, loaded ends
     * the logo phase and logosLoaded marks the loader's end. loadDone follows onLoadFinished, and
     * init makes the next showNotify start loading and makes a running game loop end the MIDlet.
     */
    private static boolean loadDone = false;
    private static boolean started = false;
    private static boolean loaded = false;
    private static boolean logosLoaded = false;
    private static boolean paused = false;
    /**
     * Cleared by hideNotify, and by the game loop when init is set; the game and repaint loops
     * exit when it is false.
     */
    private static boolean running;
    private static boolean init;
    public static int lastSlot = -1;
    /**
     * Queue of logo images, filled by the loader thread and drained oldest first by loadNextFrame.
     */
    private static Vector frames;
    /**
     * Raised on entering run and lowered on leaving; refresh and the notifyDestroyed call lower it
     * while they wait, and hideNotify spins until it is zero.
     */
    public static int threadsRunning = 0;
    /**
     * Bumped by the repaint thread about every 100 ms; logo timing is measured in these ticks.
     */
    public static long paintTicks = 0;
    /**
     * There is one slot per key constant, 0 to 18. A 0 means up, and a positive value counts ticks
     * since the press, up to 127. A tap released before its first tick becomes -2 and ticks
     * through KEY_TAPPED to 0.
     */
    static byte keys[] = new byte[]
            {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };
    // Digit keys mapped to directions; -1 keeps the digit itself
    static byte keyMap[] = new byte[]
            {
                    -1, -1, KEY_UP, -1, KEY_LEFT, KEY_FIRE, KEY_RIGHT, -1, KEY_DOWN, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
            };
    /**
     * In NUMERIC_KEYS mode the digits 2, 4, 5, 6 and 8 act as directions and fire through keyMap;
     * any other value leaves all digits as digits.
     */
    private int numericKeyMode = NUMERIC_KEYS;
    /**
     * The logo on screen; while it is null, loading shows drawPaused instead.
     */
    private Image nextFrame;
    private int progress;
    /**
     * The paintTicks value at which the next logo is due.
     */
    private long nextTime;
    private int frame;
    /**
     * One Player per id given to loadMusic, with null where creation failed, so the indices match
     * the id list.
     */
    private Vector players = null;
    /**
     * 0 to 100, or -1 to leave the player's level untouched.
     */
    private int volume = -1;
    private boolean sound = true;
    private Player currentMusic = null, currentEffect = null;
    /**
     * index is a pending music track that updateMusic starts on its next tick, or -1 for none;
     * currentIndex is the selected effect track.
     */
    private int index = -1, currentIndex = -1;

    /**
     * The flags are static, so each new screen resets them rather than inheriting the state of an
     * earlier screen.
     */
    public GameScreen(MIDlet midlet) {
        this.midlet = midlet;
        init = true;
        loadDone = false;
        started = false;
        loaded = false;
        logosLoaded = false;
        paused = false;
        lastSlot = -1;
    }

    /**
     * Setting init while the game loop runs makes it stop sound and call notifyDestroyed on its
     * next pass.
     */
    public static void init() {
        init = true;
    }

    /**
     * Until this is called, the game loop only ages keys: no logos, updates or music.
     */
    public static void markStarted() {
        started = true;
    }

    /**
     * serviceRepaints blocks until paint has run, so the caller continues after the frame is
     * drawn. The host may call hideNotify on the thread that paints, and hideNotify waits for
     * every counted thread, so a thread is not counted while it waits here.
     */
    private void refresh() {
        repaint();
        countThread(-1);
        serviceRepaints();
        countThread(1);
    }

    /**
     * Synchronized because every thread adjusts the count.
     */
    private static synchronized void countThread(int change) {
        threadsRunning += change;
    }

    public abstract void drawGame(Graphics graphics);

    public final void setFrameDelay(int i) {
        this.frameDelay = i;
    }

    public abstract void drawPaused(Graphics graphics);

    /**
     * Repaints only on a change, so repeated calls with the same value do nothing.
     */
    public final void setPaused(boolean pause) {
        if (paused != pause) {
            paused = pause;
            refresh();
        }
    }

    public abstract void onReset();

    private void doReset() {
        onReset();
    }

    /**
     * The loading screen wins until the logos are done. After that the paused screen shows while
     * paused or until onLoadFinished has returned, and only then does drawGame run.
     */
    public final void paint(Graphics graphics) {
        if (!loaded) {
            drawLoadingScreen(graphics);

        } else if (paused || !loadDone) {
            drawPaused(graphics);
        } else {
            drawGame(graphics);
        }
    }

    public abstract void onLoadFinished();

    public abstract void onUpdate();

    public abstract void onPause();

    public final void showNotify() {
        // Set before the threads start, so their loops do not exit at once.
        running = true;

        // Only the first show after init creates the queue and the loader; nextTime is set far
        // ahead so no logo is taken before the loader resets it.
        if (init) {
            init = false;
            frames = new Vector();
            loaderThread = new Thread(this);
            loaded = false;
            logosLoaded = false;
            nextTime = 10000000;
            loaderThread.start();
        } else {
            // On a later show the keys are cleared, so a key held while hidden does not stay down.
            clearKeys();
        }
        // Fresh repaint and game threads start on every show, since hideNotify waited for the old
        // ones to leave run.
        repaintThread = new Thread(this);
        repaintThread.start();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Spins until every thread has left run() or waits for a paint, including the loader, which
     * ends only when its images run out. Sound and onPause are skipped while init is set.
     */
    public final void hideNotify() {
        running = false;
        while (threadsRunning > 0) {
            Thread.yield();
        }
        if (!init) {
            stopPlayer(currentEffect);
            rewindPlayer(currentMusic);
            onPause();
        }

    }

    /**
     * Called from destroyApp. Setting init makes the running game loop stop sound and end the
     * MIDlet, and onReset runs on the caller's thread.
     */
    public final void restart() {
        init = true;
        doReset();
    }

    // <editor-fold defaultstate="collapsed" desc="Input Helpers">
    public final void setNumericKeyMode(int i) {
        numericKeyMode = i;
    }

    /**
     * Pressing again resets the count to 1, which restarts the hold timing.
     */
    private static void pressKey(int i) {
        keys[i] = KEY_PRESSED;
    }

    private static void releaseKey(int i) {
        // Only a key still at KEY_PRESSED, with no tick since the press, counts as a tap.
        if (keys[i] > 0 && keys[i] < KEY_HELD) {
            keys[i] = -2;
        } else {
            keys[i] = 0;
        }
    }

    private static void tickKeys() {
        for (int i = 0; i < keys.length; i++) {
            // Counts stop at 127 so the byte cannot wrap, and the negative tap values rise to 0.
            if (keys[i] != 0 && keys[i] < Byte.MAX_VALUE) {
                keys[i]++;
            }
        }
    }

    public static int getKeyState(int key) {

        return keys[key];
    }

    /**
     * Any nonzero state counts, including a pending tap, and the key is cleared.
     */
    public static boolean consumeKey(int key) {
        if (keys[key] != 0) {
            keys[key] = 0;
            return true;
        }
        return false;
    }

    /**
     * Auto-repeat: true on the press, then each time the count climbs delay ticks past KEY_HELD,
     * when it is set back to KEY_HELD. With delay 3 and one call per tick, 1 is true and becomes
     * 2, 3 and 4 are false, and 5 is true and becomes 2. A delay over 125 never repeats because
     * counts stop at 127. A tap is reported once.
     */
    public static boolean checkKey(int key, int delay) {
        if (keys[key] >= KEY_PRESSED && keys[key] <= KEY_HELD || keys[key] >= KEY_HELD + delay) {
            keys[key] = KEY_HELD;
            return true;
        }
        if (keys[key] == KEY_TAPPED) {
            keys[key] = 0;
            return true;
        }
        return false;
    }

    public static void clearKeys() {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = 0;
        }
    }

    public final void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            // getGameAction may throw for a code it does not know; the action then stays 0 and
            // only the raw code is used.
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        // The soft keys are matched first, as the raw codes -6 and -7.
        if (keyCode == -6) {
            pressKey(KEY_SOFT_LEFT);
            return;
        }
        if (keyCode == -7) {
            pressKey(KEY_SOFT_RIGHT);
            return;
        }
        // Codes 48 to 57 are the characters '0' to '9', mapped to slots 0 to 9 or through keyMap.
        if (keyCode >= 48 && keyCode <= 57) {
            int keyIndex = KEY_0 + keyCode - 48;
            if (numericKeyMode == NUMERIC_KEYS && keyMap[keyIndex] != -1) {
                pressKey(keyMap[keyIndex]);
                return;
            }
            pressKey(keyIndex);
            return;
        }
        // Game actions 1, 6, 2, 5 and 8 are Canvas.UP, DOWN, LEFT, RIGHT and FIRE.
        if (gameAction == 1) {
            pressKey(KEY_UP);
        } else if (gameAction == 6) {
            pressKey(KEY_DOWN);
        }
        if (gameAction == 2) {
            pressKey(KEY_LEFT);
            return;
        }
        if (gameAction == 5) {
            pressKey(KEY_RIGHT);
            return;
        }
        if (gameAction == 8) {
            pressKey(KEY_FIRE);
            return;
        }
        // 42 and 35 are the characters '*' and '#'.
        if (keyCode == 42) {
            pressKey(KEY_STAR);
            return;
        }
        if (keyCode == 35) {
            pressKey(KEY_POUND);
        }
    }

    public final void keyReleased(int keyCode) {

        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (keyCode == -6) {
            releaseKey(KEY_SOFT_LEFT);
            return;
        }
        if (keyCode == -7) {
            releaseKey(KEY_SOFT_RIGHT);
            return;
        }
        // The release takes the same mapping as the press; otherwise the mapped slot would never
        // return to 0.
        if (keyCode >= 48 && keyCode <= 57) {
            int keyIndex = KEY_0 + keyCode - 48;
            if (numericKeyMode == NUMERIC_KEYS && keyMap[keyIndex] != -1) {
                releaseKey(keyMap[keyIndex]);
                return;
            }
            releaseKey(keyIndex);
            return;
        }
        if (gameAction == 1 || keyCode == 50) {
            releaseKey(KEY_UP);
        } else if (gameAction == 6 || keyCode == 56) {
            releaseKey(KEY_DOWN);
        }
        if (gameAction == 2 || keyCode == 52) {
            releaseKey(KEY_LEFT);
            return;
        }
        if (gameAction == 5 || keyCode == 54) {
            releaseKey(KEY_RIGHT);
            return;
        }
        if (gameAction == 8 || keyCode == 53) {
            releaseKey(KEY_FIRE);
            return;
        }
        if (keyCode == 42) {
            releaseKey(KEY_STAR);
            return;
        }
        if (keyCode == 35) {
            releaseKey(KEY_POUND);
        }
    }

    // </editor-fold>
    public abstract int getFrameColor();

    /**
     * Shows the oldest queued logo and makes the next one due delay repaint ticks later. Example:
     * at paintTicks 40 with delay 10, it is due at 50, about a second on. An empty queue after the
     * loader has stopped ends loading.
     */
    private boolean loadNextFrame(int delay) {
        nextTime = 0;
        if (frames.size() > 0) {
            frameColor = getFrameColor();
            nextFrame = (Image) frames.firstElement();
            frames.removeElement(nextFrame);
            refresh();
            nextTime = paintTicks + delay;
            frame++;
            return true;
        } else if (logosLoaded) {
            nextFrame = null;
            loaded = true;
            frame = 0;
            refresh();
        }
        return false;
    }

    private void drawLoadingScreen(Graphics g) {
        if (nextFrame != null) {
            g.setColor(frameColor);
            // The layout assumes a 176 by 208 screen; anchor 3 is HCENTER|VCENTER, so the logo is
            // centered at 88,104.
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(nextFrame, 88, 104, 3);
        } else {
            drawPaused(g);
        }
        // A bar along the bottom 5 pixels: a full-width strip with an inner bar 176*progress/100-2
        // wide, so a progress of 50 gives 86 pixels.
        if (progress > 0) {
            g.setColor(16777215);
            g.fillRect(0, 203, 176, 5);
            g.setColor(16711680);
            g.fillRect(1, 204, 176 * progress / 100 - 2, 3);
        }
    }

    /**
     * Blocks, polling every 100 ms, until the logo phase ends, so it must not run on the game
     * thread, which is what sets loaded. It works from onLoadFinished on the loader thread because
     * logosLoaded is already set by then.
     */
    public final void loadMusic(String[] ids) {
        players = new Vector();
        while (!(loaded)) {
            try {
                Thread.sleep(100);
            } catch (Exception exception) {
            }

        }
        refresh();
        for (int i = 0; i < ids.length; i++) {
            Player pl = null;
            try {
                // Each id loads the resource id.mid as MIDI; a failure leaves null in its slot.
                pl = Manager.createPlayer(this.getClass().getResourceAsStream(ids[i] + ".mid"), "audio/midi");
                pl.realize();
                pl.prefetch();
            } catch (Exception exception) {
            }

            players.addElement(pl);
        }
    }

    public final void setVolume(int volume) {
        // Values outside 0 to 100 become -1.
        if (volume < 0 || volume > 100) {
            volume = -1;
        }
        this.volume = volume;
    }

    public final boolean isMusicPlaying() {
        return (currentMusic != null && currentMusic.getState() == Player.STARTED);
    }

    /**
     * Runs every game tick. A pending track stops both players and is played with a loop count of
     * 1, and music that has ended is dropped. With no music, a stopped effect is started again, so
     * effects loop between pieces of music.
     */
    private void updateMusic() {
        if (index != -1) {
            rewindPlayer(currentMusic);
            rewindPlayer(currentEffect);
            currentMusic = (Player) players.elementAt(index);
            playPlayer(currentMusic, 1, true);
            index = -1;
        } else if (currentMusic != null) {
            if (currentMusic.getState() != Player.STARTED) {
                currentMusic = null;
            }
        } else if (currentEffect != null && currentEffect.getState() != Player.STARTED) {
            playPlayer(currentEffect, 1, true);
        }
    }

    /**
     * Choosing a different track stops the current effect, and updateMusic starts the new one on a
     * later tick. Selecting the same index again does nothing.
     */
    public final void selectTrack(int index) {
        if (this.currentIndex != index) {
            stopEffect();
            this.currentIndex = index;
            currentEffect = (Player) players.elementAt(currentIndex);
        }
    }

    /**
     * Consumed by the next updateMusic tick.
     */
    public final void setPendingTrack(int index) {
        this.index = index;
    }

    /**
     * Stops and seeks to 0, so the next start plays from the beginning; errors are ignored.
     */
    private static void rewindPlayer(Player currentEffect) {
        try {
            if (currentEffect != null) {
                currentEffect.stop();
                currentEffect.setMediaTime(0);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Does nothing when sound is off or the player is null. A loop count of 0 or less becomes -1,
     * which MMAPI treats as looping without end.
     */
    private void playPlayer(Player player, int loop, boolean restart) {
        if (player != null && isSoundEnabled()) {
            if (restart) {
                rewindPlayer(currentMusic);
                rewindPlayer(currentEffect);
            }
            try {
                applyVolume(player);
                if (loop <= 0) {
                    loop = -1;
                }
                player.setLoopCount(loop);
                player.start();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Stops without rewinding, so hideNotify leaves the effect at its position while the music is
     * rewound.
     */
    private static void stopPlayer(Player p) {
        try {
            if (p != null) {
                p.stop();
            }

        } catch (Exception exception) {
        }
    }

    public final void stopEffect() {
        currentIndex = -1;
        if (currentEffect != null) {
            rewindPlayer(currentEffect);
            currentEffect = null;
        }
    }

    private void applyVolume(Player p) {
        VolumeControl vc;
        try {
            if (currentMusic != null && (vc = (VolumeControl) ((Controllable) p).getControl("VolumeControl")) != null && volume != -1) {
                vc.setLevel(volume);
            }
        } catch (Exception exception) {
        }
    }

    public final boolean isSoundEnabled() {
        return sound;
    }

    /**
     * Turning sound off stops both players but keeps them selected; playPlayer then does nothing
     * until sound is turned back on.
     */
    public final void setSoundEnabled(boolean enabled) {
        sound = enabled;
        if (sound == false) {
            rewindPlayer(currentMusic);
            rewindPlayer(currentEffect);
        }
    }

    public final void run() {
        countThread(1);
        // Each thread identifies itself against the fields showNotify set, then clears its own
        // field.
        if (Thread.currentThread() == gameThread) {
            gameThread = null;
            updateThreads++;
            long then = System.currentTimeMillis(), now, wait, diff;
            while (running) {
                now = System.currentTimeMillis();
                // The tick ends frameDelay ms after it began: with a delay of 200 and 30 ms of
                // work the sleep is 170 ms, but with 190 ms of work it is still 25 ms.
                wait = now + frameDelay;
                if (started) {
                    if (!loaded) {
                        // A logo is taken only once it is due in paintTicks; the first is due at
                        // once because the loader sets nextTime to 0.
                        if (nextTime <= paintTicks) {
                            loadNextFrame(10);
                        }
                    } else if (loadDone) {
                        onUpdate();
                        refresh();
                        updateMusic();

                    }
                }

                // Keys age on every tick, even before markStarted.
                tickKeys();
                diff = wait - System.currentTimeMillis();

                try {
                    if (diff <= 25) {
                        Thread.sleep(25);
                    } else {
                        Thread.sleep(diff);
                    }
                } catch (Exception exception) {
                }
                if (init) {
                    rewindPlayer(currentMusic);
                    rewindPlayer(currentEffect);
                    running = false;
                    // The host may call hideNotify from here, which waits for every thread to
                    // leave run(): this one is not counted meanwhile.
                    countThread(-1);
                    midlet.notifyDestroyed();
                    countThread(1);
                }
                then = now;
            }
            updateThreads--;
        } else if (Thread.currentThread() == loaderThread) {
            loaderThread = null;
            loadThreads++;
            Image frame;
            // Undoes the far-off nextTime from showNotify, so the first logo shows on the next
            // game tick.
            nextTime = 0;
            // Loads logo images until the next one is missing
            for (int i = 1; true; i++) {
                try {
                    // Logos are numbered from 1 with no gaps; the first missing number ends the
                    // queue.
                    frame = Image.createImage("/png/logo-" + i + ".png");
                    frames.addElement(frame);
                } catch (Exception e) {
                    // A missing image is the normal end of the loader. logosLoaded only tells
                    // loadNextFrame to finish once the queue drains. onLoadFinished runs before
                    // loadDone is set, so updates wait for it.
                    logosLoaded = true;
                    onLoadFinished();
                    loadDone = true;
                    break;
                }
            }
            loadThreads--;
        } else if (Thread.currentThread() == repaintThread) {
            repaintThread = null;
            paintThreads++;
            long then = System.currentTimeMillis(), now, wait, diff;
            while (running) {
                now = System.currentTimeMillis();
                // wait is 100 ms ahead, so each pass sleeps about 100 ms.
                wait = now + 100;
                diff = wait - System.currentTimeMillis();
                try {
                    if (diff <= 25) {
                        Thread.sleep(25);
                    } else {
                        Thread.sleep(diff);
                    }
                } catch (Exception exception) {
                }
                paintTicks++;
                // During play the game thread repaints after each update, so this thread redraws
                // only the loading and paused screens.
                if (paused || !loaded) {
                    refresh();
                }
                then = now;
            }
            paintThreads--;
        }
        countThread(-1);
    }

    /**
     * The clip narrows to the cell, and the sheet is shifted by srcX,srcY so that part lands at
     * x,y. The clip is not restored afterwards.
     */
    public final void drawImageCell(Graphics g, Image source, int x, int y, int srcX, int srcY, int w, int h, int flipType) {
        // DirectGraphics lets flipType mirror or rotate the cell. With srcX 32 and x 10 the sheet
        // is drawn at -22, which places its column 32 at x 10.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.clipRect(x, y, w, h);
        dg.drawImage(source, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT, flipType);
    }
}
