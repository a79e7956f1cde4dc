/*
 * Draws and hit-tests one on-screen button centred on (x, y) using MIDP Graphics. The button has a
 * body in one of nine shapes, shaded from shared colour triples, an icon or glyph inside it, and
 * up to four triangular arrows around its edges. Callers set it up with configure,
 * configureWithIcon or configureWithIcons. Pointer events then go to handlePress, handleTouch or
 * setActive, which update the selected, pressedZone and hoverZone state that paint reads to pick
 * colours. Painting and hit-testing use the same geometry, so a size changed in one must match the
 * other. The body drawing style and the icon painter are static and shared by every button.
 */
import javax.microedition.lcdui.Graphics;

public final class NavButton
{
	/**
	 * Static colour triples shared by every button, each read as [r, g, b]. Arrows use
	 * arrowActiveRgb while hoverZone names them and arrowInactiveRgb otherwise; contrastRgb
	 * supplies body borders and arrow edges.
	 */
	private static int[] arrowActiveRgb = Palette.maroonRgb;
	private static int[] arrowInactiveRgb = Palette.brownRgb;
	private static int[] bodyActiveRgb = Palette.darkTealRgb;
	private static int[] bodyInactiveRgb = Palette.tealRgb;
	private static int[] plainBodyRgb = Palette.rustRgb;
	private static int[] outlinedBodyRgb = Palette.darkMaroonRgb;
	private static int[] contrastRgb = Palette.grayRgb;
	private static int[] iconTextRgb = Palette.blackRgb;

	/**
	 * Colour of the body most recently painted. paintBody overwrites it on every call, and the
	 * later setColor calls and catch blocks in that call read it back.
	 */
	private int[] bodyRgb = plainBodyRgb;

	/**
	 * x and y are the centre of the body, not its corner. Drawing, getRightX and every hit test
	 * measure half the width and half the height out from them.
	 */
	private int x = 0;
	private int y = 0;
	private int width = 0;
	private int height = 0;

	private boolean outlined = false;
	private boolean selected = false;
	private boolean highlighted = false;
	private boolean altPalette = false;
	/**
	 * Zone of the last accepted press: 1 or 2 for the left or right half of shape 1, 3 for the
	 * whole body of other shapes, 0 for none. paint uses 1 and 2 to decide which half looks
	 * pressed.
	 */
	private int pressedZone = 0;

	/**
	 * shape picks the paint branch (0..8). cornerStyle picks the outline: 1 is a rectangle, 2 an
	 * ellipse, and anything else a rounded rectangle. borderWidth (0..4) is how many pixels of
	 * contrastRgb frame the body.
	 */
	private int shape = 0;
	private int cornerStyle = 0;
	private int borderWidth = 2;
	/**
	 * Only shape 1 reads toggleState: true outlines the left sub-body, false the right one.
	 */
	private boolean toggleState = true;

	/**
	 * arrows is a sum of direction codes: 1 up, 3 down, 5 left, 25 right. So 30 means left plus
	 * right, and 34 means all four. hoverZone holds one of those single codes, or 0, for the arrow
	 * under the pointer.
	 */
	private int arrows = 0;
	/**
	 * When non-zero, each coloured arrow is pulled in by pressOffset/2 pixels inside a full-size
	 * contrastRgb triangle, so a contrast edge shows around it.
	 */
	private int pressOffset = 0;
	/**
	 * arrowLength is how far an arrow sticks out, arrowWidth is its base, and arrowMargin is the
	 * gap between the body edge and the base. Painting and hitArrow both use these three.
	 */
	private int arrowLength = 10;
	private int arrowWidth = 15;
	private int arrowMargin = 0;
	private int hoverZone = 0;
	/**
	 * When false, handleTouch only tracks arrow hover and never presses the body.
	 */
	private boolean touchEnabled = false;

	/**
	 * Shared by every instance. fallbackDraw chooses the ring-by-ring gradient in paintBody over
	 * the two-fill drawing; painter, when set, draws icon content.
	 */
	private static boolean fallbackDraw = true;
	private static GameCanvas painter = null;

	/**
	 * Slot 0 holds the main icon. Slots 1 and 2 are painted only by shape 1, on its left and right
	 * halves.
	 */
	private Object[] icons = new Object[3];

	/**
	 * Through the constructor chain a new button ends with shape 0, centre (0, 0), size 10 by 10,
	 * corner style 0, border width 2 and press offset 2.
	 */
	public NavButton()
	{
		this(0, 0, 10, 10);
	}

	private NavButton(int x, int y, int width, int height)
	{
		this(0, 0, 0, 10, 10);
	}

	private NavButton(int shape, int x, int y, int width, int height)
	{
		this(0, x, y, width, height, 0);
	}

	private NavButton(int shape, int x, int y, int width, int height, int cornerStyle)
	{
		this(shape, x, y, width, height, 0, 2);
	}

