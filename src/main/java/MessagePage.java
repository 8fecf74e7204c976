/*
 * Builds and paints the text pages of a code-verification message on a 240 by 320 screen. The
 * constructor reads a '#'-separated text resource and four JAD properties, joins them into page
 * texts, and wraps each text into a Vector of lines. The state field chooses the page that paint
 * draws, and confirm and setMode change it. The page drawing methods write lineCount and
 * linesPerPage, which scroll then reads to limit scrollOffset, so a page must be painted before
 * scrolling has any effect.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessagePage {
  /** Stores the text of the first page of the message. */
  private Vector primaryLines;

  /** Stores the text of the NO-SMS message. */
  private Vector secondaryLines;

  /** Stores the text of the manual verification page of the message. */
  private Vector tertiaryLines;

  /** Stores the message header. */
  private Vector headerLines;

  /** Stores the message footer. */
  private Vector footerLines;

  /** Stores the wrapped payment text, shown after the page text. */
  private Vector extraLines;

  /** Stores the Short Number read from the JAD. */
  private String shortNumber;

  /** Stores the Payment Text read from the JAD. */
  private String paymentText;

  /** Stores the Code read from the JAD. */
  private String code;

  /** Stores the noSMS flag read from the JAD. */
  private String noSms;

  /** Stores if the sms is enabled */
  public static boolean smsEnabled = true;
  /**
   * The font that wrapTextWithFont measures with; the field is set before the constructor body
   * runs.
   */
  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);

  /** Indicates if the code has been verified. */
  public boolean verified = false;

  /** Contains the number of available lines in the Vectors. */
  int lineCount;

  /** Contains the number of lines from the message that will be displayed in the screen. */
  int linesPerPage;

  /** Contains the number of rendered lines until the moment for the scroll feature. */
  int scrollOffset = 0;

  /**
   * <pre>
   *  * Values:
   *  * 0: initial page (primary)
   *  * 1: verification page (result)
   *  * 2: verification page (manual)
   *  * 3: initial page when SMS is disabled (secondary)
   * </pre>
   */
  private int state = 0;

  /** Constructor. */
  public MessagePage() {
    String binData = null;
    // If loading throws, the constructor returns at once, so every line vector and every JAD value
    // stays null.
    try {
      binData = ResourceLoader.loadString("/d", 2);
    } catch (Exception ignore) {
      return;
    }

    // The four JAD values are spliced into the page texts below; a missing property gives null,
    // which StringBuffer.append writes as the text "null".
    shortNumber = GameMidlet.instance.getAppProperty("Short-Number");
    paymentText = GameMidlet.instance.getAppProperty("Payment-Text");
    code = GameMidlet.instance.getAppProperty("Code");
    noSms = GameMidlet.instance.getAppProperty("noSMS");
    // Any noSMS value other than "0" starts on the no-SMS page; smsEnabled is static and nothing
    // in this class sets it back to true, so it stays false for later instances in the same run.
    if ((noSms != null) && (!noSms.equals("0"))) {
      smsEnabled = false;
      state = 3;
    }

    StringBuffer buffer = new StringBuffer(binData.length());

    // Order of the '#'-separated fields:
    // * Primary text
    // * Secondary text
    // * Tertiary text
    // * Header
    // * Footer

    int iniciolinha = 0;
    int finallinha = 0;
    String linhac;

    // Text before the first '#' is skipped, and each field is the text between one '#' and the
    // next, so the nine fields read here need ten '#' characters; if one is missing, indexOf
    // returns -1 and substring throws, which the constructor does not catch.
    iniciolinha = binData.indexOf('#');
    finallinha = binData.indexOf('#', iniciolinha + 1);
    buffer.append(binData.substring(iniciolinha + 1, finallinha));
    iniciolinha = finallinha;
    finallinha = binData.indexOf('#', iniciolinha + 1);
    // The second field is kept in linhac because it also ends the no-SMS text.
    linhac = binData.substring(iniciolinha + 1, finallinha);
    buffer.append('\n').append(linhac);
    // Primary page text: field 1, a line break, then field 2.
    primaryLines = wrapText(buffer.toString());
    buffer.delete(0, buffer.length());

    iniciolinha = finallinha;
    finallinha = binData.indexOf('#', iniciolinha + 1);
    buffer.append(binData.substring(iniciolinha + 1, finallinha));
    iniciolinha = finallinha;
    finallinha = binData.indexOf('#', iniciolinha + 1);
    // No-SMS text: field 3, a space, the code, field 4, the short number, a period and line break,
    // then field 2 again; fields "Send" and " to " with code ABC and number 1234 give "Send ABC to
    // 1234." followed by field 2.
    buffer
        .append(' ')
        .append(code)
        .append(binData.substring(iniciolinha + 1, finallinha))
        .append(shortNumber)
        .append(".\n")
        .append(linhac);
    secondaryLines = wrapText(buffer.toString());
    buffer.delete(0, buffer.length());

    iniciolinha = finallinha;
    finallinha = binData.indexOf('#', iniciolinha + 1);
    buffer.append(binData.substring(iniciolinha + 1, finallinha));
    iniciolinha = finallinha;
    finallinha = binData.indexOf('#', iniciolinha + 1);
    // Manual page text: field 5, a line break, field 6, the code and a space, then field 7 and the
    // short number.
    buffer
        .append('\n')
        .append(binData.substring(iniciolinha + 1, finallinha))
        .append(code)
        .append(' ');
    iniciolinha = finallinha;
    finallinha = binData.indexOf('#', iniciolinha + 1);
    buffer
        .append(binData.substring(iniciolinha + 1, finallinha))
        .append(shortNumber);
    tertiaryLines = wrapText(buffer.toString());
    buffer.delete(0, buffer.length());

    iniciolinha = finallinha;
    finallinha = binData.indexOf('#', iniciolinha + 1);
    // Field 8 is the header, drawn above the primary and no-SMS pages.
    buffer.append(binData.substring(iniciolinha + 1, finallinha));
    headerLines = wrapText(buffer.toString());
    buffer.delete(0, buffer.length());

    iniciolinha = finallinha;
    finallinha = binData.indexOf('#', iniciolinha + 1);
    buffer.append(binData.substring(iniciolinha + 1, finallinha));
    // Field 9 is the footer, the only text of the verified page (state 1).
    footerLines = wrapText(buffer.toString());
    buffer.delete(0, buffer.length());

    // The payment text is wrapped with the font field because the page methods draw it through
    // Graphics with that font, not through TextRenderer.
    if (paymentText != null) {
      extraLines = wrapTextWithFont(paymentText);
    }
  }

  /**
   * Splits a text at its line breaks and wraps each line into parts no wider than 222 pixels,
   * measured with the text renderer.
   */
  private static Vector wrapText(String text) {
    Vector lines = new Vector();
    int line_ini = 0;
    int line_fim = 0;

    // Each pass takes the text up to the next '\n'; a trailing '\n' adds no empty line, but two in
    // a row give an empty string entry.
    while (line_ini < text.length()) {
      line_fim = text.indexOf("\n", line_ini);
      if (line_fim == -1) {
        line_fim = text.length();
      }
      String linha = text.substring(line_ini, line_fim);
      line_ini = line_fim + 1;
      String parcial = "";
      int word_ini = 0;
      int word_fim = 0;

      while (word_ini < linha.length()) {
        word_fim = linha.indexOf(" ", word_ini);
        if (word_fim == -1) {
          word_fim = linha.length();
        }
        String word = linha.substring(word_ini, word_fim);

        // The test measures the current word without its trailing space but includes the space
        // kept on the previous word; a word too wide on its own while parcial is empty pushes an
        // empty string first, then stands alone on an over-wide line.
        if (TextRenderer.stringWidth(parcial + word) > 222) {
          lines.addElement(parcial);
          // Each word keeps the space that follows it, so every part but a line's last ends with a
          // space; a run of spaces yields empty words that each add one space.
          parcial =
              word_fim < linha.length()
                  ? linha.substring(word_ini, word_fim + 1)
                  : linha.substring(word_ini);
        } else {
          parcial +=
              word_fim < linha.length()
                  ? linha.substring(word_ini, word_fim + 1)
                  : linha.substring(word_ini);
        }
        word_ini = word_fim + 1;
      }
      // The last part is added even when empty, so each input line yields at least one entry.
      lines.addElement(parcial);
    }
    return lines;
  }

  /** Same as wrapText, but measures the width with the system font. */
  private Vector wrapTextWithFont(String text) {
    Vector lines = new Vector();
    int line_ini = 0;
    int line_fim = 0;

    while (line_ini < text.length()) {
      line_fim = text.indexOf("\n", line_ini);
      if (line_fim == -1) {
        line_fim = text.length();
      }
      String linha = text.substring(line_ini, line_fim);
      line_ini = line_fim + 1;
      String parcial = "";
      int word_ini = 0;
      int word_fim = 0;

      while (word_ini < linha.length()) {
        word_fim = linha.indexOf(" ", word_ini);
        if (word_fim == -1) {
          word_fim = linha.length();
        }
        String word = linha.substring(word_ini, word_fim);

        // Mirrors wrapText step for step; only the width source differs, so the breaks match how
        // the page methods draw these lines.
        if (this.font.stringWidth(parcial + word) > 222) {
          lines.addElement(parcial);
          parcial =
              word_fim < linha.length()
                  ? linha.substring(word_ini, word_fim + 1)
                  : linha.substring(word_ini);
        } else {
          parcial +=
              word_fim < linha.length()
                  ? linha.substring(word_ini, word_fim + 1)
                  : linha.substring(word_ini);
        }
        word_ini = word_fim + 1;
      }
      lines.addElement(parcial);
    }
    return lines;
  }

  /**
   * Puts the left label 5 pixels from the left edge and the right label right-aligned 5 pixels
   * from the right edge, both one text row above the bottom (y 304 for a 16 pixel height); a null
   * label is skipped and a failing draw is ignored.
   */
  private static void drawBottomLabels(Graphics g, String strLeft, String strRight) {
    if (strLeft != null) {
      try {
        TextRenderer.drawString(
            g,
            strLeft,
            5,
            320 - TextRenderer.getHeight());
      } catch (Exception ignore) {
      }
    }

    if (strRight != null) {
      try {
        TextRenderer.drawString(
            g,
            strRight,
            240 - TextRenderer.stringWidth(strRight) - 5,
            320 - TextRenderer.getHeight());
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * Moves the scroll offset by one line, staying within the available lines.
   *
   * @param direction: - true: next line - false: previous line
   */
  public final void scroll(boolean direction) {

    // With 20 lines and 15 per page the offset stops at 5, since 5 + 1 + 15 exceeds 20; the
    // primary and no-SMS pages share this offset and setMode does not reset it.
    if (direction) {
      if (this.scrollOffset + 1 + linesPerPage > lineCount) {
        return;
      }
      this.scrollOffset += 1;
    } else {
      if (this.scrollOffset <= 0) {
        return;
      }
      this.scrollOffset -= 1;
    }
  }

  // Metodo que exibe a primeira parte da mensagem
  private void drawPrimaryPage(Graphics g) {
    int header_lines = 0;
    try {
      // Header lines are centred on x 120 and stacked 12 pixels apart from y 10, whatever the font
      // height.
      for (header_lines = 0; header_lines < headerLines.size(); header_lines++) {
        TextRenderer.drawString(
            g,
            ((String) headerLines.elementAt(header_lines)),
            120
                - TextRenderer.stringWidth(((String) headerLines.elementAt(header_lines))) / 2,
            10 + header_lines * 12);
      }

      // Space for the scrolling text is the screen height less three text rows and 4 pixels; with
      // a 16 pixel height this is 268, giving 268 / 17 = 15 visible lines.
      int neededh =
          320
              - (TextRenderer.getHeight() * 3)
              - 4;

      // Page lines and payment lines count as one list that scroll moves through.
      lineCount = primaryLines.size();
      if (extraLines != null) {
        lineCount += extraLines.size();
      }
      linesPerPage = neededh / (TextRenderer.getHeight() + 1);
      g.setColor(0xFFFFFF);
      g.setFont(font);

      // Rows start at scrollOffset; indexes below primaryLines.size() come from the page text and
      // the rest from the payment text.
      for (int line = scrollOffset; line < linesPerPage + scrollOffset; line++) {
        String currentLine;
        if (line < primaryLines.size()) {
          currentLine = primaryLines.elementAt(line).toString();
          // A leading \r marks a line to centre on x 120 and is removed before drawing; only the
          // first wrapped part of a source line can carry it.
          if (currentLine.startsWith("\r")) {
            currentLine = currentLine.substring(1, currentLine.length());
            // Rows sit h + 1 pixels apart from 160 - neededh / 2 + 8; with h 16 the first row is
            // at y 34 and the next at 51.
            TextRenderer.drawString(
                g,
                currentLine,
                120 - (TextRenderer.stringWidth(currentLine) >> 1),
                160
                    - (neededh >> 1)
                    + ((line - scrollOffset) * (TextRenderer.getHeight() + 1))
                    + 8);
          } else {
            TextRenderer.drawString(
                g,
                currentLine,
                11,
                160
                    - (neededh >> 1)
                    + ((line - scrollOffset) * (TextRenderer.getHeight() + 1))
                    + 8);
          }
        } else if (line < primaryLines.size() + extraLines.size()) {
          currentLine = extraLines.elementAt(line - primaryLines.size()).toString();
          if (currentLine.startsWith("\r")) {
            currentLine = currentLine.substring(1, currentLine.length());
            // Payment lines go through Graphics with the font set above, so their widths match
            // wrapTextWithFont; MIDP treats anchor 0 as top-left.
            g.drawString(
                currentLine,
                120 - (font.stringWidth(currentLine) >> 1),
                (160
                    - (neededh >> 1)
                    + ((line - scrollOffset) * (TextRenderer.getHeight() + 1))
                    + 8),
                0);
          } else {
            g.drawString(
                currentLine,
                11,
                (160
                    - (neededh >> 1)
                    + ((line - scrollOffset) * (TextRenderer.getHeight() + 1))
                    + 8),
                0);
          }
        } else {
          break;
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    // Labels are drawn after the catch, so they appear even when drawing the text fails.
    drawBottomLabels(g, Labels.leftLabel, Labels.rightLabel);
  }

  // Metodo que exibe a segunda parte da mensagem
  private void drawSecondaryPage(Graphics g) {
    int header_lines = 0;

    try {
      for (header_lines = 0; header_lines < headerLines.size(); header_lines++) {
        TextRenderer.drawString(
            g,
            ((String) headerLines.elementAt(header_lines)),
            120
                - TextRenderer.stringWidth(((String) headerLines.elementAt(header_lines))) / 2,
            10 + header_lines * 12);
      }

      int neededh =
          320
              - (TextRenderer.getHeight() * 3)
              - 4;

      // Same layout and scroll handling as the primary page, reading secondaryLines.
      lineCount = secondaryLines.size();
      if (extraLines != null) {
        lineCount += extraLines.size();
      }
      linesPerPage = neededh / (TextRenderer.getHeight() + 1);

      g.setColor(0xFFFFFF);
      g.setFont(font);

      for (int line = scrollOffset; line < linesPerPage + scrollOffset; line++) {
        String currentLine;
        if (line < secondaryLines.size()) {
          currentLine = secondaryLines.elementAt(line).toString();
          if (currentLine.startsWith("\r")) {
            currentLine = currentLine.substring(1, currentLine.length());
            TextRenderer.drawString(
                g,
                currentLine,
                120 - (TextRenderer.stringWidth(currentLine) >> 1),
                160
                    - (neededh >> 1)
                    + ((line - scrollOffset) * (TextRenderer.getHeight() + 1))
                    + 8);
          } else {
            TextRenderer.drawString(
                g,
                currentLine,
                11,
                160
                    - (neededh >> 1)
                    + ((line - scrollOffset) * (TextRenderer.getHeight() + 1))
                    + 8);
          }
        } else if (line < secondaryLines.size() + extraLines.size()) {
          currentLine = extraLines.elementAt(line - secondaryLines.size()).toString();
          if (currentLine.startsWith("\r")) {
            currentLine = currentLine.substring(1, currentLine.length());
            g.drawString(
                currentLine,
                120 - (font.stringWidth(currentLine) >> 1),
                (160
                    - (neededh >> 1)
                    + ((line - scrollOffset) * (TextRenderer.getHeight() + 1))
                    + 8),
                0);
          } else {
            g.drawString(
                currentLine,
                11,
                (160
                    - (neededh >> 1)
                    + ((line - scrollOffset) * (TextRenderer.getHeight() + 1))
                    + 8),
                0);
          }
        } else {
          break;
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    // Only the right label is drawn here, unlike the primary page.
    drawBottomLabels(g, null, Labels.rightLabel);
  }

  // Metodo que exibe a terceira parte da mensagem
  private void drawTertiaryPage(Graphics g) {
    int line;
    int neededh = 0;
    int selected = 0;
    String currentLine;


    try {
      // No header is drawn, so only two rows and 4 pixels are reserved; with h 16 this is 284,
      // giving 16 visible lines.
      neededh = 320 - (TextRenderer.getHeight() << 1) - 4;
      lineCount = tertiaryLines.size();
      linesPerPage = neededh / (TextRenderer.getHeight() + 1);
      g.setColor(0xFFFFFF);

      // Drawing always starts at the first line, and scrollOffset is not read here, though
      // lineCount is still updated for scroll.
      for (line = 0; line + selected < linesPerPage + selected; line++) {
        if (line + selected < tertiaryLines.size()) {
          currentLine = tertiaryLines.elementAt(line + selected).toString();
          if (currentLine.startsWith("\r")) {
            currentLine = currentLine.substring(1, currentLine.length());
            // Rows start 25 pixels below the block start instead of 8, and the font is not set on
            // g on this page.
            TextRenderer.drawString(
                g,
                currentLine,
                (120 - (TextRenderer.stringWidth(currentLine) >> 1)),
                (160
                    - (neededh >> 1)
                    + (line * (TextRenderer.getHeight() + 1))
                    + 25));
          } else {
            TextRenderer.drawString(
                g,
                currentLine,
                11,
                (160
                    - (neededh >> 1)
                    + (line * (TextRenderer.getHeight() + 1))
                    + 25));
          }
        } else {
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    drawBottomLabels(g, null, Labels.rightLabel);
  }

  /** Verifies code. */
  public final void confirm() {
    // After one check passes, later calls go straight to the verified page without checking again;
    // a failed check leads to the manual page and is checked again on the next call.
    if (!verified) {
      verified = CodeChecker.check(code, shortNumber);
      if (!verified) {
        state = 2;
        return;
      }
    }
    state = 1;
  }

  public final int getMode() {
    return state;
  }

  public final void setMode(int s) {
    // Both initial-page values map to whichever initial page matches smsEnabled, so callers may
    // pass either; other values are stored unchecked, and a state outside 0 to 3 makes paint draw
    // nothing.
    if ((s == 0) || (s == 3)) {
      state = smsEnabled ? 0 : 3;
      return;
    }
    state = s;
  }

  public final void paint(Graphics g) {
    int i;

    switch (state) {
      case 0: // Primary message
        drawPrimaryPage(g);
        break;
      case 1: // Verify message
        // The verified page shows only the footer, centred and stacked 12 pixels apart from y 150.
        for (i = 0; i < footerLines.size(); i++) {
          TextRenderer.drawString(
              g,
              (String) footerLines.elementAt(i),
              120
                  - TextRenderer.stringWidth(((String) footerLines.elementAt(i))) / 2,
              150 + (i * 12));
        }

        drawBottomLabels(g, null, Labels.rightLabel);

        break;
      case 2: // Manual Verify message
        drawTertiaryPage(g);
        break;
      case 3: // NO-SMS Message
        drawSecondaryPage(g);
        break;
    }
  }
}
