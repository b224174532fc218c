import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Immutable rank and suit plus a mutable winning mark and sprite; scoreHand reorders the caller's
 * array and sets the marks.
 */
public final class Card {
	private static int [] themeColor = BaseScreen.THEME_COLOR;

	// higher than any card rank
	private static int rankLimit = 15;
	
	
	private int rank;
	
	
	private int suit;

	// part of the scored combination
	private boolean winning = false;

	protected Sprite3 sprite;

	/**
	 * @param rank Card rank (1..13)
	 * @param suit Card suit (0..3)
	 */
	private Card(int rank, int suit) {
		this.rank = rank;
		this.suit = suit;
	}
	
	/**
	 * Creates a regular 52-card deck.
	 * @return A Vector of Card objects.
	 */
	public static Vector newDeck() {
		Vector deck = new Vector();
		// Suits outer, ranks 1..13 inner: 52 cards in fixed order, so call shuffle before dealing.
		for(int i=0; i<4; i++) {
			for(int j=1; j<=13; j++) {
				deck.addElement(new Card(j, i));
			}
		}
		return deck;
	}
	
	/**
	 * Randomly shuffles a regular 52-card deck.
	 * @param deck - a Vector containing the Cards to shuffle
	 */
	public static final void shuffle(Vector deck) {
		int cardsToSwap = deck.size();
		// Moves one random card to a random position, once per card; the deck size never changes.
		for (int x=0; x<cardsToSwap; x++) {
			
			
			final int from = Canvas2.randomInt(cardsToSwap);
			final int to = Canvas2.randomInt(cardsToSwap);
			
			final Object card = deck.elementAt (from);
			deck.removeElementAt(from);
			deck.insertElementAt(card,to);
		}
	}
	
	/** 
	 * Removes the top card from the deck.
	 * @param deck - a Vector containing the Cards being drawn
	 * @param exact - not used
	 * @return The drawn card.
	 */
	public static final Card draw(Vector deck, boolean exact) {
		// Takes index 0; an empty Vector throws ArrayIndexOutOfBoundsException here.
		final Card card = (Card)deck.elementAt(0);
		deck.removeElementAt(0);
		return card;
	}
	
	/**
	 * Clears the winning mark and the attached sprite.
	 */
	public final void reset() {
		winning=false;
		sprite=null;
	}

	/**
	 * @return true if this card is part of the scored combination.
	 */
	public final boolean isWinning() {
		return winning;
	}
	
	/**
	 * Returns a hand score without its rank bits.
	 * @param score - hand score
	 * @return the score with the low four bits cleared
	 */
	public static final int stripRank(int score) {
		// Leaves only the hand type, e.g. a four of a kind of 5s, 0x320|5 = 805, becomes 800.
		// Every type code keeps its low four bits zero, so ranks 1..13 fit there.
		return (score & (~0xf));
	}
	
	/**
	 * Scores a five-card hand according to classic poker hand ranks.
	 * The hand is sorted in place and the cards of the scored combination are marked as winning.
	 * @param hand - the set of five cards to score
	 * @return the hand's score; for a high card, the rank of the highest card.
	 */
	public static int scoreHand(Card [] hand) {
		
		// sort by rank, lowest first
		Card [] sorted = new Card[hand.length];
		// Selection sort: each pass takes the lowest remaining rank and nulls it in hand, so
		// exactly five non-null cards are required. On equal ranks the lower index goes first.
		for (int i=0;i<hand.length;i++) {
			int small = rankLimit;
			int smallindex = -1;


			for (int j=0;j<hand.length; j++) {
				if (hand[j] != null) {
					if (hand[j].rank < small) {
						small = hand[j].rank;
						smallindex = j;
					}
				}

			}

			sorted[i] = hand[smallindex];
			hand[smallindex] = null;

		}
		
		// 10 J Q K A: the ace goes last
		if (sorted[0].rank == 1 &&
				sorted[1].rank == 10 &&
				sorted[2].rank == 11 &&
				sorted[3].rank == 12 &&
				sorted[4].rank == 13) {
			final Card highace = sorted[0];
			// Rotates the ace from first to last so the straight check and the royal test see 10 J
			// Q K A.
			for (int i=1;i<hand.length; i++) {
				sorted[i-1] = sorted[i];
			}
			sorted[4] = highace;
		}
		// Writes the sorted order back into the caller's array.
		System.arraycopy(sorted, 0, hand, 0, hand.length);
		
		
		boolean flush = true;
		final int firstsuit = hand[0].suit;
		for (int i=1; i<hand.length; i++) {
			if (hand[i].suit != firstsuit) {
				flush = false;
				break;
			}
		}
		// Marks are only ever set in scoring, never cleared; reset() clears them between hands.
		if (flush) {
			for (int i=0;i<hand.length;i++) hand[i].winning=true;
		}

		// an ace may follow the king as the last card
		boolean straight = true;
		int cur = hand[0].rank;
		for (int i=1; i<hand.length; i++) {
			// A 2 3 4 5 passes as plain consecutive ranks; 10 J Q K A passes through the
			// ace-after-king exception at the last card.
			if (hand[i].rank != cur + 1 && !(i == 4 && hand[i].rank == 1 && cur == 13)) {
				straight = false;
				break;
			}
			cur++;
		}
		if (straight) {
			for (int i=0;i<hand.length;i++) hand[i].winning=true;
		}


		if (flush && straight) {
			
			// Only the rotated 10-to-ace hand ends in an ace; A-2-3-4-5 ends in 5 and scores 1600.
			if (hand[4].rank == 1) {
				return 3200; // royal straight flush
			} else {
				return 1600; // straight flush
			}
		} else {
			
			int type;
			// Scores, high to low: 3200, 1600, 800+rank, 320, 160, 80, 64+rank, 48, 32+rank for a
			// J/Q/K/A pair, 16+rank for another pair, and the last card's rank (at most 13) for a
			// high card. Every pair beats every high card.
			if ((type = findMatchRank(hand, 4, -1)) > 0) {
				return 0x320 | type; // four of a kind
			} else if ((type = findMatchRank(hand, 3, -1)) > 0) {
				final int triple = type;
				// Excluding the triple's rank means only a second, different rank can complete a
				// full house.
				if ((type = findMatchRank(hand, 2, triple)) > 0) {
					return 320; // full house
				} else {
					return 0x40 | triple; // three of a kind
				}
			} else if (flush) {
				return 160;
			} else if (straight) {
				return 80;
			} else if ((type = findMatchRank(hand, 2, -1)) > 0) {
				final int pair = type;
				// Excluding the first pair's rank finds a second pair, e.g. 4 4 9 9 K gives 4,
				// then 9.
				if ((type = findMatchRank(hand, 2, pair)) > 0) {
					return 48; // two pairs

				} else if (pair >= 11 || pair == 1) { // i.e. JQKA
					return 0x20 | pair;
				} else{	// Just a pair
					return 0x10 | pair;
				}
			} else {
				return hand[4].rank;
			}
		}
	}
	
