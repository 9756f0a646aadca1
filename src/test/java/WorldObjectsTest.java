/*
 * JUnit tests that drive level one frame by frame through Harness and the Game.input bitmask, then
 * check the level's entities by their fields and by counting colours on screen. fireAt steers the
 * cursor (Game.hero.sprite) with the arrow keys and then presses FIRE. order waits for the
 * player's unit to leave state 1, and walkTo repeats orders until that unit arrives. Every test
 * begins with start(), which loads the level and runs 12 frames.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class WorldObjectsTest {
    /**
     * Returns the raw slot in TileMap.entities, which is null once an entity has been removed, as
     * the assertNull checks rely on.
     */
    static Unit unit(int i) { return TileMap.entities[i]; }

    /** Moves the cursor with the arrows toward x, y (as far as the view lets it), fires, and waits until the member stops. */
    static void order(int x, int y) {
        fireAt(x, y);
        Unit m = unit(Game.playerSlot);
        // Waits at most 300 frames while the player's unit is in state 1, then two more frames so
        // the arrival can take effect.
        for (int f = 0; f < 300 && m.state == 1; f++) Harness.frames(1);
        Harness.frames(2);
    }

    static void fireAt(int x, int y) {
        // Steers for at most 60 frames. Each axis gets an arrow only beyond a 2-pixel dead zone,
        // so dx=10, dy=-1 holds RIGHT alone.
        for (int n = 0; n < 60; n++) {
            int dx = x - Game.hero.sprite.x, dy = y - Game.hero.sprite.y;
            Game.input = (dx > 2 ? Game.RIGHT : dx < -2 ? Game.LEFT : 0) | (dy > 2 ? Game.DOWN : dy < -2 ? Game.UP : 0);
            // Packs x and y as x*1000+y so one comparison shows whether the cursor moved. Steering
            // stops when no arrow is needed or the cursor stalls, for example at the view edge.
            int was = Game.hero.sprite.x * 1000 + Game.hero.sprite.y;
            Harness.frames(1);
            if (Game.input == 0 || was == Game.hero.sprite.x * 1000 + Game.hero.sprite.y) break;
        }
        // FIRE is held for exactly one frame and then released, so it counts as a single press.
        Game.input = Game.FIRE;
        Harness.frames(1);
        Game.input = 0;
    }

    static void walkTo(int x, int y) {
        // Issues at most four orders and stops once both axes are within 4 pixels of the target.
        for (int i = 0; i < 4 && (Math.abs(unit(Game.playerSlot).sprite.x - x) > 4 || Math.abs(unit(Game.playerSlot).sprite.y - y) > 4); i++) order(x, y);
    }

    /** Pixels of the given colour in the frame as painted now. */
    static int pixels(int rgb, int top, int bottom) {
        int[] px = Harness.screen();
        int n = 0;
        // The screen is 128 pixels wide, so rows top to bottom-1 span indices top*128 up to
        // bottom*128.
        for (int i = top * 128; i < bottom * 128; i++) if (px[i] == rgb) n++;
        return n;
    }

    static void start() throws Exception {
        Harness.play(0, 1);
        Harness.frames(12);
    }

    @Test
    public void levelOneHoldsPickupsTrapsChaserVehicleAndAnItemWithScript() throws Exception {
        start();
        String types = "";
        for (int i = 0; i < TileMap.entities.length; i++) types += unit(i).type + "." + unit(i).kind + " ";
        // Lists type.kind for every slot in order; the fixed slot numbers used by later tests (0,
        // 6, 8, 9, 11) depend on this order.
        assertEquals("0.0 0.1 0.2 2.1 15.0 15.1 15.2 7.2 7.4 14.1 16.0 18.0 ", types);
        assertEquals(3, unit(9).waypointCount);
        assertEquals(2, TileMap.pathEntityCount);
        assertEquals(7, TileMap.pathEntities[0].targetId);
        assertEquals(1, unit(8).aimIndex);
        assertEquals(1, Game.itemCount);
        assertEquals(2, TileMap.objectLinkX[0].length);
        assertEquals(2, TileMap.objectEntities[0].length);
        assertEquals(4, TileMap.objectEntities[0][1].script[0]);
    }

    @Test
    public void pickupsHealFillThePoolsOrGiveACoinAndShowTheMessage() throws Exception {
        start();
        unit(0).hp = 300;
        walkTo(40, 130);
        assertEquals(800, unit(0).hp);
        walkTo(60, 130);
        assertEquals(7, Unit.goldPool[1]);
        Harness.frames(20);
        assertTrue(pixels(0xFAFAFA, 0, 16) > 0);
        Harness.hold(Game.KEY_1, 1);
        Harness.hold(Game.KEY_1, 1);
        walkTo(80, 130);
        assertEquals(1, Unit.coinsEarned);
        assertEquals(5, Unit.goldPool[2]);
        Harness.frames(20);
        assertNull(unit(6));
    }

    @Test
    public void aTrapHurtsEveryFrameAndItsHelperStandsOnItDrawn() throws Exception {
        start();
        assertTrue(pixels(0x00FFC8, 0, 128) == 0);
        walkTo(20, 232);
        // The helper stands on the trap: trap y - trap origin (9) - helper height (14).
        assertEquals(209, TileMap.pathEntities[0].sprite.y);
        assertTrue(pixels(0x00FFC8, 0, 104) > 0);
        int hp = unit(0).hp;
        Harness.frames(1);
        // The trap takes EXPLOSION_DAMAGE[2] again on the very next frame, not just once on entry.
        assertEquals(hp - Unit.EXPLOSION_DAMAGE[2], unit(0).hp);
    }

    @Test
    public void theChaserRunsItsPathOnceAMemberIsWithin56Pixels() throws Exception {
        start();
        Harness.frames(30);
        assertEquals(130, unit(9).sprite.x);
        walkTo(78, 60);
        assertEquals(1, unit(9).state);
        Harness.frames(80);
        assertNull(unit(9));
    }

    @Test
    public void theTypeEighteenUnitFleesAndHurtsOnce() throws Exception {
        start();
        assertEquals(800, unit(0).hp);
        order(30, 110);
        assertEquals(Unit.RELAX_OFFSET[0], unit(11).sprite.frame);
        assertEquals(790, unit(0).hp);
        Harness.frames(30);
        assertEquals(790, unit(0).hp);
    }

    @Test
    public void fireOnTheVehicleWalksThereAndGetsIn() throws Exception {
        start();
        order(64, 97);
        assertEquals(12, unit(0).state);
        assertEquals(64, unit(0).sprite.x);
        assertEquals(3, Game.hero.sprite.frame);
        assertTrue(pixels(0xFAFAFA, 0, 16) > 0);
        order(30, 60);
        assertEquals(0, unit(0).state);
    }

    @Test
    public void aLaterOrderReplacesBoardingTheVehicle() throws Exception {
        start();
        // Fires on the vehicle without waiting for arrival, so the next order arrives while the
        // unit is still heading there.
        fireAt(64, 97);
        order(44, 76);
        Harness.frames(10);
        assertEquals(0, unit(0).state);
        assertEquals(44, unit(0).sprite.x, 4);
    }
}
