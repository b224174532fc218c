/*
 * Sets up a game screen on top of Config. The constructor overwrites shared static Config settings
 * and takes the column count and arrow cell size from Config.sizeMode. createController chooses
 * one of three Screen controllers from the inherited mode. The other methods fill inherited sprite
 * fields: starting balances, background tiles, arrow sprites, digit and cash labels and panel
 * images. createSpriteFor turns bracketed placeholder names into sprite groups cut from one sheet
 * image. loadArrows uses the static arrow size the constructor sets, so a GameScreen must be
 * constructed before arrows are loaded.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameScreen extends Config {
   /**
    * Shared model for every background tile made in buildSprites; it stays null if buildSprites
    * never ran or its image failed to load.
    */
   private Sprite backgroundTile;
   /**
    * Static, so it is shared by all instances; loadArrows sets it and leaves the old value when
    * loading fails.
    */
   private static Image arrowImage;
   /**
    * Size of one cell in the arrow sheet, set by the constructor from Config.sizeMode and stays 0
    * until a listed size is seen.
    */
   private static int arrowWidth;
   private static int arrowHeight;
   /**
    * Created the first time loadFont runs and reused by later calls.
    */
   private FontLoader fontSource;

   public GameScreen() {
      // The Config fields assigned below are static, so each construction resets these settings
      // for every user of Config.
      super(Canvas2.getMIDlet(), -1, -1);
      Config.themeColors = new int[]{9, 58, 0};
      Config.gameSpeed = 3;
      Config.fullScreen = true;
      Config.showHelp = false;
      Config.volume = 50;
      Config.soundEnabled = false;
      Config.vibrate = false;
      Config.antiAlias = true;
      Config.debugMode = false;
      Config.splashImage = "splash_2.jpg";
      // Only sizes 8, 12, 18, 24, 36 and 48 are matched; any other value leaves columnCount and
      // the arrow size as they were.
      switch(Config.sizeMode) {
      case 8:
         Config.columnCount = 1;
         arrowWidth = 7;
         arrowHeight = 7;
         break;
      case 12:
         Config.columnCount = 3;
         arrowWidth = 16;
         arrowHeight = 16;
         break;
      case 18:
         Config.columnCount = 5;
         arrowWidth = 16;
         arrowHeight = 16;
         break;
      case 24:
         Config.columnCount = 6;
         arrowWidth = 16;
         arrowHeight = 16;
         break;
      case 36:
         Config.columnCount = 10;
         arrowWidth = 32;
         arrowHeight = 32;
         break;
      case 48:
         Config.columnCount = 12;
         arrowWidth = 32;
         arrowHeight = 32;
      }

      // Runs after the settings above, so the player receives the volume of 50 set in this
      // constructor.
      Canvas2.soundPlayer.setVolume(Config.volume);
   }

   public final void reset() {
      super.reset();
   }

   /**
    * Mode 1 gives PoolScreen and mode 2 gives GameCanvas; every other value, including 0 and
    * negatives, gives PokerScreen. Each one receives this screen.
    */
   public final Screen createController() {
      switch(super.mode) {
      case 1:
         return new PoolScreen(this);
      case 2:
         return new GameCanvas(this);
      default:
         return new PokerScreen(this);
      }
   }

   public final void buildSprites() {
      // All three balance slots start from the same CashStore.cash value.
      super.balances[0] = CashStore.cash;
      super.balances[1] = CashStore.cash;
      super.balances[2] = CashStore.cash;
      this.configure();
      // Releases the player before starting the sound; reloadAssets repeats this same pair of
      // calls.
      Canvas2.soundPlayer.release();
      Config.playSound(this.loadSound("stripper"), 0);
      Image image;
      try {
         image = Canvas2.createImage("flock.png");
      } catch (Exception e) {
         // Balances and sound are already set at this point, so a missing image only leaves the
         // screen without background tiles.
         return;
      }

      this.backgroundTile = new Sprite(image);

      // Tile the background image over the whole screen
      for(int x = 0; x < Canvas2.width; x += this.backgroundTile.getFrameBounds()[2]) {
         for(int y = 0; y < Canvas2.height; y += this.backgroundTile.getFrameBounds()[3]) {
            Sprite3 tile;
            (tile = new Sprite3(this.backgroundTile)).setX(x);
            tile.setY(y);
            // Replaces the Sprite3 default zOrder of Integer.MAX_VALUE.
            tile.zOrder = 0;
            super.spriteLayer.addChild(tile);
         }
      }

   }

   public final void clearSprites() {
      // Guards against the case where buildSprites never created the tile model.
      if (this.backgroundTile != null) {
         this.backgroundTile.clear();
      }

      super.spriteLayer.clear();
   }

   /**
    * Cuts five sprites from one sheet. Any exception from createImage is swallowed, and the
    * sprites are still built from whatever arrowImage already holds.
    */
   public final void loadArrows() {
      try {
         arrowImage = Canvas2.createImage("arrows.png");
      } catch (Exception e) {
      }

      // Reads the sheet as a grid of arrowWidth by arrowHeight cells. Index 0 is cell (0,0), 2 is
      // (1,0), 3 is (0,1) and 1 is (1,1), and the center sprite is cell (2,0). With 16-pixel
      // cells, index 1 starts at (16,16) and the center at (32,0).
      super.arrowSprites = new Sprite[4];
      super.arrowSprites[0] = new Sprite(arrowImage, 0, 0, arrowWidth, arrowHeight, 1);
      super.arrowSprites[2] = new Sprite(arrowImage, 0 + arrowWidth, 0, arrowWidth, arrowHeight, 1);
      super.arrowSprites[3] = new Sprite(arrowImage, 0, 0 + arrowHeight, arrowWidth, arrowHeight, 1);
      super.arrowSprites[1] = new Sprite(arrowImage, 0 + arrowWidth, 0 + arrowHeight, arrowWidth, arrowHeight, 1);
      super.centerSprite = new Sprite(arrowImage, 0 + (arrowWidth << 1), 0, arrowWidth, arrowHeight, 1);
   }

   /**
    * Uses the same mapping as createController: 1 gives "Pool", 2 gives "BBSlots" and any other
    * value gives "BBPoker".
    */
   public final String modeName(int gameMode) {
      switch(gameMode) {
      case 1:
         return "Pool";
      case 2:
         return "BBSlots";
      default:
         return "BBPoker";
      }
   }

   /**
    * Restarts only the sound from buildSprites and does not rebuild any sprites.
    */
   public final void reloadAssets() {
      Canvas2.soundPlayer.release();
      Config.playSound(this.loadSound("stripper"), 0);
   }

   public final boolean handleKey(int key, int x, int y) {
      // Adds no keys of its own and returns exactly what the superclass decides.
      if (super.handleKey(key, x, y)) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean onSpriteEvent(Sprite3 sprite, int event, int x, int y) {
      // Only this event number is inspected. The sprite's id in timers[2], set through
      // Sprite3.setId, then selects the action.
      if (event == 408033) {
         switch(sprite.timers[2]) {
         case 12091:
            ((SpriteMover)null).setHoldUp(true);
            break;
         case 12092:
            ((SpriteMover)null).setHoldDown(true);
            break;
         case 12093:
            // Handles the third id as a press of the numeric 5 key.
            this.dispatchCommand(Canvas.KEY_NUM5);
         }
      }

      // Every event, whether handled above or not, is also passed to the superclass, and its
      // answer is returned.
      return super.onSpriteEvent(sprite, event, x, y);
   }

   /**
    * Loads bbslots.png again on each call. If loading fails, it prints the trace and returns null,
    * so callers must handle null.
    */
   public final Sprite3 createSpriteFor(String name) {
      Object result = null;

      Image sheet;
      try {
         sheet = Canvas2.createImage("bbslots.png");
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }

      Sprite frame;
      Sprite3 item;
      if (name.equals("<spin>")) {
         result = new UiContainer();
         // A static spin frame, plus a 5-frame reel animation with duration 20 whose source starts
         // one REEL_W right of REEL_X.
         frame = new Sprite(sheet, GameCanvas.SPIN_X, GameCanvas.SPIN_Y, GameCanvas.SPIN_W, GameCanvas.SPIN_H, 1);
         ((UiContainer)result).addChild(new Sprite3(frame));
         (frame = new Sprite(sheet, GameCanvas.REEL_X + GameCanvas.REEL_W, GameCanvas.REEL_Y, GameCanvas.REEL_W, GameCanvas.REEL_H, 5)).setDuration(20);
         item = new Sprite3(frame);
         ((UiContainer)result).addChild(item);
         // Only sizes 8, 12 and 18 offset the reel; size 12, for example, moves it 6 right and 1
         // up inside the container. Larger sizes leave it at (0,0).
         switch(Config.sizeMode) {
         case 8:
            item.position[0] = 4;
            item.position[1] = -1;
            break;
         case 12:
            item.position[0] = 6;
            item.position[1] = -1;
            break;
         case 18:
            item.position[0] = 9;
            item.position[1] = 0;
         }
      } else if (name.equals("<redblack>")) {
         result = new UiContainer();
         frame = new Sprite(sheet, GameCanvas.RB_X, GameCanvas.RB_Y, GameCanvas.RB_W, GameCanvas.RB_H, 1);
         (item = new Sprite3(frame)).setRight(0 - Config.sizeMode / 4);
         ((UiContainer)result).addChild(item);
         // The second half is the sheet cell one RB_W to the right of the first.
         frame = new Sprite(sheet, GameCanvas.RB_X + GameCanvas.RB_W, GameCanvas.RB_Y, GameCanvas.RB_W, GameCanvas.RB_H, 1);
         (item = new Sprite3(frame)).setX(Config.sizeMode / 4);
         ((UiContainer)result).addChild(item);
      } else {
         UiContainer group;
         if (name.equals("<nudge>")) {
            // The nudge, hold, bonus and freespin names all share the same boxed background and
            // take one cell from the sheet row at y = NUDGE_H. They use columns 6, 5, 4 (written
            // as a shift by 2) and 3 in that order.
            group = createNudgeGroup();
            frame = new Sprite(sheet, 0 + GameCanvas.NUDGE_W * 6, 0 + GameCanvas.NUDGE_H, GameCanvas.NUDGE_W, GameCanvas.NUDGE_H, 1);
            group.addChild(new Sprite3(frame));
            result = group;
         } else if (name.equals("<hold>")) {
            group = createNudgeGroup();
            frame = new Sprite(sheet, 0 + GameCanvas.NUDGE_W * 5, 0 + GameCanvas.NUDGE_H, GameCanvas.NUDGE_W, GameCanvas.NUDGE_H, 1);
            group.addChild(new Sprite3(frame));
            result = group;
         } else if (name.equals("<bonus>")) {
            group = createNudgeGroup();
            frame = new Sprite(sheet, 0 + (GameCanvas.NUDGE_W << 2), 0 + GameCanvas.NUDGE_H, GameCanvas.NUDGE_W, GameCanvas.NUDGE_H, 1);
            group.addChild(new Sprite3(frame));
            result = group;
         } else if (name.equals("<freespin>")) {
            group = createNudgeGroup();
            frame = new Sprite(sheet, 0 + GameCanvas.NUDGE_W * 3, 0 + GameCanvas.NUDGE_H, GameCanvas.NUDGE_W, GameCanvas.NUDGE_H, 1);
            group.addChild(new Sprite3(frame));
            result = group;
         } else if (name.equals("<collect>")) {
            // Returns a single sprite with no container around it.
            frame = new Sprite(sheet, GameCanvas.COLLECT_X, GameCanvas.COLLECT_Y, GameCanvas.COLLECT_W, GameCanvas.COLLECT_H, 1);
            result = new Sprite3(frame);
         } else if (name.equals("<bonusindicator>")) {
            group = new UiContainer();
            frame = new Sprite(sheet, GameCanvas.BI_X, GameCanvas.BI_Y, GameCanvas.BI_W, GameCanvas.BI_H, 1);
            group.addChild(new Sprite3(frame));
            // Starts two steps left so the five lights are centered on 0; with BI_STEP 10 they sit
            // at -20, -10, 0, 10 and 20.
            int offsetX = 0 - (GameCanvas.BI_STEP << 1);
            // This switch has only a default branch, so the lights are built for every size.
            switch(Config.sizeMode) {
            default:
               int index = 0;

               // Five indicator lights, each started 24 ticks after the previous
               for(short delay = 0; index < 5; ++index) {
                  Sprite light;
                  (light = new Sprite(new Sprite2())).setPlayMode(1);
                  frame = new Sprite(sheet, GameCanvas.BIT_X, GameCanvas.BIT_Y, GameCanvas.BIT_W, GameCanvas.BIT_H, 1);
                  light.setOffset(delay);
                  light.setNext(frame);
                  (item = new Sprite3(light)).position[0] = offsetX;
                  item.position[1] = 0;
                  group.addChild(item);
                  offsetX += GameCanvas.BI_STEP;
                  delay = (short)(delay + 24);
               }

               result = group;
            }
         } else if (name.equals("<multiple>")) {
            group = new UiContainer();
            frame = new Sprite(sheet, GameCanvas.MULTI_X, GameCanvas.MULTI_Y, GameCanvas.MULTI_W, GameCanvas.MULTI_H, 1);
            group.addChild(new Sprite3(frame));
            (frame = new Sprite(sheet, GameCanvas.MULTI_SHEET_X, GameCanvas.MULTI_SHEET_Y, GameCanvas.MULTI_FRAME_W, GameCanvas.MULTI_FRAME_H, 5, 15, GameCanvas.MULTI_PAD)).setDuration(12);
            item = new Sprite3(frame);
            switch(Config.sizeMode) {
            case 8:
            case 12:
            case 18:
               item.position[0] = 7;
               break;
            default:
               break;
            }

            group.addChild(item);
            result = group;
         } else {
            // Any unmatched name is drawn as wrapped text of the name itself.
            result = new Sprite3(new Sprite(new WrappedText(name)));
         }
      }

      return (Sprite3)result;
   }

   /**
    * Builds two boxes of NUDGE_W by NUDGE_H centered on the origin: a box filled with
    * Canvas2.FILL_COLOR, then an unfilled box in color {51, 0, 0} added after it.
    */
   private static UiContainer createNudgeGroup() {
      UiContainer group = new UiContainer();
      Sprite2 box;
      (box = new Sprite2(0 - GameCanvas.NUDGE_W / 2, 0 - GameCanvas.NUDGE_H / 2, GameCanvas.NUDGE_W, GameCanvas.NUDGE_H)).setFillColor(Canvas2.FILL_COLOR);
      group.addChild(new Sprite3(new Sprite(box)));
      box = new Sprite2(0 - GameCanvas.NUDGE_W / 2, 0 - GameCanvas.NUDGE_H / 2, GameCanvas.NUDGE_W, GameCanvas.NUDGE_H);
      box.filled = false;
      box.setFillColor(new int[]{51, 0, 0});
      group.addChild(new Sprite3(new Sprite(box)));
      return group;
   }

   public final boolean isSpinning(int reel) {
      // Reports no reel as spinning, whatever the index.
      return false;
   }

   /**
    * The font is created only once. If creation fails, the trace is printed and fontSource stays
    * null, and the labels below are still built with it.
    */
   protected final void loadFont() {
      if (this.fontSource == null) {
         try {
            String fontPath = "/TeachersPetBold8px.gfnt";
            if ("/TeachersPetBold8px.gfnt".equals("")) {
               switch(Config.sizeMode) {
               case 18:
                  fontPath = "/TeachersPetBold8px.gfnt";
                  break;
               case 24:
                  fontPath = "/MaxxiBold20px.gfnt";
                  break;
               case 36:
                  fontPath = "/TeachersPetBold16px.gfnt";
                  break;
               default:
                  fontPath = "/MaxxiBold40px.gfnt";
               }
            }

            this.fontSource = new FontLoader(fontPath);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      super.digitSprites = new Sprite(false);
      TextStyle style = new TextStyle(-1, 0, 48, Integer.MAX_VALUE);

      // Adds labels for the digits 0 to 9 in order, all sharing one text style.
      for(int digit = 0; digit < 10; ++digit) {
         Label digitLabel = new Label(this.fontSource, style, String.valueOf(digit), null);
         super.digitSprites.add(digitLabel);
      }

      String caption = this.getString("G_CASH", "");
      // Appends ": $" only when G_CASH resolves to a non-empty string, so "Cash" becomes "Cash:
      // $".
      if (caption.length() > 0) {
         caption = caption + ": $";
      }

      Label cashLabel = new Label(this.fontSource, style, caption, null);
      super.cashSprite = new Sprite(cashLabel);
      // Panel width is seven digit widths plus the caption width; for example, 8-pixel digits and
      // a 40-pixel caption give 96.
      int panelWidth = super.digitSprites.getFrameBounds()[2] * 7 + cashLabel.getBounds()[2];
      super.frameSprites = new Sprite(false);
      // digitImages is kept across calls and only missing slots are created, so existing panels
      // keep their first width. The height is sizeMode - 3, which is 21 for size 24.
      if (super.digitImages == null) {
         super.digitImages = new Image[3];
      }

      for(int i = 0; i < 3; ++i) {
         if (super.digitImages[i] == null) {
            Image panel = Canvas2.createPanel(panelWidth, Config.sizeMode - 3, 0);
            super.digitImages[i] = panel;
         }

         Image panel = super.digitImages[i];
         super.frameSprites.add(new ImageSprite(0, 0, panel, null, null));
      }

      // Called once, after all three panels have been added.
      super.frameSprites.arrange();
   }

   protected final void applyScale() {
      // Sets the view width from the size, for example 18 becomes 240; other sizes leave viewWidth
      // unchanged.
      switch(Config.sizeMode) {
      case 8:
         Config.viewWidth = 128;
         break;
      case 12:
         Config.viewWidth = 176;
         break;
      case 18:
         Config.viewWidth = 240;
         break;
      case 24:
         Config.viewWidth = 352;
         break;
      case 36:
         Config.viewWidth = 480;
         break;
      case 48:
         Config.viewWidth = 704;
      }

   }
}
