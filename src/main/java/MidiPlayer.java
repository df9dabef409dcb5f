import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound over an MMAPI Player. Where the device can't make or start a player, the calls do
 * nothing and the game goes on without sound.
 */
public final class MidiPlayer {

    private Player player;

    public MidiPlayer(String resource, String contentType, int loopCount) {
	try {
	    player = Manager.createPlayer(MidiPlayer.class.getResourceAsStream(resource), contentType);
	    player.realize();
	    player.setLoopCount(loopCount);
	} catch (Exception e) {
	    Log.print("No sound " + resource + ": " + e);
	    player = null;
	}
    }

    /** 0 to 100. */
    public final void setVolume(int level) {
	if (player != null) {
	    VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
	    if (volume != null) {
		volume.setLevel(level);
	    }
	}
    }

    /** Plays from the start. */
    public final void play() {
	if (player != null) {
	    try {
		player.stop();
		player.setMediaTime(0);
		player.start();
	    } catch (Exception e) {
		Log.print("Sound not started: " + e);
	    }
	}
    }

    public final void stop() {
	if (player != null) {
	    try {
		player.stop();
	    } catch (Exception e) {
	    }
	}
    }

    public final void close() {
	if (player != null) {
	    player.close();
	    player = null;
	}
    }

    public final boolean isPlaying() {
	return player != null && player.getState() == Player.STARTED;
    }
}
