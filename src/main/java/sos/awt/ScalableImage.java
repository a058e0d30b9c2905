package sos.awt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.awt.image.VolatileImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * an image drawn into a canvas through a view matrix, which maps image coordinates measured
 * from the image's centre to canvas pixels. Every change draws the canvas again.
 */
public class ScalableImage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** source image, written as its pixels */
	private transient Image image;

	/** destination, set again after reading */
	private transient VolatileImage canvas;

	/** view matrix: image coordinates from its centre to canvas pixels */
	private AffineTransform viewMx = new AffineTransform();

	/** magnification of the view */
	private double magnification = 1;

	/**
	 * no image, no canvas.
	 */
	public ScalableImage() {
	}

	/**
	 * @param image source image, may be null
	 * @param canvas destination canvas
	 */
	public ScalableImage(Image image, VolatileImage canvas) {
		this.image = image;
		this.canvas = canvas;
		setFullSrc();
	}

	public void setImage(Image image) {
		this.image = image;
		updateImage();
	}

	public void setCanvas(VolatileImage canvas) {
		this.canvas = canvas;
		updateImage();
	}

	/**
	 * clear the canvas, then draw the image through the view.
	 */
	public void updateImage() {
		if (canvas == null) {
			return;
		}
		// drawn off the canvas first: a transformed image drawn straight into a VolatileImage
		// may leave earlier pixels in place
		BufferedImage buffer = new BufferedImage(canvas.getWidth(), canvas.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = buffer.createGraphics();
		g.setBackground(JImageCanvas.BACKGROUND);
		g.clearRect(0, 0, buffer.getWidth(), buffer.getHeight());
		if (image != null) {
			AffineTransform mx = new AffineTransform(viewMx);
			mx.translate(-image.getWidth(null) / 2.0, -image.getHeight(null) / 2.0);
			g.drawImage(image, mx, null);
		}
		g.dispose();
		g = canvas.createGraphics();
		g.drawImage(buffer, 0, 0, null);
		g.dispose();
	}

	/**
	 * fit the whole image in the canvas, centred.
	 */
	public void setFullSrc() {
		if (canvas == null) {
			return;
		}
		magnification = 1;
		if (image != null) {
			magnification = Math.min((double) canvas.getWidth() / image.getWidth(null),
					(double) canvas.getHeight() / image.getHeight(null));
		}
		viewMx = new AffineTransform();
		viewMx.translate(canvas.getWidth() / 2.0, canvas.getHeight() / 2.0);
		viewMx.scale(magnification, magnification);
		updateImage();
	}

	public void translateScreen(int dx, int dy) {
		viewMx.preConcatenate(AffineTransform.getTranslateInstance(dx, dy));
		updateImage();
	}

	/**
	 * @param ratio scale ratio
	 * @param x canvas x of the fixed point
	 * @param y canvas y of the fixed point
	 */
	public void scaleImage(double ratio, double x, double y) {
		AffineTransform mx = AffineTransform.getTranslateInstance(x, y);
		mx.scale(ratio, ratio);
		mx.translate(-x, -y);
		viewMx.preConcatenate(mx);
		magnification *= ratio;
		updateImage();
	}

	/**
	 * @param rad rotation about the canvas centre
	 */
	public void rotateImage(double rad) {
		deformImage(rad, 1);
	}

	/**
	 * @param rad rotation about the canvas centre
	 * @param ratio scale ratio about the canvas centre
	 */
	public void deformImage(double rad, double ratio) {
		double cx = canvas.getWidth() / 2.0;
		double cy = canvas.getHeight() / 2.0;
		viewMx.preConcatenate(AffineTransform.getRotateInstance(rad, cx, cy));
		scaleImage(ratio, cx, cy);
	}

	public double getMagnification() {
		return magnification;
	}

	public AffineTransform getViewMx() {
		return viewMx;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if (image == null) {
			out.writeInt(-1);
			return;
		}
		PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		out.writeInt(pg.getWidth());
		out.writeInt(pg.getHeight());
		out.writeObject(pg.getPixels());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int w = in.readInt();
		if (w < 0) {
			return;
		}
		int h = in.readInt();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, w, h, (int[]) in.readObject(), 0, w);
		image = img;
	}
}
