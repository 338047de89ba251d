/*
 * Checks the exit prompt from the main menu: up then fire opens it (2048), and the right soft key
 * returns to the menu (128). Reopening it and pressing the left soft key ends the MIDlet, seen
 * when the emulator's current MIDlet changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit prompt: no returns to the menu, yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitPromptNoReturnsAndYesEndsTheMidlet() {
        Game.toMainMenu();
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(2048, BaseCanvas.state);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(128, BaseCanvas.state);
        Game.press(Game.FIRE);
        Game.key(Game.SOFT_LEFT, true);
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != TMIDlet.instance);
        assertTrue(BaseCanvas.exiting);
    }
}
