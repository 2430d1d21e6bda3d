package dms.client.framework.ui;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel that paints its image at the given offset behind its children.
 */
public class ImagePanel extends JPanel {

	private Image image;
	private int x;
	private int y;

	public ImagePanel(Image image, int x, int y) {
		this.image = image;
		this.x = x;
		this.y = y;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, x, y, this);
	}
}
