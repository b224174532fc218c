/*
 * Draws a whole image, or one rectangular region of it, centred on a given point. Without bounds
 * the image is drawn from its top-left corner. With bounds only that region shows: the graphics
 * are clipped to it, or, when a source offset is given, the image is drawn at that offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Sprite2 {

	public static boolean flipped = false;
	private boolean clipped;
	private Image image;
	private int [] srcOffset;
	private int drawX;
	private int drawY;

	public ImageSprite(Image image) {
		this(0, 0, image);
	}
	private ImageSprite(int x, int y, Image image) {
		this(0, 0, image, null, null);
	}
	public ImageSprite(int px, int py, Image image, int [] bounds, int [] srcOffset) {
		super(px, py, image.getWidth(), image.getHeight());
		this.image = image;
		if (bounds != null) {
			this.clipped = true;
			setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
			// Shifts the image so that the region's centre meets the sprite position; bounds
			// {10,20,16,16} give drawX -18 and drawY -28.
			this.drawX = 0 - bounds[0] - bounds[2]/2;
			this.drawY = 0 - bounds[1] - bounds[3]/2;
			if (srcOffset != null) {
				this.srcOffset = srcOffset;
			}
		} else {
			this.clipped = false;
		}
		// centre the sprite on its position
		this.bounds[0] = px - this.bounds[2]/2;
		this.bounds[1] = py - this.bounds[3]/2;
	}

	public final boolean paint(Graphics g, int ox, int oy) {
		Image image = this.image;
		if (!this.clipped) {
			g.drawImage(image, 
					this.bounds[0] + ox, 
					this.bounds[1] + oy, 
					Graphics.LEFT | Graphics.TOP);
		} else {
			if (this.srcOffset == null) {
				int cX = g.getClipX();
				int cY = g.getClipY();
				int cW = g.getClipWidth();
				int cH = g.getClipHeight();
				// clipRect intersects with the current clip, so the clip saved above is restored
				// after drawing.
				g.clipRect(
						ox + this.bounds[0], oy + this.bounds[1], 
						this.bounds[2], this.bounds[3]);
				int dX = ox + this.drawX;
				int dY = oy + this.drawY;
				g.drawImage(image, dX, dY, Graphics.LEFT | Graphics.TOP);
				g.setClip(cX, cY, cW, cH);
			} else {
				g.drawImage(image, 
						this.srcOffset[0] + ox,
						this.srcOffset[1] + oy,
						Graphics.LEFT | Graphics.TOP);
			}
		}
		return true;
	}

	public final int [] getBounds() {
		return super.getBounds();
	}
}
