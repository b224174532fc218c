import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BlackjackScreen extends BaseScreen
{
  private UiContainer screenArea;
  private static int cardPixelWidth;
  private static int cardPixelHeight;
  private static int cardOffset;
  private static int rowStartY;
  private static int rowSpacing;
  private static int twistButtonY;
  private static int stickButtonY;
  private Sprite coverSprite;
  private Sprite hiddenCardSprite;
  private Sprite backSprite;
  private int dealerCardCount;
  private int playerCardCount;
  private Vector deck;
  private Vector dealerHand;
  private Vector playerHand;
  private boolean dealerStood;
  private boolean stickPressed;
  private Image cardSheet;

  private static final int sizeMode = Config.sizeMode;
  private static int sourceX;
  private static int sourceY;
  private static int cardWidth;
  private static int cardHeight;
  private static int coverX;
  private static int coverY;
  private static int coverWidth;
  private static int coverHeight;
  private static int spareX;
  private static int faceDownY;
  private static int dealtSourceX;
  private static int dealtSourceY;
  private static int dealtWidth;
  private static int dealtHeight;
  private static int doubleWidth;
  private static int doubleY;
  private static int doubleSourceWidth;
  private static int doubleSourceHeight;
  private static int cardSheetIndex;

  // Layout metrics for the current screen size
  static
  {
    int m = sizeMode;
    if (m == 8) {
      sourceX = 0;
      sourceY = 0;
      cardWidth = 7;
      cardHeight = 7;
      coverX = 96;
      coverY = 0;
      coverWidth = 12;
      coverHeight = 12;
      spareX = 0;
      faceDownY = 0 + (cardHeight << 1);
      cardPixelWidth = 16;
      cardPixelHeight = 23;
      dealtSourceX = cardPixelWidth;
      dealtSourceY = faceDownY;
      dealtWidth = cardPixelWidth;
      dealtHeight = cardPixelHeight;
      doubleWidth = cardPixelWidth << 1;
      doubleY = faceDownY;
      doubleSourceWidth = cardPixelWidth;
      doubleSourceHeight = cardPixelHeight;
      cardOffset = 8;
      rowStartY = 20;
      stickButtonY = 36;
      twistButtonY = 62;
      rowSpacing = 10;
      cardSheetIndex = 1;
    } else {
      if (m == 12) {
        sourceX = 0;
        sourceY = 0;
        cardWidth = 8;
        cardHeight = 7;
        coverX = (cardWidth * 13);
        coverY = 0;
        coverWidth = 15;
        coverHeight = 17;
        spareX = 0;
        faceDownY = 0 + (cardHeight << 2);
        cardPixelWidth = 25;
        cardPixelHeight = 33;
        dealtSourceX = cardPixelWidth;
        dealtSourceY = faceDownY;
        dealtWidth = cardPixelWidth;
        dealtHeight = cardPixelHeight;
        doubleWidth = cardPixelWidth << 1;
        doubleY = faceDownY;
        doubleSourceWidth = cardPixelWidth;
        doubleSourceHeight = cardPixelHeight;
        cardOffset = 12;
        rowStartY = 19 + GameCanvas.topMargin;
        stickButtonY = 53;
        twistButtonY = 91;
        rowSpacing = 12;
        cardSheetIndex = 2;
      } else {
        if (m == 18) {
          sourceX = 0;
          sourceY = 0;
          cardWidth = 11;
          cardHeight = 7;
          coverX = (cardWidth * 13);
          coverY = 0;
          coverWidth = 19;
          coverHeight = 21;
          spareX = 0;
          faceDownY = 0 + (cardHeight << 2);
          cardPixelWidth = 33;
          cardPixelHeight = 45;
          dealtSourceX = cardPixelWidth;
          dealtSourceY = faceDownY;
          dealtWidth = cardPixelWidth;
          dealtHeight = cardPixelHeight;
          doubleWidth = cardPixelWidth << 1;
          doubleY = faceDownY;
          doubleSourceWidth = cardPixelWidth;
          doubleSourceHeight = cardPixelHeight;
          cardOffset = 18;
          rowStartY = (28 + GameCanvas.topMargin);
          stickButtonY = 93;
          twistButtonY = 142;
          rowSpacing = 12;
          cardSheetIndex = 2;
        } else {
          if (m == 36) {
            sourceX = 0;
            sourceY = 0;
            cardWidth = 22;
            cardHeight = 14;
            coverX = (cardWidth * 13);
            coverY = 0;
            coverWidth = 38;
            coverHeight = 42;
            spareX = 0;
            faceDownY = 0 + (cardHeight << 2);
            cardPixelWidth = 66;
            cardPixelHeight = 90;
            dealtSourceX = cardPixelWidth;
            dealtSourceY = faceDownY;
            dealtWidth = cardPixelWidth;
            dealtHeight = cardPixelHeight;
            doubleWidth = cardPixelWidth << 1;
            doubleY = faceDownY;
            doubleSourceWidth = cardPixelWidth;
            doubleSourceHeight = cardPixelHeight;
            cardOffset = 36;
            rowStartY = (56 + GameCanvas.topMargin);
            stickButtonY = 186;
            twistButtonY = 284;
            rowSpacing = 24;
            cardSheetIndex = 2;
          } else {
            if (m == 48) {
              sourceX = 0;
              sourceY = 0;
              cardWidth = 32;
              cardHeight = 28;
              coverX = (cardWidth * 13);
              coverY = 0;
              coverWidth = 60;
              coverHeight = 68;
              spareX = 0;
              faceDownY = 0 + (cardHeight << 2);
              cardPixelWidth = 100;
              cardPixelHeight = 132;
              dealtSourceX = cardPixelWidth;
              dealtSourceY = faceDownY;
              dealtWidth = cardPixelWidth;
              dealtHeight = cardPixelHeight;
              doubleWidth = cardPixelWidth << 1;
              doubleY = faceDownY;
              doubleSourceWidth = cardPixelWidth;
              doubleSourceHeight = cardPixelHeight;
              cardOffset = 48;
              rowStartY = (76 + GameCanvas.topMargin);
              stickButtonY = 212;
              twistButtonY = 364;
              rowSpacing = 48;
              cardSheetIndex = 2;
            } else {
              sourceX = 0;
              sourceY = 0;
              cardWidth = 16;
              cardHeight = 14;
              coverX = (cardWidth * 13);
              coverY = 0;
              coverWidth = 30;
              coverHeight = 34;
              spareX = 0;
              faceDownY = 0 + (cardHeight << 2);
              cardPixelWidth = 50;
              cardPixelHeight = 66;
              dealtSourceX = cardPixelWidth;
              dealtSourceY = faceDownY;
              dealtWidth = cardPixelWidth;
              dealtHeight = cardPixelHeight;
              doubleWidth = cardPixelWidth << 1;
              doubleY = faceDownY;
              doubleSourceWidth = cardPixelWidth;
              doubleSourceHeight = cardPixelHeight;
              cardOffset = 24;
              rowStartY = (38 + GameCanvas.topMargin);
              stickButtonY = 106;
              twistButtonY = 182;
              rowSpacing = 24;
              cardSheetIndex = 2;
            }
          }
        }
      }
    }
  }

  private Image loadCardSheet()
  {
    if (cardSheet == null) {
      try {
        cardSheet = Canvas2.createImage("cards.png");
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return cardSheet;
  }

  public BlackjackScreen(GameCanvas gameCanvas, int x, int y, int w, int h)
  {
    super(gameCanvas, x, y, w, h);
    this.dealerStood = false;
    this.stickPressed = false;
  }

  public final void buildUi()
  {
    Image sheet = loadCardSheet();
    if (sizeMode == 8) {
      this.coverSprite = new Sprite(sheet, this.coverX, this.coverY, this.coverWidth, this.coverHeight, 4, 15, 2);
    } else {
      this.coverSprite = new Sprite(sheet, this.coverX, this.coverY, this.coverWidth, this.coverHeight, 4);
    }
    this.hiddenCardSprite = new Sprite(sheet, this.sourceX, this.sourceY, this.cardWidth, this.cardHeight, 52, 15, 13);
    this.backSprite = new Sprite(sheet, 0, this.faceDownY, this.cardPixelWidth, this.cardPixelHeight, 1);
    new Sprite(sheet, this.dealtSourceX, this.dealtSourceY, this.dealtWidth, this.dealtHeight, 1);
    new Sprite(sheet, this.doubleWidth, this.doubleY, this.doubleSourceWidth, this.doubleSourceHeight, 4);
    resetRound();
    this.game.showMessage(this.context.getString("M_BLACKJACK_DEALER", "Dealer must stick on 17 and draw to 16..."));
    showDialog(96, 7);
  }

  private void resetRound() {
    this.dealerCardCount = 0;
    this.playerCardCount = 0;
    this.dealerStood = false;
    this.stickPressed = false;
    this.deck = Card.newDeck();
    Card.shuffle(this.deck);
    this.dealerHand = new Vector();
    this.playerHand = new Vector();
  }

  private void dealCard(int who)
  {
    Card card = Card.draw(this.deck, false);
    // With a two-card player 21, the dealer's second card is redrawn if it would complete a Blackjack
    if ((this.playerCardCount == 2) && (bestTotal(this.playerHand) == 21) && (this.dealerCardCount == 1)) {
      int value = card.getRank();
      if ((bestTotal(this.dealerHand) == 10) && (value == 1)) {
        dealCard(5);
        return;
      }
      if ((bestTotal(this.dealerHand) == 11) && ((value == 10) || (value == 11) || (value == 12) || (value == 13))) {
        dealCard(5);
        return;
      }
    }

    Image frame = Canvas2.createImage(this.cardPixelWidth, this.cardPixelHeight, 0);
    card.render(this.cardSheetIndex, frame, this.backSprite, this.hiddenCardSprite, this.coverSprite, 13);

    Sprite3 cardSprite = new Sprite3(new Sprite(frame));
    cardSprite.setX(getBounds()[0] + getBounds()[2]);

    cardSprite.timers[2] = 2;
    addChild(cardSprite);
    cardSprite.listener = this;

    BoundedSprite clipSprite = new BoundedSprite(cardSprite, 15);
    clipSprite.setValue(10220222, 0);
    clipSprite.setValue(4, 9);
    clipSprite.setValue(3, 0 - this.cardOffset);
    cardSprite.setClipX(clipSprite);

    switch (who) {
      case 5:
        cardSprite.setY(this.stickButtonY);
        clipSprite.setValue(1, this.rowStartY + this.cardPixelWidth / 2 + this.dealerCardCount * this.rowSpacing);
        this.state = 4;
        this.dealerCardCount += 1;
        this.dealerHand.addElement(card);
        break;
      case 4:
        cardSprite.setY(this.twistButtonY);
        clipSprite.setValue(1, this.rowStartY + this.cardPixelWidth / 2 + this.playerCardCount * this.rowSpacing);
        this.state = 3;
        this.playerCardCount += 1;
        this.playerHand.addElement(card);
        break;
      default:
        break;
    }
  }

  public final void remove()
  {
    if (this.screenArea != null) {
      this.screenArea.remove();
    }
    super.remove();
  }

  private final void showActionMenu() {
    if (this.stickPressed) {
      playDealer();
    } else {
      this.state = 1;
      this.screenArea = new UiContainer(0, 0, Canvas2.width, Canvas2.height);

      Sprite3 sprite = this.context.addButton(this.screenArea, Config.showKeyHints ? "* " + this.context.getString("M_BLACKJACK_STICK", "stick") : this.context.getString("M_BLACKJACK_STICK", "stick"), (short)1, 0);

      sprite.setBottom(Canvas2.height);
      sprite.setX(0);
      sprite.timers[2] = 23031;
      sprite.listener = this;

      sprite.listener = this;

      sprite = this.context.addButton(this.screenArea, Config.showKeyHints ? "# " + this.context.getString("M_BLACKJACK_TWIST", "twist") : this.context.getString("M_BLACKJACK_TWIST", "twist"), (short)0, 0);

      sprite.setBottom(Canvas2.height);
      sprite.setRight(Canvas2.width);
      sprite.timers[2] = 23032;
      sprite.listener = this;

      sprite.listener = this;
      ((Canvas2)this.context).showLayer(this.screenArea);
    }
  }

  private final void playDealer() {
    if (dealerValue() < 17) {
      dealCard(5);
    } else {
      this.dealerStood = true;
      if (dealerValue() > playerValue()) {
        showDialog(2, 11);
      } else if (dealerValue() < playerValue()) {
        this.game.showMessage(this.context.getString("M_BLACKJACK_DEALER_STICK", "I've got to stick on") + " " + dealerValue() + ".");
        showDialog(96, 8);
      } else {
        showDialog(1, 12);
      }
    }
  }

  private final void awardWinnings()
  {
    int winnings = 25;
    this.game.showMessage(this.context.getString("M_SLOTS_YOU_WON", "You won") + " $" + winnings);
    this.game.addMoney(winnings);
    showDialog(120, 3);
  }

  public final void onIndexChanged(int i)
  {
    int key = ((Canvas2)this.context).getGameAction(i);
    switch (this.state) {
      case 1:
        switch (key)
        {
        case 17:
        case 35:
          this.game.acknowledgeKey();
          dealCard(4);
          this.screenArea.remove();
          return;
        case 15:
        case 42:
          this.game.acknowledgeKey();
          this.stickPressed = true;
          if (this.dealerStood && (dealerValue() > playerValue())) {
            this.game.showMessage(this.context.getString("M_BLACKJACK_CPU_WON", "I beat you!"));
            showDialog(96, 3);
          } else if ((!this.dealerStood) || (playerValue() < dealerValue())) {
            playDealer();
            this.screenArea.remove();
          } else {
            this.game.showMessage(this.context.getString("M_BLACKJACK_YOU_WON", "You beat me!"));
            showDialog(96, 8);
          }
          return;
        default:
          break;
        }
        return;
      default:
        super.onIndexChanged(i);
        break;
    }
  }

  // Aces count as 1
  private static int hardTotal(Vector hand) {
    int sum = 0;
    Enumeration cards = hand.elements();
    while (cards.hasMoreElements()) {
      Card card = (Card)cards.nextElement();
      int rank = card.getRank();
      switch (rank)
      {
      case 1:
        sum += 1;
        break;
      case 11:
      case 12:
      case 13:
        sum += 10;
        break;
      default:
        sum += rank;
      }
    }

    return sum;
  }

  private static int bestTotal(Vector hand) {
    int sum = 0;
    Enumeration cards = hand.elements();
    while (cards.hasMoreElements()) {
      Card card = (Card)cards.nextElement();
      int rank = card.getRank();
      switch (rank)
      {
      case 1:
        if (sum + 11 > 21) {
          sum += 1;
        } else {
          sum += 11;
        }
        break;
      case 11:
      case 12:
      case 13:
        sum += 10;
        break;
      default:
        sum += rank;
      }
    }

    return sum;
  }

  private final int handValue(Vector hand)
  {
    int bestSum = bestTotal(hand);
    int minimumAceSum = hardTotal(hand);
    return bestSum > 21 ? minimumAceSum : bestSum;
  }

  private final int playerValue() {
    return handValue(this.playerHand);
  }

  private final int dealerValue() {
    return handValue(this.dealerHand);
  }

  private final String describeHand(Vector hand)
  {
    boolean hasAce = false;
    Enumeration cards = hand.elements();
    while (cards.hasMoreElements()) {
      Card card = (Card)cards.nextElement();
      if (card.getRank() == 1) {
        hasAce = true;
        break;
      }
    }
    if (hasAce) {
      int bestSum = bestTotal(hand);
      int min = hardTotal(hand);
      if ((bestSum > 21) || (bestSum == min)) {
        return String.valueOf(min);
      }
      return String.valueOf(hardTotal(hand) + " " + this.context.getString("M_BLACKJACK_OR", "or") + " " + bestTotal(hand));
    }
    return String.valueOf(bestTotal(hand));
  }

  public final void initialize(Sprite3 sprite3) {
    switch (sprite3.timers[2]) {
    default:
      super.initialize(sprite3);
      break;
    case 6:
      if (this.playerCardCount == 0) {
        this.game.showMessage(this.context.getString("M_BLACKJACK_CARDS", "These are your cards"));
      }
      dealCard(4);
      break;
    case 10:
      playDealer();
      break;
    case 9:
      if (this.state == 1) {
        this.game.showMessage(this.context.getString("M_BLACKJACK_TWIST_DIALOG", "Twist or stick?"));
      }
      break;
    case 7:
      dealCard(5);
      break;
    case 12:
      clear();
      resetRound();
      this.game.showMessage(this.context.getString("M_BLACKJACK_DRAW", "Draw - deal again..."));
      dealCard(5);
      break;
    case 11:
      if (playerValue() > 21) {
        switch (Canvas2.randomInt(3)) {
        case 0:
          this.game.showMessage(this.context.getString("M_BLACKJACK_BUST1", "You blew it!"));
          break;
        case 1:
          this.game.showMessage(this.context.getString("M_BLACKJACK_BUST2", "You've gone bust!"));
          break;
        case 2:
          this.game.showMessage(this.context.getString("M_BLACKJACK_BUST3", "That's one twist too many!"));
        }
      } else {
        this.game.showMessage(this.context.getString("M_BLACKJACK_CPU_WON", "I beat you!"));
      }
      showDialog(120, 3);
      break;
    case 3:
      this.game.leaveGame();
      break;
    case 8:
      awardWinnings();
      break;
    }
  }

  public final boolean contains(Sprite3 sprite3, int x, int y)
  {
    switch (sprite3.timers[2]) {
    default:
      break;
    case 2:
      switch (this.state) {
      case 3:
        switch (this.playerCardCount) {
        case 1:
          dealCard(4);
          break;
        case 2:
          if (playerValue() == 21) {
            this.game.showMessage(this.context.getString("M_BLACKJACK_BJ", "You've got Blackjack!"));
            showDialog(96, 10);
          } else {
            this.game.showMessage(this.context.getString("M_BLACKJACK_YOU_GOT", "You've got") + " " + describeHand(this.playerHand) + ".");
            showDialog(96, 9);
            showActionMenu();
          }
          break;
        default:
          if (playerValue() > 21) {
            this.game.showMessage(this.context.getString("M_BLACKJACK_PLAYER_BUST", "You've gone bust"));
            showDialog(96, 3);
          } else {
            this.game.showMessage(this.context.getString("M_BLACKJACK_YOU_GOT", "You've got") + " " + describeHand(this.playerHand) + ".");
            if (playerValue() == 21)
            {
              showDialog(48, 10);
              return true;
            }
            showDialog(96, 9);
            showActionMenu();
          }
        }
        break;
      case 4:
        switch (this.dealerCardCount) {
        case 1:
          dealCard(4);
          break;
        default:
          if (dealerValue() > 21) {
            this.game.showMessage(this.context.getString("M_BLACKJACK_CPU_BUST", "I've gone bust!"));
            showDialog(96, 8);
          } else {
            this.game.showMessage(this.context.getString("M_BLACKJACK_I_GOT", "I've got") + " " + describeHand(this.dealerHand) + ".");
            showDialog(96, 10);
          }
          break;
        case 2:
          if (dealerValue() == 21) {
            this.game.showMessage(this.context.getString("M_BLACKJACK_CPU_BJ", "I've got Blackjack!"));
            showDialog(96, 11);
          } else if ((playerValue() == 21) && (this.playerCardCount == 2)) {
            awardWinnings();
          } else {
            this.game.showMessage(this.context.getString("M_BLACKJACK_I_GOT", "I've got") + " " + describeHand(this.dealerHand) + ".");
            showDialog(96, 10);
          }
          break;
        }
      }
    }

    return true;
  }
}
