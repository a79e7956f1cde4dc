interface MenuOffsets {

	/**
	 * Width in pixels of the HP bar at each power level (0 to 3).
	 */
	static final int[] hpBarWidths = {70, 92, 118, 138};
}