	/**
	 * Each value passes through its range-checked setter; border width and press offset are both
	 * set to 2 here.
	 */
	private NavButton(int shape, int x, int y, int width, int height, int cornerStyle, int borderWidth)
	{
		setShape(shape);
		this.setBounds(x, y, width, height);
		this.setCornerStyle(cornerStyle);
		this.setBorderWidth(2);
		this.setPressOffset(2);
	}

	public final int getArrows()
	{
		return this.arrows;
	}

	/**
	 * Right edge of the body, since x is its centre. With x 100 and width 40 this is 120.
	 */
	public final int getRightX()
	{
		return this.x + this.width / 2;
	}

	public final int getY()
	{
		return this.y;
	}

	private void setPressOffset(int offset)
	{
		// A negative offset is ignored and the previous value kept. Zero turns off the contrast
		// edge in the arrow painters.
		this.pressOffset = offset >= 0 ? offset : this.pressOffset;
	}

	private void setArrows(int arrows)
	{
		// Only the sixteen combinations that paint and hitArrow handle are stored. Any other
		// value, such as 2, leaves arrows unchanged.
		this.arrows = 0 == arrows || 25 == arrows || 5 == arrows || 1 == arrows || 3 == arrows || 30 == arrows || 4 == arrows || 26 == arrows ||
						6 == arrows || 28 == arrows || 8 == arrows || 31 == arrows || 29 == arrows || 33 == arrows || 9 == arrows || 34 == arrows ?
						arrows : this.arrows;
	}

	public final void setAltPalette(boolean altPalette)
	{
		this.altPalette = altPalette;
	}

	public final void setShape(int navButtonType)
	{
		// Values outside 0..8 are ignored, so paint always has a branch for the stored shape.
		this.shape = navButtonType >= 0 && navButtonType <= 8 ? navButtonType : this.shape;
	}

	private void setBorderWidth(int borderWidth)
	{
		this.borderWidth = borderWidth >= 0 && borderWidth <= 4 ? borderWidth : this.borderWidth;
	}

	public final void setCornerStyle(int cornerStyle)
	{
		this.cornerStyle = cornerStyle >= 0 && cornerStyle <= 2 ? cornerStyle : this.cornerStyle;
	}

	public final void setBounds(int x, int y, int width, int height)
	{
		// Each negative value is ignored on its own, so passing -1 for one argument changes only
		// the others.
		this.x = x > -1 ? x : this.x;
		this.y = y > -1 ? y : this.y;
		this.width = width > -1 ? width : this.width;
		this.height = height > -1 ? height : this.height;
	}

	public static void enableFallbackDraw(boolean enabled)
	{
		// Static, so it switches the body style of every button at once.
		NavButton.fallbackDraw = enabled;
	}

	public static void setPainter(GameCanvas painter)
	{
		// Shared by every button. While it is null, icons are skipped and shapes 2 to 4 draw their
		// built-in glyph.
		NavButton.painter = painter;
	}

