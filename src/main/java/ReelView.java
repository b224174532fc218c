/**
 * Draws a row of slot-machine reels, one column per reel, with one Sprite3 per symbol frame
 * stacked vertically and the row at index centerRow placed on the view's vertical centre. spinTo
 * splits a number into one decimal digit per reel and gives each reel a starting direction.
 * isAlive then advances the offsets each frame, speeds up to maxSpeed, slows when the target is
 * within stopDistance, and rotates the grid array whenever a whole symbol scrolls by. Each reel
 * stops once its target symbol reaches centerRow, and the listener gets event_reelStopped or
 * event_spinComplete. The symbol index is kept in timers[2] and identifies each cell through all
 * rotations.
 */
public final class ReelView extends UiContainer {
	public static final int mode_continuous = 2;
	public static final int mode_positional = 3;
	public static final int mode_random = 4;
	private int scrollMode = mode_positional;
	
	public static final int event_reelStopped = 1;
	public static final int event_spinComplete = 2;
	
	private int minSpeed, maxSpeed;
	private int accel;
	/**
	 * Total scroll while braking from the top speed down to minSpeed, computed by setSpeedRange.
	 */
	private int stopDistance;
	
	private int reelCount, symbolCount;
	private int symbolWidth, symbolHeight;
	private int viewHeight, centerRow, centerY;
	private Sprite[] symbols;
	private Sprite3[][] grid;
	
	/**
	 * Per-reel pixel offset of the whole column; rotation pulls it back by symbolHeight so the
	 * symbols never jump on screen.
	 */
	private int[] offsets;
	private int[] velocities;
	private int[] targets;
	private boolean[] spinning;
	private int activeReels;
	
	private int[] elapsed;
	
	public ReelView(int reelCount, int h, Sprite model, int gap) {
		// Width is one symbol frame plus gap per reel.
		super(0, 0, (model.getFrameBounds()[2] + gap) * reelCount, h);
		
		this.reelCount = reelCount;
		symbolCount = model.getFrames().length;
		
		symbolWidth = model.getFrameBounds()[2];
		symbolHeight = model.getFrameBounds()[3];
		viewHeight = h;
		// For ten symbols, row 5 is the one shown at centreY, and spin targets are matched against
		// it.
		centerRow = symbolCount / 2;
		centerY = viewHeight / 2;
		
		symbols = new Sprite[symbolCount];
		for(int i=0; i<symbolCount; i++) {
			symbols[i] = new Sprite(model.getFrame(i));
		}
		
		offsets = new int[reelCount];
		spinning = new boolean[reelCount];
		velocities = new int[reelCount];
		elapsed = new int[reelCount];
		activeReels = 0;
		
		grid = new Sprite3[reelCount][symbolCount];
		
		for(int i=0; i<reelCount; i++) {
			for(int j=0; j<symbolCount; j++) {
				grid[i][j] = new Sprite3(symbols[j]);
				grid[i][j].setX(i * symbolWidth + i * gap);
				grid[i][j].timers[2] = (byte)j;
				addChild(grid[i][j]);
			}
			
			offsets[i] = 0;
		}
		
		// Speeds are per-frame pixels tuned per screen scale; any other sizeMode keeps all speeds
		// at zero.
		switch(Config.sizeMode) {
		case 8:
			setSpeedRange(1, 6, 1);
			break;
			
		case 12:
			setSpeedRange(1, 6, 1);
			break;
			
		case 18:
			setSpeedRange(1, 6, 1);
			break;
			
		case 24:
			setSpeedRange(2, 9, 2);
			break;
			
		case 36:
			setSpeedRange(6, 12, 6);
			break;
			
		case 48:
			setSpeedRange(4, 18, 4);
			break;
		}
		
		layoutReels();
		relayout();
	}
	
