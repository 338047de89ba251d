/*
 * Level tests run in name order on one shared session, each continuing the game where the last
 * left it. They cover loading into level 1, the opening dialogs and cutscene, movement limits and
 * the camera, and the camera lock at the first group. They also cover the pause menu, saving on
 * finishing a level, continuing from the save, and finishing the game. States are the numbers
 * BaseCanvas.state takes: 16384 loading, 256 play, 512 pause and 128 main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels: loading, play, the level script, pause, saving, continue and the end of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    static GameScreen screen;

    @BeforeClass
    public static void toMainMenu() {
        screen = Game.toMainMenu();
    }

    @Test
    public void a_loadingShowsAGrowingBarThenPlayStarts() {
        Game.press(Game.FIRE);
        int last = 0;
        boolean grew = false;
        // Progress is sampled every millisecond while loading. grew needs a rise after a non-zero
        // value, so a bar jumping from 0 straight to full fails.
        while (BaseCanvas.state == 16384) {
            int progress = (Integer) Game.field(screen, "loadProgress");
            grew |= progress > last && last > 0;
            last = Math.max(last, progress);
            Game.sleep(1);
        }
        assertTrue(grew);
        assertEquals(256, BaseCanvas.state);
        assertEquals("the camera keeps within the map's left end", 0, screen.map.offsetX);
        assertTrue("the level intro", screen.dialogActive);
    }

    @Test
    public void b_dialogsCloseWithTheRightSoftKeyAndTheOpeningCutscenePlays() {
        // Waits for dialogAnim 5, the open box, before pressing.
        Game.waitFor("the open dialog box", () -> screen.dialogAnim == 5);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("the player's line", () -> screen.dialogActive && screen.cutscene);
        // The cutscene puts the player at tile column 3, 48 pixels, kept in 256ths.
        assertEquals(3 * 16 << 8, Game.player().x);
        Game.waitFor("the open dialog box", () -> screen.dialogAnim == 5);
        Game.press(Game.SOFT_RIGHT);
        Game.frames(2);
        assertFalse(screen.cutscene);
    }

    @Test
    public void c_thePlayerWalksInsideTheFloorAndTheCameraFollows() {
        Actor player = Game.player();
        Game.hold(Game.UP, 30);
        assertEquals("the top of the street", 144 << 8, player.y);
        Game.hold('2', 5);
        Game.hold(Game.DOWN, 40);
        assertTrue("on the last street row, above the kerb", player.y >> 8 >= 206 && player.y >> 8 < 208);
        int x = player.x;
        Game.hold('6', 20);
        assertTrue(player.x > x);
        // The target centres the player: half the view width minus the player's pixel x.
        assertEquals((BaseCanvas.viewWidth >> 1) - (player.x >> 8), screen.map.targetX);
        assertTrue(screen.map.offsetX < 0);
    }

    @Test
    public void d_theCameraLocksAtTheFirstGroupUntilItsEnemiesAreBeaten() {
        // Each poll holds right for two frames until the camera stops at -100.
        Game.waitFor("the lock", () -> {
            Game.hold(Game.RIGHT, 2);
            return screen.map.offsetX == -100;
        });
        Game.hold(Game.RIGHT, 30);
        assertEquals(-100, screen.map.offsetX);
        // While the camera is locked, the player cannot pass 8 pixels before the view's right
        // edge.
        assertTrue("the player stays in view", Game.player().x >> 8 <= screen.map.getRight() - 8);
        assertTrue(screen.enemyCount > 0);
        Game.playUntil("the enemies are beaten", () -> screen.enemyCount == 0);
        Game.hold(Game.RIGHT, 20);
        assertTrue(screen.map.offsetX < -100);
    }

    @Test
    public void e_pauseMenuResumesAndOpensSettingsAndHelp() {
        Game.press(Game.SOFT_LEFT);
        assertEquals(512, BaseCanvas.state);
        // The second pause item opens state 2097152. One more DOWN reaches the item that opens
        // state 8. The right soft key closes each one and, on the pause menu itself, resumes play.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(2097152, BaseCanvas.state);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(512, BaseCanvas.state);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(8, BaseCanvas.state);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(512, BaseCanvas.state);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(256, BaseCanvas.state);
    }

    @Test
    public void f_finishingALevelSavesItAndLoadsTheNext() {
        Game.playUntil("level 2", () -> screen.level == 2 && BaseCanvas.state == 256);
        // Record 1 of sclm holds the next level in its first byte. Record 1 of sclms holds the
        // level played, then the score as a big-endian int in bytes 1 to 4.
        byte[] save = new byte[14];
        assertTrue(BaseCanvas.accessRecord("sclm", 1, save, true));
        assertEquals(2, save[0]);
        byte[] record = new byte[13];
        assertTrue(BaseCanvas.accessRecord("sclms", 1, record, true));
        assertEquals("the level the record was made in", 1, record[0]);
        assertEquals("the score", Integer.parseInt(String.valueOf((char[]) Game.field(screen, "scoreChars"))),
                ((record[1] & 0xff) << 24) + ((record[2] & 0xff) << 16) + ((record[3] & 0xff) << 8) + (record[4] & 0xff));
    }

    @Test
    public void g_theContinueMenuShowsTheSaveAndContinuesItsLevel() {
        Game.press(Game.SOFT_LEFT);
        // Pause item 3 leaves for the main menu. There, fire opens the continue screen (1048576)
        // with the saved level and a date. Reopening it and choosing with DOWN and fire loads the
        // saved level.
        Game.pick("pauseMenuIndex", 3);
        assertEquals(128, BaseCanvas.state);
        Game.press(Game.FIRE);
        assertEquals(1048576, BaseCanvas.state);
        assertEquals(2, screen.savedLevel);
        assertNotNull(Game.field(screen, "dateChars"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(128, BaseCanvas.state);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitState(256);
        assertEquals(2, screen.level);
    }

    @Test
    public void h_theLastLevelEndsInTheMainMenuAndTheRecordsShowTheBest() {
        // Finishing the last level clears savedLevel to 0, and main menu item 4 opens the records
        // (524288), whose best entry was made in level 2.
        Game.playUntil("the end of the game", () -> BaseCanvas.state == 128);
        assertEquals(0, screen.savedLevel);
        Game.pick("mainMenuIndex", 4);
        assertEquals(524288, BaseCanvas.state);
        assertEquals(2, Game.field(screen, "highScoreLevel"));
    }
}
