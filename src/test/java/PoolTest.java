/*
 * Plays Pool through the real MIDlet and checks the table physics of PoolTable and Ball on small
 * hand-built tables. The two MIDlet tests each start and stop their own harness, reach
 * PoolScreen's private fields and methods by reflection, and read the saved game back from the
 * store to see what a turn wrote. Their waits poll the screen's state number or pixels of a
 * screenshot. The table tests skip the MIDlet: they place balls, launch one, step the table with
 * roll until nothing moves, then check pockets, contacts and positions.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Pool through the real MIDlet, and the table rules of PoolTable and Ball. */
public class PoolTest {

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones; setAccessible lets private ones be read.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int state(PoolScreen pool) throws Exception {
        return ((Integer) field(pool, "state")).intValue();
    }

    /** The saved game: the balls as {x, y, kind} rows, then the saved state in the last row. */
    private static float[][] saved() throws Exception {
        // Layout read here: a ball count, then per ball an x and y float and a kind byte, then six
        // ints that are skipped, then the state int; the kind byte is widened into the float row.
        DataInputStream in = ((Config) Canvas2.config).openStateInput();
        // One row beyond the ball count holds the state, so rows[length - 1] is the state and the
        // ball rows come first.
        float[][] rows = new float[in.readInt() + 1][];
        for (int i = 0; i < rows.length - 1; i++) {
            rows[i] = new float[]{in.readFloat(), in.readFloat(), in.readByte()};
        }
        for (int i = 0; i < 6; i++) {
            in.readInt();
        }
        rows[rows.length - 1] = new float[]{in.readInt()};
        return rows;
    }