	public final void paint(Graphics g)
	{
		// A null Graphics makes paint do nothing.
		if(null != g)
		{

			// Shapes 0 and 1 show icons. Shapes 2 to 4 show icon 0, or a glyph when painter or
			// icon 0 is null. Shapes 5 to 8 always draw a triangle. Glyphs take whatever colour
			// paintBody last left set on g.
			if(0 == this.shape)
			{
				this.paintBody(g, this.x, this.y, this.width, this.height, this.outlined, this.highlighted, this.selected);
				this.paintIcon(g, null != this.icons ? (this.icons.length > 0 ? this.icons[0] : null) : null, this.x, this.y);
			} else if(1 == this.shape)
			{
				// Shape 1 is a framed panel holding two sub-bodies, each a third of its width and
				// half its height. They are centred a quarter width left and right of x and a
				// sixth of the height below y. With width 60 and height 30 they are 20 by 15, at
				// x-15 and x+15, y+5.
				this.paintBody(g, this.x, this.y, this.width, this.height, false, true, false);
				// The pressed look follows pressedZone, so only the half hit by the last press
				// shows as selected.
				this.paintBody(g, this.x - this.width / 4, this.y + this.height / 6, this.width / 3, this.height / 2, this.toggleState,
								this.highlighted, 1 == this.pressedZone && this.selected);
				this.paintBody(g, this.x + this.width / 4, this.y + this.height / 6, this.width / 3, this.height / 2, !this.toggleState,
								this.highlighted, 2 == this.pressedZone && this.selected);
				// Icon 0 sits a sixth of the height above the centre, over the two halves. Each
				// icon is still given the whole button size.
				this.paintIcon(g, null != this.icons ? (this.icons.length > 0 ? this.icons[0] : null) : null, this.x, this.y - this.height / 6);
				this.paintIcon(g, null != this.icons ? (this.icons.length > 1 ? this.icons[1] : null) : null, this.x - this.width / 4,
								this.y + this.height / 6);
				this.paintIcon(g, null != this.icons ? (this.icons.length > 2 ? this.icons[2] : null) : null, this.x + this.width / 4,
								this.y + this.height / 6);
			} else if(2 == this.shape)
			{
				this.paintBody(g, this.x, this.y, this.width, this.height, this.outlined, false, this.selected);

				if(null != painter && null != this.icons[0])
				{
					painter.drawMultilineText(g, null != this.icons ? (this.icons.length > 0 ? this.icons[0] : null) : null, this.x, this.y,
								this.width, this.height);
				} else
				{
					// Downward triangle sized from the height alone. With height 35 it spans 7
					// pixels either side of x and 5 above and below y.
					g.fillTriangle(this.x - this.height / 5, this.y - this.height / 7, this.x + this.height / 5,
									this.y - this.height / 7, this.x, this.y + this.height / 7);
				}
			} else if(4 == this.shape)
			{
				this.paintBody(g, this.x, this.y, this.width, this.height, this.outlined, false, this.selected);

				if(null != painter && null != this.icons[0])
				{
					painter.drawMultilineText(g, null != this.icons ? (this.icons.length > 0 ? this.icons[0] : null) : null, this.x, this.y,
								this.width, this.height);
				} else
				{
					// Two strokes: one from left of centre down to below it, then one up to the
					// upper right. Each is drawn three times, one pixel apart, to make it three
					// pixels thick.
					g.drawLine(this.x - this.width / 4, this.y, this.x, this.y + this.height / 4);
					g.drawLine(this.x - this.width / 4 + 1, this.y, this.x, this.y + this.height / 4 - 1);
					g.drawLine(this.x - this.width / 4 + 2, this.y, this.x, this.y + this.height / 4 - 2);
					g.drawLine(this.x, this.y + this.height / 4, this.x + this.width / 4, this.y - this.height / 4);
					g.drawLine(this.x, this.y + this.height / 4 - 1, this.x + this.width / 4 - 1, this.y - this.height / 4);
					g.drawLine(this.x, this.y + this.height / 4 - 2, this.x + this.width / 4 - 2, this.y - this.height / 4);
				}
			} else if(3 == this.shape)
			{
				this.paintBody(g, this.x, this.y, this.width, this.height, this.outlined, false, this.selected);

				if(null != painter && null != this.icons[0])
				{
					painter.drawMultilineText(g, null != this.icons ? (this.icons.length > 0 ? this.icons[0] : null) : null, this.x, this.y,
								this.width, this.height);
				} else
				{
					// Three stacked lines form a horizontal shaft. Two doubled diagonals from its
					// left end form a head pointing left.
					g.drawLine(this.x - this.height / 4, this.y - 1, this.x + this.height / 4, this.y - 1);
					g.drawLine(this.x - this.height / 4, this.y, this.x + this.height / 4, this.y);
					g.drawLine(this.x - this.height / 4, this.y + 1, this.x + this.height / 4, this.y + 1);
					g.drawLine(this.x - this.height / 4, this.y, this.x, this.y - this.height / 4);
					g.drawLine(this.x - this.height / 4 - 1, this.y, this.x - 1, this.y - this.height / 4);
					g.drawLine(this.x - this.height / 4, this.y, this.x, this.y + this.height / 4);
					g.drawLine(this.x - this.height / 4 - 1, this.y, this.x - 1, this.y + this.height / 4);
				}
			} else if(5 == this.shape)
			{
				this.paintBody(g, this.x, this.y, this.width, this.height, this.outlined, false, this.selected);
				// Shapes 5 to 8 draw a fixed triangle in the same proportions as shape 2: 5 points
				// up, 6 down, 7 left and 8 right.
				g.fillTriangle(this.x + this.height / 5, this.y + this.height / 7, this.x - this.height / 5, this.y + this.height / 7,
								this.x, this.y - this.height / 7);
			} else if(6 == this.shape)
			{
				this.paintBody(g, this.x, this.y, this.width, this.height, this.outlined, false, this.selected);
				g.fillTriangle(this.x - this.height / 5, this.y - this.height / 7, this.x + this.height / 5, this.y - this.height / 7,
								this.x, this.y + this.height / 7);
			} else if(8 == this.shape)
			{
				this.paintBody(g, this.x, this.y, this.width, this.height, this.outlined, false, this.selected);
				g.fillTriangle(this.x - this.height / 7, this.y + this.height / 5, this.x - this.height / 7, this.y - this.height / 5,
								this.x + this.height / 7, this.y);
			} else if(7 == this.shape)
			{
				this.paintBody(g, this.x, this.y, this.width, this.height, this.outlined, false, this.selected);
				g.fillTriangle(this.x + this.height / 7, this.y + this.height / 5, this.x + this.height / 7, this.y - this.height / 5,
								this.x - this.height / 7, this.y);
			}

			// Arrows are drawn after the body so they sit over it. Each combined code paints every
			// component arrow in its sum.
			if(0 != this.arrows)
			{
				switch(this.arrows)
				{
					case 1:
						this.paintUpArrow(g);
						break;
					case 3:
						this.paintDownArrow(g);
						break;
					case 4:
						this.paintUpArrow(g);
						this.paintDownArrow(g);
						break;
					case 5:
						this.paintLeftArrow(g);
						break;
					case 6:
						this.paintLeftArrow(g);
						this.paintUpArrow(g);
						break;
					case 8:
						this.paintLeftArrow(g);
						this.paintDownArrow(g);
						break;
					case 9:
						this.paintLeftArrow(g);
						this.paintUpArrow(g);
						this.paintDownArrow(g);
						break;
					case 25:
						this.paintRightArrow(g);
						break;
					case 26:
						this.paintRightArrow(g);
						this.paintUpArrow(g);
						break;
					case 28:
						this.paintRightArrow(g);
						this.paintDownArrow(g);
						break;
					case 29:
						this.paintRightArrow(g);
						this.paintUpArrow(g);
						this.paintDownArrow(g);
						break;
					case 30:
						this.paintLeftArrow(g);
						this.paintRightArrow(g);
						break;
					case 31:
						this.paintLeftArrow(g);
						this.paintRightArrow(g);
						this.paintUpArrow(g);
						break;
					case 33:
						this.paintLeftArrow(g);
						this.paintRightArrow(g);
						this.paintDownArrow(g);
						break;
					case 34:
						this.paintLeftArrow(g);
						this.paintRightArrow(g);
						this.paintUpArrow(g);
						this.paintDownArrow(g);
				}
			}
		}
	}

