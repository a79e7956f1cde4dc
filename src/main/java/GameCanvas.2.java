import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

	private static byte animPattern[] = {
		4, 4, 5, 4, 6, 4, 5, 5, 7, 4,
		6, 5, 7, 5, 6, 6
	};
	private static int cellSpacing = 4;
	private static int maxFrames = 25;
	private static boolean running;
	private static DataInputStream dataStream;
	private static String[] textTable;
	private static int levelIndex;
	private static int popupState;
	private static short[] frameIds;
	private static short[] levelData;
	private static short[] tileFlags;
	private static short[] keyCodesD;
	private static int screen;
	private static int subState;
	private static int previousScreen;
	private static int loadStep;
	private static boolean bloodEnabled;
	static boolean flagOption;
	private static boolean actionPending;
	private static String[] labels;
	private static Layer textRenderer;
	private static Layer backgroundLayer;
	private static Layer bannerSprite;
	private static TouchControls buttonBar;
	static Sprite mainSprite;
	private static Sprite currentPanel;
	private static boolean exitRequested;
	private static boolean hidden;
	static int frameCounter;
	static int frameCount;
	public static int tilesPerRow;
	public static int mapHeight;
	private static byte drawTileSprite[];
	private static byte compressedTables[][];
	private static byte byteBuffer[];
	public static boolean cameraFrozen;
	public static int cameraX;
	public static int cameraY;
	private static int velocityX;
	private static int velocityY;
	private static int targetX;
	private static int targetY;
	private static int stepX;
	private static int stepY;
	public static int cameraMaxX;
	public static int cameraMaxY;
	public static int cameraMinX;
	public static int cameraMinY;
	static int[] cameraOffset;
	static int[] clipRect;
	static Sprite selectTarget;
	static int cameraMode;
	public static Sprite sprites[];
	private static int activeCount;
	private static int coinTotal;
	private static int credits;
	static int menuCounter;
	static int counter1;
	static int choiceIndex;
	private static boolean inMenu2;
	private static short[] states;
	private static int menuIndex;
	private static int currentState;
	private static int hcursor;
	private static short[] activeSequence;
	static int pendingAction;
	static int phase2;
	static int phaseTimer;
	static int resumeMode;
	private static int shakeStep;
	private static int shakeLength;
	private static boolean shaking;
	public static long lastFrameTime;
	private static long deltaTime;
	static int displayMode;
	private static boolean gameLoaded;
	private static int pendingReleases;
	private static int releasedKeys;
	private static int keysDown;
	private static int previousKeys;
	public static int keysTapped;
	private static int keysReleased;
	private static int keyRepeatTimer;
	private static Graphics overlayGraphics;
	private static Layer logoLayer;
	private static Sprite logoSprite;
	static int focusX;
	static int focusY;
	static int focusCount;
	private static boolean dialogOpen;
	private static int cameraX2;
	private static int cameraY2;
	static int itemCount;
	static int choicePos;
	static int confirmStage;
	private static boolean menuDirty;
	static int selectedItem;
	static Sprite backSprite;
	private static SpriteRenderer iconSheet;
	private static boolean cameraLocked;
	static int scrollOffset;
	private static int stateTimer;
	private static int dragTotal;
	private static int retryCount;
	private static long playTime;
	private static int resultTimer;
	public static int bonusScore;
	private static int challengeStep;
	private static int timeLeft;
	private static boolean endFlag;
	private static long challengeTime;
	private static boolean puzzleSolved;
	private static int levelMode;
	private static int roundTicks;
	private static int messageId;
	private static byte[] boardCells;
	private static boolean[] visitedCells;
	private static int cursorRow;
	private static int cursorCol;
	private static int previousRow;
	private static int previousCol;
	private static int[] boardPaths;
	private static int boardCols;
	private static int boardRows;
	private static int targetCol;
	private static int targetRow;
	private static int targetDir;
	private static boolean pathFound;
	private static int pathLength;
	private static boolean pathBlocked;
	private static int startBonus;
	private static int timeBudget;
	private static boolean hintShown;
	private static int moveCount;
	private static int lastSparkleMs;
	private static String pendingText;
	private static int textScroll;
	private static int selectedSlot;
	private static int loadCursor;
	private static int slotCount;
	private static boolean inMenu;
	private static boolean flagFullScreen;
	private static int[] bestTimes;
	private static int nextScreen;
	private static boolean soundEnabled;

	public final void run()
	{
		exitRequested = false;
		bloodEnabled = "on".equalsIgnoreCase (GloftMUM3.instance.getAppProperty ("BLOOD"));
		while (!exitRequested)
		{
			if (!hidden)
			{
				// Every 40 frames a repaint-type action is requested, except when levelMode is 3.
				if (++frameCounter % 40 == 0 && levelMode != 3)
					actionPending = true;
				long lTime = System.currentTimeMillis ();
				try
				{
					// edge-detect keys: tapped and released since the previous frame
					keysDown &= ~releasedKeys;
					releasedKeys = pendingReleases;
					pendingReleases = 0;
					// keysTapped holds keys down now but not in the previous frame, and
					// keysReleased the reverse; both last for exactly one frame.
					keysTapped = ~previousKeys & keysDown;
					keysReleased = previousKeys & ~keysDown;
					previousKeys = keysDown;
					keyRepeatTimer--;
					frame:
					{
						switch (screen)
						{
						// loading, one step per frame
						case 0:
							switch (loadStep)
							{
							// Each loadStep value loads one part from the resource stream, one per
							// frame, so the loading screen can keep drawing. The readInt before
							// each part skips a length or header word, and the order of reads must
							// follow the stream layout.
							case 0:
							{
								openResource ("/cm");
								logoLayer = new Layer ();
								dataStream.readInt ();
								logoLayer.load (dataStream);
								logoLayer.buildFrames (0, 0, -1, -1);
								logoLayer.releaseData ();
								(logoSprite = new Sprite ()).animPattern = logoLayer;
								logoSprite.posX = 30720;
								// Positions are 8.8 fixed point: 30720 is 120 pixels.
								logoSprite.posY = 200 - Sprite.baseY << 8;
								logoSprite.setAction (1);
								logoSprite.lifetime = 60;
								currentState = 0;
								break;
							}
							case 1:
							{
								dataStream.readInt ();
								(textRenderer = new Layer ()).load (dataStream);
								textRenderer.buildCache (2);
								dataStream.readInt ();
								(backgroundLayer = new Layer ()).load (dataStream);
								backgroundLayer.buildCache (2);
								dataStream.readInt ();
								(bannerSprite = new Layer ()).load (dataStream);
								bannerSprite.buildCache (2);
								TouchControls.setDrawer (this);
								NavButton.setPainter (this);
								NavButton.enableFallbackDraw (true);
								(buttonBar = new TouchControls (2, 120, 200, 200, 120, 2)).updateButton (3, 20, 380, 35, 35, 0);
								buttonBar.updateButton (4, 120, 380, 35, 35, 0);
								buttonBar.updateButton (5, 220, 380, 35, 35, 0);
								buttonBar.setExtraButton (3, null, -1, 2, 2, false, false);
								buttonBar.setExtraButton (4, null, -1, 2, 2, false, false);
								buttonBar.setExtraButton (5, null, -1, 2, 2, false, false);
								break;
							}
							case 3:
							{
								dataStream.readInt ();
								mainSprite = new Sprite ();
								currentPanel = new Sprite ();
								backSprite = new Sprite ();
								mainSprite.animPattern = new Layer ();
								mainSprite.animPattern.load (dataStream);
								cameraLocked = false;
								SpriteRenderer renderer = new SpriteRenderer ();
								iconSheet = renderer;
								renderer.bgr = SpriteData.regions;
								renderer.anim = SpriteData.frameDefs;
								renderer.entries = null;
								renderer.names = SpriteData.names;
								// entries was just set to null, so this block is skipped and the
								// arrays stay unset.
								if (renderer.entries != null)
								{
									renderer.frameIndex = new int[renderer.entries.length];
									renderer.frameTimer = new int[renderer.entries.length];
									renderer.offsetX = new int[renderer.entries.length];
									renderer.offsetY = new int[renderer.entries.length];
									if (renderer.frameIndex != null)
									{
										for (int i1 = 0; i1 < renderer.frameIndex.length; i1++)
										{
											renderer.frameIndex[i1] = 0;
											renderer.frameTimer[i1] = 0;
										}
									}
									if (renderer.offsetX != null)
									{
										for (int i1 = 0; i1 < renderer.frameIndex.length; i1++)
										{
											renderer.offsetX[i1] = 0;
											renderer.offsetY[i1] = 0;
										}
									}
								}
								iconSheet.loadImage (0);
								Layer.register (mainSprite.animPattern);
								mainSprite.animPattern.buildCache (2);
								// The panel and back sprites share the main sprite's frame data
								// rather than loading their own.
								currentPanel.animPattern = mainSprite.animPattern;
								backSprite.animPattern = mainSprite.animPattern;
								backSprite.linked = null;
								break;
							}
							case 4:
								labels = readStringArray (dataStream);
								prepareMenus ();
								break;

							case 6:
								Layer.setCacheLimit (2, 80);
								break;

							case 7:
								bestTimes = new int[9];
								break;

							default:
								break;
							}
							// Loading ends only after more than 30 steps and once no action is
							// pending. Steps without a case only spend a frame.
							if (loadStep++ > 30 && !actionPending)
							{
								finishLoading ();
								setScreen (26);
							}
							break frame;

						case 1:
							updateIntro ();
							break frame;

						case 2:
							// saveGame runs on every frame of this screen, not only when a choice
							// is made.
							saveGame ();
							if (wasKeyTapped (1028))
							{
								// Two-choice horizontal cursor that wraps: 0 goes to 1 and 1 goes
								// to 0.
								if (--hcursor < 0)
									hcursor = 1;
								actionPending = true;
								break frame;
							}
							if (wasKeyTapped (2304))
							{
								if (++hcursor > 1)
									hcursor = 0;
								actionPending = true;
								break frame;
							}
							if (wasKeyTapped (49184))
							{
								if (hcursor == 1)
									soundEnabled = false;
								else
									soundEnabled = true;
								setScreen (3);
								playSound (0);
							}
							break frame;

						case 3:
							if (wasKeyTapped (-1))
								setScreen (6);
							break frame;

						case 4:
							setScreen (6);
							saveGame ();
							break frame;

						case 5:
							break;

						// main menu
						case 6:
							if (wasKeyTapped (49184))
							{
								currentState = menuIndex;
								// The menu entries are text ids; each id maps to a target screen.
								// For ids 1022 and 1026 a confirmation (screen 14) comes first and
								// the id is remembered in nextScreen.
								if (states[menuIndex] == 1022)
								{
									if (!hasRemaining ())
									{
										setScreen (21);
										break frame;
									}
									setScreen (14);
									nextScreen = 1071;
									break frame;
								}
								if (states[menuIndex] == 1025)
								{
									setScreen (13);
								} else
								{
									if (states[menuIndex] == 1026)
									{
										setScreen (14);
										nextScreen = 1067;
										break frame;
									}
									if (states[menuIndex] == 1037)
										setScreen (12);
									else
									if (states[menuIndex] == 1023)
										setScreen (16);
									else
									if (states[menuIndex] == 1024)
									{
										buttonBar.placeButton (1, 120, 315, 90, 35, 0);
										setScreen (22);
									} else
									if (states[menuIndex] == 1059)
									{
										endFlag = true;
										setPhase (9);
										challengeStep = 10;
									} else
									if (states[menuIndex] == 1027)
									{
										stopMusic ();
										gameLoaded = true;
										saveGame ();
										GameScreen.launch (GloftMUM3.instance, GloftMUM3.gameCanvas);
										playMusic (-1, -1);
										setScreen (24);
									} else
									if (states[menuIndex] == 1038)
										setScreen (20);
								}
								// After a choice the cursor resets to the first entry for the next
								// time the menu opens.
								menuIndex = 0;
							} else
							{
								if (wasKeyTapped (1028))
								{
									if (--menuIndex < 0)
										menuIndex = states.length - 1;
									actionPending = true;
									break frame;
								}
								if (!wasKeyTapped (2304))
									break frame;
								if (++menuIndex > states.length - 1)
									menuIndex = 0;
							}
							actionPending = true;
							break frame;

						case 7:
							update ();
							updateActors ();
							saveGame ();
							updateTransition ();
							// Once the transition leaves phase 2, level data is cleared and the
							// results screen opens.
							if (phase2 != 2)
							{
								clearLevelData (false);
								setScreen (15);
							}
							break frame;

						case 8:
							updateTransition ();
							// The retry and quit choice is accepted only after 120 ticks and once
							// the transition ends, so a held key cannot skip it.
							if (phase2 != 2 && stateTimer >= 120)
							{
								playMusic (1014, 1011);
								if (wasKeyTapped (1028))
								{
									playSound (12);
									if (--menuIndex < 0)
										menuIndex = 1;
								} else
								if (wasKeyTapped (2304))
								{
									playSound (12);
									if (++menuIndex > 1)
										menuIndex = 0;
								} else
								if (wasKeyTapped (49184))
								{
									if (menuIndex == 0)
									{
										retryCount++;
										restoreState ();
										setScreen (5);
										if (isGameOver ())
										{
											stopMusic ();
											playSound (9);
										} else
										{
											playSound (19);
										}
										clearKeyState ();
									} else
									if (menuIndex == 1)
									{
										setScreen (6);
									}
								}
							}
							// Screen 8 runs the world update below only while it stays on screen
							// 8; once a choice changes the screen, the rest of the frame is
							// skipped.
							if (screen == 8)
								break;
							break frame;

						// board challenge
						case 9:
							if (isTouched (0, 360, 60, 60) && wasKeyTapped (32768))
							{
								setScreen (18);
								break frame;
							}
							if (isTouched (0, 360, 60, 60) && levelMode == 1)
							{
								setScreen (18);
								break frame;
							}
							if (challengeStep >= 10)
							{
								switch (levelMode)
								{
								case 0:
									if (wasKeyTapped (16416))
									{
										if (confirmStage == 0)
										{
											confirmStage = 1;
											break;
										}
										if (messageId == 2005)
										{
											openDialog (1);
											playMusic (-1, -1);
											challengeTime = 0L;
											messageId = -1;
										} else
										{
											messageId = 2005;
										}
										resetCursor ();
									}
									break;

								case 1:
									roundTicks++;
									// The round ends after 50000 ms of accumulated deltaTime. The
									// board and bonus state are reset before the result dialog.
									if ((challengeTime += deltaTime) >= 50000L)
									{
										openDialog (2);
										playMusic (-1, -1);
										puzzleSolved = false;
										startBonus = randomInRange (0, 180);
										timeBudget = 400;
										hintShown = false;
										moveCount = 0;
										lastSparkleMs = 0;
										boardPaths = new int[5];
										stopMusic ();
										playSound (3);
										break;
									}
									// Right, left, up and down by key or by touching the on-screen
									// arrows; each move is clamped to the board and remembers the
									// previous cell.
									if (!wasKeyTapped (8256) && !isTouched (200, 165, 40, 40))
									{
										if (!wasKeyTapped (4112) && !isTouched (0, 165, 40, 40))
										{
											if (!wasKeyTapped (1028) && !isTouched (100, 65, 40, 40))
											{
												if (!wasKeyTapped (2304) && !isTouched (100, 270, 40, 40))
												{
													if (wasKeyTapped (16416))
													{
														playSound (12);
														// Board cells are stored row-major: index
														// row*boardCols + col.
														boardCells[cursorRow * boardCols + cursorCol] = updateCell (boardCells[cursorRow * boardCols + cursorCol], 1);
														refreshBoard ();
														int roll;
														// A random hint popup shows on about half of the
														// presses, but only after more than 15 ticks since
														// the last one.
														if ((roll = randomInRange (0, 100)) < 50 && roundTicks > 15)
														{
															roundTicks = 0;
															popupState = 2;
															messageId = 2006 + randomInRange (0, 4);
															choicePos = 0;
															confirmStage = -1;
														}
														// A path from the bottom-right cell to the top-left
														// solves the puzzle; the reverse search below runs
														// either way.
														if (findPath (boardCols - 1, boardRows - 1, 1, 0, 0, 4))
														{
															puzzleSolved = true;
															stopMusic ();
															playSound (4);
															openDialog (2);
															playMusic (-1, -1);
														}
														findPath (0, 0, 4, boardCols - 1, boardRows - 1, 1);
													}
													break;
												}
												if (cursorRow < boardRows - 1)
												{
													previousRow = cursorRow;
													cursorRow++;
												}
												break;
											}
											if (cursorRow > 0)
											{
												previousRow = cursorRow;
												cursorRow--;
											}
											break;
										}
										if (cursorCol > 0)
										{
											previousCol = cursorCol;
											cursorCol--;
										}
										break;
									}
									if (cursorCol < boardCols - 1)
									{
										previousCol = cursorCol;
										cursorCol++;
									}
									break;

								case 2:
								{
									openDialog (3);
									for (int row = 0; row < boardRows; row++)
									{
										for (int col = 0; col < boardCols; col++)
											visitedCells[row * boardCols + col] = false;
									}
									refreshBoard ();
									markReachable (boardCols - 1, boardRows - 1, 1);
									pathLength = evaluateBoard (targetCol, targetRow, targetDir);
									pathFound = false;
									pathBlocked = false;
									findPath (boardCols - 1, boardRows - 1, 1, 0, 0, 4);
									refreshBoard ();
									playMusic (-1, -1);
									break;
								}
								case 4:
									if (endFlag)
									{
										if (puzzleSolved)
										{
											if (++challengeStep > 17)
											{
												// Time left adds 15 seconds for each step past 11,
												// in whole seconds: 20000 ms at step 18 gives (20000
												// + 105000) / 1000 = 125.
												timeLeft = (int) ((challengeTime + 15000 * (challengeStep - 11)) / 1000L);
												openDialog (8);
												break;
											}
											openDialog (7);
										} else
										{
											openDialog (6);
										}
										playMusic (-1, 1013);
										break;
									}
									if (wasKeyTapped (16416))
									{
										if (confirmStage == 0)
										{
											confirmStage = 1;
											break;
										}
										openDialog (5);
										playMusic (-1, -1);
										resetCursor ();
									}
									break;

								case 5:
								{
									if (puzzleSolved)
										setScreen (5);
									else
										beginEndSequence ();
									stopMusic ();
									clearCaches ();
									clearMenus ();
									endFlag = false;
									break;
								}
								case 6:
									if (wasKeyTapped (32768))
									{
										stopMusic ();
										challengeStep = 10;
										clearCaches ();
										playMusic (-1, -1);
										initBoard ();
										openDialog (1);
										playMusic (-1, -1);
										messageId = -1;
										challengeTime = 0L;
										break;
									}
									if (wasKeyTapped (65536))
									{
										stopMusic ();
										clearMenus ();
										setScreen (6);
										endFlag = false;
									}
									break;

								case 7:
									if (wasKeyTapped (32768))
									{
										stopMusic ();
										// Retrying costs 15 seconds of accumulated time, never
										// going below zero.
										if ((challengeTime -= 15000L) < 0L)
											challengeTime = 0L;
										clearCaches ();
										playMusic (-1, -1);
										initBoard ();
										openDialog (1);
										playMusic (-1, -1);
										messageId = -1;
										break;
									}
									if (wasKeyTapped (65536))
									{
										stopMusic ();
										clearMenus ();
										setScreen (6);
										endFlag = false;
									}
									break;

								case 8:
									if (wasKeyTapped (32768))
									{
										stopMusic ();
										clearMenus ();
										setScreen (6);
										endFlag = false;
									}
									break;

								default:
									break;
								}
							}
							break frame;

						// pause menus
						case 11:
						case 18:
							if (wasKeyTapped (49184))
							{
								if (activeSequence[menuIndex] == 1018)
								{
									if (screen == 11)
									{
										setScreen (5);
									} else
									{
										setScreen (9);
										if (levelMode == 7)
											playMusic (-1, 1013);
									}
								} else
								{
									if (activeSequence[menuIndex] == 1014)
									{
										setScreen (14);
										nextScreen = 1084;
										break frame;
									}
									if (activeSequence[menuIndex] == 1015)
									{
										setScreen (14);
										nextScreen = 1068;
										break frame;
									}
									if (activeSequence[menuIndex] == 1026)
									{
										setScreen (14);
										nextScreen = 1067;
										break frame;
									}
									if (activeSequence[menuIndex] == 1023)
									{
										setScreen (16);
										break frame;
									}
									if (activeSequence[menuIndex] == 1024)
									{
										buttonBar.placeButton (1, 120, 335, 90, 35, 0);
										setScreen (22);
									}
								}
								menuIndex = 0;
							} else
							{
								if (wasKeyTapped (1028))
								{
									if (--menuIndex < 0)
										menuIndex = activeSequence.length - 1;
									actionPending = true;
									break frame;
								}
								if (!wasKeyTapped (2304))
									break frame;
								if (++menuIndex > activeSequence.length - 1)
									menuIndex = 0;
							}
							actionPending = true;
							break frame;

						case 12:
							if (wasKeyTapped (49184))
							{
								// Only entries below the credits count can be picked; coinTotal is
								// stored 1-based.
								if (menuIndex < credits)
								{
									playSound (19);
									coinTotal = menuIndex + 1;
									setPhase (5);
									menuIndex = 0;
									actionPending = true;
								}
								break frame;
							}
							if (wasKeyTapped (1028))
							{
								if (--menuIndex < 0)
									menuIndex = states.length - 1;
								actionPending = true;
								menuDirty = true;
								break frame;
							}
							if (wasKeyTapped (2304))
							{
								if (++menuIndex > states.length - 1)
									menuIndex = 0;
								actionPending = true;
								menuDirty = true;
								break frame;
							}
							if (wasKeyTapped (65536))
							{
								menuIndex = 0;
								setScreen (6);
								actionPending = true;
							}
							break frame;

						case 13:
							if (wasKeyTapped (65536))
							{
								loadCursor = 2;
								setScreen (6);
								pendingText = null;
								textScroll = 0;
								break frame;
							}
							if (wasKeyTapped (2304))
							{
								if (selectedSlot < slotCount)
									selectedSlot++;
								break frame;
							}
							if (wasKeyTapped (1028) && selectedSlot > 1)
								selectedSlot--;
							break frame;

						// yes/no confirmation
						case 14:
							if (wasKeyTapped (1028))
							{
								if (--hcursor < 0)
									hcursor = 1;
								actionPending = true;
								break frame;
							}
							if (wasKeyTapped (2304))
							{
								if (++hcursor > 1)
									hcursor = 0;
								actionPending = true;
								break frame;
							}
							if (wasKeyTapped (49184))
							{
								clearKeyState ();
								// hcursor 1 is "no"; "yes" acts by the screen that asked and by
								// the menu entry that is still selected.
								if (hcursor != 1)
								{
									if (previousScreen == 6)
									{
										if (states[menuIndex] == 1026)
										{
											exitRequested = true;
											break frame;
										}
										if (states[menuIndex] == 1022)
										{
											setScreen (21);
											resetGame2 ();
											saveGame ();
										}
										break frame;
									}
									if (previousScreen != 11 && previousScreen != 18)
									{
										if (previousScreen == 16)
										{
											setScreen (19);
											resetGame2 ();
											saveGame ();
										}
										break frame;
									}
									if (activeSequence[menuIndex] == 1026)
									{
										exitRequested = true;
										break frame;
									}
									if (activeSequence[menuIndex] == 1015)
									{
										if (previousScreen == 18)
											endFlag = false;
										setScreen (6);
										break frame;
									}
									if (activeSequence[menuIndex] == 1014)
									{
										clearSaveData ();
										retryCount++;
										playTime = 0L;
										restoreState ();
										resumeMode = 2;
										setScreen (5);
									}
									break frame;
								}
							} else
							{
								if (!wasKeyTapped (65536))
									break frame;
								// Inside case 14 the screen is 14, so this test is always false
								// and "back" returns to previousScreen.
								if (screen == 17)
								{
									setScreen (6);
									break frame;
								}
							}
							setScreen (previousScreen);
							break frame;

						// level results
						case 15:
							// For 20 ticks a confirm press only jumps the timer to 20; a second
							// press is needed to leave the results.
							if (++resultTimer < 20)
							{
								if (wasKeyTapped (49184))
								{
									resultTimer = 20;
									break frame;
								}
							} else
							if (wasKeyTapped (49184))
							{
								// coinTotal 9 is the last slot; the first time it shows screen 23
								// and sets inMenu2, which enables the third option elsewhere.
								if (coinTotal == 9)
								{
									if (!inMenu2)
									{
										setScreen (23);
										inMenu2 = true;
										choiceIndex = 2;
										saveGame ();
									} else
									{
										GameScreen.launch (GloftMUM3.instance, GloftMUM3.gameCanvas);
										playMusic (-1, -1);
										if (!GameScreen.startGame (GloftMUM3.instance))
											setScreen (6);
										else
											setScreen (25);
									}
								} else
								{
									advanceSlot ();
								}
								retryCount = 0;
								dragTotal = 0;
								playTime = 0L;
								break frame;
							}
							if (resultTimer % 5 == 0 && resultTimer <= 20)
								actionPending = true;
							if (resultTimer >= 20)
							{
								if (coinTotal == 9)
									playMusic (1037, -1);
								else
									playMusic (1037, 1013);
							}
							break frame;

						// options
						case 16:
							if (wasKeyTapped (65536))
							{
								if (previousScreen == 11)
									setScreen (11);
								else
								if (previousScreen == 18)
									setScreen (18);
								else
									setScreen (6);
								saveGame ();
							} else
							if (wasKeyTapped (49184) && (!inMenu || flagFullScreen))
							{
								if (states[menuIndex] == 1055)
								{
									// Assignment inside the test: the new sound setting decides
									// whether a sound plays or the music stops.
									if (soundEnabled = !soundEnabled)
										playSound (12);
									else
										stopMusic ();
								} else
								if (states[menuIndex] == 1056)
								{
									flagOption = !flagOption;
								} else
								if (states[menuIndex] == 1065)
								{
									// Option 1065 cycles 0..1, or 0..2 once inMenu2 is set.
									if (++choiceIndex > (inMenu2 ? 2 : 1))
										choiceIndex = 0;
								} else
								if (states[menuIndex] == 1081)
								{
									setScreen (14);
									nextScreen = 1082;
								}
								actionPending = true;
							} else
							if (wasKeyTapped (1028) && !inMenu)
							{
								if (--menuIndex < 0)
									menuIndex = states.length - 1;
								actionPending = true;
							} else
							if (wasKeyTapped (2304) && !inMenu)
							{
								if (++menuIndex > states.length - 1)
									menuIndex = 0;
								actionPending = true;
							} else
							if (wasKeyTapped (4112))
							{
								if (states[menuIndex] == 1065 && --choiceIndex == -1)
									choiceIndex = inMenu2 ? 2 : 1;
							} else
							if (wasKeyTapped (8256) && states[menuIndex] == 1065 && ++choiceIndex > (inMenu2 ? 2 : 1))
							{
								choiceIndex = 0;
							}
							flagFullScreen = false;
							break frame;

						case 17:
							if (wasKeyTapped (65536))
							{
								playSound (19);
								setScreen (6);
								break frame;
							}
							if (wasKeyTapped (49184))
							{
								playSound (19);
								endFlag = true;
								setPhase (9);
								challengeStep = 10;
							}
							break frame;

						case 19:
							if (wasKeyTapped (65536))
								setScreen (16);
							break frame;

						case 20:
							if (wasKeyTapped (65536))
								setScreen (6);
							break frame;

						case 21:
							if (wasKeyTapped (1028))
							{
								if (--menuIndex < 0)
									menuIndex = states.length - 1;
								actionPending = true;
								break frame;
							}
							if (wasKeyTapped (2304))
							{
								if (++menuIndex > states.length - 1)
									menuIndex = 0;
								actionPending = true;
								break frame;
							}
							if (wasKeyTapped (65536))
							{
								setScreen (6);
								break frame;
							}
							// Entry 2 can only be picked once inMenu2 is set.
							if (wasKeyTapped (49184) && (menuIndex != 2 || inMenu2))
							{
								coinTotal = 0;
								choiceIndex = menuIndex;
								setPhase (5);
								menuIndex = 0;
								actionPending = true;
							}
							break frame;

						case 22:
							if (wasKeyTapped (4112))
							{
								// This screen's cursor wraps over cellSpacing entries, not the
								// menu length.
								if (--menuIndex < 0)
									menuIndex = cellSpacing - 1;
								actionPending = true;
								break frame;
							}
							if (wasKeyTapped (8256))
							{
								if (++menuIndex > cellSpacing - 1)
									menuIndex = 0;
								actionPending = true;
								break frame;
							}
							if (wasKeyTapped (65536))
								setScreen (previousScreen);
							break frame;

						case 23:
							if (wasKeyTapped (49184))
							{
								GameScreen.launch (GloftMUM3.instance, GloftMUM3.gameCanvas);
								playMusic (-1, -1);
								if (GameScreen.startGame (GloftMUM3.instance))
									setScreen (25);
								else
									setScreen (6);
							}
							break frame;

						case 25:
							if (wasKeyTapped (49184))
							{
								if (GameScreen.startGame (GloftMUM3.instance))
								{
									setScreen (24);
									gameLoaded = true;
									saveGame ();
									playMusic (-1, -1);
									GameScreen.launch (GloftMUM3.instance, GloftMUM3.gameCanvas);
								} else
								{
									setScreen (6);
								}
							}
							break frame;

						case 26:
							// loadStep keeps counting from the loading screen and is reset to 0
							// when leaving this screen.
							if (loadStep++ > 30)
							{
								updateActors ();
								setScreen (27);
								logoLayer = null;
								logoSprite = null;
								loadStep = 0;
							}
							break frame;

						case 27:
							updateEnding ();
							break frame;

						default:
							break frame;
						}
						// Only screens that reach here with a plain break (cases 5 and 8) get
						// dialog, camera and world updates; every other case leaves with break
						// frame.
						if (dialogOpen)
							updateDialog ();
						if (!cameraFrozen)
						{
							if (shaking)
							{
								int sine = sinDegrees (90 * shakeStep);
								// Shake offset decays linearly with shakeStep: amplitude is 7
								// pixels times (shakeLength - shakeStep)/shakeLength, scaled by a
								// sine in 8.8 fixed point. With shakeLength 10 and shakeStep 2,
								// sine of 180 degrees, the term is 7*8*sine>>8 then divided by 10.
								// shakeLength must not be zero or this divides by zero.
								int offset = (7 * (shakeLength - shakeStep) * sine >> 8) / shakeLength;
								cameraY = offset + cameraY + randomInRange (0, 0);
								if (++shakeStep > shakeLength)
									stopEffect ();
							}
							// A selected sprite that stopped being active is released here, so
							// selectTarget never points to an inactive sprite for more than a
							// frame.
							if (selectTarget != null && !selectTarget.isActive ())
							{
								selectTarget.deactivate ();
								selectTarget.state = 0;
								selectTarget = null;
							}
							switch (cameraMode)
							{
							// camera follows the player
							case 0:
							{
								if (isGameOver ())
								{
									if (Sprite.player.params[8] != 15 && Sprite.player.params[8] != 1 && Sprite.player.params[8] != 0)
									{
										if (Sprite.player.params[8] >= 7 && Sprite.player.params[8] <= 9)
											targetX = (Sprite.player.posX >> 8) - 184;
										else
											targetX = (Sprite.player.posX >> 8) - 120;
									} else
									{
										targetX = (Sprite.player.posX >> 8) - 60;
									}
								} else
								{
									if (focusCount == 0)
									{
										// Focus point is the midpoint of the player's posX and
										// bounds[2], in 8.8 fixed point; the target blends 65%
										// player and 35% focus, and the result is shifted to
										// pixels before the screen offset.
										focusX = (Sprite.player.posX + ((Sprite) Sprite.player).bounds[2]) / 2;
										focusY = ((Sprite) Sprite.player).bounds[3];
										// Flag bit 1 selects facing direction; the two offsets, 93
										// and 146, place the player on different sides of the
										// 240-wide view.
										if ((Sprite.player.flags & 1) == 0)
											targetX = ((Sprite.player.posX + ((Sprite) Sprite.player).bounds[2]) / 2 * 65 / 100 + focusX * 35 / 100 >> 8) - 93;
										else
											targetX = ((Sprite.player.posX + ((Sprite) Sprite.player).bounds[2]) / 2 * 65 / 100 + focusX * 35 / 100 >> 8) - 146;
									} else
									{
										// Focus sums collected over focusCount points are averaged
										// here; focusCount 0 is handled above to avoid a division
										// by zero.
										focusX /= focusCount;
										focusY /= focusCount;
										if ((Sprite.player.flags & 1) == 0)
											targetX = ((Sprite.player.posX + ((Sprite) Sprite.player).bounds[2]) / 2 * 65 / 100 + focusX * 35 / 100 >> 8) - 93;
										else
											targetX = ((Sprite.player.posX + ((Sprite) Sprite.player).bounds[2]) / 2 * 65 / 100 + focusX * 35 / 100 >> 8) - 146;
									}
									// A partner overrides the blended target, and the partner's
									// facing decides the offset.
									if (Sprite.player.hasPartner ())
									{
										if ((((Sprite) Sprite.player).partner.flags & 1) == 0)
											targetX = (Sprite.player.posX >> 8) - 48;
										else
											targetX = (Sprite.player.posX >> 8) - 192;
									}
								}
								if (isGameOver ())
								{
									if (Sprite.player.params[8] >= 3 && Sprite.player.params[8] <= 5)
										targetY = (Sprite.player.posY >> 8) - 308;
									else
									if (Sprite.player.params[8] >= 11 && Sprite.player.params[8] <= 13)
										targetY = (Sprite.player.posY >> 8) - 100;
									else
										targetY = (Sprite.player.posY >> 8) - 200;
								} else
								if (Sprite.player.isStationary ())
								{
									targetY = (Sprite.player.posY >> 8) - 200;
								} else
								{
									targetY = (((Sprite) Sprite.player).bounds[3] * 65 / 100 + focusY * 35 / 100 >> 8) - 240;
								}
								targetX = clamp (targetX, cameraMinX, cameraMaxX);
								targetY = clamp (targetY, cameraMinY, cameraMaxY);
								int distX = targetX - cameraX;
								int distY = targetY - cameraY;
								int maxStepX = scaleStep (distX);
								int maxStepY = scaleStep (distY);
								if (isGameOver ())
								{
									// Camera step follows player speed params 14 and 15, which are
									// shifted down twice by 8; the extra 4 pixels let the camera
									// catch up rather than trail at the same speed.
									stepX = Sprite.player.params[14] * 100 >> 8 >> 8;
									stepY = Sprite.player.params[15] * 100 >> 8 >> 8;
									// Snaps to the target once within one step, so the camera
									// never overshoots and oscillates.
									if ((cameraX - targetX > 0 ? cameraX - targetX : -(cameraX - targetX)) > (stepX > 0 ? stepX : -stepX) + 4)
									{
										if (cameraX < targetX)
											cameraX += (stepX > 0 ? stepX : -stepX) + 4;
										else
											cameraX -= (stepX > 0 ? stepX : -stepX) + 4;
									} else
									{
										cameraX = targetX;
									}
									if ((cameraY - targetY > 0 ? cameraY - targetY : -(cameraY - targetY)) > (stepY > 0 ? stepY : -stepY) + 4)
									{
										if (cameraY < targetY)
										{
											cameraY += (stepY > 0 ? stepY : -stepY) + 4;
											// break leaves the cameraMode switch; the shared clamp
											// below still runs.
											break;
										}
										cameraY -= (stepY > 0 ? stepY : -stepY) + 4;
										break;
									}
									cameraY = targetY;
									break;
								}
								if (Sprite.player.state != 19 && Sprite.player.state != 4)
								{
									// Step accelerates by 3 pixels per frame towards the target
									// and is capped at the scaled maximum for the remaining
									// distance, giving an ease-in and ease-out.
									stepX = clamp (stepX += maxStepX > 0 ? 3 : -3, -(maxStepX > 0 ? maxStepX : -maxStepX), maxStepX > 0 ? maxStepX : -maxStepX);
									stepY = clamp (stepY += maxStepY > 0 ? 3 : -3, -(maxStepY > 0 ? maxStepY : -maxStepY), maxStepY > 0 ? maxStepY : -maxStepY);
								} else
								{
									// In player states 19 and 4 the camera jumps to the full step
									// at once, without the acceleration.
									stepX = maxStepX;
									stepY = maxStepY;
								}
								// keep the movement direction towards the target
								if ((distX > 0 ? distX : -distX) > (distY > 0 ? distY : -distY))
								{
									// Scales the minor axis step by the ratio of distances so the
									// camera moves along the straight line to the target rather
									// than diagonally first. The divisor is nonzero here because
									// |distX| > |distY| >= 0.
									stepY = stepY * (distY > 0 ? distY : -distY) / (distX > 0 ? distX : -distX);
								} else
								if (distY != 0)
								{
									stepX = stepX * (distX > 0 ? distX : -distX) / (distY > 0 ? distY : -distY);
								}
								// With no horizontal player movement and no focus points, speed
								// decays by a quarter each frame, e.g. 8, 6, 4, 3, 2, 1, 0.
								if (!Sprite.player.isMovingX () && focusCount == 0)
									stepX = velocityX = velocityX * 3 / 4;
								else
									velocityX = stepX;
								if (!Sprite.player.isMovingY ())
									stepY = velocityY = velocityY * 3 / 4;
								else
									velocityY = stepY;
								cameraX += stepX;
								cameraY += stepY;
								break;
							}
							case 1:
								cameraX = cameraX2 >> 8;
								cameraY = cameraY2 >> 8;
								break;

							default:
								break;
							}
							// Final clamp keeps the 240x400 view inside the map of 22-pixel tiles;
							// a map narrower than 240 or shorter than 400 pixels gives a negative
							// upper bound, and the result then depends on clamp.
							cameraX = clamp (cameraX, 0, tilesPerRow * 22 - 240);
							cameraY = clamp (cameraY, 0, mapHeight * 22 - 400);
							// cameraOffset holds the visible rectangle in 8.8 fixed point,
							// matching sprite positions such as posX.
							cameraOffset[0] = cameraX << 8;
							cameraOffset[1] = cameraY << 8;
							cameraOffset[2] = cameraX + 240 << 8;
							cameraOffset[3] = cameraY + 400 << 8;
							// The clip rectangle extends the view by 168 pixels on each side, in
							// 8.8 fixed point, so sprites near the edge are still updated.
							clipRect[0] = cameraX - 168 << 8;
							clipRect[1] = cameraY - 168 << 8;
							clipRect[2] = cameraX + 240 + 168 << 8;
							clipRect[3] = cameraY + 400 + 168 << 8;
						}
						updateCamera (cameraX, cameraY);
						update ();
						updateTransition ();
						playTime += deltaTime;
					}
					if (popupState == 2 && wasKeyTapped (49184))
						popupState = -1;
				}
				catch (Exception exception)
				{
				}
				repaint ();
				serviceRepaints ();
				// lastFrameTime excludes the sleep: it is the work time of this frame only.
				lastFrameTime = System.currentTimeMillis () - lTime;
				long elapsed = System.currentTimeMillis () - lTime;
				// frame pacing
				try
				{
					// Sleeps so each frame lasts about frameCount*1000/15 ms; with frameCount 1
					// that is 66 ms. At least 1 ms is always slept so other threads get time even
					// when the frame overran.
					Thread.sleep (Math.max (1L, frameCount * 1000 / 15 - elapsed));
				}
				catch (Exception exception)
				{
				}
				// deltaTime covers work plus sleep, so timers that add it (playTime,
				// challengeTime) advance in real milliseconds.
				deltaTime = System.currentTimeMillis () - lTime;
			}
		}
		// The app is destroyed only after the loop sees exitRequested.
		GloftMUM3.instance.destroyApp (false);
	}
}
