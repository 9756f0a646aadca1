/*
 * Each test starts mode 0, level 0 afresh and runs 12 frames before acting, so every test begins
 * from the same placed team and guards. Keys go in through Harness.hold, which releases them for
 * one frame afterwards. cursorTo writes the position straight into Game.hero.sprite and runs one
 * frame so the game picks it up. Checks read unit fields, Game and Unit statics or screen pixels,
 * or call TileMap's scroll, tracing and routing methods directly.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** The team mission (mode 0, level 0) played from its start with the keys. */
public class TeamMissionTest {
    static Unit unit(int i) { return TileMap.entities[i]; }

    @Before
    public void start() throws Exception {
        Harness.play(0, 0);
        Harness.frames(12);
    }

    static void cursorTo(int x, int y) {
        Game.hero.sprite.x = x;
        Game.hero.sprite.y = y;
        Harness.frames(1);
    }

    static int pixel(int x, int y) {
        return Harness.screen()[y * 128 + x];
    }

    @Test
    public void arrowsMoveTheCursorOntoAGuardAndKeyOneSelectsTheNextMemberWithItsBar() {
        // 23 frames right and 6 up bring the cursor onto guard 5. The bar at (5, 119) is 0x00FF00
        // for unit 0, and turns 0x7F8000 once unit 1, with hp set to 200, is selected.
        Harness.hold(Game.RIGHT, 23);
        Harness.hold(Game.UP, 6);
        assertEquals(5, Game.hero.targetId);
        assertEquals(0x00FF00, pixel(5, 119));
        unit(1).hp = 200;
        Harness.hold(Game.KEY_1, 1);
        assertEquals(1, Game.playerSlot);
        assertEquals(0x7F8000, pixel(5, 119));
    }

    @Test
    public void fireOnOpenGroundWalksTheRouteAroundTheWallToIdle() {
        // This path puts the cursor on open ground past the wall. A y of 184 or more shows the
        // route dropped to the gap below the wall before reaching (102, 28).
        Harness.hold(Game.RIGHT, 18);
        Harness.hold(Game.UP, 8);
        Harness.hold(Game.FIRE, 1);
        Unit member = unit(0);
        int lowest = 0;
        for (int i = 0; i < 150; i++) {
            Harness.frames(1);
            lowest = Math.max(lowest, member.sprite.y);
        }
        assertTrue("the walk goes through the gap below the wall", lowest >= 184);
        assertEquals(102, member.sprite.x);
        assertEquals(28, member.sprite.y);
        assertEquals(0, member.state);
        assertTrue("the camera followed", Game.cameraX > 0);
    }

    @Test
    public void anOrderIntoAWallLeavesTheMemberWhereItIs() {
        // (84, 60) lies in the wall column, so unit 0 stays at its start, (30, 60).
        cursorTo(84, 60);
        Harness.hold(Game.FIRE, 1);
        Harness.frames(20);
        assertEquals(30, unit(0).sprite.x);
        assertEquals(60, unit(0).sprite.y);
    }

    @Test
    public void theViewShowsTheMapAfterSmallAndLargeScrolls() {
        Image screen = Image.createImage(128, 128);
        Graphics g = screen.getGraphics();
        // The scroll targets mix steps of less than a tile with jumps of many tiles, and end back
        // at 0, 0.
        int[][] moves = { {3, 5}, {11, 13}, {120, 130}, {60, 20}, {57, 27}, {0, 0} };
        for (int m = 0; m < moves.length; m++) {
            TileMap.targetX = moves[m][0];
            TileMap.targetY = moves[m][1];
            TileMap.updateScroll();
            TileMap.paintLayer(g, true);
            int[] rgb = new int[128 * 104];
            screen.getRGB(rgb, 0, 128, 0, 0, 128, 104);
            for (int y = 0; y < 104; y += 3) {
                for (int x = 0; x < 128; x += 3) {
                    // Every third pixel in both directions must match the top-left pixel of the
                    // map tile under it, once the scroll target is added.
                    int tile = TileMap.tileIndices[((moves[m][1] + y) >> 3) * TileMap.mapWidthTiles + ((moves[m][0] + x) >> 3)];
                    int[] want = new int[1];
                    TileMap.tileImages[TileMap.tileImageLookup[tile]].getRGB(want, 0, 1, 0, 0, 1, 1);
                    assertEquals("move " + m + " at " + x + "," + y, want[0] & 0xFFFFFF, rgb[y * 128 + x] & 0xFFFFFF);
                }
            }
        }
    }

