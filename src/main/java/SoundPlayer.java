/*
 * Plays one bundled MIDI resource as endlessly looping background music and keeps at most one
 * player referenced. play first stops and closes the current player, and both methods lock on the
 * class so a play and a stop cannot interleave.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music through the MIDP media API: one looping MIDI player at a time.
 */
public class SoundPlayer {
    // 音乐开关，默认关闭
    public static boolean musicOn = false;

    private static Player player;

    // 播放资源中的音乐，循环播放
    public static synchronized void play(String name) {
        stop();
        try {
            player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/" + name), "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            System.out.println(name + " play error: " + e);
        }
    }

    // 停止并释放播放器
    public static synchronized void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            System.out.println("stop error: " + e);
        }
        // Closing runs even when stop threw, so a failed stop still releases the player.
        player.close();
        player = null;
    }
}
