package sos.threedim;

import java.io.Serializable;

/**
 * a point in 3D.
 */
public class Vertex implements Serializable {

	private static final long serialVersionUID = 1L;

	/** x, y, z */
	private double[] location;

	public Vertex(double x, double y, double z) {
		location = new double[] { x, y, z };
	}

	/**
	 * @return the location itself, so changing it moves the vertex
	 */
	public double[] getLocation() {
		return location;
	}
}
