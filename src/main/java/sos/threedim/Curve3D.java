package sos.threedim;

/**
 * a closed curve, made as an ellipse about the local origin in the local z = 0 plane.
 */
public class Curve3D extends Object3D {

	private static final long serialVersionUID = 1L;

	/**
	 * @param n number of vertices
	 * @param radiusX radius along x
	 * @param radiusY radius along y
	 */
	public Curve3D(int n, double radiusX, double radiusY) {
		for (int i = 0; i < n; i++) {
			double rad = 2 * Math.PI * i / n;
			vertices.add(new Vertex(radiusX * Math.cos(rad), radiusY * Math.sin(rad), 0));
		}
	}
}
