/*
 * Draws overlay lines over the box of a GameCanvas: two V shapes from the corners when the canvas
 * reports at least five lines, two horizontal bands when it reports at least three, and always a
 * centre horizontal line. All geometry comes from GameCanvas static fields offset by the paint
 * origin, and the bounds are those of the canvas. Each line is widened to lineWidth by drawing
 * parallel copies, each in a colour shifted by {25, 25, 25} from the one before through
 * Canvas2.shiftColor, and is then edged with one line in colour (100, 100, 0).
 */
import javax.microedition.lcdui.Graphics;

final class BorderRenderer implements Drawable
{

    /**
     * The canvas is kept for its line count and bounds.
     */
    public BorderRenderer(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Always returns true, whatever the line count.
     */
    public final boolean paint(Graphics g, int x, int y)
    {
        int top = y + GameCanvas.offsetY;
        int left = x + GameCanvas.offsetX;
        int right = x + GameCanvas.offsetX + GameCanvas.boxWidth;
        int bottom = y + GameCanvas.offsetY + GameCanvas.boxHeight;
        int centerX = left + GameCanvas.boxWidth / 2;
        int centerY = top + GameCanvas.boxHeight / 2;
        if(GameCanvas.getLineCount(canvas) >= 5)
        {
            // The top corners meet at the lower band line and the bottom corners at the upper band
            // line: a 100x80 box at offset 0 with inset 20 gives tips at (50, 70) and (50, 10).
            int topForwardSlash = top + GameCanvas.inset / 2;
            int bottomForwardSlash = bottom - GameCanvas.inset / 2;
            g.setColor(GameCanvas.diagonalColor[0], GameCanvas.diagonalColor[1], GameCanvas.diagonalColor[2]);
            g.drawLine(left, top, centerX, bottomForwardSlash);
            g.drawLine(right, top, centerX, bottomForwardSlash);
            g.drawLine(left, bottom, centerX, topForwardSlash);
            g.drawLine(right, bottom, centerX, topForwardSlash);
            int[] color = GameCanvas.diagonalColor;
            int step[] = {
                25, 25, 25
            };
            int i;
            // Copy i moves each line i pixels along one axis on one end, thickening it on both
            // sides; if lineWidth is 1 or less, the loop is skipped and i stays 1.
            for(i = 1; i < GameCanvas.lineWidth; i++)
            {
                color = Canvas2.shiftColor(color, step);
                g.setColor(color[0], color[1], color[2]);
                g.drawLine(left, top + i, centerX - i, bottomForwardSlash);
                g.drawLine(left + i, top, centerX, bottomForwardSlash - i);
                g.drawLine(right, top + i, centerX + i, bottomForwardSlash);
                g.drawLine(right - i, top, centerX, bottomForwardSlash - i);
                g.drawLine(left, bottom - i, centerX - i, topForwardSlash);
                g.drawLine(left + i, bottom, centerX, topForwardSlash + i);
                g.drawLine(right, bottom - i, centerX + i, topForwardSlash);
                g.drawLine(right - i, bottom, centerX, topForwardSlash + i);
            }

            // i now equals the last offset plus one (or 1), so the edge lines lie just outside the
            // shaded copies.
            g.setColor(100, 100, 0);
            g.drawLine(left, top + i, centerX - i, bottomForwardSlash);
            g.drawLine(left + i, top, centerX, bottomForwardSlash - i);
            g.drawLine(right, top + i, centerX + i, bottomForwardSlash);
            g.drawLine(right - i, top, centerX, bottomForwardSlash - i);
            g.drawLine(left, bottom - i, centerX - i, topForwardSlash);
            g.drawLine(left + i, bottom, centerX, topForwardSlash + i);
            g.drawLine(right, bottom - i, centerX + i, topForwardSlash);
            g.drawLine(right - i, bottom, centerX, topForwardSlash + i);
        }
        if(GameCanvas.getLineCount(canvas) >= 3)
        {
            g.setColor(GameCanvas.bandColor[0], GameCanvas.bandColor[1], GameCanvas.bandColor[2]);
            // Bands sit halfway into the inset from the top and bottom edges, at the same heights
            // as the V tips.
            g.drawLine(left, top + GameCanvas.inset / 2, right, top + GameCanvas.inset / 2);
            g.drawLine(left, bottom - GameCanvas.inset / 2, right, bottom - GameCanvas.inset / 2);
            int[] color = GameCanvas.bandColor;
            int step[] = {
                25, 25, 25
            };
            int i;
            for(i = 1; i < GameCanvas.lineWidth; i++)
            {
                color = Canvas2.shiftColor(color, step);
                g.setColor(color[0], color[1], color[2]);
                g.drawLine(left, (top + GameCanvas.inset / 2) - i, right, (top + GameCanvas.inset / 2) - i);
                g.drawLine(left, (top + GameCanvas.inset / 2) + i, right, (top + GameCanvas.inset / 2) + i);
                g.drawLine(left, (bottom - GameCanvas.inset / 2) - i, right, (bottom - GameCanvas.inset / 2) - i);
                g.drawLine(left, (bottom - GameCanvas.inset / 2) + i, right, (bottom - GameCanvas.inset / 2) + i);
            }

            g.setColor(100, 100, 0);
            g.drawLine(left, (top + GameCanvas.inset / 2) - i, right, (top + GameCanvas.inset / 2) - i);
            g.drawLine(left, (top + GameCanvas.inset / 2) + i, right, (top + GameCanvas.inset / 2) + i);
            g.drawLine(left, (bottom - GameCanvas.inset / 2) - i, right, (bottom - GameCanvas.inset / 2) - i);
            g.drawLine(left, (bottom - GameCanvas.inset / 2) + i, right, (bottom - GameCanvas.inset / 2) + i);
        }
        // The centre line is drawn at every line count, widened the same way above and below
        // centerY.
        g.setColor(GameCanvas.centerColor[0], GameCanvas.centerColor[1], GameCanvas.centerColor[2]);
        g.drawLine(left, centerY, right, centerY);
        int[] color = GameCanvas.centerColor;
        int step[] = {
            25, 25, 25
        };
        int i;
        for(i = 1; i < GameCanvas.lineWidth; i++)
        {
            color = Canvas2.shiftColor(color, step);
            g.setColor(color[0], color[1], color[2]);
            g.drawLine(left, centerY - i, right, centerY - i);
            g.drawLine(left, centerY + i, right, centerY + i);
        }

        g.setColor(100, 100, 0);
        g.drawLine(left, centerY - i, right, centerY - i);
        g.drawLine(left, centerY + i, right, centerY + i);
        return true;
    }

    /**
     * Reports the canvas bounds, so this drawing occupies the same area as the canvas.
     */
    public final int[] getBounds()
    {
        return canvas.getBounds();
    }

    private final GameCanvas canvas;
}