	private void paintIcon(Graphics g, Object icon, int x, int y)
	{
		// Nothing is drawn without both a shared painter and an icon. The icon is passed with (x,
		// y) and the full button size.
		if(null != painter && null != icon)
		{
			painter.drawMultilineText(g, icon, x, y, this.width, this.height);
		}
	}

	/**
	 * Fills a body centred on (x, y). The colour chosen here is stored in bodyRgb, which
	 * later setColor calls and catch blocks reuse. A highlighted body on any shape other than 0
	 * takes iconTextRgb.
	 */
	private void paintBody(Graphics g, int x, int y, int width, int height, boolean outlined, boolean highlighted, boolean selected)
	{
		// Outlined and plain bodies use different colour sets, and altPalette swaps only the
		// non-highlighted colour. A highlighted shape 0 uses bodyInactiveRgb when outlined and
		// bodyActiveRgb otherwise.
		bodyRgb = outlined ? (highlighted ? (0 != this.shape ? iconTextRgb : bodyInactiveRgb) :
							(this.altPalette ? Palette.midGrayRgb : outlinedBodyRgb)) :
						(highlighted ? (0 != this.shape ? iconTextRgb : bodyActiveRgb) :
							(this.altPalette ? Palette.nearBlackRgb : plainBodyRgb));

		// Brightness added to each channel is three times this value, capped at 255. It uses the
		// button's own height, not the height argument, so the sub-bodies of shape 1 shade like
		// the full button. With height 10, a selected face gets +30.
		int colorModifier = selected ? this.height : 0;

		if(!fallbackDraw)
		{
			try
			{
				// Two-fill path: the full shape in contrastRgb forms the border, then the inset
				// face covers all but borderWidth pixels of it. setColor throws for any component
				// outside 0..255, so each catch falls back to the plain body colour.
				g.setColor(contrastRgb[0], contrastRgb[1], contrastRgb[2]);
			} catch(Exception e)
			{
				g.setColor(this.bodyRgb[0], this.bodyRgb[1], this.bodyRgb[2]);
			}

			switch(this.cornerStyle)
			{
				case 1:
					g.fillRect(x - width / 2, y - height / 2, width, height);
					break;
				case 2:
					g.fillArc(x - width / 2, y - height / 2, width, height, 0, 360);
					break;
				default:
					g.fillRoundRect(x - width / 2, y - height / 2, width, height, 20, 20);
			}

			try
			{
				// Selected faces are lightened by three times the height, so a pressed body looks
				// brighter than a released one.
				g.setColor((255 > colorModifier * 3 + this.bodyRgb[0] ? colorModifier * 3 + this.bodyRgb[0] : 255),
							255 > colorModifier * 3 + this.bodyRgb[1] ? colorModifier * 3 + this.bodyRgb[1] : 255,
							255 > colorModifier * 3 + this.bodyRgb[2] ? colorModifier * 3 + this.bodyRgb[2] : 255);
			} catch(Exception e)
			{
				g.setColor(this.bodyRgb[0], this.bodyRgb[1], this.bodyRgb[2]);
			}

			int borderWidth = this.borderWidth;

			// inner face, inset by the border width on every side
			switch(this.cornerStyle)
			{
				case 1:
					g.fillRect(x - width / 2 + borderWidth, y - height / 2 + borderWidth, width - (borderWidth << 1), height - (borderWidth << 1));
					break;
				case 2:
					g.fillArc(x - width / 2 + borderWidth, y - height / 2 + borderWidth, width - (borderWidth << 1), height - (borderWidth << 1), 0, 360);
					break;
				default:
					g.fillRoundRect(x - width / 2 + borderWidth, y - height / 2 + borderWidth, width - (borderWidth << 1), height - (borderWidth << 1), 20,
									20);
			}

			// The modifier is flipped and set on g without drawing, which leaves that colour for
			// the glyph paint draws next. With height 10, an unselected button's glyph gets +30
			// and a selected one's gets nothing.
			colorModifier = selected ? 0 : this.height;

			try
			{
				g.setColor((255 > colorModifier * 3 + this.bodyRgb[0] ? colorModifier * 3 + this.bodyRgb[0] : 255),
							255 > colorModifier * 3 + this.bodyRgb[1] ? colorModifier * 3 + this.bodyRgb[1] : 255,
							255 > colorModifier * 3 + this.bodyRgb[2] ? colorModifier * 3 + this.bodyRgb[2] : 255);
			} catch(Exception e)
			{
				g.setColor(this.bodyRgb[0], this.bodyRgb[1], this.bodyRgb[2]);
			}
		} else
		{
			// Fallback path: one concentric fill per unit of the button's height. Each fill is
			// inset one more pixel and painted over the last, so ring i keeps its own colour; the
			// first borderWidth rings are contrastRgb.
			for(int i = 0; i < this.height; ++i)
			{
				try
				{
					if(i < this.borderWidth)
					{
						g.setColor(contrastRgb[0], contrastRgb[1], contrastRgb[2]);
					} else
					{
						g.setColor((255 > colorModifier * 3 + this.bodyRgb[0] ? colorModifier * 3 + this.bodyRgb[0] : 255),
									255 > colorModifier * 3 + this.bodyRgb[1] ? colorModifier * 3 + this.bodyRgb[1] : 255,
									255 > colorModifier * 3 + this.bodyRgb[2] ? colorModifier * 3 + this.bodyRgb[2] : 255);
					}
				} catch(Exception e)
				{
					g.setColor(this.bodyRgb[0], this.bodyRgb[1], this.bodyRgb[2]);
				}

				// The modifier steps on every ring, border rings included. An unselected face
				// therefore brightens toward the centre, and a selected one dims from +3 times the
				// height. With height 10 and border 2, an unselected face runs from +6 to +27 and
				// a selected one from +24 to +3.
				if(selected)
				{
					--colorModifier;
				} else
				{
					++colorModifier;
				}

				switch(this.cornerStyle)
				{
					case 1:
						g.fillRect(x - width / 2 + i, y - height / 2 + i, width - (i << 1), height - (i << 1));
						break;
					case 2:
						g.fillArc(x - width / 2 + i, y - height / 2 + i, width - (i << 1), height - (i << 1), 0, 360);
						break;
					default:
						g.fillRoundRect(x - width / 2 + i, y - height / 2 + i, width - (i << 1), height - (i << 1), 20, 20);
				}
			}
		}
	}

