import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** BBSlots through the running MIDlet: a spin, the line rules of its GameCanvas, and the holds. */
public class SlotsTest {
    /**
     * Key codes of '*' (adds lines) and '#' (spins).
     */
    private static final int STAR = 42, HASH = 35;
    /** The rows each line crosses on reels 1-5 (0 top, 1 centre, 2 bottom), in the order '*' adds them. */
    private static final int[] CENTRE = {1, 1, 1, 1, 1}, TOP = {0, 0, 0, 0, 0}, BOTTOM = {2, 2, 2, 2, 2},
            V = {0, 1, 2, 1, 0}, INVERTED_V = {2, 1, 0, 1, 2};
    /**
     * Index order is the order '*' activates them: 1 line is CENTRE, 3 adds TOP and BOTTOM, 5 adds
     * the two V shapes.
     */
    private static final int[][] LINES = {CENTRE, TOP, BOTTOM, V, INVERTED_V};
    /** A different symbol on each reel, none of them 2: no line of these rows holds two alike. */
    private static final int[] FILL = {0, 1, 3, 4, 5};

    private static MidletHarness midlet;
    private static GameCanvas slots;

    @BeforeClass
    public static void openBBSlots() {
        midlet = MidletHarness.startMenu();
        // RIGHT on the menu picks slots, not poker.
        midlet.click(MidletHarness.RIGHT);
        slots = (GameCanvas) midlet.openGame(GameCanvas.class);
    }

    @AfterClass
    public static void stop() {
        midlet.stop();
    }

    // ---------------------------------------------------------------- through the MIDlet

    @Test
    public void spinStopsTheReelsAndPaysTheVisibleSymbolsOnTheActiveLines() {
        setLines(5);
        int cash = CashStore.cash;
        int[][] rows = spin(145, HASH); // host random 2 2 2 3 2: the centre line wins
        assertArrayEquals("the reels stop on the random targets", new int[]{2, 2, 2, 3, 2}, rows[1]);
        int wins = 0;
        for (int line = 0; line < 5; line++) {
            int run = 1;
            // A run counts only from the leftmost reel along the line and stops at the first
            // different symbol.
            while (run < 5 && rows[LINES[line][run]][run] == rows[LINES[line][0]][0]) {
                run++;
            }
            // Pays (symbol + 1) × (run − 2): symbol 2 over five reels gives 3 × 3 = 9, over three
            // gives 3.
            wins += run < 3 ? 0 : (rows[LINES[line][0]][0] + 1) * (run - 2);
        }
        // The centre line alone gives 2 2 2, (2 + 1) × 1 = 3.
        assertTrue(wins >= 3);
        // Five lines stake $5.
        assertEquals("cash - $5 stake + wins", cash - 5 + wins, CashStore.cash);
    }

    @Test
    public void aReelHeldAfterASpinThatPaidNothingKeepsItsSymbolAndAfterAWinNoneIsHeld() {
        setLines(1);
        spin(1, HASH); // centre row 5 2 3 0 4: no win, no bonus
        // hold reel 1 by touch (the hold panels lie just under the reel window), then reel 3 by keys
        int x = GameCanvas.offsetX + GameCanvas.REEL_W / 2, y = GameCanvas.offsetY + GameCanvas.boxHeight + GameCanvas.NUDGE_H;
        midlet.tap(x, y);
        midlet.click(MidletHarness.RIGHT);
        midlet.click(MidletHarness.RIGHT);
        midlet.click(MidletHarness.FIRE);
        midlet.click(MidletHarness.RIGHT);
        midlet.click(MidletHarness.RIGHT);
        midlet.click(MidletHarness.RIGHT); // the spin panel
        // host random 1 0 4 1 4: the unheld reels 2, 4 and 5 take the first three
        assertArrayEquals(new int[]{5, 1, 3, 0, 4}, spin(24, MidletHarness.FIRE)[1]);
        spin(145, HASH); // centre row 2 2 2 3 2: a win
        midlet.tap(x, y);
        // After a win the tap holds nothing, so reel 1 takes the first draw, 1.
        assertArrayEquals("reel 1 was not held", new int[]{1, 0, 4, 1, 4}, spin(24, HASH)[1]);
    }

    // ---------------------------------------------------------------- line rules, on the MIDlet's GameCanvas

