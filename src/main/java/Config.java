import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game half of the host: settings, the games' mode and balances, the main menu, strings, sounds,
 * buttons, messages, the saved game state and leaving a game. GameScreen fills in the hooks.
 */
public abstract class Config extends Canvas2 {
    public static int[] themeColors;
    public static int gameSpeed;
    public static boolean fullScreen;
    public static boolean showHelp;
    public static int volume;
    public static boolean vibrate;
    public static boolean antiAlias;
    public static boolean debugMode;
    public static String splashImage;

    /** 1 Pool, 2 Slots, else Poker */
    public int mode;
    public int[] balances;
    public UiContainer spriteLayer;
    public Sprite[] arrowSprites;
    public Sprite centerSprite;
    public Sprite digitSprites;
    public Sprite cashSprite;
    public Sprite frameSprites;
    public Image[] digitImages;
    public int backgroundVariant;

    private Hashtable strings;
    private final Hashtable sounds = new Hashtable();
    private FontLoader labelFont;
    private UiContainer messages;

    public Config(MIDlet midlet, int w, int h) {
        // width here is already set, because the Canvas2 constructor runs before this body. For
        // example, a 320-pixel-wide screen gets sizeMode 24.
        if (width <= 128) {
            sizeMode = 8;
        } else if (width <= 176) {
            sizeMode = 12;
        } else if (width <= 240) {
            sizeMode = 18;
        } else if (width <= 352) {
            sizeMode = 24;
        } else if (width <= 480) {
            sizeMode = 36;
        } else {
            sizeMode = 48;
        }
        // The design size is only ever cut down to the physical screen, never enlarged.
        screenWidth = Math.min(screenWidth, width);
        screenHeight = Math.min(screenHeight, height);
    }

    protected final void load() {
        try {
            // The splash goes up before anything else loads; a missing or unreadable splash is
            // skipped.
            draw(createImage(splashImage));
        } catch (Exception e) {
        }
        // Strings load before scale and font. spriteLayer and balances must exist before
        // buildSprites() and restartHost(), which use them.
        loadStrings();
        applyScale();
        loadFont();
        loadArrows();
        spriteLayer = new UiContainer();
        spriteLayer.zOrder = 0;
        balances = new int[3];
        buildSprites();
        restartHost();
    }