	private void paintLeftArrow(Graphics g)
	{
		// With a press offset, a full contrastRgb triangle is drawn first, then a smaller coloured
		// one inside it, leaving a contrast edge. The arrow takes the active colour only while
		// hoverZone is 5.
		if(0 != this.pressOffset)
		{
			g.setColor(contrastRgb[0], contrastRgb[1], contrastRgb[2]);
			// The base sits arrowMargin left of the body's left edge, and the tip arrowLength
			// further left. With x 100, width 40, margin 0 and length 10, the base is at 80 and
			// the tip at 70.
			g.fillTriangle(this.x - this.width / 2 - this.arrowMargin, this.y - this.arrowWidth / 2,
							this.x - this.width / 2 - this.arrowMargin, this.y + this.arrowWidth / 2,
							this.x - this.width / 2 - this.arrowLength - this.arrowMargin, this.y);

			if(5 == this.hoverZone)
			{
				g.setColor(arrowActiveRgb[0], arrowActiveRgb[1], arrowActiveRgb[2]);
			} else
			{
				g.setColor(arrowInactiveRgb[0], arrowInactiveRgb[1], arrowInactiveRgb[2]);
			}

			g.fillTriangle(this.x - this.width / 2 - this.arrowMargin - this.pressOffset / 2, this.y - this.arrowWidth / 2 + this.pressOffset / 2,
							this.x - this.width / 2 - this.arrowMargin - this.pressOffset / 2, this.y + this.arrowWidth / 2 - this.pressOffset / 2,
							this.x - this.width / 2 - this.arrowLength - this.arrowMargin + this.pressOffset / 2, this.y);
		} else
		{
			if(5 == this.hoverZone)
			{
				g.setColor(arrowActiveRgb[0], arrowActiveRgb[1], arrowActiveRgb[2]);
			} else
			{
				g.setColor(arrowInactiveRgb[0], arrowInactiveRgb[1], arrowInactiveRgb[2]);
			}

			g.fillTriangle(this.x - this.width / 2 - this.arrowMargin, this.y - this.arrowWidth / 2, this.x - this.width / 2 - this.arrowMargin, this.y + this.arrowWidth / 2,
								this.x - this.width / 2 - this.arrowLength - this.arrowMargin, this.y);
		}
	}

