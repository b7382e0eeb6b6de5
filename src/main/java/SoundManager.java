/*
 * Plays one sound at a time through MMAPI Players, or the Samsung AudioClip for format 9. Each
 * soundTable row gives the id, resource name, preload and keep flags, format and loop count. load
 * builds the player for a row, start plays it and drops it unless the row says keep, and release
 * stops it. Rows 1–3 get this object as listener, which records where they stopped so that start
 * can resume them from savedMediaTime.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {
	static byte[][] soundTable = new byte[][] {
			/* sound id | resource name | preload | keep after play | file type | loop count | ... */
		/* 0 */
			new byte[] { 0, 0, 0, 1, 6, 0, 0, 1, 1 },
		/* 1 */
		 new byte[] { 1, 1, 0, 1, 6, 0, 0, 1, 1 },
		/* 2 */
		 new byte[] { 2, 2, 0, 1, 6, 0, 0, 1, 1 },
		/* 3 */
		 new byte[] { 3, 3, 0, 1, 6, 0, 0, 1, 1 },
		/* 4 */
		 new byte[] { 4, 4, 0, 1, 6, 0, 0, 1, 6 },
		/* 5 */
		 new byte[] { 5, 5, 0, 1, 6, 0, 0, 1, 6 },
		/* 6 */
		 new byte[] { 6, 6, 0, 1, 6, 0, 0, 1, 3 },
		/* 7 */
		 new byte[] { 7, 7, 0, 1, 6, 0, 0, 1, 4 },
		/* 8 */
		 new byte[] { 8, 8, 0, 1, 6, 0, 0, 1, 5 },
		/* 9 */
		 new byte[] { 9, 9, 0, 1, 6, 0, 0, 1, 4 },
	};
	/**
	 * Runs in step with soundTable rows and holds a Player or an AudioClip according to the row's
	 * format.
	 */
	Object[] players;
	public int currentSound;
	private int playingIndex;
	public boolean resumable = false;
	public long savedMediaTime = 0L;
	public int nextSound = 1;

	public void loadAll () {
		players = new Object[soundTable.length];
		for (int i = 0; i < soundTable.length; ++i)
			if (soundTable[i][2] == 1)
				load (i);
	}

	/**
	 * Everything is stopped before starting, and rows not preloaded are loaded on demand.
	 */
	public void playSound (int id) {
		currentSound = indexOf (id);
		if (currentSound < 0) {
			return;
		}
		if (!Strategy2.soundOptions[0] && !Strategy2.soundOptions[1])
			return;
		for (int k = 0; k < players.length; ++k) {
			stopSound (k);
		}
		if (soundTable[currentSound][2] == 1)
			start (currentSound);
		else {
			load (currentSound);
			start (currentSound);
		}
	}

	public void stopSound (int id) {
		int index = indexOf (id);
		if (index < 0) {
			return;
		}
		release (index);
	}

	public void stopAll () {
		for (int i = soundTable.length; --i >= 0;) {
			release (i);
		}
	}

	private void release (int index) {
		// Formats 6, 7 and 10 use a Player, and 9 uses an AudioClip; other formats are ignored.
		switch (soundTable[index][4]) {
		case 6:
		case 7:
		case 10:
			if (players[index] != null) {
				Player p = (Player) players[index];
				try {
					p.stop ();
					p.deallocate ();
				} catch (Exception e) {}
			}
			break;
		case 9:
			if (players[index] != null)
				((AudioClip) players[index]).stop ();
			break;
		default:
			break;
		}
	}

	private void load (int index) {
		if (players[index] != null)
			return;
		String extension = null;
		String mime = null;
		switch (soundTable[index][4]) {
		case 6:
			extension = ".mid";
			mime = "audio/midi";
			break;
		case 7:
			extension = ".iml";
			mime = "audio/imelody";
			break;
		case 9:
			try {
				players[index] = new AudioClip (1, "/" + soundTable[index][1] + ".mid");
			} catch (Exception e) {}
			break;
		case 10:
			extension = ".amr";
			mime = "audio/amr";
			break;
		default:
			break;
		}
		if (players[index] == null)
			if (extension != null && mime != null) {
				InputStream is = getClass ().getResourceAsStream ("/" + soundTable[index][1] + extension);
				try {
					players[index] = Manager.createPlayer (is, mime);
					if (players[index] != null) {
						((Player) players[index]).prefetch ();
						// Only rows 1–3 get the listener, the same rows that start resumes from
						// savedMediaTime.
						if (index == 1 || index == 2 || index == 3)
							((Player) players[index]).addPlayerListener (this);
					}
				} catch (Exception e) {}
			}
	}

	private void start (int index) {
		switch (soundTable[index][4]) {
		case 6:
		case 7:
		case 10:
			if (players[index] != null) {
				Player p = (Player) players[index];
				// A Player still in STARTED state blocks the new sound.
				if (players[playingIndex] != null)
				 if (((Player) players[playingIndex]).getState () == Player.STARTED)
				 return;
				// A negative count loops forever; otherwise the table value counts repeats, so 0
				// plays once.
				if (soundTable[index][5] < 0)
					p.setLoopCount (-1);
				else
					p.setLoopCount (soundTable[index][5] + 1);
				try {
					try {
						if (index <= 3 && index >= 1) {
							p.setMediaTime (savedMediaTime);
							savedMediaTime = 0L;
						} else
							p.setMediaTime (0L);
					} catch (Exception e) {}
					p.start ();
					playingIndex = index;
				} catch (Exception e) {}
				// Keep flag 0 drops the player, so the next play builds it again.
				if (soundTable[index][3] == 0)
					players[index] = null;
			}
			break;
		case 9:
			if (players[index] != null) {
				if (soundTable[index][5] < 0)
					((AudioClip) players[index]).play (-1, 5);
				else if (soundTable[index][5] == 0)
					((AudioClip) players[index]).play (1, 5);
				else
					((AudioClip) players[index]).play (soundTable[index][5] + 1, 5);
			}
			if (soundTable[index][3] == 0)
				players[index] = null;
			break;
		default:
			break;
		}
	}

	private int indexOf (int id) {
		for (int k = 0; k < soundTable.length; ++k) {
			if (soundTable[k][0] == id)
				return k;
		}
		return -1;
	}

	/**
	 * End of media clears the saved position and picks the next track, 1 to 3. Stop or error saves
	 * the position for resuming. Events are ignored while soundOptions[1] is off.
	 */
	public void playerUpdate (Player player, String event, Object eventData) {
		if (!Strategy2.soundOptions[1]) {
			return;
		}
		if (event.equals (PlayerListener.END_OF_MEDIA)) {
			try {
				player.stop ();
				player.deallocate ();
				nextSound = Strategy2.randomBetween (1, 3);
				resumable = false;
				savedMediaTime = 0L;
			} catch (Exception e) {}
		} else if (event.equals (PlayerListener.STOPPED) || event.equals (PlayerListener.ERROR)) {
			try {
				savedMediaTime = player.getMediaTime ();
				player.stop ();
				player.deallocate ();
				resumable = false;
			} catch (Exception e) {}
		}
	}

	public SoundManager () {
		loadAll ();
	}
}
