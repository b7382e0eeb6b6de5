/*
 * A sprite cut from one sheet image into equal frames in row-major order. Callers set the frame
 * and position, and draw clips to the frame rectangle and offsets the whole sheet so only that
 * cell shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
	private int drawX;
	private int drawY;
	private boolean visible = true;
	public int frameWidth;
	public int frameHeight;
	public int columns;
	public int rows;
	public int frameCount;
	private int frame;
	private Image sheet;

	SpriteAnimation (Image image, int framew, int frameh) {
		frameWidth = framew;
		frameHeight = frameh;
		// A sheet smaller than one frame still counts as one cell.
		columns = image.getWidth () / frameWidth;
		if (columns < 1) columns = 1;
		rows = image.getHeight () / frameHeight;
		if (rows < 1) rows = 1;
		frameCount = columns * rows;
		sheet = image;
	}

	int getFrame () {
		return frame;
	}

	void setFrame (int frameIndex) {
		// Java % keeps the sign, so a negative index is wrapped from the end: -1 is the last frame.
		frame = (frameIndex % frameCount + frameCount) % frameCount;
	}

	void setPosition (int x, int y) {
		drawX = x;
		drawY = y;
	}

	void setVisible (boolean v) {
		visible = v;
	}

	/**
	 * With 4 columns, frame 5 is the cell at column 1, row 1; the clip is then reset to a 240×320
	 * screen.
	 */
	void draw (Graphics g) {
		if (visible) {
			if (sheet == null) return;
			int fx = frame % columns;
			int fy = (frame / columns) % rows;
			g.setClip (drawX, drawY, frameWidth, frameHeight);
			g.drawImage (sheet, drawX - fx * frameWidth, drawY - fy * frameHeight, Graphics.TOP | Graphics.LEFT);
			g.setClip (0, 0, 240, 320);
		}
	}
}
