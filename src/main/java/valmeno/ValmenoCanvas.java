/*
 * Holds one 2D view made of a Swing image canvas, its TransformedView, and a background
 * ScalableImage that draws into an off-screen VolatileImage the size of the canvas. The
 * constructor gives that off-screen image to the transform as its background image. Scaling
 * changes the image and the view matrix together. Translation moves only the image. Rotate and
 * deform turn the image by the change between two pointer positions, seen from the canvas center.
 * The background can be written to a stream and read back from it, alongside other objects in the
 * same file.
 */
package valmeno;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.VolatileImage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import sos.awt.JImageCanvas;
import sos.awt.ScalableImage;
import sos.math.MathVector;
import sos.threedim.TransformedView;

public class ValmenoCanvas {

	private static final BasicStroke SOLID_LINE = new BasicStroke();
	private static final BasicStroke DASHED_LINE = new BasicStroke(
			0.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2.0f }, 4.0f);

	private JImageCanvas canvas;
	private TransformedView transform;
	private VolatileImage imgForBackground;
	private ScalableImage background;
	/**
	 * Set only in the constructor, so it keeps the canvas size from that moment.
	 */
	private Point2D.Double canvasCenter;

	public ValmenoCanvas(JImageCanvas canvas, TransformedView transform) {
		this.canvas = canvas;
		// Off-screen target shared by the transform and by every ScalableImage bound to it.
		imgForBackground = canvas.createVolatileImage(canvas.getWidth(),
				canvas.getHeight());

		canvasCenter = new Point2D.Double(canvas.getWidth() / 2.0,
				canvas.getHeight() / 2.0);

		this.transform = transform;
		transform
		.setBackgroundImage(imgForBackground);

		// Starts with no picture, so translate, scale and rotate have a target before any image is
		// set.
		background = new ScalableImage(null, imgForBackground);
	}

	/**
	 * A null image is ignored and the current background stays; a new one is redrawn at once
	 * through updateImage.
	 */
	public void setBackground(ScalableImage image) {
		if (image != null) {
			background = image;
			background.updateImage();
		}
	}

	public void setBackgroundImage(Image image) {
		background.setImage(image);
		background.setFullSrc();
	}

	public JImageCanvas getCanvas() {
		return canvas;
	}

	public TransformedView getTransform() {
		return transform;
	}

	public Point2D.Double getCanvasCenter() {
		return canvasCenter;
	}

	public void translateScreen(int dx, int dy) {
		background.translateScreen(dx, dy);
	}

	public void scaleScreen(double ratio) {
		scaleScreen(ratio, canvasCenter.x, canvasCenter.y);
	}

	public void scaleScreen(double ratio, double screenX, double screenY) {
		// background may be unset
		if (background != null) {
			background.scaleImage(ratio, screenX, screenY);
		}
		transform.scaleViewMx(ratio, screenX, screenY);
	}

	public void rotateImage(double x1, double y1, double x2, double y2) {

		double[] vec1 = { x1 - canvasCenter.x, y1 - canvasCenter.y };
		double[] vec2 = { x2 - canvasCenter.x, y2 - canvasCenter.y };

		// Difference of the two directions from the canvas center as MathVector.radian reports
		// them; negating it hands the image the turn from the first point to the second.
		double rad = MathVector.radian(vec1) - MathVector.radian(vec2);
		background.rotateImage(-rad);
	}

	public void deformImage(double x1, double y1, double x2, double y2) {

		double[] vec1 = { x1 - canvasCenter.x, y1 - canvasCenter.y };
		double[] vec2 = { x2 - canvasCenter.x, y2 - canvasCenter.y };

		double rad = MathVector.radian(vec1) - MathVector.radian(vec2);
		// The ratio of distances from the center scales the image: moving the pointer from 50 to
		// 100 pixels out gives 2.0.
		double ratio = MathVector.length(vec2) / MathVector.length(vec1);
		background.deformImage(-rad, ratio);
	}

	public void rotateView(double dx, double dy) {
		// A horizontal drag turns about the y axis; a vertical drag turns about the x axis with
		// its sign flipped.
		transform.rotateYAxis(dx);
		transform.rotateXAxis(-dy);
	}

	public void drawHandle(double x, double y) {

		// Draws straight over whatever is already in the off-screen buffer, so callers draw the
		// scene first and the handle last.
		Graphics2D g = (Graphics2D) canvas.getOffGraphics();

		g.setColor(Color.white);

		g.setStroke(DASHED_LINE);
		g.draw(new Rectangle2D.Double(canvasCenter.x - 2, canvasCenter.y - 2, 4, 4));
		g.draw(new Line2D.Double(canvasCenter.x, canvasCenter.y, x, y));

		g.setStroke(SOLID_LINE);

		canvas.repaint();
	}

	/**
	 * Writes only the background, through a new object stream that is flushed but not closed, so
	 * the caller's file stays open for the next write.
	 */
	public void writeObject(FileOutputStream f) throws IOException {
		try {
			ObjectOutputStream out = new ObjectOutputStream(f);
			out.writeObject(background);
			out.flush();
		} catch (NotSerializableException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Must be called in the same order the objects were written; the restored image is bound to
	 * this view's off-screen image before setBackground redraws it.
	 */
	public void readObject(FileInputStream f) throws IOException, ClassNotFoundException {
		try {
			ObjectInputStream in = new ObjectInputStream(f);
			ScalableImage sImage = (ScalableImage) in.readObject();
			sImage.setCanvas(imgForBackground);
			setBackground(sImage);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public VolatileImage getOffScreenImage() {
		return imgForBackground;
	}

}
