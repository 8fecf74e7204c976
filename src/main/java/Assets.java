/*
 * Loads a paged dialogue script once, wraps the current item's text to the dialog width, and draws
 * it in a framed box with a speaker icon, footer labels and scroll arrows. The constructor parses
 * the whole script into pages. show then selects a page and its first item, handleKey steps
 * through items and scrolls, and paint renders the current item. kind, iconKey and lines always
 * describe the current item and are rewritten together by show, advanceItem and retreatItem.
 * visibleCount is only computed in paint, so a paint must happen before scrolling down stops at
 * the right line.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Assets {
    /**
     * Footer and key mode of the current item, one of the characters '1' to '5'. Any other
     * character gets no footer labels and reacts only to the scroll keys.
     */
    private char kind;
    public static Image dialogBg;
    private char iconKey;
    /**
     * An icon key's position in this string picks its cell in the icons sheet. Indices 0 to 4 are
     * the top row and 5 to 9 the bottom row, and each cell is 36 by 50 pixels.
     */
    private String iconOrder = "htpszybdmc";
    private int itemIndex;
    private int page;
    /**
     * Wrapped display lines of the current item, as produced by wrapText.
     */
    private Vector lines;
    public static Image icons;
    private int itemCount;
    /**
     * One Vector per page. Element 0 is the item count as an Integer, followed by three elements
     * per item: the kind Character, the icon Character and the text String. Item i therefore
     * starts at i * 3 + 1.
     */
    private Vector[] pages;
    /**
     * Index of the first wrapped line on screen; it is reset to 0 whenever handleKey changes the
     * item.
     */
    private int scrollOffset = 0;
    /**
     * Number of rows that fit in the text box. paint recomputes it and scroll uses it to stop at
     * the last line.
     */
    int visibleCount = 0;

    static {
        // Both images are loaded once per class. A failed load leaves the field null, and paint
        // skips the tiled background when dialogBg is null.
        try {
            dialogBg = Image.createImage("/f.png");
        } catch (Exception e) {
            System.out.println("Exception durion creating image for Dialog FON " + e.toString());
        }

        try {
            icons = Image.createImage("/icons.png");
        } catch (Exception e) {
        }
    }

    public Assets() {
        String text = null;

        // A failed load is swallowed here, so parsePages receives a null text.
        try {
            text = ResourceLoader.loadString("/d1", 2);
        } catch (Exception e) {
        }

        pages = parsePages(text);
    }

    /**
     * Selects page index and loads its first item. An index beyond the pages array makes the
     * lookups throw inside the try, and the exception is swallowed. In that case only itemIndex is
     * reset, while kind, iconKey and lines keep their previous values.
     */
    public final void show(int index) {
        try {
            page = index;
            if (page < pages.length) {
                itemCount = (Integer)pages[page].elementAt(0);
            }

            itemIndex = 0;
            kind = (Character)pages[page].elementAt(1);
            iconKey = (Character)pages[page].elementAt(2);
            String text = (String)pages[page].elementAt(3);
            // The stored text of a choice item begins with its marker character, which is cut off
            // before wrapping.
            if (kind != '5') {
                lines = wrapText(text);
            } else {
                lines = wrapText(text.substring(1, text.length()));
            }
        } catch (Exception e) {
        }

    }

    /**
     * Moves to the next item and returns false. On the last item it changes nothing and returns
     * true; for example, with itemCount 3 and itemIndex 2 the test 3 < 3 fails. handleKey turns
     * true into its done or final-choice codes.
     */
    private boolean advanceItem() {
        if (itemIndex + 1 < itemCount) {
            ++itemIndex;
            kind = (Character)pages[page].elementAt(itemIndex * 3 + 1);
            iconKey = (Character)pages[page].elementAt(itemIndex * 3 + 2);
            String text = (String)pages[page].elementAt(itemIndex * 3 + 3);
            if (kind != '5') {
                lines = wrapText(text);
            } else {
                lines = wrapText(text.substring(2, text.length()));
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Steps back one item. On the first item it changes nothing, so a back key there only redraws
     * the same text.
     */
    private void retreatItem() {
        if (itemIndex > 0) {
            --itemIndex;
            kind = (Character)pages[page].elementAt(itemIndex * 3 + 1);
            iconKey = (Character)pages[page].elementAt(itemIndex * 3 + 2);
            String text = (String)pages[page].elementAt(itemIndex * 3 + 3);
            if (kind != '5') {
                lines = wrapText(text);
            } else {
                lines = wrapText(text.substring(1, text.length()));
            }

        }
    }

    /**
     * Maps the item kind to its footer labels: the left label pairs with key -6 and the right
     * label with key -7 in handleKey. Kind '5' shows only the back label, because its forward
     * choices come from the number keys. Both labels sit at y 139 in the footer strip, and the
     * right one is right-aligned with a 5 pixel margin on the 240 pixel wide screen.
     */
    private static void drawFooter(Graphics g, char type) {
        String left = null;
        String right = null;
        switch(type) {
            case '1':
                right = Labels.next;
                break;
            case '2':
                left = Labels.back;
                right = Labels.next;
                break;
            case '3':
                left = Labels.back;
                right = Labels.close;
                break;
            case '4':
                right = Labels.close;
                break;
            case '5':
                left = Labels.back;
        }

        if (left != null) {
            TextRenderer.drawString(g, left, 5, 139);
        }

        if (right != null) {
            TextRenderer.drawString(g, right, 240 - TextRenderer.stringWidth(right) - 5, 139);
        }

    }

    /**
     * The first line of the script holds the page count, read without the character just before
     * its line break. Each page is a block that starts at '#'. The block's header line carries the
     * item count after its first comma, again read without the character before the line break.
     * Each item line holds an icon character, then a kind character, then one more character, and
     * its text starts at the fourth position. A parse error stops the loop, leaving the current
     * page partly filled and later pages null.
     */
    private static Vector[] parsePages(String text) {
        Vector[] result = new Vector[Integer.valueOf(text.substring(0, text.indexOf("\n") - 1))];
        int searchFrom = 0;

        try {
            for(int pageIndex = 0; pageIndex < result.length; ++pageIndex) {
                result[pageIndex] = new Vector();
                int blockStart = text.indexOf("#", searchFrom);
                int blockEnd = text.indexOf("#", blockStart + searchFrom + 1);
                if (blockEnd == -1) {
                    blockEnd = text.length();
                }

                String block = text.substring(blockStart, blockEnd);
                searchFrom = blockStart + 1;
                int comma = block.indexOf(',');
                int firstBreak = block.indexOf("\n");
                int pos = firstBreak + 1;
                int count = Integer.valueOf(block.substring(comma + 1, firstBreak - 1));
                result[pageIndex].addElement(new Integer(count));

                for(int item = 0; item < count; ++item) {
                    // The kind is read from the second character and the icon from the first. They
                    // are stored kind first to match the element offsets used by show.
                    char itemKind = block.charAt(pos + 1);
                    char itemIcon = block.charAt(pos);
                    result[pageIndex].addElement(new Character(itemKind));
                    result[pageIndex].addElement(new Character(itemIcon));
                    int lineEnd;
                    if (itemKind == '5') {
                        // a choice item keeps its marker character followed by three lines
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(block.charAt(pos + 3));

                        // Each pass appends the line break that ends the previous line plus the
                        // line that follows it. The stored text is therefore the marker followed
                        // by three choice lines separated by line breaks, which wrapText later
                        // splits apart again.
                        for(int choice = 0; choice < 3; ++choice) {
                            int lineStart = block.indexOf("\n", pos);
                            lineEnd = block.indexOf("\n", lineStart + 1);
                            if (lineEnd == -1) {
                                lineEnd = block.length();
                            }

                            buffer.append(block.substring(lineStart, lineEnd));
                            pos = lineEnd;
                        }

                        result[pageIndex].addElement(buffer.toString());
                    } else {
                        int textEnd = block.indexOf("\n", pos);
                        if (textEnd == -1) {
                            textEnd = block.length();
                        }

                        result[pageIndex].addElement(block.substring(pos + 3, textEnd));
                        pos = textEnd;
                    }

                    // Skips the line break so that pos points at the icon character of the next
                    // item line.
                    ++pos;
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Splits the text on line breaks, then fills each line word by word until adding the next word
     * would make it wider than 222 pixels. Words keep their trailing space. For example, "ab cd"
     * first measures "ab", then "ab cd", and stays a single line if that fits. An empty source
     * line yields an empty entry. A word wider than 222 pixels at the start of a line is preceded
     * by an empty entry.
     */
    private static Vector wrapText(String text) {
        Vector result = new Vector();
        int pos = 0;

        while(pos < text.length()) {
            int lineEnd = text.indexOf("\n", pos);
            if (lineEnd == -1) {
                lineEnd = text.length();
            }

            String line = text.substring(pos, lineEnd);
            pos = lineEnd + 1;
            String current = "";
            int wordStart = 0;

            while(wordStart < line.length()) {
                int wordEnd = line.indexOf(" ", wordStart);
                if (wordEnd == -1) {
                    wordEnd = line.length();
                }

                String next;
                // The width is measured without the word's trailing space, so a trailing space
                // alone never forces a break.
                if (TextRenderer.stringWidth(current + line.substring(wordStart, wordEnd)) > 222) {
                    result.addElement(current);
                    next = wordEnd < line.length() ? line.substring(wordStart, wordEnd + 1) : line.substring(wordStart);
                } else {
                    next = current + (wordEnd < line.length() ? line.substring(wordStart, wordEnd + 1) : line.substring(wordStart));
                }

                wordStart = wordEnd + 1;
                current = next;
            }

            result.addElement(current);
        }

        return result;
    }

    /**
     * Result codes: 0 no action, 1-3 choice with more items left, 4 advanced, 5 went back or
     * scrolled, 6 done, 7-9 choice made on the last item.
     */
    public final int handleKey(int key) {
        int result = 0;
        // The switch uses the kind of the item on screen when the key arrives. Key -6 matches the
        // left footer label and key -7 the right one.
        switch(kind) {
            case '1':
                if (key == -7) {
                    result = advanceItem() ? 6 : 4;
                    resetScroll();
                }
                break;
            case '2':
                if (key == -6) {
                    resetScroll();
                    result = 5;
                    retreatItem();
                }

                if (key == -7) {
                    result = advanceItem() ? 6 : 4;
                    resetScroll();
                }
                break;
            case '3':
                if (key == -6) {
                    result = 5;
                    retreatItem();
                    resetScroll();
                }

                // On a kind '3' item the right key ends the dialog at once, without advancing
                // through any remaining items.
                if (key == -7) {
                    result = 6;
                    resetScroll();
                }
                break;
            case '4':
                if (key == -7) {
                    result = 6;
                    resetScroll();
                }
                break;
            case '5':
                if (key == -6) {
                    result = 5;
                    retreatItem();
                    resetScroll();
                }

                // For choices, advanceItem reports whether this was the last item. Codes 1 to 3
                // report the choice and move on, while 7 to 9 report it and end the dialog.
                if (key == Canvas.KEY_NUM1) {
                    result = advanceItem() ? 7 : 1;
                    resetScroll();
                }

                if (key == Canvas.KEY_NUM2) {
                    result = advanceItem() ? 8 : 2;
                    resetScroll();
                }

                if (key == Canvas.KEY_NUM3) {
                    result = advanceItem() ? 9 : 3;
                    resetScroll();
                }
        }

        // The scroll keys are checked after the kind switch for every kind. They always return 5,
        // even when scroll could not move.
        if (key == -1) {
            scroll(false);
            result = 5;
        } else if (key == -2) {
            scroll(true);
            result = 5;
        }

        return result;
    }

    private void resetScroll() {
        scrollOffset = 0;
    }

    /**
     * Shifts the first visible line by one and returns whether it moved. Scrolling down stops once
     * the last line is on screen; for example, 12 lines with visibleCount 5 allow offsets 0 to 7.
     */
    private boolean scroll(boolean down) {
        boolean moved = false;
        if (down) {
            if (scrollOffset + visibleCount < lines.size()) {
                ++scrollOffset;
                moved = true;
            }
        } else if (scrollOffset > 0) {
            --scrollOffset;
            moved = true;
        }

        return moved;
    }

    /**
     * Draws the dialog between y 56 and y 156: an 80 pixel text box above a 20 pixel footer, both
     * 238 pixels wide and starting at x 1.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(1, 56, 238, 80);
        g.fillRect(1, 136, 238, 20);
        int rows = 0;
        int rowRest = 0;
        // Tiles dialogBg over both boxes together, an area of 238 by 100 pixels. Whole tiles are
        // drawn first, then drawRegion clips the partial last column and row. A 32 by 32 tile
        // gives 7 full columns plus a 14 pixel strip, and 3 full rows plus a 4 pixel strip.
        if (dialogBg != null) {
            int cols = 238 / dialogBg.getWidth();
            int colRest = 238 % dialogBg.getWidth();
            rows = 100 / dialogBg.getHeight();
            rowRest = 100 % dialogBg.getHeight();

            for(int row = 0; row < rows; ++row) {
                int col;
                for(col = 0; col < cols; ++col) {
                    g.drawImage(dialogBg, 1 + col * dialogBg.getWidth(), 56 + row * dialogBg.getHeight(), 0);
                }

                if (colRest > 0) {
                    g.drawRegion(dialogBg, 0, 0, colRest, dialogBg.getHeight(), 0, 1 + col * dialogBg.getWidth(), 56 + row * dialogBg.getHeight(), 0);
                }
            }

            if (rowRest > 0) {
                int col;
                for(col = 0; col < cols; ++col) {
                    g.drawRegion(dialogBg, 0, 0, dialogBg.getWidth(), rowRest, 0, 1 + col * dialogBg.getWidth(), 56 + rows * dialogBg.getHeight(), 0);
                }

                if (colRest > 0) {
                    g.drawRegion(dialogBg, 0, 0, colRest, rowRest, 0, 1 + col * dialogBg.getWidth(), 56 + rows * dialogBg.getHeight(), 0);
                }
            }
        }

        // For example, 'y' is at index 5, so its icon comes from row 1, column 0 of the sheet.
        // Only the icon at index 0 is drawn at the left edge. Every other icon goes to x 204,
        // flush with the right edge of the 240 pixel screen.
        int iconIndex = iconOrder.indexOf(iconKey);
        int iconCol = iconIndex;
        int iconRow = 0;
        if (iconIndex > 4) {
        	iconRow = 1;
        	iconCol = iconIndex - 5;
        }
        if (iconIndex == 0) {
            g.drawRegion(icons, iconCol * 36, iconRow * 50, 36, 50, 0, 0, 1, 0);
        } else {
		    g.drawRegion(icons, iconCol * 36, iconRow * 50, 36, 50, 0, 204, 1, 0);
        }

        // Each row takes the font height plus one pixel of spacing, so a 15 pixel font fits 80 /
        // 16 = 5 rows.
        visibleCount = 80 / (TextRenderer.getHeight() + 1);

        for(int index = scrollOffset; index < visibleCount + scrollOffset && index < lines.size(); ++index) {
            String line = lines.elementAt(index).toString();
            // A line starting with '#' is a title, drawn without its marker and centred on x 120.
            if (line.startsWith("#")) {
                String title = line.substring(1, line.length());
                TextRenderer.drawString(g, title, 120 - (TextRenderer.stringWidth(title) >> 1), 56 + (index - scrollOffset) * (TextRenderer.getHeight() + 1));
            } else {
                // A line beginning with the digit 1, 2 or 3 gets a 10 pixel grey box at its left,
                // the same digits as the number keys handleKey accepts for choices.
                if (line.startsWith("1") || line.startsWith("2") || line.startsWith("3")) {
                    g.setColor(0xC0C0C0);
                    g.drawRect(4, 60 + (index - scrollOffset) * (TextRenderer.getHeight() + 1), 10, 10);
                }

                TextRenderer.drawString(g, line, 7, 61 + (index - scrollOffset) * (TextRenderer.getHeight() + 1));
            }
        }

        // Draws gold borders around both boxes and a divider at x 120 that separates the footer's
        // left and right labels.
        g.setColor(0xA17E00);
        g.drawRect(1, 56, 238, 80);
        g.drawRect(1, 136, 238, 20);
        g.drawLine(120, 136, 120, 156);
        drawFooter(g, kind);
        g.setColor(0xFFFFFF);
        // White triangles show hidden lines: one pointing up at the top when the text is scrolled
        // down, and one pointing down at the bottom when lines remain below.
        if (scrollOffset > 0) {
            g.drawLine(232, 58, 234, 58);
            g.drawLine(231, 59, 235, 59);
            g.drawLine(230, 60, 236, 60);
        }

        if (scrollOffset + visibleCount < lines.size()) {
            g.drawLine(230, 132, 236, 132);
            g.drawLine(231, 133, 235, 133);
            g.drawLine(232, 134, 234, 134);
        }

    }
}
