package sos.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * sorts double values and tells the original index of each rank.
 */
public class SortDouble {

	/** original indices in ascending order of value */
	private Integer[] order;

	/**
	 * @param values the values to sort, left unchanged
	 */
	public SortDouble(final double[] values) {
		order = new Integer[values.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Double.compare(values[a], values[b]);
			}
		});
	}

	/**
	 * @param i rank, 0 for the smallest value
	 * @return the index in values of the i-th smallest value
	 */
	public int getOrder(int i) {
		return order[i];
	}
}
