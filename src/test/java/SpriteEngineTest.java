/*
 * Tests SpriteEngine against the resource /engine-test.jAni: loading its text tables and frame
 * parts, drawing parts through a TileRenderer, the play modes, and text drawing. Each renderer
 * callback and the fake Graphics append one formatted line to the shared calls vector, and the
 * tests compare those lines, so the formats here and the expected strings must change together.
 * JUnit builds a fresh instance, with its own engine and calls, for each test method. phone()
 * starts the emulated phone once, before any test, because Font needs it.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import cylalio.mobile.TileRenderer;

public class SpriteEngineTest {
    /**
     * Filled by both the renderer and the screen, in drawing order, so an index in calls is the
     * position of that step in the draw.
     */
    private final Vector calls = new Vector();

    private final SpriteEngine engine = new SpriteEngine(new TileRenderer() {
        public void drawTileRow(Graphics g, short[] sprite, int originX, int originY, int x, int y, int slot, int index) {
            // Records "slot originX,originY x,y slot index", the same layout that drawFrame uses
            // with "key".
            calls.addElement("slot " + originX + "," + originY + " " + x + "," + y + " " + slot + " " + index);
        }

        public void drawFrame(Graphics g, int originX, int originY, int x, int y, int slot, int keyId) {
            calls.addElement("key " + originX + "," + originY + " " + x + "," + y + " " + slot + " " + keyId);
        }

        public void drawLayer(Graphics g, int table, short[] sprite, int item, int originX, int originY, int x, int y, int w, int h, int style, int font, int color, int color2, int anchor, int type) {
            // The first value is whether a Graphics was passed, which lets the layout test show
            // that its pass runs with null.
            calls.addElement("field " + (g != null) + " " + table + "," + item + " " + x + "," + y + " " + w + "x" + h + " " + style + " " + font + " " + Integer.toHexString(color) + " " + Integer.toHexString(color2) + " " + anchor + " " + type);
        }

        public void drawImageCell(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int flip) {
            calls.addElement("cell " + x + "," + y + " " + srcX + "," + srcY + " " + w + "x" + h + " " + Integer.toHexString(flip));
        }
    });

    /** Records drawString calls, as the screen would get them. */
    private final Graphics screen = new Graphics() {
        // Starts as the default font and is changed only by setFont, so the check after drawText
        // shows that the caller's plain font was put back.
        private Font font = Font.getDefaultFont();
        private int color;

        public void setColor(int rgb) {
            color = rgb;
        }

        public Font getFont() {
            return font;
        }

        public void setFont(Font font) {
            this.font = font;
        }

        // Clipping is ignored, so no test here checks clip rectangles.
        public void setClip(int x, int y, int w, int h) {
        }

        public void drawString(String s, int x, int y, int anchor) {
            // Records the text, position, anchor, colour in hex and the style of the current font.
            calls.addElement(s + " " + x + "," + y + " " + anchor + " " + Integer.toHexString(color) + " " + font.getStyle());
        }
    };

    @BeforeClass
    public static void phone() {
        // fonts come from the emulated device
        Phone.start();
    }

    @Test
    public void parsesTablesSetsFramesAndParts() {
        engine.load("/engine-test.jAni");

        assertEquals("first line", engine.texts[0][0]);
        assertNull(engine.texts[0][1]);
        assertEquals("two  spaces kept", engine.texts[0][2]);
        assertEquals(0, engine.texts[1].length);
        assertEquals("", engine.texts[2][0]);

        // five frames in all, their parts back to back
        assertEquals(7, engine.parts.length);
        // Has one entry more than there are frames: frame f owns parts[frameStarts[f]] up to
        // parts[frameStarts[f+1]-1]. For example, frame 1 owns parts 2 and 3, and frame 4 owns
        // only part 6.
        assertArrayEquals(new int[] {0, 2, 4, 5, 6, 7}, engine.frameStarts);
        assertArrayEquals(new short[] {17, -4, -6, 8, 12}, engine.getPart(1, 0, 0, 0));
        assertArrayEquals(new short[] {0, 0, 0, 16, 16, 0, 32, 48, 0x2000}, engine.getPart(1, 1, 2, 0));
        assertEquals(12, engine.getField(engine.getPart(1, 0, 0, 0), 4));
        // Being the same object shows that getPart hands back the stored array and does not copy
        // it.
        assertSame(engine.parts[6], engine.getPart(3, 2, 0, 0));

        // each kind reaches its callback from the sprite's position
        short[] sprite = engine.createSprite(40, 50, 1, 1, 2, 0, -1, 0);
        // Set 1 plays global frames 1, 2 and 3. Frame 1 has two parts and the others have one
        // each, so three draws give four calls. Every origin is 50,50: the sprite's 40,50 plus the
        // offset 10,0.
        for (int i = 0; i < 3; i++)
            engine.drawSprite(screen, sprite, 10, 0);
        assertEquals("field true 0,0 1,2 100x50 0 1 ff00 ff 20 3", calls.elementAt(0));
        assertEquals("slot 50,50 7,8 14 2", calls.elementAt(1));
        assertEquals("key 50,50 3,4 -1 -3", calls.elementAt(2));
        assertEquals("cell 50,50 32,48 16x16 2000", calls.elementAt(3));
        assertEquals(4, calls.size());

        // a string part: texts[0][2] in its colour and font style, VCENTER taken off
        sprite = engine.createSprite(0, 100, 1, 0, 0, 0, -1, 0);
        calls.removeAllElements();
        engine.drawSprite(screen, sprite);
        // Half the height of the plain default font. The expected y is 106 minus this, because the
        // anchor 20 is TOP|LEFT, not VCENTER.
        int half = Font.getFont(Font.getDefaultFont().getFace(), 0, Font.getDefaultFont().getSize()).getHeight() / 2;
        assertEquals("two  spaces kept 5," + (106 - half) + " 20 ff8000 0", calls.lastElement());
    }

    @Test
    public void layoutPassRunsOnlyTheTextFieldsWithTheirMargins() {
        engine.load("/engine-test.jAni");
        short[] sprite = engine.createSprite(0, 0, 1, 1, 2, 0, -1, 0);

        // The box shrinks from 100x50 to 80x40: 20 comes off the width and 10 off the height. Its
        // position stays 1,2.
        engine.drawSprite(null, sprite, 0, 0, 20, 10, 0);

        assertEquals(1, calls.size());
        assertEquals("field false 0,0 1,2 80x40 0 1 ff00 ff 20 3", calls.elementAt(0));
        assertEquals(0, sprite[6]);
    }

    @Test
    public void playModesEndAsTheGameWaitsForThem() {
        engine.load("/engine-test.jAni");
        // set 1 of anim 1: frames of 1, 1 and 2 draws

        short[] once = engine.createSprite(0, 0, 1, 1, 1, 0, -1, 0, 4);
        assertEquals(20, once.length);
        assertFalse(SpriteEngine.isStopped(once));
        // The last frame lasts two draws, so frame 3 is shown twice before the sprite stops.
        int[] frames = play(once, 4);
        assertArrayEquals(new int[] {1, 2, 3, 3}, frames);
        assertTrue("ended after the last frame's two draws", SpriteEngine.isStopped(once));
        play(once, 1);
        // A draw after the stop leaves the frame at 3.
        assertEquals("holds the last frame", 3, once[7]);

        short[] backwards = engine.createSprite(0, 0, 1, 1, -1, 0, -1, 0);
        // A negative mode starts on the last frame and plays back towards the first.
        assertEquals(3, backwards[7]);
        assertArrayEquals(new int[] {3, 3, 2, 1}, play(backwards, 4));
        assertTrue(SpriteEngine.isStopped(backwards));

        short[] twice = engine.createSprite(0, 0, 1, 1, 2, 0, -1, 2);
        // The last argument 2 plays the set twice. With 0, as in forever, it keeps looping.
        assertArrayEquals(new int[] {1, 2, 3, 3, 1, 2, 3, 3}, play(twice, 8));
        assertTrue("ended after two rounds", SpriteEngine.isStopped(twice));

        short[] forever = engine.createSprite(0, 0, 1, 1, 2, 0, -1, 0);
        play(forever, 40);
        assertFalse(SpriteEngine.isStopped(forever));

        short[] still = engine.createSprite(0, 0, 1, 1, 0, 0, -1, 0);
        assertTrue("mode 0 is not playing", SpriteEngine.isStopped(still));
        play(still, 3);
        // Three draws in mode 0 leave the first frame in place.
        assertEquals(1, still[7]);

        // held draws do not advance; restarting on another set starts it afresh
        short[] held = engine.createSprite(0, 0, 1, 1, 1, 0, -1, 0);
        // Whatever the first flag, neither of these two draws moves on from frame 1.
        engine.drawSprite(screen, held, 0, 0, true, true);
        engine.drawSprite(screen, held, 0, 0, false, true);
        assertEquals(1, held[7]);
        // Switching to set 0 resets the set in sprite[4] and the frame in sprite[7] to set 0's
        // first global frame, 0, and playing starts again.
        engine.play(held, 0, 1, 0, -1, 0);
        assertEquals(0, held[4]);
        assertEquals(0, held[7]);
        assertFalse(SpriteEngine.isStopped(held));

        short[] none = engine.createSprite(0, 0, 3, 0, 1, 0, -1, 0);
        // A set without frames gives the frame index -1.
        assertEquals(-1, none[7]);
        assertTrue("a set with no frames has ended", SpriteEngine.isStopped(none));
    }

    /** The global frame shown at each of count draws. */
    private int[] play(short[] sprite, int count) {
        int[] shown = new int[count];
        for (int i = 0; i < count; i++) {
            // The value is read before each draw, so shown[i] is the frame that the i-th draw
            // displays.
            shown[i] = sprite[7];
            engine.drawSprite(screen, sprite);
        }
        return shown;
    }

    @Test
    public void textAnchorsAndOutline() {
        Font bold = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.getDefaultFont().getSize());

        SpriteEngine.drawText(screen, "A", 50, 100, 0, Font.STYLE_BOLD, 0xffffff, 0, Graphics.LEFT | Graphics.VCENTER);
        assertEquals("A 50," + (100 - bold.getHeight() / 2) + " 20 ffffff 1", calls.lastElement());
        // drawText sets its own bold font and then restores the one the screen had.
        assertEquals("the caller's font is kept", Font.STYLE_PLAIN, screen.getFont().getStyle());

        calls.removeAllElements();
        // With a non-zero second colour there are five draws. The first is at x-1 in 0x123456 and
        // the last is the text at 10,20 in 0xffffff. The anchor 65 is HCENTER|BASELINE.
        SpriteEngine.drawText(screen, "B", 10, 20, 1, 0, 0xffffff, 0x123456, Graphics.HCENTER | Graphics.BASELINE);
        assertEquals(5, calls.size());
        assertEquals("B 9,20 65 123456 0", calls.elementAt(0));
        assertEquals("B 10,20 65 ffffff 0", calls.lastElement());

        // rows: five equal rows of the box, each line centred in its own
        calls.removeAllElements();
        String[] lines = {"a", "b", "c", "d", "e"};
        // The box from y 10 to 110 splits into five rows of 20 with centres 20, 40, 60, 80 and
        // 100. Each line is drawn at its centre less half the font height, with anchor 17
        // (HCENTER|TOP) and x 50, the middle of a width of 100.
        engine.drawLines(screen, lines, 0, 10, 100, 100, 0, 5, 0, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        int half = Font.getDefaultFont().getHeight() / 2;
        assertEquals("a 50," + (20 - half) + " 17 0 0", calls.elementAt(0));
        assertEquals("e 50," + (100 - half) + " 17 0 0", calls.elementAt(4));

        calls.removeAllElements();
        // This overload draws lines[1] and lines[2] from 4,8, one default-font height apart, with
        // the anchor as given.
        engine.drawLines(screen, lines, 4, 8, 1, 2, 0, 0, 0, 0, 20);
        assertEquals("b 4,8 20 0 0", calls.elementAt(0));
        assertEquals("c 4," + (8 + Font.getDefaultFont().getHeight()) + " 20 0 0", calls.elementAt(1));
        assertEquals(2, calls.size());
    }
}
