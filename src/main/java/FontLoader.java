import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font read from a .gfnt resource.
 *
 * File format (big-endian, as DataInputStream reads it):
 *   4 bytes "GFNT", byte version (1), byte ascent, byte descent, byte charSpacing, byte lineSpacing,
 *   byte scale, int colour (0xRRGGBB), unsigned short glyph count n,
 *   n times: unsigned short character, byte cell width, byte advance width;
 *   then the glyph sheet: ascent + descent rows of (sum of the cell widths) pixels, one bit a pixel,
 *   most significant bit first, each row padded to a whole byte. The glyphs lie left to right in the
 *   order listed, the baseline is at row ascent. A set bit is ink; the rest is transparent.
 *
 * Sizes here are pixels after scaling (the sheet is scaled up by the file's scale when loaded).
 * Text is drawn in the style's colour, else in Canvas2.textColor, else in the file's colour (for a
 * copy, the colour its glyphs had when copied).
 */
public final class FontLoader {
    public Image glyphImage;
    public int ascent;
    public int descent;
    // the characters of the font, glyph i is charMap.charAt(i)
    public String charMap;
    // advance width of each glyph
    public int[] charWidths;
    public int charSpacing;
    public int lineSpacing;
    // x of each glyph in glyphImage
    public int[] glyphOffsets;
    // width of each glyph in glyphImage
    public int[] glyphSizes;
    // {r, g, b} of the ink in glyphImage
    public int[] colors;
    public boolean hasUpperCase;
    public boolean hasLowerCase;
    public int scale;
    // 0xRRGGBB of the font file, for text with no colour set
    private int fileColor;

    private static final TextStyle PLAIN = new TextStyle(-1, 0, 0, 0);

    // the last text laid out and its lines
    private String wrappedText;
    private int wrappedWidth;
    private Vector wrappedLines;

    public FontLoader(Image glyphImage, int ascent, int descent, String charMap, int[] charWidths, int charSpacing, int lineSpacing, int[] glyphOffsets, int[] glyphSizes, int[] colors, boolean hasUpperCase, boolean hasLowerCase, int scale) {
        this.glyphImage = glyphImage;
        this.ascent = ascent;
        this.descent = descent;
        this.charMap = charMap;
        this.charWidths = charWidths;
        this.charSpacing = charSpacing;
        this.lineSpacing = lineSpacing;
        this.glyphOffsets = glyphOffsets;
        this.glyphSizes = glyphSizes;
        this.colors = colors;
        this.hasUpperCase = hasUpperCase;
        this.hasLowerCase = hasLowerCase;
        this.scale = scale;
        this.fileColor = toRGB(colors);
    }

    public FontLoader(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("font not found: " + path);
        }
        DataInputStream data = new DataInputStream(in);
        try {
            // The file must start with the "GFNT" tag and version 1; anything else is rejected.
            if (data.readInt() != 0x47464E54 || data.readUnsignedByte() != 1) {
                throw new IOException("not a font: " + path);
            }
            int fileAscent = data.readUnsignedByte();
            int fileDescent = data.readUnsignedByte();
            int fileSpacing = data.readUnsignedByte();
            int fileLineSpacing = data.readUnsignedByte();
            // A scale of 0 in the file is read as 1.
            this.scale = Math.max(1, data.readUnsignedByte());
            // The top byte of the stored colour is dropped.
            int rgb = data.readInt() & 0xFFFFFF;
            this.fileColor = rgb;
            int count = data.readUnsignedShort();
            StringBuffer map = new StringBuffer(count);
            this.charWidths = new int[count];
            this.glyphOffsets = new int[count];
            this.glyphSizes = new int[count];
            int sheetWidth = 0;
            for (int i = 0; i < count; ++i) {
                char c = (char) data.readUnsignedShort();
                int cell = data.readUnsignedByte();
                map.append(c);
                // Offsets and sizes are stored already scaled. With scale 2 and cells of 5 and 3,
                // the offsets are 0 and 10 and the sizes 10 and 6.
                this.glyphOffsets[i] = sheetWidth * this.scale;
                this.glyphSizes[i] = cell * this.scale;
                this.charWidths[i] = data.readUnsignedByte() * this.scale;
                sheetWidth += cell;
                // Only ASCII letters set the case flags.
                if (c >= 'A' && c <= 'Z') {
                    this.hasUpperCase = true;
                } else if (c >= 'a' && c <= 'z') {
                    this.hasLowerCase = true;
                }
            }
            this.charMap = map.toString();
            int rows = fileAscent + fileDescent;
            // Rows are padded to whole bytes: a 13-pixel-wide sheet takes 2 bytes a row.
            int rowBytes = (sheetWidth + 7) >> 3;
            byte[] bits = new byte[rowBytes * rows];
            // A file shorter than the sheet throws EOFException.
            data.readFully(bits);

            this.ascent = fileAscent * this.scale;
            this.descent = fileDescent * this.scale;
            this.charSpacing = fileSpacing * this.scale;
            this.lineSpacing = fileLineSpacing * this.scale;
            // draw in the host's text colour from the start, so copies need not recolour
            if (Canvas2.textColor != null) {
                rgb = toRGB(Canvas2.textColor);
            }
            this.colors = new int[]{(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF};

            // The image is at least 1x1, so an empty font still yields an image.
            int width = Math.max(1, sheetWidth * this.scale);
            int height = Math.max(1, rows * this.scale);
            int[] argb = new int[width * height];
            int ink = 0xFF000000 | rgb;
            for (int y = 0; y < rows; ++y) {
                for (int x = 0; x < sheetWidth; ++x) {
                    // Pixel x lies in byte x >> 3 of its row, under mask 0x80 >> (x & 7); x = 10
                    // is byte 1, mask 0x20.
                    if ((bits[y * rowBytes + (x >> 3)] & (0x80 >> (x & 7))) != 0) {
                        for (int dy = 0; dy < this.scale; ++dy) {
                            // Each set bit becomes a scale-by-scale block of ink.
                            int at = (y * this.scale + dy) * width + x * this.scale;
                            for (int dx = 0; dx < this.scale; ++dx) {
                                argb[at + dx] = ink;
                            }
                        }
                    }
                }
            }
            this.glyphImage = Image.createRGBImage(argb, width, height, true);
        } finally {
            data.close();
        }
    }

    /** Width of the text as laid out with the style: the widest of its wrapped lines. */
    public final int stringWidth(String text, TextStyle style) {
        Vector lines = this.layoutLines(text, style);
        int widest = 0;
        for (int i = lines.size() - 1; i >= 0; --i) {
            widest = Math.max(widest, this.lineWidth((String) lines.elementAt(i)));
        }
        return widest;
    }

    /** Height of the text wrapped at the style's maxWidth. */
    public final int stringHeight(String text, TextStyle style) {
        return this.blockHeight(this.layoutLines(text, style).size(), style);
    }

    /**
     * Draws the text at (x, y) placed as Label.layout() places its bounds: the horizontal
     * alignment picks the block's left, right or centre; the baseline mode puts y on the first
     * line's baseline (0), bottom (16), top (32) or middle (48); the vertical alignment then
     * moves the block up by all (4) or half (8) of its height. Each line is aligned in the block.
     */
    public final void drawString(Graphics g, String text, int x, int y, TextStyle style) {
        if (style == null) {
            style = PLAIN;
        }
        // The lines come from a cache of the last layout and are shared, so they must not be
        // changed here.
        Vector lines = this.layoutLines(text, style);
        int count = lines.size();
        int blockWidth = 0;
        int[] widths = new int[count];
        for (int i = 0; i < count; ++i) {
            widths[i] = this.lineWidth((String) lines.elementAt(i));
            blockWidth = Math.max(blockWidth, widths[i]);
        }
        int blockHeight = this.blockHeight(count, style);
        int left = x;
        switch (style.getHorizontalAlign()) {
            case 1:
                left = x - blockWidth;
                break;
            case 2:
                left = x - blockWidth / 2;
                break;
        }
        // The default baseline mode (0) puts y on the first line's baseline, so the top is ascent
        // above it.
        int top = y - this.ascent;
        switch (style.getBaselineMode()) {
            case 16:
                top = y - (this.ascent + this.descent);
                break;
            case 32:
                top = y;
                break;
            case 48:
                top = y - (this.ascent + this.descent) / 2;
                break;
        }
        switch (style.getVerticalAlign()) {
            case 4:
                // With ascent 6, descent 2, lineSpacing 1, no gap and 3 lines, the block is 3 * 8
                // + 2 * 1 = 26 high.
                top -= blockHeight;
                break;
            case 8:
                top -= blockHeight / 2;
                break;
        }

        // The sheet is rebuilt only when the colour changes, so text drawn in alternating colours
        // rebuilds it every time.
        this.useColor(style);
        int lineHeight = this.ascent + this.descent;
        int lineStep = lineHeight + this.lineSpacing + style.lineGap;
        for (int i = 0; i < count; ++i) {
            String line = (String) lines.elementAt(i);
            int lineX = left;
            switch (style.getHorizontalAlign()) {
                case 1:
                    lineX = left + blockWidth - widths[i];
                    break;
                case 2:
                    lineX = left + (blockWidth - widths[i]) / 2;
                    break;
            }
            int lineY = top + i * lineStep;
            for (int c = 0; c < line.length(); ++c) {
                int glyph = this.glyphIndex(line.charAt(c));
                // A character with no glyph and no '?' in the font is dropped without advancing.
                if (glyph < 0) {
                    continue;
                }
                // A glyph with an empty cell advances the pen but draws nothing.
                if (this.glyphSizes[glyph] > 0) {
                    g.drawRegion(this.glyphImage, this.glyphOffsets[glyph], 0, this.glyphSizes[glyph], lineHeight, 0, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                }
                lineX += this.charWidths[glyph] + this.charSpacing;
            }
        }
    }

    /** The words of the text: the runs between spaces, tabs and line breaks. */
    public static Vector splitWords(String text) {
        Vector words = new Vector();
        if (text == null) {
            return words;
        }
        int start = -1;
        // The loop runs one past the end so that the last word is closed.
        for (int i = 0; i <= text.length(); ++i) {
            boolean gap = i == text.length() || isSpace(text.charAt(i));
            if (gap) {
                if (start >= 0) {
                    words.addElement(text.substring(start, i));
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        return words;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    private static int toRGB(int[] rgb) {
        return ((rgb[0] & 0xFF) << 16) | ((rgb[1] & 0xFF) << 8) | (rgb[2] & 0xFF);
    }

    private int blockHeight(int lines, TextStyle style) {
        int gap = this.lineSpacing + (style == null ? 0 : style.lineGap);
        // Layout always gives at least one line, even for empty text; a count of 0 would give
        // minus one gap.
        return lines * (this.ascent + this.descent) + (lines - 1) * gap;
    }

    // recolours the glyph sheet (a new image, so copies sharing the old one keep theirs)
    private void useColor(TextStyle style) {
        int rgb;
        if (style.color != -1) {
            rgb = style.color & 0xFFFFFF;
        } else if (Canvas2.textColor != null) {
            rgb = toRGB(Canvas2.textColor);
        } else {
            rgb = this.fileColor;
        }
        // The sheet is left alone when its ink already has the wanted colour.
        if (this.glyphImage == null || (this.colors != null && this.colors.length >= 3 && toRGB(this.colors) == rgb)) {
            return;
        }
        int width = this.glyphImage.getWidth();
        int height = this.glyphImage.getHeight();
        int[] argb = new int[width * height];
        this.glyphImage.getRGB(argb, 0, width, 0, 0, width, height);
        for (int i = argb.length - 1; i >= 0; --i) {
            // Only pixels with alpha are recoloured, and their alpha is kept.
            if ((argb[i] & 0xFF000000) != 0) {
                argb[i] = (argb[i] & 0xFF000000) | rgb;
            }
        }
        this.glyphImage = Image.createRGBImage(argb, width, height, true);
        this.colors = new int[]{(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF};
    }

    private int glyphIndex(char c) {
        // Control characters, tab included, are drawn as a space.
        if (c < ' ') {
            c = ' ';
        }
        int glyph = this.charMap.indexOf(c);
        if (glyph < 0) {
            // A missing letter falls back to the other case, then to '?'. The index is -1 if
            // neither exists.
            if (c >= 'a' && c <= 'z') {
                glyph = this.charMap.indexOf((char) (c - 32));
            } else if (c >= 'A' && c <= 'Z') {
                glyph = this.charMap.indexOf((char) (c + 32));
            }
            if (glyph < 0) {
                glyph = this.charMap.indexOf('?');
            }
        }
        return glyph;
    }

    private int charWidth(char c) {
        int glyph = this.glyphIndex(c);
        return glyph < 0 ? 0 : this.charWidths[glyph];
    }

    private int lineWidth(String line) {
        int width = 0;
        for (int i = 0; i < line.length(); ++i) {
            // Spacing goes only between characters, never after the last one.
            if (i > 0) {
                width += this.charSpacing;
            }
            width += this.charWidth(line.charAt(i));
        }
        return width;
    }

    // the lines of the text: split at '\n', each part wrapped at the style's maxWidth
    private Vector layoutLines(String text, TextStyle style) {
        if (text == null) {
            text = "";
        }
        // A null style, or a maxWidth of zero or less, means no wrapping.
        int maxWidth = style == null || style.maxWidth <= 0 ? Integer.MAX_VALUE : style.maxWidth;
        // Only the single last layout is cached, and it is reused only for equal text at an equal
        // width.
        if (this.wrappedLines != null && this.wrappedWidth == maxWidth && text.equals(this.wrappedText)) {
            return this.wrappedLines;
        }
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            this.wrap(end < 0 ? text.substring(start) : text.substring(start, end), maxWidth, lines);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        this.wrappedText = text;
        this.wrappedWidth = maxWidth;
        this.wrappedLines = lines;
        return lines;
    }

    // a part that fits stays as it is; else words go on a line while it fits (a longer word alone)
    private void wrap(String part, int maxWidth, Vector lines) {
        // The '\r' of a CRLF line end is dropped.
        if (part.length() > 0 && part.charAt(part.length() - 1) == '\r') {
            part = part.substring(0, part.length() - 1);
        }
        // A part that fits keeps its own spacing; wrapped parts are rejoined with single spaces.
        if (this.lineWidth(part) <= maxWidth) {
            lines.addElement(part);
            return;
        }
        Vector words = splitWords(part);
        // The gap is the space's width plus a charSpacing on each side, the same amount lineWidth
        // counts for "a b".
        int gap = this.charWidth(' ') + (this.charSpacing << 1);
        StringBuffer line = new StringBuffer();
        int width = 0;
        for (int i = 0; i < words.size(); ++i) {
            String word = (String) words.elementAt(i);
            int wordWidth = this.lineWidth(word);
            if (line.length() == 0) {
                line.append(word);
                width = wordWidth;
            } else if (width + gap + wordWidth <= maxWidth) {
                line.append(' ').append(word);
                width += gap + wordWidth;
            } else {
                lines.addElement(line.toString());
                line.setLength(0);
                line.append(word);
                width = wordWidth;
            }
        }
        // The last line is always added. A word wider than maxWidth stands alone, and a too-wide
        // part made only of spaces becomes an empty line.
        lines.addElement(line.toString());
    }
}
