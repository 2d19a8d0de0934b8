/*
 * Lays out, draws and navigates a menu grid of text labels, icons or both, and reports the chosen
 * cell to the game canvas. A constructor stores the content and calls setLayout to derive the row
 * count, then reset; the label constructor also calls focus so the grid is shown at once. paint is
 * called once per frame: it counts frames for an opening animation, draws the frame, title lines
 * and visible cells from topRow, and highlights the selected cell. handleKey moves selected and
 * topRow and fires onMenuAction on the select key. The static focusOwner is shared by all grids,
 * so only the most recently focused grid draws its highlight.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemGrid {
    /**
     * When false, handleKey ignores every key and paint draws labels without the selection frame
     * or highlight color.
     */
    public boolean active = true;
    /**
     * Shared by every grid; focus replaces it, and paint draws a selection only for the grid
     * stored here.
     */
    public static ItemGrid focusOwner;

    /**
     * Optional text per cell index, shown in a small framed box above the selected cell; it needs
     * an entry for every index that can be selected.
     */
    public String[] hints;

    public Image[] icons;

    /**
     * Pixel position of the grid's top-left corner; focus recomputes originX when autoCenterX is
     * set.
     */
    public int originX;

    public int originY;

    /**
     * Number of rows drawn at once; paint draws rows topRow through topRow + visibleRows - 1.
     */
    public int visibleRows;

    /**
     * Cells per row; a cell's index is row * cols + column, and it must not be zero because
     * setLayout divides by it.
     */
    public int cols;

    /**
     * setLayout sets the defaults of 35 by 20 pixels; the label constructor then replaces cellW
     * with its own argument.
     */
    public int cellW;

    public int cellH;

    /**
     * Index of the highlighted cell; handleKey keeps it between 0 and itemCount - 1.
     */
    public int selected = -1;
    /**
     * First row drawn; changed by handleKey and by whole-row steps of scrollStep.
     */
    public int topRow;
    /**
     * Total rows, rounded up so a partly filled last row counts.
     */
    public int rowCount;
    /**
     * When true, paint draws an enclosing frame and plays the opening animation.
     */
    public boolean framed = true;
    public boolean visible;

    /**
     * 16777215 is 0xFFFFFF, so title text is drawn white unless this is changed.
     */
    public int textColor = 16777215;
    /**
     * Title wrapped into lines; null means the grid has no title and no title space.
     */
    public String[] titleLines = null;
    /**
     * Enables clipping to the content area in paint and pixel scrolling in scrollStep.
     */
    public boolean scrollable;
    /**
     * Pixels subtracted from every cell's y position; scrollStep keeps it from 0 to cellH - 1.
     */
    public int scrollOffset;

    /**
     * A value of 1 centers each label across the full grid width; any other value left-aligns it.
     */
    public byte textAlign;

    public String[] items;

    /**
     * Number of selectable cells, taken from the labels or icons array length.
     */
    public int itemCount;
    /**
     * Counts paint calls and stops at 10; frames 1 and 2 show the opening animation and keys are
     * ignored until it passes 3.
     */
    public int animFrame;

    /** Index that is never drawn highlighted and never fires a selection. */
    public byte disabledIndex = -2;

    /**
     * Index 0 is drawn behind every icon and index 1 behind the selected icon.
     */
    public Image[] cursorImages;

    /**
     * Extra pixels added above the title and above the cells.
     */
    public int topMargin;

    /**
     * When true, every focus call recenters the grid horizontally.
     */
    public boolean autoCenterX = true;

    /**
     * Draws GameScreen.arrowImage beside the selection instead of a cell frame; it needs xs and
     * ys, which paint indexes by row.
     */
    public boolean arrowPointer;

    /**
     * Numbers drawn under icons; GameScreen.itemSlots maps each cell to its entry here.
     */
    public int[] iconCounts = null;

    /**
     * Color of the last label: -1 draws it yellow, 1 red, and any other value leaves the normal
     * color.
     */
    public byte lastItemStyle;

    /**
     * When true, navigation stops at the grid edges instead of wrapping to the other side.
     */
    public boolean clamped;
    /**
     * When set, icons and the selection marker are drawn at these coordinates instead of in grid
     * cells; paint reads them by row number, not by cell index.
     */
    public int[] xs;
    public int[] ys;

    /**
     * A null labels array gives an empty grid with itemCount 0. cellW is replaced before the title
     * is wrapped because getContentWidth reads it; the title gets the content width minus 16
     * pixels.
     */
    public ItemGrid(String title, String[] labels, int x, int y, int rows, int columns, int cellWidth) {
        this.items = labels;
        this.setLayout(this.items == null ? 0 : this.items.length, x, y, rows, columns);
        this.cellW = cellWidth;
        if (null != title) {
            this.titleLines = GameScreen.wrapText(title, this.getContentWidth() - 16);
        }

        this.reset();
        this.focus();
    }

    /**
     * Call setPositions before the next paint of the selected cell, because the arrow is drawn at
     * xs and ys.
     */
    public final void useArrowPointer() {
        this.framed = false;
        this.arrowPointer = true;
    }

    /**
     * The images array must not be null because its length gives the item count; unlike the label
     * constructor this one does not call focus, so the grid stays hidden until focus is called.
     */
    public ItemGrid(Image[] images, int x, int y, int rows, int columns) {
        this.icons = images;
        this.setLayout(this.icons.length, x, y, rows, columns);
        this.reset();
    }

    /**
     * Example: a screen 240 wide with three 35-pixel columns gives a content width of 113, so
     * originX = (240 - 113) / 2 = 63.
     */
    public final void centerHorizontally() {
        this.originX = (ScreenCanvas.screenWidth - this.getContentWidth()) / 2;
    }

    public final void centerVertically() {
        this.originY = (ScreenCanvas.screenHeight - this.getContentHeight()) / 2;
    }

    public final void setPositions(int[] xs, int[] ys) {
        this.xs = xs;
        this.ys = ys;
    }

    /**
     * Cell columns plus 8 pixels of padding; centerHorizontally and the scroll clip both use it.
     */
    public final int getContentWidth() {
        return this.cellW * this.cols + 8;
    }

    public final int getContentHeight() {
        int titleHeight = 0;
        if (titleLines != null) {
            titleHeight = 14 * titleLines.length;
        }
        return this.cellH * this.visibleRows + titleHeight + 16;
    }

    /**
     * The row count is rounded up: 7 items in 3 columns gives 7 / 3 = 2, and since 2 * 3 < 7 it
     * becomes 3.
     */
    private void setLayout(int itemTotal, int x, int y, int rows, int columns) {
        this.originX = x;
        this.originY = y;
        this.visibleRows = rows;
        this.cols = columns;
        this.cellW = 35;
        this.cellH = 20;
        this.itemCount = itemTotal;
        this.rowCount = this.itemCount / this.cols;
        if (this.rowCount * this.cols < itemTotal) {
            ++this.rowCount;
        }
    }

    /**
     * Puts the selection on the first cell, scrolls to the top and restarts the opening animation.
     */
    public final void reset() {
        this.animFrame = 0;
        this.topRow = 0;
        this.selected = 0;
    }

    /**
     * The source argument is not used; the index goes straight to the game canvas together with
     * this grid.
     */
    private void fireSelection(int source, int index) {
        GameMidlet.gameCanvas.onMenuAction(this, index);
    }

    /**
     * Taking focus removes the highlight from whichever grid held it before.
     */
    public final void focus() {
        focusOwner = this;
        this.setVisible(true);
    }

    /**
     * Recenters before showing so a grid whose cell width or title changed is still centered.
     */
    private void setVisible(boolean visible) {
        if (this.autoCenterX) {
            this.centerHorizontally();
        }

        this.visible = visible;
    }

    public final void paint(Graphics g) {
        // Counted before the visibility check, so the animation and key delay advance even while
        // the grid is hidden.
        this.animFrame++;
        if (this.animFrame >= 10) {
            this.animFrame = 10;
        }

        if (this.visible) {
            // Y offset of the first cell row below the grid origin: 18 pixels per title line plus
            // 2 when there is a title, plus topMargin.
            int contentTop = (this.titleLines == null ? 0 : this.titleLines.length * 18 + 2) + this.topMargin;
            if (this.framed) {
                // Padding of 8 pixels for a grid with labels and nonzero rows and columns,
                // otherwise 6.
                int pad = this.visibleRows != 0 && this.cols != 0 && this.items != null ? 8 : 6;
                if (this.animFrame <= 2) {
                    // opening animation: the frame grows over the first frames
                    int frameW = this.cellW * this.cols + 12;
                    int frameH = this.cellH * this.visibleRows + pad + contentTop + 6;
                    // Example: three 35-pixel columns give frameW 117; on frame 1 a box 117 / 6 =
                    // 19 wide is drawn at the frame's center, and on frame 2 one 117 / 4 = 29
                    // wide.
                    int partW = frameW / 6;
                    int partH = frameH / 6;
                    if (this.animFrame == 2) {
                        partW = frameW / 4;
                        partH = frameH / 4;
                    }

                    GameScreen.drawFrame(g, this.originX - 2 + (frameW - partW) / 2,
                            this.originY - 2 + (frameH - partH) / 2, partW, partH, true);
                    // Nothing else is drawn during the opening animation.
                    return;
                }

                // The full frame starts 2 pixels above and left of the origin and is 12 pixels
                // wider than the cell columns.
                GameScreen.drawFrame(g, this.originX - 2, this.originY - 2, this.cellW * this.cols + 12,
                        this.cellH * this.visibleRows + pad + contentTop + 6, true);
            }

            int line;
            if (this.titleLines != null) {
                for (line = 0; line < this.titleLines.length; ++line) {
                    // The black copy one pixel down and right is a shadow under the colored text.
                    g.setColor(0);
                    g.drawString(this.titleLines[line], this.originX + 8,
                            this.originY + line * 18 + 5 + this.topMargin, Graphics.TOP | Graphics.LEFT);
                    g.setColor(this.textColor);
                    g.drawString(this.titleLines[line], this.originX + 7,
                            this.originY + line * 18 + 4 + this.topMargin, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (this.scrollable) {
                // Keeps rows shifted by scrollOffset inside the frame; the full-screen clip is
                // restored at the end of paint.
                g.setClip(this.originX + 3, this.originY + 3, this.getContentWidth() - 6,
                        this.getContentHeight() - 6);
            }

            int cellX = 0;
            int cellY = 0;

            // The last row may be partly filled, so each cell index is checked against the icon or
            // label array length before use.
            for (int i = this.topRow; i < this.topRow + this.visibleRows; ++i) {
                int j = 0;

                while (j < this.cols) {
                    cellX = this.originX + this.cellW * j;
                    cellY = this.originY + this.cellH * (i - this.topRow);
                    int idx = i * this.cols + j;
                    if (this.icons != null) {
                        if (idx < this.icons.length) {
                            if (this.cursorImages != null && this.icons[idx] != null) {
                                // Background image for every non-null icon, centered in its cell.
                                ScreenCanvas.drawImage(g, this.cursorImages[0],
                                        cellX + (this.cellW - this.icons[idx].getWidth() - 1) / 2,
                                        cellY + contentTop - this.scrollOffset
                                                + (this.cellH - this.icons[idx].getHeight() - 1) / 2);
                            }

                            // With arrowPointer set, the cell frame is skipped and the pointer image
                            // below marks the selection instead.
                            if (this.selected == idx && focusOwner == this && !this.arrowPointer) {
                                if (this.icons[idx] != null) {
                                    if (this.cursorImages != null) {
                                        ScreenCanvas.drawImage(g, this.cursorImages[1],
                                                cellX + (this.cellW - this.icons[idx].getWidth() - 1) / 2,
                                                cellY + contentTop - this.scrollOffset
                                                        + (this.cellH - this.icons[idx].getHeight() - 1) / 2);
                                    } else {
                                        GameScreen.drawFrame(g,
                                                cellX + 2 + (this.cellW - this.icons[idx].getWidth() - 1) / 2,
                                                cellY + contentTop - this.scrollOffset + 2
                                                        + (this.cellH - this.icons[idx].getHeight() - 1) / 2,
                                                this.icons[idx].getWidth() + 5, this.icons[idx].getHeight() + 5,
                                                false);
                                    }
                                } else {
                                    // A selected cell with no icon gets a frame the size of the
                                    // whole cell.
                                    GameScreen.drawFrame(g, cellX + 4, cellY + contentTop - this.scrollOffset + 3,
                                            this.cellW, this.cellH, true);
                                }
                            }

                            // The marker is drawn at the row's xs and ys entry; with neither
                            // arrowPointer nor positions set, nothing is drawn here.
                            if (this.selected == idx && focusOwner == this) {
                                g.setColor(GameScreen.colorWhite);
                                if (this.arrowPointer) {
                                    ScreenCanvas.drawImage(g, GameScreen.arrowImage, this.xs[i] - 8, this.ys[i]);
                                } else if (this.xs != null) {
                                    g.drawRoundRect(this.xs[i], this.ys[i], 20, 20, 3, 3);
                                }
                            }

                            if (this.xs == null) {
                                if (this.icons[idx] != null) {
                                    // Icons are centered in the cell only when there are no
                                    // labels; beside a label the icon sits at the left and the
                                    // text is shifted past it.
                                    int iconOffset = 0;
                                    if (this.items == null) {
                                        iconOffset = (this.cellW - this.icons[idx].getWidth() - 1) / 2;
                                    }

                                    // Screen states 0x10 and 0x13 move the icon up and left by 2
                                    // and 1 pixels.
                                    if (GameScreen.screenState == 0x10) {
                                        ScreenCanvas.drawImage(g, this.icons[idx],
                                                cellX + 5 + iconOffset - 2,
                                                cellY + contentTop - this.scrollOffset + 5
                                                        + (this.cellH - this.icons[idx].getHeight() - 1) / 2 - 2);
                                    } else if (GameScreen.screenState == 0x13) {
                                        ScreenCanvas.drawImage(g, this.icons[idx],
                                                cellX + 5 + iconOffset - 1,
                                                cellY + contentTop - this.scrollOffset + 5
                                                        + (this.cellH - this.icons[idx].getHeight() - 1) / 2 - 1);
                                    } else {
                                        ScreenCanvas.drawImage(g, this.icons[idx],
                                                cellX + 5 + iconOffset,
                                                cellY + contentTop - this.scrollOffset + 5
                                                        + (this.cellH - this.icons[idx].getHeight() - 1) / 2);
                                    }

                                    if (null != this.iconCounts) {
                                        // The value shown is looked up through
                                        // GameScreen.itemSlots, so slot idx does not index
                                        // iconCounts directly.
                                        ScreenCanvas.drawDigits(g, GameScreen.numberImage,
                                                "" + this.iconCounts[GameScreen.itemSlots[idx]],
                                                cellX + 14 + (this.cellW - this.icons[idx].getWidth() - 1) / 2,
                                                cellY + contentTop - this.scrollOffset + 15
                                                        + (this.cellH - this.icons[idx].getHeight() - 1) / 2,
                                                6, 0);
                                    }

                                    // An int of -1 has all color bits set, so this leaves white as
                                    // the current color.
                                    g.setColor(-1);
                                }
                            } else if (this.icons[idx] != null) {
                                // Centers the icon in a 20 by 20 box at the row position, the same
                                // box as the rounded rectangle drawn for the selection.
                                ScreenCanvas.drawImage(g, this.icons[idx],
                                        this.xs[i] + (20 - this.icons[idx].getWidth() - 1) / 2 + 1,
                                        this.ys[i] + (20 - this.icons[idx].getHeight()) / 2 + 1);
                                g.setColor(-1);
                            }
                        } else if (this.selected == idx && focusOwner == this) {
                            // Frames a selected cell that lies beyond the last icon.
                            GameScreen.drawFrame(g, cellX + 4, cellY + contentTop - this.scrollOffset + 3, this.cellW,
                                    this.cellH, true);
                        }
                    }

                    // Horizontal shift of the label; it is reused below as the width of the hint
                    // box.
                    int textOffset;
                    if (null != this.items) {
                        textOffset = 0;
                        g.setColor(0);
                        // The frame behind the selected label is drawn only when the grid takes
                        // input.
                        if (this.active && this.selected == idx && focusOwner == this) {
                            GameScreen.drawFrame(g, cellX + 4, cellY + contentTop - this.scrollOffset + 2, this.cellW,
                                    this.cellH + 3, false);
                        }

                        if (this.textAlign == 1 && idx < this.items.length) {
                            // Example: three 35-pixel columns span 105 pixels, so a 40-pixel label
                            // gets an offset of (105 - 40) / 2 - 5 = 27.
                            textOffset = (this.cellW * this.cols - GameScreen.stringWidth(this.items[idx],
                                    ScreenCanvas.menuFont)) / 2 - 5;
                        }

                        // The disabled index stays white even when selected.
                        if (this.selected == idx && this.disabledIndex != idx) {
                            g.setColor(GameScreen.highlightColor);
                        } else {
                            g.setColor(GameScreen.colorWhite);
                        }

                        if (!this.active) {
                            // An inactive grid draws all its labels black on screen state 0x66 and
                            // white otherwise.
                            if (GameScreen.screenState == 0x66) {
                                g.setColor(0);
                            } else {
                                g.setColor(GameScreen.colorWhite);
                            }
                        }

                        if (this.textAlign == 1 && idx < this.items.length) {
                            textOffset = (this.cellW * this.cols
                                    - GameScreen.stringWidth(this.items[idx], ScreenCanvas.menuFont)) / 2 - 5;
                        }

                        if (null != this.icons) {
                            // Labels beside icons are moved right by the first icon's width plus
                            // 5, so icons[0] must not be null.
                            textOffset += this.icons[0].getWidth() + 5;
                        }

                        if (idx < this.items.length) {
                            if (idx == this.items.length - 1) {
                                if (this.lastItemStyle == -1) {
                                    g.setColor(GameScreen.colorYellow);
                                } else if (this.lastItemStyle == 1) {
                                    g.setColor(GameScreen.colorRed);
                                }
                            }

                            g.drawString(this.items[idx], cellX + 9 + textOffset,
                                    cellY + contentTop - this.scrollOffset + 5, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    if (this.selected == i * this.cols + j && this.hints != null) {
                        // The hint box is 4 pixels wider than the hint text and 23 pixels tall,
                        // drawn just above the cell's top edge.
                        textOffset = GameScreen.stringWidth(this.hints[i * this.cols + j], ScreenCanvas.menuFont) + 4;
                        GameScreen.drawFrame(g, cellX, cellY + contentTop - 23, textOffset, 23, true);
                        GameScreen.drawOutlinedText(g, this.hints[i * this.cols + j], cellX + 3, cellY + contentTop - 20, 0,
                                GameScreen.highlightColor);
                    }

                    ++j;
                }
            }

            // Resets the clip to the whole screen so later drawing is not cut to this grid.
            g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
        }
    }

    public final int getSelectedIndex() {
        // Returns -1 when the grid is empty or the selection lies past the last item.
        return this.itemCount > 0 && this.selected < this.itemCount ? this.selected : -1;
    }

    public final void handleKey(int key) {
        // Keys are ignored until the fourth paint, so nothing can be chosen during the opening
        // animation.
        if (this.active && this.animFrame > 3) {
            // The select key fires the selection; the key code then still goes through the
            // movement switch below.
            if (GameScreen.isSelectKey(key)
                    && (this.getSelectedIndex() >= 0 && this.getSelectedIndex() < this.itemCount)
                    && this.getSelectedIndex() != this.disabledIndex) {
                this.fireSelection(0, this.getSelectedIndex());
            }

            switch (key) {
                // Left: the game-action code or the keypad '4' code (52); it works only when there
                // is more than one column.
                case -3:
                case 52:
                    if (this.cols > 1) {
                        if (this.selected >= 1) {
                            --this.selected;
                            // The step crossed from a row's first column into the previous row's
                            // last column, e.g. with 3 columns going from 3 to 2; a clamped grid
                            // undoes it, otherwise the view scrolls up once the row is in the
                            // upper half of the view.
                            if (this.selected % this.cols == this.cols - 1) {
                                if (this.clamped) {
                                    ++this.selected;
                                    return;
                                }

                                if (this.rowCount > this.visibleRows && this.selected / this.cols - this.topRow <= this.visibleRows / 2 && this.topRow > 0) {
                                    --this.topRow;
                                    return;
                                }
                            }
                        } else if (!this.clamped) {
                            // Moving left from the first cell wraps to the last item and scrolls
                            // so the last rows are visible.
                            this.selected = this.itemCount - 1;
                            if (this.rowCount > this.visibleRows) {
                                this.topRow = this.rowCount - this.visibleRows;
                                return;
                            }

                            this.topRow = 0;
                            return;
                        }
                    }
                    break;
                case -4:
                // Right: the game-action code or the keypad '6' code (54).
                case 54:
                    if (this.cols > 1) {
                        if (this.selected < this.itemCount - 1) {
                            ++this.selected;
                            if (this.clamped) {
                                // With 3 columns, moving right from 2 lands on 3, the start of the
                                // next row, so a clamped grid steps back to 2.
                                if (this.selected % this.cols == 0) {
                                    --this.selected;
                                    return;
                                }
                            } else if (this.rowCount - this.topRow > this.visibleRows && this.selected / this.cols - this.topRow >= this.visibleRows / 2) {
                                ++this.topRow;
                                return;
                            }
                        } else if (!this.clamped) {
                            // Moving right from the last item wraps to the first cell and the top
                            // row.
                            this.selected = 0;
                            this.topRow = 0;
                        }
                    }
                    break;
                case -2:
                // Down: the game-action code or the keypad '8' code (56). The view scrolls first
                // when the selected row is the bottom visible row, then the selection moves one
                // row down.
                case 56:
                    if (this.rowCount > 1) {
                        if (this.rowCount - this.topRow > this.visibleRows && this.selected / this.cols - this.topRow >= this.visibleRows - 1) {
                            ++this.topRow;
                        }

                        this.selected += this.cols;
                        if (this.selected > this.itemCount - 1) {
                            if (!this.clamped) {
                                this.topRow = 0;
                                // Past the end the selection wraps to the same column in the first
                                // row: with 7 items in 3 columns, index 5 goes to 8 and then to 8
                                // % 3 = 2.
                                this.selected %= this.cols;
                                return;
                            }

                            this.selected -= this.cols;
                            return;
                        }
                    }
                    break;
                case -1:
                // Up: the game-action code or the keypad '2' code (50). The view scrolls up first
                // when the selected row is the top visible row.
                case 50:
                    if (this.rowCount > 1) {
                        if (this.topRow > 0 && this.selected / this.cols - this.topRow <= 0) {
                            --this.topRow;
                        }

                        if (this.selected >= this.cols) {
                            this.selected -= this.cols;
                            return;
                        }

                        if (!this.clamped) {
                            int curCol = this.selected % this.cols;
                            int lastCol = (this.itemCount - 1) % this.cols;
                            // From the first row the selection wraps to the same column in the
                            // last row, or to the last item if that row is shorter. With 8 items
                            // in 3 columns, lastCol is 1, so column 0 goes to 7 + 0 - 1 = 6 and
                            // column 2 goes to 7.
                            this.selected = curCol >= lastCol ? this.itemCount - 1 : this.itemCount - 1 + curCol - lastCol;
                            this.topRow = this.visibleRows > this.rowCount ? 0 : this.rowCount - this.visibleRows;
                            return;
                        }
                    }
            }
        }
    }

    /**
     * Scrolls the grid by one pixel per call. After cellH pixels the offset returns to 0 and
     * topRow advances one row; this stops once the last rows are in view, so with 20-pixel cells
     * each row takes 20 calls.
     */
    public final void scrollStep() {
        if (this.scrollable) {
            if (this.topRow >= this.rowCount - this.visibleRows) {
                return;
            }

            ++this.scrollOffset;
            if (this.scrollOffset >= this.cellH) {
                this.scrollOffset = 0;
                ++this.topRow;
            }
        }
    }
}
