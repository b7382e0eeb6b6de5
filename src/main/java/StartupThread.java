class StartupThread extends Thread {
	/**
	 * Loading steps run in this fixed order, and setScreen(-1) runs last.
	 */
	public void run () {
		Strategy2.nextLoadingStep ();
		Strategy2.startupStage = 1;
		Strategy2.initialize (false);
		Strategy2.completeLoading (Strategy2.nextLoadingStep ());
		Strategy2.nextLoadingStep ();
		Strategy2.setScreen (-1);
	}
}
