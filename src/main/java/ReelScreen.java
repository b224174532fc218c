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

	// the style of overlaid table reels for all instances
	public static byte reelStyle = 6;

	private ScreenHost screen;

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
	private Sprite3 leftArrow;
	private Sprite3 rightArrow;
	private Sprite3 upArrow;
	private Sprite3 downArrow;

	private Tween highlight;

	private Tween marker;

	// 1 = scrolling, 2 = ready, 3 = focused
	private int mode;
	private int scrollStep;

	/** The graphic level for the current index */
	private int levelId = 12046;
	private UiContainer reels;
	private UiContainer walls;

	{
		// determines the scrolling speed and its step
		baseSpeed = Canvas2.toFixed(Canvas2.sizeMode);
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
		column = cellCol;
		this.row = cellRow;
		this.screen = parent;
		this.width = parent.getViewBounds()[2];
		this.height = parent.getViewBounds()[3];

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

		highlight = new BoundedSprite(board, 15);
		highlight.setValue(4, 7);
		highlight.setValue(10220222, 0);
		highlight.setValue(3, 0);

		board.setClipX(highlight);

		marker = new BoundedSprite(board, 16);
		marker.setValue(4, 7);
		marker.setValue(10220222, 0);
		marker.setValue(3, 0);
		board.setClipY(marker);

		positionHighlight(true);
		positionMarker(true);

		reels = new UiContainer();

		if (columns > 1)
		{
			upArrow = new Sprite3(((Config) Canvas2.config).arrowSprites[1]);
			upArrow.position[1] = y;

			reels.addChild(upArrow);

			downArrow = new Sprite3(((Config) Canvas2.config).arrowSprites[3]);
			downArrow.position[1] = y;

			reels.addChild(downArrow);
		}

		if (rows > 1)
		{
			leftArrow = new Sprite3(((Config) Canvas2.config).arrowSprites[0]);
			leftArrow.position[0] = x;

			reels.addChild(leftArrow);

			rightArrow = new Sprite3(((Config) Canvas2.config).arrowSprites[2]);
			rightArrow.position[0] = x;

			reels.addChild(rightArrow);
		}

		layoutArrows();

		screen.addChild(reels);

		reels.setAnimDelay(reelStyle);

		// overlay touch areas along the bounds of the board
		buildWalls();
	}

	/** Constructs 4 touch areas around the board that scroll the reel when hit.*/
	private final void buildWalls()
	{
		if (walls != null)
		{
			walls.remove();
		}

		walls = new UiContainer();

		// left wall
		Sprite3 wall;

		wall = new Sprite3(new Sprite(new Sprite2(0, board.getBounds()[1],
				board.getBounds()[0], board.getBottom() - board.getBounds()[1])));
		wall.listener = this;
		wall.timers[2] = (short) 12032;
		walls.addChild(wall);

		// right wall
		wall = new Sprite3(new Sprite(new Sprite2(board.getRight(),
				board.getBounds()[1], Canvas2.width
						- board.getRight(), board.getBottom() - board.getBounds()[1])));
		wall.listener = this;
		wall.timers[2] = (short) 12033;
		walls.addChild(wall);

		// top wall
		wall = new Sprite3(new Sprite(new Sprite2(board.getBounds()[0], 0,
				board.getRight() - board.getBounds()[0], board.getBounds()[1])));
		wall.listener = this;
		wall.timers[2] = (short) 12034;
		walls.addChild(wall);

		// bottom wall
		wall = new Sprite3(new Sprite(new Sprite2(board.getBounds()[0],
				board.getBottom(), board.getRight()
						- board.getBounds()[0], Canvas2.height - board.getBottom())));
		wall.listener = this;
		wall.timers[2] = (short) 12035;
		walls.addChild(wall);

		screen.addChild(walls);
		walls.stopAnim();

	}

	/** Get the sprite that on-screen representas this reel-container */
	public final UiContainer getBoard()
	{
		return (board);
	}

	private void layoutArrows()
	{
		if (columns > 1)
		{
			upArrow.setRight(board.getBounds()[0] - spacingX);
			downArrow.setX(board.getRight() + spacingX);
		}

		if (rows > 1)
		{
			leftArrow.setBottom(board.getBounds()[1] - spacingY);
			rightArrow.setY(board.getBottom() + spacingY);
		}
	}

	/** Starts scrolling or focuses the reel for the pressed key */
	public final void onIndexChanged(int key)
	{
		int type = Canvas2.config.getGameAction(key);

		switch (mode)
		{
			case 2:
			{
				int speed = spinThreshold;
				scrollStep = spinStep;

				switch (type)
				{
					case 1:
					case 50:
					{
						// scroll the other way
						if (rows > 1)
						{
							speed = -spinThreshold;
							scrollStep = -spinStep;
						}
					}
					case 6:
					case 56:
					{
						if (rows > 1)
						{
							positionMarker(true);
							marker.setValue(10220220, speed);

							mode = 1;
						}
						break;
					}
					case 2:
					case 52:
					{
						// scroll the other way
						if (columns > 1)
						{
							speed = -spinThreshold;
							scrollStep = -spinStep;
						}
					}
					case 5:
					case 54:
					{
						if (columns > 1)
						{
							positionHighlight(true);
							highlight.setValue(10220220, speed);

							mode = 1;
						}
						break;
					}
					case 8:
					case 53:
					{
						if (screen.canSpin(levelId, board))
						{
							mode = 3;
							break;
						}

						highlight.setValue(3, Canvas2.sizeMode / 3);
						highlight.setValue(1, board.position[0] - Canvas2.sizeMode / 6);
						highlight.setValue(0, board.position[0] + Canvas2.sizeMode / 6);

						highlight.setValue(10220222, 127);

						board.setTimerAndTag(24, (byte) 1);

						mode = 3;

						break;
					}
					default:
					{
						break;
					}
				}

				switch (mode)
				{
					case 1:
					case 3:
					{
						reels.stopAnim();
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

			reels.stopAnim();
		}
	}

	public final void deactivate2()
	{
		if (mode == 3)
		{
			mode = 2;

			reels.setAnimDelay(reelStyle);
			board.listener = this;

		}
	}

	private void positionMarker(boolean force)
	{
		if (force || marker.getValue(1) != originY)
			marker.setValue(1, 0 + cursor.getBounds()[1]);

		if (force || marker.getValue(0) != originY)
			marker.setValue(0, height + cursor.getBottom());
	}

	private void positionHighlight(boolean force)
	{
		if (force || highlight.getValue(1) != originX)
			highlight.setValue(1, 0
					- (cursor.getBounds()[0] + cursor.getBounds()[2]));
		if (force || highlight.getValue(0) != originX)
			highlight.setValue(0, width - cursor.getBounds()[0]);
	}

	public final void initialize(Sprite3 sprite)
	{
	}

	public final void bindFrame(Sprite3 s1, Sprite s2)
	{
	}

	/** if we are the marker or highlight, when those return true, we rotate our reel */
	public final boolean isReady(Sprite3 sprite)
	{
		if (sprite != board)
		{
			return (true);
		}

		if (mode == 1)
		{
			int highlightLine = highlight.getValue(10220220);
			int markerLine = marker.getValue(10220220);

			if (highlightLine != 0)
			{
				if (highlightLine + scrollStep >= spinThreshold
						|| (highlightLine + scrollStep) <= -spinThreshold)
				{
					highlight.setValue(10220220, highlightLine + scrollStep);
				}
			}
			else if (markerLine != 0)
			{
				if (markerLine + scrollStep >= spinThreshold
						|| (markerLine + scrollStep) <= -spinThreshold)
				{
					marker.setValue(10220220, markerLine + scrollStep);
				}
			}
		}

		return (true);
	}

	public final boolean contains(Sprite3 sprite, int top, int delta)
	{
		switch (delta)
		{
			case 7:
			{
				scrollStep = -scrollStep;

				switch (top)
				{
					case 15:
					{

						if (highlight.getValue(3) < 0)
						{
							highlight.setValue(1, originX);
							column++;
							if (column == columns)
								column = 0;
						}
						else
						{
							highlight.setValue(0, originX);
							column--;
							if (column < 0)
								column = columns - 1;
						}

						// always reset speed
						highlight.setValue(4, 9);
						break;
					}
					case 16:
					{
						if (marker.getValue(3) < 0)
						{
							marker.setValue(1, originY);
							row++;
							if (row == rows)
								row = 0;

						}
						else
						{
							marker.setValue(0, originY);
							row--;
							if (row < 0)
								row = rows - 1;
						}

						// always reset speed
						marker.setValue(4, 9);
						break;
					}
				}

				board.stopAnim();

				Canvas2.config.onReelStep();

				board.startAnim();

				// replace the cursor with the sprite of the new cell
				cursor.remove();

				cursor = screen.createSprite(levelId, column, row);

				positionHighlight(false);
				positionMarker(false);

				board.clear();
				board.addChild(cursor);
				board.relayout();

				break;
			}
			case 9:
			{
				mode = 2;

				highlight.setValue(3, 0);
				highlight.setValue(4, 7);
				marker.setValue(3, 0);
				marker.setValue(4, 7);

				positionHighlight(true);
				positionMarker(true);

				board.position[0] = originX;
				board.position[1] = originY;

				reels.startAnim();
				reels.setAnimDelay(reelStyle);
				layoutArrows();

				screen.resetReel(levelId);

				break;
			}

		}

		return (true);
	}

	public final void setValue(Sprite3 sprite, int event)
	{

		switch (event)
		{
			case 1:
			{
				// reset the origin, since scrolling throws it out
				board.position[0] = originX;
				board.position[1] = originY;

				positionHighlight(true);
				positionMarker(true);

				highlight.setValue(10220222, 0);
				highlight.setValue(3, 0);

				reels.startAnim();
				reels.setAnimDelay(reelStyle);
				layoutArrows();

				mode = 2;
				break;
			}
			case 12051:
			{
				deactivate2();
				return;
			}
		}
	}

	public final boolean hitTest(Sprite3 sprite, int action, int x, int y)
	{
		if (action != 408033)
		{
			return (false);
		}

		if (sprite == board)
		{
			onIndexChanged(8);
			return (true);
		}

		switch (sprite.timers[2])
		{
			case 12032:
			{

				onIndexChanged(2);
				break;
			}
			case 12033:
			{

				onIndexChanged(5);
				break;
			}
			case 12034:
			{

				onIndexChanged(1);
				break;
			}
			case 12035:
			{
				onIndexChanged(6);
				break;
			}
			default:
			{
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

		reels.remove();
	}

	public final void setOriginY(int y)
	{

		originY = y;
		board.position[1] = originY;

		upArrow.position[1] = originY;

		downArrow.position[1] = originY;

		buildWalls();
	}
}
