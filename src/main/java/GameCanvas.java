/*
 * Runs a five-reel, three-row slot machine that charges $1 per active payline, pays runs from the
 * left on those lines, and lets the player hold reels after a losing spin. The static layout
 * values are computed once in initConstants from Config.sizeMode: sprite-sheet regions first, then
 * the reel window and the y-positions of each control row. The phase field drives control flow: a
 * spin moves IDLE to SPINNING, the reels' stop event calls showResult, and three bonus symbols on
 * the centre row go INDICATOR then BONUS. A bonus game receives the keys until leaveGame returns
 * the phase to IDLE. Cash is kept in CashStore and saved after every stake and win.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * BBSlots: five reels of three rows, one, three or five paylines at $1 each, a hold under each reel
 * and, for three bonus symbols on the centre row, the bonus games in turn.
 */
public final class GameCanvas extends AbstractGameScreen {
    // regions of bbslots.png, read by GameScreen.createSpriteFor
    public static int SPIN_X, SPIN_Y, SPIN_W, SPIN_H;
    public static int REEL_X, REEL_Y, REEL_W, REEL_H;
    public static int RB_X, RB_Y, RB_W, RB_H;
    public static int NUDGE_W, NUDGE_H;
    public static int COLLECT_X, COLLECT_Y, COLLECT_W, COLLECT_H;
    public static int BI_X, BI_Y, BI_W, BI_H, BI_STEP;
    public static int BIT_X, BIT_Y, BIT_W, BIT_H;
    public static int MULTI_X, MULTI_Y, MULTI_W, MULTI_H;
    public static int MULTI_SHEET_X, MULTI_SHEET_Y, MULTI_FRAME_W, MULTI_FRAME_H, MULTI_PAD;
    // the reel window and its paylines, read by BorderRenderer
    public static int offsetX, offsetY, boxWidth, boxHeight, inset, lineWidth;
    /**
     * RGB triplets for the three payline groups: the two diagonals, the top and bottom bands, and
     * the centre line.
     */
    public static int[] diagonalColor = {180, 0, 80};
    public static int[] bandColor = {0, 120, 200};
    public static int[] centerColor = {200, 160, 0};
    // height of the message strip above the reels, read by BlackjackScreen
    public static int topMargin;
    /**
     * Vertical centres of the hold row, spin button, bonus indicator and status text, plus the gap
     * between reels; all are set in initWindow.
     */
    private static int reelGap, holdY, spinY, indicatorY, statusY;

    // the row (0 top, 1 centre, 2 bottom) each payline crosses on each reel, in the order they come on
    private static final int[][] PAYLINES = {
        {1, 1, 1, 1, 1}, {0, 0, 0, 0, 0}, {2, 2, 2, 2, 2}, {0, 1, 2, 1, 0}, {2, 1, 0, 1, 2}
    };
    /**
     * Index of the bonus picture among the six reel symbols. It also pays like any other symbol
     * when it makes a run on a line.
     */
    private static final int BONUS_SYMBOL = 5;
    static final int IDLE = 0, SPINNING = 1, INDICATOR = 2, BONUS = 3;
    private static final int[] BACKGROUND = {64, 0, 16};
    private static final int Z_REELS = 10, Z_LINES = 20, Z_CONTROLS = 30, Z_BONUS = 40, Z_TEXT = 50;

    /**
     * Package-visible, unlike the other members, and registered with this canvas as listener, so
     * its all-stopped event (value 2) reaches onEvent.
     */
    SlotReels reels;
    private SelectionGrid controls;
    private SelectionPanel[] holdPanels;
    private SelectionPanel spinPanel;
    /**
     * Per-reel hold flags, cleared for every reel on each spin.
     */
    private boolean[] held;
    /**
     * Centre-row symbols of the last spin that paid nothing and started no bonus; null before the
     * first spin, which blocks toggleHold.
     */
    private int[] centre;
    /**
     * Always 1, 3 or 5; it is both the stake per spin and how many rows of PAYLINES are scored.
     */
    private int lines = 1;
    private Sprite3 message, status, indicator;
    private BaseScreen bonus;
    /**
     * Which bonus game starts next, cycling 0 to 3 in startBonus.
     */
    private int bonusIndex;
    // IDLE, SPINNING, INDICATOR or BONUS; apart from AbstractGameScreen's state, which the quit dialog uses
    int phase;

