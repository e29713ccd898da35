/*
 * Draws text from a bitmap font whose glyph pixels are stored as palette-indexed bytes. A text
 * byte above 32 maps through charIndexMap to a glyph, which names a module that sets its size.
 * drawGlyph decodes that module with the current palette into 4444 ARGB shorts and draws them
 * through the DirectGraphics taken by setGraphics, which must run first. Bytes 10 and 32 move the
 * pen, 1 takes a palette byte, 2 takes a raw glyph index, and other low bytes are skipped.
 * measureText and wrapText leave their results in static fields and a shared array.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class TextRenderer {
    private static Graphics graphics;
    private static DirectGraphics directGraphics;
    /**
     * Shared output of wrapText: slot 0 holds the line count, then each line adds a break offset
     * and a pixel width, so 220 slots fit at most 109 lines. Each call overwrites it.
     */
    private static short[] lineBreaks = new short[220];
    static int maxLineWidth;
    private static int textHeight;
    /**
     * Non-negative values bound the byte range that measureText and drawText walk; -1 means the
     * start or end of the text.
     */
    static int startOffset = -1;
    static int endOffset = -1;
    byte[] charIndexMap;
    short[] charGlyphStart;
    byte[] charGlyphCounts;
    int lineSpacing;
    short[] glyphXOffsets;
    short[] glyphYOffsets;
    byte[] glyphWidthIndex;
    byte[] glyphFlags;
    short[] glyphWidths;
    short[] glyphHeights;
    short[][] palettes;
    int currentPalette;
    int savedPalette;
    int paletteCount;
    boolean transparent;
    short imageFormat; // 10225 = RLE-compressed palette indices
    int frameCounter;
    int glyphCount;
    boolean isDrawing;
    short[] glyphTable;
    short[] glyphAux;
    short[] glyphExtraX;
    short[] glyphExtraY;
    byte[] glyphExtra;
    byte[] glyphExtraBytes;
    byte[] glyphPadBytes;
    byte[] glyphSpare;
    short[] glyphAlignX;
    byte[] compressedPixels;
    int[] pixelOffsets;

    static void setGraphics(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
    }

    final void drawTextAt(Graphics g, int charIndex, int x, int y, int flags) {
        setGraphics(g);
        this.drawChars(charIndex, x, y, flags);
    }

    /**
     * Draws the group of glyphs that starts at charGlyphStart[charIndex], each at the same anchor
     * with its own offsets.
     */
    final void drawChars(int charIndex, int x, int y, int flags) {
        int nGlyphs = this.charGlyphCounts[charIndex] & 255;

        for (int g = 0; g < nGlyphs; ++g) {
            this.drawGlyph(charIndex, g, x, y, flags);
        }
    }

    private void drawGlyph(int charIndex, int glyphSlot, int x, int y, int flags) {
        int idx = this.charGlyphStart[charIndex] + glyphSlot;
        int glyphFlag = this.glyphFlags[idx] & 255;
        int moduleIndex = this.glyphWidthIndex[idx] & 255;

        int x_;
        // Bit 1 mirrors around x: with x 100, offset 3 and width 10 the glyph covers 87..96
        // instead of 103..112. Bit 2 does the same vertically.
        if ((flags & 1) != 0) {
            x_ = x - (this.glyphXOffsets[idx] + (this.glyphWidths[moduleIndex] & 255));
        } else {
            x_ = x + this.glyphXOffsets[idx];
        }

        int y_;
        if ((flags & 2) != 0) {
            y_ = y - (this.glyphYOffsets[idx] + (this.glyphHeights[moduleIndex] & 255));
        } else {
            y_ = y + this.glyphYOffsets[idx];
        }

        // & binds tighter than ^, so flags is XORed with the glyph's low four flag bits; a glyph
        // stored flipped and drawn flipped comes out unflipped.
        int trans = flags ^ glyphFlag & 15;

        int flipX = (trans & 1) != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0;
        int flipY = (trans & 2) != 0 ? DirectGraphics.FLIP_VERTICAL : 0;

        short[] imgPixels;
        int width = this.glyphWidths[moduleIndex] & 255;
        int height = this.glyphHeights[moduleIndex] & 255;
        // Modules of zero width or height draw nothing. Each draw decodes a new pixel array, which
        // is drawn only if it holds width * height entries.
        if (width > 0 && height > 0) {
            imgPixels = null;
            if (this.compressedPixels != null && this.pixelOffsets != null) {
                imgPixels = this.renderGlyphImage(moduleIndex);
            }

            if (imgPixels != null) {
                if (width * height <= imgPixels.length) {
                    directGraphics.drawPixels(imgPixels, transparent, 0, width, x_, y_, width, height, flipX + flipY, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
            } else {
                System.out.println("img null ERR: module = " + moduleIndex + ", _crt_pal = " + this.currentPalette);
            }

        }
    }

    /**
     * Decodes one module into a new array of w * h + 7 shorts through the current palette. It
     * returns null when that palette is missing; for any imageFormat other than 10225 it returns
     * the array all zero.
     */
    private short[] renderGlyphImage(int moduleIndex) {
        int w = this.glyphWidths[moduleIndex] & 255;
        int h = this.glyphHeights[moduleIndex] & 255;
        byte[] data = this.compressedPixels;
        int off = this.pixelOffsets[moduleIndex];
        int n = w * h;
        short[] out = new short[n + 7];
        short[] pal = this.palettes[this.currentPalette];
        if (pal == null) {
            return null;
        } else {
            int idx = 0;
            if (this.imageFormat == 10225) {
                // a byte above 127 starts a run of (byte - 128) copies of the following palette index
                while (idx < n) {
                    // Example: bytes 0x83 0x05 0x02 give three copies of pal[5], then one pal[2].
                    int b = data[off++] & 255;
                    int index;
                    if (b > 127) {
                        index = data[off++] & 255;
                        b -= 128;

                        while (b-- > 0) {
                            out[idx++] = pal[index];
                        }
                    } else {
                        out[idx++] = pal[b];
                    }
                }
            }

            return out;
        }
    }

    final int getLineHeight() {
        return this.glyphHeights[0] & 255;
    }

    // Lines wrap at maxWidth pixels.
    final short[] wrapText(byte[] text, int maxWidth) {
        // Breaks fall only at spaces: needsWrap turns true at a space and false after each break,
        // so a stretch with no space since the last break is never split. ptr starts at 1 because
        // slot 0 gets the count at the end.
        int len = text.length;
        short width = 0;
        short ptr = 1;
        short lastSpace = 0;
        short wordWidth = 0;
        boolean needsWrap = false;

        for (int pos = 0; pos < len; ++pos) {
            int ch = text[pos] & 255;
            if (ch == 32) {
                width += (this.glyphWidths[0] & 255) + this.glyphXOffsets[0];
                lastSpace = (short) pos;
                wordWidth = 0;
                needsWrap = true;
                // A space that overflows ends the line: trailing spaces come back out of the
                // width, pos jumps to the last space of the run so the next pass starts on the
                // following word, and the offset stored is where that word begins.
                if (width > maxWidth) {
                    needsWrap = false;

                    for (int back = lastSpace; back >= 0 && (text[back] & 255) == 32; --back) {
                        width -= (this.glyphWidths[0] & 255) + this.glyphXOffsets[0];
                    }

                    while (lastSpace < len && (text[lastSpace] & 255) == 32) {
                        ++lastSpace;
                    }

                    pos = --lastSpace;
                    lineBreaks[ptr++] = (short) (lastSpace + 1);
                    lineBreaks[ptr++] = width;
                    width = 0;
                }
            } else if (ch == 10) {
                // A newline records its own position and the width so far, without the space
                // back-tracking.
                lineBreaks[ptr++] = (short) pos;
                lineBreaks[ptr++] = width;
                width = 0;
                wordWidth = 0;
            } else {
                // As in measureText, 1 skips its parameter, 2 supplies a raw glyph index, and
                // other bytes below 32 add nothing.
                if (ch < 32) {
                    if (ch == 1) {
                        ++pos;
                        continue;
                    }

                    if (ch != 2) {
                        continue;
                    }

                    ++pos;
                    ch = text[pos] & 255;
                } else {
                    ch = this.charIndexMap[ch] & 255;
                }

                // Out-of-range glyph or module indices fall back to 0, so odd text measures as
                // glyph 0.
                if (ch >= (this.charGlyphCounts[0] & 255)) {
                    ch = 0;
                }

                int moduleIdx = this.glyphWidthIndex[ch] & 255;
                if (moduleIdx >= this.glyphCount) {
                    moduleIdx = 0;
                    ch = 0;
                }

                int advance = (this.glyphWidths[moduleIdx] & 255) + this.glyphXOffsets[ch] + this.glyphXOffsets[0];
                // wordWidth is the width of the current word since the last space. At a break
                // it is left out of the finished line, and pos rewinds so the word is measured
                // again on the next line.
                wordWidth += advance;
                width += advance;
                if (width > maxWidth && needsWrap) {
                    needsWrap = false;

                    for (int back = lastSpace; back >= 0 && (text[back] & 255) == 32; --back) {
                        width -= (this.glyphWidths[0] & 255) + this.glyphXOffsets[0];
                    }

                    lineBreaks[ptr++] = (short) (lastSpace + 1);
                    // Example: after trailing spaces come out, a width of 130 with wordWidth 25
                    // records a line of 105, and pos = lastSpace makes the loop resume at the
                    // word's first byte.
                    lineBreaks[ptr++] = (short) (width - wordWidth);
                    width = 0;
                    pos = lastSpace;
                }
            }
        }

        if (width != 0) {
            lineBreaks[ptr++] = (short) len;
            lineBreaks[ptr++] = width;
        }

        // Two slots per line plus the count slot: three lines leave ptr at 7, and 7 / 2 gives 3.
        lineBreaks[0] = (short) (ptr / 2);
        return lineBreaks;
    }

    final void measureText(byte[] text) {
        maxLineWidth = 0;
        // textHeight starts at one line height, and each newline adds lineSpacing plus that
        // height: with height 10 and spacing 2, two newlines give 34.
        textHeight = this.glyphHeights[0] & 255;
        int lineWidth = 0;
        int sOff = startOffset >= 0 ? startOffset : 0;
        int eOff = endOffset >= 0 ? endOffset : text.length;

        for (int pos = sOff; pos < eOff; ++pos) {
            int ch = text[pos] & 255;
            int glyphIdx;
            if (ch > 32) {
                glyphIdx = this.charIndexMap[ch] & 255;
            } else {
                if (ch == 32) {
                    lineWidth += (this.glyphWidths[0] & 255) + this.glyphXOffsets[0];
                    continue;
                }

                if (ch == 10) {
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }

                    lineWidth = 0;
                    textHeight += this.lineSpacing + (this.glyphHeights[0] & 255);
                    continue;
                }

                // 1 is a palette switch followed by one parameter byte
                if (ch == 1) {
                    ++pos;
                    continue;
                }

                if (ch != 2) {
                    continue;
                }

                // 2 is followed by a raw glyph index
                ++pos;
                glyphIdx = text[pos] & 255;
            }

            int moduleIdx = this.glyphWidthIndex[glyphIdx] & 255;
            lineWidth += (this.glyphWidths[moduleIdx] & 255) + this.glyphXOffsets[glyphIdx] + this.glyphXOffsets[0];
        }

        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }

        if (maxLineWidth > 0) {
            // Each advance includes glyph 0's x offset as spacing, so this removes the one
            // trailing gap: two glyphs of width 5, offset 0 and spacing 1 measure 12 - 1 = 11.
            maxLineWidth -= this.glyphXOffsets[0];
        }

    }

    final void drawText(byte[] text, int x, int y, int align) {
        boolean wasDrawing = this.isDrawing;
        this.isDrawing = true;
        int y_ = y - this.glyphYOffsets[0];
        // These anchors need measuring first.
        if ((align & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
            this.measureText(text);
            // Right alignment moves x left by the widest line, centring by half of it: a width of
            // 41 shifts by 20.
            if ((align & Graphics.RIGHT) != 0) {
                x -= maxLineWidth;
            } else if ((align & Graphics.HCENTER) != 0) {
                x -= maxLineWidth >> 1;
            }

            if ((align & Graphics.BOTTOM) != 0) {
                y_ -= textHeight;
            } else if ((align & Graphics.VCENTER) != 0) {
                y_ -= textHeight >> 1;
            }
        }

        int x_ = x;
        // When isDrawing was already set on entry, the current palette is saved here and put back
        // after the loop, undoing any switches made inside the text.
        if (wasDrawing) {
            this.savedPalette = this.currentPalette;
        }

        int start = startOffset >= 0 ? startOffset : 0;
        int end = endOffset >= 0 ? endOffset : text.length;

        for (int pos = start; pos < end; ++pos) {
            int ch = text[pos] & 255;
            int glyphIdx;
            if (ch > 32) {
                glyphIdx = this.charIndexMap[ch] & 255;
            } else {
                if (ch == 32) {
                    x_ += (this.glyphWidths[0] & 255) + this.glyphXOffsets[0];
                    continue;
                }

                if (ch == 10) {
                    x_ = x;
                    y_ += this.lineSpacing + (this.glyphHeights[0] & 255);
                    continue;
                }

                if (ch == 1) {
                    // palette switch; 255 restores the saved palette
                    ++pos;
                    int palIdx = text[pos] & 255;
                    if (palIdx == 255) {
                        this.currentPalette = this.savedPalette;
                        continue;
                    }

                    // Indices at or past paletteCount leave the palette unchanged.
                    if (palIdx < this.paletteCount) {
                        this.currentPalette = palIdx;
                    }
                    continue;
                }

                if (ch != 2) {
                    continue;
                }

                ++pos;
                glyphIdx = text[pos] & 255;
            }

            int moduleIdx = this.glyphWidthIndex[glyphIdx] & 255;
            // Here glyphs are addressed as slot glyphIdx of entry 0, that is charGlyphStart[0] +
            // glyphIdx, and drawn without flips.
            this.drawGlyph(0, glyphIdx, x_, y_, 0);
            x_ += (this.glyphWidths[moduleIdx] & 255) + this.glyphXOffsets[glyphIdx] + this.glyphXOffsets[0];
        }
        if (wasDrawing) {
            this.currentPalette = this.savedPalette;
        }

    }

    final void setPalette(int palIdx) {
        if (palIdx < this.paletteCount) {
            this.currentPalette = palIdx;
        }

    }
}
