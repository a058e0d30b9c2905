package sos.threedim;

import java.awt.Graphics;
import java.awt.Image;

/**
 * projects one object onto a view, draws it, and turns mouse moves on the view back into
 * moves of the object. Screen = scale * (rotation * (mx^T * p)) + offset, in x and y.
 */
public class TransformedView {

	/** pixels within which a vertex or the centre is hit */
	private static final int NEAR = 4;

	/** length of the drawn axes, in world units */
	private static final double AXIS = 50;

	/** column j: world direction of screen axis j (x right, y down, depth) */
	private double[][] mx;

	/** rotation of the view in screen space */
	private double[][] rotation = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };

	private double scale = 1;
	private double offsetX;
	private double offsetY;

	/** scale * rotation * mx^T */
	private double[][] transformMx;

	/** the object is taken in world coordinates, not its local ones */
	private boolean world;

	private Object3D object;
	private Image background;

	/**
	 * @param mx column j is the world direction of screen axis j
	 * @param width view width
	 * @param height view height
	 */
	public TransformedView(double[][] mx, int width, int height) {
		this.mx = mx;
		setViewOffset(width / 2.0, height / 2.0);
		updateTransformMx();
	}

	/**
	 * @param local take the object in its local coordinates
	 * @param world take the object in world coordinates
	 * @param unused no effect
	 */
	public void setWorldCondition(boolean local, boolean world, boolean unused) {
		this.world = world && !local;
	}

	public void setObject(Object3D object) {
		this.object = object;
	}

	public void setBackgroundImage(Image image) {
		background = image;
	}

	public void setViewScale(double scale) {
		this.scale = scale;
	}

	public void setViewOffset(double x, double y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * compute the transform matrix from the scale and the rotation.
	 */
	public void updateTransformMx() {
		transformMx = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 3; k++) {
					transformMx[i][j] += scale * rotation[i][k] * mx[j][k];
				}
			}
		}
	}

	public void translateViewMx(int dx, int dy) {
		setViewOffset(offsetX + dx, offsetY + dy);
	}

	/**
	 * @param ratio scale ratio
	 * @param x screen x of the fixed point
	 * @param y screen y of the fixed point
	 */
	public void scaleViewMx(double ratio, double x, double y) {
		scale *= ratio;
		setViewOffset(x + ratio * (offsetX - x), y + ratio * (offsetY - y));
		updateTransformMx();
	}

	/** turn the view about the screen's vertical axis */
	public void rotateYAxis(double rad) {
		rotate(new double[][] { { Math.cos(rad), 0, Math.sin(rad) }, { 0, 1, 0 },
				{ -Math.sin(rad), 0, Math.cos(rad) } });
	}

	/** turn the view about the screen's horizontal axis */
	public void rotateXAxis(double rad) {
		rotate(new double[][] { { 1, 0, 0 }, { 0, Math.cos(rad), -Math.sin(rad) },
				{ 0, Math.sin(rad), Math.cos(rad) } });
	}

	private void rotate(double[][] r) {
		double[][] product = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 3; k++) {
					product[i][j] += r[i][k] * rotation[k][j];
				}
			}
		}
		rotation = product;
		updateTransformMx();
	}

	/**
	 * @return screen x and y of a point
	 */
	private int[] project(double[] p) {
		double[] s = { offsetX, offsetY };
		for (int i = 0; i < 2; i++) {
			for (int k = 0; k < 3; k++) {
				s[i] += transformMx[i][k] * p[k];
			}
		}
		return new int[] { (int) Math.round(s[0]), (int) Math.round(s[1]) };
	}

	/**
	 * @return the screen delta taken back into the object's coordinates
	 */
	private double[] unproject(int dx, int dy) {
		double[] d = new double[3];
		for (int k = 0; k < 3; k++) {
			d[k] = (transformMx[0][k] * dx + transformMx[1][k] * dy) / (scale * scale);
		}
		return d;
	}

	private int[] projectVertex(int i) {
		return project(object.getLocation(i, world));
	}

	private int[] projectCenter() {
		return project(object.getCenter(world));
	}

	public void drawBackgroundImage(Graphics g) {
		g.drawImage(background, 0, 0, null);
	}

	public void drawAxis(Graphics g) {
		int[] o = project(new double[3]);
		String[] names = { "x", "y", "z" };
		for (int i = 0; i < 3; i++) {
			double[] p = new double[3];
			p[i] = AXIS;
			int[] s = project(p);
			g.drawLine(o[0], o[1], s[0], s[1]);
			g.drawString(names[i], s[0], s[1]);
		}
	}

	public void drawOpenCurve(Graphics g) {
		for (int i = 1; i < object.getVertexNumber(); i++) {
			int[] a = projectVertex(i - 1);
			int[] b = projectVertex(i);
			g.drawLine(a[0], a[1], b[0], b[1]);
		}
	}

	public void drawCloseCurve(Graphics g) {
		drawOpenCurve(g);
		if (1 < object.getVertexNumber()) {
			int[] a = projectVertex(object.getVertexNumber() - 1);
			int[] b = projectVertex(0);
			g.drawLine(a[0], a[1], b[0], b[1]);
		}
	}

	public void drawVertex(Graphics g, int i) {
		int[] s = projectVertex(i);
		g.drawRect(s[0] - 2, s[1] - 2, 4, 4);
	}

	public void fillVertex(Graphics g, int i) {
		int[] s = projectVertex(i);
		g.fillRect(s[0] - 2, s[1] - 2, 5, 5);
	}

	public void drawCenter(Graphics g) {
		int[] s = projectCenter();
		g.drawLine(s[0] - 3, s[1], s[0] + 3, s[1]);
		g.drawLine(s[0], s[1] - 3, s[0], s[1] + 3);
	}

	private boolean isNear(int[] s, int x, int y) {
		return Math.abs(s[0] - x) <= NEAR && Math.abs(s[1] - y) <= NEAR;
	}

	public boolean isWithinCenter(int x, int y) {
		return isNear(projectCenter(), x, y);
	}

	/**
	 * @return the vertex near (x, y); else -1 when the centre is; else -2
	 */
	public int getActiveVertex(int x, int y) {
		for (int i = 0; i < object.getVertexNumber(); i++) {
			if (isNear(projectVertex(i), x, y)) {
				return i;
			}
		}
		return isWithinCenter(x, y) ? -1 : -2;
	}

	public void moveVertex(int i, int dx, int dy) {
		double[] p = object.getVertex(i).getLocation();
		double[] d = unproject(dx, dy);
		for (int k = 0; k < 3; k++) {
			p[k] += d[k];
		}
	}

	public void moveObject(int dx, int dy) {
		for (int i = 0; i < object.getVertexNumber(); i++) {
			moveVertex(i, dx, dy);
		}
	}

	public void translateLocalOffset(int dx, int dy) {
		object.translateLocalOffset(unproject(dx, dy));
	}
}
