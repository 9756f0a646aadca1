/*
 * Plays mode 3: the camera starts at the bottom of the stacked maps and climbs to 0, while the
 * plane follows its waypoints and the crosshair in Game.hero moves with the keys. The tests run up
 * to a few hundred frames. They check the plane, the three units listed in TileMap.specialIndices,
 * shots, bursts and blasts, and the restart that puts the camera back at the bottom. plane reads
 * the entity at Game.playerSlot, and shot and rgb read pixels of a painted frame.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Mode 3: the plane's run over four stacked copies of level 0's map. */
public class Mode3Test {
    static Unit plane() { return TileMap.entities[Game.playerSlot]; }

    static int[] shot() {
        return Harness.screen();
    }

    static int rgb(int[] px, int x, int y) { return px[y * 128 + x] & 0xFFFFFF; }

    @Test
    public void levelZeroLoadsThePlaneAndThreeSteeringUnitsOnFourStackedMaps() throws Exception {
        Harness.play(3, 0);
        assertEquals(4 * TileMap.mapHeightTiles, TileMap.mapTileRows);
        // Level 0's map is 32 rows of 8 pixels. The cycle is the stacked height less the 104-pixel
        // play area: 4 * 256 - 104 = 920.
        assertEquals(4 * TileMap.mapPixelHeight - 104, TileMap.cycleLength);
        assertEquals(4 + 14, TileMap.entities.length);
        assertEquals(3, plane().kind);
        assertEquals(7, plane().waypointCount);
        for (int k = 0; k < 3; k++) {
            Unit u = TileMap.entities[TileMap.specialIndices[k]];
            assertEquals(13, u.type);
            assertTrue(u.waypointCount > 3);
        }
        // The run starts at the bottom of the cycle, and the crosshair's targetY holds the plane's
        // height on screen.
        assertEquals(TileMap.cycleLength, Game.cameraY);
        assertEquals(plane().sprite.y - Game.cameraY, Game.hero.targetY);
    }

    @Test
    public void theRunClimbsThePlaneFliesItsPathAndKeysAndFireWork() throws Exception {
        Harness.play(3, 0);
        Harness.frames(100);
        assertTrue(Game.cameraY < TileMap.cycleLength - 150);
        assertTrue(plane().waypointIndex >= 2);
        // After 100 frames the plane sits about 52 pixels below the top of the view, give or take
        // 4.
        assertEquals(52, plane().sprite.y - Game.cameraY, 4);
        int x = Game.hero.targetX;
        Game.input = Game.LEFT;
        Harness.frames(5);
        // Five frames of LEFT move the crosshair 20 pixels, 4 a frame. Its sprite x is the camera
        // plus targetX.
        assertEquals(x - 20, Game.hero.targetX);
        assertEquals(Game.cameraX + Game.hero.targetX, Game.hero.sprite.x);
        Game.input = Game.FIRE;
        Harness.frames(1);
        Game.input = 0;
        // One FIRE frame leaves lives at 2 and puts a type 2, kind 3 unit in slot 4, about 23
        // pixels below the plane.
        assertEquals(2, Unit.lives);
        Unit r = TileMap.entities[4];
        assertTrue(r.type == 2 && r.kind == 3 && Math.abs(r.sprite.y - plane().sprite.y - 23) <= 1);
        int[] px = shot();
        assertEquals(0xC8B496, rgb(px, 114, 114));   // the captain's face on the panel
        boolean digit = false;
        // A pixel in the lives area whose packed value exceeds 0xC0C0C0 counts as a drawn digit.
        for (int y = 115; y < 127; y++) for (int i = 30; i < 46; i++) digit |= rgb(px, i, y) > 0xC0C0C0;
        assertTrue("lives drawn", digit);
    }

    @Test
    public void paintedRowsRepeatTheMapInEveryStackedCopy() throws Exception {
        Harness.play(3, 0);
        int bad = 0;
        for (int n = 0; n < 4; n++) {
            Harness.frames(110);
            int[] px = shot();
            for (int y = 4; y < 104; y += 8) for (int x = 4; x < 128; x += 8) {
                // Rows wrap with % mapHeightTiles because each stacked copy repeats the map. The
                // 13 by 16 sample grid gives 208 points a shot, and fewer than a tenth of the 832
                // points over the four shots may differ.
                int row = (Game.cameraY + y) / 8 % TileMap.mapHeightTiles, col = (Game.cameraX + x) / 8;
                Image t = TileMap.tileImages[TileMap.tileImageLookup[TileMap.tileIndices[row * TileMap.mapWidthTiles + col]]];
                int[] c = new int[1];
                t.getRGB(c, 0, 1, 0, 0, 1, 1);
                if ((c[0] & 0xFFFFFF) != rgb(px, x, y)) bad++;
            }
        }
        // After 440 frames the camera has climbed into the top copy.
        assertTrue(Game.cameraY < TileMap.mapPixelHeight);
        assertTrue("mismatched tiles " + bad, bad < 4 * 208 / 10);
    }

    @Test
    public void steeringUnitsTakeOffOnceThePlaneHasPassedAndCatchUpOnThePlayArea() throws Exception {
        Harness.play(3, 0);
        Harness.frames(120);
        // The three units are still in state 0 at frame 120. By frame 340 all are in state 1,
        // inside the 104-pixel play area.
        for (int k = 0; k < 3; k++) assertEquals(0, TileMap.entities[TileMap.specialIndices[k]].state);
        Harness.frames(220);
        for (int k = 0; k < 3; k++) {
            Unit u = TileMap.entities[TileMap.specialIndices[k]];
            assertEquals(1, u.state);
            assertTrue(u.inView && u.sprite.y - Game.cameraY < 104);
        }
    }

