/*
 * Lays out, paints and hit-tests six touch buttons. Buttons 0 to 2 are placed inside an area by
 * layoutButtons according to mode. Buttons 3 to 5 sit on the bottom edge and appear only in the
 * combination chosen through setStates. paintControls and handlePointer both read mode and that
 * combination. A static drawer, shared by every instance, draws the label when it is set.
 */
import javax.microedition.lcdui.Graphics;

public final class TouchControls {
	private static int[] colorTable = Palette.shadowRgb;

	/**
	 * Chooses the bottom buttons that are painted and tested: 1 gives button 3, 3 gives 4, 4 gives
	 * 3 and 4, 5 gives 5, 6 gives 3 and 5, 8 gives 4 and 5, and 9 gives all three; any other
	 * value, including the initial -1, gives none.
	 */
	private int bottomButtonSet;
	private int primaryState;
	private int secondaryState;
	private int tertiaryState;
	/**
	 * Mode 0 paints nothing, 1 to 3 give that many layout buttons, and 4 paints only the bottom
	 * buttons.
	 */
	private int mode;
	private int buttonCount;
	private NavButton[] buttons;
	private int areaX;
	private int areaY;
	private int areaWidth;
	private int areaHeight;
	private int spacing;
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static GameCanvas drawer = null;
	// Label drawn above the buttons; drawn via drawer, or as text when no drawer is set
	private Object label = null;
	private boolean enabled = false;

	/**
	 * The arguments are not used: every instance starts with mode 2 on an area at 120, 200, sized
	 * 200 by 120, with gap 2.
	 */
	public TouchControls(int posX, int posY, int sizeW, int sizeH, int layoutMode, int gap) {
		mode = 0;
		bottomButtonSet = -1;
		primaryState = -1;
		secondaryState = -1;
		tertiaryState = -1;
		buttonCount = 0;
		areaX = 0;
		areaY = 0;
		areaWidth = 0;
		areaHeight = 0;
		spacing = 0;
		buttons = new NavButton[6];
		for (int i = 0; i < this.buttons.length; i++) {
			this.buttons[i] = new NavButton();
		}
		layoutButtons(2, 120, 200, 200, 120, 2);
		// Buttons along the bottom edge
		buttons[3].setBounds(20, screenHeight - 20, 35, 35);
		// On the fixed 240 by 320 screen, the three bottom buttons land at x 20, 120 and 220, all
		// at y 300.
		buttons[4].setBounds(screenWidth / 2, screenHeight - 20, 35, 35);
		buttons[5].setBounds(screenWidth - 20, screenHeight - 20, 35, 35);
		this.buttons[3].setAltPalette(true);
		this.buttons[4].setAltPalette(true);
		this.buttons[5].setAltPalette(true);
	}

	public final int getButtonRightX(int index) {
		if ((index < 0) || (index > 2)) {
			return 0;
		}
		return buttons[index].getRightX();
	}

	public final int getButtonY(int index) {
		if ((index < 0) || (index > 2)) {
			return 0;
		}
		return buttons[index].getY();
	}

	public final int getBottomButtonSet() {
		return bottomButtonSet;
	}

