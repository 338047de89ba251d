/*
 * These tests drive the game's front end through key presses, run in name order so that each test
 * starts where the one before left the shared screen. A one-time setup starts the game, collects
 * the canvas states it passes through, and answers the sound prompt. The tests press keys with the
 * Game helpers and read private fields by name with Game.field. They then check BaseCanvas.state,
 * Sound.track and screen fields. Most tests end with soft-right back in state 128 so the next can
 * pick from the main menu; the last one starts play and ends in state 512.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The front end: start, main menu, settings and music, help and about, records. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * States in the order seen, shared with the first test; the polling lambda adds only unseen
     * values so repeated polls record a state once.
     */
    static Vector states = new Vector();
    static GameScreen screen;

    @BeforeClass
    public static void startWithSoundOn() {
        screen = Game.start();
        // Polling stops at state 1024, which the first test's name calls the sound prompt.
        Game.waitFor("the sound prompt", () -> {
            if (!states.contains(BaseCanvas.state)) {
                states.addElement(BaseCanvas.state);
            }
            return BaseCanvas.state == 1024;
        });
        // These two presses append their resulting states without the duplicate check, giving the
        // last two of the five recorded states.
        Game.press(Game.SOFT_LEFT);
        states.addElement(BaseCanvas.state);
        Game.press(Game.FIRE);
        states.addElement(BaseCanvas.state);
    }

    static int menuIndex() {
        // Unboxes the private field, so a missing or null value fails the test here.
        return (Integer) Game.field(screen, "mainMenuIndex");
    }

    static void pick(int item) {
        Game.pick("mainMenuIndex", item);
    }

    @Test
    public void a_startGoesFromSplashThroughLoadingAndSoundPromptToTitleAndMenu() {
        assertEquals("[0, 65536, 1024, 262144, 128]", states.toString());
        assertNotNull(screen.digitSprite);
        assertEquals(2, screen.effectSprites.length);
        assertEquals("menu music with sound on", 0, Sound.track);
    }

    @Test
    public void b_mainMenuSelectionWrapsAndFirePicks() {
        // Up from index 0 wraps to the last entry, 6; two downs then go 6 to 0 to 1.
        Game.press(Game.UP);
        assertEquals(6, menuIndex());
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(1, menuIndex());
        // Key '5' acts on the highlighted item 1, like fire.
        Game.press('5');
        assertEquals(2097152, BaseCanvas.state);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(128, BaseCanvas.state);
    }

    @Test
    public void c_settingsToggleTheSoundAndTheMusicFollows() {
        pick(1);
        // Left turns the sound off, which also stops the music (track -1); right turns it back on
        // and restarts track 0.
        Game.press(Game.LEFT);
        assertFalse(BaseCanvas.soundOn);
        assertEquals(-1, Sound.track);
        Game.press(Game.RIGHT);
        assertTrue(BaseCanvas.soundOn);
        assertEquals(0, Sound.track);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(128, BaseCanvas.state);
    }

    @Test
    public void d_helpScrollsAndPagesAndAboutShowsItsText() {
        pick(2);
        assertEquals(8, BaseCanvas.state);
        Object text = Game.field(screen, "helpText");
        TextBox help = (TextBox) text;
        // The help must overflow the screen or the scrolling checks below prove nothing.
        assertTrue(help.lineCount > help.visibleLines);
        String last = ((String[]) Game.field(text, "lines"))[help.lineCount - 1];
        // The last wrapped line must end the first info text, so wrapping dropped nothing at the
        // end.
        assertTrue("the help holds its last line: " + last, ((String[]) Game.field(screen, "infoTexts"))[0].endsWith(last));
        Game.hold(Game.DOWN, 3);
        int scrolled = (Integer) Game.field(text, "offset");
        assertTrue(scrolled > 0);
        Game.hold('2', 1);
        assertTrue("key 2 scrolls up", (Integer) Game.field(text, "offset") < scrolled);
        // Ten held ups are more than the three downs and one up scrolled, so the offset must clamp
        // at 0.
        Game.hold(Game.UP, 10);
        assertEquals(0, Game.field(text, "offset"));
        Game.press(Game.SOFT_LEFT);
        // Soft-left pages by one screen of lines, each a font height plus one pixel; with 10
        // visible lines and a 12-pixel font that is 110.
        assertEquals(help.visibleLines * (BaseCanvas.font.getHeight() + 1), Game.field(text, "offset"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(128, BaseCanvas.state);
        pick(3);
        assertEquals(32, BaseCanvas.state);
        // The about text has several lines yet fits on one screen.
        assertTrue(help.lineCount > 1 && help.lineCount <= help.visibleLines);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(128, BaseCanvas.state);
    }

    @Test
    public void e_recordsShowNoRecordBeforeAnySave() {
        pick(4);
        assertEquals(524288, BaseCanvas.state);
        assertEquals(0, Game.field(screen, "highScore"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(128, BaseCanvas.state);
    }

    @Test
    public void f_hidingOrPausingTheGameStopsTheMusicAndShowingOrResumingItGoesOn() throws Exception {
        // Hiding sets the stopped flag and stops the music; showing again needs a couple of frames
        // before track 0 plays.
        screen.hideNotify();
        assertTrue(BaseCanvas.stopped);
        assertEquals(-1, Sound.track);
        screen.showNotify();
        Game.frames(2);
        assertEquals(0, Sound.track);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(TMIDlet.instance);
        midlet.pauseApp();
        // The first sleep lets a frame in progress finish before the frame time is sampled.
        Game.sleep(200);
        long frame = screen.lastFrameTime;
        Game.sleep(300);
        assertEquals("no frames while paused", frame, screen.lastFrameTime);
        assertEquals(-1, Sound.track);
        midlet.startApp();
        Game.frames(2);
        assertEquals(0, Sound.track);
        // After resuming, input still moves the menu by one.
        int item = menuIndex();
        Game.press(Game.DOWN);
        assertEquals(item + 1, menuIndex());
    }

    @Test
    public void g_playWithoutASavedGameStartsLevelOne() {
        // With no saved game, item 0 starts level 1 with game music, and soft-left from play leads
        // to state 512.
        pick(0);
        Game.waitState(256);
        assertEquals(1, screen.level);
        Game.frames(2);
        assertEquals("game music", 1, Sound.track);
        Game.press(Game.SOFT_LEFT);
        assertEquals(512, BaseCanvas.state);
    }
}
