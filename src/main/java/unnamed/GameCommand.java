package unnamed;

import javax.microedition.lcdui.Command;

public class GameCommand extends Command {
	public int slot;
	public int priority;

	/**
	 * commandPriority goes to Command. slot and priority are stored separately.
	 */
	public GameCommand(String label, int type, int commandPriority, int slot, int priority) {
		super(label, type, commandPriority);
		this.slot = slot;
		this.priority = priority;
	}
}
