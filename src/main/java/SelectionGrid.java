/*
 * Keeps selection panels in a grid, stored as a Vector of row Vectors, and tracks one focused cell
 * through cellIndex and rowIndex. A key press goes first to the focused panel. Only when the panel
 * does not use the key do arrow actions move focus, wrapping around rows and columns and skipping
 * panels that report themselves inactive. Pointer events are made relative to the container,
 * hit-tested against active panels, and the hit panel is selected. addCell always appends to the
 * last row, so addRow must come before the cells of each new row.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class SelectionGrid extends UiContainer
{

	/**
	 * The constructor adds one empty row, so the grid always has a last row for addCell.
	 */
	private Vector grid = new Vector();

	/**
	 * Column within the current row and row within grid of the focused panel; a row change keeps
	 * the column, clamped to the new row's length.
	 */
	private int cellIndex = 0;
	private int rowIndex = 0;

	/**
	 * Both this flag and buttonState must be true for onKeyDown to do anything.
	 */
	private boolean enabled = true;

	private boolean buttonState = true;

	public SelectionGrid()
	{
		this.grid.addElement(new Vector());
	}

	private Vector currentRow()
	{
		return ((Vector) this.grid.elementAt(rowIndex));
	}

	private Vector getRow(int idx)
	{
		if (idx >= this.grid.size())
		{
			return (null);
		}

		return ((Vector) this.grid.elementAt(idx));
	}

	public final void addRow()
	{
		this.grid.addElement(new Vector());
	}

	public final void addCell(SelectionPanel sel)
	{
		Vector lastRow = getRow(this.grid.size() - 1);

		// Only the first cell of a fresh grid gets focus; cells added later, even after addRow,
		// start unfocused.
		if (lastRow.size() == 0 && grid.size() == 1)
		{
			sel.focus();
		}

		lastRow.addElement(sel);
	}

	private SelectionPanel getCurrentCell(int idx)
	{
		Vector row = currentRow();

		if (idx >= row.size())
		{
			return (null);
		}

		return ((SelectionPanel) row.elementAt(idx));
	}

	private SelectionPanel getCell(int index, int row)
	{
		if (row >= grid.size())
		{
			return (null);
		}

		Vector cells = getRow(row);

		if (index >= cells.size())
		{
			return (null);
		}

		return ((SelectionPanel) cells.elementAt(index));
	}

	public final void select(SelectionPanel sel)
	{
		getCurrentCell(cellIndex).unfocus();

		for (int i = 0; i < grid.size(); i++)
		{
			Vector row = getRow(i);

			for (int j = 0; j < row.size(); j++)
			{
				SelectionPanel cell = getCell(j, i);

				if (cell == sel)
				{
					sel.focus();

					this.cellIndex = j;
					this.rowIndex = i;
					return;
				}
			}
		}
	}

	public final void onKeyDown(int key)
	{
		if (!(this.enabled))
		{
			return;
		}

		if (!(this.buttonState))
		{
			return;
		}

		Vector selRow = currentRow();
		SelectionPanel sel = getCurrentCell(cellIndex);

		// A true result from onKeyPressed means the panel used the key itself, so focus stays
		// where it is.
		if (sel != null && !(sel.onKeyPressed(key)))
		{
			// With one cell in a single row there is nowhere to move.
			if (selRow.size() <= 1 && grid.size() <= 1)
			{
				return;
			}

			switch (Canvas2.config.getGameAction(key))
			{
				case Canvas.UP:
				{
					if (grid.size() != 1)
					{
						sel.unfocus();
						selectPreviousRow(this.rowIndex);
						return;
					}

					break;
				}
				// LEFT, and UP in a one-row grid, break out to the previous-cell step after the
				// switch.
				case Canvas.LEFT:
				{
					break;
				}
				// In a one-row grid DOWN falls through and acts like RIGHT.
				case Canvas.DOWN:
				{
					if (grid.size() != 1)
					{
						sel.unfocus();
						selectNextRow(this.rowIndex);
						return;
					}
				}
				case Canvas.RIGHT:
				{
					if (selRow.size() == 1)
					{
						sel.unfocus();
						selectNextRow(this.rowIndex);
						return;
					}

					sel.unfocus();
					selectNextCell(this.cellIndex);
					return;
				}
				default:
				{
					return;
				}
			}

			// When the row holds one cell, a sideways move goes to the previous row instead.
			if (selRow.size() == 1)
			{
				sel.unfocus();
				selectPreviousRow(this.rowIndex);
				return;
			}

			sel.unfocus();
			selectPreviousCell(this.cellIndex);
		}
	}

	public final void onKeyUp(int key)
	{
		SelectionPanel sel = this.getCurrentCell(this.cellIndex);

		if (sel != null)
		{
			sel.onKeyReleased(key);
		}
	}

	/**
	 * Steps left with wraparound and recurses past inactive panels. For example, with three cells,
	 * focus at 0, and only cell 1 active, it tries 2, then 1, and focuses 1. If it comes back to
	 * cellIndex, the original cell is refocused.
	 */
	private void selectPreviousCell(int cell)
	{
		Vector row = currentRow();
		cell--;

		if (cell < 0)
		{
			cell = row.size() - 1;
		}

		SelectionPanel sel = getCurrentCell(cell);

		if (sel.isActive())
		{
			sel.focus();
			cellIndex = cell;
			return;
		}

		if (cell != cellIndex)
		{
			selectPreviousCell(cell);
			return;
		}

		cell = cellIndex;
		sel = getCurrentCell(cell);
		sel.focus();
		cellIndex = cell;
	}

	private void selectNextCell(int cell)
	{
		Vector row = currentRow();
		cell++;

		if (cell >= row.size())
		{
			cell = 0;
		}

		SelectionPanel sel = getCurrentCell(cell);

		if (sel.isActive())
		{
			sel.focus();
			cellIndex = cell;
			return;
		}

		if (cell != cellIndex)
		{
			selectNextCell(cell);
			return;
		}

		cell = cellIndex;
		sel = getCurrentCell(cell);
		sel.focus();
		cellIndex = cell;
	}

	private void selectPreviousRow(int row)
	{
		row--;

		if (row < 0)
		{
			row = grid.size() - 1;
		}

		Vector cells = getRow(row);

		// Clamps the column to a shorter row: column 3 in a two-cell row becomes 1.
		if (cellIndex >= cells.size())
		{
			cellIndex = cells.size() - 1;
		}

		SelectionPanel sel = getCell(cellIndex, row);

		// Picks the active cell nearest the current column, with ties going to the lower index.
		// From column 2, with cells 0 and 4 active, it picks 0.
		if (!sel.isActive() && isActive(row))
		{
			int colIndex;

			colIndex = Integer.MAX_VALUE;

			// pick the active cell of that row nearest to the current column
			Enumeration rowCells = getRow(row).elements();

			for (int i = 0; rowCells.hasMoreElements(); i++)
			{
				SelectionPanel cell = (SelectionPanel) rowCells.nextElement();

				if (cell.isActive())
				{
					if (java.lang.Math.abs(cellIndex - i) < java.lang.Math.abs(cellIndex - colIndex))
					{
						colIndex = i;
					}
				}
			}

			cellIndex = colIndex;
		}
		else if (!(sel.isActive()))
		{
			if (row != rowIndex)
			{
				selectPreviousRow(row);
				return;
			}

			row = rowIndex;
		}

		sel = getCell(cellIndex, row);
		sel.focus();
		rowIndex = row;
	}

	private void selectNextRow(int row)
	{
		row++;

		if (row >= grid.size())
		{
			row = 0;
		}

		Vector cells = getRow(row);

		if (cellIndex >= cells.size())
		{
			cellIndex = cells.size() - 1;
		}

		SelectionPanel sel = getCell(cellIndex, row);

		// Mirrors selectPreviousRow, moving downward and wrapping to row 0.
		if (!sel.isActive() && isActive(row))
		{
			int colIndex;

			colIndex = Integer.MAX_VALUE;

			// pick the active cell of that row nearest to the current column
			Enumeration rowCells = getRow(row).elements();

			for (int i = 0; rowCells.hasMoreElements(); i++)
			{
				SelectionPanel cell = (SelectionPanel) rowCells.nextElement();

				if (cell.isActive())
				{
					if (java.lang.Math.abs(cellIndex - i) < java.lang.Math.abs(cellIndex - colIndex))
					{
						colIndex = i;
					}
				}
			}

			cellIndex = colIndex;
		}
		else if (!(sel.isActive()))
		{
			if (row != rowIndex)
			{
				selectNextRow(row);
				return;
			}

			row = rowIndex;
		}

		sel = getCell(cellIndex, row);
		sel.focus();
		rowIndex = row;
	}

	// checks to see if there's anything active in a row
	private final boolean isActive(int rowIdx)
	{
		Vector row = getRow(rowIdx);
		Enumeration cells = row.elements();

		while (cells.hasMoreElements())
		{
			if (((SelectionPanel) cells.nextElement()).isActive())
			{
				return (true);
			}
		}

		return (false);
	}

	public final boolean dispatchEvent(int event, int x, int y)
	{
		// first we need to localize the absolute point clicked
		x -= position[0];
		// Panel bounds are compared in the container's own coordinates.
		y -= position[1];

		// next we do a hit test on the SelectionPanels

		// now iterate through hit items
		Enumeration rows = grid.elements();

		while (rows.hasMoreElements())
		{
			Vector row = (Vector) rows.nextElement();
			Enumeration cells = row.elements();

			while (cells.hasMoreElements())
			{
				SelectionPanel sel = (SelectionPanel) cells.nextElement();

				// The first active panel hit, in row order, is selected. For the two handled codes
				// it also gets a press or release of key 8 and the method returns true.
				if (sel.isActive() && Canvas2.contains(x, y, sel.getDefaultBounds()))
				{
					select(sel);

					switch (event)
					{
						case 408031:
						{
							sel.onKeyReleased(8);
							return (true);
						}
						case 408033:
						{
							sel.onKeyPressed(8);
							return (true);
						}
					}
				}
			}
		}

		// nope, no collisions
		return (false);
	}
}
