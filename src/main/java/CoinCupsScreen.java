/*
 * Runs a shell-game minigame with five cups in a row and a coin under one of them. A key press
 * lifts the coin's cup, then the cups are shuffled over five rounds of sliding X tweens. The
 * player then picks a cup with LEFT/RIGHT/FIRE or by tapping it. The picked cup is lifted, and on
 * a miss the coin's cup is lifted too. The state field holds the phase (hideCup, lookForCoin,
 * startFindCoin, whichCup, findCoin, showCup), and onKeyDown and the tween callbacks in
 * onTweenEvent advance it. Because shuffling reorders the cups array, the coin finds its cup by
 * sprite reference in userData rather than by index.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class CoinCupsScreen extends BaseScreen {
	/**
	 * Config.sizeMode picks every atlas rectangle and row position in the static block below;
	 * liftCup raises a cup by this many pixels, and the hand bob uses an eighth of it.
	 */
	private static final int scale = Config.sizeMode;
	public static final int state_hideCup = 0;
	public static final int state_lookForCoin = 1;
	public static final int state_startFindCoin = 2;
	public static final int state_findCoin = 3;
	public static final int state_whichCup = 4;
	public static final int state_showCup = 5;
	
	/**
	 * Source rectangles in coinandcups.png, set by the static block; coin and hand both start at x
	 * = cupWidth, with the hand directly below the coin.
	 */
	private static int cupSrcX, cupSrcY;
	private static int cupWidth, cupHeight;
	private static int coinSrcX, coinSrcY;
	private static int coinWidth, coinHeight;
	private static int handSrcX, handSrcY;
	private static int handWidth, handHeight;
	private Sprite cupSprite;
	private Sprite coinSprite;
	private Sprite handSprite;
	
	private static int cupY;
	private static int coinY;
	private static int handY;
	
	private static int cupGap;
	/**
	 * Fixed-point divisor in shuffleCups, so each slide covers its distance in roughly eleven
	 * ticks whatever its length.
	 */
	private static final int slideTicks = Canvas2.toFixed(11);
	
	/**
	 * shuffleCups reorders this array so that cups[i] is the sprite heading for slot i, while
	 * cupTargetX keeps the fixed slot x positions.
	 */
	private Sprite3[] cups;
	private Sprite3 coin;
	private Sprite3 hand;
	
	/**
	 * Slot index of the coin's cup; it goes stale once shuffling reorders cups, and evaluateGuess
	 * recomputes it from coin.userData.
	 */
	private int coinCup;
	private int shufflesLeft;
	/**
	 * Cups of the current shuffle round whose slide has not yet reported finishing; when it
	 * reaches zero, the round is over.
	 */
	private int unsettled;
	private int[] cupTargetX;
	private int selectedCup;
	
	public CoinCupsScreen(GameCanvas canvas, int x, int y, int w, int h) {
		super(canvas, x, y, w, h);
	}
	
	public final void buildUi() {

		// Must run before the cups are built, because each Sprite3 wraps cupSprite, coinSprite or
		// handSprite.
		loadSprites();
		cupTargetX = new int[5];
		
		cups = new Sprite3[5];

		// Centre x of the first cup: half the screen, minus half the row width (five cups plus
		// four gaps), plus half a cup. With scale 12 and a 176-pixel screen: 88 - (140 + 8) / 2 +
		// 14 = 28.
		int px = (Config.screenWidth / 2) - (cupWidth * 5 + (cupGap << 2)) / 2 + cupWidth / 2;
		
		for (int i = 0; i < 5; ++i, px += cupWidth + cupGap) {
			cups[i] = new Sprite3(cupSprite);
			// Ids 5 to 9 mark cups for onTweenEvent and onPointerEvent; they stay with the sprite
			// through shuffles.
			cups[i].timers[2] = (short)(5 + i);
			cups[i].position[0] = px;
			cups[i].setY(cupY);
			cups[i].zOrder = 20;
			cupTargetX[i] = px;
			addChild(cups[i]);
		}
		
		coinCup = Canvas2.randomInt(5);
		coin = new Sprite3(coinSprite);
		coin.position[0] = cups[coinCup].position[0];
		coin.setY(coinY);
		coin.zOrder = 10;
		// Holds the cup sprite itself, so the coin stays linked to the right cup after the array
		// is reordered.
		coin.userData = cups[coinCup];
		addChild(coin);
		
		//hand starts over the middle cup
		selectedCup = 2;
		
		hand = new Sprite3(handSprite);
		hand.setY(handY);
		hand.position[0] = cups[2].position[0];
		addChild(hand);
		
		Tween bob;

		// Kind 0x10 is the same Y-tween kind that the default branch of onTweenEvent snaps on
		// event 9.
		bob = new BoundedSprite(hand, 0x10);
		bob.setValue(0x03, scale / 8);
		bob.setValue(0x01, hand.position[1] - (scale / 2));
		bob.setValue(0x00, hand.position[1]);
		bob.setValue(10220222, 127);
		hand.setTweenY(bob);
		// Stays hidden until the last shuffle round ends in onTweenEvent.
		hand.hide();
		
		state = state_hideCup;
		game.showMessage(context.getString("M_COINCUPS_PRESSAKEY", "Press a key to start..."));
	}
	
	private final void evaluateGuess() {
		for(int i=0; i<5; i++) {
			// Detaching every cup means that only the cup lifted by liftCup below reports tween
			// events back to this screen during findCoin.
			cups[i].listener = null;
		}
		state = state_findCoin;
		coin.position[0] = ((Sprite3)coin.userData).position[0];
		coin.show();
		// Finds the current slot of the coin's cup by reference, so the comparison with
		// selectedCup uses slot indices on both sides.
		for(int i=0; i<5; i++) {
			if(coin.userData == cups[i]) {
				coinCup = i;
				break;
			}
		}
		liftCup(selectedCup);

		if(coinCup == selectedCup) {
			game.showMessage(context.getString("M_COINCUPS_WELLDONE", "Well done!"));
		}
		else {
			game.showMessage(context.getString("M_COINCUPS_BADLUCK", "Bad luck!"));
		}
	}
	
	private final void liftCup(int id) {
		// Slot 0x00 gets the cup's current y and slot 0x01 gets y minus scale; for example, with
		// scale 24 the cup starts at y and its other bound is 24 pixels higher.
		Tween lift = new BoundedSprite(cups[id], 0x10);
		
		lift.setValue(10220222, 1);
		lift.setValue(0x04, 9);
		lift.setValue(0x03, -(scale / 8));
		lift.setValue(0x00, cups[id].position[1]);
		lift.setValue(0x01, cups[id].position[1] - scale);
		cups[id].setTweenY(lift);
		// Makes this screen the cup's listener so its lift tween reaches onTweenEvent.
		cups[id].listener = this;
	}
	
	private final void shuffleCups() {
		unsettled = 5;
		
		for(int i=0; i<cups.length; i++) {
			// Swaps each position with a random one, so the new order can equal the old one.
			int j = Canvas2.randomInt(cups.length);
			Sprite3 tmp = cups[j];
			cups[j] = cups[i];
			cups[i] = tmp;
		}
		
		for(int i=0; i<cups.length; i++) {
			// A cup already at its slot needs no tween and counts as settled right away.
			if(cups[i].position[0] == cupTargetX[i]) {
				unsettled--;
				continue;
			}
			
			// Fixed-point pixels per tick: a 60-pixel move gives 60 / 11, about 5.45 pixels per
			// tick; the sign gives the direction.
			int speed = Canvas2.toFixed(cupTargetX[i] - cups[i].position[0]);
			speed = Canvas2.fixedDiv(speed, slideTicks);
			Tween slide = new BoundedSprite(cups[i], 0x0f);
			slide.setValue(10220220, speed);
			slide.setValue(10220222, 0);
			slide.setValue(0x04, 9);
			
			// For a rightward slide the target goes in slot 0x00 and slot 0x01 gets
			// Short.MIN_VALUE; a leftward slide mirrors this with Short.MAX_VALUE.
			if(speed > 0) {
				slide.setValue(0x00, cupTargetX[i]);
				slide.setValue(0x01, Short.MIN_VALUE);
			}
			else {
				slide.setValue(0x01, cupTargetX[i]);
				slide.setValue(0x00, Short.MAX_VALUE);
			}
			cups[i].setTweenX(slide);
			cups[i].listener = this;
		}
		
		// If no cup moved, no tween will ever finish the round, so it reshuffles until at least
		// one cup slides.
		if(unsettled == 0) {
			shuffleCups();
		}
	}
	
	private final void loadSprites() {
		Image img = null;

		try {
			// If loading throws, the trace is printed and the three sprites are built with a null
			// image.
			img = Canvas2.createImage("coinandcups.png");
		} catch(Exception e) {
			e.printStackTrace();
		}

		cupSprite = new Sprite(img, cupSrcX, cupSrcY, cupWidth, cupHeight, 1);
		coinSprite = new Sprite(img, coinSrcX, coinSrcY, coinWidth, coinHeight, 1);
		handSprite = new Sprite(img, handSrcX, handSrcY, handWidth, handHeight, 1);
	}
	
	public final void onKeyDown(int key) {
		int action = context.getGameAction(key);

		switch(state) {
		// Any key leaves hideCup; lifting the coin's cup shows where the coin starts before
		// shuffling begins.
		case state_hideCup:
			state = state_lookForCoin;
			liftCup(coinCup);
			break;
			
		case state_whichCup:
			switch(action) {
			case Canvas.LEFT:
				// LEFT and RIGHT wrap around, so moving past slot 0 goes to 4 and past 4 goes to
				// 0.
				selectedCup--;
				if(selectedCup < 0) {
					selectedCup = 4;
				}
				moveHand();
				break;
				
			case Canvas.RIGHT:
				selectedCup++;
				if(selectedCup >= 5) {
					selectedCup = 0;
				}
				moveHand();
				break;

			case Canvas.FIRE:
				hand.hide();
				evaluateGuess();
				break;
			}
			break;
		
		default:
			super.onKeyDown(key);
			break;
		}
	}
	
	private final void moveHand() {
		// Uses the fixed slot x, not a cup sprite, because the sprites in cups change order
		// between rounds.
		hand.position[0] = cupTargetX[selectedCup];
	}
	
	public final void onEvent(Sprite3 target, int value) {
	}

	public final void onModelChanged(Sprite3 target, Sprite src) {
	}
	
	public final void onRemoved(Sprite3 sprite) {
		// A removed sprite whose timers[2] is 4 ends the game; both calls to showDialog pass 4 as
		// their second argument.
		switch(sprite.timers[2]) {
		case 0x04:
			game.leaveGame();
			break;
		}
	}
	
	public final boolean onTweenEvent(Sprite3 sprite, int kind, int event) {
		switch(sprite.timers[2]) {
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
		case 0x09:
			switch(state) {
			case state_lookForCoin:
				// Once the first lift finishes, the coin is hidden and five shuffle rounds start.
				if(event == 9) {
					state = state_startFindCoin;
					coin.hide();
					shufflesLeft = 5;
					shuffleCups();
				}
				return true;
			
			case state_startFindCoin:
				if(kind == 0x0f) {
					if(event == 9) {
						((BoundedSprite)sprite.tweenX).snapToBound();
						sprite.listener = null;

						unsettled--;
						if(unsettled == 0) {
							// When shufflesLeft reaches zero, play moves to whichCup; otherwise
							// the next round starts from the new order.
							shufflesLeft--;
							if(shufflesLeft == 0) {
								state = state_whichCup;
								hand.show();
								game.showMessage(context.getString("M_COINCUPS_WHICHCUP", "Which cup is the coin under?"));
								for(int i=0; i<5; i++) {
									// Listeners are re-attached so the cups report again while the
									// player chooses.
									cups[i].listener = this;
								}
							}
							else {
								shuffleCups();
							}
						}
					}
				}
				return false;
				
			case state_findCoin:
				if(event == 9) {
					// A hit pays 25; a miss first lifts the coin's cup through showCup and picks
					// one of three messages at random.
					if(coinCup == selectedCup) {
						game.addMoney(25);
						game.showMessage(context.getString("M_SLOTS_YOU_WON", "You won") + " $" + 25);
						showDialog(120, 4);
					}
					else {
						state = state_showCup;
						liftCup(coinCup);
						switch(Canvas2.randomInt(3)) {
						case 0:
							game.showMessage(context.getString("M_COINCUPS_LOST1", "I can never beat this one either."));
							break;
						case 1:
							game.showMessage(context.getString("M_COINCUPS_LOST2", "I was sure you'd guessed right!"));
							break;
						case 2:
							game.showMessage(context.getString("M_COINCUPS_LOST3", "Next time keep your eyes open!"));
							break;
						}
						showDialog(120, 4);
					}
				}
				return true;

			default:
				// In any other state, only a finished Y tween (kind 0x10, event 9) on a cup is
				// snapped to its bound.
				if(event == 9 && kind == 0x10) {
					((BoundedSprite)sprite.tweenY).snapToBound();
				}
				break;
			}
			break;
		}
		return true;
	}
	

	public final boolean onPointerEvent(Sprite3 item, int action, int x, int y) {
		if(action == 408033 && state == state_whichCup) {
			switch(item.timers[2]) {
			case 0x05:
			case 0x06:
			case 0x07:
			case 0x08:
			case 0x09:
				int px = item.position[0];
				for(int i=0; i<5; i++) {
					// Maps the tapped cup to a slot by its settled x, which matches cupTargetX
					// because each finished slide was snapped; if no slot matches, the tap is
					// consumed anyway.
					if(cupTargetX[i] == px) {
						selectedCup = i;
						hand.hide();
						evaluateGuess();
						break;
					}
				}
				return true;
			}
		}
		return super.onPointerEvent(item, action, x, y);
	}
	
	static {
		// Chooses the sheet layout for the current scale; default covers 24 and any other value.
		switch(scale) {
		case 8:
			cupSrcX = 0; cupSrcY = 0; cupWidth = 19; cupHeight = 26;
			coinSrcX = cupWidth; coinSrcY = 0; coinWidth = 12; coinHeight = 8;
			handSrcX = cupWidth; handSrcY = coinHeight; handWidth = 12; handHeight = 10;
			cupY = cupHeight + 19;
			// Puts the coin 2 pixels above the cup's bottom edge and the hand directly above the
			// cup: for scale 12, cupY = 70, coinY = 70 + 34 - 9 - 2 = 93, and handY = 55.
			coinY = cupY + cupHeight - coinHeight - 2;
			handY = cupY - handHeight;
			
			cupGap = 0;
			break;
			
		case 12:
			cupSrcX = 0; cupSrcY = 0; cupWidth = 28; cupHeight = 34;
			coinSrcX = cupWidth; coinSrcY = 0; coinWidth = 15; coinHeight = 9;
			handSrcX = cupWidth; handSrcY = coinHeight; handWidth = 15; handHeight = 15;
			cupY = cupHeight + 36;
			coinY = cupY + cupHeight - coinHeight - 2;
			handY = cupY - handHeight;
			
			cupGap = 2;
			break;
			
		case 18:
			cupSrcX = 0; cupSrcY = 0; cupWidth = 36; cupHeight = 43;
			coinSrcX = cupWidth; coinSrcY = 0; coinWidth = scale; coinHeight = 11;
			handSrcX = cupWidth; handSrcY = coinHeight; handWidth = scale; handHeight = scale;
			cupY = cupHeight + 70;
			coinY = cupY + cupHeight - coinHeight - 2;
			handY = cupY - handHeight;
			
			cupGap = 3;
			break;
			
		default:
			cupSrcX = 0; cupSrcY = 0; cupWidth = 56; cupHeight = 68;
			coinSrcX = cupWidth; coinSrcY = 0; coinWidth = 30; coinHeight = 18;
			handSrcX = cupWidth; handSrcY = coinHeight; handWidth = 30; handHeight = 30;
			cupY = cupHeight + 72;
			coinY = cupY + cupHeight - coinHeight - 2;
			handY = cupY - handHeight;
			
			cupGap = 4;
			break;
			
		case 36:
			cupSrcX = 0; cupSrcY = 0; cupWidth = 72; cupHeight = 86;
			coinSrcX = cupWidth; coinSrcY = 0; coinWidth = scale; coinHeight = 22;
			handSrcX = cupWidth; handSrcY = coinHeight; handWidth = scale; handHeight = scale;
			cupY = cupHeight + 140;
			coinY = cupY + cupHeight - coinHeight - 4;
			handY = cupY - handHeight;
			
			cupGap = 6;
			break;
			
		case 48:
			cupSrcX = 0; cupSrcY = 0; cupWidth = 112; cupHeight = 136;
			coinSrcX = cupWidth; coinSrcY = 0; coinWidth = 60; coinHeight = 36;
			handSrcX = cupWidth; handSrcY = coinHeight; handWidth = 60; handHeight = 60;
			cupY = cupHeight + 144;
			coinY = cupY + cupHeight - coinHeight - 4;
			handY = cupY - handHeight;
			
			cupGap = 8;
			break;
		}
	}
}
