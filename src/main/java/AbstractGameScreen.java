/*
 * Base for a game screen that centres its play area on the physical canvas, shows a timed framed
 * text button and a yes/no quit dialog, and routes keys and pointer events by the numeric field
 * state. While state is 23010800, the button's subState drives isAlive, which counts frames toward
 * the lifetime given to createTextButton and then calls startExit. In every other state, isAlive
 * defers to the subclass's updateGame. onKeyDown either ends the button, answers the quit dialog
 * or the 23010806 dialog, or hands the key to keyPressed. Layout values are static and are filled
 * in by initConstants, which the constructor calls before layout and positioning, and tickFrame
 * throttles refresh and onTick to one run per tickInterval.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AbstractGameScreen extends Screen implements Renderable {
    /**
     * Supplies fonts, strings, buttons, layers and the quit and running hooks that the dialog and
     * key paths call.
     */
    public Config host;

    private static  int hudSize = 0;
    /**
     * Set from Config.sizeMode when the class loads and read again in initConstants, so it follows
     * any later change to sizeMode.
     */
    public static  int gridSize = Config.sizeMode;
    /**
     * Half the horizontal slack between canvas and screen; for example, a canvas 240 wide and a
     * screen 176 wide give 32.
     */
    public static  int leftMargin;
    private static  int paddingTop;
    private static  int paddingBottom;
    private static  int paddingLeft;
    private static  int paddingRight;
   
    /**
     * Order is left, top, right, bottom, as passed to Label in createTextButton.
     */
    private static  int[] padding;
    /**
     * Pixels added on every side of the button image to form its frame.
     */
    private static  int outlineWidth;
    /**
     * Pixels per frame that the animated box moves; width and height change by twice this amount,
     * so the box grows or shrinks about its centre.
     */
    private static  int animStep;
    /**
     * 23010800 means a button is animating, 23010805 is the quit dialog, 23010806 is a second
     * dialog, and 23010804 follows startExit; any other value hands frames to updateGame and keys
     * to keyPressed.
     */
    public int state;
    /**
     * subState only matters while state is 23010800; savedState is restored when the quit dialog
     * is answered with "no".
     */
    private int subState, savedState;
    /**
     * Non-null exactly while a dialog opened here is showing; showQuitDialog uses it as a guard
     * and closeDialog clears it.
     */
    private UiContainer dialogLayer;
    private int frameCounter=0;
    public static boolean layoutChanged ;
    public static UiContainer hudLayer;
    /**
     * Static, so all screens share one throttle; starting at 0 makes the first tickFrame run at
     * once.
     */
    public static long lastTickTime;
    /**
     * Milliseconds between periodic updates: 120000 ms is two minutes.
     */
    public static long tickInterval= 120000;
    private int startY;
    /**
     * RGB triples used by createTextButton: scan-line colour, label background, and the colours of
     * the two frame rectangles.
     */
    private static int[] textFillColor ={8,39,3};
    private static  int frameColor[] = {1,13,1};


    static {
        lastTickTime = 0;
    }
    private static  int innerFrameColor[] = {1,13,1};
    private static  int outerFrameColor[] = {1, 13, 1};
    private static  int accentColor[] = {105, 255, 92};
    private static  int highlightColor[] = {200, 255, 92};

    /**
     * Box as x, y, width, height, stepped by isAlive; only targetBounds width is read, as the
     * limit for growth.
     */
    private int[] currentBounds,targetBounds;
    /**
     * Wrapper of the one current button; createTextButton replaces it and startExit clears it.
     */
    private Sprite3 activeButton;
    /**
     * animFrame counts holding frames; the hold ends on the frame where it equals animDuration.
     */
    private int animFrame, animDuration;

    /**
     * Builds a framed button that shows text for ticks frames, replacing any earlier one, and
     * returns the inner image sprite, whose userData points back to the wrapper. The label is
     * rendered with frameColor as background, scan lines are drawn over it, and then the label is
     * painted again without fill on top, so the text stays solid over the lines.
     */
    public final Sprite3 createTextButton(String text, short ticks, int id) {
        // The old wrapper's listener is cleared before removal, so it no longer reports to this
        // screen.
        if(activeButton!=null){
            activeButton.listener = null;
            activeButton.remove();
        }
        UiContainer wrapper = new UiContainer();
        Label label = new Label(host.getLabelFont(), host.getLabelStyle(), text, padding);
        label.setFillColor(frameColor);
        Image bitmap = label.renderImage();
        Graphics g = bitmap.getGraphics();
        g.setColor(textFillColor[0], textFillColor[1], textFillColor[2]);
        // scan lines over every second row of the rendered text
        for (int i = 0; i < bitmap.getHeight(); i += 2) {
            g.drawLine(0, i, Config.screenWidth, i);
        }
        label.setFillColor(null);
        Sprite3 textSprite = new Sprite3(new Sprite(label));
        textSprite.position[0] = bitmap.getWidth() / 2;
        textSprite.setY(0);
        textSprite.paint(0, 0, g);
        Sprite3 sprite = new Sprite3(new Sprite(bitmap));
        int[] bounds = sprite.getBounds();
        // Frame is the image bounds grown by outlineWidth on each side: with outlineWidth 2, a
        // 100x20 image gets a 104x24 box starting 2 pixels up and left.
        Sprite2 outer = new Sprite2(bounds[0] - outlineWidth, bounds[1] - outlineWidth, bounds[2] + (outlineWidth << 1), bounds[3] + (outlineWidth << 1));
        outer.filled = true;
        outer.setFillColor(outerFrameColor);
        wrapper.insertChild(new Sprite3(new Sprite(outer)), 0x00);
        // The outline is one pixel narrower and shorter than the filled box.
        Sprite2 inner = new Sprite2(bounds[0] - outlineWidth, bounds[1] - outlineWidth, bounds[2] + (outlineWidth << 1) - 1, bounds[3] + (outlineWidth << 1) - 1);
        inner.filled = false;
        inner.setFillColor(innerFrameColor);
        wrapper.insertChild(new Sprite3(new Sprite(inner)), 0x00);
        wrapper.insertChild(sprite, 0xFF);
        // Starting in subState 23010807 makes isAlive count holding frames straight away, with no
        // growth phase.
        this.state = 23010800;
       
        this.subState = 23010807;
        wrapper.setLifetime(ticks);
        wrapper.position[0] = Config.screenWidth / 2;
        wrapper.position[1] = (Config.screenHeight) / 3;
        // onPointerEvent switches on timers[2], so id selects the action taken when this wrapper
        // is tapped.
        wrapper.timers[2] = (short) id;
        this.animFrame = 0;
        this.animDuration = ticks;
        // Listener is set only after the wrapper is added, and the new wrapper is remembered, so
        // the next call can remove it.
        this.addChild(wrapper);
        activeButton = wrapper;
        activeButton.listener = this;
        sprite.userData = wrapper;
	return sprite;
    }

    /**
     * Resets the shared static layout values; since they are static, every new screen overwrites
     * them for all screens.
     */
    public void initConstants() {
	gridSize = Config.sizeMode;
	hudSize=0;
	System.out.println("Init ArcadeGame Constants With Grid Size:" + gridSize+"" +"" +" and HUD Size: "+hudSize);
        leftMargin = (Canvas2.width - Config.screenWidth) / 2;
        paddingTop = 14;
        paddingBottom = 18;
        paddingLeft = 9;
        paddingRight = 9;
        outlineWidth = 2;
        animStep = 6;
        padding = new int[]{paddingLeft, paddingTop, paddingRight, paddingBottom};
    }

    /**
     * initConstants must run before layout and before hudSize is used in setY. The screen is then
     * centred horizontally, with a third of any vertical slack placed above it: a canvas 320 high
     * and a screen 240 high with hudSize 0 give a top of 26.
     */
    public AbstractGameScreen(Config host) {
        super(Config.screenWidth, Config.screenHeight);
	currentBounds = new int[4];
        targetBounds = new int[4];
	startY = gridSize / 2;
	this.initConstants();
        this.host = host;
        layout();
        setY(hudSize);
        layoutChanged = false;
        if (Config.screenHeight + hudSize < Canvas2.height) {
            setY((Canvas2.height - (Config.screenHeight + hudSize)) / 3 + hudSize);
            System.out.println("Set Top To: " + getBounds()[1]);
            layoutChanged = true;
        }
        if (Config.screenWidth < Canvas2.width) {
            setX((Canvas2.width - Config.screenWidth) / 2);
            layoutChanged = true;
        }
        // When the screen is offset, its renderer is wrapped in the static hudLayer, which is set
        // to paint once and is shown through host.
        if (layoutChanged) {
            Sprite3 hudSprite = new Sprite3(new Sprite(getRenderer()));
            hudLayer = new UiContainer();
            hudLayer.zOrder = 0;
            hudLayer.countdown = UiContainer.paintOnce;
            hudLayer.addChild(hudSprite);
            host.showLayer(hudLayer);
        }
        try {
            // Runs only when hudSize is positive; the sprite is not kept and any failure is
            // ignored.
            if (hudSize > 0) {
                new Sprite(Canvas2.createImage("hud.png"));
            }            
        } catch (Exception e) {
        }
    }

    public void onTick() {}

    /**
     * Marks the HUD layer to be painted once more, if one exists.
     */
    public final void onExit() {
       	 if(hudLayer!=null){
                 hudLayer.countdown = UiContainer.paintOnce;    
           }   
    }
    public abstract void init();
    /**
     * Displays a confirmation dialog for quitting the game.
     */

    public final void showQuitDialog() {
        // A second call while open does nothing, so savedState is not overwritten with the dialog
        // state.
        if (dialogLayer != null) return;
        savedState = this.state;
        this.state = 23010805;
        dialogLayer = new UiContainer(0, 0, Canvas2.width, Canvas2.height);
        // The message uses id 0; yes (10240) goes bottom-right and no (10241) bottom-left,
        // matching onPointerEvent. With key hints on, the labels get the '#' and '*' that
        // onKeyDown maps to quit and continue.
        host.addButton(dialogLayer, host.getString("G_INGAME_QUIT", "Are you sure you want to quit? Unsaved progress will be lost."), (short) 0, 0);
        Sprite3 yesButton = host.addButton(dialogLayer, Config.showKeyHints ? "# " + host.getString("G_YES", "yes") : host.getString("G_YES", "yes"), (short) 10240, 0);
        yesButton.setBottom(Canvas2.height);
        yesButton.setRight(Canvas2.width);
        yesButton.listener = this;
        Sprite3 noButton = host.addButton(dialogLayer, Config.showKeyHints ? "* " + host.getString("G_NO", "no") : host.getString("G_NO", "no"), (short) 10241,0);
        noButton.setBottom(Canvas2.height);
        noButton.setX(0);
        noButton.listener =  this;
        host.showLayer(dialogLayer);
    }
    /**
     * Closes the currently displayed confirmation dialog.
     */

    public final void closeDialog() {
        // Must only be called while a dialog is open, because dialogLayer is used without a null
        // check.
        dialogLayer.remove();
        host.getLayers().removeChild(dialogLayer);
        dialogLayer = null;
    }
    /**
     * Returns false only in the two dialog states 23010805 and 23010806, and true in every other
     * state.
     */
    public boolean isPaused()
    {
        if(state==23010805 || state ==23010806)
            return false;
        else
            return true;
    }

    
    /**
     * One frame step. During the button state it advances grow, hold or shrink and returns true;
     * with animStep 6, each growing frame moves x and y by -6 and width and height by +12, and
     * growth stops once width exceeds the target width plus 2.
     */
    public final boolean isAlive() {
        switch (this.state) {
            case 23010800:
                switch (subState) {
                    case 23010801:      // growing
                        currentBounds[0] -= animStep;
                        currentBounds[1] -= animStep;
                        currentBounds[2] += animStep << 1;
                        currentBounds[3] += animStep << 1;
                        if (currentBounds[2] > targetBounds[2] + 2) {
                            subState = 23010802;
                        }
			break;
                    case 23010807:        // shown: held for its lifetime, as a key would end it
                    case 23010802:        // holding
                        animFrame++;
                        if (animFrame == animDuration) {
                            subState = 23010803;
                        }
			break;
                    case 23010803:        // shrinking
                        currentBounds[0] += animStep;
                        currentBounds[1] += animStep;
                        currentBounds[2] -= animStep << 1;
                        currentBounds[3] -= animStep << 1;
                        // Once the width reaches zero or less, startExit leaves the button state,
                        // so the next frames go to updateGame.
                        if (currentBounds[2] <= 0) {
                            startExit();
                        }
			break;
                    default:
                        break;
                }
		return true;
            default:
                return updateGame();
        }
    }
    /**
     * Children get the event first; otherwise event 408033 during the button state acts as a FIRE
     * key press, which ends or shortens the button.
     */
    public boolean dispatchEvent(final int eventId, final int x, final int y){
        if(super.dispatchEvent(eventId, x, y))
            return true;
        else if (this.state == 23010800 && eventId == 408033) {
                onKeyDown(Canvas.FIRE);
	       return true;
        }
	return false;
    }
     public void onRemoved(Sprite3 sprite) {}

    public void onModelChanged(Sprite3 sprite, Sprite model){}

    public final boolean onFrame(Sprite3 sprite) { return true; }


    public boolean onTweenEvent(Sprite3 sprite, int kind, int state) { return true; }

    public void onEvent(Sprite3 sprite, int value) { }

    /**
     * Chooses by the tapped sprite's timers[2]: 10240 quits, 10241 closes the dialog and restores
     * savedState, 10242 resets, and 10243 loads, falling back to onReset if load throws.
     */
    public boolean onPointerEvent(Sprite3 sprite, int event, int x, int y) {
        switch (sprite.timers[2]) {
            case 10240:
                state = 0;
                closeDialog();
                host.quit();
                return true;
            case 10241:
                closeDialog();
                state = savedState;
                host.setRunning(true);
                return true;
            case 10242:
                state = 0;
                closeDialog();
                onExit();
                onReset();
                return true;
            case 10243:
                state = 0;
                closeDialog();
                onExit();
                try {
                    load();
                } catch (Exception e) {
                    e.printStackTrace();
                    onReset();
                }
                return true;
            default:
                return false;
        }
    }

    public final void onKeyUp(final int keyCode) {
        keyReleased(keyCode);
    }

    /**
     * gameKey is the host's game action for keyCode; the dialog branches accept either the raw key
     * or its game action.
     */
    public final void onKeyDown(final int keyCode) {
        int gameKey = host.getGameAction(keyCode);
        switch (this.state) {
            case 23010800:
                switch (subState) {
                    // A button that is only shown ends at once, while one growing or holding jumps
                    // to shrinking.
                    case 23010800:
                    case 23010807:
                        startExit();
                        break;                                                
                    case 23010801:
                    case 23010802:
                        {
                        subState = 23010803;
                        return;
                        }
                    default:
                        break;
                }
                return;
            case 23010805 : // quit dialog: '*' keeps playing, '#' quits
                // '*' or game action 15 closes the dialog and restores the saved state; '#' or
                // game action 17 quits; any other key leaves the dialog open.
                if (keyCode != Canvas.KEY_STAR && gameKey != Canvas.KEY_STAR && gameKey != 15) {
                    if (keyCode != Canvas.KEY_POUND && gameKey != Canvas.KEY_POUND && gameKey != 17) {
                        break;
                    }
                    this.state=-1;
                    closeDialog();
                    host.quit();
                    return;
                }
                closeDialog();
                this.state=savedState;
                host.setRunning(true);
                return;
            // Here '#' or action 17 resets, and '*' or action 15 loads, with onReset as the
            // fallback when load throws.
            case 23010806:
                if (keyCode != Canvas.KEY_STAR && gameKey != Canvas.KEY_STAR && gameKey != 15) {
                    if (keyCode != Canvas.KEY_POUND && gameKey != Canvas.KEY_POUND && gameKey != 17) {
                        break;
                    }
                    this.state=0;            
                    onExit();
                    closeDialog();
                    onReset();
                    return;
                }
                state = 0;
                closeDialog();
                onExit();
                try {
                    load();
                    return;
                }
                catch (Exception e)
                {                         
                    e.printStackTrace();
                    onReset();
                    return;
                } 
            default:
                keyPressed(keyCode);
                break;
        }
    }
    /**
     * Both state fields become 23010804, so isAlive hands over to updateGame. activeButton is
     * cleared before removal, so a later createTextButton won't touch the removed wrapper.
     */
    private void startExit(){
            this.state = 23010804;
            this.subState = 23010804;
            Sprite3 button = activeButton;
            activeButton=null;
            if(button!=null)
                button.remove();
    }
    public void remove(){
        super.remove();
        if(hudLayer!=null)
             hudLayer.remove();
    }
     /**
      * Active makes the HUD layer use countdown 804001; inactive sets it to paint once.
      */
     public void setActive(boolean state){
        if(state){
                 if(hudLayer!=null){
                      hudLayer.countdown = 804001;
                 }
           }else{
                if(hudLayer!=null){
                     hudLayer.countdown = UiContainer.paintOnce;
                }   
           }

    }
        // runs the periodic update at most once per tickInterval
        public final void tickFrame(){
                // Returns unless tickInterval milliseconds have passed. Otherwise it restarts the
                // interval, then runs config update, refresh and onTick, and marks the HUD layer
                // to be painted again through onExit.
                long elapsed =System.currentTimeMillis()-lastTickTime;
                if(elapsed<tickInterval){
                    return;
                }    
                    lastTickTime = System.currentTimeMillis();
                    Canvas2.config.update();
		    refresh();
                    onTick();
                    onExit();
        }
     /**
      * Supplies the drawable that the constructor wraps into hudLayer.
      */
     public abstract Drawable getRenderer();
     public abstract void refresh();
     public abstract void unload();
     /**
      * May throw; both callers print the error and fall back to onReset.
      */
     public abstract void load() throws IOException ;
     public abstract void onReset();
     public abstract void keyReleased(int keyCode);
     public abstract void keyPressed(int keyCode);
     public abstract boolean onBackKey();
     public abstract int getCash();
    public abstract boolean updateGame();

}
