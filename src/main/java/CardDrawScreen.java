/*
 * Runs one round of five-card draw poker on a canvas screen: it deals five cards from a shuffled
 * deck, lets the player mark cards to discard, replaces them, scores the hand and pays out.
 * Progress is a state machine kept in the inherited state field and driven by sprite callbacks
 * (onTweenEvent, onEvent, onModelChanged) rather than by a loop. Each animated phase sets
 * pendingCount to the number of cards it starts, and the callback that brings it to zero moves on
 * to the next phase. The order is DEALING, then IDLE (with FLIPPING while a mark animates), then
 * DISCARDING, REPLACING, CLEARING_LOSERS, GATHERING_WINNERS and finally endRound; cashing in skips
 * straight from IDLE to scoring.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class CardDrawScreen extends BaseScreen {
    /**
     * Holds the cash-in and draw buttons; it stays null until the deal animation has finished.
     */
    private UiContainer buttonLayer;
    /**
     * Display sprite per hand slot; its timers[2] holds slot index + 2, which the callbacks use to
     * recognise card sprites and recover the slot.
     */
    private Sprite3[] handCards;
    /**
     * Four corner sprites placed around a card's bounds; moving the container moves the whole
     * frame onto the selected card.
     */
    private UiContainer cursor;
    private Sprite3 dealButton;
    /**
     * Cards in slot order; each card's sprite field is linked back to the matching handCards
     * entry.
     */
    private Card[] hand;
    /**
     * Stripped hand rank from Card.stripRank: 0 for no paying hand, otherwise a multiple of 16 as
     * listed in showResult.
     */
    private int handRank;
    /**
     * Centre x of each slot as dealt, reused when a card is dropped back in.
     */
    private int[] cardX = new int[5];
    /**
     * Selected slot, kept in 0..4 by wrapping in onKeyDown.
     */
    private int cursorIndex;
    // Cards marked to be replaced on the draw
    private boolean[] discard = new boolean[5];
    private Sprite discardFace;
    private Sprite rankSprite;
    private Sprite markAnim;
    private Sprite cardBackground;
    private Sprite unmarkAnim;
    private Sprite[] cornerSprites;
    private Sprite suitSprite;
    /**
     * Five off-screen images, one per slot, into which Card.render draws the face; created once
     * and reused for every card that later fills the slot.
     */
    private Image[] cardFaces;
    private Sprite[] cardSprites;
    private Image cardSheet;
    /**
     * Shuffled deck that both the deal and the replacement draws take cards from.
     */
    private Vector deckRef;
    /**
     * Number of true entries in discard; going from 0 to 1 adds the draw button and going back to
     * 0 removes it.
     */
    private int discardCount = 0;
    /**
     * Set from Config.sizeMode in the static block; besides choosing the sheet layout it sets
     * tween steps (CARD_SCALE / 2) and the deal stagger (CARD_SCALE << 1).
     */
    private static final int CARD_SCALE;
    private static int deckX, deckY;
    private static int rankW = 0, rankH = 0;
    private static int suitX, suitY;
    private static int suitW, suitH;
    /**
     * cardRowY is the sheet row below the rank and suit strip, where the card back, discard face
     * and mark frames lie side by side.
     */
    private static int iconX, cardRowY, cardWidth, cardHeight;
    private static int discardFaceX, discardFaceY, markAnimX, markAnimY, markAnimW, markAnimH;
    private static int cornerX, discardFaceW, cornerY, cornerW, dealY;
    /**
     * gapSmall is the space between cards in a row; gapLarge is how far the cursor corners sit
     * outside a card; rankMode is passed to Card.render.
     */
    private static int discardFaceH, cornerH, gapSmall, gapLarge, rankMode;
    static {
        // Picks sheet coordinates and spacing per size mode; any value without a case falls to the
        // default layout. In every case the discard face starts one card width right of the card
        // back and the mark frames two widths right, e.g. 33 and 66 in the default layout.
        switch (CARD_SCALE = Config.sizeMode) {
            case 8:
                    deckX = 0; deckY = 0;
                    rankW = 7; rankH = 7;
                    suitX = 96;
                    suitY = 0;
                    suitW = 12; suitH = 12;
                    // Only this layout places the card row two rank heights down (7 << 1 = 14);
                    // the others use four, e.g. 7 << 2 = 28 by default.
                    iconX = 0; cardRowY = 0 + (rankH << 1);
                    cardWidth = 16; cardHeight = 23;
                    discardFaceX = cardWidth; discardFaceY = cardRowY;
                    discardFaceW = cardWidth; discardFaceH = cardHeight;
                    markAnimX = (cardWidth << 1); markAnimY = cardRowY;
                    markAnimW = cardWidth; markAnimH = cardHeight;
                    cornerX = suitX; cornerY = suitY + (suitH << 1);
                    cornerW = 6; cornerH = 6;
                    dealY = 45;
                    gapSmall = 2;
                    gapLarge = 2;
                    rankMode = 1;
                    break;
            case 12:
                    deckX = 0; deckY = 0;
                    rankW = 8; rankH = 7;
                    suitX = (rankW * 13); suitY = 0;
                    suitW = 15; suitH = 17;
                    iconX = 0; cardRowY = 0 + (rankH << 2);
                    cardWidth = 25; cardHeight = 33;
                    discardFaceX = cardWidth; discardFaceY = cardRowY;
                    discardFaceW = cardWidth; discardFaceH = cardHeight;
                    markAnimX = (cardWidth << 1); markAnimY = cardRowY;
                    markAnimW = cardWidth; markAnimH = cardHeight;
                    cornerX = 0 + cardWidth * 6; cornerY = cardRowY;
                    cornerW = 7; cornerH = 7;
                    dealY = 70;
                    gapSmall = 3;
                    gapLarge = 4;
                    rankMode = 2;
                    break;
            case 24:
                    deckX = 0; deckY = 0;
                    rankW = 16; rankH = 14;
                    suitX = (rankW * 13); suitY = 0;
                    suitW = 30; suitH = 34;
                    iconX = 0; cardRowY = 0 + (rankH << 2);
                    cardWidth = 50; cardHeight = 66;
                    discardFaceX = cardWidth; discardFaceY = cardRowY;
                    discardFaceW = cardWidth; discardFaceH = cardHeight;
                    markAnimX = (cardWidth << 1); markAnimY = cardRowY;
                    markAnimW = cardWidth; markAnimH = cardHeight;
                    cornerX = 300; cornerY = 62;
                    cornerW = 14; cornerH = 14;
                    dealY = 140;
                    gapSmall = 6;
                    gapLarge = 8;
                    rankMode = 2;
                    break;
            case 36:
                    deckX = 0; deckY = 0;
                    rankW = 22; rankH = 14;
                    suitX = (rankW * 13); suitY = 0;
                    suitW = 38; suitH = 42;
                    iconX = 0; cardRowY = 0 + (rankH << 2);
                    cardWidth = 66; cardHeight = 90;
                    discardFaceX = cardWidth; discardFaceY = cardRowY;
                    discardFaceW = cardWidth; discardFaceH = cardHeight;
                    markAnimX = (cardWidth << 1); markAnimY = cardRowY;
                    markAnimW = cardWidth; markAnimH = cardHeight;
                    cornerX = 0 + cardWidth * 6; cornerY = cardRowY;
                    cornerW = 20; cornerH = 20;
                    dealY = 224;
                    gapSmall = 8;
                    gapLarge = 10;
                    rankMode = 2;
                    break;
            case 48:
                    deckX = 0; deckY = 0;
                    rankW = 32; rankH = 28;
                    suitX = (rankW * 13); suitY = 0;
                    suitW = 60; suitH = 68;
                    iconX = 0; cardRowY = 0 + (rankH << 2);
                    cardWidth = 100; cardHeight = 132;
                    discardFaceX = cardWidth; discardFaceY = cardRowY;
                    discardFaceW = cardWidth; discardFaceH = cardHeight;
                    markAnimX = (cardWidth << 1); markAnimY = cardRowY;
                    markAnimW = cardWidth; markAnimH = cardHeight;
                    cornerX = 600; cornerY = 124;
                    cornerW = 28; cornerH = 28;
                    dealY = 280;
                    gapSmall = 12;
                    gapLarge = 16;
                    rankMode = 2;
                    break;
            default:
                    deckX = 0; deckY = 0;
                    rankW = 11; rankH = 7;
                    suitX = (rankW * 13); suitY = 0;
                    suitW = 19; suitH = 21;
                    iconX = 0; cardRowY = 0 + (rankH << 2);
                    cardWidth = 33; cardHeight = 45;
                    discardFaceX = cardWidth; discardFaceY = cardRowY;
                    discardFaceW = cardWidth; discardFaceH = cardHeight;
                    markAnimX = (cardWidth << 1); markAnimY = cardRowY;
                    markAnimW = cardWidth; markAnimH = cardHeight;
                    cornerX = 0 + cardWidth * 6; cornerY = cardRowY;
                    cornerW = 10; cornerH = 10;
                    dealY = 112;
                    gapSmall = 4;
                    gapLarge = 5;
                    rankMode = 2;
                    break;
        }
    }
    public CardDrawScreen(GameCanvas gc, int left, int top, int width, int height)
    {
        super(gc, left, top, width, height);
    }

    /**
     * Loads the sheet on first use and caches it; if loading throws, the stack trace is printed,
     * null is returned and the next call tries again.
     */
    private Image loadCardSheet() {
        if (cardSheet == null) {
            try {
                cardSheet = Canvas2.createImage("cards.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return cardSheet;
    }
    /**
     * Builds all sprites for a fresh round, deals five cards and starts the staggered drop of the
     * hand; the round then continues in onTweenEvent once every card has landed.
     */
    public final void buildUi()
    {

        // The face images survive a rebuild, but cardSprites is recreated around them each time.
        if (cardFaces == null)
        {
            cardFaces = new Image[5];
            for (int i = 0; i < 5; ++i) {
                cardFaces[i] = Canvas2.createImage(cardWidth, cardHeight, 0);
            }
        }
        cardSprites = new Sprite[5];
        for (int i = 0; i < 5; ++i) {
            cardSprites[i] = new Sprite(cardFaces[i]);
        }
        Image cardSheet = loadCardSheet();

        if (CARD_SCALE == 8) {
            final int delay = 15;
            suitSprite = new Sprite(cardSheet, suitX, suitY, suitW, suitH, 4, delay, 2);
        }
        else {
            suitSprite = new Sprite(cardSheet, suitX, suitY, suitW, suitH, 4);
        }
        // One rank sprite with 13 * 4 frames starting at the sheet origin.
        rankSprite = new Sprite(cardSheet, 0, 0, rankW, rankH, 13 * 4, 15, 13);
        cardBackground = new Sprite(cardSheet, 0, cardRowY, cardWidth, cardHeight, 1);
        discardFace = new Sprite(cardSheet, discardFaceX, discardFaceY, discardFaceW, discardFaceH, 1);
        unmarkAnim = new Sprite(cardSheet, markAnimX, markAnimY, markAnimW, markAnimH, 4);
        markAnim = new Sprite(false);
        // Same frames as unmarkAnim, played in reverse
        for (int i = MARK_ANIM_FRAMES - 1; i >= 0; --i) {
            markAnim.add(unmarkAnim.getFrame(i));
        }

        // The four cursor corners come from a 2 by 2 block of cornerW by cornerH tiles: top-left,
        // top-right, bottom-left, bottom-right.
        cornerSprites = new Sprite[4];
        cornerSprites[0] = new Sprite(cardSheet, cornerX, cornerY, cornerW, cornerH, 1);
        cornerSprites[1] = new Sprite(cardSheet, cornerX + cornerW, cornerY, cornerW, cornerH, 1);
        cornerSprites[2] = new Sprite(cardSheet, cornerX, cornerY + cornerH, cornerW, cornerH, 1);
        cornerSprites[3] = new Sprite(cardSheet, cornerX + cornerW, cornerY + cornerH, cornerW, cornerH, 1);

        {
            handCards = new Sprite3[5];
            cardX = new int[5];
            // x is the centre of the first card, so the row of five cards and four gaps is centred
            // on the screen. Example with a 240 wide screen, width 33 and gap 4: the row is 181
            // wide, 120 - 90 + 16 = 46, giving centres 46, 83, 120, 157 and 194.
            int x = ((Config.screenWidth) / 2)
                - ((cardWidth) * 5
                + (gapSmall << 2)) / 2
                + (cardWidth) / 2;
            for (int i = 0; i < 5; ++i) {
                handCards[i] = new Sprite3(discardFace);
                // Slot tags 2..6 are what onTweenEvent and onPointerEvent test for; the slot is
                // recovered as tag - 2.
                handCards[i].timers[2] = (short) (i + 2);
                handCards[i].position[0] = x;
                handCards[i].setY(dealY);
                cardX[i] = x;
                addChild(handCards[i]);
                x += (cardWidth) + gapSmall;
            }
        }
        {
        // Corners are set against the bounds of the first card face, relative to the cursor
        // container, which updateCursor later moves onto a card's position.
        int[] cardBounds = cardSprites[0].getFrameBounds();
        final int cornerSpacing = gapLarge;
        cursor = new UiContainer();
        Sprite3 sprite;
        sprite = new Sprite3(cornerSprites[0]);
        sprite.setX(cardBounds[0] - cornerSpacing);
        sprite.setY(cardBounds[1] - cornerSpacing);
        cursor.addChild(sprite);
        sprite = new Sprite3(cornerSprites[1]);
        // setRight and setBottom pin the far corners to the card's far edges plus the spacing,
        // whatever the corner tile size.
        sprite.setRight(cardBounds[0] + cardBounds[2] + cornerSpacing);
        sprite.setY(cardBounds[1] - cornerSpacing);
        cursor.addChild(sprite);
        sprite = new Sprite3(cornerSprites[2]);
        sprite.setX(cardBounds[0] - cornerSpacing);
        sprite.setBottom(cardBounds[1] + cardBounds[3] + cornerSpacing);
        cursor.addChild(sprite);
        sprite = new Sprite3(cornerSprites[3]);
        sprite.setRight(cardBounds[0] + cardBounds[2] + cornerSpacing);
        sprite.setBottom(cardBounds[1] + cardBounds[3] + cornerSpacing);
        cursor.addChild(sprite);
        addChild(cursor);
        }
        // A fresh deck is built and shuffled for each round before the five cards are drawn.
        deckRef = Card.newDeck();
        Card.shuffle(deckRef);
        hand = new Card[5];
        for (int i = 0; i < 5; ++i) {
            hand[i] = Card.draw(deckRef, false);
        }
        
        super.game.showMessage(context.getString("M_5CARDDRAW_GOODLUCK", "Good luck..."));

        state = DEALING;
        {
            // Each card starts further up so the hand drops in one after another
            int y = dealY;
            pendingCount = 0;
            for (int i = 0; i < 5; ++i)
            {
                Card card = hand[i];
                card.reset();
                // Draws the card into this slot's face image, which cardSprites[i] shows once it
                // becomes the sprite's model.
                card.render(rankMode, cardFaces[i], cardBackground, rankSprite, suitSprite, 13);
                Sprite3 sprite = handCards[i];
                sprite.position[0] = cardX[i];
                card.sprite = sprite;
                sprite.setModel(cardSprites[i]);
                sprite.show();
                sprite.setBottom(y);

                // Each card drops to the same target, dealY + cardHeight / 2, from a start that is
                // higher for later slots. Example for size mode 12 with dealY 70: bottoms start at
                // 70, 46, 22, -2 and -26, stepping by 12 << 1.
                BoundedSprite clip = new BoundedSprite(sprite, 16);
                clip.setValue(3, CARD_SCALE / 2);
                clip.setValue(4, 9);
                clip.setValue(10220222, 0);
                clip.setValue(0, dealY + cardHeight / 2);
                sprite.setTweenY(clip);
                sprite.listener = this;
                // Counts the drops still running; the DEALING branch of onTweenEvent counts them
                // down.
                pendingCount++;
                y -= CARD_SCALE << 1;
            }
        }
    }
    public final void remove() {
        // The button layer exists only once dealing has finished, so a screen removed earlier has
        // nothing to remove here.
        if (buttonLayer != null) {
            buttonLayer.remove();
        }
        super.remove();
    }
    /**
     * Number of card animations still running in the current phase; the callback that takes it to
     * zero starts the next phase.
     */
    private int pendingCount;
    private static final int
        DEALING = 2,
        IDLE = 3,
        FLIPPING = 5,
        DISCARDING = 6,
        REPLACING = 7,
        GATHERING_WINNERS = 8,
        CLEARING_LOSERS = 9;
    private static final int MARK_ANIM_FRAMES = 4;

    /**
     * The cursor takes the selected card's position directly, which works because the corners were
     * laid out relative to a card's bounds.
     */
    private void updateCursor() {
        cursor.position[0] = handCards[cursorIndex].position[0];
        cursor.position[1] = handCards[cursorIndex].position[1];
    }
    /**
     * Every finished round ends here, except a losing hand, which calls showDialog directly from
     * showResult.
     */
    private void endRound() {
        showDialog(120, 10);
    }

    /**
     * Keys are handled only while the player is choosing (IDLE); in every other state they go to
     * the base screen, so input cannot disturb a running animation.
     */
    public final void onKeyDown(int keyCode) {
        int gameAction = context.getGameAction(keyCode);
        switch (state) {
        case IDLE:
            switch (gameAction)
            {
                // Left and right wrap round the five slots, e.g. right from slot 4 goes back to 0.
                case Canvas.RIGHT:
                    cursorIndex++;
                    if (cursorIndex >= 5) {
                        cursorIndex = 0;
                    }
                    updateCursor();
                    return;
                case Canvas.LEFT:
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 4;
                    }
                    updateCursor();
                    return;
                case Canvas.FIRE:
                    toggleDiscard(cursorIndex);
                    return;
                case 15: case Canvas.KEY_STAR:
                    // Cash-in is offered only when the dealt hand already scores; it scores the
                    // hand as it stands, with no draw.
                    if (handRank > 0)
                    {
                        cursor.hide();
                        buttonLayer.remove();
                        showResult(false); // Cash in
                    }
                    break;

                case 17: case Canvas.KEY_POUND:
                {
                    // Drawing with nothing marked is ignored.
                    if (discardCount == 0) return;
                    buttonLayer.remove();
                    switch (Canvas2.randomInt(3))
                    {
                        case 0:
                            super.game.showMessage(context.getString("M_5CARDDRAW_GOODLUCK1", "Good luck..."));
                            break;
                        case 1:
                            super.game.showMessage(context.getString("M_5CARDDRAW_GOODLUCK2", "You look like a bit of a card shark..."));
                            break;
                        case 2:
                            super.game.showMessage(context.getString("M_5CARDDRAW_GOODLUCK3", "Here's hoping Lady Luck smiles on you..."));
                            break;
                    }
                    state = DISCARDING;
                    pendingCount = 0;
                    short delay = 1;
                    cursor.hide();
                    // Marked cards leave one after another, their timers firing at 1, 4, 7 and so
                    // on; tag 1 makes onEvent send each card down off the screen, and onTweenEvent
                    // counts them in DISCARDING.
                    for (int i = 0; i < 5; ++i)
                    {
                        if (discard[i])
                        {
                            ++pendingCount;
                            handCards[i].setTimerAndTag(delay, ((byte) 1));
                            handCards[i].listener = this;
                            delay += 3;
                        }
                    }
                    return;
                }
                default: ;
            }
            return;
        default:
            super.onKeyDown(keyCode);
        }
    }
    /**
     * Switches one slot between kept and discarded by playing the flip animation and then chaining
     * to the next model: the card face when unmarking, the discard face when marking. FLIPPING
     * blocks further keys until onModelChanged sets IDLE again.
     */
    private void toggleDiscard(int handIdx) {
        state = FLIPPING;
        if (discard[handIdx])
        {
            discard[handIdx] = false;
            Sprite sprite = unmarkAnim.copy();
            {
                sprite.setNext(cardSprites[handIdx]);
                sprite.setPlayMode(1);
            }
            handCards[handIdx].listener = null;
            handCards[handIdx].setModel(sprite);
            handCards[handIdx].listener = this;
            --discardCount;
            // The last unmark removes the draw button and refreshes the display.
            if (discardCount == 0) {
                dealButton.remove();
                super.game.refresh();
            }
        }
        else
        {
            discard[handIdx] = true;
            Sprite sprite = markAnim.copy();
            {
                sprite.setNext(discardFace);
                sprite.setPlayMode(1);
            }
            handCards[handIdx].listener = null;
            handCards[handIdx].setModel(sprite);
            handCards[handIdx].listener = this;
            ++discardCount;
            // The draw button is made only on the first mark; it sits at the bottom-right corner
            // of the screen with tag 23032.
            if (discardCount == 1) {
                dealButton = context.addButton(buttonLayer, Config.showKeyHints ? "# "+context.getString("M_5CARDDRAW_DEAL", "draw"): context.getString("M_5CARDDRAW_DEAL", "draw"), (short) 12, 0);
                dealButton.setBottom(Canvas2.height);
                dealButton.setRight(Canvas2.width);
                dealButton.listener = this;
                dealButton.timers[2] = 23032;
            }
        }
    }
    /**
     * Scores the current hand, pays it and starts the end-of-round animation. afterDraw only sets
     * the first delay: 24 after a draw, 1 after cashing in.
     */
    private void showResult(boolean afterDraw) {
        handRank = Card.stripRank(Card.scoreHand(hand));
        // Ranks come in steps of 16; each step pays 5
        int payout = 5 * (handRank >> 4);
        super.game.addMoney(payout);

        state = CLEARING_LOSERS;

        for (int i = 0; i < 5; ++i)
        {
            // Re-links the display array to each card's sprite so handCards and hand agree before
            // the callbacks look slots up.
            handCards[i] = hand[i].sprite;
        }
        String resultPrefix;
        switch (handRank)
        {
            case 16: resultPrefix = (context.getProperty("M_POKER_PAIR")); break;
            case 32:
                         resultPrefix = (context.getProperty("M_POKER_JACKS_OR_BETTER"));
                         break;
            case 48: resultPrefix = (context.getProperty("M_POKER_TWO_PAIR"));
                         break;
            case 64: resultPrefix = (context.getProperty("M_POKER_THREE_OF_A_KIND")); break;
            case 80: resultPrefix = (context.getProperty("M_POKER_STRAIGHT")); break;
            case 160: resultPrefix = (context.getProperty("M_POKER_FLUSH"));
                          break;
            case 320: resultPrefix = (context.getProperty("M_POKER_FULL_HOUSE"));
                            break;
            case 800: resultPrefix = (context.getProperty("M_POKER_FOUR_OF_A_KIND"));
                         break;
            case 1600: resultPrefix = (context.getProperty("M_POKER_STRAIGHT_FLUSH"));
                            break;
            case 3200: resultPrefix = (context.getProperty("M_POKER_ROYAL_FLUSH"));
                            break;
        default:
                resultPrefix = (context.getProperty("M_POKER_BAD_LUCK"));
        }
        
        if (handRank == 0)
        {
            switch (Canvas2.randomInt(3))
            {
                case 0:
                    super.game.showMessage(context.getString("M_5CARDDRAW_LOST1", "Bit of bad luck that."));
                    break;
                case 1:
                    super.game.showMessage(context.getString("M_5CARDDRAW_LOST2", "Bummer. Deck must be marked."));
                    break;
                case 2:
                    super.game.showMessage(context.getString("M_5CARDDRAW_LOST3", "Shame, hopefully you'll get lucky next time."));
                    break;
            }
            showDialog(120, 10);
        }
        else
        {
            final String resultLabel = (resultPrefix + ". " + context.getProperty("M_POKER_YOU_WON") + " $" + payout + ".");
            super.game.showMessage(resultLabel);
            // A flush ends the round at once without moving any cards.
            if (handRank == 160)
            {
                endRound();
            }
            else
            {
                pendingCount = 0;
                short delay = afterDraw ? (short) 24 : (short) 1;
                boolean noCardsLost = true;
                // discard is cleared so that toggleDiscard in onEvent tag 3 marks each losing card
                // and flips it face-down.
                for (int i = 0; i < 5; ++i)
                {
                    discard[i] = false;
                }
                for (int i = 0; i < 5; ++i)
                {
                    // Each losing card gets a tag 3 timer, 3 ticks apart; onEvent flips it and
                    // onModelChanged counts the flips in CLEARING_LOSERS.
                    if (!hand[i].isWinning())
                    {
                        ++pendingCount;
                        hand[i].sprite.setTimerAndTag(delay, ((byte) 3));
                        hand[i].sprite.listener = this;
                        delay += 3;
                        noCardsLost = false;
                        state = CLEARING_LOSERS;
                    }
                }
                // When every card is part of the winning hand, nothing is cleared and the winners
                // are gathered at once.
                if (noCardsLost) {
                    gatherWinners();
                }
            }
        }
    }
    /**
     * Slides the winning cards into a centred row and ends the round once every moving card has
     * arrived; tweens are counted down in the GATHERING_WINNERS branch of onTweenEvent.
     */
    private void gatherWinners() {
        pendingCount = 0;
        state = GATHERING_WINNERS;

        Vector winners = new Vector();
        // A flush or a losing hand ends here with no gathering.
        if (handRank == 160 || handRank == 0)
        {
            endRound();
            return;
        }
        else
        {
            // Move the winning cards together in the middle
            for (int i = 0; i < 5; ++i)
            {
                if (hand[i].isWinning())
                {
                    winners.addElement(hand[i]);
                }
            }
            // Same centring as the deal, but for the number of winners and over Canvas2.width.
            // Example with width 240, three winners, width 33 and gap 4: 120 - 107 / 2 + 16 = 83,
            // so centres 83, 120 and 157.
            int x = ((Canvas2.width) / 2)
                - ((cardWidth) * winners.size()
                + (gapSmall) * (winners.size() - 1)) / 2
                + (cardWidth) / 2;
            Card card;
            for (Enumeration e = winners.elements(); e.hasMoreElements();)
            {
                card = (Card) e.nextElement();
                Sprite3 sprite = card.sprite;
                // A card already at its target starts no tween and adds nothing to pendingCount.
                if (sprite.position[0] == x) {
                    x += (cardWidth) + gapSmall;
                    continue;
                }
                BoundedSprite clip = new BoundedSprite(sprite, 15);
                clip.setValue(4, 9);
                clip.setValue(10220222, 0);
                // A card moving right gets a positive step and its target under key 0; one moving
                // left gets a negated step and its target under key 1.
                if (x > sprite.position[0]) {
                    clip.setValue(3, CARD_SCALE / 2);
                    clip.setValue(0, x);
                }
                else {
                    clip.setValue(3, 0-CARD_SCALE / 2);
                    clip.setValue(1, x);
                }
                sprite.listener = this;
                ++pendingCount;
                sprite.setTweenX(clip);
                x += (cardWidth) + gapSmall;
            }
            // Also reached when every winner was already in place, since no tween would ever call
            // back.
            if (pendingCount == 0) // No card was moved
            {
                endRound();
            }
        }
    }
    /**
     * Handles the tags set by setTimerAndTag: 1 drops a card off the screen, 2 drops a fresh card
     * in from above, and 3 flips a losing card face-down.
     */
    public final void onEvent(Sprite3 sprite, int tag) {
        switch (tag) { 
        case 1: {
            sprite.listener = null;
            BoundedSprite clip = new BoundedSprite(sprite, 16);
            clip.setValue(3, CARD_SCALE / 2);
            clip.setValue(4, 9);
            clip.setValue(10220222, 0);
            // The target lies half a card below the screen's bottom edge, so the card finishes out
            // of view.
            clip.setValue(0, getBottom() + cardHeight / 2);
            sprite.setTweenY(clip);
            sprite.listener = this;
            return;
            } 
        case 2: {
            sprite.listener = null;
            // The card starts just above the screen's top edge and falls to the same resting place
            // as in the deal.
            sprite.setBottom(getBounds()[1]);
            BoundedSprite clip = new BoundedSprite(sprite, 16);
            clip.setValue(3, CARD_SCALE / 2);
            clip.setValue(4, 9);
            clip.setValue(10220222, 0);
            clip.setValue(0, dealY + cardHeight / 2);
            sprite.setTweenY(clip);
            sprite.listener = this;
            break;
            }
        case 3:
            // Slot 0 is used if the sprite matches no slot.
            int handIdx = 0;
            for (int i = 0; i < 5; ++i) {
                if (sprite == handCards[i]) {
                    handIdx = i;
                }
            }
            toggleDiscard(handIdx);
            // toggleDiscard sets FLIPPING, so the state is put back at once for onModelChanged to
            // count this flip.
            state = CLEARING_LOSERS;
            return;
        default:
        }
    }
    /**
     * Called when a card's animation reaches its chained model. In FLIPPING it ends a mark and
     * restores input; in CLEARING_LOSERS it counts losing cards turned face-down.
     */
    public final void onModelChanged(Sprite3 sprite, Sprite frame) {
        switch (state) {
        case FLIPPING:
            state = IDLE;
            sprite.listener = this;
            break;
        case CLEARING_LOSERS:
            pendingCount--;
            // After the last flip, the losing cards are sent off the screen with tag 1, and the
            // count restarts for their tweens, which onTweenEvent passes to gatherWinners when
            // done.
            if (pendingCount == 0) {
                short delay = 1;
                for (int i = 0; i < 5; ++i)
                {
                    if (!hand[i].isWinning())
                    {
                        ++pendingCount;
                        handCards[i].setTimerAndTag(delay, ((byte) 1));
                        handCards[i].listener = this;
                        delay += 3;
                    }
                }
                return;
            }
            break;
        default: ;
        }
    }
    /**
     * Tags 10 and 11 leave the game or end the round; other tags, such as the buttons', go to the
     * base screen.
     */
    public final void onRemoved(Sprite3 sprite) {
        switch (sprite.timers[2]) {
        case 10:
            super.game.leaveGame();
            return;
        case 11:
            endRound();
            return;
        default: super.onRemoved(sprite);
        }
    }
    /**
     * Only card sprites (tags 2..6) take part in counting, so tweens on other sprites never
     * advance the round. Each branch decrements pendingCount and acts only on the last arrival;
     * true is always returned.
     */
    public final boolean onTweenEvent(Sprite3 sprite, int kind, int tweenState) {
        switch (sprite.timers[2]) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            switch (state) {
                case DEALING:
                    pendingCount--;
                    if (pendingCount == 0) {
                        for (int i = 0; i < 5; ++i) {
                            discard[i] = false;
                        }
                        // The cursor starts on the middle card.
                        cursorIndex = 2;
                        updateCursor();
                        cursor.show();
                        state = IDLE;
                        super.game.showMessage(context.getString("M_5CARDDRAW_DISCARD", "Select the cards you want to discard..."));
                        // The score is taken on a copy, so the hand array itself is not passed to
                        // scoreHand at this point; it decides whether the cash-in button is
                        // offered.
                        Card[] currentHand = new Card[5];
                        System.arraycopy(hand, 0, currentHand, 0, 5);
                        handRank = Card.stripRank(Card.scoreHand(currentHand));
                        buttonLayer = new UiContainer(0, 0, Canvas2.width, Canvas2.height);
                        if (handRank > 0)
                        {
                            Sprite3 cashInButton;
                            cashInButton = context.addButton(buttonLayer, Config.showKeyHints ?
                                "* "+context.getString("M_5CARDDRAW_CASH_IN", "cash in")
                                : context.getString("M_5CARDDRAW_CASH_IN", "cash in"), (short) 13, 0);
                            cashInButton.setBottom(Canvas2.height);
                            cashInButton.setX(0);
                            cashInButton.listener = this;
                            cashInButton.timers[2] = 23031;
                        }
                        
                        context.showLayer(buttonLayer);
                    }
                    break;
                case DISCARDING:
                    pendingCount--;
                    if (pendingCount == 0) {
                        state = REPLACING;
                        pendingCount = 0;
                        short delay = 1;
                        for (int i = 0; i < 5; ++i)
                        {
                            // Only marked slots get new cards from the same deck, re-rendered into
                            // the slot's face image and dropped in with tag 2, 3 ticks apart. Kept
                            // cards are reset and re-linked so every card in hand has its sprite
                            // for showResult.
                            if (discard[i]) {
                                ++pendingCount;
                                hand[i] = Card.draw(deckRef, false);
                                handCards[i].setModel(cardSprites[i]);
                                hand[i].reset();
                                hand[i].render(rankMode, cardFaces[i], cardBackground, rankSprite, suitSprite, 13);
                                hand[i].sprite = handCards[i];
                                hand[i].sprite.listener = this;
                                handCards[i].setTimerAndTag(delay, ((byte) 2));
                                delay += 3;
                            } else {
                                hand[i].reset();
                                hand[i].sprite = handCards[i];
                            }
                        }
                    }
                    break;
                case REPLACING:
                    pendingCount--;
                    // All replacements have landed, so the new hand is scored with the longer
                    // afterDraw delay.
                    if (pendingCount == 0) {
                        showResult(true);
                    }
                    break;
                case GATHERING_WINNERS:
                    pendingCount--;
                    if (pendingCount == 0) {
                        endRound();
                    }
                    break;
                case CLEARING_LOSERS:
                    pendingCount--;
                    if (pendingCount == 0) {
                        gatherWinners();
                    }
                    break;
                default: ;
            }
            break;
        default: ;
        }

        return true;
    }
    public final boolean onPointerEvent(Sprite3 sprite, int event, int x, int y) {
        // Only this pointer event in IDLE is handled here: tapping a card toggles its slot, found
        // as tag - 2. Everything else goes to the base screen.
        if (event == 408033) {
            switch (state) {
            case IDLE:
                switch (sprite.timers[2]) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    int handIdx = sprite.timers[2] - 2;
                    toggleDiscard(handIdx);
                return true;
                }
            }
        }
        return super.onPointerEvent(sprite, event, x, y);
    }
}
