/** Integrity table that every GameScreen method checks its guard value against. */
public class Guard {
    static final int[] values = {0, 0, 0, 0, 0, 0, 0, 0, 52166, 19676, 31831, 31640, 16960, 10473};
}