    public GameCanvas(Config host) {
        super(host);
    }

    public void initConstants() {
        super.initConstants();
        int unit = Config.sizeMode;
        // Every region scales with sizeMode; for unit 12: NUDGE 28x14, reel cells 28x28 at y 28,
        // spin 52x32 at y 56, bonus indicator from x 56.
        NUDGE_W = (unit << 1) + 4;
        NUDGE_H = unit + 2;
        REEL_X = 0;
        REEL_Y = NUDGE_H << 1;
        REEL_W = NUDGE_W;
        REEL_H = NUDGE_W;
        RB_X = 0;
        RB_Y = 0;
        RB_W = NUDGE_H;
        RB_H = NUDGE_H;
        COLLECT_X = RB_W << 1;
        COLLECT_Y = 0;
        COLLECT_W = NUDGE_W;
        COLLECT_H = NUDGE_H;
        BIT_X = COLLECT_X + COLLECT_W;
        BIT_Y = 0;
        BIT_W = unit / 2 + 3;
        BIT_H = BIT_W;
        MULTI_X = 0;
        MULTI_Y = NUDGE_H;
        MULTI_W = unit * 3;
        MULTI_H = NUDGE_H;
        MULTI_SHEET_X = MULTI_W + 2;
        MULTI_SHEET_Y = NUDGE_H;
        MULTI_FRAME_W = unit / 2 + 2;
        MULTI_FRAME_H = NUDGE_H;
        MULTI_PAD = 5;
        SPIN_X = 0;
        SPIN_Y = REEL_Y + REEL_H;
        SPIN_W = REEL_W + (unit << 1);
        SPIN_H = REEL_H + unit / 3;
        BI_STEP = unit;
        BI_X = SPIN_W + 4;
        BI_Y = SPIN_Y;
        // Wide enough for four steps of BI_STEP plus one BIT-sized piece and a small margin; for
        // unit 12 that is 48 + 9 + 4 = 61.
        BI_W = (BI_STEP << 2) + BIT_W + unit / 3;
        BI_H = BIT_H + unit / 3;
        // Runs last because the window uses REEL_*, NUDGE_H, SPIN_H and BI_H set above.
        initWindow(unit);
    }

    private static void initWindow(int unit) {
        topMargin = unit * 3;
        reelGap = unit / 6;
        // Five reel widths plus the four gaps between them; for unit 12 the gap is 2, giving 140 +
        // 8 = 148 pixels.
        boxWidth = REEL_W * 5 + (reelGap << 2);
        boxHeight = REEL_H * 3;
        inset = REEL_H;
        lineWidth = unit / 8;
        // Centres the reel window horizontally.
        offsetX = (Config.screenWidth - boxWidth) / 2;
        offsetY = topMargin + unit / 2;
        // Each control row is placed by its centre: half the previous item's height, a half-unit
        // gap, then half its own height.
        holdY = offsetY + boxHeight + unit / 2 + NUDGE_H / 2;
        spinY = holdY + NUDGE_H / 2 + unit / 2 + SPIN_H / 2;
        indicatorY = spinY + SPIN_H / 2 + unit / 2 + BI_H / 2;
        // The status line sits one and a half units above the bottom edge, independent of the rows
        // above.
        statusY = Config.screenHeight - unit - unit / 2;
    }

    /** The number of active paylines: 1, 3 or 5. */
    static int getLineCount(GameCanvas game) {
        return game.lines;
    }

