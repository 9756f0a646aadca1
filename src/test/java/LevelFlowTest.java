/*
 * Drives whole levels through Harness.play and Harness.frames, then checks loading, drawing,
 * scrolling and restarts. It reads the static state of TileMap, Game and Unit, or pixels of a
 * painted frame. Movement goes through WorldObjectsTest.walkTo. Every test begins with play, which
 * releases the last level's objects and data, so the tests share one running game but each starts
 * its own level.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class LevelFlowTest {
    static int pixelAt(int x, int y) {
        return Harness.screen()[y * 128 + x];
    }

    @Test
    public void modeTwoPlaysTheMapOfT0WithTheTeamOfLevelZero() throws Exception {
        Harness.play(2, 0);
        // Cell (1, 3) is ground in /l0.bin and tile 5 in /t0.bin.
        assertEquals(5, TileMap.tileIndices[3 * 32 + 1]);
        assertEquals(10, TileMap.entities.length);
        Harness.frames(12);
        WorldObjectsTest.walkTo(30, 100);
        assertEquals(100, TileMap.entities[0].sprite.y, 4);
    }

    @Test
    public void aTileSheetWithMoreTilesThanTheMapHasCellsLoads() throws Exception {
        // 32 by 64 tiles: 2048 sheet tiles for the 1024 cells of /l0.bin.
        Game.images[3] = javax.microedition.lcdui.Image.createImage(256, 512);
        try {
            Harness.play(0, 0);
            // Index 2047 is the last entry for this sheet. The lookup must reach it and hold -1
            // there, and one frame must then paint without error.
            assertEquals(-1, TileMap.tileImageLookup[2047]);
            Harness.frames(1);
        } finally {
            // Clearing the slot in finally keeps the oversized sheet out of later tests.
            Game.images[3] = null;
        }
    }

    @Test
    public void theVariantLevelDrawsItsSparseLayerOverTheMapAndScrollsIt() throws Exception {
        Harness.play(0, 3);
        Harness.frames(12);
        assertEquals(2, TileMap.mapType);
        assertEquals(30, TileMap.tileCount);
        // Tile 5 is solid only in /l1col.bin.
        assertEquals(0x21, TileMap.tileCollision[5]);
        // The border wall cut from sheet 29 (sheet 3 has it darker), a sparse tile of sheet 30 on ground cell (8, 12).
        assertEquals(0x64646E, pixelAt(4, 40));
        // Cell (8, 12) covers world pixels (64, 96) to (71, 103). Its centre minus the camera is
        // the screen point, so the same check after the walk shows the sparse layer scrolling with
        // the map.
        assertEquals(0xDCDC78, pixelAt(64 + 4 - Game.cameraX, 96 + 4 - Game.cameraY));
        int cam = Game.cameraY;
        WorldObjectsTest.walkTo(30, 100);
        assertTrue(Game.cameraY > cam + 20);
        assertEquals(0xDCDC78, pixelAt(64 + 4 - Game.cameraX, 96 + 4 - Game.cameraY));
    }

    @Test
    public void aLostMemberEndsTheLevelAndItStartsAgainClean() throws Exception {
        Harness.play(0, 1);
        Harness.frames(12);
        Unit[] first = TileMap.entities;
        WorldObjectsTest.walkTo(60, 130);
        assertEquals(7, Unit.goldPool[1]);
        WorldObjectsTest.walkTo(20, 232);
        // The restart swaps in a new entities array, so the loop waits for that swap for up to 400
        // frames.
        for (int f = 0; f < 400 && TileMap.entities == first; f++) Harness.frames(1);
        assertNotSame(first, TileMap.entities);
        // The old array loses its member in slot 1, while the new level comes back with its
        // starting values.
        assertNull(first[1]);
        assertEquals(5, Unit.goldPool[1]);
        assertEquals(800, TileMap.entities[0].hp);
        assertEquals(60, TileMap.entities[0].sprite.y);
        assertEquals(0, TileMap.entities[5].sprite.frame);
        assertEquals(2, TileMap.pathEntityCount);
        assertEquals(7, TileMap.pathEntities[0].targetId);
    }

    @Test
    public void gameOverHoldsTheEndFortyFramesThenRestarts() throws Exception {
        Harness.play(0, 0);
        Harness.frames(12);
        Unit[] first = TileMap.entities;
        Unit.goldPool[0] = 0;
        // 41 frames after the pool reaches 0 the old array is still in place. The 42nd frame
        // restarts the level and sets the pool to 30.
        Harness.frames(41);
        assertSame(first, TileMap.entities);
        Harness.frames(1);
        assertNotSame(first, TileMap.entities);
        assertEquals(30, Unit.goldPool[0]);
    }
}
