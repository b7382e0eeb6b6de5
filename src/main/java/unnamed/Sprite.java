/*
 * Draws one cell of a grid sprite sheet by clipping to the frame rectangle at the sprite position
 * and shifting the whole image so the chosen cell lands there. Frame indices wrap modulo
 * frameCount.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	private int posX;
	private int posY;
	private boolean visible=true;
	public int frameWidth;
	public int frameHeight;
	public int columns;
	public int rows;
	public int frameCount;
	private int frame;
	private Image image;

	public Sprite(Image image, int frameWidth, int frameHeight) {
		this.frameWidth=frameWidth;
		this.frameHeight=frameHeight;
		columns=image.getWidth()/frameWidth;
		// Sheets smaller than one frame still count as one column or row.
		if(columns<1) {
			columns=1;
		}
		rows=image.getHeight()/frameHeight;
		if(rows<1) {
			rows=1;
		}
		frameCount=columns*rows;
		this.image=image;
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frameIndex) {
		frame=frameIndex%frameCount;
	}

	public void setPosition(int posX, int posY) {
		this.posX=posX;
		this.posY=posY;
	}

	public void setVisible(boolean visible) {
		this.visible=visible;
	}

	public void paint(Graphics graphics) {
		if(visible && image!=null) {
			// Example: frame 7 with 3 columns gives column 1, row 2.
			int col=frame%columns;
			int row=frame/columns%rows;
			graphics.setClip(posX, posY, frameWidth, frameHeight);
			graphics.drawImage(image, posX-col*frameWidth, posY-row*frameHeight, 20);
			graphics.setClip(0, 0, 176, 208);
		}
	}
}