    @Test
    public void guardsScanAimFireRestSweepAndRespawn() {
        boolean[] seen = new boolean[10];
        int sway = unit(8).swayPhase;
        Unit keeper = unit(7);
        // With no respawn delay and no hp, unit 7 is expected back as the same object within the
        // 150 frames.
        keeper.respawnSeconds = 0;
        keeper.hp = 0;
        Harness.hold(Game.RIGHT, 18);
        Harness.hold(Game.UP, 8);
        Harness.hold(Game.FIRE, 1);
        boolean rested = false;
        for (int i = 0; i < 150; i++) {
            Harness.frames(1);
            // seen is indexed by state and records each state that any of guards 3 to 5 reaches.
            for (int k = 3; k < 6; k++) if (unit(k) != null) seen[unit(k).state] = true;
            rested |= unit(5) != null && unit(5).state == 6;
        }
        assertTrue("alert, aim and fire", seen[9] && seen[3] && seen[2]);
        assertTrue("the team lost hp", unit(0).hp < 800);
        assertTrue("kind 2 rests", rested);
        assertTrue("kind 5 sweeps", unit(8).swayPhase != sway);
        assertNull("kind 3 went off beside the team", unit(6));
        assertSame("kind 4 came back", keeper, unit(7));
        assertFalse(keeper.finished);
        assertEquals(1, keeper.ammo);
    }

    @Test
    public void fireOnAGuardInRangeHurtsItLessFartherOffAndItsDeathScores() {
        Unit member = unit(0), guard = unit(4);
        guard.sprite.x = 60;
        guard.sprite.y = 90;
        guard.state = 0;
        // The member stands 40, 60 and 70 pixels left of the guard. Starting from 128 hp each
        // time, the damage drops from 50 to 25 to 12 as the distance grows.
        int[] offsets = { 40, 60, 70 };
        int[] expected = { 50, 25, 12 };
        for (int k = 0; k < 3; k++) {
            member.sprite.x = 60 - offsets[k];
            member.sprite.y = 90;
            int hp = guard.hp = 128;
            cursorTo(60, 80);
            Harness.hold(Game.FIRE, 1);
            assertEquals(expected[k], hp - guard.hp);
        }
        // At 10 hp the next shot kills. The sprite frame goes to 83 to 85 at once, and 30 frames
        // later the slot is empty, resources[0] is up by 10 and goldPool[0] reads 26.
        guard.hp = 10;
        int score = Game.resources[0];
        Harness.hold(Game.FIRE, 1);
        assertTrue(guard.sprite.frame >= 83 && guard.sprite.frame <= 85);
        Harness.frames(30);
        assertNull(unit(4));
        assertEquals(score + 10, Game.resources[0]);
        assertEquals(29 - 3, Unit.goldPool[0]);
    }

    @Test
    public void theKindTwoMemberStrikesHealsWithACoinAndCalmsAKindThreeGuard() {
        // Two presses of KEY_1 move the selection from slot 0 through 1 to 2.
        Harness.hold(Game.KEY_1, 1);
        Harness.hold(Game.KEY_1, 1);
        assertEquals(2, Game.playerSlot);
        Unit.coinsEarned = 1;
        unit(0).hp = 100;
        cursorTo(unit(0).sprite.x, unit(0).sprite.y - 5);
        // With one coin, the strike on unit 0 raises its hp from 100 to 300 and spends the coin.
        Harness.hold(Game.FIRE, 1);
        assertEquals(300, unit(0).hp);
        assertEquals(0, Unit.coinsEarned);

        Unit calm = unit(6);
        // Unit 6 stands under (60, 140). Firing on it sets healCountdown, and the unit then leaves
        // with 1 hp instead of dying.
        cursorTo(60, 140);
        Harness.hold(Game.FIRE, 1);
        assertTrue(Unit.healCountdown > 0);
        Harness.frames(30);
        assertNull("the calmed guard leaves without a blast", unit(6));
        assertEquals(1, calm.hp);

        // After KEY_3, firing beside guard 3 starts a countdown of 38 frames. It ends in
        // screenState 7, and 31 frames later the screen is back to 0 and the guard is dead.
        Harness.hold(Game.KEY_3, 1);
        Unit guard = unit(3);
        guard.sprite.x = 60;
        guard.sprite.y = 110;
        guard.hp = 128;
        cursorTo(60, 100);
        Harness.hold(Game.FIRE, 1);
        assertEquals(38, Unit.countdown);
        Harness.frames(38);
        assertEquals(7, Game.screenState);
        assertTrue("markers are up", Game.slots[13].attackTimer >= 0 || Game.slots[21].attackTimer >= 0);
        Harness.frames(31);
        assertEquals(0, Game.screenState);
        assertTrue("the strike hit the guard by the cursor", guard.hp <= 0);
    }

    @Test
    public void theSelectedMemberAtNoHpTurnsToItsDeadFormAndTheLevelIsPlayedAgain() {
        // At 0 hp the member takes sprite sheet 11 within 2 frames. winner reads -1 at frame 22,
        // and by frame 62 the level has restarted with 800 hp and winner 0.
        unit(0).hp = 0;
        Harness.frames(2);
        assertEquals(11, unit(0).spriteSheet);
        Harness.frames(20);
        assertEquals(-1, Game.winner);
        Harness.frames(40);
        assertEquals(800, unit(0).hp);
        assertEquals(0, Game.winner);
    }

