/*
 * A single class stands for every entity on the map, with behaviour picked by the integers type
 * and kind: squad units of type 0, type 2 units that mostly choose and shoot targets, and pickups,
 * traps, vehicles and followers of other types. Units live in TileMap.entities, indexed by
 * ownerId, and borrow effect sprites from Game.slots by writing an owner into a slot's
 * attackTimer. Each tick, update, updateLate or tick advances a unit's state machine, while paint
 * and the static draw methods render it and the bottom HUD. Walking goes through setTarget, which
 * prepares a Bresenham line, and then repeated stepTowardTarget calls. Target choice goes through
 * initTargets and evaluateTarget, which must have built targetTable before think reads it; static
 * fields hold state shared by all units such as nine blast slots, resource pools, the cursor zone
 * and its countdown.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {
    /**
     * Animation number per moveDir for the vehicle (type 0, kind 3) in tick, indexed by the fine
     * direction codes of directionOf; -1 marks codes with no entry.
     */
    public static final byte[] ANIM_BY_DIR_SMALL = {0, 1, 2, -1, -1, -1, -1, 3, 4, -1, -1, 5};
    /**
     * Same lookup for type 13 in updateSteer; updateSpeed plays the entry plus one as the hit
     * pose, so entry 4 for moveDir 7 gives animation 5.
     */
    public static final byte[] ANIM_BY_DIR_BIG = {0, 2, 2, -1, -1, -1, -1, 4, 6, 2, -1, 8};
    /**
     * Row is Game.playerSlot, column a unit index 0 to 2, value a position into Game.panelX, so
     * each player sees the squad's bars in its own order; with playerSlot 1, unit 0 goes to
     * position 2.
     */
    public static final byte[][] SLOT_ORDER = {{0, 2, 1}, {2, 0, 1}, {2, 1, 0}};
    /**
     * Indexed by the attacker's kind: think's firing state deals EXPLOSION_DAMAGE[kind] to its
     * target, so a kind 1 shooter deals 30 and splashes the same on nearby squad members;
     * updateGuard and updatePatrol use it for their hits on unit 0.
     */
    public static final short[] EXPLOSION_DAMAGE = {8, 30, 12, 200, 10, 80, 12, 8};
    public static final short[] HEALTH = {150, 0, 0};
    public static final short[] MISC = {25, 0, 0};
    /**
     * One flag per squad unit 0 to 2. The kind 1 splash sets it on the target and on members
     * within 32 pixels; tick then spends it to ignore the next blast-slot hit instead of taking
     * 200 damage.
     */
    public static final boolean[] ARMOUR = {false, false, false};
    /**
     * Per type 15 kind: kind 0 heals the collector by 1000, which heal caps at maxHp; kinds 1 and
     * 2 add 2 to a gold or wood pool entry.
     */
    public static final short[] RESOURCE_BOX = {1000, 2, 2};
    /**
     * Animation per type 18 kind that flee plays; tick stops reacting to a unit once its frame
     * equals this entry.
     */
    public static final byte[] RELAX_OFFSET = {9, 8, 6, 5};
    /**
     * Set to 15 by spawnReinforce and lowered by one in each gameMode 3 tick of the vehicle; a new
     * reinforcement needs it below zero, so 16 ticks must pass between two of them.
     */
    public static int reinforceCooldown = -1;
    /**
     * waypointCount points live in waypointX and waypointY, which are allocated only when the
     * count is positive; waypointIndex is the point being walked to and is moved forward, wrapped
     * or rewound by the movement code.
     */
    public short waypointCount = 0;
    public short waypointIndex = 0;
    public short[] waypointX;
    public short[] waypointY;
    /**
     * drawAim flips it by XOR with 0x11110000, so the aim line alternates between two colours;
     * MIDP setColor(int) ignores the top byte.
     */
    public static int lineColor = -1996554240;
    /**
     * Set to 12 when a coin heals a unit; drawHud counts it down and highlights that unit's panel
     * while it is 2 or 7 to 8, which gives two short flashes.
     */
    public static byte flashTimer = 0;
    public int type = 0;
    public int kind = 0;
    /**
     * Index of this unit in TileMap.entities for startBlast, inRange, inDangerZone and Game.dirty;
     * it is also compared with Game.hero.targetId to tell whether the hero has this unit targeted.
     * Type 10 units get 127.
     */
    public short ownerId = -1;
    /**
     * Game.slots index of the effect sprite claimed by spawnBullet for this unit, or -1 when none
     * is attached.
     */
    public byte targetIndex = -1;
    public byte moveRange = 0;
    /**
     * Decremented by playAnim for kind 4 each time a death animation starts, stopping at 0.
     */
    public byte ammo = 0;
    /**
     * For kind 2, value 7 selects the alternate animation block in setState (+24 in states 0, 3
     * and 9, +32 in state 2); setState(6) sets it.
     */
    public byte subState = 0;
    /**
     * respawn compares System.currentTimeMillis against lastTick plus respawnSeconds seconds
     * before restoring the unit.
     */
    public boolean expired = false;
    public byte respawnSeconds = 0;
    public long lastTick = 0L;
    /**
     * Base angle in degrees for kind 5; the record constructor adds 360 to negative values, and
     * updateAim sweeps 20 degrees to each side of it.
     */
    public short heading = 0;
    /**
     * updateAim moves swayPhase from 0 to 40 and back, with swayUp giving the current direction.
     */
    public short swayPhase = 0;
    public boolean swayUp = true;
    /**
     * For kind 5, the (x, y) end of the sweep ray after traceLine clipped it; drawAim draws to it
     * when no target is held.
     */
    public int[] targetPos = new int[2];
    public boolean finished = false;
    /**
     * homeFrame records the sprite frame at load; type 2 animations are chosen as homeFrame plus
     * an offset, so one code path serves several sprite layouts.
     */
    public int spriteSheet = 0;
    public int homeFrame = 0;
    public Sprite sprite = null;
    public boolean inView = false;
    public int aimIndex = -1;
    /**
     * For a type 0 unit, the TileMap.entities index of the vehicle it boards in state 12. On
     * Game.slots entries it records whose effect the slot shows.
     */
    public int targetId = -1;
    /**
     * Health bars are drawn only for activated units in view; playAnim and die clear it and
     * respawn sets it.
     */
    public boolean activated = false;
    /**
     * state drives the per-type state machines; timer counts down in update, updateLate, tick and
     * think; facing is a direction code from directionOf, 0 to 7 for most units.
     */
    public byte state = 0;
    public short timer = 0;
    public byte facing = 0;
    /**
     * Set when a unit enters walking state 1. think re-evaluates a target row only when this unit
     * or that row's unit has it set, so units standing still keep their cached rows.
     */
    public boolean needsRepath = false;
    /**
     * Row of targetTable holding the current best target; its TT_ACTION is the direction to shoot
     * while the target is valid and -1 otherwise.
     */
    public int targetSlot = 0;
    // one row per unit: dx, dy, squared distance, direction (-1 when not targeted)
    public int[][] targetTable = null;
    /**
     * Column indices into targetTable rows, with TT_COLUMNS1 as the row width.
     */
    public static int TT_COLUMNS1 = 4;
    public static int TT_DX1 = 0;
    public static int TT_DY1 = 1;
    public static int TT_DIST1 = 2;
    public static int TT_ACTION = 3;
    /**
     * drawHealthBar has exact scales for maxHp 256, 512 and 32 and a default scale of hp / 16.
     */
    public int maxHp = 256;
    public int hp = 1;
    /**
     * Bresenham walk state filled by setTarget: deltaX and deltaY are doubled absolute offsets,
     * dirX and dirY are the signs of the step, and errTerm is the running error that
     * stepTowardTarget updates.
     */
    public int targetX = -1;
    public int targetY = -1;
    public int dirX = 0;
    public int dirY = 0;
    public int deltaX = 0;
    public int deltaY = 0;
    public int errTerm = 0;
    /**
     * Direction of the current walk, set by setTarget; stepTowardTarget restores facing to it, and
     * the vehicles pick their animations from it. -1 means no walk has been set.
     */
    public byte moveDir = -1;
    /**
     * On a Game.slots entry, attackTimer is -1 when free and otherwise holds an owner id, or 10000
     * for the vehicle's own effects. For a kind 2 unit it holds the reload period that setState(6)
     * copies into reloadTimer. On type 0, reloadTimer is a short highlight counter set by damage.
     */
    public short attackTimer = 0;
    public short reloadTimer = 0;
    /**
     * Lets tick run this unit's behaviour even while Game.roundTimer is not negative.
     */
    public boolean pendingExit = false;
    /**
     * focusIndex is the unit whose bar drawFocusBar shows; lastEnemy is the unit the hero last
     * targeted while its frame was 2.
     */
    public static byte focusIndex = -1;
    public static byte lastEnemy = -1;
    public static boolean tutorial = true;
    /**
     * Per-pool amounts; ids[slot] chooses which entry belongs to a squad slot. tick ends the game
     * when the player's entry reaches 0, and drawStats prints all three.
     */
    public static short[] goldPool = {0, 0, 0};
    public static short[] woodPool = {0, 0, 0};
    public static byte[] ids = {0, 0, 0};
    public static byte teamCount = 3;
    /**
     * Counters printed by drawStats for a kind 2 player; coins are also spent one at a time in
     * tick to heal a squad unit.
     */
    public static short coinsEarned;
    public static short kills;
    /**
     * Chooses the response when the hero hits a type 2 unit in tick: 0 graded damage through
     * attackOrWait, 1 a blast, 2 full damage with animation 88.
     */
    public static short tactic = 0;
    /**
     * Set to 12 when the player collects a pool pickup; drawHud outlines the affected bar while it
     * is above 1 and counts it down.
     */
    public static byte alertTimer = 0;
    public static byte lastSlot = 0;
    /**
     * 1 while the cursor zone hurts units found by inDangerZone; the countdown reaching 0 sets it
     * to 2.
     */
    public static byte phase = 0;
    public boolean boarding = false;
    /**
     * Nine blast slots shared by all units. startBlast claims the first entry with state 0, marks
     * it 2 and stores the position; entries with state 1 hurt units within 32 pixels in tick,
     * updateSteer and reactToBlasts.
     */
    public static byte[] slotState;
    public static short[] slotX;
    public static short[] slotY;
    /**
     * -10 means idle. Any other value is lowered by one per tick of the type 0 kind 2 unit until
     * it reaches -10, with effects fired at certain values and the phase change at 0.
     */
    public static byte countdown = -10;
    /**
     * Centre of the cursor zone: inDangerZone measures from it and the countdown places its effect
     * slots around it.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * -1 means idle. While positive it counts down in tick; reaching 0 sets Game.flags[4] and
     * clears Game.gateOpen[0]. drawFocusBar maps the range 24 down to 0 onto an 8-pixel bar.
     */
    public static byte healCountdown = -1;
    public static byte decayTimer = -1;
    /**
     * Squared player distance saved by canTake for player slots 0 and 1 and read by attackOrWait
     * to grade damage.
     */
    public static int distanceSq = 0;
    /**
     * drawPulse grows and shrinks the hero ellipse by these steps, reversing both when the width
     * leaves 53 to 105.
     */
    public static int pulseStepW = -15;
    public static int pulseStepH = -10;
    public static int pulseW = 106;
    public static int pulseH = 80;
    /**
     * Operand slots filled by the byte[] constructor: index 0 is the opcode, 1 a short, the rest
     * depend on the opcode.
     */
    public short[] script = new short[11];
    /**
     * Burst timer and counter for the vehicle's gun in tick: every 50 ticks it fires three shots
     * on consecutive ticks.
     */
    public int idleTimer = 50;
    public int burstCount = -1;
    /**
     * Half-width of the hit column isUnderCursor uses for a type 2 unit, indexed by kind; kind 3
     * is narrower at 4 pixels. Other column-tested units use hitWidthDefault.
     */
    public short[] hitWidth = {10, 10, 10, 4, 10, 10, 10, 10};
    public short hitWidthDefault = 10;
    /**
     * Pixels per stepTowardTarget call for type 13, set between 1 and 3 by updateSpeed.
     */
    public byte stepSpeed = 2;
    /**
     * Ticks spent in animation 0 by the vehicle; at 18 it plays animation 6 and restarts.
     */
    public int rollCount = 0;
    /**
     * Reinforcements left; spawnReinforce uses one each time and drawStats shows it for a kind 3
     * player.
     */
    public static int lives;

    /**
     * Decodes one script instruction: an opcode byte into script[0] and a short into script[1],
     * then the opcode's operands into fixed slots. Each read takes the next field in order, so the
     * case bodies define the record layout; opcode 3, for example, reads a byte and two shorts
     * into script[2], script[6] and script[7]. Opcodes above 10 read nothing more, and unused
     * slots stay 0.
     */
    public Unit(byte[] data) {
        this.script[0] = Game.readByte(data);
        this.script[1] = Game.readShort(data);
        switch (this.script[0]) {
            case 0:
                this.script[2] = Game.readByte(data);
                this.script[8] = Game.readByte(data);
                this.script[9] = Game.readByte(data);
                return;
            case 1:
                this.script[2] = Game.readByte(data);
                this.script[3] = Game.readByte(data);
                return;
            case 2:
                this.script[2] = Game.readByte(data);
                this.script[4] = Game.readByte(data);
                this.script[5] = Game.readByte(data);
                return;
            case 3:
                this.script[2] = Game.readByte(data);
                this.script[6] = Game.readShort(data);
                this.script[7] = Game.readShort(data);
                return;
            case 4:
                this.script[9] = Game.readByte(data);
                return;
            case 5:
            case 6:
            case 7:
            case 10:
                this.script[2] = Game.readByte(data);
                return;
            case 8:
                this.script[2] = Game.readByte(data);
                this.script[10] = Game.readByte(data);
                this.script[9] = Game.readByte(data);
                return;
            case 9:
                this.script[9] = Game.readByte(data);
                break;
            default:
                break;
        }
    }

    /**
     * Creates a unit directly. A frame of -1 skips creating and placing the sprite, and a slot of
     * -1 skips loading a picture. The type then sets owner, drawing priority and hit points: type
     * 0 gets 1536 and moveRange 32, types 2 and 5 get 128 and moveRange 1.
     */
    public Unit(int type, int kind, int spriteSheet, int frame, byte slot, int x, int y) {
        this.type = type;
        this.kind = kind;
        this.spriteSheet = spriteSheet;
        if (frame != -1) {
            this.sprite = new Sprite(frame);
            // loadSheet may change Game.randomSeed. It is put back so loading art never alters the
            // random sequence.
            int savedSeed = Game.randomSeed;
            this.sprite.loadSheet(this.spriteSheet);
            Game.randomSeed = savedSeed;
            this.sprite.frame = frame;
            this.sprite.detached = false;
            this.sprite.slot = slot;
            setPosition(x, y);
        }
        if (slot != -1) {
            Game.loadPicture(slot);
        }
        // Priority 2 is the default. evaluateTarget treats a priority 2 target as seen from any
        // direction and without a line check, so only the types lowered to 1 below lose that.
        this.sprite.priority = 2;
        switch (this.type) {
            case 0:
                this.ownerId = Game.nextOwnerId;
                this.sprite.priority = 1;
                this.maxHp = 1536;
                this.hp = 1536;
                this.moveRange = 32;
                return;
            case 2:
            case 5:
                this.ownerId = Game.nextOwnerId;
                this.sprite.priority = 1;
                this.maxHp = 128;
                this.hp = 128;
                this.moveRange = 1;
                return;
            case 6:
                // Type 6 kinds 0, 1, 5, 7 and 8 start hidden; every other kind starts visible.
                if (this.kind != 1 && this.kind != 0 && this.kind != 5 && this.kind != 7 && this.kind != 8) {
                    this.sprite.visible = true;
                } else {
                    this.sprite.visible = false;
                }
                this.attackTimer = -1;
                return;
            case 10:
                this.sprite.visible = true;
                this.ownerId = 127;
                return;
            default:
                this.attackTimer = -1;
                return;
        }
    }

    /**
     * Reads one map record in a fixed order: x and y shorts, frame, type, kind, sheet and picture
     * slot bytes, then moveRange, type 2 extras, waypoint count and pairs. The reads must stay in
     * this order or every later field shifts. ownerId comes from the caller.
     */
    public Unit(byte[] data, short ownerId) {
        short x = Game.readShort(data);
        short y = Game.readShort(data);
        this.sprite = new Sprite(Game.readByte(data));
        this.type = Game.readByte(data);
        this.kind = Game.readByte(data);
        this.spriteSheet = Game.readByte(data);
        int savedSeed = Game.randomSeed;
        this.sprite.loadSheet(this.spriteSheet);
        Game.randomSeed = savedSeed;
        setPosition(x, y);
        this.sprite.slot = Game.readByte(data);
        Game.loadPicture(this.sprite.slot);
        this.sprite.visible = true;
        this.sprite.priority = 1;
        if (this.type == 2) {
            if (this.kind == 2) {
                // Kind 2 starts in state 6 with the alternate sprite block; its reload period is
                // the stored byte plus 0 to 19 at random, so units with equal data fire out of
                // step.
                this.attackTimer = Game.readByte(data);
                this.attackTimer += Math.abs(Game.rng.nextInt()) % 20;
                this.state = 6;
                this.subState = 7;
            } else if (this.kind == 6) {
                this.state = 6;
            }
        }
        // homeFrame must be set before the kind 5 setState call below, since setState's type 2
        // branch adds offsets to it.
        this.homeFrame = this.sprite.frame;
        this.moveRange = Game.readByte(data);
        if (this.type == 2) {
            switch (this.kind) {
                case 4:
                    this.ammo = Game.readByte(data);
                    this.respawnSeconds = Game.readByte(data);
                    break;
                case 5:
                    this.heading = Game.readShort(data);
                    // Negative headings get 360 added, so -90 becomes 270. facing is then (heading
                    // + 22) / 45 + 2 masked to 0..7: 270 gives 292 / 45 = 6, plus 2 is 8, masked
                    // to 0; 90 gives 2 + 2 = 4.
                    if (this.heading < 0) {
                        this.heading += 360;
                    }
                    this.facing = (byte) ((this.heading + 22) / 45 + 2 & 7);
                    setState((byte) 0);
                    break;
                default:
                    break;
            }
        }
        this.waypointCount = Game.readByte(data);
        if (this.waypointCount > 0) {
            this.waypointX = new short[this.waypointCount];
            this.waypointY = new short[this.waypointCount];
            for (int i = 0; i < this.waypointCount; i++) {
                this.waypointX[i] = Game.readShort(data);
                this.waypointY[i] = Game.readShort(data);
            }
        }
        // Kind 3 takes no part in targeting: it gets no targetTable, draws beneath others and is
        // detached, which makes isUnderCursor ignore it.
        if (this.type == 2) {
            if (this.kind == 3) {
                this.sprite.priority = 0;
                this.sprite.detached = true;
            } else {
                initTargets();
                // initTargets sets state 4 when waypoints exist. Pointing at the last waypoint
                // makes think's first advance wrap to index 0; kind 4 stays at 0, so its first
                // advance goes to 1.
                if (this.state == 4 && this.kind != 4) {
                    this.waypointIndex = (short) (this.waypointCount - 1);
                }
            }
        }
        this.ownerId = ownerId;
    }

    /**
     * Resets targeting: one row per unit in Game.unitCount, each marked as no target (action -1,
     * distance 4900) with targetSlot 0, then each existing unit is evaluated. Starting all
     * distances at 4900 lets the first qualifying unit beat row 0's placeholder in
     * evaluateTarget's <= test. Any waypoint puts the unit in patrol state 4 first.
     */
    private void initTargets() {
        if (this.waypointCount > 0) {
            this.state = 4;
        }
        this.targetTable = new int[Game.unitCount][TT_COLUMNS1];
        this.targetSlot = 0;
        for (int i = 0; i < Game.unitCount; i++) {
            this.targetTable[i][TT_ACTION] = -1;
            this.targetTable[i][TT_DIST1] = 4900;
            if (TileMap.entities[i] != null) {
                evaluateTarget(i);
            }
        }
    }

    /**
     * Drops the waypoint arrays and the sprite; with remove set it also clears the shared picture
     * in Game.pictures at this sprite's slot. The slot is read before sprite is nulled, and most
     * other methods dereference sprite, so none may run on the unit afterwards.
     */
    public final void release(boolean remove) {
        if (remove) {
            Game.pictures[this.sprite.slot] = null;
        }
        this.waypointX = null;
        this.waypointY = null;
        this.sprite = null;
    }

    /**
     * TileMap.traceLine returns where the trace from this sprite toward (x, y) stopped; the line
     * is clear only when that point is the target itself.
     */
    private boolean hasClearLine(int x, int y, byte collisionType) {
        int[] result = TileMap.traceLine(this.sprite.x, this.sprite.y, x, y, collisionType, false);
        return result[0] == x && result[1] == y;
    }

    /**
     * Scores unit enemy as a target from this sprite's position. It must lie within 69 pixels on
     * each axis and in front of facing, unless its priority is 2. Its squared distance must then
     * be within range, no larger than the current best row's, and the line must be clear, again
     * skipped for priority 2. Example: dx 30 and dy 40 give 2500, under 5476, so it wins when the
     * best so far is 2500 or more. A win clears the old best's action, stores the shooting
     * direction and moves targetSlot.
     */
    private void evaluateTarget(int enemy) {
        Sprite aim = TileMap.entities[enemy].sprite;
        this.targetTable[enemy][TT_DX1] = aim.x - this.sprite.x;
        this.targetTable[enemy][TT_DY1] = aim.y - this.sprite.y;
        if (Math.abs(this.targetTable[enemy][TT_DX1]) < 70 && Math.abs(this.targetTable[enemy][TT_DY1]) < 70
                && (isInDirection(this.facing, this.targetTable[enemy][TT_DX1], this.targetTable[enemy][TT_DY1]) || aim.priority == 2)) {
            this.targetTable[enemy][TT_DIST1] = this.targetTable[enemy][TT_DX1] * this.targetTable[enemy][TT_DX1] + this.targetTable[enemy][TT_DY1] * this.targetTable[enemy][TT_DY1];
            // Units in states 2, 3 or 9 get the larger squared range 12544 (112 pixels) instead of
            // 5476 (74). Inside the axis box the gap matters only for far diagonals: dx = dy = 60
            // gives 7200, which only the larger range accepts.
            int maxDistance = this.state != 3 && this.state != 9 && this.state != 2 ? 5476 : 12544;
            if (this.targetTable[enemy][TT_DIST1] <= maxDistance && this.targetTable[enemy][TT_DIST1] <= this.targetTable[this.targetSlot][TT_DIST1]
                    && (aim.priority == 2 || hasClearLine(aim.x, aim.y, (byte) 1))) {
                this.targetTable[this.targetSlot][TT_ACTION] = -1;
                this.targetTable[enemy][TT_ACTION] = directionOf(this.targetTable[enemy][TT_DX1], this.targetTable[enemy][TT_DY1], false);
                this.targetSlot = enemy;
                return;
            }
        }
        // 4900 (70²) marks "not a aim". It is larger than any distance inside the 70-pixel
        // box along one axis, so a later real aim wins the <= comparison.
        this.targetTable[enemy][TT_DIST1] = 4900;
        this.targetTable[enemy][TT_ACTION] = -1;
    }

    /**
     * Variant for kind 5, measured from getAimPoint to the target's x and vertical anchor. The box
     * is 95 pixels and the squared range 8836 (94 pixels), and the current target needs no facing
     * check, so a tracked unit stays tracked while the aim swings. The line check passes if either
     * the target's origin or its anchor is visible. The stored direction is taken from the sprite
     * position, not the aim point.
     */
    private void evaluateTargetWide(int enemy) {
        Sprite aim = TileMap.entities[enemy].sprite;
        int y = TileMap.entities[enemy].getAnchor(false);
        int aimX = getAimPoint(true);
        int aimY = getAimPoint(false);
        this.targetTable[enemy][TT_DX1] = aim.x - aimX;
        this.targetTable[enemy][TT_DY1] = y - aimY;
        if (Math.abs(this.targetTable[enemy][TT_DX1]) < 95 && Math.abs(this.targetTable[enemy][TT_DY1]) < 95
                && (this.targetSlot == enemy || isInDirection(this.facing, this.targetTable[enemy][TT_DX1], this.targetTable[enemy][TT_DY1]) || aim.priority == 2)) {
            this.targetTable[enemy][TT_DIST1] = this.targetTable[enemy][TT_DX1] * this.targetTable[enemy][TT_DX1] + this.targetTable[enemy][TT_DY1] * this.targetTable[enemy][TT_DY1];
            if (this.targetTable[enemy][TT_DIST1] <= 8836 && this.targetTable[enemy][TT_DIST1] <= this.targetTable[this.targetSlot][TT_DIST1]
                    && (TileMap.entities[enemy].sprite.priority == 2 || hasClearLine(aim.x, aim.y, (byte) 1) || hasClearLine(aim.x, y, (byte) 1))) {
                this.targetTable[this.targetSlot][TT_ACTION] = -1;
                this.targetTable[enemy][TT_ACTION] = directionOf(aim.x - this.sprite.x, aim.y - this.sprite.y, false);
                this.targetSlot = enemy;
                return;
            }
        }
        // Misses are marked 8856, above the 8836 limit; updateAim and think test for this exact
        // value to mean no target.
        this.targetTable[enemy][TT_DIST1] = 8856;
        this.targetTable[enemy][TT_ACTION] = -1;
    }

    public final void setPosition(int x, int y) {
        this.sprite.x = x;
        this.sprite.y = y;
    }

    /**
     * Draws one unit: a ground marker for the controllable squad unit, the sprite, then per-type
     * overlays such as fire lines, the focus bar, the health bar and the pulse. Type 7 is never
     * drawn.
     */
    public final void paint(Graphics g) {
        if (this.type == 7) {
            return;
        }
        // The marker is a 14 by 10 ellipse around the player's squad unit, shown unless
        // Game.unlocked[7] is 4 or healCountdown is 0 or more.
        if (Game.unlocked[7] != 4 && this.type == 0 && this.kind != 3 && this.ownerId == Game.playerSlot && healCountdown < 0) {
            g.setColor(4239376);
            g.fillArc(this.sprite.x - Game.cameraX - 5, this.sprite.y - Game.cameraY - 5, 14, 10, 0, 360);
        }
        // Type 10 is hidden while healCountdown is positive unless its frame is 9.
        if (this.type != 10 || this.sprite.frame == 9 || healCountdown <= 0) {
            this.sprite.draw(g, 0);
        }
        if (this.type == 0) {
            // With one unit left, the vehicle advances and draws Game.captain on top while the
            // player's sprite is not looping.
            if (this.kind == 3 && Game.unitCount == 1) {
                if (!TileMap.entities[Game.playerSlot].sprite.loop) {
                    Game.captain.sprite.advance();
                    Game.rebuildPanel();
                    Game.captain.sprite.draw(g, 0);
                }
            } else if (Game.gameMode == 0 && (this.kind == 1 && Game.flags[2] || this.kind == 0 && Game.flags[2])) {
                drawAttackLine(g, this.ownerId, -1);
            } else if (this.kind == 2 && healCountdown > 0 && healCountdown < 24) {
                drawFocusBar(g);
            }
        } else if (this.type == 2 && this.state == 2 && this.kind != 1 && (Game.gameMode == 0 || Game.gameMode == 3)) {
            drawAttackLine(g, this.ownerId, this.targetSlot);
        }
        // A unit that draws its health bar returns here and skips the pulse. Type 2 kind 6 units
        // in state 6 get no bar; damage also ignores them then.
        if (this.activated && this.inView && (this.type != 2 || this.kind != 6 || this.state != 6)) {
            drawHealthBar(g);
            return;
        }
        if (this.type == 10 && this.sprite.frame == 5) {
            drawPulse(g);
        }
    }

    /**
     * Animates an ellipse around the hero on each call. Starting at width 106 with step -15 it
     * goes 91, 76, 61, 46; 46 is below 53, so both steps flip and it climbs back to 106, where
     * they flip again. Height moves in step by 10. The colour switches while countdown is
     * positive.
     */
    private static void drawPulse(Graphics g) {
        if (countdown > 0) {
            g.setColor(16711680);
        } else {
            g.setColor(4239376);
        }
        pulseW += pulseStepW;
        pulseH += pulseStepH;
        if (pulseW < 53 || pulseW >= 106) {
            pulseStepW = -pulseStepW;
            pulseStepH = -pulseStepH;
        }
        g.drawArc(Game.hero.sprite.x - Game.cameraX - (pulseW >> 1), Game.hero.sprite.y - Game.cameraY - (pulseH >> 1), pulseW, pulseH, 0, 360);
    }

    /**
     * Returns whether (dx, dy) lies ahead of direction viewDir: each axis of
     * Game.dirTable[viewDir] adds +d, -d or nothing by its sign, and the sum must be positive. For
     * a row of (0, -1) only dy < 0 passes; for a diagonal row both axes add, so the test is a
     * half-plane across the diagonal. A point on the dividing line counts as behind.
     */
    private static boolean isInDirection(byte viewDir, int dx, int dy) {
        int cross = 0;
        if (Game.dirTable[viewDir][0] < 0) {
            cross = -dx;
        } else if (Game.dirTable[viewDir][0] > 0) {
            cross = dx;
        }
        if (Game.dirTable[viewDir][1] < 0) {
            cross -= dy;
        } else if (Game.dirTable[viewDir][1] > 0) {
            cross += dy;
        }
        if (cross > 0) {
            return true;
        }
        return false;
    }

    /**
     * Centre of the current frame's box on one axis: origin subtracted, half the size added.
     * Origins are stored as bytes and masked with 0xff to read 0 to 255. Example: x 100, originX 8
     * and width 20 give 102.
     */
    public final int getAnchor(boolean getX) {
        short frame = Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim];
        if (getX) {
            return this.sprite.x - (Sprite.originX[this.spriteSheet][frame] & 0xff) + (Sprite.frameWidth[this.spriteSheet][frame] >> 1);
        }
        return this.sprite.y - (Sprite.originY[this.spriteSheet][frame] & 0xff) + (Sprite.frameHeight[this.spriteSheet][frame] >> 1);
    }

    /**
     * Tests the current frame's box against the 128 by 104 play area at the camera, with the HUD
     * below 104, and stores the result in inView. Any overlap counts; the box must lie wholly
     * left, right, above or below to be off screen.
     */
    public final boolean isOnScreen() {
        int x = this.sprite.x - (Sprite.originX[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]] & 0xff) - Game.cameraX;
        if (x + Sprite.frameWidth[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]] < 0 || x > 128) {
            this.inView = false;
            return false;
        }
        int y = this.sprite.y - (Sprite.originY[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]] & 0xff) - Game.cameraY;
        if (y + Sprite.frameHeight[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]] < 0 || y > 104) {
            this.inView = false;
            return false;
        }
        this.inView = true;
        return true;
    }

    /**
     * Enters state aState and picks this type's animation. Type 0 uses offset + state * 8 + facing
     * with kind offsets 24 and 48, so kind 1 walking (state 1) facing 2 plays 24 + 8 + 2 = 34.
     * Type 2 uses homeFrame plus a state offset and also sets timers and visibility. state is
     * written last, so branches can compare the old state with aState.
     */
    public final void setState(byte aState) {
        int offset = 0;
        int anim = 0;
        switch (this.type) {
            case 0:
                switch (this.kind) {
                    case 1:
                        offset = 24;
                        break;
                    case 2:
                        offset = 48;
                        break;
                    case 3:
                        if (this.state == aState) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
                // Re-entering the same state keeps the current animation position instead of
                // restarting it; a change sets needsRepath true for state 1 and false for any
                // other state.
                if (this.state != aState) {
                    this.needsRepath = aState == 1;
                } else {
                    anim = this.sprite.anim;
                }
                if (this.kind != 3 && aState != 12) {
                    this.sprite.setAnim(offset + (aState << 3) + this.facing, anim);
                }
                // State 2 hides the plain sprite and state 1 shows it again.
                if (aState == 2) {
                    this.sprite.visible = false;
                    break;
                }
                if (aState == 1) {
                    this.sprite.visible = true;
                    break;
                }
                // Boarding: the unit snaps to the vehicle's x and plays animation 92 + kind; no
                // facing animation was set for state 12 above.
                if (aState == 12) {
                    Unit car = TileMap.entities[this.targetId];
                    this.sprite.x = car.sprite.x;
                    this.sprite.setAnim(92 + this.kind, 0);
                }
                break;
            case 2: {
                // For type 2, animOffset is added to homeFrame. A negative facing is treated as 0
                // so the index stays inside the sheet.
                int animOffset = this.facing >= 0 ? this.facing : 0;
                // Every type 2 state starts hidden and non-looping; only the cases below that need
                // it turn these back on.
                this.sprite.visible = false;
                this.sprite.loop = false;
                switch (aState) {
                    case 0:
                    case 3:
                    case 9:
                        this.sprite.loop = true;
                        this.timer = 30;
                        if (aState == 3) {
                            // Aim delay: 40 ticks for kind 5, 25 for homeFrame 40 layouts, else
                            // 15; states 0 and 9 keep 30.
                            this.timer = this.kind == 5 ? (short) 40 : (short) (this.homeFrame == 40 ? 25 : 15);
                        }
                        this.needsRepath = false;
                        if (this.kind == 2 && this.subState == 7) {
                            animOffset += 24;
                        }
                        break;
                    case 1:
                        animOffset += 8;
                        this.sprite.visible = true;
                        this.timer = 1;
                        this.needsRepath = true;
                        break;
                    case 2:
                        if (this.homeFrame == 40) {
                            animOffset += 8;
                        } else if (this.kind == 2) {
                            if (this.subState == 7) {
                                animOffset += 32;
                            }
                        } else if (this.kind == 5) {
                            animOffset += this.homeFrame == 0 ? 16 : 8;
                        } else if (this.kind == 6) {
                            animOffset += 8;
                        } else {
                            animOffset += 16;
                        }
                        this.timer = 1;
                        this.needsRepath = false;
                        break;
                    case 4:
                        this.sprite.loop = true;
                        // Patrol pause of 100 + (30 - r % 30) ticks, which gives 101 to 130.
                        this.timer = (short) (100 + (30 - Math.abs(Game.rng.nextInt()) % 30));
                        this.needsRepath = false;
                        break;
                    case 6:
                        if (this.kind == 2) {
                            animOffset += 24;
                            this.sprite.loop = true;
                            // Kind 2 rests for 31 to 70 ticks and restarts its reload period.
                            this.timer = (short) (30 + (40 - Math.abs(Game.rng.nextInt()) % 40));
                            this.reloadTimer = this.attackTimer;
                            this.subState = 7;
                            break;
                        }
                        // animOffset -2 and -1 select frames just before homeFrame.
                        animOffset = -2;
                        break;
                    case 7:
                        animOffset = -1;
                        break;
                    default:
                        break;
                }
                // Example: homeFrame 40, state 1 and facing 3 play 40 + 3 + 8 = 51.
                this.sprite.setAnim(this.homeFrame + animOffset, 0);
                break;
            }
            case 13:
                // Type 13 only raises the repath flag; updateSteer picks the next waypoint when it
                // sees it.
                this.needsRepath = true;
                break;
            case 14:
                if (aState == 1) {
                    // Type 14 walking uses 12 or 24 plus facing / 2, so eight facings share four
                    // animations.
                    this.sprite.setAnim((this.kind == 1 ? 12 : 24) + (this.facing >> 1), 0);
                    this.sprite.visible = true;
                    this.sprite.loop = false;
                    this.needsRepath = true;
                }
                break;
            default:
                break;
        }
        this.state = aState;
    }

    /**
     * Per-tick behaviour of a type 0 unit, called from tick, with kind offsets matching setState.
     * State 0 realigns the idle pose, state 1 walks the waypoint list at 4 pixels per tick, and
     * state 2 waits for its animation and returns to idle.
     */
    public final void act() {
        int offset = 0;
        if (this.kind == 1) {
            offset = 24;
        } else if (this.kind == 2) {
            offset = 48;
        }
        switch (this.state) {
            case 0:
                // The idle pose is offset + facing. Frames 68 and above play to the end before
                // realigning, and nothing changes while Game.gateOpen[0] is set.
                if (this.sprite.frame - offset != this.facing && !Game.gateOpen[0]
                        && (this.sprite.frame < 68 || this.sprite.frame >= 68 && this.sprite.isAnimDone())) {
                    this.sprite.setAnim(this.facing + offset, 0);
                    return;
                }
                break;
            case 1: {
                // Walking animations are offset + 8 + facing; a mismatch after facing changed
                // restarts state 1 so the right one plays.
                if (this.sprite.frame - offset - 8 != this.facing) {
                    setState((byte) 1);
                }
                int yDist = Math.abs(this.sprite.y - this.targetY);
                int xDist = Math.abs(this.sprite.x - this.targetX);
                // Within 3 pixels on both axes the waypoint counts as reached. Passing the last
                // one ends the walk, and the first such arrival after an intro also raises event
                // 14.
                if (yDist < 4 && xDist < 4) {
                    this.waypointIndex++;
                    if (this.waypointIndex >= this.waypointCount) {
                        setState((byte) 0);
                        if (Game.introPending) {
                            Game.introPending = false;
                            Game.events[14] = true;
                        }
                        return;
                    }
                    setTarget(this.waypointX[this.waypointIndex], this.waypointY[this.waypointIndex]);
                    return;
                }
                stepTowardTarget((byte) 4);
                break;
            }
            case 2:
                if (this.sprite.isAnimDone()) {
                    setState((byte) 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns toward the position in Game.pathHint[2] and [3] and, when no target is held, adopts
     * unit Game.pathHint[0] as target with this facing before re-evaluating it, then enters state
     * 9.
     */
    private void pursueTarget() {
        this.facing = directionOf(Game.pathHint[2] - this.sprite.x, Game.pathHint[3] - this.sprite.y, false);
        if (this.targetTable[this.targetSlot][TT_ACTION] < 0) {
            this.targetSlot = Game.pathHint[0];
            this.targetTable[this.targetSlot][TT_ACTION] = this.facing;
            evaluateTarget(this.targetSlot);
        }
        setState((byte) 9);
    }

    /**
     * Occasional random turn: d = k - r % k lies in 1..k. d equal to 20 raises facing by one code
     * and d equal to k - 20 lowers it, each about once in k calls; with k = 100 these are d = 20
     * and d = 80. The mask wraps facing and the resting animation is refreshed.
     */
    private void turnRandom(int k) {
        int d = k - Math.abs(Game.rng.nextInt()) % k;
        if (d == 20) {
            this.facing++;
        }
        if (d == k - 20) {
            this.facing--;
        }
        this.facing &= 7;
        this.sprite.setAnim(this.homeFrame + this.facing, 0);
        this.needsRepath = true;
    }

    /**
     * Sets off a blast at this unit when the given unit is within 10 pixels on both axes, unless
     * this one has finished.
     */
    private void alertNear(Unit friend) {
        if (friend != null && !this.finished && Math.abs(this.sprite.x - friend.sprite.x) < 11 && Math.abs(this.sprite.y - friend.sprite.y) < 11) {
            startBlast(this.ownerId, (byte) 0);
        }
    }

    /**
     * Decision step for type 2 in tick. Kind 3 only checks for nearby units. Others refresh target
     * rows (kind 5 through updateAim), pause while the target is a dead squad unit, count timers
     * down and run the state machine, whose states include 0 idle, 1 walking, 2 the firing
     * animation, 3 an aiming delay, 4 a waypoint pause and 9 turning toward a target.
     */
    private void think() {
        if (this.kind == 3) {
            for (int i = 0; i < Game.unitCount; i++) {
                alertNear(TileMap.entities[i]);
            }
            if (this.inView && Game.gameMode == 3) {
                // In gameMode 3, units listed in TileMap.specialIndices can also set it off, but
                // only while it is on screen.
                for (int i = 0; i < TileMap.specialIndices.length; i++) {
                    if (TileMap.specialIndices[i] != -1) {
                        alertNear(TileMap.entities[TileMap.specialIndices[i]]);
                    }
                }
            }
            return;
        }
        if (this.kind != 5) {
            // Missing units get their row's action cleared so they can no longer be chosen.
            for (int i = 0; i < Game.unitCount; i++) {
                if (TileMap.entities[i] == null) {
                    this.targetTable[i][TT_ACTION] = -1;
                } else if (this.needsRepath || TileMap.entities[i].needsRepath) {
                    evaluateTarget(i);
                }
            }
        } else {
            updateAim();
        }
        // spriteSheet 11 is what tick gives a type 0 unit whose hp ran out, so a unit still aimed
        // at a dead squad member freezes unless it is walking.
        if (TileMap.entities[this.targetSlot] != null && TileMap.entities[this.targetSlot].spriteSheet == 11 && this.state != 1) {
            return;
        }
        this.timer--;
        if (this.kind == 2) {
            this.reloadTimer--;
        }
        switch (this.state) {
            case 0:
                if (this.kind == 5) {
                    // Kind 5 only watches: a row distance below the 8856 miss marker moves it to
                    // aiming.
                    if (this.targetTable[this.targetSlot][TT_DIST1] < 8856) {
                        setState((byte) 3);
                    }
                    return;
                }
                // Kind 2 whose idle timer ran out goes to state 6.
                if (this.kind == 2 && this.timer < 0) {
                    setState((byte) 6);
                    return;
                }
                if (Game.pathHint[0] >= 0) {
                    pursueTarget();
                    return;
                }
                if (this.targetTable[this.targetSlot][TT_ACTION] >= 0) {
                    this.facing = (byte) this.targetTable[this.targetSlot][TT_ACTION];
                    setState((byte) 9);
                    return;
                }
                // No target: turn at random and, except for kind 2, check again after 5 ticks.
                turnRandom(500);
                if (this.kind != 2) {
                    this.timer = 5;
                    return;
                }
                break;
            case 1:
                stepTowardTarget((byte) 2);
                // While walking at 2 pixels per tick, a fresh target or path hint interrupts the
                // walk.
                if (this.targetTable[this.targetSlot][TT_ACTION] >= 0) {
                    this.facing = (byte) this.targetTable[this.targetSlot][TT_ACTION];
                    setState((byte) 9);
                    return;
                }
                if (Game.pathHint[0] >= 0) {
                    pursueTarget();
                    return;
                }
                break;
            case 2:
                // Event 9 is fired on every tick of the firing animation except for kind 1.
                if (this.kind != 1) {
                    Game.fireEvent(9, false);
                }
                if (this.sprite.isAnimDone()) {
                    if (TileMap.entities[this.targetSlot] != null) {
                        // When the firing animation ends, kind 1 either puts an effect on the
                        // target (one unit left) or splashes. The splash gives ARMOUR to the
                        // target and to every other squad unit within 32 pixels (1024 squared),
                        // hurts those others at once and then starts a blast at the target.
                        if (this.kind == 1) {
                            if (Game.unitCount == 1) {
                                TileMap.entities[this.targetSlot].spawnBullet((byte) 13, (byte) 8, (byte) 6);
                                this.targetIndex = -1;
                            } else {
                                for (int i = 0; i < 3; i++) {
                                    if (i == this.targetSlot) {
                                        ARMOUR[i] = true;
                                    } else if (TileMap.entities[i] != null) {
                                        int dx = TileMap.entities[this.targetSlot].sprite.x - TileMap.entities[i].sprite.x;
                                        int dy = TileMap.entities[this.targetSlot].sprite.y - TileMap.entities[i].sprite.y;
                                        if (dx * dx + dy * dy < 1024) {
                                            ARMOUR[i] = true;
                                            TileMap.entities[i].damage(EXPLOSION_DAMAGE[this.kind]);
                                            Game.dirty[i] = true;
                                        }
                                    }
                                }
                                startBlast(this.targetSlot, (byte) 0);
                            }
                        }
                        // The direct hit and the return to aiming happen only when Game.roundTimer
                        // is negative; otherwise the unit goes back to idle. A kind 2 unit whose
                        // reload period ran out goes to state 6 instead.
                        if (Game.roundTimer < 0) {
                            TileMap.entities[this.targetSlot].damage(EXPLOSION_DAMAGE[this.kind]);
                            Game.dirty[this.targetSlot] = true;
                        }
                    }
                    if (Game.roundTimer < 0) {
                        setState((byte) 3);
                        if (this.kind == 2 && this.reloadTimer < 0) {
                            setState((byte) 6);
                            return;
                        }
                        break;
                    }
                    setState((byte) 0);
                    return;
                }
                break;
            case 3:
                // A kind 5 whose row distance is 4900 goes back to idle.
                if (this.kind == 5 && this.targetTable[this.targetSlot][TT_DIST1] == 4900) {
                    setState((byte) 0);
                    return;
                }
                if (this.targetTable[this.targetSlot][TT_ACTION] >= 0) {
                    // While aiming, facing follows the target's direction and the shot starts once
                    // the aim delay falls below zero; losing the target returns kind 5 to idle and
                    // others to state 9.
                    if (this.targetTable[this.targetSlot][TT_ACTION] != this.facing) {
                        this.facing = (byte) this.targetTable[this.targetSlot][TT_ACTION];
                        this.sprite.setAnim(this.facing + this.homeFrame, 0);
                    }
                    if (this.timer < 0) {
                        setState((byte) 2);
                        return;
                    }
                    break;
                }
                setState(this.kind == 5 ? (byte) 0 : (byte) 9);
                return;
            case 4:
                // When the pause ends the next waypoint is chosen; past the end it wraps to 0, or
                // to 1 for kind 4, and setTarget switches to walking state 1. Until then the unit
                // turns at random, and a target seen meanwhile wins.
                if (this.timer < 0) {
                    this.waypointIndex++;
                    if (this.waypointIndex >= this.waypointCount) {
                        if (this.kind != 4) {
                            this.waypointIndex = 0;
                        } else {
                            this.waypointIndex = 1;
                        }
                    }
                    setTarget(this.waypointX[this.waypointIndex], this.waypointY[this.waypointIndex]);
                } else {
                    turnRandom(100);
                }
                if (Game.pathHint[0] >= 0) {
                    pursueTarget();
                    return;
                }
                if (this.targetTable[this.targetSlot][TT_ACTION] >= 0) {
                    this.facing = (byte) this.targetTable[this.targetSlot][TT_ACTION];
                    setState((byte) 9);
                    return;
                }
                break;
            case 6:
                // A kind 2 in state 6 returns to idle when its timer is out, unless the hero is
                // targeting it.
                if (this.kind == 2 && this.timer < 0 && this.ownerId != Game.hero.targetId) {
                    setState((byte) 0);
                }
                if (this.kind == 2 && Game.pathHint[0] >= 0) {
                    pursueTarget();
                    return;
                }
                if (this.targetTable[this.targetSlot][TT_ACTION] >= 0) {
                    this.facing = (byte) this.targetTable[this.targetSlot][TT_ACTION];
                    // A kind 6 in state 6 that sees a target plays the state 7 animation first;
                    // others go straight to state 9.
                    if (this.kind == 6 && this.state == 6) {
                        setState((byte) 7);
                        return;
                    }
                    setState((byte) 9);
                    return;
                }
                turnRandom(500);
                // Resting pose: 65 for kind 6, otherwise homeFrame + facing + 24.
                this.sprite.setAnim(this.kind == 6 ? 65 : this.homeFrame + this.facing + 24, 0);
                return;
            case 7:
                if (this.sprite.isAnimDone()) {
                    setState((byte) 9);
                    return;
                }
                break;
            case 9:
                // Kind 6 on frame 66 switches back to its facing pose once that animation ends.
                if (this.kind == 6 && this.sprite.frame == 66 && this.sprite.isAnimDone()) {
                    this.sprite.setAnim(this.facing + this.homeFrame, 0);
                }
                if (this.targetTable[this.targetSlot][TT_ACTION] >= 0) {
                    // Aim when already facing the target and within squared distance 7086, else
                    // turn toward it; either way the timer restarts at 30.
                    if (this.targetTable[this.targetSlot][TT_ACTION] == this.facing && this.targetTable[this.targetSlot][TT_DIST1] <= 7086) {
                        setState((byte) 3);
                    } else {
                        this.facing = (byte) this.targetTable[this.targetSlot][TT_ACTION];
                        this.sprite.setAnim(this.facing + this.homeFrame, 0);
                    }
                    this.timer = 30;
                    return;
                }
                // After 30 quiet ticks, units with waypoints resume walking toward their current
                // waypoint, kind 2 goes to state 6, kind 6 stays, and others go idle.
                if (this.timer < 0) {
                    if (this.waypointCount > 0) {
                        this.facing = directionOf(this.waypointX[this.waypointIndex] - this.sprite.x, this.waypointY[this.waypointIndex] - this.sprite.y, false);
                        setState((byte) 1);
                        stepTowardTarget((byte) 2);
                        return;
                    }
                    if (this.kind == 2) {
                        setState((byte) 6);
                        return;
                    }
                    if (this.kind != 6) {
                        setState((byte) 0);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fixed-position type 2 behaviour used by updateLate. From idle or a waypoint pause it starts
     * firing facing 4 without calling setState, so the animation is not changed. Each finished
     * firing animation hurts unit 0 by EXPLOSION_DAMAGE[kind]; then it aims until timer reaches
     * exactly 0 and fires again.
     */
    private void updateGuard() {
        switch (this.state) {
            case 0:
            case 4:
                this.state = 2;
                this.facing = 4;
                break;
            case 2:
                if (this.sprite.isAnimDone()) {
                    if (TileMap.entities[0] != null) {
                        TileMap.entities[0].damage(EXPLOSION_DAMAGE[this.kind]);
                        Game.dirty[0] = true;
                        Game.fireEvent(9, false);
                    }
                    setState((byte) 3);
                    return;
                }
                break;
            case 3:
                if (this.timer == 0) {
                    setState((byte) 2);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 2 behaviour used by update: off screen, the unit walks to a free spot near the screen
     * edge; on screen it fires at unit 0 as updateGuard does. Game.spawnCount limits the spot
     * choices to 8.
     */
    private void updatePatrol() {
        switch (this.state) {
            case 0:
                if (this.inView) {
                    this.state = 2;
                    this.facing = 4;
                    break;
                }
                if (Game.spawnCount < 8) {
                    int x;
                    int dx;
                    // A unit left of the hero enters on the left: x is the camera edge plus 0 to
                    // 31 plus its frame width, and dx moves right by half the width plus up to one
                    // width more. Otherwise it mirrors this from the right edge at cameraX + 128.
                    if (this.sprite.x < Game.hero.sprite.x) {
                        x = Game.cameraX + Math.abs(Game.rng.nextInt() % 32) + Sprite.frameWidth[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]];
                        dx = (Sprite.frameWidth[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]] >> 1)
                                + Math.abs(Game.rng.nextInt() % Sprite.frameWidth[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]]);
                    } else {
                        x = Game.cameraX + 128 - Math.abs(Game.rng.nextInt() % 32) - Sprite.frameWidth[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]];
                        dx = -((Sprite.frameWidth[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]] >> 1)
                                + Math.abs(Game.rng.nextInt() % Sprite.frameWidth[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]]));
                    }
                    // Units with y of 75 or more are kept at most 64 pixels past
                    // TileMap.maxScrollX.
                    if (x > TileMap.maxScrollX + 64 && this.sprite.y >= 75) {
                        x = TileMap.maxScrollX + 64;
                    }
                    boolean again;
                    // x slides by dx until isPathClear accepts it, so the spot does not overlap
                    // another unit.
                    do {
                        again = false;
                        if (!isPathClear(x)) {
                            again = true;
                            x += dx;
                        }
                    } while (again);
                    setTarget(x, this.sprite.y);
                    Game.spawnCount++;
                    Game.actionCount++;
                }
                break;
            case 1:
                stepTowardTarget((byte) 3);
                // A walking unit returns to idle when it is off screen beyond that limit with a
                // clear column, so a new spot gets chosen.
                if (!this.inView && Game.spawnCount <= 8 && isPathClear(this.sprite.x) && this.sprite.x > TileMap.maxScrollX + 64 && this.sprite.y >= 75) {
                    setState((byte) 0);
                }
                break;
            case 2:
                if (this.sprite.isAnimDone()) {
                    if (TileMap.entities[0] != null) {
                        TileMap.entities[0].damage(EXPLOSION_DAMAGE[this.kind]);
                        Game.dirty[0] = true;
                        Game.fireEvent(9, false);
                    }
                    setState((byte) 3);
                }
                break;
            case 3:
                // Next shot when the aim timer reaches 0; leaving the screen returns to idle.
                if (this.timer == 0) {
                    setState((byte) 2);
                }
                if (!this.inView) {
                    setState((byte) 0);
                }
                break;
            case 4:
                this.state = 0;
                break;
            default:
                break;
        }
        this.sprite.advance();
    }

    /**
     * Checks whether column cx is free for this unit. For each other actor from index 1, it
     * overlaps when either edge cx ± half this frame's width falls strictly inside that actor's
     * frame horizontally and that actor stands at or below this unit by no more than its own frame
     * height. Walking actors are tested at their targetX.
     */
    private boolean isPathClear(int cx) {
        for (int i = 1; i < Game.actorCount; i++) {
            Unit u;
            if (i != this.ownerId && (u = TileMap.entities[i]) != null) {
                int uO = Sprite.frameWidth[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]] >> 1;
                int x = u.state == 1 ? u.targetX : u.sprite.x - Sprite.originX[u.spriteSheet][Sprite.frameLookup[u.spriteSheet][u.sprite.frame][u.sprite.anim]];
                if ((x < cx + uO && x + Sprite.frameWidth[u.spriteSheet][Sprite.frameLookup[u.spriteSheet][u.sprite.frame][u.sprite.anim]] > cx + uO
                        || x < cx - uO && x + Sprite.frameWidth[u.spriteSheet][Sprite.frameLookup[u.spriteSheet][u.sprite.frame][u.sprite.anim]] > cx - uO)
                        && u.sprite.y >= this.sprite.y
                        && u.sprite.y - this.sprite.y <= Sprite.frameHeight[u.spriteSheet][Sprite.frameLookup[u.spriteSheet][u.sprite.frame][u.sprite.anim]]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the cursor is within 53 pixels of the unit's frame centre (2809 = 53 squared).
     */
    private static boolean inDangerZone(int owner) {
        int dx = cursorX - TileMap.entities[owner].getAnchor(true);
        int dy = cursorY - TileMap.entities[owner].getAnchor(false);
        if (dx * dx + dy * dy > 2809) {
            return false;
        }
        return true;
    }

    /**
     * True when blast slot index lies within 32 pixels of the unit's frame centre (1024 = 32
     * squared).
     */
    private static boolean inRange(int who, int index) {
        int dx = slotX[index] - TileMap.entities[who].getAnchor(true);
        int dy = slotY[index] - TileMap.entities[who].getAnchor(false);
        if (dx * dx + dy * dy > 1024) {
            return false;
        }
        return true;
    }

    /**
     * Per-tick step for one game mode: refreshes inView, counts active units in Game.actionCount,
     * lowers timer and runs the type's behaviour. Type 0 is pinned to the screen centre and
     * finishes at zero hp; type 2 plays death, patrols, takes player fire and counts kills.
     */
    public final void update() {
        isOnScreen();
        // Units within 11 pixels of either level edge never count as in view.
        if (this.sprite.x < 11 || this.sprite.x > TileMap.maxScrollX + 128 - 11) {
            this.inView = false;
        }
        if (this.inView || this.state == 1) {
            Game.actionCount++;
        }
        if (this.timer > 0) {
            this.timer--;
        }
        switch (this.type) {
            case 0:
                this.inView = false;
                setPosition(Game.cameraX + 64, this.sprite.y);
                if (this.hp <= 0) {
                    this.finished = true;
                    return;
                }
                break;
            case 2:
                if (updateDeath()) {
                    return;
                }
                updatePatrol();
                // Hit by the player while Game.flags[1] is set: 120 damage and an effect from
                // slots 0 to 4.
                if (Game.flags[1] && Game.hero.targetId == this.ownerId) {
                    damage(120);
                    spawnBullet((byte) 0, (byte) 5, (byte) 5);
                }
                // playAnim(83) starts a death animation, so the next update returns early through
                // updateDeath.
                if (this.hp <= 0) {
                    playAnim(83);
                    finish();
                    kills++;
                    return;
                }
                break;
            case 5:
                if (this.kind == 5 && Game.flags[1] && Game.hero.targetId == this.ownerId) {
                    damage(120);
                }
                if (this.hp <= 0) {
                    this.finished = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-tick step for another mode: type 2 units in view act as guards and die at once when the
     * player hits them; type 5 units finish when hit or when their timer runs out on screen.
     */
    public final void updateLate() {
        if (this.timer > 0) {
            this.timer--;
        }
        switch (this.type) {
            case 0:
                if (this.hp <= 0) {
                    this.finished = true;
                }
                return;
            case 2:
                if (this.inView && !updateDeath()) {
                    updateGuard();
                    // The player's fire kills the guard under the cursor (hero.targetId).
                    if (Game.flags[1] && Game.hero.targetId == this.ownerId) {
                        playAnim(83);
                        finish();
                        this.reloadTimer = 3;
                    }
                    break;
                }
                return;
            case 5:
                // Only a hit while timer is still non-zero fires event 5, counts in Game.counts[4]
                // and takes 20 from Game.budget; a timeout finishes the unit with no penalty.
                // reloadTimer 12 is set in both cases.
                if (Game.flags[1] && Game.hero.targetId == this.ownerId || this.inView && this.timer == 0 && !this.finished) {
                    this.finished = true;
                    this.reloadTimer = 12;
                    if (this.timer != 0) {
                        Game.fireEvent(5, false);
                        Game.counts[4]++;
                        Game.budget -= 20;
                    }
                }
                break;
            default:
                break;
        }
        this.sprite.advance();
    }

    /**
     * Main per-tick step, active for type 10, while Game.roundTimer is negative, or when
     * pendingExit is set. It refreshes inView and then runs the long per-type branch; most
     * branches end by advancing the sprite.
     */
    public final void tick() {
        isOnScreen();
        Unit player = TileMap.entities[Game.playerSlot];
        if (this.type == 10 || Game.roundTimer < 0 || this.pendingExit) {
            switch (this.type) {
                case 0:
                    // Group 11 marks a squad unit already converted to its death animation below.
                    // Once it ends the unit finishes, and if it was the player's unit the round
                    // gets no winner.
                    if (this.sprite.group == 11) {
                        Game.events[11] = true;
                        Game.refreshView();
                        this.sprite.loop = false;
                        if (!this.sprite.isAnimDone()) {
                            this.sprite.advance();
                            return;
                        }
                        this.finished = true;
                        Game.events[11] = true;
                        if (this.ownerId == Game.playerSlot) {
                            Game.setWinner((short) -1);
                            Game.updateHud();
                        }
                        return;
                    }
                    if (this.timer > 0) {
                        this.timer--;
                    }
                    // Recently hurt units keep reloadTimer above 0; each tick it drops, their bar
                    // is redrawn and, for units other than the player's, the panel is repainted so
                    // drawHud shows the highlight.
                    if (this.reloadTimer > 0) {
                        this.reloadTimer--;
                        if (this.kind != 3) {
                            if (this.ownerId != Game.playerSlot) {
                                Game.events[11] = true;
                                Game.events[12] = true;
                            }
                            Game.dirty[this.ownerId] = true;
                        }
                    }
                    // Kind 3 is the vehicle. In gameMode 3 it moves 4 pixels per held direction
                    // key, carries its attached slots and calls reinforcements on fire.
                    if (this.kind == 3) {
                        if (Game.gameMode == 3) {
                            reinforceCooldown--;
                            for (int i = 0; i < Game.slots.length; i++) {
                                // Effect slots below 22 whose targetId is this vehicle move with
                                // it.
                                if (Game.slots[i] != null && Game.slots[i].targetId == this.ownerId && i < 22) {
                                    Game.slots[i].setPosition(this.sprite.x, this.sprite.y);
                                }
                            }
                            // While Game.events[16] is set, only smoke is updated and input is
                            // ignored.
                            if (Game.events[16]) {
                                updateSmoke();
                                return;
                            }
                            if ((Game.input & (Game.RIGHT | Game.KEY_6)) != 0) {
                                Game.nudge(4, 0);
                            } else if ((Game.input & (Game.LEFT | Game.KEY_4)) != 0) {
                                Game.nudge(-4, 0);
                            }
                            if ((Game.input & (Game.UP | Game.KEY_2)) != 0) {
                                Game.nudge(0, -4);
                            }
                            if ((Game.input & (Game.DOWN | Game.KEY_8)) != 0) {
                                Game.nudge(0, 4);
                            }
                            if ((Game.input & (Game.FIRE | Game.KEY_5)) != 0) {
                                spawnReinforce();
                            }
                        }
                        this.sprite.loop = false;
                        this.sprite.visible = false;
                        // With one unit left, the hero fires from slots 0 to 4 on every tick.
                        if (Game.unitCount == 1) {
                            Game.hero.spawnBullet((byte) 0, (byte) 5, (byte) 4);
                        }
                        // When a turn or shot animation ends, the driving animation for moveDir
                        // plays. Staying in animation 0 for 18 ticks plays animation 6; rollCount
                        // then restarts from rng % 8, which Java keeps signed, so the next wait is
                        // 11 to 25 ticks.
                        if (this.sprite.isAnimDone()) {
                            if (this.moveDir == -1) {
                                this.sprite.anim = 0;
                                this.sprite.loop = true;
                                this.sprite.visible = true;
                            } else {
                                byte anim = ANIM_BY_DIR_SMALL[this.moveDir];
                                if (this.sprite.frame != anim) {
                                    this.sprite.setAnim(anim, 0);
                                } else if (this.sprite.frame == ANIM_BY_DIR_SMALL[0]) {
                                    this.rollCount++;
                                    if (this.rollCount == 18) {
                                        this.sprite.setAnim(6, 0);
                                        this.rollCount = Game.rng.nextInt() % 8;
                                    }
                                }
                            }
                        }
                        // Trace: idleTimer drops below 0, burstCount goes to 0 and fires; the next
                        // two ticks fire at 1 and 2, and 2 resets burstCount to -1. idleTimer
                        // restarts at 50 after each shot.
                        this.idleTimer--;
                        if (this.idleTimer < 0 || this.burstCount >= 0) {
                            this.idleTimer = 50;
                            this.burstCount++;
                            spawnBullet((byte) 22, (byte) 3, (byte) 7);
                        }
                        if (this.burstCount == 2) {
                            this.burstCount = -1;
                        }
                        // Not walking: head for the next waypoint, wrapping to 0. Without
                        // waypoints the rest of this branch is skipped.
                        if (this.state != 1) {
                            if (this.waypointCount == 0) {
                                break;
                            }
                            this.waypointIndex++;
                            if (this.waypointIndex >= this.waypointCount) {
                                this.waypointIndex = 0;
                            }
                            // The first waypoint change with one unit left places the hero once at
                            // x 96 and y 72 past TileMap.maxScrollY.
                            if (tutorial && Game.unitCount == 1) {
                                Game.hero.targetX = 96;
                                Game.hero.targetY = 72;
                                Game.hero.sprite.x = Game.hero.targetX;
                                Game.hero.sprite.y = Game.hero.targetY + TileMap.maxScrollY;
                                tutorial = false;
                            }
                            // Turning between directions 0 and 7 plays animation 5 and between 0
                            // and 1 animation 4; other changes play the plain driving animation.
                            byte oldDir = this.moveDir;
                            setTarget(this.waypointX[this.waypointIndex], this.waypointY[this.waypointIndex]);
                            if (oldDir == 0 && this.moveDir == 7 || oldDir == 7 && this.moveDir == 0) {
                                this.sprite.setAnim(5, 0);
                            } else if (oldDir == 0 && this.moveDir == 1 || oldDir == 1 && this.moveDir == 0) {
                                this.sprite.setAnim(4, 0);
                            } else {
                                this.sprite.setAnim(ANIM_BY_DIR_SMALL[this.moveDir], 0);
                            }
                        } else {
                            // Walking at 2 pixels per tick; with one unit left the camera follows
                            // and the hero keeps its offset from it, rising 2 pixels per tick
                            // while the camera is at the top.
                            stepTowardTarget((byte) 2);
                            if (Game.unitCount == 1) {
                                if (Game.cameraY == 0) {
                                    Game.hero.targetY -= 2;
                                }
                                Game.scrollTo(false, 0);
                                Game.hero.sprite.x = Game.cameraX + Game.hero.targetX;
                                Game.hero.sprite.y = Game.cameraY + Game.hero.targetY;
                            }
                        }
                        if (this.targetIndex >= 0) {
                            Game.slots[this.targetIndex].setPosition(this.sprite.x, this.sprite.y);
                        }
                        // Vehicle destroyed: die spawns the explosion and the hero sprite is
                        // detached.
                        if (this.hp <= 0) {
                            die(false);
                            Game.hero.sprite.detached = true;
                        }
                        break;
                    }
                    if (decayTimer > 0) {
                        decayTimer--;
                    }
                    // Boarding starts when a boarding unit is idle, or when the player's unit is
                    // in state 12 and the hero's frame is not 3: the hero takes frame 3, the
                    // vehicle at targetId gets swayPhase 90 and targetPos[0] 32, and the unit
                    // enters state 12.
                    if (this.boarding && this.state == 0 || this.ownerId == Game.playerSlot && this.state == 12 && Game.hero.sprite.frame != 3) {
                        this.boarding = false;
                        Game.hero.sprite.setAnim(3, 0);
                        Unit car = TileMap.entities[this.targetId];
                        car.swayPhase = 90;
                        car.targetPos[0] = 32;
                        setState((byte) 12);
                        Game.showMessage(this.ownerId, 0, 0, 0);
                        Game.nudge(0, 0);
                    }
                    if (this.kind == 2) {
                        // The cursor strike runs on countdown: at the length of
                        // animSequences[8][0] slot 21 appears at the cursor; at
                        // animSequences[7][0][0] three free slots from 13 to 20 appear around it
                        // with staggered start offsets; at 0 phase becomes 2 and the game state
                        // switches to 7.
                        if (countdown > -10) {
                            countdown--;
                            if (countdown == Sprite.animSequences[8][0].length) {
                                Game.slots[21].attackTimer = this.ownerId;
                                Game.slots[21].setPosition(cursorX, cursorY);
                                Game.fireEvent(8, false);
                            }
                            if (countdown == Sprite.animSequences[7][0][0]) {
                                for (int c = 0; c < 3; c++) {
                                    byte free;
                                    // Finds the first free slot from 13 to 20; when all are busy
                                    // this position is skipped.
                                    for (free = 13; free < 21 && Game.slots[free].attackTimer >= 0; free++) {
                                    }
                                    if (free < 21) {
                                        Game.slots[free].attackTimer = this.ownerId;
                                        if (c == 0) {
                                            Game.slots[free].setPosition(cursorX - 26, cursorY - 13);
                                            Game.slots[free].sprite.offset = Sprite.animSequences[7][0][0];
                                        } else if (c == 1) {
                                            Game.slots[free].setPosition(cursorX - 13, cursorY + 26);
                                            Game.slots[free].sprite.offset = (short) (Sprite.animSequences[7][0][0] >> 1);
                                        } else {
                                            Game.slots[free].setPosition(cursorX + 13, cursorY - 13);
                                        }
                                    }
                                }
                                Game.fireEvent(14, false);
                            }
                            if (countdown == 0) {
                                phase = 2;
                                countdown = -1;
                                Game.setState((byte) 7);
                            }
                        }
                        if (healCountdown > 0) {
                            healCountdown--;
                        }
                        // Heal countdown finished: flags[4] set, gate closed, and the countdown
                        // goes idle so this runs once.
                        if (healCountdown == 0) {
                            healCountdown = -1;
                            Game.flags[4] = true;
                            Game.gateOpen[0] = false;
                        }
                        // A coin is taken on each tick while flags[5] is set. If unit 2 holds a
                        // target, that unit heals 200 and flashes, the player's unit waits 60
                        // ticks and flags[5] is cleared.
                        if (Game.flags[5] && coinsEarned > 0) {
                            coinsEarned--;
                            byte at = (byte) TileMap.entities[2].targetSlot;
                            if (at >= 0) {
                                flashTimer = 12;
                                Game.dirty[at] = true;
                                if (TileMap.entities[at] != null) {
                                    heal(at, (short) 200);
                                }
                                TileMap.entities[Game.playerSlot].timer = 60;
                                Game.flags[5] = false;
                                Game.events[9] = true;
                            }
                        }
                    } else if (this.ownerId == Game.playerSlot && (this.kind == 0 ? goldPool[ids[0]] : woodPool[ids[1]]) == 0) {
                        Game.gameOver();
                    }
                    act();
                    // Live blast slots within 32 pixels hurt the unit by 200, unless ARMOUR
                    // absorbs that hit.
                    for (int i = 0; i < 9; i++) {
                        if (slotState[i] == 1 && Math.abs(slotX[i] - this.sprite.x) < 32 && Math.abs(slotY[i] - this.sprite.y) < 32 && inRange(this.ownerId, i)) {
                            if (ARMOUR[this.ownerId]) {
                                ARMOUR[this.ownerId] = false;
                            } else {
                                damage(200);
                                Game.dirty[this.kind] = true;
                            }
                        }
                    }
                    if (phase == 1 && Math.abs(cursorX - this.sprite.x) < 53 && Math.abs(cursorY - this.sprite.y) < 53 && inDangerZone(this.ownerId)) {
                        damage(128);
                        Game.dirty[this.kind] = true;
                    }
                    // Death conversion: the sprite switches to sheet and group 11 and picture slot
                    // 36, which the group 11 branch above plays to the end on later ticks.
                    if (this.hp <= 0) {
                        if (this.ownerId == Game.playerSlot) {
                            Game.refreshView();
                            this.inView = false;
                        }
                        this.sprite.visible = false;
                        this.sprite.group = 11;
                        this.spriteSheet = 11;
                        this.sprite.slot = 36;
                        this.sprite.setAnim(0, 0);
                        Game.fireEvent(15, false);
                    }
                    break;
                // Type 2 in tick: death playback, cursor and blast hits, reactions to the hero's
                // fire by flags and tactic, then think.
                case 2:
                    if (updateDeath()) {
                        return;
                    }
                    if (phase == 1 && Math.abs(cursorX - this.sprite.x) < 53 && Math.abs(cursorY - this.sprite.y) < 53 && inDangerZone(this.ownerId)) {
                        if (this.kind == 3) {
                            startBlast(this.ownerId, (byte) 2);
                        } else {
                            damage(128);
                        }
                    }
                    for (int i = 0; i < 9; i++) {
                        if (slotState[i] == 1 && Math.abs(slotX[i] - this.sprite.x) < 32 && Math.abs(slotY[i] - this.sprite.y) < 32 && inRange(this.ownerId, i)) {
                            if (this.kind == 3) {
                                startBlast(this.ownerId, (byte) 2);
                            } else {
                                damage(200);
                            }
                        }
                    }
                    // Reactions when the hero has this unit targeted. Kind 3 during a heal
                    // countdown becomes the focus, with flags[4] it is removed quietly with a
                    // message, and with the gate open nothing more happens.
                    if (Game.hero.targetId == this.ownerId) {
                        if (this.kind == 3) {
                            if (healCountdown > 0) {
                                focusIndex = (byte) this.ownerId;
                                break;
                            }
                            if (Game.flags[4]) {
                                Game.playSfxAndShow((byte) 6, 240, (short) 199, false);
                                finishQuiet();
                                break;
                            }
                            if (Game.gateOpen[0]) {
                                break;
                            }
                        }
                        // Hero frame 2 only marks this unit as lastEnemy. Otherwise flags[0] deals
                        // 15 with an effect; with flags[1] and flags[2] clear, flags[6] allows a
                        // graded hit over squared distance 6241 with power 300.
                        if (Game.hero.sprite.frame == 2) {
                            lastEnemy = (byte) this.ownerId;
                        } else if (Game.flags[0]) {
                            damage(15);
                            spawnBullet((byte) 0, (byte) 5, (byte) 5);
                        } else if (!Game.flags[2] && !Game.flags[1]) {
                            if (Game.flags[6] && attackOrWait(6241, 300)) {
                                return;
                            }
                        } else if (tactic == 0) {
                            // Tactic 0 uses squared range 12544 and power 200 with flags[2], else
                            // 5476 and 50; a true result means the hero was inside the second
                            // cell, animation 86 started and this tick ends.
                            if (attackOrWait(Game.flags[2] ? 12544 : 5476, Game.flags[2] ? 200 : 50)) {
                                return;
                            }
                        } else if (tactic == 1) {
                            startBlast(this.ownerId, (byte) 3);
                        } else if (tactic == 2) {
                            damage(this.maxHp);
                            playAnim(88);
                        }
                    }
                    // While flags[3] is set, the unit last marked under hero frame 2 plays
                    // animation 85 and skips the rest.
                    if (this.ownerId == lastEnemy && Game.flags[3]) {
                        playAnim(85);
                        return;
                    }
                    // Zero hp starts a death animation unless one from 83 to 88 is already
                    // playing.
                    if (this.hp <= 0) {
                        if (this.sprite.frame >= 83 && this.sprite.frame <= 88) {
                            break;
                        }
                        playAnim(83);
                        break;
                    }
                    think();
                    break;
                case 3:
                    // Type 3 kind 1 and type 5 kind 2 only react to the cursor zone and blasts;
                    // type 5 kind 2 also blows up when hit under any of flags 0 to 2 and switches
                    // the game to state 3.
                    if (this.kind == 1) {
                        if (phase == 1 && Math.abs(cursorX - this.sprite.x) < 53 && Math.abs(cursorY - this.sprite.y) < 53 && inDangerZone(this.ownerId)) {
                            startBlast(this.ownerId, (byte) 2);
                            break;
                        }
                        reactToBlasts();
                    }
                    break;
                case 5:
                    if (this.kind == 2) {
                        if (phase == 1 && Math.abs(cursorX - this.sprite.x) < 53 && Math.abs(cursorY - this.sprite.y) < 53 && inDangerZone(this.ownerId)) {
                            startBlast(this.ownerId, (byte) 2);
                        }
                        reactToBlasts();
                        if (!Game.flags[1] && !Game.flags[2] && !Game.flags[0] || Game.hero.targetId != this.ownerId) {
                            break;
                        }
                        startBlast(this.ownerId, (byte) 0);
                        Game.setState((byte) 3);
                    }
                    break;
                case 7:
                    // Traps fire when the player's unit is within 11 pixels on both axes while on
                    // screen; kind 5 and kinds above 6 do nothing.
                    if (this.inView && Math.abs(TileMap.entities[Game.playerSlot].sprite.x - this.sprite.x) < 12
                            && Math.abs(TileMap.entities[Game.playerSlot].sprite.y - this.sprite.y) < 12) {
                        switch (this.kind) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                                Game.activateTrap(this.kind);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 10: {
                    Unit car;
                    // Type 10 on frame 9 rides on top of the vehicle at targetId: its y is the
                    // vehicle's frame top minus its own frame height.
                    if (this.sprite.frame == 9 && (car = TileMap.entities[this.targetId]) != null) {
                        this.sprite.y = car.sprite.y - (Sprite.originY[car.spriteSheet][Sprite.frameLookup[car.spriteSheet][car.sprite.frame][car.sprite.anim]] & 0xff)
                                - Sprite.frameHeight[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]];
                    }
                    break;
                }
                case 13:
                    updateSteer();
                    break;
                case 14:
                    updateChaser();
                    break;
                case 15:
                    if (player == null) {
                        break;
                    }
                    // Pickups: on frame 0 and in view, a squad unit within 11 pixels on both axes
                    // collects it.
                    if (this.inView && this.sprite.frame == 0) {
                        for (byte i = 0; i < 3; i++) {
                            if (TileMap.entities[i] != null && Math.abs(TileMap.entities[i].sprite.x - this.sprite.x) < 12
                                    && Math.abs(TileMap.entities[i].sprite.y - this.sprite.y) < 12) {
                                this.hp = 0;
                                Game.events[27] = true;
                                switch (this.kind) {
                                    case 0:
                                        heal(i, RESOURCE_BOX[this.kind]);
                                        this.sprite.setAnim(1, 0);
                                        break;
                                    case 1:
                                    case 2: {
                                        // j is 1 for kind 1 and 2 for kind 2. The collector's kind
                                        // picks the pool: kind 0 adds to goldPool[j], kind 1 to
                                        // woodPool[j]; any other kind earns a coin instead and the
                                        // pickup becomes kind 0, so animation 1 plays.
                                        int j = this.kind == 2 ? 2 : 1;
                                        if (TileMap.entities[i].kind == 0) {
                                            goldPool[j] += RESOURCE_BOX[this.kind];
                                        } else if (TileMap.entities[i].kind == 1) {
                                            woodPool[j] += RESOURCE_BOX[this.kind];
                                        } else {
                                            coinsEarned++;
                                            this.kind = 0;
                                        }
                                        Game.events[9] = true;
                                        this.sprite.setAnim(1 + this.kind, 0);
                                        lastSlot = (byte) j;
                                        if (i == Game.playerSlot) {
                                            alertTimer = 12;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                Game.fireEvent(18, false);
                                // The scan stops here while events[27] is set, which it was just
                                // above.
                                if (Game.events[27]) {
                                    break;
                                }
                            }
                        }
                    }
                    // After collection the pickup animation plays with the plain sprite hidden,
                    // and the unit finishes when it ends.
                    if (this.sprite.frame != 0) {
                        if (this.sprite.isAnimDone()) {
                            this.finished = true;
                            Game.playSfxAndShow((byte) 4, 240, (short) 198, false);
                            break;
                        }
                        this.sprite.visible = false;
                    }
                    break;
                case 16:
                    // Type 16 shows animation 0 unless the player's living unit is boarded in
                    // state 12.
                    if (player != null && player.state == 12 && player.spriteSheet != 11) {
                        break;
                    }
                    this.sprite.setAnim(0, 0);
                    break;
                case 18:
                    // Type 18 in view flees when hit under flags[0], and flees and hurts the
                    // player by 10 when it is lower on screen than fsY.
                    if (this.inView && this.sprite.frame != RELAX_OFFSET[this.kind]) {
                        if (Game.flags[0] && Game.hero.targetId == this.ownerId) {
                            flee();
                            break;
                        }
                        // fsY is the player's frame top with the origin added back. Units below it
                        // flee and hurt the player.
                        int fsY = player.sprite.y - Sprite.frameHeight[player.spriteSheet][Sprite.frameLookup[player.spriteSheet][player.sprite.frame][player.sprite.anim]]
                                + (Sprite.originY[player.spriteSheet][Sprite.frameLookup[player.spriteSheet][player.sprite.frame][player.sprite.anim]] & 0xff);
                        if (this.sprite.y > fsY) {
                            flee();
                            player.damage(10);
                        }
                    }
                    break;
                default:
                    break;
            }
            this.sprite.advance();
        }
    }

    /**
     * Drops behind other sprites, plays the kind's RELAX_OFFSET animation and hides the plain
     * sprite; tick ignores the unit from then on.
     */
    private void flee() {
        this.sprite.priority = 0;
        this.sprite.setAnim(RELAX_OFFSET[this.kind], 0);
        this.sprite.visible = false;
    }

    /**
     * Faces the current waypoint, enters walking state 1 and takes the first step at the given
     * speed; setTarget must run before stepTowardTarget so the Bresenham fields match the new
     * point.
     */
    private void chaseWaypoint(byte speed) {
        this.facing = directionOf(this.waypointX[this.waypointIndex] - this.sprite.x, this.waypointY[this.waypointIndex] - this.sprite.y, false);
        setState((byte) 1);
        setTarget(this.waypointX[this.waypointIndex], this.waypointY[this.waypointIndex]);
        stepTowardTarget(speed);
    }

    /**
     * Type 14: idle until the player's unit comes within 56 pixels (3136 = 56 squared), then
     * follows its waypoints at 4 pixels per tick and finishes after the last. Kind 0 in idle
     * finishes once its frame 3 animation ends.
     */
    private void updateChaser() {
        switch (this.state) {
            case 0: {
                if (this.kind == 0 && this.sprite.frame == 3 && this.sprite.isAnimDone()) {
                    this.finished = true;
                    return;
                }
                Unit player = TileMap.entities[Game.playerSlot];
                if (player != null) {
                    int dx = Math.abs(player.sprite.x - this.sprite.x);
                    int dy = Math.abs(player.sprite.y - this.sprite.y);
                    if (this.waypointCount > 0 && dx < 56 && dy < 56 && dx * dx + dy * dy < 3136) {
                        this.waypointIndex = 0;
                        chaseWaypoint((byte) 4);
                    }
                    return;
                }
                break;
            }
            case 1:
                if (Math.abs(this.sprite.y - this.targetY) < 4 && Math.abs(this.sprite.x - this.targetX) < 4) {
                    this.waypointIndex++;
                    if (this.waypointIndex >= this.waypointCount) {
                        this.finished = true;
                        return;
                    }
                    chaseWaypoint((byte) 4);
                    return;
                }
                stepTowardTarget((byte) 4);
                break;
            default:
                break;
        }
    }

    /**
     * Adds hp, clamps at maxHp and marks the bar dirty. Example: hp 1400, maxHp 1536 and add 200
     * give 1536.
     */
    private static void heal(byte who, short add) {
        TileMap.entities[who].hp += add;
        if (TileMap.entities[who].hp > TileMap.entities[who].maxHp) {
            TileMap.entities[who].hp = TileMap.entities[who].maxHp;
        }
        Game.dirty[who] = true;
    }

    /**
     * Grades damage by the distance canTake saved. With distance 5476 and power 50: under 2738
     * deals 50, under 4107 deals 25, else 12; kind 2 halves power first. If the hero is also
     * inside the target's second cell, power × 8 more is dealt, animation 86 plays and true is
     * returned; otherwise an effect spawns from slots 0 to 4.
     */
    private boolean attackOrWait(int distance, int power) {
        if (this.kind == 2) {
            power >>= 1;
        }
        if (distanceSq < distance >> 1) {
            damage(power);
        } else if (distanceSq < distance - (distance >> 2)) {
            damage(power >> 1);
        } else {
            damage(power >> 2);
        }
        if (isTargetInside()) {
            Game.playSound(169);
            damage(power << 3);
            playAnim(86);
            return true;
        }
        spawnBullet((byte) 0, (byte) 5, (byte) 5);
        return false;
    }

    /**
     * Death frames are 83 to 88. While one plays this returns true so callers skip the rest; on
     * the tick the animation ends, the unit finishes and four Game.playSfxAndShow calls run.
     */
    private boolean updateDeath() {
        if (this.sprite.frame >= 83 && this.sprite.frame <= 88) {
            this.sprite.loop = false;
            if (!this.sprite.isAnimDone()) {
                this.sprite.advance();
            } else {
                this.finished = true;
                Game.playSfxAndShow((byte) 2, 264, (short) 196, true);
                Game.playSfxAndShow((byte) 8, 480, (short) 201, true);
                Game.playSfxAndShow((byte) 7, 300, (short) 200, true);
                Game.playSfxAndShow((byte) 3, 180, (short) 197, true);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a death animation: 83 becomes 83, 84 or 85 at random, kind 6 uses 87, and 88 is
     * forced even for kind 6. Event 5 follows 88 and event 15 the others. Clearing activated hides
     * the health bar.
     */
    private void playAnim(int anim) {
        this.activated = false;
        this.sprite.visible = false;
        if (anim == 83) {
            anim += Math.abs(Game.rng.nextInt() % 3);
        }
        this.sprite.setAnim(this.kind == 6 ? 87 : anim, 0);
        if (anim == 88) {
            this.sprite.setAnim(88, 0);
        }
        if (this.kind == 4 && this.ammo > 0) {
            this.ammo--;
        }
        if (anim == 88) {
            Game.fireEvent(5, false);
            return;
        }
        Game.fireEvent(15, false);
    }

    /**
     * Starts a blast at this unit for each live blast slot within 32 pixels; type 3 units on frame
     * 3 ignore blasts.
     */
    private void reactToBlasts() {
        for (int i = 0; i < 9; i++) {
            if (slotState[i] == 1 && Math.abs(slotX[i] - this.sprite.x) < 32 && Math.abs(slotY[i] - this.sprite.y) < 32) {
                if (this.type == 3 && this.sprite.frame == 3) {
                    return;
                }
                if (inRange(this.ownerId, i)) {
                    startBlast(this.ownerId, (byte) 2);
                }
            }
        }
    }

    /**
     * Claims the first free blast slot at unit who's position. Type 0 and type 2 units other than
     * kind 3 get an explosion effect from slots 13 to 20, type 0 kind 3 gets none, and all others
     * die. Type 3 units die and are hidden before the search, even when all nine slots are busy.
     * An attached slot has its animation offset set back by stopState.
     */
    private static void startBlast(int who, byte stopState) {
        if (TileMap.entities[who].type == 3) {
            TileMap.entities[who].die(false);
            TileMap.entities[who].sprite.visible = false;
        }
        int i = 0;
        while (i < 9 && slotState[i] != 0) {
            i++;
        }
        if (i < 9) {
            slotState[i] = 2;
            slotX[i] = (short) TileMap.entities[who].sprite.x;
            slotY[i] = (short) TileMap.entities[who].sprite.y;
            if (TileMap.entities[who].type == 0) {
                if (TileMap.entities[who].kind != 3) {
                    TileMap.entities[who].spawnBullet((byte) 13, (byte) 8, (byte) 0);
                }
            } else if (TileMap.entities[who].type == 2 && TileMap.entities[who].kind != 3) {
                TileMap.entities[who].spawnBullet((byte) 13, (byte) 8, (byte) 0);
            } else {
                TileMap.entities[who].die(false);
            }
            if (TileMap.entities[who].targetIndex != -1) {
                Game.slots[TileMap.entities[who].targetIndex].sprite.offset = (short) (Sprite.animSequences[7][0][0] - stopState);
            }
        }
    }

    /**
     * Scans Game.slots[base .. base+count-1] for the first entry with a negative
     * attackTimer. Nothing spawns when all are busy.
     */
    public final void spawnBullet(byte base, byte count, byte anim) {
        // attackTimer >= 0 marks a busy slot, so the loop stops at the first free one. Callers use
        // ranges 0–4, 5–8, 9–12, 13–20 and 22–24.
        byte slot;
        for (slot = base; slot < base + count && Game.slots[slot].attackTimer >= 0; slot++) {
        }
        if (slot < base + count) {
            // In gameMode 3 a reused slot that still points at the player's unit is unlinked.
            if (Game.gameMode == 3 && Game.slots[slot] != null && Game.slots[slot].targetId == TileMap.entities[Game.playerSlot].ownerId) {
                Game.slots[slot].targetId = -1;
            }
            if (this.type == 0 && this.kind == 3) {
                Game.slots[slot].setPosition(this.sprite.x, this.sprite.y);
                Game.slots[slot].targetId = this.ownerId;
                // The vehicle's effects from ranges 13 and 22 are marked busy with 10000 instead
                // of an owner id and are not attached; range 22 appears at the bottom of its
                // frame.
                if (base == 13 || base == 22) {
                    Game.slots[slot].attackTimer = 10000;
                    Game.slots[slot].sprite.setAnim(anim, 0);
                    this.targetIndex = -1;
                    if (base == 22) {
                        int x = this.sprite.x;
                        int y = this.sprite.y + Sprite.frameHeight[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]]
                                - (Sprite.originY[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim]] & 0xff);
                        Game.slots[slot].setPosition(x, y);
                    }
                    return;
                }
            }
            Game.slots[slot].attackTimer = this.ownerId;
            Game.slots[slot].sprite.setAnim(anim, 0);
            this.targetIndex = slot;
            // Position is the centre of the current frame's last cell, measured from frame 0's
            // box; type 10 uses its own origin.
            short frame = Sprite.frameLookup[this.spriteSheet][this.sprite.frame][0];
            int lastCell = Sprite.cellIndex[this.spriteSheet][frame].length - 1;
            int x;
            int y;
            if (this.type == 10) {
                x = this.sprite.x;
                y = this.sprite.y;
            } else {
                x = this.sprite.x - (Sprite.originX[this.spriteSheet][0] & 0xff) + Sprite.frameWidth[this.spriteSheet][0]
                        - ((Sprite.cellWidth[this.spriteSheet][Sprite.cellIndex[this.spriteSheet][frame][lastCell]] & 0xff) >> 1);
                y = this.sprite.y - (Sprite.originY[this.spriteSheet][0] & 0xff) + Sprite.frameHeight[this.spriteSheet][0]
                        - ((Sprite.cellHeight[this.spriteSheet][Sprite.cellIndex[this.spriteSheet][frame][lastCell]] & 0xff) >> 1);
            }
            // Squad units scatter the effect by up to 14 pixels on each axis, with a random sign.
            if (this.type == 0 && this.kind != 3) {
                byte scatterX = (byte) (Math.abs(Game.rng.nextInt()) % 15);
                if (Math.abs(Game.rng.nextInt()) % 2 == 0) {
                    scatterX = (byte) -scatterX;
                }
                x += scatterX;
                byte scatterY = (byte) (Math.abs(Game.rng.nextInt()) % 15);
                if (Math.abs(Game.rng.nextInt()) % 2 == 0) {
                    scatterY = (byte) -scatterY;
                }
                y += scatterY;
            }
            Game.slots[slot].setPosition(x, y);
            if (base == 13) {
                Game.fireEvent(14, false);
            }
        }
    }

    /**
     * Keeps one damage effect on a vehicle in view. Example with maxHp 1536: hp 768 or more shows
     * none; 385 to 767 takes a slot from 5–8; 384 or less releases a slot below 9 and takes one
     * from 9–12. Leaving the view releases the slot.
     */
    public final void updateSmoke() {
        if (this.inView) {
            if (this.hp >= 0 && (this.hp >= this.maxHp >> 1 || this.hp <= this.maxHp >> 2)) {
                if (this.hp <= this.maxHp >> 2) {
                    if (this.targetIndex >= 0 && this.targetIndex < 9) {
                        Game.slots[this.targetIndex].attackTimer = -1;
                        this.targetIndex = -1;
                    }
                    if (this.targetIndex < 0) {
                        spawnBullet((byte) 9, (byte) 4, (byte) 3);
                        return;
                    }
                }
            } else if (this.targetIndex < 0) {
                spawnBullet((byte) 5, (byte) 4, (byte) 1);
                return;
            }
        } else if (this.targetIndex >= 0) {
            Game.slots[this.targetIndex].attackTimer = -1;
            this.targetIndex = -1;
        }
    }

    /**
     * Finishes the unit, frees its attached slot and spawns an explosion from slots 13–20; unless
     * instant, the new slot starts at animation 1.
     */
    private void die(boolean instant) {
        this.activated = false;
        this.finished = true;
        if (this.targetIndex >= 0) {
            Game.slots[this.targetIndex].attackTimer = -1;
        }
        spawnBullet((byte) 13, (byte) 8, (byte) 0);
        if (!instant && this.targetIndex != -1) {
            Game.slots[this.targetIndex].sprite.anim = 1;
        }
    }

    private void finishQuiet() {
        this.finished = true;
    }

    /**
     * Subtracts hp except for type 0 on difficulty 0 and type 2 kind 6 in state 6. Type 0 units
     * also get a 3-tick reloadTimer, which drawHud uses to highlight their panel.
     */
    private void damage(int amount) {
        if (Game.difficulty == 0 && this.type == 0 || this.type == 2 && this.kind == 6 && this.state == 6) {
            return;
        }
        this.hp -= amount;
        if (this.type == 0) {
            this.reloadTimer = 3;
        }
    }

    /**
     * Rewards a kill through Game.addResource: type 2 kind 3 gives 5 of resource 2, other type 2
     * units 10 of resource 0, type 3 30 of resource 3, and type 13 20 of resource 1.
     */
    public final void finish() {
        switch (this.type) {
            case 2:
                if (this.kind == 3) {
                    Game.addResource((short) 2, (short) 5);
                    return;
                }
                Game.addResource((short) 0, (short) 10);
                return;
            case 3:
                Game.addResource((short) 3, (short) 30);
                return;
            case 13:
                Game.addResource((short) 1, (short) 20);
                break;
            default:
                break;
        }
    }

    /**
     * Asks TileMap.buildRouteFor for a route from here to (tX, tY) and, on success, starts walking
     * toward waypoint 0. A false result leaves the walk unchanged.
     */
    public final boolean acquireTarget(int tX, int tY) {
        if (!TileMap.buildRouteFor(this, (short) this.sprite.x, (short) this.sprite.y, (short) tX, (short) tY)) {
            return false;
        }
        this.waypointIndex = 0;
        setTarget(this.waypointX[0], this.waypointY[0]);
        return true;
    }

    // prepares a Bresenham walk from the current position to the target
    public final void setTarget(int tX, int tY) {
        this.targetX = tX;
        this.targetY = tY;
        // deltaX and deltaY first hold signed offsets; a zero offset returns with state and facing
        // untouched.
        this.deltaY = this.targetY - this.sprite.y;
        this.deltaX = this.targetX - this.sprite.x;
        if (this.deltaX == 0 && this.deltaY == 0) {
            return;
        }
        // The vehicle and type 13 use fine direction codes; the offsets are halved first.
        if (this.type == 0 && this.kind == 3 || this.type == 13) {
            this.facing = directionOf(this.deltaX >> 1, this.deltaY >> 1, true);
        } else {
            this.facing = directionOf(this.deltaX >> 1, this.deltaY >> 1, false);
        }
        this.moveDir = this.facing;
        if (this.deltaY < 0) {
            this.deltaY = -this.deltaY;
            this.dirY = -1;
        } else {
            this.dirY = 1;
        }
        if (this.deltaX < 0) {
            this.deltaX = -this.deltaX;
            this.dirX = -1;
        } else {
            this.dirX = 1;
        }
        // Example from (0, 0) to (6, 2): doubled deltas 12 and 4, errTerm 4 - 6 = -2.
        // stepTowardTarget moves x on each step and y whenever errTerm is non-negative, passing
        // (1, 0), (2, 1), (3, 1), (4, 1), (5, 2) and (6, 2).
        this.deltaY <<= 1;
        this.deltaX <<= 1;
        if (this.deltaX > this.deltaY) {
            this.errTerm = this.deltaY - (this.deltaX >> 1);
        } else {
            this.errTerm = this.deltaX - (this.deltaY >> 1);
        }
        setState((byte) 1);
    }

    /**
     * Advances up to radius pixels along the Bresenham line, so radius is both speed and arrival
     * tolerance: within radius - 1 on both axes the walk ends, in state 4 for type 2 and state 0
     * otherwise. The loop also stops on reaching the target's major coordinate.
     */
    private void stepTowardTarget(byte radius) {
        int yDist = Math.abs(this.sprite.y - this.targetY);
        int xDist = Math.abs(this.sprite.x - this.targetX);
        if (yDist < radius && xDist < radius) {
            if (this.type == 2) {
                setState((byte) 4);
                return;
            }
            setState((byte) 0);
            return;
        }
        int steps = radius;
        // A facing changed elsewhere is put back to the walk direction and the walking animation
        // restarted.
        if (this.facing != this.moveDir) {
            this.facing = this.moveDir;
            setState((byte) 1);
        }
        if (this.deltaX > this.deltaY) {
            while (this.sprite.x != this.targetX && steps > 0) {
                if (this.errTerm >= 0) {
                    this.sprite.y += this.dirY;
                    this.errTerm -= this.deltaX;
                }
                this.sprite.x += this.dirX;
                this.errTerm += this.deltaY;
                steps--;
            }
            return;
        }
        while (this.sprite.y != this.targetY && steps > 0) {
            if (this.errTerm >= 0) {
                this.sprite.x += this.dirX;
                this.errTerm -= this.deltaY;
            }
            this.sprite.y += this.dirY;
            this.errTerm += this.deltaX;
            steps--;
        }
    }

    /**
     * Target logic for kind 5. A lost or dead target resets its row, and a held target is
     * re-evaluated with evaluateTargetWide. Without one, the ray sweeps, and each unit the ray
     * hits is evaluated until one qualifies; if none does, facing is set from heading.
     */
    private void updateAim() {
        short frame = Sprite.frameLookup[this.sprite.group][this.sprite.frame][this.sprite.anim];
        int xC = this.sprite.x - Sprite.originX[this.sprite.group][frame] + Sprite.cellOffsetX[this.sprite.group][frame][0];
        int yC = this.sprite.y - Sprite.originY[this.sprite.group][frame] + Sprite.cellOffsetY[this.sprite.group][frame][0];
        if (TileMap.entities[this.targetSlot] == null || TileMap.entities[this.targetSlot].spriteSheet == 11) {
            this.targetTable[this.targetSlot][TT_DIST1] = 8856;
            this.targetTable[this.targetSlot][TT_ACTION] = -1;
        }
        if (this.targetTable[this.targetSlot][TT_DIST1] < 8856) {
            evaluateTargetWide(this.targetSlot);
        }
        if (this.targetTable[this.targetSlot][TT_DIST1] == 8856) {
            if (this.swayUp) {
                this.swayPhase++;
                if (this.swayPhase == 40) {
                    this.swayUp = !this.swayUp;
                }
            } else {
                this.swayPhase--;
                if (this.swayPhase == 0) {
                    this.swayUp = !this.swayUp;
                }
            }
            // swayPhase 0 aims at heading + 20 and 40 at heading - 20, so the ray sweeps 40
            // degrees back and forth one degree per tick.
            int angle = this.heading + (20 - this.swayPhase);
            this.targetPos[0] = xC + Game.cosOf(angle) * 94 / 10000000;
            this.targetPos[1] = yC + Game.sinOf(angle) * 94 / 10000000;
            // traceLine clips the ray at the first collision, so units behind walls are not hit.
            this.targetPos = TileMap.traceLine(xC, yC, this.targetPos[0], this.targetPos[1], (byte) 1, false);
        }
        if (this.targetTable[this.targetSlot][TT_DIST1] == 8856) {
            for (int i = 0; i < Game.unitCount; i++) {
                if (TileMap.entities[i] != null && TileMap.entities[i].spriteSheet != 11
                        && TileMap.lineHitsEntity(xC, yC, this.targetPos[0], this.targetPos[1], i)[0] != -1) {
                    evaluateTargetWide(i);
                    if (this.targetTable[this.targetSlot][TT_DIST1] < 8856) {
                        break;
                    }
                }
            }
        }
        if (this.targetTable[this.targetSlot][TT_DIST1] == 8856) {
            this.facing = (byte) ((this.heading + 22) / 45 + 2 & 7);
        }
    }

    /**
     * Position of the first cell of the current frame, used as the point shots leave from.
     */
    private int getAimPoint(boolean x) {
        short frame = Sprite.frameLookup[this.sprite.group][this.sprite.frame][this.sprite.anim];
        if (x) {
            return this.sprite.x - Sprite.originX[this.sprite.group][frame] + Sprite.cellOffsetX[this.sprite.group][frame][0];
        }
        return this.sprite.y - Sprite.originY[this.sprite.group][frame] + Sprite.cellOffsetY[this.sprite.group][frame][0];
    }

    public final void drawAim(Graphics g) {
        int xC = getAimPoint(true);
        int yC = getAimPoint(false);
        // frameClock & 0xa is 0 when bits 1 and 3 are clear, 4 values in every 16 (0, 1, 4 and 5),
        // so the colour toggles in short bursts.
        if ((Game.frameClock & 0xaL) == 0L) {
            lineColor ^= 0x11110000;
        }
        g.setColor(lineColor);
        // The line goes to a held target's x and vertical anchor, otherwise to the clipped ray
        // end.
        if (this.targetTable[this.targetSlot][TT_DIST1] < 8856 && TileMap.entities[this.targetSlot] != null) {
            g.drawLine(xC - Game.cameraX, yC - Game.cameraY, TileMap.entities[this.targetSlot].sprite.x - Game.cameraX, TileMap.entities[this.targetSlot].getAnchor(false) - Game.cameraY);
            return;
        }
        g.drawLine(xC - Game.cameraX, yC - Game.cameraY, this.targetPos[0] - Game.cameraX, this.targetPos[1] - Game.cameraY);
    }

    /**
     * Draws one short random tracer from a firing unit's first cell in animation 1 toward its
     * target, or toward the hero when target is negative. Example: sub 1 starts halfway and last 2
     * draws a quarter of the remaining gap, so from x 0 to tX 80 the line runs from 40 to 50.
     */
    private static void drawAttackLine(Graphics g, int shooter, int target) {
        Unit u = TileMap.entities[shooter];
        Unit victim = null;
        if (u.state != 2) {
            return;
        }
        if (target >= 0) {
            victim = TileMap.entities[target];
        }
        // Nothing is drawn for a missing or dead target or while the shooter plays a death frame.
        if (target >= 0 && (victim == null || victim.spriteSheet == 11 || u.sprite.frame >= 83 && u.sprite.frame <= 88) || u == null) {
            return;
        }
        int sub = 3 - Math.abs(Game.rng.nextInt()) % 3;
        int last = Math.abs(Game.rng.nextInt()) % 9 + 1;
        int color = g.getColor();
        g.setColor(16633681);
        int sheet = u.spriteSheet;
        int tX;
        int tY;
        if (target >= 0) {
            int victimSheet = victim.spriteSheet;
            tX = victim.sprite.x - Game.cameraX - (Sprite.originX[victimSheet][0] & 0xff) + (Sprite.frameWidth[victimSheet][0] >> 1);
            tY = victim.sprite.y - Game.cameraY - (Sprite.originY[victimSheet][0] & 0xff) + (Sprite.frameHeight[victimSheet][0] >> 1);
        } else {
            tX = Game.hero.sprite.x - Game.cameraX;
            tY = Game.hero.sprite.y - Game.cameraY;
        }
        short frame = Sprite.frameLookup[sheet][u.sprite.frame][1];
        int wOff = (Sprite.cellWidth[sheet][Sprite.cellIndex[sheet][frame][0]] & 0xff) >> 1;
        int hOff = (Sprite.cellHeight[sheet][Sprite.cellIndex[sheet][frame][0]] & 0xff) >> 1;
        int x = u.sprite.x - Game.cameraX - (Sprite.originX[sheet][frame] & 0xff) + (Sprite.cellOffsetX[sheet][frame][0] & 0xff) + wOff;
        int y = u.sprite.y - Game.cameraY - (Sprite.originY[sheet][frame] & 0xff) + (Sprite.cellOffsetY[sheet][frame][0] & 0xff) + hOff;
        int dx = x + ((tX - x) >> sub);
        int dy = y + ((tY - y) >> sub);
        g.drawLine(dx, dy, dx + ((tX - dx) >> last), dy + ((tY - dy) >> last));
        g.setColor(color);
    }

    /**
     * Draws a 9 by 2 frame above the unit, filled with one of three colours for hp above half,
     * above a quarter, or less. Fill width is hp / 16 by default and is scaled for maxHp 256, 512
     * and 32 so full health gives 8, as in 256 >> 5 = 8. Width 0 still draws 1 pixel.
     */
    private void drawHealthBar(Graphics g) {
        int x = this.sprite.x - Game.cameraX - 4;
        int y = this.sprite.y - Game.cameraY - (Sprite.originY[this.spriteSheet][0] & 0xff) + Sprite.frameHeight[this.spriteSheet][0] - 21 - 5;
        g.setColor(0);
        g.drawRect(x, y, 9, 2);
        if (this.hp > this.maxHp >> 1) {
            g.setColor(4239376);
        } else if (this.hp > this.maxHp >> 2) {
            g.setColor(15790080);
        } else {
            g.setColor(16711680);
        }
        int w = this.hp >> 4;
        if (this.maxHp == 256) {
            w = this.hp >> 5;
        } else if (this.maxHp == 512) {
            w = this.hp >> 6;
        } else if (this.maxHp == 32) {
            w = this.hp >> 2;
        }
        g.fillRect(x + 1, y + 1, w == 0 ? 1 : w, 1);
    }

    /**
     * Draws heal progress above unit focusIndex: width (24 - healCountdown) × 8 / 24, so 12 gives
     * 4. The colour changes once 12 or fewer ticks remain.
     */
    private static void drawFocusBar(Graphics g) {
        if (TileMap.entities[focusIndex] != null) {
            int x = TileMap.entities[focusIndex].sprite.x - Game.cameraX - 4;
            int y = TileMap.entities[focusIndex].sprite.y - Game.cameraY - (Sprite.originY[TileMap.entities[focusIndex].spriteSheet][0] & 0xff) - 5;
            if (healCountdown > 12) {
                g.setColor(15790080);
            } else {
                g.setColor(4239376);
            }
            g.drawRect(x, y, 9, 2);
            g.fillRect(x + 1, y + 1, (24 - healCountdown) * 8 / 24, 1);
        }
    }

    private static void setHealthColor(Graphics g, long max, long current, boolean reverse) {
        // i grows from 0 to 255 as current drops toward 0. For example, max 1260 and current 315
        // give 191. reverse=true reverses the scale so full health is green.
        int i = (int) (255L * (max - current) / max);
        if (i > 255) {
            i = 255;
        } else if (i < 0) {
            i = 0;
        }
        if (reverse) {
            i = 255 - i;
        }
        g.setColor(255 - i, i, 0);
    }

    /**
     * Mode 4 panel: HUD sprite animation 10, a time bar whose fill 47 × (1260 - timeLeft) / 1260
     * shrinks as timeLeft grows (630 gives 23), and a count text placed from a HUD cell. timeLeft
     * rises by one per call.
     */
    private static void drawBottomPanel(Graphics g) {
        g.setClip(0, 104, 128, 24);
        g.fillRect(0, 104, 128, 24);
        Game.hud.setPosition(Game.cameraX, Game.cameraY + 128 - 24);
        Game.hud.sprite.setAnim(10, 0);
        Game.hud.sprite.draw(g, 0);
        setHealthColor(g, 1260L, Game.timeLeft, false);
        g.fillRect(39, 113, (int) (47L * (1260L - Game.timeLeft) / 1260L), 5);
        Game.drawText(g, (Game.counts[0] - Game.totals[0]) + "/" + Game.totalSlots,
                (Sprite.cellOffsetX[12][Sprite.frameLookup[12][10][0]][0] & 0xff) + (Sprite.cellWidth[12][Sprite.cellIndex[12][Sprite.frameLookup[12][10][0]][0]] >> 1),
                104 + (Sprite.cellOffsetY[12][Sprite.frameLookup[12][10][0]][0] & 0xff) + (Sprite.cellHeight[12][Sprite.cellIndex[12][Sprite.frameLookup[12][10][0]][0]] >> 2),
                (byte) 4, 4, 20);
        Game.timeLeft++;
    }

    /**
     * Bottom HUD for the squad: highlights other members' panels for damage or coin flash when
     * events[12] asks, redraws the portrait when events[11] asks, marks lost members, outlines
     * bars and prints stats. events[12] is cleared at the end, so highlights redraw only on
     * request.
     */
    public static void drawHud(Graphics g) {
        if (Game.gameMode == 4) {
            drawBottomPanel(g);
        } else if (TileMap.entities[Game.playerSlot] != null) {
            if (Game.events[11]) {
                g.fillRect(0, 104, 128, 24);
            }
            Game.hud.setPosition(Game.cameraX, Game.cameraY + 128 - 24);
            if (Game.events[12]) {
                for (byte i = 0; i < 3; i++) {
                    if (i != Game.playerSlot && TileMap.entities[i] != null) {
                        if (TileMap.entities[i].reloadTimer > 0 && TileMap.entities[i].spriteSheet != 11) {
                            g.setColor(16711680);
                        } else if (TileMap.entities[2] != null && TileMap.entities[2].targetSlot == i
                                && (Game.hero.sprite.frame == 7 && TileMap.entities[2].timer == 0
                                || flashTimer > 1 && flashTimer < 3 || flashTimer < 9 && flashTimer > 6)) {
                            g.setColor(4239376);
                        } else {
                            g.setColor(0);
                        }
                        g.fillRect(Game.panelX[SLOT_ORDER[Game.playerSlot][i]] - 2, 104, 14, 16);
                    }
                }
                if (flashTimer > 0) {
                    flashTimer--;
                }
            }
            g.setColor(0);
            if (Game.events[11]) {
                g.fillRect(0, 104, Game.events[12] ? Game.panelX[1] - 2 : 128, 24);
                Game.hud.sprite.setAnim(Game.playerSlot, 0);
                // Each lost member switches the portrait animation to that member's panel
                // position; with both others lost, animation 3 is used.
                int missing = 0;
                for (int i = 0; i < Game.unitCount; i++) {
                    if (i != Game.playerSlot && (TileMap.entities[i] == null || TileMap.entities[i] != null && TileMap.entities[i].hp <= 0)) {
                        Game.hud.sprite.setAnim(Game.playerSlot, SLOT_ORDER[Game.playerSlot][i]);
                        missing++;
                    }
                }
                if (missing == 2) {
                    Game.hud.sprite.setAnim(Game.playerSlot, 3);
                }
                Game.hud.sprite.draw(g, 0);
                Game.updatePanel();
            } else {
                g.fillRect(24, 104, 77, 24);
            }
            if (Game.hero.sprite.frame == 2) {
                Game.hud.sprite.setAnim(9, 0);
            } else {
                Game.hud.sprite.setAnim(3 + Game.playerSlot, 0);
            }
            Game.hud.sprite.draw(g, 0);
            // For player slots 0 and 1 this outlines the player's pool bar and, during alertTimer,
            // the last collected pool; slot 2 outlines a fixed box instead.
            if (Game.playerSlot != 2) {
                if (Game.hud.sprite.frame != 9) {
                    g.setColor(16429574);
                    g.drawRect(Game.barX[ids[Game.playerSlot]], Game.barY[ids[Game.playerSlot]], Game.barW[ids[Game.playerSlot]], 7);
                    if (alertTimer > 1) {
                        g.drawRect(Game.barX[lastSlot], Game.barY[lastSlot], Game.barW[lastSlot], 7);
                    }
                }
            } else if (alertTimer > 1) {
                g.setColor(16429574);
                g.drawRect(66, 110, 19, 13);
            }
            drawStats(g);
            Game.events[12] = false;
        }
        if (alertTimer > 0) {
            alertTimer--;
        }
    }

    /**
     * Prints the player's numbers: lives for kind 3, coins and kills for kind 2, otherwise the
     * three gold or wood pool entries. Nothing is printed while the hero is on frame 2.
     */
    public static void drawStats(Graphics g) {
        if (Game.hero.sprite.frame == 2) {
            return;
        }
        Unit player = TileMap.entities[Game.playerSlot];
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        if (player.kind == 3) {
            g.fillRect(Game.statX[3], Game.statY[3], Game.statW[3], 6);
            Game.drawText(g, String.valueOf(lives), Game.statX[3], Game.statY[3], (byte) 25, 20, 0);
            return;
        }
        if (player.kind == 2) {
            g.fillRect(79, Game.statY[1], Game.statW[1], 6);
            Game.drawText(g, String.valueOf(coinsEarned), 79, Game.statY[1], (byte) 25, 20, 0);
            g.fillRect(60, Game.statY[1], Game.statW[1], 6);
            Game.drawText(g, String.valueOf(kills), 60, Game.statY[1], (byte) 25, 20, 0);
            return;
        }
        for (int i = 0; i < 3; i++) {
            String s = String.valueOf(player.kind == 0 ? goldPool[i] : woodPool[i]);
            g.fillRect(Game.statX[i], Game.statY[i], Game.statW[i], 6);
            Game.drawText(g, s, Game.statX[i], Game.statY[i], (byte) 25, 20, 0);
        }
    }

    /**
     * The player's bar is 20 wide at its own panel position; the others are 10.
     */
    public static void drawSlot(Graphics g, byte slot) {
        drawBar(g, slot, Game.panelX[SLOT_ORDER[Game.playerSlot][slot]], (short) 119, Game.playerSlot == slot ? (short) 20 : (short) 10, (short) 1);
    }

    /**
     * Draws a health bar with fill width hp × (width - 1) / max + 1, so width 20 gives 20 at full
     * health and 1 at zero. The background and outline show only for the player's slot or a living
     * unit.
     */
    public static void drawBar(Graphics g, byte who, short x, short y, short width, short height) {
        int hp = 0;
        if (TileMap.entities[who] != null) {
            hp = TileMap.entities[who].hp;
        }
        g.setClip(x - 2, y - 2, width + 4, height + 4);
        g.setColor(0);
        if (who == Game.playerSlot || hp > 0) {
            g.fillRect(x - 2, y - 2, width + 3, height + 3);
        }
        if (TileMap.entities[who] != null) {
            int max = TileMap.entities[who].maxHp;
            setHealthColor(g, max, hp, true);
            g.fillRect(x, y, hp * (width - 1) / max + 1, height);
        }
        g.setColor(80896);
        if (who == Game.playerSlot || hp > 0) {
            g.drawRect(x - 2, y - 2, width + 3, height + 3);
        }
    }

    /**
     * Redraws the panel with the HUD at its home frame, prints stats and marks unit 0's bar for
     * redraw.
     */
    public static void drawSelection(Graphics g) {
        g.setClip(0, 104, 128, 24);
        g.fillRect(0, 104, 128, 24);
        Game.hud.setPosition(Game.cameraX, Game.cameraY + 128 - 24);
        Game.hud.sprite.frame = Game.hud.homeFrame;
        Game.hud.sprite.draw(g, 0);
        drawStats(g);
        Game.dirty[0] = true;
    }

    /**
     * Maps an offset to a direction code. Plain mode returns 0 up, 2 right, 4 down, 6 left and the
     * odd codes for diagonals (screen y grows downward). With fine set, it returns finer codes 8
     * to 11 that index the 12-entry ANIM_BY_DIR tables.
     */
    public static byte directionOf(int dX, int dY, boolean fine) {
        // r compares |dY| with |dX| in steps of 1/256. Example: dX 10 and dY 5 give r = 5 × 256 /
        // 10 = 128, between 106 and 618, so plain mode returns 3 (right and down) and fine mode
        // returns 9 because 128 < 169.
        int dir;
        if (dX == 0) {
            if (dY > 0) {
                dir = 4;
            } else {
                dir = 0;
            }
        } else if (dY == 0) {
            if (dX > 0) {
                dir = 2;
            } else {
                dir = 6;
            }
        } else {
            int absY = dY > 0 ? dY : -dY;
            int r = (absY << 8) / (dX > 0 ? dX : -dX);
            if (r < 106) {
                if (!fine) {
                    if (dX > 0) {
                        dir = 2;
                    } else {
                        dir = 6;
                    }
                } else if (r < 50) {
                    if (dX > 0) {
                        dir = 2;
                    } else {
                        dir = 6;
                    }
                } else if (dX > 0) {
                    dir = 9;
                } else {
                    dir = 10;
                }
            } else if (r < 618) {
                if (!fine) {
                    if (dX > 0) {
                        if (dY > 0) {
                            dir = 3;
                        } else {
                            dir = 1;
                        }
                    } else if (dY < 0) {
                        dir = 7;
                    } else {
                        dir = 5;
                    }
                } else if (r < 169) {
                    if (dX > 0) {
                        dir = 9;
                    } else {
                        dir = 10;
                    }
                } else if (r < 382) {
                    if (dX > 0) {
                        dir = 1;
                    } else {
                        dir = 7;
                    }
                } else if (dX > 0) {
                    dir = 8;
                } else {
                    dir = 11;
                }
            } else if (!fine) {
                if (dY > 0) {
                    dir = 4;
                } else {
                    dir = 0;
                }
            } else if (r < 1292) {
                if (dX > 0) {
                    dir = 8;
                } else {
                    dir = 11;
                }
            } else {
                // The steepest fine band returns 0 whatever the sign of dY.
                dir = 0;
            }
        }
        return (byte) dir;
    }

    /**
     * Tests whether the hero's position falls on this unit. Type 13, type 2 and type 0 other than
     * the vehicle use a column of ±hitWidth around x and the frame's height; types 3, 5, 7, 14,
     * 15, 16 and 18 use the full frame box; other types and detached sprites never match.
     */
    public final boolean isUnderCursor() {
        if (this.sprite.detached) {
            return false;
        }
        int heroX = Game.hero.sprite.x;
        int heroY = Game.hero.sprite.y;
        short frame = Sprite.frameLookup[this.spriteSheet][this.sprite.frame][this.sprite.anim];
        if (this.type != 13 && this.type != 2 && (this.type != 0 || this.kind == 3)) {
            if (this.type != 5 && this.type != 3 && this.type != 7 && this.type != 14 && this.type != 15 && this.type != 16 && this.type != 18) {
                return false;
            }
            int left = this.sprite.x - (Sprite.originX[this.spriteSheet][frame] & 0xff);
            int top = this.sprite.y - (Sprite.originY[this.spriteSheet][frame] & 0xff);
            if (heroX >= left && heroX <= left + Sprite.frameWidth[this.spriteSheet][frame] && heroY >= top && heroY <= top + Sprite.frameHeight[this.spriteSheet][frame]) {
                return true;
            }
            return false;
        }
        short width;
        if (this.type == 2) {
            width = this.hitWidth[this.kind];
        } else {
            width = this.hitWidthDefault;
        }
        int spriteX = this.sprite.x;
        // In firing state 2 the height comes from animation 0, so the firing pose does not change
        // the hit area.
        int anim = this.state == 2 ? 0 : this.sprite.anim;
        int top = this.sprite.y - (Sprite.originY[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][anim]] & 0xff);
        if (heroX >= spriteX - width && heroX <= spriteX + width && heroY >= top
                && heroY <= top + Sprite.frameHeight[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][anim]]) {
            return true;
        }
        return false;
    }

    /**
     * Compares the squared distance from the player's unit with maxDist. Player slot 2 with ids[2]
     * equal to 1 succeeds at once for flag 2. Slots 0 and 1 save the distance for attackOrWait.
     */
    public final boolean canTake(int maxDist, short flag) {
        if (flag == 2 && Game.playerSlot == 2 && ids[2] == 1) {
            return true;
        }
        int dx = TileMap.entities[Game.playerSlot].sprite.x - this.sprite.x;
        int dy = TileMap.entities[Game.playerSlot].sprite.y - this.sprite.y;
        int d2 = dx * dx + dy * dy;
        // For player slot 2 with flag 5 the target must also be at least 12 pixels away
        // (144 = 12²).
        if (d2 <= maxDist && (Game.playerSlot != 2 || flag != 5 || d2 >= 144)) {
            if (Game.playerSlot == 0 || Game.playerSlot == 1) {
                distanceSq = d2;
            }
            return true;
        }
        return false;
    }

    /**
     * True when any corner of frame 0's box lies on a tile that TileMap.isBlockedAt reports as 1.
     */
    public final boolean isBlocked() {
        int x = this.sprite.x - (Sprite.originX[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][0]] & 0xff);
        int y = this.sprite.y - (Sprite.originY[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][0]] & 0xff);
        if (TileMap.isBlockedAt(x, y) == 1
                || TileMap.isBlockedAt(x + Sprite.frameWidth[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][0]], y) == 1
                || TileMap.isBlockedAt(x, y + Sprite.frameHeight[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][0]]) == 1
                || TileMap.isBlockedAt(x + Sprite.frameWidth[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][0]],
                        y + Sprite.frameHeight[this.spriteSheet][Sprite.frameLookup[this.spriteSheet][this.sprite.frame][0]]) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Type 13: takes blast damage, shows the driving animation for moveDir once a turn ends, picks
     * the next waypoint when repath is flagged or it is more than 110 pixels below the player,
     * moves at stepSpeed, adjusts speed and attacks, and dies at zero hp.
     */
    private void updateSteer() {
        for (int i = 0; i < 9; i++) {
            if (slotState[i] == 1 && Math.abs(slotX[i] - this.sprite.x) < 32 && Math.abs(slotY[i] - this.sprite.y) < 32 && inRange(this.ownerId, i)) {
                damage(200);
            }
        }
        if (this.sprite.isAnimDone()) {
            this.sprite.visible = true;
            if (this.moveDir == -1) {
                this.sprite.anim = 0;
            } else {
                byte anim = ANIM_BY_DIR_BIG[this.moveDir];
                if (this.sprite.frame != anim) {
                    this.sprite.setAnim(anim, 0);
                }
            }
        }
        if (this.state != 1) {
            if (!this.needsRepath) {
                this.timer = 12;
            }
            if (this.needsRepath || TileMap.entities[Game.playerSlot] != null && this.sprite.y > TileMap.entities[Game.playerSlot].sprite.y + 110) {
                this.waypointIndex++;
                if (this.waypointIndex >= this.waypointCount) {
                    this.waypointIndex = 0;
                }
                byte oldDir = this.moveDir;
                setTarget(this.waypointX[this.waypointIndex], this.waypointY[this.waypointIndex]);
                this.sprite.visible = false;
                // Turns between 0 and 7 play animation 10 and between 0 and 1 animation 11, with
                // the plain sprite hidden until they end.
                if (oldDir == 0 && this.moveDir == 7 || oldDir == 7 && this.moveDir == 0) {
                    this.sprite.setAnim(10, 0);
                } else if (oldDir == 0 && this.moveDir == 1 || oldDir == 1 && this.moveDir == 0) {
                    this.sprite.setAnim(11, 0);
                } else {
                    this.sprite.setAnim(ANIM_BY_DIR_BIG[this.moveDir], 0);
                    this.sprite.visible = true;
                }
            }
        } else {
            stepTowardTarget(this.stepSpeed);
        }
        updateSpeed();
        if (Game.flags[0] && Game.hero.targetId == this.ownerId) {
            damage(15);
            spawnBullet((byte) 0, (byte) 5, (byte) 5);
        }
        if (this.hp <= 0) {
            die(false);
        }
    }

    /**
     * Speed follows the vertical gap to the player against per-unit bounds Game.upperBound and
     * lowerBound chosen by ownerId % 3: above the upper bound gives 3, below the lower bound 1,
     * otherwise 2, and 1 while events[16] is set. When timer falls below 0 and the unit in view
     * moves straight at the player, it hurts unit targetSlot by 3 and waits 12 ticks.
     */
    private void updateSpeed() {
        int myIdx = this.ownerId % 3;
        if (TileMap.entities[Game.playerSlot] != null) {
            int dY = this.sprite.y - TileMap.entities[Game.playerSlot].sprite.y;
            if (Game.events[16]) {
                this.stepSpeed = 1;
            } else if (dY > Game.upperBound[myIdx]) {
                this.stepSpeed = 3;
            } else if (dY < Game.lowerBound[myIdx]) {
                this.stepSpeed = 1;
            } else {
                this.stepSpeed = 2;
            }
            if (this.timer < 0) {
                if (this.inView) {
                    byte toPlayer = directionOf(TileMap.entities[Game.playerSlot].sprite.x - this.sprite.x, TileMap.entities[Game.playerSlot].sprite.y - this.sprite.y, true);
                    if (this.moveDir == toPlayer) {
                        Game.fireEvent(9, false);
                        TileMap.entities[this.targetSlot].damage(3);
                        Game.dirty[this.targetSlot] = true;
                        this.sprite.visible = false;
                        this.sprite.setAnim(ANIM_BY_DIR_BIG[this.moveDir] + 1, 0);
                        this.timer = 12;
                    }
                    return;
                }
            } else {
                this.timer--;
            }
        }
    }

    /**
     * Resets to 64 hp and steps waypointIndex back until two waypoints below the screen bottom
     * have been passed or index 0 is reached, then places the unit there.
     */
    public final void rewind() {
        this.finished = false;
        this.maxHp = 64;
        this.hp = 64;
        this.state = 0;
        int passed = 0;
        while (passed < 2 && this.waypointIndex > 0) {
            this.waypointIndex--;
            if (this.waypointY[this.waypointIndex] > Game.cameraY + 128) {
                passed++;
            }
        }
        setPosition(this.waypointX[this.waypointIndex], this.waypointY[this.waypointIndex]);
    }

    /**
     * True when the hero lies in the second cell of the current frame; single-cell frames have
     * none.
     */
    public final boolean isTargetInside() {
        short frame = Sprite.frameLookup[this.sprite.group][this.sprite.frame][this.sprite.anim];
        if (Sprite.cellIndex[this.sprite.group][frame].length == 1) {
            return false;
        }
        int heroX = Game.hero.sprite.x;
        int heroY = Game.hero.sprite.y;
        short cell = Sprite.cellIndex[this.sprite.group][frame][1];
        byte wCell = Sprite.cellWidth[this.sprite.group][cell];
        byte hCell = Sprite.cellHeight[this.sprite.group][cell];
        int x = this.sprite.x - Sprite.originX[this.sprite.group][frame] + Sprite.cellOffsetX[this.sprite.group][frame][1];
        int y = this.sprite.y - Sprite.originY[this.sprite.group][frame] + Sprite.cellOffsetY[this.sprite.group][frame][1];
        if (x <= heroX && heroX <= x + wCell && y <= heroY && heroY <= y + hCell) {
            return true;
        }
        return false;
    }

    /**
     * Brings the unit back once respawnSeconds have passed since lastTick: full hp, active and
     * timer 0. With two or more waypoints it patrols from waypoint 0, using animation 4 when the
     * next waypoint lies lower and 0 otherwise; without them it idles on animation 4. Targets are
     * rebuilt and one tick runs.
     */
    public final void respawn() {
        if (System.currentTimeMillis() - this.lastTick > this.respawnSeconds * 1000) {
            this.expired = false;
            this.finished = false;
            this.hp = this.maxHp;
            this.activated = true;
            this.targetId = -1;
            this.timer = 0;
            if (this.waypointCount > 1) {
                this.state = 4;
                this.waypointIndex = 0;
                setPosition(this.waypointX[0], this.waypointY[0]);
                if (this.waypointY[0] < this.waypointY[1]) {
                    this.sprite.setAnim(4, 0);
                } else {
                    this.sprite.setAnim(0, 0);
                }
            } else {
                this.sprite.setAnim(4, 0);
                this.state = 0;
            }
            initTargets();
            tick();
        }
    }

    /**
     * Uses a life to place a type 2 kind 3 unit 22 pixels below the player's unit, in the first of
     * the last 14 entity slots that is empty or off screen, creating a unit for an empty one.
     * Nothing happens while the cooldown has not run out or no lives are left.
     */
    private static void spawnReinforce() {
        if (reinforceCooldown < 0 && lives > 0) {
            // reinforceCooldown is decremented in kind 3's tick. It must go negative before the next
            // reinforcement.
            reinforceCooldown = 15;
            lives--;
            int x = TileMap.entities[Game.playerSlot].sprite.x;
            int y = TileMap.entities[Game.playerSlot].sprite.y + 22;
            Unit unit = null;
            int i = TileMap.entities.length - 14;
            while (i < TileMap.entities.length) {
                if (TileMap.entities[i] != null && TileMap.entities[i].inView) {
                    i++;
                    continue;
                }
                if (TileMap.entities[i] == null) {
                    TileMap.entities[i] = new Unit(2, 3, 4, 0, (byte) 18, x, y);
                }
                unit = TileMap.entities[i];
                break;
            }
            if (unit != null) {
                unit.setPosition(x, y);
                unit.sprite.priority = 0;
                unit.sprite.visible = true;
                unit.ownerId = (short) i;
                Game.events[9] = true;
            }
        }
    }
}
