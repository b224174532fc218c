import javax.microedition.lcdui.Canvas;

/**
 * A reel of leveled items, cycled like the reels of a slot machine. The board
 * shows the current cell; arrows and four touch walls surround it.
 */
public final class ReelScreen extends UiContainer implements Renderable
{
	private static int baseSpeed;

	// speed while spinning
	private static int spinThreshold;
	private static int spinStep;

	// blink period of the arrows, in frames, for all instances
	public static byte arrowBlinkDelay = 6;

	private ScreenHost screen;

	/**
	 * Fixed at 3 by 1, so only the left and right arrows are created. leftArrow and rightArrow are
	 * non-null only while columns > 1, which setOriginY relies on.
	 */
	private int columns = 3;
	private int rows = 1;

	private int column;
	private int row;

	// these are preset pixel spacings (margin) from the reel
	private int spacingX = Canvas2.sizeMode;
	private int spacingY = Canvas2.sizeMode;

	private int originX;
	private int originY;

	private int width;
	private int height;

	private UiContainer board;

	private Sprite3 cursor;
	private Sprite3 upArrow;
	private Sprite3 downArrow;
	private Sprite3 leftArrow;
	private Sprite3 rightArrow;

	private Tween scrollX;

	private Tween scrollY;

	// 1 = scrolling, 2 = ready, 3 = focused
	private int mode;
	/**
	 * Added to the scroll speed on each frame while mode is 1. Each tween event 7 flips its sign,
	 * switching between speeding up and slowing down.
	 */
	private int scrollStep;

	/** The graphic level for the current index */
	private int levelId = 12046;
	private UiContainer arrows;
	private UiContainer walls;

	{
		// determines the scrolling speed and its step
		baseSpeed = Canvas2.toFixed(Canvas2.sizeMode);
		// These static fields are set per instance: every new reel recomputes them for all reels
		// from the current Canvas2.sizeMode.
		spinThreshold = Canvas2.mulFixed(baseSpeed, Canvas2.speedBase + Canvas2.speedBoost);
		spinStep = Canvas2.mulFixed(baseSpeed, Canvas2.toFixed(4));
	}

	/**
	 * Constructs a reel showing the cell at cellCol, cellRow of the host's
	 * levels, with its board at x, y on the host screen.
	 * 
	 * @param parent
	 *            - The screen this reel will be a part of
	 * @param cellCol
	 *            - The starting column cursor index for this new ReelScreen
	 * @param cellRow
	 *            - The starting row cursor index for this new ReelScreen
	 * @param x
	 *            - The x location of the board on parent
	 * @param y
	 *            - The y location of the board on parent
	 */
	public ReelScreen(int levels, ScreenHost parent, int row, int col, int cellCol,
			int cellRow, int x, int y)
	{
		// Cell indices. onTweenEvent wraps them into 0..columns-1 and 0..rows-1.
		column = cellCol;
		this.row = cellRow;
		this.screen = parent;
		this.width = parent.getViewBounds()[2];
		this.height = parent.getViewBounds()[3];

		// The cursor is the board's only child and is replaced whenever the cell changes.
		cursor = parent.createSprite(levelId, cellCol, cellRow);

		this.originX = x;
		this.originY = y;

		mode = 2;

		board = new UiContainer();
		this.board.position[0] = x;
		this.board.position[1] = y;

		this.board.listener = this;

		// set the cursor as the first level item
		this.board.addChild(cursor);

		board.relayout();

		parent.addChild(board);

		// 15 and 16 are the kind values onTweenEvent switches on to tell the horizontal tween from
		// the vertical one.
		scrollX = new BoundedSprite(board, 15);
		scrollX.setValue(4, 7);
		scrollX.setValue(10220222, 0);
		scrollX.setValue(3, 0);

		board.setTweenX(scrollX);

		scrollY = new BoundedSprite(board, 16);
		scrollY.setValue(4, 7);
		scrollY.setValue(10220222, 0);
		scrollY.setValue(3, 0);
		board.setTweenY(scrollY);

		// Bounds come from the cursor's bounds, so they are set only after the board is laid out.
		setScrollBoundsX(true);
		setScrollBoundsY(true);

		arrows = new UiContainer();

		if (columns > 1)
		{
			leftArrow = new Sprite3(((Config) Canvas2.config).arrowSprites[1]);
			leftArrow.position[1] = y;

			arrows.addChild(leftArrow);

			rightArrow = new Sprite3(((Config) Canvas2.config).arrowSprites[3]);
			rightArrow.position[1] = y;

			arrows.addChild(rightArrow);
		}

		if (rows > 1)
		{
			upArrow = new Sprite3(((Config) Canvas2.config).arrowSprites[0]);
			upArrow.position[0] = x;

			arrows.addChild(upArrow);

			downArrow = new Sprite3(((Config) Canvas2.config).arrowSprites[2]);
			downArrow.position[0] = x;

			arrows.addChild(downArrow);
		}

		// Arrow positions come from the board's bounds, so layout runs after the board is placed.
		layoutArrows();

		screen.addChild(arrows);

		arrows.setBlinkPeriod(arrowBlinkDelay);

		// overlay touch areas along the bounds of the board
		buildWalls();
	}

