import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Pager for the diary screen. Displays a text resource (/z<page>) wrapped
// into lines, with a marker drawn in front of each entry. Supports scrolling.
public final class DiaryPager {
    private boolean loaded = false;
    private Vector lines; // wrapped text lines
    private int lineCount; // number of source lines (one entry each)
    private int[] itemStates; // markers for the entries
    private int page = 0;

    private int scrollPos = 0; // first visible line index
    /**
     * Set by paint from the 60 px text area (y 76 to 136) divided by the line pitch lineHeight +
     * 1; a line height of 14 gives 60 / 15 = 4 lines. scroll() reads it, so it is 0 until the
     * first paint.
     */
    int visibleCount = 0; // max lines visible on screen

    // Load text page by index (resource z<index>) and parse/wrap it.
    public final void setTask(int pageNumber) {
        try {
            // Page 3 reads "/z3".
            String raw = ResourceLoader.loadString("/z" + pageNumber, 2);
            // wrapText also stores the entry count in lineCount, so it must run before itemStates
            // is sized on the next line.
            lines = wrapText(raw);
            itemStates = new int[lineCount];
            page = pageNumber;

            // Initialize all item states to 0 (open)
            int i = 0;
            // Every newly loaded page starts with all entries open.
            while (i < lineCount) {
                itemStates[i] = 0;
                i++;
            }
            // Reached only when reading and wrapping both succeed; a failed load leaves every
            // field as it was, so the previous page stays shown.
            loaded = true;
        } catch (Exception e) {
            // ignore load errors; leave pager empty
        }
    }

    public final int getTask() {
        return page;
    }

    // Set state for an entry: -1 crossed out, 0 open, 1 checked
    public final void setEntryState(int index, int state) {
        // Out-of-range indexes are ignored; the state value itself is not checked.
        if (index < lineCount && index > -1) {
            itemStates[index] = state;
        }
    }

    // Returns true if all entries have been set to a non-zero state
    public final boolean isComplete() {
        // With no entries, including before any load, count and lineCount are both 0 and this
        // returns true.
        int count = 0;
        int i = 0;
        while (i < lineCount) {
            if (itemStates[i] != 0) {
                count++;
            }
            i++;
        }
        return count == lineCount;
    }

    public final int getEntryState(int index) {
        // An out-of-range index, or no page loaded yet, reads as 0 (open).
        try {
            return itemStates[index];
        } catch (Exception e) {
            return 0;
        }
    }

    // Wrap raw page text into fixed-width lines. The first wrapped line of each
    // source line starts with '#', marking the start of an entry.
    private Vector wrapText(String raw) {
        Vector vector = new Vector();
        // This local shadows the field; the field is written only after wrapping ends.
        int lineCount = 0;
        int start = 0;
        while (start < raw.length()) {
            // Only '\n' separates entries. A trailing newline adds no entry because the loop ends
            // when start reaches the length, while a blank line in the middle becomes an entry
            // holding just '#'.
            int nl = raw.indexOf("\n", start);
            if (nl == -1) nl = raw.length();
            // Mark each source line with a leading '#' sentinel used by renderer
            String paragraph = "#" + raw.substring(start, nl);
            lineCount++;
            start = nl + 1;
            // Split paragraph into words and pack into lines up to 222px wide
            int wordStart = 0;
            String currentLine = "";
            while (wordStart < paragraph.length()) {
                int space = paragraph.indexOf(" ", wordStart);
                if (space == -1) space = paragraph.length();
                // measure current buffer + next word block
                if (TextRenderer.stringWidth(currentLine + paragraph.substring(wordStart, space)) > 222) {
                    // push current and start new line with the current word block
                    vector.addElement(currentLine);
                    // The width test leaves out the word's trailing space, so a packed line may
                    // end in a space past 222 px.
                    currentLine = (space < paragraph.length()) ? paragraph.substring(wordStart, space + 1) : paragraph.substring(wordStart);
                } else if (space < paragraph.length()) {
                    // include trailing space if there is more text
                    currentLine += paragraph.substring(wordStart, space + 1);
                } else {
                    // last block (may be empty)
                    currentLine += paragraph.substring(wordStart);
                }
                // Two spaces in a row give an empty block, which is kept as a single space.
                wordStart = space + 1;
            }
            // Every source line, even an empty one, leaves at least one wrapped line.
            vector.addElement(currentLine);
        }
        this.lineCount = lineCount;
        return vector;
    }

