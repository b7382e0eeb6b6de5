class StartupThread extends Thread {
	/**
	 * Loading steps run in this fixed order, and setNextState(-1) runs last.
	 */
	public void run () {
		Strategy2.setLoading (false);
		Strategy2.setState (Strategy2.getNextState ());
		Strategy2.setNextState (-1);
	}
}
