interface MenuOffsets {

	/**
	 * Vertical offsets of four menu rows, from the top.
	 */
	static final int[] rowOffsets = {70, 92, 118, 138};
}
