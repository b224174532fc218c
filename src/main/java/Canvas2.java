import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine half of the host: screen, colours, images, record store, random numbers, fixed point,
 * the frame loop that ticks and paints the layers, and the keys and pointer.
 */
public abstract class Canvas2 extends Canvas implements Runnable {
    public static String pathSeparator = "/";
    public static boolean debug;
    /** design size of the game area */
    public static int screenWidth = 240;
    public static int screenHeight = 348;
    /** left soft, right soft and clear (back) key codes */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int backKey = -8;
    public static long lastPauseTime;
    public static SoundPlayer soundPlayer;
    /** physical canvas size */
    public static int width;
    public static int height;
    public static int sizeMode = 18;
    public static int viewWidth;
    public static int columnCount;
    public static boolean showKeyHints;
    public static int menuAreaX;
    public static int menuAreaY;
    public static byte animStep = 1;
    public static int[] FILL_COLOR = {40, 40, 40};
    public static int[] transparentColor = {255, 0, 255};
    public static int[] defaultColor = {16, 48, 16};
    public static int[] textColor = {255, 255, 255};
    public static int[] ringColor = {244, 214, 103};
    public static int[] fillColor = {0, 0, 0};
    public static int[] borderColor = {255, 255, 255};
    public static int[] cueColor = {222, 184, 135};
    public static int[] guideColor = {255, 255, 255};
    public static boolean soundEnabled;
    /** the host object */
    public static Canvas2 config;
    public static boolean frozen;
    public static boolean showPersistent;
    /** the current clip rectangle, the screen at the start of each paint */
    public static int[] clip;
    /** fixed-point limits that stand for "no bound" */
    public static int upperLimit = 0x3FFFFFFF;
    public static int lowerLimit = -0x3FFFFFFF;
    public static int speedBase = toFixed(1);
    public static int speedBoost = toFixed(1) / 2;
    /** touch regions registered by the panels that can be pressed */
    public static Vector regions = new Vector();

    private static MIDlet midlet;
    private static Random random = new Random();
    private static final int FRAME_MILLIS = 40;

    public String log = "";
    public boolean paused;
    protected boolean running = true;
    /** the layer stack: each shown layer is a child, painted in zOrder */
    private final UiContainer layers = new UiContainer();
    /** the screen that gets the keys */
    protected Sprite3 current;
    private Image buffer;
    private Thread thread;
    private byte frame;
    private final Vector held = new Vector();
    private final Vector events = new Vector();

    protected Canvas2() {
        config = this;
        soundPlayer = new SoundPlayer(this);
        soundPlayer.setFullScreen(this);
        width = getWidth();
        height = getHeight();
        showKeyHints = hasPointerEvents();
    }

    public static void setMidlet(MIDlet m) {
        midlet = m;
    }

