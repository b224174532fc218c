/*
 * Keeps a sprite's edges within the screen. When an edge lies past a screen border the sprite is
 * shown, and while the matching direction key is held (or, for up and down, a hold flag set
 * through setHoldUp or setHoldDown is on) it is shifted back by moveStep each frame. Otherwise the
 * sprite is hidden.
 */
import javax.microedition.lcdui.Canvas;

public final class SpriteMover extends UiContainer {
	/**
	 * Pixels moved per frame: a quarter of the size mode, for example 6 at size mode 24.
	 */
	private static int moveStep = Config.sizeMode / 4;
	
	private boolean holdUp;
	private boolean holdDown;
	
	public final boolean isAlive() {
		Sprite3 me = null;
		
		if(me.getBounds()[0] < 0) {
			me.show();
			// Holding LEFT while the left edge is off screen moves the sprite right, toward the
			// screen.
			if(Canvas2.config.isKeyHeld(Canvas.LEFT)) {
				me.position[0] += moveStep;
			}
		}
		else {
			me.hide();
		}
		
		if(me.getRight() > Canvas2.width) {
			me.show();
			if(Canvas2.config.isKeyHeld(Canvas.RIGHT)) {
				if(me.getRight() > Canvas2.width) {
					me.position[0] -= moveStep;
				}
				else {
					me.setRight(Canvas2.width);
				}
			}
		}
		else {
			me.hide();
		}
		
		me = null;
		if(me.getBounds()[1] < 0) {
			me.show();
			// A hold flag moves the sprite just as a held key does, so touch controls can drive
			// it.
			if(Canvas2.config.isKeyHeld(Canvas.UP) || holdUp) {
				me.position[1] += moveStep;
			}
		}
		else {
			me.hide();
		}
		
		if(me.getBottom() > Canvas2.height) {
			me.show();
			if(Canvas2.config.isKeyHeld(Canvas.DOWN) || holdDown) {
				if(me.getBottom() > Canvas2.height) {
					me.position[1] -= moveStep;
				}
				else {
					me.setBottom(Canvas2.height);
				}
			}
		}
		else {
			me.hide();
		}
		return true;
	}
	
	/**
	 * Stays in effect until it is set to false again.
	 */
	public final void setHoldUp(boolean held) {
		holdUp = held;
	}
	
	public final void setHoldDown(boolean held) {
		holdDown = held;
	}
}
