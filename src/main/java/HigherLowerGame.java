/*
 * Runs a five-card higher-or-lower round. buildUi lays out five face-down card slots, draws five
 * cards from a shuffled deck, renders their faces in advance and flips the first one. Each guess
 * is stored in lastGuess and flips the next slot. When a flip reaches its face frame,
 * onModelChanged compares that card's rank with the previous card's. A correct guess asks again
 * until the fifth card, which pays 25; a wrong one shows a loss message and a dialog. The state
 * field gates input: 1 accepts a guess, and 2 means a flip is playing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class HigherLowerGame extends BaseScreen
{
  /**
   * Screen size class for the static block below. Any unlisted value falls back to the default
   * metrics, and buildUi builds the suit sprite differently for class 8.
   */
  private static final int sizeMode = Config.sizeMode;
  
  private static int originX;
  private static int originY;
  private static int valueWidth;
  private static int valueHeight;
  private static int suitX;
  private static int suitY;
  private static int suitWidth;
  private static int suitHeight;
  private static int padding;
  private static int lowerRowY;
  private static int cardWidth;
  private static int cardHeight;
  private static int backX;
  private static int backY;
  private static int backWidth;
  private static int backHeight;
  private static int flipX;
  private static int flipY;
  private static int flipWidth;
  private static int flipHeight;
  private static int cardY;
  private static int cardGap;
  /**
   * Passed to Card.render as the drawing style. Size class 8 uses 1; every other class uses 2.
   */
  private static int cardStyle;
  
  // Layout metrics for the card sheet, chosen by the screen size class
  static {
    switch (sizeMode) {
    case 8: 
      originX = 0;
      originY = 0;
      valueWidth = 7;
      valueHeight = 7;
      suitX = 96;
      suitY = 0;
      suitWidth = 12;
      suitHeight = 12;
      padding = 0;
      // The lower row starts below the value glyph rows and holds the face, back and flip frames
      // side by side at x 0, cardWidth and 2 × cardWidth. Here it starts below two 7-pixel rows,
      // so at y 14; the other classes skip four rows, so class 12 starts at y 28.
      lowerRowY = padding + valueHeight * 2;
      cardWidth = 16;
      cardHeight = 23;
      backX = cardWidth;
      backY = lowerRowY;
      backWidth = cardWidth;
      backHeight = cardHeight;
      flipX = cardWidth * 2;
      flipY = lowerRowY;
      flipWidth = cardWidth;
      flipHeight = cardHeight;
      cardY = 45;
      cardGap = 2;
      cardStyle = 1;
      break;
    case 12: 
      originX = 0;
      originY = 0;
      valueWidth = 8;
      valueHeight = 7;
      suitX = valueWidth * 13;
      suitY = 0;
      suitWidth = 15;
      suitHeight = 17;
      padding = 0;
      lowerRowY = padding + valueHeight * 4;
      cardWidth = 25;
      cardHeight = 33;
      backX = cardWidth;
      backY = lowerRowY;
      backWidth = cardWidth;
      backHeight = cardHeight;
      flipX = cardWidth * 2;
      flipY = lowerRowY;
      flipWidth = cardWidth;
      flipHeight = cardHeight;
      cardY = 70;
      cardGap = 3;
      cardStyle = 2;
      break;
    case 18: 
      originX = 0;
      originY = 0;
      valueWidth = 11;
      valueHeight = 7;
      suitX = valueWidth * 13;
      suitY = 0;
      suitWidth = 19;
      suitHeight = 21;
      padding = 0;
      lowerRowY = padding + valueHeight * 4;
      cardWidth = 33;
      cardHeight = 45;
      backX = cardWidth;
      backY = lowerRowY;
      backWidth = cardWidth;
      backHeight = cardHeight;
      flipX = cardWidth * 2;
      flipY = lowerRowY;
      flipWidth = cardWidth;
      flipHeight = cardHeight;
      cardY = 112;
      cardGap = 4;
      cardStyle = 2;
      break;
    case 36: 
      originX = 0;
      originY = 0;
      valueWidth = 22;
      valueHeight = 14;
      suitX = valueWidth * 13;
      suitY = 0;
      suitWidth = 38;
      suitHeight = 42;
      padding = 0;
      lowerRowY = padding + valueHeight * 4;
      cardWidth = 66;
      cardHeight = 90;
      backX = cardWidth;
      backY = lowerRowY;
      backWidth = cardWidth;
      backHeight = cardHeight;
      flipX = cardWidth * 2;
      flipY = lowerRowY;
      flipWidth = cardWidth;
      flipHeight = cardHeight;
      cardY = 224;
      cardGap = 8;
      cardStyle = 2;
      break;
    case 48: 
      originX = 0;
      originY = 0;
      valueWidth = 32;
      valueHeight = 28;
      suitX = valueWidth * 13;
      suitY = 0;
      suitWidth = 60;
      suitHeight = 68;
      padding = 0;
      lowerRowY = padding + valueHeight * 4;
      cardWidth = 100;
      cardHeight = 132;
      backX = cardWidth;
      backY = lowerRowY;
      backWidth = cardWidth;
      backHeight = cardHeight;
      flipX = cardWidth * 2;
      flipY = lowerRowY;
      flipWidth = cardWidth;
      flipHeight = cardHeight;
      cardY = 224;
      cardGap = 8;
      cardStyle = 2;
      break;
    default: 
      originX = 0;
      originY = 0;
      valueWidth = 16;
      valueHeight = 14;
      suitX = valueWidth * 13;
      suitY = 0;
      suitWidth = 30;
      suitHeight = 34;
      padding = 0;
      lowerRowY = padding + valueHeight * 4;
      cardWidth = 50;
      cardHeight = 66;
      backX = cardWidth;
      backY = lowerRowY;
      backWidth = cardWidth;
      backHeight = cardHeight;
      flipX = cardWidth * 2;
      flipY = lowerRowY;
      flipWidth = cardWidth;
      flipHeight = cardHeight;
      cardY = 112;
      cardGap = 4;
      cardStyle = 2;
      break;
    }
  }
  
  private UiContainer buttonLayer;
  
  /**
   * Five on-screen card positions. Each is tagged 2 in timers[2] so onModelChanged recognises
   * their flips.
   */
  private Sprite3[] cardSlots;
  /**
   * One sprite per pre-rendered card face. onModelChanged matches the incoming frame against these
   * by identity to find which card turned.
   */
  private Sprite[] cardSprites;
  private Sprite suitSprite;
  private Sprite valueSprite;
  private Sprite faceSprite;
  private Sprite flipSprite;
  private Sprite cardBackSprite;
  private Image[] cardImages;
  private Image sheetImage;
  private Vector deck;
  private Card[] cards;
  /**
   * 1 after a lower guess, 0 after a higher guess.
   */
  private int lastGuess;
  /**
   * Index of the card most recently dealt; the next guess deals cardIndex + 1.
   */
  private int cardIndex;
  
  /**
   * Loads the card sheet once and caches it. If loading throws, the error is printed and null is
   * returned, so a later call tries again.
   */
  private Image loadSheet()
  {
    if (sheetImage == null) {
      try {
        sheetImage = Canvas2.createImage("cards.png"); } catch (Exception error) {
        error.printStackTrace();
      }
      
    }
    return sheetImage;
  }
  
  public HigherLowerGame(GameCanvas canvas, int x, int y, int width, int height) {
    super(canvas, x, y, width, height);
  }
  
  public final void buildUi()
  {
    // The face images are kept across buildUi calls and redrawn each time, while the sprites
    // wrapping them are rebuilt.
    if (cardImages == null) {
      cardImages = new Image[5];
      for (int i = 0; i < 5; i++) {
        cardImages[i] = Canvas2.createImage(cardWidth, cardHeight, 0);
      }
    }
    
    cardSprites = new Sprite[5];
    for (int i = 0; i < 5; i++) {
      cardSprites[i] = new Sprite(cardImages[i]);
    }
    Image sheet = loadSheet();
    if (sizeMode == 8) {
      suitSprite = new Sprite(sheet, suitX, suitY, suitWidth, suitHeight, 4, 15, 2);
    }
    else
    {
      suitSprite = new Sprite(sheet, suitX, suitY, suitWidth, suitHeight, 4);
    }
    valueSprite = new Sprite(sheet, 0, 0, valueWidth, valueHeight, 52, 15, 13);
    faceSprite = new Sprite(sheet, 0, lowerRowY, cardWidth, cardHeight, 1);
    cardBackSprite = new Sprite(sheet, backX, backY, backWidth, backHeight, 1);
    flipSprite = new Sprite(sheet, flipX, flipY, flipWidth, flipHeight, 4);
    
    cardSlots = new Sprite3[5];
    // Centres five cards plus four gaps, then adds half a card width so x falls on the first
    // card's middle. With default metrics on a 240-wide screen this gives 120 - 133 + 25 = 12.
    int x = Config.screenWidth / 2 - (cardWidth * 5 + cardGap * 4) / 2 + cardWidth / 2;
    for (int i = 0; i < 5; i++) {
      cardSlots[i] = new Sprite3(cardBackSprite);
      cardSlots[i].timers[2] = 2;
      cardSlots[i].position[0] = x;
      cardSlots[i].setY(cardY);
      addChild(cardSlots[i]);
      x += cardWidth + cardGap;
    }
    
    // All five cards are drawn and rendered before play starts, so the outcome is fixed at deal
    // time.
    deck = Card.newDeck();
    Card.shuffle(deck);
    cards = new Card[5];
    for (int i = 0; i < 5; i++) {
      cards[i] = Card.draw(deck, false);
    }
    for (int i = 0; i < 5; i++) {
      cards[i].render(cardStyle, cardImages[i], faceSprite, valueSprite, suitSprite, 13);
    }
    
    // showQuestion sets state 1, but dealCard then sets state 2. Guesses are therefore ignored
    // until the first card finishes flipping and onModelChanged sets state 1 again.
    showQuestion();
    dealCard(0);
  }
  
  public final void remove()
  {
    if (buttonLayer != null) {
      buttonLayer.remove();
    }
    super.remove();
  }
  
  /**
   * Each call builds a fresh full-screen button layer. onKeyDown removes it once a guess is made.
   */
  private final void showQuestion() {
    state = 1;
    game.showMessage(context.getString("M_HIGHERLOWER_NEXTCARD", "Will the next card be higher or lower?"));
    buttonLayer = new UiContainer(0, 0, Canvas2.width, Canvas2.height);
    
    Sprite3 lower = context.addButton(buttonLayer, 
      Config.showKeyHints ? "* " + context.getString("M_HIGHERLOWER_LOWER", "lower") : context.getString("M_HIGHERLOWER_LOWER", "lower"), 
      (short)1, 0);
    // Lower sits bottom-left and higher bottom-right. The star and pound hints match the keys
    // onKeyDown maps to lower and higher.
    lower.setBottom(Canvas2.height);
    lower.setX(0);
    lower.timers[2] = 23031;
    lower.listener = this;
    
    Sprite3 higher = context.addButton(buttonLayer, 
      Config.showKeyHints ? "# " + context.getString("M_HIGHERLOWER_HIGHER", "higher") : context.getString("M_HIGHERLOWER_HIGHER", "higher"), 
      (short)0, 0);
    higher.setBottom(Canvas2.height);
    higher.setRight(Canvas2.width);
    higher.timers[2] = 23032;
    higher.listener = this;
    
    context.showLayer(buttonLayer);
  }
  
  /**
   * Plays a copy of the flip animation so each slot runs its own. setNext names this card's face
   * sprite as the model that follows the flip, and onModelChanged watches for that frame.
   */
  private final void dealCard(int index) {
    state = 2;
    cardIndex = index;
    Sprite flip = flipSprite.copy();
    flip.setPlayMode(1);
    flip.setNext(cardSprites[index]);
    cardSlots[index].listener = this;
    cardSlots[index].setModel(flip);
  }
  
  /**
   * In state 1 only the lower and higher keys act, and all other keys are swallowed. In any other
   * state, including a running flip, keys go to the base screen.
   */
  public final void onKeyDown(int keyCode) {
    int gameAction = context.getGameAction(keyCode);
    switch (state) {
    case 1: 
      switch (gameAction) {
      case 15: 
      case Canvas.KEY_STAR: 
        // 1 means lower, matching the current <= previous test in onModelChanged.
        lastGuess = 1;
        buttonLayer.remove();
        dealCard(cardIndex + 1);
        game.showMessage(context.getString("M_HIGHERLOWER_FINGERSCROSSED", "Fingers crossed..."));
        game.refresh();
        break;
      case 17: 
      case Canvas.KEY_POUND: 
        lastGuess = 0;
        buttonLayer.remove();
        dealCard(cardIndex + 1);
        game.showMessage(context.getString("M_HIGHERLOWER_FINGERSCROSSED", "Fingers crossed..."));
        game.refresh();
        break;
      default: 
        return;
      }
      break;
    default: 
      super.onKeyDown(keyCode);
    }
  }
  
  public final void onRemoved(Sprite3 sprite)
  {
    // Tag 3 is the value onModelChanged passes to showDialog at the end of a round. Removing a
    // sprite with that tag leaves the game.
    switch (sprite.timers[2]) {
    case 3: 
      game.leaveGame();
      break;
    default: 
      super.onRemoved(sprite);break;
    }
  }
  
  public final void onModelChanged(Sprite3 sprite, Sprite frame)
  {
    switch (sprite.timers[2]) {
    case 2: 
      for (int i = 0; i < 5; i++) {
        if (frame == cardSprites[i]) {
          // Clearing the listener makes this slot report its face only once.
          sprite.listener = null;
          // The first card needs no comparison. The question is already on screen, so only input
          // is re-enabled.
          if (i == 0) {
            state = 1;
          }
          else
          {
            int previous = cards[(i - 1)].getRank();
            int current = cards[i].getRank();
            // Aces count high
            if (previous == 1) previous = 14;
            if (current == 1) current = 14;
            // Equal ranks count as correct for either guess. Example: a previous ace becomes 14
            // and a king is 13, so a higher guess (0) fails because 13 < 14, while a lower guess
            // wins.
            if (((lastGuess == 0) && (current >= previous)) || ((lastGuess == 1) && (current <= previous)))
            {
              // Only the fifth card, index 4, pays out 25. Earlier correct guesses ask the next
              // question and return before the dialog.
              if (i == 4) {
                game.showMessage(context.getString("M_SLOTS_YOU_WON", "You won") + " $" + 25);
                game.addMoney(25);
              }
              else {
                showQuestion();
                return;
              }
            }
            else
            {
              // Picks one of three loss messages at random.
              switch (Canvas2.randomInt(3)) {
              case 0: 
                game.showMessage(context.getString("M_HIGHERLOWER_LOST1", "That's really bad luck!"));
                break;
              case 1: 
                game.showMessage(context.getString("M_HIGHERLOWER_LOST2", "No-one could have predicted that!"));
                break;
              case 2: 
                game.showMessage(context.getString("M_HIGHERLOWER_LOST3", "You've blown it!"));
              }
              
            }
            
            // Both a fifth-card win and any loss reach this dialog. Its 3 matches the tag
            // onRemoved uses to leave the game.
            showDialog(120, 3);
          }
          return;
        }
      }
      break;
    default: 
      break;
    }
  }
}
