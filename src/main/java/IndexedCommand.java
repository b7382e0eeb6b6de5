import javax.microedition.lcdui.Command;

public class IndexedCommand extends Command 
{
	int flags;
	int id;

	/**
	 * Carries the flag bits and the id that `commandAction` passes on to `runCommand`.
	 */
	IndexedCommand(String name, int commandType, int priority, int flags, int id) 
	{
		super(name, commandType, priority);
		this.flags = flags;
		this.id = id;
	}
}
