/*
 * Draws a string in a font and colour, anchored at x by align: right-aligned text ends at x,
 * centred text is split around it, and other text starts there. Once wrap gets a width, the text
 * is split into words and regrouped into lines, each a child WrappedText on its own baseline, so
 * the block is vertically centred on y. paint then draws the children instead of its own string.
 * bounds holds the padded box relative to the anchor.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText implements Drawable
{
	private int lineY = 0;
	private String text;
	private int textWidth, textX, emWidth;
	private int[] offset = {0, 0};
	private int ascent = 0, descent = 0, maxWidth = Integer.MAX_VALUE;
	private int[] bounds = new int[4];
	private static Font DEFAULT_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static int[] DEFAULT_COLOR = Canvas2.textColor;
	private static int[] ZERO_PADDING = {0, 0, 0, 0};
	private static int DEFAULT_ALIGN = 2;
	private static int DEFAULT_PAD = 0;
	private Font font = DEFAULT_FONT;
	private int[] color = DEFAULT_COLOR;
	// 1 aligns right, 2 centres, anything else aligns left
	private int align = DEFAULT_ALIGN;
	private int lineSpacing = 0;
	private int[] padding = ZERO_PADDING;
	private int[] extraPadding = null;
	private Vector lines;
	
	public WrappedText(String text) {
		this.text = text;
		layout();
	}
	
	public final void setFont(Font font) {
		this.font = font;
		layout();
	}
	
	public final void setColor(int[] color) {
		this.color = color;
		if (lines != null) {
			Enumeration e = lines.elements();
			while (e.hasMoreElements()) {
				((WrappedText) e.nextElement()).setColor(color);
			}
		}
	}
	
	public final boolean paint(Graphics g, int x, int y) {
		if (lines == null) {
			g.setFont(font);
			g.setColor(color[0], color[1], color[2]);
			// y + lineY is the baseline; subtracting ascent gives the top edge that TOP | LEFT
			// expects.
			g.drawString(text, x + textX + offset[0], y + lineY + offset[1] - ascent,
					Graphics.TOP | Graphics.LEFT);
		}
		else {
			Enumeration e = lines.elements();
			while (e.hasMoreElements()) {
				((WrappedText) e.nextElement()).paint(g, x, y);
			}
		}
		
		return true;
	}
	
	public final int[] getBounds() {
		return bounds;
	}
	
	private void layout() {
		textWidth = font.stringWidth(text);
		emWidth = font.stringWidth("M");
		int height = font.getHeight();
		ascent = font.getBaselinePosition();
		descent = height - ascent;

		switch (align) {
		case 1: textX = 0 - textWidth; break;
		case 2: textX = 0 - (textWidth / 2);
			// Centred width is rebuilt from the halved value, so odd widths lose a pixel: 51 gives
			// textX -25 and width 50.
			textWidth = 0 - (textX << 1); break;
		default: textX = 0; break;
		}
		
		// padding is read as top, left, bottom, right.
		bounds[0] = textX - padding[1];
		bounds[1] = 0 - ascent - padding[0];
		bounds[2] = textWidth + padding[1] + padding[3];
		bounds[3] = ascent + descent + padding[0] + padding[2];
		
		// While maxWidth is still Integer.MAX_VALUE this returns at once, so the text stays on one
		// line until wrap is called with a width.
		wrap(maxWidth);
	}
	
	public final void wrap(int maxWidth) {
		if (maxWidth <= 0 || maxWidth == Integer.MAX_VALUE || text.equals(""))
			return;
		
		this.maxWidth = maxWidth;
		lines = new Vector();
		
		// split the text into words at single spaces
		StringBuffer line = new StringBuffer();
		Vector words = new Vector();
		// Each space ends a word and the loop's increment skips it, so two spaces in a row give an
		// empty word, and a line break only happens for a separate "\n" word.
		for (int i = 0; i < text.length(); i++) {
			StringBuffer word = new StringBuffer();
			while (i < text.length() && text.charAt(i) != ' ') {
				word.append(text.charAt(i));
				i++;
			}
			words.addElement(word.toString());
		}
		
		Enumeration e = words.elements();
		String nextWord = e.nextElement().toString();
		
		boolean done;
		
		do {
			done = false;
		
			// A word joins the line if the result is narrower than maxWidth or the line is empty,
			// so a word wider than maxWidth gets a line to itself.
			if (font.stringWidth(line + " " + nextWord) < maxWidth || line.length() == 0) {
				if (line.length() > 0)
					line.append(' ');
				line.append(nextWord);
				
				if (e.hasMoreElements()) {					
					// a "\n" word ends the current line
					for (nextWord = e.nextElement().toString();
							nextWord.equals("\n");) {
						lines.addElement(new WrappedText(line.toString()));
						line = new StringBuffer();
						if (e.hasMoreElements())
							nextWord = e.nextElement().toString();
						else
							break;
					}
					if (nextWord != null)
						continue;
				}
				else
					nextWord = null;
				
				done = (nextWord == null);
			}
			
			lines.addElement(new WrappedText(line.toString()));
			if (done)
				break;	// e has no next element
			
			line = new StringBuffer();
			
		} while (true);
		
		{
			// Lines are stacked around zero: three 20-pixel lines start at -30, giving baselines
			// -30, -10 and 10.
			int startY = 0 - ((ascent + descent + lineSpacing) * lines.size()) / 2;
			Enumeration children = lines.elements();
			while (children.hasMoreElements()) {
				WrappedText child = (WrappedText) children.nextElement();
				child.lineY = startY;
				child.setFont(font);
				child.align = align;
				// align is set after setFont, so layout runs again to apply it; children never
				// wrap because their own maxWidth stays at Integer.MAX_VALUE.
				child.layout();
				child.setColor(color);
				startY += ascent + descent + lineSpacing;
			}
		}
		
		switch (align) {
		// The wrapped box spans the full maxWidth, not the widest line.
		case 1: bounds[0] = 0 - maxWidth; break;
		case 2: bounds[0] = 0 - (maxWidth / 2); break;
		default: bounds[0] = 0; break;
		}
		
		bounds[0] -= padding[1];
		
		int lineHeight = (ascent + descent + lineSpacing);
		bounds[1] = 0 - ((lineHeight * lines.size()) / 2) - ascent - padding[0];
		bounds[2] = maxWidth + padding[1] + padding[3];
		bounds[3] = (lineHeight * lines.size()) + padding[0] + padding[2];
		
		layoutChildren();
	}
	
	private void layoutChildren() {
		if (lines == null)
			return;
		
		Enumeration e = lines.elements();
		while (e.hasMoreElements()) {
			WrappedText child = (WrappedText) e.nextElement();
			// Children paint with their own offset, so the parent's is copied down.
			child.offset[0] = offset[0];
			child.offset[1] = offset[1];
		}
	}
}
