import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One class for many sprite kinds. Each sprite's behaviour is controlled by
// "kind" and kind-specific animation tables or flags.
public final class Sprite {
    private int kind; // sprite type/id used to select animation tables and behaviour
    /**
     * Only kinds 2, 3, 4, 9, 10, 12, 13, 14 and 15 update this. Kind 14 and 15 return before
     * updating it while hidden or dead, so it keeps its last value.
     */
    public boolean onScreen = false; // whether the sprite overlapped the shown screen on the last paint

    // Shared spritesheet images (loaded lazily by loadImages())
    public static Image spriteSheet; // main sprites (pr.png)
    public static Image effectSheet; // images from y.png (kinds 12 and 13)
    public static Image lightImage; // light image (light.png)
    public static Image fireImage; // fire animation sheet

    /**
     * One generator is shared by all sprites.
     */
    static Random random = new Random();

    private int x; // world X position (screen-relative math used by paint)
    private int y; // world Y position

    private int direction = 2; // used by horizontally-mirrored sprites (0 = left, 2 = right)
    private int jitter = -1; // small random amount added to animation delays

    private int frameIndex = -1; // current animation frame index inside frameSeq
    private int tick = -1;      // time accumulator used by advanceFrame()

    public int mode = -1; // behaviour/animation mode index (controls which frame sequence is used)

    private int frameCount = -1; // number of frames for the current animation sequence
    private int[] frameSeq; // indices into animation frame tables; complements frameDelays
    private int[] frameDelays; // ticks to wait before advancing to next frame

    private static boolean imagesLoaded = false; // guard to avoid reloading images repeatedly

    // Frame tables used for a few sprite types. These are encoded rectangles
    // and delays used by paint() to draw regions of the sprite sheet.
    // Each animation uses two arrays: frameSeq (indices into rect tables)
    // and frameDelays (how many paint() ticks to wait before advancing).
    private static final byte[][] flickerRects = new byte[][]{
        {49, 0, 16, 16, 0},
        {49, 16, 16, 16, 0}
    };
    /**
     * Eight steps alternating between rects 0 and 1; one full cycle takes 60 ticks before jitter.
     * Rect rows hold x, y, width and height in pr.png.
     */
    private static final int[] flickerFrames = new int[]{0, 1, 0, 1, 0, 1, 0, 1};
    private static final int[] flickerDelays = new int[]{15, 5, 4, 8, 6, 10, 4, 8};

    private static final byte[][] blinkRects = new byte[][]{
        {65, 0, 16, 16, 0},
        {65, 16, 16, 16, 0}
    };
    private static final int[] blinkFrames = new int[]{0, 1};
    private static final int[] blinkDelays = new int[]{5, 5};

    public static int effectMode = 0; // 0 = off; kind -1 sprites are drawn only when 1

    private static final byte[][] spriteRects = new byte[][]{
        {11, 18, 16, 6, 0},
        {32, 26, 15, 6, 0},
        {0, 35, 12, 8, 0},
        {12, 35, 12, 9, 0},
        {24, 35, 11, 9, 0},
        {35, 35, 11, 9, 0},
        {49, 16, 16, 6, 0}
    };

    // sequences referencing indices into spriteRects above
    private static final int[][] seqFrames = new int[][]{
        {0, 6, 1, 6},
        {2, 3, 2, 3, 2, 3, 4, 5},
        {6, 2, 6}
    };
    private static final int[][] seqDelays = new int[][]{
        {1, 1, 1, 1},
        {4, 4, 4, 4, 4, 4, 10, 7},
        {10, 10, 4}
    };

    /**
     * Rows are x, y, width, height and x, y draw offsets in fire.png. Row 0 has no sixth value, so
     * reading it throws inside paint's try and that frame draws nothing.
     */
    private static final byte[][] fireRects = new byte[][]{
        {0, 0, 0, 0, 0},
        {65, 96, 2, 1, 14, 11},
        {60, 88, 5, 4, 14, 8},
        {60, 92, 5, 5, 15, 7},
        {65, 87, 3, 5, 18, 3},
        {60, 80, 7, 7, 4, 14},
        {45, 80, 15, 18, 1, 9},
        {45, 53, 32, 27, -7, 3},
        {0, 53, 45, 46, -11, -10},
        {48, 0, 48, 48, -13, -5},
        {0, 0, 48, 53, -16, -8},
        {77, 48, 16, 32, 0, 0}
    };

