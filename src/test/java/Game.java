/*
 * Drives the MIDlet in MicroEmulator's headless runner. start launches it once on a daemon thread,
 * and later calls reuse its screen, so all tests share one game session. Key events are queued on
 * the display's event thread and awaited. frames counts changes of the screen's lastFrameTime.
 * waitFor and playUntil poll until a timeout raises an AssertionError. field reads private fields
 * by reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Runs the real TMIDlet in MicroEmulator's Headless runner and presses its keys as a player would. */
class Game {
    /**
     * Negative codes are the device keys; digit keys are sent as their characters.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static GameScreen screen;

    static GameScreen start() {
        if (screen == null) {
            // The system class loader lets the tests read the same static fields the MIDlet sets,
            // and the in-memory RMS means each run begins with no saved game.
            Thread runner = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "TMIDlet"}));
            // As a daemon, the runner does not keep the JVM alive after the tests.
            runner.setDaemon(true);
            runner.start();
            waitFor("the MIDlet", () -> TMIDlet.instance != null && TMIDlet.instance.screen != null);
            screen = TMIDlet.instance.screen;
        }
        return screen;
    }

    /** From a fresh start: sound off, past the title, to the main menu. */
    static GameScreen toMainMenu() {
        start();
        // The right soft key answers the first prompt with sound off (state 262144), and fire then
        // reaches the main menu (128).
        waitState(1024);
        press(SOFT_RIGHT);
        waitState(262144);
        press(FIRE);
        waitState(128);
        return screen;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        // Polls every 5 ms for up to a minute; the timeout message names what was awaited and the
        // current state.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + BaseCanvas.state + ")");
            }
            sleep(5);
        }
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> BaseCanvas.state == state);
    }

    static void frames(int count) {
        for (int n = 0; n < count; n++) {
            // A frame has passed once lastFrameTime changes; 5 ms more sleep follows the last one.
            long frame = screen.lastFrameTime;
            waitFor("a frame", () -> screen.lastFrameTime != frame);
        }
        sleep(5);
    }

    /** Key events run on the display's event thread, between frames, as the emulator sends them. */
    static void key(int code, boolean down) {
        // The one-element array lets the queued task report back, so key returns only after the
        // screen has handled the event.
        boolean[] ran = {false};
        Display.getDisplay(TMIDlet.instance).callSerially(() -> {
            if (down) {
                screen.keyPressed(code);
            } else {
                screen.keyReleased(code);
            }
            ran[0] = true;
        });
        waitFor("the key event", () -> ran[0]);
    }

    static void press(int code) {
        // press holds for two frames, then waits one more after release.
        hold(code, 2);
    }

    /** A quick tap: down for one frame. */
    static void tap(int code) {
        key(code, true);
        frames(1);
        key(code, false);
    }

    static void hold(int code, int frameCount) {
        key(code, true);
        frames(frameCount);
        key(code, false);
        frames(1);
    }

    /** Moves a menu's selection, kept in GameScreen's field of that name, down to the item and picks it. */
    static void pick(String indexField, int item) {
        // The index is read by reflection before each DOWN press.
        while ((Integer) field(screen, indexField) != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    static Actor player() {
        // Read on each call, so a new level's player is picked up.
        return screen.actors[screen.playerIndex];
    }

    /** The nearest live enemy within the given pixels of the player, or null. */
    static Actor enemyNear(int pixels) {
        Actor found = null;
        for (int n = 0; screen.actors != null && n < screen.actors.length; n++) {
            Actor enemy = screen.actors[n];
            // Counts only live, active, non-passive enemies or bosses visible at the camera
            // offset. Distance is horizontal only, in 256ths of a pixel.
            if (enemy != null && (enemy.type & (Actor.BOSS | Actor.ENEMY)) != 0 && !enemy.dead && enemy.active && (enemy.flags & Actor.FLAG_PASSIVE) == 0 && enemy.isVisible(screen.map.offsetX)
                    && Math.abs(enemy.x - player().x) < pixels << 8 && (found == null || Math.abs(enemy.x - player().x) < Math.abs(found.x - player().x))) {
                found = enemy;
            }
        }
        return found;
    }

    /** Plays as a player would until the condition holds: dialogs, boss events, fights near enemies, else walks right. */
    static void playUntil(String what, Condition done) {
        // Each pass takes one action, in order: a frame outside play (256), closing a dialog, fire
        // in a press event, the next sequence key, turning to and punching an enemy within 36
        // pixels, else walking right for 4 frames. It gives up after 150 seconds.
        long end = System.currentTimeMillis() + 150000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out playing until " + what + " (state " + BaseCanvas.state + ")");
            }
            Actor enemy = BaseCanvas.state == 256 ? enemyNear(36) : null;
            if (BaseCanvas.state != 256) {
                frames(1);
            } else if (screen.dialogActive) {
                press(SOFT_RIGHT);
            } else if (Actor.pressEventActive) {
                tap(FIRE);
            } else if (Actor.sequenceEventActive) {
                if (screen.qteProgress < screen.qteCount) {
                    // A stored key k is sent as the character '0' + k.
                    tap('0' + screen.qteKeys[screen.qteProgress]);
                } else {
                    frames(1);
                }
            } else if (enemy != null) {
                if (enemy.x < player().x != player().facingLeft) {
                    tap(enemy.x < player().x ? LEFT : RIGHT);
                }
                tap(FIRE);
            } else {
                hold(RIGHT, 4);
            }
        }
    }

    static Object field(Object owner, String name) {
        try {
            // A Class owner reads a static field. Any other owner reads a field declared in its
            // own class, not one declared in a superclass.
            Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