    public final void init() {
        Image sheet;
        try {
            sheet = Canvas2.createImage("bbslots.png");
        } catch (Exception e) {
            e.printStackTrace();
            // No image means no reels or controls are built.
            return;
        }
        this.setBackground(BACKGROUND);
        Sprite[] symbols = new Sprite[6];
        for (int i = 0; i < symbols.length; i++) {
            // a winning symbol blinks: its picture, then nothing
            symbols[i] = new Sprite(new ImageSprite(0, 0, sheet, Canvas2.createRect(REEL_X + i * REEL_W, REEL_Y, REEL_W, REEL_H), null));
            symbols[i].add(new Sprite2());
            // Sets how long each blink frame lasts, derived from sizeMode.
            symbols[i].setDuration(Config.sizeMode / 3);
        }
        this.reels = new SlotReels(offsetX, boxHeight, reelGap, 0, symbols);
        this.reels.position[0] = offsetX;
        this.reels.position[1] = offsetY;
        // Reel placement and spin behaviour are set before the reels are inserted, so they never
        // draw at an unset position.
        this.reels.setSpinSpeeds(2, REEL_H / 5, 1);
        this.reels.setStopDistance(6);
        this.reels.listener = this;
        this.insertChild(this.reels, Z_REELS);
        this.insertChild(new Sprite3(new Sprite(new BorderRenderer(this))), Z_LINES);
        this.buildControls();
        this.showStatus();
    }

    private void buildControls() {
        this.controls = new SelectionGrid();
        this.holdPanels = new SelectionPanel[5];
        this.held = new boolean[5];
        for (int i = 0; i < 5; i++) {
            // Each hold button sits under the middle of its reel: reel i starts at offsetX + i *
            // (REEL_W + reelGap).
            this.holdPanels[i] = this.addPanel("<hold>", offsetX + i * (REEL_W + reelGap) + REEL_W / 2, holdY);
        }
        this.spinPanel = this.addPanel("<spin>", Config.screenWidth / 2, spinY);
        // The cursor starts on spin, so FIRE spins straight away.
        this.controls.select(this.spinPanel);
        this.insertChild(this.controls, Z_CONTROLS);
    }

    private SelectionPanel addPanel(String name, int x, int y) {
        UiContainer pressed = (UiContainer) this.host.createSpriteFor(name);
        // The pressed picture is drawn one pixel right and down to look pushed in.
        pressed.position[0] = 1;
        pressed.position[1] = 1;
        SelectionPanel panel = new SelectionPanel(this, new Sprite((UiContainer) this.host.createSpriteFor(name)), new Sprite(pressed));
        panel.position[0] = x;
        panel.position[1] = y;
        // A panel is a grid cell, reachable by the cursor, and a child, so it is also drawn.
        this.controls.addCell(panel);
        this.controls.addChild(panel);
        return panel;
    }