	private void paintRightArrow(Graphics g)
	{
		// Mirror of the left arrow on the right edge, lit while hoverZone is 25.
		if(0 != this.pressOffset)
		{
			g.setColor(contrastRgb[0], contrastRgb[1], contrastRgb[2]);
			g.fillTriangle(this.x + this.width / 2 + this.arrowMargin, this.y - this.arrowWidth / 2,
							this.x + this.width / 2 + this.arrowMargin, this.y + this.arrowWidth / 2,
							this.x + this.width / 2 + this.arrowLength + this.arrowMargin, this.y);

			if(25 == this.hoverZone)
			{
				g.setColor(arrowActiveRgb[0], arrowActiveRgb[1], arrowActiveRgb[2]);
			} else
			{
				g.setColor(arrowInactiveRgb[0], arrowInactiveRgb[1], arrowInactiveRgb[2]);
			}

			g.fillTriangle(this.x + this.width / 2 + this.arrowMargin + this.pressOffset / 2, this.y - this.arrowWidth / 2 + this.pressOffset / 2,
							this.x + this.width / 2 + this.arrowMargin + this.pressOffset / 2, this.y + this.arrowWidth / 2 - this.pressOffset / 2,
							this.x + this.width / 2 + this.arrowLength + this.arrowMargin - this.pressOffset / 2, this.y);
		} else
		{
			if(25 == this.hoverZone)
			{
				g.setColor(arrowActiveRgb[0], arrowActiveRgb[1], arrowActiveRgb[2]);
			} else
			{
				g.setColor(arrowInactiveRgb[0], arrowInactiveRgb[1], arrowInactiveRgb[2]);
			}

			g.fillTriangle(this.x + this.width / 2 + this.arrowMargin, this.y - this.arrowWidth / 2, this.x + this.width / 2 + this.arrowMargin, this.y + this.arrowWidth / 2,
								this.x + this.width / 2 + this.arrowLength + this.arrowMargin, this.y);
		}
	}

	private void paintUpArrow(Graphics g)
	{
		// Points up from the top edge, with its base arrowWidth wide and centred on x; lit while
		// hoverZone is 1.
		if(0 != this.pressOffset)
		{
			g.setColor(contrastRgb[0], contrastRgb[1], contrastRgb[2]);
			g.fillTriangle(this.x - this.arrowWidth / 2, this.y - this.height / 2 - this.arrowMargin,
							this.x + this.arrowWidth / 2, this.y - this.height / 2 - this.arrowMargin,
							this.x, this.y - this.height / 2 - this.arrowLength - this.arrowMargin);

			if(1 == this.hoverZone)
			{
				g.setColor(arrowActiveRgb[0], arrowActiveRgb[1], arrowActiveRgb[2]);
			} else
			{
				g.setColor(arrowInactiveRgb[0], arrowInactiveRgb[1], arrowInactiveRgb[2]);
			}

			g.fillTriangle(this.x - this.arrowWidth / 2 + this.pressOffset / 2, this.y - this.height / 2 - this.arrowMargin - this.pressOffset / 2,
							this.x + this.arrowWidth / 2 - this.pressOffset / 2, this.y - this.height / 2 - this.arrowMargin - this.pressOffset / 2,
							this.x, this.y - this.height / 2 - this.arrowLength - this.arrowMargin + this.pressOffset / 2);
		} else
		{
			if(1 == this.hoverZone)
			{
				g.setColor(arrowActiveRgb[0], arrowActiveRgb[1], arrowActiveRgb[2]);
			} else
			{
				g.setColor(arrowInactiveRgb[0], arrowInactiveRgb[1], arrowInactiveRgb[2]);
			}

			g.fillTriangle(this.x - this.arrowWidth / 2, this.y - this.height / 2 - this.arrowMargin,
							this.x + this.arrowWidth / 2, this.y - this.height / 2 - this.arrowMargin,
							this.x, this.y - this.height / 2 - this.arrowLength - this.arrowMargin);
		}
	}


