import javax.microedition.lcdui.Command;

public class IndexedCommand extends Command 
{
	int xOffset;
	int yOffset;

	/**
	 * Carries an x/y offset pair along with the command.
	 */
	IndexedCommand(String name, int commandType, int priority, int offX, int offY) 
	{
		super(name, commandType, priority);
		xOffset = offX;
		yOffset = offY;
	}
}
