/*
 * Runs the game's pooled objects: the player, the companion that trails it, enemies, bosses,
 * pickups, switches, projectiles, bombs and short effects. Each is told apart by kind (byte 0 of
 * its type's script) and by actorType. Static state holds a 40-slot pool whose first poolCount
 * entries are live, plus the roles that loadType registers. The expected order is: setController
 * fills the pool, loadFrameSet and loadLevelFrames load sprites and scripts, init resets a level,
 * and updateAll sorts and prepares the spawned actors. Each tick updateWorld runs the player first
 * and then the rest. rebuildList re-sorts before renderActors and renderOverlays draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor extends Sequencer implements GameData {
    // Movement tables
    public static final int[] dirDx = {0, 0, 1, -1};
    public static final int[] dirDy = {-1, 1, 0, 0};
    /**
     * These are perpendicular-axis masks: dirAltY is 1 for vertical directions and dirAltX is 1
     * for horizontal ones. Reach boxes use them to swap width and height by facing. Facing up,
     * dirAltX*20 + dirAltY*16 gives a half-width of 16 and dirAltY*20 + dirAltX*16 gives a
     * half-height of 20.
     */
    public static final int[] dirAltX = {0, 0, 1, 1};
    public static final int[] dirAltY = {1, 1, 0, 0};
    /**
     * turnRight maps up to right, down to left, right to down and left to up, which is clockwise
     * on screen. turnLeft is the opposite turn for each direction.
     */
    private static final int[] turnRight = {2, 3, 1, 0};
    private static final int[] turnLeft = {3, 2, 0, 1};
    /**
     * reverseDir swaps up with down and right with left. Patrolling enemies use it to turn back
     * when stepAxis reports a blocked move.
     */
    private static final int[] reverseDir = {1, 0, 3, 2};
    /**
     * These are the four diagonal unit offsets used when a dying type 15 splits. Each pair is
     * shifted left by 2 to give a child velocity of 4 units per tick on each axis.
     */
    private static final int[] spawnDx = {-1, 1, 1, -1};
    private static final int[] spawnDy = {-1, 1, -1, 1};
    /**
     * Diagonal headings for type 11. diagonalY gives the vertical half and diagonalX the
     * horizontal half, so 0 is up-left, 1 down-right, 2 up-right and 3 down-left. flipDiagonalY
     * flips the vertical half and flipDiagonalX the horizontal half.
     */
    private static final int[] diagonalX = {3, 2, 2, 3};
    private static final int[] diagonalY = {0, 1, 0, 1};
    private static final int[] flipDiagonalX = {2, 3, 0, 1};
    private static final int[] flipDiagonalY = {3, 2, 1, 0};
    /**
     * Both tables give 16 headings in 8.8 fixed point, where 256 is 1.0. Angle 0 points up, 4
     * right, 8 down and 12 left, turning clockwise. updateVelocityFromAngle scales them by
     * moveSpeed: angle 2 at speed 8 gives dx = 181*8 >> 8 = 5 and dy = -1448 >> 8 = -6, because
     * the arithmetic shift rounds down.
     */
    private static int[] sinTable = {0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};
    private static int[] cosTable = {-256, -237, -181, -98, 0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237};
    /**
     * These are the corner signs in the order top-left, top-right, bottom-right, bottom-left.
     * isClearArea offsets by halfWidth and halfHeight along them to test the four corners of the
     * collision box.
     */
    private static int[] cornerSignX = {-1, 1, 1, -1};
    private static int[] cornerSignY = {-1, -1, 1, 1};
    /**
     * Both are set once from outside and shared by every actor. controller supplies game-wide
     * services such as damage, rewards, room flags and sprites. playfield answers cell, wall and
     * board-edge questions and takes turn and room events.
     */
    private static DungeonGame controller;
    private static LevelBoard playfield;
    /**
     * Slots [0, poolCount) are live and the rest are reusable instances that keep stale fields.
     * allocActor, spawnFromPool and the spawn helpers take slot poolCount and bump it. updateWorld
     * swaps a removed actor to just past the live range.
     */
    private static Actor[] actorPool = new Actor[40];
    private static Actor actorHead;
    private static int poolCount;
    /**
     * spawnCounter counts the kind 3 and 5 actors that prepare has seen, and each death lowers it
     * again. bonusCounter counts type 15 actors. updateAll adds four per type 15 because each one
     * splits into four type-16 children, and those children are never prepared but still decrement
     * on death.
     */
    private static int spawnCounter;
    private static int bonusCounter;
    /**
     * alarmTimer is set from the counted total in updateAll. Type 19 turrets shut down once
     * alarmTimer is positive and alarmFlash has run out.
     */
    private static int alarmTimer;
    /**
     * powerCount counts type 25 actors not yet activated. When it reaches zero, updateWorld runs
     * the 8-tick powerFlash countdown and then calls playfield.finishRound.
     */
    private static int powerCount;
    /**
     * There is one byte array per actor type. The header is: byte 0 kind, 1 width, 2 height, 3
     * depth, 4 overlay icon, 5 speed, 6 health, 7 hit power, 8 knockback speed, 9 knockback ticks,
     * and 10 and 11 the drop odds. Animation states begin at byte 12, so the byte 16 that drawIcon
     * reads is the first step of state 0.
     */
    private static byte[][] scripts;
    /**
     * While delayB is positive, updateWorld spends the whole tick counting it down and updates
     * nothing. init zeroes both counters.
     */
    private static int delayA;
    private static int delayB;
    /**
     * Slot 0 holds the primary held direction, slot 1 a second held direction, and slot 2 is
     * greater than 0 when the action key is pressed. updateWorld resets all three to -1 after each
     * tick, so input must be fed again every tick.
     */
    private static int[] inputDirs = new int[3];
    /**
     * player is the type-0 actor registered by loadType. Many behaviours read its position
     * directly, so a level needs one before updateWorld runs.
     */
    private static Actor player;
    /**
     * targetActor is the kind 1 or 2 actor whose front box the player stands in. It is chosen
     * during updateWorld's loop, drawn with a marker, and consumed by useActionKey on the next
     * tick.
     */
    private static Actor targetActor;
    /**
     * switchActor is the type-34 latch that a thrown weapon can flip.
     */
    private static Actor switchActor;
    /**
     * bomb is the bomb currently placed, which limits the player to one at a time.
     */
    private static Actor bomb;
    /**
     * specialActor is the kind-5 boss. Its setPosition calls feed specialX and specialY.
     */
    private static Actor specialActor;
    /**
     * gateActor is the last kind-2 actor loaded, which the camera prefers in focusViewY.
     */
    private static Actor gateActor;
    /**
     * alarmFlash is a 16-tick countdown that only runs while spawnCounter is zero. When it
     * expires, playfield.startRound is called once.
     */
    private static int alarmFlash;
    /**
     * powerFlash is the matching 8-tick countdown for powerCount, used before
     * playfield.finishRound.
     */
    private static int powerFlash;
    /**
     * roomCleared is read by prepare. When set, counted enemies are dropped on placement and
     * turrets start disabled.
     */
    public static boolean roomCleared;
    /**
     * ambushHeld keeps hidden kind-3 enemies waiting. Their stunTimer does not count down and they
     * stay invisible until it is cleared.
     */
    public static boolean ambushHeld;
    /**
     * This is the player's position at the start of its current tick (setPosition also writes it).
     * The companion subtracts it from the new position to see how the player moved, and
     * checkTripLines gets the old and new points.
     */
    private static int playerX;
    private static int playerY;
    /**
     * lastDir is the move direction chosen on the previous tick. It decides which of two held
     * directions becomes the facing.
     */
    private static int lastDir;
    /**
     * invulnTimer holds the player's ticks of immunity after a hit. canInteract stays false until
     * it reaches zero.
     */
    private static int invulnTimer;
    /**
     * moved is set by the player's walking or exit walk and read by the companion in the same
     * tick. updateWorld clears it at the end.
     */
    private static boolean moved;
    /**
     * started stays false until the player's entry walk ends. Enemies, bosses and blink traps wait
     * for it.
     */
    public static boolean started;
    /**
     * warping is set when the player walks into a board edge. It stops enemy updates and further
     * edge checks, and only init clears it in this class.
     */
    private static boolean warping;
    /**
     * frozen stops player input and enemy updates. startIntro and freeze set it; a finished
     * kind-1/2 push or a finished reward rise clears it.
     */
    private static boolean frozen;
    /**
     * suspended is set when the player interacts with targetActor and is cleared through
     * setSuspended. It blocks player input, pickups and enemy logic.
     */
    private static boolean suspended;
    /**
     * pendingReset is set by requestReset or by a successful health restore. The player's next
     * unfrozen tick plays the state-10 reset animation.
     */
    private static boolean pendingReset;
    /**
     * defeated holds the controller's verdict from the latest hit. A knocked-back player then goes
     * to the defeat modes instead of recovering.
     */
    public static boolean defeated;
    /**
     * canInteract gates contact and attack damage to the player. It is recomputed each player tick
     * as not invulnerable and not defeated.
     */
    private static boolean canInteract;
    /**
     * cooldown blocks kind 1/2 actors from becoming targetActor for 20 ticks after an interaction
     * or push. It counts down only while play is neither frozen nor suspended.
     */
    private static int cooldown;
    /**
     * A kind-1 actor whose type equals lastAction plays state 1 in mode 40 until lastAction
     * changes.
     */
    private static int lastAction;
    /**
     * drawModes has one draw mode per boss frame set for the current level. Mode 2 mirrors frames
     * for up and left facings.
     */
    private static int[] drawModes;
    /**
     * groundOffsetY is the vertical offset of bossGround below the boss's view position.
     */
    private static int groundOffsetY;
    /**
     * specialX and specialY are the boss's last setPosition point. moveBy and advance do not
     * change them, so after a spawn or teleport they stay a fixed home. Type 20 flies back to that
     * point and type 23 keeps to its y.
     */
    private static int specialX;
    private static int specialY;
    /**
     * ammo is static, so every kind-5 actor shares it. Type 20 uses it for hops left and shots
     * left, and type 21 uses it for the length of a jump in ticks.
     */
    private static int ammo;
    /**
     * targetColumn is an index into columnXs, the lane type 23 is moving to.
     */
    private static int targetColumn;
    /**
     * While bossHidden is set, the boss is skipped by findTarget, deals no contact damage and is
     * ignored by bombs.
     */
    private static boolean bossHidden;
    public static boolean levelDone;
    /**
     * levelDone is set by beginExit. bossPresent is set when a kind-5 actor loads and cleared when
     * prepare drops it in a cleared room; while it is set, the player skips the idle countdown.
     */
    public static boolean bossPresent;
    /**
     * frameSets has 61 slots, one per script type, but loadFrameSet fills only types 0 to 19.
     * loadType uses them only for types below 20.
     */
    private static Sprite[][] frameSets = new Sprite[61][];
    /**
     * defaultFrame is 18 by 18 and anchored at its centre. It draws frameless actors and HUD
     * icons.
     */
    private static Sprite defaultFrame;
    /**
     * shadowFrame is 21 by 44 and draws frameless kind-2 actors.
     */
    private static Sprite shadowFrame;
    /**
     * bossFrames holds the per-level boss sprites, replaced by loadLevelFrames. Boss projectiles
     * share them.
     */
    private static Sprite[] bossFrames;
    private static Image bossGround;
    /**
     * icons holds the nine one-shot effect animations that becomeIcon indexes.
     */
    private static Sprite[] icons = new Sprite[9];

    // Identity and spawn data (from script header)
    private int kind;
    /**
     * actorType indexes scripts and selects the per-type behaviour inside a kind. Effects set it
     * to -1, and renderActors then treats them by kind alone.
     */
    private int actorType;
    private byte[] script;
    /**
     * frameIndex selects one Sprite from frameSet, and enterState takes it from each state's
     * header. A null frameSet makes renderActors use defaultFrame or shadowFrame.
     */
    private Sprite[] frameSet;
    private int frameIndex;
    /**
     * These are half of the script's width and height. They define the collision box around posX
     * and posY in world units, for example width 24 gives a half-width of 12.
     */
    private int halfWidth;
    private int halfHeight;
    /**
     * screenX and screenY are posX and posY scaled by 36/48 from world units. Anything that
     * changes position must refresh them, as updateBehavior does at its end.
     */
    public int screenX;
    public int screenY;
    /**
     * depth is the primary key of the draw list. insertSorted keeps it descending, so higher
     * values are drawn first and appear behind.
     */
    private int depth;
    /**
     * iconIndex is the overlay icon drawn by renderOverlays, or -1 for none.
     */
    private int iconIndex;
    /**
     * mode is the behaviour sub-state, separate from the animation state in scriptStep. Many
     * values recur across kinds: 0 idle, 3 walking, 4 airborne or moving, 30 and 31 scripted
     * walks, 50 and 51 falling in, 80 knockback, 81 recovery, 83 exit or defeat.
     */
    private int mode;
    /**
     * health is clamped at 0 by hitBy. The boss tables (ammoByHealth and so on) are indexed by it,
     * so boss health must stay within 0 to 5.
     */
    private int health;
    /**
     * hitPower is the damage this actor deals on contact or by its shots.
     */
    private int hitPower;

    // Movement and state
    private int dir;
    /**
     * moveBudget is the distance left in a scripted walk. moveAlongDir takes from it and clamps it
     * at 0. For type 18 it blocks a new turn until 25 units have passed.
     */
    private int moveBudget;
    /**
     * timer is a general countdown whose meaning depends on the mode: wait ticks, knockback ticks,
     * a fuse, a hop index, or a death delay.
     */
    private int timer;
    /**
     * tileX and tileY are -1 until the actor is spawned at a tile or snapped. After snapToGrid
     * they name the grid corner nearest to the actor.
     */
    private int tileX;
    private int tileY;
    /**
     * angle is the 16-step heading used with sinTable and cosTable.
     */
    private int angle;
    /**
     * wobble counts pending turns for type 13, spin steps for a defeated player, and ticks to the
     * next re-aim for a type-60 shot.
     */
    private int wobble;
    /**
     * posX and posY are the world position, 12 units per tile, with the collision box centred on
     * it.
     */
    private int posX;
    private int posY;
    /**
     * drawOffset is the height above the ground. renderActors draws the actor that much higher,
     * and several behaviours treat it as airborne while it is above 0.
     */
    private int drawOffset;
    private int moveSpeed;
    /**
     * dx and dy are the velocity in world units per tick. advance, moveWithCollision and the
     * knockback code use them.
     */
    private int dx;
    private int dy;
    /**
     * scriptStep is the animation state last entered. It is set even when the state is beyond the
     * script.
     */
    private int scriptStep;
    /**
     * pendingCommand is a room flag or record number; -1 means none. prepare finishes the actor at
     * once if the controller already has that flag.
     */
    private int pendingCommand;
    /**
     * While stunTimer is positive, the actor's animation does not tick, renderActors skips it, and
     * findTarget and bombs ignore it. It is an entry delay for hidden enemies and a hide while the
     * player walks through a passage.
     */
    private int stunTimer;
    /**
     * A bomb sets flashTimer to 4 on types 28 and 29. When it runs out, the cell is unblocked and
     * the actor turns into icon 8.
     */
    private int flashTimer;
    /**
     * waitTimer is the lifetime of a stuck thrown weapon. stepKnockback resets it to 8 when the
     * victim stops sliding.
     */
    private int waitTimer;
    private int hideTimer;
    /**
     * toggle is the blink trap's hot phase, or a switch block's open state.
     */
    private boolean toggle;
    /**
     * done means the actor has acted. It is the once-only guard in activate and the latch's copy
     * of the controller toggle.
     */
    private boolean done;
    /**
     * remove marks the actor for removal. updateWorld moves it past poolCount after its update,
     * and most update paths return early once it is set.
     */
    private boolean remove;

    // Sorted-list links
    private Actor nextActor;
    /**
     * The actor that fired this shot. updateShot uses it to tell the player's shots from enemy
     * shots.
     */
    private Actor parent;
    /**
     * follower is an actor kept in step with this one: the reward effect above a pickup, or a
     * thrown weapon stuck in a victim and dragged by stepKnockback.
     */
    private Actor follower;

    // Behavior constants
    private static final int[] stepProfile = {0, 6, 8, 9, 9, 8, 6, 0};
    /**
     * offsetTable is the extra distance, by direction, when entering in launchFrom or leaving
     * through a board edge in updateWorld. Up gets 24 more.
     */
    private static final int[] offsetTable = {24, 0, 2, 2};
    /**
     * crawlStates maps the type-18 direction to its animation state: up 1, down 2, right 3, left
     * 4.
     */
    private static final int[] crawlStates = {1, 2, 3, 4};
    /**
     * Boss type 20 gets its shot count from this table by health. Mode 10 fires while --ammo stays
     * at or above 0, so 3 gives three shots.
     */
    private static final int[] ammoByHealth = {0, 3, 3, 3, 3, 3};
    /**
     * speedByHealth is type 21's jump divisor. distance / divisor gives the jump length in ticks
     * (at least 10), so lower health means fewer, longer steps. For a distance of 140, health 5
     * gives 14 ticks and health 1 gives 10.
     */
    private static final int[] speedByHealth = {0, 14, 13, 12, 11, 10};
    /**
     * waitByHealth is the idle time of type 22 after it reappears. Lower health gives a shorter
     * wait, from 28 ticks at 5 down to 18 at 1.
     */
    private static final int[] waitByHealth = {0, 18, 20, 22, 24, 28};
    /**
     * columnXs holds the three world x lanes that type 23 moves between.
     */
    private static final int[] columnXs = {80, 168, 256};
    /**
     * How far a stuck thrown weapon sinks in, by facing: sinkIntoWall into walls, sinkIntoActor
     * into actors, sinkIntoBoss into kind-5 actors.
     */
    private static final int[] sinkIntoWall = {8, 16, 16, 16};
    private static final int[] sinkIntoActor = {8, 0, 10, 10};
    private static final int[] sinkIntoBoss = {20, -10, 16, 16};

    /**
     * Pool slots keep their old state. loadType and becomeIcon call this first; allocActor does
     * not, so its result must be typed before use.
     */
    private void resetState() {
        // A null frameSet here means types that loadType gives no frames to are drawn with
        // defaultFrame or shadowFrame.
        frameSet = null;
        mode = 0;
        dir = 1;
        angle = 0;
        moveBudget = 0;
        timer = 0;
        // -1 marks the actor as not yet placed on a tile.
        tileX = -1;
        tileY = -1;
        drawOffset = 0;
        iconIndex = -1;
        dx = 0;
        dy = 0;
        // pendingCommand -1 means prepare finds no room flag to check.
        pendingCommand = -1;
        stunTimer = 0;
        flashTimer = 0;
        waitTimer = 0;
        hideTimer = 0;
        toggle = false;
        done = false;
        remove = false;
        parent = null;
        follower = null;
    }

    private void loadType(int type, Sprite[] prebuilt) {
        // Clearing first matters because pool slots are reused without being cleared.
        resetState();
        // scripts exist only after loadFrameSet stage 7 has run.
        script = scripts[type];
        kind = script[0];
        actorType = type;
        // Shots pass in their shooter's frames. Types below 20 use shared sets and kind-5 bosses
        // use the level's boss frames. Anything else keeps a null frameSet and is drawn with the
        // fallback frames.
        if (prebuilt != null) {
            frameSet = prebuilt;
        } else if (type < 20) {
            frameSet = frameSets[type];
        } else if (kind == 5) {
            frameSet = bossFrames;
        }
        // The script stores full sizes and collision uses halves, so a 24 by 16 script box becomes
        // 12 by 8.
        halfWidth = script[1] >> 1;
        halfHeight = script[2] >> 1;
        depth = script[3];
        iconIndex = script[4];
        moveSpeed = script[5];
        health = script[6];
        hitPower = script[7];
        // These static roles are overwritten by the most recently loaded actor of each role. init
        // clears them per level.
        if (type == 0) {
            player = this;
        } else if (type == 34) {
            switchActor = this;
        } else if (kind == 2) {
            gateActor = this;
        } else if (kind == 5) {
            specialActor = this;
            bossPresent = true;
            // The first delay before a boss acts. Each boss's mode 0 counts it down.
            timer = 12;
        }
        // This needs the script to hold at least the state-0 header, since enterState reads it
        // straight away.
        enterState(0);
    }

    // Turns this actor into a one-shot icon animation
    private void becomeIcon(int spawnIdx) {
        // resetState also clears follower and parent, so an old link cannot survive into the
        // effect.
        resetState();
        // Kind 12 makes updateBehavior remove the actor once its animation reports finished.
        // actorType -1 keeps renderActors on its plain frame path.
        kind = 12;
        actorType = -1;
        depth = 0;
        frameSet = icons;
        frameIndex = spawnIdx;
        int frames = frameSet[frameIndex].getFrameCount();
        // There is no step pattern; the length is the icon's frame count, with period 1 and a
        // repeat limit of 1, so the icon plays through once.
        pattern = null;
        patternLength = frames;
        start(1);
        setRepeatLimit(1);
    }

    // Sets pending command code to dispatch on next tick
    public final void setCommand(int command) {
        pendingCommand = command;
    }

    // Setup run once when the actor is placed, before its first update: flags, cell blocking and
    // counters
    public final void prepare() {
        // Type 25 always uses room flag 25 and counts toward powerCount. If that flag is already
        // set, finishAction below takes the count back off.
        if (actorType == 25) {
            pendingCommand = 25;
            powerCount++;
        }
        // An already-set room flag means this actor has been used before. finishAction removes it,
        // or for types 25, 27 and 30 leaves it in state 1, and marks it done.
        if (pendingCommand >= 0) {
            if (controller.hasRoomFlag(pendingCommand)) {
                finishAction();
            }
        }
        // Kinds 8 and 9 block their own cell, except type 31, which the player must be able to
        // enter to be hurt by it.
        if ((kind == 8 || kind == 9) && actorType != 31) {
            playfield.blockCell(tileX, tileY);
        }
        // Switch blocks and the latch take on the controller's current toggle before their first
        // tick, so their open state and blocked cells match it.
        if (actorType == 32 || actorType == 33) {
            updateSwitch();
        }
        if (actorType == 34) {
            updateLatch();
        }
        if (kind == 4) {
            snapToGrid();
        }
        // Type 18 hugs walls. Mode 7 (initial dir up) turns right when the wall ends and mode 8
        // turns left. The actor sits on a grid corner, so the cells it touches are tileX-1 to
        // tileX, and the neighbours checked are at -2 and +1. Later checks override earlier ones,
        // so a wall on the left decides the final direction.
        if (actorType == 18) {
            mode = dir == 0 ? 7 : 8;
            boolean upBlocked = !playfield.isCellFree(tileX, tileY - 2);
            boolean downBlocked = !playfield.isCellFree(tileX, tileY + 1);
            boolean rightBlocked = !playfield.isCellFree(tileX + 1, tileY);
            boolean leftBlocked = !playfield.isCellFree(tileX - 2, tileY);
            if (upBlocked) {
                dir = mode == 7 ? 3 : 2;
            }
            if (downBlocked) {
                dir = mode == 7 ? 2 : 3;
            }
            if (rightBlocked) {
                dir = mode == 7 ? 0 : 1;
            }
            if (leftBlocked) {
                dir = mode == 7 ? 1 : 0;
            }
        }
        // Types 4 and 11 start at the first hover height. Type 4 then cycles through the table in
        // the kind 1/2 branch.
        if (actorType == 11 || actorType == 4) {
            drawOffset = GameData.HOVER_HEIGHTS[0];
        }
        // After snapping, tileX - 1 and tileY - 1 name the spawn tile. In a cleared room the turret
        // starts in state 9 and is marked done, so it never fires.
        if (actorType == 19) {
            playfield.blockCell(tileX - 1, tileY - 1);
            if (roomCleared) {
                enterState(9);
                done = true;
            }
            timer = 28;
        }
        // Snapping moves the actor to the nearest grid corner, and the blocked cell is the one up
        // and to the left of it, which for spawnAtTile is the spawn tile.
        if (kind == 1 || kind == 2) {
            snapToGrid();
            playfield.blockCell(tileX - 1, tileY - 1);
        }
        // Kinds 3 and 5 count toward the level-clear alarm. In a cleared room they are dropped
        // instead and do not count.
        if (kind == 3 || kind == 5) {
            if (roomCleared) {
                remove = true;
                bossPresent = false;
                return;
            }
            // ambushHeld staggers the entrances: the first counted actor waits 4 ticks, the next 8,
            // then 12 and so on. The kind-3 update does not count stunTimer down while ambushHeld
            // is set.
            if (ambushHeld) {
                // With spawnCounter at 0, 1 and 2 before this line, the delays are 4, 8 and 12
                // ticks.
                stunTimer = 4 + (spawnCounter << 2);
            }
            spawnCounter++;
            if (actorType == 15) {
                bonusCounter++;
            }
        }
    }

    // Inserts this actor into the render list, ordered by depth then posY
    private void insertSorted() {
        // prev trails cur so the new actor can be linked in after it, or become the head when prev
        // stays null.
        Actor prev = null;
        Actor cur = actorHead;
        while (true) {
            int dyCmp = 0;
            int depthCmp = 0;
            if (cur != null) {
                dyCmp = cur.posY - posY;
                depthCmp = cur.depth - depth;
            }
            // The loop stops at the first actor with lower depth, or with equal depth and a posY
            // at or below this one. The list is therefore depth-descending and posY-ascending, and
            // a new actor goes before existing ones with the same posY.
            if (depthCmp < 0 || depthCmp == 0 && dyCmp >= 0) {
                break;
            }
            prev = cur;
            cur = cur.nextActor;
        }
        nextActor = cur;
        if (prev == null) {
            actorHead = this;
            return;
        }
        prev.nextActor = this;
    }

    // Spawns a new actor at this actor's position
    public final Actor spawnActor(int type) {
        Actor spawned;
        (spawned = actorPool[poolCount++]).becomeIcon(0);
        spawned.setPosition(posX, posY);
        return spawned;
    }

    // Spawns an actor at the midpoint between this and another
    private void spawnBetween(Actor other, int type) {
        // + binds tighter than >>, so this is the midpoint: x values 100 and 140 give 120.
        int midX = posX + other.posX >> 1;
        int midY = posY + other.posY >> 1;
        Actor spawned;
        (spawned = actorPool[poolCount++]).becomeIcon(type);
        spawned.setPosition(midX, midY);
        // A height of 5 lifts the hit effect slightly above the ground line.
        spawned.drawOffset = 5;
    }

    // Spawns an actor centered on this actor (optionally at a random spot inside it)
    private Actor spawnAround(int type, boolean randomSpot) {
        // Actors without frames measure against defaultFrame, so the spawn point is always inside
        // some frame rectangle.
        Sprite frame;
        int frameW = (frame = frameSet == null ? defaultFrame : frameSet[frameIndex]).getFrameWidth();
        int frameH = frame.getFrameHeight();
        // Screen offsets are relative to the sprite anchor. Centred mode uses the middle of the
        // frame. Random mode keeps the whole icon inside the frame: for a 24-wide frame anchored
        // at 12 and an 8-wide icon, px = -12 + 4 + random(16).
        int offX = -frame.anchorX;
        int offY = -frame.anchorY;
        int px;
        int py;
        if (randomSpot) {
            Sprite icon = icons[type];
            px = offX + ((icon.getFrameWidth() >> 1) + GameEngine.random(frameW - icon.getFrameWidth()));
            py = offY + ((icon.getFrameHeight() >> 1) + GameEngine.random(frameH - icon.getFrameHeight()));
        } else {
            px = offX + (frameW >> 1);
            py = offY + (frameH >> 1);
        }
        // This converts screen pixels back to world units, the inverse of updateScreenPos, so 9
        // pixels become 12 units.
        int sx = px * 48 / 36;
        int sy = py * 48 / 36;
        Actor spawned;
        (spawned = actorPool[poolCount++]).becomeIcon(type);
        spawned.setPosition(posX + sx, posY + sy);
        return spawned;
    }

    // Spawns the companion behind the actor and pushes it out of walls
    public final void spawnCompanion(int side) {
        // The companion starts two tiles (24 units) behind the facing.
        int x = posX - dirDx[dir] * 24;
        int y = posY - dirDy[dir] * 24;
        // A side of 0 or 1 shifts it 12 units right, and 2 or 3 shifts it 12 units down.
        if (side >= 0) {
            x += dirAltY[side] * 12;
            y += dirAltX[side] * 12;
        }
        Actor companion;
        (companion = spawnFromPool(1)).setPosition(x, y);
        int k = 4;
        // Pushes each edge of the companion out of walls. The top edge is probed 8 units higher.
        while (--k >= 0) {
            // ex and ey are the midpoint of each edge. LevelBoard returns how far that point must
            // move to leave a wall, and moveBy applies it, so each edge is corrected in turn from
            // left to up.
            int ex = companion.posX + dirDx[k] * companion.halfWidth;
            int ey = companion.posY + dirDy[k] * companion.halfHeight;
            if (k == 0) {
                ey -= 8;
            }
            companion.moveBy(LevelBoard.edgeOffsetX(ex), LevelBoard.edgeOffsetY(ey));
        }
        // The companion takes this actor's facing so its first frames match.
        companion.dir = dir;
    }

    // Updates screen coordinates from world position
    private void updateScreenPos() {
        // World units scale to screen pixels by 36/48 with integer truncation: posX 120 gives 90,
        // and 121 gives 90 as well.
        screenX = posX * 36 / 48;
        screenY = posY * 36 / 48;
    }

    // Sets world position and updates player/special actor coordinate caches
    public final void setPosition(int x, int y) {
        // Only setPosition refreshes the player and boss caches. moveBy, advance and the step
        // helpers leave them, which is what keeps specialX and specialY at the boss's home.
        posX = x;
        posY = y;
        if (this == player) {
            playerX = x;
            playerY = y;
        } else if (this == specialActor) {
            specialX = x;
            specialY = y;
        }
        updateScreenPos();
    }

    // Copies position from another actor
    public final void setPositionFrom(Actor other) {
        // The player and boss caches are not updated here, so callers use it only for shots and
        // spawned pieces.
        posX = other.posX;
        posY = other.posY;
        updateScreenPos();
    }

    // Centers the actor on its nearest tile
    private void snapToGrid() {
        // Rounds to the nearest multiple of 12: posX 17 becomes tile 1 and x 12, and posX 18 has
        // remainder 6, so it becomes tile 2 and x 24.
        tileX = posX / 12;
        tileY = posY / 12;
        int rx = posX - tileX * 12;
        int ry = posY - tileY * 12;
        if (rx >= 6) {
            tileX++;
        }
        if (ry >= 6) {
            tileY++;
        }
        posX = tileX * 12;
        posY = tileY * 12;
        updateScreenPos();
    }

    // Moves actor by an offset
    private void moveBy(int ddx, int ddy) {
        // This is for one-off shifts. Repeated per-tick motion goes through advance or
        // moveAlongDir and relies on updateBehavior's final updateScreenPos.
        posX += ddx;
        posY += ddy;
        updateScreenPos();
    }

    // Advances actor by its current velocity (dx, dy)
    private void advance() {
        // Screen coordinates are not refreshed here. updateBehavior does that once at the end of
        // the tick.
        posX += dx;
        posY += dy;
    }

    // Sets the facing direction
    public final void setDir(int d) {
        dir = d;
    }

    // Sets direction and velocity from direction index
    private void setDirAndVelocity(int d) {
        // Velocity is the full moveSpeed along one axis; projectiles are launched with it.
        dir = d;
        dx = dirDx[d] * moveSpeed;
        dy = dirDy[d] * moveSpeed;
    }

    // Sets velocity components from current angle
    private void updateVelocityFromAngle() {
        // The 8.8 table values are scaled by moveSpeed, then shifted back by 8 bits.
        dx = sinTable[angle] * moveSpeed >> 8;
        dy = cosTable[angle] * moveSpeed >> 8;
    }

    // Computes velocity to move toward a target point
    private void steerToward(int targetX, int targetY) {
        // When the target is within one step, velocity becomes the exact remaining offset, so the
        // actor lands on the point. The next call then yields dx = dy = 0, which type 23 uses to
        // detect arrival.
        int ddx = targetX - posX;
        int ddy = targetY - posY;
        int dist;
        if ((dist = approxDistance(ddx, ddy)) <= moveSpeed) {
            dx = ddx;
            dy = ddy;
            return;
        }
        // Otherwise velocity is scaled to about moveSpeed. For an offset of (30, 40) at speed 10,
        // approxDistance gives 49, so dx = 300/49 = 6 and dy = 400/49 = 8.
        dx = ddx * moveSpeed / dist;
        dy = ddy * moveSpeed / dist;
    }

    // Moves forward in current direction by amount, updating screen position
    private void moveForward(int amount) {
        // moveForward refreshes screen coordinates at once, unlike moveAlongDir.
        posX += dirDx[dir] * amount;
        posY += dirDy[dir] * amount;
        updateScreenPos();
    }

    // Moves in given direction by amount, decrementing move budget
    private void moveAlongDir(int d, int amount) {
        // The budget is clamped at 0 so scripted walks that overshoot still end on the next check.
        posX += dirDx[d] * amount;
        posY += dirDy[d] * amount;
        moveBudget -= amount;
        if (moveBudget < 0) {
            moveBudget = 0;
        }
    }

    // Moves along current direction limited by move speed
    private void moveWithBudget() {
        // Each tick moves at most moveSpeed from the budget: a budget of 5 at speed 3 moves 3,
        // then 2.
        int amount;
        if ((amount = moveBudget) > moveSpeed) {
            amount = moveSpeed;
        }
        moveAlongDir(dir, amount);
    }

    // Moves by the current velocity; when checked, a blocked axis flips its velocity and returns false
    private boolean moveWithCollision(boolean checked) {
        // The signs choose one horizontal and one vertical direction, and the magnitudes are the
        // step lengths handed to stepAxis.
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        int hDir = dx < 0 ? 3 : 2;
        int vDir = dy < 0 ? 0 : 1;
        // Unchecked moves still go through stepAxis, which refuses blocked steps; only the result
        // is ignored.
        if (!checked) {
            stepAxis(hDir, ax, false);
            stepAxis(vDir, ay, false);
            return true;
        }
        // The larger axis moves first. The first blocked axis reverses that velocity component and
        // ends the move, so the other axis does not move on that tick.
        if (ax > ay) {
            if (!stepAxis(hDir, ax, false)) {
                dx = -dx;
                return false;
            }
            if (!stepAxis(vDir, ay, false)) {
                dy = -dy;
                return false;
            }
        } else {
            if (!stepAxis(vDir, ay, false)) {
                dy = -dy;
                return false;
            }
            if (!stepAxis(hDir, ax, false)) {
                dx = -dx;
                return false;
            }
        }
        return true;
    }

    // Bounces off walls by flipping velocity and adjusting angle on blocked axes
    // Returns true if a bounce occurred
    private boolean bounceOffWall() {
        // The old velocity shows which component moveWithCollision reversed.
        int oldDx = dx;
        int oldDy = dy;
        boolean bounced;
        if (bounced = !moveWithCollision(true)) {
            // A reversed dx mirrors the heading left to right (16 - angle), and a reversed dy
            // mirrors it top to bottom (8 - angle). Angle 3 (up-right) hitting a side wall becomes
            // 13 (up-left); hitting a ceiling it becomes 5 (down-right).
            if (dx != oldDx) {
                angle = 16 - angle;
            }
            if (dy != oldDy) {
                angle = 8 - angle;
            }
            if (angle < 0) {
                angle += 16;
            }
        }
        return bounced;
    }

    // Steps along an axis with collision detection and optional perpendicular slide
    // Returns false if no movement was possible
    private boolean stepAxis(int axis, int amount, boolean tryAlt) {
        while (true) {
            // checkX and checkY are the midpoint of the leading edge. If the step keeps that point
            // in the same tile, the move is taken whole without any wall query.
            int checkX = posX + dirDx[axis] * halfWidth;
            int checkY = posY + dirDy[axis] * halfHeight;
            int fromTileX = checkX / 12;
            int fromTileY = checkY / 12;
            int targetX = checkX + dirDx[axis] * amount;
            int targetY = checkY + dirDy[axis] * amount;
            int toTileX = targetX / 12;
            int toTileY = targetY / 12;
            // Integer division truncates toward zero, so -1 to -11 would count as tile 0. Forcing
            // -1 makes a step past the board's low edge count as a tile change.
            if (targetX < 0) {
                toTileX = -1;
            }
            if (targetY < 0) {
                toTileY = -1;
            }
            if (fromTileX == toTileX && fromTileY == toTileY) {
                moveAlongDir(axis, amount);
                return true;
            }
            // Both corners of the leading edge are probed. If both have room, the actor moves the
            // smaller distance, stopping flush against the nearer obstacle.
            int leftClear = clearanceAhead(axis, turnLeft[axis], amount);
            int rightClear = clearanceAhead(axis, turnRight[axis], amount);
            int minClear;
            if ((minClear = leftClear < rightClear ? leftClear : rightClear) > 0) {
                moveAlongDir(axis, minClear);
                return true;
            }
            // If one corner is clear and the other is blocked, and tryAlt allows it, the actor
            // slides once toward the clear side at half the amount. A player walking up at speed 4
            // whose right corner catches a wall edge moves 2 units left instead.
            if (leftClear > 0) {
                if (tryAlt) {
                    axis = turnLeft[axis];
                    tryAlt = false;
                    amount >>= 1;
                    continue;
                }
            } else if (rightClear > 0 && tryAlt) {
                axis = turnRight[axis];
                tryAlt = false;
                amount >>= 1;
                continue;
            }
            // false means no movement at all happened on this call.
            return false;
        }
    }

    // Returns the unblocked distance in the given direction, checking one corner
    private int clearanceAhead(int axis, int checkDir, int budget) {
        // The probe point is the leading edge pushed out by the whole budget, then moved to the
        // corner named by checkDir.
        int result = budget;
        int x = posX + dirDx[axis] * (budget + halfWidth);
        int y = posY + dirDy[axis] * (budget + halfHeight);
        int cx = x;
        int cy = y;
        if (checkDir >= 0) {
            cx = x + dirDx[checkDir] * halfWidth;
            cy = y + dirDy[checkDir] * halfHeight;
        }
        // The player outside knockback and kind-10 projectiles pass flags to playfield.canMoveTo,
        // which decides per cell what each may enter.
        boolean playerWalking = actorType == 0 && mode != 80;
        boolean free = playfield.canMoveTo(cx, cy, playerWalking, kind == 10);
        if (!free) {
            // When blocked, clearance is the non-positive distance from the probe point back to
            // the edge of the blocking tile. Moving down with y at 50 inside tile 4 (48 to 59)
            // gives 48 - 51 = -3, so a budget of 4 allows 1 unit and the edge stops at 47.
            int clearance = 0;
            switch (axis) {
                case 0:
                    clearance = y - (y / 12 + 1) * 12;
                    break;
                case 1:
                    clearance = y / 12 * 12 - (y + 1);
                    break;
                case 2:
                    clearance = x / 12 * 12 - (x + 1);
                    break;
                case 3:
                    clearance = x - (x / 12 + 1) * 12;
                    break;
                default:
                    break;
            }
            result = clearance + budget;
        }
        return result;
    }

    // Tests whether all four corners of the actor at the given position are free
    private boolean isClearArea(int x, int y, boolean projectile) {
        // The scan stops at the first blocked corner.
        boolean clear = true;
        int k = 4;
        while (--k >= 0) {
            if (!playfield.canMoveTo(x + cornerSignX[k] * halfWidth, y + cornerSignY[k] * halfHeight, false, projectile)) {
                clear = false;
                break;
            }
        }
        return clear;
    }

    // Returns approximate distance to another actor
    private int distanceTo(Actor other) {
        // The result is approximate, so the range checks against it (96, 120, 24, 40) are slightly
        // generous on diagonals.
        return approxDistance(other.posX - posX, other.posY - posY);
    }

    // Returns dominant axis direction to another actor
    private int directionTo(Actor other) {
        int ddx = other.posX - posX;
        int ddy = other.posY - posY;
        int result;
        // Ties go to the vertical axis, so an actor exactly diagonal gets up or down.
        if ((ddx > 0 ? ddx : -ddx) > (ddy > 0 ? ddy : -ddy)) {
            result = ddx < 0 ? 3 : 2;
        } else {
            result = ddy < 0 ? 0 : 1;
        }
        return result;
    }

    // Returns the 16-step angle index toward another actor
    private int angleTo(Actor other) {
        int ddx = other.posX - posX;
        int ddy = other.posY - posY;
        // ratio is the minor axis over the major axis in 8.8, and the thresholds 51 and 171 split
        // each 45-degree half-quadrant into three of the 16 headings. For ddx 10 and ddy -40 the
        // ratio is 64, giving heading 1. For ddx 30 and ddy 30 the ratio is 256, giving 6
        // (down-right).
        int ax = ddx > 0 ? ddx : -ddx;
        int ay = ddy > 0 ? ddy : -ddy;
        int ratio;
        if (ax < ay) {
            ratio = (ax << 8) / ay;
        } else {
            ratio = (ay << 8) / ax;
        }
        int result;
        if (ddx > 0) {
            if (ddy < 0) {
                if (ax < ay) {
                    result = ratio <= 51 ? 0 : ratio <= 171 ? 1 : 2;
                } else {
                    result = ratio <= 51 ? 4 : ratio <= 171 ? 3 : 2;
                }
            } else if (ax < ay) {
                result = ratio <= 51 ? 8 : ratio <= 171 ? 7 : 6;
            } else {
                result = ratio <= 51 ? 4 : ratio <= 171 ? 5 : 6;
            }
        } else if (ddy > 0) {
            if (ax < ay) {
                result = ratio <= 51 ? 8 : ratio <= 171 ? 9 : 10;
            } else {
                result = ratio <= 51 ? 12 : ratio <= 171 ? 11 : 10;
            }
        } else if (ax < ay) {
            result = ratio <= 51 ? 0 : ratio <= 171 ? 15 : 14;
        } else {
            result = ratio <= 51 ? 12 : ratio <= 171 ? 13 : 14;
        }
        return result;
    }

    // Checks AABB collision with another actor
    private boolean overlaps(Actor other) {
        // The test is strict, so boxes that only touch edges do not overlap.
        int w = halfWidth + other.halfWidth;
        int h = halfHeight + other.halfHeight;
        if (other.posX + w > posX && other.posX < posX + w && other.posY + h > posY && other.posY < posY + h) {
            return true;
        }
        return false;
    }

    // Checks AABB collision with a rectangle
    private boolean overlapsRect(int px, int py, int halfW, int halfH) {
        // px and py are the centre of the rectangle, and halfW and halfH its half-extents.
        int ww = halfWidth + halfW;
        int hh = halfHeight + halfH;
        if (px + ww > posX && px < posX + ww && py + hh > posY && py < posY + hh) {
            return true;
        }
        return false;
    }

    // Checks whether another actor lies in the area swept by this actor's velocity
    private boolean isInLine(Actor other) {
        // Callers move first and test afterwards, so the span tested is the one covered on the
        // last step, from the old position up to the current one. For a moving axis, the target
        // counts when it overlaps that span widened by the summed half-sizes; a still axis counts
        // touching edges.
        int ddx = other.posX - posX;
        int sumW = halfWidth + other.halfWidth;
        if (dx > 0) {
            if (ddx - sumW > 0) {
                return false;
            }
            if (ddx + dx + sumW < 0) {
                return false;
            }
        } else if (dx < 0) {
            if (ddx + sumW < 0) {
                return false;
            }
            if (ddx + dx - sumW > 0) {
                return false;
            }
        } else if (sumW + ddx < 0 || sumW - ddx < 0) {
            return false;
        }
        int ddy = other.posY - posY;
        int sumH = halfHeight + other.halfHeight;
        if (dy > 0) {
            if (ddy - sumH > 0) {
                return false;
            }
            if (ddy + dy + sumH < 0) {
                return false;
            }
        } else if (dy < 0) {
            if (ddy + sumH < 0) {
                return false;
            }
            if (ddy + dy - sumH > 0) {
                return false;
            }
        } else if (sumH + ddy < 0 || sumH - ddy < 0) {
            return false;
        }
        return true;
    }

    // Finds the first active actor in the swept area whose kind matches the bit mask
    private Actor findTarget(int kindMask, int excludeType) {
        Actor result = null;
        int index = poolCount;
        while (--index >= 0) {
            Actor cand;
            // kindMask has one bit per kind: 40 selects kinds 3 and 5, 512 selects kind 9. The
            // health test applies only to mask 40, so dead enemies are not hit again. The special
            // actor is skipped while bossHidden. The scan starts at the top of the pool and returns
            // the first match.
            if (!(cand = actorPool[index]).remove && cand.stunTimer <= 0 && (1 << cand.kind & kindMask) != 0
                    && (cand != specialActor || !bossHidden) && (kindMask != 40 || cand.health > 0)
                    && (excludeType < 0 || cand.actorType != excludeType) && isInLine(cand)) {
                result = cand;
                break;
            }
        }
        return result;
    }

    // Pushes this actor out of another along the shallower overlap axis
    private void separateFrom(Actor other) {
        // dx1 and dy1 point from the other actor to this one. ox and oy are the push that removes
        // the overlap on each axis.
        int dx1 = posX - other.posX;
        int dy1 = posY - other.posY;
        int sumW = halfWidth + other.halfWidth;
        int sumH = halfHeight + other.halfHeight;
        int ox = 0;
        int oy = 0;
        // The push happens only when the boxes overlap on both axes, and only along the shallower
        // one. For dx1 10 with sumW 16 and dy1 -2 with sumH 20, ox is 6 and oy is -18, so x moves
        // 6.
        if (dx1 > 0 && dx1 < sumW) {
            ox = sumW - dx1;
        } else if (dx1 < 0 && -dx1 < sumW) {
            ox = -(sumW + dx1);
        }
        if (dy1 > 0 && dy1 < sumH) {
            oy = sumH - dy1;
        } else if (dy1 < 0 && -dy1 < sumH) {
            oy = -(sumH + dy1);
        }
        if (ox != 0 && oy != 0) {
            if ((ox > 0 ? ox : -ox) < (oy > 0 ? oy : -oy)) {
                posX += ox;
            } else {
                posY += oy;
            }
            updateScreenPos();
        }
    }

    // Applies damage to this actor from an attacker
    private void hitBy(Actor attacker, int damage) {
        // The player's health lives in the controller, which reports defeat. The player gets 24
        // ticks of immunity and plays hit state 3.
        if (this == player) {
            canInteract = false;
            defeated = controller.takeDamage(damage);
            invulnTimer = 24;
            enterState(3);
        } else {
            // Type 23 struck by shot type 56 takes no damage. It becomes stunned in mode 84 for 90
            // ticks, the only window in which bombs can hurt it.
            if (actorType == 23 && attacker.actorType == 56) {
                if (mode != 84) {
                    enterState(4);
                    timer = 90;
                    mode = 84;
                }
                return;
            }
            // A zero-health actor is already dying, so further hits are ignored rather than
            // restarting its death.
            if (health <= 0) {
                return;
            }
            health -= damage;
            if (health < 0) {
                health = 0;
            }
            drawOffset = 0;
            enterState(1);
        }
        // Knockback speed comes from script byte 8, and byte 9 holds how many ticks it lasts. A
        // null attacker pushes opposite to the victim's own facing, and a projectile pushes along
        // its flight. Otherwise the push is away from the attacker: offset (30, 40) with knockback
        // 6 gives dx = 180/49 = 3 and dy = 240/49 = 4.
        byte knockback;
        if ((knockback = script[8]) > 0) {
            if (attacker == null) {
                dx = -(dirDx[dir] * knockback);
                dy = -(dirDy[dir] * knockback);
            } else if (attacker.kind == 10) {
                int dlen = approxDistance(attacker.dx, attacker.dy);
                dx = attacker.dx * knockback / dlen;
                dy = attacker.dy * knockback / dlen;
            } else {
                int ddx = posX - attacker.posX;
                int ddy = posY - attacker.posY;
                int dlen = approxDistance(ddx, ddy);
                dx = ddx * knockback / dlen;
                dy = ddy * knockback / dlen;
            }
            timer = script[9];
        }
        // A boss without knockback that just died waits 20 ticks; mode 80 then ends at once and
        // leads into the mode-81 exit check.
        if (kind == 5 && health == 0 && knockback == 0) {
            timer = 20;
        }
        // Mode 80 is knockback for every kind. Its timer also becomes the death delay of kind-3
        // enemies once stepKnockback hands over.
        mode = 80;
    }

    // Activates the actor if not already done, returns true if it was activated
    private boolean activate() {
        // done makes activation one-time. A second call returns false, which useActionKey and
        // updateShot use to ignore spent actors.
        boolean active;
        if (active = !done) {
            switch (actorType) {
                case 27:
                    playfield.activateRecord(this, pendingCommand);
                    break;
                case 30:
                    playfield.triggerRecord(pendingCommand);
                    break;
                default:
                    break;
            }
            finishAction();
        }
        return active;
    }

    // Handles post-action state based on actor type
    private void finishAction() {
        // Types 25, 27 and 30 stay on screen in state 1 after use. Everything else disappears.
        switch (actorType) {
            case 25:
                enterState(1);
                powerCount--;
                break;
            case 27:
            case 30:
                enterState(1);
                break;
            default:
                remove = true;
                break;
        }
        done = true;
    }

    // Enters animation state by index, parsing pattern data from script
    private void enterState(int stage) {
        // Each state starts with a length byte that includes its 4-byte header (length,
        // frameIndex, repeat, period), followed by the step bytes. Skipping a state adds its
        // length: a state 0 of length 6 fills bytes 12 to 17, so state 1 starts at 18.
        frameIndex = 0;
        byte[] steps = null;
        byte repeat = 0;
        byte period = 1;
        if (stage >= 0) {
            int pos = 12;
            int k = stage;
            while (--k >= 0) {
                pos += script[pos];
            }
            // A state past the end of the script changes only scriptStep and the already reset
            // frameIndex; the running pattern stays. A negative stage clears the pattern.
            if (pos >= script.length) {
                scriptStep = stage;
                return;
            }
            int len = script[pos++] - 4;
            frameIndex = script[pos++];
            repeat = script[pos++];
            period = script[pos++];
            steps = new byte[len];
            for (int i = 0; i < len; i++) {
                steps[i] = script[pos++];
            }
        }
        pattern = steps;
        patternLength = steps == null ? 0 : steps.length;
        start(period);
        setRepeatLimit(repeat);
        scriptStep = stage;
    }

    // Turns the actor into an expiring effect
    private void becomeEffect() {
        // Shots and crushed blocks play their state 1 as a hit effect. Kind 12 then removes them
        // when it finishes.
        enterState(1);
        kind = 12;
        actorType = -1;
    }

    // Main per-tick behavior dispatch by actor kind and state
    private void updateBehavior() {
        // A removed actor may still be in the live range until updateWorld swaps it out. Stopping
        // here keeps it inert.
        if (remove) {
            return;
        }
        // Stunned or hidden actors keep their animation frozen. Kind 3 still runs below to count
        // its entry delay.
        if (stunTimer <= 0) {
            tick();
        }
        behavior: switch (kind) {
            case 0: {
                if (actorType == 0) {
                    if (!frozen && !suspended) {
                        if (pendingReset) {
                            enterState(10);
                            timer = 0;
                            mode = 85;
                            pendingReset = false;
                            break;
                        }
                        int primary = inputDirs[0];
                        int secondary = inputDirs[1];
                        // With two directions held, the one already in use keeps the facing. If
                        // lastDir is 2 and primary is 0 with secondary 2, primary differs from
                        // lastDir, so moveDir is the secondary 2. lastDir is then set to that
                        // value.
                        int moveDir = secondary >= 0 && (primary != lastDir || primary < 0) ? secondary : primary;
                        boolean diagonal = primary >= 0 && secondary >= 0;
                        boolean attack = inputDirs[2] > 0;
                        // During a scripted walk the budget owns the facing and attacks are
                        // ignored.
                        if (moveBudget > 0) {
                            moveDir = dir;
                            attack = false;
                        }
                        if (invulnTimer > 0) {
                            invulnTimer--;
                        }
                        // This runs once per player tick, so invulnerability expires exactly when
                        // invulnTimer reaches zero.
                        canInteract = invulnTimer <= 0 && !defeated;
                        // Records the position before this tick's movement. checkTripLines and the
                        // companion compare it with the new position.
                        playerX = posX;
                        // Modes 0 and 1 fall out of this switch to the attack and move checks
                        // below. Mode 3 breaks to the walking code. Every other mode runs its own
                        // step and leaves through playerState.
                        playerY = posY;
                        playerState: {
                            walking: {
                                switch (mode) {
                                    case 0:
                                        break;
                                    case 1:
                                        // The idle countdown set on stopping (40 ticks) plays
                                        // state 5 and then state 6. With bossPresent it is never
                                        // started.
                                        if (timer > 0 && --timer <= 0) {
                                            // State 5 is the idle animation. Once it finishes,
                                            // state 6 plays and the player returns to mode 0, so
                                            // the countdown is not restarted until the next stop.
                                            enterState(5);
                                            break;
                                        }
                                        if (scriptStep == 5 && finished) {
                                            enterState(6);
                                            mode = 0;
                                        }
                                        break;
                                    case 3:
                                        break walking;
                                    case 11:
                                        // The strike lands on the tick when lastChange reads 2.
                                        // The box is centred 20 units ahead, 20 along the facing
                                        // and 16 across. Weapon 48 hits for 2 with icon 4; other
                                        // weapons hit for 1 with icon 5.
                                        if (lastChange == 2) {
                                            int sx = posX + dirDx[dir] * 20;
                                            int sy = posY + dirDy[dir] * 20;
                                            int sw = dirAltX[dir] * 20 + (dirAltY[dir] << 4);
                                            int sh = dirAltY[dir] * 20 + (dirAltX[dir] << 4);
                                            int weapon;
                                            int strikeCount = (weapon = controller.currentWeapon()) == 48 ? 2 : 1;
                                            int index = poolCount;
                                            while (--index >= 0) {
                                                Actor cand;
                                                if (!(cand = actorPool[index]).remove && cand.stunTimer <= 0
                                                        && (cand.kind == 3 || cand.actorType == 34)
                                                        && cand.overlapsRect(sx, sy, sw, sh)) {
                                                    if (weapon == 48) {
                                                        spawnBetween(cand, 4);
                                                    } else {
                                                        spawnBetween(cand, 5);
                                                    }
                                                    // The latch is not damaged. Each strike flips the
                                                    // shared toggle that switch blocks and the latch
                                                    // follow.
                                                    if (cand.actorType == 34) {
                                                        controller.flipToggle();
                                                        continue;
                                                    }
                                                    cand.hitBy(this, strikeCount);
                                                }
                                            }
                                        }
                                        if (finished) {
                                            enterState(0);
                                            mode = 0;
                                        }
                                        break playerState;
                                    case 12:
                                        if (lastChange == 2) {
                                            // Boss type 20 can be struck only in mode 2 (resting)
                                            // or mode 10 (firing).
                                            boolean bossOpen = specialActor != null && specialActor.actorType == 20
                                                    && (specialActor.mode == 2 || specialActor.mode == 10);
                                            if (bossOpen) {
                                                specialActor.hitBy(this, 1);
                                                break playerState;
                                            }
                                            // reach is the half-size along the facing plus 12.
                                            // along is the target's distance ahead and side its
                                            // offset across, so a type-29 block up to 10 units
                                            // beyond reach and 12 to either side is freed and
                                            // destroyed.
                                            int reachX = halfWidth + 12;
                                            int reachY = halfHeight + 12;
                                            int reach = reachX * dirAltX[dir] + reachY * dirAltY[dir];
                                            int index = poolCount;
                                            while (--index >= 0) {
                                                Actor cand;
                                                if ((cand = actorPool[index]).actorType == 29) {
                                                    int ox = cand.posX - posX;
                                                    int oy = cand.posY - posY;
                                                    int along;
                                                    if ((along = dirDx[dir] * ox + dirDy[dir] * oy) >= 0) {
                                                        int ahead = along - reach;
                                                        int side = dirDy[dir] * ox + dirDx[dir] * oy;
                                                        if (ahead <= 10 && -side <= 12 && side <= 12) {
                                                            playfield.unblockCell(cand.tileX, cand.tileY);
                                                            cand.becomeEffect();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (finished) {
                                            enterState(0);
                                            mode = 0;
                                        }
                                        break playerState;
                                    case 13:
                                        if (timer > 0 && --timer <= 0) {
                                            // Type 55 is the thrown weapon run by updateThrown. It
                                            // reuses the player's frames.
                                            Actor shot;
                                            (shot = allocActor()).loadType(55, frameSet);
                                            // The projectile is typed before use, because
                                            // allocActor leaves the slot's old state.
                                            shot.setPositionFrom(this);
                                            shot.setDirAndVelocity(dir);
                                            shot.parent = this;
                                            // A horizontal throw swaps the shot's half-sizes so
                                            // the long side follows the flight, and drops it 4
                                            // units toward hand height.
                                            if (dir == 2 || dir == 3) {
                                                int w = shot.halfWidth;
                                                shot.halfWidth = shot.halfHeight;
                                                shot.halfHeight = w;
                                                shot.moveBy(0, 4);
                                            }
                                            // Any throw except downward is drawn 6 units up. It
                                            // starts 8 units ahead so it does not hit the
                                            // thrower's box.
                                            if (dir != 1) {
                                                shot.drawOffset = 6;
                                            }
                                            shot.moveForward(8);
                                        }
                                        if (finished) {
                                            enterState(0);
                                            mode = 0;
                                        }
                                        break playerState;
                                    case 14:
                                        // The type 56 shot leaves 2 ticks into state 9 and starts
                                        // 12 units ahead.
                                        if (timer > 0 && --timer <= 0) {
                                            Actor shot;
                                            (shot = allocActor()).loadType(56, frameSet);
                                            shot.setPositionFrom(this);
                                            shot.setDirAndVelocity(dir);
                                            shot.parent = this;
                                            // After 8 ticks updateShot switches the shot to state
                                            // 2, and it is removed when that state finishes.
                                            shot.timer = 8;
                                            if (dir == 2 || dir == 3) {
                                                shot.moveBy(0, 3);
                                            }
                                            if (dir != 1) {
                                                shot.drawOffset = 6;
                                            }
                                            shot.moveForward(12);
                                        }
                                        if (finished) {
                                            enterState(0);
                                            mode = 0;
                                        }
                                        break playerState;
                                    case 30:
                                        // Clears the hide added by walkThrough, so the player is
                                        // drawn during the walk.
                                        stunTimer = 0;
                                        // The entry walk consumes moveBudget at moveSpeed per
                                        // tick.
                                        moveWithBudget();
                                        if (moveBudget <= 0) {
                                            enterState(0);
                                            // When the walk ends the room begins: started lets
                                            // enemies move and playfield.endTurn is told. The idle
                                            // countdown is skipped in boss rooms.
                                            if (bossPresent) {
                                                mode = 0;
                                            } else {
                                                timer = 40;
                                                mode = 1;
                                            }
                                            started = true;
                                            playfield.endTurn();
                                        }
                                        break playerState;
                                    case 31:
                                        // The exit walk sets moved so the companion follows.
                                        // playfield.sendMove is called on every tick once the
                                        // budget is spent.
                                        moveWithBudget();
                                        moved = true;
                                        if (moveBudget <= 0) {
                                            playfield.sendMove(dir, posX, posY);
                                        }
                                        break playerState;
                                    case 80: {
                                        // The slide ends early if a wall stops it, so a hit near a
                                        // wall does not leave the player pinned for the full
                                        // knockback.
                                        boolean free = moveWithCollision(true);
                                        if (free && --timer > 0) {
                                            break playerState;
                                        }
                                        // A defeated player goes to mode 82 and then spins in
                                        // mode 83 instead of recovering.
                                        if (defeated) {
                                            timer = 8;
                                            mode = 82;
                                            break playerState;
                                        }
                                        // A surviving player pauses 3 ticks in mode 81 before
                                        // control returns.
                                        timer = 3;
                                        mode = 81;
                                        break playerState;
                                    }
                                    case 81:
                                        if (--timer <= 0) {
                                            enterState(0);
                                            mode = 0;
                                        }
                                        break playerState;
                                    case 82:
                                        if (--timer <= 0) {
                                            // The defeat spin is four right turns; the game-over
                                            // call follows 24 ticks later.
                                            wobble = 4;
                                            timer = 24;
                                            mode = 83;
                                            controller.playDefeatCue();
                                        }
                                        break playerState;
                                    case 83:
                                        // While state 3 plays, the facing turns right each tick.
                                        // Once the wobble count is used up and the player faces
                                        // down, the fallen state 4 plays and the overlay icon is
                                        // hidden.
                                        if (scriptStep == 3) {
                                            dir = turnRight[dir];
                                            if (--wobble <= 0 && dir == 1) {
                                                iconIndex = -1;
                                                enterState(4);
                                            }
                                        }
                                        if (--timer <= 0) {
                                            controller.showGameOver();
                                        }
                                        break playerState;
                                    case 85:
                                        // The lift heights come from stepProfile (0, 6, 8, 9, 9,
                                        // 8, 6, 0), indexed by timer from 0. State 10 has to
                                        // finish within those eight ticks.
                                        drawOffset = stepProfile[timer++];
                                        if (finished) {
                                            enterState(0);
                                            dir = 1;
                                            mode = 0;
                                            // When the reset finishes, the player faces down and
                                            // the controller saves the game.
                                            controller.saveState();
                                        }
                                        break playerState;
                                    default:
                                        break playerState;
                                }
                                // Only modes 0 and 1 reach this point. An attack from rest takes
                                // priority over moving.
                                if (attack) {
                                    useActionKey();
                                    break playerState;
                                }
                                if (moveDir == -1) {
                                    break playerState;
                                }
                                // Starting to move forces mode 3 and falls into the walking block
                                // below.
                                mode = 3;
                            }
                            // Even while walking, the action key interrupts movement for that
                            // tick.
                            if (attack) {
                                useActionKey();
                            } else if (moveDir == -1) {
                                // Releasing all directions goes to idle; outside boss rooms it
                                // starts the 40-tick countdown to the idle animation.
                                enterState(0);
                                if (bossPresent) {
                                    mode = 0;
                                } else {
                                    timer = 40;
                                    mode = 1;
                                }
                            } else {
                                if (moveDir != dir) {
                                    dir = moveDir;
                                    mode = 3;
                                }
                                // Diagonal movement is 2 slower on each axis, so speed 6 becomes 4
                                // + 4. Only a straight move may slide around corners.
                                int speed = moveSpeed;
                                if (diagonal) {
                                    speed -= 2;
                                }
                                moved = stepAxis(dir, speed, !diagonal);
                                if (diagonal) {
                                    // The second step uses whichever held direction is not the
                                    // facing. moved is true if either axis advanced.
                                    moved = stepAxis(moveDir == primary ? secondary : primary, speed, false) || moved;
                                }
                                if (moved) {
                                    if (scriptStep != 1) {
                                        enterState(1);
                                    }
                                } else {
                                    enterState(0);
                                    mode = 0;
                                    // A blocked player probes the cell one unit past its leading
                                    // edge, letting the board react to pushing against a tile.
                                    int fx = posX + dirDx[dir] * (halfWidth + 1);
                                    int fy = posY + dirDy[dir] * (halfHeight + 1);
                                    playfield.activateTile(fx, fy);
                                }
                            }
                        }
                        lastDir = moveDir;
                        // Trip lines compare the pre-move point cached at the start of the tick
                        // with the new one.
                        playfield.checkTripLines(playerX, playerY, posX, posY);
                    }
                    break;
                }
                // Companion: trails behind the player while the player moves
                switch (mode) {
                    // Only kind-0 actors that are not the player get here, which means the
                    // companion.
                    case 0:
                        if (moved) {
                            enterState(1);
                            mode = 3;
                            break;
                        }
                        break behavior;
                    case 3:
                        break;
                    default:
                        break behavior;
                }
                // The companion moves only on ticks when the player moved and stops as soon as the
                // player does.
                if (!moved) {
                    enterState(0);
                    mode = 0;
                    break;
                }
                // The target is two tiles behind the player's facing. The extra -1 keeps its posY
                // just below the player's when they line up, so it sorts earlier and is drawn
                // behind.
                int targetX = player.posX - dirDx[player.dir] * 24;
                int targetY = player.posY - (dirDy[player.dir] * 24 + 1);
                // pdx and pdy are the player's movement on this tick. playerX and playerY still
                // hold its position from before its update.
                int pdx = player.posX - playerX;
                int pdy = player.posY - playerY;
                int stepX = targetX - posX;
                int stepY = targetY - posY;
                int absX = stepX < 0 ? -stepX : stepX;
                int absY = stepY < 0 ? -stepY : stepY;
                // Each axis is clamped separately to moveSpeed, so a far target is approached
                // diagonally at up to moveSpeed per axis.
                if (absX > moveSpeed) {
                    stepX = stepX < 0 ? -moveSpeed : moveSpeed;
                }
                if (absY > moveSpeed) {
                    stepY = stepY < 0 ? -moveSpeed : moveSpeed;
                }
                // While the player also moves sideways, a companion step against the player's
                // horizontal or vertical facing is dropped, so it does not cut back across the
                // player's path.
                if (player.dir != 0 && player.dir != 1) {
                    if (stepY != 0 && pdx != 0 && stepX * dirDx[player.dir] < 0) {
                        stepX = 0;
                    }
                } else if (stepX != 0 && pdy != 0 && stepY * dirDy[player.dir] < 0) {
                    stepY = 0;
                }
                // The step is abandoned and the companion idles if any edge would leave the board.
                int edge = probeDir(posX + stepX, posY + stepY, false);
                if (edge >= 0) {
                    enterState(0);
                    mode = 0;
                    break;
                }
                moveBy(stepX, stepY);
                int movedX = stepX < 0 ? -stepX : stepX;
                int movedY = stepY < 0 ? -stepY : stepY;
                // If the player advanced along its facing, the companion faces the way it mostly
                // stepped. With equal steps it keeps its facing unless a step followed the
                // player's motion. In every other case it copies the player's facing.
                if (dirDx[player.dir] * pdx + dirDy[player.dir] * pdy != 0) {
                    if (movedX > movedY) {
                        dir = stepX > 0 ? 2 : 3;
                        break;
                    }
                    if (movedY > movedX) {
                        dir = stepY > 0 ? 1 : 0;
                        break;
                    }
                    if (stepX * pdx <= 0 && stepY * pdy <= 0) {
                        break;
                    }
                }
                dir = player.dir;
                break;
            }
            case 1:
            case 2: {
                // Kinds 1 and 2 are things the player can face and use, including the pushable
                // kind 2.
                switch (mode) {
                    case 0:
                        // A kind-1 actor matching the last action code plays state 1 and holds in
                        // mode 40 until lastAction changes.
                        if (lastAction == actorType && kind == 1) {
                            enterState(1);
                            mode = 40;
                            break;
                        }
                        if (actorType == 4) {
                            // Type 4 cycles its height through HOVER_HEIGHTS, one entry per tick.
                            if (++timer >= GameData.HOVER_HEIGHTS.length) {
                                timer = 0;
                            }
                            // The hover height advances one entry per tick and wraps to 0 at the
                            // end of the table.
                            drawOffset = GameData.HOVER_HEIGHTS[timer];
                        }
                        break;
                    case 30:
                        // The scripted push forces the player to face up and shoves it out of this
                        // actor's box each tick.
                        moveWithBudget();
                        player.dir = 0;
                        player.separateFrom(this);
                        if (moveBudget <= 0) {
                            frozen = false;
                            enterState(0);
                            mode = 0;
                            // When the push ends, the actor snaps to the grid and blocks its new
                            // cell. Queued board work is flushed, and cooldown 20 keeps it from
                            // being targeted at once.
                            snapToGrid();
                            playfield.blockCell(tileX - 1, tileY - 1);
                            playfield.flushQueued();
                            cooldown = 20;
                        }
                        break behavior;
                    case 40:
                        if (lastAction != actorType) {
                            enterState(0);
                            mode = 0;
                        }
                        break;
                    default:
                        break;
                }
                // The selection box is centred 24 units ahead of this actor's facing with 12 units
                // each way. A player inside makes this the targetActor for the next tick's action
                // key.
                if (cooldown <= 0) {
                    int fx = posX + dirDx[dir] * 24;
                    int fy = posY + dirDy[dir] * 24;
                    if (player.overlapsRect(fx, fy, 12, 12)) {
                        targetActor = this;
                    }
                }
                break;
            }
            case 3: {
                // Enemies stand still during the intro, interactions, freezes and exit walks.
                if (!frozen && !suspended && !warping && started) {
                    if (stunTimer > 0) {
                        // Hidden enemies count down only while ambushHeld is off, then fall in.
                        if (!ambushHeld && --stunTimer <= 0) {
                            // startFall drops the enemy in from height 96 at 12 per tick in mode
                            // 50, 8 ticks, followed by an 8-tick wait.
                            startFall();
                        }
                        break;
                    }
                    // Falling and waiting to enter are checked before contact, so a falling enemy
                    // cannot hurt the player.
                    if (mode == 50) {
                        drawOffset -= 12;
                        if (drawOffset <= 0) {
                            timer = 8;
                            mode = 0;
                        }
                        break;
                    }
                    // Contact damage is checked before knockback and death, so an enemy sliding
                    // back can still hit.
                    if (canInteract && overlaps(player)) {
                        player.hitBy(this, hitPower);
                    }
                    // Knockback hands over to the death delay: stepKnockback ends with timer 8 in
                    // mode 0, and a dead enemy then counts that down below.
                    if (mode == 80) {
                        stepKnockback();
                        break;
                    }
                    if (mode == 70) {
                        boolean free = moveWithCollision(true);
                        if (free && --timer > 0) {
                            break;
                        }
                        mode = 0;
                        break;
                    }
                    // A dead enemy leaves after its delay and lowers the level count. It shows a
                    // death effect (icon 2 for type 16, else 1) and may then turn into a pickup in
                    // place.
                    if (health <= 0) {
                        if (--timer <= 0) {
                            spawnCounter--;
                            if (actorType == 16) {
                                spawnAround(2, false);
                            } else {
                                spawnAround(1, false);
                            }
                            // Type 15 bursts into four type 16 children. They spread diagonally at
                            // 4 units per tick for 3 ticks in mode 70 before their own behaviour
                            // starts.
                            if (actorType == 15) {
                                int k = 4;
                                while (--k >= 0) {
                                    Actor child;
                                    (child = spawnFromPool(16)).setPositionFrom(this);
                                    child.dx = spawnDx[k] << 2;
                                    child.dy = spawnDy[k] << 2;
                                    child.timer = 3;
                                    child.mode = 70;
                                }
                            }
                            // Drop odds are 1 in script byte 10 for item 40, then 1 in byte 11 for
                            // item 39. A zero byte means no drop, and becomeDrop reuses this same
                            // slot.
                            if (chance(script[10])) {
                                becomeDrop(40);
                                break;
                            }
                            if (chance(script[11])) {
                                becomeDrop(39);
                                break;
                            }
                            remove = true;
                        }
                        break;
                    }
                    switch (actorType) {
                        case 9: {
                            // Type 9 wanders. Each pause ends with a random turn of 0 to 2 index
                            // steps; within 96 units it turns toward the player half the time. It
                            // then walks for 10 to 19 ticks.
                            switch (mode) {
                                case 0:
                                    if (--timer <= 0) {
                                        // wrap keeps the sum in 0 to 3: dir 3 plus 2 becomes 1.
                                        dir = wrap(dir + randomInt(3), 4);
                                        if (player.distanceTo(this) < 96 && chance(2)) {
                                            dir = directionTo(player);
                                        }
                                        timer = 10 + randomInt(10);
                                        mode = 3;
                                        enterState(2);
                                    }
                                    break;
                                case 3: {
                                    // A blocked wanderer reverses and walks 10 more ticks instead
                                    // of standing against the wall.
                                    boolean free = stepAxis(dir, moveSpeed, false);
                                    if (--timer <= 0) {
                                        timer = 15 + randomInt(10);
                                        mode = 0;
                                        enterState(0);
                                        break;
                                    }
                                    if (!free) {
                                        dir = reverseDir[dir];
                                        timer = 10;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 10: {
                            // Type 10 hops. A hop needs a clear landing spot: first aimed at the
                            // player within 96 units, then in a random direction. If neither fits,
                            // it tries again next tick.
                            switch (mode) {
                                case 0:
                                    if (--timer <= 0
                                            && (startHop(true, 96, GameData.ARC_HEIGHTS, true)
                                                    || startHop(false, 96, GameData.ARC_HEIGHTS, true))) {
                                        enterState(2);
                                    }
                                    break;
                                case 4:
                                    // The hop moves at full velocity every tick and reads
                                    // ARC_HEIGHTS from the end down to entry 0, where it lands and
                                    // waits 10 to 19 ticks.
                                    advance();
                                    drawOffset = GameData.ARC_HEIGHTS[--timer];
                                    if (timer <= 0) {
                                        timer = 10 + randomInt(10);
                                        mode = 0;
                                        enterState(0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 11: {
                            // Type 11 moves diagonally. The vertical half steps first; if it is
                            // blocked, the vertical half flips and the horizontal step waits until
                            // the next tick.
                            switch (mode) {
                                case 0:
                                    if (--timer <= 0) {
                                        mode = 4;
                                        enterState(2);
                                    }
                                    break;
                                case 4: {
                                    int sideDir = diagonalX[dir];
                                    if (!stepAxis(diagonalY[dir], moveSpeed, false)) {
                                        dir = flipDiagonalY[dir];
                                        break;
                                    }
                                    if (!stepAxis(sideDir, moveSpeed, false)) {
                                        dir = flipDiagonalX[dir];
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 12: {
                            // along is the player's distance ahead of the facing and side its
                            // offset across, both from the dir tables.
                            int ox = player.posX - posX;
                            int oy = player.posY - posY;
                            int along = dirDx[dir] * ox + dirDy[dir] * oy;
                            int side = dirDy[dir] * ox + dirDx[dir] * oy;
                            int sideDist = side < 0 ? -side : side;
                            // The bite box is centred 14 ahead, 10 deep along the facing and 5
                            // across. overlapsAhead already returns false while the player cannot
                            // be hit.
                            boolean inReach = overlapsAhead(14, 10, 5);
                            switch (mode) {
                                case 0:
                                    if (inReach) {
                                        timer = 5;
                                        enterState(0);
                                        mode = 10;
                                    }
                                    // Within 120 units the roam turn is replaced by heading
                                    // straight at the player.
                                    if (--timer <= 0) {
                                        dir = wrap(dir + randomInt(3), 4);
                                        if (player.distanceTo(this) < 120) {
                                            dir = directionTo(player);
                                        }
                                        timer = 16 + randomInt(8);
                                        mode = 3;
                                        enterState(2);
                                    }
                                    break;
                                case 3: {
                                    if (inReach) {
                                        timer = 5;
                                        enterState(0);
                                        mode = 10;
                                    }
                                    // A player up to 120 units straight ahead and within 32 across
                                    // makes it charge: 2 faster, with an extra animation tick.
                                    int speed = moveSpeed;
                                    // charges faster when the player is straight ahead
                                    if (along > 0 && along < 120 && sideDist < 32) {
                                        // The extra tick() doubles the animation rate while
                                        // charging.
                                        speed += 2;
                                        tick();
                                    }
                                    boolean free = stepAxis(dir, speed, false);
                                    if (--timer <= 0) {
                                        timer = 15 + randomInt(10);
                                        mode = 0;
                                        enterState(0);
                                        break;
                                    }
                                    if (!free) {
                                        dir = reverseDir[dir];
                                        timer = 16;
                                    }
                                    break;
                                }
                                case 10:
                                    // The bite lands 5 ticks after the wind-up only if the player
                                    // is still in reach. State 3 plays either way, followed by a
                                    // 12-tick rest.
                                    if (timer > 0 && --timer <= 0) {
                                        if (inReach) {
                                            player.hitBy(this, hitPower);
                                        }
                                        enterState(3);
                                    }
                                    if (timer <= 0 && finished) {
                                        timer = 12;
                                        enterState(0);
                                        mode = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 13: {
                            // Type 13 drifts. It picks a random heading with zero velocity, and
                            // its first mode-4 tick computes the velocity because the timer has
                            // already run out.
                            switch (mode) {
                                case 0:
                                    if (--timer <= 0) {
                                        dx = 0;
                                        dy = 0;
                                        angle = randomInt(16);
                                        mode = 4;
                                        enterState(0);
                                    }
                                    break;
                                case 4:
                                    // A wall bounce reverses the pending turn direction and delays
                                    // the next turn for 16 ticks.
                                    if (dx != 0 || dy != 0) {
                                        if (bounceOffWall()) {
                                            wobble = -wobble;
                                            timer = 16;
                                            break;
                                        }
                                    }
                                    // Every 4 ticks the heading turns one step toward wobble's
                                    // sign, using up wobble. After the velocity is refreshed, a
                                    // spent wobble is refilled with 4 to 11 steps in a random
                                    // direction, so the path curves one way and then the other.
                                    if (--timer <= 0) {
                                        if (wobble > 0) {
                                            angle++;
                                            wobble--;
                                        } else if (wobble < 0) {
                                            angle--;
                                            wobble++;
                                        }
                                        if (angle < 0) {
                                            angle += 16;
                                        } else if (angle >= 16) {
                                            angle -= 16;
                                        }
                                        updateVelocityFromAngle();
                                        if (wobble == 0) {
                                            wobble = 4 + randomInt(8);
                                            if (GameEngine.randomBool()) {
                                                wobble = -wobble;
                                            }
                                        }
                                        timer = 4;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 14: {
                            // Type 14 snaps at a box 18 ahead, 12 deep and 6 across.
                            boolean inReach = overlapsAhead(18, 12, 6);
                            switch (mode) {
                                case 0:
                                    if (inReach) {
                                        enterState(3);
                                        mode = 10;
                                    }
                                    if (--timer <= 0) {
                                        dir = wrap(dir + randomInt(3), 4);
                                        timer = 6 + randomInt(4);
                                        mode = 3;
                                        enterState(2);
                                    }
                                    break;
                                case 3: {
                                    boolean free = stepAxis(dir, moveSpeed, false);
                                    if (--timer <= 0) {
                                        timer = 16;
                                        mode = 0;
                                        enterState(0);
                                        break;
                                    }
                                    if (!free) {
                                        dir = reverseDir[dir];
                                        timer = 6;
                                    }
                                    break;
                                }
                                case 10:
                                    // The snap damages only on the tick when lastChange reads 1,
                                    // so one attack animation hits at most once.
                                    if (inReach && lastChange == 1) {
                                        player.hitBy(this, hitPower);
                                    }
                                    if (finished) {
                                        timer = 12;
                                        enterState(0);
                                        mode = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 15:
                        case 16: {
                            // Types 15 and 16 dart along one of the 16 headings: a random one, or
                            // aimed at the player within 120 units with a one-step random error.
                            // Each dash lasts 8 to 23 ticks.
                            switch (mode) {
                                case 0:
                                    if (--timer <= 0) {
                                        angle = randomInt(16);
                                        if (player.distanceTo(this) < 120) {
                                            angle = angleTo(player);
                                            angle = wrap(angle + randomInt(3) - 1, 16);
                                        }
                                        updateVelocityFromAngle();
                                        timer = 8 + randomInt(16);
                                        mode = 4;
                                        enterState(2);
                                    }
                                    break;
                                case 4: {
                                    // A bounce mirrors the heading and resets the dash to 16
                                    // ticks.
                                    boolean bounced = bounceOffWall();
                                    if (--timer <= 0) {
                                        mode = 0;
                                        enterState(0);
                                        break;
                                    }
                                    if (bounced) {
                                        timer = 16;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 4: {
                // Kind 4 hazards hurt on contact with no attacker, so knockback pushes opposite to
                // the player's own facing.
                if (!frozen && !suspended && !warping && started) {
                    if (canInteract && overlaps(player)) {
                        player.hitBy(null, hitPower);
                    }
                    switch (actorType) {
                        case 17: {
                            // After a reversal, a type-17 patrol pauses 8 ticks.
                            if (timer > 0) {
                                timer--;
                                break;
                            }
                            boolean free = stepAxis(dir, moveSpeed, false);
                            if (!free) {
                                dir = reverseDir[dir];
                                timer = 8;
                            }
                            break;
                        }
                        case 18: {
                            if (timer > 0) {
                                timer--;
                                break;
                            }
                            // The crawler always moves. Its position stays on grid corners because
                            // it snaps after every turn.
                            moveAlongDir(dir, moveSpeed);
                            int gx = posX / 12;
                            int gy = posY / 12;
                            int aheadX = dirDx[dir];
                            int aheadY = dirDy[dir];
                            // The side to hug is right in mode 7 and left in mode 8. A negative
                            // side offset becomes -2, because from a grid corner the cells on the
                            // low side start two back.
                            int turnDir = mode == 7 ? turnRight[dir] : turnLeft[dir];
                            int sideX = dirDx[turnDir];
                            int sideY = dirDy[turnDir];
                            if (sideX < 0) {
                                sideX--;
                            }
                            if (sideY < 0) {
                                sideY--;
                            }
                            // If the cell beside it, one step behind, is open and no turn is still
                            // being paid off, the wall has ended. It turns toward that cell and
                            // must travel 25 units before it can turn that way again.
                            if (playfield.isCellFree(gx + sideX - aheadX, gy + sideY - aheadY) && moveBudget <= 0) {
                                dir = turnDir;
                                moveBudget = 25;
                                snapToGrid();
                                break;
                            }
                            // A wall ahead makes it turn away from the hugged side.
                            if (!playfield.isCellFree(gx + aheadX, gy + aheadY)) {
                                dir = mode == 7 ? turnLeft[dir] : turnRight[dir];
                                snapToGrid();
                                break;
                            }
                            int aim = crawlStates[dir];
                            if (scriptStep != aim) {
                                enterState(aim);
                            }
                            break;
                        }
                        case 19: {
                            if (!done) {
                                // The turret goes dormant in state 8 once the level count has been
                                // armed and the post-clear countdown has run out.
                                if (alarmTimer > 0 && alarmFlash == 0) {
                                    enterState(8);
                                    done = true;
                                    break;
                                }
                                // Animation states 0 to 7 aim the turret by the direction to the
                                // player, using the ratio |oy|/|ox| in 8.8. State 0 is straight
                                // below, 7 is above, 1 and 2 are level right and left, 3 and 5
                                // slant, and 4 and 6 are steep. For ox 40 and oy 40 the ratio is
                                // 256, giving 4; for ox -40 and oy 10 it is 64, giving 5.
                                int ox = player.posX - posX;
                                int oy = player.posY - posY;
                                int detectDir = 0;
                                if (ox == 0) {
                                    detectDir = oy > 0 ? 0 : 7;
                                } else {
                                    int ax = ox > 0 ? ox : -ox;
                                    int ratio = ((oy > 0 ? oy : -oy) << 8) / ax;
                                    if (oy < 0) {
                                        detectDir = ratio > 60 ? 7 : ox > 0 ? 1 : 2;
                                    } else if (ratio < 950) {
                                        if (ox < 0) {
                                            detectDir = ratio < 60 ? 2 : ratio < 256 ? 5 : 6;
                                        } else {
                                            detectDir = ratio < 60 ? 1 : ratio < 256 ? 3 : 4;
                                        }
                                    }
                                }
                                // The aim state is re-entered every tick, which restarts its
                                // animation each time.
                                enterState(detectDir);
                                if (timer > 0) {
                                    timer--;
                                    break;
                                }
                                // The type 57 shot uses the turret's frames. It starts two steps
                                // along its course, is drawn 12 up, and is fired again every 40
                                // ticks.
                                Actor shot;
                                (shot = allocActor()).loadType(57, frameSet);
                                shot.setPositionFrom(this);
                                shot.steerToward(player.posX, player.posY);
                                shot.moveBy(shot.dx << 1, shot.dy << 1);
                                shot.drawOffset = 12;
                                shot.parent = this;
                                timer = 40;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 5: {
                if (!frozen && !suspended && started) {
                    // The exit runs for the 50 ticks set by beginExit, scattering effect 7 at
                    // random spots inside the boss frame. The boss is then removed, its count
                    // dropped and specialActor cleared.
                    if (mode == 83) {
                        if (--timer <= 0) {
                            remove = true;
                            spawnCounter--;
                            specialActor = null;
                            break;
                        }
                        spawnAround(7, true);
                        break;
                    }
                    // Knockback is followed by a 12-tick pause in mode 81. The boss type then ends
                    // the level if health is 0, or resumes.
                    if (mode == 80) {
                        if (!stepKnockback()) {
                            timer = 12;
                            mode = 81;
                        }
                        break;
                    }
                    // No contact damage while bossHidden or stunned in mode 84.
                    if (canInteract && !bossHidden && mode != 84 && overlaps(player)) {
                        // Bosses hurt with their own hitPower, so knockback pushes the player away
                        // from the boss.
                        player.hitBy(this, hitPower);
                    }
                    switch (actorType) {
                        case 20: {
                            // Type 20 cycle: wait, 8 hops at the player, fly home, fire, rest in
                            // mode 2, where the player's sword can hit it, then back to waiting.
                            switch (mode) {
                                case 0:
                                    if (--timer <= 0) {
                                        ammo = 8;
                                        mode = 4;
                                    }
                                    break behavior;
                                case 2:
                                    // When the rest ends, state 5 plays with timer 8, and the
                                    // break below returns the boss to mode 0.
                                    if (--timer <= 0) {
                                        enterState(5);
                                        timer = 8;
                                        break;
                                    }
                                    break behavior;
                                case 4:
                                    if (timer > 0) {
                                        // A hop reads ARC_DEPTHS downward and moves only while
                                        // above the ground. Walls still stop the steps, but a
                                        // block is not checked.
                                        drawOffset = GameData.ARC_DEPTHS[--timer];
                                        if (drawOffset > 0) {
                                            moveWithCollision(false);
                                        }
                                        break behavior;
                                    }
                                    if (ammo > 0) {
                                        moveSpeed = 5;
                                        // maxDist 0 makes startHop always aim at the player with a
                                        // one-step error. Speed is set to 5 for hops.
                                        startHop(true, 0, GameData.ARC_DEPTHS, false);
                                        enterState(3);
                                        ammo--;
                                        break behavior;
                                    }
                                    mode = 5;
                                    break behavior;
                                case 5: {
                                    // Home is where setPosition last put the boss. steerToward
                                    // ends on the exact point, so the equality test eventually
                                    // holds.
                                    boolean home = posX == specialX && posY == specialY;
                                    if (timer > 0) {
                                        drawOffset = GameData.ARC_DEPTHS[--timer];
                                        if (drawOffset > 0) {
                                            steerToward(specialX, specialY);
                                            advance();
                                        }
                                        break behavior;
                                    }
                                    // At home the shot count comes from health, firing starts 8
                                    // ticks later, and the boss faces forward in state 4.
                                    if (home) {
                                        enterState(4);
                                        ammo = ammoByHealth[health];
                                        timer = 8;
                                        mode = 10;
                                        break behavior;
                                    }
                                    // Each flight home is an arc at speed 8, restarted until the
                                    // boss lands exactly home.
                                    moveSpeed = 8;
                                    timer = GameData.ARC_DEPTHS.length;
                                    drawOffset = GameData.ARC_DEPTHS[--timer];
                                    enterState(3);
                                    break behavior;
                                }
                                case 10:
                                    if (--timer <= 0) {
                                        // One shot every 8 ticks, aimed once at the player,
                                        // starting 20 below the boss. When the shots run out, it
                                        // rests for 28 ticks in mode 2.
                                        if (--ammo >= 0) {
                                            Actor shot;
                                            (shot = allocActor()).loadType(58, bossFrames);
                                            shot.setPosition(posX, posY + 20);
                                            shot.steerToward(player.posX, player.posY);
                                            shot.drawOffset = 6;
                                            shot.parent = this;
                                            timer = 8;
                                        } else {
                                            timer = 28;
                                            mode = 2;
                                        }
                                    }
                                    break behavior;
                                case 81:
                                    // When the pause ends with health left, the break reaches the
                                    // mode = 0 below; at zero the level exit starts.
                                    if (--timer <= 0) {
                                        if (health > 0) {
                                            break;
                                        }
                                        beginExit();
                                    }
                                    break behavior;
                                default:
                                    break behavior;
                            }
                            // Modes 2 and 81 arrive here after their waits and go back to the
                            // mode-0 cycle.
                            mode = 0;
                            break;
                        }
                        case 21: {
                            switch (mode) {
                                case 0:
                                    if (--timer <= 0) {
                                        // Type 21 jumps at the player. The jump lasts distance /
                                        // speedByHealth ticks (at least 10), then 4 more. At 200
                                        // units and health 5 that is 20 ticks with dx = ox/20,
                                        // then 24 in total.
                                        int ox = player.posX - posX;
                                        int oy = player.posY - posY;
                                        if ((ammo = approxDistance(ox, oy) / speedByHealth[health]) < 10) {
                                            ammo = 10;
                                        }
                                        dx = ox / ammo;
                                        dy = oy / ammo;
                                        ammo += 4;
                                        timer = 0;
                                        enterState(3);
                                        mode = 4;
                                    }
                                    break behavior;
                                // After landing, type 21 waits 20 ticks. A player in a 16-unit box
                                // 40 units to either side gets a swipe toward that side.
                                case 2:
                                    if (--timer > 0) {
                                        if (player.overlapsRect(posX - 40, posY + 10, 16, 16)) {
                                            dir = 3;
                                            enterState(5);
                                            mode = 10;
                                            break behavior;
                                        }
                                        if (player.overlapsRect(posX + 40, posY + 10, 16, 16)) {
                                            dir = 2;
                                            enterState(5);
                                            mode = 10;
                                        }
                                        break behavior;
                                    }
                                    // A rest that ends without a swipe goes to mode 0 with timer
                                    // 0, so the next jump starts on the following tick.
                                    break;
                                case 4: {
                                    // timer counts up through the jump. remaining is the ticks
                                    // left, and the jump lands once it goes negative.
                                    timer++;
                                    int remaining;
                                    if ((remaining = ammo - timer) < 0) {
                                        enterState(0);
                                        mode = 2;
                                        timer = 20;
                                        break behavior;
                                    }
                                    // The height rises through SLOPE_STEPS at the start and falls
                                    // through it in reverse at the end, holding its last value in
                                    // between. Landing switches state 3 to state 4.
                                    if (timer < GameData.SLOPE_STEPS.length) {
                                        drawOffset = GameData.SLOPE_STEPS[timer];
                                    } else if (remaining < GameData.SLOPE_STEPS.length) {
                                        drawOffset = GameData.SLOPE_STEPS[remaining];
                                        if (scriptStep == 3) {
                                            enterState(4);
                                        }
                                    }
                                    // Like the type 20 hop, horizontal motion happens only while
                                    // airborne.
                                    if (drawOffset > 0) {
                                        moveWithCollision(false);
                                    }
                                    break behavior;
                                }
                                case 10:
                                    // The swipe hits on the tick when lastChange reads 1, in a
                                    // 16-unit box 40 units to the facing side.
                                    if (lastChange == 1) {
                                        int reach = 40 * dirDx[dir];
                                        boolean inReach = player.overlapsRect(posX + reach, posY + 10, 16, 16);
                                        if (inReach && canInteract) {
                                            player.hitBy(this, hitPower);
                                        }
                                    }
                                    if (finished) {
                                        enterState(0);
                                        dir = 1;
                                        mode = 0;
                                        timer = 8;
                                    }
                                    break behavior;
                                case 81:
                                    if (--timer <= 0) {
                                        if (health > 0) {
                                            break;
                                        }
                                        beginExit();
                                    }
                                    break behavior;
                                default:
                                    break behavior;
                            }
                            mode = 0;
                            break;
                        }
                        case 22: {
                            // Type 22 cycle: wait, shoot, vanish, pick a new spot, appear, then
                            // wait longer as health rises.
                            switch (mode) {
                                case 0:
                                    if (--timer <= 0) {
                                        enterState(5);
                                        mode = 10;
                                        timer = 4;
                                    }
                                    break behavior;
                                case 4:
                                    if (--timer <= 0) {
                                        // A random world point in 72 to 263 on each axis is taken
                                        // only if it is at least 100 units from the player.
                                        // Otherwise it is retried next tick.
                                        int px = 72 + randomInt(192);
                                        int py = 72 + randomInt(192);
                                        if (approxDistance(player.posX - px, player.posY - py) >= 100) {
                                            setPosition(px, py);
                                            enterState(4);
                                            mode = 5;
                                        }
                                    }
                                    break behavior;
                                case 5:
                                    if (finished) {
                                        bossHidden = false;
                                        enterState(0);
                                        mode = 0;
                                        timer = waitByHealth[health];
                                    }
                                    break behavior;
                                case 6:
                                    if (finished) {
                                        mode = 4;
                                        timer = 8;
                                    }
                                    break behavior;
                                case 10:
                                    // The shot spawns 4 ticks into state 5, 16 below the boss, in
                                    // its own launch state 2, and re-aims later in
                                    // updateAimedShot.
                                    if (timer > 0 && --timer <= 0) {
                                        Actor shot;
                                        (shot = allocActor()).loadType(59, bossFrames);
                                        shot.setPosition(posX, posY + 16);
                                        shot.enterState(2);
                                        shot.drawOffset = 5;
                                        shot.parent = this;
                                    }
                                    // When the attack finishes, the break drops into the vanish
                                    // code below, as does a surviving boss leaving mode 81.
                                    if (finished) {
                                        break;
                                    }
                                    break behavior;
                                case 81:
                                    if (--timer <= 0) {
                                        if (health > 0) {
                                            break;
                                        }
                                        beginExit();
                                    }
                                    break behavior;
                                default:
                                    break behavior;
                            }
                            // Vanishes: bossHidden stops targeting and contact damage until it
                            // reappears in mode 5.
                            bossHidden = true;
                            enterState(3);
                            mode = 6;
                            break;
                        }
                        case 23: {
                            // Type 23 moves between three lanes. It fires homing shots, hurts in a
                            // large contact box, and can only be wounded after a type-56 shot
                            // stuns it.
                            boolean retarget = false;
                            switch (mode) {
                                case 0:
                                    // The idle wait also waits for the animation value to read 0
                                    // before the attack starts.
                                    if (--timer <= 0 && value == 0) {
                                        enterState(3);
                                        mode = 10;
                                        timer = 4;
                                    }
                                    break;
                                case 4:
                                    // The target is the lane's x at the boss's home y. Zero
                                    // velocity means steerToward has arrived.
                                    steerToward(columnXs[targetColumn], specialY);
                                    if (dx == 0 && dy == 0) {
                                        timer = 24;
                                        mode = 0;
                                        break;
                                    }
                                    moveWithCollision(false);
                                    break;
                                case 10:
                                    // The homing shot leaves 4 ticks into the attack at twice the
                                    // steering speed. It re-aims on its wobble countdown and lasts
                                    // 40 ticks.
                                    if (timer > 0 && --timer <= 0) {
                                        Actor shot;
                                        (shot = allocActor()).loadType(60, bossFrames);
                                        shot.setPosition(posX, posY + 20);
                                        shot.steerToward(player.posX, player.posY);
                                        shot.dx <<= 1;
                                        shot.dy <<= 1;
                                        shot.parent = this;
                                        // wobble is the countdown to the first re-aim (8 ticks),
                                        // then every 4 in updateShot. timer 40 ends the flight.
                                        shot.wobble = 8;
                                        shot.timer = 40;
                                    }
                                    // During the attack, a 30-unit half-size box around the boss
                                    // also hurts the player.
                                    if (canInteract && player.overlapsRect(posX, posY, 30, 30)) {
                                        player.hitBy(this, hitPower);
                                    }
                                    if (finished) {
                                        retarget = true;
                                    }
                                    break;
                                // A surviving type 23 attacks again right after knockback instead
                                // of returning to idle.
                                case 81:
                                    if (--timer <= 0) {
                                        if (health <= 0) {
                                            beginExit();
                                            break;
                                        }
                                        enterState(3);
                                        timer = 4;
                                        mode = 10;
                                    }
                                    break;
                                // While stunned, the boss shoves the player out of its box. When
                                // the 90 ticks end it moves to a new lane.
                                case 84:
                                    player.separateFrom(this);
                                    if (--timer <= 0) {
                                        retarget = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The lane is found by checking each column within 44 units of posX.
                            if (retarget) {
                                int column = -1;
                                int k = columnXs.length;
                                while (--k >= 0) {
                                    int off;
                                    if ((off = posX - columnXs[k]) <= 44 && -off <= 44) {
                                        column = k;
                                    }
                                }
                                // From an outer lane it goes to the middle, and from the middle or
                                // no lane it goes to a random outer lane. At posX 170 it is in
                                // lane 1, so it moves to 0 or 2.
                                targetColumn = column != 0 && column != 2 ? chance(2) ? 0 : 2 : 1;
                                enterState(0);
                                mode = 4;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            // Kind 6 pickups fall, bounce and wait to be collected.
            case 6:
                updatePickup();
                break;
            // Kind 7 triggers activate once, when the player steps on them.
            case 7:
                if (!done && overlaps(player)) {
                    activate();
                }
                break;
            // Kind 8 are blocks, switches, blink traps and the latch.
            case 8:
                if (hideTimer > 0) {
                    hideTimer--;
                    break;
                }
                // A block hit by a bomb frees its cell and becomes a break effect once its 4-tick
                // flash ends.
                if (flashTimer > 0 && --flashTimer <= 0) {
                    playfield.unblockCell(tileX, tileY);
                    becomeIcon(8);
                    break;
                }
                if (actorType == 31) {
                    updateBlink();
                    break;
                }
                if (actorType != 32 && actorType != 33) {
                    if (actorType == 34) {
                        updateLatch();
                    }
                    break;
                }
                updateSwitch();
                break;
            // Kind 10 projectiles split three ways: type 55 is the thrown weapon, type 59 the
            // re-aiming boss shot, and everything else moves straight.
            case 10:
                if (actorType == 55) {
                    updateThrown();
                    break;
                }
                if (actorType == 59) {
                    updateAimedShot();
                    break;
                }
                updateShot();
                break;
            case 11:
                updateBomb();
                break;
            // Effects remove themselves once their animation reports finished.
            case 12:
                if (finished) {
                    remove = true;
                }
                break;
            default:
                break;
        }
        // Positions changed through advance or moveAlongDir during the tick are converted to
        // screen coordinates here.
        updateScreenPos();
    }

    // Handles the player's action key: interact, hit objects in front, or use the current weapon
    private void useActionKey() {
        // Interacting with the selected kind 1/2 actor comes first. Play is suspended, the player
        // faces up, and cooldown keeps the target from being picked again for 20 ticks.
        if (targetActor != null) {
            playfield.setDirection(targetActor.kind, targetActor.actorType);
            dir = 0;
            cooldown = 20;
            suspended = true;
            return;
        }
        boolean hit = false;
        // When type 20 is open, the action key becomes a sword strike on it if it lies in the
        // swing box, checked before anything else.
        boolean bossOpen = specialActor != null && specialActor.actorType == 20
                && (specialActor.mode == 2 || specialActor.mode == 10);
        boolean handled;
        if (bossOpen) {
            int sx = posX + dirDx[dir] * 20;
            int sy = posY + dirDy[dir] * 20;
            int sw = dirAltX[dir] * 20 + (dirAltY[dir] << 4);
            int sh = dirAltY[dir] * 20 + (dirAltX[dir] << 4);
            boolean inRange;
            if (inRange = specialActor.overlapsRect(sx, sy, sw, sh)) {
                enterState(7);
                mode = 12;
            }
            handled = inRange;
        } else {
            // Otherwise only kind-8 actors in front are checked, using the same along/side reach
            // as the strike in mode 12.
            int reachX = halfWidth + 12;
            int reachY = halfHeight + 12;
            int reach = reachX * dirAltX[dir] + reachY * dirAltY[dir];
            int index = poolCount;
            while (!hit && --index >= 0) {
                Actor cand;
                if ((cand = actorPool[index]).kind == 8) {
                    int ox = cand.posX - posX;
                    int oy = cand.posY - posY;
                    int along;
                    if ((along = dirDx[dir] * ox + dirDy[dir] * oy) >= 0) {
                        int ahead = along - reach;
                        int side = dirDy[dir] * ox + dirDx[dir] * oy;
                        switch (cand.actorType) {
                            case 27:
                                // Type 27 responds only when the player faces up and is within 10
                                // units past reach. A refused activation, as on a done actor, lets
                                // the scan continue.
                                if (dir == 0 && ahead <= 10 && -side <= 10 && side <= 10 && cand.activate()) {
                                    hit = true;
                                    enterState(0);
                                    mode = 0;
                                }
                                continue;
                            case 29:
                                // Type 29 needs controller mask 2. It is broken by the strike
                                // animation's mode 12, not right here.
                                if (controller.hasMask(2) && ahead <= 10 && -side <= 12 && side <= 12) {
                                    hit = true;
                                    enterState(7);
                                    mode = 12;
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                }
            }
            handled = hit;
        }
        if (handled) {
            return;
        }
        // With nothing handled, the current weapon decides: 42 and 48 swing, 44 drops a bomb, 46
        // throws type 55, 47 fires type 56, and 50 restores health.
        switch (controller.currentWeapon()) {
            case 42:
            case 48:
                enterState(2);
                mode = 11;
                return;
            case 44:
                // One bomb at a time; bomb is cleared when it explodes. posY + 1 sorts it
                // after the player among equal depths, so it is drawn in front.
                if (bomb == null) {
                    (bomb = spawnFromPool(45)).setPosition(posX, posY + 1);
                    // The fuse is 24 ticks; updateBomb counts it down.
                    bomb.timer = 24;
                    return;
                }
                break;
            case 46:
                enterState(8);
                mode = 13;
                timer = 4;
                return;
            case 47:
                enterState(9);
                mode = 14;
                timer = 2;
                return;
            // A successful restore plays the reset animation on the next tick, and the controller
            // saves afterwards.
            case 50:
                if (controller.restoreHealth()) {
                    pendingReset = true;
                }
                break;
            default:
                break;
        }
    }

    // Places actor at a position in scripted-move mode
    public final void warpTo(int x, int y) {
        // With a zero budget, the next mode-30 tick ends the walk at once. A player then starts
        // the room; a kind 1/2 actor snaps and blocks its cell.
        setPosition(x, y);
        moveBudget = 0;
        mode = 30;
    }

    // Places the actor outside an entrance and walks it in along the given direction
    public final void launchFrom(int side, int x, int y) {
        // The actor starts outside the entrance by its half-size plus offsetTable, then walks back
        // in.
        int sx = dirDx[side];
        int sy = dirDy[side];
        int ox = sx * halfWidth;
        int oy = sy * halfHeight;
        // The budget is 3 units, plus the full size along the side, plus the offset, plus 20 when
        // entering downward. Side 1 with halfHeight 8 starts 8 above y and walks 3 + 16 + 0 + 20 =
        // 39.
        setPosition(x - (ox + sx * offsetTable[side]), y - (oy + sy * offsetTable[side]));
        dir = side;
        moveBudget = 3 + sx * (ox << 1) + sy * (oy << 1) + offsetTable[side];
        if (side == 1) {
            moveBudget += 20;
        }
        mode = 30;
        enterState(1);
    }

    // Moves the actor through a passage, either at once or as a scripted walk
    public final void walkThrough(int side, int x, int y, boolean immediate) {
        // Starts at the passage point and moves on by half its size plus 27 units.
        int sx = dirDx[side];
        int sy = dirDy[side];
        int ox = sx * halfWidth;
        int oy = sy * halfHeight;
        setPosition(x, y);
        // For side 2 with halfWidth 6 the budget is 3 + 6 + 24 = 33.
        moveBudget = 3 + sx * ox + sy * oy + 24;
        // Immediate mode moves the whole way now and starts the room without a walk.
        if (immediate) {
            moveAlongDir(side, moveBudget);
            updateScreenPos();
            started = true;
            return;
        }
        // Otherwise it walks in mode 30. The extra stunTimer hides it until its mode-30 tick
        // clears it.
        dir = side;
        mode = 30;
        stunTimer++;
        enterState(1);
    }

    // Probes the four edges at a position and returns the first direction hitting a board edge, or -1
    private int probeDir(int px, int py, boolean relaxDoors) {
        // Edges are checked from left to up, and the first one off the board is returned.
        // relaxDoors is passed through to the board test.
        int result = -1;
        int k = 4;
        while (--k >= 0) {
            if (LevelBoard.isOutOfBounds(px + dirDx[k] * halfWidth, py + dirDy[k] * halfHeight, relaxDoors)) {
                result = k;
                break;
            }
        }
        return result;
    }

    // Places player at start position for level intro
    public final void startIntro() {
        // The intro walk begins at a fixed world point and covers 60 units in the current facing,
        // with input frozen until something unfreezes it.
        setPosition(168, 48);
        moveBudget = 60;
        mode = 30;
        enterState(1);
        frozen = true;
    }

    // Moves with knockback velocity, dragging the attached follower; returns false when finished
    private boolean stepKnockback() {
        // The step moved is measured so a stuck weapon can be shifted by the same amount.
        int px = posX;
        int py = posY;
        boolean free = moveWithCollision(true);
        if (follower != null) {
            follower.moveBy(posX - px, posY - py);
        }
        // Knockback lasts while timer runs and nothing blocks it; hitting a wall ends it early.
        if (free && --timer > 0) {
            return true;
        }
        // The timer of 8 becomes the death delay for dead kind-3 enemies, and the stuck weapon's
        // remaining life.
        timer = 8;
        mode = 0;
        if (follower != null) {
            follower.waitTimer = timer;
            follower = null;
        }
        return false;
    }

    // Starts a hop along a random angle (or toward the player when close), using the given height table
    private boolean startHop(boolean aimAtPlayer, int maxDist, int[] heights, boolean checkLanding) {
        boolean begun = false;
        // A random heading is drawn even when aiming, and is then overwritten by the aimed one.
        angle = GameEngine.random(16);
        // A positive maxDist falls back to a random direction when the player is farther away.
        // maxDist 0 always aims.
        if (aimAtPlayer && maxDist > 0 && player.distanceTo(this) > maxDist) {
            aimAtPlayer = false;
        }
        if (aimAtPlayer) {
            angle = angleTo(player);
            angle = wrap(angle + GameEngine.random(3) - 1, 16);
        }
        // The hop lasts heights.length - 1 ticks, so the landing point is that many velocity steps
        // ahead.
        int last = heights.length - 1;
        updateVelocityFromAngle();
        boolean ok = true;
        // A failed landing check leaves mode unchanged but keeps the new heading and velocity.
        if (checkLanding) {
            ok = isClearArea(posX + dx * last, posY + dy * last, false);
        }
        if (ok) {
            mode = 4;
            timer = last;
            drawOffset = heights[last];
            begun = true;
        }
        return begun;
    }

    // Starts fall-in animation (drawOffset descends toward 0 in mode 50)
    public final void startFall() {
        // From 96 at 12 per tick, the fall takes 8 ticks.
        drawOffset = 96;
        mode = 50;
    }

    // Checks if a region ahead overlaps the player, only while the player can be hit
    private boolean overlapsAhead(int dist, int w, int h) {
        if (!canInteract) {
            return false;
        }
        // The box centre is dist ahead. w is the half-extent along the facing and h across it: a
        // type-12 facing right checks 14 units right, 10 wide and 5 tall.
        int rx = posX + dirDx[dir] * dist;
        int ry = posY + dirDy[dir] * dist;
        int rw = dirAltX[dir] * w + dirAltY[dir] * h;
        int rh = dirAltY[dir] * w + dirAltX[dir] * h;
        return player.overlapsRect(rx, ry, rw, rh);
    }

    // Starts stage-exit animation: set exit flag, unlock next level
    private void beginExit() {
        // The controller unlocks the next level as soon as the exit animation starts, before the
        // boss disappears.
        levelDone = true;
        controller.unlockNextLevel();
        enterState(2);
        timer = 50;
        mode = 83;
    }

    // Updates pickup animation phases and collection by the player
    private void updatePickup() {
        // Pickups freeze while an interaction has play suspended.
        if (suspended) {
            return;
        }
        // Mode 50 falls in 12 per tick; mode 51 drops from 12 in steps of 3. Both then bounce
        // through BOUNCE_HEIGHTS backwards.
        if (mode == 50) {
            // A dropped pickup falls in at 12 per tick; a death drop starts at 12 and falls at 3
            // per tick.
            drawOffset -= 12;
            if (drawOffset <= 0) {
                timer = GameData.BOUNCE_HEIGHTS.length;
                drawOffset = 0;
                mode = 52;
            }
        } else if (mode == 52) {
            // The bounce plays BOUNCE_HEIGHTS backwards, from the last entry to index 0.
            drawOffset = GameData.BOUNCE_HEIGHTS[--timer];
            if (timer == 0) {
                mode = 0;
            }
        } else if (mode == 51) {
            drawOffset -= 3;
            if (drawOffset <= 0) {
                timer = GameData.BOUNCE_HEIGHTS.length;
                drawOffset = 0;
                mode = 52;
            }
        } else if (mode == 90) {
            // The reward rises 2 units per tick to 30, then waits out the 16-tick timer.
            if (drawOffset < 30) {
                drawOffset -= -2;
            } else if (--timer <= 0) {
                // While playfield still has queued work, the reward waits another tick before it
                // is granted.
                if (playfield.flushQueued()) {
                    return;
                }
                controller.applyReward(actorType);
                frozen = false;
                remove = true;
            }
        }
        // Collection works only on the ground or while bouncing. It applies the reward, sets the
        // room flag so prepare removes the pickup next time, and spawns effect 3.
        if ((mode == 0 || mode == 52) && overlaps(player)) {
            controller.applyReward(actorType);
            if (pendingCommand >= 0) {
                controller.setRoomFlag(pendingCommand);
            }
            spawnBetween(player, 3);
            remove = true;
        }
        // The attached reward effect copies the height and is removed together with the pickup.
        if (follower != null) {
            follower.drawOffset = drawOffset;
            follower.remove = remove;
        }
    }

    // Transforms actor into a dropped item of the given type
    private void becomeDrop(int dropType) {
        // The slot is reloaded as the drop type, with its own script and frames, and starts 12
        // high in mode 51.
        loadType(dropType, null);
        drawOffset = 12;
        mode = 51;
    }

    // Starts the rising reward animation with an attached effect
    public final void startReward() {
        // The overlay icon is hidden while the reward effect plays above it.
        iconIndex = -1;
        drawOffset = 15;
        timer = 16;
        mode = 90;
        // Effect 6 becomes the follower so updatePickup keeps it at the same height and removes it
        // together with the pickup.
        follower = spawnAround(6, false);
        follower.setRepeatLimit(0);
    }

    // Toggles blink state, damages player on contact during hot phase
    private void updateBlink() {
        // Blink traps stay idle until the room has started.
        if (!started) {
            return;
        }
        // Only the hot phase hurts, and the player is pushed opposite its own facing.
        if (toggle && canInteract && overlaps(player)) {
            player.hitBy(null, hitPower);
        }
        // toggle starts false, so the first switch enters hot state 1 for 8 ticks. Then safe state
        // 2 lasts 18 ticks, alternating from there.
        if (--timer <= 0) {
            if (toggle) {
                enterState(2);
                timer = 18;
            } else {
                enterState(1);
                timer = 8;
            }
            toggle = !toggle;
        }
    }

    // Opens or closes a switch-controlled block based on the controller toggle
    private void updateSwitch() {
        boolean toggled = controller.isToggleSet();
        // Type 32 is open while the toggle is set and type 33 while it is clear. Each tick updates
        // only when that state differs from the block's.
        if (actorType == 32 && toggle != toggled || actorType == 33 && toggle == toggled) {
            toggle = !toggle;
            // An open block frees its cell and goes to depth 2, drawn behind. A closed one blocks
            // again at depth 1.
            if (toggle) {
                enterState(1);
                playfield.unblockCell(tileX, tileY);
                depth = 2;
                return;
            }
            enterState(0);
            playfield.blockCell(tileX, tileY);
            depth = 1;
        }
    }

    // Follows the controller toggle bit with the animation state
    private void updateLatch() {
        boolean toggled = controller.isToggleSet();
        // The latch mirrors the toggle by flipping done and showing state 1 when set.
        if (done != toggled) {
            done = !done;
            enterState(done ? 1 : 0);
        }
    }

    // Moves projectile along current velocity, collides with player or targets
    private void updateShot() {
        boolean hit = false;
        // Type 60 re-aims at the player when wobble runs out, first after 8 ticks and then every
        // 4.
        if (actorType == 60 && wobble > 0 && --wobble <= 0) {
            steerToward(player.posX, player.posY);
            wobble = 4;
        }
        advance();
        // Shots from anyone other than the player hit only the player. They vanish on contact even
        // during invulnerability, just without damage.
        if (parent != player) {
            if (overlaps(player)) {
                if (canInteract) {
                    player.hitBy(this, hitPower);
                }
                hit = true;
            }
        } else {
            Actor victim;
            // Mask 40 selects living enemies and bosses in the span just travelled. Type 56 shots
            // can also switch on an unused type-25 kind-9 actor.
            if ((victim = findTarget(40, -1)) != null) {
                victim.hitBy(this, hitPower);
                hit = true;
            }
            Actor lever;
            if (actorType == 56 && (lever = findTarget(512, -1)) != null && lever.actorType == 25 && lever.activate()) {
                hit = true;
            }
        }
        // Any corner in a wall ends the shot; projectile rules are passed through to playfield.
        if (!isClearArea(posX, posY, true)) {
            hit = true;
        }
        if (hit) {
            // Turret shots vanish at once. Other shots play their hit effect.
            if (actorType == 57) {
                remove = true;
                return;
            }
            becomeEffect();
            return;
        }
        // A timed shot switches to state 2 when its timer runs out and is removed when that
        // animation finishes.
        if (timer > 0 && --timer <= 0) {
            enterState(2);
        }
        if (finished) {
            remove = true;
        }
    }

    // Moves a thrown weapon forward; sticks into the first actor hit or into a wall
    private void updateThrown() {
        // A stuck weapon waits out waitTimer and then disappears.
        if (waitTimer > 0) {
            if (--waitTimer <= 0) {
                remove = true;
            }
            return;
        }
        // The weapon flies until stepAxis cannot move it at all.
        boolean stuck = !stepAxis(dir, moveSpeed, false);
        boolean hitExit = false;
        boolean hitTarget = false;
        // Touching switchActor flips the controller toggle and ends the weapon.
        if (switchActor != null && isInLine(switchActor)) {
            controller.flipToggle();
            hitExit = true;
        }
        Actor victim;
        // Type 16 children are skipped. Hits on type 23 are ignored and the weapon keeps flying.
        if ((victim = findTarget(40, 16)) != null && victim.actorType != 23) {
            victim.hitBy(this, hitPower);
            hitTarget = true;
        }
        if (hitExit) {
            remove = true;
            return;
        }
        // The hit is resolved before the wall check, so a weapon reaching a victim against a wall
        // sticks in the victim.
        if (hitTarget) {
            // The weapon is placed on the near face of the victim along the throw, then sunk in.
            // Thrown right with half-widths 8 and 10, it sits 18 left of the victim's centre and
            // then moves 10 right.
            setPositionFrom(victim);
            int sx = dirDx[dir];
            int sy = dirDy[dir];
            if (sx != 0) {
                posX = victim.posX - sx * (halfWidth + victim.halfWidth);
            }
            if (sy != 0) {
                posY = victim.posY - sy * (halfHeight + victim.halfHeight);
            }
            if (victim.kind == 5) {
                moveForward(sinkIntoBoss[dir]);
            } else {
                moveForward(sinkIntoActor[dir]);
            }
            // It becomes the victim's follower, so stepKnockback drags it during the knockback and
            // shortens its life to 8 ticks when the knockback ends.
            enterState(1);
            depth = 1;
            waitTimer = 12;
            victim.follower = this;
            return;
        }
        // A wall stop sinks the weapon by sinkIntoWall and leaves it for 12 ticks.
        if (stuck) {
            moveForward(sinkIntoWall[dir]);
            enterState(1);
            depth = 1;
            waitTimer = 12;
        }
    }

    // Moves a projectile that re-aims at the player after its launch animation
    private void updateAimedShot() {
        // The shot re-aims once, when its launch state 2 finishes. It then flies straight in state
        // 0, which fails the test on later ticks.
        if (scriptStep == 2 && finished) {
            steerToward(player.posX, player.posY);
            enterState(0);
        }
        // Contact with the player or a wall turns it into a hit effect. Damage needs canInteract.
        advance();
        boolean hit = false;
        if (overlaps(player)) {
            if (canInteract) {
                player.hitBy(this, hitPower);
            }
            hit = true;
        }
        if (!isClearArea(posX, posY, true)) {
            hit = true;
        }
        if (hit) {
            becomeEffect();
        }
    }

    // Applies area damage to nearby actors when the timer expires
    private void updateBomb() {
        // The fuse is the timer (24 from useActionKey); nothing happens until it runs out.
        if (--timer > 0) {
            return;
        }
        // The blast checks every live, visible actor. Hidden and removed ones are skipped.
        int index = poolCount;
        while (--index >= 0) {
            Actor cand;
            if (!(cand = actorPool[index]).remove && cand.stunTimer <= 0) {
                int type = cand.actorType;
                // The player takes a fixed 2 within 24 units.
                if (cand == player) {
                    if (distanceTo(cand) <= 24) {
                        cand.hitBy(this, 2);
                    }
                    continue;
                }
                // Enemies take the bomb's hitPower within 40 units.
                if (cand.kind == 3) {
                    if (distanceTo(cand) <= 40) {
                        cand.hitBy(this, hitPower);
                    }
                    continue;
                }
                if (cand.kind == 5) {
                    // Bosses are hurt only on the ground and while not bossHidden: type 21 always,
                    // type 23 only while stunned in mode 84.
                    if (cand.drawOffset <= 0 && !bossHidden
                            && (cand.actorType == 21 || cand.actorType == 23 && cand.mode == 84)
                            && distanceTo(cand) <= 40) {
                        cand.hitBy(this, 1);
                    }
                    continue;
                }
                // Types 28 and 29 inside a 36-unit half-size box start a 4-tick flash and are then
                // broken by the kind-8 branch.
                if (type != 28 && type != 29 || !cand.overlapsRect(posX, posY, 36, 36)) {
                    continue;
                }
                cand.flashTimer = 4;
            }
        }
        // The bomb becomes icon animation 8 and frees the bomb slot for useActionKey.
        becomeIcon(8);
        // Clearing bomb lets useActionKey place the next one.
        bomb = null;
    }

    // Resets all shared actor state for a new level
    public static void init(LevelBoard board) {
        // All per-level statics go back to their defaults. Pool slots beyond zero keep old data
        // until they are reallocated and typed.
        playfield = board;
        player = null;
        targetActor = null;
        switchActor = null;
        specialActor = null;
        gateActor = null;
        bomb = null;
        poolCount = 0;
        spawnCounter = 0;
        bonusCounter = 0;
        alarmTimer = 0;
        powerCount = 0;
        bossPresent = false;
        invulnTimer = 0;
        lastDir = -1;
        alarmFlash = 0;
        powerFlash = 0;
        delayB = 0;
        delayA = 0;
        moved = false;
        started = false;
        warping = false;
        suspended = false;
        frozen = false;
        pendingReset = false;
        defeated = false;
        canInteract = true;
        ammo = 0;
        targetColumn = 0;
        bossHidden = false;
        levelDone = false;
        roomCleared = false;
        ambushHeld = false;
        cooldown = 0;
        lastAction = -1;
        // inputDirs is reset so no input from the previous level carries over.
        int i = 3;
        while (--i >= 0) {
            inputDirs[i] = -1;
        }
    }

    // Stores the controller and fills the actor pool
    public static void setController(DungeonGame game) {
        // The pool is filled here, so this must run before any spawn.
        controller = game;
        int i = 40;
        while (--i >= 0) {
            actorPool[i] = new Actor();
        }
    }

    // Returns next free actor from pool without initializing it
    private static Actor allocActor() {
        // The slot comes back with all of its old fields.
        return actorPool[poolCount++];
    }

    // Allocates and initializes a new actor by type from the pool
    public static Actor spawnFromPool(int type) {
        // The slot is fully typed here, but it is positioned only by the caller.
        Actor spawned = actorPool[poolCount++];
        spawned.loadType(type, null);
        return spawned;
    }

    // Spawns actor by type at tile coordinates
    public static Actor spawnAtTile(int type, int tx, int ty) {
        // The point tx*12 + 12 is the grid corner at the far side of tile tx. A later snapToGrid
        // keeps it and sets tileX to tx + 1, so blockCell(tileX - 1, tileY - 1) marks this tile.
        Actor spawned = spawnFromPool(type);
        spawned.setPosition(tx * 12 + 12, ty * 12 + 12);
        spawned.tileX = tx;
        spawned.tileY = ty;
        return spawned;
    }

    // Sorts all actors, runs their per-frame setup and arms the level-clear timers
    public static void updateAll() {
        // Actors are inserted from the top of the pool down, so ties in depth and posY end up in
        // pool order.
        actorHead = null;
        int index = poolCount;
        while (--index >= 0) {
            actorPool[index].insertSorted();
        }
        // actorHead is the loop cursor and ends null. rebuildList has to run before renderActors
        // draws anything.
        while (actorHead != null) {
            actorHead.prepare();
            actorHead = actorHead.nextActor;
        }
        // Each type 15 adds four more for its children. A positive total arms the level-clear
        // countdown of 16 ticks that updateWorld starts once the count reaches zero.
        if ((spawnCounter += bonusCounter << 2) > 0) {
            alarmTimer = spawnCounter;
            alarmFlash = 16;
        }
        // Any unused type-25 actor arms the 8-tick powerFlash countdown.
        if (powerCount > 0) {
            powerFlash = 8;
        }
    }

    // Updates all actors for one simulation step, handles collision and events
    public static void updateWorld() {
        // delayB skips whole ticks: nothing updates and input is not cleared.
        if (delayB > 0) {
            delayB--;
            return;
        }
        if (delayA > 0) {
            delayA--;
        }
        // The player updates first, so the companion and enemies react to its new position and
        // moved flag on the same tick.
        player.updateBehavior();
        // The interaction cooldown does not run out while play is frozen or suspended.
        if (!frozen && !suspended && cooldown > 0) {
            cooldown--;
        }
        // This is cleared after the player's update, so useActionKey sees the actor chosen on the
        // previous tick. Kind 1/2 actors set it again in the loop below, and renderActors reads it
        // to draw the marker.
        targetActor = null;
        // The loop runs from the top down. A removed actor is swapped with the last live one,
        // which has already been updated this tick, so no actor runs twice or is skipped.
        int index = poolCount;
        while (--index >= 0) {
            Actor actor;
            if ((actor = actorPool[index]) != player) {
                actor.updateBehavior();
                if (actor.remove) {
                    actorPool[index] = actorPool[--poolCount];
                    actorPool[poolCount] = actor;
                }
            }
        }
        // Once all counted enemies and bosses are gone, alarmFlash runs down and then starts the
        // next round once.
        if (spawnCounter == 0 && alarmFlash > 0 && --alarmFlash <= 0) {
            playfield.startRound(bossPresent);
        }
        if (powerCount == 0 && powerFlash > 0 && --powerFlash <= 0) {
            playfield.finishRound();
        }
        Actor pl = player;
        // The player's edge and passage checks run only after the room has started and outside an
        // exit walk.
        if (!warping && started) {
            if (playfield.isNearCursor(pl.posX, pl.posY)) {
                playfield.confirmSelection();
            } else {
                int edge;
                // Touching a board edge starts an exit walk through it. The budget is twice the
                // half-size plus the offset for the opposite side, with 20 more when going up:
                // facing down with halfHeight 8 the budget is 16 + 24 = 40.
                if ((edge = pl.probeDir(pl.posX, pl.posY, true)) >= 0) {
                    pl.dir = edge;
                    int px = dirDx[pl.dir] * ((pl.halfWidth << 1) + offsetTable[reverseDir[pl.dir]]);
                    int py = dirDy[pl.dir] * ((pl.halfHeight << 1) + offsetTable[reverseDir[pl.dir]]);
                    pl.moveBudget = dirDx[pl.dir] * px + dirDy[pl.dir] * py;
                    if (pl.dir == 0) {
                        pl.moveBudget += 20;
                    }
                    pl.mode = 31;
                    pl.enterState(1);
                    warping = true;
                } else {
                    int passage;
                    // A passage hit hides the player with stunTimer and hands the move to
                    // playfield.
                    if ((passage = playfield.checkCollision(pl.posX, pl.posY, pl.halfWidth, pl.halfHeight)) >= 0) {
                        pl.stunTimer++;
                        playfield.sendMove(passage, pl.posX, pl.posY);
                    }
                }
            }
        }
        // The camera follows the player's screen position every tick.
        playfield.scrollTo(player.screenX, player.screenY, false);
        int i = 3;
        while (--i >= 0) {
            inputDirs[i] = -1;
        }
        moved = false;
    }

    // Rebuilds sorted order without ticking
    public static void rebuildList() {
        // The list is re-sorted without removed actors, which is needed after updateAll leaves it
        // empty.
        actorHead = null;
        int index = poolCount;
        while (--index >= 0) {
            Actor actor;
            if (!(actor = actorPool[index]).remove) {
                actor.insertSorted();
            }
        }
    }

    // Draws all visible actors in sorted order
    public static void renderActors(Graphics g) {
        for (Actor actor = actorHead; actor != null; actor = actor.nextActor) {
            // Stunned or hidden actors are skipped. The draw position is the view point raised by
            // drawOffset.
            if (actor.hideTimer <= 0 && actor.stunTimer <= 0) {
                int sx = playfield.toViewX(actor.screenX);
                int sy = playfield.toViewY(actor.screenY) - actor.drawOffset;
                // Frameless actors draw the shared frames using their animation value. Kind 9 uses
                // Effects, kind 2 the tall shadow sprite with a selection marker, and the rest the
                // default 18-pixel frame.
                if (actor.frameSet == null) {
                    if (actor.kind == 9) {
                        Effects.drawEffect(g, sx, sy, actor.value);
                    } else if (actor.kind == 2) {
                        shadowFrame.drawFrameMirrored(g, sx, sy, actor.value, false);
                        if (actor == targetActor) {
                            controller.drawMarker(g, sx, sy + 15 - shadowFrame.anchorY);
                        }
                    } else {
                        defaultFrame.drawFrameMirrored(g, sx, sy, actor.value, false);
                    }
                } else if (actor.actorType == 55) {
                    // The thrown weapon is drawn rotated by its direction instead of having
                    // per-direction columns.
                    actor.frameSet[actor.frameIndex].drawFrameTransformed(g, sx, sy, actor.value, actor.dir);
                } else if (actor.kind == 5) {
                    // drawModes gives a draw mode per frame set; mode 2 mirrors the frames when
                    // facing up or left.
                    int drawMode = drawModes[actor.frameIndex];
                    boolean mirror = drawMode == 2 && (actor.dir == 0 || actor.dir == 3);
                    actor.frameSet[actor.frameIndex].drawFrameMirrored(g, sx, sy, actor.value, mirror);
                } else if (actor.kind != 10 && actor.kind != 12) {
                    // frame layout: 1 = single column, 2 = mirrored side, 3 = mirrored left
                    int columns = GameData.FRAME_COLUMNS[actor.actorType][actor.frameIndex];
                    int column = actor.dir;
                    boolean mirror = false;
                    if (columns == 1) {
                        column = 0;
                    } else if (columns == 2) {
                        columns = 1;
                        mirror = column == 0 || column == 3;
                        column = 0;
                    } else if (columns == 3 && column == 3) {
                        mirror = true;
                        column = 2;
                    }
                    int frame = actor.value * columns + column;
                    Sprite sprite;
                    (sprite = actor.frameSet[actor.frameIndex]).drawFrameMirrored(g, sx, sy, frame, mirror);
                    // The selection marker sits above the sprite's top, taken from its anchor.
                    if (actor == targetActor) {
                        controller.drawMarker(g, sx, sy - sprite.anchorY);
                    }
                } else {
                    // Projectiles and effects draw their value frame with no direction handling.
                    actor.frameSet[actor.frameIndex].drawFrameMirrored(g, sx, sy, actor.value, false);
                }
            }
        }
    }

    // Draws the icon of an actor type at a HUD position
    public static void drawIcon(Graphics g, int type, int x, int y) {
        // Byte 16 is the first step of the type's state 0, used as its frame in defaultFrame.
        byte icon = scripts[type][16];
        // Adding 9 matches defaultFrame's centre anchor, so x and y name the top-left of an 18 by
        // 18 cell.
        x += 9;
        y += 9;
        defaultFrame.drawFrame(g, x, y, icon);
    }

    // Draws overlays (boss image and actor icons)
    public static void renderOverlays(Graphics g) {
        // Overlays use the list order from rebuildList.
        for (Actor actor = actorHead; actor != null; actor = actor.nextActor) {
            // Stunned kind-3 actors still show their overlay unless ambushHeld is set.
            if (actor.stunTimer <= 0 || actor.kind == 3 && !ambushHeld) {
                // A boss draws its ground image centred on it, shifted by the level's offset.
                // Other actors draw their icon, offset by ICON_OFFSETS where the table covers the
                // type.
                if (actor.kind == 5) {
                    if (bossGround != null) {
                        int sx = playfield.toViewX(actor.screenX);
                        int sy = playfield.toViewY(actor.screenY);
                        g.drawImage(bossGround, sx, sy + groundOffsetY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (actor.iconIndex >= 0) {
                    Effects.drawIcon(g, playfield.toViewX(actor.screenX),
                            playfield.toViewY(actor.screenY) + (actor.actorType < ICON_OFFSETS.length ? ICON_OFFSETS[actor.actorType] : 0),
                            actor.iconIndex);
                }
            }
        }
    }

    // Sets pending input direction for a slot
    public static void setInputDir(int slot, int d) {
        // Nothing bounds slot; it must be 0, 1 or 2, and the value is cleared after each
        // updateWorld.
        inputDirs[slot] = d;
    }

    // Freezes player input processing
    public static void freeze() {
        frozen = true;
    }

    // Requests the player's reset animation on the next update
    public static void requestReset() {
        pendingReset = true;
    }

    // Sets whether the simulation is suspended
    public static void setSuspended(boolean value) {
        suspended = value;
    }

    // Sets the last action code, matched against actor types
    public static void setLastAction(int action) {
        lastAction = action;
    }

    // Returns the view Y of the actor the camera should follow
    public static int focusViewY() {
        // The gate actor takes priority over the boss, and the boss over the player.
        Actor focus = player;
        if (specialActor != null) {
            focus = specialActor;
        }
        if (gateActor != null) {
            focus = gateActor;
        }
        return playfield.toViewY(focus.screenY);
    }

    // Loads sprite frame arrays from resource tables indexed by type
    private static Sprite[] loadFrames(int type) {
        // A zero count gives a null set, and loadType then leaves such types frameless.
        int count;
        if ((count = GameData.FRAME_SET_COUNTS[type]) == 0) {
            return null;
        }
        Sprite[] sprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            Sprite sprite;
            (sprite = controller.createSprite(GameData.FRAME_WIDTHS[type][i], GameData.FRAME_HEIGHTS[type][i]))
                    .setAnchor(GameData.ANCHOR_XS[type][i], GameData.ANCHOR_YS[type][i]);
            sprites[i] = sprite;
        }
        return sprites;
    }

    // Loads one stage of the shared sprite data
    public static void loadFrameSet(int stage) {
        // Stages load separately. Stage 7 also loads scripts, which loadType and drawIcon need.
        switch (stage) {
            // The player's frames load alone in stage 5, and types 1 to 19 in stage 6.
            case 5:
                frameSets[0] = loadFrames(0);
                return;
            case 6:
                for (int k = 1; k < 20; k++) {
                    frameSets[k] = loadFrames(k);
                }
                return;
            case 7:
                (defaultFrame = controller.createSprite(18, 18)).setAnchor(9, 9);
                (shadowFrame = controller.createSprite(21, 44)).setAnchor(10, 38);
                // All nine effect icons are built from the GameData size and anchor tables.
                for (int k = 0; k < 9; k++) {
                    icons[k] = controller.createSprite(GameData.ICON_WIDTHS[k], GameData.ICON_HEIGHTS[k]);
                    icons[k].setAnchor(GameData.ICON_ANCHOR_XS[k], GameData.ICON_ANCHOR_YS[k]);
                }
                // Scripts for all 61 types load together, which loadType, prepare and drawIcon
                // depend on.
                scripts = controller.loadScripts(61);
                break;
            default:
                break;
        }
    }

    // Loads level-specific sprite and layer data
    public static void loadLevelFrames(int level) {
        // Earlier level data is dropped first, so bossGround stays null on levels that do not
        // load it.
        unloadFrames();
        int count;
        // Boss sprites are built from the level's size and anchor tables, so shots loaded with
        // bossFrames use this level's images.
        bossFrames = new Sprite[count = GameData.BOSS_FRAME_SET_COUNTS[level]];
        for (int i = 0; i < count; i++) {
            bossFrames[i] = controller.createSprite(GameData.BOSS_FRAME_WIDTHS[level][i], GameData.BOSS_FRAME_HEIGHTS[level][i]);
            bossFrames[i].setAnchor(GameData.BOSS_ANCHOR_XS[level][i], GameData.BOSS_ANCHOR_YS[level][i]);
        }
        drawModes = GameData.BOSS_DRAW_MODES[level];
        // Only levels flagged in BOSS_HAS_GROUND get the ground image and its offset.
        if (GameData.BOSS_HAS_GROUND[level]) {
            bossGround = controller.loadImage();
            groundOffsetY = GameData.BOSS_GROUND_Y[level];
        }
    }

    // Frees currently loaded level-specific sprite data
    public static void unloadFrames() {
        // Both references are dropped before the stage resources are freed.
        bossFrames = null;
        bossGround = null;
        GameEngine.freeStageResources();
    }

    // Wraps integer n into range [0,m)
    private static int wrap(int n, int m) {
        // Adding or subtracting m repeatedly wraps any integer: wrap(-1, 16) is 15 and wrap(17,
        // 16) is 1.
        for (; n < 0; n += m) {}
        for (; n >= m; n -= m) {}
        return n;
    }

    // Approximates Euclidean distance as max + min * 5 / 16
    private static int approxDistance(int dx, int dy) {
        // After the swap dy holds the larger magnitude and dx the smaller.
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy < dx) {
            int t = dx;
            dx = dy;
            dy = t;
        }
        // For (30, 40) the result is 40 + (150 >> 4) = 49, where the true distance is 50. Equal
        // axes overestimate: (10, 10) gives 13.
        return dy + (dx * 5 >> 4);
    }

    // Returns random integer in [0, n)
    private static int randomInt(int n) {
        // The result comes from GameEngine's shared random source.
        return GameEngine.random(n);
    }

    // Returns true with probability 1 in k (never for k <= 0)
    private static boolean chance(int k) {
        // chance(1) always succeeds without drawing a number, and chance(2) succeeds about half
        // the time. A script byte of 0 or less turns the roll off.
        if (k > 0 && (k == 1 || GameEngine.random(k) == 0)) {
            return true;
        }
        return false;
    }
}
