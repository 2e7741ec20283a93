/*
 * Wraps one looping MIDI player: the constructor realizes and prefetches it and fetches its volume
 * control, and setVolume starts or stops it.
 */
package game.alchemistStone;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

	Player player;
	private VolumeControl volume;

	/** Loops the MIDI resource; it stays silent until a volume is set. */
	MusicPlayer(String path) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			player.realize();
			player.prefetch();
			// A count of -1 loops indefinitely.
			player.setLoopCount(-1);
			volume = (VolumeControl) player.getControl("VolumeControl");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Plays at level (0 to 100); 0 mutes. */
	final void setVolume(int level) {
		// If the player could not be created, volume calls do nothing.
		if (player == null) {
			return;
		}
		try {
			if (level == 0) {
				player.stop();
			} else {
				// A player without a volume control still starts, at its default level.
				if (volume != null) {
					volume.setLevel(level);
				}
				player.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
