package unnamed;

import javax.microedition.lcdui.Command;

public class GameCommand extends Command {
	public int flags;
	public int target;

	/**
	 * commandPriority goes to Command. flags and target are stored separately.
	 */
	public GameCommand(String label, int type, int commandPriority, int flags, int target) {
		super(label, type, commandPriority);
		this.flags = flags;
		this.target = target;
	}
}
