/*
 * Loads a MIDI resource into a realized player with its volume set to 70, and starts it on request
 * only while the shared soundEnabled flag is set. If loading fails the player stays null, and play
 * then does nothing; release stops, deallocates and closes it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
	/**
	 * Static, so one switch mutes every MidiPlayer; it is checked at each start, not at load time.
	 */
	public static boolean soundEnabled = true;

	private Player player;

	private VolumeControl volumeControl;

	public MidiPlayer(String path) {
			player = createPlayer(path);
			
	}

	public void play() {

		startPlayer(player);
	}

	public Player createPlayer(String path) {
		Player p = null;
		try {
			// The path gets a leading slash and a .mid suffix, so "theme" loads the resource
			// /theme.mid.
			p = Manager.createPlayer(
					getClass().getResourceAsStream(
							new StringBuffer().append("/").append(path).append(".mid").toString()),
					"audio/midi");

			p.realize();
			volumeControl = (VolumeControl) p.getControl("VolumeControl");

			volumeControl.setLevel(70);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including a missing VolumeControl, closes the partly built player and
			// returns null.
			if (p != null) {
				p.close();
			}
			p = null;
		}

		return p;
	}

	public void release() {
		
		// Each step has its own try, so a failing stop still lets deallocate and close run.
		try {
			player.stop();
		} catch (Exception ex) {
		}

		try {
			player.deallocate();
		} catch (Exception ex) {
		}

		try {
			player.close();
		} catch (Exception ex) {
		}

		player = null;
	}

	public void startPlayer(Player p) {
		if (p != null && soundEnabled) {
			try {
				p.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