    @Test
    public void linesStopAtTheTileTypesTheirCollisionTypeNames() {
        // Crates (type 2) at tiles 4,14 and 5,14; the wall (type 1) in column 10.
        assertEquals(32, TileMap.traceLine(20, 116, 60, 116, (byte) 0, false)[0]);
        assertEquals(60, TileMap.traceLine(20, 116, 60, 116, (byte) 1, false)[0]);
        assertEquals(32, TileMap.traceLine(20, 116, 60, 116, (byte) 5, false)[0]);
        assertEquals(80, TileMap.traceLine(60, 40, 100, 40, (byte) 1, false)[0]);
        assertEquals(100, TileMap.traceLine(60, 40, 100, 40, (byte) 3, false)[0]);
        // Column 10 spans x 80 to 87, so x 84 is wall at y 40 but open at y 200, in the gap the
        // walking test uses.
        assertEquals(1, TileMap.isBlockedAt(84, 40));
        assertEquals(0, TileMap.isBlockedAt(84, 200));
    }

    @Test
    public void routesCrossEveryRegionBetweenAndFailWhereNoRegionHoldsTheStart() {
        Unit member = unit(0);
        // The route from (30, 60) to (220, 200) must end at x 220. On the way it must pass one
        // waypoint with x in 88 to 175, and one with x at least 168 and y above 72.
        assertTrue(TileMap.buildRouteFor(member, (short) 30, (short) 60, (short) 220, (short) 200));
        int last = member.waypointCount - 1;
        assertEquals(220, member.waypointX[last]);
        boolean throughMiddle = false, throughTopGap = false;
        for (int i = 0; i < last; i++) {
            throughMiddle |= member.waypointX[i] >= 88 && member.waypointX[i] < 176;
            throughTopGap |= member.waypointX[i] >= 168 && member.waypointY[i] < 72;
        }
        assertTrue(throughMiddle && throughTopGap);
        // (2, 2) lies in no region, so canReach refuses it.
        assertFalse(TileMap.canReach((short) 2, (short) 2, (short) 220, (short) 200));
    }

    @Test
    public void aGuardTargetsOnlyAMemberInFrontInRangeAndInSight() {
        Unit guard = unit(4), member = unit(0);
        // The guard faces 6 and starts each round from the same reset state. Only the member at
        // (110, 200) gets targeted; (170, 200) and (40, 200) leave TT_ACTION at -1.
        guard.facing = 6;
        int[][] spots = { {110, 200, 1}, {170, 200, 0}, {40, 200, 0} };
        for (int k = 0; k < spots.length; k++) {
            member.sprite.x = spots[k][0];
            member.sprite.y = spots[k][1];
            member.needsRepath = true;
            guard.state = 4;
            guard.timer = 50;
            guard.targetTable[0][Unit.TT_ACTION] = -1;
            guard.targetTable[0][Unit.TT_DIST1] = 4900;
            guard.tick();
            assertEquals("spot " + k, spots[k][2] == 1, guard.targetTable[0][Unit.TT_ACTION] >= 0);
        }
    }

    @Test
    public void markingThenKeyZeroAndTheTacticKeyChangeWhatAnAttackDoes() {
        Unit marked = unit(4), struck = unit(3);
        marked.sprite.x = 60;
        marked.sprite.y = 90;
        // KEY_9 switches the cursor to sprite frame 2. KEY_0 then marks the guard under the
        // cursor, giving it frame 85.
        Harness.hold(Game.KEY_9, 1);
        assertEquals(2, Game.hero.sprite.frame);
        cursorTo(60, 80);
        Harness.hold(Game.KEY_0, 1);
        assertEquals(85, marked.sprite.frame);

        Harness.hold(Game.KEY_9, 1);
        // A second KEY_9 and two presses of KEY_7 set tactic 2. Under it, the attack on unit 3
        // gives it frame 88 and kills it.
        Harness.hold(Game.KEY_7, 1);
        Harness.hold(Game.KEY_7, 1);
        assertEquals(2, Unit.tactic);
        struck.sprite.x = 50;
        struck.sprite.y = 40;
        struck.state = 0;
        cursorTo(50, 30);
        Harness.hold(Game.FIRE, 1);
        assertEquals(88, struck.sprite.frame);
        assertTrue(struck.hp <= 0);
    }

    @Test
    public void aGuardKilledByMarkingScoresAsItLeaves() {
        Unit marked = unit(4);
        marked.sprite.x = 60;
        marked.sprite.y = 90;
        int score = Game.resources[0];
        Harness.hold(Game.KEY_9, 1);
        cursorTo(60, 80);
        Harness.hold(Game.KEY_0, 1);
        // The marked guard leaves within 30 frames and still adds 10 to resources[0].
        Harness.frames(30);
        assertNull(unit(4));
        assertEquals(score + 10, Game.resources[0]);
    }
}
