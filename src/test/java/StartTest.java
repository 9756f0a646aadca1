/*
 * Checks what the MIDlet's own start left, as recorded by Harness.start, then that 40 stepped
 * frames advance Game.frameClock by exactly 40.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsTheTeamMissionAndTheLoopRuns() throws Exception {
        Harness.start();
        assertEquals(0, Harness.startMode);
        assertEquals(3, Harness.startTeam);
        assertEquals(10, Harness.startUnits);
        assertTrue("the MIDlet's loop ran", Harness.startFrames > 0);
        long clock = Game.frameClock;
        Harness.frames(40);
        assertEquals(clock + 40, Game.frameClock);
    }
}