    public static MIDlet getMIDlet() {
        return midlet;
    }

    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        load();
        // The loop runs only while a MIDlet is set and this thread is still the one start() made.
        // stop() clears the field, so the loop ends after the current frame, and a second start()
        // makes the older thread leave.
        while (midlet != null && thread == Thread.currentThread()) {
            long started = System.currentTimeMillis();
            // Events and ticks run under the canvas lock, the same lock draw() takes, so a layer
            // never changes halfway through a paint.
            synchronized (this) {
                handleEvents();
                if (!paused && running) {
                    // frame is a byte and wraps from 127 to -128, and layers get the wrapped
                    // value.
                    frame++;
                    layers.tick(frame);
                    if (current instanceof AbstractGameScreen) {
                        ((AbstractGameScreen) current).tickFrame();
                    }
                }
            }
            // The paint still happens while paused or not running, so the screen keeps being
            // refreshed from the buffer.
            draw(null);
            // Each frame has a 40 ms budget. A frame that took 30 ms sleeps 10 ms; one over budget
            // still sleeps 1 ms so other threads get a turn.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** First start: everything the game needs, with the splash shown meanwhile. */
    protected abstract void load();

    public final void stop() {
        thread = null;
    }

    /**
     * Paints a frame into the screen buffer, which keeps what was painted before: a layer may paint
     * only what changed. A picture (the splash) is drawn instead of the layers while loading.
     */
    protected final void draw(Image picture) {
        synchronized (this) {
            if (buffer == null) {
                // The buffer is made once, at the size read in the constructor, and is not remade
                // if the canvas size changes later.
                buffer = Image.createImage(width, height);
            }
            Graphics g = buffer.getGraphics();
            // Each paint starts with the clip set to the whole screen, whatever the previous paint
            // left.
            clip = createRect(0, 0, width, height);
            g.setClip(0, 0, width, height);
            if (picture != null) {
                g.drawImage(picture, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                layers.paint(0, 0, g);
            }
        }
        repaint();
        // serviceRepaints makes the screen update finish before run() goes on to sleep.
        serviceRepaints();
    }

    protected final void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final UiContainer getLayers() {
        return layers;
    }

    public final void showLayer(UiContainer layer) {
        layers.addChild(layer);
    }

    // ---------------------------------------------------------------- keys and pointer

    protected final void keyPressed(int keyCode) {
        queue(1, keyCode, 0, 0);
    }

    protected final void keyReleased(int keyCode) {
        queue(2, keyCode, 0, 0);
    }

    protected final void pointerPressed(int x, int y) {
        // Every event type other than 1 (press) and 2 (release) goes to the layers as a pointer
        // event, so these codes must never be 1 or 2.
        queue(408033, 0, x, y);
    }

    protected final void pointerDragged(int x, int y) {
        queue(408032, 0, x, y);
    }

    protected final void pointerReleased(int x, int y) {
        queue(408031, 0, x, y);
    }

    private void queue(int type, int key, int x, int y) {
        synchronized (events) {
            // Events come in on the UI thread and are drained by run(); the events vector is the
            // lock for the queue alone.
            events.addElement(new int[]{type, key, x, y});
        }
    }

    /** Injects a key press, as if the key had been pressed and released. */
    public final void dispatchCommand(int key) {
        keyPressed(key);
        keyReleased(key);
    }

    private void handleEvents() {
        while (true) {
            int[] e;
            synchronized (events) {
                if (events.isEmpty()) {
                    return;
                }
                e = (int[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            if (e[0] == 1) {
                // A press holds both the key code and its game action, so isKeyHeld answers for
                // either. Each release removes one copy of each, so two presses with one release
                // leave the key held.
                held.addElement(new Integer(e[1]));
                held.addElement(new Integer(getGameAction(e[1])));
                // Events that arrive before any screen exists still update the held keys.
                if (current != null) {
                    onKey(e[1]);
                }
            } else if (e[0] == 2) {
                held.removeElement(new Integer(e[1]));
                held.removeElement(new Integer(getGameAction(e[1])));
                if (current != null) {
                    current.onKeyUp(e[1]);
                }
            } else {
                layers.dispatchEvent(e[0], e[2], e[3]);
            }
        }
    }

    /** A key press for the current screen; the back key asks a game screen to leave. */
    protected void onKey(int keyCode) {
        // Only a Screen handles the back key itself; any other screen gets it through onKeyDown
        // like other keys.
        if (keyCode == backKey && current instanceof Screen) {
            ((Screen) current).onBackKey();
        } else {
            current.onKeyDown(keyCode);
        }
    }

    /** The synthetic codes that the screens pass in come back unchanged; the soft keys map to 15 and 17. */
    public int getGameAction(int keyCode) {
        // Codes that are already game actions come back as they are, before the platform mapping
        // can turn them into something else.
        switch (keyCode) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
            case FIRE:
            case 15:
            case 17:
            case KEY_POUND:
            case KEY_STAR:
                return keyCode;
        }
        if (keyCode == leftSoftKey) {
            return 15;
        }
        if (keyCode == rightSoftKey) {
            return 17;
        }
        try {
            return super.getGameAction(keyCode);
        } catch (Exception e) {
            // Canvas.getGameAction throws for a code that is not a key; such codes count as no
            // action (0).
            return 0;
        }
    }

    /** Whether a key (by code) or a game action is held down. */
    public final boolean isKeyHeld(int key) {
        return held.contains(new Integer(key));
    }

    public final void clearKeyStates() {
        held.removeAllElements();
    }

    /** Drops the key and pointer events not handled yet; held keys stay held. */
    public final void flushInput() {
        synchronized (events) {
            // The walk goes backwards so that removing an element does not skip the next one.
            // Releases (type 2) stay queued, so held keys still get released.
            for (int i = events.size() - 1; i >= 0; i--) {
                if (((int[]) events.elementAt(i))[0] != 2) {
                    events.removeElementAt(i);
                }
            }
        }
    }

    // ---------------------------------------------------------------- images

    public static Image createImage(String name) throws IOException {
        // A name without a leading slash gets pathSeparator in front, so "bg.png" becomes
        // "/bg.png".
        return Image.createImage(name.startsWith("/") ? name : pathSeparator + name);
    }

    /** A mutable image filled with one colour (0xRRGGBB). */
    public static Image createImage(int w, int h, int rgb) {
        // Each side is at least 1 pixel, because Image.createImage rejects a zero or negative
        // size.
        Image image = Image.createImage(w > 0 ? w : 1, h > 0 ? h : 1);
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, w, h);
        return image;
    }

    /** A panel: filled with fillColor inside a borderColor frame. */
    public static Image createPanel(int w, int h, int style) {
        Image image = createImage(w, h, (fillColor[0] << 16) | (fillColor[1] << 8) | fillColor[2]);
        Graphics g = image.getGraphics();
        g.setColor(borderColor[0], borderColor[1], borderColor[2]);
        g.drawRect(0, 0, w - 1, h - 1);
        return image;
    }

    /** The image with every pixel of the key colour made transparent. */
    public static Image makeTransparent(Image image, int[] key) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int keyRgb = (key[0] << 16) | (key[1] << 8) | key[2];
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is ignored in the comparison. Pixels of the key colour become fully
            // transparent and all others fully opaque; with key {255, 0, 255} the match is
            // 0xFF00FF.
            rgb[i] = (rgb[i] & 0xFFFFFF) == keyRgb ? 0 : rgb[i] | 0xFF000000;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** A colour moved by a step, each channel kept in 0..255. */
    public static int[] shiftColor(int[] color, int[] step) {
        int[] shifted = new int[3];
        for (int i = 0; i < 3; i++) {
            int c = color[i] + step[i];
            shifted[i] = c < 0 ? 0 : c > 255 ? 255 : c;
        }
        return shifted;
    }

    // ---------------------------------------------------------------- rectangles

    public static int[] createRect(int x, int y, int w, int h) {
        return new int[]{x, y, w, h};
    }

    public static boolean contains(int x, int y, int[] r) {
        // The test is half-open: the rect {10, 10, 5, 5} holds x and y from 10 to 14.
        return x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
    }

    public static int[] union(int[] a, int[] b) {
        int x = Math.min(a[0], b[0]);
        int y = Math.min(a[1], b[1]);
        // The result is the smallest rectangle covering both: {0, 0, 10, 10} and {5, 5, 10, 10}
        // give {0, 0, 15, 15}.
        return createRect(x, y, Math.max(a[0] + a[2], b[0] + b[2]) - x, Math.max(a[1] + a[3], b[1] + b[3]) - y);
    }

    public static void register(int[] rect) {
        regions.addElement(rect);
    }

    // ---------------------------------------------------------------- numbers

    /** 0 .. n-1 */
    public static int randomInt(int n) {
        // The mask clears the sign bit so the remainder is never negative. An n of zero or less
        // gives 0.
        return n <= 0 ? 0 : (random.nextInt() & 0x7FFFFFFF) % n;
    }

    /** Seeds the random source, so that a run can be repeated. */
    public static void setSeed(long seed) {
        random = new Random(seed);
    }

    /**
     * The format is 16.16 fixed point: toFixed(1) is 65536, and whole values outside -32768..32767
     * overflow.
     */
    public static int toFixed(int value) {
        return value << 16;
    }

    public static int fromFixed(int value) {
        return value >> 16;
    }

    public static int mulFixed(int a, int b) {
        // The product is taken in long so it cannot overflow before the shift. For 1.5 * 2, 98304
        // * 131072 >> 16 gives 196608, which is 3.0.
        return (int) (((long) a * b) >> 16);
    }

    public static int fixedDiv(int a, int b) {
        // A b of zero throws ArithmeticException. For 3 / 2, (196608 << 16) / 131072 gives 98304,
        // which is 1.5.
        return (int) (((long) a << 16) / b);
    }

    public static int pow(int base, int exponent) {
        // An exponent of zero or less gives 1, and large results wrap around.
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    // ---------------------------------------------------------------- record store

    public static DataInputStream loadRecord(String name) throws Exception {
        // Each store keeps a single record, id 1. The store is opened without create, so a name
        // never saved throws; the bytes are read before the store closes.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    public static void saveRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first save adds the record, which takes id 1 in a new store; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    // ---------------------------------------------------------------- life

    public void pause() {
        paused = true;
        soundPlayer.release();
    }

    public void resume() {
        paused = false;
    }

    public void saveState() {
        CashStore.save();
    }

    /** The periodic update a game screen asks for: keeps the cash saved. */
    public final void update() {
        saveState();
    }

    /** A step of the menu reel: the frame is painted at once. */
    public final void onReelStep() {
        repaint();
    }
}
