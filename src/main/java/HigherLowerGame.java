import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class HigherLowerGame extends BaseScreen
{
  private static final int deckSize = Config.sizeMode;
  
  private static int originX;
  private static int originY;
  private static int cellWidth;
  private static int cellHeight;
  private static int sheetX;
  private static int sheetY;
  private static int cardWidth;
  private static int cardHeight;
  private static int padding;
  private static int lowerRowY;
  private static int slotWidth;
  private static int slotHeight;
  private static int slotX;
  private static int slotY;
  private static int slotW2;
  private static int slotH2;
  private static int spinnerX;
  private static int spinnerY;
  private static int spinnerW;
  private static int spinnerH;
  private static int buttonY;
  private static int buttonGap;
  private static int reelCount;
  
  // Layout metrics for the card sheet, chosen by the screen size class
  static {
    switch (deckSize) {
    case 8: 
      originX = 0;
      originY = 0;
      cellWidth = 7;
      cellHeight = 7;
      sheetX = 96;
      sheetY = 0;
      cardWidth = 12;
      cardHeight = 12;
      padding = 0;
      lowerRowY = padding + cellHeight * 2;
      slotWidth = 16;
      slotHeight = 23;
      slotX = slotWidth;
      slotY = lowerRowY;
      slotW2 = slotWidth;
      slotH2 = slotHeight;
      spinnerX = slotWidth * 2;
      spinnerY = lowerRowY;
      spinnerW = slotWidth;
      spinnerH = slotHeight;
      buttonY = 45;
      buttonGap = 2;
      reelCount = 1;
      break;
    case 12: 
      originX = 0;
      originY = 0;
      cellWidth = 8;
      cellHeight = 7;
      sheetX = cellWidth * 13;
      sheetY = 0;
      cardWidth = 15;
      cardHeight = 17;
      padding = 0;
      lowerRowY = padding + cellHeight * 4;
      slotWidth = 25;
      slotHeight = 33;
      slotX = slotWidth;
      slotY = lowerRowY;
      slotW2 = slotWidth;
      slotH2 = slotHeight;
      spinnerX = slotWidth * 2;
      spinnerY = lowerRowY;
      spinnerW = slotWidth;
      spinnerH = slotHeight;
      buttonY = 70;
      buttonGap = 3;
      reelCount = 2;
      break;
    case 18: 
      originX = 0;
      originY = 0;
      cellWidth = 11;
      cellHeight = 7;
      sheetX = cellWidth * 13;
      sheetY = 0;
      cardWidth = 19;
      cardHeight = 21;
      padding = 0;
      lowerRowY = padding + cellHeight * 4;
      slotWidth = 33;
      slotHeight = 45;
      slotX = slotWidth;
      slotY = lowerRowY;
      slotW2 = slotWidth;
      slotH2 = slotHeight;
      spinnerX = slotWidth * 2;
      spinnerY = lowerRowY;
      spinnerW = slotWidth;
      spinnerH = slotHeight;
      buttonY = 112;
      buttonGap = 4;
      reelCount = 2;
      break;
    case 36: 
      originX = 0;
      originY = 0;
      cellWidth = 22;
      cellHeight = 14;
      sheetX = cellWidth * 13;
      sheetY = 0;
      cardWidth = 38;
      cardHeight = 42;
      padding = 0;
      lowerRowY = padding + cellHeight * 4;
      slotWidth = 66;
      slotHeight = 90;
      slotX = slotWidth;
      slotY = lowerRowY;
      slotW2 = slotWidth;
      slotH2 = slotHeight;
      spinnerX = slotWidth * 2;
      spinnerY = lowerRowY;
      spinnerW = slotWidth;
      spinnerH = slotHeight;
      buttonY = 224;
      buttonGap = 8;
      reelCount = 2;
      break;
    case 48: 
      originX = 0;
      originY = 0;
      cellWidth = 32;
      cellHeight = 28;
      sheetX = cellWidth * 13;
      sheetY = 0;
      cardWidth = 60;
      cardHeight = 68;
      padding = 0;
      lowerRowY = padding + cellHeight * 4;
      slotWidth = 100;
      slotHeight = 132;
      slotX = slotWidth;
      slotY = lowerRowY;
      slotW2 = slotWidth;
      slotH2 = slotHeight;
      spinnerX = slotWidth * 2;
      spinnerY = lowerRowY;
      spinnerW = slotWidth;
      spinnerH = slotHeight;
      buttonY = 224;
      buttonGap = 8;
      reelCount = 2;
      break;
    default: 
      originX = 0;
      originY = 0;
      cellWidth = 16;
      cellHeight = 14;
      sheetX = cellWidth * 13;
      sheetY = 0;
      cardWidth = 30;
      cardHeight = 34;
      padding = 0;
      lowerRowY = padding + cellHeight * 4;
      slotWidth = 50;
      slotHeight = 66;
      slotX = slotWidth;
      slotY = lowerRowY;
      slotW2 = slotWidth;
      slotH2 = slotHeight;
      spinnerX = slotWidth * 2;
      spinnerY = lowerRowY;
      spinnerW = slotWidth;
      spinnerH = slotHeight;
      buttonY = 112;
      buttonGap = 4;
      reelCount = 2;
      break;
    }
  }
  
  private UiContainer bounds3;
  
  private Sprite3[] guessButtons;
  private Sprite[] cardSprites;
  private Sprite backSprite;
  private Sprite frameSprite;
  private Sprite faceSprite;
  private Sprite arrowSprite;
  private Sprite highlightSprite;
  private Image[] cardImages;
  private Image sheetImage;
  private Vector reelList;
  private Card[] reels;
  private int lastGuess;
  private int cardIndex;
  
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
    if (cardImages == null) {
      cardImages = new Image[5];
      for (int i = 0; i < 5; i++) {
        cardImages[i] = Canvas2.createImage(slotWidth, slotHeight, 0);
      }
    }
    
    cardSprites = new Sprite[5];
    for (int i = 0; i < 5; i++) {
      cardSprites[i] = new Sprite(cardImages[i]);
    }
    Image sheet = loadSheet();
    if (deckSize == 8) {
      backSprite = new Sprite(sheet, sheetX, sheetY, cardWidth, cardHeight, 4, 15, 2);
    }
    else
    {
      backSprite = new Sprite(sheet, sheetX, sheetY, cardWidth, cardHeight, 4);
    }
    frameSprite = new Sprite(sheet, 0, 0, cellWidth, cellHeight, 52, 15, 13);
    faceSprite = new Sprite(sheet, 0, lowerRowY, slotWidth, slotHeight, 1);
    highlightSprite = new Sprite(sheet, slotX, slotY, slotW2, slotH2, 1);
    arrowSprite = new Sprite(sheet, spinnerX, spinnerY, spinnerW, spinnerH, 4);
    
    guessButtons = new Sprite3[5];
    int x = Config.screenWidth / 2 - (slotWidth * 5 + buttonGap * 4) / 2 + slotWidth / 2;
    for (int i = 0; i < 5; i++) {
      guessButtons[i] = new Sprite3(highlightSprite);
      guessButtons[i].timers[2] = 2;
      guessButtons[i].position[0] = x;
      guessButtons[i].setY(buttonY);
      addChild(guessButtons[i]);
      x += slotWidth + buttonGap;
    }
    
    reelList = Card.newDeck();
    Card.shuffle(reelList);
    reels = new Card[5];
    for (int i = 0; i < 5; i++) {
      reels[i] = Card.draw(reelList, false);
    }
    for (int i = 0; i < 5; i++) {
      reels[i].render(reelCount, cardImages[i], faceSprite, frameSprite, backSprite, 13);
    }
    
    showQuestion();
    dealCard(0);
  }
  
  public final void remove()
  {
    if (bounds3 != null) {
      bounds3.remove();
    }
    super.remove();
  }
  
  private final void showQuestion() {
    state = 1;
    game.showMessage(context.getString("M_HIGHERLOWER_NEXTCARD", "Will the next card be higher or lower?"));
    bounds3 = new UiContainer(0, 0, Canvas2.width, Canvas2.height);
    
    Sprite3 lower = context.addButton(bounds3, 
      Config.showKeyHints ? "* " + context.getString("M_HIGHERLOWER_LOWER", "lower") : context.getString("M_HIGHERLOWER_LOWER", "lower"), 
      (short)1, 0);
    lower.setBottom(Canvas2.height);
    lower.setX(0);
    lower.timers[2] = 23031;
    lower.listener = this;
    lower.listener = this;
    
    Sprite3 higher = context.addButton(bounds3, 
      Config.showKeyHints ? "# " + context.getString("M_HIGHERLOWER_HIGHER", "higher") : context.getString("M_HIGHERLOWER_HIGHER", "higher"), 
      (short)0, 0);
    higher.setBottom(Canvas2.height);
    higher.setRight(Canvas2.width);
    higher.timers[2] = 23032;
    higher.listener = this;
    higher.listener = this;
    
    ((Canvas2)context).showLayer(bounds3);
  }
  
  private final void dealCard(int index) {
    state = 2;
    cardIndex = index;
    Sprite card = arrowSprite.copy();
    card.setPlayMode(1);
    card.setNext(cardSprites[index]);
    guessButtons[index].listener = this;
    guessButtons[index].setModel(card);
  }
  
  public final void onIndexChanged(int keyCode) {
    int gameAction = ((Canvas2)context).getGameAction(keyCode);
    switch (state) {
    case 1: 
      switch (gameAction) {
      case 15: 
      case 42: 
        lastGuess = 1;
        bounds3.remove();
        dealCard(cardIndex + 1);
        game.showMessage(context.getString("M_HIGHERLOWER_FINGERSCROSSED", "Fingers crossed..."));
        game.refresh();
        break;
      case 17: 
      case 35: 
        lastGuess = 0;
        bounds3.remove();
        dealCard(cardIndex + 1);
        game.showMessage(context.getString("M_HIGHERLOWER_FINGERSCROSSED", "Fingers crossed..."));
        game.refresh();
        break;
      default: 
        return;
      }
      break;
    default: 
      super.onIndexChanged(keyCode);
    }
  }
  
  public final void initialize(Sprite3 sprite)
  {
    switch (sprite.timers[2]) {
    case 3: 
      game.leaveGame();
      break;
    default: 
      super.initialize(sprite);break;
    }
  }
  
  public final void bindFrame(Sprite3 sprite, Sprite frame)
  {
    switch (sprite.timers[2]) {
    case 2: 
      for (int i = 0; i < 5; i++) {
        if (frame == cardSprites[i]) {
          sprite.listener = null;
          if (i == 0) {
            state = 1;
          }
          else
          {
            int previous = reels[(i - 1)].getRank();
            int current = reels[i].getRank();
            // Aces count high
            if (previous == 1) previous = 14;
            if (current == 1) current = 14;
            if (((lastGuess == 0) && (current >= previous)) || ((lastGuess == 1) && (current <= previous)))
            {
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
