/*
 * Plays one MIDI resource at a time: play closes any current player before opening resource id,
 * and the static track remembers which id plays so a repeat call is skipped. Nothing plays while
 * sound is off.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
    static Player player;
    static int track = -1;

    static void play(int id, int loops) {
        if (!BaseCanvas.soundOn || track == id) {
            return;
        }
        stop(-1);
        track = id;
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream("/m" + id + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {}
    }

    static void stop(int id) {
        // A non-negative id stops only its own track; -1 stops whatever plays.
        if (id >= 0 && id != track) {
            return;
        }
        track = -1;
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {}
            player = null;
        }
    }
}
