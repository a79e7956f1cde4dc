/**
 * Named colours as red, green and blue triples from 0 to 255; some names share the same values,
 * such as brownRgb and rustRgb, blackRgb and shadowRgb, and grayRgb and midGrayRgb.
 */
public interface Palette {
	public static final int brownRgb[]      = {141, 58, 38};
	public static final int maroonRgb[]     = {72, 14, 16};
	public static final int tealRgb[]       = {0, 125, 125};
	public static final int darkTealRgb[]   = {0,  75, 75};
	public static final int grayRgb[]       = {50, 50, 50};
	public static final int blackRgb[]      = {0, 0, 0};
	public static final int shadowRgb[]     = {0, 0, 0};
	public static final int rustRgb[]       = {141, 58, 38};
	public static final int darkMaroonRgb[] = {60,  10,  10};
	public static final int nearBlackRgb[]  = {10,  10,  10};
	public static final int midGrayRgb[]    = {50,  50,  50};
}