	/**
	 * A negative area, size or spacing value, or a mode outside 0 to 4, keeps the previous
	 * setting, so a caller can pass -1 for values it does not change.
	 */
	public final void layoutButtons(int mode, int areaX, int areaY, int areaWidth, int areaHeight, int spacing) {
		this.mode = ((mode < 0) || (mode > 4) ? this.mode : mode);
		this.spacing = (spacing > -1 ? spacing : this.spacing);
		this.areaX = (areaX > -1 ? areaX : this.areaX);
		this.areaY = (areaY > -1 ? areaY : this.areaY);
		this.areaWidth = (areaWidth > -1 ? areaWidth : this.areaWidth);
		this.areaHeight = (areaHeight > -1 ? areaHeight : this.areaHeight);
		// With the constructor's area (y 200, height 120, gap 2), mode 2 gives two buttons 60 high
		// at y 168 and 232, that is 200 minus or plus 30 plus 2. Modes 0 and 4 leave buttonCount
		// and the buttons unchanged.
		switch (this.mode) {
		case 1: 
			this.buttonCount = 1;

			this.buttons[0].setBounds(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
			break;
		case 2: 
			this.buttonCount = 2;

			this.buttons[0].setBounds(this.areaX, this.areaY - this.areaHeight / 4 - this.spacing, this.areaWidth, this.areaHeight / 2);

			this.buttons[1].setBounds(this.areaX, this.areaY + this.areaHeight / 4 + this.spacing, this.areaWidth, this.areaHeight / 2);
			break;
		case 3: 
			this.buttonCount = 3;

			// With height 120, the outer buttons are 24 high, 40 plus the gap above and below
			// areaY, and the middle one is 48 high.
			this.buttons[0].setBounds(this.areaX, this.areaY - 2 * this.areaHeight / 6 - this.spacing, this.areaWidth, this.areaHeight / 5);

			this.buttons[1].setBounds(this.areaX, this.areaY, this.areaWidth, 2 * this.areaHeight / 5);

			this.buttons[2].setBounds(this.areaX, this.areaY + 2 * this.areaHeight / 6 + this.spacing, this.areaWidth, this.areaHeight / 5);
			break;
		}
		// Every layout drops the label, so setLabel must come after layoutButtons.
		this.label = null;
	}

	/**
	 * Only bottom buttons 3 to 5 move, always to y 380 with size 35 and corner style 0; the given
	 * y, width, height and style are ignored.
	 */
	public final void updateButton(int index, int x, int y, int width, int height, int style) {
		if ((index < 3) || (index > 5)) {
			return;
		}
		buttons[index].setCornerStyle(0);

		buttons[index].setBounds(x, 380, 35, 35);
	}

	/**
	 * Primary and tertiary accept -1 to 2 and otherwise keep their old value. Secondary is always
	 * reset to -1, so button 4 always gets shape 0. States 0, 1 and 2 map to shapes 2, 4 and 3,
	 * and -1 maps to 0.
	 */
	public final void setStates(int bottomButtonSet, int primary, int secondary, int tertiary) {
		this.bottomButtonSet = bottomButtonSet;
		primaryState = ((primary < -1) || (primary > 2) ? primaryState : primary);
		secondaryState = -1;
		tertiaryState = ((tertiary < -1) || (tertiary > 2) ? tertiaryState : tertiary);

		buttons[3].setShape((primaryState == 2 ? 3 : primaryState == 1 ? 4 : primaryState == 0 ? 2 : 0));
		buttons[4].setShape((secondaryState == 2 ? 3 : secondaryState == 1 ? 4 : secondaryState == 0 ? 2 : 0));
		buttons[5].setShape((tertiaryState == 2 ? 3 : tertiaryState == 1 ? 4 : tertiaryState == 0 ? 2 : 0));
	}

	public static void setDrawer(GameCanvas aDrawer) {
		drawer = aDrawer;
	}
	//Set a custom draw label
	public final void setLabel(Object aLabel) {
		label = aLabel;
	}

	/**
	 * Mode 0 returns before the bottom buttons are painted as well.
	 */
	public final void paintControls(Graphics g) {
		if (mode == 0) {
			return;
		}
		if (mode != 4) {
			if (label != null) {
				int labelY = areaY - areaHeight / 2 - areaHeight / 3;
				if (drawer != null) {
					drawer.drawMultilineText(g, label, areaX, labelY, areaWidth, areaHeight);
				} else {
					// Without a drawer, the text is centred on areaX and on labelY, which is 100
					// for areaY 200 and height 120, by subtracting half its width and half the
					// font height, because anchor 0 means top left.
					g.drawString(label.toString(),
							areaX - g.getFont().stringWidth(label.toString()) / 2,
							labelY - g.getFont().getHeight() / 2, 0);
				}
			}
			for (int i = 0; i < buttonCount; i++) {
				buttons[i].paint(g);

			}
		}
		switch (bottomButtonSet) {
		case 1: 
			buttons[3].paint(g);

			break;
		case 3: 
			buttons[4].paint(g);

			break;
		case 4: 
			buttons[3].paint(g);

			buttons[4].paint(g);

			break;
		case 5: 
			buttons[5].paint(g);

			break;
		case 6: 
			buttons[3].paint(g);

			buttons[5].paint(g);

			break;
		case 8: 
			buttons[4].paint(g);

			buttons[5].paint(g);

			break;
		case 9: 
			buttons[3].paint(g);

			buttons[4].paint(g);

			buttons[5].paint(g);

			break;
		}
	}

	public final int getButtonZoneAt(int index, int x, int y) {
		if ((index < 0) || (index > 2)) {
			return 0;
		}
		return buttons[index].hitZone(x, y);
	}

	public final int getButtonArrowAt(int index, int x, int y) {
		if ((index < 0) || (index > 2)) {
			return 0;
		}
		return buttons[index].hitArrow(x, y);
	}

	public final int getExtraButtonZoneAt(int index, int x, int y) {
		if ((index < 3) || (index > 5)) {
			return 0;
		}
		return buttons[index].hitZone(x, y);
	}

	/**
	 * Each bottom button in the current set is given the point, so if several report a hit, the
	 * last one wins; layout buttons are tried only when none did. The pressed argument is not
	 * used.
	 */
	public final void handlePointer(int x, int y, boolean pressed) {
		int hitButton = -1;
		switch (bottomButtonSet) {
			case 1: 		
				if (buttons[3].handlePress(x, y, true) != 0) {
					hitButton = 3;
				}
				break;
			case 3: 		
				if (buttons[4].handlePress(x, y, true) != 0) {
					hitButton = 4;
				}
				break;
			case 4: 		
				if (buttons[3].handlePress(x, y, true) != 0) {
					hitButton = 3;
				}
				if (buttons[4].handlePress(x, y, true) != 0) {
					hitButton = 4;
				}
				break;
			case 5: 		
				if (buttons[5].handlePress(x, y, true) != 0) {
					hitButton = 5;
				}
				break;
			case 6: 		
				if (buttons[3].handlePress(x, y, true) != 0) {
					hitButton = 3;
				}
				if (buttons[5].handlePress(x, y, true) != 0) {
					hitButton = 5;
				}
				break;
			case 8: 		
				if (buttons[4].handlePress(x, y, true) != 0) {
					hitButton = 4;
				}
				if (buttons[5].handlePress(x, y, true) != 0) {
					hitButton = 5;
				}
				break;
			case 9: 		
				if (buttons[3].handlePress(x, y, true) != 0) {
					hitButton = 3;
				}
				if (buttons[4].handlePress(x, y, true) != 0) {
					hitButton = 4;
				}
				if (buttons[5].handlePress(x, y, true) != 0) {
					hitButton = 5;
				}
				break;
		}
		if (hitButton == -1) {
			// Only the first buttonCount layout buttons are tried. Those with arrows go through
			// handleTouch and the others through handlePress, and the first non-zero result wins.
			for (int i = 0; i < buttonCount; i++) {
				if (buttons[i].getArrows() != 0) {
					if (buttons[i].handleTouch(x, y, true) != 0) {
						hitButton = i;				
						break;
					}
				} else if (buttons[i].handlePress(x, y, true) != 0) {
					hitButton = i;
    				break;
				}
			}
		}
		// Every button except the one hit is set inactive; with no hit, all six are.
		if (hitButton != -1) {
			for (int i = 0; i < buttons.length; i++) {
				if (i == hitButton) {
					continue;
				}
				buttons[i].setActive(false);
			}
		
		} else {
			for (int i = 0; i < buttons.length; i++) {
				buttons[i].setActive(false);
			}
		}
	}

	public final void resetButtons(boolean pressed) {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setActive(false);
		}
	}

