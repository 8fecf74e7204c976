/*
 * Runs a mount that stays in place until hit points fall to 160 or hold or startFinish change its
 * state. After that it hands its movement to an owned Enemy and copies that enemy's position and
 * direction on every update. Two animations run side by side. The state machine drives the mount's
 * own frames or the enemy, and the phase machine plays pieces at the fixed anchor set by reset.
 * Both animations index the shared pieces table through per-set frame lists and per-frame delays.
 * update must run every tick after reset, and paint draws only what the last update marked
 * visible.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Mount extends Entity {
    /**
     * Moves the mount from state 3 on. The mount copies its position and direction and draws it in
     * place of its own frames.
     */
    Enemy enemy;
    /**
     * 0 idle, 1 looping frame set 1 for hold, 2 a final one-cycle animation, 3 and 7 following the
     * enemy with the riding logic, 4 following the enemy, 5 waiting for the enemy to die, 6 done.
     */
    public int state = 0;
    private int pendingState;
    private int holdLoops = 0;
    /**
     * Second animation at the fixed anchor: 1 plays piece set 0 once, 2 shows piece set 1, 3
     * slides piece set 2 to the right, 4 shows piece set 3. Any other value draws nothing.
     */
    public int phase = 0;
    /**
     * These start values match set 0, because setFrameSet only resets its counters when the set
     * actually changes.
     */
    private int frameSet = 0;
    private int frameTotal = 1;
    private int frameCursor = 0;
    private int frameTick = 0;
    public int frameElapsed = 0;
    /**
     * As with the frame fields, these start values match piece set 0, which has two frames.
     */
    private int pieceSet = 0;
    private int pieceCount = 2;
    private int pieceCursor = 0;
    private int pieceTick = 0;
    public int pieceElapsed = 0;

    // source x, source y, width, height, x offset, y offset
    private final byte[][] pieces = {
        {0, 0, 20, 52, -4, 0}, {56, 32, 18, 7, -17, 10}, {59, 46, 7, 7, -7, 8},
        {20, 0, 22, 49, -5, 0}, {42, 0, 14, 38, -10, 14}, {59, 39, 11, 7, 4, 45},
        {56, 0, 19, 32, -21, 19}, {42, 38, 17, 12, -2, 40},
        {0, 52, 53, 12, -37, 40}, {75, 0, 16, 47, -2, -1}, {91, 0, 13, 47, 0, 0}
    };
    
    /**
     * Each set is a list of frames, and each frame is a list of indices into pieces that are drawn
     * together. Set 0 draws pieces 0 and 1 in a single frame.
     */
    private final int[][][] frameSets = {{{0, 1}}, {{0, 2}}, {{3}}};
    /**
     * Number of updates each frame stays on screen, given per set and per frame.
     */
    private final int[][] frameDelays = {{10}, {12}, {12}};
    /**
     * Same layout as frameSets, used for the anchored phase animation. Set 0 has two frames of two
     * pieces each.
     */
    private final int[][][] pieceSets = {
        {{4, 5}, {6, 7}}, {{8}}, {{10}, {9}}, {{10}}
    };
    private final int[][] pieceDelays = {{4, 4}, {10}, {4, 4}, {10}};
    /**
     * Anchor of the phase animation, placed by reset 10 pixels left of the start position. It
     * stays there while the mount itself moves, and only phase 3 slides it.
     */
    private int offsetX;
    private int offsetY;
    /**
     * One-shot effect placed by showEffect and drawn over everything else in paint.
     */
    private Sprite sprite = new Sprite(0);
    public boolean visible = false;
    private static Image sheet;
    /**
     * Set only after a successful load, so a failed load is tried again by the next construction.
     */
    private static boolean sheetLoaded = false;
    public boolean finished = false;
    public boolean holding = false;
    /**
     * Read by update. At 160 or below an idle mount starts following its enemy, and at 0 or below
     * it goes to state 5.
     */
    public int hitPoints = 200;
    /**
     * Counts the updates made while riding. In states 3 and 7, passing 20 and 30 changes the phase
     * and the state.
     */
    int ticks;

    public Mount() {
        enemy = new Enemy(0, 4);
        loadSheet();
    }

    private static void loadSheet() {
        if (sheetLoaded) {
            return;
        }

        try {
            sheet = Image.createImage("/psi.png");
            sheetLoaded = true;
        } catch (Exception e) {
        }
    }

    /**
     * Places the mount and its enemy at x, y and restores hit points, state, phase and the tick
     * count. setFrameSet(0) only restarts the frame animation when another set was active, so
     * resetting an idle mount keeps its frame cursor.
     */
    public final void reset(int x, int y) {
        init(x, y, 1, 1);
        offsetX = x - 10;
        offsetY = y;
        enemy.setPosition(x, y);
        enemy.state = 0;
        enemy.dead = false;
        enemy.setPatrol(4);
        setDirection(2);
        finished = false;
        holding = false;
        hitPoints = 200;
        state = 0;
        phase = 0;
        setFrameSet(0);
        ticks = 0;
    }

    private void setFrameSet(int index) {
        if (index != frameSet) {
            frameSet = index;
            frameTotal = frameSets[frameSet].length;
            frameCursor = 0;
            frameElapsed = 0;
        }

    }

    public final void setPieceSet(int index) {
        if (index != pieceSet) {
            pieceSet = index;
            pieceCount = pieceSets[pieceSet].length;
            pieceCursor = 0;
            pieceElapsed = 0;
        }

    }

    /**
     * Restarts the effect sprite at an offset from the mount chosen by type. For types 0 and 1,
     * facing any direction other than 2 adds Enemy.widths[0] to x, and type 3 picks between two x
     * offsets. Any other type leaves the sprite untouched.
     */
    public final void showEffect(byte type) {
        if (type == 0) {
            if (getDirection() == 2) {
                sprite.resetAt(true, getX(), getY() + 10);
            } else {
                sprite.resetAt(true, getX() + Enemy.widths[0], getY() + 10);
            }
        }

        if (type == 1) {
            if (getDirection() == 2) {
                sprite.resetAt(true, getX(), getY() + 26);
            } else {
                sprite.resetAt(true, getX() + Enemy.widths[0], getY() + 26);
            }
        }

        if (type == 2) {
            sprite.resetAt(true, getX() + 7, getY() + 12);
        }

        if (type == 3) {
            if (getDirection() == 2) {
                sprite.resetAt(true, getX() + 10, getY() + 5);
            } else {
                sprite.resetAt(true, getX() + 3, getY() + 5);
            }
        }

    }

    /**
     * Counts one update and steps to the next frame once the current frame's delay is reached. It
     * returns true on the update that wraps back to frame 0, which also clears frameElapsed. Set 1
     * has a single frame of 12, so it returns true on every 12th call, with frameElapsed running 1
     * to 11 in between.
     */
    private boolean advanceFrame() {
        ++frameTick;
        ++frameElapsed;
        if (frameTick >= frameDelays[frameSet][frameCursor]) {
            frameTick = 0;
            ++frameCursor;
            if (frameCursor >= frameTotal) {
                frameCursor = 0;
                frameElapsed = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Same stepping for the phase animation. Piece set 0, with delays of 4 and 4, reports a full
     * cycle on the 8th call.
     */
    private boolean advancePiece() {
        ++pieceTick;
        ++pieceElapsed;
        if (pieceTick >= pieceDelays[pieceSet][pieceCursor]) {
            pieceTick = 0;
            ++pieceCursor;
            if (pieceCursor >= pieceCount) {
                pieceCursor = 0;
                pieceElapsed = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Puts the mount into state 1 for count full cycles of frame set 1, after which update
     * switches to nextState. Each cycle lasts 12 updates, so hold(4, 2) changes state after 24. A
     * count of 0 or less still runs one cycle, because the count is checked after it is
     * decremented.
     */
    public final void hold(int nextState, int count) {
        state = 1;
        pendingState = nextState;
        holdLoops = count;
    }

    /**
     * Hands movement to the enemy, placed at the mount and facing direction 2, and enters state 3,
     * whose update then follows the enemy.
     */
    public final void startFinish() {
        enemy.state = 6;
        enemy.flags[1] = true;
        enemy.setDirection(2);
        enemy.setPosition(getX(), getY());
        state = 3;
    }

    public final void update(int screenX, int screenY, int targetX, int targetY, boolean riding, boolean flag) {
        // Screen cells are 240 by 320 pixels. A mount outside the current cell is hidden, and its
        // state, timers and enemy are not updated until it comes back into view.
        if (!Collision.intersects(screenX * 240, screenY * 320, 240, 320, getX(), getY(), Enemy.widths[0], Enemy.heights[0])) {
            visible = false;
        } else {
            visible = true;
            // Running out of hit points forces the dying state once; states 5 and 6 are excluded so
            // it does not restart. The patrol drops to -1 only if the mount was never held.
            if (hitPoints <= 0 && state != 5 && state != 6) {
                state = 5;
                finished = true;
                enemy.state = 14;
                if (!holding) {
                    enemy.setPatrol(-1);
                }
            }

            // Falling to 160 hit points while idle starts the phase animation and hands movement
            // to the enemy in state 7. The phase checks stop this from repeating once the pieces
            // have started.
            if (hitPoints <= 160 && state == 0 && phase != 2 && phase != 1) {
                phase = 1;
                enemy.state = 6;
                enemy.flags[1] = true;
                enemy.setDirection(2);
                enemy.setPosition(getX(), getY());
                state = 7;
            }

            if (riding) {
                ++ticks;
            }

            switch(state) {
                case 1:
                    setFrameSet(1);
                    // frameElapsed equals 3 once per 12 update cycle, so the effect and the sound
                    // fire once per loop.
                    if (frameElapsed == 3) {
                        showEffect((byte)2);
                        GameView.sound.play(true, 11, false);
                    }

                    if (advanceFrame()) {
                        --holdLoops;
                        if (holdLoops <= 0) {
                            phase = 1;
                            holding = true;
                            setPieceSet(0);
                            state = pendingState;
                            // Only a pending state of 4 needs the enemy prepared here, with flag 1
                            // cleared.
                            switch(state) {
                                case 4:
                                    enemy.state = 12;
                                    enemy.flags[1] = false;
                                    enemy.setDirection(2);
                                    enemy.setPosition(getX(), getY());
                            }
                        }
                    }
                    break;
                case 2:
                    setFrameSet(2);
                    if (frameElapsed == 3) {
                        showEffect((byte)3);
                        GameView.sound.play(true, 11, false);
                    }

                    // After one 12 update cycle of frame set 2 the mount ends, and its enemy is
                    // reset.
                    if (advanceFrame()) {
                        finished = true;
                        state = 5;
                        enemy.state = 14;
                        enemy.reset();
                    }
                    break;
                case 3:
                case 7:
                    if (frameElapsed == Enemy.soundFrames[enemy.getType()]) {
                        GameView.sound.play(true, 11, false);
                    }

                    // While riding, the enemy steers toward the phase anchor instead of the
                    // target. When its update returns true after more than 20 riding ticks, the
                    // phase animation starts if the mount is not already holding. After more than
                    // 30 ticks the mount switches to the final state 2.
                    if (riding) {
                        if (enemy.update(screenX, screenY, offsetX, offsetY, holding, false)) {
                            enemy.state = 6;
                            if (ticks > 20) {
                                if (ticks > 30) {
                                    state = 2;
                                }

                                if (!holding) {
                                    phase = 1;
                                }
                            }
                        }

                        // The mount copies the enemy afterwards, so its bounds and drawing follow
                        // the enemy.
                        setDirection(enemy.getDirection());
                        setPosition(enemy.getX(), enemy.getY());
                    } else {
                        enemy.update(screenX, screenY, targetX, targetY, riding, flag);
                        setDirection(enemy.getDirection());
                        setPosition(enemy.getX(), enemy.getY());
                    }
                    break;
                case 4:
                    enemy.update(screenX, screenY, targetX, targetY, riding, flag);
                    setDirection(enemy.getDirection());
                    setPosition(enemy.getX(), enemy.getY());
                    break;
                case 5:
                    enemy.update(screenX, screenY, targetX, targetY, riding, flag);
                    // State 5 ends only once the enemy reports that it is dead.
                    if (enemy.dead) {
                        state = 6;
                    }
            }

            switch(phase) {
                case 1:
                    // After the first update setPieceSet(0) does nothing, so the set plays through
                    // once. When it completes, piece set 1 is shown and holding is set.
                    setPieceSet(0);
                    if (advancePiece()) {
                        setPieceSet(1);
                        phase = 2;
                        holding = true;
                    }
                    break;
                case 2:
                default:
                    break;
                // This class's own methods never enter phases 3 or 4.
                case 3:
                    setPieceSet(2);
                    // Moves 2 pixels per update. From offsetX 100 it passes 240 after 71 updates,
                    // and phase -1 then stops drawing it.
                    offsetX += 2;
                    advancePiece();
                    if (offsetX > 240) {
                        offsetX = -100;
                        phase = -1;
                    }
                    break;
                case 4:
                    setPieceSet(3);
                    break;
            }

        }
    }

    /**
     * Draws nothing unless the last update found the mount on screen. The phase pieces are drawn
     * first at the anchor, then the mount's own frame or the enemy, then the effect sprite on top.
     * camX and camY are screen cells, converted to pixels by multiplying by 240 and 320.
     */
    public final void paint(Graphics g, int camX, int camY) {
        if (visible) {
            int i;
            switch(phase) {
                case 1:
                    for(i = 0; i < pieceSets[pieceSet][pieceCursor].length; ++i) {
                        try {
                            g.drawRegion(sheet, pieces[pieceSets[pieceSet][pieceCursor][i]][0], pieces[pieceSets[pieceSet][pieceCursor][i]][1], pieces[pieceSets[pieceSet][pieceCursor][i]][2], pieces[pieceSets[pieceSet][pieceCursor][i]][3], 0, offsetX + pieces[pieceSets[pieceSet][pieceCursor][i]][4] - camX * 240, offsetY - camY * 320 + pieces[pieceSets[pieceSet][pieceCursor][i]][5], 0);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 2:
                    for(i = 0; i < pieceSets[pieceSet][pieceCursor].length; ++i) {
                        try {
                            g.drawRegion(sheet, pieces[pieceSets[pieceSet][pieceCursor][i]][0], pieces[pieceSets[pieceSet][pieceCursor][i]][1], pieces[pieceSets[pieceSet][pieceCursor][i]][2], pieces[pieceSets[pieceSet][pieceCursor][i]][3], 0, offsetX + pieces[pieceSets[pieceSet][pieceCursor][i]][4] - camX * 240, offsetY - camY * 320 + pieces[pieceSets[pieceSet][pieceCursor][i]][5], 0);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 3:
                    // Phase 3 draws only the first piece of its frame, mirrored with transform 2.
                    g.drawRegion(sheet, pieces[pieceSets[pieceSet][pieceCursor][0]][0], pieces[pieceSets[pieceSet][pieceCursor][0]][1], pieces[pieceSets[pieceSet][pieceCursor][0]][2], pieces[pieceSets[pieceSet][pieceCursor][0]][3], 2, offsetX - pieces[pieceSets[pieceSet][pieceCursor][0]][5] - camX * 240, offsetY - camY * 320, 0);
                    break;
                case 4:
                    g.drawRegion(sheet, pieces[pieceSets[pieceSet][pieceCursor][0]][0], pieces[pieceSets[pieceSet][pieceCursor][0]][1], pieces[pieceSets[pieceSet][pieceCursor][0]][2], pieces[pieceSets[pieceSet][pieceCursor][0]][3], 0, offsetX + pieces[pieceSets[pieceSet][pieceCursor][0]][4] - camX * 240, offsetY - camY * 320 + pieces[pieceSets[pieceSet][pieceCursor][0]][5], 0);
            }

            switch(state) {
                case 0:
                    // States 0 and 1 draw the current frame's pieces at the mount position without
                    // mirroring.
                    for(i = 0; i < frameSets[frameSet][frameCursor].length; ++i) {
                        try {
                            g.drawRegion(sheet, pieces[frameSets[frameSet][frameCursor][i]][0], pieces[frameSets[frameSet][frameCursor][i]][1], pieces[frameSets[frameSet][frameCursor][i]][2], pieces[frameSets[frameSet][frameCursor][i]][3], 0, getX() + pieces[frameSets[frameSet][frameCursor][i]][4] - camX * 240, getY() - camY * 320 + pieces[frameSets[frameSet][frameCursor][i]][5], 0);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 1:
                    for(i = 0; i < frameSets[frameSet][frameCursor].length; ++i) {
                        try {
                            g.drawRegion(sheet, pieces[frameSets[frameSet][frameCursor][i]][0], pieces[frameSets[frameSet][frameCursor][i]][1], pieces[frameSets[frameSet][frameCursor][i]][2], pieces[frameSets[frameSet][frameCursor][i]][3], 0, getX() + pieces[frameSets[frameSet][frameCursor][i]][4] - camX * 240, getY() - camY * 320 + pieces[frameSets[frameSet][frameCursor][i]][5], 0);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 2:
                    for(i = 0; i < frameSets[frameSet][frameCursor].length; ++i) {
                        try {
                            // When the mount is not facing direction 2, state 2 mirrors each
                            // piece. The x offset is reflected across Enemy.widths[0], so the
                            // piece's right edge lands where its unmirrored left edge is reflected
                            // to.
                            if (getDirection() == 2) {
                                g.drawRegion(sheet, pieces[frameSets[frameSet][frameCursor][i]][0], pieces[frameSets[frameSet][frameCursor][i]][1], pieces[frameSets[frameSet][frameCursor][i]][2], pieces[frameSets[frameSet][frameCursor][i]][3], 0, getX() + pieces[frameSets[frameSet][frameCursor][i]][4] - camX * 240, getY() - camY * 320 + pieces[frameSets[frameSet][frameCursor][i]][5], 0);
                            } else {
                                g.drawRegion(sheet, pieces[frameSets[frameSet][frameCursor][i]][0], pieces[frameSets[frameSet][frameCursor][i]][1], pieces[frameSets[frameSet][frameCursor][i]][2], pieces[frameSets[frameSet][frameCursor][i]][3], 2, getX() - (pieces[frameSets[frameSet][frameCursor][i]][2] + pieces[frameSets[frameSet][frameCursor][i]][4] - Enemy.widths[0]) - camX * 240, getY() - camY * 320 + pieces[frameSets[frameSet][frameCursor][i]][5], 0);
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // From state 3 on, the enemy draws itself in place of the mount's frames.
                    enemy.paint(g, camX, camY);
            }

            sprite.paint(g, camX, camY);
        }
    }
}
