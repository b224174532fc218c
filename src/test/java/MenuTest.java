/*
 * Tests MenuMIDlet through one MidletHarness that is started on fresh record stores before the
 * tests and stopped after them. The tests share that running MIDlet and its statics, so each game
 * test ends back on the menu. Cash persistence is checked in a second JVM: it runs this class's
 * main against the same record store folder and prints the balance its menu shows.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the main menu, the cash record and the font, through the real MIDlet. */
public class MenuTest {
    private static MidletHarness midlet;

    @BeforeClass
    public static void start() {
        midlet = MidletHarness.startMenu();
    }

    @AfterClass
    public static void stop() {
        midlet.stop();
    }

    /** The back key, then '#' in the quit dialog. */
    static void leave() {
        midlet.click(MidletHarness.CLEAR);
        midlet.waitFor("the quit dialog", new MidletHarness.Condition() {
            public boolean holds() {
                // The quit dialog is recognised by this state value; waiting for it makes sure '#'
                // reaches the dialog and not the game.
                return ((AbstractGameScreen) Canvas2.config.current).state == 23010805;
            }
        });
        midlet.click('#');
        midlet.waitForScreen(ScreenHost.class);
    }

    @Test
    public void menuOpensEachOfTheThreeGamesAndTakesThemBack() {
        Config host = (Config) Canvas2.config;
        assertEquals("BBPoker", host.modeName(0));
        midlet.openGame(PokerScreen.class);
        leave();
        // RIGHT moves the menu to the next game: poker first, then mode 2, then mode 1.
        midlet.click(MidletHarness.RIGHT);
        midlet.openGame(GameCanvas.class);
        assertEquals(2, host.mode);
        leave();
        midlet.click(MidletHarness.RIGHT);
        midlet.openGame(PoolScreen.class);
        assertEquals(1, host.mode);
        leave();
        // The last game left was mode 1, so its balance slot must hold the cash it ended with.
        assertEquals("the menu shows the cash the games left", CashStore.cash, host.balances[1]);
    }

    @Test
    public void cashSavedByOneRunIsReadByTheNext() throws Exception {
        CashStore.cash = 1234;
        Canvas2.config.saveState();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child gets the same midlet.rms.dir, so it reads the store saved just above; stderr
        // is merged so one stream carries the emulator's log and the cash line.
        Process next = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dmidlet.rms.dir=" + MidletHarness.RMS_DIR, "-Djava.awt.headless=true", "MenuTest")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
        String line;
        String cash = null;
        // Reading to the end keeps the child from blocking on a full pipe; the last matching line
        // wins, and cash stays null if none was printed.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("menu cash ")) {
                cash = line;
            }
        }
        next.waitFor();
        assertEquals("menu cash 1234", cash);
    }

    /** The next run of cashSavedByOneRunIsReadByTheNext: starts the program and prints the cash its menu shows. */
    public static void main(String[] args) {
        // start, not startMenu, so the saved record stores are not cleared.
        midlet = MidletHarness.start("MenuMIDlet");
        midlet.waitForScreen(ScreenHost.class);
        System.out.println("menu cash " + ((Config) Canvas2.config).balances[0]);
        System.exit(0);
    }

    @Test
    public void fontMeasuresWrapsAndRefusesAMissingFile() throws IOException {
        FontLoader font = new FontLoader("/TeachersPetBold8px.gfnt");
        // The last argument acts as the wrap width; 1000 keeps these strings on one line.
        TextStyle wide = new TextStyle(-1, 0, 0, 1000);
        int one = font.stringWidth("A", wide);
        assertTrue(one > 0);
        // charSpacing is added only between characters: "AA" is two glyph widths plus one gap.
        assertEquals(2 * one + font.charSpacing, font.stringWidth("AA", wide));
        int line = font.ascent + font.descent;
        assertEquals(line, font.stringHeight("AAAA AAAA", wide));
        // The wrap width equals the width of "AAAA", so "AAAA AAAA" breaks into two lines, two
        // line heights plus one lineSpacing.
        TextStyle narrow = new TextStyle(-1, 0, 0, font.stringWidth("AAAA", wide));
        assertEquals(font.stringWidth("AAAA", wide), font.stringWidth("AAAA AAAA", narrow));
        assertEquals(2 * line + font.lineSpacing, font.stringHeight("AAAA AAAA", narrow));
        // Leading, trailing and repeated spaces and the newline yield no empty words.
        assertEquals(3, FontLoader.splitWords(" one  two\nthree ").size());
        try {
            new FontLoader("/missing.gfnt");
            fail("a missing font file is an IOException");
        } catch (IOException expected) {
        }
    }
}
