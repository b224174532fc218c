import java.util.Enumeration;
import java.util.Vector;

public final class SelectionGrid extends UiContainer
{

	private Vector grid = new Vector();

	private int cellIndex = 0;
	private int rowIndex = 0;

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
		Vector vec = getRow(this.grid.size() - 1);

		if (vec.size() == 0 && grid.size() == 1)
		{
			sel.freeze();
		}

		vec.addElement(sel);
	}

	private SelectionPanel getCurrentCell(int idx)
	{
		Vector vec = currentRow();

		if (idx >= vec.size())
		{
			return (null);
		}

		return ((SelectionPanel) vec.elementAt(idx));
	}

	private SelectionPanel getCell(int index, int row)
	{
		if (row >= grid.size())
		{
			return (null);
		}

		Vector vec = getRow(row);

		if (index >= vec.size())
		{
			return (null);
		}

		return ((SelectionPanel) vec.elementAt(index));
	}

	public final void select(SelectionPanel sel)
	{
		SelectionPanel curSel = getCurrentCell(cellIndex);
		curSel.thaw();

		for (int i = 0; i < grid.size(); i++)
		{
			Vector vec = getRow(i);

			for (int j = 0; j < vec.size(); j++)
			{
				SelectionPanel cell = getCell(j, i);

				if (cell == sel)
				{
					sel.freeze();

					this.cellIndex = j;
					this.rowIndex = i;
					return;
				}
			}
		}
	}

	public final void onIndexChanged(int key)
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

		if (sel != null && !(sel.onKeyPressed(key)))
		{
			if (selRow.size() <= 1 && grid.size() <= 1)
			{
				return;
			}

			switch (Canvas2.config.getGameAction(key))
			{
				case 1:
				{
					if (grid.size() != 1)
					{
						sel.thaw();
						moveLeft(this.rowIndex);
						return;
					}

					break;
				}
				case 2:
				{
					break;
				}
				case 6:
				{
					if (grid.size() != 1)
					{
						sel.thaw();
						moveRight(this.rowIndex);
						return;
					}
				}
				case 5:
				{
					if (selRow.size() == 1)
					{
						sel.thaw();
						moveRight(this.rowIndex);
						return;
					}

					sel.thaw();
					moveDown(this.cellIndex);
					return;
				}
				default:
				{
					return;
				}
			}

			if (selRow.size() == 1)
			{
				sel.thaw();
				moveLeft(this.rowIndex);
				return;
			}

			sel.thaw();
			moveUp(this.cellIndex);
		}
	}

	public final void onStateChanged(int key)
	{
		SelectionPanel sel = this.getCurrentCell(this.cellIndex);

		if (sel != null)
		{
			sel.onKeyReleased(key);
		}
	}

	private void moveUp(int cell)
	{
		Vector vec = currentRow();
		cell--;

		if (cell < 0)
		{
			cell = vec.size() - 1;
		}

		SelectionPanel sel = getCurrentCell(cell);

		if (sel.isActive())
		{
			sel.freeze();
			sel = getCurrentCell(cell);
			cellIndex = cell;
			return;
		}

		if (cell != cellIndex)
		{
			moveUp(cell);
			return;
		}

		cell = cellIndex;
		sel = getCurrentCell(cell);
		sel.freeze();
		sel = getCurrentCell(cell);
		cellIndex = cell;
	}

	private void moveDown(int cell)
	{
		Vector vec = currentRow();
		cell++;

		if (cell >= vec.size())
		{
			cell = 0;
		}

		SelectionPanel sel = getCurrentCell(cell);

		if (sel.isActive())
		{
			sel.freeze();
			sel = getCurrentCell(cell);
			cellIndex = cell;
			return;
		}

		if (cell != cellIndex)
		{
			moveDown(cell);
			return;
		}

		cell = cellIndex;
		sel = getCurrentCell(cell);
		sel.freeze();
		sel = getCurrentCell(cell);
		cellIndex = cell;
	}

	private void moveLeft(int row)
	{
		row--;

		if (row < 0)
		{
			row = grid.size() - 1;
		}

		Vector vec = getRow(row);

		if (cellIndex >= vec.size())
		{
			cellIndex = vec.size() - 1;
		}

		SelectionPanel sel = getCell(cellIndex, row);

		if (!sel.isActive() && isActive(row))
		{
			int k;

			k = Integer.MAX_VALUE;

			// / make sure the column of the next row is active
			Enumeration e = getRow(row).elements();

			for (int i = 0; e.hasMoreElements(); i++)
			{
				SelectionPanel selPanel = (SelectionPanel) e.nextElement();

				if (selPanel.isActive())
				{
					if (java.lang.Math.abs(cellIndex - i) < java.lang.Math.abs(cellIndex - k))
					{
						k = i;
					}
				}
			}

			cellIndex = k;
		}
		else if (!(sel.isActive()))
		{
			if (row != rowIndex)
			{
				moveLeft(row);
				return;
			}

			row = rowIndex;
		}

		sel = getCell(cellIndex, row);
		sel.freeze();
		sel = getCell(cellIndex, row);
		rowIndex = row;
	}

	private void moveRight(int row)
	{
		row++;

		if (row >= grid.size())
		{
			row = 0;
		}

		Vector vec = getRow(row);

		if (cellIndex >= vec.size())
		{
			cellIndex = vec.size() - 1;
		}

		SelectionPanel sel = getCell(cellIndex, row);

		if (!sel.isActive() && isActive(row))
		{
			int colIndex;

			colIndex = Integer.MAX_VALUE;

			// / make sure the column of the next row is active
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
				moveRight(row);
				return;
			}

			row = rowIndex;
		}

		sel = getCell(cellIndex, row);
		sel.freeze();
		sel = getCell(cellIndex, row);
		rowIndex = row;
	}

	// / checks to see if there's anything active in a Vector
	private final boolean isActive(int csel)
	{
		SelectionPanel cell;
		Vector row = getRow(csel);
		Enumeration cells = row.elements();

		while (cells.hasMoreElements())
		{
			if ((cell = (SelectionPanel) cells.nextElement()).isActive())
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
		y -= position[1];

		// next we do a hit test on the SelectionPanels

		// now iterate through hit items
		Enumeration rows = grid.elements();

		while (rows.hasMoreElements())
		{
			Vector vec = (Vector) rows.nextElement();
			Enumeration cells = vec.elements();

			while (cells.hasMoreElements())
			{
				SelectionPanel sel = (SelectionPanel) cells.nextElement();

				if (sel.isActive() && Canvas2.contains(x, y, ((Sprite3) sel).getDefaultBounds()))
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
