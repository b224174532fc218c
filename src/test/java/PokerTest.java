/*
 * Drives one video poker round through the running MIDlet and checks the payout table of
 * Card.scoreHand on hands built by name. All tests share one harness and one PokerScreen, opened
 * once before them and stopped after them, so the round test leaves its cash behind for the rest.
 * Reads of the screen take the Canvas2.config lock, the same one the helpers use for every read,
 * and the waits poll the screen's state: 3 while betting and 5 while holding. A hand's table
 * multiple is scoreHand's result shifted right four bits.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** BBPoker: a round through the running MIDlet, and the hand scoring rules of Card.scoreHand. */
public class PokerTest {
    /**
     * Key code of '#', the char value 35, pressed to end the hold phase.
     */
    private static final int HASH = 35;
    /** The host random that deals 4 K 2 J 2 to a fresh deck: a pair of twos at 3 and 5. */
    private static final long SEED = 1;

    private static MidletHarness midlet;
    private static PokerScreen poker;

    @BeforeClass
    public static void openBBPoker() {
        midlet = MidletHarness.startMenu();
        poker = (PokerScreen) midlet.openGame(PokerScreen.class);
        // Tests start only once the screen is betting, so the first UP press lands on the bet.
        waitForState(3);
    }

    @AfterClass
    public static void stop() {
        midlet.stop();
    }

    // ---------------------------------------------------------------- through the MIDlet

