/**
 * Runs five slot reels, each a column of symbol sprites taken from its own Carousel and stacked so
 * the middle row sits at half the display height. setTargets turns the wanted items into strip
 * indices and picks each reel's starting direction from spinMode. isAlive then advances every
 * running reel once per frame: it speeds the reel up, brakes it near its target after
 * stopDistance, and rotates its sprite array each time a symbol scrolls a full step. The listener
 * hears event 1 when some reels stop in a frame and event 2 when all have stopped.
 */
public final class SlotReels extends UiContainer 
{
	int spinMode = 3;
	private int spinSpeed, spinLimit, spinStep, spinRange;
	private int reelCount = 5, symbolsPerReel, symbolWidth, symbolHeight, stopDistance;
	private int displayHeight, symbolGap, reelsSpinning, centerRow, centerPos;
	private Sprite3[][] symbols;
	private boolean[] reelActive;
	boolean[] reelStopping;
	private int[] reelOffset, reelVelocity, targetSymbols, reelTravel;
	Carousel[] strips;
	
	public SlotReels(int x, int displayHeight, int reelGap, int symbolGap, Sprite[] sprites) {
		// Width is five symbols plus four gaps: 40-pixel symbols with a 4-pixel gap give 216.
		super(0, 0, sprites[0].getFrameBounds()[2] * 5 + (reelGap << 2), displayHeight);
	    
	    symbolsPerReel = sprites.length;
	    symbolWidth = sprites[0].getFrameBounds()[2];
	    symbolHeight = sprites[0].getFrameBounds()[3];
	    
	    this.displayHeight = displayHeight;
	    this.symbolGap = symbolGap;
	    centerRow = symbolsPerReel / 2;
	    centerPos = this.displayHeight / 2;
	    
	    targetSymbols = new int[reelCount];
	    reelStopping = new boolean[reelCount];
	    
	    strips = new Carousel[reelCount];
	    for (int reel = 0; reel < reelCount; reel++) {
	    	strips[reel] = new Carousel(sprites);
	    }
	    
	    reelOffset = new int[reelCount];
	    reelActive = new boolean[reelCount];
	    reelVelocity = new int[reelCount];
	    reelTravel = new int[reelCount];
	    reelsSpinning = 0;
	    
	    symbols = new Sprite3[reelCount][symbolsPerReel];
	    for (int reel = 0; reel < reelCount; reel++) {
	        for (int sym = 0; sym < symbolsPerReel; sym++) {
	            symbols[reel][sym] = new Sprite3(strips[reel].getItem(sym));
	            symbols[reel][sym].setX(reel * (symbolWidth + reelGap));
	            // timers[2] keeps the sprite's strip index as the sprite moves through the
	            // rotating array; stopping compares it with targetSymbols.
	            symbols[reel][sym].timers[2] = (byte) sym;
	            addChild(symbols[reel][sym]);
	        }
	        reelOffset[reel] = 0;
	    }
	    
	    setSpinSpeeds(1, 6, 1);
	    layoutSymbols();
	    relayout();
	}
	
	/**
	 * Rows come from targetSymbols, so they show where the reels land, not where they are now;
	 * with 7 symbols and target 0, row 0 reads index 6.
	 */
	public final int[][] getVisibleSymbols(int yPos) {
		// the target row plus one row above and one below, wrapping around each strip
		int[][] results = new int[3][reelCount];
		
		for (int reel = 0; reel < reelCount; reel++) {
			results[1][reel] = strips[reel].getOrderAt(targetSymbols[reel]);
			
			for (int row = 1, sym = targetSymbols[reel], j = 0; j < 1; j++) {
				row--;
				if (--sym < 0)
					sym = symbolsPerReel - 1;
				results[row][reel] = strips[reel].getOrderAt(sym);
			}
			for (int row = 1, sym = targetSymbols[reel], j = 0; j < 1; j++) {
				row++;
				if (++sym == symbolsPerReel)
					sym = 0;
				results[row][reel] = strips[reel].getOrderAt(sym);
			}
		}
		
		return results;
	}
	
	public final void setStopDistance(int symbolSteps) {
		// Minimum pixels a reel travels before it may stop: 10 steps of 32 pixels is 320.
		stopDistance = symbolHeight * symbolSteps;
	}
	