	/**
	 * Returns the rank with the given match count, or -1 if not present.
	 * Assumes a sorted hand.  Marks as winning the matching cards.
	 * @param hand - the set of cards to scan
	 * @param atleast - number of cards with a given rank
	 * @param except - rank to skip comparing, or -1
	 * @return The rank with the given match count, or -1 if not present.
	 */
	private static int findMatchRank(Card [] hand, int atleast, int except) {
		// Counts runs of equal ranks in the sorted hand; a skipped rank restarts the run. Example:
		// 3 3 3 7 7 with except 3 gives a run of two at the 7s and returns 7.
		int lastscored = 1;
		int lastrank = hand[0].rank;
		for (int i=1;i<hand.length;i++) {
			if (hand[i].rank == except || hand[i].rank == 15
					|| hand[i].rank != lastrank) {
				lastscored = 1;
			} else {
				lastscored++;

				
				if (lastscored == atleast) {
					
					// Marks every card of the matched rank, not only the run counted so far.
					for (int j=0;j<hand.length; j++) {
						if (hand[j].rank == hand[i].rank) {
							hand[j].winning=true;
						}
					}

					return hand[i].rank;
				}
			}
			lastrank = hand[i].rank;
		}
		return -1;
	}

	/**
	 * @return The rank of this card.
	 */
	public final int getRank() {
		return rank;
	}
	
