/*
 * Level 1 combat tests run in name order on one shared session. The setup walks from the main menu
 * to the first enemies, and each test plays on from where the previous one left the player. The
 * last test's death sends the game back to load level 1. The helpers read the score from the
 * screen's digit chars, wait for an enemy lined up for a punch, turn the player toward it, and
 * walk the player to a pixel position by one-frame key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Combat in level 1: attacks, enemies, damage, scoring, items, knives, the special attack and death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    static GameScreen screen;

    @BeforeClass
    public static void toTheFirstEnemies() {
        screen = Game.toMainMenu();
        Game.press(Game.FIRE);
        Game.waitState(256);
        Game.playUntil("the first enemies", () -> Game.enemyNear(150) != null);
    }

    static int score() {
        // The score is a char array of digits on the screen, read by reflection.
        return Integer.parseInt(String.valueOf((char[]) Game.field(screen, "scoreChars")));
    }

    /** Waits, standing, for an enemy to come within the reach of a punch. */
    static Actor enemyInReach() {
        Actor[] found = {null};
        Game.waitFor("an enemy in reach", () -> {
            Actor enemy = Game.enemyNear(28);
            // Reach means within 28 pixels across, within 6 vertically and at least 12 away, with
            // the player idle. Distances compare 256ths of a pixel, hence the shifts.
            found[0] = enemy != null && Math.abs(enemy.y - Game.player().y) <= 6 << 8 && Math.abs(enemy.x - Game.player().x) >= 12 << 8
                    && Game.player().actionTimer == 0 ? enemy : null;
            return found[0] != null;
        });
        // If the player faces away from the enemy, one tap turns it.
        if (found[0].x < Game.player().x != Game.player().facingLeft) {
            Game.tap(found[0].x < Game.player().x ? Game.LEFT : Game.RIGHT);
        }
        return found[0];
    }

    static void walkTo(int x, int y) {
        Actor player = Game.player();
        // At most 300 steps, each pressing a key for one frame. Steps go horizontal until within 2
        // pixels, then vertical until within 1. Targets are pixels while actor positions are in
        // 256ths.
        for (int step = 0; step < 300 && (Math.abs((player.x >> 8) - x) > 2 || Math.abs((player.y >> 8) - y) > 1); step++) {
            int dx = x - (player.x >> 8);
            int dy = y - (player.y >> 8);
            Game.key(Math.abs(dx) > 2 ? dx < 0 ? Game.LEFT : Game.RIGHT : dy < 0 ? Game.UP : Game.DOWN, true);
            Game.frames(1);
            Game.key(Math.abs(dx) > 2 ? dx < 0 ? Game.LEFT : Game.RIGHT : dy < 0 ? Game.UP : Game.DOWN, false);
        }
        Game.frames(2);
    }

    @Test
    public void a_aPunchHurtsByTheAttackersStatsAndCountsComboAndEnergy() {
        Actor enemy = enemyInReach();
        int hp = enemy.hp;
        int energy = screen.energy;
        Game.tap(Game.FIRE);
        Game.waitFor("the hit", () -> enemy.hp < hp);
        // Besides the 12 damage, a landed punch adds 10 energy and selects the hit enemy.
        assertEquals("sprite 0's attack stat", hp - 12, enemy.hp);
        assertSame(enemy, Actor.selected);
        assertEquals(energy + 10, screen.energy);
        Game.frames(2);
        assertTrue(screen.comboCount > 0);
    }

    @Test
    public void b_enemiesChaseAndHitThePlayerByTheDamageTable() {
        Actor player = Game.player();
        int hp = player.hp;
        // The player stands still; the enemies come to it.
        Game.waitFor("an enemy's hit", () -> player.hp < hp);
        assertEquals(hp - 8, player.hp);
        assertTrue(player.invincibleTimer > 0);
    }

    @Test
    public void c_defeatedEnemiesScoreThroughThePickupRows() {
        int score = score();
        // An offset below -110 means the camera has passed the first group's lock at -100.
        Game.playUntil("the first group beaten", () -> screen.map.offsetX < -110);
        assertTrue(score() >= score + 200);
        int[] pickups = (int[]) Game.field(screen, "pickups");
        assertEquals("a defeated enemy's icon and score", 0, pickups[0]);
        // Two defeats at 100 points each give the 200 checked above.
        assertEquals(100, pickups[1]);
    }

    @Test
    public void d_itemsGiveHpScoreEnergyAndAKnifeWithAmmo() {
        Actor player = Game.player();
        int hp = player.hp;
        // Each target is an item's tile, column and row times 16 pixels. Hp and energy cap at 100,
        // and the knife is weapon 32 with icon 4 and 8 ammo.
        walkTo(7 * 16, 12 * 16);
        assertEquals(Math.min(100, hp + 30), player.hp);
        int score = score();
        walkTo(19 * 16, 10 * 16);
        assertEquals(score + 100, score());
        int energy = screen.energy;
        walkTo(21 * 16, 12 * 16);
        assertEquals(Math.min(100, energy + 50), screen.energy);
        walkTo(24 * 16, 11 * 16);
        assertEquals(32, player.weapon);
        assertEquals(4, screen.weaponIcon);
        assertEquals("8", new String(player.ammoDigits));
    }

    @Test
    public void e_aThrownKnifeUsesAmmoAndHitsByTheDamageTable() {
        // Waits, past camera offset -300, for play without cutscene or dialog with an enemy within
        // 176 pixels.
        Game.playUntil("the ambush", () -> !screen.cutscene && !screen.dialogActive && screen.map.offsetX < -300
                && Game.enemyNear(176) != null);
        Actor enemy = Game.enemyNear(176);
        // The knife is thrown only once the enemy is within 4 pixels of the player's row.
        Game.waitFor("the ambusher in line", () -> Math.abs(enemy.y - Game.player().y) <= 4 << 8);
        if (enemy.x < Game.player().x != Game.player().facingLeft) {
            Game.tap(enemy.x < Game.player().x ? Game.LEFT : Game.RIGHT);
        }
        int hp = enemy.hp;
        int ammo = Integer.parseInt(new String(Game.player().ammoDigits));
        Game.tap(Game.FIRE);
        // One tap spends one ammo at once and adds one child actor, the knife, whose hit costs 30
        // hp.
        assertEquals(ammo - 1, Integer.parseInt(new String(Game.player().ammoDigits)));
        assertEquals(1, Game.player().childCount);
        Game.waitFor("the knife's hit", () -> enemy.hp < hp);
        assertEquals(hp - 30, enemy.hp);
    }

    @Test
    public void f_theSpecialAttackSpendsAFullEnergyBar() {
        Actor player = Game.player();
        // Weapon 0 returns to bare hands, and a full energy bar allows the special attack on key
        // 1.
        player.weapon = 0;
        screen.energy = screen.maxEnergy;
        Actor enemy = enemyInReach();
        int hp = enemy.hp;
        Game.tap('1');
        Game.waitFor("the special attack's hit", () -> enemy.hp < hp);
        assertEquals("spent, then the landed hit's gain", 10, screen.energy);
        // Damage doubles while the player's hp is below 50: 12 becomes 24.
        assertEquals(hp - 12 * (player.hp < 50 ? 2 : 1), enemy.hp);
    }

    @Test
    public void g_lowEnergyMakesThePlayerBlinkInsteadOfASpecialAttack() {
        Actor player = Game.player();
        // Hp 50 keeps the player out of the doubled-damage case; after the special attack, energy
        // is far below full, so key 1 only starts a blink.
        player.hp = 50;
        Game.frames(20);
        int energy = screen.energy;
        Game.tap('1');
        assertTrue(player.blinkTimer < 12);
        assertEquals(energy, screen.energy);
    }

    @Test
    public void h_thePlayersDeathFlashesThenLeavesTheLevel() {
        Actor player = Game.player();
        // At 1 hp the next enemy hit starts the death sequence. Without a saved game, the game
        // reloads level 1 (state 16384) and the player returns with 100 hp.
        player.hp = 1;
        Game.waitFor("the death sequence", () -> Actor.deathSequence);
        Game.waitFor("the end of the sequence", () -> BaseCanvas.state != 256);
        assertFalse(Actor.deathSequence);
        assertEquals("no saved game: level 1 again", 16384, BaseCanvas.state);
        Game.waitState(256);
        assertNotNull(Game.player());
        assertEquals(100, Game.player().hp);
    }
}