    @Test
    public void reinforcementsComeOnePerCooldownWhileLivesLast() throws Exception {
        Harness.play(3, 0);
        Harness.frames(20);
        // KEY_5 is held throughout. Lives drop to 2 within 10 frames but reach 0 only 40 frames
        // later, so reinforcements come one at a time.
        Game.input = Game.KEY_5;
        Harness.frames(10);
        assertEquals(2, Unit.lives);
        Harness.frames(40);
        assertEquals(0, Unit.lives);
        Harness.frames(20);
        Game.input = 0;
        for (int i = 4; i < TileMap.entities.length; i++) {
            Unit r = TileMap.entities[i];
            // Each slot from 4 on is either empty or holds a unit more than 60 pixels below the
            // plane.
            assertTrue(r == null || r.sprite.y > plane().sprite.y + 60);
        }
    }

    @Test
    public void burstsHurtTheSteeringUnitUnderTheCrosshair() throws Exception {
        Harness.play(3, 0);
        Harness.frames(200);
        Unit u = TileMap.entities[1];
        // Chases unit 1 with a 3-pixel dead zone, aiming 6 pixels above its sprite, until its hp
        // leaves 64 or 120 frames pass. One burst takes 15 hp, leaving 49.
        for (int f = 0; f < 120 && u.hp == 64; f++) {
            int dx = u.sprite.x - Game.hero.sprite.x, dy = u.sprite.y - 6 - Game.hero.sprite.y;
            Game.input = (dx > 3 ? Game.RIGHT : dx < -3 ? Game.LEFT : 0) | (dy > 3 ? Game.DOWN : dy < -3 ? Game.UP : 0);
            Harness.frames(1);
        }
        assertTrue(Game.flags[0]);
        assertEquals(64 - 15, u.hp);
        assertTrue(Game.slots[22].attackTimer >= 0);
    }

    @Test
    public void linedUpShotsHurtThePlaneWhichThenSmokes() throws Exception {
        Harness.play(3, 0);
        plane().hp = 150;
        int f = 0;
        while (plane().hp == 150 && f++ < 400) Harness.frames(1);
        assertEquals(147, plane().hp);
        int y = plane().sprite.y;
        Harness.frames(1);
        assertTrue(Game.events[16]);
        // The next frame sets events[16] without moving the plane. targetIndex then names a slot
        // from 5 to 8 whose frame 1 sprite sits at the plane's x.
        assertEquals(y, plane().sprite.y);
        assertTrue(plane().targetIndex >= 5 && plane().targetIndex < 9);
        Unit smoke = Game.slots[plane().targetIndex];
        assertEquals(1, smoke.sprite.frame);
        assertEquals(plane().sprite.x, smoke.sprite.x);
    }

    @Test
    public void aBlastKillsTheUnitsBehindThePlaneAndGameSendsThemRoundFromBelow() throws Exception {
        Harness.play(3, 0);
        Harness.frames(300);
        Unit u = TileMap.entities[1];
        assertTrue(u.inView);
        boolean blast = false;
        for (int f = 0; f < 20 && u.sprite.y < Game.cameraY + 128; f++) {
            Game.input = f == 0 ? Game.FIRE : 0;
            Harness.frames(1);
            // FIRE is pressed only on the first frame. slotState[0] turning positive marks the
            // blast.
            blast |= Unit.slotState[0] > 0;
        }
        assertTrue(blast);
        assertFalse(u.finished);
        assertEquals(64, u.hp);
        // The blast pushes unit 1 below the 128-pixel view with its hp and finished flag
        // unchanged. gap records that distance so the next check can see it shrinking.
        assertTrue(u.sprite.y > Game.cameraY + 128);
        int gap = u.sprite.y - Game.cameraY;
        Harness.frames(60);
        assertTrue(u.sprite.y - Game.cameraY < gap - 30);   // climbing back faster than the view
    }

    @Test
    public void thePlanesSmokeStaysUpWhileThePlaneHoldsIt() throws Exception {
        Harness.play(3, 0);
        plane().hp = 150;
        for (int f = 0; plane().hp == 150 && f < 400; f++) Harness.frames(1);
        Harness.frames(1);
        assertTrue(plane().targetIndex >= 5 && plane().targetIndex < 9);
        for (int f = 0; f < 40; f++) {
            Harness.frames(1);
            int held = plane().targetIndex;
            // Whenever targetIndex names a slot, that smoke slot's attackTimer must be
            // non-negative. A negative targetIndex means no smoke is held.
            assertTrue("frame " + f, held < 0 || Game.slots[held].attackTimer >= 0);
        }
    }

    @Test
    public void theRunEndsOnceTheCrosshairLeavesTheTopAndStartsAgain() throws Exception {
        Harness.play(3, 0);
        Unit[] first = TileMap.entities;
        // The camera reaches 0 within 600 frames. The restart then swaps in a new entities array
        // and puts the camera back at cycleLength.
        for (int f = 0; f < 600 && Game.cameraY > 0; f++) Harness.frames(1);
        assertEquals(0, Game.cameraY);
        for (int f = 0; f < 200 && TileMap.entities == first; f++) Harness.frames(1);
        assertNotSame(first, TileMap.entities);
        assertEquals(TileMap.cycleLength, Game.cameraY);
    }
}