	private void paintDownArrow(Graphics g)
	{
		// Points down from the bottom edge, with the same base as the up arrow; lit while
		// hoverZone is 3.
		if(0 != this.pressOffset)
		{
			g.setColor(contrastRgb[0], contrastRgb[1], contrastRgb[2]);
			g.fillTriangle(this.x - this.arrowWidth / 2, this.y + this.height / 2 + this.arrowMargin,
							this.x + this.arrowWidth / 2, this.y + this.height / 2 + this.arrowMargin,
							this.x, this.y + this.height / 2 + this.arrowLength + this.arrowMargin);

			if(3 == this.hoverZone)
			{
				g.setColor(arrowActiveRgb[0], arrowActiveRgb[1], arrowActiveRgb[2]);
			} else
			{
				g.setColor(arrowInactiveRgb[0], arrowInactiveRgb[1], arrowInactiveRgb[2]);
			}

			g.fillTriangle(this.x - this.arrowWidth / 2 + this.pressOffset / 2, this.y + this.height / 2 + this.arrowMargin + this.pressOffset / 2,
							this.x + this.arrowWidth / 2 - this.pressOffset / 2, this.y + this.height / 2 + this.arrowMargin + this.pressOffset / 2,
							this.x, this.y + this.height / 2 + this.arrowLength + this.arrowMargin - this.pressOffset / 2);
		} else
		{
			if(3 == this.hoverZone)
			{
				g.setColor(arrowActiveRgb[0], arrowActiveRgb[1], arrowActiveRgb[2]);
			} else
			{
				g.setColor(arrowInactiveRgb[0], arrowInactiveRgb[1], arrowInactiveRgb[2]);
			}

			g.fillTriangle(this.x - this.arrowWidth / 2, this.y + this.height / 2 + this.arrowMargin,
							this.x + this.arrowWidth / 2, this.y + this.height / 2 + this.arrowMargin,
							this.x, this.y + this.height / 2 + this.arrowLength + this.arrowMargin);
		}
	}

	/**
	 * Tests left, right, up, then down, and returns the code of the first arrow that is present in
	 * arrows and whose box holds the point, or 0. Bounds are exclusive, so a point on an edge is a
	 * miss.
	 */
	public final int hitArrow(int x, int y)
	{
		// Left arrow box: with x 100, width 40, length 10, margin 0 and arrowWidth 15, x must be
		// 71..79 and y strictly inside y-7..y+7.
		if(x > this.x - this.width / 2 - this.arrowLength - this.arrowMargin && x < this.x - this.width / 2 - this.arrowMargin && y > this.y - this.arrowWidth / 2 && y < this.y + this.arrowWidth / 2 &&
			(5 == this.arrows || 6 == this.arrows || 8 == this.arrows || 30 == this.arrows ||
			 34 == this.arrows || 9 == this.arrows || 31 == this.arrows || 33 == this.arrows))
			{
            return 5;
        }

		if(x > this.x + this.width / 2 + this.arrowMargin && x < this.x + this.width / 2 + this.arrowLength + this.arrowMargin && y > this.y - this.arrowWidth / 2 && y < this.y + this.arrowWidth / 2 &&
			(25 == this.arrows || 26 == this.arrows || 28 == this.arrows || 30 == this.arrows ||
			 34 == this.arrows || 29 == this.arrows || 31 == this.arrows || 33 == this.arrows))
			{
            return 25;
        }

		if(x > this.x - this.arrowWidth / 2 && x < this.x + this.arrowWidth / 2 && y > this.y - this.height / 2 - this.arrowLength - this.arrowMargin && y < this.y - this.height / 2 - this.arrowMargin &&
			(1 == this.arrows || 4 == this.arrows || 6 == this.arrows || 26 == this.arrows || 34 == this.arrows || 9 == this.arrows || 31 == this.arrows || 29 == this.arrows))
			{
            return 1;
        }

		if(x > this.x - this.arrowWidth / 2 && x < this.x + this.arrowWidth / 2 && y > this.y + this.height / 2 + this.arrowMargin && y < this.y + this.height / 2 + this.arrowLength + this.arrowMargin &&
			(3 == this.arrows || 4 == this.arrows || 8 == this.arrows || 28 == this.arrows || 34 == this.arrows || 9 == this.arrows || 29 == this.arrows || 33 == this.arrows))
			{
			return 3;
		}

		return 0;
	}

	/**
	 * Returns 1 or 2 for the left or right half of shape 1, 3 for the body of any other shape, and
	 * 0 otherwise. Points on a boundary miss, and on shape 1 the frame around the halves returns
	 * 0.
	 */
	public final int hitZone(int x, int y)
	{
		if(1 == this.shape)
		{
			// These bounds reuse the sizes paint gives the halves: half of width/3 across and half
			// of height/2 up and down from their centres.
			if(x > this.x - this.width / 4 - this.width / 3 / 2 && x < this.x - this.width / 4 + this.width / 3 / 2 &&
				y > this.y + this.height / 6 - this.height / 2 / 2 && y < this.y + this.height / 6 + this.height / 2 / 2)
				{
				return 1;
			}

			if(x > this.x + this.width / 4 - this.width / 3 / 2 && x < this.x + this.width / 4 + this.width / 3 / 2 &&
				y > this.y + this.height / 6 - this.height / 2 / 2 && y < this.y + this.height / 6 + this.height / 2 / 2)
				{
				return 2;
			}
		} else if(x > this.x - this.width / 2 && x < this.x + this.width / 2 && y > this.y - this.height / 2 && y < this.y + this.height / 2)
		{
			return 3;
		}

		return 0;
	}

