package sos.threedim;

/**
 * an open line between two vertices.
 */
public class Line3D extends Object3D {

	private static final long serialVersionUID = 1L;

	public Line3D(Vertex a, Vertex b) {
		vertices.add(a);
		vertices.add(b);
	}

	/**
	 * @return the second vertex less the first
	 */
	public double[] toVector() {
		double[] a = getVertex(0).getLocation();
		double[] b = getVertex(1).getLocation();
		return new double[] { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
	}

	/**
	 * @param d added to every vertex
	 */
	public void translate(double[] d) {
		for (int i = 0; i < getVertexNumber(); i++) {
			double[] p = getVertex(i).getLocation();
			for (int k = 0; k < 3; k++) {
				p[k] += d[k];
			}
		}
	}
}
