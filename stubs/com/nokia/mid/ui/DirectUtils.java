/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. Its
 * DirectGraphics draws through MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    private static final int FLIP_HORIZONTAL = 0x2000;
    private static final int FLIP_VERTICAL = 0x4000;

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform;
                // Only the two flip bits are read here. Nokia's rotation values 90, 180 and 270 in
                // manipulation are ignored, whereas the real DirectGraphics rotates the image.
                switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
                    case FLIP_HORIZONTAL:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case FLIP_VERTICAL:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case FLIP_HORIZONTAL | FLIP_VERTICAL:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    default:
                        g.drawImage(image, x, y, anchor);
                        return;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
