/*
 * Runs a guessing game with three slot sprites and a ball hidden under one of them. The animation
 * only moves forward when handleKey is called, so the caller has to call it repeatedly, not only
 * on key presses; paint then draws whatever state it left. A round lifts the slots to show the
 * ball, lowers them, shuffles them at rising and then falling speed, and lets each slot settle on
 * a free column. The player then picks a column and the round is scored. open must run first,
 * since it loads the sprite sheet, the text pages and the cursor that paint and handleKey use.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrimpleGame {
	private Image sprites;
	private Random r = new Random();
	// x, y, width, height of each sprite in nap.png
	public final int spriteRegions[][] = new int[][]{{0x16, 0x00, 0x18, 0x19},
													{0x2e, 0x00, 0x0e, 0x0e},
													{0x00, 0x00, 0x16, 0x1c}};
	private int textScroll = 0;
	/**
	 * Text lines that fit in the 50-pixel text box, each taking the font height plus one pixel;
	 * with a height of 9 this is 50 / 10 = 5.
	 */
	int linesPerPage = 50 / (TextRenderer.getHeight()+1);
	/**
	 * state: 0 title, 1 animating, 2 choosing, 3 results; phase steps the animation from -1 to 4
	 * and subState steps the results screen.
	 */
	private int state, phase, subState;
	/**
	 * Speeds are pixels moved per handleKey call; positions are the current x centres of the three
	 * slot sprites.
	 */
	private int[] slotSpeeds = { 0, 0, 0 }, slotPositions = { 0, 0, 0 };
	private int[] slotColumnX = { 60, 120, 180 }, slotDirections = { 1,1,1 };
	/**
	 * One flag per column: true means the column is still free for a settling slot to stop on.
	 */
	private boolean[] slotHit = new boolean[]{false,false,false};
	int[] slotOffsets = new int[] { 0, 0, 0 }; int maxRise = 20;
	/**
	 * timer counts handleKey calls within the current phase; randomDelay adds 0 to 9 calls to each
	 * shuffle step.
	 */
	int timer = 0; int randomDelay;
	/**
	 * ballSlot is the index of the slot sprite hiding the ball; targetSlot is the column index the
	 * ball is at.
	 */
	private int targetSlot = 0, ballSlot;
	private Sprite cursor;
	private int selectedSlot, cursorOffsetX = 5, cursorOffsetY = 18;
	private boolean lastWon = false;
	/**
	 * A run lasts maxRounds rounds, and at least winsNeeded wins give result 1 instead of 2.
	 */
	private int wins, losses, totalRounds; private int maxRounds = 5, winsNeeded = 3;
	private Vector currentLines; private Vector pages;
	
	/**
	 * Load failures are printed and swallowed, so the game still starts; the counters and title
	 * state are reset on every call.
	 */
	public final void open() {
        System.gc();
		try {
			sprites = Image.createImage("/nap.png");
		} catch (Exception e) {
			System.out.println("Exception durion creating Trimple Image: " + e.toString());
		}
		try {
			String str = ResourceLoader.loadString("/trim", 2);
			pages = splitAtMarks(str);
			showPage(0);
		} catch (Exception e) {
			System.out.println("Exception durion reading and parsing text for Trimple Game: " + e);
		}
		wins = 0; losses = 0; totalRounds = 0;
		state = 0; cursor = new Sprite(8); cursor.setFrame(2);
	}
	/**
	 * Splits at each '@' without keeping it: "x@y" gives ["x","y"], "@@" yields empty pages, a
	 * trailing '@' adds no empty page and an empty string gives no pages.
	 */
	private static Vector splitAtMarks(String str) {
		Vector v = new Vector();
		int indexA = 0; int indexB = 0; String curroutput = "";
		while(indexA < str.length()) {
			indexB = str.indexOf("@", indexA);
			if(indexB == -1) { indexB = str.length(); }
			curroutput = str.substring(indexA, indexB);
			indexA = indexB + 1;
			v.addElement(curroutput);
		}
		return v;
	}
	/**
	 * Word-wraps each newline-separated line so that no row exceeds 190 pixels, which fits the
	 * 198-pixel text box; blank lines become empty rows, and a trailing newline adds none.
	 */
	private static Vector wrapText(String str) {
		Vector v = new Vector();
		int startLine = 0; int endLine = 0;
		while(startLine < str.length()) {
			endLine = str.indexOf("\n", startLine);
			if(endLine == -1) { endLine = str.length(); }
			String strX = str.substring(startLine, endLine);
			
			int indexA = 0; int indexB = 0; String res = "";
			while(indexA < strX.length()) {
				indexB = strX.indexOf(" ", indexA);
				if(indexB == -1) { indexB = strX.length(); }
				// The check measures the next word without its trailing space; if it would
				// overflow, the row so far is emitted and the word starts a new row, so a single
				// over-wide first word emits an empty row.
				if(TextRenderer.stringWidth(res + strX.substring(indexA, indexB)) > 190) {
					v.addElement(res);
					if(indexB < strX.length()) {
						res = strX.substring(indexA, indexB + 1);
					} else {
						res = strX.substring(indexA);
					}
				} else {
					if(indexB < strX.length()) {
						res += strX.substring(indexA, indexB + 1);
					} else {
						res += strX.substring(indexA);
					}
				}
				indexA = indexB + 1;
			}
			v.addElement(res);
			startLine = endLine + 1;
		}
		return v;
	}
	public final void close() {
		sprites = null;
		currentLines = null;
        System.gc();
	}
	private void resetScroll() {
		textScroll = 0;   	
    }
	/**
	 * up=true moves down through the text; for example, with 8 rows and 5 per page textScroll
	 * stops at 3, and false is returned when nothing changed.
	 */
	private boolean scroll(boolean up) {
    	if(up) { if(textScroll + linesPerPage < currentLines.size()) { textScroll++; return true; } }
    	else { if(textScroll > 0) { textScroll--; return true; } }
    	return false;
    }
	/**
	 * Always restarts at the top of the page and rewraps its text.
	 */
	private void showPage(int i) {
		resetScroll();
		currentLines = wrapText(pages.elementAt(i).toString());
	}
	private void resetRound() {
		timer = 0;
		for(int i=0;i<3;i++) {
			slotOffsets[i] = 0;
		}
		state = 1; phase = -1;
		showPage(1);
		for(int i=0;i<3;i++) {
			slotPositions[i] = slotColumnX[i];
		}
		// Slot i starts at column i, so the ball's slot and column are the same index here; the
		// remainder is in -2..2, so abs gives 0..2.
		ballSlot = targetSlot = Math.abs(r.nextInt() % 3);
	}
	// Returns -1 if the key was not used, 0 while the game goes on, 1 when won, 2 when lost
	public final int handleKey(int key) {
		int toReturn = -1;
		// Scroll keys work in every state; a key code of -16 skips this check.
		if(key != -16) {
			switch(key) {
				case Canvas.KEY_NUM8: case -2:
					scroll(true);
					toReturn = 0; break;
				case Canvas.KEY_NUM2: case -1:
					scroll(false);
					toReturn = 0; break;
			}
		}
		
		switch(state) {
			case 0://Title Screen
				switch(key) {
					case Canvas.KEY_NUM5: case -5:
						resetRound();
						toReturn = 0;
						break;
				}
				break;
			case 1://Animating
				switch(phase) {
					case -1: //Rising
						timer++;
						// The counter is incremented just before, so this is always true and the
						// slots rise one pixel per call; after reaching maxRise they hold for 15
						// more calls.
						if(timer >= 1) {
							if(slotOffsets[0] < maxRise) {
								for(int i=0;i<3;i++) {
									slotOffsets[i]++;
								}
								timer = 0;
							}
						}
						if(slotOffsets[0] >= maxRise && timer >= 15) {
							phase = 0;
							timer = 0;
						}
						break;
					case 0: //Falling
						timer++;
						if(timer >= 1) {
							if(slotOffsets[0] > 0) {
								for(int i=0;i<3;i++) {
									slotOffsets[i]--;
								}
								timer = 0;
							}
						}
						// The call that brings the offset to 0 also resets timer, so one further
						// call passes before the shuffle starts.
						if(slotOffsets[0] <= 0 && timer >= 1) {
							for(int i=0;i<3;i++) {
								slotOffsets[i] = 0;
							}
							phase = 1;
							timer = 0;
							randomDelay = Math.abs(r.nextInt() % 10);
							for(int i=0;i<3;i++) {
								slotSpeeds[i] = 1;
							}
						}
						break;
					case 1: //Shuffle;
						timer++;
						for(int i=0;i<3;i++) {
							// Every slot moves at the same speed and turns back once it has passed
							// the first or last column.
							if(slotPositions[i] < slotColumnX[0] || slotPositions[i] > slotColumnX[2]) {
								slotDirections[i] *= -1;
							}
							slotPositions[i] += (slotDirections[i]*slotSpeeds[i]);
						}
						if(timer >= 20 + randomDelay) {
							timer = 0;
							randomDelay = Math.abs(r.nextInt() % 10);
							for(int i=0;i<3;i++) {
								slotSpeeds[i]++;
							}
							// Speed rises by one every 20 to 29 calls until it would reach 9; it
							// is then set back to 8 and slowing begins.
							if(slotSpeeds[0] > 8) {
								phase = 2;
								for(int i=0;i<3;i++) {
									slotSpeeds[i]--;
								}
							}
						}
						break;
					case 2://Slowing down;
						timer++;
						for(int i=0;i<3;i++) {
							if(slotPositions[i] < slotColumnX[0]) {
								slotDirections[i] *= -1; slotPositions[i] = slotColumnX[0] + 1;
							}
							if(slotPositions[i] > slotColumnX[2]) {
								slotDirections[i] *= -1; slotPositions[i] = slotColumnX[2] - 1;
							}
							slotPositions[i] += (slotDirections[i]*slotSpeeds[i]);
						}
						// Each step lowers the speed by one and marks every column free again;
						// phase 3 starts when the speed reaches 1.
						if(timer >= 20 + randomDelay) {
							timer = 0;
							randomDelay = Math.abs(r.nextInt() % 10);
							for(int i=0;i<3;i++) {
								slotSpeeds[i]--;
								slotHit[i] = true;
							}
							if(slotSpeeds[0] <= 1) {
								phase = 3;
							}
						}
						break;
					case 3://Settle in;
						timer++;
						for(int i=0;i<3;i++) {
							if(slotPositions[i] < slotColumnX[0]) {
								slotDirections[i] *= -1; slotPositions[i] = slotColumnX[0] + 1;
							}
							if(slotPositions[i] > slotColumnX[2]) {
								slotDirections[i] *= -1; slotPositions[i] = slotColumnX[2] - 1;
							}
							slotPositions[i] += (slotDirections[i]*slotSpeeds[i]);
							// timer is not reset in this phase, so after 20 calls this runs on
							// every call. Moving at speed 1 makes each slot land exactly on a
							// column; it stops on the first free column it reaches and claims it.
							if(timer >= 20) {
								int doneCount = 0;
								for(int j=0;j<3;j++) {
									if(slotPositions[i] == slotColumnX[j] && slotHit[j]) {
										slotSpeeds[i] = 0; slotHit[j] = false;
										// When the ball's slot stops, targetSlot becomes the column
										// it stopped on, so that it can be compared with
										// selectedSlot, which is a column index.
										if(i == ballSlot) {
											targetSlot = j;
										}
									}
									// Phase 4 starts once all three columns have been claimed.
									if(!slotHit[j]) {
										doneCount++;
									}
									if(doneCount == 3) {
										phase = 4;
									}
								}
							}
						}
						break;
					case 4:
						showPage(2);
						state = 2;
						// The cursor starts on the middle column, drawn offset from the column
						// centre.
						selectedSlot = 1; cursor.setPosition(slotColumnX[selectedSlot] - cursorOffsetX, 160 - cursorOffsetY);
						break;
				}
				toReturn = 0;
				break;
			case 2://Choosing Slot
				toReturn = 0;
				switch(key) {
					case Canvas.KEY_NUM6: case -4:
						selectedSlot++;
						// Left and right wrap around the three columns.
						if(selectedSlot >= slotPositions.length) {
							selectedSlot = 0;
						}
						cursor.setPosition(slotColumnX[selectedSlot] - cursorOffsetX, 160 - cursorOffsetY);
						break;
					case Canvas.KEY_NUM4: case -3:
						selectedSlot--;
						if(selectedSlot < 0) {
							selectedSlot = slotPositions.length - 1;
						}
						cursor.setPosition(slotColumnX[selectedSlot] - cursorOffsetX, 160 - cursorOffsetY);
						break;
					case Canvas.KEY_NUM5: case -5:
						state = 3;
						totalRounds++;
						// targetSlot was set to the column where the ball's slot stopped, so both
						// values here are column indexes.
						if(targetSlot == selectedSlot) {
							wins++;
							lastWon = true;
						} else {
							losses++;
							lastWon = false;
						}
						subState = 0; timer = 0;
						break;
				}
				break;
			case 3: //Showing Results
				switch(subState) {
					case 0://Counting
						timer++;
						// After 11 calls a win goes straight to the continue step, while a loss
						// first shows where the ball was.
						if(timer > 10) {
							if(lastWon == false) {
								subState = 1;
							} else {
								subState = 2;
								// Page 3 follows a won round with rounds left, page 4 a lost one,
								// and pages 6 and 5 end the run with or without winsNeeded wins.
								if(totalRounds < maxRounds) {
									showPage(3);
								} else {
									if(wins >= winsNeeded) {
										showPage(6);
									} else {
										showPage(5);
									}
								}
							}
							timer = 0;
						}
						toReturn = 0;
						break;
					case 1://Showing Target Slot
						timer++;
						if(timer > 10) {
							subState = 2;
							if(totalRounds < maxRounds) {
								showPage(4);
							} else {
								if(wins >= winsNeeded) {
									showPage(6);
								} else {
									showPage(5);
								}
							}
							timer = 0;
						}
						toReturn = 0;
						break;
					case 2://Awaiting Key press for Continue
						switch(key) {
							case Canvas.KEY_NUM5: case -5:
								if(totalRounds < maxRounds) {
									resetRound();
									toReturn = 0;
								} else {
									// Only this key press ends the run; other keys leave the
									// result at -1 unless they scroll.
									toReturn = wins >= winsNeeded ? 1 : 2;
								}
								break;
						}
						break;
				}
				break;
		}
		
		return toReturn;
    }
	public final void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		if(Assets.dialogBg != null) {
			int xCount = 0; int yCount = 0;
			// Whole tiles fill the screen starting at x = 1, and the loops leave xCount and yCount
			// at the tile counts; with a 50-pixel width, tiles land at 1, 51, 101 and 151, and a
			// 40-pixel strip is drawn at 201.
			xCount = 240 / Assets.dialogBg.getWidth();
			int xRemainder = 240 % Assets.dialogBg.getWidth();
			yCount = 320 / Assets.dialogBg.getHeight();
			int yRemainder = 320 % Assets.dialogBg.getHeight();
			for(yCount=0;yCount<( 320 / Assets.dialogBg.getHeight() );yCount++) {
				for(xCount=0;xCount<( 240 / Assets.dialogBg.getWidth() );xCount++) {
					g.drawImage(Assets.dialogBg, 1 + xCount * Assets.dialogBg.getWidth(), yCount * Assets.dialogBg.getHeight(), 0);
				}
				if(xRemainder > 0) {
					g.drawRegion(Assets.dialogBg, 0, 0, xRemainder, Assets.dialogBg.getHeight(), 0, 1 + xCount * Assets.dialogBg.getWidth(), yCount * Assets.dialogBg.getHeight(), 0);
				}
			}
			// Bottom row of tiles cut to the height that is left over.
			if(yRemainder > 0) {				
				for(xCount=0;xCount<( 240 / Assets.dialogBg.getWidth() );xCount++) {
					g.drawRegion(Assets.dialogBg, 0, 0, Assets.dialogBg.getWidth(), yRemainder, 0, 1 + xCount * Assets.dialogBg.getWidth(), yCount * Assets.dialogBg.getHeight(), 0);
				}
				if(xRemainder > 0) {
					g.drawRegion(Assets.dialogBg, 0, 0, xRemainder, yRemainder, 0, 1 + xCount * Assets.dialogBg.getWidth(), yCount * Assets.dialogBg.getHeight(), 0);
				}
			}
		}
		g.setColor(0xA17E00);
		g.drawRect(0, 0, 240, 320);
		
		// Icon region from Assets.icons drawn to the right of the text box.
		g.drawRegion(Assets.icons, 72*2, 0, 18*2, 25*2, 0, 202, 2, 0);
		
		g.setColor(0x000000);
		g.fillRect(2, 2, 198, 50);
		g.setColor(0xA17E00);
		g.drawRect(2, 2, 198, 50);
		
		g.setColor(0x000000);
		g.fillRoundRect(90, 290, 60, 15, 14, 14);
		g.setColor(0xA17E00);
		g.drawRoundRect(90, 290, 60, 15, 14, 14);
		
		StringBuffer score = new StringBuffer();
		score.append(wins);
		score.append(" : ");
		score.append(totalRounds);
		// Score shows wins against rounds played, centred on the rounded box at x 120.
		TextRenderer.drawString(g, score.toString(), 120 - TextRenderer.stringWidth(score.toString()) / 2, 297 - TextRenderer.getHeight() / 2 + 2);
		
		for(int y=textScroll;y<(linesPerPage+textScroll) && y<currentLines.size();y++) {
			String curr = currentLines.elementAt(y).toString();
			// Centred on x 100, the middle of the text box.
			int x = 100 - TextRenderer.stringWidth(curr) / 2;
			TextRenderer.drawString(g, curr, x, 4 + (y-textScroll)*(TextRenderer.getHeight() + 1));
		}
		
		g.setColor(0x00FF00);
		// These triangles use the same bounds as scroll, so they show exactly when a scroll in
		// that direction would move.
		if(textScroll > 0) {
			g.drawLine(194, 4, 196, 4);
			g.drawLine(193, 5, 197, 5);
			g.drawLine(192, 6, 198, 6);
		}
		if(textScroll + linesPerPage < currentLines.size()) {
			g.drawLine(192, 48, 198, 48);
			g.drawLine(193, 49, 197, 49);
			g.drawLine(194, 50, 196, 50);
		}
		
		switch(state) {
			case 0:
				for(int i=0;i<3;i++) {
					// Slot sprites are 22 pixels wide, so subtracting 11 centres them on the
					// column.
					g.drawRegion(sprites, spriteRegions[2][0], spriteRegions[2][1], spriteRegions[2][2], spriteRegions[2][3], 0, slotColumnX[i] - 11, 160, 0);
				}
				break;
			case 1:
				// The ball is drawn before the slots so that the lifted slots are drawn over it;
				// it is only shown while they rise and fall.
				if(phase == -1 || phase == 0) {
					g.drawRegion(sprites, spriteRegions[1][0], spriteRegions[1][1], spriteRegions[1][2], spriteRegions[1][3], 0, slotColumnX[targetSlot] - 11 + 4, 160 + 14, 0);
				}
				for(int i=0;i<3;i++) {
					g.drawRegion(sprites, spriteRegions[2][0], spriteRegions[2][1], spriteRegions[2][2], spriteRegions[2][3], 0, slotPositions[i] - 11, 160 - slotOffsets[i], 0);
				}
				break;
			case 2:
				cursor.paint(g, 0, 0);
				for(int i=0;i<3;i++) {
					g.drawRegion(sprites, spriteRegions[2][0], spriteRegions[2][1], spriteRegions[2][2], spriteRegions[2][3], 0, slotPositions[i] - 11, 160 - slotOffsets[i], 0);
				}
				g.setColor(0x00FF00);
				break;
			case 3:
				switch(subState) {
					case 0: //Prints Highlight for current slot
						for(int i=0;i<3;i++) {
							if(i != selectedSlot) {
								g.drawRegion(sprites, spriteRegions[2][0], spriteRegions[2][1], spriteRegions[2][2], spriteRegions[2][3], 0, slotColumnX[i] - 11, 160, 0);
							} else {
								g.drawRegion(sprites, spriteRegions[0][0], spriteRegions[0][1], spriteRegions[0][2], spriteRegions[0][3], 0, slotColumnX[i] - 11 + 2, 160 + 3, 0);
							}
						}
						// On a loss only the chosen column is highlighted; the ball appears in the
						// next step.
						if(lastWon == false) {
							break;
						}
						g.drawRegion(sprites, spriteRegions[1][0], spriteRegions[1][1], spriteRegions[1][2], spriteRegions[1][3], 0, slotColumnX[targetSlot] - 11 + 4, 160 + 14, 0);
						break;
					case 1: //Prints Target Slot
						for(int i=0;i<3;i++) {
							// Both the chosen column and the ball's column are highlighted, so a
							// win highlights a single column.
							if(i != selectedSlot && i != targetSlot) {
								g.drawRegion(sprites, spriteRegions[2][0], spriteRegions[2][1], spriteRegions[2][2], spriteRegions[2][3], 0, slotColumnX[i] - 11, 160, 0);
							} else {
								g.drawRegion(sprites, spriteRegions[0][0], spriteRegions[0][1], spriteRegions[0][2], spriteRegions[0][3], 0, slotColumnX[i] - 11 + 2, 160 + 3, 0);
							}
						}
						g.drawRegion(sprites, spriteRegions[1][0], spriteRegions[1][1], spriteRegions[1][2], spriteRegions[1][3], 0, slotColumnX[targetSlot] - 11 + 4, 160 + 14, 0);
						break;
					case 2: //Waiting for continue
						for(int i=0;i<3;i++) {
							if(i != selectedSlot && i != targetSlot) {
								g.drawRegion(sprites, spriteRegions[2][0], spriteRegions[2][1], spriteRegions[2][2], spriteRegions[2][3], 0, slotColumnX[i] - 11, 160, 0);
							} else {
								g.drawRegion(sprites, spriteRegions[0][0], spriteRegions[0][1], spriteRegions[0][2], spriteRegions[0][3], 0, slotColumnX[i] - 11 + 2, 160 + 3, 0);
							}
						}
						g.drawRegion(sprites, spriteRegions[1][0], spriteRegions[1][1], spriteRegions[1][2], spriteRegions[1][3], 0, slotColumnX[targetSlot] - 11 + 4, 160 + 14, 0);
						break;
				}
				break;
		}
	}
}
