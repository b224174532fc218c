import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class CardDrawScreen extends BaseScreen {
    private UiContainer bounds2;
    private Sprite3[] handCards;
    private UiContainer cursor;
    private Sprite3 dealButton;
    private Card[] hands;
    private int handRank;
    private int[] cardX = new int[5];
    private int cursorIndex;
    // Cards marked to be replaced on the draw
    private boolean[] held = new boolean[5];
    private Sprite heldSprite;
    private Sprite frameFrame;
    private Sprite holdIcons;
    private Sprite heldFrame;
    private Sprite holdIconSource;
    private Sprite[] cornerSprites;
    private Sprite faceFrame;
    private Image[] cardFaces;
    private Sprite[] cardSprites;
    private Image cardSheet;
    private Vector deckRef;
    private int heldCount = 0;
    private static final int CARD_SCALE;
    private static int deckX, deckY;
    private static int cardW = 0, cardH = 0;
    private static int cardSheetX, cardSheetY;
    private static int frameW, frameH;
    private static int iconX, heldY, cardSpacingW, cardSpacingH;
    private static int heldSpriteX, heldSpriteY, holdIconX, holdIconY, holdW, holdH;
    private static int buttonX, handX, buttonY, buttonW, dealY;
    private static int handY, buttonH, gapSmall, gapLarge, rankMode;
    static {
        switch (CARD_SCALE = Config.sizeMode) {
            case 8:
                    deckX = 0; deckY = 0;
                    cardW = 7; cardH = 7;
                    cardSheetX = 96;
                    cardSheetY = 0;
                    frameW = 12; frameH = 12;
                    iconX = 0; heldY = 0 + (cardH << 1);
                    cardSpacingW = 16; cardSpacingH = 23;
                    heldSpriteX = cardSpacingW; heldSpriteY = heldY;
                    handX = cardSpacingW; handY = cardSpacingH;
                    holdIconX = (cardSpacingW << 1); holdIconY = heldY;
                    holdW = cardSpacingW; holdH = cardSpacingH;
                    buttonX = cardSheetX; buttonY = cardSheetY + (frameH << 1);
                    buttonW = 6; buttonH = 6;
                    dealY = 45;
                    gapSmall = 2;
                    gapLarge = 2;
                    rankMode = 1;
                    break;
            case 12:
                    deckX = 0; deckY = 0;
                    cardW = 8; cardH = 7;
                    cardSheetX = (cardW * 13); cardSheetY = 0;
                    frameW = 15; frameH = 17;
                    iconX = 0; heldY = 0 + (cardH << 2);
                    cardSpacingW = 25; cardSpacingH = 33;
                    heldSpriteX = cardSpacingW; heldSpriteY = heldY;
                    handX = cardSpacingW; handY = cardSpacingH;
                    holdIconX = (cardSpacingW << 1); holdIconY = heldY;
                    holdW = cardSpacingW; holdH = cardSpacingH;
                    buttonX = 0 + cardSpacingW * 6; buttonY = heldY;
                    buttonW = 7; buttonH = 7;
                    dealY = 70;
                    gapSmall = 3;
                    gapLarge = 4;
                    rankMode = 2;
                    break;
            case 24:
                    deckX = 0; deckY = 0;
                    cardW = 16; cardH = 14;
                    cardSheetX = (cardW * 13); cardSheetY = 0;
                    frameW = 30; frameH = 34;
                    iconX = 0; heldY = 0 + (cardH << 2);
                    cardSpacingW = 50; cardSpacingH = 66;
                    heldSpriteX = cardSpacingW; heldSpriteY = heldY;
                    handX = cardSpacingW; handY = cardSpacingH;
                    holdIconX = (cardSpacingW << 1); holdIconY = heldY;
                    holdW = cardSpacingW; holdH = cardSpacingH;
                    buttonX = 300; buttonY = 62;
                    buttonW = 14; buttonH = 14;
                    dealY = 140;
                    gapSmall = 6;
                    gapLarge = 8;
                    rankMode = 2;
                    break;
            case 36:
                    deckX = 0; deckY = 0;
                    cardW = 22; cardH = 14;
                    cardSheetX = (cardW * 13); cardSheetY = 0;
                    frameW = 38; frameH = 42;
                    iconX = 0; heldY = 0 + (cardH << 2);
                    cardSpacingW = 66; cardSpacingH = 90;
                    heldSpriteX = cardSpacingW; heldSpriteY = heldY;
                    handX = cardSpacingW; handY = cardSpacingH;
                    holdIconX = (cardSpacingW << 1); holdIconY = heldY;
                    holdW = cardSpacingW; holdH = cardSpacingH;
                    buttonX = 0 + cardSpacingW * 6; buttonY = heldY;
                    buttonW = 20; buttonH = 20;
                    dealY = 224;
                    gapSmall = 8;
                    gapLarge = 10;
                    rankMode = 2;
                    break;
            case 48:
                    deckX = 0; deckY = 0;
                    cardW = 32; cardH = 28;
                    cardSheetX = (cardW * 13); cardSheetY = 0;
                    frameW = 60; frameH = 68;
                    iconX = 0; heldY = 0 + (cardH << 2);
                    cardSpacingW = 100; cardSpacingH = 132;
                    heldSpriteX = cardSpacingW; heldSpriteY = heldY;
                    handX = cardSpacingW; handY = cardSpacingH;
                    holdIconX = (cardSpacingW << 1); holdIconY = heldY;
                    holdW = cardSpacingW; holdH = cardSpacingH;
                    buttonX = 600; buttonY = 124;
                    buttonW = 28; buttonH = 28;
                    dealY = 280;
                    gapSmall = 12;
                    gapLarge = 16;
                    rankMode = 2;
                    break;
            default:
                    deckX = 0; deckY = 0;
                    cardW = 11; cardH = 7;
                    cardSheetX = (cardW * 13); cardSheetY = 0;
                    frameW = 19; frameH = 21;
                    iconX = 0; heldY = 0 + (cardH << 2);
                    cardSpacingW = 33; cardSpacingH = 45;
                    heldSpriteX = cardSpacingW; heldSpriteY = heldY;
                    handX = cardSpacingW; handY = cardSpacingH;
                    holdIconX = (cardSpacingW << 1); holdIconY = heldY;
                    holdW = cardSpacingW; holdH = cardSpacingH;
                    buttonX = 0 + cardSpacingW * 6; buttonY = heldY;
                    buttonW = 10; buttonH = 10;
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
    public final void buildUi()
    {

        if (cardFaces == null)
        {
            cardFaces = new Image[5];
            for (int i = 0; i < 5; ++i) {
                cardFaces[i] = Canvas2.createImage(cardSpacingW, cardSpacingH, 0);
            }
        }
        cardSprites = new Sprite[5];
        for (int i = 0; i < 5; ++i) {
            cardSprites[i] = new Sprite(cardFaces[i]);
        }
        Image cardSheet = loadCardSheet();

        if (CARD_SCALE == 8) {
            final int delay = 15;
            faceFrame = new Sprite(cardSheet, cardSheetX, cardSheetY, frameW, frameH, 4, delay, 2);
        }
        else {
            faceFrame = new Sprite(cardSheet, cardSheetX, cardSheetY, frameW, frameH, 4);
        }
        frameFrame = new Sprite(cardSheet, 0, 0, cardW, cardH, 13 * 4, 15, 13);
        heldFrame = new Sprite(cardSheet, 0, heldY, cardSpacingW, cardSpacingH, 1);
        heldSprite = new Sprite(cardSheet, heldSpriteX, heldSpriteY, handX, handY, 1);
        holdIconSource = new Sprite(cardSheet, holdIconX, holdIconY, holdW, holdH, 4);
        holdIcons = new Sprite(false);
        // Same frames as holdIconSource, played in reverse
        for (int i = DRAW - 1; i >= 0; --i) {
            holdIcons.add(holdIconSource.getFrame(i));
        }

        cornerSprites = new Sprite[4];
        cornerSprites[0] = new Sprite(cardSheet, buttonX, buttonY, buttonW, buttonH, 1);
        cornerSprites[1] = new Sprite(cardSheet, buttonX + buttonW, buttonY, buttonW, buttonH, 1);
        cornerSprites[2] = new Sprite(cardSheet, buttonX, buttonY + buttonH, buttonW, buttonH, 1);
        cornerSprites[3] = new Sprite(cardSheet, buttonX + buttonW, buttonY + buttonH, buttonW, buttonH, 1);

        {
            handCards = new Sprite3[5];
            cardX = new int[5];
            int x = ((Config.screenWidth) / 2)
                - ((cardSpacingW) * 5
                + (gapSmall << 2)) / 2
                + (cardSpacingW) / 2;
            for (int i = 0; i < 5; ++i) {
                handCards[i] = new Sprite3(heldSprite);
                handCards[i].timers[2] = (short) (i + 2);
                handCards[i].position[0] = x;
                handCards[i].setY(dealY);
                cardX[i] = x;
                addChild(handCards[i]);
                x += (cardSpacingW) + gapSmall;
            }
        }
        {
        int[] cardBounds = cardSprites[0].getFrameBounds();
        final int cornerSpacing = gapLarge;
        cursor = new UiContainer();
        Sprite3 sprite;
        sprite = new Sprite3(cornerSprites[0]);
        sprite.setX(cardBounds[0] - cornerSpacing);
        sprite.setY(cardBounds[1] - cornerSpacing);
        cursor.addChild(sprite);
        sprite = new Sprite3(cornerSprites[1]);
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
        deckRef = Card.newDeck();
        Card.shuffle(deckRef);
        hands = new Card[5];
        for (int i = 0; i < 5; ++i) {
            hands[i] = Card.draw(deckRef, false);
        }
        
        super.game.showMessage(context.getString("M_5CARDDRAW_GOODLUCK", "Good luck..."));

        state = DEALING;
        {
            // Each card starts further up so the hand drops in one after another
            int y = dealY;
            pendingCount = 0;
            for (int i = 0; i < 5; ++i)
            {
                Card card = hands[i];
                card.reset();
                card.render(rankMode, cardFaces[i], heldFrame, frameFrame, faceFrame, 13);
                card.sprite = handCards[i];
                Sprite3 sprite = handCards[i];
                sprite.position[0] = cardX[i];
                card.sprite = sprite;
                sprite.setModel(cardSprites[i]);
                sprite.startAnim();
                sprite.setBottom(y);

                BoundedSprite clip = new BoundedSprite(sprite, 16);
                clip.setValue(3, CARD_SCALE / 2);
                clip.setValue(4, 9);
                clip.setValue(10220222, 0);
                clip.setValue(0, dealY + cardSpacingH / 2);
                sprite.setClipY(clip);
                sprite.listener = this;
                pendingCount++;
                y -= CARD_SCALE << 1;
            }
        }
    }
    public final void remove() {
        if (bounds2 != null) {
            bounds2.remove();
        }
        super.remove();
    }
    private int pendingCount;
    private static final int
        DEALING = 2,
        IDLE = 3,
        DEAL_CLOCK = 5,
        DEALING2 = 6,
        DEALING3 = 7,
        REPLACING_BAD = 8,
        DEALING4 = 9;
    private static final int DRAW = 4;

    private void updateCursor() {
        cursor.position[0] = handCards[cursorIndex].position[0];
        cursor.position[1] = handCards[cursorIndex].position[1];
    }
    private void endRound() {
        showDialog(120, 10);
    }

    public final void onIndexChanged(int keyCode) {
        int gameAction = ((Canvas2) context).getGameAction(keyCode);
        switch (state) {
        case IDLE:
            switch (gameAction)
            {
                case 5: // right
                    cursorIndex++;
                    if (cursorIndex >= 5) {
                        cursorIndex = 0;
                    }
                    updateCursor();
                    return;
                case 2: // left
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 4;
                    }
                    updateCursor();
                    return;
                case 8: // fire
                    toggleHold(cursorIndex);
                    return;
                case 15: case 42:
                    if (handRank > 0)
                    {
                        cursor.stopAnim();
                        bounds2.remove();
                        showResult(false); // Cash in
                    }
                    break;

                case 17: case 35:
                {
                    if (heldCount == 0) return;
                    bounds2.remove();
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
                    state = DEALING2;
                    pendingCount = 0;
                    short dealerIdx = 1;
                    cursor.stopAnim();
                    for (int i = 0; i < 5; ++i)
                    {
                        if (held[i])
                        {
                            ++pendingCount;
                            handCards[i].setTimerAndTag(dealerIdx, ((byte) 1));
                            handCards[i].listener = this;
                            dealerIdx += 3;
                        }
                    }
                    return;
                }
                default: ;
            }
            return;
        default:
            super.onIndexChanged(keyCode);
        }
    }
    private void toggleHold(int handIdx) {
        state = DEAL_CLOCK;
        if (held[handIdx])
        {
            held[handIdx] = false;
            Sprite sprite = holdIconSource.copy();
            {
                sprite.setNext(cardSprites[handIdx]);
                sprite.setPlayMode(1);
            }
            handCards[handIdx].listener = null;
            handCards[handIdx].setModel(sprite);
            handCards[handIdx].listener = this;
            --heldCount;
            if (heldCount == 0) {
                dealButton.remove();
                super.game.refresh();
            }
        }
        else
        {
            held[handIdx] = true;
            Sprite sprite = holdIcons.copy();
            {
                sprite.setNext(heldSprite);
                sprite.setPlayMode(1);
            }
            handCards[handIdx].listener = null;
            handCards[handIdx].setModel(sprite);
            handCards[handIdx].listener = this;
            ++heldCount;
            if (heldCount == 1) {
                dealButton = context.addButton(bounds2, Config.showKeyHints ? "# "+context.getString("M_5CARDDRAW_DEAL", "draw"): context.getString("M_5CARDDRAW_DEAL", "draw"), (short) 12, 0);
                dealButton.setBottom(Canvas2.height);
                dealButton.setRight(Canvas2.width);
                dealButton.listener = this;
                dealButton.timers[2] = (short) 23032;
            }
        }
    }
    private void showResult(boolean discard) {
        handRank = Card.stripRank(Card.scoreHand(hands));
        // Ranks come in steps of 16; each step pays 5
        int payout = 5 * (handRank >> 4);
        super.game.addMoney(payout);

        state = DEALING4;

        for (int i = 0; i < 5; ++i)
        {
            handCards[i] = hands[i].sprite;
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
            if (handRank == 160)
            {
                endRound();
            }
            else
            {
                pendingCount = 0;
                short dealerIdx = discard ? (short) 24 : (short) 1;
                boolean noCardsLost = true;
                for (int i = 0; i < 5; ++i)
                {
                    held[i] = false;
                }
                for (int i = 0; i < 5; ++i)
                {
                    if (!hands[i].isWinning())
                    {
                        ++pendingCount;
                        hands[i].sprite.setTimerAndTag(dealerIdx, ((byte) 3));
                        hands[i].sprite.listener = this;
                        dealerIdx += 3;
                        noCardsLost = false;
                        state = DEALING4;
                    }
                }
                if (noCardsLost) {
                    dealReplacements();
                }
            }
        }
    }
    private void dealReplacements() {
        pendingCount = 0;
        state = REPLACING_BAD;

        Vector winners = new Vector();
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
                if (hands[i].isWinning())
                {
                    winners.addElement(hands[i]);
                }
            }
            int x = ((Canvas2.width) / 2)
                - ((cardSpacingW) * winners.size()
                + (gapSmall) * (winners.size() - 1)) / 2
                + (cardSpacingW) / 2;
            Card card;
            for (Enumeration e = winners.elements(); e.hasMoreElements();)
            {
                card = (Card) e.nextElement();
                Sprite3 sprite = card.sprite;
                if (sprite.position[0] == x) {
                    x += (cardSpacingW) + gapSmall;
                    continue;
                }
                BoundedSprite clip = new BoundedSprite(sprite, 15);
                clip.setValue(4, 9);
                clip.setValue(10220222, 0);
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
                sprite.setClipX(clip);
                x += (cardSpacingW) + gapSmall;
            }
            if (pendingCount == 0) // No card was moved
            {
                endRound();
            }
        }
    }
    public final void setValue(Sprite3 sprite, int style) {
        switch (style) { 
        case 1: {
            sprite.listener = null;
            Sprite3 card = sprite;
            BoundedSprite clip = new BoundedSprite(card, 16);
            clip.setValue(3, CARD_SCALE / 2);
            clip.setValue(4, 9);
            clip.setValue(10220222, 0);
            clip.setValue(0, getBottom() + cardSpacingH / 2);
            card.setClipY(clip);
            card.listener = this;
            return;
            } 
        case 2: {
            sprite.listener = null;
            Sprite3 card = sprite;
            card.setBottom(getBounds()[1]);
            BoundedSprite clip = new BoundedSprite(card, 16);
            clip.setValue(3, CARD_SCALE / 2);
            clip.setValue(4, 9);
            clip.setValue(10220222, 0);
            clip.setValue(0, dealY + cardSpacingH / 2);
            card.setClipY(clip);
            card.listener = this;
            break;
            }
        case 3:
            int handIdx = 0;
            for (int i = 0; i < 5; ++i) {
                if (sprite == handCards[i]) {
                    handIdx = i;
                }
            }
            toggleHold(handIdx);
            state = DEALING4;
            return;
        default:
        }
    }
    public final void bindFrame(Sprite3 sprite, Sprite frame) {
        switch (state) {
        case DEAL_CLOCK:
            state = IDLE;
            sprite.listener = this;
            break;
        case DEALING4:
            pendingCount--;
            if (pendingCount == 0) {
                short dealIdx = 1;
                for (int i = 0; i < 5; ++i)
                {
                    if (!hands[i].isWinning())
                    {
                        ++pendingCount;
                        handCards[i].setTimerAndTag(dealIdx, ((byte) 1));
                        handCards[i].listener = this;
                        dealIdx += 3;
                    }
                }
                return;
            }
            break;
        default: ;
        }
    }
    public final void initialize(Sprite3 sprite) {
        switch (sprite.timers[2]) {
        case 10:
            super.game.leaveGame();
            return;
        case 11:
            endRound();
            return;
        default: super.initialize(sprite);
        }
    }
    public final boolean contains(Sprite3 sprite, int x, int y) {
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
                            held[i] = false;
                        }
                        cursorIndex = 2;
                        updateCursor();
                        cursor.startAnim();
                        state = IDLE;
                        super.game.showMessage(context.getString("M_5CARDDRAW_DISCARD", "Select the cards you want to discard..."));
                        Card[] currentHand = new Card[5];
                        System.arraycopy(hands, 0, currentHand, 0, 5);
                        handRank = Card.stripRank(Card.scoreHand(currentHand));
                        bounds2 = new UiContainer(0, 0, Canvas2.width, Canvas2.height);
                        if (handRank > 0)
                        {
                            Sprite3 dealButton;
                            dealButton = context.addButton(bounds2, Config.showKeyHints ?
                                "* "+context.getString("M_5CARDDRAW_CASH_IN", "cash in")
                                : context.getString("M_5CARDDRAW_CASH_IN", "cash in"), (short) 13, 0);
                            dealButton.setBottom(Canvas2.height);
                            dealButton.setX(0);
                            dealButton.listener = this;
                            dealButton.timers[2] = (short) 23031;
                        }
                        
                        ((Canvas2) context).showLayer(bounds2);
                    }
                    break;
                case DEALING2:
                    pendingCount--;
                    if (pendingCount == 0) {
                        state = DEALING3;
                        pendingCount = 0;
                        short dealIdx = 1;
                        for (int i = 0; i < 5; ++i)
                        {
                            if (held[i]) {
                                ++pendingCount;
                                hands[i] = Card.draw(deckRef, false);
                                handCards[i].setModel(cardSprites[i]);
                                hands[i].reset();
                                hands[i].render(rankMode, cardFaces[i], heldFrame, frameFrame, faceFrame, 13);
                                hands[i].sprite = handCards[i];
                                hands[i].sprite.listener = this;
                                handCards[i].setTimerAndTag(dealIdx, ((byte) 2));
                                dealIdx += 3;
                            } else {
                                hands[i].reset();
                                hands[i].sprite = handCards[i];
                            }
                        }
                    }
                    break;
                case DEALING3:
                    pendingCount--;
                    if (pendingCount == 0) {
                        showResult(true);
                    }
                    break;
                case REPLACING_BAD:
                    pendingCount--;
                    if (pendingCount == 0) {
                        endRound();
                    }
                    break;
                case DEALING4:
                    pendingCount--;
                    if (pendingCount == 0) {
                        dealReplacements();
                    }
                    break;
                default: ;
            }
            break;
        default: ;
        }

        return true;
    }
    public final boolean hitTest(Sprite3 sprite, int flags, int x, int y) {
        if (flags == 408033) {
            switch (state) {
            case IDLE:
                switch (sprite.timers[2]) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    int handIdx = sprite.timers[2] - 2;
                    toggleHold(handIdx);
                return true;
                }
            }
        }
        return super.hitTest(sprite, flags, x, y);
    }
}
