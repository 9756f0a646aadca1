import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsTheTeamMissionAndTheLoopRuns() throws Exception {
        Harness.start();
        assertEquals(0, Game.gameMode);
        assertEquals(3, Game.unitCount);
        assertEquals(10, TileMap.entities.length);
        long clock = Game.frameClock;
        Harness.frames(40);
        assertEquals(clock + 40, Game.frameClock);
    }
}
