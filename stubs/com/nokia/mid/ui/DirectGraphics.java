/*
 * Stands in for DirectGraphics of the Nokia UI API, which no package registry serves: only
 * drawPixels, for 4444 ARGB pixels, drawn through MIDP's Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * manipulation 8192 flips horizontally and 16384 vertically; with transparency false every
     * pixel is opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int alpha = transparency ? (p >> 12) & 15 : 15;
                int color = alpha * 0x11000000 + ((p >> 8) & 15) * 0x110000 + ((p >> 4) & 15) * 0x1100 + (p & 15) * 0x11;
                int tx = (manipulation & 8192) != 0 ? width - 1 - col : col;
                int ty = (manipulation & 16384) != 0 ? height - 1 - row : row;
                argb[ty * width + tx] = color;
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, true);
    }
}
