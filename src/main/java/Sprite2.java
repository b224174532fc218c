/*
 * A rectangle drawable that paints itself filled or as an outline, shifted by the caller's offset.
 * bounds holds x, y, width and height. hasBounds gates painting, so the no-argument form draws
 * nothing until setBounds or a subclass such as Label sets it. A null fill colour also suppresses
 * drawing.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite2 implements Drawable {
    public int[] bounds;
    protected int[] fillColor = Canvas2.defaultColor;
    public boolean filled = true;
    boolean hasBounds;

    public Sprite2(int x, int y, int width, int height) {
        this.bounds = Canvas2.createRect(x, y, width, height);
        this.hasBounds = true;
    }

    public Sprite2() {
        this(0, 0, 0, 0);
        this.hasBounds = false;
    }

    /**
     * Returns true on every path, including when nothing is drawn.
     */
    public boolean paint(Graphics g, int xOff, int yOff) {
        if(!this.hasBounds) {
            return true;
        } else if(this.fillColor == null) {
            return true;
        } else {
            g.setColor(this.fillColor[0], this.fillColor[1], this.fillColor[2]);
            if(this.filled) {
                g.fillRect(this.bounds[0] + xOff, this.bounds[1] + yOff, this.bounds[2], this.bounds[3]);
            } else {
                g.drawRect(this.bounds[0] + xOff, this.bounds[1] + yOff, this.bounds[2], this.bounds[3]);
            }
            return true;
        }
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.bounds[0] = x;
        this.bounds[1] = y;
        this.bounds[2] = width;
        this.bounds[3] = height;
        this.hasBounds = true;
    }

    public int[] getBounds() {
        return this.bounds != null ? this.bounds : UiContainer.EMPTY_BOUNDS;
    }

    /**
     * Stores the array reference as given; passing null turns painting off.
     */
    public final void setFillColor(int[] fillColor) {
        this.fillColor = fillColor;
    }
}
