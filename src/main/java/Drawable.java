/*
 * Contract for items that paint themselves at a given position and report their bounds.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable {
    boolean paint(Graphics g, int x, int y);

    int[] getBounds();
}
