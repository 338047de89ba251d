/*
 * End-to-end tests of the final level, run in name order on one shared emulator session so each
 * test starts where the previous one stopped. The setup starts a game from the main menu and plays
 * until level 2's script passes position 30. The tests then check what the script gives an enemy,
 * and check the boss's own script and its spawns. They also check the boss bar, a fire-mashing
 * event and a key-sequence event, then the return to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The last level: script opcodes that act through actors, the boss, its actor script and its events. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
    static GameScreen screen;

    @BeforeClass
    public static void toTheLastLevel() {
        screen = Game.toMainMenu();
        // Fire on the main menu starts play (state 256), and playUntil then fights and walks on
        // through level 1.
        Game.press(Game.FIRE);
        Game.waitState(256);
        Game.playUntil("level 2", () -> screen.level == 2 && BaseCanvas.state == 256 && !screen.dialogActive && screen.script.position > 30);
    }

    static Actor boss() {
        // Actors are found by negative short ids; the tests treat -3 as the boss.
        return screen.getActor((short) -3);
    }

    @Test
    public void a_theScriptGivesAnEnemyARouteATargetHpAndFlags() {
        Actor enemy = screen.getActor((short) -5);
        assertEquals(90, enemy.hp);
        assertEquals(90, enemy.maxHp);
        assertEquals(GameScreen.PLAYER_ALIAS, enemy.targetIndex);
        assertEquals("no longer passive", 0, enemy.flags & Actor.FLAG_PASSIVE);
        // The enemy either has a route or still stands at column 14: 14 tiles of 16 pixels, in
        // 256ths of a pixel.
        assertTrue(enemy.route != null || enemy.x == 14 * 16 << 8);
        assertEquals(-2, Game.field(screen, "backdropSpeedX"));
    }

    @Test
    public void b_theBossScriptWalksSpawnsAThugAndResumesTheMainScript() {
        // Script status 1 means the boss's script runs, and 0 means the main script has resumed.
        Game.playUntil("the boss's script", () -> screen.script.status == 1);
        int x = boss().x;
        Game.waitFor("the main script to resume", () -> screen.script.status == 0);
        assertTrue("it walked left, at most 8 frames at 2 pixels a frame", boss().x < x && boss().x >= x - (16 << 8));
        Actor spawned = screen.getActor((short) -6);
        assertNotNull(spawned);
        // The boss's script places -6 24 pixels to the boss's left, and the main script places -7
        // 24 pixels to its right.
        assertEquals(boss().x - (24 << 8), spawned.x);
        Game.waitFor("the main script's spawn", () -> screen.getActor((short) -7) != null);
        assertEquals(boss().x + (24 << 8), screen.getActor((short) -7).x);
    }

    @Test
    public void c_theBossShowsItsBarAndFace() {
        Game.playUntil("the fight", () -> !screen.cutscene);
        Game.frames(2);
        assertEquals(1, screen.bossVisible);
        assertEquals("boss 9's face", 3, screen.bossFaceFrame);
    }

    @Test
    public void d_mashingFireWinsThePressEventAndHurtsTheBoss() {
        Game.playUntil("the press event", () -> Actor.pressEventActive);
        int hp = boss().hp;
        // The array keeps the first non-null result sprite seen during the event, since the
        // lambda-free loop reads the field after every tap.
        Object[] result = {null};
        while (Actor.pressEventActive) {
            Game.tap(Game.FIRE);
            result[0] = result[0] != null ? result[0] : Game.field(screen, "qteResultSprite");
        }
        // A won press event takes a fifth of the boss's max hp.
        assertEquals(hp - boss().maxHp / 5, boss().hp);
        assertNotNull("the result image", result[0]);
        assertEquals("the rank that the script waits for", 4, boss().rank);
        Game.waitFor("the boss's line after its rank changed", () -> screen.dialogActive);
    }

    @Test
    public void e_aSequenceEventLeftUnansweredHurtsThePlayerAndShortensTheNext() {
        Game.playUntil("the sequence event", () -> Actor.sequenceEventActive);
        int hp = Game.player().hp;
        int bossHp = boss().hp;
        // Row 5, column 0 of uiLayout holds the sequence event's duration, which an unanswered
        // event lowers by 5.
        int duration = ((short[][]) Game.field(screen, "uiLayout"))[5][0];
        Game.waitFor("the end of the event", () -> !Actor.sequenceEventActive);
        // Left unanswered, the event costs the player at least 20 hp and leaves the boss's hp as
        // it was.
        assertTrue(Game.player().hp <= hp - 20);
        assertEquals(bossHp, boss().hp);
        assertEquals(duration - 5, ((short[][]) Game.field(screen, "uiLayout"))[5][0]);
    }

    @Test
    public void f_theRightKeysWinTheSequenceEvent() {
        Game.playUntil("the next sequence event", () -> Actor.sequenceEventActive);
        int hp = boss().hp;
        // playUntil types each key from qteKeys, and progress beyond the count marks the sequence
        // as answered.
        Game.playUntil("the keys", () -> screen.qteProgress > screen.qteCount);
        // The max allows for a boss left with less than a fifth of its hp.
        assertEquals(Math.max(0, hp - boss().maxHp / 5), boss().hp);
        Game.playUntil("the end of the game", () -> BaseCanvas.state == 128);
        // Finishing the game clears the actor last hit.
        assertNull(Actor.selected);
    }
}