	/**
	 * Paints this card object as a graphic.
	 * @param style - the layout to paint (0, 1 or 2)
	 * @param target - the image to paint to, or null to create one
	 * @param cardsheet - the sprite with the card background
	 * @param valmap - the sprite with the card values
	 * @param suitmap - the sprite with the suit symbols
	 * @param bgident - not used
	 * @return The card graphic, or null for an unknown style.
	 */
	public final Image render(int style, Image target, Sprite cardsheet, Sprite valmap, Sprite suitmap, int bgident) {
		if (target == null) {
			// A new image takes its size from the third and fourth entries of the card sheet's
			// frame bounds.
			target = Canvas2.createImage(cardsheet.getFrameBounds()[2], cardsheet.getFrameBounds()[3], 0);
		}
		
		Sprite3 s = null;
		final int rankCount = 13;
		
		final int [] back = themeColor;
		
		switch (style) {
		
		
		case 0: {
			final int width = target.getWidth();
			final int height = target.getHeight();
			final Graphics graphics = target.getGraphics();
			// Fills with the theme color first so any uncovered area shows the theme instead of
			// old pixels.
			graphics.setColor (back[0],back[1],back[2]);
			graphics.fillRect(0,0,width,height);
			
			//Just card background
			s = new Sprite3(cardsheet);
			s.setX(0);
			s.setY(0);
			s.paint(0,0,graphics);
			
			//Value in the upper left corner, suit right of it
			switch (suit) {
				// Value frames come in blocks of 13 per suit pair: suits 0 and 2 use 0..12, suits
				// 1 and 3 use 13..25; rank 1 maps to the first frame of a block.
				case 0:
				case 2:
					valmap.setFrame(rank-1);
					break;
				case 1:
				case 3:
					valmap.setFrame(rank-1+rankCount);
					break;
				default:
					break;
			}
			s.setModel(valmap);
			s.setX(1);
			s.setY(2);
			s.paint(0,0,graphics);
			// The suit is placed where the value ends, so this must be read after painting the
			// value.
			final int right = s.getRight();
			suitmap.setFrame(suit);
			s.setModel(suitmap);
			s.setX(right);
			s.setY(3);
			s.paint(0,0,graphics);
			break;
		}
		case 1: {
			final int width = target.getWidth();
			final int height = target.getHeight();
			final int xcent = width / 2;
			final Graphics graphics = target.getGraphics();
			graphics.setColor (back[0],back[1],back[2]);
			graphics.fillRect(0,0,width,height);
			
			switch (suit) {
			case 0:
			case 2:
				valmap.setFrame(rank-1);
				cardsheet.setFrame(0);
				break;
			case 1:
			case 3:
				valmap.setFrame(rank-1+rankCount);
				cardsheet.setFrame(0);
				break;
			default:
				break;
			}
			
			//Just card background
			s = new Sprite3(cardsheet);
			s.setX(0);
			s.setY(0);
			s.paint(0,0,graphics);
			
			//Value on top, suit centered below it
			s.setModel(valmap);
			s.setX(2);
			s.setY(1);
			s.paint(0,0,graphics);
			final int bottom = s.getBottom();
			suitmap.setFrame(suit);
			s.setModel(suitmap);
			s.position[0] = xcent;
			s.setY(bottom);
			s.paint(0,0,graphics);
			break;
		}
		case 2: {
			final int width = target.getWidth();
			final int height = target.getHeight();
			final int xcent = width / 2;
			final int ycent = height / 2;
			int marginX = 1;
			int marginY = 1;
			
			// Margins grow with the card: width 45+ gives 3, 33..44 gives 2, less gives 1; the
			// same steps apply to height at 63 and 45.
			if (width>=45) marginX=3;
			else if (width>=33) marginX = 2;
			if (height>=63) marginY =3;
			else if (height>=45) marginY = 2;
			
			final Graphics graphics = target.getGraphics();
			graphics.setColor (back[0],back[1],back[2]);
			graphics.fillRect(0,0,width,height);
			
			int lowerFrame=0;
			switch (suit) {
			case 0:
			case 2:
				valmap.setFrame(rank-1);
				lowerFrame = rank - 1 + rankCount;
				cardsheet.setFrame(0);
				break;
			case 1:
			case 3:
				// Four blocks of 13: 0..12 upper and 13..25 lower for suits 0 and 2, 26..38 upper
				// and 39..51 lower for suits 1 and 3. King of suit 3: upper 38, lower 51.
				valmap.setFrame(rank - 1 + (rankCount << 1));
				lowerFrame = rank - 1 + (rankCount << 1) + rankCount;
				cardsheet.setFrame(0);
				break;
			default:
				break;
			}
			
			//Just card background
			s = new Sprite3(cardsheet);
			s.setX(0);
			s.setY(0);
			s.paint(0,0,graphics);
			
			//Value upper left, value lower right, suit center
			s.setModel(valmap);
			s.setX(marginX);
			s.setY(marginY);
			s.paint(0,0,graphics);
			s.getBottom();
			// The caller's valmap, suitmap and cardsheet keep the frames set here after return.
			valmap.setFrame(lowerFrame);
			s.setRight(width-marginX);
			s.setBottom(height-marginY);
			s.paint(0,0,graphics);
			suitmap.setFrame(suit);
			s.setModel(suitmap);
			s.position[0] = xcent;
			s.position[1] = ycent;
			s.paint(0,0,graphics);
			break;
		}
		
		
		default:
			return null;
		}
		return target;
	}
	
	/**
	 * @see java.lang.Object#toString()  */
	public final String toString() {

		StringBuffer result = new StringBuffer();
		if (rank == 11) {
			result.append(((Config)Canvas2.config).getProperty("M_Jack"));
		} else if (rank == 12) {
			result.append(((Config)Canvas2.config).getProperty("M_Queen"));
		} else if (rank == 13) {
			result.append(((Config)Canvas2.config).getProperty("M_King"));
		} else if (rank == 1) {
			result.append(((Config)Canvas2.config).getProperty("M_Ace"));
		} else {
			result.append(rank);
		}
		final StringBuffer suitName = new StringBuffer();
		if (suit == 0) {
			suitName.append(" "+((Config)Canvas2.config).getProperty("M_of_Hearts"));
		} else if (suit == 2) {
			suitName.append(" "+((Config)Canvas2.config).getProperty("M_of_Diamonds"));
		}else if (suit == 3) {
			suitName.append(" "+((Config)Canvas2.config).getProperty("M_of_Spades"));
		}else {
			suitName.append(" "+((Config)Canvas2.config).getProperty("M_of_Clubs"));
		}
		result.append(suitName);
		return result.toString();
	}
}
