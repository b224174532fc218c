/*
 * Runs a five-card draw poker table. The integer super.state drives it through each round. A bet
 * is chosen by key or touch and taken from CashStore.cash, then five shuffled cards drop in. The
 * player marks cards to hold, and the others flip, fall away and are replaced before the hand is
 * scored and paid. Each animated phase starts tweens or timers on sprites that have this screen as
 * listener and counts them in pendingCount; onEvent, onModelChanged, onTweenEvent or onRemoved
 * moves to the next phase when the count returns to zero. initLayout fills the static pixel layout
 * once, and startGame cuts every image from one shared sheet before buildSprites places the
 * sprites. Cash may go down to -250: bets are clamped to that floor and to 50, and a balance at or
 * below it leads to a chain of timed game-over prompts.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class PokerScreen extends AbstractGameScreen implements Renderable {

  /**
   * Shift applied to x positions in the grid 18, 24, 36 and 48 layouts; zero unless the screen is
   * narrower than that grid's reference width, and then negative.
   */
  private static int centerOffset = 0;
  /**
   * Incremented each time promptForBet opens a new betting phase.
   */
  private int roundCount = 0;
  /**
   * Shared sprite sheet. loadTableImage loads it on demand and unload drops it; every cut-out
   * Sprite built in startGame takes its frames from it.
   */
  private Image tableImage;
  /**
   * Sound handles, -1 until loaded; layout() fills stripperSoundId through the host.
   */
  private static int stripperSoundId = -1;
  private static int clickSoundId = -1;
  private static int flipSoundId = -1;
  private static int winSoundId = -1;
  private static int loseSoundId = -1;
  private static int dealSoundId = -1;
  // layout values, set once per grid size in initLayout()
  private static int headerHeight;
  private static int titleX;
  private static int textWidth;
  private static int textHeight;
  private static int textX;
  private static int textY;
  private static int textLineGap;
  private static int lineHeight;
  private static int rowY;
  private static int rowGap;
  private static int cornerX;
  private static int cornerRightX;
  private static int numberSpacing;
  private static int panelY;
  private static int cardRowY;
  private static int cardGap;
  private static int betArrowGap;
  private static int drawArrowGap;
  private static int holdY;
  private static int holdX;
  private static int holdGap;
  private static int drawLabelTop;
  private static int drawLabelLeft;
  private static int cashCounterX;
  private static int cashCounterY;
  private static int betCounterX;
  private static int betCounterY;
  private static int counterDigitGap;
  private static int cardStyle;
  private static int tableLeft;
  private static int tableTop;
  private static int tableWidth;
  private static int tableHeight;
  private static int trayX;
  private static int trayY;
  private static int trayWidth;
  private static int trayHeight;
  private static int trayPad;
  private static int stackY;
  private static int stackWidth;
  private static int stackHeight;
  private static int digitX;
  private static int digitRowY;
  private static int digitWidth;
  private static int digitHeight;
  private static int btnRow;
  private static int rankY;
  private static int rankWidth;
  private static int rankHeight;
  private static int suitX;
  private static int suitY;
  private static int suitWidth;
  private static int suitHeight;
  private static int backX;
  private static int backY;
  private static int cardWidth;
  private static int cardHeight;
  private static int cardSrcX;
  private static int cardSrcY;
  private static int cardDstWidth;
  private static int cardDstHeight;
  private static int doubleWidth;
  private static int doubleY;
  private static int dstWidth;
  private static int dstHeight;
  private static int betX;
  private static int betY;
  private static int betWidth;
  private static int betHeight;
  private static int statusX;
  private static int counterDigitY;
  private static int counterDigitWidth;
  private static int counterDigitHeight;
  private static int lblX;
  private static int lblY;
  private static int lblWidth;
  private static int lblHeight;
  private static int drawX;
  private static int drawY;
  private static int drawWidth;
  private static int drawHeight;
  private static int drawLblX;
  private static int drawLblY;
  private static int drawLblW;
  private static int drawLblH;
  /**
   * Blink period passed to setBlinkPeriod for every blinking hint on this screen.
   */
  private static final byte animStep = Config.animStep;
  private Sprite3 topBanner;
  private Sprite3 bottomBanner;
  private Sprite3 panelSprite;
  private Sprite3 headerSprite;
  private Sprite3 footerSprite;
  private ReelView cashCounter;
  private ReelView betCounter;
  private Sprite3[] cardSprites;
  private Sprite3[] holdSprites;
  /**
   * Indices 0 to 4 form the left payout column and 5 to 9 the right one; scalePayouts writes the
   * base multipliers times the current bet into them.
   */
  private NumberDisplay[] payoutDisplays = new NumberDisplay[10];
  private Sprite3 cursorSprite;
  private Sprite3 drawLabelSprite;
  private Sprite3 promptSprite;
  private UiContainer menuContainer;
  private Sprite topBannerImage;
  private Sprite bottomBannerImage;
  private Sprite headerImage;
  private Sprite footerImage;
  private Sprite panelImage;
  private Sprite suitSymbols;
  private Sprite rankSymbols;
  private Sprite digitImage;
  private Sprite blankCardImage;
  private Sprite cardBackImage;
  private Sprite flipFrames;
  private Sprite positiveDigits;
  private Sprite negativeDigits;
  private Sprite iconBetUp;
  private Sprite iconBetDown;
  private Sprite iconDrawLeft;
  private Sprite iconDrawRight;
  private Sprite[] cardFaceImages;
  private Sprite holdSpriteImage;
  private Sprite cursorImage;
  private Sprite drawFrameImage;
  private Sprite drawLabelImage;
  private static Image[] cardBitmaps;
  private Sprite3 messageSprite;
  private FontLoader bigFont;
  private TextStyle messageStyle;
  private TextLabel messageBox;
  private String[] messageLines;
  private int messageIndex;
  private Sprite3 promptIcon;
  private UiContainer betButtons;
  private UiContainer drawButtons;
  private UiContainer touchAreas;
  private UiContainer container;
  /**
   * Stake for the round. lowerBet keeps it at least 1 and raiseBet at most 50, and it is also
   * lowered so that cash minus bet stays at or above -250.
   */
  int currentBet;
  /**
   * Vector of Card objects. rotateDeck moves the dealt card to the back, so the size stays the
   * same between deals and the deck is reshuffled in place at each deal.
   */
  private Vector deck;
  /**
   * The five dealt cards; the sprite field of each Card is set to the cardSprites entry with the
   * same index.
   */
  Card[] handCards;
  /**
   * Number of animations still running in the current phase; callbacks decrement it, and the phase
   * ends when it reaches zero.
   */
  private int pendingCount;
  private int drawCount;
  /**
   * Hold mark per card slot, cleared when a new hand finishes landing and toggled by FIRE or by
   * the hold touch areas.
   */
  private boolean[] holdFlags = new boolean[5];
  /**
   * Card slot under the hold cursor, 0 to 4, wrapping at both ends.
   */
  private int cursorIndex;
  /**
   * Result of Card.stripRank(Card.scoreHand(...)). It is 0 for a losing hand; otherwise handScore
   * >> 4 is the payout multiplier, e.g. 48 >> 4 = 3 for two pair.
   */
  private int handScore;
  /**
   * Home x of each card slot. It is restored at every deal because payoutCards slides the scoring
   * cards away from their slots.
   */
  private int[] cardXPositions = new int[5];
  private String statusText;
  /**
   * Set by pressing the up or down touch area and cleared by pointer event 408031; updateGame
   * treats these flags like a held UP or DOWN key.
   */
  private boolean betRaiseHeld = false;
  private boolean betLowerHeld = false;
  /**
   * Whole-canvas and table-area clip rectangles, built in startGame and swapped by setActive.
   */
  private int[] screenBounds;
  private int[] tableBounds;
  /**
   * Static rectangle {leftMargin, 0, screen width, screen height} used for the table bounds and
   * the renderer frame.
   */
  private static int[] layoutBounds;
  /**
   * Guard so that initLayout runs its body only once for all instances.
   */
  private static boolean constantsInitialized = false;
  private int width = Config.screenWidth;
  private int height = Config.screenHeight;
  /**
   * Empty sprite used only as a 48-tick timer that turns the pages of a multi-page message.
   */
  private Sprite3 scrollTimer;

  /**
   * Loads the sheet on the first call or after unload. A failure is printed and leaves tableImage
   * null, and the method returns whatever tableImage holds.
   */
  private Image loadTableImage() {
    if (tableImage == null) {
      try {
        tableImage = Canvas2.createImage("bbpoker.png");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return tableImage;
  }

  /**
   * Picks one hard-coded layout per AbstractGameScreen.gridSize (8, 18, 24, 36, 48, with every
   * other size, 12 included, taking the default branch). Values that follow from others are
   * derived inside each branch, so the sheet regions stack without gaps.
   */
  private static void initLayout() {
    // Later calls return at once and keep the values from the first call.
    if (constantsInitialized) {
      return;
    }

    constantsInitialized = true;
    // Style code handed to Card.render when card faces are drawn: 1 at grid 8, 2 at every other
    // size.
    cardStyle = AbstractGameScreen.gridSize == 8 ? 1 : 2;
    int screenWidth = Config.screenWidth;
    // shift layouts to the left on screens narrower than the reference width
    switch (AbstractGameScreen.gridSize) {
      case 8:
        if (screenWidth < 128) {
          centerOffset = (screenWidth - 128) / 2;
        }
        break;
      case 12:
        if (screenWidth < 176) {
          centerOffset = (screenWidth - 176) / 2;
        }
        break;
      case 18:
        if (screenWidth < 240) {
          // Half the shortfall, rounded toward zero: a 220-pixel screen at grid 18 gives (220 -
          // 240) / 2 = -10, which moves titleX, textX and the other offset positions 10 pixels
          // left.
          centerOffset = (screenWidth - 240) / 2;
        }
        break;
      case 24:
        if (screenWidth < 352) {
          centerOffset = (screenWidth - 352) / 2;
        }
        break;
      case 36:
        if (screenWidth < 480) {
          centerOffset = (screenWidth - 480) / 2;
        }
        break;
      case 48:
        if (screenWidth < 704) {
          centerOffset = (screenWidth - 704) / 2;
        }
        break;
      default:
        break;
    }

    switch (AbstractGameScreen.gridSize) {
      case 8:
        // The grid 8 layout uses fixed x values with no centerOffset. Its sheet is stacked as a
        // header strip of tableHeight rows, the tray under it, then the icon and digit row at
        // stackY, the counter digits, the rank glyphs and the card row.
        headerHeight = 25;
        titleX = 7;
        textWidth = 87;
        textHeight = 18;
        lineHeight = 18;
        textX = 32;
        textY = 6;
        textLineGap = 0;
        rowY = 28;
        rowGap = 2;
        cornerX = 64;
        cornerRightX = 120;
        numberSpacing = 1;
        panelY = 63;
        cardRowY = 2 + panelY;
        cardGap = 3;
        betArrowGap = 1;
        drawArrowGap = 2;
        holdY = 33 + panelY;
        holdX = 14;
        holdGap = 5;
        drawLabelTop = 47 + panelY;
        drawLabelLeft = 98;
        cashCounterX = 30;
        cashCounterY = 51 + panelY;
        betCounterX = 77;
        betCounterY = 51 + panelY;
        counterDigitGap = 3;
        tableLeft = 0;
        tableTop = 0;
        tableWidth = 128;
        tableHeight = 26;
        trayX = 0;
        // Each region starts right below the previous one: the tray at 26 and the icon row at 26 +
        // 71 = 97.
        trayY = 0 + tableHeight;
        trayWidth = 128;
        trayHeight = 71;
        trayPad = 0;
        stackY = tableHeight + trayHeight;
        stackWidth = 12;
        stackHeight = 12;
        digitX = stackWidth;
        digitRowY = stackY;
        digitWidth = 3;
        digitHeight = 5;
        statusX = 0;
        // Only at grid 8 do the counter digits sit above the rank glyphs (97 + 12 = 109); the
        // other layouts place them below the card row.
        counterDigitY = stackY + stackHeight;
        counterDigitWidth = 3;
        counterDigitHeight = 7;
        btnRow = 0;
        rankY = counterDigitY + counterDigitHeight;
        rankWidth = 7;
        rankHeight = 7;
        suitX = 97;
        suitY = 105;
        suitWidth = 12;
        suitHeight = 12;
        backX = 0;
        // With rankY = 109 + 7 = 116, this puts the card row at 116 + 14 = 130.
        backY = rankY + (rankHeight << 1);
        cardWidth = 18;
        cardHeight = 23;
        // The card row of the sheet holds the blank face at x 0, the back at cardWidth, and the
        // four flip frames from doubleWidth = 2 * cardWidth.
        cardSrcX = cardWidth;
        cardSrcY = backY;
        cardDstWidth = cardWidth;
        cardDstHeight = cardHeight;
        doubleWidth = cardWidth << 1;
        doubleY = backY;
        dstWidth = cardWidth;
        dstHeight = cardHeight;
        // The bet strip begins right after the ten small digits: 12 + 3 * 10 = 42.
        betX = digitX + digitWidth * 10;
        betY = digitRowY;
        betWidth = 20;
        betHeight = digitHeight;
        // The cursor label, hold label and draw label follow one another to the right on the same
        // row, each lblWidth wide.
        lblX = betX + betWidth;
        lblY = digitRowY;
        lblWidth = 16;
        lblHeight = 7;
        drawX = lblX + lblWidth;
        drawY = lblY;
        drawWidth = lblWidth;
        drawHeight = lblHeight;
        drawLblX = lblX + (lblWidth << 1);
        drawLblY = lblY;
        drawLblW = lblWidth;
        drawLblH = lblHeight;
        break;
      case 18:
        {
          // Tall canvases keep the full layout (panelY 174); shorter ones use 136.
          panelY = Canvas2.height > 260 ? 174 : 136;
          // shrink is 0 or 38 and lifts the message text, payout rows and card row together; at
          // 136, for example, cardRowY = 177 - 38 = 139 and rowY = 119 - 38 = 81.
          int shrink = 174 - panelY;
          cardRowY = 177 - shrink;
          cardGap = 4;
          headerHeight = 112;
          titleX = 182 + centerOffset;
          textWidth = 150;
          textHeight = 34;
          lineHeight = 34;
          textX = 70 + centerOffset;
          textY = 72 - shrink;
          textLineGap = 2;
          rowY = 119 - shrink;
          rowGap = 5;
          cornerX = 118 + centerOffset;
          cornerRightX = 221 + centerOffset;
          numberSpacing = 1;
          // A negative gap moves the bet arrows over the counter's edge, because buildSprites
          // places the up arrow at the counter top minus this gap.
          betArrowGap = -1;
          drawArrowGap = 4;
          holdY = 66 + panelY;
          holdX = 31 + centerOffset;
          holdGap = 7;
          drawLabelTop = 93 + panelY;
          drawLabelLeft = 182 + centerOffset;
          cashCounterX = 52 + centerOffset;
          cashCounterY = 98 + panelY;
          betCounterX = 135 + centerOffset;
          betCounterY = 98 + panelY;
          counterDigitGap = 0;
          tableLeft = 0;
          tableTop = 0;
          tableWidth = 240;
          tableHeight = 53;
          trayX = 0;
          trayY = 0 + tableHeight;
          trayWidth = 240;
          trayHeight = 93;
          trayPad = 0;
          stackY = tableHeight + trayHeight;
          stackWidth = 16;
          stackHeight = 16;
          digitX = stackWidth;
          digitRowY = stackY;
          digitWidth = 4;
          digitHeight = 6;
          btnRow = 0;
          rankY = stackY + stackHeight;
          rankWidth = 11;
          rankHeight = 7;
          // Suit symbols start right of the 13 rank-glyph columns: 11 * 13 = 143.
          suitX = rankWidth * 13;
          suitY = rankY;
          suitWidth = 19;
          suitHeight = 21;
          backX = 0;
          // The card row starts four rank rows below rankY.
          backY = rankY + (rankHeight << 2);
          cardWidth = 33;
          cardHeight = 45;
          cardSrcX = cardWidth;
          cardSrcY = backY;
          cardDstWidth = cardWidth;
          cardDstHeight = cardHeight;
          doubleWidth = cardWidth << 1;
          doubleY = backY;
          dstWidth = cardWidth;
          dstHeight = cardHeight;
          betX = digitX + digitWidth * 10;
          betY = digitRowY;
          betWidth = 25;
          betHeight = 6;
          statusX = 0;
          // In this layout the large counter digits come right after the card row on the sheet.
          counterDigitY = backY + cardHeight;
          counterDigitWidth = 12;
          counterDigitHeight = 16;
          lblX = betX + betWidth;
          lblY = digitRowY;
          lblWidth = 30;
          lblHeight = 12;
          drawX = lblX + lblWidth;
          drawY = lblY;
          drawWidth = lblWidth;
          drawHeight = lblHeight;
          drawLblX = lblX + (lblWidth << 1);
          drawLblY = digitRowY;
          drawLblW = lblWidth;
          drawLblH = lblHeight;
          break;
        }
      case 24:
        headerHeight = 136;
        titleX = 244 + centerOffset;
        textWidth = 208;
        textHeight = 52;
        lineHeight = 52;
        textX = 110 + centerOffset;
        textY = 98;
        textLineGap = 1;
        rowY = 164;
        rowGap = 1;
        cornerX = 173 + centerOffset;
        cornerRightX = 308 + centerOffset;
        numberSpacing = 0;
        panelY = 220;
        cardRowY = 6 + panelY;
        cardGap = 6;
        betArrowGap = 4;
        drawArrowGap = 4;
        holdY = 97 + panelY;
        holdX = 47 + centerOffset;
        holdGap = 11;
        drawLabelTop = 134 + panelY;
        drawLabelLeft = 264 + centerOffset;
        cashCounterX = 83 + centerOffset;
        cashCounterY = 141 + panelY;
        betCounterX = 196 + centerOffset;
        betCounterY = 141 + panelY;
        counterDigitGap = 0;
        tableLeft = 0;
        tableTop = 0;
        tableWidth = 352;
        tableHeight = 79;
        trayX = 0;
        trayY = 0 + tableHeight;
        trayWidth = 352;
        trayHeight = 117;
        trayPad = 0;
        stackY = tableHeight + trayHeight;
        // At this size the icon cell is as large as the grid itself, 24 by 24.
        stackWidth = AbstractGameScreen.gridSize;
        stackHeight = AbstractGameScreen.gridSize;
        digitX = stackWidth;
        digitRowY = stackY;
        digitWidth = 6;
        digitHeight = 10;
        btnRow = 0;
        rankY = stackY + stackHeight;
        rankWidth = 16;
        rankHeight = 14;
        suitX = rankWidth * 13;
        suitY = rankY;
        suitWidth = 30;
        suitHeight = 34;
        backX = 0;
        backY = rankY + (rankHeight << 2);
        cardWidth = 50;
        cardHeight = 66;
        cardSrcX = cardWidth;
        cardSrcY = backY;
        cardDstWidth = cardWidth;
        cardDstHeight = cardHeight;
        doubleWidth = cardWidth << 1;
        doubleY = backY;
        dstWidth = cardWidth;
        dstHeight = cardHeight;
        betX = digitX + digitWidth * 10;
        betY = digitRowY;
        betWidth = 30;
        betHeight = digitHeight;
        statusX = 0;
        counterDigitY = backY + cardHeight;
        counterDigitWidth = 16;
        counterDigitHeight = 20;
        lblX = betX + betWidth;
        lblY = digitRowY;
        lblWidth = 44;
        lblHeight = 18;
        drawX = lblX + lblWidth;
        drawY = lblY;
        drawWidth = lblWidth;
        drawHeight = lblHeight;
        drawLblX = lblX + (lblWidth << 1);
        drawLblY = digitRowY;
        drawLblW = 44;
        drawLblH = 18;
        break;
      case 36:
        {
          // Same scheme as grid 18 at double scale: a 348 or 272 panel, so shrink is 0 or 76.
          panelY = Canvas2.height > 520 ? 348 : 272;
          int shrink = 348 - panelY;
          cardRowY = 354 - shrink;
          cardGap = 8;
          headerHeight = 224;
          titleX = 364 + centerOffset;
          textWidth = 300;
          textHeight = 68;
          lineHeight = 68;
          textX = 140 + centerOffset;
          textY = 144 - shrink;
          textLineGap = 4;
          rowY = 238 - shrink;
          rowGap = 10;
          cornerX = 236 + centerOffset;
          cornerRightX = 442 + centerOffset;
          numberSpacing = 2;
          betArrowGap = -2;
          drawArrowGap = 8;
          holdY = 132 + panelY;
          holdX = 62 + centerOffset;
          holdGap = 14;
          drawLabelTop = 186 + panelY;
          drawLabelLeft = 364 + centerOffset;
          cashCounterX = 104 + centerOffset;
          cashCounterY = 196 + panelY;
          betCounterX = 270 + centerOffset;
          betCounterY = 196 + panelY;
          counterDigitGap = 0;
          tableLeft = 0;
          tableTop = 0;
          tableWidth = 480;
          tableHeight = 106;
          trayX = 0;
          trayY = 0 + tableHeight;
          trayWidth = 480;
          trayHeight = 186;
          trayPad = 0;
          stackY = tableHeight + trayHeight;
          stackWidth = 32;
          stackHeight = 32;
          digitX = stackWidth;
          digitRowY = stackY;
          digitWidth = 8;
          digitHeight = 12;
          btnRow = 0;
          rankY = stackY + stackHeight;
          rankWidth = 22;
          rankHeight = 14;
          suitX = rankWidth * 13;
          suitY = rankY;
          suitWidth = 38;
          suitHeight = 42;
          backX = 0;
          backY = rankY + (rankHeight << 2);
          cardWidth = 66;
          cardHeight = 90;
          cardSrcX = cardWidth;
          cardSrcY = backY;
          cardDstWidth = cardWidth;
          cardDstHeight = cardHeight;
          doubleWidth = cardWidth << 1;
          doubleY = backY;
          dstWidth = cardWidth;
          dstHeight = cardHeight;
          betX = digitX + digitWidth * 10;
          betY = digitRowY;
          betWidth = 50;
          betHeight = 12;
          statusX = 0;
          counterDigitY = backY + cardHeight;
          counterDigitWidth = 24;
          counterDigitHeight = 32;
          lblX = betX + betWidth;
          lblY = digitRowY;
          lblWidth = 60;
          lblHeight = 24;
          drawX = lblX + lblWidth;
          drawY = lblY;
          drawWidth = lblWidth;
          drawHeight = lblHeight;
          drawLblX = lblX + (lblWidth << 1);
          drawLblY = digitRowY;
          drawLblW = lblWidth;
          drawLblH = lblHeight;
          break;
        }
      case 48:
        headerHeight = 272;
        titleX = 488 + centerOffset;
        textWidth = 416;
        textHeight = 104;
        lineHeight = 104;
        textX = 220 + centerOffset;
        textY = 196;
        textLineGap = 2;
        rowY = 328;
        rowGap = 2;
        cornerX = 346 + centerOffset;
        cornerRightX = 616 + centerOffset;
        numberSpacing = 0;
        panelY = 440;
        cardRowY = 12 + panelY;
        cardGap = 12;
        betArrowGap = 8;
        drawArrowGap = 8;
        holdY = 194 + panelY;
        holdX = 94 + centerOffset;
        holdGap = 22;
        drawLabelTop = 268 + panelY;
        drawLabelLeft = 528 + centerOffset;
        cashCounterX = 166 + centerOffset;
        cashCounterY = 282 + panelY;
        betCounterX = 392 + centerOffset;
        betCounterY = 282 + panelY;
        counterDigitGap = 0;
        tableLeft = 0;
        tableTop = 0;
        tableWidth = 704;
        tableHeight = 158;
        trayX = 0;
        trayY = 0 + tableHeight;
        trayWidth = 704;
        trayHeight = 234;
        trayPad = 0;
        stackY = tableHeight + trayHeight;
        stackWidth = AbstractGameScreen.gridSize;
        stackHeight = AbstractGameScreen.gridSize;
        digitX = stackWidth;
        digitRowY = stackY;
        digitWidth = 12;
        digitHeight = 20;
        btnRow = 0;
        rankY = stackY + stackHeight;
        rankWidth = 32;
        rankHeight = 28;
        suitX = rankWidth * 13;
        suitY = rankY;
        suitWidth = 60;
        suitHeight = 68;
        backX = 0;
        backY = rankY + (rankHeight << 2);
        cardWidth = 100;
        cardHeight = 132;
        cardSrcX = cardWidth;
        cardSrcY = backY;
        cardDstWidth = cardWidth;
        cardDstHeight = cardHeight;
        doubleWidth = cardWidth << 1;
        doubleY = backY;
        dstWidth = cardWidth;
        dstHeight = cardHeight;
        betX = digitX + digitWidth * 10;
        betY = digitRowY;
        betWidth = 60;
        betHeight = digitHeight;
        statusX = 0;
        counterDigitY = backY + cardHeight;
        counterDigitWidth = 32;
        counterDigitHeight = 40;
        lblX = betX + betWidth;
        lblY = digitRowY;
        lblWidth = 88;
        lblHeight = 36;
        drawX = lblX + lblWidth;
        drawY = lblY;
        drawWidth = lblWidth;
        drawHeight = lblHeight;
        drawLblX = lblX + (lblWidth << 1);
        drawLblY = digitRowY;
        drawLblW = 88;
        drawLblH = 36;
        break;
      // Covers grid 12 and any other size. Like grid 8 it adds no centerOffset to x positions.
      default:
        headerHeight = 68;
        titleX = 122;
        textWidth = 112;
        textHeight = 24;
        lineHeight = 24;
        textX = 48;
        textY = 36;
        textLineGap = 1;
        rowY = 70;
        rowGap = 2;
        cornerX = 84;
        cornerRightX = 163;
        numberSpacing = 1;
        panelY = 106;
        cardRowY = 3 + panelY;
        cardGap = 3;
        betArrowGap = 2;
        drawArrowGap = 2;
        holdY = 49 + panelY;
        holdX = 23;
        holdGap = 5;
        drawLabelTop = 69 + panelY;
        drawLabelLeft = 133;
        cashCounterX = 37;
        cashCounterY = 73 + panelY;
        betCounterX = 99;
        betCounterY = 73 + panelY;
        counterDigitGap = 1;
        tableLeft = 0;
        tableTop = 0;
        tableWidth = 176;
        tableHeight = 39;
        trayX = 0;
        trayY = 0 + tableHeight;
        trayWidth = 176;
        trayHeight = 75;
        trayPad = 0;
        stackY = tableHeight + trayHeight;
        stackWidth = AbstractGameScreen.gridSize;
        stackHeight = AbstractGameScreen.gridSize;
        digitX = stackWidth;
        digitRowY = stackY;
        digitWidth = 3;
        digitHeight = 5;
        btnRow = 0;
        rankY = stackY + stackHeight;
        rankWidth = 8;
        rankHeight = 7;
        suitX = rankWidth * 13;
        suitY = rankY;
        suitWidth = 15;
        suitHeight = 17;
        backX = 0;
        backY = rankY + (rankHeight << 2);
        cardWidth = 25;
        cardHeight = 33;
        cardSrcX = cardWidth;
        cardSrcY = backY;
        cardDstWidth = cardWidth;
        cardDstHeight = cardHeight;
        doubleWidth = cardWidth << 1;
        doubleY = backY;
        dstWidth = cardWidth;
        dstHeight = cardHeight;
        betX = digitX + digitWidth * 10;
        betY = digitRowY;
        betWidth = 19;
        betHeight = digitHeight;
        statusX = 0;
        counterDigitY = backY + cardHeight;
        counterDigitWidth = 8;
        counterDigitHeight = 12;
        lblX = betX + betWidth;
        lblY = digitRowY;
        lblWidth = 22;
        lblHeight = 9;
        drawX = lblX + lblWidth;
        drawY = lblY;
        drawWidth = lblWidth;
        drawHeight = lblHeight;
        drawLblX = lblX + (lblWidth << 1);
        drawLblY = digitRowY;
        drawLblW = 22;
        drawLblH = 9;
        break;
    }

    // Built after the switch so that it reflects the left margin and screen size current at the
    // first call.
    layoutBounds = new int[]{AbstractGameScreen.leftMargin, 0, Config.screenWidth, Config.screenHeight};
  }

  /**
   * The base class constants are set up first, then the static layout, which reads
   * AbstractGameScreen.gridSize.
   */
  public final void initConstants() {
    super.initConstants();
    initLayout();
  }

  public PokerScreen(Config config) {
    super(config);
  }

  /**
   * Balance is kept in the static CashStore, so it is shared across screens and saved through
   * CashStore.save.
   */
  public final int getCash() {
    return CashStore.cash;
  }

  /**
   * Maps a key to a game action and dispatches on super.state; each state accepts only its own
   * keys and ignores the rest.
   */
  public final void keyPressed(int keyCode) {
    int gameAction = super.host.getGameAction(keyCode);
    if (keyCode == Canvas.KEY_STAR) {
      // * and # are turned into actions 15 and 17, so the soft keys reach the same branches as
      // those actions below.
      gameAction = 15;
    } else if (keyCode == Canvas.KEY_POUND) {
      gameAction = 17;
    }

    switch(super.state) {
      // State 2 reacts to any key by moving to state 1 and spinning the cash counter to a random
      // figure.
      case 2:
        super.state = 1;
        int target = Canvas2.randomInt(999999);
        this.cashCounter.spinTo(target);
        return;
      // Betting phase: UP and DOWN step the bet by 1, and FIRE or # confirms it.
      case 3:
        switch(gameAction) {
          case Canvas.UP:
            this.raiseBet(1);
            return;
          case Canvas.DOWN:
            this.lowerBet(1);
            return;
          case Canvas.FIRE:
          case 17:
          case Canvas.KEY_POUND:
            Config.playSound(clickSoundId, 1);
            this.placeBet();
            return;
          default:
            return;
        }
      // Hold phase: LEFT and RIGHT move the cursor, FIRE toggles a hold, # draws.
      case 5:
        switch(gameAction) {
          case Canvas.LEFT:
            // Moving left from slot 0 wraps to slot 4, and moving right from 4 wraps to 0.
            --this.cursorIndex;
            if (this.cursorIndex < 0) {
              this.cursorIndex = 4;
            }

            this.updateCursor(true);
            return;
          case Canvas.RIGHT:
            ++this.cursorIndex;
            if (this.cursorIndex > 4) {
              this.cursorIndex = 0;
            }

            this.updateCursor(true);
            return;
          case Canvas.FIRE:
            this.toggleHold(this.cursorIndex);
            Config.playSound(clickSoundId, 1);
            return;
          case 17:
          case Canvas.KEY_POUND:
            Config.playSound(dealSoundId, 1);
            this.drawReplacementCards();
            return;
          default:
            return;
        }
      // State 11 waits for any key before the cards are cleared for the next round.
      case 11:
        this.clearCards();
        return;
      // Any key removes the timed prompt sprite before its lifetime ends, so the step keyed to its
      // tag in onRemoved comes sooner.
      case 15:
        this.promptSprite.remove();
        return;
      // * loads the saved balance and # starts over at 50; both first remove menuContainer through
      // clearPrompt.
      case 17:
        switch(gameAction) {
          case 15:
          case Canvas.KEY_STAR:
            this.clearPrompt();

            // A failing load is ignored here; the prompt is already gone by then.
            try {
              this.load();
              return;
            } catch (Exception e) {
              return;
            }
          case 17:
          case Canvas.KEY_POUND:
            this.clearPrompt();
            this.startGame();
            this.startNewGame();
            return;
          default:
            return;
        }
      // * closes the quit dialog and returns to state 0; # quits through the host.
      case 18:
        switch(gameAction) {
          case 15:
          case Canvas.KEY_STAR:
            this.closeDialog();
            this.setFlag(1024, true);
            super.state = 0;
            if (super.state == 3 && CashStore.cash <= -250) {
              this.showOutOfCash();
              return;
            }

            return;
          case 17:
          case Canvas.KEY_POUND:
            super.host.quit();
            return;
          default:
            return;
        }
      // * restarts the host; # removes the menu, clears the screen and runs init again.
      case 19:
        switch(gameAction) {
          case 15:
          case Canvas.KEY_STAR:
            super.host.restartHost();
            return;
          case 17:
          case Canvas.KEY_POUND:
            this.resetGame();
            this.clear();
            this.init();
            return;
          default:
            return;
        }
      default:
        break;
    }

  }

  /**
   * Key releases are not used; held-key repeats in updateGame come from host.isKeyHeld instead.
   */
  public final void keyReleased(int keyCode) {
  }

  /**
   * Sets the container's countdown to UiContainer.paintOnce and queues the whole screen as the
   * pending clip. Most visible changes in this class end with this call.
   */
  public final void resetTransition() {
    this.container.countdown = UiContainer.paintOnce;
    this.setPendingClip(this.screenBounds);
  }

  /**
   * Hides the hold controls, then starts the discard animation for each card that is not held.
   * onTweenEvent in state 10 deals the replacements once every discarded card has landed.
   */
  private final void drawReplacementCards() {
    this.drawButtons.hide();
    this.cursorSprite.hide();
    this.drawLabelSprite.hide();

    for(int i = 0; i < 5; ++i) {
      this.holdSprites[i].hide();
    }

    boolean allHeld = true;

    for(int i = 0; i < 5; ++i) {
      if (!this.holdFlags[i]) {
        allHeld = false;
      }
    }

    // When all five cards are held there is nothing to animate, so scoring starts at once.
    if (allHeld) {
      this.evaluateHand();
      return;
    }

    this.pendingCount = 0;
    this.drawCount = 0;
    // Discards are staggered two ticks apart: with cards 1 and 3 held, slots 0, 2 and 4 start at
    // 1, 3 and 5.
    short delay = 1;
    super.state = 10;

    for(int i = 0; i < 5; ++i) {
      if (!this.holdFlags[i]) {
        this.drawCount++;
        this.pendingCount++;
        this.cardSprites[i].listener = this;
        // Event value 2 reaches onEvent and swaps the face for the flip animation. The end of that
        // animation reaches onModelChanged, which schedules the fall off the table.
        this.cardSprites[i].setTimerAndTag(delay, (byte)2);
        delay += 2;
      }
    }

  }

  /**
   * Spins the cash counter to the new balance. The sign picks the digit strip and the magnitude is
   * shown, so -12 is drawn as 12 in the negative strip. The end of the spin reaches onEvent with
   * the cash counter's tag 2, and placeBet and payWinnings rely on that to continue.
   */
  private final void updateBalanceDisplay() {
    if (CashStore.cash >= 0) {
      this.cashCounter.setModel(this.positiveDigits);
    } else {
      this.cashCounter.setModel(this.negativeDigits);
    }

    this.cashCounter.spinTo(Math.abs(CashStore.cash));
  }

  /**
   * Same as updateBalanceDisplay but jumps straight to the value, for setup and resume where no
   * later step waits on the counter.
   */
  private final void updateCashDisplay() {
    if (CashStore.cash >= 0) {
      this.cashCounter.setModel(this.positiveDigits);
    } else {
      this.cashCounter.setModel(this.negativeDigits);
    }

    this.cashCounter.snapTo(Math.abs(CashStore.cash));
  }

  /**
   * Takes the stake and moves to state 9; when the cash counter finishes spinning, onEvent
   * shuffles and deals.
   */
  private final void placeBet() {
    this.betButtons.hide();
    this.drawLabelSprite.hide();
    this.showMessage((new StringBuffer()).append(super.host.getProperty("M_POKER_YOUVE_BET")).append(" $").append(this.currentBet).append(".").toString());
    // The stake is taken and saved before any card is shown, so a hand that is left unfinished
    // keeps the loss.
    CashStore.cash -= this.currentBet;
    CashStore.save();
    super.state = 9;
    this.updateBalanceDisplay();
  }

  /**
   * Floors the bet at 1 and spins the bet counter; state 8 holds until the spin ends.
   */
  private final void lowerBet(int amount) {
    this.currentBet -= amount;
    if (this.currentBet < 1) {
      this.currentBet = 1;
    }

    super.state = 8;
    this.betCounter.spinTo(this.currentBet);
  }

  /**
   * Raises the bet while keeping cash minus bet at or above -250, then caps it at 50. With cash
   * -248, bet 1 and a step of 5, -248 - 6 < -250, so the bet becomes -248 + 250 = 2. With cash 100
   * and bet 48, a step of 5 gives 53, which is cut to 50.
   */
  private final void raiseBet(int amount) {
    if (CashStore.cash - (this.currentBet + amount) >= -250) {
      this.currentBet += amount;
    } else {
      this.currentBet = CashStore.cash - -250;
    }

    if (this.currentBet > 50) {
      this.currentBet = 50;
    }

    // Leaving state 3 stops updateGame from repeating the step until the bet counter's
    // spin-complete event puts state 3 back.
    super.state = 8;
    this.betCounter.spinTo(this.currentBet);
  }

  /**
   * Creates an invisible timed sprite whose tag in timers[2] picks the next step in onRemoved. It
   * is added to the screen only for a non-zero delay, and state 15 lets a key end it early.
   */
  private void showPrompt(int delay, int tag) {
    this.promptSprite = new Sprite3();
    this.promptSprite.timers[2] = (short)tag;
    if (delay != 0) {
      this.promptSprite.setLifetime((short)delay);
      this.addChild(this.promptSprite);
    }

    this.promptSprite.listener = this;
    super.state = 15;
  }

  /**
   * Builds the per-game resources in order: clip rectangles, font, images cut from the sheet, then
   * sprites, deck and empty hand. Exceptions while loading images are printed, and the method then
   * carries on with buildSprites.
   */
  private final void startGame() {
    this.screenBounds = new int[]{0, 0, Canvas2.width, Canvas2.height};
    // The table area runs from panelY down to the bottom of the screen.
    this.tableBounds = new int[]{0, panelY, layoutBounds[2], Config.screenHeight - panelY};
    Config.playSound(stripperSoundId, 0);

    try {
      this.bigFont = new FontLoader("/TeachersPetBold8px.gfnt");
      this.messageStyle = new TextStyle(-1, textLineGap, 34, textWidth);
    } catch (IOException e) {
      this.bigFont = null;
      e.printStackTrace();
    }

    try {
      this.topBannerImage = new Sprite(Canvas2.createImage("bg_top.png"));
      this.bottomBannerImage = new Sprite(Canvas2.createImage((new StringBuffer()).append("bg_bot").append(super.host.backgroundVariant).append(
              ".png").toString()));
      // The five face bitmaps are static and created once, then reused by every later game;
      // Card.render draws each dealt card into the bitmap of its slot.
      if (cardBitmaps == null) {
        cardBitmaps = new Image[5];

        for(int i = 0; i < 5; ++i) {
          cardBitmaps[i] = Canvas2.createImage(cardWidth, cardHeight, 0);
        }
      }

      this.cardFaceImages = new Sprite[5];

      for(int i = 0; i < 5; ++i) {
        this.cardFaceImages[i] = new Sprite(cardBitmaps[i]);
      }

      this.panelImage = new Sprite();
      this.loadTableImage();
      new Sprite(this.tableImage, 0, stackY, stackWidth, stackHeight, 1);
      if (AbstractGameScreen.gridSize == 8) {
        this.suitSymbols = new Sprite(this.tableImage, suitX, suitY,
                suitWidth, suitHeight, 4, 15, 2);
      } else {
        this.suitSymbols = new Sprite(this.tableImage, suitX, suitY,
                suitWidth, suitHeight, 4);
      }

      this.rankSymbols = new Sprite(this.tableImage, 0, rankY, rankWidth, rankHeight, 52, 15, 13);
      this.digitImage = new Sprite(this.tableImage, digitX, digitRowY, digitWidth, digitHeight, 10);
      this.blankCardImage = new Sprite(this.tableImage, 0, backY, cardWidth, cardHeight, 1);
      this.cardBackImage = new Sprite(this.tableImage, cardSrcX, cardSrcY, cardDstWidth, cardDstHeight, 1);
      this.flipFrames = new Sprite(this.tableImage, doubleWidth, doubleY, dstWidth, dstHeight, 4);
      new Sprite(this.tableImage, betX, betY, betWidth, betHeight, 2, 16, 127);
      this.headerImage = new Sprite(this.tableImage, 0, 0, tableWidth, tableHeight, 1);
      this.footerImage = new Sprite(this.tableImage, 0, trayY, trayWidth, trayHeight, 1);
      this.positiveDigits = new Sprite(this.tableImage, 0, counterDigitY, counterDigitWidth, counterDigitHeight, 10);
      // The negative-digit strip begins right after the ten positive digits on the same sheet row.
      this.negativeDigits = new Sprite(this.tableImage, 0 + counterDigitWidth * 10, counterDigitY, counterDigitWidth, counterDigitHeight, 10);
      this.cursorImage = new Sprite(this.tableImage, lblX, lblY, lblWidth, lblHeight, 1);
      this.drawFrameImage = new Sprite(this.tableImage, lblX, lblY, lblWidth, lblHeight, 2);
      this.drawFrameImage.setDuration(animStep);
      this.holdSpriteImage = new Sprite(this.tableImage, drawX, drawY, drawWidth, drawHeight, 1);
      this.drawLabelImage = new Sprite(this.tableImage, drawLblX, drawLblY, drawLblW, drawLblH, 1);
      this.iconBetUp = super.host.arrowSprites[0];
      this.iconBetDown = super.host.arrowSprites[2];
      this.iconDrawLeft = super.host.arrowSprites[1];
      this.iconDrawRight = super.host.arrowSprites[3];
    } catch (Exception e) {
      e.printStackTrace();
    }

    // buildSprites wraps the images loaded above, so it has to run after them.
    this.buildSprites();
    this.deck = Card.newDeck();
    this.handCards = new Card[5];
    this.setClipBounds(this.tableBounds);
    this.resetTransition();
  }

  /**
   * Creates every sprite once per game and sets its z-order, position and visibility. Tag and id
   * values given here are what the callbacks and onPointerEvent dispatch on.
   */
  private final void buildSprites() {
    this.container = new UiContainer();
    this.container.countdown = UiContainer.paintOnce;

    this.topBanner = new Sprite3(this.width / 2, 0, this.topBannerImage);
    this.topBanner.setY(0);
    this.topBanner.zOrder = 50;
    this.addChild(this.topBanner);

    this.bottomBanner = new Sprite3(this.width / 2, 0, this.bottomBannerImage);
    this.bottomBanner.setY(this.topBanner.getBottom());
    this.bottomBanner.zOrder = 50;
    this.addChild(this.bottomBanner);

    this.headerSprite = new Sprite3(this.headerImage);
    this.headerSprite.setY(this.bottomBanner.getBottom());
    this.headerSprite.position[0] = this.width / 2;
    this.headerSprite.zOrder = 30;
    this.addChild(this.headerSprite);

    // five cards centred in a row
    this.cardSprites = new Sprite3[5];
    // Centre x of the first card in a centred row of five. In the default layout, 176 / 2 - (125 +
    // 12) / 2 + 12 = 88 - 68 + 12 = 32, and the slots follow at 60, 88, 116 and 144.
    int startX = this.width / 2 - (cardWidth * 5 + (cardGap << 2)) / 2 +
            cardWidth / 2;

    for(int i = 0; i < 5; ++i) {
      this.cardSprites[i] = new Sprite3(this.cardFaceImages[i]);
      this.cardSprites[i].zOrder = 40;
      // Tag 3 marks card sprites; onEvent, onModelChanged and onTweenEvent handle them by that
      // tag.
      this.cardSprites[i].timers[2] = 3;
      this.cardSprites[i].hide();
      this.cardSprites[i].position[0] = startX;
      this.cardXPositions[i] = startX;
      this.addChild(this.cardSprites[i]);
      startX += cardWidth + cardGap;
    }

    this.holdSprites = new Sprite3[5];
    for(int i = 0; i < 5; ++i) {
      this.holdSprites[i] = new Sprite3(this.holdSpriteImage);
      // Hold labels are spaced lblWidth + holdGap apart; the default layout puts them at 23, 50,
      // 77, 104 and 131.
      this.holdSprites[i].setX(holdX + i * (lblWidth + holdGap));
      this.holdSprites[i].setY(holdY);
      this.holdSprites[i].hide();
      this.addChild(this.holdSprites[i]);
    }

    this.cursorSprite = new Sprite3(this.cursorImage);
    // The cursor starts over the first hold label; updateCursor later changes only its x.
    this.cursorSprite.position[0] = this.holdSprites[0].position[0];
    this.cursorSprite.position[1] = this.holdSprites[0].position[1];
    this.cursorSprite.hide();
    this.addChild(this.cursorSprite);

    this.drawLabelSprite = new Sprite3(this.drawLabelImage);
    this.drawLabelSprite.setY(drawLabelTop);
    this.drawLabelSprite.setX(drawLabelLeft);
    this.drawLabelSprite.listener = this;
    // Id 22 makes taps on the draw label act like the draw touch area (id 19) in onPointerEvent.
    this.drawLabelSprite.setId((short)22);
    this.addChild(this.drawLabelSprite);
    this.drawLabelSprite.hide();

    this.panelSprite = new Sprite3(this.panelImage);
    this.panelSprite.setRight(this.width);
    // The panel is anchored to the right edge with its bottom at headerHeight, inside the
    // container that resetTransition repaints.
    this.panelSprite.setBottom(headerHeight);
    this.panelSprite.zOrder = 60;
    this.container.addChild(this.panelSprite);

    // payout table: two columns of five values
    int payoutRowY = rowY;

    for(int i = 0; i < 10; ++i) {
      NumberDisplay payoutDisplay;
      (payoutDisplay = new NumberDisplay(0, 0, 5, this.digitImage)).setSpacing(numberSpacing);
      payoutDisplay.hideLeadingZeros = 1;
      payoutDisplay.bounds = null;
      payoutDisplay.setAlignment(1);
      payoutDisplay.setY(payoutRowY);
      // The index is a placeholder value until scalePayouts writes the real payouts.
      payoutDisplay.setValue(i);
      if (i < 5) {
        payoutDisplay.setRight(cornerX);
      } else {
        payoutDisplay.setRight(cornerRightX);
      }
      this.container.addChild(payoutDisplay);
      this.payoutDisplays[i] = payoutDisplay;
      // After the fifth entry the y resets so that the second column starts level with the first;
      // the default layout gives rows 70, 77, 84, 91 and 98 in each column.
      if (i == 4) {
        payoutRowY = rowY;
      } else {
        payoutRowY += digitHeight + rowGap;
      }
    }

    this.footerSprite = new Sprite3(this.footerImage);
    this.footerSprite.setY(this.headerSprite.getBottom());
    this.footerSprite.position[0] = this.width / 2;
    this.footerSprite.zOrder = 50;
    this.addChild(this.footerSprite);

    // Five reel digits for the balance and two for the bet, which raiseBet keeps at 50 or less.
    this.cashCounter = new ReelView(5, counterDigitHeight, this.positiveDigits, counterDigitGap);
    this.cashCounter.setSpeedRange(AbstractGameScreen.gridSize / 8,
            AbstractGameScreen.gridSize / 2, AbstractGameScreen.gridSize / 8);
    this.cashCounter.position[0] = cashCounterX;
    this.cashCounter.position[1] = cashCounterY;
    this.cashCounter.setId((short)2);
    this.cashCounter.listener = this;
    this.addChild(this.cashCounter);

    this.betCounter = new ReelView(2, counterDigitHeight, this.positiveDigits, counterDigitGap);
    this.betCounter.setSpeedRange(AbstractGameScreen.gridSize / 8,
            AbstractGameScreen.gridSize / 2, AbstractGameScreen.gridSize / 8);
    this.betCounter.position[0] = betCounterX;
    this.betCounter.position[1] = betCounterY;
    this.betCounter.setId((short)1);
    this.betCounter.listener = this;
    this.addChild(this.betCounter);

    this.betButtons = new UiContainer();
    Sprite3 betUpArrow;
    (betUpArrow = new Sprite3(this.iconBetUp)).setBottom(this.betCounter.getTop() - betArrowGap);
    // Both bet arrows share an x offset of one counter digit width from the bet counter's
    // position.
    betUpArrow.position[0] = this.betCounter.position[0] + counterDigitWidth;
    this.betButtons.addChild(betUpArrow);
    Sprite3 betDownArrow;
    (betDownArrow = new Sprite3(this.iconBetDown)).setY(this.betCounter.getTop() + betArrowGap + counterDigitHeight);
    // The down arrow is pulled back up if it would fall below the canvas.
    if (betDownArrow.getBottom() > Canvas2.height) {
      betDownArrow.setBottom(Canvas2.height);
    }
    betDownArrow.position[0] = this.betCounter.position[0] + counterDigitWidth;
    this.betButtons.addChild(betDownArrow);
    this.addChild(this.betButtons);
    this.betButtons.hide();

    // fixed positions for two specific screen sizes
    if (this.width == 240 && this.height == 287) {
      this.betButtons.position[0] += 22;
      betUpArrow.setBottom(280);
      betDownArrow.setY(278);
    } else if (this.width == 176 && this.height == 195) {
      this.betButtons.position[0] += 14;
      betUpArrow.setBottom(186);
      betDownArrow.setY(184);
    }

    this.drawButtons = new UiContainer();
    Sprite3 drawLeftArrow;
    (drawLeftArrow = new Sprite3(this.iconDrawLeft)).setRight(this.cardSprites[0].getLeft() - drawArrowGap);
    // The draw arrows sit level with the card row's vertical centre, just outside the first and
    // last card.
    drawLeftArrow.position[1] = cardRowY + cardHeight / 2;
    this.drawButtons.addChild(drawLeftArrow);
    Sprite3 drawRightArrow;
    (drawRightArrow = new Sprite3(this.iconDrawRight)).setX(this.cardSprites[4].getRight() + drawArrowGap);
    drawRightArrow.position[1] = cardRowY + cardHeight / 2;
    this.drawButtons.addChild(drawRightArrow);
    this.addChild(this.drawButtons);
    this.drawButtons.hide();

    this.promptIcon = new Sprite3(super.host.arrowSprites[3]);
    this.addChild(this.promptIcon);
    this.promptIcon.hide();

    // Text box for showMessage, drawn with bigFont and messageStyle and sized textWidth by
    // lineHeight; it sits in the container so that resetTransition repaints it.
    this.messageBox = new TextLabel(this.bigFont, this.messageStyle, " ",
            AbstractGameScreen.gridSize == 8 ? new int[]{1, 2, 1, 1} : new int[]{2, 2, 2, 2},
            new Sprite(), 1, 0 - (this.width - titleX));
    this.messageBox.setSize(textWidth, lineHeight);
    this.messageBox.setBorderColor(Canvas2.textColor);
    this.messageSprite = new Sprite3(new Sprite(this.messageBox));
    this.container.addChild(this.messageSprite);

    this.addChild(this.container);

    // touch areas for the five hold buttons
    this.touchAreas = new UiContainer();
    // Each hold touch area takes the label's rectangle and extends it by half a grid cell above
    // and below, adding gridSize to the height. Ids 14 to 18 map back to slots 0 to 4 in
    // onPointerEvent.
    for(byte index = 0; index < 5; ++index) {
      int[] bounds = this.holdSprites[index].getBounds();
      Sprite2 area = new Sprite2(bounds[0], bounds[1] -
              AbstractGameScreen.gridSize / 2, bounds[2], bounds[3] +
              AbstractGameScreen.gridSize);
      Sprite3 node;
      (node = new Sprite3(new Sprite(area))).listener = this;
      node.setId((short)(index + 14));
      this.touchAreas.addChild(node);
    }

    int[] bounds = this.drawLabelSprite.getBounds();
    Sprite2 area = new Sprite2(bounds[0], bounds[1] -
            AbstractGameScreen.gridSize / 2, bounds[2], bounds[3] +
            AbstractGameScreen.gridSize);
    Sprite3 node;
    (node = new Sprite3(new Sprite(area))).listener = this;
    node.setId((short)19);
    this.touchAreas.addChild(node);

    int[] upBounds = betUpArrow.getBounds();
    // The bet-up area is one grid cell wider on each side and one cell taller upward, so it is
    // easier to hit than the arrow.
    Sprite2 upArea = new Sprite2(upBounds[0] - AbstractGameScreen.gridSize,
            upBounds[1] - AbstractGameScreen.gridSize, upBounds[2] +
            (AbstractGameScreen.gridSize << 1), upBounds[3] +
            AbstractGameScreen.gridSize);
    Sprite3 upNode;
    (upNode = new Sprite3(new Sprite(upArea))).listener = this;
    upNode.setId((short)20);
    this.touchAreas.addChild(upNode);

    int[] downBounds = betDownArrow.getBounds();
    // The bet-down area is widened the same way but extends downward instead.
    Sprite2 downArea = new Sprite2(downBounds[0] - AbstractGameScreen.gridSize,
            downBounds[1], downBounds[2] + (AbstractGameScreen.gridSize << 1),
            downBounds[3] + AbstractGameScreen.gridSize);
    Sprite3 downNode;
    (downNode = new Sprite3(new Sprite(downArea))).listener = this;
    downNode.setId((short)21);
    this.touchAreas.addChild(downNode);

    this.addChild(this.touchAreas);
    // The touch areas are added to the screen but start hidden.
    this.touchAreas.hide();
  }

  /**
   * Expects menuContainer to be set.
   */
  private final void clearPrompt() {
    this.menuContainer.remove();
    this.menuContainer = null;
  }

  /**
   * Drops the menu and forces a full repaint, including the HUD layer when the layout has changed.
   */
  private final void resetGame() {
    this.menuContainer.remove();
    this.menuContainer = null;
    this.resetTransition();
    this.setPendingClip(this.screenBounds);
    if (AbstractGameScreen.layoutChanged) {
      AbstractGameScreen.hudLayer.countdown = UiContainer.paintOnce;
    }

  }

  /**
   * Opens the betting phase (state 3) and lowers a bet carried over from the last round if it
   * would take cash below -250.
   */
  private final void promptForBet() {
    ++this.roundCount;
    this.showMessage(super.host.getProperty("M_POKER_SELECT_BET"));
    this.betButtons.setBlinkPeriod(animStep);
    this.drawLabelSprite.setBlinkPeriod(animStep);
    super.state = 3;
    if (CashStore.cash - this.currentBet < -250) {
      this.currentBet = CashStore.cash - -250;
      this.betCounter.snapTo(this.currentBet);
    }

  }

  /**
   * A held slot makes the cursor, draw arrows and draw label blink; an unheld slot shows the
   * cursor steadily. In both cases the cursor moves onto that slot's hold label.
   */
  private final void updateCursor(boolean animate) {
    if (this.holdFlags[this.cursorIndex]) {
      this.cursorSprite.setBlinkPeriod(animStep);
      this.cursorSprite.setFlag(1, animate);
      this.drawButtons.setBlinkPeriod(animStep);
      this.drawLabelSprite.setBlinkPeriod(animStep);
    } else {
      this.cursorSprite.show();
    }

    this.cursorSprite.position[0] = this.holdSprites[this.cursorIndex].position[0];
  }

  /**
   * Flips the hold mark and the label's visibility together, so holdFlags and holdSprites stay in
   * step.
   */
  private final void toggleHold(int index) {
    if (this.holdFlags[index]) {
      this.holdFlags[index] = false;
      this.holdSprites[index].hide();
    } else {
      this.holdFlags[index] = true;
      this.holdSprites[index].show();
    }

    this.updateCursor(false);
  }

  /**
   * Scores the hand, sets the result text and picks the payout path by score. Flushes are paid in
   * place. Other wins first discard the non-scoring cards and gather the scoring ones. Losses skip
   * payment.
   */
  private final void evaluateHand() {
    this.handScore = Card.stripRank(Card.scoreHand(this.handCards));
    // The multiplier is handScore >> 4: a bet of 3 on two pair (48) pays 3 * 3 = 9, and a flush
    // (160) pays ten times the bet.
    int payout = this.currentBet * (this.handScore >> 4);
    super.state = 12;
    switch(this.handScore) {
      case 16:
        this.statusText = super.host.getProperty("M_POKER_PAIR");
        break;
      case 32:
        this.statusText = super.host.getProperty("M_POKER_JACKS_OR_BETTER");
        break;
      case 48:
        this.statusText = super.host.getProperty("M_POKER_TWO_PAIR");
        break;
      case 64:
        this.statusText = super.host.getProperty("M_POKER_THREE_OF_A_KIND");
        break;
      case 80:
        this.statusText = super.host.getProperty("M_POKER_STRAIGHT");
        break;
      case 160:
        this.statusText = super.host.getProperty("M_POKER_FLUSH");
        break;
      case 320:
        this.statusText = super.host.getProperty("M_POKER_FULL_HOUSE");
        break;
      case 800:
        this.statusText = super.host.getProperty("M_POKER_FOUR_OF_A_KIND");
        break;
      case 1600:
        this.statusText = super.host.getProperty("M_POKER_STRAIGHT_FLUSH");
        break;
      case 3200:
        this.statusText = super.host.getProperty("M_POKER_ROYAL_FLUSH");
        break;
      default:
        this.statusText = super.host.getProperty("M_POKER_BAD_LUCK");
    }

    // Any non-zero score gets the win amount appended to its text and plays the win sound.
    if (this.handScore != 0) {
      this.statusText = (new StringBuffer()).append(this.statusText).append(" ").append(super.host.getProperty("M_POKER_YOU_WON")).append(" $").append(payout).append(".").toString();
      Config.playSound(winSoundId, 1);
    }

    this.showMessage(this.statusText);
    if (this.handScore == 0) {
      Config.playSound(loseSoundId, 1);
      // After a loss that would leave the next default bet below the floor, the bet is lowered and
      // spun. State 16 makes the bet counter's spin-complete event call scheduleNextRound.
      if (CashStore.cash - this.currentBet < -250) {
        this.currentBet = CashStore.cash - -250;
        this.betCounter.spinTo(this.currentBet);
        super.state = 16;
      } else {
        this.scheduleNextRound();
      }
    } else if (this.handScore == 160) {
      this.payWinnings();
    } else {
      // Cards that do not score flip and fall, starting at tick 24 and 4 ticks apart; onTweenEvent
      // in state 12 calls payoutCards when the last one lands.
      this.pendingCount = 0;
      short startTime = 24;
      boolean noneToDiscard = true;

      for(int i = 0; i < 5; ++i) {
        if (!this.handCards[i].isWinning()) {
          this.pendingCount++;
          this.handCards[i].sprite.setTimerAndTag(startTime, (byte)2);
          this.handCards[i].sprite.listener = this;
          startTime += 4;
          noneToDiscard = false;
        }
      }

      // With nothing to discard, gathering starts straight away.
      if (noneToDiscard) {
        this.payoutCards();
      }
    }

  }

  /**
   * Slides the scoring cards into a centred row (state 13), then pays once the last slide ends, or
   * at once if none had to move.
   */
  private final void payoutCards() {
    this.pendingCount = 0;
    super.state = 13;
    Vector vec = new Vector();

    // Flushes and losses go to state 11 and are not gathered.
    if (this.handScore == 160 || this.handScore == 0) {
      super.state = 11;
      return;
    }

    for(int i = 0; i < 5; ++i) {
      if (this.handCards[i].isWinning()) {
        vec.addElement(this.handCards[i]);
      }
    }

    // slide the scoring cards together into a centred row
    int x = this.width / 2 - (cardWidth * vec.size() + cardGap * (vec.size() - 1)) / 2 + cardWidth / 2;
    Enumeration enumeration = vec.elements();

    while(enumeration.hasMoreElements()) {
      Card card = (Card)enumeration.nextElement();
      Sprite3 sprite = card.sprite;

      // Only cards that actually move get a tween and count toward pendingCount. A rightward slide
      // puts x in bound slot 0 with a positive step under key 3; a leftward slide puts x in slot 1
      // with a negative step.
      if (sprite.position[0] != x) {
        Tween clip = new BoundedSprite(sprite, 15);
        clip.setValue(4, 9);
        clip.setValue(10220222, 0);
        if (x > sprite.position[0]) {
          clip.setValue(3, AbstractGameScreen.gridSize / 2);
          clip.setValue(0, x);
        } else {
          clip.setValue(3, 0 - AbstractGameScreen.gridSize / 2);
          clip.setValue(1, x);
        }
        sprite.listener = this;
        this.pendingCount++;
        sprite.setTweenX(clip);
      }
      x += cardWidth + cardGap;
    }

    if (this.pendingCount == 0) {
      this.payWinnings();
    }
  }

  /**
   * Credits the same bet times (handScore >> 4) computed in evaluateHand and saves it. State 7
   * makes the end of the cash spin call scheduleNextRound.
   */
  private final void payWinnings() {
    int payout = this.currentBet * (this.handScore >> 4);
    CashStore.cash += payout;
    CashStore.save();
    super.state = 7;
    this.updateBalanceDisplay();
  }

  /**
   * Drops all five card sprites off the table two ticks apart (event value 1). onTweenEvent in
   * state 14 opens the next betting phase when the last one lands.
   */
  private final void clearCards() {
    this.pendingCount = 0;
    short delay = 1;
    super.state = 14;

    for(int i = 0; i < this.cardSprites.length; ++i) {
      this.pendingCount++;
      this.cardSprites[i].setTimerAndTag(delay, (byte)1);
      this.cardSprites[i].listener = this;
      delay += 2;
    }

  }

  /**
   * Picks how long the result stays up before the tag-4 prompt clears the table. After a flush,
   * straight flush or full house it is 72 ticks. Otherwise it is 12 after a payout (state 7), 24
   * after a reduced-bet spin (state 16) and 72 in any other state.
   */
  private final void scheduleNextRound() {
    if (this.handScore != 160 && this.handScore != 1600 && this.handScore != 320) {
      if (super.state == 7) {
        this.showPrompt(12, 4);
      } else if (super.state == 16) {
        this.showPrompt(24, 4);
      } else {
        this.showPrompt(72, 4);
      }
    } else {
      this.showPrompt(72, 4);
    }

  }

  /**
   * Tags 5, 6 and 7 chain through onRemoved: game-over text, then goodbye text, then the host
   * quits.
   */
  private final void showOutOfCash() {
    super.host.onGameOver();
    this.showMessage(super.host.getProperty("M_POKER_OUT_OF_CASH"));
    this.showPrompt(72, 5);
  }

  /**
   * Returns the front card and moves it to the back. Successive calls deal the deck in order, and
   * the vector always keeps the same cards.
   */
  private final Card rotateDeck() {
    Card card = (Card)this.deck.elementAt(0);
    this.deck.removeElementAt(0);
    this.deck.addElement(card);
    return card;
  }

  /**
   * In state 3 a held UP or DOWN, from keys or touch, steps the bet by 5. The case then falls
   * through, so every state returns true.
   */
  public final boolean updateGame() {
    switch(super.state) {
      case 3:
        if (super.host.isKeyHeld(Canvas.UP) || this.betRaiseHeld) {
          this.raiseBet(5);
        } else if (super.host.isKeyHeld(Canvas.DOWN) || this.betLowerHeld) {
          this.lowerBet(5);
        }
      default:
        return true;
    }
  }

  /**
   * Payout figures are the base multipliers times the bet: a bet of 3 shows 600, 300, 150, 60, 30
   * in the left column and 15, 12, 9, 6, 3 in the right.
   */
  private final void scalePayouts(int multiplier) {
    int[] values = new int[]{200, 100, 50, 20, 10, 5, 4, 3, 2, 1};
    for(int i = 0; i < 10; ++i) {
      this.payoutDisplays[i].setValue(values[i] * multiplier);
    }
    this.resetTransition();
  }

  /**
   * Shows text in the message box, splitting it into pages when it is too tall for one line
   * height. Pages after the first are rotated by the scroll timer through onEvent.
   */
  private void showMessage(String text) {
    System.gc();
    this.messageBox.setText("");
    this.messageSprite.model.invalidate();
    this.messageSprite.setY(textY);
    this.messageSprite.setX(textX);
    this.messageLines = new String[1];
    this.messageIndex = 0;
    this.messageLines[0] = text;
    this.promptIcon.hide();
    int lineCount = 1;

    // split into more and more pages until the first one fits
    while(lineCount < FontLoader.splitWords(text).size() && this.bigFont.stringHeight(this.messageLines[0], this.messageStyle) > lineHeight) {
      lineCount++;
      Vector words = FontLoader.splitWords(text);
      int size = words.size();
      this.messageLines = new String[lineCount];
      int word = 0;

      for(int line = 0; line < lineCount; ++line) {
        StringBuffer buffer = new StringBuffer();

        // Each page ends at ceil((line + 1) * size / lineCount) words: for 7 words over 2 pages,
        // page 0 takes words 0 to 3 and page 1 takes words 4 to 6.
        for(; word < ((line + 1) * size + lineCount - 1) / lineCount; ++word) {
          buffer.append((new StringBuffer()).append(words.elementAt(word)).append(" ").toString());
        }

        // Every page except the last loses its trailing space and gets "..." appended.
        if (line < lineCount - 1) {
          buffer.setLength(buffer.length() - 1);
          buffer.append("...");
        }

        this.messageLines[line] = buffer.toString();
      }

      this.promptIcon.setBlinkPeriod(Config.animStep);
    }

    this.messageBox.setText(this.messageLines[0]);
    this.messageSprite.model.invalidate();
    this.messageSprite.setY(textY);
    this.messageSprite.setX(textX);
    // The blinking arrow sits right of the text at mid height, pulled back inside the screen if it
    // would pass the right edge.
    this.promptIcon.position[0] = this.messageSprite.getRight();
    this.promptIcon.position[1] = textY + textHeight / 2;
    if (this.promptIcon.getRight() > this.width) {
      this.promptIcon.setRight(this.width);
    }

    this.resetTransition();
    // An earlier scroll timer is removed, so a new message never keeps paging through old lines.
    if (this.scrollTimer != null) {
      this.scrollTimer.remove();
    }

    // The timer's event value 3 reaches the default branch of onEvent, which shows the next page
    // and rearms the timer.
    if (this.messageLines.length > 1) {
      this.scrollTimer = new Sprite3();
      this.addChild(this.scrollTimer);
      this.scrollTimer.listener = this;
      this.scrollTimer.setTimerAndTag(48, (byte)3);
    }

  }

  /**
   * Resumes from the stored balance; if load throws, a fresh game with 50 is started instead.
   */
  public final void init() {
    try {
      this.load();
    } catch (Exception e) {
      this.startGame();
      this.startNewGame();
    }

  }

  /**
   * A new game resets the balance to 50 and saves it before asking for the first bet.
   */
  private final void startNewGame() {
    this.currentBet = 1;
    CashStore.cash = 50;
    CashStore.save();
    this.updateCashDisplay();
    this.betCounter.snapTo(this.currentBet);
    this.scalePayouts(1);
    this.promptForBet();
  }

  /**
   * Keeps the stored balance unless it is at or below -250, in which case it starts again at 50.
   * The bet always restarts at 1.
   */
  public final void load() {
    this.startGame();
    if (CashStore.cash <= -250) {
      CashStore.cash = 50;
      CashStore.save();
    }

    this.currentBet = 1;
    this.updateCashDisplay();
    this.betCounter.snapTo(this.currentBet);
    this.scalePayouts(1);
    this.promptForBet();
  }

  /**
   * Drops the sheet reference and clears the face sprites; startGame has to run again before
   * drawing.
   */
  public final void unload() {
    this.tableImage = null;

    for(int i = 0; i < this.cardFaceImages.length; ++i) {
      this.cardFaceImages[i].clear();
    }

  }

  /**
   * Returns false in states 18 and 19 and true in every other state.
   */
  public final boolean isPaused() {
    switch(super.state) {
      case 18:
      case 19:
        return false;
      default:
        return true;
    }
  }

  /**
   * Also removes the shared HUD layer when one exists.
   */
  public final void remove() {
    super.remove();
    if (AbstractGameScreen.hudLayer != null) {
      AbstractGameScreen.hudLayer.remove();
    }

  }

  /**
   * With true, the quit dialog is closed if open, the bet and draw hints are hidden, the music
   * stops and the whole screen becomes the clip. With false, the table clip, the music and the
   * cash display come back, and the hint matching the current state blinks again.
   */
  public final void setActive(boolean active) {
    if (active) {
      if (super.state == 18) {
        this.closeDialog();
        this.setFlag(1024, true);
        super.state = 0;
        if (super.state == 3 && CashStore.cash <= -250) {
          this.showOutOfCash();
          return;
        }
      }

      this.betButtons.hide();
      this.drawButtons.hide();
      Canvas2.soundPlayer.stop(stripperSoundId);
      if (AbstractGameScreen.hudLayer != null) {
        AbstractGameScreen.hudLayer.countdown = 804001;
      }

      this.setClipBounds(this.screenBounds);
    } else {
      this.setClipBounds(this.tableBounds);
      if (AbstractGameScreen.hudLayer != null) {
        AbstractGameScreen.hudLayer.countdown = UiContainer.paintOnce;
      }

      this.resetTransition();
      Config.playSound(stripperSoundId, 0);
      this.updateCashDisplay();
      switch(super.state) {
        case 3:
          // On return to betting, the bet is lowered to fit the -250 floor; with no room left at
          // all, the game-over chain starts.
          if (CashStore.cash - this.currentBet < -250) {
            this.currentBet = CashStore.cash - -250;
            this.betCounter.snapTo(this.currentBet);
          }

          this.betButtons.setBlinkPeriod(animStep);
          if (CashStore.cash <= -250) {
            this.showOutOfCash();
            return;
          }
          break;
        case 5:
          this.drawButtons.setBlinkPeriod(animStep);
          break;
        case 18:
          this.setPendingClip(this.screenBounds);
          this.setFlag(1024, false);
      }
    }

  }

  public final void refresh() {
    Config.playSound(stripperSoundId, 0);
  }

  /**
   * Always shows the quit dialog and returns false.
   */
  public final boolean onBackKey() {
    this.showQuitDialog();
    return false;
  }

  /**
   * Loads the music handle that startGame, refresh and setActive play or stop.
   */
  public final void layout() {
    stripperSoundId = super.host.loadSound("stripper");
  }

  /**
   * Callback for counter spins, timed card events and the scroll timer. It dispatches on the
   * sprite's tag in timers[2] first, then on the event value.
   */
  public final void onEvent(Sprite3 sprite, int value) {
    switch(sprite.timers[2]) {
      case 1:
        switch(value) {
          // Bet counter (id 1) finished spinning: the payout table follows the new bet and betting
          // resumes, except after a reduced-bet loss (state 16), when the next round is scheduled
          // instead.
          case ReelView.event_spinComplete:
            this.scalePayouts(this.currentBet);
            if (super.state == 16) {
              this.scheduleNextRound();
              return;
            }

            super.state = 3;
            return;
          default:
            return;
        }
      // Cash counter (id 2) finished spinning: after a payout the next round is scheduled; after
      // placing a bet the deck is shuffled and five cards are dealt.
      case 2:
        switch(value) {
          case ReelView.event_spinComplete:
            switch(super.state) {
              case 7:
                this.scheduleNextRound();
                return;
              case 9:
                this.showMessage(super.host.getProperty("M_POKER_GOOD_LUCK"));
                super.state = 4;
                int dropY = PokerScreen.panelY;
                this.pendingCount = 0;
                int size = this.deck.size();

                // shuffle the deck
                for(int i = 0; i < size; ++i) {
                  // Each of size passes removes a random card and reinserts it at a random index;
                  // the insert index may equal the shortened size, which appends.
                  int from = Canvas2.randomInt(size);
                  Object card = this.deck.elementAt(from);
                  this.deck.removeElementAt(from);
                  int to = Canvas2.randomInt(size);
                  this.deck.insertElementAt(card, to);
                }

                // The hand is taken from the front of the freshly shuffled deck.
                for(int i = 0; i < 5; ++i) {
                  this.handCards[i] = this.rotateDeck();
                }

                for(int i = 0; i < 5; ++i) {
                  Card card;
                  (card = this.handCards[i]).reset();
                  card.render(cardStyle, cardBitmaps[i], this.blankCardImage, this.rankSymbols, this.suitSymbols, 13);
                  Sprite3 cardSprite;
                  (cardSprite = this.cardSprites[i]).position[0] = this.cardXPositions[i];
                  card.sprite = cardSprite;
                  cardSprite.setModel(this.cardFaceImages[i]);
                  cardSprite.show();
                  // Each card starts gridSize * 2 pixels higher than the one before and falls to
                  // the row's centre line, so later cards land later; at grid 24 the bottoms start
                  // at panelY, panelY - 48, panelY - 96 and so on.
                  cardSprite.setBottom(dropY);
                  Tween drop;
                  (drop = new BoundedSprite(cardSprite, 16)).setValue(3, AbstractGameScreen.gridSize / 2);
                  drop.setValue(4, 9);
                  drop.setValue(10220222, 0);
                  drop.setValue(0, cardRowY + cardHeight / 2);
                  cardSprite.setTweenY(drop);
                  cardSprite.listener = this;
                  this.pendingCount++;
                  dropY -= AbstractGameScreen.gridSize << 1;
                }

                return;
              default:
                return;
            }
          default:
            return;
        }
      // Card sprite timer events: value 1 makes the card fall out of view, and value 2 starts the
      // flip to the back.
      case 3:
        switch(value) {
          case 1:
            Tween clip = new BoundedSprite(sprite, 16);
            clip.setValue(3, AbstractGameScreen.gridSize / 2);
            clip.setValue(4, 9);
            clip.setValue(10220222, 0);
            // Fall target: panelY + tableHeight + cardHeight.
            clip.setValue(0, PokerScreen.panelY + tableHeight + cardHeight);
            sprite.setTweenY(clip);
            return;
          case 2:
            Sprite flipAnimation;
            // A copy of the flip frames plays once and then switches to the card back; that switch
            // reaches onModelChanged.
            flipAnimation = this.flipFrames.copy();
            flipAnimation.setNext(this.cardBackImage);
            flipAnimation.setPlayMode(1);
            sprite.listener = null;
            sprite.setModel(flipAnimation);
            sprite.listener = this;
            return;
          default:
            return;
        }
      default:
        switch(value) {
          case 3:
            // show the next page of a long message
            ++this.messageIndex;
            if (this.messageIndex >= this.messageLines.length) {
              this.messageIndex = 0;
            }

            this.messageBox.setText(this.messageLines[this.messageIndex]);
            this.resetTransition();
            this.scrollTimer.setTimerAndTag(48, (byte)3);
            break;
          default:
            break;
        }
    }

  }

  /**
   * A card whose flip animation has ended is told to fall 12 ticks later through event value 1.
   */
  public final void onModelChanged(Sprite3 sprite, Sprite nextFrame) {
    switch(sprite.timers[2]) {
      case 3:
        sprite.setTimerAndTag(12, (byte)1);
        break;
      default:
        break;
    }
  }

  /**
   * Runs when a timed prompt sprite is removed. Tag 4 ends a round: the game-over chain starts
   * when cash is at or below -250, and the table is cleared otherwise. Tags 5 to 7 step through
   * game over, goodbye and quit.
   */
  public final void onRemoved(Sprite3 sprite) {
    switch(sprite.timers[2]) {
      case 4:
        if (CashStore.cash <= -250) {
          this.showOutOfCash();
        } else {
          this.clearCards();
        }
        break;
      case 5:
        this.showMessage(super.host.getProperty("M_POKER_GAME_OVER"));
        this.showPrompt(72, 6);
        break;
      case 6:
        this.showMessage(super.host.getProperty("M_POKER_GOODBYE"));
        this.showPrompt(72, 7);
        break;
      case 7:
        super.host.quit();
    }
  }

  /**
   * Gives the base class the first chance to handle the event. Otherwise it dispatches on the
   * touched sprite's tag. Most branches act only in the state where the matching key would work,
   * and every handled tag returns true.
   */
  public final boolean onPointerEvent(Sprite3 sprite, int event, int x, int y) {
    if (super.onPointerEvent(sprite, event, x, y)) {
      return true;
    } else {
      // Event 408031 ends any held bet repeat from the touch arrows.
      if (event == 408031) {
        this.betRaiseHeld = false;
        this.betLowerHeld = false;
      }

      switch(sprite.timers[2]) {
        // Tags 8 to 13 mirror the dialog and menu keys: quit, close dialog, new game, load, reset
        // and restart.
        case 8:
          super.host.quit();
          return true;
        case 9:
          this.closeDialog();
          this.setFlag(1024, true);
          super.state = 0;
          if (super.state == 3 && CashStore.cash <= -250) {
            this.showOutOfCash();
          }

          return true;
        case 10:
          this.clearPrompt();
          this.startGame();
          this.startNewGame();
          return true;
        case 11:
          this.clearPrompt();

          try {
            this.load();
          } catch (Exception e) {
          }

          return true;
        case 12:
          this.resetGame();
          this.clear();
          this.init();
          return true;
        case 13:
          super.host.restartHost();
          return true;
        // Ids 14 to 18 map to card slots 0 to 4 and toggle a hold only on event 408033 in the hold
        // phase.
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
          if (super.state == 5 && event == 408033) {
            this.toggleHold(sprite.timers[2] - 14);
          }

          return true;
        // The draw area and the draw label confirm the bet in state 3 or draw in state 5, whatever
        // the event code.
        case 19:
        case 22:
          if (super.state == 3) {
            this.placeBet();
          } else if (super.state == 5) {
            this.drawReplacementCards();
          }

          return true;
        // Pressing a bet arrow sets its held flag and sends one UP or DOWN step; updateGame
        // repeats the step while the flag stays set.
        case 20:
          if (super.state == 3 && event == 408033) {
            this.betRaiseHeld = true;
            this.onKeyDown(Canvas.UP);
          }

          return true;
        case 21:
          if (super.state == 3 && event == 408033) {
            this.betLowerHeld = true;
            this.onKeyDown(Canvas.DOWN);
          }

          return true;
        default:
          return false;
      }
    }
  }

  /**
   * Runs when a card sprite's tween reaches its bound. In each animated state it detaches the
   * sprite and decrements pendingCount, and the last card starts the next phase. It returns false
   * after a phase change in states 10, 12 and 14 and true otherwise.
   */
  public final boolean onTweenEvent(Sprite3 sprite, int kind, int tweenState) {
    switch(sprite.timers[2]) {
      case 3:
        switch(super.state) {
          // Deal finished: the player can pick holds, with the cursor on slot 0 and all hold marks
          // cleared. A flip sound plays for each card that lands.
          case 4:
            sprite.listener = null;
            this.pendingCount--;
            if (this.pendingCount == 0) {
              this.showMessage(super.host.getProperty("M_POKER_SELECT_CARDS"));
              this.drawButtons.setBlinkPeriod(animStep);
              this.drawLabelSprite.setBlinkPeriod(animStep);
              super.state = 5;
              this.cursorIndex = 0;
              this.updateCursor(true);
              this.cursorSprite.show();

              for(int i = 0; i < 5; ++i) {
                this.holdFlags[i] = false;
              }
            }

            Config.playSound(flipSoundId, 1);
            break;
          // Replacement cards land: each is snapped to its bound and key states are cleared; the
          // last one triggers scoring, and the others play the flip sound.
          case 6:
            sprite.listener = null;
            this.pendingCount--;
            if (this.pendingCount == 0) {
              ((BoundedSprite) sprite.tweenY).snapToBound();
              super.host.clearKeyStates();
              this.evaluateHand();
              break;
            }

            ((BoundedSprite) sprite.tweenY).snapToBound();
            super.host.clearKeyStates();
            Config.playSound(flipSoundId, 1);
            break;
          // Discards finished falling (state 6 next): each unheld slot gets the next deck card,
          // drawn into its bitmap and dropped in with the same staggered heights as the deal.
          case 10:
            sprite.listener = null;
            this.pendingCount--;
            if (this.pendingCount == 0) {
              super.state = 6;
              int dropY = PokerScreen.panelY;
              this.pendingCount = 0;

              // replace every card that is not held
              for(int i = 0; i < 5; ++i) {
                if (!this.holdFlags[i]) {
                  Card card;
                  (card = this.rotateDeck()).reset();
                  this.handCards[i] = card;
                  card.render(cardStyle, cardBitmaps[i], this.blankCardImage, this.rankSymbols, this.suitSymbols, 13);
                  Sprite3 cardSprite = this.cardSprites[i];
                  card.sprite = cardSprite;
                  cardSprite.setModel(this.cardFaceImages[i]);
                  cardSprite.show();
                  cardSprite.setBottom(dropY);
                  Tween drop;
                  (drop = new BoundedSprite(cardSprite, 16)).setValue(3, AbstractGameScreen.gridSize / 2);
                  drop.setValue(4, 9);
                  drop.setValue(10220222, 0);
                  drop.setValue(0, cardRowY + cardHeight / 2);
                  cardSprite.setTweenY(drop);
                  cardSprite.listener = this;
                  this.pendingCount++;
                  dropY -= AbstractGameScreen.gridSize << 1;
                }
              }

              return false;
            }
            break;
          // Non-scoring cards finished falling; the scoring cards are gathered next.
          case 12:
            sprite.listener = null;
            this.pendingCount--;
            if (this.pendingCount == 0) {
              this.payoutCards();
              return false;
            }
            break;
          // Scoring cards finished sliding; the winnings are paid next.
          case 13:
            sprite.listener = null;
            this.pendingCount--;
            if (this.pendingCount == 0) {
              this.payWinnings();
            }
            break;
          // Table cleared; held key states are dropped before the next betting phase.
          case 14:
            sprite.listener = null;
            this.pendingCount--;
            if (this.pendingCount == 0) {
              super.host.clearKeyStates();
              this.promptForBet();
              return false;
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }

    return true;
  }

  /**
   * A new GradientFrame is built for each call, spanning from the left margin and this screen's
   * top to the width and height in layoutBounds.
   */
  public final Drawable getRenderer() {
    return new GradientFrame(AbstractGameScreen.leftMargin, this.getBounds()[1], layoutBounds[2], layoutBounds[3]);
  }

  /**
   * Nothing to reset here.
   */
  public final void onReset() { }
}