    private static void waitFor(MidletHarness midlet, String what, final PoolScreen pool, final int state) {
        midlet.waitFor(what, 20000, new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                return state(pool) == state;
            }
        });
    }

    /** Waits until Pool's table is on the screen and (x, y) shows something over it. */
    private static void waitForPainted(final MidletHarness midlet, String what, final int x, final int y) throws Exception {
        // The table colour is the top-left pixel of table.png, with & 0xFFFFFF dropping alpha so
        // only RGB is compared.
        final int table = ImageIO.read(PoolTest.class.getResource("/table.png")).getRGB(0, 0) & 0xFFFFFF;
        midlet.waitFor(what + " painted over the table", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                BufferedImage screen = midlet.screenshot();
                // Pixel (170, 300) in the table colour says Pool's table is up; (x, y) differing
                // from it says something is painted there.
                return (screen.getRGB(170, 300) & 0xFFFFFF) == table && (screen.getRGB(x, y) & 0xFFFFFF) != table;
            }
        });
    }

    @Test
    public void aShotMovesTheRackShowsTheTurnIsSavedAndOfferedAgain() throws Exception {
        final MidletHarness midlet = MidletHarness.startMenu();
        try {
            // Seeded before LEFT selects the game, so the game starts from seed 1.
            Canvas2.setSeed(1);
            midlet.click(MidletHarness.LEFT);
            final PoolScreen pool = (PoolScreen) midlet.openGame(PoolScreen.class);
            assertEquals("a rack costs $25", 25, CashStore.cash);
            assertEquals(CashStore.cash, field(field(pool, "cashDisplay"), "value"));
            float[][] rack = saved();
            // Index 15 is read as the state row, which presumes a rack saved with fifteen balls;
            // 20 is the state for the player's break.
            assertEquals("the player breaks", 20, (int) rack[15][0]);
            Sprite3 rackMessage = (Sprite3) field(pool, "messageSprite");
            waitForPainted(midlet, "'Your break'", rackMessage.position[0], rackMessage.position[1]);

            waitFor(midlet, "ball in hand", pool, 7);
            // Dispatched straight to the host with no held press, then a 200 ms pause, so the cue
            // ball must still be at 38.5 when FIRE places it.
            Canvas2.config.dispatchCommand(MidletHarness.LEFT); // a tap shorter than a frame
            Thread.sleep(200);
            midlet.click(MidletHarness.FIRE);
            waitFor(midlet, "the cue ball placed and aimed", pool, 1);
            assertEquals("the tap moved nothing: LEFT is not held", 38.5F, ((Ball) field(pool, "cueBall")).locX, 0);
            midlet.click(MidletHarness.FIRE);
            // shoot at power 50 exactly: the host handles the key before its next tick
            midlet.waitFor("power 50", new MidletHarness.Condition() {
                public boolean holds() throws Exception {
                    synchronized (Canvas2.config) {
                        // Reading power and dispatching FIRE inside one locked block keeps a frame
                        // from changing power between the check and the shot.
                        if (((Integer) field(pool, "power")).intValue() == 50) {
                            Canvas2.config.dispatchCommand(MidletHarness.FIRE);
                            return true;
                        }
                    }
                    return false;
                }
            });
            final PoolTable table = (PoolTable) field(pool, "table");
            midlet.waitFor("the balls to stop and the turn's result", 20000, new MidletHarness.Condition() {
                public boolean holds() throws Exception {
                    // Both must hold: no ball moving, a lock count of 0, and state 9, the turn's
                    // result.
                    return table.getLockCount() == 0 && state(pool) == 9;
                }
            });
            Sprite3 message = (Sprite3) field(pool, "messageSprite");
            assertEquals("the cue ball hit the rack, potted nothing: 'My go'", 8, message.timers[2]);
            waitForPainted(midlet, "'My go'", message.position[0], message.position[1]);
            float[][] after = saved();
            int moved = 0;
            for (int i = 0; i < after.length - 1; i++) {
                // Rows are matched by index, which presumes both saves list balls in the same
                // order; kind 3, the cue ball as the table tests build it, is left out, so only
                // racked balls count.
                if (after[i][2] != 3 && (after[i][0] != rack[i][0] || after[i][1] != rack[i][1])) {
                    moved++;
                }
            }
            assertTrue("the cue ball broke the rack: " + moved, moved > 3);
            assertEquals("the computer's go is saved", 16, (int) after[after.length - 1][0]);
            // CLEAR and '#' leave the game for ScreenHost; reopening must then find the saved turn
            // rather than a new rack.
            midlet.click(MidletHarness.CLEAR);
            midlet.click('#');
            midlet.waitForScreen(ScreenHost.class);
            final PoolScreen again = (PoolScreen) midlet.openGame(PoolScreen.class);
            // 117 is the state showing the saved-game dialog, and '*' below takes the saved game.
            assertEquals("the saved game is offered", 117, state(again));
            waitForPainted(midlet, "the saved game's dialog", Canvas2.width / 2, Canvas2.height / 2);
            midlet.click('*');
            waitFor(midlet, "the saved turn", again, 9);
            // Cash still at 25 shows that resuming charged no rack, and the ball count matches the
            // rows saved after the shot.
            assertEquals("no new rack is charged", 25, CashStore.cash);
            assertEquals(after.length - 1, ((PoolTable) field(again, "table")).getBallsInPlay().size());
        } finally {
            midlet.stop();
        }
    }

    @Test
    public void afterTheBonusBoxOfAWonRackTheNextRackRunsAndTheFirstFirePlacesTheCueBall() throws Exception {
        final MidletHarness midlet = MidletHarness.startMenu();
        try {
            midlet.click(MidletHarness.LEFT);
            final PoolScreen pool = (PoolScreen) midlet.openGame(PoolScreen.class);
            waitFor(midlet, "ball in hand", pool, 7);
            // Under the lock, so setting breakTurn and showing the bonus happen together.
            synchronized (Canvas2.config) {
                Field breakTurn = PoolScreen.class.getDeclaredField("breakTurn");
                breakTurn.setAccessible(true);
                breakTurn.setInt(pool, 0); // the player breaks the next rack too
                Method won = PoolScreen.class.getDeclaredMethod("showBonusMessage"); // a won rack
                won.setAccessible(true);
                won.invoke(pool);
            }
            // Cash right after the bonus; the next rack shows up as a drop of exactly 25 from it.
            final int bonus = CashStore.cash;
            midlet.waitFor("the bonus box gone and the next rack charged", 20000, new MidletHarness.Condition() {
                public boolean holds() {
                    return CashStore.cash == bonus - 25;
                }
            });
            // State 7 is reached with no key pressed, and the single FIRE after it must move the
            // game to state 1.
            waitFor(midlet, "ball in hand, with no key", pool, 7);
            midlet.click(MidletHarness.FIRE);
            waitFor(midlet, "the cue ball placed and aimed", pool, 1);
        } finally {
            midlet.stop();
        }
    }

    /** Steps the table until every ball has stopped. */
    private static void roll(PoolTable table) {
        // Capped at 1000 steps, so a table that never settles ends the loop; the callers' lock
        // count checks then fail instead of hanging.
        for (int steps = 0; table.getLockCount() > 0 && steps < 1000; steps++) {
            table.step();
        }
    }

    private static Ball ball(PoolTable table, float x, float y, int kind) {
        Ball ball = new Ball(table, x, y, null, (byte) kind);
        table.addBall(ball);
        return ball;
    }

    @Test
    public void ballsRolledAtPocketsDropAndAtCushionsBounce() {
        // Each row is start x, y then aim x, y: the corners (0, 0), (77, 0), (0, 140), (77, 140)
        // and the side pockets (0, 70) and (77, 70), each shot on its own table at speed 3.
        float[][] shots = {{20, 20, 0, 0}, {57, 20, 77, 0}, {20, 120, 0, 140}, {57, 120, 77, 140},
                {30, 70, 0, 70}, {47, 70, 77, 70}};
        for (int i = 0; i < shots.length; i++) {
            PoolTable table = new PoolTable(1.0F);
            Ball ball = ball(table, shots[i][0], shots[i][1], 0);
            table.launch(ball, shots[i][2], shots[i][3], 3.0F);
            roll(table);
            assertFalse("pocket " + i, ball.inPlay);
            assertSame(ball, table.getPocketed().elementAt(0));
            // The ball must end within 7 units of the point it was aimed at, not just in any
            // pocket.
            assertTrue("in that pocket", Ball.magnitude(ball.locX - shots[i][2], ball.locY - shots[i][3]) < 7);
            assertEquals("a potted ball stops", 0, table.getLockCount());
        }
        PoolTable table = new PoolTable(1.0F);
        // x 38.5 is midway between 0 and 77, so the ball runs sideways at y 100, clear of the
        // pockets, and after 30 steps it must be moving back, with velX below zero.
        Ball ball = ball(table, 38.5F, 100, 0);
        table.setMotion(ball, 1, 0, 2.0F);
        for (int i = 0; i < 30; i++) {
            table.step();
        }
        assertTrue("back off the side cushion", ball.velX < 0 && ball.inPlay);
        assertTrue(table.getPocketed().isEmpty());
    }

    @Test
    public void theCueBallMovesTheBallItHitsAndMissingIsNoContact() {
        PoolTable table = new PoolTable(1.0F);
        Ball cue = ball(table, 38.5F, 110, 3);
        // The object ball sits 2 units right of the cue's line, so the cue catches its left side:
        // it goes on upward and to the right while the cue glances left.
        Ball hit = ball(table, 40.5F, 80, 1);
        table.launch(cue, 38.5F, 80, 1.5F);
        roll(table);
        assertTrue("nothing potted", table.getPocketed().isEmpty());
        assertSame("the first ball hit", hit, table.getFirstContact());
        assertTrue("the ball hit goes on, to the right", hit.locY < 75 && hit.locX > 40.5F);
        assertTrue("the cue ball glances off, to the left", cue.locY < 110 && cue.locX < 38.5F);
        assertEquals("both stop", 0, table.getLockCount());

        table = new PoolTable(1.0F);
        cue = ball(table, 38.5F, 110, 3);
        // At x 60 the ball is far off the cue's line at x 38.5, so nothing is touched,
        // getFirstContact stays null and the missed ball stays exactly where it was placed.
        Ball missed = ball(table, 60, 80, 1);
        table.launch(cue, 38.5F, 80, 1.0F);
        roll(table);
        assertNull("no contact: the foul PoolScreen calls", table.getFirstContact());
        assertTrue(cue.locY < 110 && missed.locX == 60 && missed.locY == 80);
    }

    @Test
    public void aBallInTheWayBlocksThePathEvenInTheTargetsColumnButTheTargetBallDoesNot() {
        PoolTable table = new PoolTable(1.0F);
        Ball cue = ball(table, 38.5F, 110, 3);
        // The aim point is the target ball's own centre, so the path check has to pass over that
        // ball; the ball added at y 80 lies between y 110 and y 50 in the same column.
        float[] target = {38.5F, 50};
        ball(table, target[0], target[1], 1);
        assertTrue("the target ball is no block", table.isDirectPathClear(cue, target));
        ball(table, 38.5F, 80, 1);
        assertFalse("a ball between, in the target's column", table.isDirectPathClear(cue, target));
    }
}
