/*
 * Runs one blackjack round against a computer dealer: it builds card sprites from a single sheet,
 * deals animated cards into two rows, scores hands and pays a fixed win. Control moves through
 * callbacks. dealCard starts a slide tween, onTweenEvent reacts when a dealt card's tween reports
 * in and opens a dialog, and onRemoved reads the tag of a removed sprite to pick the next step.
 * The field state records whose card is moving (3 player, 4 dealer) or that stick/twist input is
 * awaited (1). The counts, hands and flags dealerStood and stickPressed are shared by these
 * callbacks, and resetRound clears them.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class BlackjackScreen extends BaseScreen
{
  /**
   * Layer holding the stick and twist buttons; it exists only while state 1 input is awaited, and
   * remove() tears it down if still present.
   */
  private UiContainer screenArea;
  private static int cardPixelWidth;
  private static int cardPixelHeight;
  private static int dealSpeed;
  private static int rowStartX;
  private static int rowSpacing;
  private static int playerRowY;
  private static int dealerRowY;
  private Sprite suitSprite;
  private Sprite valueSprite;
  private Sprite faceSprite;
  private int dealerCardCount;
  private int playerCardCount;
  private Vector deck;
  private Vector dealerHand;
  private Vector playerHand;
  /**
   * Set once the dealer reaches 17 or more in playDealer; cleared only by resetRound.
   */
  private boolean dealerStood;
  /**
   * Once true, showActionMenu hands control to playDealer instead of offering buttons again.
   */
  private boolean stickPressed;
  private Image cardSheet;

  private static final int sizeMode = Config.sizeMode;
  private static int valueX;
  private static int valueY;
  private static int valueWidth;
  private static int valueHeight;
  private static int suitX;
  private static int suitY;
  private static int suitWidth;
  private static int suitHeight;
  private static int spareX;
  private static int cardRowY;
  private static int backX;
  private static int backY;
  private static int backWidth;
  private static int backHeight;
  private static int flipX;
  private static int flipY;
  private static int flipWidth;
  private static int flipHeight;
  private static int cardStyle;

  // Layout metrics for the current screen size
  static
  {
    // Sizes 8, 12, 18, 36 and 48 have their own metrics; any other value falls to the last branch.
    // In every branch the card row sits below the value and suit strips (two value heights for
    // size 8, four otherwise), and the back and flip frames follow the face frame one card width
    // apart.
    int m = sizeMode;
    if (m == 8) {
      valueX = 0;
      valueY = 0;
      valueWidth = 7;
      valueHeight = 7;
      suitX = 96;
      suitY = 0;
      suitWidth = 12;
      suitHeight = 12;
      spareX = 0;
      cardRowY = 0 + (valueHeight << 1);
      cardPixelWidth = 16;
      cardPixelHeight = 23;
      backX = cardPixelWidth;
      backY = cardRowY;
      backWidth = cardPixelWidth;
      backHeight = cardPixelHeight;
      flipX = cardPixelWidth << 1;
      flipY = cardRowY;
      flipWidth = cardPixelWidth;
      flipHeight = cardPixelHeight;
      dealSpeed = 8;
      rowStartX = 20;
      dealerRowY = 36;
      playerRowY = 62;
      rowSpacing = 10;
      cardStyle = 1;
    } else {
      if (m == 12) {
        valueX = 0;
        valueY = 0;
        valueWidth = 8;
        valueHeight = 7;
        suitX = (valueWidth * 13);
        suitY = 0;
        suitWidth = 15;
        suitHeight = 17;
        spareX = 0;
        cardRowY = 0 + (valueHeight << 2);
        cardPixelWidth = 25;
        cardPixelHeight = 33;
        backX = cardPixelWidth;
        backY = cardRowY;
        backWidth = cardPixelWidth;
        backHeight = cardPixelHeight;
        flipX = cardPixelWidth << 1;
        flipY = cardRowY;
        flipWidth = cardPixelWidth;
        flipHeight = cardPixelHeight;
        dealSpeed = 12;
        rowStartX = 19 + GameCanvas.topMargin;
        dealerRowY = 53;
        playerRowY = 91;
        rowSpacing = 12;
        cardStyle = 2;
      } else {
        if (m == 18) {
          valueX = 0;
          valueY = 0;
          valueWidth = 11;
          valueHeight = 7;
          suitX = (valueWidth * 13);
          suitY = 0;
          suitWidth = 19;
          suitHeight = 21;
          spareX = 0;
          cardRowY = 0 + (valueHeight << 2);
          cardPixelWidth = 33;
          cardPixelHeight = 45;
          backX = cardPixelWidth;
          backY = cardRowY;
          backWidth = cardPixelWidth;
          backHeight = cardPixelHeight;
          flipX = cardPixelWidth << 1;
          flipY = cardRowY;
          flipWidth = cardPixelWidth;
          flipHeight = cardPixelHeight;
          dealSpeed = 18;
          rowStartX = (28 + GameCanvas.topMargin);
          dealerRowY = 93;
          playerRowY = 142;
          rowSpacing = 12;
          cardStyle = 2;
        } else {
          if (m == 36) {
            valueX = 0;
            valueY = 0;
            valueWidth = 22;
            valueHeight = 14;
            suitX = (valueWidth * 13);
            suitY = 0;
            suitWidth = 38;
            suitHeight = 42;
            spareX = 0;
            cardRowY = 0 + (valueHeight << 2);
            cardPixelWidth = 66;
            cardPixelHeight = 90;
            backX = cardPixelWidth;
            backY = cardRowY;
            backWidth = cardPixelWidth;
            backHeight = cardPixelHeight;
            flipX = cardPixelWidth << 1;
            flipY = cardRowY;
            flipWidth = cardPixelWidth;
            flipHeight = cardPixelHeight;
            dealSpeed = 36;
            rowStartX = (56 + GameCanvas.topMargin);
            dealerRowY = 186;
            playerRowY = 284;
            rowSpacing = 24;
            cardStyle = 2;
          } else {
            if (m == 48) {
              valueX = 0;
              valueY = 0;
              valueWidth = 32;
              valueHeight = 28;
              suitX = (valueWidth * 13);
              suitY = 0;
              suitWidth = 60;
              suitHeight = 68;
              spareX = 0;
              cardRowY = 0 + (valueHeight << 2);
              cardPixelWidth = 100;
              cardPixelHeight = 132;
              backX = cardPixelWidth;
              backY = cardRowY;
              backWidth = cardPixelWidth;
              backHeight = cardPixelHeight;
              flipX = cardPixelWidth << 1;
              flipY = cardRowY;
              flipWidth = cardPixelWidth;
              flipHeight = cardPixelHeight;
              dealSpeed = 48;
              rowStartX = (76 + GameCanvas.topMargin);
              dealerRowY = 212;
              playerRowY = 364;
              rowSpacing = 48;
              cardStyle = 2;
            } else {
              valueX = 0;
              valueY = 0;
              valueWidth = 16;
              valueHeight = 14;
              suitX = (valueWidth * 13);
              suitY = 0;
              suitWidth = 30;
              suitHeight = 34;
              spareX = 0;
              cardRowY = 0 + (valueHeight << 2);
              cardPixelWidth = 50;
              cardPixelHeight = 66;
              backX = cardPixelWidth;
              backY = cardRowY;
              backWidth = cardPixelWidth;
              backHeight = cardPixelHeight;
              flipX = cardPixelWidth << 1;
              flipY = cardRowY;
              flipWidth = cardPixelWidth;
              flipHeight = cardPixelHeight;
              dealSpeed = 24;
              rowStartX = (38 + GameCanvas.topMargin);
              dealerRowY = 106;
              playerRowY = 182;
              rowSpacing = 24;
              cardStyle = 2;
            }
          }
        }
      }
    }
  }

  /**
   * Loads the sheet lazily and caches it. If loading throws, the trace is printed and null is
   * returned, and the next call tries again.
   */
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
      // Size 8 passes extra frame-layout arguments for the suit strip; the other sizes use the
      // four-frame form.
      this.suitSprite = new Sprite(sheet, this.suitX, this.suitY, this.suitWidth, this.suitHeight, 4, 15, 2);
    } else {
      this.suitSprite = new Sprite(sheet, this.suitX, this.suitY, this.suitWidth, this.suitHeight, 4);
    }
    this.valueSprite = new Sprite(sheet, this.valueX, this.valueY, this.valueWidth, this.valueHeight, 52, 15, 13);
    this.faceSprite = new Sprite(sheet, 0, this.cardRowY, this.cardPixelWidth, this.cardPixelHeight, 1);
    new Sprite(sheet, this.backX, this.backY, this.backWidth, this.backHeight, 1);
    new Sprite(sheet, this.flipX, this.flipY, this.flipWidth, this.flipHeight, 4);
    // The round is reset before the intro dialog; that dialog's tag 7 makes onRemoved deal the
    // dealer's first card.
    resetRound();
    this.game.showMessage(this.context.getString("M_BLACKJACK_DEALER", "Dealer must stick on 17 and draw to 16..."));
    showDialog(96, 7);
  }

  /**
   * Starts a fresh round: counts and flags cleared, a new shuffled deck and empty hands. It does
   * not remove sprites already on screen; the draw path calls clear() first.
   */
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

  /**
   * who is 5 for the dealer and 4 for the player; any other value still draws and renders a card
   * but never adds or positions it.
   */
  private void dealCard(int who)
  {
    Card card = Card.draw(this.deck, false);
    // With a two-card player 21, the dealer's second card is redrawn if it would complete a Blackjack
    if ((this.playerCardCount == 2) && (bestTotal(this.playerHand) == 21) && (this.dealerCardCount == 1)) {
      int rank = card.getRank();
      if ((bestTotal(this.dealerHand) == 10) && (rank == 1)) {
        dealCard(5);
        return;
      }
      if ((bestTotal(this.dealerHand) == 11) && ((rank == 10) || (rank == 11) || (rank == 12) || (rank == 13))) {
        dealCard(5);
        return;
      }
    }

    Image cardImage = Canvas2.createImage(this.cardPixelWidth, this.cardPixelHeight, 0);
    card.render(this.cardStyle, cardImage, this.faceSprite, this.valueSprite, this.suitSprite, 13);

    Sprite3 cardSprite = new Sprite3(new Sprite(cardImage));
    // The card starts at the right edge of this screen's bounds (x plus width) and slides left
    // into place.
    cardSprite.setX(getBounds()[0] + getBounds()[2]);

    // Tag 2 marks a dealt card; onTweenEvent acts only on this tag.
    cardSprite.timers[2] = 2;
    addChild(cardSprite);
    cardSprite.listener = this;

    BoundedSprite slide = new BoundedSprite(cardSprite, 15);
    slide.setValue(10220222, 0);
    slide.setValue(4, 9);
    slide.setValue(3, 0 - this.dealSpeed);
    cardSprite.setTweenX(slide);

    switch (who) {
      case 5:
        cardSprite.setY(this.dealerRowY);
        // Resting x is row start plus half a card plus one spacing per card already in the row.
        // With size 8, the first dealer card gives 20 + 8 + 0 = 28 and the second 38. The count is
        // raised after this, so the first card uses index 0.
        slide.setValue(1, this.rowStartX + this.cardPixelWidth / 2 + this.dealerCardCount * this.rowSpacing);
        // state 4 tells onTweenEvent the moving card is the dealer's; the player branch sets 3.
        this.state = 4;
        this.dealerCardCount += 1;
        this.dealerHand.addElement(card);
        break;
      case 4:
        cardSprite.setY(this.playerRowY);
        slide.setValue(1, this.rowStartX + this.cardPixelWidth / 2 + this.playerCardCount * this.rowSpacing);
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

  /**
   * After stick the dealer keeps drawing instead of the menu reappearing. Otherwise state 1
   * enables onKeyDown and two buttons are placed in the bottom corners: stick on the left (tag
   * 23031), twist on the right (tag 23032).
   */
  private final void showActionMenu() {
    if (this.stickPressed) {
      playDealer();
    } else {
      this.state = 1;
      this.screenArea = new UiContainer(0, 0, Canvas2.width, Canvas2.height);

      // With key hints on, the labels are prefixed with the star and pound keys that onKeyDown
      // accepts.
      Sprite3 sprite = this.context.addButton(this.screenArea, Config.showKeyHints ? "* " + this.context.getString("M_BLACKJACK_STICK", "stick") : this.context.getString("M_BLACKJACK_STICK", "stick"), (short)1, 0);

      sprite.setBottom(Canvas2.height);
      sprite.setX(0);
      sprite.timers[2] = 23031;
      sprite.listener = this;

      sprite = this.context.addButton(this.screenArea, Config.showKeyHints ? "# " + this.context.getString("M_BLACKJACK_TWIST", "twist") : this.context.getString("M_BLACKJACK_TWIST", "twist"), (short)0, 0);

      sprite.setBottom(Canvas2.height);
      sprite.setRight(Canvas2.width);
      sprite.timers[2] = 23032;
      sprite.listener = this;
      this.context.showLayer(this.screenArea);
    }
  }

  /**
   * Each dealer card below 17 goes through dealCard, its tween, a tag-10 dialog and onRemoved,
   * which calls back here, so the loop runs through callbacks. At 17 or more the dealer stands: a
   * higher dealer total leads to tag 11 (loss), a lower one to tag 8 (payout), and a tie to tag 12
   * (redeal). Dealer busts are caught in onTweenEvent before this point.
   */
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

  /**
   * The prize is a fixed 25 whatever the hand. Tag 3 ends the game once the dialog is removed.
   */
  private final void awardWinnings()
  {
    int winnings = 25;
    this.game.showMessage(this.context.getString("M_SLOTS_YOU_WON", "You won") + " $" + winnings);
    this.game.addMoney(winnings);
    showDialog(120, 3);
  }

  /**
   * Keys are handled here only in state 1; every other state defers to the base screen.
   */
  public final void onKeyDown(int keyCode)
  {
    int key = this.context.getGameAction(keyCode);
    switch (this.state) {
      case 1:
        switch (key)
        {
        // Twist: game action 17 or the pound key deals another player card and removes the
        // buttons; the next step comes from the card's tween.
        case 17:
        case Canvas.KEY_POUND:
          this.game.acknowledgeKey();
          dealCard(4);
          this.screenArea.remove();
          return;
        case 15:
        case Canvas.KEY_STAR:
          this.game.acknowledgeKey();
          this.stickPressed = true;
          // Stick: if the dealer already stood higher, the player loses outright. If the dealer
          // has not stood, the dealer plays. If the dealer stood at or below the player, the
          // player wins, so a tie pays out on this path.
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
        super.onKeyDown(keyCode);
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

  /**
   * Each ace counts 11 if that keeps the running total at 21 or less, otherwise 1, so the result
   * depends on card order and can exceed 21. Two aces give 11 + 1 = 12. A 9, ace and 5 give 9 + 11
   * + 5 = 25.
   */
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

  /**
   * Uses the ace-high total unless it is over 21, then the all-aces-as-1 total. The 9, ace, 5 hand
   * scores 15, not 25.
   */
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

  /**
   * A hand with an ace whose high total is 21 or less and differs from the low total is shown as
   * both, for example ace and 6 as 7 or 17. Any other hand shows a single number.
   */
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
      return hardTotal(hand) + " " + this.context.getString("M_BLACKJACK_OR", "or") + " " + bestTotal(hand);
    }
    return String.valueOf(bestTotal(hand));
  }

  /**
   * The tags match the second arguments passed to showDialog in this class: 7 and 6 deal the first
   * dealer or player card, 9 prompts for input, 10 lets the dealer play on, 11 reports a loss, 8
   * pays, 3 leaves and 12 redeals.
   */
  public final void onRemoved(Sprite3 sprite) {
    switch (sprite.timers[2]) {
    default:
      super.onRemoved(sprite);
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
      // Draw: the table sprites are cleared and a new round starts with the dealer's first card,
      // without returning to buildUi.
      clear();
      resetRound();
      this.game.showMessage(this.context.getString("M_BLACKJACK_DRAW", "Draw - deal again..."));
      dealCard(5);
      break;
    case 11:
      // A bust player gets one of three random messages; otherwise the dealer simply had the
      // higher total.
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

  /**
   * Always returns true. Tag-2 cards drive dealing: the dealer's first card triggers the player's
   * first, the player's first triggers the second, and later steps open dialogs whose tags
   * continue the round in onRemoved.
   */
  public final boolean onTweenEvent(Sprite3 sprite, int kind, int event)
  {
    switch (sprite.timers[2]) {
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
          // Two cards worth 21 is Blackjack. Tag 10 sends play to the dealer, where the redraw
          // rule in dealCard guarantees the payout.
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
          // Third and later player cards: over 21 ends the round via tag 3 with no payout.
          if (playerValue() > 21) {
            this.game.showMessage(this.context.getString("M_BLACKJACK_PLAYER_BUST", "You've gone bust"));
            showDialog(96, 3);
          } else {
            this.game.showMessage(this.context.getString("M_BLACKJACK_YOU_GOT", "You've got") + " " + describeHand(this.playerHand) + ".");
            // Reaching 21 with three or more cards skips the menu and passes straight to the
            // dealer.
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
        // The dealer's first card at round start is followed by the player's first card.
        case 1:
          dealCard(4);
          break;
        default:
          // Third and later dealer cards: a bust pays the player (tag 8), otherwise tag 10 loops
          // back to playDealer.
          if (dealerValue() > 21) {
            this.game.showMessage(this.context.getString("M_BLACKJACK_CPU_BUST", "I've gone bust!"));
            showDialog(96, 8);
          } else {
            this.game.showMessage(this.context.getString("M_BLACKJACK_I_GOT", "I've got") + " " + describeHand(this.dealerHand) + ".");
            showDialog(96, 10);
          }
          break;
        case 2:
          // The dealer's second card: a dealer 21 beats the player (tag 11). A player two-card 21
          // pays at once. Any other total continues the dealer loop.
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
