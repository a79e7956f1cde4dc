interface MenuOffsets {

	/**
	 * Vertical offsets of four menu rows, from the top.
	 */
	static final int[] hpBarWidths = {70, 92, 118, 138};
}