	public final void setButtonArrows(int index, int arrows, int arrowLength, int arrowWidth, boolean visibleFlag, int arrowMargin, int pressOffset, boolean redraw) {
		if ((index < 0) || (index > 2)) {
			// Only layout buttons 0 to 2 accept this; visibleFlag and redraw are ignored.
			return;
		}
		buttons[index].configure(arrows, arrowLength, arrowWidth, arrowMargin, pressOffset, false);
	}

	/**
	 * Position, anchor and redraw are ignored; only the icon and selected state reach the button.
	 */
	public final void setButtonLabel(int index, Object icon, int x, int y, int anchor, boolean selected, boolean redraw) {
		if ((index < 0) || (index > 2)) {
			return;
		}
		buttons[index].configureWithIcon(icon, 0, -1, -1, selected, false);
	}

	public final void setButtonImages(int index, Object titleIcon, Object leftIcon, Object rightIcon, int x, int y, boolean selected) {
		if ((index < 0) || (index > 2)) {
			return;
		}
		buttons[index].configureWithIcons(titleIcon, leftIcon, rightIcon, -1, -1, selected);
	}

	/**
	 * Indexes 3 to 5 are always configured with the same fixed arguments; icon, position, anchor,
	 * selected and redraw are not passed on.
	 */
	public final void setExtraButton(int index, Object icon, int x, int y, int anchor, boolean selected, boolean redraw) {
		if ((index < 3) || (index > 5)) {
			return;
		}
		buttons[index].configureWithIcon(null, -1, 2, 2, false, false);
	}
}