    public final void keyPressed(int keyCode) {
        int gameAction = this.host.getGameAction(keyCode);
        if (keyCode == Canvas.KEY_STAR) {
            // Star and pound are mapped to private action codes so they step lines and spin
            // whatever the host's action mapping is.
            gameAction = 15;
        } else if (keyCode == Canvas.KEY_POUND) {
            gameAction = 17;
        }
        switch (this.phase) {
            // Raw key codes, not actions, are passed to the bonus game.
            case BONUS:
                this.bonus.onKeyDown(keyCode);
                return;
            case INDICATOR:
                // Keys are ignored while the bonus indicator is on screen.
                return;
        }
        switch (gameAction) {
            case 15:
                this.stepLines();
                return;
            case 17:
                this.spin();
                return;
            default:
                this.controls.onKeyDown(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (this.phase == BONUS) {
            this.bonus.onKeyUp(keyCode);
        } else {
            this.controls.onKeyUp(keyCode);
        }
    }

    /** The reels (2: all stopped), the bonus indicator's timer and the panels (99: pressed). */
    public final void onEvent(Sprite3 sprite, int value) {
        if (sprite == this.reels) {
            if (value == 2) {
                this.showResult();
            }
        } else if (sprite == this.indicator) {
            // Any event from the indicator starts the bonus; it only reports once the timer set in
            // showIndicator fires.
            this.startBonus();
        } else if (sprite == this.spinPanel) {
            this.spin();
        } else {
            for (int i = 0; i < 5; i++) {
                if (sprite == this.holdPanels[i]) {
                    this.toggleHold(i);
                }
            }
        }
    }

    private void stepLines() {
        if (this.phase == IDLE) {
            // Cycles 1 → 3 → 5 → 1, only while idle, so the stake never changes mid-spin.
            this.lines = this.lines == 5 ? 1 : this.lines + 2;
            this.showStatus();
        }
    }

    private void toggleHold(int reel) {
        if (this.phase != IDLE || this.centre == null) {
            return;
        }
        this.held[reel] = !this.held[reel];
        if (this.held[reel]) {
            this.holdPanels[reel].setBlinkPeriod(Config.sizeMode / 3);
        } else {
            this.holdPanels[reel].show();
        }
    }

    private void spin() {
        if (this.phase == SPINNING) {
            this.showMessage(this.host.getString("M_SLOTS_SPINNING", "The reels are still spinning..."));
            return;
        }
        if (this.phase != IDLE) {
            return;
        }
        // Credit may fall to -250 but no lower: with cash -248 and 3 lines, -251 is refused.
        if (CashStore.cash - this.lines < -250) {
            this.showMessage(this.host.getString("M_SLOTS_NO_CREDIT", "Not enough cash for that stake."));
            return;
        }
        // The stake is taken and saved before the reels move, so it is kept even if the spin never
        // finishes.
        CashStore.cash -= this.lines;
        CashStore.save();
        this.showStatus();
        this.reels.resetStrips();
        int[] targets = new int[5];
        for (int i = 0; i < 5; i++) {
            if (this.held[i]) {
                // A held reel is marked as already stopping and aimed at the symbol it showed, so
                // it stays put while the others spin.
                this.reels.reelStopping[i] = true;
                targets[i] = this.centre[i];
            } else {
                // Unheld reels get a uniform symbol from 0 to 5.
                targets[i] = Canvas2.randomInt(6);
            }
            // Holds last a single spin; the buttons stop blinking here.
            this.held[i] = false;
            this.holdPanels[i].show();
        }
        this.phase = SPINNING;
        this.reels.setTargets(targets);
    }

    private void showResult() {
        // Rows come back as [row][reel], with row 0 at the top, matching the row numbers in
        // PAYLINES.
        int[][] rows = this.reels.getVisibleSymbols(0);
        int win = this.payLines(rows);
        if (win > 0) {
            this.addMoney(win);
            this.showMessage(this.host.getString("M_SLOTS_YOU_WON", "You won") + " $" + win);
        } else {
            this.showMessage(this.host.getString("M_SLOTS_NO_WIN", "No win this time."));
        }
        int bonusCount = 0;
        for (int i = 0; i < 5; i++) {
            // Bonus symbols count only on the centre row, whatever the number of active lines.
            if (rows[1][i] == BONUS_SYMBOL) {
                bonusCount++;
            }
        }
        // holds are offered only after a spin that paid nothing and started no bonus
        this.centre = win > 0 || bonusCount >= 3 ? null : rows[1];
        if (bonusCount >= 3) {
            this.showIndicator();
        } else {
            // With a bonus the phase stays out of IDLE until leaveGame, so spins and holds are
            // refused meanwhile.
            this.phase = IDLE;
        }
    }

    /** The wins of the active lines on the visible rows (top, centre, bottom). */
    int payLines(int[][] rows) {
        int win = 0;
        // With 3 lines the centre, top and bottom rows are scored; with 5 the two diagonals are
        // added.
        for (int i = 0; i < this.lines; i++) {
            win += this.payLine(rows, PAYLINES[i]);
        }
        return win;
    }

    /** A line pays $(symbol + 1) for each of its first 3, 4 or 5 symbols from the left past the second. */
    private int payLine(int[][] rows, int[] line) {
        int symbol = rows[line[0]][0];
        int run = 1;
        // The run is measured from the leftmost reel; a different symbol ends it, even if matches
        // follow further right.
        while (run < 5 && rows[line[run]][run] == symbol) {
            run++;
        }
        if (run < 3) {
            return 0;
        }
        for (int reel = 0; reel < run; reel++) {
            // Each reel in the winning run is told the symbol it won on.
            this.reels.setStripPosition(reel, symbol);
        }
        // Example: symbol 2 on the first four reels pays 3 x 2 = $6; five bonus symbols pay 6 x 3
        // = $18.
        return (symbol + 1) * (run - 2);
    }

    private void showIndicator() {
        this.phase = INDICATOR;
        this.indicator = this.host.createSpriteFor("<bonusindicator>");
        this.indicator.position[0] = Config.screenWidth / 2;
        this.indicator.position[1] = indicatorY;
        this.indicator.listener = this;
        // The indicator notifies onEvent after this timer, which is how startBonus is reached
        // without a key.
        this.indicator.setTimerAndTag(120, (byte) 0);
        this.insertChild(this.indicator, Z_TEXT);
    }

    private void startBonus() {
        this.indicator.remove();
        this.indicator = null;
        switch (this.bonusIndex) {
            case 0:
                this.bonus = new BlackjackScreen(this, 0, 0, Config.screenWidth, Config.screenHeight);
                break;
            case 1:
                this.bonus = new CardDrawScreen(this, 0, 0, Config.screenWidth, Config.screenHeight);
                break;
            case 2:
                this.bonus = new CoinCupsScreen(this, 0, 0, Config.screenWidth, Config.screenHeight);
                break;
            default:
                this.bonus = new HigherLowerGame(this, 0, 0, Config.screenWidth, Config.screenHeight);
        }
        // Games rotate Blackjack, card draw, coin and cups, higher or lower, then start over.
        this.bonusIndex = (this.bonusIndex + 1) % 4;
        this.phase = BONUS;
        // The UI is built before insertion, so the first frame drawn is complete.
        this.bonus.buildUi();
        this.insertChild(this.bonus, Z_BONUS);
    }

    public final void showMessage(String text) {
        if (this.message != null) {
            // Only one message is shown at a time; the old sprite is taken off before the new one
            // is made.
            this.message.remove();
        }
        this.message = this.host.createSpriteFor(text);
        Drawable content = this.message.model.getContent();
        if (content instanceof WrappedText) {
            ((WrappedText) content).wrap(Config.screenWidth - Config.sizeMode);
        }
        this.message.position[0] = Config.screenWidth / 2;
        // Centres the text vertically in the strip above the reels; a 12-pixel line in a 36-pixel
        // strip goes at y 12.
        this.message.setY((topMargin - this.message.getBounds()[3]) / 2);
        this.insertChild(this.message, Z_TEXT);
    }

    private void showStatus() {
        if (this.status != null) {
            this.status.remove();
        }
        // Rebuilt from scratch each time, so it always shows the current cash and line count.
        this.status = this.host.createSpriteFor(this.host.getString("G_CASH", "Cash") + ": $" + CashStore.cash
                + "   " + this.host.getString("M_SLOTS_LINES", "Lines") + ": " + this.lines);
        this.status.position[0] = Config.screenWidth / 2;
        this.status.setY(statusY);
        this.insertChild(this.status, Z_TEXT);
    }

    public final void addMoney(int amount) {
        CashStore.cash += amount;
        CashStore.save();
        this.showStatus();
    }

    /** The bonus game is over: back to the reels. */
    public final void leaveGame() {
        // The field is cleared and the phase reset before the screen is removed; the null check
        // makes repeat calls do nothing.
        BaseScreen ended = this.bonus;
        if (ended != null) {
            this.bonus = null;
            this.phase = IDLE;
            ended.remove();
        }
    }

    public final void acknowledgeKey() {
        this.host.clearKeyStates();
    }

    public final void refresh() {
        this.showStatus();
    }

    public final void remove() {
        // Removes any open bonus game along with the slot machine.
        this.leaveGame();
        super.remove();
    }

    public final boolean onBackKey() {
        this.showQuitDialog();
        return false;
    }

    public final int getCash() {
        return CashStore.cash;
    }

    public final boolean updateGame() {
        return true;
    }

    public final void layout() {
    }

    public final void load() {
    }

    public final void unload() {
    }

    public final void onReset() {
    }

    public final Drawable getRenderer() {
        return new GradientFrame(AbstractGameScreen.leftMargin, this.getBounds()[1], Config.screenWidth, Config.screenHeight);
    }
}
