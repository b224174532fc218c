/*
 * Runs an eight-ball pool game between the player and the computer on a scaled PoolTable, with a
 * cash balance held in CashStore. A single int state drives play: updateGame advances aiming, the
 * swinging power bar, cue-ball placement and rolling balls on each tick, while keyPressed and
 * onPointerEvent move the same state on from keys and touches. Messages go up through setMessage,
 * and onRemoved switches on the dismissed widget's timers[2] value, whose cases match the ids
 * given to setMessage, to choose the next step. A normal turn runs beginAim, power bar, takeShot,
 * evaluateShot, message, then onRemoved. The rack, groups, turn and counters are written by
 * saveGameState and read back in the same order by load.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PoolScreen extends AbstractGameScreen implements Drawable {

  /**
   * Event types compared against the event argument of dispatchEvent and onPointerEvent; the code
   * gives them no meaning beyond these names.
   */
  private static final int TOUCH_RELEASE = 408031;
  private static final int TOUCH_DRAG = 408032;
  private static final int TOUCH_PRESS = 408033;

  private Image ballImage;
  private int width;
  /**
   * Sound ids stay -1 until a loadSound result replaces them; layout loads stripperSoundId, which
   * refresh, buildTable and setActive play with mode 0.
   */
  private static int stripperSoundId = -1;
  /**
   * Full-screen menu layer used by both the resume menu from init and the quit menu; clearMenus
   * and dismissMenu remove it and set it back to null.
   */
  private UiContainer menuPanel;
  /**
   * Holds the two touch aim buttons with ids 117 and 118; built once by addAimButtons, shown by
   * beginAim and hidden again when the power bar starts.
   */
  private UiContainer vButtons;
  /**
   * State to restore when the quit dialog closes, captured by showQuitMenu.
   */
  private int savedState;
  /**
   * Raised by one each time the player goes on to the next rack after a bonus; it sets the level
   * bonus and is saved with the game.
   */
  private int level;
  /**
   * Set while a touch aim button is held; updateGame turns the aim 0.2 degrees per tick while
   * either flag is set, and every touch release clears both.
   */
  private boolean aimLeftHeld;
  private boolean aimRightHeld;
  /**
   * When true, the quit paths end the host at once instead of opening the quit menu.
   */
  private boolean exitDirectly = true;
  private static int cueSoundId = -1;
  private static int foulSoundId = -1;
  private static int contactSoundId = -1;
  private static int winSoundId = -1;
  private static int bonusSoundId = -1;
  // ball kinds of the rack, in placing order
  private static final byte[] ballOrdering = {0, 0, 1, 1, 2, 0, 0, 1, 0, 1, 1, 1, 0, 1, 0};
  /**
   * Source rectangles in pool.png and screen positions follow; all are set per grid size by the
   * static initializer and shared by every instance.
   */
  private static int powerSrcX;
  private static int powerSrcY;
  private static int powerWidth;
  private static int powerHeight;
  private static int ballSrcX;
  private static int ballSrcY;
  private static int ballWidth;
  private static int ballHeight;
  private static int markerSrcX;
  private static int markerSrcY;
  private static int markerWidth;
  private static int markerHeight;
  private static int typeSrcX;
  private static int typeSrcY;
  private static int typeWidth;
  private static int typeHeight;
  private static int digitsSrcX;
  private static int digitsSrcY;
  private static int digitWidth;
  private static int digitHeight;
  private static int powerBarX;
  private static int powerBarY;
  private static int indicatorX;
  private static int indicatorY;
  private static int cashX;
  private static int cashY;
  private static int tableX;
  private static int tableY;
  private static int potLabelX;
  private static int potLabelY;
  private static int cashLabelX;
  private static int cashLabelY;
  private static int powerLabelX;
  private static int powerLabelY;
  /**
   * Screen x where the touch aiming area ends and the shoot area begins; the default paint clip
   * width is also derived from it.
   */
  private static int playAreaWidth;
  /**
   * Display scale handed to every PoolTable built by startNewRack and load.
   */
  private static float tableScale;
  private static final int[] cueLineColor = Canvas2.cueColor;
  private static final int[] guideLineColor = Canvas2.guideColor;
  /**
   * Aim direction in degrees; takeShot moves the cue ball along cos and sin of it, and paint draws
   * the cue on the opposite side, at angle plus 180.
   */
  private float aimAngle = 180.0F;
  /**
   * Pixels of power bar per power point; for example a powerWidth of 28 gives 0.28, so power 50
   * shows a 14-pixel bar.
   */
  private static final float powerScale;
  private Sprite3 aimLineSprite;
  private Sprite3 powerBarSprite;
  private Sprite3 placementMarker;
  private Sprite3 messageSprite;
  private Sprite3 typeIndicatorSprite;
  private Sprite3 tableSprite;
  private NumberDisplay cashDisplay;
  private Sprite3 tableBackground;
  /**
   * Frames the type indicator alternates between while neither side has a group yet.
   */
  private int[] undecidedFrames = {0, 1};
  private Sprite tableImage;
  private Sprite typeIndicatorImage;
  private Sprite powerBarImage;
  private Sprite ballImageA;
  private Sprite ballImageB;
  private Sprite cueBallImage;
  private Sprite blackBallImage;
  private Sprite markerImage;
  private Sprite positiveDigits;
  private Sprite negativeDigits;
  /**
   * Saved with the game and lowered by one every second level, never below 1.
   */
  protected static int difficulty = 4;
  protected static int minDifficulty = 1;
  private static float initialSpinFactor = 1.0F;
  private static float minSpinFactor = 0.0F;
  private static float spinFactorStep = 0.1F;
  /**
   * Starts at initialSpinFactor and drops by spinFactorStep at each level-up while it is still
   * above zero.
   */
  protected static float spinFactor = PoolScreen.initialSpinFactor;
  protected static int shotCounter;
  /**
   * Main state: 1 aiming, 4 the player's shot rolling, 5 and 6 the power bar, 7 placing the cue
   * ball, 8 the computer's shot rolling, 9 a message showing, 16 to 21 turn and break states that
   * load maps back to messages, 117 the resume menu, 118 the quit dialog, 119 the quit menu.
   */
  private int state;
  /**
   * Shot power from 0 to 100, moved by powerDirection on each tick while the bar runs.
   */
  private int power;
  /**
   * Top-left of the power bar region in the sheet, kept so the visible width can be reset without
   * changing the source origin.
   */
  private int powerClipX;
  private int powerClipY;
  /**
   * Step added to power each tick; 5 while rising, negated once power reaches 100.
   */
  private int powerDirection;
  /**
   * Cue-ball placement point in scaled table units, clamped by clampCuePosition before each use.
   */
  private float placeX;
  private float placeY;
  private Ball cueBall;
  private Ball blackBall;
  private PoolTable table;
  /**
   * Kind each side must pot: -1 undecided, 0 or 1 one of the two rack kinds, 2 on the black after
   * all seven of its kind are down.
   */
  private int computerGroup;
  private int playerGroup;
  /**
   * Foul code from evaluateShot: 0 none, 1 cue ball potted, 2 wrong first contact, 3 no contact, 4
   * wrong ball potted, 5 black potted too early; onRemoved case 10 acts on it.
   */
  private int foul;
  /**
   * Shots the current side still has; each finished shot costs one, a clean pot adds one, and a
   * foul sets it to -1 so the opponent gets two.
   */
  private int shotsLeft;
  /**
   * 1 for the player, 2 for the computer.
   */
  private int currentPlayer;
  /**
   * Balls of kind 0 and kind 1 potted this rack, indexed by kind; seven of a kind puts that side
   * on the black.
   */
  private int[] pottedCount;
  /**
   * Alternates 1, 2, 1, 2 across racks; 1 means the player breaks.
   */
  private int breakTurn;
  /**
   * True until the first shot of the rack is evaluated; the computer breaks by hitting a random
   * ball instead of planning a pot.
   */
  private boolean isBreak;
  private static final int[] fullScreenClip = {0, 0, Canvas2.width, Canvas2.height};
  private static final int[] screenClip;
  /**
   * Zero, or a negative x shift that centres the layout on screens narrower than the width each
   * grid size is laid out for.
   */
  private static int centerTheHorizontal;
  /**
   * True between a touch press and its release while placing the cue ball; the release then
   * confirms the placement.
   */
  private boolean dragging;
  private int lastTouchX;
  private int lastTouchY;
  /**
   * Set by the last successful findPottableShot; targetPocket holds x, y, width and height, and
   * its centre is the pot target.
   */
  private Ball targetBall;
  private float[] targetPocket;

  static {
    // The first switch works out the centring shift; for example grid size 12 on a 160-pixel
    // screen gives (160 - 176) / 2 = -8, moving every later x position 8 pixels left, while wider
    // screens keep 0.
    AbstractGameScreen.tickInterval = 150000L;
    int sWidth = Canvas2.screenWidth;
    switch (AbstractGameScreen.gridSize) {
      case 8:
        if (sWidth < 128) {
          centerTheHorizontal = (sWidth - 128) / 2;
        }
        break;
      case 12:
        if (sWidth < 176) {
          centerTheHorizontal = (sWidth - 176) / 2;
        }
        break;
      case 18:
        if (sWidth < 240) {
          centerTheHorizontal = (sWidth - 240) / 2;
        }
        break;
      case 24:
        if (sWidth < 352) {
          centerTheHorizontal = (sWidth - 352) / 2;
        }
        break;
      case 36:
        if (sWidth < 480) {
          centerTheHorizontal = (sWidth - 480) / 2;
        }
        break;
      case 48:
        if (sWidth < 704) {
          centerTheHorizontal = (sWidth - 704) / 2;
        }
        break;
      default:
        break;
    }
    // The second switch picks sheet rectangles and screen positions for the grid size; grid size
    // 24 and any size not listed take the default branch.
    switch (AbstractGameScreen.gridSize) {
      case 8:
        powerSrcX = 0;
        powerSrcY = 0;
        powerWidth = 20;
        powerHeight = AbstractGameScreen.gridSize / 2;
        ballSrcX = AbstractGameScreen.gridSize * 3;
        ballSrcY = 0;
        ballWidth = 5;
        ballHeight = 5;
        markerSrcX = 0;
        markerSrcY = 7;
        markerWidth = 9;
        markerHeight = 9;
        typeSrcX = markerWidth;
        typeSrcY = markerSrcY;
        typeWidth = 9;
        typeHeight = 9;
        digitsSrcX = 0;
        digitsSrcY = markerSrcY + markerHeight;
        digitWidth = 6;
        digitHeight = 8;
        tableScale = 0.83F;
        indicatorX = 107 + centerTheHorizontal;
        indicatorY = 19;
        cashX = 106 + centerTheHorizontal;
        cashY = 53;
        tableX = 5 + centerTheHorizontal;
        tableY = 4;
        powerBarX = 96 + centerTheHorizontal;
        powerBarY = 84;
        playAreaWidth = 85 + AbstractGameScreen.leftMargin;
        potLabelX = indicatorX;
        potLabelY = 14;
        cashLabelX = cashX;
        cashLabelY = 47;
        powerLabelX = cashX;
        powerLabelY = 80;
        break;
      case 12:
        powerSrcX = 0;
        powerSrcY = 0;
        powerWidth = 28;
        powerHeight = AbstractGameScreen.gridSize / 2;
        ballSrcX = AbstractGameScreen.gridSize * 3;
        ballSrcY = 0;
        ballWidth = 7;
        ballHeight = 7;
        markerSrcX = 0;
        markerSrcY = AbstractGameScreen.gridSize / 4 * 3;
        markerWidth = AbstractGameScreen.gridSize;
        markerHeight = AbstractGameScreen.gridSize;
        typeSrcX = markerWidth;
        typeSrcY = markerSrcY;
        typeWidth = AbstractGameScreen.gridSize;
        typeHeight = AbstractGameScreen.gridSize;
        digitsSrcX = 0;
        digitsSrcY = markerSrcY + markerHeight;
        digitWidth = 8;
        digitHeight = 11;
        tableScale = 1.24F;
        indicatorX = 146 + centerTheHorizontal;
        indicatorY = 28;
        powerBarX = 133 + centerTheHorizontal;
        powerBarY = 109;
        cashX = 145 + centerTheHorizontal;
        cashY = 74;
        tableX = 10 + centerTheHorizontal;
        tableY = 13;
        playAreaWidth = 118 + centerTheHorizontal;
        potLabelX = indicatorX;
        potLabelY = 20;
        cashLabelX = cashX + 1;
        cashLabelY = 68;
        powerLabelX = cashX;
        powerLabelY = 104;
        break;
      case 18:
        powerSrcX = 0;
        powerSrcY = 0;
        powerWidth = 44;
        powerHeight = 10;
        ballSrcX = 54;
        ballSrcY = 0;
        ballWidth = 10;
        ballHeight = 10;
        markerSrcX = 0;
        markerSrcY = 13;
        markerWidth = 18;
        markerHeight = 18;
        typeSrcX = markerWidth;
        typeSrcY = markerSrcY;
        typeWidth = AbstractGameScreen.gridSize;
        typeHeight = AbstractGameScreen.gridSize;
        digitsSrcX = 0;
        digitsSrcY = markerSrcY + markerHeight;
        digitWidth = 12;
        digitHeight = 14;
        tableScale = 1.865F;
        indicatorX = 209 + centerTheHorizontal;
        indicatorY = 36;
        powerBarX = 185 + centerTheHorizontal;
        powerBarY = 138;
        cashX = 208 + centerTheHorizontal;
        cashY = 88;
        tableX = 15 + centerTheHorizontal;
        tableY = 20;
        playAreaWidth = 177 + centerTheHorizontal;
        potLabelX = indicatorX;
        potLabelY = 26;
        cashLabelX = cashX;
        cashLabelY = 80;
        powerLabelX = cashX - 1;
        powerLabelY = 132;
        break;
      case 36:
        powerSrcX = 0;
        powerSrcY = 0;
        powerWidth = 88;
        powerHeight = 20;
        ballSrcX = 108;
        ballSrcY = 0;
        ballWidth = 20;
        ballHeight = 20;
        markerSrcX = 0;
        markerSrcY = 26;
        markerWidth = 36;
        markerHeight = 36;
        typeSrcX = markerWidth;
        typeSrcY = markerSrcY;
        typeWidth = AbstractGameScreen.gridSize;
        typeHeight = AbstractGameScreen.gridSize;
        digitsSrcX = 0;
        digitsSrcY = markerSrcY + markerHeight;
        digitWidth = 24;
        digitHeight = 28;
        tableScale = 3.73F;
        indicatorX = 418 + centerTheHorizontal;
        indicatorY = 72;
        powerBarX = 370 + centerTheHorizontal;
        powerBarY = 276;
        cashX = 416 + centerTheHorizontal;
        cashY = 176;
        tableX = 30 + centerTheHorizontal;
        tableY = 40;
        playAreaWidth = 354 + centerTheHorizontal;
        potLabelX = indicatorX;
        potLabelY = 52;
        cashLabelX = cashX;
        cashLabelY = 160;
        powerLabelX = cashX - 1;
        powerLabelY = 264;
        break;
      case 48:
        powerSrcX = 0;
        powerSrcY = 0;
        powerWidth = 112;
        powerHeight = AbstractGameScreen.gridSize / 2;
        ballSrcX = AbstractGameScreen.gridSize * 3;
        ballSrcY = 0;
        ballWidth = 28;
        ballHeight = 28;
        markerSrcX = 0;
        markerSrcY = 36;
        markerWidth = AbstractGameScreen.gridSize;
        markerHeight = AbstractGameScreen.gridSize;
        typeSrcX = markerWidth;
        typeSrcY = markerSrcY;
        typeWidth = AbstractGameScreen.gridSize;
        typeHeight = AbstractGameScreen.gridSize;
        digitsSrcX = 0;
        digitsSrcY = markerSrcY + markerHeight;
        digitWidth = 32;
        digitHeight = 44;
        tableScale = 5.0F;
        indicatorX = 590 + centerTheHorizontal;
        indicatorY = 120;
        powerBarX = 532 + centerTheHorizontal;
        powerBarY = 442;
        cashX = 586 + centerTheHorizontal;
        cashY = 290;
        tableX = 40 + centerTheHorizontal;
        tableY = 52;
        playAreaWidth = 476 + centerTheHorizontal;
        potLabelX = indicatorX;
        potLabelY = 92;
        cashLabelX = cashX + 2;
        cashLabelY = 268;
        powerLabelX = cashX;
        powerLabelY = 422;
        break;
      default:
        powerSrcX = 0;
        powerSrcY = 0;
        powerWidth = 56;
        powerHeight = AbstractGameScreen.gridSize / 2;
        ballSrcX = AbstractGameScreen.gridSize * 3;
        ballSrcY = 0;
        ballWidth = 14;
        ballHeight = 14;
        markerSrcX = 0;
        markerSrcY = 18;
        markerWidth = AbstractGameScreen.gridSize;
        markerHeight = AbstractGameScreen.gridSize;
        typeSrcX = markerWidth;
        typeSrcY = markerSrcY;
        typeWidth = AbstractGameScreen.gridSize;
        typeHeight = AbstractGameScreen.gridSize;
        digitsSrcX = 0;
        digitsSrcY = markerSrcY + markerHeight;
        digitWidth = 16;
        digitHeight = 22;
        tableScale = 2.5F;
        indicatorX = 295 + centerTheHorizontal;
        indicatorY = 60;
        powerBarX = 266 + centerTheHorizontal;
        powerBarY = 221;
        cashX = 293 + centerTheHorizontal;
        cashY = 145;
        tableX = 20 + centerTheHorizontal;
        tableY = 26;
        playAreaWidth = 238 + centerTheHorizontal;
        potLabelX = indicatorX;
        potLabelY = 46;
        cashLabelX = cashX + 1;
        cashLabelY = 134;
        powerLabelX = cashX;
        powerLabelY = 211;
        break;
    }
    // Computed after the switch because powerWidth is only known once the grid size branch has
    // run.
    powerScale = powerWidth / 100.0F;
    screenClip = new int[]{0, 0, Canvas2.screenWidth, Canvas2.screenHeight};
  }

  /**
   * Plays stripperSoundId again with the same arguments used by buildTable and setActive.
   */
  public final void refresh() {
    Config.playSound(stripperSoundId, 0);
  }

  /**
   * Reached after the game-over message (id 14) and from id 15; either ends the host or opens the
   * quit menu, depending on exitDirectly.
   */
  private void onBackPressed() {
    if (exitDirectly) {
      host.quit();
      return;
    }
    showQuitMenu();
  }

  /**
   * Opens the quit dialog every time and returns false.
   */
  public final boolean onBackKey() {
    showQuitDialog();
    return false;
  }

  /**
   * Pays the player for winning a rack: 20 for each ball the computer's group still had on the
   * table plus 100 per level. For example, with the computer having potted 3 and level 0, (7 - 3)
   * * 20 + 1 * 100 = 180. The group part is skipped while the computer's group is undecided or
   * already on the black.
   */
  private final void showBonusMessage() {
    host.clearMessages();
    int groupBonus = 0;
    if (computerGroup != -1 && computerGroup != 2) {
      groupBonus = (7 - pottedCount[computerGroup]) * 20;
    }
    int levelBonus = (level + 1) * 100;
    String text = host.getString("M_POOL_BONUS", "bonus:") + (groupBonus + levelBonus) + " - ";
    String message = text + host.getProperty("M_POOL_PLAY_AGAIN");
    addScore(groupBonus + levelBonus);
    // The button id 13 brings the dismissal to onRemoved case 13, which raises the level and racks
    // up again.
    messageSprite = createTextButton(message, (short) 128, 13);
    state = 9;
  }

  /**
   * The digit set carries the sign and the display shows the magnitude, so cash of -40 shows as 40
   * in the negative digits.
   */
  private final void updateScoreDisplay() {
    if (CashStore.cash >= 0) {
      cashDisplay.setModel(positiveDigits);
    } else {
      cashDisplay.setModel(negativeDigits);
    }
    cashDisplay.setValue(Math.abs(CashStore.cash));
  }

  /**
   * Ends the rack in the computer's favour; message id 12 leads to the bankrupt check or the
   * game-over message in onRemoved.
   */
  private final void showWinMessage() {
    host.clearMessages();
    setMessage(host.getProperty("M_POOL_I_WIN"), (short) 12);
    CashStore.save();
    updateScoreDisplay();
  }

  /**
   * Loads the sheet once and caches it until unload clears it; if loading fails the trace is
   * printed and null is returned, so each later call tries again.
   */
  private Image loadBallImage() {
    if (ballImage == null) {
      try {
        ballImage = Canvas2.createImage("pool.png");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return ballImage;
  }

  /**
   * Runs at most once per screen, because vButtons stays set until the screen is removed; the
   * buttons start hidden.
   */
  private final void addAimButtons() {
    if (vButtons != null) {
      return;
    }
    System.out.println("Adding Touchscreen Aim Buttons");
    vButtons = new UiContainer(0, 0, Canvas2.screenWidth, Canvas2.screenHeight);
    Sprite3 rightButton = host.addButton(vButtons, " % ", (short) 118, 0);
    rightButton.listener = this;
    rightButton.setBottom(Canvas2.screenHeight);
    rightButton.setRight(Canvas2.screenWidth);
    Sprite3 leftButton = host.addButton(vButtons, " - ", (short) 117, 0);
    leftButton.listener = this;
    leftButton.setBottom(Canvas2.screenHeight);
    leftButton.setX(0);
    addChild(vButtons);
    vButtons.hide();
  }

  /**
   * Closes the resume menu, puts back the screen's own clip and then a pending full-screen clip,
   * and calls onExit.
   */
  private final void clearMenus() {
    menuPanel.remove();
    menuPanel = null;
    setClipBounds(screenClip);
    setPendingClip(fullScreenClip);
    onExit();
  }

  /**
   * Remembers the current state, switches to 119 so keyPressed answers star and pound for this
   * menu, and lays a quit button at the bottom right and a new-game button at the bottom left.
   */
  private final void showQuitMenu() {
    savedState = state;
    state = 119;
    menuPanel = new UiContainer(0, 0, Canvas2.width, Canvas2.height);
    host.addButton(menuPanel, host.getProperty("M_START_OR_QUIT"), (short) 0, 0);
    Sprite3 quitButton = host.addButton(menuPanel,
        Canvas2.showKeyHints ? "# " + host.getProperty("M_QUIT_BUTTON") : host.getProperty("M_QUIT_BUTTON"),
        (short) 112, 0);
    quitButton.setBottom(Canvas2.height);
    quitButton.setRight(Canvas2.width);
    quitButton.listener = this;
    Sprite3 newGameButton = host.addButton(menuPanel,
        Canvas2.showKeyHints ? "* " + host.getProperty("M_NEW_GAME") : host.getProperty("M_NEW_GAME"),
        (short) 113, 0);
    newGameButton.setBottom(Canvas2.height);
    newGameButton.setX(0);
    newGameButton.listener = this;
    // Moves the panel up by this screen's own y offset so that it lines up with the top of the
    // display.
    menuPanel.position[1] = 0 - getBounds()[1];
    host.showLayer(menuPanel);
  }

  /**
   * Like clearMenus but leaves both clip settings as they are.
   */
  private final void dismissMenu() {
    menuPanel.remove();
    menuPanel = null;
    onExit();
  }

  /**
   * Touch coordinates arrive relative to this screen, so its position is added back before
   * converting to table units and aiming the cue ball at that point.
   */
  private final void aimAt(int x, int y) {
    float[] tablePos = table.toTablePoint(x + position[0], y + position[1]);
    aimFromTo(cueBall.locX, cueBall.locY, tablePos[0], tablePos[1]);
  }

  /**
   * Clears both aim-hold flags on any touch release before the normal dispatch, so lifting a
   * finger anywhere stops fine rotation.
   */
  public final boolean dispatchEvent(int type, int param1, int param2) {
    if (type == TOUCH_RELEASE) {
      aimRightHeld = false;
      aimLeftHeld = false;
    }
    return super.dispatchEvent(type, param1, param2);
  }

  /**
   * Routes touches by the widget's timers[2] id; the base class gets first refusal. While aiming,
   * ids 117 and 118 hold fine rotation left or right until a release.
   */
  public final boolean onPointerEvent(Sprite3 widget, int event, int x, int y) {
    if (super.onPointerEvent(widget, event, x, y)) {
      return true;
    }
    if (state == 1 && event != TOUCH_RELEASE) {
      switch (widget.timers[2]) {
        case 117:
          aimLeftHeld = true;
          aimRightHeld = false;
          return true;
        case 118:
          aimRightHeld = true;
          aimLeftHeld = false;
          return true;
        default:
          break;
      }
    }
    if (event == TOUCH_RELEASE) {
      aimRightHeld = false;
      aimLeftHeld = false;
    }
    // Ids 108 to 113 come from menu and dialog buttons, 115 is the shoot strip right of the table
    // and 116 the aiming area over it.
    switch (widget.timers[2]) {
      case 108:
        if (exitDirectly) {
          host.quit();
        } else {
          closeDialog();
          showQuitMenu();
        }
        return true;
      // Closes the quit dialog and goes back to the state saved when it opened.
      case 109:
        closeDialog();
        setFlag(1024, true);
        state = savedState;
        return true;
      case 110:
        clearMenus();
        startNewRack();
        return true;
      // Resumes the saved game; any failure to read it is ignored, leaving whatever clearMenus set
      // up.
      case 111:
        clearMenus();
        try {
          load();
        } catch (Exception e) {
        }
        return true;
      // Rebuilds the screen from scratch through clear and init, which may offer the resume menu
      // again.
      case 112:
        dismissMenu();
        clear();
        init();
        return true;
      case 113:
        host.restartHost();
        return true;
      case 115:
        // Shrinks the visible bar to one pixel and then sends FIRE, which starts the power bar
        // when aiming and fires the shot when the bar is running.
        if (event == TOUCH_PRESS) {
          ((ImageSprite) powerBarImage.getContent()).setBounds(powerClipX, powerClipY, 1, powerHeight);
          onKeyDown(Canvas.FIRE);
          return true;
        }
        return false;
      case 116:
        // Presses and releases in the top-left menu area are left for other handlers.
        if (x < Canvas2.menuAreaX && y < Canvas2.menuAreaY && (event == TOUCH_RELEASE || event == TOUCH_PRESS)) {
          return false;
        }
        if (state == 1 && event != TOUCH_RELEASE) {
          aimLeftHeld = false;
          aimRightHeld = false;
          if (event == TOUCH_PRESS) {
            lastTouchX = x;
            lastTouchY = y;
            aimAt(x, y);
            return true;
          }
          // Movement since the last touch; a drag within half a grid cell on both axes turns the
          // aim, a larger jump points the aim at the touch.
          int deltaX = x - lastTouchX;
          int deltaY = y - lastTouchY;
          rotate: {
            if (Math.abs(deltaX) <= AbstractGameScreen.gridSize / 2 && Math.abs(deltaY) <= AbstractGameScreen.gridSize / 2) {
              // small drags turn the aim instead of pointing it at the touch
              float turn = Math.abs(deltaX) > Math.abs(deltaY) ? (float) deltaX : deltaY;
              if (turn == 0.0F) {
                break rotate;
              }
              // Moves strictly inside half a cell turn only 0.2 degrees; with grid size 12 a
              // 3-pixel drag turns 0.2 degrees while a drag of exactly 6 turns 6 degrees.
              if (turn < AbstractGameScreen.gridSize / 2 && turn > 0 - AbstractGameScreen.gridSize / 2) {
                if (turn < 0.0F) {
                  turn = -0.2F;
                } else {
                  turn = 0.2F;
                }
              }
              aimAngle += turn;
              lastTouchX = x;
              lastTouchY = y;
              // Keeps touch-driven angles within 0 to 360; key turning in updateGame does not
              // wrap.
              if (aimAngle >= 360.0F) {
                aimAngle -= 360.0F;
              } else if (aimAngle < 0.0F) {
                aimAngle += 360.0F;
              }
            } else {
              aimAt(x, y);
            }
          }
          lastTouchX = x;
          lastTouchY = y;
        } else {
          // Placing the cue ball: a press starts a drag, every press or drag moves the marker, and
          // the release confirms through FIRE.
          if (state == 7) {
            switch (event) {
              case TOUCH_RELEASE:
                if (dragging) {
                  onKeyDown(Canvas.FIRE);
                  dragging = false;
                }
                return true;
              case TOUCH_DRAG:
                break;
              case TOUCH_PRESS:
                dragging = true;
                break;
              default:
                return true;
            }
            // The touch is converted to table units, clamped to where the cue ball may go, then
            // converted back to screen units so the marker sits on the clamped spot.
            float[] tablePos = table.toTablePoint(x + position[0], y + position[1]);
            float[] constrained = table.clampCuePosition(tablePos[0], tablePos[1]);
            placeX = constrained[0];
            placeY = constrained[1];
            int[] screenPos = table.toScreenPoint(table.unscale(placeX), table.unscale(placeY));
            placementMarker.position[0] = screenPos[0] - position[0];
            placementMarker.position[1] = screenPos[1] - position[1];
            return true;
          }
          // Outside aiming and placement, a press is sent on as a FIRE key.
          if (event == TOUCH_PRESS) {
            onKeyDown(Canvas.FIRE);
          }
        }
        return true;
      default:
        return false;
    }
  }

  /**
   * When the game clip is shorter than the canvas, the screen is moved down by a third of the
   * leftover height.
   */
  public PoolScreen(Config host) {
    super(host);
    if (screenClip[3] < Canvas2.height) {
      setY((Canvas2.height - screenClip[3]) / 3);
    }
    width = Canvas2.screenWidth;
  }

  public final int getCash() {
    return CashStore.cash;
  }

  /**
   * Every change to cash goes straight to storage and to the on-screen display.
   */
  private void addScore(int points) {
    CashStore.cash += points;
    updateScoreDisplay();
    CashStore.save();
  }

  /**
   * Builds the fixed parts of the screen, then checks whether a saved game can be read; if so it
   * offers resume or new, otherwise any exception starts a fresh rack.
   */
  public final void init() {
    buildTable();
    try {
      DataInputStream din = host.openStateInput();
      // Read only to confirm the saved data holds at least four bytes; the value is discarded.
      din.readFloat();
      din.close();
      // State 117 makes star resume and pound start a new rack in keyPressed, matching the button
      // ids 111 and 110.
      state = 117;
      menuPanel = new UiContainer(0, 0, Canvas2.width, Canvas2.height);
      host.addButton(menuPanel, host.getProperty("M_POOL_GAME_IN_PROGRESS"), (short) 0, 0);
      Sprite3 newButton = host.addButton(menuPanel,
          Canvas2.showKeyHints ? "# " + host.getProperty("M_POOL_START_NEW") : host.getProperty("M_POOL_START_NEW"),
          (short) 110, 0);
      newButton.setBottom(Canvas2.height);
      newButton.setRight(Canvas2.width);
      newButton.listener = this;
      Sprite3 oldButton = host.addButton(menuPanel,
          Canvas2.showKeyHints ? "* " + host.getProperty("M_POOL_USE_OLD") : host.getProperty("M_POOL_USE_OLD"),
          (short) 111, 0);
      oldButton.setBottom(Canvas2.height);
      oldButton.setX(0);
      oldButton.listener = this;
      host.showLayer(menuPanel);
      setClipRect(0, 0, Canvas2.width, Canvas2.height);
    } catch (Exception e) {
      startNewRack();
    }
  }

  /**
   * Rebuilds the fixed sprites and starts a new rack, which charges the rack fee again.
   */
  public final void onReset() {
    buildTable();
    startNewRack();
  }

  /**
   * Loads the table image and cuts every other sprite from the shared ball sheet, then adds
   * background, power bar, type indicator, cash display, three labels and two invisible touch
   * regions in that order.
   */
  private final void buildTable() {
    setClipBounds(screenClip);
    Config.playSound(stripperSoundId, 0);
    Image table = null;
    try {
      table = Canvas2.createImage("table.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
    tableImage = new Sprite(table);
    Image balls = loadBallImage();
    // The bar's source origin is read back from its region so later width changes keep the same
    // top-left corner.
    powerBarImage = new Sprite(balls, 0, 0, powerWidth, powerHeight, 1);
    Sprite2 powerRegion = (ImageSprite) powerBarImage.getContent();
    powerClipX = powerRegion.bounds[0];
    powerClipY = powerRegion.bounds[1];
    // The four ball sprites sit side by side from ballSrcX: kind 0, kind 1, cue ball, black, each
    // ballWidth apart.
    ballImageA = new Sprite(balls, ballSrcX, 0, ballWidth, ballHeight, 1);
    ballImageB = new Sprite(balls, ballSrcX + ballWidth, 0, ballWidth, ballHeight, 1);
    cueBallImage = new Sprite(balls, ballSrcX + (ballWidth << 1), 0, ballWidth, ballHeight, 1);
    blackBallImage = new Sprite(balls, ballSrcX + ballWidth * 3, 0, ballWidth, ballHeight, 1);
    typeIndicatorImage = new Sprite(balls, typeSrcX, typeSrcY, typeWidth, typeHeight, 3);
    // Ten digits in a row for positive cash, with the negative set in the row directly below.
    positiveDigits = new Sprite(balls, 0, digitsSrcY, digitWidth, digitHeight, 10);
    negativeDigits = new Sprite(balls, 0, digitsSrcY + digitHeight, digitWidth, digitHeight, 10);
    markerImage = new Sprite(balls, 0, markerSrcY, markerWidth, markerHeight, 1);
    tableBackground = new Sprite3(tableImage);
    tableBackground.position[0] = width / 2;
    tableBackground.setY(0);
    addChild(tableBackground);
    powerBarSprite = new Sprite3(powerBarImage);
    powerBarSprite.setX(powerBarX);
    powerBarSprite.setY(powerBarY);
    addChild(powerBarSprite);
    powerBarSprite.hide();
    typeIndicatorSprite = new Sprite3(indicatorX, indicatorY, typeIndicatorImage);
    addChild(typeIndicatorSprite);
    cashDisplay = new NumberDisplay(cashX, cashY, 5, positiveDigits);
    cashDisplay.setAlignment(2);
    updateScoreDisplay();
    // Grid size 18 packs the digits two pixels tighter.
    if (AbstractGameScreen.gridSize == 18) {
      cashDisplay.setSpacing(-2);
    }
    addChild(cashDisplay);
    FontLoader font;
    // Falls back to the host's label font when the bundled font cannot be read.
    try {
      font = new FontLoader("/TeachersPetBold8px.gfnt");
    } catch (IOException e) {
      font = host.getLabelFont();
    }
    Label potText = new Label(font, host.getLabelStyle(), host.getProperty("M_POOL_POT"), null);
    Sprite3 potLabel = new Sprite3(new Sprite(potText));
    potLabel.position[0] = potLabelX;
    potLabel.setBottom(potLabelY);
    addChild(potLabel);
    Label cashText = new Label(font, host.getLabelStyle(), host.getProperty("M_POOL_CASH"), null);
    Sprite3 cashLabel = new Sprite3(new Sprite(cashText));
    cashLabel.position[0] = cashLabelX;
    cashLabel.setBottom(cashLabelY);
    addChild(cashLabel);
    Label powerText = new Label(font, host.getLabelStyle(), host.getProperty("M_POOL_POWER"), null);
    Sprite3 powerLabel = new Sprite3(new Sprite(powerText));
    powerLabel.position[0] = powerLabelX;
    powerLabel.setBottom(powerLabelY);
    addChild(powerLabel);
    // touching right of the table shoots, touching the table aims
    Sprite2 shootRegion = new Sprite2(playAreaWidth, 0, screenClip[2] - playAreaWidth, screenClip[3]);
    Sprite3 shootArea = new Sprite3(new Sprite(shootRegion));
    // Ids 115 and 116 are what onPointerEvent switches on for these two regions.
    shootArea.timers[2] = 115;
    shootArea.listener = this;
    shootArea.hide();
    addChild(shootArea);
    Sprite2 aimRegion = new Sprite2(0, 0, playAreaWidth, screenClip[3]);
    Sprite3 aimArea = new Sprite3(new Sprite(aimRegion));
    aimArea.timers[2] = 116;
    aimArea.listener = this;
    aimArea.hide();
    addChild(aimArea);
  }

  /**
   * Starts a rack: charges 25 cash, builds a new table, racks 15 balls, resets groups and
   * counters, decides who breaks, saves, and shows the break message. Any previous table sprite is
   * removed first.
   */
  private final void startNewRack() {
    CashStore.cash -= 25;
    CashStore.save();
    updateScoreDisplay();
    if (tableSprite != null) {
      tableSprite.remove();
    }
    table = new PoolTable(1.0F);
    table.setDisplayScale(tableScale);
    tableSprite = new Sprite3(tableX, tableY, new Sprite(table));
    addChild(tableSprite);
    // Racks a triangle of rows of 1 to 5 balls, 15 in all; each row starts 2.75 further left and
    // 5.5 further up, with balls 5.5 apart, so row two starts at anchor x - 2.75 and row three at
    // anchor x - 5.5.
    int index = 0;
    int rowLength = 1;
    float rowOffset = 0.0F;
    float x = PoolTable.anchor[0];
    float y = PoolTable.anchor[1];
    while (index < 15) {
      for (int k = 0; k < rowLength; k++) {
        int kind;
        Sprite graphic;
        switch (ballOrdering[index]) {
          case 1:
            kind = 1;
            graphic = ballImageB;
            break;
          case 2:
            kind = 2;
            graphic = blackBallImage;
            break;
          default:
            kind = 0;
            graphic = ballImageA;
            break;
        }
        Ball ball = new Ball(table, x, y, graphic, (byte) kind);
        // Index 4 is the middle ball of the third row and is the only entry of kind 2 in
        // ballOrdering.
        if (index == 4) {
          blackBall = ball;
        }
        table.addBall(ball);
        x += 5.5F;
        index++;
      }
      rowLength++;
      rowOffset -= 2.75F;
      x = PoolTable.anchor[0] + rowOffset;
      y -= 5.5F;
    }
    computerGroup = -1;
    playerGroup = -1;
    shotsLeft = 1;
    pottedCount = new int[2];
    showBallType(playerGroup);
    isBreak = true;
    breakTurn++;
    if (breakTurn > 2) {
      breakTurn = 1;
    }
    // At -250 or below the player is bankrupt and id 21 resets cash before racking again.
    if (CashStore.cash <= -250) {
      setMessage(host.getProperty("M_SLOTS_BANKRUPT"), (short) 21);
    } else if (breakTurn == 1) {
      currentPlayer = 1;
      setMessage(host.getProperty("M_POOL_YOU_TO_BREAK"), (short) 20);
      state = 20;
    } else {
      currentPlayer = 2;
      setMessage(host.getProperty("M_POOL_ME_TO_BREAK"), (short) 19);
      state = 19;
      // When the computer breaks the cue ball is spotted at once; when the player breaks, the cue
      // ball is placed later through ids 20 and 7.
      cueBall = new Ball(table, 0.0F, 0.0F, cueBallImage, (byte) 3);
      table.addBall(cueBall);
      respotCueBall(cueBall);
    }
    try {
      // Saved before the final state change so the stored state is 19 or 20, which load turns back
      // into the right break message.
      saveGameState();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The message is already up, so state 9 holds play until it is dismissed.
    state = 9;
    addAimButtons();
  }

  /**
   * Clamps the key-driven placement point and moves the marker to its screen position.
   */
  private final void moveCueBall() {
    float[] constrained = table.clampCuePosition(placeX, placeY);
    placeX = constrained[0];
    placeY = constrained[1];
    int[] screenPos = table.toScreenPoint(table.unscale(placeX), table.unscale(placeY));
    placementMarker.position[0] = screenPos[0] - position[0];
    placementMarker.position[1] = screenPos[1] - position[1];
  }

  /**
   * Undecided starts the two-frame animation; a group of 0, 1 or 2 shows that frame still; other
   * values leave the indicator unchanged.
   */
  private final void showBallType(int group) {
    switch (group) {
      case -1:
        typeIndicatorImage.setDuration(12);
        typeIndicatorImage.startAnimation();
        typeIndicatorImage.setSequence(undecidedFrames);
        return;
      case 0:
      case 1:
      case 2:
        typeIndicatorImage.stopAnimation();
        typeIndicatorImage.setFrame(group);
        typeIndicatorImage.setPlayMode(1);
        break;
      default:
        break;
    }
  }

  /**
   * Picks and launches the computer's shot, setting state 8 so updateGame runs the table until it
   * settles. The break hits a random ball of its group; later shots try a planned pot, then any
   * clear hit on an own ball, then a cushion hit, then a random own ball.
   */
  private void takeComputerShot() {
    showBallType(computerGroup);
    if (isBreak) {
      Vector balls = table.getBallsOfType(cueBall, computerGroup, 2);
      Ball target = (Ball) balls.elementAt(Canvas2.randomInt(balls.size()));
      state = 8;
      table.clearPocketed();
      table.launch(cueBall, target.locX, target.locY, 7.0F);
      return;
    }
    // try a direct pot first, then off each cushion
    int cushion = 0;
    if (findPottableShot(0)) {
      cushion = 0;
    } else if (findPottableShot(1)) {
      cushion = 1;
    } else if (findPottableShot(3)) {
      cushion = 3;
    } else if (findPottableShot(4)) {
      cushion = 4;
    } else if (findPottableShot(2)) {
      cushion = 2;
    }
    // Power grows with cue-to-pocket distance over the table diagonal: half the diagonal gives
    // 3.5, a cushion adds 2 to give 5.5, and anything under 3 is raised to 3.
    if (targetBall != null) {
      float[] pocket = table.getCenter(targetPocket);
      float distance = Ball.magnitude(pocket[0] - cueBall.locX, pocket[1] - cueBall.locY);
      float shotPower = 7.0F * (distance / Ball.magnitude(table.width, table.height));
      if (cushion != 0) {
        shotPower += 2.0F;
      }
      if (shotPower < 3.0F) {
        shotPower = 3.0F;
      }
      table.clearPocketed();
      table.planShot(cushion, cueBall, targetBall, targetPocket[0] + targetPocket[2] / 2.0F,
          targetPocket[1] + targetPocket[3] / 2.0F, shotPower);
      state = 8;
      return;
    }
    // Looks for a clear straight line to an own ball's centre or to one of four points a ball
    // radius off it left, right, below or above.
    Vector balls = table.getBallsOfType(cueBall, computerGroup, 2);
    Enumeration candidates = balls.elements();
    float[] aim = null;
    while (candidates.hasMoreElements()) {
      Ball ball = (Ball) candidates.nextElement();
      if ((aim = clearPathTo(ball.locX, ball.locY)) != null || (aim = clearPathTo(ball.locX + table.ballRadius, ball.locY)) != null
          || (aim = clearPathTo(ball.locX - table.ballRadius, ball.locY)) != null
          || (aim = clearPathTo(ball.locX, ball.locY + table.ballRadius)) != null
          || (aim = clearPathTo(ball.locX, ball.locY - table.ballRadius)) != null) {
        break;
      }
      aim = null;
    }
    // With no straight line open, each own ball is tried off cushions 1, 3, 4 and 2;
    // tryCushionShot launches the first one that works.
    if (aim == null) {
      boolean shot = false;
      Enumeration cushionCandidates = balls.elements();
      while (cushionCandidates.hasMoreElements()) {
        Ball ball = (Ball) cushionCandidates.nextElement();
        if (tryCushionShot(ball, 1) || tryCushionShot(ball, 3) || tryCushionShot(ball, 4) || tryCushionShot(ball, 2)) {
          shot = true;
          break;
        }
      }
      if (shot) {
        return;
      }
      // Last resort: aims straight at a random own ball whether or not the path is clear.
      Ball ball = (Ball) balls.elementAt(Canvas2.randomInt(balls.size()));
      aim = new float[]{ball.locX, ball.locY};
    }
    state = 8;
    table.clearPocketed();
    table.launch(cueBall, aim[0], aim[1], 7.0F);
  }

  /**
   * Looks for an own ball that can be potted, directly when cushion is 0 or off that cushion
   * otherwise, and stores it in targetBall and targetPocket. The cue ball is mirrored across the
   * cushion for the search and computerGroup is temporarily set opposite to the player's group;
   * both are restored before returning true if a target was found.
   */
  private final boolean findPottableShot(int cushion) {
    int savedGroup = computerGroup;
    if (playerGroup == 0) {
      computerGroup = 1;
    } else if (playerGroup == 1) {
      computerGroup = 0;
    }
    float[][] pockets = table.getPockets();
    boolean found = false;
    float[] cuePos = {cueBall.locX, cueBall.locY};
    targetBall = null;
    targetPocket = null;
    table.mirrorAcrossCushion(cueBall, cushion);
    // pockets sorted by distance from the cue ball
    Vector sorted = new Vector();
    sorted.addElement(pockets[0]);
    for (int p = 1; p < pockets.length; p++) {
      float distance = table.distanceToCenter(cueBall, pockets[p]);
      Enumeration existing = sorted.elements();
      boolean inserted = false;
      int pos = 0;
      while (existing.hasMoreElements()) {
        float[] other = (float[]) existing.nextElement();
        if (distance < table.distanceToCenter(cueBall, other)) {
          sorted.insertElementAt(pockets[p], pos);
          inserted = true;
          break;
        }
        pos++;
      }
      if (!inserted) {
        sorted.addElement(pockets[p]);
      }
    }
    Enumeration sortedPockets = sorted.elements();
    while (sortedPockets.hasMoreElements()) {
      float[] pocket = (float[]) sortedPockets.nextElement();
      // Within the nearest pocket that has any candidate, the ball closest to that pocket wins.
      Enumeration candidates = table.findPottableBalls(cueBall, pocket, computerGroup, 2).elements();
      float best = Float.MAX_VALUE;
      Ball bestBall = null;
      while (candidates.hasMoreElements()) {
        Ball ball = (Ball) candidates.nextElement();
        if (ball.inPlay) {
          // For cushion shots the cue ball is put back to test the real path to the cushion point,
          // then mirrored again so later distances stay in mirrored coordinates.
          if (cushion != 0) {
            float[] aim = table.getCushionHitPoint(cueBall, ball, cushion);
            cueBall.locX = cuePos[0];
            cueBall.locY = cuePos[1];
            boolean clear = table.isPathClear(cueBall, aim, true);
            table.mirrorAcrossCushion(cueBall, cushion);
            if (!clear) {
              continue;
            }
          }
          float distance = table.distanceToCenter(ball, pocket);
          if (distance < best) {
            best = distance;
            bestBall = ball;
          }
        }
      }
      if (bestBall != null) {
        targetBall = bestBall;
        targetPocket = pocket;
        found = true;
        break;
      }
    }
    // Put back even when nothing was found, since mirrorAcrossCushion moves the cue ball itself.
    cueBall.locX = cuePos[0];
    cueBall.locY = cuePos[1];
    computerGroup = savedGroup;
    return found;
  }

  /**
   * Returns the point itself when the cue ball has a clear direct path to it, otherwise null, so
   * it can be chained with || in takeComputerShot.
   */
  private final float[] clearPathTo(float x, float y) {
    float[] point = {x, y};
    if (table.isDirectPathClear(cueBall, point)) {
      return point;
    }
    return null;
  }

  /**
   * Tests a one-cushion shot at ball: the mirrored ball must see the cue ball, and the mirrored
   * cue ball must have a clear path to the real ball. On success it launches from the mirrored
   * spot and then flips one velocity component, which reflects the launch back into the table.
   */
  private boolean tryCushionShot(Ball ball, int cushion) {
    float[] point = {cueBall.locX, cueBall.locY};
    float ballX = ball.locX;
    float ballY = ball.locY;
    table.mirrorAcrossCushion(ball, cushion);
    boolean reachable = table.isDirectPathClear(ball, point);
    ball.locX = ballX;
    ball.locY = ballY;
    if (!reachable) {
      return false;
    }
    point[0] = ball.locX;
    point[1] = ball.locY;
    float cueX = cueBall.locX;
    float cueY = cueBall.locY;
    table.mirrorAcrossCushion(cueBall, cushion);
    boolean clear;
    if (clear = table.isPathClear(cueBall, point, true)) {
      state = 8;
      table.clearPocketed();
      table.launch(cueBall, point[0], point[1], 7.0F);
      // Cushions 1 and 2 flip the vertical velocity and cushions 3 and 4 the horizontal one, as a
      // reflection across that cushion line needs.
      switch (cushion) {
        case 1:
        case 2:
          cueBall.velY = 0.0F - cueBall.velY;
          break;
        case 3:
        case 4:
          cueBall.velX = 0.0F - cueBall.velX;
          break;
        default:
          break;
      }
    }
    // Restored on both outcomes; the launch velocity set above is kept.
    cueBall.locX = cueX;
    cueBall.locY = cueY;
    return clear;
  }

  /**
   * Hands the turn to the computer when it is its go; otherwise points the aim at the nearest own
   * ball, adds the aim line, which this screen draws in paint, and enters state 1.
   */
  private final void beginAim() {
    if (currentPlayer == 2) {
      takeComputerShot();
      return;
    }
    Enumeration candidates = table.getBallsOfType(cueBall, playerGroup, 2).elements();
    float nearestDistance = Float.MAX_VALUE;
    Ball nearest = null;
    while (candidates.hasMoreElements()) {
      Ball ball = (Ball) candidates.nextElement();
      float distance = Ball.magnitude(ball.locX - cueBall.locX, ball.locY - cueBall.locY);
      if (distance < nearestDistance) {
        nearestDistance = distance;
        nearest = ball;
      }
    }
    if (nearest != null) {
      aimFromTo(cueBall.locX, cueBall.locY, nearest.locX, nearest.locY);
    }
    showBallType(playerGroup);
    aimLineSprite = new Sprite3(new Sprite(this));
    addChild(aimLineSprite);
    state = 1;
    if (vButtons != null) {
      vButtons.show();
    }
  }

  /**
   * Sets aimAngle to the direction from the first point to the second, in degrees, using a float
   * approximation of the arctangent.
   */
  private final void aimFromTo(float fromX, float fromY, float toX, float toY) {
    float dx = toX - fromX;
    float dy = toY - fromY;
    // When dx is 0 the ratio is infinite, and inverting it below gives 0, so the result is 90
    // degrees up or down.
    double ratio = dy / dx;
    boolean negative = false;
    boolean inverted = false;
    int steps = 0;
    if (ratio < 0.0) {
      ratio = -ratio;
      negative = true;
    }
    // Ratios above 1 are folded to their reciprocal so the series works on 0 to 1, and the angle
    // is taken from 90 degrees afterwards.
    if (ratio > 1.0) {
      ratio = 1.0 / ratio;
      inverted = true;
    }
    // arctangent approximation: reduce by 30 degree steps, then a rational fit
    while (ratio > 0.2617993877991494) {
      // Each pass uses atan(r) = 30 degrees + atan((r * sqrt 3 - 1) / (r + sqrt 3)); for dx = dy =
      // 1 the ratio goes 1, about 0.268, then about -0.268, so two 30-degree steps are added back
      // below.
      ratio = (ratio * 1.7320508075688772 - 1.0) * (1.0 / (ratio + 1.7320508075688772));
      steps++;
    }
    double square = ratio * ratio;
    // Rational fit for the reduced ratio; at -0.268 it gives about -0.262 rad, and adding 2 x 30
    // degrees yields about 0.785 rad, which is 45 degrees.
    double angle = (0.55913709 / (square + 1.4087812) + 0.60310579 - square * 0.05160454) * ratio;
    for (; steps > 0; steps--) {
      angle += 0.5235987755982988;
    }
    if (inverted) {
      angle = 1.5707963267948966 - angle;
    }
    if (negative) {
      angle = -angle;
    }
    // A negative dx puts the direction on the left half, so half a turn is added.
    if (dx < 0.0F) {
      angle += Math.PI;
    }
    aimAngle = Ball.normalizeAngle(Math.toDegrees(angle));
  }

  /**
   * Fires the player's shot along aimAngle at power * 0.07, so full power 100 gives 7.0; state 4
   * lets updateGame run the table until it settles.
   */
  private final void takeShot() {
    state = 4;
    Config.playSound(cueSoundId, 1);
    table.clearPocketed();
    table.setMotion(cueBall, (float) Math.cos(aimAngle * 3.1415927F / 180.0F),
        (float) Math.sin(aimAngle * 3.1415927F / 180.0F), power * 0.07F);
  }

  /**
   * Each finished shot costs one; evaluateShot may hand it back.
   */
  private final void useShot() {
    shotsLeft--;
  }

  /**
   * Saves the game first so a resume restores this turn, then raises the matching message: 16 the
   * computer's go, 17 the player's go, 18 ball in hand for the player.
   */
  private void setTurnState(int state) {
    this.state = state;
    try {
      saveGameState();
    } catch (Exception e) {
      e.printStackTrace();
    }
    switch (state) {
      case 16:
        setMessage(host.getProperty("M_POOL_MY_GO"), (short) 8);
        return;
      case 17:
        resetControls();
        setMessage(host.getProperty("M_POOL_YOUR_GO"), (short) 1);
        return;
      case 18:
        resetControls();
        setMessage(host.getProperty("M_POOL_POSITION_CUE_BALL"), (short) 7);
        break;
      default:
        break;
    }
  }

  private void resetControls() {
    aimLeftHeld = false;
    aimRightHeld = false;
    dragging = false;
  }

  /**
   * Only the cue ball is moved back to the fixed spot; other kinds are left where they are.
   */
  private void respotCueBall(Ball ball) {
    switch (ball.kind) {
      case 3:
        table.placeBall(ball, 38.5F, 117.5F);
        break;
      default:
        break;
    }
  }

  /**
   * Judges a finished shot from the pocketed list: assigns groups on the first pot, counts pots,
   * pays the player, moves a side onto the black, detects a win, picks the foul, and decides whose
   * turn follows. Its messages (ids 10, 13, 12, 1 and 8) lead on through onRemoved.
   */
  private final void evaluateShot() {
    Vector potted = table.getPocketed();
    boolean wrongBall = false;
    foul = 0;
    isBreak = false;
    int previousGroup;
    if (currentPlayer == 1) {
      previousGroup = playerGroup;
    } else {
      previousGroup = computerGroup;
    }
    // The first ball potted while both groups are open decides them: the shooter takes that kind
    // and the other side the other kind; a first ball of kind 2 or 3 assigns nothing.
    if (potted.size() > 0 && playerGroup == -1 && computerGroup == -1) {
      byte kind = ((Ball) potted.elementAt(0)).kind;
      if (currentPlayer == 1) {
        if (kind == 0) {
          playerGroup = 0;
          computerGroup = 1;
        } else if (kind == 1) {
          playerGroup = 1;
          computerGroup = 0;
        }
      } else if (kind == 0) {
        playerGroup = 1;
        computerGroup = 0;
      } else if (kind == 1) {
        playerGroup = 0;
        computerGroup = 1;
      }
    }
    int group;
    if (currentPlayer == 1) {
      group = playerGroup;
    } else {
      group = computerGroup;
    }
    showBallType(group);
    if (potted.size() > 0) {
      Config.playSound(contactSoundId, 1);
      Enumeration pottedBalls = potted.elements();
      while (pottedBalls.hasMoreElements()) {
        Ball ball = (Ball) pottedBalls.nextElement();
        byte kind;
        // Counts every kind 0 or 1 ball potted, whoever owns it, so pottedCount tracks each kind.
        if ((kind = ball.kind) == 0 || kind == 1) {
          pottedCount[kind]++;
        }
        // With a group set, any other kind potted marks the shot wrong; the black and the cue ball
        // count as other kinds too.
        if (group != -1 && kind != group) {
          wrongBall = true;
          continue;
        }
        // The player earns 20 per own-group ball potted, or any non-cue ball while groups are
        // open, except while on the black.
        if (currentPlayer == 1 && playerGroup != 2 && kind != 3) {
          addScore(20);
        }
      }
      // A shot whose pots were all acceptable earns one more shot.
      if (!wrongBall) {
        shotsLeft++;
      }
    }
    // When only one side has a group, the other takes the opposite kind.
    if (playerGroup == -1 && computerGroup != -1) {
      if (computerGroup == 1) {
        playerGroup = 0;
      } else {
        playerGroup = 1;
      }
    } else if (computerGroup == -1 && playerGroup != -1) {
      if (playerGroup == 1) {
        computerGroup = 0;
      } else {
        computerGroup = 1;
      }
    }
    // Seven of a side's kind potted moves that side onto the black.
    if (playerGroup != -1 && playerGroup != 2 && pottedCount[playerGroup] == 7) {
      playerGroup = 2;
    }
    if (computerGroup != -1 && computerGroup != 2 && pottedCount[computerGroup] == 7) {
      computerGroup = 2;
    }
    // Potting the black while on it, with the cue ball still on the table, wins the rack: a bonus
    // for the player, a loss message for the computer's win.
    if (!blackBall.inPlay && group == 2 && cueBall.inPlay) {
      if (currentPlayer == 1) {
        Config.playSound(bonusSoundId, 1);
        showBonusMessage();
        return;
      }
      Config.playSound(winSoundId, 1);
      showWinMessage();
      return;
    }
    // Fouls are checked in priority order, black potted early, cue ball potted, wrong ball potted,
    // no contact, wrong first contact, and only the first match is recorded.
    if (!blackBall.inPlay && group != 2) {
      setMessage(host.getProperty("M_POOL_FOUL_BLACK"), (short) 10);
      foul = 5;
      shotsLeft = -1;
    } else if (!cueBall.inPlay) {
      if (group == 2 && !blackBall.inPlay) {
        setMessage(host.getProperty("M_POOL_FOUL_CUE"), (short) 10);
        foul = 5;
        shotsLeft = -1;
      } else {
        setMessage(host.getProperty("M_POOL_FOUL_CUE"), (short) 10);
        foul = 1;
        shotsLeft = -1;
      }
    } else if (wrongBall) {
      setMessage(host.getProperty("M_POOL_FOUL_WRONG_POCKET"), (short) 10);
      foul = 4;
      shotsLeft = -1;
    } else if (table.getFirstContact() == null) {
      setMessage(host.getProperty("M_POOL_FOUL_NO_CONTACT"), (short) 10);
      foul = 3;
      shotsLeft = -1;
    } else {
      // Wrong first contact is judged only if the shooter already had a group before this shot.
      if (previousGroup != -1 && table.getFirstContact().kind != group) {
        setMessage(host.getProperty("M_POOL_FOUL_WRONG_CONTACT"), (short) 10);
        foul = 2;
        shotsLeft = -1;
      }
    }
    // The turn passes when no shots remain; the opponent gets one more than the negated count. A
    // miss leaves 0 and gives the opponent 1 shot; a foul leaves -1 and gives 2.
    if (shotsLeft <= 0) {
      if (currentPlayer == 1) {
        currentPlayer = 2;
      } else {
        currentPlayer = 1;
      }
      shotsLeft = 0 - shotsLeft;
      shotsLeft++;
    }
    // Without a foul the turn message is raised here; with one, the foul message is already up and
    // onRemoved case 10 picks the next step from foul.
    if (foul == 0) {
      if (currentPlayer == 1) {
        setTurnState(17);
        return;
      }
      setTurnState(16);
      return;
    }
    Config.playSound(foulSoundId, 1);
  }

  /**
   * Every message puts the screen into state 9, so play stays held until it is dismissed.
   */
  private void setMessage(String text, short id) {
    messageSprite = host.addMessage(this, text, id, 48);
    state = 9;
  }

  /**
   * Advances the current state by one tick and always returns true.
   */
  public final boolean updateGame() {
    switch (state) {
      case 1:
        // Arrow keys and 4 or 6 turn 5 degrees per tick; star, pound, game actions 15 and 17 or a
        // held touch button turn 0.2 degrees.
        if (host.isKeyHeld(Canvas.LEFT) || host.isKeyHeld(Canvas.KEY_NUM4)) {
          aimAngle -= 5.0F;
        } else if (host.isKeyHeld(Canvas.RIGHT) || host.isKeyHeld(Canvas.KEY_NUM6)) {
          aimAngle += 5.0F;
        } else if (host.isKeyHeld(15) || host.isKeyHeld(Canvas.KEY_STAR) || aimLeftHeld) {
          aimAngle -= 0.2F;
        } else if (host.isKeyHeld(17) || host.isKeyHeld(Canvas.KEY_POUND) || aimRightHeld) {
          aimAngle += 0.2F;
        }
        break;
      // Steps the physics until getLockCount reports 0, then charges the shot and evaluates it.
      case 4:
        table.step();
        if (table.getLockCount() == 0) {
          useShot();
          evaluateShot();
        }
        break;
      case 5:
      // The bar climbs by 5 from 0, reaching 100 after 20 ticks, turns round and falls; if it
      // reaches 0 again the shot fires at zero power on its own.
      case 6:
        ((ImageSprite) powerBarImage.getContent()).setBounds(powerClipX, powerClipY, (int) (power * powerScale), powerHeight);
        power += powerDirection;
        if (power >= 100) {
          powerDirection = 0 - powerDirection;
          break;
        }
        if (power <= 0) {
          power = 0;
          powerBarSprite.hide();
          takeShot();
        }
        break;
      // The placement point moves one table unit per tick on each axis, then is clamped.
      case 7:
        if (host.isKeyHeld(Canvas.LEFT)) {
          placeX -= 1.0F;
        } else if (host.isKeyHeld(Canvas.RIGHT)) {
          placeX += 1.0F;
        }
        if (host.isKeyHeld(Canvas.UP)) {
          placeY -= 1.0F;
        } else if (host.isKeyHeld(Canvas.DOWN)) {
          placeY += 1.0F;
        }
        moveCueBall();
        break;
      case 8:
        table.step();
        if (table.getLockCount() == 0) {
          useShot();
          evaluateShot();
        }
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * Star and pound are recoded as game actions 15 and 17 so the menu states can treat them like
   * the touch buttons.
   */
  public final void keyPressed(int keyCode) {
    host.flushInput();
    int gameAction = host.getGameAction(keyCode);
    if (keyCode == Canvas.KEY_STAR) {
      gameAction = 15;
    } else if (keyCode == Canvas.KEY_POUND) {
      gameAction = 17;
    }
    switch (state) {
      case 1:
        switch (gameAction) {
          case Canvas.FIRE:
          case Canvas.KEY_NUM5:
            aimLineSprite.remove();
            if (vButtons != null) {
              vButtons.hide();
              onExit();
            }
            // Moves from aiming to the power bar, which then rises from 0 in steps of 5.
            state = 5;
            powerDirection = 5;
            power = 0;
            powerBarSprite.show();
            break;
          default:
            break;
        }
        break;
      case 5:
      case 6:
        switch (gameAction) {
          case Canvas.FIRE:
          case Canvas.KEY_NUM5:
            powerBarSprite.hide();
            takeShot();
            break;
          default:
            break;
        }
        return;
      // Confirms placement: adds the cue ball at the marked spot, in unscaled units, and starts
      // aiming.
      case 7:
        switch (gameAction) {
          case Canvas.FIRE:
            placementMarker.remove();
            cueBall = new Ball(table, table.unscale(placeX), table.unscale(placeY), cueBallImage, (byte) 3);
            table.addBall(cueBall);
            beginAim();
            break;
          default:
            break;
        }
        return;
      // Any key dismisses the current message by removing its sprite.
      case 9:
        messageSprite.remove();
        return;
      // Resume menu: star loads the saved game, pound starts a new rack, the same as touch ids 111
      // and 110.
      case 117:
        switch (gameAction) {
          case 15:
          case Canvas.KEY_STAR:
            clearMenus();
            try {
              load();
            } catch (Exception e) {
            }
            break;
          case 17:
          case Canvas.KEY_POUND:
            clearMenus();
            startNewRack();
            break;
          default:
            break;
        }
        return;
      // Quit dialog: star resumes, pound quits or opens the quit menu.
      case 118:
        switch (gameAction) {
          case 15:
          case Canvas.KEY_STAR:
            closeDialog();
            setFlag(1024, true);
            state = savedState;
            break;
          case 17:
          case Canvas.KEY_POUND:
            if (exitDirectly) {
              host.quit();
              break;
            }
            closeDialog();
            showQuitMenu();
            break;
          default:
            break;
        }
        return;
      // Quit menu: star restarts the host, pound rebuilds this screen, matching touch ids 113 and
      // 112.
      case 119:
        switch (gameAction) {
          case 15:
          case Canvas.KEY_STAR:
            host.restartHost();
            break;
          case 17:
          case Canvas.KEY_POUND:
            dismissMenu();
            clear();
            init();
            break;
          default:
            break;
        }
        return;
      default:
        break;
    }
  }

  public final void keyReleased(int keyCode) {
  }

  /**
   * Draws the aim as a solid cue line behind the cue ball and a dotted guide ahead of it, clipped
   * to the table part of the screen, then widens the clip back out.
   */
  public final boolean paint(Graphics graphics, int x, int y) {
    int clipWidth;
    // Fixed clip widths per grid size; other sizes use playAreaWidth less the clip's x.
    switch (AbstractGameScreen.gridSize) {
      case 12:
        clipWidth = 108;
        break;
      case 18:
        clipWidth = 161;
        break;
      case 24:
        clipWidth = 216;
        break;
      case 36:
        clipWidth = 323;
        break;
      case 48:
        clipWidth = 429;
        break;
      default:
        clipWidth = playAreaWidth - screenClip[0];
        break;
    }
    graphics.setClip(position[0], screenClip[1] + position[1], clipWidth, screenClip[3]);
    float cueX = table.unscale(cueBall.locX);
    float cueY = table.unscale(cueBall.locY);
    int[] start = table.toScreenPoint(cueX, cueY);
    // The cue line runs 100 unscaled units from the cue ball in the direction opposite the aim.
    double backX = Math.cos(((aimAngle + 180.0F) % 360.0F) * 3.1415927F / 180.0F) * 100.0;
    double backY = Math.sin(((aimAngle + 180.0F) % 360.0F) * 3.1415927F / 180.0F) * 100.0;
    int[] back = table.toScreenPoint((int) (backX + cueX), (int) (backY + cueY));
    graphics.setColor(cueLineColor[0], cueLineColor[1], cueLineColor[2]);
    graphics.setStrokeStyle(Graphics.SOLID);
    graphics.drawLine(start[0], start[1], back[0], back[1]);
    // The guide runs 200 units ahead in the aim direction.
    double aheadX = Math.cos((aimAngle % 360.0F) * 3.1415927F / 180.0F) * 200.0;
    double aheadY = Math.sin((aimAngle % 360.0F) * 3.1415927F / 180.0F) * 200.0;
    int[] ahead = table.toScreenPoint((int) (aheadX + cueX), (int) (aheadY + cueY));
    graphics.setColor(guideLineColor[0], guideLineColor[1], guideLineColor[2]);
    graphics.setStrokeStyle(Graphics.DOTTED);
    graphics.drawLine(start[0], start[1], ahead[0], ahead[1]);
    graphics.setStrokeStyle(Graphics.SOLID);
    graphics.setClip(position[0], screenClip[1] + position[1], screenClip[2], screenClip[3]);
    return true;
  }

  public final int[] getBounds() {
    return super.getBounds();
  }

  /**
   * Writes the balls in play and the game counters, in the exact order load reads them, and hands
   * the bytes to the host. Positions are stored unscaled, the same units the Ball constructor
   * takes.
   */
  private void saveGameState() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(baos);
    Vector balls = table.getBallsInPlay();
    Enumeration e = balls.elements();
    dout.writeInt(balls.size());
    while (e.hasMoreElements()) {
      Ball ball = (Ball) e.nextElement();
      dout.writeFloat(table.unscale(ball.locX));
      dout.writeFloat(table.unscale(ball.locY));
      dout.writeByte(ball.kind);
    }
    dout.writeInt(computerGroup);
    dout.writeInt(playerGroup);
    dout.writeInt(shotsLeft);
    dout.writeInt(currentPlayer);
    dout.writeInt(pottedCount[0]);
    dout.writeInt(pottedCount[1]);
    dout.writeInt(state);
    dout.writeInt(level);
    dout.writeInt(difficulty);
    dout.writeFloat(spinFactor);
    dout.writeBoolean(isBreak);
    dout.close();
    host.writeStateBytes(baos.toByteArray());
  }

  /**
   * Rebuilds the table from the saved bytes: adds each ball back, remembering the cue ball and
   * black, restores groups, turn and counters, then raises the message matching the saved state.
   * Any read failure ends with an IOException partway through the rebuild.
   */
  public final void load() throws IOException {
    table = new PoolTable(1.0F);
    table.setDisplayScale(tableScale);
    tableSprite = new Sprite3(tableX, tableY, new Sprite(table));
    addChild(tableSprite);
    DataInputStream dis = host.openStateInput();
    int size = dis.readInt();
    for (int i = 0; i < size; i++) {
      float ballX = dis.readFloat();
      float ballY = dis.readFloat();
      byte kind = dis.readByte();
      Sprite frame = null;
      // A kind outside 0 to 3 leaves the ball with no graphic.
      switch (kind) {
        case 0:
          frame = ballImageA;
          break;
        case 1:
          frame = ballImageB;
          break;
        case 2:
          frame = blackBallImage;
          break;
        case 3:
          frame = cueBallImage;
          break;
        default:
          break;
      }
      Ball ball = new Ball(table, ballX, ballY, frame, kind);
      table.addBall(ball);
      if (kind == 3) {
        cueBall = ball;
      } else if (kind == 2) {
        blackBall = ball;
      }
    }
    computerGroup = dis.readInt();
    playerGroup = dis.readInt();
    shotsLeft = dis.readInt();
    currentPlayer = dis.readInt();
    pottedCount = new int[2];
    pottedCount[0] = dis.readInt();
    pottedCount[1] = dis.readInt();
    state = dis.readInt();
    level = dis.readInt();
    difficulty = dis.readInt();
    spinFactor = dis.readFloat();
    isBreak = dis.readBoolean();
    dis.close();
    switch (state) {
      case 16:
      case 19:
        setMessage(host.getProperty("M_POOL_MY_GO"), (short) 8);
        break;
      case 17:
        setMessage(host.getProperty("M_POOL_YOUR_GO"), (short) 1);
        break;
      case 18:
      case 20:
        setMessage(host.getProperty("M_POOL_POSITION_CUE_BALL"), (short) 7);
        break;
      case 9:
        setMessage(host.getProperty("M_SLOTS_BANKRUPT"), (short) 21);
        break;
      default:
        break;
    }
    updateScoreDisplay();
    addAimButtons();
  }

  /**
   * Drops the cached sheet so the next loadBallImage reads it again.
   */
  public final void unload() {
    ballImage = null;
  }

  /**
   * The menu and button layers are removed with the screen.
   */
  public final void remove() {
    super.remove();
    if (menuPanel != null) {
      menuPanel.remove();
    }
    if (vButtons != null) {
      vButtons.remove();
    }
  }

  /**
   * When active is set true the touch buttons are hidden, an open quit dialog is closed back to
   * the saved state, and the background sound stops; when set false the buttons return if aiming,
   * the sound plays and the cash display is refreshed.
   */
  public final void setActive(boolean visible) {
    super.setActive(visible);
    if (visible) {
      if (vButtons != null) {
        vButtons.hide();
      }
      if (state == 118) {
        closeDialog();
        setFlag(1024, true);
        state = savedState;
      }
      Canvas2.soundPlayer.stop(stripperSoundId);
      return;
    }
    if (vButtons != null && state == 1) {
      vButtons.show();
    }
    Config.playSound(stripperSoundId, 0);
    updateScoreDisplay();
  }

  /**
   * Loads the background sound id used by refresh, buildTable and setActive.
   */
  public final void layout() {
    stripperSoundId = host.loadSound("stripper");
  }

  /**
   * Chooses the next step when a widget with a known id is removed; any other id goes to the base
   * class.
   */
  public final void onRemoved(Sprite3 widget) {
    switch (widget.timers[2]) {
      case 1:
        beginAim();
        return;
      // Id 7 starts placement at the centre of the table, below the top margin, with the marker
      // shown and state 7.
      case 7:
        showBallType(playerGroup);
        placeX = table.width / 2.0F;
        placeY = table.margin + table.height / 2.0F;
        placementMarker = new Sprite3(markerImage);
        addChild(placementMarker);
        state = 7;
        moveCueBall();
        return;
      case 8:
        takeComputerShot();
        return;
      // After a foul the turn has already passed: a potted cue ball gives the player ball in hand,
      // or is respotted for the computer; other fouls give the normal turn; foul 5 ends the rack
      // for the side that did not commit it.
      case 10:
        switch (foul) {
          case 1:
            if (currentPlayer == 2) {
              respotCueBall(cueBall);
              setTurnState(16);
              break;
            }
            setTurnState(18);
            break;
          case 2:
          case 3:
          case 4:
            if (currentPlayer == 2) {
              setTurnState(16);
              break;
            }
            setTurnState(17);
            break;
          case 5:
            if (currentPlayer == 2) {
              showWinMessage();
              return;
            }
            showBonusMessage();
            return;
          default:
            break;
        }
        // When neither side is on the black, the incoming side's group is cleared; evaluateShot
        // derives it again from the other side's group.
        if (computerGroup != 2 && playerGroup != 2) {
          if (currentPlayer == 2) {
            computerGroup = -1;
          } else {
            playerGroup = -1;
          }
        }
        return;
      case 11:
        showBonusMessage();
        return;
      // After the computer's win, a bankrupt balance is reset to 50 before the bankrupt message;
      // otherwise the game-over message shows. Both lead to id 14.
      case 12:
        if (CashStore.cash <= -250) {
          setMessage(host.getProperty("M_SLOTS_BANKRUPT"), (short) 14);
          CashStore.cash = 50;
          CashStore.save();
          return;
        }
        setMessage(host.getProperty("M_POOL_GAME_OVER"), (short) 14);
        return;
      // Next rack after a bonus: every second level lowers difficulty and each level lowers
      // spinFactor, then a new rack starts with its fee.
      case 13:
        level++;
        if (level % 2 == 0) {
          difficulty = difficulty > 1 ? difficulty - 1 : 1;
        }
        if (spinFactor > 0.0F) {
          spinFactor -= spinFactorStep;
        }
        startNewRack();
        return;
      case 14:
        onBackPressed();
        return;
      case 15:
        onBackPressed();
        return;
      case 19:
        takeComputerShot();
        return;
      // Player break: asks for the cue ball to be placed, which id 7 then starts.
      case 20:
        setMessage(host.getProperty("M_POOL_POSITION_CUE_BALL"), (short) 7);
        return;
      // Bankrupt at rack start: cash is reset to 50 and a new rack is dealt, which charges 25
      // again.
      case 21:
        CashStore.cash = 50;
        CashStore.save();
        updateScoreDisplay();
        startNewRack();
        return;
      default:
        super.onRemoved(widget);
        break;
    }
  }

  /**
   * Reports true in every state except the resume menu (117) and quit dialog (118).
   */
  public final boolean isPaused() {
    if (state != 117 && state != 118) {
      return true;
    }
    return false;
  }

  /**
   * Supplies a fresh gradient frame sized to the game clip at this screen's y offset.
   */
  public final Drawable getRenderer() {
    return new GradientFrame(AbstractGameScreen.leftMargin, getBounds()[1], screenClip[2], screenClip[3]);
  }
}
