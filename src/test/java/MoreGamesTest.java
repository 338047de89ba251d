/*
 * From the main menu, two ups wrap to item 5 and fire is pressed without a release. The test then
 * waits for the current MIDlet to change and for a platform message holding the games address, and
 * checks the exiting flag.
 */
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** More games: the address goes to the platform, then the game exits. */
public class MoreGamesTest {
    @Test
    public void moreGamesHandsTheAddressToThePlatformAndExits() {
        Vector messages = new Vector();
        // Collects the text of every emulator message so the address can be found.
        Message.addListener((level, title, text, error) -> messages.addElement(text));
        Game.toMainMenu();
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.key(Game.FIRE, true);
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != TMIDlet.instance);
        Game.waitFor("the address", () -> messages.toString().contains("http://localhost/games"));
        assertTrue(BaseCanvas.exiting);
    }
}
