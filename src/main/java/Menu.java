import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The menu screens, painted by GameView in render state 5 and driven by its handleKeys state 1.
 * Pages: 9 the sound question, 0 the item list, 2 options, 4 and 5 scrolling text, 6 the site
 * link, 7 the exit confirm. The texts come from /menu: one '@'-separated section per page number,
 * each holding the left soft-key label, the right soft-key label, the title, then the page's lines
 * (page 0: the nine item names; page 2: the option labels, then the words for on and off).
 */
public final class Menu {
    public int page = 9;
    /** Selected option of page 2: 0 sound, 2 makes GameView rebuild the zone on the next continue. */
    public int option = 0;
    /**
     * Frames left before a page has opened; GameView hands input back to state 1 once it is 0.
     * Pages open at once, so it stays 0.
     */
    public int transition = 0;
    private final int width;
    private final int height;
    private final int lineHeight = TextRenderer.getHeight() + 1;
    private final Vector[] texts = new Vector[10];
    // Items 0-8 of page 0: new game, shop, options, offer, help, about, site, exit, continue.
    private final boolean[] enabled = {true, true, true, true, true, true, true, true, true};
    private int selected = 0;
    private Vector lines = new Vector();
    private int scrollPos = 0;

    /**
     * width and height are the screen size; the game always runs full screen, so the third
     * argument changes nothing.
     */
    public Menu(int width, int height, boolean fullScreen) {
        this.width = width;
        this.height = height;
        try {
            Vector sections = split(ResourceLoader.loadString("/menu", 2), "@");
            for (int i = 0; i < sections.size(); i++) {
                this.texts[i] = split((String) sections.elementAt(i), "\r\n");
            }
        } catch (Exception e) {
        }
    }

    private static Vector split(String s, String mark) {
        Vector v = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(mark, start)) != -1) {
            v.addElement(s.substring(start, end));
            start = end + mark.length();
        }
        v.addElement(s.substring(start));
        return v;
    }

    // Line n of the current page's section: 0 left label, 1 right label, 2 title, 3 on the body.
    private String text(int n) {
        return (String) this.texts[this.page].elementAt(n);
    }

    /** Selects the next (or previous) enabled item, wrapping round; disabled items are skipped. */
    public final void move(boolean forward) {
        do {
            this.selected = (this.selected + (forward ? 1 : 8)) % 9;
        } while (!this.enabled[this.selected]);
    }

    public final int getSelected() {
        return this.selected;
    }

    /** Disabling the selected item moves the selection on to the next enabled one. */
    public final void setItemEnabled(int item, boolean on) {
        this.enabled[item] = on;
        if (!on && this.selected == item) {
            move(true);
        }
    }

    /** Sets up the page GameView has just put in page: the first option, the text's top line. */
    public final void enterPage() {
        this.option = 0;
        this.scrollPos = 0;
        this.lines = new Vector();
        if (this.page == 4 || this.page == 5) {
            for (int i = 3; i < this.texts[this.page].size(); i++) {
                wrap(text(i));
            }
        }
    }

    // Adds s to lines, broken at spaces into lines that fit the screen less 5 px each side.
    private void wrap(String s) {
        while (TextRenderer.stringWidth(s) > this.width - 10) {
            int cut = s.lastIndexOf(' ');
            while (cut > 0 && TextRenderer.stringWidth(s.substring(0, cut)) > this.width - 10) {
                cut = s.lastIndexOf(' ', cut - 1);
            }
            // A single word wider than the screen stays whole.
            if (cut <= 0) {
                break;
            }
            this.lines.addElement(s.substring(0, cut));
            s = s.substring(cut + 1);
        }
        this.lines.addElement(s);
    }

    /** Option 0 switches sound; option 2 is acted on by GameView alone. */
    public final void toggleOption() {
        if (this.option == 0) {
            SoundManager.setEnabled(!SoundManager.isEnabled());
        }
    }

    /** The options are 0 and 2, so either direction moves to the other one. */
    public final void moveOption(boolean down) {
        this.option = this.option == 0 ? 2 : 0;
    }

    // Text lines between the title and the soft-key labels.
    private int bodyTop() {
        return 8 + 2 * this.lineHeight;
    }

    private int footerY() {
        return this.height - this.lineHeight - 4;
    }

    // Lines of page 4 or 5 in view at once, leaving 8 px above the soft-key labels.
    private int visibleCount() {
        return (footerY() - 8 - bodyTop()) / this.lineHeight;
    }

    /** Returns true only if the text moved; down stops once the last line is in view. */
    public final boolean scroll(boolean down) {
        if (down) {
            if (this.scrollPos + visibleCount() < this.lines.size()) {
                this.scrollPos++;
                return true;
            }
        } else if (this.scrollPos > 0) {
            this.scrollPos--;
            return true;
        }
        return false;
    }

    public final void reset() {
        this.page = 0;
    }

    private void drawCentred(Graphics g, String s, int y) {
        TextRenderer.drawString(g, s, (this.width - TextRenderer.stringWidth(s)) / 2, y);
    }

    /** GameView has cleared the screen (and drawn the logo on page 0). */
    public final void paint(Graphics g) {
        int y = bodyTop();
        if (this.page == 0) {
            // The selected item sits between the soft-key labels, which are arrows here.
            drawCentred(g, text(3 + this.selected), footerY());
        } else {
            drawCentred(g, text(2), 8);
        }
        switch (this.page) {
            case 2:
                for (int i = 0; i < 2; i++) {
                    String s = text(3 + i);
                    if (i == 0) {
                        s = s + ": " + text(SoundManager.isEnabled() ? 5 : 6);
                    }
                    TextRenderer.drawString(g, s, 10, y + 2 * i * this.lineHeight);
                    if (this.option == 2 * i) {
                        g.setColor(0xFFFFFF);
                        g.drawRect(5, y + 2 * i * this.lineHeight - 2, this.width - 11, this.lineHeight + 2);
                    }
                }
                break;
            case 4:
            case 5:
                for (int i = this.scrollPos; i < this.lines.size() && i < this.scrollPos + visibleCount(); i++) {
                    TextRenderer.drawString(g, (String) this.lines.elementAt(i), 5, y);
                    y += this.lineHeight;
                }
                break;
            case 6:
            case 7:
            case 9:
                for (int i = 3; i < this.texts[this.page].size(); i++) {
                    drawCentred(g, text(i), y);
                    y += this.lineHeight;
                }
                if (this.page == 6 && GameView.siteUrl != null) {
                    drawCentred(g, GameView.siteUrl, y + this.lineHeight);
                }
                break;
            default:
                break;
        }
        // Page 6 opens nothing without a SiteURL, so its left label is left out then.
        if (this.page != 6 || GameView.siteUrl != null) {
            TextRenderer.drawString(g, text(0), 5, footerY());
        }
        TextRenderer.drawString(g, text(1), this.width - TextRenderer.stringWidth(text(1)) - 5, footerY());
    }
}