	public final void setModel(Sprite sheet) {
		for(int i=0; i<symbolCount; i++) {
			symbols[i] = new Sprite(sheet.getFrame(i));
		}
		
		for(int col=0; col<reelCount; col++) {
			for(int row=0; row<symbolCount; row++) {
				// Rebinds each cell by its symbol index, so a reskin keeps the current reel
				// positions.
				grid[col][row].setModel(symbols[grid[col][row].timers[2]]);
			}
		}
	}
	
	public final void setSpeedRange(int start, int end, int acc) {
		minSpeed = start;
		maxSpeed = end;
		accel = acc;

		stopDistance = 0;
		// Sums the speeds passed while slowing by acc: (1, 6, 1) gives 1+2+3+4+5 = 15 and (4, 18,
		// 4) gives 4+8+12+16 = 40.
		for(int px=start; px<end; px+=acc) {
			stopDistance += px;
		}
	}
	
	public final void snapTo(int digits) {
		int[] targets = splitDigits(digits);
		
		for(int col=0; col<reelCount; col++) {
			// Jumps straight to the target with no animation and no listener events.
			while(grid[col][centerRow].timers[2] != targets[col]) {
				rotateReel(col);
				offsets[col] = 0;
			}
		}
		
		layoutReels();
	}
	
	public final void spinTo(int digits) {
		targets = splitDigits(digits);
		
		for(int col=0; col<reelCount; col++) {
			spinning[col] = true;
			elapsed[col] = 0;
		}
		
		activeReels = reelCount;
		
		for(int col=0; col<reelCount; col++) {
			if(grid[col][centerRow].timers[2] == targets[col]) {
				markStopped(col);
				continue;
			}
			
			switch(scrollMode) {
			case mode_positional: {
				// Positive velocity lowers the centre symbol index by one per rotation, so
				// distTopDown is the number of steps that way. With 10 symbols, current 3 and
				// target 1, it is 2 against 8, so the reel scrolls positively; a tie goes
				// negative.
				int distTopDown = (grid[col][centerRow]).timers[2] - targets[col];
				if(distTopDown < 0) {
					distTopDown += symbolCount;
				}
				int distBotUp = targets[col] - (grid[col][centerRow]).timers[2];
				if(distBotUp < 0) {
					distBotUp += symbolCount;
				}
				
				if(distTopDown < distBotUp) {
					velocities[col] = minSpeed;
				}
				else {
					velocities[col] = -minSpeed;
				}
				break; }
				
			case mode_random:
				if(Canvas2.randomInt(2) == 0) {
					velocities[col] = minSpeed;
				}
				else {
					velocities[col] = -minSpeed;
				}
				break;
				
			case mode_continuous:
				velocities[col] = minSpeed;
				break;
			
			default:
				velocities[col] = -minSpeed;
				break;
			}
		}
		
		// If every reel already showed its digit, completion is reported at once.
		if(activeReels == 0) {
			listener.onEvent(this, event_spinComplete);
		}
	}
	
	// splits n into one decimal digit per reel, most significant first
	private final int[] splitDigits(int n) {
		// place starts at 10^(reelCount-1); with 3 reels, 472 gives 4, 7, 2. Larger values put the
		// excess in the first digit, so 1472 gives 14, 7, 2.
		int place = Canvas2.pow(10, reelCount) / 10;
		
		int r = n, i = 0;
		int result[] = new int[reelCount];
		
		while(place >= 1) {
			int digit = r / place;
			r -= digit * place;
			result[i] = digit;
			i++;
			place /= 10;
		}
		
		return result;
	}
	
