import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The four bonus games of BBSlots, each reached from the slot machine of the running MIDlet
 * (three bonus symbols on the centre row) and played with keys. A test stacks the game's cards
 * (or follows its cups) through the game's own fields, so that it knows what the game must pay.
 */
public class BonusGamesTest {
    private static final int BLACKJACK = 0, CARD_DRAW = 1, COIN_CUPS = 2, HIGHER_LOWER = 3;
    /**
     * 42 and 35 are the key codes of * and #, as Canvas.KEY_STAR and KEY_POUND. GameCanvas uses *
     * to step the lines and # to spin.
     */
    private static final int STAR = 42, HASH = 35, UP = MidletHarness.UP, LEFT = MidletHarness.LEFT,
            RIGHT = MidletHarness.RIGHT, FIRE = MidletHarness.FIRE;
    /** BaseScreen.state while a message waits for its time or a key */
    private static final int MESSAGE = -1;

    private static MidletHarness midlet;
    private static GameCanvas slots;

    @BeforeClass
    public static void openTheSlotMachine() {
        midlet = MidletHarness.startMenu();
        midlet.click(RIGHT);
        slots = (GameCanvas) midlet.openGame(GameCanvas.class);
    }

    @AfterClass
    public static void stop() {
        midlet.stop();
    }

