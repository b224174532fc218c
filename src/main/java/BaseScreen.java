/**
 * Base for screens that paint a theme-coloured background, keep the game canvas and the shared
 * Config, and can show one dialog sprite with this screen as its listener. showDialog sets state
 * to -1, so the next onKeyDown removes the dialog. A pointer event on a sprite whose timers[2]
 * holds one of two codes becomes key index 15 or 17.
 */
public abstract class BaseScreen extends UiContainer implements Renderable {
	protected GameCanvas game;
	protected Config context;
	protected int state;
	private Sprite3 dialog;
	public static final int[] THEME_COLOR = { 0xB0, 0x00, 0x33 };
	
	public abstract void buildUi();
	
	public BaseScreen(GameCanvas canvas, int x, int y, int width, int height) {
		super(x, y, width, height);
		game = canvas;
		context = (Config) Canvas2.config;
		setBackground(THEME_COLOR);
	}
	
	public void remove() {
		if (dialog != null)
			dialog.listener = null;
		super.remove();
	}
	
	public void onRemoved(Sprite3 sprite) {}
	public void onModelChanged(Sprite3 sprite, Sprite model) {}
	public final boolean onFrame(Sprite3 sprite) { return true; }
	public boolean onTweenEvent(Sprite3 sprite, int kind, int state) { return true; }
	public void onEvent(Sprite3 sprite, int value) {}
	
	public boolean onPointerEvent(Sprite3 sprite, int event, int x, int y) {
		if (event == 408033) {
			switch (sprite.timers[2]) {
			case 23031:
				onKeyDown(15);
				break;
			case 23032:
				onKeyDown(17);
				break;
			}
		}
		return true;
	}
	
	public void onKeyDown(int index) {
		// while a dialog is shown, any change removes it
		switch (state) {
		case -1:
			dialog.remove();
			break;
		}
	}
	
	/**
	 * A delay of zero or less leaves the dialog without a lifetime.
	 */
	protected final void showDialog(int delay, int end) {
		state = -1;
		dialog = new Sprite3();
		dialog.timers[2] = (short) end;
		if (delay > 0)
			dialog.setLifetime((short) delay);
		dialog.listener = this;
		addChild(dialog);
	}
}
