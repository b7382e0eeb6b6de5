/*
 * Switches the game to its saved screen on a thread of its own, after a half-second pause for
 * screens 17 to 20.
 */
package unnamed;

public class GameThread extends Thread {
	private Strategy2 game;

	public GameThread(Strategy2 game) {
		this.game = game;
	}

	public void run() {
		switch(Strategy2.getSavedScreen(game)) {
			case 17:
			case 18:
			case 19:
			case 20:
				try {
					Thread.sleep(500);
				} catch(Exception e) {}
				break;
		}
		Strategy2.setChained(game, false);
		game.gotoScreen(Strategy2.getSavedScreen(game));
		// Cleared to -1 only after gotoScreen has been given the saved value.
		Strategy2.setSavedScreen(game, -1);
	}
}