    @Test
    public void eachLineShapePaysOnlyWhenItIsActive() {
        setLines(1);
        // With one line only CENTRE pays; 9 is (2 + 1) × 3.
        assertEquals(9, pay(CENTRE, 5));
        assertEquals(0, pay(TOP, 5));
        setLines(3);
        assertEquals(9, pay(TOP, 5));
        assertEquals(9, pay(BOTTOM, 5));
        assertEquals(0, pay(V, 5));
        setLines(5);
        for (int line = 0; line < 5; line++) {
            assertEquals("line " + (line + 1), 9, pay(LINES[line], 5));
        }
    }

    @Test
    public void runsOfThreeFourAndFiveFromTheLeftReelPayOneTwoAndThreeTimesSymbolPlusOne() {
        setLines(5);
        for (int line = 0; line < 5; line++) {
            assertEquals(0, pay(LINES[line], 2));
            assertEquals(3, pay(LINES[line], 3));
            assertEquals(6, pay(LINES[line], 4));
            assertEquals(9, pay(LINES[line], 5));
        }
        int[][] two = rows(TOP, 5);
        // TOP holds five 2s (9), and the centre row now has a run of three 2s (3).
        two[1][0] = two[1][1] = two[1][2] = 2;
        assertEquals("two lines add up", 9 + 3, payLines(two));
    }

    @Test
    public void aBrokenRunPaysNothing() {
        setLines(5);
        for (int line = 0; line < 5; line++) {
            int[][] gap = rows(LINES[line], 5);
            // A different symbol on reel 3 splits the line into two runs of two.
            gap[LINES[line][2]][2] = FILL[2];
            assertEquals("2 2 _ 2 2 on line " + (line + 1), 0, payLines(gap));
            int[][] late = rows(LINES[line], 5);
            // Changing only reel 1 leaves four alike, but a run must start on the leftmost reel.
            late[LINES[line][0]][0] = FILL[0];
            assertEquals("_ 2 2 2 2 on line " + (line + 1), 0, payLines(late));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** What the active lines pay for symbol 2 on the first `run` reels of `line`. */
    private static int pay(int[] line, int run) {
        return payLines(rows(line, run));
    }

    private static int[][] rows(int[] line, int run) {
        int[][] rows = new int[3][5];
        for (int reel = 0; reel < 5; reel++) {
            rows[0][reel] = rows[1][reel] = rows[2][reel] = FILL[reel];
            if (reel < run) {
                rows[line[reel]][reel] = 2;
            }
        }
        return rows;
    }

    private static int payLines(int[][] rows) {
        // The frame loop holds this lock, so the paytable is not read while a frame runs.
        synchronized (Canvas2.config) {
            return slots.payLines(rows);
        }
    }

    /** GameCanvas.phase, read as the frame loop leaves it. */
    private static int phase() {
        synchronized (Canvas2.config) {
            return slots.phase;
        }
    }

    /** '*' until `lines` paylines are active. */
    private static void setLines(int lines) {
        // Line counts go 1, 3, 5 in turn, so three presses reach any of them; otherwise the assert
        // below fails.
        for (int i = 0; i < 3 && GameCanvas.getLineCount(slots) != lines; i++) {
            final int before = GameCanvas.getLineCount(slots);
            midlet.click(STAR);
            // Waiting for a change stops the next press landing before this one is handled.
            midlet.waitFor("the next line count", new MidletHarness.Condition() {
                public boolean holds() {
                    return GameCanvas.getLineCount(slots) != before;
                }
            });
        }
        assertEquals(lines, GameCanvas.getLineCount(slots));
    }

    /** Seeds the host's random, presses the key, and returns the visible rows once the reels have stopped. */
    private static int[][] spin(long seed, int key) {
        synchronized (Canvas2.config) {
            Canvas2.setSeed(seed);
        }
        midlet.click(key);
        // Waiting for SPINNING first keeps the IDLE wait from passing on the phase from before the
        // key.
        midlet.waitFor("the reels spinning", new MidletHarness.Condition() {
            public boolean holds() {
                return phase() == GameCanvas.SPINNING;
            }
        });
        midlet.waitFor("the reels at rest", 20000, new MidletHarness.Condition() {
            public boolean holds() {
                return phase() == GameCanvas.IDLE;
            }
        });
        synchronized (Canvas2.config) {
            // Rows come back as [row][reel], row 1 being the centre.
            return slots.reels.getVisibleSymbols(0);
        }
    }
}