    private static final int[][] fireFrames = new int[][]{
        {0, 1, 2, 3, 4},
        {6, 7, 8},
        {9, 10, 0},
        {0}
    };
    /**
     * A row shorter than its fireFrames row uses its first delay for every frame.
     */
    private static final int[][] fireDelays = new int[][]{
        {6, 3, 3, 3, 3},
        {3, 3, 3},
        {3, 3},
        {20}
    };

    // Sprite behaviour flags and variables used by specific sprite kinds
    public boolean exploded = false; // set by setExploded()
    private static final byte[] bulletRect = new byte[]{0, 17, 11, 12};

    private int bobMode = 1; // kind 8: 0 = hidden, 1 = static, 2 = bobbing
    private int bobOffset = 0; // current vertical offset while bobbing
    private int bobRange = 5; // offset at which bobbing starts over
    private int bobCounter = 0; // internal ticker for bobbing
    private int bobRate = 2; // ticks between offset changes

    private static final byte[][] oneShotRects = new byte[][]{
        {65, 16, 4, 4, 0, 0},
        {69, 16, 10, 13, 4, 4},
        {49, 22, 8, 8, 2, 2},
        {57, 22, 7, 6, 2, 1}
    };
    private static final int[] oneShotFrames = new int[]{0, 1, 2, 3};
    private static final int[] oneShotDelays = new int[]{2, 2, 2, 2};

    private boolean visible = false; // used by kinds 0 and 9

    private static final byte[][] flashRects = new byte[][]{
        {0, 0, 0, 0, 0, 0},
        {11, 24, 4, 3, 0, 0},
        {15, 24, 8, 6, 3, 2},
        {25, 24, 7, 6, 2, 3}
    };
    private static final int[] flashFrames = new int[]{0, 1, 2, 3};
    private static final int[] flashDelays = new int[]{20, 3, 3, 3};

    private static final byte[][] twoStageRects = new byte[][]{
        {32, 24, 11, 2, 0},
        {0, 30, 22, 5, -6}
    };
    private static final int[][] twoStageFrames = new int[][]{{0, 1}, {1}};
    private static final int[][] twoStageDelays = new int[][]{{3, 3}, {10}};

    private static final int[] staticRect = new int[]{32, 26, 7, 6};

    private static final int[] pairSourceX = new int[]{0, 15};

    public boolean selected = false; // picks the second image (kind 13)

    public boolean active = false; // not read by this class

    private static final int[] variantSourceX = new int[]{0, 37};
    private static final int[] variantSourceY = new int[]{0, 0};

    public static final int[] sizeW = new int[]{16, 12};
    public static final int[] sizeH = new int[]{17, 14};

    public boolean hidden = false; // hides the sprite without destroying it (kind 14)

    public static final int[] healAmount = new int[]{50, 20};
    public byte variant; // selects the sprite sheet region (kind 14)

    public boolean dead = false; // hides kind 15 sprites

    /** Create a sprite of given kind at (0,0). */
    public Sprite(int kind) {
        this.kind = kind;
        loadImages();
        initAnimation();
    }

    /** Create a sprite of given kind at position x,y. */
    public Sprite(int kind, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        loadImages();
        initAnimation();
    }

    /** Creates a kind 14 sprite with the given variant. */
    public Sprite(int x, int y, byte variantColor) {
        this.x = x;
        this.y = y;
        this.variant = variantColor;
        this.kind = 14;
        loadImages();
        initAnimation();
    }

    // Load static image resources lazily. All sheets are optional and missing
    // ones simply leave the corresponding Image as null.
    private static void loadImages() {
        // Any of the last three images sets the flag. If only pr.png loads, loading is tried again
        // for every new sprite.
        if (imagesLoaded) return;
        try { spriteSheet = Image.createImage("/pr.png"); } catch (Exception ignored) {}
        try { effectSheet = Image.createImage("/y.png"); imagesLoaded = true; } catch (Exception ignored) {}
        try { lightImage = Image.createImage("/light.png"); imagesLoaded = true; } catch (Exception ignored) {}
        try { fireImage = Image.createImage("/fire.png"); imagesLoaded = true; } catch (Exception ignored) {}
    }