    public final void dismiss() {
        scrollPos = 0;
    }

    /**
     * Returns true only if the position changed. Scrolling down reads lines, so a page must have
     * been loaded first.
     */
    public final boolean scroll(boolean down) {
        if (down) {
            // Down stops once the last line is inside the window.
            if (scrollPos + visibleCount < lines.size()) {
                scrollPos++;
                return true;
            }
        } else if (scrollPos > 0) {
            scrollPos--;
            return true;
        }
        return false;
    }

    private static void drawFooter(Graphics g, String left, String right) {
        if (left != null) {
            // y 139 lies inside the footer box, which spans 136 to 156.
            TextRenderer.drawString(g, left, 5, 139);
        }
        if (right != null) {
            int w = TextRenderer.stringWidth(right);
            // Right-aligned 5 px from the 240 px edge: a 30 px label starts at x 205.
            TextRenderer.drawString(g, right, 240 - w - 5, 139);
        }
    }

    public final void paint(Graphics g) {
        if (loaded) {
            // background
            g.setColor(0);
            g.fillRect(2, 56, 236, 80);
            g.fillRect(2, 136, 236, 20);

            // paint tiled background image if available
            if (Assets.dialogBg != null) {
                int completeTilesX = 0;
                int completeTilesY = 0;
                // Tiles cover 236x100 starting at (1, 56). Example: a 32x32 image gives 7 full
                // columns plus a 12 px strip, and 3 full rows plus a 4 px strip.
                int tiles_x = 236 / Assets.dialogBg.getWidth();
                int extra_tile_x = 236 % Assets.dialogBg.getWidth();
                int tiles_y = 100 / Assets.dialogBg.getHeight();
                int extra_tile_y = 100 % Assets.dialogBg.getHeight();

                while (completeTilesY < tiles_y) {
                    while (completeTilesX < tiles_x) {
                        g.drawImage(Assets.dialogBg, 1 + completeTilesX * Assets.dialogBg.getWidth(), 56 + completeTilesY * Assets.dialogBg.getHeight(), 0);
                        completeTilesX++;
                    }
                    // Partial tile at the right end of each full row.
                    if (extra_tile_x > 0) {
                        g.drawRegion(Assets.dialogBg, 0, 0, extra_tile_x, Assets.dialogBg.getHeight(), 0, 1 + tiles_x * Assets.dialogBg.getWidth(), 56 + completeTilesY * Assets.dialogBg.getHeight(), 0);
                    }
                    completeTilesX = 0;
                    completeTilesY++;
                }
                if (extra_tile_y > 0) {
                    completeTilesY = 0;
                    // completeTilesY is reused here as the column counter for the bottom strip.
                    while (completeTilesY < tiles_x) {
                        g.drawRegion(Assets.dialogBg, 0, 0, Assets.dialogBg.getWidth(), extra_tile_y, 0, 1 + completeTilesY * Assets.dialogBg.getWidth(), 56 + tiles_y * Assets.dialogBg.getHeight(), 0);
                        completeTilesY++;
                    }
                    if (extra_tile_x > 0) {
                        // Corner piece where the right and bottom strips meet.
                        g.drawRegion(Assets.dialogBg, 0, 0, extra_tile_x, extra_tile_y, 0, 1 + tiles_x * Assets.dialogBg.getWidth(), 56 + tiles_y * Assets.dialogBg.getHeight(), 0);
                    }
                }
            }

            // header
            g.setColor(0x000096);
            g.drawRect(2, 56, 236, 80);
            // Title centred on x 120, half the 240 px width.
            TextRenderer.drawString(g, "\u0414\u043d\u0435\u0432\u043d\u0438\u043a", 120 - TextRenderer.stringWidth("\u0414\u043d\u0435\u0432\u043d\u0438\u043a") / 2, 59);
            g.setColor(0x000096);
            g.drawLine(2, 76, 236, 76);

            // compute how many lines we can show
            visibleCount = 60 / (TextRenderer.getHeight() + 1);

            // count item-lines above current scroll position so we know which item index to use
            int itemIdx = 0;
            // Entries scrolled above the window are counted so the first visible '#' line reads
            // the right itemStates slot. Example: '#' lines at 0 and 3 with scrollPos 4 start
            // itemIdx at 2.
            if (scrollPos > 0) {
                for (int i = 0; i < scrollPos; i++) {
                    String s = lines.elementAt(i).toString();
                    if (s.startsWith("#")) {
                        itemIdx++;
                    }
                }
            }

            // render visible lines
            for (int i = scrollPos; i < visibleCount + scrollPos && i < lines.size(); i++) {
                String text = lines.elementAt(i).toString();
                // The '#' is replaced by four spaces, leaving x 7 to 16 free for the marker. A
                // state other than -1, 0 or 1 draws nothing for this line, but itemIdx still moves
                // on.
                if (text.startsWith("#")) {
                    // item lines begin with '#': render based on itemStates
                    if (itemStates[itemIdx] == -1) { // crossed out
                        text = "    " + text.substring(1, text.length());
                        // draw a short red dash in front of the entry
                        g.setColor(0xFF0000);
                        // Two one-pixel lines make a dash 2 px thick at offsets 7 and 8.
                        g.drawLine( 7, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 7,  16, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 7);
                        g.drawLine( 7, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 8,  16, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 8);
                        // draw text
                        TextRenderer.drawString(g, text,  5, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 3);
                    }
                    if (itemStates[itemIdx] == 0) { // open
                        text = "    " + text.substring(1, text.length());
                        TextRenderer.drawString(g, text,  5, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 3);
                    }
                    // Text goes first so the green check is drawn over the blank prefix.
                    if (itemStates[itemIdx] == 1) { // checked -> draw check mark
                        TextRenderer.drawString(g, "    " + text.substring(1, text.length()), 5, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 3);
                        g.setColor(0x00FF00);
                        // draw check mark (simple polyline)
                        g.drawLine( 8, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 5,  11, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 11);
                        g.drawLine( 7, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 5,  11, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 12);
                        g.drawLine( 11, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 11, 15, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 3);
                        g.drawLine( 11, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 12,  16, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 3);
                    }
                    itemIdx++;
                } else {
                    // normal line
                    TextRenderer.drawString(g, text, 5, 76 + (i - scrollPos) * (TextRenderer.getHeight() + 1) + 3);
                }
            }

            // footer with the soft key label
            g.setColor(0x000096);
            g.drawRect(2, 136, 236, 20);
            // Splits the footer into two soft key halves; only the left label is drawn.
            g.drawLine(120, 136, 120, 156);
            drawFooter(g, Labels.leftSoftKeyLabel, null);

            // scroll arrows (shown when more lines above/below)
            g.setColor(0xFFFFFF);
            if (scrollPos > 0) {
                g.drawLine(232, 78,  234, 78);
                g.drawLine(231, 79,  235, 79);
                g.drawLine(230, 80,  236, 80);
            }
            // Same test as scroll(true), so this arrow shows exactly when scrolling down would
            // succeed.
            if (scrollPos + visibleCount < lines.size()) {
                g.drawLine(230, 132,  236, 132);
                g.drawLine(231, 133, 235, 133);
                g.drawLine(232, 134, 234, 134);
            }
        } else {
            // Nothing is drawn while no page is loaded.
            g.setColor(0);
        }
    }
}
