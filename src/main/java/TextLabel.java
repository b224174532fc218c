/*
 * Draws a string with a font and text style, optionally over a bordered rounded rectangle and with
 * an icon beside it. The text is folded to whichever case the font has and measured. layout then
 * turns the size, style anchors and padding into a box relative to the draw point. getBounds
 * reports a separate rectangle widened for the icon, and setSize fixes the box so later setText
 * calls keep it.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLabel implements Drawable {

	public boolean drawBackground = true;
	public int [] borderColor;
	private int alignMode;
	private int padding[];
	private int [] bounds;
	private int [] textBounds;
	private int [] fillColor;
	private boolean fixedSize = false;
	private String text;
	private TextStyle textStyle;
	private FontLoader font;
	private Sprite icon;
	private int iconX;
	private int iconY;
	private int xOffset;
	private int unused2;
	private int unused;
	private int arcWidth;
	private int arcHeight;
	
	public TextLabel(FontLoader font, TextStyle textStyle, String text, int [] padding, Sprite icon, int padValue, int xOffset) {
		
		this.arcWidth = 8;
		this.arcHeight = 8;
		
		this.unused = 0;
		this.unused2 = 0;
		
		this.drawBackground = true;
		this.fixedSize = false;
		
		// These are the shared color arrays from Canvas2, not copies, so a later change to those
		// arrays shows in every label that uses them.
		this.fillColor = Canvas2.fillColor;
		this.borderColor = Canvas2.borderColor;
		
		this.text = text;
		this.textStyle = textStyle;
		this.font = font;
		this.padding = padding;
		this.icon = icon;
		this.xOffset = xOffset;
		
		this.alignMode = 1;
		
		this.bounds = new int [4];
		this.textBounds = new int [4];
		
		// A font with no upper case gets the text lowered, and one with no lower case gets it
		// raised; setText repeats this.
		if (!this.font.hasUpperCase) {
			this.text = text.toLowerCase();
		} else if (!this.font.hasLowerCase) {
			this.text = text.toUpperCase();
		}
		
		updateBounds();
	}

	private void updateBounds() {
		this.bounds[2] = this.font.stringWidth(this.text, this.textStyle);
		this.bounds[3] = this.font.stringHeight(this.text, this.textStyle);
		// layout subtracts from bounds[1], so bounds[1] must be reset to 0 before each layout
		// call.
		this.bounds[1] = 0;
		layout();
	}

	private final void layout() {
		int paddingX, paddingY, paddingWidth, paddingHeight;
		int ascent = this.font.ascent;
		int descent = this.font.descent;
		
		switch (this.textStyle.getHorizontalAlign()) {
			case 0: this.bounds[0] = 0; break;
			// Right anchoring with width 40 puts the box at x -40; centred, it starts at -20.
			case 1: this.bounds[0] = 0 - this.bounds[2]; break;
			case 2: this.bounds[0] = 0 - this.bounds[2]/2; break;
		}
		
		switch (this.textStyle.getBaselineMode()) {
			case 0:  this.bounds[1] -= ascent; break;
			case 16: this.bounds[1] -= ascent + descent; break;
			case 48: this.bounds[1] -= (ascent + descent) / 2; break;
		}
		
		switch (this.textStyle.getVerticalAlign()) {
			case 4: this.bounds[1] -= this.bounds[3]; break;
			case 8: this.bounds[1] -= this.bounds[3] / 2; break;
		}
		
		if (this.padding != null) {
			paddingX = this.padding[0];
			paddingY = this.padding[1];
			// Padding is left, top, right, bottom: {2,3,4,5} moves the box 2 left and 3 up and
			// grows it 6 wider and 8 taller.
			paddingWidth = this.padding[2] + paddingX;
			paddingHeight = this.padding[3] + paddingY;
			this.bounds[0] -= paddingX;
			this.bounds[2] += paddingWidth;
			
			this.bounds[1] -= paddingY;
			this.bounds[3] += paddingHeight;
		}
		
		int [] iconBounds = this.icon != null ? this.icon.getFrameBounds() : new int [4];
		// The icon sits at the bottom edge of the box, less its frame's y offset; with no icon an
		// all-zero rectangle is used.
		this.iconY = this.bounds[1] + this.bounds[3] - iconBounds[1] + 0;
		
		this.textBounds[0] = this.bounds[0];
		this.textBounds[1] = this.bounds[1];
		// textBounds is one pixel wider than the box and taller by the icon's height.
		this.textBounds[2] = this.bounds[2]+1;
		this.textBounds[3] = this.bounds[3]+iconBounds[3];
		
		switch (this.alignMode) {
			case 0: this.iconX = this.textBounds[0] + 0 + this.xOffset; break;
			case 1: this.iconX = this.textBounds[0] + this.textBounds[2] + 0 + this.xOffset; break;
			case 2: this.iconX = this.xOffset; break;
		}
	}
	public final void setSize(int width, int height) {
		this.fixedSize = true;
		this.bounds[0] = 0;
		this.bounds[1] = 0;
		this.bounds[2] = width;
		this.bounds[3] = height;
		layout();
	}
	public final void setText(String text) {
		this.text = text;
		if (!this.font.hasUpperCase) {
			this.text = text.toLowerCase();
		} else if (!this.font.hasLowerCase) {
			this.text = text.toUpperCase();
		}
		if (!this.fixedSize) {
			updateBounds();
		}
	}

	public final boolean paint(Graphics g, int x, int y) {
		if (this.drawBackground) {
			g.setColor(this.borderColor[0], this.borderColor[1], this.borderColor[2]);
			// The border is a full rounded rectangle, and the fill is drawn one pixel in and two
			// pixels smaller, leaving a one-pixel outline.
			g.fillRoundRect(this.bounds[0] + x, this.bounds[1] + y, this.bounds[2], this.bounds[3], this.arcWidth, this.arcHeight);
			g.setColor(this.fillColor[0], this.fillColor[1], this.fillColor[2]);
			g.fillRoundRect(
					this.bounds[0] + x + 1, this.bounds[1] + y + 1, 
					this.bounds[2] - 2, this.bounds[3] - 2, 
					this.arcWidth, this.arcHeight);
		}
		if (this.icon != null) {
			this.icon.paint(g,  this.iconX + x , y + this.iconY);
		}
		this.font.drawString(g, this.text, x, y, this.textStyle);
		return true;
	}
 
	public final int [] getBounds() {
		return this.textBounds;
	}
	public final void setBorderColor(int [] color) {
		this.borderColor = color;
	}

}