    // Initialize default animation sequences for the current sprite kind.
    private void initAnimation() {
        switch (kind) {
            case -2:
                setAnimation(new int[]{0}, new int[]{10}, 0);
                break;
            case -1:
                setAnimation(blinkFrames, blinkDelays, 0);
                break;
            case 0:
                setAnimation(oneShotFrames, oneShotDelays, 0);
                break;
            case 1:
                setAnimation(flickerFrames, flickerDelays, 0);
                break;
            case 2:
                setAnimation(seqFrames[0], seqDelays[0], 0);
                break;
            case 3:
                setAnimation(flashFrames, flashDelays, 0);
                break;
            case 4:
                setAnimation(fireFrames[0], fireDelays[0], 0);
                break;
            case 9:
                visible = false;
                setAnimation(twoStageFrames[0], twoStageDelays[0], 0);
                break;
        }
    }

    // Position accessors.
    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    // Burst mode for kind 8 sprites. No-op when called on other kinds.
    public final void setFrame(int mode) {
        if (kind == 8) {
            bobMode = mode;
            bobOffset = 0;
        }
    }

    // Switches to another animation sequence if the mode changed.
    private void setAnimation(int[] seq, int[] delays, int newMode) {
        // A call with the current mode changes nothing, not even the tables. mode starts at -1, so
        // the first call from initAnimation always applies.
        if (newMode != mode) {
            mode = newMode;
            frameDelays = delays;
            frameSeq = seq;
            frameCount = frameSeq.length;
            frameIndex = 0;
        }
    }

    // Advances animation by one tick and returns true when the animation
    // wrapped around. Note: if frameDelays length is less than frameCount we
    // use the delay at index 0.
    private boolean advanceFrame() {
        // When the delay table is shorter than the sequence, every frame waits delay[0].
        // fireFrames[2] has three frames and two delays, so each frame waits 3.
        int idx = (frameDelays.length < frameCount) ? 0 : frameIndex;
        // tick starts at -1, so the very first frame lasts one call longer than its delay.
        tick++;
        if (tick >= frameDelays[idx]) {
            tick = 0;
            frameIndex++;
            if (frameIndex >= frameCount) {
                frameIndex = 0;
                return true;
            }
        }
        return false;
    }

    // Advances animation but adds a random jitter to the delay.
    private boolean advanceFrameJitter() {
        int idx = (frameDelays.length < frameCount) ? 0 : frameIndex;
        tick++;
        // jitter starts at -1, cancelling the -1 start of tick, so the first frame waits exactly
        // its delay. Later frames get 0, 4 or 8 extra ticks, and the first frame after a wrap gets
        // 0, 2 or 4.
        if (tick >= frameDelays[idx] + jitter) {
            tick = 0;
            // update jitter to a small pseudo-random increment
            jitter = Math.abs(random.nextInt() % 3) * 4;
            frameIndex++;
            if (frameIndex >= frameCount) {
                frameIndex = 0;
                jitter = Math.abs(random.nextInt() % 3) * 2;
                return true;
            }
        }
        return false;
    }

    // Move sprite by dx,dy in world coordinates.
    private void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /** Reset sprite position and visibility and restart animation. */
    public final void resetAt(boolean vis, int newX, int newY) {
        // Only position, visibility and frame progress change; mode, tables and jitter are kept.
        x = newX;
        y = newY;
        visible = vis;
        frameIndex = 0;
        tick = 0;
    }

    /** Restart animation at a position (also sets visibility). */
    public final void restartAt(boolean vis, int newX, int newY) {
        // Same effect as resetAt.
        visible = vis;
        x = newX;
        y = newY;
        frameIndex = 0;
        tick = 0;
    }

    // Switches between the first and second fire animation sequences and
    // records the choice.
    public final void setExploded(boolean explode) {
        // The flag is set even when setAnimation ignores the call because mode already matches.
        // For kind 4 in mode 2 or 3, true moves it back to mode 1.
        if (explode) {
            setAnimation(fireFrames[1], fireDelays[1], 1);
            this.exploded = true;
        } else {
            setAnimation(fireFrames[0], fireDelays[0], 0);
            this.exploded = false;
        }
    }

