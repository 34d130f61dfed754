package cylalio.mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface TileRenderer {
    void drawTileRow(Graphics g, short[] tiles, int rowIndex, int rowStart, int x, int y, int tileSize, int maxTile);

    void drawFrame(Graphics g, int x, int y, int width, int height, int color, int border);

    void drawLayer(Graphics g, int width, short[] tiles, int tileSize, int rowStart, int offsetX, int offsetY, int visibleLeft, int visibleTop, int visibleRight, int visibleBottom, int color, int x, int y, int tileWidth, int tileHeight);

    /**
     * GameScreen's method of the same shape shifts the source by the two source values and clips
     * drawing to a width-by-height cell.
     */
    void drawImageCell(Graphics g, Image source, int x, int y, int srcIndex, int srcRow, int tileWidth, int tileHeight, int flipType);
}
