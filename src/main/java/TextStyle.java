/**
 * Layout style for text drawn with a FontLoader.
 * flags: horizontal (flags & 3: 0 left, 1 right, 2 centre) | vertical (flags & 12: 0 top, 4 bottom,
 * 8 middle) | baseline (flags & 48: 0 baseline, 16 bottom, 32 top, 48 middle of the first line).
 */
public final class TextStyle {
    // RGB of the text, or -1 for the host's text colour
    final int color;
    // extra pixels between wrapped lines
    final int lineGap;
    final int flags;
    // wrap width in pixels; <= 0 or Integer.MAX_VALUE means no wrapping
    final int maxWidth;

    public TextStyle(int color, int lineGap, int flags, int maxWidth) {
        this.color = color;
        this.lineGap = lineGap;
        this.flags = flags;
        this.maxWidth = maxWidth;
    }

    public final int getHorizontalAlign() {
        return this.flags & 3;
    }

    public final int getVerticalAlign() {
        return this.flags & 12;
    }

    public final int getBaselineMode() {
        return this.flags & 48;
    }
}