	public final void setSpinSpeeds(int slow, int fast, int differential) {
		// Bad combinations only print a warning; the values are still stored.
		if (slow <= 0 || fast < slow || fast > slow && differential == 0) {
			System.out.println("Invalid spin speed - you're asking for trouble!");
		}
		
		spinSpeed = slow;
		spinLimit = fast;
		spinStep = differential;
		
		// distance covered while changing speed between slow and fast
		spinRange = 0;
		int i = slow;
		// For slow 1, fast 6 and step 1 the range is 1+2+3+4+5 = 15 pixels.
		while (i < fast) {
			spinRange += i;
			i += differential;
		}
	}
	
	public final void setTargets(int[] targets) {
		// The caller's array is overwritten with strip indices and kept as targetSymbols.
		for (int i = 0; i < targets.length; i++) {
			targets[i] = strips[i].indexOf(targets[i]);
		}
		targetSymbols = targets;
		
		for (int reel = 0; reel < reelCount; reel++) {
			reelActive[reel] = true;
			reelTravel[reel] = 0;
		}
		reelsSpinning = reelCount;
		
		for (int reel = 0; reel < reelCount; reel++) {
			Sprite3 s = symbols[reel][centerRow];
			// A reel already showing its target stops at once when no minimum travel is set or it
			// is flagged in reelStopping.
			if (s.timers[2] == targets[reel] && (stopDistance == 0 || reelStopping[reel] == true))
				stopReel(reel);
			else {
				switch (spinMode) {
				case 3:
				case 5:
					// Positive velocity reaches the target after upSteps symbols and negative
					// after downSteps, so mode 3 takes the shorter way and mode 5 the longer; from
					// index 2 to target 5 on 7 symbols, up is 4 and down is 3, so mode 3 spins
					// negative.
					int upSteps = s.timers[2] - targets[reel];
					if (upSteps < 0)
						upSteps += symbolsPerReel;
					int downSteps = targets[reel] - s.timers[2];
					if (downSteps < 0)
						downSteps += symbolsPerReel;
					if (upSteps < downSteps) {
						if (spinMode == 3)
							reelVelocity[reel] = spinSpeed;
						else
							reelVelocity[reel] = 0 - spinSpeed;
					}
					else if (spinMode != 3)
						reelVelocity[reel] = spinSpeed;
					else
						reelVelocity[reel] = 0 - spinSpeed;
					break;
				case 2:
					reelVelocity[reel] = spinSpeed;
					break;
				case 6:
					if (reel % 2 == 0)
						reelVelocity[reel] = spinSpeed;
					else
						reelVelocity[reel] = 0 - spinSpeed;
					break;
				case 4:
					if (Canvas2.randomInt(2) == 0)
						reelVelocity[reel] = spinSpeed;
					else
						reelVelocity[reel] = 0 - spinSpeed;
					break;
				default:
					reelVelocity[reel] = 0 - spinSpeed;
					break;
				}
			}
		}
		
		if (reelsSpinning == 0)
			listener.onEvent(this, 2);
	}
	
	private final void layoutSymbols() {
		for (int reel = 0; reel < reelCount; reel++) {
			// Start centerRow steps above centerPos so the centre sprite lands on it: 100 - (32 +
			// 4) * 3 = -8.
			int y = centerPos - ((symbolHeight + symbolGap) * centerRow);
			
			for (int sym = 0; sym < symbolsPerReel; sym++) {
				Sprite3 symbol = symbols[reel][sym];
				symbol.position[1] = y + reelOffset[reel];
				y += symbolHeight + symbolGap;
				
				// only symbols inside the visible area are animated
				if (symbol.getBottom() >= 0 && symbol.getBounds()[1] <= displayHeight)
					symbol.show();
				else
					symbol.hide();
			}
		}
	}
	
