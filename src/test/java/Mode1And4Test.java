/*
 * Plays levels of modes 1 and 4 and checks the spawned units, their firing and the cursor.
 * cursorTo steers Game.hero with arrow input until its targetId names the wanted unit, and fire
 * presses FIRE for one frame. panel cuts the bottom 24 rows out of a painted frame, so the time
 * bar and count text can be compared before and after.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class Mode1And4Test {

    /** Walks the cursor with the arrows until unit i is under it. */
    static void cursorTo(int i) {
        // Aims 5 pixels above the unit's sprite with a dead zone of 2 pixels, so the cursor stops
        // instead of stepping past. After 80 frames it gives up and lets the assert below fail.
        for (int n = 0; n < 80 && Game.hero.targetId != i; n++) {
            Unit u = TileMap.entities[i];
            int dx = u.sprite.x - Game.hero.sprite.x, dy = u.sprite.y - 5 - Game.hero.sprite.y;
            Game.input = (dx > 2 ? Game.RIGHT : dx < -2 ? Game.LEFT : 0) | (dy > 2 ? Game.DOWN : dy < -2 ? Game.UP : 0);
            Harness.frames(1);
        }
        Game.input = 0;
        assertEquals(i, Game.hero.targetId);
    }

    static void fire() {
        // Unlike Harness.hold, no release frame runs here, so the caller's next frames see no key.
        Game.input = Game.FIRE;
        Harness.frames(1);
        Game.input = 0;
    }

    static int[] panel() {
        int[] px = new int[128 * 24];
        // These are screen rows 104 to 127, so panel row 11 is screen row 115.
        System.arraycopy(Harness.screen(), 104 * 128, px, 0, px.length);
        return px;
    }

    @Test
    public void levelsOfModes1And4Load() throws Exception {
        Harness.play(1, 0);
        assertEquals(384, TileMap.maxScrollX);
        assertEquals(5, Game.actorCount);
        assertEquals(35, TileMap.entities.length);
        assertEquals(0, TileMap.entities[Game.playerSlot].type);
        for (int i = 1; i < 5; i++) assertEquals(2, TileMap.entities[i].type);
        Harness.play(4, 0);
        assertEquals(3, Game.totalSlots);
        assertEquals(5, TileMap.entities[4].type);
        // The hostage timer starts at 400, and the last test sees the hostage leave between frames
        // 399 and 402.
        assertEquals(400, TileMap.entities[5].timer);
    }

    @Test
    public void mode1WalkersComeInShootAndDieToTheCursorFire() throws Exception {
        Harness.play(1, 0);
        Harness.frames(60);
        Unit player = TileMap.entities[0];
        assertTrue(player.hp < 800);
        // The player stays at the centre of the 128-pixel view, 64 pixels past the camera.
        assertEquals(Game.cameraX + 64, player.sprite.x);
        for (int i = 1; i <= 2; i++) {
            assertTrue(TileMap.entities[i].inView);
            assertTrue(TileMap.entities[i].sprite.x < 128);
        }
        short kills = Unit.kills;
        int counted = Game.counts[0];
        cursorTo(1);
        fire();
        // The kill counts on the frame of the shot. The slot is emptied and counts[0] raised only
        // during the following frames.
        assertEquals(kills + 1, Unit.kills);
        // Only the unit under the cursor is hit, so the other walkers keep their 32 hp.
        for (int i = 2; i < 5; i++) assertEquals(32, TileMap.entities[i].hp);
        Harness.frames(20);
        assertNull(TileMap.entities[1]);
        assertEquals(counted + 1, Game.counts[0]);
    }

    @Test
    public void mode4GuardsFireAndTheCursorPicksOneGuardOrHostage() throws Exception {
        Harness.play(4, 0);
        Harness.frames(30);
        Unit[] e = TileMap.entities;
        assertTrue(e[1].inView && e[2].inView && !e[3].inView);
        assertTrue(e[0].hp < 800);
        int counted = Game.counts[0], lost = Game.counts[4];
        cursorTo(2);
        fire();
        Harness.frames(20);
        assertNull(e[2]);
        assertNotNull(e[1]);
        assertNotNull(e[3]);
        assertEquals(counted + 1, Game.counts[0]);
        assertEquals(lost, Game.counts[4]);
        // Shooting the type 5 unit in slot 4 removes it and slot 5 on the next frame and raises
        // counts[4]. The budget is left at 80, where a hostage leaving on its own keeps it at 100.
        cursorTo(4);
        fire();
        Harness.frames(1);
        assertNull(e[4]);
        assertNotNull(e[5]);
        assertNotNull(e[1]);
        assertEquals(lost + 1, Game.counts[4]);
        assertEquals(80, Game.budget);
    }

    @Test
    public void mode4TimeBarDrainsAndTheCountTextFollowsKills() throws Exception {
        Harness.play(4, 0);
        int[] start = panel();
        // On screen row 115, the pixels at x 39 and x 85 match at the start. After 100 frames they
        // differ, and x 39 has changed colour.
        assertEquals(start[11 * 128 + 39], start[11 * 128 + 39 + 46]);
        Harness.frames(100);
        int[] later = panel();
        assertTrue(Game.timeLeft > 100);
        assertNotEquals(later[11 * 128 + 39], later[11 * 128 + 39 + 46]);
        assertNotEquals(start[11 * 128 + 39], later[11 * 128 + 39]);
        cursorTo(1);
        fire();
        Harness.frames(20);
        int[] killed = panel();
        boolean changed = false;
        // Rows 4 to 17 and columns 96 to 121 of the panel hold the count text.
        for (int y = 4; y < 18; y++) {
            for (int x = 96; x < 122; x++) changed |= later[y * 128 + x] != killed[y * 128 + x];
        }
        assertTrue(changed);
    }

    @Test
    public void mode1WalkersWalkInAgainFromTheOtherEdgeOnceLeftBehind() throws Exception {
        Harness.play(1, 0);
        Harness.frames(60);
        Game.input = Game.RIGHT;
        Harness.frames(100);
        Game.input = 0;
        Harness.frames(40);
        assertTrue(Game.cameraX > 150);
        for (int i = 1; i < 5; i++) {
            Unit u = TileMap.entities[i];
            assertTrue(u.inView);
            // After 100 frames of scrolling right and 40 at rest, each walker is in view and left
            // of the player, who stays at the view's centre.
            assertTrue(u.sprite.x < Game.cameraX + 64);
        }
        // Walkers on one row stand apart.
        assertTrue(Math.abs(TileMap.entities[1].sprite.x - TileMap.entities[4].sprite.x) >= 12);
    }

    @Test
    public void mode4HostageWhoseTimeRunsOutLeavesAtNoCost() throws Exception {
        Harness.play(4, 0);
        int lost = Game.counts[4];
        // 399 frames leave the timer of 400 unspent, and three more let it run out.
        Harness.frames(399);
        assertNotNull(TileMap.entities[4]);
        Harness.frames(3);
        assertNull(TileMap.entities[4]);
        assertNull(TileMap.entities[5]);
        assertEquals(lost, Game.counts[4]);
        assertEquals(100, Game.budget);
    }
}