    private void loadStrings() {
        strings = new Hashtable();
        try {
            InputStream in = getClass().getResourceAsStream("/strings.properties");
            StringBuffer line = new StringBuffer();
            DataInputStream data = new DataInputStream(in);
            byte[] bytes = new byte[in.available()];
            data.readFully(bytes);
            // The added newline makes the last line count even when the file has no line break at
            // its end.
            String text = new String(bytes, "UTF-8") + "\n";
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c != '\n') {
                    line.append(c);
                    continue;
                }
                String entry = line.toString().trim();
                int eq = entry.indexOf('=');
                // A line with no key before '=', or one starting with '#', is skipped. Keys and
                // values are trimmed, so a trailing '\r' goes too, and a later duplicate key
                // replaces the earlier one.
                if (eq > 0 && !entry.startsWith("#")) {
                    strings.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
                }
                line.setLength(0);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String getString(String key, String fallback) {
        // Before the strings load, and for unknown keys, the fallback is returned; getProperty
        // uses the key itself as the fallback.
        String text = strings == null ? null : (String) strings.get(key);
        return text == null ? fallback : text;
    }

    public final String getProperty(String key) {
        return getString(key, key);
    }

    // ---------------------------------------------------------------- sounds

    /** The sound id of a MIDI resource, loaded once. */
    public final int loadSound(String name) {
        Integer id = (Integer) sounds.get(name);
        // Sounds are cached by name. A failed load is stored as -1 and is not tried again, and
        // playSound ignores it.
        if (id == null) {
            int loaded = -1;
            try {
                InputStream in = getClass().getResourceAsStream(pathSeparator + name + ".mid");
                byte[] data = new byte[in.available()];
                new DataInputStream(in).readFully(data);
                in.close();
                loaded = soundPlayer.addSound(data, 1);
            } catch (Exception e) {
            }
            id = new Integer(loaded);
            sounds.put(name, id);
        }
        return id.intValue();
    }

    /** loop 0 plays the sound over and over, 1 once; a negative id is no sound. */
    public static void playSound(int id, int loop) {
        if (id >= 0) {
            soundPlayer.play(id, loop);
        }
    }

    /** Applies the sound settings. */
    public final void configure() {
        soundPlayer.setVolume(volume);
    }

    // ---------------------------------------------------------------- text, buttons and messages

    public final FontLoader getLabelFont() {
        if (labelFont == null) {
            try {
                labelFont = new FontLoader("/TeachersPetBold8px.gfnt");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return labelFont;
    }

    public final TextStyle getLabelStyle() {
        // The label width is screenWidth less twice sizeMode: 240 - 36 = 204 at sizeMode 18.
        return new TextStyle(-1, 0, 34, screenWidth - (sizeMode << 1));
    }

    /** A text button added to a layer, in the middle of the screen; the caller sets its listener and moves it. */
    public final Sprite3 addButton(UiContainer layer, String text, short id, int unused) {
        Sprite3 button = new Sprite3(width / 2, height / 2, new Sprite(new Label(getLabelFont(), getLabelStyle(), text, new int[]{4, 3, 4, 3})));
        // The button's id is kept in timers[2].
        button.timers[2] = id;
        layer.addChild(button);
        return button;
    }

    /** A message in the middle of the screen for some ticks; when it goes, listener.onRemoved(message) is called. */
    public final Sprite3 addMessage(Renderable listener, String text, short id, int ticks) {
        // A new message layer is made and shown when there is none or when the current one lacks
        // flag 64.
        if (messages == null || !messages.hasFlag(64)) {
            messages = new UiContainer();
            showLayer(messages);
        }
        Sprite3 message = addButton(messages, text, id, 0);
        message.setLifetime((short) ticks);
        message.listener = listener;
        return message;
    }

    public final void clearMessages() {
        if (messages != null) {
            messages.remove();
            messages = null;
        }
    }

    // ---------------------------------------------------------------- saved game state

    /** The saved state of the current game; IOException when there is none. */
    public final DataInputStream openStateInput() throws IOException {
        try {
            // Each mode has its own saved state, in the store named "state" plus the mode number.
            return loadRecord("state" + mode);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public final void writeStateBytes(byte[] data) throws IOException {
        try {
            saveRecord("state" + mode, data);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    // ---------------------------------------------------------------- screens

    /** Starts the game of the given mode in place of the menu; the background is painted once more. */
    public final void startGame(int gameMode) {
        mode = gameMode;
        Screen screen = createController();
        // The new screen is shown and initialised before the old one is removed, and it becomes
        // current only at the end.
        showLayer(screen);
        screen.init();
        current.remove();
        spriteLayer.countdown = UiContainer.paintOnce;
        current = screen;
    }

    /** Leaves the current game for the main menu. */
    public final void quit() {
        if (current instanceof Screen) {
            ((Screen) current).unload();
        }
        CashStore.save();
        restartHost();
    }

    /** Out of cash: the cash is saved, the game screen says goodbye itself. */
    public final void onGameOver() {
        CashStore.save();
    }

    /** Clears every layer and shows the main menu with the balances from the cash store. */
    public final void restartHost() {
        if (current != null) {
            current.remove();
        }
        clearMessages();
        // Every layer goes, then the sprite layer is shown again before the menu, and all three
        // balances restart from the stored cash.
        getLayers().clear();
        spriteLayer.countdown = 804001;
        showLayer(spriteLayer);
        balances[0] = balances[1] = balances[2] = CashStore.cash;
        ScreenHost menu = new ScreenHost(this);
        showLayer(menu);
        current = menu;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public void pause() {
        super.pause();
        if (current instanceof Screen) {
            ((Screen) current).setActive(true);
        }
    }

    public void resume() {
        super.resume();
        if (current instanceof Screen) {
            ((Screen) current).setActive(false);
        }
        // Assets are reloaded on every resume.
        reloadAssets();
    }

    // ---------------------------------------------------------------- hooks for GameScreen

    public void reset() {
    }

    public abstract Screen createController();

    public abstract void buildSprites();

    public abstract void clearSprites();

    public abstract void loadArrows();

    public abstract String modeName(int gameMode);

    public abstract void reloadAssets();

    public boolean handleKey(int key, int x, int y) {
        return false;
    }

    /** The host listens to its own sprites: nothing of its own to do. */
    public boolean onSpriteEvent(Sprite3 sprite, int event, int x, int y) {
        return false;
    }

    public abstract Sprite3 createSpriteFor(String name);

    public abstract boolean isSpinning(int reel);

    protected abstract void loadFont();

    protected abstract void applyScale();
}