	/**
	 * With no arrows the hover is cleared. Landing on an arrow also drops the selected state, so
	 * the body stops looking pressed.
	 */
	private int updateHover(int x, int y)
	{
		if(0 == this.arrows)
		{
			this.hoverZone = 0;
		} else
		{
			this.hoverZone = this.hitArrow(x, y);
			if(0 != this.hoverZone)
			{
				this.selected = false;
			}
		}

		return this.hoverZone;
	}

	/**
	 * The selected argument tells a press from a release. A press inside a zone records and
	 * returns that zone. A release inside one only clears selected and returns 0. A point outside
	 * every zone returns 0 and leaves selected as it was.
	 */
	public final int handlePress(int x, int y, boolean selected)
	{
		this.pressedZone = 0;
		if(1 == this.shape)
		{
			if(1 == this.hitZone(x, y))
			{
				this.pressedZone = (selected ? 1 : this.pressedZone);
				this.selected = selected;
			}

			// hitZone runs again for zone 2. The halves' exclusive bounds never overlap, so at
			// most one of the two tests matches.
			if(2 == this.hitZone(x, y))
			{
				this.pressedZone = (selected ? 2 : this.pressedZone);
				this.selected = selected;
			}
		} else if(3 == this.hitZone(x, y))
		{
			this.pressedZone = (selected ? 3 : this.pressedZone);
			this.selected = selected;
		}

		// A recorded press cancels arrow hover, so no arrow stays lit while the body is pressed.
		if(0 != this.pressedZone)
		{
			this.hoverZone = 0;
		}

		return this.pressedZone;
	}

	/**
	 * When touch is enabled and a press lands, returns a body zone code (1 to 3). Otherwise it
	 * returns the arrow code from updateHover, or 0.
	 */
	public final int handleTouch(int x, int y, boolean activated)
	{
		int hit = 0;

		if(this.touchEnabled)
		{
			if(0 != (hit = this.handlePress(x, y, activated)))
			{
			} else if(0 != (hit = this.updateHover(x, y)))
			{
			}
		} else if(0 != (hit = this.updateHover(x, y)))
		{
		}

		return hit;
	}

	/**
	 * Deactivating also drops any press and hover and reports 1. Activating only sets selected and
	 * reports 0.
	 */
	public final int setActive(boolean active)
	{
		this.selected = active;
		if(!active)
		{
			this.pressedZone = 0;
			this.hoverZone = 0;
			return 1;
		}

		return 0;
	}

	/**
	 * Negative sizes and an unknown arrow code are ignored, so passing -1 leaves that value
	 * unchanged.
	 */
	public final void configure(int arrows, int arrowLength, int arrowWidth, int arrowMargin, int arrowPressOffset, boolean touchEnabled)
	{
		this.setArrows(arrows);
		this.arrowLength = arrowLength >= 0 ? arrowLength : this.arrowLength;
		this.arrowWidth = arrowWidth >= 0 ? arrowWidth : this.arrowWidth;
		this.setPressOffset(arrowPressOffset);
		this.arrowMargin = arrowMargin >= 0 ? arrowMargin : this.arrowMargin;
		this.touchEnabled = touchEnabled;
	}

	/**
	 * Sets up a single-icon button: icon slots 1 and 2 are cleared and arrows are left as they
	 * were.
	 */
	public final void configureWithIcon(Object icon, int shape, int cornerStyle, int borderWidth, boolean outline, boolean highlighted)
	{
		this.setIcons(icon, null, null);
		// only shapes 0 and 2..4 are accepted here; anything else keeps the current shape
		this.setShape(0 != shape && (shape < 2 || shape > 4) ? this.shape : shape);
		this.setCornerStyle(cornerStyle);
		this.setBorderWidth(borderWidth);
		this.outlined = outline;
		this.highlighted = highlighted;
	}

	/**
	 * Turns the button into the two-half shape 1 with three icons and removes all arrows. outlined
	 * and highlighted are fixed here, and highlighted feeds the two halves.
	 */
	public final void configureWithIcons(Object icon0, Object icon1, Object icon2, int cornerStyle, int borderWidth, boolean toggleState)
	{
		this.setIcons(icon0, icon1, icon2);
		this.setCornerStyle(cornerStyle);
		this.setBorderWidth(borderWidth);
		this.setArrows(0);
		this.setShape(1);
		this.toggleState = toggleState;
		this.outlined = true;
		this.highlighted = false;
	}

	/**
	 * Overwrites all three slots, so passing null clears a slot.
	 */
	private void setIcons(Object icon0, Object icon1, Object icon2)
	{
		this.icons[0] = icon0;
		this.icons[1] = icon1;
		this.icons[2] = icon2;
	}
}