	/** Constructs 4 touch areas around the board that scroll the reel when hit.*/
	private final void buildWalls()
	{
		// Removes earlier walls so a rebuild from setOriginY does not leave a stale set on screen.
		if (walls != null)
		{
			walls.remove();
		}

		walls = new UiContainer();

		// left wall
		Sprite3 wall;

		// Each wall spans from the screen edge to a side of the board. E.g. a board at x 40 gives
		// a left wall 40 wide, as tall as the board.
		wall = new Sprite3(new Sprite(new Sprite2(0, board.getBounds()[1],
				board.getBounds()[0], board.getBottom() - board.getBounds()[1])));
		wall.listener = this;
		// timers[2] tags the wall; onPointerEvent maps the tag to a direction key.
		wall.timers[2] = 12032;
		walls.addChild(wall);

		// right wall
		wall = new Sprite3(new Sprite(new Sprite2(board.getRight(),
				board.getBounds()[1], Canvas2.width
						- board.getRight(), board.getBottom() - board.getBounds()[1])));
		wall.listener = this;
		wall.timers[2] = 12033;
		walls.addChild(wall);

		// top wall
		wall = new Sprite3(new Sprite(new Sprite2(board.getBounds()[0], 0,
				board.getRight() - board.getBounds()[0], board.getBounds()[1])));
		wall.listener = this;
		wall.timers[2] = 12034;
		walls.addChild(wall);

		// bottom wall
		wall = new Sprite3(new Sprite(new Sprite2(board.getBounds()[0],
				board.getBottom(), board.getRight()
						- board.getBounds()[0], Canvas2.height - board.getBottom())));
		wall.listener = this;
		wall.timers[2] = 12035;
		walls.addChild(wall);

		screen.addChild(walls);
		walls.hide();

	}

	/** Get the sprite that represents this reel on screen */
	public final UiContainer getBoard()
	{
		return (board);
	}

	private void layoutArrows()
	{
		if (columns > 1)
		{
			// Arrows sit spacingX pixels outside the board on each side.
			leftArrow.setRight(board.getBounds()[0] - spacingX);
			rightArrow.setX(board.getRight() + spacingX);
		}

		if (rows > 1)
		{
			upArrow.setBottom(board.getBounds()[1] - spacingY);
			downArrow.setY(board.getBottom() + spacingY);
		}
	}