    @Test
    public void aRoundPaysTheBetTimesTheTableForTheFinalHandAndSavesTheCash() throws Exception {
        // Cash before the bet; every later cash check is an offset from this value.
        int cash = CashStore.cash;
        // Two UP presses step the bet to 2 and then 3; each wait also needs state 3, so a press
        // that left betting would time out.
        for (int bet = 2; bet <= 3; bet++) {
            midlet.click(MidletHarness.UP);
            waitForBet(bet);
        }
        // DOWN then UP checks that the bet steps both ways before the round is played at 3.
        midlet.click(MidletHarness.DOWN);
        waitForBet(2);
        midlet.click(MidletHarness.UP);
        waitForBet(3);

        // The seed is set under the same lock the screen reads take, just before FIRE deals, so
        // the deal comes from SEED.
        synchronized (Canvas2.config) {
            Canvas2.setSeed(SEED);
        }
        midlet.click(MidletHarness.FIRE);
        waitForState(5);
        assertEquals("the bet is taken and saved", cash - 3, CashStore.cash);
        assertEquals(cash - 3, savedCash());

        // Finds the first pair by position: for 4 K 2 J 2 the search ends with first = 2 and
        // second = 4, since the inner break leaves the outer loop's test on second to stop it.
        Card[] dealt = hand();
        int first = -1, second = -1;
        for (int i = 0; i < 5 && second < 0; i++) {
            for (int j = i + 1; j < 5; j++) {
                if (dealt[i].getRank() == dealt[j].getRank()) {
                    first = i;
                    second = j;
                    break;
                }
            }
        }
        assertTrue("the seed deals a pair", second > 0);
        // the cursor starts on the first card
        for (int i = 0; i < second; i++) {
            if (i == first) {
                midlet.click(MidletHarness.FIRE);
            }
            midlet.click(MidletHarness.RIGHT);
        }
        midlet.click(MidletHarness.FIRE);
        midlet.click(HASH);
        // Betting again means the draw and the payout are done.
        waitForState(3); // the next round
        Card[] drawn = hand();
        // Cards are compared by identity, not rank, so a card counts as kept only if it is the
        // very Card object that was dealt.
        int kept = 0;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                kept += drawn[i] == dealt[j] ? 1 : 0;
            }
        }
        assertEquals("the two held cards stay, the other three are new", 2, kept);

        // The multiple comes from the drawn hand itself, so the expected cash allows for whatever
        // the three new cards add to the pair.
        int multiplier = Card.scoreHand(drawn) >> 4;
        assertTrue("a held pair pays", multiplier >= 1);
        assertEquals("cash - bet + bet x table", cash - 3 + 3 * multiplier, CashStore.cash);
        assertEquals("the winnings are saved", CashStore.cash, savedCash());
    }

    // ---------------------------------------------------------------- scoring rules

    @Test
    public void eachRankOfTheTablePaysItsMultiple() {
        assertEquals("royal flush", 200, pays("TH JH QH KH AH"));
        assertEquals("straight flush", 100, pays("9S TS JS QS KS"));
        assertEquals("four of a kind", 50, pays("7H 7C 7D 7S 2H"));
        assertEquals("full house", 20, pays("3H 3C 3D 9S 9H"));
        assertEquals("full house, pair below", 20, pays("3H 3C 9D 9S 9H"));
        assertEquals("flush", 10, pays("2D 5D 9D JD KD"));
        assertEquals("straight", 5, pays("6H 7C 8D 9S TH"));
        assertEquals("ten to ace straight", 5, pays("AC KD QS JH TH"));
        assertEquals("three of a kind", 4, pays("QH QC QD 2S 9H"));
        assertEquals("two pair", 3, pays("4H 4C 8D 8S KH"));
        assertEquals("jacks or better", 2, pays("JH JC 3D 6S 9H"));
        assertEquals("low pair", 1, pays("5H 5C 8D JS KH"));
        assertEquals("high card", 0, pays("2H 5C 8D JS KH"));
        assertEquals("four to a flush", 0, pays("2D 5D 9D JD KS"));
    }

    @Test
    public void theAceIsLowOnlyInTheWheelAndDoesNotWrapAround() {
        assertEquals("A 2 3 4 5", 5, pays("AH 2C 3D 4S 5H"));
        assertEquals("A 2 3 4 5 suited is a straight flush, not a royal", 100, pays("5C 4C 3C 2C AC"));
        assertEquals("Q K A 2 3", 0, pays("QH KC AD 2S 3H"));
        assertEquals("A 2 3 4 6", 0, pays("AH 2C 3D 4S 6H"));
    }

    @Test
    public void jacksQueensKingsAndAcesPayDoubleLowerPairsSingle() {
        assertEquals(2, pays("JH JC 3D 6S 9H"));
        assertEquals(2, pays("QH QC 3D 6S 9H"));
        assertEquals(2, pays("KH KC 3D 6S 9H"));
        assertEquals("aces count high", 2, pays("AH AC 3D 6S 9H"));
        assertEquals(1, pays("TH TC 3D 6S 9H"));
        assertEquals(1, pays("2H 2C 3D 6S 9H"));
        // All five cards are checked, so an unpaired card marked winning fails just as a jack left
        // unmarked does.
        Card[] hand = cards("9H JC 3D JS 6H");
        Card.scoreHand(hand);
        for (int i = 0; i < 5; i++) {
            assertEquals("only the pair is marked for the payout", hand[i].getRank() == 11, hand[i].isWinning());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The table multiple for a hand such as "TH JH QH KH AH" (ranks A23456789TJQK, suits HCDS). */
    private static int pays(String hand) {
        // For the royal flush, any scoreHand result from 3200 to 3215 reads as 200.
        return Card.scoreHand(cards(hand)) >> 4;
    }

    private static Card[] cards(String hand) {
        Vector deck = Card.newDeck(); // 13 hearts, clubs, diamonds, spades; ace first
        String[] names = hand.split(" ");
        Card[] cards = new Card[names.length];
        for (int i = 0; i < names.length; i++) {
            int rank = "A23456789TJQK".indexOf(names[i].charAt(0));
            int suit = "HCDS".indexOf(names[i].charAt(1));
            // Indexes the fresh deck as suit * 13 + rank: "TH" is 0 * 13 + 9 = 9 and "KS" is 3 *
            // 13 + 12 = 51.
            cards[i] = (Card) deck.elementAt(suit * 13 + rank);
        }
        return cards;
    }

    /** A copy of the screen's hand, read as the frame loop leaves it. */
    private static Card[] hand() {
        synchronized (Canvas2.config) {
            // Cloned under the lock, so later frames cannot change the array the caller compares.
            return (Card[]) poker.handCards.clone();
        }
    }

    private static int savedCash() throws Exception {
        // Reads the first int of the saved "cash" record; the finally closes the stream even when
        // the read throws.
        DataInputStream in = Canvas2.loadRecord("cash");
        try {
            return in.readInt();
        } finally {
            in.close();
        }
    }

    private static void waitForBet(final int bet) {
        midlet.waitFor("a bet of " + bet, new MidletHarness.Condition() {
            public boolean holds() {
                synchronized (Canvas2.config) {
                    // Bet and state are read in one locked block, so both come from the same
                    // moment of the screen.
                    return poker.currentBet == bet && poker.state == 3;
                }
            }
        });
    }

    /** Waits up to 30 s for the state: 3 betting, 5 holding. */
    private static void waitForState(final int state) {
        midlet.waitFor("state " + state, 30000, new MidletHarness.Condition() {
            public boolean holds() {
                synchronized (Canvas2.config) {
                    return poker.state == state;
                }
            }
        });
    }
}
