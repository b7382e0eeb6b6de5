package unnamed;

public class StartupThread extends Thread {
	public void run() {
		// For states 17 to 20, waits half a second before leaving loading and showing the current
		// state's screen.
		switch(Strategy2.getState()) {
			case 17:
			case 18:
			case 19:
			case 20:
				try {
					Thread.sleep(500);
				} catch(Exception e) {}
				break;
		}
		Strategy2.startupState = 1;
		Strategy2.setLoading(false);
		Strategy2.showScreen(Strategy2.getState());
		Strategy2.getState();
		Strategy2.setMode(-1);
	}
}