    /** A test that failed half way leaves no bonus game behind for the next one. */
    @After
    public void backToTheReels() {
        // Each check ends any bonus still running. The wait is over once the phase reads 0, IDLE.
        midlet.waitFor("the reels at rest", 20000, new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                // Game fields are read and written under Canvas2.config throughout these tests.
                synchronized (Canvas2.config) {
                    slots.leaveGame();
                }
                return ((Integer) get(slots, "phase")).intValue() == 0;
            }
        });
    }

    // ---------------------------------------------------------------- one game each, from the slot machine

    @Test
    public void blackjackPaysWhenTheDealerStandsBelowThePlayer() throws Exception {
        BaseScreen game = spinIntoBonus(BLACKJACK);
        stack(game, 10, 10, 6, 3, 7, 4); // dealer 10; player 10 6, twists a 3; dealer draws a 7 (and a 4 is next)
        int cash = CashStore.cash;
        play(game, "twist", HASH, 1);
        play(game, "stick", STAR, MESSAGE);
        finish(game);
        assertEquals("the win", cash + 25, CashStore.cash);
        assertReelsBack();
    }

    @Test
    public void cardDrawPaysItsTableForTheHandAfterTheDraw() throws Exception {
        BaseScreen game = spinIntoBonus(CARD_DRAW);
        deal(game, 4, 4, 9, 13, 2, 4, 4, 7); // a pair of fours; the draw brings the other two fours
        int cash = CashStore.cash;
        discard(game, 0, 1, 1); // the cursor starts on the middle card: the 9, the king, the 2
        play(game, "draw", HASH, MESSAGE);
        finish(game);
        assertEquals("four of a kind: $5 x 50", cash + 250, CashStore.cash);
        assertReelsBack();
    }

    @Test
    public void coinAndCupsPaysForTheCupThatTheCoinWentWith() throws Exception {
        BaseScreen game = spinIntoBonus(COIN_CUPS);
        Sprite3 coinCup = coinCup(game);
        int cash = CashStore.cash;
        shuffle(game);
        int coinSlot = slot(game, coinCup); // the hand starts over the middle cup
        // The hand moves one cup per click, from slot 2 to the coin's slot.
        for (int cup = 2; cup < coinSlot; cup++) {
            midlet.click(RIGHT);
        }
        for (int cup = 2; cup > coinSlot; cup--) {
            midlet.click(LEFT);
        }
        play(game, "the pick", FIRE, MESSAGE);
        finish(game);
        assertEquals("the win", cash + 25, CashStore.cash);
        assertReelsBack();
    }

    // ---------------------------------------------------------------- Blackjack rules

    @Test
    public void blackjackDealerStandsOn17AndBeatsALowerTotal() throws Exception {
        BaseScreen game = spinIntoBonus(BLACKJACK);
        stack(game, 10, 10, 6, 7, 5); // dealer 10; player 16; dealer draws a 7; a 5 would bust him
        int cash = CashStore.cash;
        play(game, "stick", STAR, MESSAGE);
        finish(game);
        assertEquals("the dealer's 17 wins", cash, CashStore.cash);
    }

    @Test
    public void blackjackDealerDrawsTo16EvenWhenHisFirstCardBeatsThePlayer() throws Exception {
        BaseScreen game = spinIntoBonus(BLACKJACK);
        stack(game, 10, 5, 4, 6, 10); // dealer 10 against the player's 9; dealer draws 6, then 10: bust
        int cash = CashStore.cash;
        play(game, "stick", STAR, MESSAGE);
        finish(game);
        assertEquals("the dealer went bust", cash + 25, CashStore.cash);
    }

    @Test
    public void blackjackPlayerBustsAndGetsNothing() throws Exception {
        BaseScreen game = spinIntoBonus(BLACKJACK);
        stack(game, 10, 10, 6, 10, 7); // 26 is bust, though the dealer's 17 would be lower
        int cash = CashStore.cash;
        play(game, "twist", HASH, MESSAGE);
        finish(game);
        assertEquals(cash, CashStore.cash);
        assertReelsBack();
    }

    @Test
    public void blackjackDrawIsDealtAgain() throws Exception {
        BaseScreen game = spinIntoBonus(BLACKJACK);
        stack(game, 10, 10, 8, 8); // 18 each
        int cash = CashStore.cash;
        final Object firstDealerHand = get(game, "dealerHand");
        play(game, "stick", STAR, MESSAGE);
        skipMessagesUntil(game, "a new deal", new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                return get(game, "dealerHand") != firstDealerHand && ((Vector) get(game, "playerHand")).size() == 2;
            }
        });
        assertEquals("nothing paid for a draw", cash, CashStore.cash);
        assertNotNull("still playing", get(slots, "bonus"));
        finish(game);
    }

    // ---------------------------------------------------------------- Higher or lower rules

    @Test
    public void higherOrLowerPaysForFourRightGuessesWithAcesHighAndTiesRight() throws Exception {
        BaseScreen game = spinIntoBonus(HIGHER_LOWER);
        deal(game, 13, 1, 1, 5, 5);
        int cash = CashStore.cash;
        play(game, "higher than a king", HASH, 1);
        play(game, "lower than the same ace", STAR, 1);
        play(game, "lower than an ace", STAR, 1);
        play(game, "higher than the same five", HASH, MESSAGE);
        finish(game);
        assertEquals("four right guesses", cash + 25, CashStore.cash);
        assertReelsBack();
    }

    @Test
    public void higherOrLowerEndsAtAWrongGuessWithNothing() throws Exception {
        BaseScreen game = spinIntoBonus(HIGHER_LOWER);
        deal(game, 5, 9, 3, 3, 3);
        int cash = CashStore.cash;
        waitForState(game, "the question", 1);
        midlet.tap(2, Canvas2.height - 2); // the touch button "lower" (23031) is at the bottom left, "higher" at the right
        finish(game);
        assertEquals(cash, CashStore.cash);
        assertReelsBack();
    }

    // ---------------------------------------------------------------- Coin and cups rules

    @Test
    public void coinAndCupsPaysNothingForAnotherCupAndShowsTheCoin() throws Exception {
        final BaseScreen game = spinIntoBonus(COIN_CUPS);
        final Sprite3 coinCup = coinCup(game);
        int cash = CashStore.cash;
        shuffle(game);
        Sprite3 other = coinCup;
        // Takes the first cup, counting from index 0, that is not the coin's.
        for (int i = 0; other == coinCup; i++) {
            other = cup(game, i);
        }
        // The coin's cup rising, with its y falling below where it stood, means the coin is being
        // shown.
        final int down = coinCup.position[1];
        int[] bounds = other.getBounds();
        midlet.tap(bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2);
        midlet.waitFor("the coin's cup lifted", new MidletHarness.Condition() {
            public boolean holds() {
                return coinCup.position[1] < down;
            }
        });
        finish(game);
        assertEquals(cash, CashStore.cash);
    }

    // ---------------------------------------------------------------- 5-card draw: the cards that do not score go

    @Test
    public void cardDrawDropsTheCardsThatDoNotScoreOffTheTable() throws Exception {
        BaseScreen game = spinIntoBonus(CARD_DRAW);
        Card[] hand = deal(game, 4, 4, 9, 13, 2, 13, 13, 7); // keep a four and the king; the draw brings two kings and a 7
        int cash = CashStore.cash;
        // After the five dealt cards, deckRef starts 13, 13, 7, so index 2 is the 7.
        final Card four = hand[0], seven = (Card) ((Vector) get(game, "deckRef")).elementAt(2);
        // From the middle card the cursor goes to cards 1, 2 and 4.
        discard(game, -1, 1, 2); // the second four, the 9, the 2
        play(game, "draw", HASH, MESSAGE);
        midlet.waitFor("the four and the 7 below the table", new MidletHarness.Condition() {
            public boolean holds() {
                return seven.sprite != null && seven.sprite.position[1] >= Canvas2.height
                        && four.sprite != null && four.sprite.position[1] >= Canvas2.height;
            }
        });
        assertEquals("three kings: $5 x 4", cash + 20, CashStore.cash);
        finish(game);
    }

    // ---------------------------------------------------------------- helpers

    /** Lands three bonus symbols on the centre row (the host's random decides the reels) and waits for the bonus game. */
    private static BaseScreen spinIntoBonus(int bonusGame) throws Exception {
        // bonusIndex decides which game the rotation in startBonus gives next.
        synchronized (Canvas2.config) {
            set(slots, "bonusIndex", Integer.valueOf(bonusGame));
            seedFor(true);
        }
        // # spins. The bonus appears only after the indicator's timer, hence the long wait.
        midlet.click(HASH);
        midlet.waitFor("the bonus game", 20000, new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                return get(slots, "bonus") != null;
            }
        });
        return (BaseScreen) get(slots, "bonus");
    }

    /** Seeds the host random with the first seed whose five reels do (or do not) land three bonus symbols. */
    private static long seedFor(boolean bonus) {
        // Tries seeds from 0 upward with no bound. The five draws copy the five that spin makes
        // for unheld reels, and the chosen seed is set again so spin repeats them.
        for (long seed = 0; ; seed++) {
            Canvas2.setSeed(seed);
            int bonusSymbols = 0;
            for (int reel = 0; reel < 5; reel++) {
                if (Canvas2.randomInt(6) == 5) {
                    bonusSymbols++;
                }
            }
            if ((bonusSymbols >= 3) == bonus) {
                Canvas2.setSeed(seed);
                return seed;
            }
        }
    }

    /** The cards of these ranks in this order, then the rest of a new deck. */
    private static Vector cards(int... ranks) {
        Vector deck = Card.newDeck();
        Vector stack = new Vector();
        for (int i = 0; i < ranks.length; i++) {
            for (int j = 0; j < deck.size(); j++) {
                Card card = (Card) deck.elementAt(j);
                // Each rank takes the first card of that rank still in the deck. A rank with none
                // left adds nothing, and the stack is shorter.
                if (card.getRank() == ranks[i]) {
                    stack.addElement(card);
                    deck.removeElementAt(j);
                    break;
                }
            }
        }
        // The rest keep the order of Card.newDeck().
        for (int j = 0; j < deck.size(); j++) {
            stack.addElement(deck.elementAt(j));
        }
        return stack;
    }

    /** Blackjack: the cards on top of the deck, before the game draws from it. */
    private static void stack(BaseScreen game, int... ranks) throws Exception {
        synchronized (Canvas2.config) {
            set(game, "deck", cards(ranks));
        }
    }

    /** The dealt hand (5-card draw: and the deck under it; Higher or lower: its five cards) swapped for these ranks. */
    private static Card[] deal(BaseScreen game, int... ranks) throws Exception {
        synchronized (Canvas2.config) {
            Vector deck = cards(ranks);
            // Higher or lower keeps its five cards in "cards"; 5-card draw keeps its hand in
            // "hand".
            Card[] hand = (Card[]) get(game, game instanceof CardDrawScreen ? "hand" : "cards");
            for (int i = 0; i < 5; i++) {
                Card card = (Card) deck.elementAt(0);
                deck.removeElementAt(0);
                // Each new card takes over the sprite already on the table.
                card.sprite = hand[i].sprite;
                hand[i] = card;
            }
            // For 5-card draw, the cards after the first five become the deck the draw takes from,
            // so ranks six to eight come in next.
            if (game instanceof CardDrawScreen) {
                set(game, "deckRef", deck);
            }
            // A copy, so the test still holds the dealt cards after the game replaces entries in
            // hand.
            return (Card[]) hand.clone();
        }
    }

    /** Marks cards to discard: before each FIRE the cursor moves this many cards to the right (left if negative). */
    private static void discard(final BaseScreen game, int... moves) {
        for (int i = 0; i < moves.length; i++) {
            waitForState(game, "the hand", 3);
            // Moves count from where the cursor stands after the previous mark.
            for (int m = 0; m < moves[i]; m++) {
                midlet.click(RIGHT);
            }
            for (int m = 0; m > moves[i]; m--) {
                midlet.click(LEFT);
            }
            midlet.click(FIRE);
            // After FIRE the game leaves state 3 for a while. Each mark waits for that before the
            // next move.
            midlet.waitFor("the mark", new MidletHarness.Condition() {
                public boolean holds() {
                    return state(game) != 3;
                }
            });
        }
        waitForState(game, "the hand", 3);
    }

    /** The game waits for a key (skipping its messages); the key is pressed and the game gets to state next. */
    private static void play(final BaseScreen game, String what, int key, final int next) {
        // The state in which each game waits for a player key: 1 for Blackjack and Higher or
        // lower, 3 for 5-card draw, and 4 for coin and cups.
        final int waiting = game instanceof BlackjackScreen || game instanceof HigherLowerGame ? 1
                : game instanceof CardDrawScreen ? 3 : 4;
        skipMessagesUntil(game, "the game to ask for " + what, new MidletHarness.Condition() {
            public boolean holds() {
                return state(game) == waiting;
            }
        });
        midlet.click(key);
        skipMessagesUntil(game, what + " taken", new MidletHarness.Condition() {
            public boolean holds() {
                return state(game) != waiting;
            }
        });
        // With MESSAGE as next, the test goes on as soon as the key has been taken.
        if (next != MESSAGE) {
            waitForState(game, "the game after " + what, next);
        }
    }

    /** Coin and cups: a key shows the coin, then the cups are shuffled until the game asks which cup. */
    private static void shuffle(BaseScreen game) {
        // State 0 waits for the key that shows the coin; state 4 asks which cup.
        waitForState(game, "press a key", 0);
        midlet.click(FIRE);
        midlet.waitFor("the shuffles", 15000, condition(game, 4));
    }

    private static Sprite3 coinCup(BaseScreen game) throws Exception {
        return cup(game, ((Integer) get(game, "coinCup")).intValue());
    }

    private static Sprite3 cup(BaseScreen game, int i) throws Exception {
        return ((Sprite3[]) get(game, "cups"))[i];
    }

    /** Where a cup stands, counted from the left. */
    private static int slot(BaseScreen game, Sprite3 cup) throws Exception {
        int slot = 0;
        // There are five cups, and the result counts those further left, so 2 is the middle.
        for (int i = 0; i < 5; i++) {
            if (cup(game, i).position[0] < cup.position[0]) {
                slot++;
            }
        }
        return slot;
    }

    /** Skips every message until the bonus game is over; a Blackjack hand that asks is stuck on. */
    private static void finish(final BaseScreen game) {
        skipMessagesUntil(game, "the end of the bonus game", new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                // A drawn hand is dealt again, so every new hand that asks is stuck on with *.
                if (game instanceof BlackjackScreen && state(game) == 1) {
                    midlet.click(STAR);
                    Thread.sleep(100);
                }
                return get(slots, "bonus") == null;
            }
        });
    }

    /** Until done: a message is skipped with UP (any key skips one; UP means nothing else to a bonus game). */
    private static void skipMessagesUntil(final BaseScreen game, String what, final MidletHarness.Condition done) {
        midlet.waitFor(what, 20000, new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                if (done.holds()) {
                    return true;
                }
                if (state(game) == MESSAGE) {
                    // UP skips a message and does nothing else in a bonus game. The pause gives
                    // the game time to act on the key before the next check.
                    midlet.click(UP);
                    Thread.sleep(100);
                }
                return false;
            }
        });
    }

    private static void waitForState(BaseScreen game, String what, int state) {
        midlet.waitFor(what, 15000, condition(game, state));
    }

    private static MidletHarness.Condition condition(final BaseScreen game, final int state) {
        return new MidletHarness.Condition() {
            public boolean holds() {
                return state(game) == state;
            }
        };
    }

    private static int state(BaseScreen game) {
        synchronized (Canvas2.config) {
            return game.state;
        }
    }

    /** The bonus game is over: the reels take the next spin (seeded for no bonus) and come to rest. */
    private static void assertReelsBack() throws Exception {
        assertNull(get(slots, "bonus"));
        final int cash = CashStore.cash;
        // A no-bonus seed keeps the next spin from starting another bonus. A drop of at least $1
        // shows the spin's stake was taken.
        synchronized (Canvas2.config) {
            seedFor(false);
        }
        midlet.click(HASH);
        midlet.waitFor("the spin's stake", new MidletHarness.Condition() {
            public boolean holds() {
                return CashStore.cash <= cash - 1;
            }
        });
    }

    private static Object get(Object owner, String name) throws Exception {
        synchronized (Canvas2.config) {
            return field(owner.getClass(), name).get(owner);
        }
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // Not locked here: callers that change game state take Canvas2.config themselves.
        field(owner.getClass(), name).set(owner, value);
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only one class, so the search climbs through the superclasses.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
