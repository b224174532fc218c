/*
 * Models playing cards for five-card poker scoring and draws them into images. newDeck builds 52
 * cards. scoreHand sorts a hand in place, marks the cards of its combination through findGroup,
 * and packs the category and the deciding rank into one int. renderCard paints a face from card,
 * rank and suit sprites in one of three layouts. Marks set while scoring stay on the cards until
 * reset clears them, and toString builds a localized name from Canvas2.config properties.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Card2 {
    /**
     * Runs from 1 to 13, with the ace as 1 and the king as 13, as newDeck builds it; scoring and
     * frame choice depend on this range.
     */
    private int rank;
    /**
     * Runs from 0 to 3. toString names 0 hearts, 2 diamonds and 3 spades, with any other value
     * named clubs. renderCard pairs 0 with 2 and 1 with 3 for its rank frames.
     */
    private int suit;
    /**
     * Set by scoreHand and findGroup on the cards that form the scored combination; nothing here
     * clears it except reset.
     */
    private boolean marked = false;
    protected Sprite3 painter;
    /**
     * RGB fill that every renderCard layout paints over the whole target before the card sprite;
     * shared by all cards.
     */
    private static int[] backColor = {194, 0, 19};

    /**
     * Higher than any real rank, so it starts the minimum search in scoreHand and is never counted
     * in a run by findGroup.
     */
    private static int sentinelRank = 15;

    /**
     * Returns 52 new cards ordered by suit 0 to 3, with each suit running from ace (1) to king
     * (13); the private constructor leaves this as the way to create cards from outside.
     */
    public static Vector newDeck() {
        Vector deck = new Vector();
        for(int suit = 0; suit < 4; suit++) {
            for(int rank = 1; rank <= 13; rank++) {
                deck.addElement(new Card2(rank, suit));
            }
        }
        return deck;
    }

    private Card2(int rank, int suit) {
        this.rank = rank;
        this.suit = suit;
    }

    /**
     * Clears the scoring mark and the painter; scoreHand never clears marks itself, so a reused
     * card keeps its old mark until this runs.
     */
    public final void reset() {
        this.marked = false;
        painter = null;
    }

    public final boolean isMarked() {
        return this.marked;
    }

    /**
     * Clears the low four bits that scoreHand uses for the deciding rank and keeps only the
     * category; for example, four kings score 813 and strip to 800.
     */
    public static final int stripRank(int score) {
        return score & 0xFFFFFFF0;
    }

    // Sorts the hand by rank in place, marks the scoring cards and returns the score;
    // the low four bits hold the rank that decides the hand.
    public static int scoreHand(Card2[] hand) {
        // This is a selection sort. Each pass takes the lowest remaining rank and nulls that card
        // out of hand, so hand must be full of cards and at least five long for the checks below.
        Card2[] sorted = new Card2[hand.length];
        for(int i = 0; i < hand.length; i++) {
            int lowestRank = sentinelRank;
            int lowestIndex = -1;
            for(int j = 0; j < hand.length; j++) {
                if(hand[j] != null) {
                    // The comparison is strict, so among equal ranks the card with the earlier
                    // index is taken first.
                    if(hand[j].rank < lowestRank) {
                        lowestRank = hand[j].rank;
                        lowestIndex = j;
                    }
                }
            }
            sorted[i] = hand[lowestIndex];
            hand[lowestIndex] = null;
        }
        // An ace-high straight keeps the ace at the end
        if(sorted[0].rank == 1 && sorted[1].rank == 10 && sorted[2].rank == 11 && sorted[3].rank == 12 && sorted[4].rank == 13) {
            // For example, A,10,J,Q,K becomes 10,J,Q,K,A, so the straight test below sees a king
            // followed by an ace.
            Card2 firstCard = sorted[0];
            for(int i = 1; i < hand.length; i++) {
                sorted[i - 1] = sorted[i];
            }
            sorted[4] = firstCard;
        }
        // Copies the sorted order back so callers see it; everything below reads hand, not sorted.
        System.arraycopy(sorted, 0, hand, 0, hand.length);
        int firstSuit = hand[0].suit;
        int isFlush = 1;
        for(int i = 1; i < hand.length; i++) {
            if(hand[i].suit != firstSuit) {
                isFlush = 0;
                break;
            }
        }
        // A flush or a straight marks every card; the group checks below can add marks but never
        // remove them.
        if(isFlush == 1) {
            for(int i = 0; i < hand.length; i++) {
                hand[i].marked = true;
            }
        }
        int lastRank = hand[0].rank;
        int isStraight = 1;
        for(int i = 1; i < hand.length; i++) {
            // Each card must be one above the previous one. The only exception is an ace in the
            // last slot after a king, which is the rotated 10,J,Q,K,A. A,2,3,4,5 also passes
            // because the ace sorts first as 1.
            if(hand[i].rank != lastRank + 1 && (i != 4 || hand[i].rank != 1 || lastRank != 13)) {
                isStraight = 0;
                break;
            }
            lastRank++;
        }
        if(isStraight == 1) {
            for(int i = 0; i < hand.length; i++) {
                hand[i].marked = true;
            }
        }
        int handScore = 0;
        // Category values leave the low nibble free. An ace-high straight flush scores 3200 and
        // any other straight flush 1600, and neither carries rank bits.
        if(isFlush != 0 && isStraight != 0) {
            if(hand[4].rank == 1) {
                handScore |= 3200;
            } else {
                handScore |= 1600;
            }
        } else {
            int groupRank;
            // Groups are tried largest first, because a size 2 search would also hit part of a
            // three or four of a kind.
            if((groupRank = findGroup(hand, 4, -1)) > 0) {
                handScore = groupRank | 800;
            } else if((groupRank = findGroup(hand, 3, -1)) > 0) {
                // Excluding the three's rank makes this find a separate pair, which is a full
                // house. For example, 5,5,9,9,9 finds the 9s, then the pair of 5s, and scores 320.
                if(findGroup(hand, 2, groupRank) > 0) {
                    handScore = 320;
                } else {
                    handScore = groupRank | 64;
                }
            } else if(isFlush != 0) {
                handScore = 160;
            } else if(isStraight != 0) {
                handScore = 80;
            } else if((groupRank = findGroup(hand, 2, -1)) > 0) {
                // A second pair is searched with the first pair's rank excluded; two pair scores a
                // flat 48 with no rank bits.
                if(findGroup(hand, 2, groupRank) > 0) {
                    handScore = 48;
                } else if(groupRank >= 11 || groupRank == 1) {
                    handScore = 32 | groupRank;
                } else {
                    handScore = 16 | groupRank;
                }
            } else {
                // For a high card the last sorted card decides. The ace sorts first as 1, so
                // A,3,6,9,J scores 11.
                handScore = hand[4].rank;
            }
        }
        return handScore;
    }

    // Finds groupSize adjacent cards of equal rank other than exceptRank, marks them
    // and returns their rank, or -1 if there is none.
    private static int findGroup(Card2[] hand, int groupSize, int exceptRank) {
        // Relies on hand being sorted so that equal ranks sit next to each other; the run length
        // counts consecutive matches.
        int groupLen = 1;
        int lastRank;
        lastRank = hand[0].rank;
        for(int i = 1; i < hand.length; i++) {
            // A card of exceptRank breaks the run. With 3,3,3,7,7, size 2 and exceptRank 3, the
            // run restarts until the sevens, and 7 is returned.
            if(hand[i].rank != exceptRank && hand[i].rank != sentinelRank && hand[i].rank == lastRank) {
                groupLen++;
                if(groupLen == groupSize) {
                    // Marks every card of that rank in hand, then stops at the first group in
                    // sorted order.
                    for(int j = 0; j < hand.length; j++) {
                        if(hand[j].rank == hand[i].rank) {
                            hand[j].marked = true;
                        }
                    }
                    return hand[i].rank;
                }
            } else {
                groupLen = 1;
            }
            lastRank = hand[i].rank;
        }
        return -1;
    }

    /**
     * Paints this card into target and returns it, first creating a target sized to cardSprite's
     * frame bounds when target is null; styles outside 0 to 2 return null. One Sprite3 is reused
     * and its model is swapped between the card, rank and suit sprites.
     */
    public final Image renderCard(int style, Image target, Sprite cardSprite, Sprite rankSprite, Sprite suitSprite, int unusedParam) {
        if(target == null) {
            target = Canvas2.createImage(
                    cardSprite.getFrameBounds()[2],
                    cardSprite.getFrameBounds()[3], 0);
        }
        switch(style) {
            default:
                target = null;
                break;
            case 0:
                // Rank frames 0 to 12 serve suits 0 and 2, and frames 13 to 25 serve suits 1 and
                // 3; for example, a queen of suit 3 uses frame 24.
                int rankFaceOffset = 13;
                int targetWidth = target.getWidth();
                int targetHeight = target.getHeight();
                Graphics g = target.getGraphics();
                g.setColor(backColor[0], backColor[1], backColor[2]);
                g.fillRect(0, 0, targetWidth, targetHeight);
                Sprite3 s = new Sprite3(cardSprite);
                s.setX(0);
                s.setY(0);
                s.paint(0, 0, g);
                int rankOffset = 0;
                switch(suit) {
                    case 0:
                    case 2:
                        rankOffset = 0;
                        rankSprite.setFrame(rank - 1 + rankOffset);
                        break;
                    case 1:
                    case 3:
                        rankOffset = rankFaceOffset;
                        rankSprite.setFrame(rank - 1 + rankOffset);
                        break;
                }
                s.setModel(rankSprite);
                s.setX(1);
                s.setY(2);
                s.paint(0, 0, g);
                // The suit glyph starts at the rank glyph's right edge, so the two sit side by
                // side near the top-left.
                int rankRight = s.getRight();
                suitSprite.setFrame(suit);
                s.setModel(suitSprite);
                s.setX(rankRight);
                s.setY(3);
                s.paint(0, 0, g);
                return target;
            case 1:
                int targetWidth2 = target.getWidth();
                int targetHeight2 = target.getHeight();
                int halfTargetWidth = targetWidth2 / 2;
                Graphics g2 = target.getGraphics();
                g2.setColor(backColor[0], backColor[1], backColor[2]);
                g2.fillRect(0, 0, targetWidth2, targetHeight2);
                int rankFaceOffset2 = 13;
                int rankOffset2 = 0;
                switch(suit) {
                    case 0:
                    case 2:
                        rankOffset2 = 0;
                        rankSprite.setFrame(rank - 1 + rankOffset2);
                        // Styles 1 and 2 set cardSprite to frame 0 here, which happens only for
                        // suits 0 to 3.
                        cardSprite.setFrame(0);
                        break;
                    case 1:
                    case 3:
                        rankOffset2 = rankFaceOffset2;
                        rankSprite.setFrame(rank - 1 + rankOffset2);
                        cardSprite.setFrame(0);
                        break;
                }
                Sprite3 s2 = new Sprite3(cardSprite);
                s2.setX(0);
                s2.setY(0);
                s2.paint(0, 0, g2);
                s2.setModel(rankSprite);
                s2.setX(2);
                s2.setY(1);
                s2.paint(0, 0, g2);
                // The suit is placed below the rank's bottom edge, with its x anchor at half the
                // target width.
                int rankBottom2 = s2.getBottom();
                suitSprite.setFrame(suit);
                s2.setModel(suitSprite);
                s2.position[0] = halfTargetWidth;
                s2.setY(rankBottom2);
                s2.paint(0, 0, g2);
                return target;
            case 2:
                int rankFaceOffset3 = 13;
                int targetWidth3 = target.getWidth();
                int targetHeight3 = target.getHeight();
                int halfTargetWidth3 = targetWidth3 / 2;
                int halfTargetHeight3 = targetHeight3 / 2;
                int padWidth = 1;
                int padHeight = 1;
                // Padding grows with size: a width of 45 or more gives 3, 33 to 44 gives 2, and
                // smaller widths give 1. Heights use 63 and 45 the same way.
                if(targetWidth3 >= 45) {
                    padWidth = 3;
                } else if(targetWidth3 >= 33) {
                    padWidth = 2;
                }
                if(targetHeight3 >= 63) {
                    padHeight = 3;
                } else if(targetHeight3 >= 45) {
                    padHeight = 2;
                }
                Graphics g3 = target.getGraphics();
                g3.setColor(backColor[0], backColor[1], backColor[2]);
                g3.fillRect(0, 0, targetWidth3, targetHeight3);
                int rankOffset3 = 0;
                int lowerFrame3 = 0;
                switch(suit) {
                    case 0:
                    case 2:
                        rankOffset3 = 0;
                        rankSprite.setFrame(rank - 1 + rankOffset3);
                        lowerFrame3 = rank - 1 + rankFaceOffset3;
                        cardSprite.setFrame(0);
                        break;
                    case 1:
                    case 3:
                        // Suits 1 and 3 skip 26 frames. Their top rank uses frames 26 to 38 and
                        // the lower one 39 to 51, while suits 0 and 2 use 0 to 12 and 13 to 25.
                        // For example, a king of suit 1 uses 38 and 51.
                        rankOffset3 = rankFaceOffset3 << 1;
                        lowerFrame3 = rank - 1 + rankOffset3 + rankFaceOffset3;
                        rankSprite.setFrame(rank - 1 + rankOffset3);
                        cardSprite.setFrame(0);
                        break;
                }
                Sprite3 s3 = new Sprite3(cardSprite);
                s3.setX(0);
                s3.setY(0);
                s3.paint(0, 0, g3);
                s3.setModel(rankSprite);
                s3.setX(padWidth);
                s3.setY(padHeight);
                s3.paint(0, 0, g3);
                s3.getBottom();
                // rankSprite is switched to the lower frame, and that glyph is placed against the
                // bottom-right padding for the second corner index.
                rankSprite.setFrame(lowerFrame3);
                s3.setRight(targetWidth3 - padWidth);
                s3.setBottom(targetHeight3 - padHeight);
                s3.paint(0, 0, g3);
                suitSprite.setFrame(suit);
                s3.setModel(suitSprite);
                // The suit glyph is anchored at the target's centre point.
                s3.position[0] = halfTargetWidth3;
                s3.position[1] = halfTargetHeight3;
                s3.paint(0, 0, g3);
                return target;
        }
        return target;
    }

    /**
     * Joins a rank word and a suit phrase with a space between them. Ace and face ranks come from
     * config properties and other ranks print as digits; for example, rank 7 of suit 2 gives 7, a
     * space and the M_of_Diamonds text.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        if(rank == 11) {
            sb.append(((Config) Canvas2.config).getProperty("M_Jack"));
        } else if(rank == 12) {
            sb.append(((Config) Canvas2.config).getProperty("M_Queen"));
        } else if(rank == 13) {
            sb.append(((Config) Canvas2.config).getProperty("M_King"));
        } else if(rank == 1) {
            sb.append(((Config) Canvas2.config).getProperty("M_Ace"));
        } else {
            sb.append(rank);
        }
        StringBuffer suitName = new StringBuffer();
        if(suit == 0) {
            suitName.append(new StringBuffer().append(" ").append(((Config) Canvas2.config).getProperty("M_of_Hearts")).toString());
        } else if(suit == 2) {
            suitName.append(new StringBuffer().append(" ").append(((Config) Canvas2.config).getProperty("M_of_Diamonds")).toString());
        } else if(suit == 3) {
            suitName.append(new StringBuffer().append(" ").append(((Config) Canvas2.config).getProperty("M_of_Spades")).toString());
        } else {
            suitName.append(new StringBuffer().append(" ").append(((Config) Canvas2.config).getProperty("M_of_Clubs")).toString());
        }
        sb.append(suitName);
        return sb.toString();
    }
}
