/*
 * These tests cover Script's reading, waiting, skipping and restart rules using small byte arrays,
 * checking position and status after each step.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The script rules the level and actor scripts rest on. */
public class ScriptTest {
    @Test
    public void wordsAreSignedHighByteFirstAndReadingPastTheEndStops() {
        Script script = new Script(new byte[]{-2, 12, 1});
        // Bytes -2 and 12 form 0xFE0C, 65036, read as signed -500.
        assertEquals(-500, script.readWord());
        assertEquals(1, script.readByte());
        assertEquals(0, script.status);
        // Reading past the end returns 0 and sets status to -1.
        assertEquals(0, script.readByte());
        assertEquals(-1, script.status);
    }

    @Test
    public void skipRunsTheSameInstructionAgainAndDelayWaitsItsWaitByte() {
        Script script = new Script(new byte[]{3, 5, 0, 23, 0});
        script.position++;
        script.readByte();
        for (int frame = 1; frame < 3; frame++) {
            // In frames 1 and 2 the delay sends position back to 0 to wait; in frame 3 it moves on
            // to 2.
            script.delay(1);
            assertEquals("waiting in frame " + frame, 0, script.position);
            script.position++;
            script.readByte();
        }
        script.delay(1);
        assertEquals(2, script.position);
        script.position++;
        script.readByte();
        script.readByte();
        // After reading up to position 5, skip(2) goes back to 2, the start of that instruction.
        script.skip(2);
        assertEquals(2, script.position);
    }

    @Test
    public void callRestartsAFinishedScript() {
        Script script = new Script(new byte[]{0, 1});
        script.readByte();
        script.finish();
        script.call(" trace");
        assertEquals(0, script.status);
        assertEquals(0, script.position);
    }
}
