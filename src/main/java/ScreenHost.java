/**
 * The main menu: a reel of the three games, each cell showing the game's name and its cash.
 * FIRE (or a tap on the board) starts the game in view; the back key ends the program.
 */
public final class ScreenHost extends UiContainer {
    private final Config host;
    private final ReelScreen reel;
    /** the game whose cell is in view */
    private int selected;

    public ScreenHost(Config host) {
        this.host = host;
        // Only modes 1 and 2 are passed to the reel; every other mode becomes 0.
        this.reel = new ReelScreen(1, this, 0, 0, host.mode == 1 || host.mode == 2 ? host.mode : 0, 0, Canvas2.width / 2, Canvas2.height / 2);
    }

    public final int[] getViewBounds() {
        return Canvas2.createRect(0, 0, Canvas2.width, Canvas2.height);
    }

    /** The cell of game col: its name over a cash panel. */
    public final Sprite3 createSprite(int levelId, int col, int row) {
        // Each cell is built as it comes into view, so the last cell built is the game in view.
        this.selected = col;
        UiContainer cell = new UiContainer();
        Sprite3 name = new Sprite3(new Sprite(new Label(host.getLabelFont(), host.getLabelStyle(), host.modeName(col), null)));
        name.setBottom(0 - Canvas2.sizeMode);
        cell.addChild(name);
        Sprite3 panel = new Sprite3(new Sprite(host.frameSprites.getFrame(col)));
        cell.addChild(panel);
        Sprite3 caption = new Sprite3(host.cashSprite);
        caption.setX(panel.getLeft() + 2);
        cell.addChild(caption);
        // Six digits just right of the caption, without leading zeros.
        NumberDisplay cash = new NumberDisplay(caption.getRight(), 0, 6, host.digitSprites);
        cash.hideLeadingZeros = 1;
        cash.setValue(host.balances[col]);
        cell.addChild(cash);
        return cell;
    }

    /** FIRE on the board: the game in view starts. */
    public final boolean canSpin(int levelId, UiContainer board) {
        host.startGame(this.selected);
        return true;
    }

    /** The reel has stopped on a cell: nothing to reset, each cell is built when it comes into view. */
    public final void resetReel(int levelId) {
    }

    public final void onKeyDown(int key) {
        if (key == Canvas2.backKey) {
            // Cleanup runs before the MIDlet reports itself destroyed.
            AppExit.cleanup();
            Canvas2.getMIDlet().notifyDestroyed();
        } else {
            this.reel.onKeyDown(key);
        }
    }
}
