/*
 * Stands in for DirectGraphics of the Nokia UI API, which no package registry serves: only
 * drawPixels, for 4444 ARGB pixels, drawn through MIDP's Graphics.drawRGB, and the flip and
 * format names it takes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * With transparency false every pixel is opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int alpha = transparency ? (p >> 12) & 15 : 15;
                int color = alpha * 0x11000000 + ((p >> 8) & 15) * 0x110000 + ((p >> 4) & 15) * 0x1100 + (p & 15) * 0x11;
                int tx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int ty = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                argb[ty * width + tx] = color;
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, true);
    }
}