	/** Starts scrolling or focuses the reel for the pressed key */
	public final void onKeyDown(int key)
	{
		int action = Canvas2.config.getGameAction(key);

		// Keys act only in mode 2. While scrolling (1) or focused (3) they are ignored.
		switch (mode)
		{
			case 2:
			{
				int speed = spinThreshold;
				scrollStep = spinStep;

				switch (action)
				{
					case Canvas.UP:
					case Canvas.KEY_NUM2:
					{
						// scroll the other way
						if (rows > 1)
						{
							speed = -spinThreshold;
							scrollStep = -spinStep;
						}
					}
					// UP falls through to here with the negative speed, so both directions share
					// this code. Keep these cases adjacent.
					case Canvas.DOWN:
					case Canvas.KEY_NUM8:
					{
						if (rows > 1)
						{
							setScrollBoundsY(true);
							scrollY.setValue(10220220, speed);

							mode = 1;
						}
						break;
					}
					case Canvas.LEFT:
					case Canvas.KEY_NUM4:
					{
						// scroll the other way
						if (columns > 1)
						{
							speed = -spinThreshold;
							scrollStep = -spinStep;
						}
					}
					// LEFT falls through to here in the same way as UP above.
					case Canvas.RIGHT:
					case Canvas.KEY_NUM6:
					{
						if (columns > 1)
						{
							setScrollBoundsX(true);
							scrollX.setValue(10220220, speed);

							mode = 1;
						}
						break;
					}
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
					{
						if (screen.canSpin(levelId, board))
						{
							mode = 3;
							break;
						}

						// When canSpin refuses, the x bounds narrow to sizeMode/6 either side of
						// the board. With sizeMode 24 that is plus or minus 4 around its x, and
						// value 3 becomes 8.
						scrollX.setValue(3, Canvas2.sizeMode / 3);
						scrollX.setValue(1, board.position[0] - Canvas2.sizeMode / 6);
						scrollX.setValue(0, board.position[0] + Canvas2.sizeMode / 6);

						scrollX.setValue(10220222, 127);

						board.setTimerAndTag(24, (byte) 1);

						mode = 3;

						break;
					}
					default:
					{
						break;
					}
				}

				// Leaving mode 2 hides the arrows. A key that changed nothing leaves them shown.
				switch (mode)
				{
					case 1:
					case 3:
					{
						arrows.hide();
						break;
					}
				}

				break;
			}
		}

	}

	public final void activate()
	{
		if (mode == 2)
		{
			mode = 3;

			arrows.hide();
		}
	}

	public final void unfocus()
	{
		if (mode == 3)
		{
			mode = 2;

			arrows.setBlinkPeriod(arrowBlinkDelay);
			board.listener = this;

		}
	}

	private void setScrollBoundsY(boolean force)
	{
		if (force || scrollY.getValue(1) != originY)
			scrollY.setValue(1, 0 + cursor.getBounds()[1]);

		if (force || scrollY.getValue(0) != originY)
			scrollY.setValue(0, height + cursor.getBottom());
	}

	private void setScrollBoundsX(boolean force)
	{
		if (force || scrollX.getValue(1) != originX)
			scrollX.setValue(1, 0
					- (cursor.getBounds()[0] + cursor.getBounds()[2]));
		if (force || scrollX.getValue(0) != originX)
			scrollX.setValue(0, width - cursor.getBounds()[0]);
	}

	public final void onRemoved(Sprite3 sprite)
	{
	}

	public final void onModelChanged(Sprite3 sprite, Sprite model)
	{
	}

	/** Each tick of the board while it scrolls: changes the scroll speed by scrollStep, unless that takes it below spinThreshold */
	public final boolean onFrame(Sprite3 sprite)
	{
		if (sprite != board)
		{
			return (true);
		}

		if (mode == 1)
		{
			int velocityX = scrollX.getValue(10220220);
			int velocityY = scrollY.getValue(10220220);

			if (velocityX != 0)
			{
				// Applies the step only while the magnitude stays at or above spinThreshold. E.g.
				// threshold 10, step 4: 10, 14, 18; after the step flips to -4, 18 goes to 14 and
				// then 10, never 6.
				if (velocityX + scrollStep >= spinThreshold
						|| (velocityX + scrollStep) <= -spinThreshold)
				{
					scrollX.setValue(10220220, velocityX + scrollStep);
				}
			}
			else if (velocityY != 0)
			{
				if (velocityY + scrollStep >= spinThreshold
						|| (velocityY + scrollStep) <= -spinThreshold)
				{
					scrollY.setValue(10220220, velocityY + scrollStep);
				}
			}
		}

		return (true);
	}

