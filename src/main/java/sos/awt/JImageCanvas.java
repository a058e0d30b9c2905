package sos.awt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * a Swing component showing an off-screen image that its users draw on.
 */
public class JImageCanvas extends JComponent {

	/** the colour that clearRect clears to, here and in ScalableImage */
	static final Color BACKGROUND = new Color(0xEEEEEE);

	/** off-screen image, as large as the component */
	private BufferedImage offImage;

	/**
	 * get a new graphics on the off-screen image, made again when the size changed. Call
	 * repaint() to show what was drawn.
	 * 
	 * @return the graphics, drawing in black, whose clearRect clears to a light colour
	 */
	public Graphics getOffGraphics() {
		int w = Math.max(1, getWidth());
		int h = Math.max(1, getHeight());
		if (offImage == null || offImage.getWidth() != w || offImage.getHeight() != h) {
			offImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		}
		Graphics2D g = offImage.createGraphics();
		g.setBackground(BACKGROUND);
		g.setColor(Color.black);
		return g;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (offImage != null) {
			g.drawImage(offImage, 0, 0, null);
		}
	}
}
