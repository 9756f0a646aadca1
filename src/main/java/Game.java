/*
 * The game canvas. It owns the frame loop, the held keys, the camera, the resources and the level
 * flow; TileMap holds the map and Unit every unit's behaviour. A level starts in the order TileMap
 * asks for (loadLevel, the nine tile slices, the collision table, the path data, the objects), then
 * each frame runs the units of the game mode, moves the camera and paints map, units, effects,
 * cursor and HUD onto a 128 by 128 area. A lost or ended level is released and loaded again.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class Game extends Canvas implements Runnable {

    // ── Held keys: game actions, then number key n as 1 << (n + 7) ─
    public static final int FIRE = 0x1, UP = 0x2, DOWN = 0x4, LEFT = 0x8, RIGHT = 0x10;
    public static final int KEY_0 = 0x80, KEY_1 = 0x100, KEY_2 = 0x200, KEY_3 = 0x400,
        KEY_4 = 0x800, KEY_5 = 0x1000, KEY_6 = 0x2000, KEY_7 = 0x4000, KEY_8 = 0x8000,
        KEY_9 = 0x10000;
    public static int input;
    private static int lastInput;

    // ── Level, camera and clock ──────────────────────────────────
    public static int gameMode, levelIndex;
    public static int cameraX, cameraY;
    public static long frameClock;
    public static int screenState;
    private static int stateTimer;
    public static TileMap map;
    /** Seed of the level's random sequence. */
    public static int randomSeed = 1;
    public static Random rng = new Random(1);

    // ── Units ────────────────────────────────────────────────────
    public static int unitCount, playerSlot, actorCount, itemCount;
    public static short nextOwnerId;
    public static Unit hero, captain, hud, pulse;
    public static Unit[] slots;
    public static final int[][] dirTable =
        { {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1} };

    // ── Resources ────────────────────────────────────────────────
    public static Image[] images = new Image[32];
    /** One picture per sprite slot, loaded on first use by loadPicture. */
    public static Image[] pictures = new Image[64];
    public static int bufferPos;
    /** The Graphics paintFrame is drawing with, for rebuildPanel. */
    private static Graphics screen;

    // ── Flags, events and counters the units read ─────────────────
    public static boolean[] flags = new boolean[32];
    public static boolean[] events = new boolean[32];
    public static boolean[] dirty = new boolean[32];
    public static boolean[] gateOpen = new boolean[1];
    public static int[] unlocked = new int[8];
    public static int[] pathHint = { -1, -1, 0, 0 };
    public static int roundTimer, difficulty = 1, spawnCount, actionCount;
    public static boolean introPending;
    public static int[] counts = new int[5];
    public static int[] totals = new int[5];
    public static int totalSlots, budget;
    public static long timeLeft;
    public static int[] resources = new int[4];
    public static short winner = 0;
    private static int endTimer = -1;

    // ── HUD layout (selected bar, partner boxes, item boxes, counts) ─
    public static short[] panelX = { 4, 100, 114 };
    public static int[] barX = { 28, 50, 72 };
    public static int[] barY = { 106, 106, 106 };
    public static int[] barW = { 20, 20, 20 };
    public static int[] statX = { 30, 52, 74, 30 };
    public static int[] statY = { 115, 115, 115, 115 };
    public static int[] statW = { 16, 16, 16, 16 };
    /**
     * Per steering unit (ownerId % 3), how far below (upper) or above (lower) the plane it may keep
     * before it speeds up or slows down; all of them keep on the play area with the plane at 52.
     */
    public static int[] upperBound = { 24, 36, 48 };
    public static int[] lowerBound = { -40, -20, 0 };

    /**
     * Per team kind and item (Unit.ids), the attack flag fire raises; -1 is the kind 2 strike.
     */
    private static final int[][] ATTACK_FLAG = { {1, 2, 0}, {2, 0, 6}, {6, -1, -1} };
    /** Squared reach of each attack flag, by flag number. */
    private static final int[] FLAG_RANGE = { 4900, 5476, 12544, 0, 0, 6241, 6241 };

    // ── Messages ─────────────────────────────────────────────────
    private static String message;
    private static int messageTimer;
    private static final Vector queue = new Vector();
    private static long soundFrame = -1;

    public volatile boolean running;

    public Game(int mode, int level) {
        setFullScreenMode(true);
        gameMode = mode;
        levelIndex = level;
        introPending = true;
        startLevel();
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long t = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            long wait = 60 - (System.currentTimeMillis() - t);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Resources
    // ─────────────────────────────────────────────────────────────

    public static byte[] loadResource(String name) {
        InputStream in = Game.class.getResourceAsStream(name);
        if (in == null) throw new RuntimeException("missing resource " + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
        return out.toByteArray();
    }

    public static void loadImage(int index) {
        images[index] = createImage("/" + index + ".png");
    }

    private static Image createImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    public static byte readByte(byte[] data) {
        return data[bufferPos++];
    }

    public static short readUnsignedByte(byte[] data) {
        return (short) (data[bufferPos++] & 0xFF);
    }

    public static short readShort(byte[] data) {
        int hi = data[bufferPos++] & 0xFF;
        return (short) ((hi << 8) | (data[bufferPos++] & 0xFF));
    }

    // ─────────────────────────────────────────────────────────────
    // Level flow
    // ─────────────────────────────────────────────────────────────

    public static void startLevel() {
        rng = new Random(randomSeed);
        flags = new boolean[32];
        events = new boolean[32];
        dirty = new boolean[32];
        gateOpen[0] = false;
        pathHint[0] = -1;
        nextOwnerId = 0;
        cameraX = cameraY = 0;
        screenState = 0;
        roundTimer = 10;
        endTimer = -1;
        winner = 0;
        spawnCount = actionCount = 0;
        timeLeft = 0;
        budget = 100;
        queue.removeAllElements();
        messageTimer = 0;
        Unit.slotState = new byte[9];
        Unit.slotX = new short[9];
        Unit.slotY = new short[9];
        Unit.countdown = -10;
        Unit.phase = 0;
        Unit.healCountdown = -1;
        Unit.lastEnemy = -1;
        Unit.coinsEarned = 0;
        Unit.kills = 0;
        Unit.lives = 3;
        Unit.reinforceCooldown = -1;
        Unit.tutorial = true;
        Unit.tactic = 0;
        for (int i = 0; i < 3; i++) {
            Unit.ids[i] = 0;
            Unit.goldPool[i] = (short) (i == 0 ? 30 : 5);
            Unit.woodPool[i] = (short) (i == 0 ? 10 : 5);
        }
        new Sprite(0).loadSheet(11);

        map = new TileMap();
        TileMap.viewInitialized = false;
        map.loadLevel();
        for (int i = 0; i <= 8; i++) map.decodeTileLayer(map.levelData, i);
        TileMap.loadCollisionTable();
        TileMap.loadPathData();
        map.loadObjects();

        slots = new Unit[25];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Unit(6, 0, i == 21 ? 8 : 7, 0, (byte) 40, 0, 0);
        }
        hud = new Unit(6, 2, 12, 0, (byte) 41, 0, 0);
        captain = new Unit(6, 2, 12, 11, (byte) 42, 0, 0);
        if (gameMode != 3) {
            Unit sel = TileMap.entities[playerSlot];
            hero = new Unit(12, 0, 19, 0, (byte) 47, sel.sprite.x, sel.sprite.y);
            hero.sprite.visible = true;
        } else {
            hero.targetX = hero.sprite.x - cameraX;
            hero.targetY = hero.sprite.y - cameraY;
        }
        pulse = new Unit(10, 0, 19, 5, (byte) 47, 0, 0);
        totals[0] = counts[0];
        totalSlots = 0;
        for (int i = 0; i < TileMap.entities.length; i++) {
            Unit u = TileMap.entities[i];
            if (u == null) continue;
            if (u.type == 2) totalSlots++;
            // A hostage's frames; one on screen when they run out leaves (Unit.updateLate).
            if (u.type == 5) u.timer = 400;
        }
        updateCamera();
    }

    private static void endLevel(String text) {
        if (endTimer < 0) {
            endTimer = 40;
            showMessage(text);
        }
    }

    private static void restartLevel() {
        TileMap.releaseObjects();
        TileMap.releaseData();
        hero = null;
        startLevel();
    }

    public static void gameOver() {
        endLevel("GAME OVER");
    }

    public static void setWinner(short w) {
        winner = w;
        if (w < 0) endLevel("MISSION LOST");
    }

    // ─────────────────────────────────────────────────────────────
    // Frame
    // ─────────────────────────────────────────────────────────────

    public static void step() {
        int pressed = input & ~lastInput;
        lastInput = input;
        for (int i = 0; i <= 6; i++) if (i != 5) flags[i] = false;
        pathHint[0] = -1;
        if (endTimer >= 0) {
            if (--endTimer < 0) restartLevel();
            return;
        }
        if (roundTimer >= 0) roundTimer--;

        Unit[] e = TileMap.entities;
        if (gameMode == 1) {
            // Walkers on the field last frame (in view or walking in) cap the walk-ins at 8.
            spawnCount = actionCount;
            actionCount = 0;
        }
        Unit plane = gameMode == 3 ? e[playerSlot] : null;
        if (gameMode == 3) {
            events[16] = plane != null && plane.reloadTimer > 0;
            flags[0] = plane != null && plane.burstCount >= 0;
            findTarget();
        } else {
            controlCursor(pressed);
        }

        for (int i = 0; i < e.length; i++) {
            Unit u = e[i];
            if (u == null) continue;
            if (u.finished) {
                retire(i);
                continue;
            }
            if (gameMode == 1) {
                u.update();
            } else if (gameMode == 4) {
                u.isOnScreen();
                u.updateLate();
            } else {
                u.tick();
            }
        }
        if (gameMode == 0 || gameMode == 2) {
            for (int i = 0; i < TileMap.pathEntityCount; i++) TileMap.pathEntities[i].tick();
        }
        for (int i = 0; i < slots.length; i++) {
            Unit s = slots[i];
            if (s.attackTimer < 0) continue;
            s.sprite.advance();
            // The plane's damage smoke stays while the plane holds it; Unit lets it go.
            if (s.sprite.isAnimDone() && (plane == null || plane.targetIndex != i)) {
                s.attackTimer = -1;
                s.targetId = -1;
                s.sprite.setAnim(s.sprite.frame, 0);
            }
        }
        hero.sprite.advance();
        pulse.setPosition(hero.sprite.x, hero.sprite.y);
        // Blast slots hurt for exactly one frame: claimed at 2, live at 1, free at 0.
        for (int i = 0; i < 9; i++) if (Unit.slotState[i] > 0) Unit.slotState[i]--;
        if (Unit.phase == 1) Unit.phase = 0;
        if (screenState != 0 && --stateTimer <= 0) {
            if (screenState == 7) Unit.phase = 1;
            screenState = 0;
        }
        if (gameMode == 4 && timeLeft >= 1260) gameOver();
        // A mode 3 run ends once the camera is at the top and the crosshair has climbed off it.
        if (gameMode == 3 && cameraY == 0 && hero.targetY < 0) gameOver();
        if (e[playerSlot] != null && e[playerSlot].finished && gameMode != 0 && gameMode != 2) {
            setWinner((short) -1);
        }
        if (gameMode != 3) updateCamera();
        else handCamera();
        frameClock++;
        if (messageTimer > 0 && --messageTimer == 0 && !queue.isEmpty()) {
            Object[] next = (Object[]) queue.elementAt(0);
            queue.removeElementAt(0);
            message = (String) next[0];
            messageTimer = ((Integer) next[1]).intValue();
        }
    }

    /** A finished unit respawns, goes round again, or leaves the level. */
    private static void retire(int i) {
        Unit u = TileMap.entities[i];
        // Modes 1 and 4 score a kill as it happens; in the others a unit killed by hp or shown
        // dying (83..88, as a marked kill is) scores as it leaves.
        boolean killed = u.hp <= 0 || u.sprite.frame >= 83 && u.sprite.frame <= 88;
        if (killed && !u.expired && gameMode != 1 && gameMode != 4) u.finish();
        if (u.type == 2 && u.kind == 4 && u.ammo > 0) {
            if (!u.expired) {
                u.expired = true;
                u.lastTick = System.currentTimeMillis();
            }
            u.respawn();
            return;
        }
        if (u.type == 13 && gameMode == 3) {
            u.rewind();
            return;
        }
        if (u.type == 0 && i == playerSlot) return;
        if (u.type == 2) counts[0]++;
        u.release(true);
        TileMap.entities[i] = null;
    }

    // ─────────────────────────────────────────────────────────────
    // Input: cursor, selection and orders
    // ─────────────────────────────────────────────────────────────

    private static void controlCursor(int pressed) {
        int dx = 0, dy = 0;
        if ((input & (LEFT | KEY_4)) != 0) dx = -4;
        if ((input & (RIGHT | KEY_6)) != 0) dx = 4;
        if ((input & (UP | KEY_2)) != 0) dy = -4;
        if ((input & (DOWN | KEY_8)) != 0) dy = 4;
        if (gameMode == 1 || gameMode == 4) {
            // The cursor pushing a screen edge walks the view along the map.
            int edge = hero.sprite.x + dx - cameraX;
            if (edge < 4 || edge > 124) scrollTo(true, edge < 4 ? 0 : TileMap.maxScrollX);
        }
        nudge(dx, dy);
        findTarget();
        if (gameMode == 1 || gameMode == 4) {
            if ((pressed & (FIRE | KEY_5)) != 0 && TileMap.entities[playerSlot] != null) flags[1] = true;
            return;
        }
        if ((pressed & KEY_1) != 0) selectNext();
        Unit sel = TileMap.entities[playerSlot];
        if (sel == null || sel.hp <= 0) return;
        if ((pressed & KEY_3) != 0) Unit.ids[sel.kind] = (byte) ((Unit.ids[sel.kind] + 1) % (sel.kind == 2 ? 2 : 3));
        if ((pressed & KEY_7) != 0) Unit.tactic = (short) ((Unit.tactic + 1) % 3);
        if ((pressed & KEY_9) != 0) hero.sprite.setAnim(hero.sprite.frame == 2 ? 0 : 2, 0);
        if ((pressed & KEY_0) != 0) flags[3] = true;
        if ((pressed & (FIRE | KEY_5)) != 0 && roundTimer < 0) order(sel);
    }

    /**
     * The first unit under the cursor becomes hero.targetId. isUnderCursor never takes a detached
     * unit (the kind 3 guards), so the cursor on such a unit's box picks it after the others: Unit
     * reads hero.targetId for kind 3 too.
     */
    private static void findTarget() {
        hero.targetId = -1;
        Unit[] e = TileMap.entities;
        for (int pass = 0; pass < 2 && hero.targetId < 0; pass++) {
            for (int i = 0; i < e.length; i++) {
                Unit u = e[i];
                if (u == null || u.finished || u == e[playerSlot]) continue;
                if (pass == 0 ? u.isUnderCursor() : u.sprite.detached && holdsCursor(u)) {
                    hero.targetId = i;
                    break;
                }
            }
        }
    }

    private static boolean holdsCursor(Unit u) {
        int g = u.spriteSheet, f = Sprite.frameLookup[g][u.sprite.frame][u.sprite.anim];
        int x = hero.sprite.x - u.sprite.x + (Sprite.originX[g][f] & 0xFF);
        int y = hero.sprite.y - u.sprite.y + (Sprite.originY[g][f] & 0xFF);
        return x >= 0 && x <= Sprite.frameWidth[g][f] && y >= 0 && y <= Sprite.frameHeight[g][f];
    }

    private static void selectNext() {
        for (int n = 1; n <= unitCount; n++) {
            int i = (playerSlot + n) % unitCount;
            Unit u = TileMap.entities[i];
            if (u != null && u.hp > 0) {
                playerSlot = i;
                events[11] = true;
                followActor();
                return;
            }
        }
    }

    private static void order(Unit sel) {
        int t = hero.targetId;
        Unit target = t >= 0 ? TileMap.entities[t] : null;
        int hx = hero.sprite.x, hy = hero.sprite.y;
        // Boarding is an order like a walk: the next order replaces it.
        sel.boarding = target != null && target.type == 16;
        if (sel.boarding) {
            sel.targetId = t;
            sel.acquireTarget(target.sprite.x, target.sprite.y);
            return;
        }
        if (target != null && target.type == 0) {
            // The kind 2 member throws a coin to a partner at least 12 pixels away.
            if (sel.kind == 2 && Unit.coinsEarned > 0 && target.canTake(6241, (short) 5)) {
                sel.targetSlot = t;
                flags[5] = true;
            }
            return;
        }
        if (target == null || target.type == 7 || target.type == 15) {
            sel.acquireTarget(hx, hy);
            return;
        }
        int flag = ATTACK_FLAG[sel.kind][Unit.ids[sel.kind]];
        if (flag < 0) {
            if (target.canTake(0, (short) 2) && Unit.countdown <= -10) {
                Unit.countdown = 40;
                Unit.cursorX = hx;
                Unit.cursorY = hy;
            }
            return;
        }
        if (sel.kind == 2 && target.type == 2 && target.kind == 3) {
            if (Unit.healCountdown < 0) {
                Unit.healCountdown = 24;
                gateOpen[0] = true;
            }
            return;
        }
        short[] pool = sel.kind == 0 ? Unit.goldPool : Unit.woodPool;
        if (!target.canTake(FLAG_RANGE[flag], (short) flag)) {
            sel.acquireTarget(hx, hy);
            return;
        }
        flags[flag] = true;
        if (sel.kind != 2) pool[Unit.ids[sel.kind]]--;
        sel.facing = Unit.directionOf(target.sprite.x - sel.sprite.x, target.sprite.y - sel.sprite.y, false);
        sel.setState((byte) 2);
        // A shot is heard: for this frame every guard turns toward the shooter.
        pathHint[0] = playerSlot;
        pathHint[2] = sel.sprite.x;
        pathHint[3] = sel.sprite.y;
    }

    // ─────────────────────────────────────────────────────────────
    // Camera
    // ─────────────────────────────────────────────────────────────

    public static void followActor() {
        Unit u = TileMap.entities[playerSlot];
        if (u == null) return;
        cameraX = clamp(u.sprite.x - 64, TileMap.maxScrollX);
        cameraY = clamp(u.sprite.y - 52, gameMode == 3 ? TileMap.cycleLength : TileMap.maxScrollY);
    }

    /** Moves the camera two pixels along one axis toward pos. */
    public static void scrollTo(boolean horizontal, int pos) {
        int c = horizontal ? cameraX : cameraY;
        c += c < pos ? Math.min(2, pos - c) : -Math.min(2, c - pos);
        if (horizontal) cameraX = clamp(c, TileMap.maxScrollX);
        else cameraY = clamp(c, gameMode == 3 ? TileMap.cycleLength : TileMap.maxScrollY);
    }

    private static int clamp(int v, int max) {
        return v < 0 ? 0 : (v > max ? max : v);
    }

    private static void updateCamera() {
        if (gameMode == 0 || gameMode == 2) followActor();
        handCamera();
    }

    private static void handCamera() {
        TileMap.targetX = cameraX;
        TileMap.targetY = cameraY;
        TileMap.updateScroll();
    }

    /** Moves the cursor by dx, dy and keeps it on the play area. */
    public static void nudge(int dx, int dy) {
        if (gameMode == 3) {
            hero.targetX = clamp(hero.targetX + dx, 127);
            hero.targetY = clamp(hero.targetY + dy, 103);
            hero.sprite.x = cameraX + hero.targetX;
            hero.sprite.y = cameraY + hero.targetY;
            return;
        }
        hero.sprite.x = cameraX + clamp(hero.sprite.x + dx - cameraX, 127);
        hero.sprite.y = cameraY + clamp(hero.sprite.y + dy - cameraY, 103);
    }

    public static void refreshView() {
        TileMap.refresh();
    }

    // ─────────────────────────────────────────────────────────────
    // Events, sounds and messages
    // ─────────────────────────────────────────────────────────────

    /** Sounds the event's tone; another event already heard this frame is cut only if urgent. */
    public static void fireEvent(int event, boolean urgent) {
        if (soundFrame == frameClock && !urgent) return;
        playSound(event);
    }

    public static void playSound(int id) {
        soundFrame = frameClock;
        try {
            Manager.playTone(60 + id % 36, 80, 50);
        } catch (Exception e) {
            // No audio on this device: stay silent.
        } catch (Error e) {
            // No audio on this device: stay silent.
        }
    }

    /** Loads the picture of a sprite slot the first time a unit uses it. */
    public static void loadPicture(int slot) {
        if (pictures[slot] == null) pictures[slot] = createImage("/p" + slot + ".png");
    }

    /** Sounds sfx and shows message number msg for duration frames, after the current one if queued. */
    public static void playSfxAndShow(byte sfx, int duration, short msg, boolean queued) {
        playSound(sfx);
        if (queued && messageTimer > 0) {
            queue.addElement(new Object[] { "#" + msg, new Integer(duration) });
            return;
        }
        message = "#" + msg;
        messageTimer = duration;
    }

    public static void showMessage(int number, int x, int y, int frames) {
        message = "#" + number;
        messageTimer = frames > 0 ? frames : 60;
    }

    private static void showMessage(String text) {
        message = text;
        messageTimer = 40;
    }

    public static void setState(byte state) {
        screenState = state;
        stateTimer = 30;
    }

    public static void addResource(short kind, short amount) {
        resources[kind] += amount;
    }

    /** A sprung trap hits the selected member with its kind's explosion damage. */
    public static void activateTrap(int kind) {
        Unit sel = TileMap.entities[playerSlot];
        if (difficulty != 0) sel.hp -= Unit.EXPLOSION_DAMAGE[kind];
        sel.reloadTimer = 3;
        dirty[playerSlot] = true;
    }

    /** Places the captain's face on the panel, opens the panel to it and asks for a full HUD redraw. */
    public static void rebuildPanel() {
        captain.setPosition(cameraX + 104, cameraY + 104);
        if (screen != null) screen.setClip(104, 104, 20, 20);
        events[11] = true;
    }

    public static void updateHud() {
        events[11] = true;
        events[12] = true;
    }

    /** Every member's bar is drawn again after the panel. */
    public static void updatePanel() {
        for (int i = 0; i < unitCount; i++) dirty[i] = true;
    }

    public static int cosOf(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 10000000);
    }

    public static int sinOf(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 10000000);
    }

    /**
     * Draws text in the small font; tone is its grey level in tens (25 is near white) and the two
     * anchors are joined, with TOP and LEFT where they give no part.
     */
    public static void drawText(Graphics g, String text, int x, int y, byte tone, int anchor, int anchor2) {
        int a = anchor | anchor2;
        if ((a & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) a |= Graphics.LEFT;
        if ((a & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) a |= Graphics.TOP;
        int level = Math.min(255, tone * 10);
        g.setColor(level, level, level);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(text, x, y, a);
    }

    // ─────────────────────────────────────────────────────────────
    // Paint
    // ─────────────────────────────────────────────────────────────

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.translate((getWidth() - 128) / 2, (getHeight() - 128) / 2);
        paintFrame(g);
    }

    public static void paintFrame(Graphics g) {
        if (TileMap.entities == null) return;
        screen = g;
        TileMap.paintLayer(g, true);
        TileMap.paintLayer(g, false);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (gameMode == 3) {
            // The panel goes down first: the plane's paint draws the captain's face onto it.
            events[11] = true;
            Unit.drawSelection(g);
            g.setClip(cx, cy, cw, ch);
        }
        Unit[] e = TileMap.entities;
        for (int p = 0; p <= 2; p++) {
            for (int i = 0; i < e.length; i++) {
                Unit u = e[i];
                if (u == null || u.sprite.priority != p) continue;
                u.paint(g);
                if (u.type == 2 && u.kind == 5) u.drawAim(g);
                if (gameMode == 3) g.setClip(cx, cy, cw, ch);
            }
        }
        for (int i = 0; i < TileMap.pathEntityCount; i++) TileMap.pathEntities[i].paint(g);
        for (int i = 0; i < slots.length; i++) if (slots[i].attackTimer >= 0) slots[i].paint(g);
        if (Unit.countdown > -10 || Unit.healCountdown > 0) pulse.paint(g);
        hero.paint(g);
        g.setClip(0, 0, 128, 128);
        events[11] = true;
        if (gameMode == 1) {
            Unit.drawSelection(g);
        } else if (gameMode != 3) {
            Unit.drawHud(g);
        }
        for (int i = 0; i < 3 && gameMode != 4; i++) {
            if (dirty[i] && i < unitCount) Unit.drawSlot(g, (byte) i);
            dirty[i] = false;
        }
        events[11] = false;
        if (messageTimer > 0 || endTimer >= 0) {
            g.setClip(0, 0, 128, 128);
            drawText(g, message, 64, 4, (byte) 25, Graphics.HCENTER, Graphics.TOP);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Keys
    // ─────────────────────────────────────────────────────────────

    protected void keyPressed(int keyCode) {
        input |= bitOf(keyCode);
    }

    protected void keyReleased(int keyCode) {
        input &= ~bitOf(keyCode);
    }

    private int bitOf(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 1 << (keyCode - KEY_NUM0 + 7);
        switch (getGameAction(keyCode)) {
            case Canvas.FIRE: return FIRE;
            case Canvas.UP: return UP;
            case Canvas.DOWN: return DOWN;
            case Canvas.LEFT: return LEFT;
            case Canvas.RIGHT: return RIGHT;
            default: return 0;
        }
    }
}
