import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	private final static String RMSNAME = "mum";

	private static short[] levelData;
	private static short[] tileFlags;
	private static int gameState;
	private static int screenId;
	private static boolean bloodEnabled;
	static boolean flagOption;
	private static boolean bonusActivated;
	static Graphics g;
	private static Layer ourFont;
	private static Layer menuFont;
	private static ButtonRenderer buttonRenderer;
	private static int menuRow;
	static int frameCounter;
	public static int mapWidth;
	private static byte[][] stringBank;
	private static byte[][] imageBank;
	public static int[] cellBonus;
	private static int timer;
	private static byte[] levelBytes;
	public static boolean cacheValid;
	public static int cameraX2;
	public static int cameraY2;
	private static int counter;
	static int[] tileState;
	private static int mapHits;
	private static GameEntity[] entities;
	private static int countDownTime;
	private static int gameProgress;
	private static int credits;
	static int costSlot;
	static int counterB;
	static int choiceIndex;
	private static boolean inMenu;
	private static int prevLevel;
	private static int confirmedIndex;
	private static int menuItemSelected;
	private static long lastTime;
	private static int[][] tileGrid;
	private static boolean hudVisible;
	private static boolean effectsEnabled;
	private static final Random rand;
	private static Graphics overlayGraphics;
	static int x;
	static int y;
	private static int blinkY;
	private static boolean dirty;
	private static int[] bestTimes;
	private static int nextScreen;
	private static byte[] memBuffer;
	private static boolean loopFlag;

	public static int buildVersion;


	private static void drawMenu() {
		if (dirty) {


			if ((screenId == 6 || screenId == 16)) {
				 drawBackground();
			} else if (screenId == 11 || screenId == 18) {
				 drawFrame();
			}
			buttonRenderer.layoutButtons(2, 0x78, 200, 200, 0x78, 0x02);
			dirty = false;
			
			buttonRenderer.setLabel( getString( nextScreen ));
			
			buttonRenderer.setButtonLayout(0, 0, 0, 0, false, 0, 0, false);
			buttonRenderer.setButtonLayout(1, 0, 0, 0, false, 0, 0, false);
		}
		
		

		if (menuRow != -1) {
			menuItemSelected = menuRow;
		}

		for (int i = 0; i < 2; i++) {


			buttonRenderer.setButtonLabel(i, getString( i + 1031)  , 0,  -1, -1,   i == menuItemSelected, false);
		}
		buttonRenderer.paintControls(g);
			
		

	}

	
	private static void drawHud() {
		if (bonusActivated) {
			// Clear the whole screen to black
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 400);
			int m_fontSize = ourFont.getFontSize();
			ourFont.setFontSize(3);

			ourFont.drawTextBox(g, getString( 1070 ) , 0x78, 0x85, 240, 17);
			// Blinking prompt
			if (frameCounter % 10 < 5) {
				ourFont.setFontSize(0);
				ourFont.drawText(g, getString( 1021 ) , 0x78, blinkY, 17);
			}
			ourFont.setFontSize(m_fontSize);
		}
	}

	
	/**
	 * Record 1 holds 48 bytes: 7 flag or counter bytes, 9 little-endian ints of bestTimes (36
	 * bytes), costSlot, and counterB as a little-endian int at 44-47. Each field is truncated to
	 * its byte width, and failures are silently ignored.
	 */
	private static void saveGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore(RMSNAME, true);
			int i = 0;
			memBuffer[i++] = (byte) (hudVisible ? 1 : 0);
			memBuffer[i++] = (byte) (effectsEnabled ? 1 : 0);
			memBuffer[i++] = (byte) gameProgress;
			memBuffer[i++] = (byte) choiceIndex;
			memBuffer[i++] = (byte) (inMenu ? 1 : 0);
			memBuffer[i++] = (byte) credits;
			memBuffer[i++] = (byte) (flagOption ? 1 : 0);
			for (int j = 0; j < 9; j++) {
				memBuffer[i++] = (byte) ((int) bestTimes[j]);
				memBuffer[i++] = (byte) ((int) (bestTimes[j] >> 8) & 0xFF);
				memBuffer[i++] = (byte) ((int) (bestTimes[j] >> 16) & 0xFF);
				memBuffer[i++] = (byte) ((int) (bestTimes[j] >> 24));
			}

			memBuffer[i++] = (byte) costSlot;
			memBuffer[i++] = (byte) counterB;
			memBuffer[i++] = (byte) ((int) (counterB >> 8) & 0xFF);
			memBuffer[i++] = (byte) ((int) (counterB >> 16) & 0xFF);
			memBuffer[i++] = (byte) ((int) (counterB >> 24));
			// setRecord needs record 1 to exist already. loadGame creates it on the first run, so
			// loadGame must run before any save.
			rs.setRecord(1, memBuffer, 0, 48);
		} catch (Exception e) {
		}
	}


	/**
	 * With firstUse set, only costSlot and counterB (bytes 43-47) are restored and all other state
	 * keeps its defaults. If the store is empty, the current buffer is written as record 1.
	 */
	private static void loadGame(boolean firstUse) {
		try {
			RecordStore rs = RecordStore.openRecordStore(RMSNAME, true);
			if (rs != null && rs.getNumRecords() > 0) {
				rs.getRecord(1, memBuffer, 0);
				int i = 0;
				
				
				if (firstUse) {
					costSlot = (int) memBuffer[43] & 0xFF;
					counterB = (int) (((memBuffer[44] & 0xFF) + ((memBuffer[45] & 0xFF) << 8) + ((memBuffer[46] & 0xFF) << 16) + ((memBuffer[47] & 0xFF) << 24)));
				} else {
					hudVisible = ((((int) memBuffer[i++]) & 0xFF) != 0);
					effectsEnabled = ((((int) memBuffer[i++]) & 0xFF) != 0);
					// gameProgress is read as a signed byte, so the -1 set by resetGame2 survives
					// a round trip.
					gameProgress = (int) memBuffer[i++];
					choiceIndex = (int) memBuffer[i++] & 0xFF;
					inMenu = ((((int) memBuffer[i++]) & 0xFF) != 0);
					credits = (int) memBuffer[i++] & 0xFF;
					flagOption = ((((int) memBuffer[i++]) & 0xFF) != 0);

					for (int j = 0; j < 9; j++) {
						bestTimes[j] = ((memBuffer[i++]) & 0xFF)
								+ ((memBuffer[i++] & 0xFF) << 8)
								+ ((memBuffer[i++] & 0xFF) << 16)
								+ ((memBuffer[i++] & 0xFF) << 24);
					}

				}
			} else {
				rs.addRecord(memBuffer, 0, 48);
			}
			rs.closeRecordStore();

		} catch (Exception e) { 
		}
	}

	private static void resetGame2() {


		if (hasRemaining() && confirmedIndex > 0) {
			confirmedIndex--;
		}

		gameProgress = -1;
		costSlot = 0;
		counterB = 0;
		credits = 0;

		choiceIndex = 1;
		for (int j = 0; j < bestTimes.length; j++)
			bestTimes[j] = 0;
		flagOption = true;
	}

	public static final boolean isGameOver() {
		if (6 == gameProgress) {
			return true;
		}
		return false;
	}


	/**
	 * x0..y1 are fixed point with 8 fractional bits. The line is drawn into a 0x108 x 0x1b8
	 * overlay that wraps around, offset by the camera snapped to 22-pixel tiles. Any part that
	 * runs past the right or bottom edge is drawn again, shifted back by one buffer width or
	 * height.
	 */
	static void drawLineWrapped(int x0, int y0, int x1, int y1, int sizeY, int col) {
		int mX = cameraX2;
		int mY = cameraY2;
		// snap the camera to the 22-pixel tile grid
		mX = (mX / 0x16)*0x16;
		mY = (mY/ 0x16)*0x16;
		int dx = x1 - x0 >> 8;
		int dy = y1 - y0 >> 8;
		x0 = (x0 >> 8) - mX;
		y0 = (y0 >> 8) - mY;
		int clipX = mX % 0x108;
		int clipY =  mY%0x1b8;
		x0+=clipX;
		y0+=clipY;
	
		x1 = x0 + dx;
		y1 = y0 + dy;

		overlayGraphics.setColor(col);
		overlayGraphics.setClip(clipX, clipY, 0x108-clipX, 0x1b8 - clipY);
		for (int i = 0; i < sizeY; i++) {
			// Drawing sizeY parallel lines, each one pixel right and half a pixel down, makes the
			// stroke thicker.
			overlayGraphics.drawLine(x0 + i, y0 + (i / 2), x1 + i, y1 + (i / 2));
		}

		if (x0 > ((0x108-clipX) ) || x1 > ((0x108-clipX) )) {
			// part that wraps past the right edge
			overlayGraphics.setClip(0,clipY, clipX, 0x1b8 - clipY);
			for (int i = 0; i < sizeY; i++) {
				overlayGraphics.drawLine(x0 + i -(0x108 ), y0 + (i / 2), x1 + i  -(0x108 ), y1 + (i / 2));
			}

			if (y0 > ((0x1b8 - clipY )) || y1 > ((0x1b8 - clipY ))) {
				overlayGraphics.setClip(0, 0, clipX, clipY);
				for (int i = 0; i < sizeY; i++) {
					overlayGraphics.drawLine(x0 + i -(0x108     ), y0 + (i / 2) -(0x1b8), x1 + i  -(0x108 ), y1 + (i / 2) -(0x1b8));
				}

			}
		}

		if (y0 > ((0x1b8 - clipY )) || y1 > ((0x1b8 - clipY ))) {

			overlayGraphics.setClip(clipX, 0, 0x108 - clipX, clipY);
			for (int i = 0; i < sizeY; i++) {
				overlayGraphics.drawLine(x0 + i , y0 + (i / 2) -(0x1b8  ), x1 + i , y1 + (i / 2) -(0x1b8 ));
			}
		}
		overlayGraphics.setClip(0,0, 0x108 , 0x1b8 );

	}

	/**
	 * Inserts a comma every three digits, so -1234567 becomes "-1,234,567". Integer.MIN_VALUE
	 * stays negative when negated, so it would print wrongly.
	 */
	private static String formatNumber(int number) {
		String form = ",";
		String temp = "";
		int tmpNum = number;

		if (number <= 0) {
			tmpNum = -tmpNum;
		}
		int cnt = 0;
		do {
			if (cnt == 3) {
				temp = form + temp;
				cnt = 0;
			}
			temp = "" + (tmpNum % 10) + "" + temp;
			cnt++;
			tmpNum /= 10;
		} while (tmpNum > 0);

		if (number < 0) {
			temp = "-" + temp;
		}

		return temp;
	}
	
	


	private static byte[][] sfx;
	private static Player music;
	private static Player sfxPlayer;
	private static int currentMusic, currentSfx;
	private static int queuedSfx;

	private static void loadSounds() {
		try {

			int i;
			DataInputStream dis = new DataInputStream(openCompressedResource("/sound"));
			sfx = new byte[dis.readUnsignedByte()][];

			for (i = 0; i < sfx.length; i++) {

				sfx[i] = new byte[dis.readInt()];
				dis.read(sfx[i], 0, sfx[i].length);
			}
			dis.close();


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Indices below 0xb are MIDI music and the rest are WAV effects. Nothing plays while sound is
	 * off, while music is in state 400 (STARTED), or in gameState 8.
	 */
	public static void playSound(int i) {

		if (!loopFlag || i < 0) {
			return;
		}

		if (music != null) {
			if (music.getState() == 400) {
				return;
			}
		}

		if (gameState == 8) {
			return;
		}

		try {

			// music
			if (i < 0xb) {
				if (sfx[i] != null) {
					if (music == null || music.getState() != 400
							|| currentMusic > i) {
						if (currentMusic != i) {
							if (music != null) {
								stopMusic();
							}

							ByteArrayInputStream bais = new ByteArrayInputStream(
									sfx[i]);
							music = Manager.createPlayer(bais, "audio/midi");
							music.prefetch();
							music.realize();
						} else {
							music.stop();
						}
						if (i == 9 || i == 2) {
							// Only tracks 9 and 2 loop forever. Every other track plays once.
							music.setLoopCount(-1);
						}

						VolumeControl vol = (VolumeControl) ((Controllable) music)
								.getControl("VolumeControl");
						if (vol != null) {
							vol.setLevel(0x64);
						}

						music.start();
						currentMusic = i;
					}
				}

			} else if (sfx[i] != null) {
				if (sfxPlayer == null || sfxPlayer.getState() != 400
						|| currentSfx >= i) {
					if (currentSfx != i || sfxPlayer.getState() != 400) {
						if (currentMusic != i) {
							if (sfxPlayer != null) {
								stopSfx();
							}

							ByteArrayInputStream bais = new ByteArrayInputStream(
									sfx[i]);
							sfxPlayer = Manager.createPlayer(bais,
									"audio/x-wav");
							sfxPlayer.prefetch();
							sfxPlayer.realize();
						} else {
							sfxPlayer.stop();
						}

						sfxPlayer.start();
						currentSfx = i;

					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Always returns -1, which the caller can store as "no track".
	 */
	private static int stopMusic() {
		try {
			if (music == null) {
				return -1;
			}
			music.stop();
			music.deallocate();
			music.close();
			music = null;
			currentMusic = -1;
			System.gc();

		} catch (Exception e) { 
		}
		return -1;

	}

	private static int stopSfx() {
		try {
			if (sfxPlayer == null) {
				return -1;
			}
			sfxPlayer.stop();
			sfxPlayer.deallocate();
			sfxPlayer.close();
			sfxPlayer = null;
			currentSfx = -1;

		} catch (Exception e) { 
		}
		return -1;

	}

	/**
	 * queuedSfx is reset to -1 after one attempt, so a queued sound is tried once only.
	 */
	private static void playPendingSfx() {
		if (queuedSfx >= 0) {
			playSound(queuedSfx);
			queuedSfx = -1;
		}

	}

	// -------------------------------------------------------
	// LZMA decoder with inlined range coder and bit/bit-tree
	// decoders.
	// -------------------------------------------------------
	private static byte[] lzmaIn;
	private static int lzmaInPos, lzmaInEnd;
	private static long lzmaRange, lzmaCode;
	private static short[] lzmaProbs;
	private static byte[] lzmaOut;

	/**
	 * Past the end of input this returns 0xFF instead of failing, so truncated data still decodes
	 * to garbage rather than throwing.
	 */
	private static int readLzmaByte() {
		if (lzmaInPos == lzmaInEnd)
			return 0xFF;
		return (int) (lzmaIn[lzmaInPos++] & 0xFF);
	}

	private static int decodeBit(int idx) {
		// decode one bit with the adaptive probability at idx
		long bound = (lzmaRange >> 11) * lzmaProbs[idx];
		if (lzmaCode < bound) {
			lzmaRange = bound;
			lzmaProbs[idx] += (2048 - lzmaProbs[idx]) >> 5;
			if (lzmaRange < 0x1000000L) {
				lzmaCode = (lzmaCode << 8) | readLzmaByte();
				lzmaRange <<= 8;
			}
			return 0;
		} else {
			lzmaRange -= bound;
			lzmaCode -= bound;
			lzmaProbs[idx] -= lzmaProbs[idx] >> 5;
			if (lzmaRange < 0x1000000L) {
				lzmaCode = (lzmaCode << 8) | readLzmaByte();
				lzmaRange <<= 8;
			}
			return 1;
		}
	}

	/**
	 * Reads `bits` bits MSB first through a binary tree of probabilities rooted at base+1. The
	 * leading 1 in m is dropped at the end, so bits=3 gives a value from 0 to 7.
	 */
	private static int decodeBitTree(int base, int bits) {
		int m = 1;
		for (int i = bits; i > 0; i--)
			m = (m << 1) + decodeBit(base + m);
		return m - (1 << bits);
	}

	/**
	 * Decodes a length in three bands: 0-7 or 8-15 through per-posState 3-bit trees, and 16-271
	 * through a shared 8-bit tree. The caller adds 2, so lengths run from 2 to 273.
	 */
	private static int decodeDistance(int base, int posState) {
		if (decodeBit(base) == 0) {
			return decodeBitTree(base + 2 + (posState << 3), 3);
		} else if (decodeBit(base + 1) == 0) {
			return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
		} else {
			return 16 + decodeBitTree(base + 258, 8);
		}
	}

	// bit-tree decode, least significant bit first
	private static int decodeReverseBits(int base, int bits) {
		int m = 1, s = 0;
		for (int i = 0; i < bits; i++) {
			int b = decodeBit(base + m);
			m = (m << 1) + b;
			s |= (b << i);
		}
		return s;
	}

	/**
	 * Expects a 13-byte LZMA header (properties byte, 4-byte dictionary size, 8-byte size)
	 * followed by the range-coded stream. The result goes to lzmaOut, which the caller must take
	 * before the next decode overwrites it.
	 */
	private static void lzmaDecode(byte[] comp) {
		byte[] props = new byte[13];
		byte[] data = new byte[comp.length - 13];
		
		System.arraycopy(comp, 0, props, 0, 13);
		System.arraycopy(comp, 13, data, 0, data.length);

		// Parse LZMA1 header
		int p0 = props[0] & 0xFF;
		int lp = 0, pb = 0;
		while (p0 >= (9 * 5)) {
			pb++;
			p0 -= (9 * 5);
		}
		while (p0 >= 9) {
			lp++;
			p0 -= 9;
		}
		int lc = p0;
		// uncompressed size stored as 32-bit LE in bytes 5-8 of LZMA1 header
		int outLen = 0;
		for (int i = 0; i < 4; i++) {
			outLen += (props[5 + i] & 0xFF) << (8 * i);
		}

		// 1846 fixed probabilities come first, followed by 0x300 literal probabilities for each of
		// the 2^(lc+lp) literal contexts. With lc=3 and lp=0 that is 1846 + 6144.
		int numProbs = 1846 + (0x300 << (lc + lp));
		lzmaOut = new byte[outLen];
		lzmaProbs = new short[numProbs];

		int posStateMask = (1 << pb) - 1;
		int literalPosStateMask = (1 << lp) - 1;

		int state = 0;
		int rep0 = 1, rep1 = 1, rep2 = 1, rep3 = 1;
		int afterMatch = 0, previousByte = 0, outPos = 0;

		// probability buffer size check
		int probsSize = numProbs << 1;
		// This comparison is always true, so the decoder body always runs.
		if (probsSize >= numProbs << 1) {
			for (int i = 0; i < numProbs; i++)
				lzmaProbs[i] = (short) 0x400;

			// init range coder
			lzmaIn = data;
			lzmaInEnd = data.length;
			lzmaInPos = 0;
			lzmaCode = 0;
			// The first 5 bytes prime the 32-bit code register. The first byte of a valid stream
			// is 0.
			lzmaRange = 0xFFFFFFFFL;
			for (int i = 0; i < 5; i++)
				lzmaCode = (lzmaCode << 8) | readLzmaByte();

			// main decode loop
			while (outPos < outLen) {
				int posState = outPos & posStateMask;

				if (decodeBit(0 + (state << 4) + posState) == 0) {
					int litIdx = 1846
							+ ((((outPos & literalPosStateMask) << lc) + ((previousByte & 0xFF) >> (8 - lc))) * 0x300);

					// After a literal, the state steps back toward 0: states 0-3 go to 0, 4-9 drop
					// by 3 and 10-11 drop by 6.
					if (state < 4)
						state = 0;
					else if (state < 10)
						state -= 3;
					else
						state -= 6;

					if (afterMatch != 0) {
						// literal decoded against the byte at distance rep0
						byte matchByte = lzmaOut[outPos - rep0];
						int bi = 1;
						// A matched literal uses the byte at distance rep0 to pick its probability
						// set, but only while the decoded bits agree with it. On the first
						// mismatch, decoding falls back to the plain literal tree.
						while (bi < 0x100) {
							int mb = matchByte >> 7 & 1;
							matchByte <<= 1;
							int bit = decodeBit(litIdx + ((1 + mb) << 8) + bi);
							bi = (bi << 1) | bit;
							if (mb != bit) {
								while (bi < 0x100) {
									bi = (bi << 1) | decodeBit(litIdx + bi);
								}
								break;
							}
						}
						previousByte = bi & 0xFF;
						afterMatch = 0;
					} else {
						int bi = 1;
						while (bi < 0x100) {
							bi = (bi << 1) | decodeBit(litIdx + bi);
						}
						previousByte = bi & 0xFF;
					}
					lzmaOut[outPos++] = (byte) previousByte;
				} else {
					// Match path
					afterMatch = 1;
					int len;
					if (decodeBit(192 + state) == 1) {
						if (decodeBit(204 + state) == 0) {
							// A rep0 hit with this bit 0 means a single byte copied from distance
							// rep0, with no length to decode.
							if (decodeBit(240 + (state << 4) + posState) == 0) {
								// short rep: one byte at distance rep0
								state = state < 7 ? 9 : 11;
								previousByte = lzmaOut[outPos - rep0] & 0xFF;
								lzmaOut[outPos++] = (byte) previousByte;
								continue;
							}
						} else {
							int repIdx;
							if (decodeBit(216 + state) == 0) {
								repIdx = rep1;
							} else {
								if (decodeBit(228 + state) == 0) {
									repIdx = rep2;
								} else {
									repIdx = rep3;
									rep3 = rep2;
								}
								rep2 = rep1;
							}
							rep1 = rep0;
							rep0 = repIdx;
						}
						// Repeat matches use the length coder at 1332. New matches at 818 also
						// decode a fresh distance.
						len = decodeDistance(1332, posState);
						state = state < 7 ? 8 : 11;
					} else {
						rep3 = rep2;
						rep2 = rep1;
						rep1 = rep0;
						state = state < 7 ? 7 : 10;
						len = decodeDistance(818, posState);

						// Short matches get their own distance-slot tree. Every length of 3 or
						// more (stored values 3 and up, real length 5 and up) shares slot tree 3.
						int lenState = len < 4 ? len : 3;
						int posSlot = decodeBitTree(432 + (lenState << 6), 6);
						if (posSlot >= 4) {
							// For slot s >= 4, the distance is (2 | s&1) << ((s>>1)-1) plus extra
							// bits. For example, s=6 gives base 8 with 2 extra bits.
							int nb = (posSlot >> 1) - 1;
							int bd = (2 | (posSlot & 1)) << nb;
							if (posSlot < 14) {
								rep0 = bd + decodeReverseBits(bd + 688 - posSlot - 1, nb);
							} else {
								// direct bits, decoded without probabilities
								nb -= 4;
								// For slot 14 and above, all but the low 4 extra bits are taken at
								// fixed probability one half directly from the range coder. The
								// low 4 bits are then decoded through the align tree at 802.
								long rng = lzmaRange, code = lzmaCode;
								int bits = 0;
								while (nb > 0) {
									rng >>= 1;
									bits <<= 1;
									if (code >= rng) {
										code -= rng;
										bits |= 1;
									}
									if (rng < 0x1000000L) {
										code = (code << 8) | readLzmaByte();
										rng <<= 8;
									}
									nb--;
								}
								lzmaRange = rng;
								lzmaCode = code;
								rep0 = bd + (bits << 4);
								rep0 += decodeReverseBits(802, 4);
							}
						} else {
							rep0 = posSlot;
						}
						// Distances are stored minus one, so rep0 here is the real back-distance,
						// at least 1.
						rep0++;
					}

					// copy match
					len += 2;
					do {
						previousByte = lzmaOut[outPos - rep0] & 0xFF;
						lzmaOut[outPos++] = (byte) previousByte;
					} while (--len > 0 && outPos < outLen);
				}
			}
		}

		// Drops the probability table and the input so they can be reclaimed. lzmaOut is kept for
		// the caller.
		lzmaProbs = null;
		lzmaIn = null;
		System.gc();
	}

	public static void resetInitStep() {
		buildVersion = -3;		
	}


	/**
	 * Resource layout: a 4-byte big-endian length, then that many bytes of LZMA data. Any failure
	 * returns null, and a caller that wraps the result in a stream fails on its first read.
	 */
	private static InputStream openCompressedResource(String path) {
		try {
			DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
			int totalSize = dis.readInt();
			byte[] buf = new byte[totalSize];

			dis.readFully(buf);

			dis.close();
			lzmaDecode(buf);
			ByteArrayInputStream result = new ByteArrayInputStream(lzmaOut);
			// Cleared so that this class no longer holds onto the decoded buffer.
			lzmaOut = null;
			return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	private static void shiftFrames(int direction, Layer p_layer) {

		if ( bloodEnabled) {
			return;
		}
		
		
		if (direction == 0) {
			// Directions 0 and 8 copy columns 3-4 of each frame into columns 0-1, and direction 9
			// copies column 1 into column 0. While bloodEnabled is set, nothing changes.
			for (int i = 0; i < p_layer.frames.length; i++) {
				p_layer.frames[i][0] = p_layer.frames[i][3];
				p_layer.frames[i][1] = p_layer.frames[i][4];
				
			}
		} else if (direction == 8) {
			for (int i = 0; i < p_layer.frames.length; i++) {
				p_layer.frames[i][0] = p_layer.frames[i][3];
				p_layer.frames[i][1] = p_layer.frames[i][4];
				
			}
		} else if (direction == 9) {
			for (int i = 0; i < p_layer.frames.length; i++) {
				p_layer.frames[i][0] = p_layer.frames[i][1];
			}
		}
	}

}
