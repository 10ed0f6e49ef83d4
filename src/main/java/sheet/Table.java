/*
 * Holds a spreadsheet grid of cells indexed by column then row, with a width per column, a height
 * per row, a cursor and a visible window onto the grid. moveCursor scrolls that window using the
 * last visible column and row, which only paint computes, so paint has to run between moves for
 * scrolling to follow the cursor. calculate recomputes cells in repeated passes until every cell
 * succeeds or a pass makes no progress. save and load keep the table in an RMS record store: a
 * header record with version, sizes, widths and heights, then one record per serialized cell. The
 * changed flag is set through notifyChanged and cleared by a successful save or load.
 */
package sheet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class Table implements CellContainer
{
 	// directions
	public final static int UP = 1;
	public final static int DOWN=2;
	public final static int LEFT=3;
	public final static int RIGHT=4;
	
	// DB constants
	public final static int DB_VERSION_1 = 1;
	public final static int DB_LAST_VERSION = DB_VERSION_1;
	
	// view modes
	public final static int MD_NORMAL = 0;
	public final static int MD_CELLSIZE = 1;

	private String name;
	/**
	 * Indexed [column][row]; null means the cell is empty.
	 */
	private Cell [][] cells;			// 2D array of cells

	private short[] rows;				// row heights
	private short [] cols;				// column widths

	private boolean dataChanged;		// changes data in table
	private short szX;					// size of table Horizontaly
	private short szY;					// size of table Vertically
	private byte cursorX;				// horizontal cursor
	private byte cursorY;				// vertical cursor

	/**
	 * tblLeft and tblTop are the first shown column and row, moved by moveCursor; tblRight and
	 * tblBottom are the last shown, written by paint.
	 */
	private short tblLeft;
	private short tblTop;
	private short tblRight;
	private short tblBottom;

	public Table(short nofHor, short nofVer, short defWidth, short defHeight)
	{
		cells = new Cell[nofHor][nofVer];
		rows = new short [nofVer];
		cols = new short [nofHor];
		szX = nofHor;
		szY = nofVer;
		int i;
		for(i=0; i<nofHor; i++)
		{
			cols[i]=defWidth;
		}
		for(i=0; i<nofVer; i++)
		{
			rows[i]=defHeight;
		}
		name = "noname";
	}

	/**
	 * At an edge the cursor stays put and a signal is raised. Going down scrolls once the cursor
	 * reaches tblBottom: with tblTop 0 and tblBottom 5, moving from row 4 to 5 gives 5>=5, so
	 * tblTop becomes 1, since the last drawn row may run past the screen edge.
	 */
	public void moveCursor(int dir)		// move cursor UP,LEFT,...
	{
		switch(dir)
		{
		case UP:
			if(cursorY>0)
			{
				cursorY--;
				if(cursorY<tblTop)
					tblTop--;
			}
			else
				Sheet.ported.CannotMoveSignal();
			break;

		case DOWN:
			if(cursorY<szY-1)
			{
				cursorY++;
				if(cursorY>=tblBottom)
					tblTop++;
			}
			else
				Sheet.ported.CannotMoveSignal();
			break;

		case LEFT:
			if(cursorX>0)
			{
				cursorX--;
				if(cursorX<tblLeft)
					tblLeft--;
			}
			else
				Sheet.ported.CannotMoveSignal();
			break;

		case RIGHT:
			if(cursorX<szX-1)
			{
				cursorX++;
				if(cursorX>=tblRight)
					tblLeft++;
			}
			else
				Sheet.ported.CannotMoveSignal();
			break;
		}
	}
	
	public short getColumnWidth(int col)
	{
		return cols[col];
	}

	public short getRowHeight(int row)
	{
		return rows[row];
	}

	/**
	 * Cells in the row are re-rendered so they lay out at the new height; this also marks the
	 * table changed, which is why load resets the flag afterwards.
	 */
	public void setRowHeight(int row, short height)
	{
		rows[row] = height;					// set row height
		for(int col=0; col<szX; col++)			// and render cells in this row
		{
			final Cell c = cells[col][row];
			if(c != null) c.render();
		}
		notifyChanged();
	}

	public void setColumnWidth(int col, short width)
	{
		cols[col] = width;					// set column width
		for(int r=0; r<szY; r++)			// and render cells in this column
		{
			final Cell c = cells[col][r];
			if(c != null) c.render();
		}
		notifyChanged();
	}

	public void paint(Graphics g, int width, int height, int mode)
	{
		// hdrW fits a two-digit row number plus two pixels; each column or row then takes its size
		// plus one pixel of border.
		final Font hdrFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		final int hdrH = hdrFont.getHeight()+1;
		final int hdrW = hdrFont.stringWidth("10")+2;
		g.setColor(0);
		g.setFont(hdrFont);

		int maxX = 0;
		int maxY = 0;


		//
		// draw columns
		//
		{
			int i;
			maxX = hdrW;
			// Columns are drawn while maxX is below width, so the last one may be cut off. With
			// width 100, hdrW 14 and 40-pixel columns, maxX goes 14, 55, 96, 137 and tblRight
			// becomes tblLeft+2.
			for(i=tblLeft; maxX<width && i<szX; i++)
			{
				final int w = getColumnWidth(i);
				// Headers are single letters counted up from 'A'.
				final char letter = (char)('A'+i);
				g.drawString(String.valueOf(letter), maxX+1+w/2, 1, Graphics.TOP|Graphics.HCENTER);
				maxX += w+1;
			}
			tblRight = (short) (i-1);
			g.drawLine(0,hdrH,maxX,hdrH);
		}

		//
		// draw rows and borders between cells
		//
		{
			int i,col;
			maxY = hdrH;
			for(i=tblTop; maxY<height && i<szY; i++)
			{
				final int h = getRowHeight(i);
				int x = hdrW;
				final boolean isCurRow = (i == cursorY);
				g.drawString(String.valueOf(i+1), hdrW-1, maxY+h-hdrH+2, Graphics.TOP|Graphics.RIGHT);


				// draw cursor and cells
				for(col=tblLeft; col<=tblRight; col++)
				{
					final Cell c = cells[col][i];
					final int w = getColumnWidth(col);

					// draw cells
					int cursorColor = 0;
					if(c != null)
						cursorColor = c.paint(g, x+1,maxY+1);

					// draw cursor
					if(col==cursorX && isCurRow)
					{
						g.setColor(cursorColor);
						g.drawRect(x+1,maxY+1,w-1,h-1);
						g.setColor(0);
					}

					// if this cell contains error, draw cross.
					if(c != null && !c.isCalculated())
					{
						final int xe = x+w;
						final int ye = maxY+h;
						g.drawLine(x+1,maxY+1,xe,ye);
						g.drawLine(x+1,ye,xe,maxY+1);
					}

					x += w+1;
				}
				maxY += h+1;
				// In MD_CELLSIZE the current row's bottom border and the current column's right
				// border are dotted to show which size is being edited.
				if(mode == MD_CELLSIZE && isCurRow)
				{
					g.setStrokeStyle(Graphics.DOTTED);
					g.drawLine(0,maxY,maxX,maxY);
					g.setStrokeStyle(Graphics.SOLID);
				}
				else
					g.drawLine(0,maxY,maxX,maxY);
			}
			tblBottom = (short) (i-1);
			g.drawLine(hdrW,0,hdrW,maxY);

			// draw vertical borders
			int cx = hdrW;
			for(col=tblLeft; col<=tblRight; col++)
			{
				final int w = getColumnWidth(col);
				cx += w+1;
				if(mode == MD_CELLSIZE && col == cursorX)
				{
					g.setStrokeStyle(Graphics.DOTTED);
					g.drawLine(cx,0,cx,maxY);
					g.setStrokeStyle(Graphics.SOLID);
				}
				else
				{
					g.drawLine(cx,0,cx,maxY);
				}
			}
		}


		// draw cross in the upper-left corner when table is changed
		if(dataChanged)
		{
			final int crossX = hdrW/2;
			final int crossY = hdrH/2;
			g.drawLine(crossX-1, crossY-1, crossX+1, crossY+1);
			g.drawLine(crossX+1, crossY-1, crossX-1, crossY+1);
		}
	}

	/**
	 * Reads the column from upper case first and falls back to lower case when that index is out
	 * of range: for "b3", 'b'-'A' is 33, which is at least szX when szX is 33 or less, so 'b'-'a'
	 * gives column 1 and "3" gives row 2. Any failure, such as an empty name, a bad number or an
	 * index outside the grid, becomes IllegalArgumentException; an empty cell inside the grid
	 * returns null.
	 */
	public Cell getByName(String name) throws IllegalArgumentException			// get cell by it's name
	{
		try
		{
			int cx = name.charAt(0)-'A';
			if(cx >= szX)
				cx = name.charAt(0)-'a';
			final int cy = Integer.parseInt(name.substring(1,name.length()))-1;
			return cells[cx][cy];
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException("Wrong cell name '"+name+"'");
		}
	}

	public void notifyChanged()
	{
		dataChanged = true;
	}

	public boolean isChanged()
	{
		return dataChanged;
	}

	public void calculate()
	{
		// Starting at 0 and -1 makes the loop run its first pass.
		int lastUncalculated = 0;
		int uncalculated = -1;
		int x,y;
		// set all cells 'not calculated'
		for(x=0; x<szX; x++)
		{
			for(y=0; y<szY; y++)
			{
				if(cells[x][y] != null)
					cells[x][y].notCalculated();
			}
		}
		// calculate all cells
		while(uncalculated!=0 && lastUncalculated!=uncalculated)	// repeat until all cells are calculated and no changes
		{
			lastUncalculated=uncalculated;
			uncalculated=0;
			for(x=0; x<szX; x++)
			{
				for(y=0; y<szY; y++)
				{
					final Cell cell = cells[x][y];
					if(cell!=null && !cell.isCalculated())
					{
						if(!cell.calculate())
						{
							uncalculated++;		// not calculated cells count
						}
					}
				}
			}
		}
	}

	/**
	 * A new cell is given this table and the cursor position and stored in the grid.
	 */
	public Cell getCurrentCell(boolean fCreate)		// returns cell under the cursor, creates it if necessary
	{
		Cell curCell = cells[cursorX][cursorY];
		if(curCell == null
		&& fCreate)
		{
			curCell = new Cell(this,cursorX,cursorY);
			cells[cursorX][cursorY] = curCell;
		}
		return curCell;
	}

	public void clearCurrentCell()					// clear cell under the cursor
	{
		// The flag is set only when a cell was really removed.
		if(cells[cursorX][cursorY] != null)
		{
			cells[cursorX][cursorY] = null;
			notifyChanged();
		}
	}

	public int getCurrentColumn()
	{
		return cursorX;
	}

	public int getCurrentRow()
	{
		return cursorY;
	}

	public String getName()
	{
		return name;
	}

	public void save(String fname) throws IllegalArgumentException
	{
		name = fname;
		try
		{
			// Deleting first gives a fresh store, so the header lands at record 1, where load
			// looks for it.
			RecordStore.deleteRecordStore(fname);
		}
		catch(Exception e)
		{
			// ignore errors. this means that there was no such store before
		}
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(fname, true);
			byte [] header = new byte [(szX+1)*2+(szY+1)*2+3];
			header[0]=DB_LAST_VERSION;
			// Sizes are stored as single bytes.
			header[1] = (byte) szX;
			header[2] = (byte) szY;
			int ir, ic;
			int iwr=3;
			for(ic=0; ic<szX; ic++)
			{
				short w = getColumnWidth(ic);
				// Stored low byte first: a width of 300 becomes 44 then 1.
				header[iwr ]=(byte)w;
				header[iwr+1]=(byte)(w>>>8);
				iwr+=2;
			}
			for(ir=0; ir<szY; ir++)
			{
				short h = getRowHeight(ir);
				header[iwr ]=(byte)h;
				header[iwr+1]=(byte)(h>>>8);
				iwr+=2;
			}
			rs.addRecord(header,0,header.length);
			for(int x=0; x<szX; x++)
			{
				for(int y=0; y<szY; y++)
				{
					final Cell cell = cells[x][y];
					if(cell != null)
					{
						byte [] data = cell.serialize(DB_LAST_VERSION);
						// A cell whose serialize returns null is not stored.
						if(data != null)
						{
							rs.addRecord(data,0,data.length);
						}
					}
				}
			}
			rs.closeRecordStore();
			// Cleared only after every record is written and the store closed.
			dataChanged = false;
		}
		catch(Exception e)
		{
			// The store is closed on failure too, so it can be saved again or deleted.
			try { if(rs != null) rs.closeRecordStore(); } catch(Exception ce) { }
			throw new IllegalArgumentException("'"+fname+"' can't be saved");
		}
	}

	/**
	 * Any failure, including a version other than DB_VERSION_1, is reported as the same
	 * IllegalArgumentException.
	 */
	public static Table load(String fname) throws IllegalArgumentException
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(fname, false);
			final int nofrecs = rs.getNumRecords();
			byte [] header = rs.getRecord(1);
			int version = header[0];

			// silently check version
			if(version != DB_VERSION_1) throw new IllegalArgumentException();

			short szx = header[1];
			short szy = header[2];
			int ic, ir;
			int ird=3;
			Table table = new Table(szx,szy,(short)0,(short)0);
			table.name = fname;
			for(ic=0; ic<szx; ic++)
			{
				// Low byte masked to stay unsigned, high byte shifted: 44 and 1 give 44+256=300.
				short w = (short) ((header[ird]&0xFF)+(header[ird+1]<<8));
				ird+=2;
				table.setColumnWidth(ic,w);
			}
			for(ir=0; ir<szy; ir++)
			{
				short h = (short) ((header[ird]&0xFF)+(header[ird+1]<<8));
				ird+=2;
				table.setRowHeight(ir,h);
			}
			// Cell records follow the header as ids 2 to nofrecs; each is placed at the column and
			// row it carries.
			for(int i=2; i<=nofrecs; i++)
			{
				byte [] data = rs.getRecord(i);
				final Cell cell = Cell.deserialize(data,table,version);
				if(cell != null)
				{
					table.cells[cell.getColumn()][cell.getRow()] = cell;
				}
			}
			rs.closeRecordStore();
			// Reset because the setColumnWidth and setRowHeight calls above marked the new table
			// changed.
			table.dataChanged = false;
			return table;
		}
		catch(Exception e)
		{
			// The store is closed on failure too, so it can be saved again or deleted.
			try { if(rs != null) rs.closeRecordStore(); } catch(Exception ce) { }
			throw new IllegalArgumentException("'"+fname+"' can't be read");			
		}
	}

}
