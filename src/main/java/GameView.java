/*
 * Runs a 240 by 320 side-scrolling game as one state machine driven by the int field state. update
 * first routes the pending key through handleKeys and then runs the logic for the current state.
 * render draws that state and also moves several states on, such as 8 to 7, 9 to nextState, 17 to
 * 16, 19 to 18 and 5 to 1 once the menu transition ends. The constructor reads the room, spawn,
 * trigger and pickup tables and the saved settings, and a loader thread started from state -1
 * creates the sound manager, task pager, player and actors before opening the menu. startZone
 * rebuilds actors, doors and story flags for zones 1 to 7, either when a zone is loaded through
 * state 3 or when the player arrives from the previous zone through nextZone. Key callbacks only
 * write keyCode, where -16 means no key, and the handlers that act on a key write -16 back so no
 * key is acted on twice.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends GameCanvas {
    /**
     * One row per monster, read from /ohr as {x, y, patrol}, with the patrol value stored one
     * lower than in the file. startZone places monsters[i] from row i, so row indexes match the
     * monsters array, and npcCount sizes both.
     */
    private int[][] npcSpawns;
    private int npcCount;
    /**
     * Second monster table from /ohr with the same row layout. Only zone 7 reads it, placing
     * monsters 6 to 9 from rows 0 to 3.
     */
    private int[][] npcSpawnsAlt;
    /**
     * Filled from /evn. Entry n - 1 is the start x for zone n (zones 1 to 4), and zoneStartY is the
     * start y shared by those zones.
     */
    private int[] zoneStartX = new int[4];
    private int zoneStartY;
    /**
     * Read from /evn after the start values. cursorStart gives the cursor's position, guardianStart
     * the guardian's zone-2 position, mountStart the mount's position and towerStart the tower's
     * position.
     */
    private int[] cursorStart = new int[2];
    private int[] guardianStart = new int[2];
    private int[] mountStart = new int[2];
    private int[] towerStart = new int[2];
    private int[] gateRange = new int[2];
    /**
     * Twenty-three x coordinates read first from /evn. update compares the player's x, or monster
     * 0's or monster 1's x, against them to fire one-time story events. Most are used as ranges in
     * pairs such as 1 and 2 or 3 and 4, while the pairs 13 and 14, 15 and 16, and 17 and 18 are
     * each checked as two lower bounds.
     */
    private int[] storyTriggers = new int[23];
    /**
     * Source rectangle of the first weapon icon inside weaponSheet, read at index 1 by render.
     * Weapon i is cut at x = 0 + i * 15, and weapon 3 is cut from the second row, one icon height
     * (28) lower.
     */
    private final int[] weaponIconX = {0, 0};
    private final int[] weaponIconY = {0, 0};
    private final int[] weaponIconW = {15, 15};
    private final int[] weaponIconH = {15, 28};
    /**
     * render reads index 1 of these layout pairs (and weaponIconW[0], equal to [1]).
     * weaponRowRight[1] = 230 is the edge from which weapon icons are laid out leftwards.
     */
    private final int[] weaponRowRight = {237, 237 - 7};
    /**
     * Source rectangle of the key icon in weaponSheet. render uses index 1, a 15 by 28 cut at (15,
     * 28), drawn just left of the last weapon icon.
     */
    private final int[] keyIconX = {60 + 15, 15};
    private final int[] keyIconY = {0, 28};
    private final int[] keyIconW = {9, 15};
    private final int[] keyIconH = {15, 28};
    /**
     * Source origin and size of the small icons beside the health and energy bars. render uses
     * index 1 and cuts 15 by 15 regions at (30, 43) for the health row and (30, 28) for the energy
     * row, both placed at x = barIconLeft[1] = 11.
     */
    private final int[] hudSrcX = {60, 30};
    private final int[] hudSrcY = {0, 28};
    private final int[] hudSizeW = {15, 30 - 15};
    private final int[] hudSizeH = {15, 15};
    private final int[] barIconLeft = {2, 11};
    /**
     * Aim setting read from storage. initActors copies it to the player only outside zones 1 and
     * 4, and saveSettings writes back the player's value, not this field.
     */
    private boolean autoAim = false;
    /**
     * Last key code from the key callbacks, where -16 means no pending key. Both handleKeys and
     * the state code in update read it, and whichever handles the key resets it to -16.
     */
    private int keyCode = -16;
    /**
     * Created by the loader thread. saveSettings, initActors, onExit and all play states read it,
     * so none of them may run before loading finishes.
     */
    private Player player;
    private Image weaponSheet;
    private Image hudImage;
    /**
     * Index of the 240 by 320 screen the camera shows. World coordinates divide by 240 and 320 to
     * give it, so a player at x 500 is in roomX 2. Sprites and actors are painted relative to this
     * room.
     */
    private int roomX = 0;
    private int roomY = 0;
    /**
     * Where state 9 puts the player when its fade completes: a pixel position plus the room
     * indexes to show. These are set together with nextState before each setState(9).
     */
    private int targetX;
    private int targetY;
    private int targetRoomX;
    private int targetRoomY;
    /**
     * State entered once the state 9 fade finishes.
     */
    private int nextState;
    /**
     * Time at which splash state -3 was last updated. State -4 measures its 2000 ms and 4000 ms
     * waits from it.
     */
    private long splashTime;
    /**
     * Set once the second splash image has loaded. It switches state -4 from its first wait to its
     * second.
     */
    private boolean splashShown = false;
    Random random = new Random();
    /**
     * Current screen state. -4 to -2 are splash states, -1 starts loading and 0 shows load
     * progress. 1 and 5 are the menu, 2 is play, 3 loads a zone, 6 shows a dialog, 7 and 8 the
     * task page, 9 a fade transition, 10 and 11 cutscenes, 14 and 15 the ending, 16 and 17 the
     * message page, and 18 and 19 the offer screen.
     */
    private int state = -3;
    /**
     * Story progress within the current zone. startZone sets 1, 2, 3, 5, 6 or 100 depending on the
     * zone. Zone 3 moves to 4 when enemy 10 falls, and zone 5 steps through 7 to 12 during the
     * boss sequence in update.
     */
    private int stage = 0;
    /**
     * Loader percentage, drawn as the bar in state 0. It stays at -1 until the loader thread
     * starts.
     */
    private int loadProgress = -1;
    private Image logo;
    private Image splashImage;
    /**
     * True once the current zone's actors are set up, so menu item 8 resumes play instead of
     * reloading through state 3. Option 2 on menu page 2 clears it.
     */
    private boolean levelLoaded = false;
    /**
     * Rows of {x, y, patrol} read from /ohr, with the patrol value one lower than stored.
     * startZone places enemies[i] from row i.
     */
    private int[][] enemySpawns;
    /**
     * Zone 7 positions for enemies 12 and 15 to 19, taken from rows 0 to 5.
     */
    private int[][] enemySpawnsAlt;
    int enemyCount;
    private Enemy[] enemies;
    /**
     * Pixel {x, y} for each prop, read from /ohr after the four spawn tables.
     */
    private int[][] propPositions;
    private int propCount;
    /**
     * Enemy objects that initActors places at propPositions, with a fixed state for each index.
     * Play updates them every tick with a zero target, and they are set inactive after their first
     * update.
     */
    private Enemy[] props;
    /**
     * Monster that acts only in zone 2, where it is updated and placed at guardianStart. Other
     * zones park it at (-100, -100), and some also mark it dead. Killing it gives the key and
     * opens markers 2, 6, 7 and 8.
     */
    private Monster guardian;
    /**
     * Player attacks switch it to state 1 while it is armed. When armed and in state 3, its frame
     * 5 deals 120 damage to the player.
     */
    private Cursor cursor;
    /**
     * Created on the first entry to zone 4 or 7 and kept afterwards. Its update, damage and play
     * painting run only in those zones, but state 10 paints it whenever it exists.
     */
    private Mount mount;
    /**
     * Created on the first entry to zone 4. It is updated and painted only in zones 4 and 5,
     * behind a null check because it doesn't exist before zone 4.
     */
    private Tower tower;
    /**
     * Indexed like npcSpawns. Slots 0 to 3 get fixed constructions in initActors and the rest
     * share one. startZone gives particular indexes roles; for example, 0 is zone 5's boss and 1
     * walks through cutscenes 2 and 3.
     */
    private Monster[] monsters;
    private Menu menu;
    private MessagePage shop;
    private TrimpleGame offerGame;
    /**
     * True while the offer screen is open. While it is set, menu item 8 resumes into state 19
     * instead of play.
     */
    private boolean offerOpen = false;
    /**
     * Whether the offer came from menu item 3 rather than from dialog 22. It decides whether
     * closing returns to the menu or to play, and whether declining costs 20 health.
     */
    private boolean offerFromMenu = false;
    /**
     * Saved as settings byte 3. It enables menu item 3 and is set when the offer is first accepted
     * or the game is finished.
     */
    private boolean offerAccepted = false;
    private int lightCount;
    /**
     * Light sprites from /all, split into two kinds. They are painted after the player in states 2
     * and 10, so they cover it.
     */
    private Sprite[] lights;
    private int spikeCount;
    /**
     * Spike sprites, drawn only while Sprite.effectMode is 1.
     */
    private Sprite[] spikes;
    private int portalCount;
    private Sprite[] portals;
    private int barrelCount;
    private Sprite[] barrels;
    private int fireCount;
    /**
     * Sprites a ranged shot can pick as its target and burst. Loading a zone afresh restores all
     * of them with setExploded(false).
     */
    private Sprite[] fires;
    private int doorCount;
    private Sprite[] doors;
    private int chestCount;
    /**
     * Solid boxes of 28 by 39 pixels that block the player's movement on whichever side a probe
     * touches.
     */
    private Sprite[] chests;
    private int keyCount;
    /**
     * Pickups with a distinct effect by index: 0 heals fully, 1 grants weapon 3 and 2 raises max
     * health by 150. selected makes a key collectable, and active marks it taken.
     */
    private Sprite[] keys;
    private int crystalCount;
    /**
     * Heal pickups. Crystals 0 and 2 stay available after use; the others hide once taken.
     */
    private Sprite[] crystals;
    private int markerCount;
    /**
     * Energy pickups, each giving up to 100 energy. Each can be used once per zone load.
     */
    private Sprite[] markers;
    private int zoneMarkerCount;
    /**
     * Door rooms from /dp. A marker's target is an index into this same array, and its open flag
     * gates travel. Story code addresses many of them by fixed index, so the /dp order must stay
     * as it is.
     */
    private Room[] zoneMarkers;
    /**
     * Shared and created by the loader thread. Loading doesn't finish until sound.loaded is true.
     */
    public static SoundManager sound;
    /**
     * The SiteURL application property. Menu page 6 opens it with platformRequest when it is
     * present.
     */
    public static String siteUrl;
    /**
     * Dialog box created in initActors. show(n) picks its text, and in state 6 handleKey reports
     * the player's response as a result code.
     */
    public Assets dialog;
    /**
     * Id of the dialog last shown. State 6 uses it to pick the follow-up for each response code.
     */
    private int dialogId = -1;
    /**
     * Task list page. setTask picks a task, setEntryState marks entries (1 checked, -1 crossed
     * out, 0 open), and isComplete lets story code move on to the next zone.
     */
    private DiaryPager taskPager;
    private TileMap map;
    /**
     * Current zone from 1 to 7, static and saved as settings byte 0. Zone 6 is passed through
     * only: startZone turns it into the ending and resets zone to 1.
     */
    public static int zone = 0;
    /**
     * Counts enemy melee strike frames reached while dodgeActive is set. At 4 the sparring enemies
     * 3 and 5 stop and the dialog 1 trigger is rearmed.
     */
    private int dodgeCount = 0;
    /**
     * Set by response 8 to dialog 1. It is cleared by response 7 or after four counted strike
     * frames.
     */
    private boolean dodgeActive = false;
    /**
     * Ticks since the dodge round ended. Dialogs 1 and 6 show only once it exceeds 30. It starts
     * at 1501, so the first check passes at once.
     */
    private int dodgeDelay = 1501;
    /**
     * Which scripted sequence states 10 and 11 run. 1 spawns enemies at markers 4 and 5, 2 and 3
     * walk monster 1 through zone 5, and 4 plays the mount's closing sequence.
     */
    private int cutscene = 0;
    /**
     * Updates spent in state 10, reset by state 11 and at cutscene step 4. Time spent in state 9
     * doesn't count, because update has no case for it.
     */
    private int cutsceneTicks = 0;
    /**
     * Progress within cutscenes 2 and 3: 1 walking, 2 collecting keys, 3 crossing rooms and 4 the
     * timed finale.
     */
    private int cutsceneStep = 0;
    /**
     * Seventeen one-time story flags. A trigger fires only while its flag is false and then sets
     * it. startZone presets them so that events of earlier zones count as done, and flag 3 starts
     * out true.
     */
    boolean[] storyFlags = new boolean[]{false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * Cleared at the start of startZone and set at its end. Render state 3 waits for it, and state
     * 4 leaves only once it is set.
     */
    boolean levelReady = false;
    /**
     * Fade progress from 0 to 100, advanced by 3 per rendered frame in states 2, 8, 9, 10 and 15.
     * Any value outside 0 to 100 means no fade is drawn.
     */
    private int fadeStep = 0;
    private boolean fadeIn = true;
    /**
     * True while a fade runs. Play input and play logic in state 2 wait until it clears.
     */
    private boolean fading = false;

    /**
     * Builds the canvas: loads the logo and splash images, reads the data tables, creates the
     * menu, offer screen, message page and tile map, then applies saved settings. The player,
     * sound and actors are not created here; the loader thread started in state -1 creates them.
     */
    public GameView() {
        // Both this object and the width computed below are discarded; only their side effects are
        // kept.
        new ZoneSettings(1);
        TextRenderer.stringWidth(" ");
        setFrameDelay(22);
        setFullScreenMode(true);
        this.repaintNeeded = true;
        try {
            // If /logo.png can't be loaded, a 1 by 1 image takes its place so render always has a
            // logo to draw.
            this.logo = Image.createImage("/logo.png");
        } catch (Exception e) {
            this.logo = Image.createImage(1, 1);
        }
        try {
            // splashImage stays null if /rws is missing, and render state -3 checks for that.
            this.splashImage = Image.createImage("/rws");
        } catch (Exception e) {
        }
        loadResources();
        // Null when the property isn't set; menu page 6 checks for null before opening it.
        siteUrl = GameMidlet.instance.getAppProperty("SiteURL");
        this.menu = new Menu(240, 320, true);
        this.offerGame = new TrimpleGame();
        this.shop = new MessagePage();
        // The map covers one 240 by 320 screen as 15 by 20 tiles, so each tile is 16 pixels,
        // matching the scaling of tile coordinates in loadResources.
        this.map = new TileMap(240, 320, 15, 20);
        Labels.load();
        // Must run after the menu exists, because it may disable menu item 8.
        loadSettings();
        // Menu item 3 opens the offer screen. It stays disabled until the offer has been accepted
        // once.
        if (!this.offerAccepted) {
            this.menu.setItemEnabled(3, false);
        }
    }

    // Reads room, spawn, trigger and pickup tables from the bundled resources.
    private void loadResources() {
        // Each table follows the same pattern: read a count, allocate, read the records, then
        // close. A read failure is swallowed, leaving the arrays filled only as far as reading
        // got, and the next stream is still opened.
        DataInputStream markerStream = new DataInputStream(getClass().getResourceAsStream("/dp"));
        try {
            this.zoneMarkerCount = markerStream.readInt();
            this.zoneMarkers = new Room[this.zoneMarkerCount];
            for (int i = 0; i < this.zoneMarkerCount; i++) {
                // Each record holds five ints: tile x and tile y (scaled by 16 to pixels), the
                // destination room index (handleKeys treats -1 as none), an open flag where 1
                // gives true, and one more value passed through. A stream that ends early leaves
                // the remaining slots null while zoneMarkerCount keeps the file's count.
                this.zoneMarkers[i] = new Room(markerStream.readInt() * 16, markerStream.readInt() * 16, markerStream.readInt(), markerStream.readInt() == 1, markerStream.readInt(), 0);
            }
        } catch (Exception e) {
        }
        try {
            // Closed in its own try, so a failing close doesn't stop the following tables from
            // loading.
            markerStream.close();
        } catch (Exception e) {
        }
        DataInputStream spawnStream = new DataInputStream(getClass().getResourceAsStream("/ohr"));
        try {
            // /ohr holds five tables in order: monster spawns, alternate monster spawns, enemy
            // spawns, alternate enemy spawns and prop positions. Each spawn row is {x, y, patrol},
            // with patrol stored one higher, so a stored 0 becomes -1.
            this.npcCount = spawnStream.readInt();
            this.npcSpawns = new int[this.npcCount][3];
            for (int i = 0; i < this.npcCount; i++) {
                this.npcSpawns[i][0] = spawnStream.readInt();
                this.npcSpawns[i][1] = spawnStream.readInt();
                this.npcSpawns[i][2] = spawnStream.readInt() - 1;
            }
            int altCount = spawnStream.readInt();
            this.npcSpawnsAlt = new int[altCount][3];
            for (int i = 0; i < altCount; i++) {
                this.npcSpawnsAlt[i][0] = spawnStream.readInt();
                this.npcSpawnsAlt[i][1] = spawnStream.readInt();
                this.npcSpawnsAlt[i][2] = spawnStream.readInt() - 1;
            }
            this.enemyCount = spawnStream.readInt();
            this.enemySpawns = new int[this.enemyCount][3];
            for (int i = 0; i < this.enemyCount; i++) {
                this.enemySpawns[i][0] = spawnStream.readInt();
                this.enemySpawns[i][1] = spawnStream.readInt();
                this.enemySpawns[i][2] = spawnStream.readInt() - 1;
            }
            int enemyAltCount = spawnStream.readInt();
            this.enemySpawnsAlt = new int[enemyAltCount][3];
            for (int i = 0; i < enemyAltCount; i++) {
                this.enemySpawnsAlt[i][0] = spawnStream.readInt();
                this.enemySpawnsAlt[i][1] = spawnStream.readInt();
                this.enemySpawnsAlt[i][2] = spawnStream.readInt() - 1;
            }
            // Prop rows have only {x, y}.
            this.propCount = spawnStream.readInt();
            this.propPositions = new int[this.propCount][2];
            for (int i = 0; i < this.propCount; i++) {
                this.propPositions[i][0] = spawnStream.readInt();
                this.propPositions[i][1] = spawnStream.readInt();
            }
        } catch (Exception e) {
        }
        try {
            spawnStream.close();
        } catch (Exception e) {
        }
        // /evn is read in a fixed order: 23 story triggers, 4 zone start x values, one shared
        // start y, then the cursor, guardian, mount, tower and gateRange pairs. The array lengths
        // fix how many ints each part takes, 38 in all, so adding an entry shifts every later
        // value.
        DataInputStream triggerStream = new DataInputStream(getClass().getResourceAsStream("/evn"));
        try {
            for (int i = 0; i < this.storyTriggers.length; i++) {
                this.storyTriggers[i] = triggerStream.readInt();
            }
            for (int i = 0; i < this.zoneStartX.length; i++) {
                this.zoneStartX[i] = triggerStream.readInt();
            }
            this.zoneStartY = triggerStream.readInt();
            for (int i = 0; i < this.cursorStart.length; i++) {
                this.cursorStart[i] = triggerStream.readInt();
            }
            for (int i = 0; i < this.guardianStart.length; i++) {
                this.guardianStart[i] = triggerStream.readInt();
            }
            for (int i = 0; i < this.mountStart.length; i++) {
                this.mountStart[i] = triggerStream.readInt();
            }
            for (int i = 0; i < this.towerStart.length; i++) {
                this.towerStart[i] = triggerStream.readInt();
            }
            for (int i = 0; i < this.gateRange.length; i++) {
                this.gateRange[i] = triggerStream.readInt();
            }
        } catch (Exception e) {
        }
        try {
            triggerStream.close();
        } catch (Exception e) {
        }
        // /all order: markers, chests, fires, lights (with an extra split count), spikes,
        // crystals, barrels, keys, doors and portals. Each is a count followed by x, y pairs.
        DataInputStream pickupStream = new DataInputStream(getClass().getResourceAsStream("/all"));
        try {
            this.markerCount = pickupStream.readInt();
            this.markers = new Sprite[this.markerCount];
            for (int i = 0; i < this.markerCount; i++) {
                // Markers, chests, crystals, barrels and keys are stored in pixels. Fires,
                // lights, spikes, doors and portals are stored in 16-pixel tiles and scaled
                // here.
                this.markers[i] = new Sprite(15, pickupStream.readInt(), pickupStream.readInt());
            }
            // Chest coordinates are already pixels, unlike the fires that follow.
            this.chestCount = pickupStream.readInt();
            this.chests = new Sprite[this.chestCount];
            for (int i = 0; i < this.chestCount; i++) {
                this.chests[i] = new Sprite(12, pickupStream.readInt(), pickupStream.readInt());
            }
            this.fireCount = pickupStream.readInt();
            this.fires = new Sprite[this.fireCount];
            for (int i = 0; i < this.fireCount; i++) {
                this.fires[i] = new Sprite(4, pickupStream.readInt() * 16, pickupStream.readInt() * 16);
            }
            this.lightCount = pickupStream.readInt();
            this.lights = new Sprite[this.lightCount];
            // The first firstKindCount lights use kind 1 and the rest kind -2. firstKindCount is
            // read before any coordinates and is not counted in lightCount.
            int firstKindCount = pickupStream.readInt();
            for (int i = 0; i < this.lightCount; i++) {
                if (i < firstKindCount) {
                    this.lights[i] = new Sprite(1, pickupStream.readInt() * 16, pickupStream.readInt() * 16);
                } else {
                    this.lights[i] = new Sprite(-2, pickupStream.readInt() * 16, pickupStream.readInt() * 16);
                }
            }
            this.spikeCount = pickupStream.readInt();
            this.spikes = new Sprite[this.spikeCount];
            for (int i = 0; i < this.spikeCount; i++) {
                this.spikes[i] = new Sprite(-1, pickupStream.readInt() * 16, pickupStream.readInt() * 16);
            }
            this.crystalCount = pickupStream.readInt();
            this.crystals = new Sprite[this.crystalCount];
            // The last two crystals get variant 1 and the rest variant 0; update indexes
            // Sprite.healAmount with the variant. With crystalCount below 2, the second loop
            // starts at a negative index and the catch ends reading /all there.
            for (int i = 0; i < this.crystalCount - 2; i++) {
                this.crystals[i] = new Sprite(pickupStream.readInt(), pickupStream.readInt(), (byte) 0);
            }
            for (int i = this.crystalCount - 2; i < this.crystalCount; i++) {
                this.crystals[i] = new Sprite(pickupStream.readInt(), pickupStream.readInt(), (byte) 1);
            }
            this.barrelCount = pickupStream.readInt();
            this.barrels = new Sprite[this.barrelCount];
            for (int i = 0; i < this.barrelCount; i++) {
                this.barrels[i] = new Sprite(2, pickupStream.readInt(), pickupStream.readInt());
            }
            this.keyCount = pickupStream.readInt();
            this.keys = new Sprite[this.keyCount];
            for (int i = 0; i < this.keyCount; i++) {
                this.keys[i] = new Sprite(13, pickupStream.readInt(), pickupStream.readInt());
            }
            this.doorCount = pickupStream.readInt();
            this.doors = new Sprite[this.doorCount];
            for (int i = 0; i < this.doorCount; i++) {
                // Door y gets 8 extra pixels after scaling, so tile (3, 5) lands at (48, 88).
                this.doors[i] = new Sprite(3, pickupStream.readInt() * 16, (pickupStream.readInt() * 16) + 8);
            }
            this.portalCount = pickupStream.readInt();
            this.portals = new Sprite[this.portalCount];
            for (int i = 0; i < this.portalCount; i++) {
                this.portals[i] = new Sprite(10, pickupStream.readInt() * 16, pickupStream.readInt() * 16);
            }
        } catch (Exception e) {
        }
        try {
            pickupStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Fixed to the 240 by 320 layout that every coordinate in this class assumes, whatever size
     * the device screen reports.
     */
    public final int getWidth() {
        return 240;
    }

    public final int getHeight() {
        return 320;
    }

    /**
     * Byte layout of the "zonegame" record: the zone, then three flags stored inverted (0 means
     * on) for sound, auto-aim and the accepted offer. Bytes 2 and 3 are each read in their own
     * try, so a shorter record keeps the defaults for whatever is missing.
     */
    private void loadSettings() {
        byte[] data = Storage.read("zonegame");
        if (data != null) {
            zone = data[0];
            SoundManager.enabled = data[1] == 0;
            try {
                this.autoAim = data[2] == 0;
            } catch (Exception e) {
            }
            try {
                this.offerAccepted = data[3] == 0;
            } catch (Exception e) {
            }
        } else {
            // No saved record: start at zone 1 with auto-aim off, and sound keeps SoundManager's
            // own default.
            zone = 1;
            this.autoAim = false;
        }
        // Item 8 is disabled for a saved zone 1 or 7, so play can then begin only through item 0.
        if (zone == 1 || zone == 7) {
            this.menu.setItemEnabled(8, false);
        }
    }

    /**
     * Writes the same four-byte layout that loadSettings reads. It reads player.autoAim, so it
     * needs the player the loader thread creates.
     */
    private void saveSettings() {
        byte[] data = new byte[4];
        data[0] = (byte) zone;
        data[1] = SoundManager.enabled ? (byte) 0 : (byte) 1;
        data[2] = this.player.autoAim ? (byte) 0 : (byte) 1;
        data[3] = this.offerAccepted ? (byte) 0 : (byte) 1;
        Storage.write("zonegame", data);
    }

    /**
     * Stores the key for the next update; no game logic runs in the callback.
     */
    public final void keyPressed(int i) {
        this.keyCode = i;
        // '*' and '#' act as the soft keys
        if (this.keyCode == KEY_STAR) {
            this.keyCode = -6;
        }
        if (this.keyCode == KEY_POUND) {
            this.keyCode = -7;
        }
    }

    public final void keyReleased(int i) {
        this.keyCode = -16;
    }

    /**
     * Repeats store the raw code, without the star and pound remapping that keyPressed applies.
     */
    public final void keyRepeated(int i) {
        this.keyCode = i;
    }

    /**
     * When the canvas is hidden during play or the offer screen, switch to the menu state so play
     * stops advancing. An offer opened from the menu is marked closed; one opened by dialog keeps
     * offerOpen, so menu item 8 returns to it.
     */
    public final void hideNotify() {
        if (this.state == 2 || this.state == 18 || this.state == 19) {
            setState(5);
            this.repaintNeeded = true;
            if (this.offerFromMenu) {
                this.offerOpen = false;
            }
        }
    }

    /**
     * Runs at the start of every update. A branch that handles a key writes -16 back. A branch
     * that returns without doing so leaves the key for the state's update code: player.handleKey
     * in play, offerGame.handleKey in state 18.
     */
    private void handleKeys() {
        // No pending key, so there is nothing to route.
        if (this.keyCode == -16) {
            return;
        }
        // Menu state 1 consumes every key whatever the page, because keyCode is cleared after the
        // page switch. Play state 2 consumes only the keys it handles itself.
        switch (this.state) {
            case 1:
                // The label lets page 2 skip its redraw for keys it doesn't handle.
                pageSwitch:
                switch (this.menu.page) {
                    case 0:
                        // Keys come in pairs: a negative device code and a digit key. -6 and -7
                        // also cover '*' and '#' after keyPressed's remap.
                        switch (this.keyCode) {
                            case -7:
                            case -4:
                            case KEY_NUM6:
                                SoundManager.vibrate(150);
                                this.menu.move(true);
                                setState(5);
                                this.repaintNeeded = true;
                                break;
                            case -6:
                            case -3:
                            case KEY_NUM4:
                                SoundManager.vibrate(150);
                                this.menu.move(false);
                                setState(5);
                                this.repaintNeeded = true;
                                break;
                            case -5:
                            case KEY_NUM5:
                                // Menu items: 0 starts zone 1 afresh, 1 opens the message page, 2
                                // and 4 to 7 open sub-pages, 3 opens the offer and 8 resumes.
                                switch (this.menu.getSelected()) {
                                    case 0:
                                        sound.play(false, 3, true);
                                        // Zone 1 is saved at once, state 3 runs startZone(false),
                                        // and item 8 becomes available for later resumes.
                                        zone = 1;
                                        saveSettings();
                                        setState(3);
                                        this.repaintNeeded = true;
                                        this.menu.setItemEnabled(8, true);
                                        this.levelLoaded = true;
                                        this.menu.reset();
                                        this.offerOpen = false;
                                        this.keyCode = -16;
                                        break;
                                    case 1:
                                        setState(17);
                                        this.repaintNeeded = true;
                                        this.keyCode = -16;
                                        break;
                                    case 2:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        // The selected index doubles as the page number, so item 2
                                        // opens page 2, item 4 opens page 4 and so on.
                                        this.menu.page = this.menu.getSelected();
                                        this.menu.enterPage();
                                        setState(5);
                                        this.repaintNeeded = true;
                                        break;
                                    case 3:
                                        // If the offer is already open, the key does nothing here
                                        // and is cleared after the page switch.
                                        if (!this.offerOpen) {
                                            showOffer(true);
                                            this.keyCode = -16;
                                        }
                                        break;
                                    case 8:
                                        // With no zone set up yet, state 3 loads the saved zone.
                                        // Otherwise play resumes, or the offer screen if one is
                                        // still open.
                                        sound.play(false, 3, true);
                                        if (!this.levelLoaded) {
                                            this.levelLoaded = true;
                                            setState(3);
                                        } else {
                                            setState(this.offerOpen ? 19 : 2);
                                            this.repaintNeeded = true;
                                        }
                                        this.repaintNeeded = true;
                                        this.menu.reset();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (this.keyCode) {
                            case -7:
                                this.menu.page = 0;
                                break;
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                // Toggling option 0 replays sound 3 according to the current sound
                                // setting. Option 2 clears levelLoaded, so the next resume reloads
                                // the zone through state 3.
                                this.menu.toggleOption();
                                if (this.menu.option == 0) {
                                    sound.play(SoundManager.isEnabled(), 3, true);
                                }
                                if (this.menu.option == 2) {
                                    this.levelLoaded = false;
                                }
                                this.keyCode = -16;
                                break;
                            case -2:
                            case KEY_NUM8:
                                this.menu.moveOption(true);
                                break;
                            case -1:
                            case KEY_NUM2:
                                this.menu.moveOption(false);
                                break;
                            // Keys this page doesn't handle leave it without forcing a redraw.
                            default:
                                break pageSwitch;
                        }
                        setState(5);
                        this.repaintNeeded = true;
                        break;
                    case 4:
                        // Pages 4 and 5 show scrolling text. scroll returns whether it moved, and
                        // only a move triggers a redraw.
                        if (this.keyCode == -7 || this.keyCode == -5 || this.keyCode == KEY_NUM5) {
                            this.menu.page = 0;
                            setState(5);
                            this.repaintNeeded = true;
                        }
                        if ((this.keyCode == -2 || this.keyCode == KEY_NUM8) && this.menu.scroll(true)) {
                            setState(5);
                            this.repaintNeeded = true;
                        }
                        if ((this.keyCode == -1 || this.keyCode == KEY_NUM2) && this.menu.scroll(false)) {
                            setState(5);
                            this.repaintNeeded = true;
                        }
                        break;
                    case 5:
                        if (this.keyCode == -7 || this.keyCode == -5 || this.keyCode == KEY_NUM5) {
                            this.menu.page = 0;
                            setState(5);
                            this.repaintNeeded = true;
                        }
                        if ((this.keyCode == -2 || this.keyCode == KEY_NUM8) && this.menu.scroll(true)) {
                            setState(5);
                            this.repaintNeeded = true;
                        }
                        if ((this.keyCode == -1 || this.keyCode == KEY_NUM2) && this.menu.scroll(false)) {
                            setState(5);
                            this.repaintNeeded = true;
                        }
                        this.keyCode = -16;
                        break;
                    case 6:
                        switch (this.keyCode) {
                            case -7:
                            case -5:
                            case KEY_NUM5:
                                this.menu.page = 0;
                                setState(5);
                                this.repaintNeeded = true;
                                break;
                            case -6:
                                // Ignored when SiteURL is absent, and a failing platform request
                                // is swallowed.
                                if (siteUrl != null) {
                                    try {
                                        GameMidlet.instance.platformRequest(siteUrl);
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        switch (this.keyCode) {
                            case -7:
                            case -5:
                            case KEY_NUM5:
                                this.menu.page = 0;
                                setState(5);
                                this.repaintNeeded = true;
                                break;
                            case -6:
                                quit();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                        // Page 9 takes any key: -6 turns sound on, -7 turns it off, and any other
                        // key keeps the setting. All of them then go to state -1, which starts the
                        // loader thread.
                        if (this.keyCode == -6) {
                            SoundManager.setEnabled(true);
                        }
                        if (this.keyCode == -7) {
                            SoundManager.setEnabled(false);
                        }
                        this.menu.page = 0;
                        this.repaintNeeded = true;
                        setState(-1);
                        break;
                    default:
                        break;
                }
                this.keyCode = -16;
                return;
            case 2:
                // Keys are ignored while a fade runs and stay pending until the fade ends or the
                // key is released.
                if (this.fading) {
                    return;
                }
                switch (this.keyCode) {
                    // -7 pauses to the menu, and -6 opens the task page through state 8.
                    case -7:
                        sound.play(true, 3, true);
                        setState(5);
                        break;
                    case -6:
                        this.repaintNeeded = true;
                        setState(8);
                        break;
                    case -1:
                    case KEY_NUM2:
                        // Doors are usable only while the player is idle (action 0). Otherwise the
                        // key stays pending for player.handleKey.
                        if (this.player.action != 0) {
                            return;
                        }
                        // Find the first marker containing the point 5 pixels right of the
                        // player's x and 10 pixels below the top of the 47-pixel body.
                        int room = -1;
                        for (int i = 0; i < this.zoneMarkerCount; i++) {
                            if (this.zoneMarkers[i].contains(this.player.getX() + 5, (this.player.getY() - 47) + 10)) {
                                room = i;
                                break;
                            }
                        }
                        if (room >= 0) {
                            // A marker with a target and an open door sends the player there
                            // through a fade in state 9. The landing spot is 10 pixels into the
                            // target, plus the floor offset and 17 further down. The room is the
                            // target's pixel position divided by 240 and 320, so a target at x 500
                            // shows roomX 2.
                            if (this.zoneMarkers[room].getTarget() != -1 && this.zoneMarkers[room].isOpen()) {
                                Room target = this.zoneMarkers[this.zoneMarkers[room].getTarget()];
                                this.targetX = target.getX() + 10;
                                this.targetY = target.getY() + Room.getFloorOffset() + 17;
                                this.targetRoomX = target.getX() / 240;
                                this.targetRoomY = target.getY() / 320;
                                this.nextState = 2;
                                setState(9);
                                startFade(false);
                                this.repaintNeeded = true;
                                this.zoneMarkers[room].door.setFrame(0);
                                // Zone-specific effects of passing a door. They run after the fade
                                // is armed, so startZone(true) called through nextZone can replace
                                // the target and nextState set above.
                                if (zone == 4 && room == 10) {
                                    this.taskPager.setEntryState(0, 1);
                                    this.player.hasKey = false;
                                }
                                if (zone == 4 && room == 15) {
                                    nextZone();
                                }
                                if (zone == 5 && room == 23 && !this.zoneMarkers[20].isOpen()) {
                                    this.zoneMarkers[20].setOpen(true);
                                    this.zoneMarkers[21].setOpen(true);
                                    this.taskPager.setEntryState(1, 1);
                                }
                                // Entering marker 18 in zone 5 while task entry 0 is still open
                                // checks it and lands on the task page instead of play.
                                if (zone == 5 && room == 18 && this.taskPager.getEntryState(0) == 0) {
                                    this.taskPager.setEntryState(0, 1);
                                    this.nextState = 8;
                                }
                                // Using marker 22 as a door opens markers 20 and 21 in whatever
                                // zone it happens.
                                if (room == 22) {
                                    this.zoneMarkers[20].setOpen(true);
                                    this.zoneMarkers[21].setOpen(true);
                                }
                                // Marker 29 in zone 7 leads to the message page (state 17) after
                                // the fade and disables resume.
                                if (zone == 7 && room == 29) {
                                    setState(9);
                                    this.nextState = 17;
                                    this.menu.setItemEnabled(8, false);
                                }
                            } else {
                                // Rooms without a usable destination act as switches. Rooms 4 and
                                // 5 open on use, and once both are open task entry 1 is checked.
                                // Room 22 opens only with the key. Room 28 moves to the next zone.
                                if ((room == 4 || room == 5) && !this.zoneMarkers[room].isOpen()) {
                                    this.zoneMarkers[room].setOpen(true);
                                    this.zoneMarkers[room].door.setFrame(0);
                                    if (this.zoneMarkers[4].isOpen() && this.zoneMarkers[5].isOpen()) {
                                        this.taskPager.setEntryState(1, 1);
                                    }
                                }
                                if (room == 22 && this.player.hasKey) {
                                    this.zoneMarkers[22].door.setFrame(0);
                                    this.zoneMarkers[22].setOpen(true);
                                }
                                if (room == 28) {
                                    nextZone();
                                }
                            }
                        }
                        break;
                    // These digit keys are swallowed in play.
                    case KEY_NUM0:
                    case KEY_NUM7:
                    case KEY_NUM9:
                        break;
                    // Any other key, including movement and fire, stays in keyCode for
                    // player.handleKey.
                    default:
                        return;
                }
                this.keyCode = -16;
                return;
            case 4:
                // State 4 waits for any key, then enters play once the zone is ready.
                if (this.levelReady) {
                    setState(2);
                }
                this.keyCode = -16;
                return;
            case 7:
                // Task page: -6 closes it and returns to play, while the scroll keys scroll and go
                // back to state 8 so that render redraws the page.
                if (this.keyCode == -6) {
                    setState(2);
                    this.repaintNeeded = true;
                    this.keyCode = -16;
                    this.taskPager.dismiss();
                }
                if (this.keyCode == -1 || this.keyCode == KEY_NUM2) {
                    setState(8);
                    this.taskPager.scroll(false);
                    this.repaintNeeded = true;
                    this.keyCode = -16;
                }
                if (this.keyCode != -2 && this.keyCode != KEY_NUM8) {
                    return;
                }
                setState(8);
                this.taskPager.scroll(true);
                this.repaintNeeded = true;
                this.keyCode = -16;
                return;
            case 14:
                // After the ending, any key returns to the menu with zone 1 saved and resume
                // disabled.
                this.menu.setItemEnabled(8, false);
                this.menu.reset();
                zone = 1;
                saveSettings();
                this.keyCode = -16;
                this.repaintNeeded = true;
                setState(5);
                sound.play(true, 3, true);
                return;
            case 16:
                shopKeys:
                {
                    // Message page keys depend on its mode. In modes 1 and 2 only -7 or fire act:
                    // they close the page and reset its mode to 0.
                    switch (this.shop.getMode()) {
                        case 0:
                            switch (this.keyCode) {
                                case -7:
                                case -5:
                                case KEY_NUM5:
                                    setState(5);
                                    this.menu.reset();
                                    break;
                                case -6:
                                    // Confirming and scrolling pass through state 17, so render
                                    // repaints the page and then returns to 16.
                                    this.shop.confirm();
                                    setState(17);
                                    break;
                                case -2:
                                case KEY_NUM8:
                                    this.shop.scroll(true);
                                    setState(17);
                                    break;
                                case -1:
                                case KEY_NUM2:
                                    this.shop.scroll(false);
                                    setState(17);
                                    break;
                                default:
                                    break shopKeys;
                            }
                            this.repaintNeeded = true;
                            break shopKeys;
                        case 1:
                        case 2:
                            if (this.keyCode != -7 && this.keyCode != KEY_NUM5 && this.keyCode != -5) {
                                break shopKeys;
                            }
                            break;
                        case 3:
                            switch (this.keyCode) {
                                case -7:
                                case -5:
                                case KEY_NUM5:
                                    setState(5);
                                    this.menu.reset();
                                    break;
                                case -2:
                                case KEY_NUM8:
                                    this.shop.scroll(true);
                                    setState(17);
                                    break;
                                case -1:
                                case KEY_NUM2:
                                    this.shop.scroll(false);
                                    setState(17);
                                    break;
                                default:
                                    break shopKeys;
                            }
                            this.repaintNeeded = true;
                            break shopKeys;
                        default:
                            break shopKeys;
                    }
                    setState(5);
                    this.menu.reset();
                    this.shop.setMode(0);
                    this.repaintNeeded = true;
                }
                this.keyCode = -16;
                return;
            case 18:
                // Only -7 closes the offer here; other keys stay in keyCode for
                // offerGame.handleKey in update case 18.
                if (this.keyCode != -7) {
                    return;
                }
                this.repaintNeeded = true;
                setState(5);
                if (this.offerFromMenu) {
                    this.offerGame.close();
                    this.offerOpen = false;
                }
                this.keyCode = -16;
                return;
            default:
                return;
        }
    }

    /**
     * Entering state 6 (a dialog) stops the player by setting action 0 and pose 0.
     */
    private void setState(int i) {
        this.state = i;
        if (i == 6) {
            this.player.action = 0;
            this.player.setPose(0);
        }
    }

    /**
     * Runs once from the loader thread after the player is created. The index-based setup here and
     * in startZone needs enemyCount of at least 28, propCount of at least 25, and npcCount of
     * at least 24.
     */
    private void initActors() {
        // The dialog is created here on the loader thread, before any dialog can be shown.
        this.dialog = new Assets();
        // Auto-aim applies only outside zones 1 and 4, judged by the zone loaded at start-up.
        this.player.autoAim = zone != 1 && zone != 4 && this.autoAim;
        this.player.resetPose();
        this.enemies = new Enemy[this.enemyCount];
        for (int i = 0; i < this.enemyCount; i++) {
            // Enemy 0 gets a different first constructor value from the rest. Patrols come from
            // the spawn rows.
            if (i != 0) {
                this.enemies[i] = new Enemy(0, -1);
            } else {
                this.enemies[i] = new Enemy(1, -1);
            }
            this.enemies[i].setPatrol(this.enemySpawns[i][2]);
        }
        this.props = new Enemy[this.propCount];
        for (int i = 0; i < this.propCount; i++) {
            this.props[i] = new Enemy(0, -1);
            this.props[i].setPosition(this.propPositions[i][0], this.propPositions[i][1]);
        }
        // Each prop index gets a fixed state, and some a direction or patrol 5. startZone relies
        // on prop 4's patrol, turning it off in zone 1 until enemy 0 is beaten.
        this.props[0].state = 19;
        this.props[1].state = 23;
        this.props[1].setDirection(2);
        this.props[2].state = 19;
        this.props[3].state = 20;
        this.props[4].state = 25;
        this.props[4].setPatrol(5);
        this.props[5].state = 24;
        this.props[5].setDirection(2);
        this.props[6].state = 27;
        this.props[7].state = 19;
        this.props[8].state = 24;
        this.props[8].setDirection(2);
        this.props[9].state = 27;
        this.props[10].state = 24;
        this.props[10].setDirection(2);
        this.props[11].state = 27;
        this.props[12].state = 25;
        this.props[12].setPatrol(5);
        this.props[13].state = 25;
        this.props[13].setPatrol(5);
        this.props[14].state = 25;
        this.props[14].setPatrol(5);
        this.props[15].state = 23;
        this.props[15].setDirection(2);
        this.props[16].state = 23;
        this.props[16].setDirection(2);
        this.props[17].state = 23;
        this.props[17].setDirection(2);
        this.props[18].state = 20;
        this.props[19].state = 20;
        this.props[20].state = 19;
        this.props[21].state = 19;
        this.props[22].state = 19;
        this.props[23].state = 19;
        this.props[24].state = 19;
        // Each prop gets one update with its own room as the view and a zero target, then is set
        // inactive. Later play updates use the current room instead.
        for (int i = 0; i < this.propCount; i++) {
            this.props[i].update(this.props[i].getX() / 240, this.props[i].getY() / 320, 0, 0, false, false);
            this.props[i].active = false;
        }
        // Enemies 1 and 2 are parked off-screen at (-100, -100) with types 14 and 15 and 1000
        // health. No startZone case moves them.
        this.enemies[1].setPosition(-100, -100);
        this.enemies[1].setType(14);
        this.enemies[1].state = 23;
        this.enemies[1].setDirection(0);
        this.enemies[1].health = 1000;
        this.enemies[2].setPosition(-100, -100);
        this.enemies[2].setType(15);
        this.enemies[2].setDirection(2);
        this.enemies[2].state = 25;
        this.enemies[2].health = 1000;
        // The cursor starts at the /evn position in state 0.
        this.cursor = new Cursor(this.cursorStart[0], this.cursorStart[1]);
        this.cursor.state = 0;
        this.guardian = new Monster(1, false, 40, 0, true);
        this.guardian.setPatrol(-1);
        this.monsters = new Monster[this.npcCount];
        // Monsters from index 4 up share one construction. Slots 0 to 3 are filled separately
        // below with their own health values.
        for (int i = 4; i < this.npcCount; i++) {
            this.monsters[i] = new Monster(1, false, 40, 0, -1);
        }
        this.monsters[0] = new Monster(2, true, 500, 500, -1);
        this.monsters[1] = new Monster(2, false, 200, 200, -1);
        this.monsters[2] = new Monster(2, false, 100, 100, -1);
        this.monsters[3] = new Monster(2, false, 100, 100, -1);
    }

    private void nextZone() {
        // Advances the zone by one and sets it up as a continuation. The setup can override state,
        // target and nextState values the caller chose just before.
        zone++;
        startZone(true);
    }

    // Sets up actors and story state for the current zone; continued is true when arriving from the previous zone.
    private void startZone(boolean continued) {
        // Cleared first, so render state 3 keeps waiting until the setup below has finished.
        this.levelReady = false;
        switch (zone) {
            case 1:
                // Zone 1 is a full reset: every flag, door, pickup and enemy returns to its start,
                // and the player loses weapons 1 to 3.
                this.stage = 1;
                for (int i = 0; i < this.fireCount; i++) {
                    this.fires[i].setExploded(false);
                }
                this.cursor.state = 0;
                this.guardian.setPosition(-100, -100);
                this.guardian.reset();
                this.guardian.state = 0;
                this.enemies[0].setPosition(this.enemySpawns[0][0], this.enemySpawns[0][1]);
                this.enemies[0].setType(0);
                this.enemies[0].setDirection(2);
                this.enemies[0].state = 0;
                this.enemies[0].dead = false;
                this.enemies[0].health = 30;
                this.enemies[0].reset();
                this.enemies[0].setPatrol(this.enemySpawns[0][2]);
                this.props[4].setPatrol(-1);
                this.enemies[3].setPosition(this.enemySpawns[3][0], this.enemySpawns[3][1]);
                this.enemies[3].setType(0);
                this.enemies[3].setDirection(2);
                this.enemies[3].state = 16;
                this.enemies[3].dead = false;
                this.enemies[3].health = 1000;
                this.enemies[3].reset();
                this.enemies[3].setPatrol(this.enemySpawns[3][2]);
                this.enemies[5].setPosition(this.enemySpawns[5][0], this.enemySpawns[5][1]);
                this.enemies[5].setType(0);
                this.enemies[5].setDirection(0);
                this.enemies[5].state = 16;
                this.enemies[5].health = 1000;
                this.enemies[5].dead = false;
                this.enemies[5].reset();
                this.enemies[5].setPatrol(this.enemySpawns[5][2]);
                this.enemies[4].setPosition(-100, -100);
                this.enemies[4].setType(0);
                this.enemies[4].setDirection(2);
                this.enemies[4].state = 16;
                this.enemies[4].health = 100;
                this.enemies[4].dead = false;
                this.enemies[4].reset();
                this.enemies[4].setPatrol(this.enemySpawns[4][2]);
                this.player.setPosition(this.zoneStartX[0], this.zoneStartY);
                // Enemies from 6 up are parked off-screen with 30 health; later zones bring in the
                // ones they need.
                for (int i = 6; i < this.enemyCount; i++) {
                    this.enemies[i].setPosition(-100, -100);
                    this.enemies[i].dead = false;
                    this.enemies[i].health = 30;
                    this.enemies[i].reset();
                }
                // Every story flag is cleared except flag 3, which stays set in zone 1.
                for (int i = 0; i < this.storyFlags.length; i++) {
                    this.storyFlags[i] = false;
                }
                this.storyFlags[3] = true;
                this.player.setPose(3);
                this.player.weapons[0] = true;
                this.player.weapons[1] = false;
                this.player.weapons[2] = false;
                this.player.weapons[3] = false;
                this.player.restock();
                this.player.resetPose();
                this.player.selectWeapon(0);
                this.player.hidden = false;
                this.player.action = 0;
                this.player.hasKey = false;
                this.player.setDirection(0);
                this.player.resetStats();
                this.taskPager.setTask(1);
                for (int i = 0; i < this.zoneMarkerCount; i++) {
                    this.zoneMarkers[i].setOpen(false);
                }
                for (int i = 0; i < this.crystalCount; i++) {
                    this.crystals[i].hidden = false;
                }
                for (int i = 0; i < this.markerCount; i++) {
                    this.markers[i].dead = false;
                }
                // effectMode 1 makes render draw the spike sprites; zone 1 starts with them hidden.
                Sprite.effectMode = 0;
                // Map and camera return to the first screen. The dodge round resets with
                // dodgeDelay above 30, so dialog 1 can trigger at once.
                this.map.reset(false);
                this.roomX = 0;
                this.roomY = 0;
                this.map.setRoom(this.roomX, this.roomY);
                this.dodgeActive = false;
                this.dodgeCount = 0;
                this.dodgeDelay = 1501;
                break;
            case 2:
                // Zone 2: flags 0 to 3 count as done, and flag 3 is cleared again further down so
                // dialog 3 can fire here.
                for (int i = 0; i < 4; i++) {
                    this.storyFlags[i] = true;
                }
                for (int i = 4; i < this.storyFlags.length; i++) {
                    this.storyFlags[i] = false;
                }
                this.cursor.state = 0;
                Sprite.effectMode = 0;
                // continued is false when loading from the menu or after death. In that case the
                // player gets zone 2's weapon set and start position; arriving from zone 1 keeps
                // the position and the map.
                if (!continued) {
                    this.player.weapons[1] = true;
                    this.player.weapons[2] = false;
                    this.player.weapons[3] = false;
                    this.player.selectWeapon(1);
                    this.player.resetPose();
                    this.player.setPose(3);
                    this.player.setPosition(this.zoneStartX[1], this.zoneStartY);
                    this.map.reset(false);
                    // The room follows from the pixel start position as x / 240 and y / 320.
                    this.roomX = this.player.getX() / 240;
                    this.roomY = this.player.getY() / 320;
                    this.map.setRoom(this.roomX, this.roomY);
                    for (int i = 0; i < this.fireCount; i++) {
                        this.fires[i].setExploded(false);
                    }
                }
                if (this.player.hidden) {
                    this.player.resetPose();
                }
                this.player.hidden = false;
                this.player.action = 0;
                this.player.hasKey = false;
                this.player.setDirection(2);
                this.enemies[3].setPosition(this.enemySpawns[3][0], this.enemySpawns[3][1]);
                this.enemies[3].setType(0);
                this.enemies[3].setDirection(2);
                this.enemies[3].state = 16;
                this.enemies[3].dead = false;
                this.enemies[3].health = 1000;
                this.enemies[3].reset();
                this.enemies[5].setPosition(this.enemySpawns[5][0], this.enemySpawns[5][1]);
                this.enemies[5].setType(0);
                this.enemies[5].setDirection(0);
                this.enemies[5].state = 16;
                this.enemies[5].health = 1000;
                this.enemies[5].dead = false;
                this.enemies[5].reset();
                this.stage = 2;
                // Every door closes, then markers 0 and 1 open. Doors 4 and 5 stay closed showing
                // frame 2; opening both later by hand checks task entry 1.
                for (int i = 0; i < this.zoneMarkerCount; i++) {
                    this.zoneMarkers[i].setOpen(false);
                }
                this.zoneMarkers[0].setOpen(true);
                this.zoneMarkers[1].setOpen(true);
                this.zoneMarkers[4].setOpen(false);
                this.zoneMarkers[5].setOpen(false);
                this.zoneMarkers[4].door.setFrame(2);
                this.zoneMarkers[5].door.setFrame(2);
                for (int i = 0; i < this.crystalCount; i++) {
                    this.crystals[i].hidden = false;
                }
                for (int i = 0; i < this.markerCount; i++) {
                    this.markers[i].dead = false;
                }
                // The guardian is revived at its /evn position with 40 health.
                this.guardian.setPosition(this.guardianStart[0], this.guardianStart[1]);
                this.guardian.reset();
                this.guardian.state = 0;
                this.guardian.dead = false;
                this.guardian.setHealth(40);
                this.storyFlags[3] = false;
                this.taskPager.setTask(2);
                break;
            case 3:
                // Zone 3 shows effects (Sprite.effectMode 1). On arrival from zone 2 it sets state
                // 9 with nextState 8 and a target at the new start point.
                this.taskPager.setTask(3);
                this.nextState = 2;
                this.cursor.state = 0;
                Sprite.effectMode = 1;
                if (!continued) {
                    this.player.weapons[1] = true;
                    this.player.weapons[2] = false;
                    this.player.selectWeapon(1);
                    this.player.resetPose();
                    this.player.setPose(3);
                    this.player.setPosition(this.zoneStartX[2], this.zoneStartY);
                    this.map.reset(false);
                    this.roomX = this.player.getX() / 240;
                    this.roomY = this.player.getY() / 320;
                    this.map.setRoom(this.roomX, this.roomY);
                    for (int i = 0; i < this.fireCount; i++) {
                        this.fires[i].setExploded(false);
                    }
                } else {
                    // On arrival, the target is the player's own new position, so state 9 only
                    // redraws in place before the task page.
                    this.player.setPosition(this.zoneStartX[2], this.zoneStartY);
                    this.map.reset(false);
                    this.nextState = 8;
                    setState(9);
                    this.targetX = this.player.getX();
                    this.targetY = this.player.getY();
                    this.roomX = this.player.getX() / 240;
                    this.roomY = this.player.getY() / 320;
                    this.targetRoomX = this.roomX;
                    this.targetRoomY = this.roomY;
                    this.map.setRoom(this.roomX, this.roomY);
                }
                if (this.player.hidden) {
                    this.player.resetPose();
                }
                this.player.hidden = false;
                this.player.action = 0;
                this.player.hasKey = false;
                this.player.setDirection(0);
                this.enemies[3].setPosition(this.enemySpawns[3][0], this.enemySpawns[3][1]);
                this.enemies[3].setType(0);
                this.enemies[3].setDirection(2);
                this.enemies[3].state = 16;
                this.enemies[3].health = 1000;
                this.enemies[5].setPosition(this.enemySpawns[5][0], this.enemySpawns[5][1]);
                this.enemies[5].setType(0);
                this.enemies[5].setDirection(0);
                this.enemies[5].state = 16;
                this.enemies[5].health = 1000;
                // Enemies 6 to 11 and 17 to 19 are zone 3's fighters. When enemy 10 reaches state
                // -1 in zone 3, update moves on to zone 4.
                this.enemies[6].setPosition(this.enemySpawns[6][0], this.enemySpawns[6][1]);
                this.enemies[6].setType(0);
                this.enemies[6].setDirection(2);
                this.enemies[6].state = 16;
                this.enemies[6].dead = false;
                this.enemies[6].health = 30;
                this.enemies[6].reset();
                this.enemies[7].setPosition(this.enemySpawns[7][0], this.enemySpawns[7][1]);
                this.enemies[7].setType(0);
                this.enemies[7].setDirection(2);
                this.enemies[7].state = 16;
                this.enemies[7].dead = false;
                this.enemies[7].health = 30;
                this.enemies[7].reset();
                this.enemies[8].setPosition(this.enemySpawns[8][0], this.enemySpawns[8][1]);
                this.enemies[8].setType(0);
                this.enemies[8].setDirection(2);
                this.enemies[8].state = 16;
                this.enemies[8].dead = false;
                this.enemies[8].health = 30;
                this.enemies[8].reset();
                this.enemies[9].setPosition(this.enemySpawns[9][0], this.enemySpawns[9][1]);
                this.enemies[9].setType(0);
                this.enemies[9].setDirection(2);
                this.enemies[9].state = 16;
                this.enemies[9].dead = false;
                this.enemies[9].health = 30;
                this.enemies[9].reset();
                this.enemies[10].setPosition(this.enemySpawns[10][0], this.enemySpawns[10][1]);
                this.enemies[10].dead = false;
                this.enemies[10].health = 30;
                this.enemies[10].flags[1] = true;
                this.enemies[10].setType(0);
                this.enemies[10].setDirection(0);
                this.enemies[10].state = 0;
                this.enemies[10].reset();
                // Outside zone 2 the guardian is parked and marked dead.
                this.guardian.setPosition(-100, -100);
                this.guardian.state = 15;
                this.guardian.dead = true;
                // Enemies 12 to 16 wait off-screen until cutscene 1 places them.
                for (int i = 12; i < 17; i++) {
                    this.enemies[i].setPosition(-100, -100);
                    this.enemies[i].reset();
                }
                this.enemies[11].setPosition(this.enemySpawns[11][0], this.enemySpawns[11][1]);
                this.enemies[11].setType(0);
                this.enemies[11].setDirection(2);
                this.enemies[11].state = 16;
                this.enemies[11].dead = false;
                this.enemies[11].health = 30;
                this.enemies[11].reset();
                this.enemies[17].setPosition(this.enemySpawns[17][0], this.enemySpawns[17][1]);
                this.enemies[17].setSpeed(1);
                this.enemies[17].setType(0);
                this.enemies[17].setDirection(2);
                this.enemies[17].state = 12;
                this.enemies[17].dead = false;
                this.enemies[17].health = 30;
                this.enemies[17].flags[1] = false;
                this.enemies[17].reset();
                this.enemies[18].setPosition(this.enemySpawns[18][0], this.enemySpawns[18][1]);
                this.enemies[18].setSpeed(1);
                this.enemies[18].setType(0);
                this.enemies[18].setDirection(2);
                this.enemies[18].state = 12;
                this.enemies[18].dead = false;
                this.enemies[18].health = 30;
                this.enemies[18].flags[1] = false;
                this.enemies[18].reset();
                this.enemies[19].setPosition(this.enemySpawns[19][0], this.enemySpawns[19][1]);
                this.enemies[19].setSpeed(1);
                this.enemies[19].setType(0);
                this.enemies[19].setDirection(2);
                this.enemies[19].state = 12;
                this.enemies[19].dead = false;
                this.enemies[19].health = 30;
                this.enemies[19].flags[1] = false;
                this.enemies[19].reset();
                for (int i = 0; i < 7; i++) {
                    this.storyFlags[i] = true;
                }
                for (int i = 7; i < this.storyFlags.length; i++) {
                    this.storyFlags[i] = false;
                }
                // Doors 1 to 8 open; door 0 and doors 9 and up are closed.
                for (int i = 0; i < 9; i++) {
                    this.zoneMarkers[i].setOpen(true);
                }
                this.zoneMarkers[0].setOpen(false);
                for (int i = 9; i < this.zoneMarkerCount; i++) {
                    this.zoneMarkers[i].setOpen(false);
                }
                for (int i = 0; i < this.crystalCount; i++) {
                    this.crystals[i].hidden = false;
                }
                for (int i = 0; i < this.markerCount; i++) {
                    this.markers[i].dead = false;
                }
                this.stage = 3;
                break;
            case 4:
                // Zone 4: flags 0 to 9 count as done. Every door is open except 16 and 17, doors
                // 10 and 16 show frame 2, and the player starts with the key.
                for (int i = 0; i < 10; i++) {
                    this.storyFlags[i] = true;
                }
                for (int i = 10; i < this.storyFlags.length; i++) {
                    this.storyFlags[i] = false;
                }
                this.cursor.state = 0;
                Sprite.effectMode = 0;
                for (int i = 0; i < this.zoneMarkerCount; i++) {
                    this.zoneMarkers[i].setOpen(true);
                }
                for (int i = 16; i < 18; i++) {
                    this.zoneMarkers[i].setOpen(false);
                }
                this.zoneMarkers[33].setOpen(true);
                this.zoneMarkers[34].setOpen(true);
                this.zoneMarkers[10].door.setFrame(2);
                this.zoneMarkers[16].door.setFrame(2);
                for (int i = 0; i < this.crystalCount; i++) {
                    this.crystals[i].hidden = false;
                }
                for (int i = 0; i < this.markerCount; i++) {
                    this.markers[i].dead = false;
                }
                this.enemies[3].setPosition(this.enemySpawns[3][0], this.enemySpawns[3][1]);
                this.enemies[3].setType(0);
                this.enemies[3].setDirection(2);
                this.enemies[3].state = 16;
                this.enemies[3].health = 1000;
                this.enemies[5].setPosition(this.enemySpawns[5][0], this.enemySpawns[5][1]);
                this.enemies[5].setType(0);
                this.enemies[5].setDirection(0);
                this.enemies[5].state = 16;
                this.enemies[5].health = 1000;
                this.taskPager.setTask(9);
                // A fresh load gives weapons 1 and 2 and restocks. Arriving from zone 3 fades in
                // place to the task page and removes enemy 10.
                if (!continued) {
                    this.player.weapons[1] = true;
                    this.player.weapons[2] = true;
                    this.player.weapons[3] = false;
                    this.player.selectWeapon(2);
                    this.player.restock();
                    this.player.resetPose();
                    this.player.setPose(3);
                    this.player.setPosition(this.zoneStartX[3], this.zoneStartY);
                    this.map.reset(false);
                    this.roomX = this.player.getX() / 240;
                    this.roomY = this.player.getY() / 320;
                    this.map.setRoom(this.roomX, this.roomY);
                    for (int i = 0; i < this.fireCount; i++) {
                        this.fires[i].setExploded(false);
                    }
                } else {
                    this.enemies[10].setPosition(-100, -100);
                    this.player.setPosition(this.zoneStartX[3], this.zoneStartY);
                    this.player.setDirection(2);
                    this.nextState = 8;
                    setState(9);
                    this.targetX = this.player.getX();
                    this.targetY = this.player.getY();
                    this.roomX = this.player.getX() / 240;
                    this.roomY = this.player.getY() / 320;
                    this.targetRoomX = this.roomX;
                    this.targetRoomY = this.roomY;
                    this.map.setRoom(this.roomX, this.roomY);
                    startFade(false);
                    this.repaintNeeded = true;
                }
                // Monsters 6 to 8 are revived with 40 health on their spawn rows.
                this.monsters[6].reset();
                this.monsters[6].setHealth(40);
                this.monsters[6].setPosition(this.npcSpawns[6][0], this.npcSpawns[6][1]);
                this.monsters[6].setPatrol(this.npcSpawns[6][2]);
                this.monsters[6].setDirection(2);
                this.monsters[7].reset();
                this.monsters[7].setHealth(40);
                this.monsters[7].setPosition(this.npcSpawns[7][0], this.npcSpawns[7][1]);
                this.monsters[7].setPatrol(this.npcSpawns[7][2]);
                this.monsters[7].setDirection(2);
                this.monsters[8].reset();
                this.monsters[8].setHealth(40);
                this.monsters[8].setPosition(this.npcSpawns[8][0], this.npcSpawns[8][1]);
                this.monsters[8].setPatrol(this.npcSpawns[8][2]);
                this.enemies[12].setPosition(this.enemySpawns[12][0], this.enemySpawns[12][1]);
                this.enemies[12].setType(0);
                this.enemies[12].setDirection(0);
                this.enemies[12].state = 16;
                this.enemies[12].health = 100;
                this.enemies[12].flags[1] = true;
                this.enemies[12].setSpeed(1);
                this.enemies[12].reset();
                this.enemies[13].setPosition(this.enemySpawns[13][0], this.enemySpawns[13][1]);
                this.enemies[13].setDirection(0);
                this.enemies[13].state = 19;
                this.enemies[13].health = 1000;
                this.enemies[13].reset();
                this.enemies[14].setPosition(this.enemySpawns[14][0], this.enemySpawns[14][1]);
                this.enemies[14].setDirection(0);
                this.enemies[14].state = 19;
                this.enemies[14].health = 1000;
                this.enemies[14].reset();
                this.enemies[15].setPosition(this.enemySpawns[15][0], this.enemySpawns[15][1]);
                this.enemies[15].setType(0);
                this.enemies[15].setDirection(0);
                this.enemies[15].state = 16;
                this.enemies[15].health = 80;
                this.enemies[15].flags[1] = true;
                this.enemies[15].setSpeed(1);
                this.enemies[15].reset();
                this.enemies[16].setPosition(this.enemySpawns[16][0], this.enemySpawns[16][1]);
                this.enemies[16].setType(0);
                this.enemies[16].setDirection(0);
                this.enemies[16].state = 16;
                this.enemies[16].health = 80;
                this.enemies[16].flags[1] = true;
                this.enemies[16].setSpeed(1);
                this.enemies[16].reset();
                this.enemies[17].setPosition(this.enemySpawns[17][0], this.enemySpawns[17][1]);
                this.enemies[17].setSpeed(1);
                this.enemies[17].setType(0);
                this.enemies[17].setDirection(2);
                this.enemies[17].state = 12;
                this.enemies[17].dead = false;
                this.enemies[17].health = 30;
                this.enemies[17].reset();
                this.enemies[18].setPosition(this.enemySpawns[18][0], this.enemySpawns[18][1]);
                this.enemies[18].setSpeed(1);
                this.enemies[18].setType(0);
                this.enemies[18].setDirection(2);
                this.enemies[18].state = 12;
                this.enemies[18].dead = false;
                this.enemies[18].health = 30;
                this.enemies[18].flags[1] = true;
                this.enemies[18].reset();
                this.enemies[19].setPosition(this.enemySpawns[19][0], this.enemySpawns[19][1]);
                this.enemies[19].setSpeed(1);
                this.enemies[19].setType(0);
                this.enemies[19].setDirection(2);
                this.enemies[19].state = 12;
                this.enemies[19].dead = false;
                this.enemies[19].health = 30;
                this.enemies[19].flags[1] = true;
                this.enemies[19].reset();
                for (int i = 20; i < 24; i++) {
                    this.enemies[i].setPosition(this.enemySpawns[i][0], this.enemySpawns[i][1]);
                    this.enemies[i].setSpeed(1);
                    this.enemies[i].setType(0);
                    this.enemies[i].setDirection(2);
                    this.enemies[i].state = 12;
                    this.enemies[i].dead = false;
                    this.enemies[i].health = 40;
                    this.enemies[i].flags[1] = true;
                    this.enemies[i].reset();
                }
                // Mount and tower are created on the first visit and reused on later zone loads,
                // then repositioned from /evn.
                if (this.mount == null) {
                    this.mount = new Mount();
                }
                this.mount.reset(this.mountStart[0], this.mountStart[1]);
                if (this.tower == null) {
                    this.tower = new Tower();
                }
                this.tower.setPosition(this.towerStart[0], this.towerStart[1]);
                this.guardian.setPosition(-100, -100);
                this.guardian.state = 15;
                this.guardian.dead = true;
                if (this.player.hidden) {
                    this.player.resetPose();
                }
                this.player.hidden = false;
                this.player.action = 0;
                this.player.setDirection(2);
                this.player.hasKey = true;
                this.stage = 5;
                break;
            case 5:
                // Zone 5: flags 0 to 12 and flag 16 count as done, and doors 20, 22, 24, 26 and 28
                // are closed. Monster 0 becomes the boss with 2000 health and armor, escorted by
                // monsters 2 and 3.
                for (int i = 0; i < 13; i++) {
                    this.storyFlags[i] = true;
                }
                for (int i = 13; i < this.storyFlags.length; i++) {
                    this.storyFlags[i] = false;
                }
                this.storyFlags[16] = true;
                this.cursor.state = 0;
                Sprite.effectMode = 0;
                for (int i = 0; i < this.zoneMarkerCount; i++) {
                    this.zoneMarkers[i].setOpen(true);
                }
                this.zoneMarkers[20].setOpen(false);
                this.zoneMarkers[22].setOpen(false);
                this.zoneMarkers[24].setOpen(false);
                this.zoneMarkers[26].setOpen(false);
                this.zoneMarkers[28].setOpen(false);
                for (int i = 0; i < this.crystalCount; i++) {
                    this.crystals[i].hidden = false;
                }
                for (int i = 0; i < this.markerCount; i++) {
                    this.markers[i].dead = false;
                }
                for (int i = 24; i < 28; i++) {
                    this.enemies[i].setPosition(this.enemySpawns[i][0], this.enemySpawns[i][1]);
                    this.enemies[i].setSpeed(1);
                    this.enemies[i].setType(0);
                    this.enemies[i].setDirection(2);
                    this.enemies[i].state = 12;
                    this.enemies[i].dead = false;
                    this.enemies[i].health = 40;
                    this.enemies[i].flags[1] = true;
                    this.enemies[i].reset();
                }
                this.monsters[0].reset();
                this.monsters[0].setHealth(2000);
                this.monsters[0].setArmor(2000);
                this.monsters[0].setDirection(2);
                this.monsters[0].setPosition(this.npcSpawns[0][0], this.npcSpawns[0][1]);
                this.monsters[0].boss = true;
                this.monsters[0].escort = true;
                this.monsters[2].reset();
                this.monsters[2].setHealth(400);
                this.monsters[2].setArmor(400);
                this.monsters[2].setDirection(2);
                this.monsters[2].setPosition(this.npcSpawns[2][0], this.npcSpawns[2][1]);
                this.monsters[2].escort = true;
                this.monsters[2].setPatrol(this.npcSpawns[2][2]);
                this.monsters[3].reset();
                this.monsters[3].setHealth(400);
                this.monsters[3].setArmor(400);
                this.monsters[3].setDirection(2);
                this.monsters[3].setPosition(this.npcSpawns[3][0], this.npcSpawns[3][1]);
                this.monsters[3].escort = true;
                this.monsters[3].setPatrol(this.npcSpawns[3][2]);
                this.monsters[1].reset();
                this.monsters[1].setHealth(200);
                this.monsters[1].setArmor(100);
                this.monsters[1].setDirection(2);
                this.monsters[1].setPosition(this.npcSpawns[1][0], this.npcSpawns[1][1]);
                this.monsters[1].state = 18;
                this.monsters[4].reset();
                this.monsters[4].setHealth(100);
                this.monsters[4].setArmor(120);
                this.monsters[4].setPosition(this.npcSpawns[4][0], this.npcSpawns[4][1]);
                this.monsters[4].setDirection(2);
                this.monsters[4].setPatrol(this.npcSpawns[4][2]);
                this.monsters[9].reset();
                this.monsters[9].setHealth(100);
                this.monsters[9].setPosition(this.npcSpawns[9][0], this.npcSpawns[9][1]);
                this.monsters[9].setDirection(2);
                this.monsters[9].setPatrol(this.npcSpawns[9][2]);
                this.monsters[10].reset();
                this.monsters[10].setHealth(100);
                this.monsters[10].setPosition(this.npcSpawns[10][0], this.npcSpawns[10][1]);
                this.monsters[10].setDirection(2);
                this.monsters[10].setPatrol(this.npcSpawns[10][2]);
                this.monsters[11].reset();
                this.monsters[11].setHealth(100);
                this.monsters[11].setPosition(this.npcSpawns[11][0], this.npcSpawns[11][1]);
                this.monsters[11].setDirection(2);
                this.monsters[11].setPatrol(this.npcSpawns[11][2]);
                this.monsters[12].reset();
                this.monsters[12].setHealth(100);
                this.monsters[12].setPosition(this.npcSpawns[12][0], this.npcSpawns[12][1]);
                this.monsters[12].setDirection(2);
                this.monsters[12].setPatrol(this.npcSpawns[12][2]);
                this.monsters[13].reset();
                this.monsters[13].setHealth(100);
                this.monsters[13].setPosition(this.npcSpawns[13][0], this.npcSpawns[13][1]);
                this.monsters[13].setDirection(2);
                this.monsters[13].setPatrol(this.npcSpawns[13][2]);
                this.monsters[14].reset();
                this.monsters[14].setHealth(100);
                this.monsters[14].setPosition(this.npcSpawns[14][0], this.npcSpawns[14][1]);
                this.monsters[14].setDirection(2);
                this.monsters[14].setPatrol(this.npcSpawns[14][2]);
                this.monsters[15].reset();
                this.monsters[15].setHealth(100);
                this.monsters[15].setPosition(this.npcSpawns[15][0], this.npcSpawns[15][1]);
                this.monsters[15].setDirection(2);
                this.monsters[15].setPatrol(this.npcSpawns[15][2]);
                this.monsters[16].reset();
                this.monsters[16].setHealth(100);
                this.monsters[16].setPosition(this.npcSpawns[16][0], this.npcSpawns[16][1]);
                this.monsters[16].setDirection(2);
                this.monsters[16].setPatrol(this.npcSpawns[16][2]);
                for (int i = 20; i < 24; i++) {
                    this.monsters[i].reset();
                    this.monsters[i].setHealth(30);
                    this.monsters[i].setPosition(this.npcSpawns[i][0], this.npcSpawns[i][1]);
                    this.monsters[i].setDirection(2);
                    this.monsters[i].setPatrol(this.npcSpawns[i][2]);
                }
                // Monsters 17 to 19 wait off-screen; step 4 of cutscenes 2 and 3 brings them in at
                // their spawn rows.
                this.monsters[17].reset();
                this.monsters[17].setPosition(-100, -100);
                this.monsters[17].setPatrol(this.npcSpawns[17][2]);
                this.monsters[18].reset();
                this.monsters[18].setPosition(-100, -100);
                this.monsters[18].setPatrol(this.npcSpawns[18][2]);
                this.monsters[19].reset();
                this.monsters[19].setPosition(-100, -100);
                this.monsters[19].setPatrol(this.npcSpawns[19][2]);
                this.enemies[3].setPosition(this.enemySpawns[3][0], this.enemySpawns[3][1]);
                this.enemies[3].setType(0);
                this.enemies[3].setDirection(2);
                this.enemies[3].state = 16;
                this.enemies[3].health = 1000;
                this.enemies[5].setPosition(this.enemySpawns[5][0], this.enemySpawns[5][1]);
                this.enemies[5].setType(0);
                this.enemies[5].setDirection(0);
                this.enemies[5].state = 16;
                this.enemies[5].health = 1000;
                this.taskPager.setTask(10);
                // Keys start unselected and untaken; dialog 18 or cutscene 2 selects them.
                for (int i = 0; i < this.keyCount; i++) {
                    this.keys[i].selected = false;
                    this.keys[i].active = false;
                }
                // Zone 5 starts at marker 14's floor spot: x + 10, and y plus the floor offset
                // plus 17. A fresh load moves the player there directly, while an arrival fades
                // there and opens the task page.
                if (!continued) {
                    this.player.weapons[1] = true;
                    this.player.weapons[2] = true;
                    this.player.weapons[3] = true;
                    this.player.setPosition(this.zoneMarkers[14].getX() + 10, this.zoneMarkers[14].getY() + Room.getFloorOffset() + 17);
                    this.player.setDirection(0);
                    this.player.selectWeapon(2);
                    this.player.resetPose();
                    this.player.setPose(3);
                    for (int i = 0; i < this.fireCount; i++) {
                        this.fires[i].setExploded(false);
                    }
                    this.roomX = this.player.getX() / 240;
                    this.roomY = this.player.getY() / 320;
                    this.map.reset(false);
                    this.map.setRoom(this.roomX, this.roomY);
                } else {
                    this.targetX = this.zoneMarkers[14].getX() + 10;
                    this.targetY = this.zoneMarkers[14].getY() + Room.getFloorOffset() + 17;
                    this.targetRoomX = this.zoneMarkers[14].getX() / 240;
                    this.targetRoomY = this.zoneMarkers[14].getY() / 320;
                    this.nextState = 8;
                    setState(9);
                    startFade(false);
                    this.repaintNeeded = true;
                }
                if (this.player.hidden) {
                    this.player.resetPose();
                }
                this.player.hidden = false;
                this.player.action = 0;
                this.player.setDirection(2);
                this.player.hasKey = false;
                this.stage = 6;
                this.enemies[13].setPosition(this.enemySpawns[13][0], this.enemySpawns[13][1]);
                this.enemies[13].setDirection(0);
                this.enemies[13].state = 19;
                this.enemies[13].health = 1000;
                this.enemies[13].reset();
                this.enemies[14].setPosition(this.enemySpawns[14][0], this.enemySpawns[14][1]);
                this.enemies[14].setDirection(0);
                this.enemies[14].state = 19;
                this.enemies[14].health = 1000;
                this.enemies[14].reset();
                this.guardian.setPosition(-100, -100);
                this.guardian.state = 15;
                this.guardian.dead = true;
                break;
            case 6:
                // Zone 6 is the ending: zone returns to 1, the end image loads, and a fade leads
                // to state 15. It also accepts the offer and enables menu item 3; state 14 saves
                // this when a key returns to the menu.
                zone = 1;
                this.targetX = -100;
                this.targetY = -100;
                try {
                    this.splashImage = Image.createImage("/f");
                } catch (Exception e) {
                }
                sound.play(true, 2, true);
                startFade(false);
                setState(9);
                this.nextState = 15;
                this.offerAccepted = true;
                this.menu.setItemEnabled(3, true);
                this.repaintNeeded = true;
                break;
            case 7:
                // Zone 7: every flag counts as done except 11, and doors 7 to 10 are closed. A
                // fresh load puts the player at marker 7's floor spot with only weapon 0. Monsters
                // and enemies here use the alternate spawn tables.
                for (int i = 0; i < this.storyFlags.length; i++) {
                    this.storyFlags[i] = true;
                }
                this.storyFlags[11] = false;
                Sprite.effectMode = 1;
                for (int i = 0; i < this.zoneMarkerCount; i++) {
                    this.zoneMarkers[i].setOpen(true);
                }
                this.zoneMarkers[7].setOpen(false);
                this.zoneMarkers[8].setOpen(false);
                this.zoneMarkers[9].setOpen(false);
                this.zoneMarkers[10].setOpen(false);
                this.zoneMarkers[10].door.setFrame(0);
                this.zoneMarkers[12].door.setFrame(2);
                for (int i = 0; i < this.crystalCount; i++) {
                    this.crystals[i].hidden = false;
                }
                for (int i = 0; i < this.markerCount; i++) {
                    this.markers[i].dead = false;
                }
                this.taskPager.setTask(12);
                if (!continued) {
                    this.player.weapons[1] = false;
                    this.player.weapons[2] = false;
                    this.player.weapons[3] = false;
                    this.player.selectWeapon(0);
                    this.player.resetPose();
                    this.player.setPose(3);
                    this.targetX = this.zoneMarkers[7].getX() + 10;
                    this.targetY = this.zoneMarkers[7].getY() + Room.getFloorOffset() + 17;
                    this.player.setPosition(this.targetX, this.targetY);
                    this.map.reset(false);
                    this.roomX = this.player.getX() / 240;
                    this.roomY = this.player.getY() / 320;
                    this.map.setRoom(this.roomX, this.roomY);
                    for (int i = 0; i < this.fireCount; i++) {
                        this.fires[i].setExploded(false);
                    }
                }
                this.monsters[6].reset();
                this.monsters[6].setHealth(140);
                this.monsters[6].setPosition(this.npcSpawnsAlt[0][0], this.npcSpawnsAlt[0][1]);
                this.monsters[6].setDirection(2);
                this.monsters[6].setPatrol(this.npcSpawnsAlt[0][2]);
                this.monsters[7].reset();
                this.monsters[7].setHealth(140);
                this.monsters[7].setPosition(this.npcSpawnsAlt[1][0], this.npcSpawnsAlt[1][1]);
                this.monsters[7].setDirection(2);
                this.monsters[7].setPatrol(this.npcSpawnsAlt[1][2]);
                this.monsters[8].reset();
                this.monsters[8].setHealth(200);
                this.monsters[8].setArmor(300);
                this.monsters[8].weaponType = 2;
                this.monsters[8].setPosition(this.npcSpawnsAlt[2][0], this.npcSpawnsAlt[2][1]);
                this.monsters[8].setPatrol(this.npcSpawnsAlt[2][2]);
                this.monsters[9].reset();
                this.monsters[9].setHealth(200);
                this.monsters[9].setArmor(300);
                this.monsters[9].weaponType = 2;
                this.monsters[9].setPosition(this.npcSpawnsAlt[3][0], this.npcSpawnsAlt[3][1]);
                this.monsters[9].setPatrol(this.npcSpawnsAlt[3][2]);
                this.enemies[12].setPosition(this.enemySpawnsAlt[0][0], this.enemySpawnsAlt[0][1]);
                this.enemies[12].setType(0);
                this.enemies[12].setDirection(0);
                this.enemies[12].state = 16;
                this.enemies[12].health = 80;
                this.enemies[12].flags[1] = true;
                this.enemies[12].setPatrol(this.enemySpawnsAlt[0][2]);
                this.enemies[12].reset();
                this.enemies[15].setPosition(this.enemySpawnsAlt[1][0], this.enemySpawnsAlt[1][1]);
                this.enemies[15].setType(0);
                this.enemies[15].setDirection(0);
                this.enemies[15].state = 16;
                this.enemies[15].health = 80;
                this.enemies[15].flags[1] = true;
                this.enemies[15].setPatrol(this.enemySpawnsAlt[1][2]);
                this.enemies[15].reset();
                this.enemies[16].setPosition(this.enemySpawnsAlt[2][0], this.enemySpawnsAlt[2][1]);
                this.enemies[16].setType(0);
                this.enemies[16].setDirection(0);
                this.enemies[16].state = 16;
                this.enemies[16].health = 80;
                this.enemies[16].flags[1] = true;
                this.enemies[16].setPatrol(this.enemySpawnsAlt[2][2]);
                this.enemies[16].reset();
                this.enemies[17].setPosition(this.enemySpawnsAlt[3][0], this.enemySpawnsAlt[3][1]);
                this.enemies[17].setSpeed(1);
                this.enemies[17].setType(0);
                this.enemies[17].setDirection(2);
                this.enemies[17].state = 12;
                this.enemies[17].dead = false;
                this.enemies[17].health = 30;
                this.enemies[17].setPatrol(this.enemySpawnsAlt[3][2]);
                this.enemies[17].reset();
                this.enemies[18].setPosition(this.enemySpawnsAlt[4][0], this.enemySpawnsAlt[4][1]);
                this.enemies[18].setSpeed(1);
                this.enemies[18].setType(0);
                this.enemies[18].setDirection(2);
                this.enemies[18].state = 12;
                this.enemies[18].dead = false;
                this.enemies[18].health = 30;
                this.enemies[18].flags[1] = false;
                this.enemies[18].setPatrol(this.enemySpawnsAlt[4][2]);
                this.enemies[18].reset();
                this.enemies[19].setPosition(this.enemySpawnsAlt[5][0], this.enemySpawnsAlt[5][1]);
                this.enemies[19].setSpeed(1);
                this.enemies[19].setType(0);
                this.enemies[19].setDirection(2);
                this.enemies[19].state = 12;
                this.enemies[19].dead = false;
                this.enemies[19].health = 30;
                this.enemies[19].flags[1] = false;
                this.enemies[19].setPatrol(this.enemySpawnsAlt[5][2]);
                this.enemies[19].reset();
                for (int i = 20; i < 24; i++) {
                    this.enemies[i].setPosition(this.enemySpawns[i][0], this.enemySpawns[i][1]);
                    this.enemies[i].setSpeed(1);
                    this.enemies[i].setType(0);
                    this.enemies[i].setDirection(2);
                    this.enemies[i].state = 12;
                    this.enemies[i].dead = false;
                    this.enemies[i].health = 30;
                    this.enemies[i].flags[1] = true;
                    this.enemies[i].setPatrol(this.enemySpawns[i][2]);
                    this.enemies[i].reset();
                }
                for (int i = 20; i < 24; i++) {
                    this.monsters[i].reset();
                    this.monsters[i].setHealth(200);
                    this.monsters[i].setArmor(300);
                    this.monsters[i].weaponType = 2;
                    this.monsters[i].setPosition(this.npcSpawns[i][0], this.npcSpawns[i][1]);
                    this.monsters[i].setPatrol(this.npcSpawns[i][2]);
                }
                this.guardian.setPosition(-100, -100);
                if (this.player.hidden) {
                    this.player.resetPose();
                }
                this.player.hidden = false;
                this.player.action = 0;
                this.player.setDirection(0);
                this.player.hasKey = false;
                // Stage 100 matches none of the stage checks in update.
                this.stage = 100;
                if (this.mount == null) {
                    this.mount = new Mount();
                }
                this.mount.reset(this.mountStart[0], this.mountStart[1]);
                break;
            default:
                break;
        }
        // Set only after every case has run, so render state 3 switches to play only with a
        // complete zone.
        this.levelReady = true;
    }

    /**
     * Opens the offer screen through state 19, which draws it once and then moves to 18 for input.
     * fromMenu decides where closing it leads.
     */
    private void showOffer(boolean fromMenu) {
        this.offerGame.open();
        this.offerOpen = true;
        this.offerFromMenu = fromMenu;
        this.repaintNeeded = true;
        setState(19);
    }

    public final void update() {
        // Keys are routed first, so a key that handleKeys consumes never reaches the state code
        // below.
        handleKeys();
        switch (this.state) {
            case -4:
                // Splash sequence: -3 draws the current image and moves to -4. After 2 s, -4 loads
                // the second image and goes back to -3; 4 s after that, it goes to -2, which
                // blacks the screen and opens the menu.
                if (System.currentTimeMillis() - this.splashTime > 2000L && !this.splashShown) {
                    try {
                        // If the load throws, splashShown stays false and the load is retried on
                        // the next update.
                        this.splashImage = Image.createImage("/fmk");
                        this.splashShown = true;
                        setState(-3);
                    } catch (Exception e) {
                    }
                    return;
                }
                if (System.currentTimeMillis() - this.splashTime > 4000L && this.splashShown) {
                    setState(-2);
                }
                return;
            case -3:
                this.repaintNeeded = true;
                this.splashTime = System.currentTimeMillis();
                return;
            case -2:
                this.repaintNeeded = true;
                return;
            case -1:
                // Loading runs on its own thread so that render can show progress in state 0
                // meanwhile. The state switches to 0 straight after the thread starts.
                Thread loader = new Thread() {
                    private void pause() {
                        try {
                            // A short pause with a garbage collection, taken between loading
                            // steps.
                            System.gc();
                            sleep(30L);
                        } catch (Exception e) {
                        }
                    }

                    public final void run() {
                        loadProgress = 0;
                        try {
                            weaponSheet = Image.createImage("/weapon.png");
                        } catch (Exception e) {
                        }
                        try {
                            hudImage = Image.createImage("/mn.png");
                        } catch (Exception e) {
                        }
                        loadProgress = 30;
                        pause();
                        sound = new SoundManager();
                        sound.load();
                        loadProgress = 40;
                        pause();
                        loadProgress = 60;
                        pause();
                        taskPager = new DiaryPager();
                        loadProgress = 70;
                        pause();
                        // The player must exist before initActors, which reads and configures it.
                        player = new Player();
                        loadProgress = 80;
                        pause();
                        initActors();
                        loadProgress = 100;
                        // The menu opens only after the sound manager reports that it has finished
                        // loading.
                        do {
                            pause();
                        } while (!sound.loaded);
                        setState(5);
                        menu.reset();
                        loadProgress = 0;
                    }
                };
                loader.start();
                setState(0);
                return;
            case 0:
                this.repaintNeeded = true;
                return;
            case 2:
                // Play tick; nothing moves while a fade runs.
                if (this.fading) {
                    return;
                }
                for (int i = 0; i < this.propCount; i++) {
                    this.props[i].update(this.roomX, this.roomY, 0, 0, false, false);
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    // Enemies receive the point 5 pixels right of the player's x at the top of the
                    // 47-pixel body, plus the hidden and armored flags.
                    this.enemies[i].update(this.roomX, this.roomY, this.player.getX() + 5, this.player.getY() - 47, this.player.hidden, this.player.armored);
                    if (!this.player.hidden && this.enemies[i].active) {
                        switch (this.enemies[i].state) {
                            case 6:
                                // A shot hits on the enemy type's shot frame when the player is
                                // more than 20 pixels away horizontally. Armor lets it through
                                // only when nextInt() % 3 == 1; since nextInt() can be negative,
                                // the remainder ranges from -2 to 2, so this happens for about one
                                // shot in six.
                                if (this.enemies[i].frame == Enemy.shotFrames[this.enemies[i].getType()] && Math.abs(this.player.getX() - this.enemies[i].getX()) > 20
                                        && (!this.player.armored || this.random.nextInt() % 3 == 1)) {
                                    this.player.damage(Enemy.damage[2], true);
                                    this.player.flinch();
                                }
                                break;
                            case 13:
                                // On each melee strike frame the dodge round, if active, counts
                                // the strike. The player takes 5 damage unless armored against a
                                // non-piercing enemy.
                                if (this.enemies[i].frame == Enemy.meleeFrames[this.enemies[i].getType()]) {
                                    if (this.dodgeActive) {
                                        this.dodgeCount++;
                                        // On the fourth counted strike, enemies 3 and 5 switch to
                                        // state 17, flag 1 is cleared and dodgeDelay restarts at
                                        // 0, so dialog 1 comes back after more than 30 further
                                        // ticks.
                                        if (this.dodgeCount == 4) {
                                            this.enemies[3].state = 17;
                                            this.enemies[5].state = 17;
                                            this.dodgeActive = false;
                                            this.storyFlags[1] = false;
                                            this.dodgeDelay = 0;
                                        }
                                    }
                                    if (!this.player.armored || this.enemies[i].piercing) {
                                        this.player.damage(5, false);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // In zone 3, enemy 10 reaching state -1 moves on to zone 4.
                    if (i == 10 && this.enemies[i].state == -1 && zone == 3) {
                        nextZone();
                    }
                }
                for (int i = 0; i < this.npcCount; i++) {
                    this.monsters[i].update(this.roomX, this.roomY, this.player.getX(), this.player.hidden);
                    // Monsters deal damage on every tick they spend in phase 2 of state 13, or of
                    // states 20 or 22 while visible, provided they are more than 20 pixels from
                    // the player.
                    if ((this.monsters[i].state == 13 || (this.monsters[i].state == 22 && this.monsters[i].visible) || (this.monsters[i].state == 20 && this.monsters[i].visible))
                            && this.monsters[i].phase == 2) {
                        // Armor deflects monster 0's hits when nextInt() % 2 == 1, about one time
                        // in four once negative remainders are counted. For every other monster it
                        // deflects unless nextInt() % 3 == 1, so about five hits in six are
                        // blocked.
                        if (this.player.armored && (i != 0 ? this.random.nextInt() % 3 != 1 : this.random.nextInt() % 2 == 1)) {
                            continue;
                        }
                        if (Math.abs(this.player.getX() - this.monsters[i].getX()) > 20) {
                            if (this.monsters[i].weaponType == 1) {
                                this.player.damage(Monster.damage[1], true);
                            } else {
                                this.player.damage(Monster.damage[2], true);
                            }
                            this.player.flinch();
                        }
                    }
                    // In zone 5, monster 1 at zero health shows dialog 18 once.
                    if (i == 1 && !this.storyFlags[13] && this.monsters[i].getHealth() <= 0 && zone == 5) {
                        this.storyFlags[13] = true;
                        this.dialog.show(18);
                        setState(6);
                        this.dialogId = 18;
                    }
                    // In zone 5, monster 0 in state 15 switches the pager to task 11 with entry 0
                    // checked, opens doors 26 to 28, turns effects on and shows the task page.
                    if (i == 0 && this.monsters[i].state == 15 && zone == 5) {
                        this.taskPager.setTask(11);
                        this.taskPager.setEntryState(0, 1);
                        setState(8);
                        this.repaintNeeded = true;
                        this.zoneMarkers[26].setOpen(true);
                        this.zoneMarkers[27].setOpen(true);
                        this.zoneMarkers[28].setOpen(true);
                        this.zoneMarkers[28].door.setFrame(2);
                        Sprite.effectMode = 1;
                    }
                }
                // The guardian is updated only in zone 2; elsewhere it stays where startZone
                // parked it.
                if (zone == 2) {
                    this.guardian.update(this.roomX, this.roomY, this.player.getX(), this.player.hidden);
                }
                this.cursor.update(this.roomX, this.roomY, this.player.getX() + 5, this.player.hidden);
                if (zone == 4 || zone == 7) {
                    this.mount.update(this.roomX, this.roomY, this.player.getX() + 5, this.player.getY() - 47, this.player.hidden, this.player.armored);
                    switch (this.mount.state) {
                        // Mount ranged modes act on mount.enemy's shot frame when the player is
                        // more than 20 pixels away. Mode 3 deals 20, skipped when nextInt() % 4 ==
                        // 0 (about one time in four), and mode 7 deals 200. Armor isn't consulted.
                        case 3:
                        case 7:
                            if (this.mount.enemy.state == 6 && this.mount.enemy.frame == Enemy.shotFrames[this.mount.enemy.getType()]
                                    && Math.abs(this.player.getX() - this.mount.enemy.getX()) > 20) {
                                int hitDamage;
                                if (this.mount.state == 3) {
                                    if (this.random.nextInt() % 4 == 0) {
                                        break;
                                    }
                                    hitDamage = 20;
                                } else {
                                    hitDamage = 200;
                                }
                                this.player.damage(hitDamage, true);
                                this.player.flinch();
                            }
                            break;
                        case 4:
                            // Mode 4 deals 200 melee damage on the strike frame, whatever the
                            // armor.
                            if (this.mount.enemy.state == 13 && this.mount.enemy.frame == Enemy.meleeFrames[this.mount.enemy.getType()]) {
                                this.player.damage(200, false);
                            }
                            break;
                        case 5:
                            // Frame 7 of mode 5 checks task entry 1 (zone 4) or entry 2
                            // (zone 7). In phase 4 it also opens dialog 20.
                            if (this.mount.enemy.frame == 7) {
                                if (zone != 7) {
                                    this.taskPager.setEntryState(1, 1);
                                } else {
                                    this.taskPager.setEntryState(2, 1);
                                }
                                if (this.mount.phase == 4) {
                                    this.dialog.show(20);
                                    this.dialogId = 20;
                                    setState(6);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The tower runs in zones 4 and 5 once it exists. In state 3 and phase 4 it
                    // hits the player for 40 while the player's centre (x + width / 2) is at or
                    // left of the tower's x.
                    if ((zone == 4 || zone == 5) && this.tower != null) {
                        this.tower.update(this.roomX, this.roomY, this.player.getX() + 5, this.player.hidden);
                        if (this.tower.state == 3 && this.player.getX() + (this.player.getWidth() / 2) <= this.tower.getX() && this.tower.phase == 4) {
                            this.player.damage(40, true);
                        }
                        if (this.tower.state == 4 && this.tower.phase == 1) {
                            this.player.hasKey = true;
                            // Entry 3 is crossed out only while it is open, so it drops to -1 once.
                            if (this.taskPager.getEntryState(3) == 0) {
                                this.taskPager.setEntryState(3, -1);
                            }
                        }
                    }
                }
                // While weapon 2 or 3 is selected, every active, living enemy in state 0, 16 or 17
                // is switched to state 12.
                if (this.player.getWeapon() == 2 || this.player.getWeapon() == 3) {
                    for (int i = 0; i < this.enemyCount; i++) {
                        if (this.enemies[i].active && !this.enemies[i].dead && (this.enemies[i].state == 0 || this.enemies[i].state == 16 || this.enemies[i].state == 17)
                                && this.enemies[i].state != 19 && this.enemies[i].state != 20) {
                            this.enemies[i].state = 12;
                        }
                    }
                }
                // Whatever key handleKeys left pending goes to the player, which reports whether
                // it used it.
                if (this.player.handleKey(this.keyCode)) {
                    this.keyCode = -16;
                }
                if (this.player.action == -1) {
                    // Four seconds after death the zone reloads through state 3 as a fresh load
                    // (continued false).
                    if (System.currentTimeMillis() - this.player.getDeathTime() > 4000L) {
                        setState(3);
                        this.levelReady = false;
                    }
                } else {
                    switch (this.player.action) {
                        // Ranged attack frames: frame 1 switches an armed cursor to state 1, and
                        // frame 2 resolves the hit.
                        case 6:
                        case 16:
                            if (this.player.attackFrame == 1 && this.cursor.armed) {
                                this.cursor.state = 1;
                            }
                            if (this.player.attackFrame == 2) {
                                // Pick the nearest target in the facing direction: 0 enemy, 1 mount, 2 tower, 3 monster, 4 fire
                                int target = -1;
                                // nearest holds the best distance so far, or -1 when there is
                                // none. target indexes the array named by targetKind; the mount
                                // and the tower have no index, so choosing them leaves target
                                // unchanged.
                                int nearest = -1;
                                int targetKind = -1;
                                // Direction 2 faces left, and any other value counts as right. A
                                // candidate qualifies when it lies on the facing side, measured
                                // from the player's x + 5 to the target's x + 6 (x + 8 for fires).
                                // Ties keep the earlier candidate because the test is strict.
                                // Enemies, mount and tower must also be within 50 pixels
                                // vertically.
                                for (int i = 0; i < this.enemyCount; i++) {
                                    if ((this.enemies[i].state != 19 && this.enemies[i].state != 20 && this.enemies[i].state != 14) && !this.enemies[i].dead
                                            && this.enemies[i].active && Math.abs(this.player.getY() - 47 - this.enemies[i].getY()) < 50) {
                                        if (this.player.getDirection() == 2) {
                                            int distance = (this.player.getX() + 5) - (this.enemies[i].getX() + 6);
                                            if (distance > 0 && (nearest < 0 || nearest > distance)) {
                                                nearest = distance;
                                                target = i;
                                                targetKind = 0;
                                            }
                                        } else {
                                            int distance = (this.player.getX() + 5) - (this.enemies[i].getX() + 6);
                                            if (distance < 0 && (nearest < 0 || nearest > Math.abs(distance))) {
                                                nearest = Math.abs(distance);
                                                target = i;
                                                targetKind = 0;
                                            }
                                        }
                                    }
                                }
                                // The mount counts only in zones 4 and 7 while it is unfinished
                                // and visible.
                                if ((zone == 4 || zone == 7) && !this.mount.finished && this.mount.visible
                                        && Math.abs(this.player.getY() - 47 - this.mount.getY()) < 50) {
                                    if (this.player.getDirection() == 2) {
                                        int distance = (this.player.getX() + 5) - (this.mount.getX() + 6);
                                        if (distance > 0 && (nearest < 0 || nearest > distance)) {
                                            nearest = distance;
                                            targetKind = 1;
                                        }
                                    } else {
                                        int distance = (this.player.getX() + 5) - (this.mount.getX() + 6);
                                        if (distance < 0 && (nearest < 0 || nearest > Math.abs(distance))) {
                                            nearest = Math.abs(distance);
                                            targetKind = 1;
                                        }
                                    }
                                }
                                // The tower counts in zones 4 and 5 while it is not destroyed and
                                // is active.
                                if ((zone == 4 || zone == 5) && this.tower != null && !this.tower.destroyed && this.tower.active
                                        && Math.abs(this.player.getY() - 47 - this.tower.getY()) < 50) {
                                    if (this.player.getDirection() == 2) {
                                        int distance = (this.player.getX() + 5) - (this.tower.getX() + 6);
                                        if (distance > 0 && (nearest < 0 || nearest > distance)) {
                                            nearest = distance;
                                            targetKind = 2;
                                        }
                                    } else {
                                        int distance = (this.player.getX() + 5) - (this.tower.getX() + 6);
                                        if (distance < 0 && (nearest < 0 || nearest > Math.abs(distance))) {
                                            nearest = Math.abs(distance);
                                            targetKind = 2;
                                        }
                                    }
                                }
                                // Monsters need no vertical check. Monsters 0 and 1 can't be
                                // targeted in states 17 and 18, and monster 1 can't be targeted
                                // from state 17 up while the player is armored.
                                for (int i = 0; i < this.npcCount; i++) {
                                    if (!this.monsters[i].dead && this.monsters[i].visible && this.monsters[i].state != 14
                                            && (!this.player.armored || this.monsters[i].state < 17 || i != 1)
                                            && (this.monsters[i].state < 17 || this.monsters[i].state >= 19 || (i != 1 && i != 0))) {
                                        if (this.player.getDirection() == 2) {
                                            int distance = (this.player.getX() + 5) - (this.monsters[i].getX() + 6);
                                            if (distance > 0 && (nearest < 0 || nearest > distance)) {
                                                nearest = distance;
                                                target = i;
                                                targetKind = 3;
                                            }
                                        } else {
                                            int distance = (this.player.getX() + 5) - (this.monsters[i].getX() + 6);
                                            if (distance < 0 && (nearest < 0 || nearest > Math.abs(distance))) {
                                                nearest = Math.abs(distance);
                                                target = i;
                                                targetKind = 3;
                                            }
                                        }
                                    }
                                }
                                // Fires qualify only while on screen and unexploded, also without
                                // a vertical check.
                                for (int i = 0; i < this.fireCount; i++) {
                                    if (!this.fires[i].exploded && this.fires[i].onScreen) {
                                        if (this.player.getDirection() == 2) {
                                            int distance = (this.player.getX() + 5) - (this.fires[i].getX() + 8);
                                            if (distance > 0 && (nearest < 0 || nearest > distance)) {
                                                nearest = distance;
                                                target = i;
                                                targetKind = 4;
                                            }
                                        } else {
                                            int distance = (this.player.getX() + 5) - (this.fires[i].getX() + 8);
                                            if (distance < 0 && (nearest < 0 || nearest > Math.abs(distance))) {
                                                nearest = Math.abs(distance);
                                                target = i;
                                                targetKind = 4;
                                            }
                                        }
                                    }
                                }
                                // Weapon 2 deals 40 and any other ranged weapon 100. For example,
                                // an enemy at 30 health hit by weapon 2 drops to -10 and is
                                // killed.
                                switch (targetKind) {
                                    case 0:
                                        if (target > -1) {
                                            if (this.player.getWeapon() == 2) {
                                                this.enemies[target].health -= 40;
                                            } else {
                                                this.enemies[target].health -= 100;
                                            }
                                            if (this.enemies[target].health <= 0) {
                                                this.enemies[target].kill(true);
                                            }
                                            this.enemies[target].knockback = true;
                                            this.enemies[target].hit(true);
                                        }
                                        break;
                                    case 1:
                                        if (this.player.getWeapon() == 2) {
                                            this.mount.hitPoints -= 40;
                                        } else {
                                            this.mount.hitPoints -= 100;
                                        }
                                        if (this.mount.hitPoints <= 0) {
                                            this.mount.enemy.kill(true);
                                        }
                                        this.mount.enemy.knockback = true;
                                        this.mount.showEffect((byte) 0);
                                        break;
                                    case 2:
                                        if (this.player.getWeapon() == 2) {
                                            this.tower.health -= 40;
                                        } else {
                                            this.tower.health -= 100;
                                        }
                                        this.tower.hit(true);
                                        break;
                                    case 3:
                                        // Monsters in state 18 take the hit only when nextInt() %
                                        // 3 == 1, about one time in six.
                                        if (target > -1 && (this.monsters[target].state != 18 || this.random.nextInt() % 3 == 1)) {
                                            if (this.player.getWeapon() == 2) {
                                                this.monsters[target].takeDamage(40);
                                            } else {
                                                this.monsters[target].takeDamage(100);
                                            }
                                            if (this.monsters[target].getHealth() <= 0) {
                                                this.monsters[target].kill(true);
                                            }
                                            this.monsters[target].hit(true);
                                        }
                                        break;
                                    case 4:
                                        if (target > -1) {
                                            // The fire bursts, and anything whose x + 6 lies
                                            // within 25 pixels of the fire's x + 8 takes damage:
                                            // the player 25, monsters other than 0 and 1 take 500,
                                            // every enemy 500 (health only, no kill call). With a
                                            // fire at 100, an enemy at x = 80 is hit (|86 - 108| =
                                            // 22) and one at x = 76 is not (26).
                                            int blastX = this.fires[target].getX() + 8;
                                            this.fires[target].setExploded(true);
                                            if (Math.abs((this.player.getX() + 6) - blastX) < 25) {
                                                this.player.damage(25, false);
                                            }
                                            for (int i = 0; i < this.npcCount; i++) {
                                                if (i != 0 && i != 1 && Math.abs((this.monsters[i].getX() + 6) - blastX) < 25) {
                                                    this.monsters[i].takeDamage(500);
                                                }
                                            }
                                            for (int i = 0; i < this.enemyCount; i++) {
                                                if (Math.abs((this.enemies[i].getX() + 6) - blastX) < 25) {
                                                    this.enemies[i].health -= 500;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 9:
                            // Melee strike on frame 3: a box 10 pixels wide and 47 high beside the
                            // player tests the cursor, guardian, mount and enemies.
                            if (this.player.attackFrame == 3) {
                                // Without weapons 2 and 3, the cursor triggers only when the
                                // strike box meets its 17 by 48 box; with either weapon, any
                                // strike triggers it.
                                if (this.cursor.armed) {
                                    if (!this.player.weapons[2] && !this.player.weapons[3]) {
                                        if (this.player.getDirection() == 2
                                                ? Collision.intersects(this.player.getX() - 10, this.player.getY() - 47, 10, 47, this.cursor.getX(), this.cursor.getY(), 17, 48)
                                                : Collision.intersects(this.player.getX() + this.player.getWidth(), this.player.getY() - 47, 10, 47, this.cursor.getX(), this.cursor.getY(), 17, 48)) {
                                            this.cursor.state = 1;
                                        }
                                    } else {
                                        this.cursor.state = 1;
                                    }
                                }
                                // Any melee strike switches every active, living enemy outside
                                // states 14, 19 and 20 to state 12.
                                for (int i = 0; i < this.enemyCount; i++) {
                                    if (this.enemies[i].active && !this.enemies[i].dead && this.enemies[i].state != 19 && this.enemies[i].state != 20 && this.enemies[i].state != 14) {
                                        this.enemies[i].state = 12;
                                    }
                                }
                                // The guardian takes 10. At zero health it stays down in state 14,
                                // task entry 0 is checked, and the player gets the key while
                                // markers 2, 6, 7 and 8 open.
                                if (!this.guardian.dead && this.guardian.visible && this.guardian.state != 14) {
                                    if (this.player.getDirection() == 2) {
                                        if (Collision.intersects(this.player.getX() - 10, this.player.getY(), 10, 47, this.guardian.getX(), this.guardian.getY(), 14, 49)) {
                                            this.guardian.takeDamage(10);
                                            this.guardian.hit(false);
                                            if (this.guardian.getHealth() <= 0) {
                                                this.guardian.state = 14;
                                                this.taskPager.setEntryState(0, 1);
                                                this.guardian.kill(false);
                                                this.player.hasKey = true;
                                                this.zoneMarkers[2].setOpen(true);
                                                this.zoneMarkers[6].setOpen(true);
                                                this.zoneMarkers[7].setOpen(true);
                                                this.zoneMarkers[8].setOpen(true);
                                            }
                                        }
                                    } else if (Collision.intersects(this.player.getX() + this.player.getWidth(), this.player.getY(), 10, 47, this.guardian.getX(), this.guardian.getY(), 14, 49)) {
                                        this.guardian.takeDamage(10);
                                        this.guardian.hit(false);
                                        if (this.guardian.getHealth() <= 0) {
                                            this.guardian.state = 14;
                                            this.taskPager.setEntryState(0, 1);
                                            this.guardian.kill(false);
                                            this.player.hasKey = true;
                                            this.zoneMarkers[2].setOpen(true);
                                            this.zoneMarkers[6].setOpen(true);
                                            this.zoneMarkers[7].setOpen(true);
                                            this.zoneMarkers[8].setOpen(true);
                                        }
                                    }
                                }
                                // Enemies are struck only when the mount is not: outside zones 4
                                // and 7, or with the mount finished, invisible, in mode 5 or
                                // outside the strike box. Only the first overlapping enemy in
                                // index order takes the blow, because the loop breaks after a hit.
                                if ((zone != 4 && zone != 7) || this.mount.finished || !this.mount.visible || this.mount.state == 5
                                        || !Collision.intersects(this.player.getDirection() == 2 ? this.player.getX() - 10 : this.player.getX() + 11, this.player.getY() - 47, 10, 47,
                                        this.mount.getX(), this.mount.getY(), Enemy.widths[this.mount.enemy.getType()], Enemy.heights[this.mount.enemy.getType()])) {
                                    for (int i = 0; i < this.enemyCount; i++) {
                                        if (!this.enemies[i].dead && this.enemies[i].active && this.enemies[i].state != 14) {
                                            if (this.player.getDirection() == 2) {
                                                if (Collision.intersects(this.player.getX() - 10, this.player.getY() - 47, 10, 47, this.enemies[i].getX(), this.enemies[i].getY(),
                                                        Enemy.widths[this.enemies[i].getType()], Enemy.heights[this.enemies[i].getType()])) {
                                                    this.enemies[i].health -= 10;
                                                    this.enemies[i].knockback = false;
                                                    this.enemies[i].hit(false);
                                                    if (this.enemies[i].health <= 0) {
                                                        this.enemies[i].kill(false);
                                                    }
                                                    sound.play(true, 12, true);
                                                    // Enemy 10 falling to melee settles its task
                                                    // entries: on task 8, entry 2 is crossed out and
                                                    // entry 3 checked, otherwise entry 2 is checked. The
                                                    // player also gets the key and weapon 2, and stage
                                                    // becomes 4.
                                                    if (i == 10 && this.enemies[i].health <= 0) {
                                                        this.taskPager.setEntryState(0, 1);
                                                        this.taskPager.setEntryState(1, 1);
                                                        if (this.taskPager.getTask() == 8) {
                                                            this.taskPager.setEntryState(2, -1);
                                                            this.taskPager.setEntryState(3, 1);
                                                        } else {
                                                            this.taskPager.setEntryState(2, 1);
                                                        }
                                                        this.player.hasKey = true;
                                                        this.player.weapons[2] = true;
                                                        this.player.selectWeapon(2);
                                                        this.player.setPose(0);
                                                        this.stage = 4;
                                                    }
                                                    break;
                                                }
                                            } else if (Collision.intersects(this.player.getX() + 11, this.player.getY() - 47, 10, 47, this.enemies[i].getX(), this.enemies[i].getY(),
                                                    Enemy.widths[this.enemies[i].getType()], Enemy.heights[this.enemies[i].getType()])) {
                                                this.enemies[i].health -= 10;
                                                this.enemies[i].knockback = false;
                                                this.enemies[i].hit(false);
                                                if (this.enemies[i].health <= 0) {
                                                    this.enemies[i].kill(false);
                                                }
                                                sound.play(true, 12, true);
                                                if (i == 10 && this.enemies[i].health <= 0) {
                                                    this.taskPager.setEntryState(0, 1);
                                                    this.taskPager.setEntryState(1, 1);
                                                    if (this.taskPager.getTask() == 8) {
                                                        this.taskPager.setEntryState(2, -1);
                                                        this.taskPager.setEntryState(3, 1);
                                                    } else {
                                                        this.taskPager.setEntryState(2, 1);
                                                    }
                                                    this.player.hasKey = true;
                                                    this.player.weapons[2] = true;
                                                    this.player.selectWeapon(2);
                                                    this.player.setPose(0);
                                                    this.stage = 4;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                // The strike went to the mount instead: it loses 10 hit points and
                                // shows effect 1.
                                this.mount.hitPoints -= 10;
                                this.mount.enemy.knockback = false;
                                this.mount.showEffect((byte) 1);
                                if (this.mount.enemy.health <= 0) {
                                    this.mount.enemy.kill(false);
                                }
                                sound.play(true, 12, true);
                            }
                            break;
                        case 11:
                            // Weaker strike on frame 3: 5 damage to the guardian and to enemies.
                            // This branch lowers health and clears knockback only; it calls
                            // neither hit nor kill, and the mount isn't tested.
                            if (this.player.attackFrame == 3) {
                                if (this.cursor.armed) {
                                    if (!this.player.weapons[2] && !this.player.weapons[3]) {
                                        if (this.player.getDirection() == 2
                                                ? Collision.intersects(this.player.getX() - 10, this.player.getY() - 47, 10, 47, this.cursor.getX(), this.cursor.getY(), 17, 48)
                                                : Collision.intersects(this.player.getX() + this.player.getWidth(), this.player.getY() - 47, 10, 47, this.cursor.getX(), this.cursor.getY(), 17, 48)) {
                                            this.cursor.state = 1;
                                        }
                                    } else {
                                        this.cursor.state = 1;
                                    }
                                }
                                if (!this.guardian.dead && this.guardian.visible && this.guardian.state != 14) {
                                    if (this.player.getDirection() == 2) {
                                        if (Collision.intersects(this.player.getX() - 10, this.player.getY(), 10, 47, this.guardian.getX(), this.guardian.getY(), 14, 49)) {
                                            this.guardian.takeDamage(5);
                                            if (this.guardian.getHealth() <= 0) {
                                                this.taskPager.setEntryState(0, 1);
                                                this.guardian.state = 14;
                                                this.player.hasKey = true;
                                                this.zoneMarkers[2].setOpen(true);
                                                this.zoneMarkers[6].setOpen(true);
                                                this.zoneMarkers[7].setOpen(true);
                                                this.zoneMarkers[8].setOpen(true);
                                            }
                                        }
                                    } else if (Collision.intersects(this.player.getX() + this.player.getWidth(), this.player.getY(), 10, 47, this.guardian.getX(), this.guardian.getY(), 14, 49)) {
                                        this.guardian.takeDamage(5);
                                        if (this.guardian.getHealth() <= 0) {
                                            this.taskPager.setEntryState(0, 1);
                                            this.guardian.state = 14;
                                            this.player.hasKey = true;
                                            this.zoneMarkers[2].setOpen(true);
                                            this.zoneMarkers[6].setOpen(true);
                                            this.zoneMarkers[7].setOpen(true);
                                            this.zoneMarkers[8].setOpen(true);
                                        }
                                    }
                                }
                                for (int i = 0; i < this.enemyCount; i++) {
                                    if (this.enemies[i].active && !this.enemies[i].dead && this.enemies[i].state != 14 && this.enemies[i].state != 19 && this.enemies[i].state != 20) {
                                        this.enemies[i].state = 12;
                                    }
                                }
                                for (int i = 0; i < this.enemyCount; i++) {
                                    if (!this.enemies[i].dead && this.enemies[i].active && this.enemies[i].state != 14) {
                                        if (this.player.getDirection() == 2) {
                                            if (Collision.intersects(this.player.getX() - 10, this.player.getY() - 47, 10, 47, this.enemies[i].getX(), this.enemies[i].getY(),
                                                    Enemy.widths[this.enemies[i].getType()], Enemy.heights[this.enemies[i].getType()])) {
                                                this.enemies[i].health -= 5;
                                                this.enemies[i].knockback = false;
                                                sound.play(true, 13, true);
                                                if (i == 10 && this.enemies[i].health <= 0) {
                                                    this.taskPager.setEntryState(0, 1);
                                                    this.taskPager.setEntryState(1, 1);
                                                    if (this.taskPager.getTask() == 8) {
                                                        this.taskPager.setEntryState(2, -1);
                                                        this.taskPager.setEntryState(3, 1);
                                                    } else {
                                                        this.taskPager.setEntryState(2, 1);
                                                    }
                                                    this.player.hasKey = true;
                                                    this.player.weapons[2] = true;
                                                    this.player.selectWeapon(2);
                                                    this.player.setPose(0);
                                                    this.stage = 4;
                                                }
                                                break;
                                            }
                                        } else if (Collision.intersects(this.player.getX() + 11, this.player.getY() - 47, 10, 47, this.enemies[i].getX(), this.enemies[i].getY(),
                                                Enemy.widths[this.enemies[i].getType()], Enemy.heights[this.enemies[i].getType()])) {
                                            this.enemies[i].health -= 5;
                                            this.enemies[i].knockback = false;
                                            sound.play(true, 13, true);
                                            if (i == 10 && this.enemies[i].health <= 0) {
                                                this.taskPager.setEntryState(0, 1);
                                                this.taskPager.setEntryState(1, 1);
                                                if (this.taskPager.getTask() == 8) {
                                                    this.taskPager.setEntryState(2, -1);
                                                    this.taskPager.setEntryState(3, 1);
                                                } else {
                                                    this.taskPager.setEntryState(2, 1);
                                                }
                                                this.player.hasKey = true;
                                                this.player.weapons[2] = true;
                                                this.player.selectWeapon(2);
                                                this.player.setPose(0);
                                                this.stage = 4;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // An armed cursor in state 3 hits the player for 120 on its frame 5.
                if (this.cursor.armed && this.cursor.state == 3) {
                    if (this.cursor.frame == 5) {
                        this.player.damage(120, true);
                        this.player.flinch();
                    }
                }
                // Wall test: 0 leaves both directions free, 1 blocks right and 2 blocks left. Any
                // other result keeps the previous tick's flags.
                switch (this.map.collide(this.player.getX(), this.player.getY(), this.player.getWidth(), this.player.getHeight())) {
                    case 0:
                        this.player.canMoveLeft = true;
                        this.player.canMoveRight = true;
                        break;
                    case 1:
                        this.player.canMoveLeft = true;
                        this.player.canMoveRight = false;
                        break;
                    case 2:
                        this.player.canMoveLeft = false;
                        this.player.canMoveRight = true;
                        break;
                    default:
                        break;
                }
                // Chests block through 4-pixel probes on each side of the player. The left probe
                // is tested second, so when both touch, moving left is blocked and moving right
                // allowed.
                for (int i = 0; i < this.chestCount; i++) {
                    if (this.chests[i].onScreen) {
                        if (Collision.intersects(this.player.getX() + this.player.getWidth(), this.player.getY() - 47, 4, this.player.getHeight(), this.chests[i].getX(), this.chests[i].getY(), 28, 39)) {
                            this.player.canMoveLeft = true;
                            this.player.canMoveRight = false;
                        }
                        if (Collision.intersects(this.player.getX() - 4, this.player.getY() - 47, 4, this.player.getHeight(), this.chests[i].getX(), this.chests[i].getY(), 28, 39)) {
                            this.player.canMoveLeft = false;
                            this.player.canMoveRight = true;
                        }
                    }
                }
                for (int i = 0; i < this.keyCount; i++) {
                    // Keys test horizontal overlap only, since the key's box reuses the player's
                    // own y and height.
                    if (this.keys[i].onScreen && this.keys[i].selected && !this.keys[i].active
                            && Collision.intersects(this.player.getX(), this.player.getY(), this.player.getWidth(), this.player.getHeight(), this.keys[i].getX(), this.player.getY(), 15, this.player.getHeight())) {
                        // Key 0 restores full health, key 1 grants and selects weapon 3, and key 2
                        // raises max health by 150. Any other index is skipped and stays untaken.
                        if (i == 0) {
                            this.player.setHealth(this.player.getMaxHealth());
                        } else if (i == 1) {
                            this.player.weapons[3] = true;
                            this.player.selectWeapon(3);
                        } else {
                            if (i != 2) {
                                continue;
                            }
                            this.player.raiseMaxHealth(150);
                        }
                        this.keys[i].active = true;
                        sound.play(true, 10, true);
                    }
                }
                // Crystals heal only a player below max health and cap at the max: with 80 of 100
                // health and a heal of 30, health becomes 100.
                for (int i = 0; i < this.crystalCount; i++) {
                    if (this.crystals[i].onScreen && !this.crystals[i].hidden
                            && Collision.intersects(this.player.getX(), this.player.getY(), this.player.getWidth(), this.player.getHeight(), this.crystals[i].getX(), this.player.getY(), Sprite.sizeW[0], this.player.getHeight())
                            && this.player.getHealth() < this.player.getMaxHealth()) {
                        // crystals 0 and 2 can be picked up again
                        if (i != 0 && i != 2) {
                            this.crystals[i].hidden = true;
                        }
                        sound.play(true, 10, false);
                        if (this.player.getHealth() + Sprite.healAmount[this.crystals[i].variant] < this.player.getMaxHealth()) {
                            this.player.setHealth(this.player.getHealth() + Sprite.healAmount[this.crystals[i].variant]);
                        } else {
                            this.player.setHealth(this.player.getMaxHealth());
                        }
                    }
                }
                // Markers add 100 energy, capped at the max: at 150 of 200 the player reaches 200.
                // Each one is used up.
                for (int i = 0; i < this.markerCount; i++) {
                    if (this.markers[i].onScreen && !this.markers[i].dead
                            && Collision.intersects(this.player.getX(), this.player.getY(), this.player.getWidth(), this.player.getHeight(), this.markers[i].getX(), this.player.getY(), 13, this.player.getHeight())
                            && this.player.getEnergy() < this.player.getMaxEnergy()) {
                        this.markers[i].dead = true;
                        sound.play(true, 10, true);
                        if (this.player.getEnergy() + 100 < this.player.getMaxEnergy()) {
                            this.player.setEnergy(this.player.getEnergy() + 100);
                        } else {
                            this.player.setEnergy(this.player.getMaxEnergy());
                        }
                    }
                }
                // scroll to the neighbouring screen when the player reaches an edge
                if (this.player.getX() + 11 >= (this.roomX * 240) + getWidth() && this.player.getX() + 11 < 5 + (this.roomX * 240) + getWidth()
                        && getWidth() * (this.roomX + 1) < this.map.getWidth()) {
                    // Example: in room 0, a player at x 229 reaches 240, moves to room 1 and lands
                    // at x 247. That lies outside the 5-pixel band the left check uses, so the
                    // player doesn't bounce back.
                    this.roomX++;
                    this.player.setX(7 + (this.roomX * 240));
                    this.map.setRoom(this.roomX, this.roomY);
                }
                // Leaving left: in room 1 at x 244 the player moves to room 0 at x 228, and the
                // right-edge test there (228 + 11 = 239) stays below 240.
                if (this.player.getX() <= 5 + (this.roomX * 240) && this.player.getX() > this.roomX * 240 && this.roomX > 0) {
                    this.roomX--;
                    this.player.setX((this.roomX + 1) * 240 - 11 - 1);
                    this.map.setRoom(this.roomX, this.roomY);
                }
                if (zone == 2) {
                    // Zone 2 guardian behaviour on row 1, while flag 3 is set and neither the
                    // guardian nor the player is out of play.
                    if (this.storyFlags[3] && this.guardian.visible && this.roomY == 1 && !this.guardian.dead && !this.player.hidden && this.guardian.state != 14 && this.guardian.state != 16) {
                        // Before the guardian is alerted, with dx = player x minus guardian x: dx
                        // above 40 gives state 1, dx below 20 gives state 0, and values in between
                        // keep the state. A player facing direction 2 gives state 12 whatever dx
                        // is, and the guardian always turns toward the player.
                        if (!this.guardian.alerted) {
                            if (this.player.getX() - this.guardian.getX() < 5) {
                                this.guardian.state = 12;
                            }
                            if (this.player.getX() < this.guardian.getX()) {
                                this.guardian.setDirection(2);
                            } else {
                                this.guardian.setDirection(0);
                            }
                            if (this.player.getX() - this.guardian.getX() > 40) {
                                this.guardian.state = 1;
                            }
                            if (this.player.getX() - this.guardian.getX() < 20) {
                                this.guardian.state = 0;
                            }
                            if (this.player.getDirection() == 2) {
                                this.guardian.state = 12;
                            }
                        } else if (this.guardian.state == 13) {
                            if (this.player.getX() < this.guardian.getX()) {
                                this.guardian.setDirection(2);
                            } else {
                                this.guardian.setDirection(0);
                            }
                            if (this.guardian.phase == 2 && Math.abs(this.player.getX() - this.guardian.getX()) > 20) {
                                this.player.damage(Monster.damage[1], true);
                                this.player.flinch();
                            }
                        }
                    }
                    // Guardian state 15 opens the task page.
                    if (this.guardian.state == 15) {
                        setState(8);
                    }
                }
                // Each story trigger below shows one dialog, guarded by its story flag. Showing a
                // dialog sets state 6, which also stops the player.
                if (this.player.getX() > this.storyTriggers[0] && !this.storyFlags[0] && this.roomY == 0 && !this.enemies[0].dead) {
                    this.storyFlags[0] = true;
                    this.dialog.show(0);
                    setState(6);
                    this.dialogId = 0;
                }
                // Dialog 1 waits until dodgeDelay exceeds 30 ticks. Outside the range, the delay
                // keeps counting while flag 1 is clear.
                if (this.player.getX() > this.storyTriggers[1] && this.player.getX() < this.storyTriggers[2] && !this.storyFlags[1] && this.roomY == 0) {
                    if (this.dodgeDelay > 30) {
                        this.storyFlags[1] = true;
                        this.dialog.show(1);
                        setState(6);
                        this.dialogId = 1;
                    } else {
                        this.dodgeDelay++;
                    }
                } else if (!this.storyFlags[1]) {
                    this.dodgeDelay++;
                }
                if (this.player.getX() > this.storyTriggers[1] && this.player.getX() < this.storyTriggers[2] && this.storyFlags[1] && !this.storyFlags[7] && this.roomY == 0 && this.stage == 3) {
                    if (this.dodgeDelay > 30) {
                        this.storyFlags[7] = true;
                        this.dialog.show(6);
                        setState(6);
                        this.dialogId = 6;
                    } else {
                        this.dodgeDelay++;
                    }
                }
                // Losing the armed cursor in stage 4 rearms the dialog 12 and 13 trigger below.
                if (this.stage == 4 && !this.cursor.armed) {
                    this.storyFlags[10] = false;
                }
                // In stage 5 this trigger shows dialog 12, in stage 4 dialog 13.
                if (this.player.getX() > this.storyTriggers[1] && this.player.getX() < this.storyTriggers[2] && this.storyFlags[1] && this.storyFlags[7] && !this.storyFlags[10]
                        && this.roomY == 0 && (this.stage == 5 || this.stage == 4)) {
                    this.storyFlags[10] = true;
                    if (this.stage == 5) {
                        this.dialog.show(12);
                        setState(6);
                        this.dialogId = 12;
                    } else {
                        this.dialog.show(13);
                        setState(6);
                        this.dialogId = 13;
                    }
                }
                if (this.player.getX() > this.storyTriggers[3] && this.player.getX() < this.storyTriggers[4] && !this.storyFlags[9] && this.roomY == 0 && this.stage == 3) {
                    this.storyFlags[9] = true;
                    this.dialog.show(9);
                    setState(6);
                    this.dialogId = 9;
                }
                // With the key held and doors 4 and 5 open, the range from trigger 5 to trigger 6
                // spends the key and starts cutscene 1 through state 11.
                if (this.player.getX() > this.storyTriggers[5] && this.player.getX() < this.storyTriggers[6] && !this.storyFlags[6] && this.roomY == 0 && this.player.hasKey
                        && this.zoneMarkers[4].isOpen() && this.zoneMarkers[5].isOpen()) {
                    this.storyFlags[6] = true;
                    this.player.hasKey = false;
                    this.cutscene = 1;
                    setState(11);
                }
                if (this.player.getX() > this.storyTriggers[7] && this.player.getX() < this.storyTriggers[8] && !this.storyFlags[3] && !this.guardian.dead) {
                    this.storyFlags[3] = true;
                    this.dialog.show(3);
                    setState(6);
                    this.dialogId = 3;
                }
                // Dialog 4 waits until the door fade has finished (fadeStep at 100 or more).
                if (!this.storyFlags[4] && this.player.getX() > this.zoneMarkers[1].getX() && this.player.getX() < this.zoneMarkers[1].getX() + this.zoneMarkers[1].getWidth()
                        && this.roomY == 1 && !this.guardian.dead && this.fadeStep >= 100) {
                    this.storyFlags[4] = true;
                    this.dialog.show(4);
                    setState(6);
                    this.dialogId = 4;
                }
                if (!this.storyFlags[5] && this.player.getX() > this.storyTriggers[9] && this.player.getX() < this.storyTriggers[10] && this.roomY == 1 && !this.guardian.dead) {
                    this.storyFlags[5] = true;
                    this.dialog.show(5);
                    setState(6);
                    this.dialogId = 5;
                }
                // Zone 5 boss script, advanced by stage. In stage 7, monster 0 walks past triggers
                // 13 and 14 and starts fighting (state 22) with fresh armor. In stage 8 it walks
                // on once its armor is down to 500 and fights again (state 20) past 15 and 16. In
                // stage 9 it walks on with 10000 health once its armor is gone. In stage 10 it
                // fights again (state 21) past 17 and 18, with doors 26 and 27 open. Stage 11 ends
                // at zero health.
                if (zone == 5) {
                    // Inside the trigger 11 to 12 range on row 6, effects are switched off.
                    if (this.player.getX() >= this.storyTriggers[11] && this.player.getX() <= this.storyTriggers[12] && Sprite.effectMode == 1 && this.roomY == 6) {
                        Sprite.effectMode = 0;
                    }
                    // Reaching x 240 on row 7 shows dialog 19 once and starts the boss script at
                    // stage 7.
                    if (!this.storyFlags[15] && this.player.getX() >= 240 && this.roomY == 7) {
                        this.storyFlags[15] = true;
                        this.dialog.show(19);
                        this.dialogId = 19;
                        setState(6);
                        this.stage = 7;
                    }
                    if (this.stage == 7) {
                        if (this.monsters[2].state == 1) {
                            this.monsters[2].setPosition(-100, -100);
                        }
                        if (this.monsters[0].state == 1 && this.monsters[0].getX() >= this.storyTriggers[13] && this.monsters[0].getX() >= this.storyTriggers[14]) {
                            this.monsters[0].state = 22;
                            this.stage = 8;
                            this.monsters[0].setHealth(2000);
                            this.monsters[0].setArmor(2000);
                        }
                    }
                    if (this.stage == 8) {
                        if (this.monsters[0].getArmor() <= 500) {
                            this.monsters[0].state = 1;
                            this.monsters[0].setDirection(0);
                        }
                        if (this.monsters[0].state == 1 && this.monsters[0].getX() >= this.storyTriggers[15] && this.monsters[0].getX() >= this.storyTriggers[16]) {
                            this.monsters[0].state = 20;
                            this.stage = 9;
                        }
                    }
                    if (this.stage == 9 && this.monsters[0].getArmor() <= 0) {
                        this.monsters[0].state = 1;
                        this.monsters[0].setDirection(0);
                        this.monsters[0].setHealth(10000);
                        this.stage = 10;
                    }
                    if (this.stage == 10 && this.monsters[0].state == 1 && this.monsters[0].getX() >= this.storyTriggers[17] && this.monsters[0].getX() >= this.storyTriggers[18]) {
                        this.monsters[0].state = 21;
                        this.stage = 11;
                        this.zoneMarkers[26].setOpen(true);
                        this.zoneMarkers[27].setOpen(true);
                        this.monsters[0].setHealth(1000);
                        this.monsters[0].setArmor(1000);
                    }
                    if (this.stage == 11 && this.monsters[0].getHealth() <= 0) {
                        this.monsters[0].state = 14;
                        this.stage = 12;
                        SoundManager.vibrate(1000);
                    }
                }
                if (zone == 4 || zone == 7) {
                    // Dialog 14 fires on row 2 unless the player stands exactly at marker 11's
                    // landing x (its x + 10), and only while the mount is neither holding nor
                    // finished.
                    if (!this.storyFlags[11] && this.player.getX() != this.zoneMarkers[11].getX() + 10
                            && this.roomY == 2 && !this.mount.holding && !this.mount.finished) {
                        this.storyFlags[11] = true;
                        this.dialog.show(14);
                        setState(6);
                        this.dialogId = 14;
                    }
                    if (!this.storyFlags[16] && this.player.getX() > this.storyTriggers[21] && this.player.getX() <= this.storyTriggers[22] && this.roomY == 3) {
                        this.storyFlags[16] = true;
                        this.dialog.show(21);
                        setState(6);
                        this.dialogId = 21;
                    }
                    // Dialog 16 activates the tower and checks task entry 2.
                    if (!this.storyFlags[12] && this.player.getX() > this.storyTriggers[19] && this.player.getX() <= this.storyTriggers[20] && this.roomY == 2 && !this.tower.destroyed) {
                        this.storyFlags[12] = true;
                        this.dialog.show(16);
                        setState(6);
                        this.dialogId = 16;
                        this.taskPager.setEntryState(2, 1);
                        this.tower.active = true;
                    }
                }
                if (this.enemies[0].state == 15 && this.enemies[0].dead) {
                    // Defeating enemy 0 re-enables prop 4's patrol and checks task entry 0;
                    // once the task is complete, zone 1 moves on.
                    this.props[4].setPatrol(5);
                    this.taskPager.setEntryState(0, 1);
                    if (this.taskPager.isComplete()) {
                        this.taskPager.setTask(2);
                        nextZone();
                        setState(8);
                    }
                }
                return;
            case 3:
                // Zone loading: startZone runs on each update while state 3 lasts, and render
                // leaves state 3 once levelReady is set.
                startZone(false);
                return;
            case 6:
                // Dialog results 1 to 5 only redraw, and 6 closes the dialog. 7, 8 and 9 branch by
                // dialogId below, and keyCode is cleared afterwards in every case.
                switch (this.dialog.handleKey(this.keyCode)) {
                    case 1:
                    case 2:
                    case 3:
                        this.repaintNeeded = true;
                        break;
                    case 4:
                    case 5:
                        this.repaintNeeded = true;
                        break;
                    case 6:
                        this.repaintNeeded = true;
                        setState(2);
                        // Closing dialog 0 switches enemy 0 to state 12.
                        if (this.dialogId == 0) {
                            this.enemies[0].state = 12;
                            break;
                        }
                        // Dialog 2 hands out weapon 1 and checks task entry 1. When the task is
                        // complete, the game moves to the next zone and shows the task page.
                        if (this.dialogId == 2) {
                            this.player.selectWeapon(1);
                            this.player.weapons[1] = true;
                            this.taskPager.setEntryState(1, 1);
                            if (this.taskPager.isComplete()) {
                                nextZone();
                                setState(8);
                            }
                            break;
                        }
                        // Closing dialog 7 returns to dialog 6, so its responses come up again.
                        if (this.dialogId == 7) {
                            this.dialogId = 6;
                            this.dialog.show(6);
                            this.repaintNeeded = true;
                            setState(6);
                            break;
                        }
                        if (this.dialogId == 8) {
                            this.repaintNeeded = true;
                            this.taskPager.setTask(4);
                            this.zoneMarkers[0].setOpen(true);
                            setState(8);
                            break;
                        }
                        if (this.dialogId == 10) {
                            this.repaintNeeded = true;
                            setState(2);
                            break;
                        }
                        if (this.dialogId == 11) {
                            this.repaintNeeded = true;
                            this.taskPager.setTask(8);
                            setState(8);
                            break;
                        }
                        if (this.dialogId == 12) {
                            this.repaintNeeded = true;
                            setState(2);
                            break;
                        }
                        // Closing dialog 3 fades to marker 0's target, with the guardian placed 20
                        // pixels left of marker 1's landing spot.
                        if (this.dialogId == 3) {
                            Room target = this.zoneMarkers[this.zoneMarkers[0].getTarget()];
                            this.targetX = target.getX() + 10;
                            this.targetY = target.getY() + Room.getFloorOffset() + 17;
                            this.targetRoomX = target.getX() / 240;
                            this.targetRoomY = target.getY() / 320;
                            this.nextState = 2;
                            setState(9);
                            startFade(false);
                            this.repaintNeeded = true;
                            this.guardian.setPosition(this.zoneMarkers[1].getX() - 20, this.zoneMarkers[1].getY() + Room.getFloorOffset() + 17);
                            this.player.setDirection(0);
                            break;
                        }
                        if (this.dialogId == 5) {
                            this.guardian.state = 12;
                            break;
                        }
                        if (this.dialogId == 15) {
                            this.repaintNeeded = true;
                            setState(2);
                            break;
                        }
                        if (this.dialogId == 17) {
                            this.player.hasKey = true;
                            this.player.restore(150, true);
                            this.repaintNeeded = true;
                            setState(2);
                            break;
                        }
                        if (this.dialogId == 20) {
                            this.cutscene = 4;
                            setState(11);
                            this.player.action = 0;
                            this.player.setPose(0);
                            this.repaintNeeded = true;
                            break;
                        }
                        if (this.dialogId == 22) {
                            this.repaintNeeded = true;
                            showOffer(false);
                            break;
                        }
                        if (this.dialogId == 23) {
                            this.repaintNeeded = true;
                            setState(2);
                        }
                        break;
                    case 7:
                        // Response 7: dialog 1 starts the fight without the dodge round, 6
                        // switches the cursor to state 1 and moves to task 4 with entry 1 crossed
                        // out, 9 alerts enemy 10, 14 ends the mount through dialog 15, and 16
                        // crosses out entry 3.
                        if (this.dialogId == 1) {
                            this.enemies[3].state = 12;
                            this.enemies[5].state = 12;
                            this.dodgeActive = false;
                            this.repaintNeeded = true;
                            setState(2);
                            break;
                        }
                        if (this.dialogId == 6) {
                            if (!this.enemies[3].dead) {
                                this.enemies[3].state = 12;
                            }
                            if (!this.enemies[5].dead) {
                                this.enemies[5].state = 12;
                            }
                            this.cursor.state = 1;
                            this.repaintNeeded = true;
                            this.taskPager.setTask(4);
                            this.taskPager.setEntryState(1, -1);
                            setState(2);
                            break;
                        }
                        if (this.dialogId == 9) {
                            this.enemies[10].state = 12;
                            this.repaintNeeded = true;
                            setState(2);
                            this.stage = 4;
                            break;
                        }
                        if (this.dialogId == 13) {
                            if (!this.enemies[3].dead) {
                                this.enemies[3].state = 12;
                            }
                            if (!this.enemies[5].dead) {
                                this.enemies[5].state = 12;
                            }
                            this.cursor.state = 1;
                            this.repaintNeeded = true;
                            setState(2);
                            break;
                        }
                        // The mount is reset at its own position, forced to phase 4, and its
                        // finish is started while dialog 15 shows.
                        if (this.dialogId == 14) {
                            this.player.selectWeapon(0);
                            this.dialogId = 15;
                            this.dialog.show(15);
                            this.repaintNeeded = true;
                            setState(6);
                            this.mount.reset(this.mount.getX(), this.mount.getY());
                            this.mount.phase = 4;
                            this.mount.startFinish();
                            break;
                        }
                        if (this.dialogId == 16) {
                            this.player.action = 6;
                            setState(2);
                            this.repaintNeeded = true;
                            this.taskPager.setEntryState(3, -1);
                            break;
                        }
                        // Opens markers 20, 21, 24 and 25 and selects keys 0 and 1. Task entry 1
                        // is checked and then crossed out.
                        if (this.dialogId == 18) {
                            this.player.action = 6;
                            this.player.setDirection(0);
                            this.monsters[1].state = 0;
                            this.monsters[1].setHealth(0);
                            this.taskPager.setEntryState(1, 1);
                            this.zoneMarkers[20].setOpen(true);
                            this.zoneMarkers[21].setOpen(true);
                            this.zoneMarkers[24].setOpen(true);
                            this.zoneMarkers[25].setOpen(true);
                            this.keys[0].selected = true;
                            this.keys[1].selected = true;
                            setState(2);
                            this.repaintNeeded = true;
                            this.taskPager.setEntryState(1, -1);
                            break;
                        }
                        // Dialog 19, response 7: the player becomes armored and the boss group
                        // starts moving.
                        if (this.dialogId == 19) {
                            this.player.armored = true;
                            this.player.action = 6;
                            this.player.setDirection(0);
                            this.monsters[0].state = 1;
                            this.monsters[0].setDirection(0);
                            this.monsters[2].state = 12;
                            this.monsters[3].state = 12;
                            setState(2);
                            this.repaintNeeded = true;
                        }
                        // Dialog 21 leads to dialog 22, whose closing opens the offer screen.
                        if (this.dialogId == 21) {
                            this.dialogId = 22;
                            this.dialog.show(22);
                            this.repaintNeeded = true;
                            setState(6);
                        }
                        break;
                    case 8:
                        // Response 8: dialog 1 starts the dodge round, 6 shows dialog 7, 9 sets
                        // enemy 10 to state 21 with dialog 10, 14 makes the mount hold, 16 sets
                        // the tower to state 3, 18 starts cutscene 2 and 21 shows dialog 23.
                        if (this.dialogId == 1) {
                            this.enemies[3].state = 12;
                            this.enemies[5].state = 12;
                            this.dodgeActive = true;
                            this.dodgeCount = 0;
                            this.repaintNeeded = true;
                            setState(2);
                            break;
                        }
                        if (this.dialogId == 6) {
                            this.dialogId = 7;
                            this.dialog.show(7);
                            this.repaintNeeded = true;
                            setState(6);
                            break;
                        }
                        if (this.dialogId == 9) {
                            this.enemies[10].counter = 0;
                            this.enemies[10].state = 21;
                            this.dialogId = 10;
                            this.dialog.show(10);
                            this.repaintNeeded = true;
                            setState(6);
                            this.stage = 4;
                            break;
                        }
                        if (this.dialogId == 13) {
                            this.repaintNeeded = true;
                            setState(2);
                            break;
                        }
                        if (this.dialogId == 14) {
                            this.repaintNeeded = true;
                            this.mount.hold(4, 3);
                            setState(2);
                            break;
                        }
                        if (this.dialogId == 16) {
                            this.tower.state = 3;
                            setState(2);
                            this.repaintNeeded = true;
                            break;
                        }
                        if (this.dialogId == 18) {
                            this.cutscene = 2;
                            this.repaintNeeded = true;
                            setState(11);
                        }
                        if (this.dialogId == 19) {
                            this.player.setDirection(0);
                            this.monsters[0].state = 1;
                            this.monsters[0].setDirection(0);
                            this.monsters[2].state = 1;
                            this.monsters[2].setDirection(0);
                            this.monsters[3].state = 12;
                            setState(2);
                            this.repaintNeeded = true;
                        }
                        if (this.dialogId == 21) {
                            this.dialogId = 23;
                            this.dialog.show(23);
                            this.repaintNeeded = true;
                            setState(6);
                        }
                        break;
                    case 9:
                        // Response 9: dialog 1 leads to dialog 2, 6 leads to 8 and opens markers
                        // 0, 1 and 9, 9 leads to 11, 14 does nothing and leaves the dialog up, 16
                        // leads to 17 and checks entry 3, and 18 starts cutscene 3.
                        if (this.dialogId == 1) {
                            this.dialogId = 2;
                            this.dialog.show(2);
                            this.repaintNeeded = true;
                            setState(6);
                            break;
                        }
                        if (this.dialogId == 6) {
                            this.dialogId = 8;
                            this.dialog.show(8);
                            this.repaintNeeded = true;
                            setState(6);
                            this.zoneMarkers[0].setOpen(true);
                            this.zoneMarkers[1].setOpen(true);
                            this.zoneMarkers[9].setOpen(true);
                            this.enemies[10].flags[1] = true;
                            break;
                        }
                        if (this.dialogId == 9) {
                            this.dialogId = 11;
                            this.dialog.show(11);
                            this.repaintNeeded = true;
                            setState(6);
                            this.stage = 4;
                            break;
                        }
                        if (this.dialogId == 13) {
                            if (!this.enemies[3].dead) {
                                this.enemies[3].state = 12;
                            }
                            if (!this.enemies[5].dead) {
                                this.enemies[5].state = 12;
                            }
                            this.cursor.state = 1;
                            this.repaintNeeded = true;
                            setState(2);
                            break;
                        }
                        if (this.dialogId == 14) {
                            break;
                        }
                        if (this.dialogId == 16) {
                            this.dialogId = 17;
                            this.dialog.show(17);
                            this.repaintNeeded = true;
                            setState(6);
                            this.taskPager.setEntryState(3, 1);
                            break;
                        }
                        if (this.dialogId == 18) {
                            this.player.hasKey = true;
                            this.monsters[1].state = 0;
                            this.monsters[1].setHealth(1000);
                            this.monsters[1].setDirection(2);
                            this.monsters[1].state = 1;
                            this.taskPager.setEntryState(1, 1);
                            this.zoneMarkers[22].door.setFrame(2);
                            this.zoneMarkers[23].setOpen(true);
                            this.keys[0].selected = true;
                            this.keys[1].selected = true;
                            // Both setState calls run; the last one, 11, is the one that takes
                            // effect, so cutscene 3 starts on the next update.
                            setState(2);
                            this.repaintNeeded = true;
                            this.cutscene = 3;
                            this.repaintNeeded = true;
                            setState(11);
                        }
                        if (this.dialogId == 19) {
                            this.player.setDirection(0);
                            this.monsters[0].state = 1;
                            this.monsters[0].setDirection(0);
                            this.monsters[2].state = 12;
                            this.monsters[3].state = 12;
                            setState(2);
                            this.repaintNeeded = true;
                        }
                        break;
                    default:
                        break;
                }
                this.keyCode = -16;
                return;
            case 10:
                // Cutscenes count only the updates made in this state. Each one ends by arming a
                // fade into state 9 that leads to play, or by calling nextZone.
                this.cutsceneTicks++;
                // Cutscene 4 runs the mount with a hidden, fixed target until it reports phase -1,
                // then fades back to play in place.
                if (this.cutscene == 4) {
                    this.mount.update(this.roomX, this.roomY, 1, 1, true, false);
                    if (this.mount.phase == -1) {
                        this.targetRoomX = this.roomX;
                        this.targetRoomY = this.roomY;
                        this.targetX = this.player.getX();
                        this.targetY = this.player.getY();
                        startFade(false);
                        setState(9);
                        this.nextState = 2;
                    }
                    return;
                }
                // Cutscene 3: monster 1 walks, updated only once the fade has finished. At its
                // room's right edge in step 1, the camera fades to marker 21 and step 3 follows.
                if (this.cutscene == 3) {
                    if (this.fadeStep >= 100) {
                        this.monsters[1].update(this.roomX, this.roomY, this.player.getX(), false);
                    }
                    // Edge test: x at or past the room's right edge minus 10. For example, x 470
                    // is in room 1 (470 / 240), whose edge is 480, so 470 qualifies.
                    if (this.cutsceneStep == 1 && this.monsters[1].getX() >= ((this.monsters[1].getX() / 240) + 1) * 240 - 10) {
                        this.cutsceneStep = 3;
                        this.targetX = this.player.getX();
                        this.targetY = this.player.getY();
                        this.zoneMarkers[20].setOpen(true);
                        this.zoneMarkers[21].setOpen(true);
                        this.monsters[1].setX(this.zoneMarkers[21].getX() + 10);
                        this.monsters[1].setDirection(0);
                        this.targetRoomX = this.monsters[1].getX() / 240;
                        this.targetRoomY = this.roomY;
                        this.map.setRoom(this.targetRoomX, this.targetRoomY);
                        startFade(false);
                        setState(9);
                        this.nextState = 10;
                    }
                    // Step 3 carries monster 1 across room edges: within the last 9 pixels before
                    // an edge (470 to 478 for room 1) it jumps 10 past the edge (to 490) and the
                    // camera follows. At trigger 11 it stops and step 4 begins.
                    if (this.cutsceneStep == 3) {
                        if (this.monsters[1].getX() >= ((this.monsters[1].getX() / 240) + 1) * 240 - 10
                                && this.monsters[1].getX() <= ((this.monsters[1].getX() / 240) + 1) * 240 - 2) {
                            this.monsters[1].setX(((this.monsters[1].getX() / 240) + 1) * 240 + 10);
                            this.roomX++;
                            this.map.setRoom(this.roomX, this.roomY);
                        }
                        if (this.monsters[1].getX() >= this.storyTriggers[11]) {
                            this.monsters[1].state = 0;
                            this.cutsceneTicks = 0;
                            this.cutsceneStep = 4;
                        }
                    }
                    // Step 4 is timed from its own tick 0. At tick 5 the monster walks on, effects
                    // turn on and doors 24 and 25 open. Once past marker 24 + 5 it returns to
                    // spawn row 5's x. At tick 10 monster 17 appears, and after tick 100 monsters
                    // 18 and 19 appear and the camera fades back to the player.
                    if (this.cutsceneStep == 4) {
                        sound.play(true, 4, false);
                        if (this.cutsceneTicks == 5) {
                            Sprite.effectMode = 1;
                            this.monsters[1].state = 1;
                            this.zoneMarkers[24].setOpen(true);
                            this.zoneMarkers[25].setOpen(true);
                        }
                        if (this.monsters[1].getX() >= this.zoneMarkers[24].getX() + 5) {
                            this.monsters[1].setX(this.npcSpawns[5][0]);
                            this.monsters[1].setHealth(200);
                            this.monsters[1].setArmor(200);
                            this.monsters[1].reset();
                        }
                        if (this.cutsceneTicks == 10) {
                            this.monsters[17].reset();
                            this.monsters[17].setHealth(300);
                            this.monsters[17].setArmor(300);
                            this.monsters[17].setPosition(this.npcSpawns[17][0], this.npcSpawns[17][1]);
                            this.monsters[17].setDirection(2);
                        }
                        if (this.cutsceneTicks > 100) {
                            this.monsters[1].setX(this.npcSpawns[5][0]);
                            this.monsters[1].setHealth(200);
                            this.monsters[1].setArmor(200);
                            this.monsters[1].reset();
                            this.monsters[18].reset();
                            this.monsters[18].setHealth(200);
                            this.monsters[18].setArmor(200);
                            this.monsters[18].setPosition(this.npcSpawns[18][0], this.npcSpawns[18][1]);
                            this.monsters[18].setDirection(0);
                            this.monsters[19].reset();
                            this.monsters[19].setHealth(200);
                            this.monsters[19].setArmor(200);
                            this.monsters[19].setPosition(this.npcSpawns[19][0], this.npcSpawns[19][1]);
                            this.monsters[19].setDirection(0);
                            this.targetRoomX = this.player.getX() / 240;
                            this.targetRoomY = this.roomY;
                            this.targetX = this.player.getX();
                            this.targetY = this.player.getY();
                            this.map.setRoom(this.targetRoomX, this.targetRoomY);
                            startFade(false);
                            setState(9);
                            this.nextState = 2;
                            this.repaintNeeded = true;
                            return;
                        }
                    }
                    return;
                }
                // Cutscene 2: monster 1 heads toward marker 22. When it reaches marker 22, it is
                // moved past marker 23 and step 2 has it collect the keys.
                if (this.cutscene == 2) {
                    if (this.fadeStep >= 100) {
                        this.monsters[1].update(this.roomX, this.roomY, this.player.getX(), false);
                    }
                    if (this.monsters[1].getX() <= this.zoneMarkers[22].getX() + (2 * this.zoneMarkers[22].getWidth())
                            && this.monsters[1].getX() >= this.zoneMarkers[22].getX() + this.zoneMarkers[22].getWidth()) {
                        this.zoneMarkers[22].setOpen(true);
                        this.zoneMarkers[23].setOpen(true);
                    }
                    // At marker 22's right edge the monster moves to marker 23's right edge, and
                    // the camera fades to marker 23, with nextState 10 keeping the cutscene
                    // running.
                    if (this.monsters[1].getX() <= this.zoneMarkers[22].getX() + this.zoneMarkers[22].getWidth()) {
                        this.monsters[1].setX(this.zoneMarkers[23].getX() + this.zoneMarkers[23].getWidth());
                        this.monsters[1].setDirection(0);
                        this.targetRoomX = this.monsters[1].getX() / 240;
                        this.targetRoomY = this.player.getY() / 320;
                        this.targetX = this.zoneMarkers[23].getX() + 10;
                        this.targetY = this.player.getY();
                        this.map.setRoom(this.targetRoomX, this.targetRoomY);
                        startFade(false);
                        setState(9);
                        this.nextState = 10;
                        this.cutsceneStep = 2;
                    }
                    // Monster 1 selects any on-screen key it overlaps horizontally, and selection
                    // makes that key collectable by the player.
                    for (int i = 0; i < this.keyCount; i++) {
                        if (this.keys[i].onScreen && !this.keys[i].selected && !this.keys[i].active
                                && Collision.intersects(this.monsters[1].getX(), this.monsters[1].getY(), this.monsters[1].getWidth(), this.monsters[1].getHeight(), this.keys[i].getX(), this.monsters[1].getY(), 15, this.monsters[1].getHeight())) {
                            this.keys[i].selected = true;
                            sound.play(true, 10, true);
                        }
                    }
                    if (this.cutsceneStep == 2) {
                        // Once three keys are selected, the monster turns to direction 2. Back at
                        // marker 23, it hands over to step 3 at marker 21.
                        int selectedKeys = 0;
                        for (int i = 0; i < this.keyCount; i++) {
                            if (this.keys[i].selected) {
                                selectedKeys++;
                            }
                        }
                        if (selectedKeys == 3 && this.monsters[1].getDirection() == 0) {
                            this.monsters[1].setDirection(2);
                        }
                        if (selectedKeys == 3 && this.monsters[1].getX() <= this.zoneMarkers[23].getX() + this.zoneMarkers[23].getWidth()) {
                            this.cutsceneStep = 3;
                            this.targetX = this.player.getX();
                            this.targetY = this.player.getY();
                            this.zoneMarkers[20].setOpen(true);
                            this.zoneMarkers[21].setOpen(true);
                            this.targetRoomX = this.zoneMarkers[21].getX() / 240;
                            this.targetRoomY = this.roomY;
                            this.monsters[1].setX(this.zoneMarkers[21].getX() + 10);
                            this.monsters[1].setDirection(0);
                            this.map.setRoom(this.targetRoomX, this.targetRoomY);
                            startFade(false);
                            setState(9);
                            this.nextState = 10;
                        }
                    }
                    // Steps 3 and 4 here work the same way as in cutscene 3.
                    if (this.cutsceneStep == 3) {
                        if (this.monsters[1].getX() >= ((this.monsters[1].getX() / 240) + 1) * 240 - 10
                                && this.monsters[1].getX() <= ((this.monsters[1].getX() / 240) + 1) * 240 - 2) {
                            this.monsters[1].setX(((this.monsters[1].getX() / 240) + 1) * 240 + 10);
                            this.roomX++;
                            this.map.setRoom(this.roomX, this.roomY);
                        }
                        if (this.monsters[1].getX() >= this.storyTriggers[11]) {
                            this.monsters[1].state = 0;
                            this.cutsceneTicks = 0;
                            this.cutsceneStep = 4;
                        }
                    }
                    if (this.cutsceneStep == 4) {
                        sound.play(true, 4, false);
                        if (this.cutsceneTicks == 5) {
                            Sprite.effectMode = 1;
                            this.monsters[1].state = 1;
                            this.zoneMarkers[24].setOpen(true);
                            this.zoneMarkers[25].setOpen(true);
                        }
                        if (this.monsters[1].getX() >= this.zoneMarkers[24].getX() + 5) {
                            this.monsters[1].setX(this.npcSpawns[5][0]);
                            this.monsters[1].setHealth(200);
                            this.monsters[1].setArmor(200);
                            this.monsters[1].reset();
                        }
                        if (this.cutsceneTicks == 10) {
                            this.monsters[17].reset();
                            this.monsters[17].setHealth(300);
                            this.monsters[17].setArmor(300);
                            this.monsters[17].setPosition(this.npcSpawns[17][0], this.npcSpawns[17][1]);
                            this.monsters[17].setDirection(2);
                        }
                        if (this.cutsceneTicks > 100) {
                            this.monsters[1].setX(this.npcSpawns[5][0]);
                            this.monsters[1].setHealth(200);
                            this.monsters[1].setArmor(200);
                            this.monsters[1].reset();
                            this.monsters[18].reset();
                            this.monsters[18].setHealth(200);
                            this.monsters[18].setArmor(200);
                            this.monsters[18].setPosition(this.npcSpawns[18][0], this.npcSpawns[18][1]);
                            this.monsters[18].setDirection(0);
                            this.monsters[19].reset();
                            this.monsters[19].setHealth(200);
                            this.monsters[19].setArmor(200);
                            this.monsters[19].setPosition(this.npcSpawns[19][0], this.npcSpawns[19][1]);
                            this.monsters[19].setDirection(0);
                            this.targetRoomX = this.player.getX() / 240;
                            this.targetRoomY = this.roomY;
                            this.targetX = this.player.getX();
                            this.targetY = this.player.getY();
                            this.map.setRoom(this.targetRoomX, this.targetRoomY);
                            startFade(false);
                            setState(9);
                            this.nextState = 2;
                            this.repaintNeeded = true;
                            return;
                        }
                    }
                    return;
                }
                // Cutscene 1: each timed tick from 100 to 200 places one of enemies 11 to 18 at
                // marker 4 or marker 5 in turn, in state 22 with 1000 health. At tick 250 the zone
                // advances.
                if (this.cutscene == 1) {
                    sound.play(true, 4, false);
                    if (this.cutsceneTicks == 100) {
                        this.enemies[11].setPosition(this.zoneMarkers[4].getX() + 10, this.zoneMarkers[4].getY() + 22);
                        this.enemies[11].setDirection(0);
                        this.enemies[11].state = 22;
                        this.enemies[11].health = 1000;
                    }
                    if (this.cutsceneTicks == 110) {
                        this.enemies[12].setPosition(this.zoneMarkers[5].getX() + 10, this.zoneMarkers[5].getY() + 22);
                        this.enemies[12].setDirection(0);
                        this.enemies[12].state = 22;
                        this.enemies[12].setSpeed(1);
                        this.enemies[12].health = 1000;
                    }
                    if (this.cutsceneTicks == 120) {
                        this.enemies[13].setPosition(this.zoneMarkers[4].getX() + 10, this.zoneMarkers[4].getY() + 22);
                        this.enemies[13].setDirection(0);
                        this.enemies[13].state = 22;
                        this.enemies[13].health = 1000;
                    }
                    if (this.cutsceneTicks == 150) {
                        this.enemies[14].setPosition(this.zoneMarkers[5].getX() + 10, this.zoneMarkers[5].getY() + 22);
                        this.enemies[14].setDirection(0);
                        this.enemies[14].state = 22;
                        this.enemies[14].health = 1000;
                    }
                    if (this.cutsceneTicks == 170) {
                        this.enemies[15].setPosition(this.zoneMarkers[4].getX() + 10, this.zoneMarkers[4].getY() + 22);
                        this.enemies[15].setSpeed(1);
                        this.enemies[15].setDirection(0);
                        this.enemies[15].state = 22;
                        this.enemies[15].health = 1000;
                    }
                    if (this.cutsceneTicks == 180) {
                        this.enemies[16].setPosition(this.zoneMarkers[5].getX() + 10, this.zoneMarkers[5].getY() + 22);
                        this.enemies[16].setSpeed(1);
                        this.enemies[16].setDirection(0);
                        this.enemies[16].state = 22;
                        this.enemies[16].health = 1000;
                    }
                    if (this.cutsceneTicks == 190) {
                        this.enemies[17].setPosition(this.zoneMarkers[4].getX() + 10, this.zoneMarkers[4].getY() + 22);
                        this.enemies[17].setSpeed(1);
                        this.enemies[17].setDirection(0);
                        this.enemies[17].state = 22;
                        this.enemies[17].health = 1000;
                    }
                    if (this.cutsceneTicks == 200) {
                        this.enemies[18].setPosition(this.zoneMarkers[5].getX() + 10, this.zoneMarkers[5].getY() + 22);
                        this.enemies[18].setDirection(0);
                        this.enemies[18].state = 22;
                        this.enemies[18].health = 1000;
                    }
                    // Enemies from 11 up are stepped with a hidden, off-map target.
                    for (int i = 11; i < this.enemyCount; i++) {
                        this.enemies[i].update(this.roomX, this.roomY, -1, -1, true, false);
                    }
                    // At 250 ticks the camera returns to the stored target room and the next zone
                    // is set up as a continuation.
                    if (this.cutsceneTicks == 250) {
                        this.player.setPose(3);
                        this.map.setRoom(this.targetRoomX, this.targetRoomY);
                        this.cutsceneTicks = 0;
                        startFade(false);
                        this.repaintNeeded = true;
                        nextZone();
                    }
                }
                return;
            case 11:
                // Cutscene setup, one update long. Cutscene 1 fades to marker 4's room and into
                // state 10; 2 and 3 set monster 1 walking with direction 2 or 0 at step 1; 4 puts
                // the mount in phase 3.
                this.cutsceneTicks = 0;
                if (this.cutscene == 1) {
                    this.player.hasKey = false;
                    this.roomX = this.zoneMarkers[4].getX() / 240;
                    this.roomY = 0;
                    this.targetRoomX = this.roomX;
                    this.targetRoomY = 0;
                    this.targetX = this.player.getX();
                    this.targetY = this.player.getY();
                    this.map.setRoom(this.roomX, this.roomY);
                    startFade(false);
                    this.repaintNeeded = true;
                    setState(9);
                    Sprite.effectMode = 1;
                    this.nextState = 10;
                    return;
                }
                if (this.cutscene == 2) {
                    this.monsters[1].setDirection(2);
                    this.monsters[1].state = 1;
                    this.monsters[1].setHealth(1000);
                    this.player.action = 0;
                    // Passes the no-key code to the player before the cutscene takes over.
                    this.player.handleKey(-16);
                    setState(10);
                    this.repaintNeeded = true;
                    this.cutsceneStep = 1;
                    return;
                }
                if (this.cutscene == 3) {
                    this.monsters[1].setDirection(0);
                    this.monsters[1].state = 1;
                    this.monsters[1].setHealth(1000);
                    this.player.action = 0;
                    this.player.handleKey(-16);
                    setState(10);
                    this.repaintNeeded = true;
                    this.cutsceneStep = 1;
                    return;
                }
                if (this.cutscene == 4) {
                    this.mount.phase = 3;
                    setState(10);
                    this.repaintNeeded = true;
                }
                return;
            case 18:
                // Offer results: 0 redraws, 1 accepts and 2 closes without accepting.
                switch (this.offerGame.handleKey(this.keyCode)) {
                    case 0:
                        this.repaintNeeded = true;
                        setState(19);
                        break;
                    case 1:
                        this.offerOpen = false;
                        // On the first acceptance, energy is raised to at least 50, menu item 3 is
                        // unlocked and the settings are saved.
                        if (!this.offerAccepted) {
                            if (this.player.getEnergy() <= 50) {
                                this.player.setEnergy(50);
                            }
                            this.offerAccepted = true;
                            this.menu.setItemEnabled(3, true);
                            saveSettings();
                        }
                        if (!this.offerFromMenu) {
                            this.repaintNeeded = true;
                            setState(2);
                        } else {
                            this.repaintNeeded = true;
                            setState(5);
                        }
                        break;
                    case 2:
                        this.offerOpen = false;
                        // Closing without accepting during play costs 20 health.
                        if (!this.offerFromMenu) {
                            this.player.damage(20, false);
                            this.repaintNeeded = true;
                            setState(2);
                        } else {
                            this.repaintNeeded = true;
                            setState(5);
                        }
                        break;
                    default:
                        break;
                }
                this.keyCode = -16;
                return;
            default:
                return;
        }
    }

    /**
     * Stops sound and saves settings. Both need the loader thread to have run, since sound and
     * player are created there.
     */
    public final void onExit() {
        sound.stop();
        saveSettings();
    }

    /**
     * Arms a fade. render advances fadeStep by 3 per frame and clears fading once it passes 100,
     * so one sweep takes 34 frames (0, 3, ..., 99).
     */
    private void startFade(boolean fadeIn) {
        this.fadeIn = fadeIn;
        this.fadeStep = 0;
        this.fading = true;
    }

    // Draws black borders closing in (or opening out) by the given percentage.
    private void drawFade(Graphics graphics, int step, boolean fadeIn) {
        // A fade-in runs the sweep backwards, so the borders shrink from full cover.
        if (fadeIn) {
            step = 100 - step;
        }
        // Side bars grow to half the width at step 100. The top and bottom bands scale by the
        // 320/240 aspect ratio, computed as the integer 133. At step 50 the sides are 60 pixels
        // wide and the bands 106 pixels high (80 * 133 / 100).
        int sideWidth = getWidth() * step / 2 / 100;
        int bandHeight = getHeight() * step / 2 / 100 * (getHeight() * 100 / getWidth()) / 100;
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), bandHeight);
        graphics.fillRect(0, getHeight() - bandHeight, getWidth(), bandHeight);
        graphics.fillRect(0, 0, sideWidth, getHeight());
        graphics.fillRect(getWidth() - sideWidth, 0, sideWidth, getHeight());
    }

    /**
     * Draws the current state. Several cases also advance the state after drawing, so repainting
     * is part of the state machine, not only output.
     */
    public final void render(Graphics graphics) {
        switch (this.state) {
            // Splash: white screen with the image centred, so a 100-pixel-wide image lands at x
            // 70. Once the second image has been drawn, it is dropped so it can be collected.
            case -3:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);
                if (this.splashImage != null || this.splashShown) {
                    graphics.drawImage(this.splashImage, 120 - (this.splashImage.getWidth() / 2), 160 - (this.splashImage.getHeight() / 2), 0);
                }
                if (this.splashShown) {
                    this.splashImage = null;
                }
                System.gc();
                setState(-4);
                return;
            case -2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                setState(5);
                return;
            // Loading screen: the bar is loadProgress percent of 240 pixels, so 70 gives 168
            // pixels.
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (this.logo != null) {
                    // Logos taller than 100 pixels are drawn at the origin; smaller ones are
                    // centred.
                    if (this.logo.getHeight() > 100) {
                        graphics.drawImage(this.logo, 0, 0, 0);
                    } else {
                        graphics.drawImage(this.logo, 120 - (this.logo.getWidth() / 2), 160 - (this.logo.getHeight() / 2), 0);
                    }
                }
                graphics.setColor(0x00FF00);
                graphics.fillRect(0, 300, (this.loadProgress * 240) / 100, 20);
                return;
            // Play frame, back to front: map, world sprites, top HUD, actors, player, then barrels
            // and lights over the player, the bottom HUD corners and the fade.
            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                this.map.paint(graphics);
                for (int i = 0; i < this.fireCount; i++) {
                    this.fires[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.zoneMarkerCount; i++) {
                    this.zoneMarkers[i].paint(graphics, this.roomX, this.roomY);
                }
                if (Sprite.effectMode == 1) {
                    for (int i = 0; i < this.spikeCount; i++) {
                        this.spikes[i].paint(graphics, this.roomX, this.roomY);
                    }
                }
                for (int i = 0; i < this.crystalCount; i++) {
                    this.crystals[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.markerCount; i++) {
                    this.markers[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.portalCount; i++) {
                    this.portals[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.doorCount; i++) {
                    this.doors[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.keyCount; i++) {
                    this.keys[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.chestCount; i++) {
                    this.chests[i].paint(graphics, this.roomX, this.roomY);
                }
                // Top HUD panel, 48 pixels high, holding the health and energy bars and the weapon
                // icons.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 17);
                graphics.fillRect(0, 0, 240, 48);
                graphics.setColor(0x828282);
                graphics.fillRect(6, 4, 228, 40);
                graphics.setColor(0);
                graphics.drawRect(7, 5, 225, 37);
                graphics.drawRect(8, 6, 223, 35);
                // Each bar frame is half the max value wide, with a white outline.
                int healthMax = this.player.getMaxHealth() / 2;
                graphics.setColor(0);
                graphics.fillRect(31, 11, healthMax + 2, 9);
                graphics.setColor(0xFFFFFF);
                graphics.drawLine(31, 10, 30 + healthMax + 2, 10);
                graphics.drawLine(31, 20, 30 + healthMax + 2, 20);
                graphics.drawLine(30, 11, 30, 19);
                graphics.drawLine(30 + healthMax + 3, 11, 30 + healthMax + 3, 19);
                graphics.drawLine(31, 11, 31, 11);
                graphics.drawLine(30 + healthMax + 2, 11, 30 + healthMax + 2, 11);
                graphics.drawLine(31, 19, 31, 19);
                graphics.drawLine(30 + healthMax + 2, 19, 30 + healthMax + 2, 19);
                graphics.setColor(0xFF0000);
                // The fill is half the value. Past 50 pixels a second colour overlays it from x 82
                // (32 + 50), so at 160 health the red covers 80 pixels and the overlay the last
                // 30.
                int health = this.player.getHealth() / 2;
                graphics.fillRect(32, 12, health, 7);
                if (health > 50) {
                    graphics.setColor(0xF700F4);
                    graphics.fillRect(82, 12, health - 50, 7);
                }
                int energyMax = this.player.getMaxEnergy() / 2;
                graphics.setColor(0);
                graphics.fillRect(31, 28, energyMax + 2, 9);
                graphics.setColor(0xFFFFFF);
                graphics.drawLine(31, 27, 30 + energyMax + 2, 27);
                graphics.drawLine(31, 37, 30 + energyMax + 2, 37);
                graphics.drawLine(30, 28, 30, 36);
                graphics.drawLine(30 + energyMax + 3, 28, 30 + energyMax + 3, 36);
                graphics.drawLine(31, 28, 31, 28);
                graphics.drawLine(30 + energyMax + 2, 28, 30 + energyMax + 2, 28);
                graphics.drawLine(31, 36, 31, 36);
                graphics.drawLine(30 + energyMax + 2, 36, 30 + energyMax + 2, 36);
                graphics.setColor(0x000096);
                int energy = this.player.getEnergy() / 2;
                graphics.fillRect(32, 29, energy, 7);
                if (energy > 50) {
                    graphics.setColor(0x6DCFF6);
                    graphics.fillRect(82, 29, energy - 50, 7);
                }
                graphics.drawRegion(this.weaponSheet, this.hudSrcX[1], this.hudSrcY[1] + 15, this.hudSizeW[1], this.hudSizeH[1], 0, this.barIconLeft[1], 8, 0);
                graphics.drawRegion(this.weaponSheet, this.hudSrcX[1], this.hudSrcY[1], this.hudSizeW[1], this.hudSizeH[1], 0, this.barIconLeft[1], 25, 0);
                // Owned weapons are laid out right to left from weaponRowRight[1] (230), 16 pixels
                // per slot, so the first sits at 214 and the second at 198. The selected weapon
                // gets a double red frame.
                int shown = 0;
                for (int i = 0; i < 4; i++) {
                    if (this.player.weapons[i]) {
                        if (i != 3) {
                            graphics.drawRegion(this.weaponSheet, this.weaponIconX[1] + (i * this.weaponIconW[1]), this.weaponIconY[1], this.weaponIconW[1], this.weaponIconH[1], 0, this.weaponRowRight[1] - ((shown + 1) * (this.weaponIconW[1] + 1)), 10, 0);
                        } else {
                            graphics.drawRegion(this.weaponSheet, this.weaponIconX[1], this.weaponIconY[1] + this.weaponIconH[1], this.weaponIconW[1], this.weaponIconH[1], 0, this.weaponRowRight[1] - ((shown + 1) * (this.weaponIconW[1] + 1)), 10, 0);
                        }
                        shown++;
                        if (this.player.getWeapon() == i) {
                            graphics.setColor(0xFF0000);
                            graphics.drawRect(this.weaponRowRight[1] - (shown * (this.weaponIconW[1] + 1)), 10, this.weaponIconW[1] - 2, this.weaponIconH[1] - 1);
                            graphics.drawRect(this.weaponRowRight[1] - (shown * (this.weaponIconW[1] + 1)) - 1, 9, this.weaponIconW[1], this.weaponIconH[1] + 1);
                        }
                    }
                }
                // The key icon sits one slot left of the last weapon, 3 pixels further in.
                if (this.player.hasKey) {
                    graphics.drawRegion(this.weaponSheet, this.keyIconX[1], this.keyIconY[1], this.keyIconW[1], this.keyIconH[1], 0, this.weaponRowRight[1] - ((shown + 1) * (this.weaponIconW[0] + 1)) - 3, 10, 0);
                }
                for (int i = 0; i < this.propCount; i++) {
                    this.props[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    this.enemies[i].paint(graphics, this.roomX, this.roomY);
                }
                this.guardian.paint(graphics, this.roomX, this.roomY);
                for (int i = 0; i < this.npcCount; i++) {
                    this.monsters[i].paint(graphics, this.roomX, this.roomY);
                }
                this.cursor.paint(graphics, this.roomX, this.roomY);
                if (zone == 4 || zone == 7) {
                    this.mount.paint(graphics, this.roomX, this.roomY);
                }
                if ((zone == 4 || zone == 5) && this.tower != null) {
                    this.tower.paint(graphics, this.roomX, this.roomY);
                }
                this.player.paint(graphics, this.roomX, this.roomY);
                for (int i = 0; i < this.barrelCount; i++) {
                    this.barrels[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.lightCount; i++) {
                    this.lights[i].paint(graphics, this.roomX, this.roomY);
                }
                // Bottom corners: a 43 by 49 region at the left and a 39 by 49 region at x 201,
                // both at y 271, so they reach the bottom and right edges exactly.
                if (this.hudImage != null) {
                    graphics.drawRegion(this.hudImage, 0, 0, 43, 49, 0, 0, 271, 0);
                    graphics.drawRegion(this.hudImage, 43, 0, 39, 49, 0, 201, 271, 0);
                }
                // The fade started by the last door or startFade finishes here, and play logic
                // resumes once fading clears.
                if (this.fadeStep >= 0 && this.fadeStep <= 100) {
                    drawFade(graphics, this.fadeStep, this.fadeIn);
                    this.fadeStep += 3;
                    if (this.fadeStep > 100) {
                        this.fading = false;
                    }
                }
                return;
            }
            // Zone loading screen: it switches to play as soon as startZone has set levelReady,
            // and otherwise sleeps 40 ms inside the paint call.
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                if (this.levelReady) {
                    TextRenderer.drawString(graphics, "старт", 10, (3 * getHeight()) / 4);
                    TextRenderer.drawString(graphics, "Загрузка: завершено", (getWidth() / 2) - 40, getHeight() / 2);
                    setState(2);
                    return;
                }
                TextRenderer.drawString(graphics, "Загрузка: ...", (getWidth() / 2) - 20, getHeight() / 2);
                try {
                    Thread.sleep(40L);
                } catch (Exception e) {
                }
                return;
            // Menu: state 1 takes over once the menu's transition has ended, and repaints stop
            // until a key asks for one.
            case 5:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (this.logo != null && this.menu.page == 0) {
                    if (this.logo.getHeight() > 100) {
                        graphics.drawImage(this.logo, 0, 0, 0);
                    } else {
                        graphics.drawImage(this.logo, 120 - (this.logo.getWidth() / 2), 160 - (this.logo.getHeight() / 2), 0);
                    }
                }
                if (this.menu.transition == 0) {
                    setState(1);
                    this.repaintNeeded = false;
                }
                this.menu.paint(graphics);
                return;
            // Dialog frame: the play scene without HUD bars, barrels or lights, with the dialog on
            // top. The fade doesn't advance here.
            case 6:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                this.map.paint(graphics);
                for (int i = 0; i < this.fireCount; i++) {
                    this.fires[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.zoneMarkerCount; i++) {
                    this.zoneMarkers[i].paint(graphics, this.roomX, this.roomY);
                }
                if (Sprite.effectMode == 1) {
                    for (int i = 0; i < this.spikeCount; i++) {
                        this.spikes[i].paint(graphics, this.roomX, this.roomY);
                    }
                }
                for (int i = 0; i < this.portalCount; i++) {
                    this.portals[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.doorCount; i++) {
                    this.doors[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.keyCount; i++) {
                    this.keys[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.chestCount; i++) {
                    this.chests[i].paint(graphics, this.roomX, this.roomY);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 17);
                for (int i = 0; i < this.propCount; i++) {
                    this.props[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    this.enemies[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.npcCount; i++) {
                    this.monsters[i].paint(graphics, this.roomX, this.roomY);
                }
                this.guardian.paint(graphics, this.roomX, this.roomY);
                this.cursor.paint(graphics, this.roomX, this.roomY);
                if (zone == 4 || zone == 7) {
                    this.mount.paint(graphics, this.roomX, this.roomY);
                }
                if ((zone == 4 || zone == 5) && this.tower != null) {
                    this.tower.paint(graphics, this.roomX, this.roomY);
                }
                this.player.paint(graphics, this.roomX, this.roomY);
                this.dialog.paint(graphics);
                break;
            // Task page: drawn once over the scene, then state 7 waits for keys; scrolling returns
            // here to redraw.
            case 8:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                this.map.paint(graphics);
                for (int i = 0; i < this.fireCount; i++) {
                    this.fires[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.zoneMarkerCount; i++) {
                    this.zoneMarkers[i].paint(graphics, this.roomX, this.roomY);
                }
                if (Sprite.effectMode == 1) {
                    for (int i = 0; i < this.spikeCount; i++) {
                        this.spikes[i].paint(graphics, this.roomX, this.roomY);
                    }
                }
                for (int i = 0; i < this.portalCount; i++) {
                    this.portals[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.doorCount; i++) {
                    this.doors[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.keyCount; i++) {
                    this.keys[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.chestCount; i++) {
                    this.chests[i].paint(graphics, this.roomX, this.roomY);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 17);
                for (int i = 0; i < this.propCount; i++) {
                    this.props[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    this.enemies[i].paint(graphics, this.roomX, this.roomY);
                }
                this.guardian.paint(graphics, this.roomX, this.roomY);
                for (int i = 0; i < this.npcCount; i++) {
                    this.monsters[i].paint(graphics, this.roomX, this.roomY);
                }
                this.cursor.paint(graphics, this.roomX, this.roomY);
                if (zone == 4 || zone == 7) {
                    this.mount.paint(graphics, this.roomX, this.roomY);
                }
                if ((zone == 4 || zone == 5) && this.tower != null) {
                    this.tower.paint(graphics, this.roomX, this.roomY);
                }
                this.player.paint(graphics, this.roomX, this.roomY);
                if (this.fadeStep >= 0 && this.fadeStep <= 100) {
                    drawFade(graphics, this.fadeStep, this.fadeIn);
                    this.fadeStep += 3;
                    if (this.fadeStep > 100) {
                        this.fading = false;
                    }
                }
                this.taskPager.paint(graphics);
                setState(7);
                break;
            // Transition: draws only the fade, over whatever the last frame showed. When it
            // completes, the player moves to the target, the camera moves to the target room, a
            // fade-in starts and nextState takes over.
            case 9:
                if (this.fadeStep >= 0 && this.fadeStep <= 100) {
                    drawFade(graphics, this.fadeStep, this.fadeIn);
                    this.fadeStep += 3;
                    if (this.fadeStep > 100) {
                        this.player.setX(this.targetX);
                        this.player.setY(this.targetY);
                        this.roomX = this.targetRoomX;
                        this.roomY = this.targetRoomY;
                        this.map.setRoom(this.roomX, this.roomY);
                        startFade(true);
                        setState(this.nextState);
                    }
                }
                return;
            // Cutscene frame. The mount is drawn whenever it exists, whatever the zone.
            case 10:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                this.map.paint(graphics);
                for (int i = 0; i < this.fireCount; i++) {
                    this.fires[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.zoneMarkerCount; i++) {
                    this.zoneMarkers[i].paint(graphics, this.roomX, this.roomY);
                }
                if (Sprite.effectMode == 1) {
                    for (int i = 0; i < this.spikeCount; i++) {
                        this.spikes[i].paint(graphics, this.roomX, this.roomY);
                    }
                }
                for (int i = 0; i < this.portalCount; i++) {
                    this.portals[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.doorCount; i++) {
                    this.doors[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.keyCount; i++) {
                    this.keys[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.chestCount; i++) {
                    this.chests[i].paint(graphics, this.roomX, this.roomY);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 17);
                for (int i = 0; i < this.propCount; i++) {
                    this.props[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    this.enemies[i].paint(graphics, this.roomX, this.roomY);
                }
                this.guardian.paint(graphics, this.roomX, this.roomY);
                if (this.mount != null) {
                    this.mount.paint(graphics, this.roomX, this.roomY);
                }
                this.cursor.paint(graphics, this.roomX, this.roomY);
                for (int i = 0; i < this.npcCount; i++) {
                    this.monsters[i].paint(graphics, this.roomX, this.roomY);
                }
                this.player.paint(graphics, this.roomX, this.roomY);
                for (int i = 0; i < this.barrelCount; i++) {
                    this.barrels[i].paint(graphics, this.roomX, this.roomY);
                }
                for (int i = 0; i < this.lightCount; i++) {
                    this.lights[i].paint(graphics, this.roomX, this.roomY);
                }
                if (this.fadeStep >= 0 && this.fadeStep <= 100) {
                    drawFade(graphics, this.fadeStep, this.fadeIn);
                    this.fadeStep += 3;
                    if (this.fadeStep > 100) {
                        this.fading = false;
                    }
                }
                return;
            case 12:
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                break;
            // Ending: the end image, or a centred text when the image failed to load. After the
            // fade, state 14 waits for a key.
            case 15:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, 0, 0, 0);
                } else {
                    String str = "Игра пройдена";
                    TextRenderer.drawString(graphics, str, (getWidth() / 2) - (TextRenderer.stringWidth(str) / 2), getHeight() / 2);
                }
                if (this.fadeStep >= 0 && this.fadeStep <= 100) {
                    drawFade(graphics, this.fadeStep, this.fadeIn);
                    this.fadeStep += 3;
                    if (this.fadeStep > 100) {
                        this.fading = false;
                    }
                }
                this.keyCode = -16;
                if (this.fadeStep >= 100) {
                    setState(14);
                    this.splashImage = null;
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                }
                return;
            // Message page: drawn once, then state 16 handles its keys.
            case 17:
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                this.shop.paint(graphics);
                this.repaintNeeded = false;
                setState(16);
                return;
            // Offer screen: drawn once with the right HUD corner, then state 18 handles its keys.
            case 19:
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                this.offerGame.paint(graphics);
                if (this.hudImage != null) {
                    graphics.drawRegion(this.hudImage, 43, 0, 39, 49, 0, 201, 271, 0);
                }
                setState(18);
                break;
            default:
                return;
        }
        // Cases that break rather than return clear the repaint request here.
        this.repaintNeeded = false;
    }
}