	/**
	 * Advances one frame; it always returns true and does nothing once every reel has stopped.
	 */
	public final boolean isAlive() {
		if (reelsSpinning == 0)
			return true;
		
		boolean settledOnTargets = false;
		int direction;
		
		for (int reel = 0; reel < reelCount; reel++) {
			if (!reelActive[reel])
				continue;
			
			reelOffset[reel] += reelVelocity[reel];
			
			// calculate which direction this strip is going in
			direction = 1;
			// direction is taken before the velocity changes, so the swap test below follows the
			// way the offset just moved.
			if (reelVelocity[reel] > 0)
				direction = 2;
			
			if (reelTravel[reel] >= stopDistance) {
				// steps till next stop
				int distToStop;
				if (reelVelocity[reel] > 0)
					distToStop = symbols[reel][centerRow].timers[2] - targetSymbols[reel];
				else
					distToStop = targetSymbols[reel] - symbols[reel][centerRow].timers[2];
				
				if (distToStop < 0)
					distToStop += symbolsPerReel;

				// scale distance in pixels
				distToStop *= symbolHeight;
						
				// slow down when close to the target
				if (distToStop <= spinRange || distToStop == symbolHeight) {
					// Braking starts within spinRange, the distance covered while slowing, or at
					// exactly one symbol away; speed never drops below spinSpeed, so the reel
					// still reaches its target.
					if (reelVelocity[reel] < 0) {
						reelVelocity[reel] += spinStep;
						if (reelVelocity[reel] > 0 - spinSpeed)
							reelVelocity[reel] = 0 - spinSpeed;
					}
					else {
						reelVelocity[reel] -= spinStep;
						if (reelVelocity[reel] < spinSpeed)
							reelVelocity[reel] = spinSpeed;
					}
				}
				else {
					if (reelVelocity[reel] < 0) {
						reelVelocity[reel] -= spinStep;
						if (reelVelocity[reel] < 0 - spinLimit)
							reelVelocity[reel] = 0 - spinLimit;
					}
					else {
						reelVelocity[reel] += spinStep;
						if (reelVelocity[reel] > spinLimit)
							reelVelocity[reel] = spinLimit;
					}
				}
			}
			else if (reelVelocity[reel] < 0) {
				// Before stopDistance is reached the reel only speeds up, capped at spinLimit.
				reelVelocity[reel] -= spinStep;
				if (reelVelocity[reel] < 0 - spinLimit)
					reelVelocity[reel] = 0 - spinLimit;
			}
			else {
				reelVelocity[reel] += spinStep;
				if (reelVelocity[reel] > spinLimit)
					reelVelocity[reel] = spinLimit;
			}
			
			// swap when a symbol has scrolled a full step
			if ((reelOffset[reel] <= 0 - symbolHeight && direction == 1) ||
					(reelOffset[reel] >= symbolHeight && direction == 2)) {
				
				if (reelVelocity[reel] < 0) {
					// Moving up, the offset goes back by one step and the top sprite wraps to the
					// bottom slot.
					reelOffset[reel] += symbolHeight;
					
					// shuffle everything down one place
					Sprite3 moved = symbols[reel][0];
					for (int i = 0; i < symbolsPerReel - 1; i++)
						symbols[reel][i] = symbols[reel][i + 1];

					symbols[reel][symbolsPerReel - 1] = moved;
				}
				else {
					reelOffset[reel] -= symbolHeight;
					
					// shuffle everything up one place
					Sprite3 moved = symbols[reel][symbolsPerReel - 1];
					for (int i = symbolsPerReel - 1; i >= 1; i--)
						symbols[reel][i] = symbols[reel][i - 1];
					symbols[reel][0] = moved;
				}
				
				// Stops are checked only just after a swap, and stopReel zeroes the offset so the
				// target sits exactly in the centre slot.
				if (reelTravel[reel] >= stopDistance) {
					Sprite3 center = symbols[reel][centerRow];
					if (center.timers[2] == targetSymbols[reel]) {
						stopReel(reel);
						settledOnTargets = true;
					}
				}
			}
			
			reelTravel[reel] += Math.abs(reelVelocity[reel]);
		}
		
		layoutSymbols();
	
		// Event 2 is sent once, on the frame the last reel stops, since later calls return early.
		if (reelsSpinning == 0) {
			listener.onEvent(this, 2);
		}
		else if (settledOnTargets) {
			listener.onEvent(this, 1);
		}
		
		return true;
	}

	private final void stopReel(int reel) {
		reelsSpinning--;
		reelOffset[reel] = 0;
		reelActive[reel] = false;
		// With reelStopping cleared, the next setTargets needs a full stopDistance again unless
		// the flag is set anew.
		reelStopping[reel] = false;
	}
	
	public final void setStripPosition(int reel, int position) {
		strips[reel].selectItem(position);
	}
	
	public final void resetStrips() {
		for (int i = 0; i < reelCount; i++) {
			strips[i].resetItems();
		}
	}
}