	public final boolean onTweenEvent(Sprite3 sprite, int kind, int event)
	{
		switch (event)
		{
			case 7:
			{
				scrollStep = -scrollStep;

				switch (kind)
				{
					case 15:
					{

						if (scrollX.getValue(3) < 0)
						{
							scrollX.setValue(1, originX);
							// Wraps: with 3 columns, 2 advances to 0 and 0 goes back to 2.
							column++;
							if (column == columns)
								column = 0;
						}
						else
						{
							scrollX.setValue(0, originX);
							column--;
							if (column < 0)
								column = columns - 1;
						}

						// stop at the origin, once the new cell has scrolled in
						scrollX.setValue(4, 9);
						break;
					}
					case 16:
					{
						if (scrollY.getValue(3) < 0)
						{
							scrollY.setValue(1, originY);
							row++;
							if (row == rows)
								row = 0;

						}
						else
						{
							scrollY.setValue(0, originY);
							row--;
							if (row < 0)
								row = rows - 1;
						}

						// stop at the origin, once the new cell has scrolled in
						scrollY.setValue(4, 9);
						break;
					}
				}

				board.hide();

				Canvas2.config.onReelStep();

				board.show();

				// replace the cursor with the sprite of the new cell
				cursor.remove();

				cursor = screen.createSprite(levelId, column, row);

				// With force false, a bound equal to the origin, as just set above, is kept. Only
				// the other bound is recomputed from the new cursor.
				setScrollBoundsX(false);
				setScrollBoundsY(false);

				// The board holds only the cursor.
				board.clear();
				board.addChild(cursor);
				board.relayout();

				break;
			}
			case 9:
			{
				// Back to ready. The board returns to its origin, so offset left by scrolling is
				// discarded.
				mode = 2;

				scrollX.setValue(3, 0);
				scrollX.setValue(4, 7);
				scrollY.setValue(3, 0);
				scrollY.setValue(4, 7);

				setScrollBoundsX(true);
				setScrollBoundsY(true);

				board.position[0] = originX;
				board.position[1] = originY;

				arrows.show();
				arrows.setBlinkPeriod(arrowBlinkDelay);
				layoutArrows();

				screen.resetReel(levelId);

				break;
			}

		}

		return (true);
	}

	public final void onEvent(Sprite3 sprite, int event)
	{

		switch (event)
		{
			case 1:
			{
				// reset the origin, since scrolling throws it out
				board.position[0] = originX;
				board.position[1] = originY;

				setScrollBoundsX(true);
				setScrollBoundsY(true);

				scrollX.setValue(10220222, 0);
				scrollX.setValue(3, 0);

				arrows.show();
				arrows.setBlinkPeriod(arrowBlinkDelay);
				layoutArrows();

				mode = 2;
				break;
			}
			case 12051:
			{
				unfocus();
				return;
			}
		}
	}

	public final boolean onPointerEvent(Sprite3 sprite, int action, int x, int y)
	{
		// Only action 408033 is handled; other pointer actions return false.
		if (action != 408033)
		{
			return (false);
		}

		if (sprite == board)
		{
			// Tapping the board acts like the fire key.
			onKeyDown(Canvas.FIRE);
			return (true);
		}

		switch (sprite.timers[2])
		{
			// Tags set in buildWalls.
			case 12032:
			{

				onKeyDown(Canvas.LEFT);
				break;
			}
			case 12033:
			{

				onKeyDown(Canvas.RIGHT);
				break;
			}
			case 12034:
			{

				onKeyDown(Canvas.UP);
				break;
			}
			case 12035:
			{
				onKeyDown(Canvas.DOWN);
				break;
			}
			default:
			{
				// Untagged sprites return false so the event is not consumed.
				return (false);
			}
		}

		return (true);
	}

	public final void remove()
	{
		if (walls != null)
			walls.remove();

		board.remove();

		arrows.remove();
	}

	public final void setOriginY(int y)
	{

		// Moves the board and side arrows, then rebuilds the walls, which are placed from the
		// board's bounds.
		originY = y;
		board.position[1] = originY;

		leftArrow.position[1] = originY;

		rightArrow.position[1] = originY;

		buildWalls();
	}
}
