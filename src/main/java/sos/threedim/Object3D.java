package sos.threedim;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * ordered vertices in the object's own (local) coordinates, placed in the world by a local
 * offset.
 */
public class Object3D implements Serializable {

	private static final long serialVersionUID = 1L;

	/** vertices in local coordinates */
	protected ArrayList<Vertex> vertices = new ArrayList<Vertex>();

	/** the object's place in the world */
	private double[] localOffset = new double[3];

	private int userIndex;

	/** transformed locations keep their place in the local frame */
	private boolean placed = false;

	/** transformed locations add the local offset */
	private boolean offset = false;

	/** a location not placed is taken from the mean of the vertices, else the local origin */
	private boolean aboutMean = true;

	public void setUserIndex(int userIndex) {
		this.userIndex = userIndex;
	}

	public int getUserIndex() {
		return userIndex;
	}

	public int getVertexNumber() {
		return vertices.size();
	}

	public Vertex getVertex(int i) {
		return vertices.get(i);
	}

	/**
	 * @param d added to the local offset
	 */
	public void translateLocalOffset(double[] d) {
		for (int i = 0; i < 3; i++) {
			localOffset[i] += d[i];
		}
	}

	/**
	 * choose what the transformed locations are: (true, true, false) gives world coordinates,
	 * (false, false, true), the state every object starts in, coordinates from its centre.
	 * 
	 * @param placed keep the place in the local frame
	 * @param offset add the local offset
	 * @param aboutMean not placed, take coordinates from the mean of the vertices
	 */
	public void setLocalMatrix(boolean placed, boolean offset, boolean aboutMean) {
		this.placed = placed;
		this.offset = offset;
		this.aboutMean = aboutMean;
	}

	public double[] getTransformedVertexLocation(int i) {
		return transform(getVertex(i).getLocation());
	}

	public double[] getTransformedCenterLocation() {
		return transform(getCenter());
	}

	/**
	 * @param p a location
	 * @return index of the vertex whose transformed location is nearest p
	 */
	public int getNearestVertexIndex(double[] p) {
		int nearest = -1;
		double min = Double.MAX_VALUE;
		for (int i = 0; i < getVertexNumber(); i++) {
			double[] q = getTransformedVertexLocation(i);
			double d = 0;
			for (int k = 0; k < 3; k++) {
				d += (q[k] - p[k]) * (q[k] - p[k]);
			}
			if (d < min) {
				min = d;
				nearest = i;
			}
		}
		return nearest;
	}

	/**
	 * add a vertex in the middle of each edge of the closed polygon.
	 */
	public void subdivide() {
		ArrayList<Vertex> divided = new ArrayList<Vertex>();
		for (int i = 0; i < vertices.size(); i++) {
			double[] a = getVertex(i).getLocation();
			double[] b = getVertex((i + 1) % vertices.size()).getLocation();
			divided.add(getVertex(i));
			divided.add(new Vertex((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2));
		}
		vertices = divided;
	}

	/**
	 * @param world add the local offset
	 * @return location of vertex i, local or in the world
	 */
	double[] getLocation(int i, boolean world) {
		return place(getVertex(i).getLocation(), world);
	}

	/**
	 * @param world add the local offset
	 * @return mean of the vertices, local or in the world
	 */
	double[] getCenter(boolean world) {
		return place(getCenter(), world);
	}

	private double[] getCenter() {
		double[] c = new double[3];
		for (int i = 0; i < getVertexNumber(); i++) {
			for (int k = 0; k < 3; k++) {
				c[k] += getVertex(i).getLocation()[k] / getVertexNumber();
			}
		}
		return c;
	}

	private double[] place(double[] p, boolean world) {
		double[] q = p.clone();
		for (int k = 0; k < 3; k++) {
			q[k] += world ? localOffset[k] : 0;
		}
		return q;
	}

	private double[] transform(double[] p) {
		double[] q = place(p, offset);
		double[] c = getCenter();
		for (int k = 0; k < 3; k++) {
			q[k] -= placed || !aboutMean ? 0 : c[k];
		}
		return q;
	}
}
