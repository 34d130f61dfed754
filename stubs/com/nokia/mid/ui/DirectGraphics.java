/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only the
 * member the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * manipulation is Nokia's flip bits: 0x2000 flips horizontally, 0x4000 vertically.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
