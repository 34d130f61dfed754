/*
 * Declares the drawing operations a renderer supplies for tile rows, frames, layered items and
 * image cells; GameScreen.drawImageCell has the same signature as the last one.
 */
package cylalio.mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface TileRenderer {
    void drawTileRow(Graphics g, short[] sprite, int originX, int originY, int x, int y, int slot, int index);

    void drawFrame(Graphics g, int originX, int originY, int x, int y, int slot, int keyId);

    void drawLayer(Graphics g, int textIndex, short[] data, int itemIndex, int offsetX, int offsetY, int x, int y, int width, int height, int drawStyle, int drawMode, int color, int secondaryColor, int anchor, int type);

    void drawImageCell(Graphics g, Image source, int x, int y, int srcX, int srcY, int w, int h, int flipType);
}
