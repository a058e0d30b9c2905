package sos.threedim;

import java.util.ArrayList;

/**
 * vertices and faces of a polygon mesh.
 */
public class Mesh {

	private ArrayList<double[]> vertices = new ArrayList<double[]>();

	private ArrayList<int[]> faces = new ArrayList<int[]>();

	public void addVertex(double[] p) {
		vertices.add(p.clone());
	}

	/** a triangle of vertex indices, in the order added */
	public void addFace3(int a, int b, int c) {
		faces.add(new int[] { a, b, c });
	}

	/** a quad of vertex indices, in the order added */
	public void addFace4(int a, int b, int c, int d) {
		faces.add(new int[] { a, b, c, d });
	}

	/**
	 * @return the mesh as a Metasequoia text document of one object
	 */
	public String toMetasequoia() {
		StringBuilder sb = new StringBuilder();
		sb.append("Metasequoia Document\nFormat Text Ver 1.0\n\n");
		sb.append("Object \"obj1\" {\n\tvertex " + vertices.size() + " {\n");
		for (double[] p : vertices) {
			sb.append("\t\t" + p[0] + " " + p[1] + " " + p[2] + "\n");
		}
		sb.append("\t}\n\tface " + faces.size() + " {\n");
		for (int[] f : faces) {
			sb.append("\t\t" + f.length + " V(");
			for (int i = 0; i < f.length; i++) {
				sb.append(i == 0 ? "" : " ").append(f[i]);
			}
			sb.append(")\n");
		}
		sb.append("\t}\n}\nEof\n");
		return sb.toString();
	}
}
