/*
 * A text sprite that draws a string with a glyph-based FontLoader and keeps its bounds box in step
 * with alignment, baseline and optional padding. The constructor normalises the text and calls
 * layout, which computes bounds relative to the anchor point. paint draws any background through
 * Sprite2 before the text, and renderImage bakes the label into a standalone Image. Only the
 * constructor calls layout here, so bounds do not follow later changes to text until layout runs
 * again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Label extends Sprite2 {
    public String text;
    public FontLoader font;
    private TextStyle textStyle;
    private int[] padding;

    public Label(FontLoader font, TextStyle textStyle, String text, int[] padding) {
        this.text = text;
        this.textStyle = textStyle;
        // Builds a separate FontLoader from the given font's fields, so reassigning fields of
        // this.font does not touch the caller's object.
        this.font = new FontLoader(font.glyphImage, font.ascent, font.descent, font.charMap, font.charWidths, font.charSpacing, font.lineSpacing, font.glyphOffsets, font.glyphSizes, font.colors, font.hasUpperCase, font.hasLowerCase, font.scale);
        this.padding = padding;
        // A null text is shown as the word null instead of failing during measurement.
        if(this.text == null) {
            this.text = "null";
        }
        // Fit the text to the letter cases the font provides
        if(!font.hasUpperCase) {
            this.text = this.text.toLowerCase();
        } else if(!font.hasLowerCase) {
            this.text = this.text.toUpperCase();
        }
        this.layout();
    }

    public void layout() {
        int ascent = this.font.ascent;
        int descent = this.font.descent;
        // bounds holds x, y, width and height relative to the anchor point; the size comes from
        // the font's measurement of the text.
        this.bounds[2] = this.font.stringWidth(this.text, this.textStyle);
        this.bounds[3] = this.font.stringHeight(this.text, this.textStyle);
        // Mode 0 puts the anchor at the left edge, 1 at the right edge and 2 at the centre; any
        // other value leaves bounds[0] unchanged.
        switch(this.textStyle.getHorizontalAlign()) {
            case 0:
                this.bounds[0] = 0;
                break;
            case 1:
                this.bounds[0] = 0 - this.bounds[2];
                break;
            case 2:
                this.bounds[0] = 0 - this.bounds[2] / 2;
        }

        // The baseline mode picks the top edge from the font metrics. With ascent 8 and descent 2,
        // y is -8 for mode 0, -10 for 16, 0 for 32 and -5 for 48.
        switch(this.textStyle.getBaselineMode()) {
            case 0:
                this.bounds[1] = 0 - ascent;
                break;
            case 16:
                this.bounds[1] = 0 - (ascent + descent);
                break;
            case 32:
                this.bounds[1] = 0;
                break;
            case 48:
                this.bounds[1] = 0 - (ascent + descent) / 2;
        }

        // Mode 4 then lifts the box by its full height and mode 8 by half of it; with height 10,
        // baseline 32 plus mode 4 gives y -10.
        switch(this.textStyle.getVerticalAlign()) {
            case 4:
                this.bounds[1] -= this.bounds[3];
                break;
            case 8:
                this.bounds[1] -= this.bounds[3] / 2;
        }

        // Padding is ordered left, top, right, bottom and only grows the box when a fill colour
        // exists; it also sets hasBounds so Sprite2.paint draws the background. For example,
        // padding 2,1,2,1 on a left-aligned 30 by 10 box gives x -2, width 34, y one less and
        // height 12.
        if(this.padding != null && this.fillColor != null) {
            this.bounds[0] -= this.padding[0];
            this.bounds[2] += this.padding[2] + this.padding[0];
            this.bounds[1] -= this.padding[1];
            this.bounds[3] += this.padding[3] + this.padding[1];
            this.hasBounds = true;
        }

    }

    /**
     * Draws the label into a new image the size of its bounds, with the anchor placed so the box
     * starts inside the image.
     */
    public final Image renderImage() {
        Sprite3 tmp = new Sprite3(new Sprite(this));
        int width = tmp.getBounds()[2];
        int height = tmp.getBounds()[3];
        Image image = Canvas2.createImage(tmp.getBounds()[2], tmp.getBounds()[3], 0);
        Graphics g = image.getGraphics();
        // Without a fill colour, the image is flooded with the transparent key colour, which is
        // later passed to makeTransparent.
        if(this.fillColor == null) {
            g.setColor(Canvas2.transparentColor[0], Canvas2.transparentColor[1], Canvas2.transparentColor[2]);
            g.fillRect(0, 0, width, height);
        } else {
            g.setColor(this.fillColor[0], this.fillColor[1], this.fillColor[2]);
            g.fillRect(0, 0, width, height);
        }

        // For right alignment layout set bounds[0] to -width, so anchoring at width puts the left
        // edge at 0; centred text anchors at width/2 for the same reason.
        switch(this.textStyle.getHorizontalAlign()) {
            case 0:
                tmp.position[0] = 0;
                break;
            case 1:
                tmp.position[0] = width;
                break;
            case 2:
                tmp.position[0] = width / 2;
        }

        tmp.setY(0);
        tmp.paint(0, 0, g);
        if(this.fillColor == null) {
            image = Canvas2.makeTransparent(image, Canvas2.transparentColor);
        }

        return image;
    }

    /**
     * With padding, the background is drawn first when filled. Left- and right-aligned text is
     * then moved inward by the matching padding, while centred text and the vertical position are
     * not shifted. The method always returns true.
     */
    public final boolean paint(Graphics g, int xOff, int yOff) {
        if(this.padding != null) {
            if(this.filled) {
                super.paint(g, xOff, yOff);
            }

            switch(this.textStyle.getHorizontalAlign()) {
                case 0:
                    this.font.drawString(g, this.text, xOff + this.padding[0], yOff, this.textStyle);
                    break;
                case 1:
                    this.font.drawString(g, this.text, xOff - this.padding[2], yOff, this.textStyle);
                    break;
                case 2:
                    this.font.drawString(g, this.text, xOff, yOff, this.textStyle);
            }
        } else {
            this.font.drawString(g, this.text, xOff, yOff, this.textStyle);
        }

        return true;
    }

    /**
     * Returns the live array rather than Sprite2's fallback, so changing the result changes the
     * label's box.
     */
    public final int[] getBounds() {
        return this.bounds;
    }
}
