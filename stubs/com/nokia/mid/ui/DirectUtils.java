/*
 * Stands in for DirectUtils of the Nokia UI API, which no package registry serves: only the one
 * method that TextRenderer calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
