package sos.math;

/**
 * vector arithmetic on double arrays.
 */
public class MathVector {

	/**
	 * angle of a 2D vector.
	 * 
	 * @param v the vector (x, y)
	 * @return atan2 of y and x
	 */
	public static double radian(double[] v) {
		return Math.atan2(v[1], v[0]);
	}

	/**
	 * length of a vector.
	 * 
	 * @param v the vector
	 * @return its euclidean length
	 */
	public static double length(double[] v) {
		double sum = 0;
		for (int i = 0; i < v.length; i++) {
			sum += v[i] * v[i];
		}
		return Math.sqrt(sum);
	}
}
