/*
 * Implements a scrollable grid menu that shows either text labels or icon images on an MIDP
 * Graphics context and is moved by key codes. Each constructor sizes the grid through setup, which
 * derives the total row count. activate stores the instance as the single static active menu; only
 * that menu draws its selection cursor and answers true to isActive. paint draws visibleRows rows
 * starting at firstVisibleRow on every frame. handleKey moves selectedIndex and firstVisibleRow,
 * reports fire presses to GameApp.listener, and resets the label scrolling that paint advances for
 * the selected label.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemGridMenu
{
	String[] labels;
	/**
	 * Title split into screen-wide lines by wrapText; null when no title was given, in which case
	 * paint and centerVertically add no header height.
	 */
	private String[]  wrappedLines = null;
	String[] tooltips;
	
	Image[] icons;
	
	Image[]   overlayIcons;
	
	/**
	 * Shared by all instances, so activating one menu takes the cursor away from whichever menu
	 * was active before.
	 */
	private static ItemGridMenu activeMenu;
	
	int originX;
	int                  originY;
	
	int        visibleRows;
	private int columns;
	
	int cellWidth;
	int    cellHeight;
	
	int   selectedIndex;
	
	/**
	 * Grid row drawn at the top of the window; paint draws visibleRows rows from here, and the up
	 * and down key handling shifts it.
	 */
	private int firstVisibleRow;
	
	/**
	 * Ceiling of itemCount divided by columns, so a partial last row still counts as a row.
	 */
	private int totalRows;
	
	/**
	 * Pixel amount subtracted from every cell's y coordinate in the regular grid layout.
	 */
	private int scrollOffset;
	
	private int   itemCount;
	
	/**
	 * Grows by 70 on each paint and drops back to 0 once past 10000; it drives the cursor colour.
	 */
	private int   animTick;
	
	int              inset;
	private int              cellX;
	private int              cellY;
	
	/**
	 * Horizontal pixel shift of the selected label; textScrollDir is -1 when idle, 0 while moving
	 * left and 1 while moving right.
	 */
	private int         textScroll;
	private byte textScrollDir;
	
	private int       scrollPos;
	
	int badgeMode;
	int          cursorStyle;
	
	/**
	 * When xPositions is non-null, icons use these per-column positions and sizes, indexed by
	 * column, instead of the regular cell grid.
	 */
	int[]  xPositions;
	int[]  yPositions;
	byte textAlign;
	byte[] itemWidths;
	byte[] itemHeights;
	
	int[] itemCounts;
	
	private boolean           enabled = true;
	
	boolean drawFrame    = true;
	private boolean           visible;
	
	boolean wrapAround;
	
	/**
	 * Only matters with wrapAround set: a left or right move past a row edge then returns 3 or 4
	 * to the caller.
	 */
	private boolean		      linkAtEdges;
	
	boolean                 pulseHighlight;
	
	boolean               autoLayout = true;
	
	boolean drawBorder = true;
	
	private boolean		      drawLabels = true;
	private boolean		      drawCounter = true;
	boolean drawArrows = true;
	
	boolean		      scrollLabels = true;
	
	boolean             drawEmptySlots = true;
	
	/**
	 * Width that the selected label must exceed by more than 10 pixels before paint starts
	 * scrolling it.
	 */
	private int               textLimit;
	/**
	 * When true, only counts above 1 are drawn; when false, every count is drawn, including 0 and
	 * 1.
	 */
	private boolean           showCount = false;
	
	/**
	 * Sizes cells to the widest label plus 10, widened to the title width plus 10 if the title is
	 * wider, and cut to screenWidth - 20 if that reaches the screen width. Example: labels 40 and
	 * 60 px wide give 70; a 90 px title raises it to 100. textLimit is set last, so it equals the
	 * final cellWidth.
	 */
	public ItemGridMenu(String title, String[] labels, int x, int y, int rows, int cols, int activateFlag)
	{
		this.selectedIndex = -1;
		this.inset = 2;
		
		this.textScrollDir = -1;
		this.linkAtEdges = true;
		this.labels = labels;
		final int count = (this.labels == null) ? 0 : this.labels.length;
		this.setup(count, x, y, rows, cols);
		int maxLabelWidth = 0;
		if (labels != null)
		{
			for (int index = 0; index < labels.length; ++index)
			{
				if (GameUtil.textWidth(labels[index]) > maxLabelWidth)
				{
					maxLabelWidth = GameUtil.textWidth(labels[index]);
				}
			}
		}
		this.cellWidth = maxLabelWidth + 10;
		if (title != null)
		{
			final int width = GameScreen.font.stringWidth(title);
			this.wrappedLines = GameUtil.wrapText(title, GameScreen.screenWidth - (GameScreen.margin << 1));
			if (this.cellWidth < width)
			{
				this.cellWidth = width + 10;
			}
		}
		if (this.cellWidth >= GameScreen.screenWidth)
		{
			this.cellWidth = GameScreen.screenWidth - 20;
		}
		this.reset();
		if (activateFlag >= 0)
		{
			this.activate();
		}
		this.textLimit = this.cellWidth;
	}
	
	public ItemGridMenu(final Image[] icons, final int x, final int y, final int rows, final int cols)
	{
		// selectedIndex stays -1 in the icon constructors until reset runs, so no cell matches the
		// cursor before then.
		this.selectedIndex = -1;
		this.inset = 2;
		
		this.textScrollDir = -1;
		this.linkAtEdges = true;
		this.icons = icons;
		// Shows a single visible row, whatever rows value is passed.
		this.setup(this.icons.length, x, y, 1, cols);
	}
	
	public ItemGridMenu(final Image[] icons, final int x, final int y, final int rows, final int cols, final boolean counter)
	{
		this.selectedIndex = -1;
		this.inset = 2;
		
		this.textScrollDir = -1;
		this.linkAtEdges = true;
		this.icons = icons;
		this.showCount = counter;
		this.setup(this.icons.length, x, y, rows, cols);
	}
	
	public ItemGridMenu(final Image[] icons, final int x, final int y, final int rows, final int cols, final boolean counter, final boolean autoLayout, final boolean drawBorder)
	{
		this.selectedIndex = -1;
		this.inset = 2;
		
		this.textScrollDir = -1;
		this.linkAtEdges = true;
		this.icons = icons;
		// Ignores the position, size and flag arguments: it uses origin 48,23, 3 rows and 2
		// columns, and turns off the border, labels and counter.
		this.drawBorder = false;
		this.drawLabels = false;
		this.drawCounter = false;
		this.setup(this.icons.length, 48, 23, 3, 2);
	}
	
	public final void centerHorizontally()
	{
		// Centres the grid width plus 8 px of frame. Example: cellWidth 70, 2 columns and a 240 px
		// screen give (240 - 148) / 2 = 46.
		this.originX = (GameScreen.screenWidth - (this.cellWidth * this.columns + 8)) / 2;
	}
	
	public final void centerVertically()
	{
		final int height = GameScreen.screenHeight;
		int off = 0;
		if (this.wrappedLines != null)
		{
			// Title lines take 26 px each on platform 101 and 16 px elsewhere. Example: two lines,
			// cellHeight 18, 4 rows and height 320 give (320 - (72 + 32 + 16)) / 2 = 100.
			off = ((GameUtil.platform == 101) ? (26 * this.wrappedLines.length) : (16 * this.wrappedLines.length));
		}
		this.originY = (height - (this.cellHeight * this.visibleRows + off + 16)) / 2;
	}
	
	private void setup(final int itemCount, final int originX, final int originY, final int visibleRows, final int columns)
	{
		this.originX = originX;
		this.originY = originY;
		this.visibleRows = visibleRows;
		this.columns = columns;
		
		this.cellWidth = 35;
		this.cellHeight = GameScreen.fontHeight + 4;
		this.itemCount = itemCount;
		// columns must be nonzero because it divides here; 7 items in 3 columns give 2, then 6 < 7
		// raises it to 3.
		this.totalRows = this.itemCount / this.columns;
		if (this.totalRows * this.columns < this.itemCount)
		{
			++this.totalRows;
		}
	}
	
	public final void reset()
	{
		this.scrollPos = 0;
		this.firstVisibleRow = 0;
		this.selectedIndex = 0;
	}
	
	public final void activate()
	{
		scrollLabels = true;
		ItemGridMenu.activeMenu = this;
		this.setVisible(true);
	}
	
	public final void setVisible(final boolean visible)
	{
		// Leaves visibility unchanged when GameCanvas.checkIntegrity14() reports true.
		if (GameCanvas.checkIntegrity14())
		{
			return;
		}
		if (this.autoLayout)
		{
			this.centerHorizontally();
		}
		this.visible = visible;
	}
	
	public final boolean isActive()
	{
		if (GameCanvas.checkIntegrity14())
		{
			return false;
		}
		if (ItemGridMenu.activeMenu == this)
		{
			return true;
		}
		return false;
	}
	
	public final void paint(final Graphics graphics)
	{
		if (!this.visible)
		{
			return;
		}
		this.animTick += 70;
		if (this.animTick > 10000)
		{
			this.animTick = 0;
		}
		// Header height pushes every cell down. It uses cellHeight per title line, while the title
		// text itself is spaced by fontHeight.
		final int h = (this.wrappedLines == null) ? 0 : (this.wrappedLines.length * this.cellHeight + 2);
		if (this.drawFrame)
		{
			int padding = 8;
			if (this.visibleRows == 0 || this.columns == 0 || this.labels == null)
			{
				padding = 6;
			}
			// The panel is skipped on platforms 104 and 101 even when drawFrame and drawBorder are
			// set.
			if (GameUtil.platform != 104 && GameUtil.platform != 101 && this.drawBorder)
			{
				GameUtil.drawPanel(graphics, this.originX - 1, this.originY - 1, this.cellWidth * this.columns + 14, this.cellHeight * this.visibleRows + padding + h + 8, true);
			}
		}
		if (this.wrappedLines != null)
		{
			for (int y = 0; y < this.wrappedLines.length; ++y)
			{
				// Each title line is drawn twice, first 1 px right and down in colour 0, then at
				// the base position, which gives a drop shadow.
				graphics.setColor(0);
				graphics.drawString(this.wrappedLines[y], this.originX + 9, this.originY + y * GameScreen.fontHeight + 3, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(16776960);
				graphics.drawString(this.wrappedLines[y], this.originX + 8, this.originY + y * GameScreen.fontHeight + 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		this.cellY = 0;
		this.cellX = 0;
		for (int y = this.firstVisibleRow; y < this.firstVisibleRow + this.visibleRows; ++y)
		{
			for (int x = 0; x < this.columns; ++x)
			{
				this.cellX = this.originX + x * this.cellWidth;
				this.cellY = this.originY + this.cellHeight * (y - this.firstVisibleRow);
				// Row-major item index. Example: 3 columns, firstVisibleRow 2, second column of
				// the first drawn row gives 2 * 3 + 1 = 7.
				final int i = y * this.columns + x;
				if (this.icons != null && i < this.icons.length)
				{
					if (this.xPositions == null)
					{
						if (this.drawEmptySlots)
						{
							graphics.setColor(4473924);
							graphics.fillRect(this.cellX + 5 + 2, this.cellY + h - this.scrollOffset + 5 + 3, this.cellWidth - this.inset, this.cellHeight - this.inset);
							graphics.drawImage(GameUtil.slotImages[0], this.cellX + 5 + 2, this.cellY + h - this.scrollOffset + 5 + 3, 0);
						}
						if (this.icons[i] != null)
						{
							// The first byte of the tag picks one of four grade frames
							if (this.tooltips != null && this.tooltips[i] != null && this.tooltips[i].getBytes()[0] > 0)
							{
								int r = 0;
								if (this.tooltips[i].getBytes()[0] > 0)
								{
									// Byte 1 to 2 picks frame 0, 3 to 5 frame 1, 6 to 7 frame 2,
									// and 8 or more frame 3.
									if (this.tooltips[i].getBytes()[0] <= 2)
									{
										r = 0;
									}
									else if (this.tooltips[i].getBytes()[0] <= 5)
									{
										r = 1;
									}
									else if (this.tooltips[i].getBytes()[0] < 8)
									{
										r = 2;
									}
									else if (this.tooltips[i].getBytes()[0] >= 8)
									{
										r = 3;
									}
									if (GameUtil.gradeFrames != null)
									{
										GameUtil.drawImage(graphics, GameUtil.gradeFrames[r], this.cellX + 5 + (this.cellWidth - this.icons[i].getWidth() - 1) / 2 + 2, this.cellY + h - this.scrollOffset + 5 + (this.cellHeight - this.icons[i].getHeight() - 1) / 2 + 3);
									}
								}
							}
							if (this.badgeMode > 0)
							{
								switch (this.badgeMode)
								{
								case 1:
								{
									GameUtil.drawImage(graphics, null, this.cellX + 2 + (this.cellWidth - this.icons[i].getWidth() - 1) / 2 + 2, this.cellY + h - this.scrollOffset + 2 + (this.cellHeight - this.icons[i].getHeight() - 1) / 2 + 3);
									break;
								}
								}
							}
							// Centres the icon in its cell. Example: cellWidth 35 and a 24 px icon
							// give (35 - 24 - 1) / 2 = 5 px of horizontal offset.
							GameUtil.drawImage(graphics, this.icons[i], this.cellX + 5 + (this.cellWidth - this.icons[i].getWidth() - 1) / 2 + 2, this.cellY + h - this.scrollOffset + 5 + (this.cellHeight - this.icons[i].getHeight() - 1) / 2 + 3);
							if (this.itemCounts != null)
							{
								if (this.showCount)
								{
									if (this.itemCounts[i] > 1)
									{
										GameUtil.drawNumber(graphics, GameUtil.numberFont, "" + this.itemCounts[i], this.cellX + 5 + (this.cellWidth - this.icons[i].getWidth() - 1) / 2 + 2, this.cellY + h - this.scrollOffset + 5 + (this.cellHeight - this.icons[i].getHeight() - 1) / 2, 0);
									}
								}
								else
								{
									GameUtil.drawNumber(graphics, GameUtil.numberFont, "" + this.itemCounts[i], this.cellX + 5 + (this.cellWidth - this.icons[i].getWidth() - 1) / 2 + 2, this.cellY + h - this.scrollOffset + 5 + (this.cellHeight - this.icons[i].getHeight() - 1) / 2, 0);
								}
							}
						}
						if (this.selectedIndex == i && ItemGridMenu.activeMenu == this)
						{
							switch (this.cursorStyle)
							{
							case 0:
							{
								// Java masks an int shift to its low five bits, so the colour
								// cycles with animTick mod 32; animTick 70 shifts by 6.
								graphics.setColor(16776960 >> this.animTick);
								graphics.drawRoundRect(this.cellX + 4 + 2, this.cellY + h - this.scrollOffset + 4 + 3, this.cellWidth - 1, this.cellHeight - 1, 2, 2);
								break;
							}
							case 3:
							{
								graphics.setColor(16776960 >> this.animTick);
								graphics.drawRoundRect(this.cellX + 4 + 13, this.cellY + h - this.scrollOffset + 4 + 5, this.cellWidth - 23, this.cellHeight - 4, 2, 2);
								break;
							}
							case 2:
							{
								// The overlay is drawn only when an overlay image exists for this
								// index; otherwise this cursor style draws nothing.
								if (this.overlayIcons != null && i >= 0 && i < this.overlayIcons.length)
								{
									graphics.drawImage(this.overlayIcons[i], this.cellX + 4 + 2, this.cellY + h - this.scrollOffset + 4 + 3, 0);
									break;
								}
								break;
							}
							}
						}
					}
					else
					{
						if (this.icons[i] != null)
						{
							GameUtil.drawImage(graphics, this.icons[i], this.xPositions[x] + (this.itemWidths[x] - this.icons[i].getWidth() - 1) / 2 + 1, this.yPositions[x] + (this.itemHeights[x] - this.icons[i].getHeight()) / 2 + 1 + 1);
							graphics.setColor(16777215);
						}
						if (this.selectedIndex == i && ItemGridMenu.activeMenu == this)
						{
							if (this.pulseHighlight)
							{
								// The pulsing outline sets red and green both to animTick % 255
								// and is drawn 1 px larger than the fixed outline below it.
								graphics.setColor(this.animTick % 255, this.animTick % 255, 0);
								graphics.drawRoundRect(this.xPositions[x] - 1, this.yPositions[x], this.itemWidths[x] + 2, this.itemHeights[x] + 2, 2, 2);
							}
							else
							{
								graphics.setColor(16776960);
							}
							// This rectangle is drawn for the selected cell in both highlight
							// modes.
							graphics.drawRoundRect(this.xPositions[x], this.yPositions[x] + 1, this.itemWidths[x], this.itemHeights[x], 2, 2);
						}
					}
				}
				if (this.labels != null)
				{
					int off = 0;
					graphics.setColor(16777215);
					if (this.textAlign == 1 && i < this.labels.length)
					{
						// Centred alignment offsets the label across the whole grid width, not per
						// cell.
						off = (this.cellWidth * this.columns - GameScreen.font.stringWidth(this.labels[i])) / 2 - 5;
					}
					if (i < this.labels.length)
					{
						if (GameUtil.platform == 104)
						{
							// Platform 104 draws labels 4 px higher and never applies the label
							// scroll.
							graphics.drawString(this.labels[i], this.cellX + 12 + off + 1 - 2, this.cellY + h - this.scrollOffset + 6, 0);
						}
						else
						{
							int labelScroll = this.textScroll;
							// Only the selected label is shifted; the others stay at their rest
							// position.
							if (i != this.selectedIndex)
							{
								labelScroll = 0;
							}
							graphics.drawString(this.labels[i], this.cellX + 12 + off + 1 - 2 + labelScroll, this.cellY + h - this.scrollOffset + 6 + 4, 0);
						}
					}
					if (this.selectedIndex == i)
					{
						if (this.textAlign == 1 && i < this.labels.length)
						{
							off = (this.cellWidth * this.columns - GameScreen.font.stringWidth(this.labels[i])) / 2 - 5;
						}
						if (i < this.labels.length)
						{
							int highlightColor;
							// The highlight colour alternates, taking the first value on every
							// third GameUtil.tick.
							if (GameUtil.tick % 3 == 0)
							{
								highlightColor = 16776960;
							}
							else
							{
								highlightColor = 16768000;
							}
							if (this.scrollLabels)
							{
								final int strw = graphics.getFont().stringWidth(this.labels[i]);
								// Scrolling starts only from rest. Example: label 120 px and
								// textLimit 70 give 120 > 80, so the label moves left 2 px per
								// paint until 120 + textScroll < cellWidth; with cellWidth 70 it
								// turns at -52 and moves back right.
								if (strw - this.textScroll > this.textLimit + 10 && this.textScroll == 0)
								{
									this.textScrollDir = 0;
								}
								if (this.textScrollDir == 1)
								{
									this.textScroll += 2;
								}
								if (this.textScrollDir == 0)
								{
									this.textScroll -= 2;
									if (strw + this.textScroll < this.cellWidth && this.textScroll < 0)
									{
										this.textScrollDir = 1;
									}
								}
								GameUtil.drawColoredString(graphics, this.labels[i], this.cellX + 12 + off + 1 - 2 + this.textScroll, this.cellY + h - this.scrollOffset + 5 + 4, 0, highlightColor);
								// Arrows sit on each side of the label and bob by GameUtil.tick %
								// 4 pixels.
								GameUtil.drawTransformed(graphics, GameUtil.arrowImage, this.cellX + 13 + off - GameUtil.tick % 4 - GameUtil.arrowImage.getWidth(), this.cellY + h - this.scrollOffset + 5 + 4 + (GameScreen.fontHeight - 10) / 2, 4);
								GameUtil.drawTransformed(graphics, GameUtil.arrowImage, this.cellX + 12 + off - 2 + GameUtil.tick % 4 + GameUtil.textWidth(this.labels[i]), this.cellY + h - this.scrollOffset + 5 + 4 + (GameScreen.fontHeight - 10) / 2, 5);
							}
						}
					}
				}
			}
		}
		// Restores a full-screen clip for whatever is painted after the menu.
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}
	
	public final int clampSelection()
	{
		// Returns the index unchanged while it is in range and 0 for an empty menu; otherwise it
		// steps back one place per call. Example: itemCount 5 and index 5 give 4.
		if (this.itemCount > 0 && this.selectedIndex < this.itemCount)
		{
			return this.selectedIndex;
		}
		if (this.itemCount <= 0)
		{
			return 0;
		}
		return --this.selectedIndex;
	}
	
	public final int handleKey(final int key)
	{
		// Any key, even an ignored one, stops the selected label's scrolling and returns it to
		// rest.
		this.textScroll = 0;
		this.textScrollDir = -1;
		if (!this.enabled)
		{
			return 0;
		}
		// A fire press is reported and then still passes through the movement switch below.
		if (GameUtil.isFireKey(key) && this.clampSelection() >= 0 && this.selectedIndex < this.itemCount)
		{
			GameApp.listener.onItemSelected(this, 0, this.selectedIndex);
		}
		int moveKey = key;
		if (GameUtil.platform == 104)
		{
			// On platform 104, the left and right keys act as up and down, so that platform moves
			// through the menu only vertically.
			if (key == Canvas.KEY_NUM4 || key == 3)
			{
				moveKey = Canvas.KEY_NUM2;
			}
			if (key == Canvas.KEY_NUM6 || key == 4)
			{
				moveKey = Canvas.KEY_NUM8;
			}
		}
		switch (moveKey)
		{
		// Returns 0 after a move handled inside the grid, or 1 to 4 for up, down, left or right
		// when the move leaves the grid so the caller can react.
		case 1:
		case Canvas.KEY_NUM2:
		{
			if (this.totalRows > 1)
			{
				// Scrolls up only while the cursor's row sits in the upper half of the window.
				// Example: with 4 visible rows, the relative row must be 2 or less.
				if (this.firstVisibleRow > 0 && this.selectedIndex / this.columns - this.firstVisibleRow <= this.visibleRows / 2)
				{
					--this.firstVisibleRow;
				}
				if (this.selectedIndex >= this.columns)
				{
					this.selectedIndex -= this.columns;
				}
				else if (!this.wrapAround)
				{
					// Without wrapAround, moving up from the top row jumps to the last item and
					// scrolls the window to the bottom.
					this.selectedIndex = this.itemCount - 1;
					if (this.visibleRows > this.totalRows)
					{
						this.firstVisibleRow = 0;
					}
					else
					{
						this.firstVisibleRow = this.totalRows - this.visibleRows;
					}
				}
				else
				{
					return 1;
				}
			}
			else
			{
				return 1;
			}
			break;
		}
		case 2:
		case Canvas.KEY_NUM8:
		{
			if (this.totalRows > 1)
			{
				// Scrolls down only while rows remain below the window and the cursor is in the
				// lower half of it.
				if (this.totalRows - this.firstVisibleRow > this.visibleRows && this.selectedIndex / this.columns - this.firstVisibleRow >= this.visibleRows / 2)
				{
					++this.firstVisibleRow;
				}
				if (this.selectedIndex < (this.totalRows - 1) * this.columns)
				{
					this.selectedIndex += this.columns;
				}
				else if (!this.wrapAround)
				{
					this.selectedIndex = 0;
					this.firstVisibleRow = 0;
				}
				else
				{
					return 2;
				}
			}
			else
			{
				return 2;
			}
			break;
		}
		case 3:
		case Canvas.KEY_NUM4:
		{
			if (this.columns > 1)
			{
				if (this.selectedIndex > 0)
				{
					--this.selectedIndex;
					// Stepping left from column 0 lands in the last column of the previous row, so
					// with wrapAround the step is undone. Example: 3 columns and index 3 give 2, 2
					// % 3 == 2, so the index goes back to 3 and the call returns 3.
					if (this.wrapAround && this.selectedIndex % this.columns == this.columns - 1)
					{
						++this.selectedIndex;
						if (this.linkAtEdges)
						{
							return 3;
						}
					}
				}
				else if (!this.wrapAround)
				{
					this.selectedIndex = this.itemCount - 1;
					// max keeps the window at row 0 when all rows fit on screen.
					this.firstVisibleRow = Math.max(0, this.totalRows - this.visibleRows);
				}
			}
			break;
		}
		case 4:
		case Canvas.KEY_NUM6:
		{
			if (this.columns > 1)
			{
				if (this.selectedIndex < this.totalRows * this.columns - 1)
				{
					++this.selectedIndex;
					// With wrapAround, stepping right from the last column is undone in the same
					// way, returning 4 when linkAtEdges is set.
					if (this.wrapAround && this.selectedIndex % this.columns == 0)
					{
						--this.selectedIndex;
						if (this.linkAtEdges)
						{
							return 4;
						}
					}
				}
				else if (!this.wrapAround)
				{
					this.selectedIndex = 0;
					this.firstVisibleRow = 0;
				}
			}
			break;
		}
		default:
		{
			return 0;
		}
		}
		return 0;
	}
	
	public final void resetTextLimit(final int unused)
	{
		// Ignores its argument and always sets a 160 px limit.
		this.textLimit = 160;
	}
}