    // Render the sprite into the provided Graphics context. (screenX, screenY)
    // select the 240x320 screen that is shown. Most draws are wrapped in
    // try/catch so missing images are skipped.
    public final void paint(Graphics g, int screenX, int screenY) {
        // World x minus screenX * 240 gives the screen x: with screenX 2, a sprite at x 500 is
        // drawn at 20. Screen tests use the world rectangle of the 240x320 screen.
        switch (kind) {
            case -2: // light image, or a sprite sheet frame when it is missing
            case 1:
                // Kind -2 shares kind 1's drawing. Its one-frame sequence keeps frameIndex at 0,
                // so it is always drawn. Kind 1 steps through flickerFrames and is drawn only on steps
                // whose entry is 0, so it flickers.
                if (!Collision.intersects((screenX * 240), (screenY * 320), 240, 320, getX(), getY(), 16, 16)) return;
                advanceFrameJitter();
                try {
                    if (flickerFrames[frameIndex] == 0) {
                        if (lightImage != null) {
                            g.drawImage(lightImage, getX() - (screenX * 240) - 18, getY() - (screenY * 320) + 7, 0);
                        } else {
                            g.drawRegion(spriteSheet, flickerRects[flickerFrames[frameIndex]][0], flickerRects[flickerFrames[frameIndex]][1], flickerRects[flickerFrames[frameIndex]][2], flickerRects[flickerFrames[frameIndex]][3], 0, getX() - (screenX * 240), getY() - (screenY * 320), 0);
                        }
                    }
                } catch (Exception ignored) {}
                break;
            case -1: // blinking sprite, drawn only when effectMode is 1
                if (!Collision.intersects((screenX * 240), (screenY * 320), 240, 320, getX(), getY(), 16, 16)) break;
                // With effectMode 0 the animation is frozen as well as hidden.
                if (effectMode == 0) break;
                advanceFrame();
                try {
                    // Only frame 0 of two is drawn, so the sprite blinks on and off about every 5
                    // ticks.
                    if (effectMode == 1 && blinkFrames[frameIndex] == 0) {
                        g.drawRegion(spriteSheet, blinkRects[blinkFrames[frameIndex]][0], blinkRects[blinkFrames[frameIndex]][1], blinkRects[blinkFrames[frameIndex]][2], blinkRects[blinkFrames[frameIndex]][3], 0, getX() - (screenX * 240), getY() - (screenY * 320), 0);
                    }
                } catch (Exception ignored) {}
                break;
            case 0: // one-shot animation, hidden when it ends
                // This kind is not culled. It shows only while visible and hides once its sequence
                // ends; resetAt or restartAt with true replays it.
                if (!visible) break;
                try {
                    g.drawRegion(spriteSheet, oneShotRects[oneShotFrames[frameIndex]][0], oneShotRects[oneShotFrames[frameIndex]][1], oneShotRects[oneShotFrames[frameIndex]][2], oneShotRects[oneShotFrames[frameIndex]][3], 0, getX() - (screenX * 240) - oneShotRects[oneShotFrames[frameIndex]][4], getY() - (screenY * 320) - oneShotRects[oneShotFrames[frameIndex]][5], 0);
                } catch (Exception ignored) {}
                // Drawing comes before advancing, so the last frame is shown before the sprite
                // hides.
                if (advanceFrame()) visible = false;
                break;
            case 2: // sprite moving back and forth
                onScreen = Collision.intersects((screenX * 240), (screenY * 320), 240, 320, getX(), getY(), 15, 6);
                if (mode == 0) {
                    advanceFrameJitter();
                    // Mode 0 moves 2 px on every paint, not once per frame, and keeps moving off
                    // screen because this kind is not culled.
                    translate(direction == 0 ? -2 : 2, 0);
                } else {
                    // Modes 1 and 2 stand still until their sequence ends, then take one step and
                    // return to mode 0. The step carries x past the trigger below, so the trigger
                    // does not fire again at once.
                    if (advanceFrame()) {
                        setAnimation(seqFrames[0], seqDelays[0], 0);
                        translate(direction == 0 ? -2 : 2, 0);
                    }
                }
                // turn around at world edges
                if (getX() < 10 && direction == 0) direction = 2;
                if (getX() > 1050 && direction == 2) direction = 0;
                // switch animation at fixed positions within each screen
                if (Math.abs((getX() + 160) % 240) < 2) setAnimation(seqFrames[1], seqDelays[1], 1);
                // These triggers fire when x + 160 (mode 1) or x + 80 (mode 2) is 0 or 1 modulo
                // 240, so at x = 80, 81, 320 and so on, or x = 160, 161, 400 and so on.
                if (Math.abs((getX() + 80) % 240) < 2) setAnimation(seqFrames[2], seqDelays[2], 2);
                try {
                    // direction doubles as the drawRegion transform: 0 is none and 2 mirrors
                    // horizontally. y is the bottom edge, because the frame height is subtracted.
                    g.drawRegion(spriteSheet, spriteRects[seqFrames[mode][frameIndex]][0], spriteRects[seqFrames[mode][frameIndex]][1], spriteRects[seqFrames[mode][frameIndex]][2], spriteRects[seqFrames[mode][frameIndex]][3], direction, getX() - (screenX * 240), getY() - (screenY * 320) - spriteRects[seqFrames[mode][frameIndex]][3], 0);
                } catch (Exception ignored) {}
                break;
            case 3: // looping small animation
                if (!Collision.intersects((screenX * 240), (screenY * 320), 240, 320, getX(), getY(), 10, 10)) {
                    onScreen = false;
                    break;
                }
                onScreen = true;
                advanceFrame();
                try {
                    // Row 0 of flashRects has zero size, so frame 0 shows nothing for 20 ticks between
                    // flashes.
                    g.drawRegion(spriteSheet, flashRects[flashFrames[frameIndex]][0], flashRects[flashFrames[frameIndex]][1], flashRects[flashFrames[frameIndex]][2], flashRects[flashFrames[frameIndex]][3], 0, getX() - (screenX * 240) - flashRects[flashFrames[frameIndex]][4], getY() - (screenY * 320) + flashRects[flashFrames[frameIndex]][5], 0);
                } catch (Exception ignored) {}
                break;
            case 4: // fire animation (fire.png)
                if (!Collision.intersects((screenX * 240), (screenY * 320), 240, 320, getX(), getY(), 16, 16)) {
                    onScreen = false;
                    break;
                }
                onScreen = true;
                // Modes 0 and 3 loop. In any other mode, the end of the sequence steps mode up by
                // one.
                if (mode == 0 || mode == 3) {
                    advanceFrame();
                } else if (advanceFrame()) {
                    setAnimation(fireFrames[mode + 1], fireDelays[mode + 1], mode + 1);
                }
                try {
                    // From mode 2 on, fireRects[11] is drawn first, behind the animated frame.
                    if (mode > 1) {
                        g.drawRegion(fireImage, fireRects[11][0], fireRects[11][1], fireRects[11][2], fireRects[11][3], 0, getX() - (screenX * 240) + fireRects[11][4], getY() - (screenY * 320) + fireRects[11][5], 0);
                    }
                    g.drawRegion(fireImage, fireRects[fireFrames[mode][frameIndex]][0], fireRects[fireFrames[mode][frameIndex]][1], fireRects[fireFrames[mode][frameIndex]][2], fireRects[fireFrames[mode][frameIndex]][3], 0, getX() - (screenX * 240) + fireRects[fireFrames[mode][frameIndex]][4], getY() - (screenY * 320) + fireRects[fireFrames[mode][frameIndex]][5], 0);
                } catch (Exception ignored) {}
                break;
            case 8: // static or bobbing sprite
                // bobMode 0 hides the sprite. This kind is neither culled nor wrapped in a try.
                if (bobMode == 0) return;
                g.drawRegion(spriteSheet, bulletRect[0], bulletRect[1], bulletRect[2], bulletRect[3], 0, getX() - (screenX * 240), getY() + bobOffset - (screenY * 320), 0);
                // The offset runs 0 to 4, one step every 2 paints, so a bob cycle takes 10 paints.
                // Drawing comes before the update, so a new offset shows from the next paint.
                if (bobMode == 2) {
                    bobCounter++;
                    if (bobCounter >= bobRate) {
                        bobCounter = 0;
                        bobOffset++;
                        if (bobOffset >= bobRange) bobOffset = 0;
                    }
                }
                break;
            case 9: // two-stage animation, drawn while visible
                // The animation advances even while hidden or off screen. When the first sequence
                // ends it switches to mode 1, which repeats frame 1 from then on.
                onScreen = Collision.intersects((screenX * 240), (screenY * 320), 240, 320, getX(), getY(), 10, 10);
                try {
                    if (onScreen && visible)
                        g.drawRegion(spriteSheet, twoStageRects[twoStageFrames[mode][frameIndex]][0], twoStageRects[twoStageFrames[mode][frameIndex]][1], twoStageRects[twoStageFrames[mode][frameIndex]][2], twoStageRects[twoStageFrames[mode][frameIndex]][3], 0, getX() - (screenX * 240) - twoStageRects[twoStageFrames[mode][frameIndex]][4], getY() - (screenY * 320), 0);
                } catch (Exception ignored) {}
                if (advanceFrame()) setAnimation(twoStageFrames[1], twoStageDelays[1], 1);
                break;
            case 10: // random black dots
                if (!Collision.intersects((screenX * 240), (screenY * 320), 240, 320, getX(), getY(), 16, 16)) {
                    onScreen = false;
                    break;
                }
                onScreen = true;
                // n is -3 to 3, so 1 to 7 single-pixel dots fall within 16 px across and -9 to 9
                // px down. The colour stays black for whatever draws next.
                int n = random.nextInt() % 4;
                g.setColor(0);
                for (int i = 0; i < 4 + n; ++i) {
                    int rx = Math.abs(random.nextInt() % 16);
                    int ry = random.nextInt() % 10;
                    g.drawLine(getX() + rx - (screenX * 240), getY() + ry - (screenY * 320), getX() + rx - (screenX * 240), getY() + ry - (screenY * 320));
                }
                break;
            case 11: // static sprite
                if (Collision.intersects((screenX * 240), (screenY * 320), 240, 320, getX(), getY(), staticRect[2], staticRect[3]))
                    g.drawRegion(spriteSheet, staticRect[0], staticRect[1], staticRect[2], staticRect[3], 0, getX() - (screenX * 240), getY() - (screenY * 320), 0);
                break;
            case 12: // image from y.png
                onScreen = Collision.intersects((screenX * 240), (screenY * 320), 240, 320, getX(), getY(), 28, 39);
                if (!onScreen) break;
                g.drawRegion(effectSheet, 0, 0, 28, 39, 0, getX() - (screenX * 240), getY() - (screenY * 320), 0);
                break;
            case 13: // one of two images from y.png, chosen by selected
                onScreen = Collision.intersects((screenX * 240), (screenY * 320), 240, 320, getX(), getY(), 15, 27);
                if (!onScreen) break;
                // y 39 lies just below kind 12's 28x39 image; selected moves x from 0 to 15.
                g.drawRegion(effectSheet, pairSourceX[selected ? 1 : 0], 39, 15, 27, 0, getX() - (screenX * 240), getY() - (screenY * 320), 0);
                break;
            case 14: // sprite region chosen by variant
                if (hidden) return;
                // The screen test always uses variant 0's 16x17 size. variant must be 0 or 1;
                // other values throw here because there is no try.
                onScreen = Collision.intersects((screenX * 240), (screenY * 320), 240, 320, getX(), getY(), sizeW[0], sizeH[0]);
                if (!onScreen) return;
                g.drawRegion(spriteSheet, variantSourceX[variant], variantSourceY[variant], sizeW[variant], sizeH[variant], 0, getX() - (screenX * 240), getY() - (screenY * 320), 0);
                break;
            case 15: // static sprite, hidden when dead
                if (dead) return;
                onScreen = Collision.intersects((screenX * 240), (screenY * 320), 240, 320, getX(), getY(), 13, 12);
                if (!onScreen) return;
                g.drawRegion(spriteSheet, 16, 0, 13, 12, 0, getX() - (screenX * 240), getY() - (screenY * 320), 0);
                break;
        }
    }
}