	public final boolean isAlive() {
		if(activeReels == 0) {
			return true;
		}
		
		boolean didstop = false;
		
		for(int col=0; col<reelCount; col++) {
			if(!spinning[col]) {
				continue;
			}
			
			// direction is taken before the speed change below, and since the speed is clamped at
			// plus or minus minSpeed it never changes sign mid-spin.
			offsets[col] += velocities[col];
			int direction = 1;
			if(velocities[col] > 0) {
				direction = 2;
			}

			boolean slowDown = false;
			if(elapsed[col] >= 0) {
				int stepsToTarget;
				if(velocities[col] > 0) {
					stepsToTarget = (grid[col][centerRow]).timers[2] - targets[col];
				}
				else {
					stepsToTarget = targets[col] - (grid[col][centerRow]).timers[2];
				}

				if(stepsToTarget < 0) {
					stepsToTarget += symbolCount;
				}
				
				// Starts braking when the remaining distance fits in stopDistance or when the
				// target is one symbol away. With symbolHeight 20 and stopDistance 15, that
				// happens at one step or zero steps.
				if((stepsToTarget * symbolHeight) <= stopDistance || (stepsToTarget * symbolHeight) == symbolHeight) {
					//time to slow down
					slowDown = true;
				}
			}
			
			if(slowDown) {
				if(velocities[col] < 0) {
					velocities[col] += accel;
					if(velocities[col] > -minSpeed) {
						velocities[col] = -minSpeed;
					}
				}
				else {
					velocities[col] -= accel;
					if(velocities[col] < minSpeed) {
						velocities[col] = minSpeed;
					}
				}
			}
			else {
				if(velocities[col] < 0) {
					velocities[col] -= accel;
					if(velocities[col] < -maxSpeed) {
						velocities[col] = -maxSpeed;
					}
				}
				else {
					velocities[col] += accel;
					if(velocities[col] > maxSpeed) {
						velocities[col] = maxSpeed;
					}
				}
			}
			
			if((offsets[col] <= -symbolHeight && direction == 1) || (offsets[col] >= symbolHeight && direction == 2)) {
				//a whole symbol has scrolled past, rotate the reel
				if(velocities[col] < 0) {
					// Moving up: row 0 wraps to the bottom and the offset gains a row, mirroring
					// rotateReel.
					offsets[col] += symbolHeight;
					Sprite3 sprTmp = grid[col][0];
					for(int i=0; i<symbolCount-1; i++) {
						grid[col][i] = grid[col][i+1];
					}
					
					grid[col][symbolCount-1] = sprTmp;
				}
				else {
					rotateReel(col);
				}
				
				// The stop is checked only right after a rotation, when the new centre symbol is
				// known.
				if(elapsed[col] >= 0 && (grid[col][centerRow]).timers[2] == targets[col]) {
					markStopped(col);
					didstop = true;
				}
			}
			
			elapsed[col] += Math.abs(velocities[col]);
		}
		
		layoutReels();

		// Completion takes the place of reelStopped when the last reel stops in this frame.
		if(activeReels == 0) {
			listener.onEvent(this, event_spinComplete);
		}
		else if(didstop) {
			listener.onEvent(this, event_reelStopped);
		}
		
		return true;
	}
	
	private final void markStopped(int col) {
		activeReels--;
		// Zeroing the offset lines the stopped symbol up exactly on centreY.
		offsets[col] = 0;
		spinning[col] = false;
	}
	
	private final void rotateReel(int col) {
		// Wraps the last row to the top; subtracting one row from the offset keeps every sprite at
		// the same screen y.
		offsets[col] -= symbolHeight;
		Sprite3 sprTmp = grid[col][symbolCount-1];
		for(int i=symbolCount-1; i>0; i--) {
			grid[col][i] = grid[col][i-1];
		}
		
		grid[col][0] = sprTmp;
	}
	
	private final void layoutReels() {
		for(int col=0; col<reelCount; col++) {
			// Row 0 starts centerRow rows above the centre: centreY 40, height 20 and centerRow 5
			// give -60.
			int y = centerY - (symbolHeight * centerRow);
			Sprite3 sym;
			
			for(int row=0; row<symbolCount; row++) {
				(sym = grid[col][row]).position[1] = y + offsets[col];
				y += symbolHeight;
				
				// Cells entirely above or below the view are hidden; partly visible ones stay
				// shown.
				if(sym.getBottom() < 0 || sym.getBounds()[1] > viewHeight) {
					sym.hide();
				}
				else {
					sym.show();
				}
			}
		}
	}
}
