/*
 * Runs a single-screen cannon game on a 176 by 208 display. onUpdate and drawGame both branch on
 * GameScreen.lastSlot (1 menu, 2 help text, 3 credits, 4 stage select, 5 battle, 6 game over, 7
 * high scores, 8 score upload), and the show methods and loadStage switch that slot and build the
 * sprites its screen needs. Each sprite is a short array made by renderer, with x and y at 1 and
 * 2, its set at 3, its animation at 4, a hit box at 16 to 19 and per-kind counters above that. In
 * battle, updateGame reads input, fires, moves the shells, blasts and items in drawList, runs wind
 * and supply drops, and spawns or moves the enemies in enemyList. Settings, the unlocked stage,
 * the top five scores, name and phone persist in the saveData property string, and a server reply
 * in the "MESG" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import cylalio.mobile.TileRenderer;
import cylalio.mobile.Util;
import cylalio.mobile.nokia.n60m2.GameScreen;

/**
 * drawTileRow, drawLayer and drawFrame are the TileRenderer methods; each receives a slot or type
 * number and branches on it to pick what to draw.
 */
public final class MainCanvas extends BaseGame implements TileRenderer
{
	// per weapon: { shot damage }, { blast damage }
	private final static short[][] weaponDamage = new short[][] { { 1, 2, 3, 3, 4 }, { 1, 1, 3, 2, 4 } };

	// shot direction per aim step: { dx }, { dy }
	private final static short[][] shotDirections = new short[][] { { 0, 5, 7, 9, 10, 9, 7 }, { 10, 9, 7, 5, 0, -5, -7 } };

	/**
	 * Created in onLoadFinished; until then it is null, which drawPaused checks to show the
	 * loading screen.
	 */
	SpriteEngine renderer;

	/**
	 * Chosen by pendingMenu: entry 0 when soft-left is pressed with an invalid number, entry 1
	 * when 0 is typed as the first digit. Field 99 fades the chosen one out.
	 */
	private final static String[] errorMessages = new String[] { "号码错误", "不能输入0开头的号码" };

	/**
	 * Passed to loadMusic. The track numbers used elsewhere are 0 in the menu, 1 in stages 0 to 8
	 * and 2 in stage 9. The pending tracks are 3 after a loss, 4 after a cleared stage and 5 after
	 * the last stage.
	 */
	public static final String[] soundPaths = { "/snd/copyright", "/snd/bg", "/snd/boss", "/snd/fail", "/snd/pass", "/snd/win" };

	// per level group and enemy type: { speed, health }
	private final static short levelConfig[][][] = {
			{ { 2, 2 }, { -1, 2 }, { -1, 2 }, { 3, 3 }, { 5, 4 }, { 2, 1 }, { 5, 1 }, { 0, 50 } },

			{ { 2, 3 }, { -1, 3 }, { -1, 3 }, { 4, 5 }, { 5, 6 }, { 2, 1 }, { 5, 1 }, { 0, 50 }, { 5, 2 } },

			{ { 2, 3 }, { -1, 3 }, { -1, 3 }, { 4, 5 }, { 5, 6 }, { 2, 1 }, { 5, 1 }, { 0, 50 }, { 5, 2 } },

			{ { 2, 3 }, { -1, 3 }, { -1, 5 }, { 3, 6 }, { 4, 8 }, { 2, 2 }, { 5, 1 }, { 0, 50 }, { 5, 2 } } };

	/**
	 * A 176 by 20 image holding the status bar. redrawStatusBar repaints backdropSprite into it,
	 * and paintGame copies it to y 188, the bottom 20 pixels.
	 */
	Image backBuffer;

	Graphics backGraphics;

	/**
	 * [0] plus Util.randomInt([2]) gives a gust length in updates, and [1] plus the same roll
	 * gives a calm length. [3] is the remaining gust count at which the direction is rolled again.
	 */
	private final static short delayTable[] = new short[] { 200, 100, 50, 100 };

	/**
	 * Counts in updates: [0] spawn gap, [1] gap between supply carriers, [2] double damage, [3]
	 * freeze, [4] boss summon cooldown, [5] hit cooldown on an enemy, [6] boss stun after a combo.
	 */
	private final static short timingTable[] = new short[] { 15, 50, 50, 100, 50, 8, 300, 50, 30 };

	static
	{
		short[] scoreValues = { 100, 200, 500 };
	}

	/**
	 * Three keys into timers. handleGameInput stops them on pause and restarts them on resume.
	 */
	private short[] timerKeys;

	private Font smallFont;

	private Font largeFont;

	/**
	 * Property string read and written through Util by numeric key: 0 sound on, 30 unlocked stage,
	 * 40 to 44 high scores, 50 name, 60 phone number.
	 */
	static String saveData;

	// characters cycled through by each digit key when typing a name
	char[][] keyTable;

	/**
	 * Candidate character of the current multi-tap press. Field 101 draws it blinking until it is
	 * committed.
	 */
	char currentKeyChar;

	short[] menuSprite;

	/**
	 * Maps an Integer key to a long[2] holding a running flag and a start time. startTimer and
	 * stopTimer return -1 when the key has no entry.
	 */
	Hashtable timers;

	// digit waiting to be appended to the phone number
	int selectedKey;

	short[] screenSprite;

	// countdown until the character being typed is committed
	int charTimer;

	/**
	 * keyRow is the digit key being cycled, and keyCol its position in keyTable[keyRow].
	 */
	int keyRow;

	int keyCol;

	/**
	 * The three help page layouts are layoutText metric arrays, filled by the layout-only pass of
	 * drawLayer.
	 */
	int[] helpPage2Layout;

	private short[] bossAttackSprite;

	private short[] mapSprite;

	private short[] fifthWeaponIcon;

	private short[] bombIcon;

	private short[] playerSprite;

	private short[] hudSprite;

	// wind drift applied to moving objects: { dx, dy }
	private short[] scrollOffset;

	private short[] cursorSprite;

	private short[] carriedBombSprite;

	private short[] lifeSprite;

	private short[] thirdWeaponIcon;

	private short[] gameOverSprite;

	private short[] creditsSprite;

	private short[] defaultWeaponIcon;

	private short[] itemSprite;

	private short[] overlaySprite;

	private short[] flashSprite;

	int[] helpPage1Layout;

	private short[] secondWeaponIcon;

	private short[] backdropSprite;

	private short[] groundSprite;

	private short[] highlightSprite;

	private String[] dialogLines;

	int pendingMenu;

	private short[] menuScreenSprite;

	private Vector menuItems;

	private short[] infoScreenSprite;

	private short[] explosionSprite;

	private short[] particleSprite;

	private short[] leftSoftKeySprite;

	/**
	 * [0] is where the selected stage name was drawn, [1] the left arrow and [2] the right arrow.
	 * drawTextPage writes them; drawLayer type 3 and animateStageSelect read them.
	 */
	private int[][] textBounds;

	int[] helpPage3Layout;

	int[] highScores;

	private short[] rightSoftKeySprite;

	private short[] cannonSprite;

	private short[] arrowLeftSprite;

	private short[] arrowRightSprite;

	private short[] stageSelectSprite;

	/**
	 * Half width and half height of part 0 of sets 4 to 12, indexed by enemy type (data[29]).
	 * Movement uses them as the margin from the screen edges and the floor.
	 */
	private short[][] enemyHalfSizes;

	private short[] fadeSprite;

	private short[] sparkSprite;

	private short[] bannerSprite;

	private short[] fourthWeaponIcon;

	private short[] bottomBarSprite;

	private short[] windDirectionSprite;

	private short[] windSprite;

	private short[] stageSprite;

	/**
	 * The layoutText metrics of the page on screen: help text in the info screen, or the stage
	 * list in stage select.
	 */
	private int[] scrollLines;

	private boolean inSubScreen;

	private boolean inGame;

	/**
	 * Set all true by loadStage. Entry 0 is cleared by the first gust (banner 6), 1 by the first
	 * second-weapon pickup (banner 7) and 2 by the first bomb pickup (banner 8), so each banner
	 * shows once.
	 */
	private boolean[] objectiveDone;

	private boolean battlePaused;

	private boolean waitingPlayer;

	private boolean textShown;

	private boolean bossSummoning;

	private boolean frozen;

	private boolean stageEnding;

	private boolean scrolling;

	/**
	 * Boss stage token. It is set when an attack marker starts or a routed enemy is summoned. It
	 * is cleared when a waiting minion on the marker's row starts its pass, so one pass is
	 * launched per marker.
	 */
	private boolean shotReady;

	boolean hasScore;

	boolean showingMessage;

	private int leftPos;

	private int rightPos;

	/**
	 * Shell damage dealt to the boss since the last stun. At 10 or more the boss is stunned and
	 * this restarts at 0.
	 */
	private int comboCount;

	int dialogTimer;

	private int weaponIndex;

	/**
	 * Counted enemies alive. spawnEnemy raises it for types other than 5, 6 and 8; a death or a
	 * bomb lowers it. In stage 9 it counts minions.
	 */
	private int killCount;

	/**
	 * Shots fired this stage, the divisor of the stage bonus in checkStageEnd.
	 */
	int shotCount;

	private int lastItem;

	private int floorY;

	/**
	 * Vertical view offset, moved in steps of 4 within 0 to 104 by up and down. Slots 9 to 12 and
	 * new shells are shifted by it.
	 */
	private int scrollY;

	int savedScore;

	/**
	 * Enemies still to defeat. drawTileRow slot 15 shows them as dots in rows of ten, at most 30.
	 */
	private int enemiesLeft;

	private int menuIndex;

	private int stage;

	/**
	 * Highest stage saved at key 30; stage select cannot move past it.
	 */
	private int unlockedStage;

	/**
	 * Selected row in stage select, 0 to unlockedStage; scrollPos is its row within the visible
	 * window.
	 */
	private short scrollStep;

	private int leftLimit;

	private int rightLimit;

	/**
	 * Enemies spawned this stage, checked against the quota in spawnEnemies.
	 */
	private int spawnCount;

	int score;

	private short scrollPos;

	private int spawnDelay;

	private int rightLimit2;

	private int topLeftLane;

	private int topRightLane;

	/**
	 * Index into renderer.texts of the banner text drawn by drawLayer type 4.
	 */
	private int bannerTable;

	/**
	 * stage / 3, the group used for levelConfig and BaseGame.spawnCounts and routes.
	 */
	private int difficulty;

	/**
	 * stage % 3; each step adds 5 to the stage's quota.
	 */
	private int stageInStage;

	/**
	 * Shells (set 23), blasts (set 19) and items (set 24); updateShots branches on the set.
	 */
	private Vector drawList;

	private Vector enemyList;

	int scoreIndex;

	String messageLines[];

	/**
	 * cameraX and cameraY slide the chosen stage name and its arrows during animateStageSelect.
	 */
	private short cameraX;

	private short cameraY;

	String nameBuffer;

	String phoneNumber;

	short[] arrowSprite;

	String profileData;

	String[] scoreLabels;

	String serverMessage;

	String rankText;

	String messageText;

	String tipText;

	int[] textLayout;

	/**
	 * Path sent with each upload request to uploadHost.
	 */
	String serverPath = "/SHP00007/nsusl";

	private String pressedText;

	short[] hintSprite;

	/**
	 * In the constructor, -1 marks "none" for four fields: dialogTimer (no error fading),
	 * scoreIndex (no status line), pendingMenu (no error) and selectedKey (no digit waiting). Row
	 * n of keyTable holds the letters of digit key n followed by the digit itself.
	 */
	public MainCanvas(MIDlet midlet)
	{
		super(midlet);
		inGame = false;
		inSubScreen = false;
		scrollOffset = new short[2];
		enemyHalfSizes = new short[9][2];
		timerKeys = new short[3];
		dialogTimer = -1;
		timers = new Hashtable();
		new Hashtable();
		phoneNumber = "";
		nameBuffer = "";
		profileData = "";
		messageText = "";
		tipText = "";
		rankText = "";
		serverMessage = "";
		scoreIndex = -1;
		pendingMenu = -1;
		selectedKey = -1;
		showingMessage = false;
		keyTable = new char[][] { { '0' }, { '1' }, { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' } };
	}

	/**
	 * In stage 9, playerSprite is the boss. Its [22] counts live minions, [23] is health, [24] the
	 * summon cooldown and [25] the stun countdown. The first block summons while play is not
	 * frozen or waiting. The second block lets a waiting minion start its pass once the attack
	 * marker has finished, and updateEnemies then moves everything.
	 */
	private void updateBossStage()
	{
		if (!frozen && !waitingPlayer)
		{
			if (playerSprite[24] > 0)
			{
				playerSprite[24]--;
			}
			else
			{
				// Summons only while fewer than 5 minions are alive and the boss has health left.
				if (playerSprite[22] < 5 && playerSprite[23] > 0)
				{
					// While bossSummoning is true the boss calls a type 1 or 2 each cooldown. After
					// a combo clears it, only one routed enemy is spawned per attack marker, gated
					// by shotReady.
					if (bossSummoning)
					{
						spawnEnemy(Util.randomInt(2) + 1);
						playerSprite[22]++;
						playerSprite[24] = timingTable[4];
					}
					else if (SpriteEngine.isStopped(bossAttackSprite))
					{
						if (!shotReady)
						{
							spawnEnemy(BaseGame.routes[difficulty][Util.randomInt(BaseGame.routes[difficulty].length)]);
							shotReady = true;
							playerSprite[22]++;
							playerSprite[24] = timingTable[4];
						}
					}
				}
			}

			if (playerSprite[23] > 0)
			{
				// Only in frame set 1, which follows a combo: the stun must count down first, and
				// bossSummoning is set again here, which lets the next combo be counted.
				if (playerSprite[4] == 1)
				{
					if (playerSprite[25] > 0)
						playerSprite[25]--;
					else
					{
						if (!bossSummoning)
						{
							renderer.play(playerSprite, 1, -1, 0, -1, 0);
							bossSummoning = true;
						}

						if (SpriteEngine.isStopped(playerSprite) && bossSummoning)
						{
							renderer.play(playerSprite, 0, 2, 0, -1, 0);
						}
					}
				}
			}
		}

		// Runs only once the marker animation has finished. A waiting minion (data[35] 0) of set
		// 4, 7 or 8 on the marker's row starts a pass if it sits off the left edge while the
		// marker is under x 10, or past x 140 while the marker is too. It uses up the token.
		if (SpriteEngine.isStopped(bossAttackSprite))
		{
			for (int idx = 0; idx < enemyList.size(); idx++)
			{
				short[] data = (short[]) enemyList.elementAt(idx);

				if (data[3] != 11 && data[3] != 12)
				{
					if (data[4] == 2)
					{
						continue;
					}
					else if (!frozen && !waitingPlayer)
					{
						if (data[3] == 4 || data[3] == 7 || data[3] == 8)
						{
							if (data[35] == 0)
							{
								if (bossAttackSprite[2] == data[2])
								{
									if ((data[1] < 0 && bossAttackSprite[1] < 10) || (data[1] > 140 && bossAttackSprite[1] > 140))
									{
										if (shotReady)
										{
											// Minions spawn with a negative speed. State 2, which
											// subtracts it, carries a minion parked a full width
											// past the left edge rightward; state 1 carries the
											// others leftward.
											if (data[1] <= -2 * enemyHalfSizes[data[29]][0])
											{
												data[35] = 2;
												shotReady = false;
											}
											else
											{
												data[35] = 1;
												shotReady = false;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Runs even while frozen, since updateEnemies checks frozen itself but still counts down
		// cooldowns and removes the dead.
		updateEnemies();
	}

	/**
	 * Inclusive box test on [16] left, [17] right, [18] top and [19] bottom. A sprite with no box
	 * gets left 32767 and right -32768 from attachSprite, so it does not overlap ordinary boxes.
	 */
	private static boolean overlaps(short[] first, short[] second)
	{
		return first[16] <= second[17] && first[17] >= second[16] && first[18] <= second[19] && first[19] >= second[18];
	}

	/**
	 * Slots 1 to 5 draw the weapon icons and mark the one equal to weaponIndex. Slots 6 and 7 draw
	 * the wind gauge and its direction, the latter hidden while calm. Slots 8 to 11 are HUD
	 * sprites, 12 places the cannon, 13 shows the last item picked up, 14 a carrier's bomb, 15 the
	 * enemies-left dots and 16 the bomb stock.
	 */
	public final void drawTileRow(Graphics gfx, short[] sprite, int originX, int originY, int x, int y, int slot, int index)
	{
		if (slot == 1)
		{
			renderer.drawSprite(gfx, defaultWeaponIcon, x, y);
			if (weaponIndex == 0)
			{
				renderer.drawSprite(gfx, highlightSprite, x, y);
			}
		}
		else if (slot == 2)
		{
			renderer.drawSprite(gfx, secondWeaponIcon, x, y);
			if (weaponIndex == 1)
			{
				renderer.drawSprite(gfx, highlightSprite, x, y);
			}
		}
		else if (slot == 3)
		{
			renderer.drawSprite(gfx, thirdWeaponIcon, x, y);
			if (weaponIndex == 2)
			{
				renderer.drawSprite(gfx, highlightSprite, x, y);
			}
		}
		else if (slot == 4)
		{
			renderer.drawSprite(gfx, fourthWeaponIcon, x, y);
			if (weaponIndex == 3)
			{
				renderer.drawSprite(gfx, highlightSprite, x, y);
			}
		}
		else if (slot == 5)
		{
			renderer.drawSprite(gfx, fifthWeaponIcon, x, y);
			if (weaponIndex == 4)
			{
				renderer.drawSprite(gfx, highlightSprite, x, y);
			}
		}
		else if (slot == 6)
		{
			renderer.drawSprite(gfx, windSprite, x, y);
		}
		else if (slot == 7 && windSprite[16] != -1)
		{
			renderer.drawSprite(gfx, windDirectionSprite, x, y);
		}

		// Slots 9, 10 and 11 follow scrollY like the field; the other slots do not.
		if (slot == 8)
		{
			renderer.drawSprite(gfx, lifeSprite, x, y);
		}
		else if (slot == 11)
		{
			renderer.drawSprite(gfx, hudSprite, x, y - scrollY);
			if (hudSprite[4] != 1)
			{
				renderer.drawSprite(gfx, cursorSprite, x, y - scrollY);
			}
		}
		else if (slot == 10)
		{
			renderer.drawSprite(gfx, sparkSprite, x, y - scrollY);
		}
		else if (slot == 9)
		{
			renderer.drawSprite(gfx, explosionSprite, x, y - scrollY);
		}
		else if (slot == 12)
		{
			// The cannon is placed by the layout rather than by game code: its x and y are copied
			// from where this slot falls, less scrollY.
			cannonSprite[1] = (short) x;
			cannonSprite[2] = (short) (y - scrollY);
		}
		else if (slot == 13)
		{
			// Rebuilt on each draw so its animation is lastItem, the kind of the last pickup.
			flashSprite = renderer.createSprite(0, 0, 22, lastItem, 0, 0, -1, 0);
			renderer.drawSprite(gfx, flashSprite, x, y);
		}
		else if (slot == 14)
		{
			// A set-7 carrier holding a bomb (data[30]) draws it until maybeDropBomb sets
			// data[31]. The next draw clears the payload and spawns a type 8 falling bomb at the
			// carrier's screen position. spawnEnemy appends to enemyList, so the last element is
			// that bomb.
			if (sprite[30] != 0 && sprite[3] == 7)
			{
				if (sprite[31] == 0)
				{
					renderer.drawSprite(gfx, carriedBombSprite, sprite[1] + x, sprite[2] + y);
				}
				else
				{
					sprite[30] = 0;

					spawnEnemy(8);

					((short[]) enemyList.elementAt(enemyList.size() - 1))[1] = (short) (originX + x);
					((short[]) enemyList.elementAt(enemyList.size() - 1))[2] = (short) (originY + y);
				}
			}
		}
		else if (slot == 15)
		{
			// Up to 30 dots, ten per row, 3 pixels apart with rows 4 pixels apart. For example, 23
			// left gives rows of 10, 10 and 3.
			for (int count = 0; count < enemiesLeft; ++count)
			{
				if (count < 10)
				{
					renderer.drawSprite(gfx, particleSprite, x + 3 * count, y);
				}
				else if (count < 20)
				{
					renderer.drawSprite(gfx, particleSprite, x + 3 * (count - 10), y + 4);
				}
				else if (count < 30)
				{
					renderer.drawSprite(gfx, particleSprite, x + 3 * (count - 20), y + 8);
				}
			}
		}
		else if (slot == 16)
		{
			if (bombIcon == null)
				bombIcon = renderer.createSprite(0, 0, 13, 1, 0, 0, -1, 0);

			// index 1 to 3 is the icon position, and icon n shows while more than n - 1 bombs are
			// stocked. For example, 2 bombs light icons 1 and 2.
			if (index == 1 && cannonSprite[26] > 0)
			{
				renderer.drawSprite(gfx, bombIcon, x, y);
			}

			if (index == 2 && cannonSprite[26] > 1)
			{
				renderer.drawSprite(gfx, bombIcon, x, y);
			}

			if (index == 3 && cannonSprite[26] > 2)
			{
				renderer.drawSprite(gfx, bombIcon, x, y);
			}
		}
	}

	/**
	 * type picks the field to draw. In type 1 a null gfx means a layout-only pass. With null data,
	 * the three help pages in renderer.texts[1..3] are wrapped in place and their layouts cached in
	 * helpPage1Layout, helpPage2Layout and helpPage3Layout, which handleMenuInput later passes to
	 * showInfo.
	 */
	public final void drawLayer(Graphics gfx, int textIndex, short[] data, int itemIndex, int offsetX, int offsetY, int x, int y, int width, int height, int drawStyle, int drawMode, int color, int secondaryColor, int anchor, int type)
	{
		if (type == 1)
		{
			if (gfx == null)
			{
				if (data == null)
				{
					// The help pages are wrapped in place in renderer.texts, and the layouts are
					// computed from the wrapped lines.
					renderer.texts[1] = wrapText(smallFont, renderer.texts[1], width, true);
					renderer.texts[2] = wrapText(smallFont, renderer.texts[2], width, true);
					renderer.texts[3] = wrapText(smallFont, renderer.texts[3], width, true);
					helpPage1Layout = layoutText(smallFont, renderer.texts[1], width, height);
					helpPage2Layout = layoutText(smallFont, renderer.texts[2], width, height);
					helpPage3Layout = layoutText(smallFont, renderer.texts[3], width, height);
				}
				else
				{
					// With data given, this wraps and lays out the current dialog lines. showInfo
					// triggers such a pass, with a null Graphics, when it has no cached layout.
					dialogLines = wrapText(smallFont, dialogLines, width, true);
					scrollLines = layoutText(smallFont, dialogLines, width, height);
				}
			}
			else
			{
				drawTextLines(gfx, dialogLines, scrollLines, x, y, drawStyle, drawMode, color, secondaryColor, false);
			}
		}
		else if (type == 2)
		{
			// The stage list is laid out once per stage-select visit, because showStageSelect
			// clears textShown.
			if (!textShown)
			{
				scrollLines = layoutText(largeFont, renderer.texts[5], width, height);
				textShown = true;
			}

			// scrollPos is passed as the selected row, and inSubScreen picks the large font.
			drawTextPage(gfx, renderer.texts[5], scrollLines, x, y, width, height, true, drawStyle, drawMode, color, secondaryColor, true, scrollPos, inSubScreen);
		}
		else if (type == 3)
		{
			// During the slide, the stage name and arrows are redrawn at the spots drawTextPage
			// recorded, moved by cameraX and cameraY.
			SpriteEngine.drawText(gfx, pressedText, textBounds[0][0], textBounds[0][1] + cameraY, drawStyle, drawMode, color, secondaryColor, anchor);

			renderer.drawSprite(gfx, arrowLeftSprite, textBounds[1][0] - cameraX, textBounds[1][1] + cameraY);

			renderer.drawSprite(gfx, arrowLeftSprite, textBounds[2][0] + cameraX, textBounds[2][1] + cameraY);
		}
		else if (type == 4)
		{
			// The banner text is wrapped again on every draw from renderer.texts[bannerTable].
			String[] lines = wrapText(smallFont, renderer.texts[bannerTable], width, true);

			renderer.drawLines(gfx, lines, x, y, 0, lines.length, drawStyle, drawMode, color, secondaryColor, 20);
		}
		else if (5 == type)
		{
			renderer.drawLines(gfx, scoreLabels, x + offsetX, y + offsetY, width, height, 0, 5, drawStyle, drawMode, color, secondaryColor, anchor);
		}
		else if (type == 6)
		{
			if (hasScore)
			{
				// With a score saved, this draws the label renderer.texts[textIndex][5], a colon
				// and the score.
				SpriteEngine.drawText(gfx, new StringBuffer().append(renderer.texts[textIndex][5]).append(":").append(score).toString(), x, y, drawStyle, drawMode, color, secondaryColor, anchor);
			}
		}
		else if (100 == type)
		{
			SpriteEngine.drawText(gfx, phoneNumber, x + offsetX, y + offsetY, drawStyle, drawMode, color, secondaryColor, anchor);
		}
		else if (99 == type)
		{
			// dialogTimer starts at the value passed as color, drops by 10 per draw and is used as
			// the text color, so the error fades. At 0 or below, both it and pendingMenu return to
			// -1. For example, 100 gives ten draws before the message clears.
			if (pendingMenu != -1)
			{
				if (dialogTimer == -1)
				{
					dialogTimer = color;
				}
				else
				{
					dialogTimer -= 10;

					if (dialogTimer <= 0)
					{
						dialogTimer = -1;
						pendingMenu = -1;

						return;
					}
				}

				SpriteEngine.drawText(gfx, errorMessages[pendingMenu], x + offsetX, y + offsetY, drawStyle, drawMode, dialogTimer, secondaryColor, anchor);
			}
		}
		else if (94 == type)
		{
			SpriteEngine.drawText(gfx, messageText, x + offsetX + (width >> 1), y + offsetY + (height >> 1), drawStyle, drawMode, color, secondaryColor, anchor);
		}
		else if (95 == type)
		{
			SpriteEngine.drawText(gfx, tipText, x + offsetX + (width >> 1), y + offsetY + (height >> 1), drawStyle, drawMode, color, secondaryColor, anchor);
		}

		else if (GameScreen.lastSlot != 5)
		{
			// Outside battle, the remaining field numbers go to drawFormField.
			drawFormField(gfx, offsetX, offsetY, x, y, width, height, drawStyle, drawMode, color, secondaryColor, anchor, type);
		}
	}

	/**
	 * Slot -1 draws the soft-key hints. drawSoftKey draws its sprite when keyId equals -key for
	 * side 17 or +key for side 18; for example, keyId -3 draws leftSoftKeySprite. On the upload
	 * screen, its arrow and menu sprites stand in.
	 */
	public final void drawFrame(Graphics gfx, int originX, int originY, int x, int y, int slot, int keyId)
	{
		if (slot == -1)
		{
			if (GameScreen.lastSlot != 8)
			{
				drawSoftKey(gfx, keyId, originX + x, originY + y, 3, 17, leftSoftKeySprite);
				drawSoftKey(gfx, keyId, originX + x, originY + y, 3, 18, rightSoftKeySprite);
			}
			else
			{
				drawSoftKey(gfx, keyId, originX + x, originY + y, 3, 17, arrowSprite);
				drawSoftKey(gfx, keyId, originX + x, originY + y, 3, 18, menuSprite);
				drawSoftKey(gfx, keyId, originX + x, originY + y, 2, 18, menuSprite);
			}

			drawSoftKey(gfx, keyId, originX + x, originY + y, 2, 18, menuSprite);

			drawSoftKey(gfx, keyId, originX + x, originY + y, 7, 17, hintSprite);
			drawSoftKey(gfx, keyId, originX + x, originY + y, 7, 18, menuSprite);
		}
	}

	/**
	 * Returns scroll metrics: [0] highlighted line, [1] and [2] lowest and highest first line, [3]
	 * widest line, [4] height of the lines that fit, [5] line height. The rest are [6] and [7]
	 * centring offsets, [8] line count, [9] page count, [10] lines per screen and [11] first
	 * visible line. Example: 25 lines, height 100 and a 16-pixel font give 6 per screen, [2] 19,
	 * [4] 96, [7] 2 and [9] 5.
	 */
	private static int[] layoutText(Font font, String[] lines, int width, int height)
	{
		int maxWidth = 0;
		int lineCount;
		int linesPerScreen;
		int textBlockHeight;
		for (int i = 0; i < lines.length; i++)
		{
			lineCount = font.stringWidth(lines[i]);
			if (lineCount > maxWidth)
				maxWidth = lineCount;
		}

		// When every line fits, [2] is negative, so scrollDown never advances.
		lineCount = lines.length;
		linesPerScreen = height / font.getHeight();
		textBlockHeight = linesPerScreen * font.getHeight();

		int[] metrics = new int[12];
		metrics[0] = 0;
		metrics[11] = 0;
		metrics[1] = 0;
		metrics[2] = lineCount - linesPerScreen;
		metrics[8] = lineCount;
		metrics[3] = maxWidth;
		metrics[4] = textBlockHeight;
		metrics[6] = (width - maxWidth) / 2;
		metrics[7] = (height - textBlockHeight) / 2;
		metrics[9] = (lineCount - 1) / linesPerScreen + 1;
		metrics[10] = linesPerScreen;
		metrics[5] = font.getHeight();
		return metrics;
	}

	/**
	 * Draws the stage list from line metrics[11], centred when centered is set; selected is
	 * compared with the row on screen, not the line index. The selected row swaps color3 and
	 * color4 and gets arrows 12 pixels to each side. Its positions go to textBounds and its text
	 * to pressedText. Other rows are white up to unlockedStage and color3 beyond it.
	 */
	private void drawTextPage(Graphics gfx, String[] lines, int[] metrics, int x, int y, int screenWidth, int screenHeight, boolean centered, int color1, int color2, int color3, int color4,
			boolean spread, int selected, boolean useLargeFont)
	{
		Font font;
		if (useLargeFont)
			font = this.largeFont;
		else
			font = smallFont;

		gfx.setClip(x, y, screenWidth, screenHeight);

		int lineHeight;
		// When all lines fit and spread is set, rows are spaced to fill the page. For example,
		// height 120 with 4 lines of 16 gives 16 + (120 - 64) / 4 - 1 = 29 pixels per row.
		if (metrics[10] > lines.length && spread)
			lineHeight = metrics[5] + (screenHeight - metrics[5] * lines.length) / lines.length - 1;
		else
			lineHeight = metrics[5];

		for (int idx = 0; idx < metrics[10] && idx + metrics[11] < lines.length; ++idx)
		{
			if (centered)
			{
				if (idx == selected)
				{
					SpriteEngine.drawText(gfx, lines[idx + metrics[11]], x + (screenWidth - font.stringWidth(lines[idx + metrics[11]])) / 2, y + lineHeight / 2, color1, color2, color4, color3, 6);

					textBounds[0][0] = x + (screenWidth - font.stringWidth(lines[idx + metrics[11]])) / 2;
					textBounds[0][1] = y + lineHeight / 2;

					pressedText = lines[idx + metrics[11]];

					renderer.drawSprite(gfx, arrowLeftSprite, x + (screenWidth - font.stringWidth(lines[idx + metrics[11]])) / 2 - 12, y + lineHeight / 4);

					textBounds[1][0] = x + (screenWidth - font.stringWidth(lines[idx + metrics[11]])) / 2 - 12;
					textBounds[1][1] = y + lineHeight / 4;

					renderer.drawSprite(gfx, arrowRightSprite, x + (screenWidth + font.stringWidth(lines[idx + metrics[11]])) / 2 + 12, y + lineHeight / 4);

					textBounds[2][0] = x + (screenWidth + font.stringWidth(lines[idx + metrics[11]])) / 2 + 12;
					textBounds[2][1] = y + lineHeight / 4;
					// The clip is set again after the arrows so the following rows stay inside the
					// page.
					gfx.setClip(x, y, screenWidth, screenHeight);
				}
				else if (idx + metrics[11] <= unlockedStage)
				{
					// unlocked stages are drawn in white
					SpriteEngine.drawText(gfx, lines[idx + metrics[11]], x + (screenWidth - font.stringWidth(lines[idx + metrics[11]])) / 2, y + lineHeight / 2, color1, color2, 16777215, color4, 6);
				}
				else
					SpriteEngine.drawText(gfx, lines[idx + metrics[11]], x + (screenWidth - font.stringWidth(lines[idx + metrics[11]])) / 2, y + lineHeight / 2, color1, color2, color3, color4, 6);
			}
			else if (idx == selected)
				SpriteEngine.drawText(gfx, lines[idx], x, y, color1, color2, color4, color3, 20);
			else
				SpriteEngine.drawText(gfx, lines[idx], x, y, color1, color2, color3, color4, 20);

			y += lineHeight;
		}
	}

	/**
	 * Draws the visible lines of a layout at the centring offsets [6] and [7]. With highlight set,
	 * the line whose index equals metrics[0] swaps its colors.
	 */
	private void drawTextLines(Graphics gfx, String[] lines, int[] metrics, int x, int y, int color1, int color2, int color3, int color4, boolean highlight)
	{
		int startX = x + metrics[6];
		int startY = y + metrics[7];

		for (int i = 0; i < metrics[10] && i + metrics[11] < lines.length; ++i)
		{
			if (highlight && metrics[0] == i + metrics[11])
				SpriteEngine.drawText(gfx, lines[i + metrics[11]], startX, startY, color1, color2, color4, color3, 20);
			else
				SpriteEngine.drawText(gfx, lines[i + metrics[11]], startX, startY, color1, color2, color3, color4, 20);

			startY += metrics[5];
		}
	}

	private static void resetScroll(int[] metrics)
	{
		if (metrics != null)
		{
			metrics[0] = 0;
			metrics[11] = 0;
		}
	}

	private static void scrollDown(int[] metrics)
	{
		if (metrics[11] < metrics[2])
		{
			++metrics[11];
		}
	}

	/**
	 * The window moves only once the selection passes the second-to-last visible row, and
	 * scrollPos is lowered again so the selection stays on that row. Example: with 6 rows per
	 * screen, step 5 is past 4, so the window moves one line. scrollPos, which the caller raised
	 * to 5, returns to 4.
	 */
	private void scrollDownGuarded(int[] metrics)
	{
		if (scrollStep > metrics[10] - 2 && metrics[11] < metrics[2])
		{
			++metrics[11];
			--scrollPos;
		}
	}

	private static void scrollUp(int[] metrics)
	{
		if (metrics[11] > metrics[1])
		{
			--metrics[11];
		}
	}

	/**
	 * Undoes the caller's scrollPos decrement whenever the window can still move up, so the
	 * selection keeps its row while the list scrolls.
	 */
	private void scrollUpGuarded(int[] metrics)
	{
		if (metrics[11] > metrics[1])
		{
			--metrics[11];
			++scrollPos;
		}
	}

	// updates the hit box of a sprite from its frame data; returns false when it has none
	private boolean attachSprite(short[] sprite, int idx)
	{
		if (sprite[7] != -1)
		{
			// Reads part idx of the sprite's current frame (sprite[7]). A part whose field 0 is 17
			// is a box, with its offset in fields 1 and 2 and its size in 3 and 4. Example: a
			// sprite at 50,80 with offset -5,-8 and size 10,16 gets 45 to 55 across and 72 to 88
			// down.
			short[] frameData = renderer.parts[idx + renderer.frameStarts[sprite[7]]];

			if (renderer.getField(frameData, 0) == 17)
			{
				sprite[16] = (short) (sprite[1] + renderer.getField(frameData, 1));
				sprite[17] = (short) (sprite[16] + renderer.getField(frameData, 3));
				sprite[18] = (short) (sprite[2] + renderer.getField(frameData, 2));
				sprite[19] = (short) (sprite[18] + renderer.getField(frameData, 4));
				return true;
			}
		}

		// With no box, an inverted empty box is stored so that overlaps fails against it.
		sprite[16] = 32767;
		sprite[17] = -32768;
		sprite[18] = 32767;
		sprite[19] = -32768;
		return false;
	}

	/**
	 * Greedy wrap by character width: each output line takes characters while their summed width
	 * stays within width. An empty source line adds no output line. Example: 6-pixel characters
	 * and width 30 give five per line.
	 */
	private static String[] wrapText(Font font, String[] lines, int width, boolean keepPunctuation)
	{
		Vector wrapped = new Vector();

		for (int idx = 0; idx < lines.length; ++idx)
		{
			String current = lines[idx];
			int lineIdx = 0;

			while (lineIdx < current.length())
			{
				int usedWidth = 0;
				String lineBuf = "";

				int charWidth;
				for (; lineIdx < current.length() && (charWidth = font.charWidth(current.charAt(lineIdx))) + usedWidth <= width; ++lineIdx)
				{
					usedWidth += charWidth;
					lineBuf = new StringBuffer().append(lineBuf).append(current.charAt(lineIdx)).toString();
				}

				// a line may not start with punctuation, so move characters down with it
				if (keepPunctuation && lineIdx > 0 && lineIdx < current.length())
				{
					String tail = ".,!?;，：、？！。”》；";

					// Continuing that example, if the sixth character is a comma, the line keeps
					// four characters and the next starts with the fifth one and the comma.
					while (lineIdx > 0 && tail.indexOf(current.charAt(lineIdx)) != -1)
					{
						--lineIdx;
						lineBuf = lineBuf.substring(0, lineBuf.length() - 1);
					}
				}

				wrapped.addElement(new String(lineBuf));
			}
		}

		String[] result = new String[wrapped.size()];

		for (int idx = 0; idx < result.length; ++idx)
		{
			result[idx] = new String((String) wrapped.elementAt(idx));
		}

		return result;
	}

	/**
	 * cannonSprite[23] is the double damage countdown and [24] the freeze countdown. frozen clears
	 * once [24] reaches 0, so a freeze pickup lasts timingTable[3] updates.
	 */
	private void updateTimers()
	{
		if (cannonSprite[23] > 0)
			cannonSprite[23]--;

		if (cannonSprite[24] > 0)
			cannonSprite[24]--;
		else
		{
			frozen = false;
		}
	}

	/**
	 * Waits for the game over animation, records the score in the table, then opens the upload
	 * screen for it.
	 */
	private void updateGameOver()
	{
		if (SpriteEngine.isStopped(gameOverSprite))
		{
			inGame = false;

			saveHighScore(score);

			showUpload(false);
		}
	}

	private void updateCredits()
	{
		handleCreditsInput();
		if (SpriteEngine.isStopped(creditsSprite))
		{
			showStageSelect();
		}
	}

	/**
	 * screenSprite[4] is the upload screen's animation: 0 or 4 is phone entry with or without a
	 * score, 1 name entry, 2 request under way, 3 server message view. Digits chosen in
	 * handlePhoneInput are appended here while fewer than 11 are typed. Then the request state
	 * picks the status line.
	 */
	private void updateUpload()
	{
		switch (screenSprite[4])
		{
			case 0:
			case 4:
				handlePhoneInput();
				break;

			case 1:
				handleNameInput();
				return;

			case 2:
				if (consumeKey(KEY_SOFT_RIGHT))
				{
					if (showingMessage)
					{
						showMenu(inGame);
						return;
					}

					showUpload(false);
					return;
				}
				break;

			case 3:
				if (consumeKey(KEY_SOFT_RIGHT))
				{
					setNumericKeyMode(NUMERIC_KEYS);

					showMenu(inGame);
					return;
				}

				if ((consumeKey(KEY_UP) || consumeKey(2)) && textLayout != null)
				{
					scrollUp(textLayout);
					return;
				}

				if ((consumeKey(KEY_DOWN) || consumeKey(8)) && textLayout != null)
				{
					scrollDown(textLayout);
				}
				return;

			default:
				break;
		}

		if (selectedKey != -1)
			if (phoneNumber.length() != 11)
			{
				phoneNumber = appendDigit(selectedKey);
				selectedKey = -1;
			}

		int frame;
		// The arrow sprite shows animation 2 for a valid number and 3 otherwise.
		if (isValidPhone(phoneNumber))
			frame = 2;
		else
			frame = 3;

		if (frame != arrowSprite[4])
			renderer.play(arrowSprite, frame, 2, 0, -1, 0);

		// The request state picks scoreIndex, the line of renderer.texts[11] drawn by field 97. Only
		// RESULT carries a response.
		if (httpRequest.getState() == HttpRequestThread.ERROR)
			scoreIndex = 1;
		else if (httpRequest.getState() == HttpRequestThread.READY)
			scoreIndex = 3;
		else if (httpRequest.getState() == HttpRequestThread.REQUESTING)
			scoreIndex = 4;
		else if (httpRequest.getState() == HttpRequestThread.RESULT)
		{
			scoreIndex = 2;

			String resp = httpRequest.getResponse();
			int status = Util.getInt(resp, 8, 200);

			if (status == 100)
			{
				messageText = new StringBuffer().append(Util.getInt(resp, 9, -1)).append("").toString();

				rankText = new StringBuffer().append(Util.getInt(resp, 10, -1)).append("").toString();
				serverMessage = Util.getValue(resp, 11, "");
				hasScore = false;
				writeMessage(serverMessage);
				// Clearing textLayout makes field 93 wrap and lay out the new message on its next
				// draw.
				textLayout = null;
				renderer.play(screenSprite, 3, 2, 0, -1, 0);
				httpRequest.closeConnection();
			}
			else
			{
				messageText = resp;
				scoreIndex = 5;
			}
		}
		else if (httpRequest.getState() == HttpRequestThread.WAITING)
			scoreIndex = 4;
	}

	/**
	 * Pound drops the pending character if there is one, else the last typed one. Soft-left
	 * commits the pending character while fewer than 10 are typed, saves phone and name under keys
	 * 60 and 50, fills profileData keys 1 to 7 and starts the request. Soft-right goes back to
	 * phone entry.
	 */
	private void handleNameInput()
	{
		readNameKeys();
		if (consumeKey(KEY_POUND))
		{
			if (charTimer != -1)
				charTimer = -1;
			else if (nameBuffer.length() - 1 >= 0)
				nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
			else
				nameBuffer = "";
		}
		else if (consumeKey(KEY_SOFT_LEFT))
		{
			if (charTimer != -1)
				if (nameBuffer.length() < 10)
				{
					String typed = new String(new char[]
					{ currentKeyChar });
					nameBuffer = new StringBuffer().append(nameBuffer).append(typed).toString();
					nameBuffer = nameBuffer.toUpperCase();
					charTimer = -1;
				}

			try
			{
				saveData = Util.setValue(saveData, 60, phoneNumber);
				saveData = Util.setValue(saveData, 50, nameBuffer);

				Util.saveGameProps(saveData);
				profileData = Util.setValue(profileData, 2, phoneNumber);
				profileData = Util.setInt(profileData, 1, savedScore);
				profileData = Util.setValue(profileData, 3, "NormandyGerman");
				profileData = Util.setValue(profileData, 4, "0");
				profileData = Util.setValue(profileData, 5, "N60M2");
				profileData = Util.setValue(profileData, 7, nameBuffer);
				profileData = Util.setBool(profileData, 6, hasScore);

				renderer.play(screenSprite, 2, 2, 0, -1, 0);

				httpRequest.request(uploadHost, serverPath, profileData, useHostHeader);
			}
			catch (Exception ex)
			{
			}
		}
		else if (consumeKey(KEY_SOFT_RIGHT))
		{
			if (hasScore)
				renderer.play(screenSprite, 0, 2, 0, -1, 0);
			else
				renderer.play(screenSprite, 4, 2, 0, -1, 0);
		}
	}

	private void updateMenu()
	{
		handleMenuInput();
	}

	private void updateScores()
	{
		handleScoresInput();
	}

	private void updateStageSelect()
	{
		handleStageSelectInput();

		if (scrolling)
			animateStageSelect();
	}

	private void updateInfo()
	{
		handleInfoInput();
	}

	/**
	 * The stage end check is skipped during a pickup pause and while a bomb blast runs
	 * (cannonSprite[25]). It comes before the stageEnding return so an end sequence can finish.
	 * Each later gate returns early so the steps after it do not run.
	 */
	private void updateGame()
	{
		if (!waitingPlayer && cannonSprite[25] == 0)
			checkStageEnd();

		// The fade-in holds the game until its animation ends. Clearing inSubScreen then hands
		// drawing back to the small font.
		if (fadeSprite[20] != 0)
		{
			if (!SpriteEngine.isStopped(fadeSprite))
			{
				return;
			}

			fadeSprite[20] = 0;

			inSubScreen = false;
		}

		if (stageEnding)
		{
			return;
		}

		handleGameInput();

		// An open banner stops firing, movement and spawning until fire dismisses it in
		// handleGameInput.
		if (bannerSprite[20] != 0)
			return;

		if (battlePaused)
		{
			return;
		}

		fireIfReady();

		if (!waitingPlayer)
		{
			updateShots();
		}

		// Freeze and pickup pauses stop wind and supply drops as well as enemy movement.
		if (!frozen && !waitingPlayer)
		{
			updateWind();
			updateSupplyDrop();
		}

		if (stage < 9)
			spawnEnemies();
		else
			updateBossStage();

		updatePickupOverlay();
		updateTimers();

		// Runs after fireIfReady, so a finished fire animation goes back to idle in the same
		// update and each press fires one shell.
		resetCannonAnimation();
	}

	private String appendDigit(int digit)
	{
		return new StringBuffer().append(phoneNumber).append(digit).toString();
	}

	/**
	 * Marks the timer running, storing a time of 0 with setDefault and the current time otherwise.
	 * Returns -1 when the key has no entry, 0 otherwise.
	 */
	private int startTimer(int cacheKey, boolean setDefault)
	{
		try
		{
			long timestamps[] = (long[]) timers.get(new Integer(cacheKey));

			timestamps[0] = 1;
			if (setDefault)
				timestamps[1] = 0L;
			else
				timestamps[1] = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			return -1;
		}

		return 0;
	}

	private void updateShots()
	{
		// Walks backward because entries can be removed, or replaced at the current index. Items
		// bounce and can be picked up. Shells and blasts are handled only within x 0 to 176 and
		// are dropped outside it.
		for (int ix = drawList.size() - 1; ix >= 0; --ix)
		{
			short[] sprite = (short[]) drawList.elementAt(ix);

			if (sprite[3] != 23 && sprite[3] != 19)
			{
				moveBouncingItem(sprite);
				checkPickup(sprite, ix);

				removeBouncedItem(sprite, ix);
			}
			else if (sprite[1] <= 176 && sprite[1] >= 0)
			{
				// A shell moves and may hit the ground, becoming a blast in its slot; both kinds
				// are then tested against enemies.
				if (sprite[3] == 23)
				{
					moveShell(sprite);
					checkGroundHit(sprite, ix);
				}
				else if (sprite[3] == 19)
					updateBlast(sprite, ix);

				checkShotHits(sprite, ix);
			}
			else
			{
				drawList.removeElementAt(ix);
			}
		}
	}

	/**
	 * Acts only during battle: pauses the fight and shows the pause animation of stageSprite.
	 */
	public final void onPause()
	{
		if (GameScreen.lastSlot == 5)
		{
			battlePaused = true;

			setAnimationOnce(stageSprite, 0);

			stopEffect();
		}
	}

	/**
	 * Puts the marker on the minion's row at x and loops animation frames. Callers use 2 at
	 * rightPos and 3 at leftPos.
	 */
	private void aimBossAttack(short[] sprite, int x, int frames)
	{
		bossAttackSprite[2] = sprite[2];
		bossAttackSprite[1] = (short) x;

		setAnimationLoop(bossAttackSprite, frames);

		renderer.play(bossAttackSprite, frames, 2, 0, -1, 10);
	}

	private void setAimFrame(int frame)
	{
		if (cursorSprite[4] != frame)
			renderer.play(cursorSprite, frame, 0, 0, -1, 0);
	}

	private void setAnimationOnce(short[] sprite, int frame)
	{
		if (sprite[4] != frame)
			renderer.play(sprite, frame, 1, 0, -1, 0);
	}

	private void setAnimationLoop(short[] sprite, int frame)
	{
		if (sprite[4] != frame)
			renderer.play(sprite, frame, 2, 0, -1, 0);
	}

	/**
	 * windSprite[16] is the direction, -1 while calm; [18] counts the calm down and [17] the gust.
	 * The end of a calm starts a gust, showing banner 6 the first time. When [17] equals
	 * delayTable[3] the direction is rolled again, and the end of a gust calms the wind.
	 */
	private void updateWind()
	{
		if (windSprite[16] == -1)
		{
			if (windSprite[18] > 0)
			{
				windSprite[18]--;
			}
			else
			{
				startWind();
				if (objectiveDone[0])
				{
					objectiveDone[0] = false;
					bannerSprite[20] = 1;
					bannerTable = 6;
				}
			}

			return;
		}

		if (windSprite[17] > 0)
		{
			windSprite[17]--;

			if (windSprite[17] == delayTable[3])
			{
				changeWind();
			}
			return;
		}

		stopWind();
	}

	private void changeWind()
	{
		// One of four directions from Util.randomInt(4); setWind turns it into scrollOffset.
		windSprite[16] = (short) (byte) Util.randomInt(4);

		setWind(windSprite[16]);

		if (windDirectionSprite[4] != windSprite[16])
		{
			renderer.play(windDirectionSprite, windSprite[16], 2, 0, -1, 0);
			redrawStatusBar();
			if ((windSprite[16] == 2 || windSprite[16] == 3) && (stage > 5 || BaseGame.loading))
			{
				return;
			}
		}
	}

	/**
	 * Tests a shell or blast against every enemy. A shell that hits becomes a blast in its
	 * drawList slot, with the hit type from getHitType and the shell's blast damage. effect[21] is
	 * 2 when the target's health exceeds the shell damage. A target whose cooldown [20] is 0 then
	 * takes damage, and a survivor or the boss gets timingTable[5] of cooldown. Example: a weapon
	 * 1 shell of damage 2 leaves an enemy of health 3 at 1, with an 8-update cooldown.
	 */
	private void checkShotHits(short[] sprite, int idx)
	{
		attachSprite(sprite, 0);

		for (int i = 0; i < enemyList.size(); ++i)
		{
			short[] other = (short[]) enemyList.elementAt(i);
			attachSprite(other, 0);
			if (overlaps(sprite, other))
			{
				if (sprite[3] == 23)
				{
					short hitType = (short) getHitType(sprite, other);

					short blastY;
					// A shell's animation is its weapon. Weapon 3 bursts at y 104; the others
					// burst at the target's y.
					if (sprite[4] == 3)
						blastY = 104;
					else
						blastY = other[2];

					short blastX = other[1];

					short[] effect = renderer.createSprite(blastX, blastY, 19, hitType, 1, 0, -1, 0, 6);
					effect[20] = sprite[23];
					if (other[23] - sprite[20] > 0)
						effect[21] = 2;
					else
						effect[21] = 0;

					// Hits on the boss add to comboCount. If the boss survives with 10 or more, it
					// plays animation 1, the stun timer starts and summoning stops until
					// updateBossStage sets it again.
					if (other[3] == 11)
					{
						comboCount += sprite[20];
						if ((other[23] -= sprite[20]) > 0 && comboCount >= 10)
						{
							renderer.play(other, 1, 1, 0, -1, 0);

							comboCount = 0;

							playerSprite[25] = timingTable[6];
							bossSummoning = false;
						}
					}

					drawList.setElementAt(effect, idx);
				}
				else if (sprite[3] == 19)
				{
					// Blast animations 7 and 8 set the target's [21] to 1, which paintGame passes
					// when drawing it. An animation 3 blast on an unhurt target counts up its own
					// [21].
					if (sprite[4] != 7 && sprite[4] != 8)
					{
						if (sprite[4] == 3 && other[20] == 0 && sprite[21] != 0)
							++sprite[21];
					}
					else
					{
						other[21] = 1;
					}

					if (other[3] == 11)
						other[20] = timingTable[5];
				}

				if (other[20] == 0 && other[23] > 0)
				{
					other[23] -= sprite[20];

					// A kill by an animation 3 blast sets the blast's [21] to 2, so updateBlast
					// removes it instead of letting it fall.
					if (other[23] <= 0 && other[3] != 11)
					{
						if (sprite[3] == 19 && sprite[4] == 3)
							sprite[21] = 2;
					}
					else
					{
						other[20] = timingTable[5];
					}
				}
			}
		}
	}

	/**
	 * Acts when the blast animation ends. An animation 3 blast with [21] of at most 1 keeps
	 * falling through dropBlast; the others are removed. Animation 12, the bomb, also clears
	 * cannonSprite[25], which lets spawning and the stage end check resume.
	 */
	private void updateBlast(short[] sprite, int idx)
	{
		if (SpriteEngine.isStopped(sprite))
		{
			if (sprite[4] != 3)
			{
				if (sprite[4] == 12)
				{
					cannonSprite[25] = 0;
				}

				drawList.removeElementAt(idx);
			}
			else if (sprite[21] <= 1)
			{
				dropBlast(sprite, idx);
			}
			else
				drawList.removeElementAt(idx);
		}
	}

	/**
	 * Rolled every update. A set-7 carrier still holding its bomb releases it when x is above 88
	 * and below 88 plus half of Util.randomInt(88). With a roll of 60, that is 89 to 117.
	 */
	private void maybeDropBomb(short[] sprite)
	{
		if (sprite[30] != 0 && sprite[3] == 7)
			if (sprite[1] > 88 && sprite[1] < 88 + Util.randomInt(88) / 2)
			{
				sprite[31] = 1;
			}
	}

	/**
	 * An item touching the cannon is removed, and play waits while overlaySprite animates. By item
	 * animation: 0 freezes, 1 gives double damage, 2 changes the wind and 3 adds a bomb, up to 3.
	 * Items 4 to 7 select weapons 1 to 4 and raise cannonSprite[22]. Clearing cannonSprite[21]
	 * allows the next supply carrier.
	 */
	private void checkPickup(short[] sprite, int idx)
	{
		attachSprite(sprite, 0);
		attachSprite(cannonSprite, 0);
		if (overlaps(sprite, cannonSprite))
		{
			if (!BaseGame.running && BaseGame.paused2)
			{
				renderer.playTones(BaseGame.grid[BaseGame.elevenIndex]);
			}

			overlaySprite = renderer.createSprite(0, 0, 21, 0, 1, 0, -1, 1);
			waitingPlayer = true;
			lastItem = sprite[4];
			cannonSprite[21] = 0;
			if (sprite[4] == 0)
			{
				cannonSprite[24] = timingTable[3];
				frozen = true;
			}
			else if (sprite[4] == 1)
			{
				cannonSprite[23] = timingTable[2];
			}
			else if (sprite[4] == 2)
			{
				changeWind();
			}
			else if (sprite[4] == 3)
			{
				if (cannonSprite[26] < 3)
				{
					++cannonSprite[26];
				}

				// The first bomb pickup and the first second-weapon pickup show their banner
				// instead of the overlay pause.
				if (objectiveDone[2])
				{
					objectiveDone[2] = false;
					bannerSprite[20] = 1;
					bannerTable = 8;
					waitingPlayer = false;
				}
			}
			else if (sprite[4] == 4)
			{
				weaponIndex = 1;
				++cannonSprite[22];
				renderer.play(secondWeaponIcon, secondWeaponIcon[4] + 6, 0, 0, -1, 0);
				redrawStatusBar();
				if (objectiveDone[1])
				{
					objectiveDone[1] = false;
					bannerSprite[20] = 1;
					bannerTable = 7;
					waitingPlayer = false;
				}
			}
			else if (sprite[4] == 5)
			{
				weaponIndex = 2;
				++cannonSprite[22];
				renderer.play(thirdWeaponIcon, thirdWeaponIcon[4] + 6, 0, 0, -1, 0);
				redrawStatusBar();
			}
			else if (sprite[4] == 6)
			{
				weaponIndex = 3;
				++cannonSprite[22];
				renderer.play(fourthWeaponIcon, fourthWeaponIcon[4] + 6, 0, 0, -1, 0);
				redrawStatusBar();
			}
			else if (sprite[4] == 7)
			{
				weaponIndex = 4;
				++cannonSprite[22];
				renderer.play(fifthWeaponIcon, fifthWeaponIcon[4] + 6, 0, 0, -1, 0);
				redrawStatusBar();
			}

			drawList.removeElementAt(idx);
		}
	}

	private void updatePickupOverlay()
	{
		if (waitingPlayer && SpriteEngine.isStopped(overlaySprite))
		{
			waitingPlayer = false;
		}
	}

	/**
	 * A shell touching ground part 3 becomes a blast in its slot, carrying its blast damage. It
	 * bursts at floorY - 8, or at y 104 for weapon 3.
	 */
	private void checkGroundHit(short[] sprite, int idx)
	{
		attachSprite(sprite, 0);
		attachSprite(groundSprite, 3);

		if (overlaps(sprite, groundSprite))
		{
			int hitType = getGroundHitType(sprite);

			short[] effect = renderer.createSprite(sprite[1], sprite[4] == 3 ? 104 : floorY - 8, 19, hitType, 1, 0, -1, 0, 6);
			effect[20] = sprite[23];

			drawList.setElementAt(effect, idx);
		}
	}

	/**
	 * The field counts as clear with no enemies, or with only a supply carrier (set 10), which
	 * does not count toward the stage.
	 */
	private boolean isFieldClear()
	{
		if (enemyList.size() == 0)
			return true;

		if (enemyList.size() == 1)
			if (((short[]) enemyList.elementAt(0))[3] == 10)
				return true;
			else
				return false;

		return false;
	}

	/**
	 * Ground walkers (types 1, 2, 5 and 6) are tested against the bottom bar, and the rest against
	 * the cannon. A touch plays cannon animation 3, which checkStageEnd treats as a lost stage.
	 */
	private void checkCannonHit(short[] sprite)
	{
		attachSprite(sprite, 0);
		attachSprite(cannonSprite, 0);
		attachSprite(bottomBarSprite, 0);

		if (sprite[29] == 1 || sprite[29] == 2 || sprite[29] == 6 || sprite[29] == 5)
		{
			if (overlaps(sprite, bottomBarSprite))
			{
				if (!BaseGame.running && !BaseGame.finished)
					renderer.playTones(BaseGame.grid[BaseGame.nineIndex]);

				setAnimationOnce(cannonSprite, 3);
				setAnimationOnce(lifeSprite, 1);
				setAnimationOnce(hudSprite, 1);
			}
		}
		else
		{
			if (overlaps(sprite, cannonSprite))
			{
				if (!BaseGame.running && !BaseGame.finished)
					renderer.playTones(BaseGame.grid[BaseGame.nineIndex]);

				setAnimationOnce(cannonSprite, 3);
				setAnimationOnce(lifeSprite, 1);
				setAnimationOnce(hudSprite, 1);
			}
		}
	}

	private void deleteDigit()
	{
		if (phoneNumber.length() != 0)
		{
			phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
		}
	}

	/**
	 * An enemy at 0 health or below is removed and adds 1 to score. In normal stages a counted
	 * enemy lowers enemiesLeft and killCount. In stage 9 the boss lowers enemiesLeft, and a minion
	 * lowers the minion count and killCount. A carrier (set 10) drops an item. A live enemy past
	 * its cooldown has [21] cleared.
	 */
	private boolean removeIfDead(short[] sprite, int idx)
	{
		if (sprite[23] <= 0)
		{
			if (sprite[3] != 10 && sprite[3] != 9 && sprite[3] != 12)
			{
				if (stage != 9)
				{
					--enemiesLeft;
					--killCount;
					redrawStatusBar();
				}
				else if (sprite[3] == 11)
				{
					--enemiesLeft;
					redrawStatusBar();
				}
				else
				{
					--playerSprite[22];
					--killCount;
				}
			}
			else if (sprite[3] == 10)
			{
				if (!BaseGame.running && BaseGame.paused2)
					renderer.playTones(BaseGame.grid[BaseGame.tenIndex]);

				dropItem(sprite);
			}

			enemyList.removeElementAt(idx);
			++score;
			return true;
		}

		sprite[21] = 0;
		return false;
	}

	public final void onReset()
	{
		Util.saveGameProps(saveData);
	}

	/**
	 * Repaints the status bar image; it is called whenever a value the bar shows has changed.
	 */
	private void redrawStatusBar()
	{
		renderer.setClip(0, 0, 176, 208);
		renderer.drawSprite(backGraphics, backdropSprite);
	}

	private void drawSoftKey(Graphics gfx, int keyId, int x, int y, int key, int side, short[] sprite)
	{
		if (keyId == -key && side == 17 || keyId == key && side == 18)
		{
			renderer.drawSprite(gfx, sprite, x, y);
		}
	}

	/**
	 * Text fields by type number: 97 shows renderer.texts[11][scoreIndex], 93 the server message
	 * and 92 the rank. 98 shows the saved score, and 101 the name with its pending character.
	 */
	private void drawFormField(Graphics gfx, int offsetX, int offsetY, int x, int y, int width, int height, int drawStyle, int drawMode, int color, int secondaryColor, int anchor, int type)
	{
		if (100 == type)
		{
			SpriteEngine.drawText(gfx, phoneNumber, x + offsetX, y + offsetY, drawStyle, drawMode, color, secondaryColor, anchor);

			return;
		}

		if (99 == type)
		{
			if (pendingMenu != -1)
			{
				if (dialogTimer == -1)
				{
					dialogTimer = color;
				}
				else
				{
					dialogTimer -= 10;

					if (dialogTimer <= 0)
					{
						dialogTimer = -1;
						pendingMenu = -1;

						return;
					}
				}

				SpriteEngine.drawText(gfx, errorMessages[pendingMenu], x + offsetX, y + offsetY, drawStyle, drawMode, dialogTimer, secondaryColor, anchor);
			}

			return;
		}
		if (94 == type)
		{
			SpriteEngine.drawText(gfx, messageText, x + offsetX + (width >> 1), y + offsetY + (height >> 1), drawStyle, drawMode, color, secondaryColor, anchor);

			return;
		}
		if (95 == type)
		{
			SpriteEngine.drawText(gfx, tipText, x + offsetX + (width >> 1), y + offsetY + (height >> 1), drawStyle, drawMode, color, secondaryColor, anchor);

			return;
		}
		if (97 == type && scoreIndex != -1)
		{
			SpriteEngine.drawText(gfx, renderer.texts[11][scoreIndex], x + offsetX + (width >> 1), y + offsetY + (height >> 1), drawStyle, drawMode, color, secondaryColor, anchor);

			return;
		}

		if (96 == type)
		{
			SpriteEngine.drawText(gfx, "1", x + offsetX + (width >> 1), y + offsetY + (height >> 1), drawStyle, drawMode, color, secondaryColor, anchor);
			return;
		}

		if (93 == type)
		{
			// The first draw after textLayout is cleared only wraps and lays out; text appears
			// from the next draw.
			if (textLayout == null)
			{
				messageLines = wrapText(smallFont, splitLines(serverMessage), width, true);
				textLayout = layoutText(smallFont, messageLines, width, height);
			}
			else
				drawTextLines(gfx, messageLines, textLayout, x, y, drawStyle, drawMode, color, secondaryColor, false);

			return;
		}
		if (92 == type)
		{
			SpriteEngine.drawText(gfx, rankText, x + offsetX + (width >> 1), y + offsetY + (height >> 1), drawStyle, drawMode, color, secondaryColor, anchor);
			return;
		}

		if (101 == type)
		{
			SpriteEngine.drawText(gfx, nameBuffer, x, y, drawStyle, drawMode, color, secondaryColor, anchor);

			int content = x + smallFont.stringWidth(nameBuffer.toString());

			// While a character is pending, it is drawn after the typed name. On even charTimer
			// values it sits on a filled box, so it blinks as charTimer counts down.
			if (charTimer != -1)
			{
				gfx.setClip(x, y, width, height);

				// the character being typed blinks
				if (charTimer != -1 && charTimer % 2 == 0)
				{
					gfx.setColor(secondaryColor);
					gfx.fillRect(content, y, smallFont.charWidth(currentKeyChar), smallFont.getHeight());
				}

				gfx.setColor(color);
				gfx.drawChar(currentKeyChar, content, y, 20);
				gfx.setClip(0, 0, 176, 208);
			}

			return;
		}

		if (98 == type)
		{
			SpriteEngine.drawText(gfx, new StringBuffer().append(savedScore).append("").toString(), x, y, drawStyle, drawMode, color, secondaryColor, anchor);
		}
	}

	/**
	 * For sets 4, 7, 8 and 9 outside stage 9. Once [33] reaches 2 bounces, a sign [34] and a
	 * target line [26] are picked: leftLimit for a sideways mover, rightLimit or rightLimit2 for a
	 * vertical one. On reaching the line, -1 sends the enemy at the cannon in about 20 steps, and
	 * +1 moves it onto the other axis. Example: cannon at 88,180 and enemy at 40,60 give steps of
	 * 2 and 6.
	 */
	private void updateDive(short[] sprite)
	{
		short type = sprite[3];
		if (sprite[34] == 0)
		{
			if (sprite[33] >= 2)
			{
				sprite[34] = randomSign();

				if (sprite[22] == 0)
					sprite[26] = (short) leftLimit;

				if (sprite[32] == 0)
					if (randomSign() == 1)
						sprite[26] = (short) rightLimit;
					else
						sprite[26] = (short) rightLimit2;
			}

			return;
		}

		if (sprite[34] != 0 && (type == 4 || type == 7 || type == 8 || type == 9))
		{
			if (sprite[22] == 0 && sprite[1] <= sprite[26] && sprite[4] == 0)
			{
				if (sprite[34] == -1)
				{
					// head for the cannon
					sprite[32] = (short) ((cannonSprite[1] - sprite[1]) / 20);
					sprite[22] = (short) ((cannonSprite[2] - sprite[2]) / 20);
					sprite[27] = 1;

					sprite[20] = timingTable[5];
				}
				else
				{
					sprite[22] = sprite[32];
					sprite[32] = 0;
				}

				sprite[34] = 0;
				sprite[33] = 0;
			}
			else
			{
				if (sprite[32] == 0 && sprite[2] <= sprite[26])
				{
					if (sprite[34] == -1)
					{
						sprite[32] = (short) ((cannonSprite[1] - sprite[1]) / 20);
						sprite[22] = (short) ((cannonSprite[2] - sprite[2]) / 20);
						sprite[27] = 1;

						sprite[20] = timingTable[5];
					}
					else
					{
						sprite[32] = sprite[22];
						sprite[22] = 0;
					}

					sprite[34] = 0;
					sprite[33] = 0;
				}
			}
		}
	}

	/**
	 * Slot -1 is the state right after loading; its first update opens the menu.
	 */
	public final void onUpdate()
	{
		if (GameScreen.lastSlot == -1)
		{
			showMenu(false);
		}
		else if (GameScreen.lastSlot == 1)
		{
			updateMenu();
		}
		else if (GameScreen.lastSlot == 2)
		{
			updateInfo();
		}
		else if (GameScreen.lastSlot == 3)
		{
			updateCredits();
		}
		else if (GameScreen.lastSlot == 4)
		{
			updateStageSelect();
		}
		else if (GameScreen.lastSlot == 5)
		{
			updateGame();
		}
		else if (GameScreen.lastSlot == 6)
		{
			updateGameOver();
		}
		else if (GameScreen.lastSlot == 7)
		{
			updateScores();
		}
		else if (GameScreen.lastSlot == 8)
		{
			updateUpload();
		}
	}

	private static short randomSign()
	{
		return (short) (Util.randomInt(2) == 0 ? -1 : 1);
	}

	public final int getFrameColor()
	{
		return 16777215;
	}

	/**
	 * Returns the lowest digit key that consumeKey reports, or -1.
	 */
	private int readDigitKey()
	{
		for (int i = 0; i <= 9; i++)
		{
			if (consumeKey(i))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads keys 40 to 44 and builds each label from renderer.texts[9], two spaces and the score.
	 */
	private void loadHighScores()
	{
		highScores = new int[5];

		scoreLabels = new String[5];
		for (int i = 0; i < 5; ++i)
		{
			highScores[i] = Util.getInt(saveData, 40 + i, 0);
			scoreLabels[i] = new StringBuffer().append(renderer.texts[9][i]).append("  ").append(highScores[i]).toString();
		}
	}

	private static int loadUnlockedStage()
	{
		return Util.getInt(saveData, 30, 0);
	}

	/**
	 * After more than 8 bounces the item vanishes and supply drops can resume.
	 */
	private void removeBouncedItem(short[] sprite, int idx)
	{
		if (sprite[25] > 8)
		{
			drawList.removeElement(sprite);
			cannonSprite[21] = 0;
		}
	}

	/**
	 * Sets up renderer, the music, the soft-key sprites and the status bar image, and reads
	 * saveData, all between setPaused(true) and setPaused(false). Slot -1 makes the first update
	 * open the menu.
	 */
	public final void onLoadFinished()
	{
		setPaused(true);
		GameScreen.lastSlot = -1;
		renderer = new SpriteEngine(this);

		renderer.load("/res/game.jAni");

		loadMusic(soundPaths);

		setVolume(100);
		leftSoftKeySprite = renderer.createSprite(0, 0, 33, 4, 0, 0, -1, 0);
		rightSoftKeySprite = renderer.createSprite(0, 0, 33, 1, 0, 0, -1, 0);

		backBuffer = Image.createImage(176, 20);
		backGraphics = backBuffer.getGraphics();

		saveData = Util.loadGameProps();
		setSoundEnabled(Util.getBool(saveData, 0, true));
		setFrameDelay(100);
		score = 0;
		shotCount = 0;
		menuSprite = renderer.createSprite(0, 0, 33, 1, 2, 0, -1, 0);

		hintSprite = renderer.createSprite(0, 0, 33, 4, 2, 0, -1, 0);

		setPaused(false);
	}

	private void showGameOver()
	{
		GameScreen.lastSlot = 6;
		if (!BaseGame.running)
		{
			renderer.playTones(BaseGame.grid[BaseGame.sixIndex]);
		}
		gameOverSprite = renderer.createSprite(0, 0, 34, 1, 1, 0, -1, 0);
	}

	private void showCredits()
	{
		setPaused(true);
		if (!BaseGame.running)
		{
			renderer.playTones(BaseGame.grid[BaseGame.oneIndex]);
		}
		creditsSprite = renderer.createSprite(0, 0, 34, 0, 1, 0, -1, 0);

		setPaused(false);
		GameScreen.lastSlot = 3;
	}

	/**
	 * With showResult, only the stored server message is shown (animation 3). Otherwise a new
	 * request thread is made and name and phone are reloaded, with phone "1" when none is saved.
	 * Phone entry then opens with or without a score.
	 */
	private void showUpload(boolean showResult)
	{
		this.showingMessage = showResult;
		screenSprite = null;
		arrowSprite = null;
		menuSprite = null;
		httpRequest = null;
		if (this.showingMessage)
		{
			screenSprite = renderer.createSprite(0, 0, 35, 3, 2, 0, -1, 0);

			textLayout = null;
		}
		else
		{
			httpRequest = new HttpRequestThread();
			nameBuffer = Util.getValue(saveData, 50, "");
			phoneNumber = Util.getValue(saveData, 60, "1");
			charTimer = -1;

			if (hasScore)
				screenSprite = renderer.createSprite(0, 0, 35, 0, 2, 0, -1, 0);
			else
				screenSprite = renderer.createSprite(0, 0, 35, 4, 2, 0, -1, 0);

			setNumericKeyMode(1);
		}

		arrowSprite = renderer.createSprite(0, 0, 33, 3, 2, 0, -1, 0);
		menuSprite = renderer.createSprite(0, 0, 33, 1, 2, 0, -1, 0);

		GameScreen.lastSlot = 8;
	}

	/**
	 * Items are built once from renderer.texts[0]. A fixed extra item that opens the stored server
	 * message is added once one exists. The resume item texts[0][2] is kept at index 0 only when
	 * coming from a running game.
	 */
	private void showMenu(boolean inGame)
	{
		setPaused(true);
		if (BaseGame.running)
		{
			renderer.playTones(BaseGame.grid[BaseGame.zeroIndex]);
		}
		else
			renderer.playTones(BaseGame.grid[BaseGame.resetIndex]);
		menuScreenSprite = renderer.createSprite(0, 0, 1, 0, 2, 0, -1, 0);
		// high scores turn the left soft key into upload; the menu shows OK again
		renderer.play(leftSoftKeySprite, 4, 2, 0, -1, 0);
		if (menuItems == null)
		{
			menuItems = new Vector();
			menuItems.addElement(new String(renderer.texts[0][1]));
			menuItems.addElement(new String(renderer.texts[0][4]));
			menuItems.addElement(new String(renderer.texts[0][3]));
			menuItems.addElement(new String(renderer.texts[0][5]));
			menuItems.addElement(new String(renderer.texts[0][6]));
			menuItems.addElement(new String(renderer.texts[0][7]));
			menuItems.addElement(new String(renderer.texts[0][8]));
			menuIndex = 0;
		}
		// readMessage returns null when no message has been stored.
		serverMessage = readMessage();
		if (serverMessage != null && !serverMessage.equals("") && !menuItems.contains("上传信息"))
			menuItems.addElement(new String("上传信息"));

		// the resume entry is only offered when coming back from a running game
		if (!renderer.texts[0][2].equals((String) menuItems.elementAt(0)))
		{
			if (inGame)
				menuItems.insertElementAt(new String(renderer.texts[0][2]), 0);
		}
		else if (!inGame)
			menuItems.removeElementAt(0);

		refreshMenuLabel();
		setNumericKeyMode(NUMERIC_KEYS);

		GameScreen.lastSlot = 1;

		selectTrack(0);

		setNumericKeyMode(NUMERIC_KEYS);
		setPaused(false);
	}

	/**
	 * Field 1 of parts 10 to 13 and 19 to 22 of set 25 gives the edges and lanes used by
	 * spawnEnemy, moveEnemy, updateDive and moveBossMinion.
	 */
	private void loadLanePositions()
	{
		rightLimit = renderer.getField(renderer.getPart(25, 0, 0, 10), 1);

		leftLimit = renderer.getField(renderer.getPart(25, 0, 0, 11), 1);

		floorY = renderer.getField(renderer.getPart(25, 0, 0, 12), 1);
		rightLimit2 = renderer.getField(renderer.getPart(25, 0, 0, 13), 1);

		topLeftLane = renderer.getField(renderer.getPart(25, 0, 0, 19), 1);

		topRightLane = renderer.getField(renderer.getPart(25, 0, 0, 20), 1);

		leftPos = renderer.getField(renderer.getPart(25, 0, 0, 21), 1);
		rightPos = renderer.getField(renderer.getPart(25, 0, 0, 22), 1);
	}

	/**
	 * Resets counters and lists for stage 0 to 9. The quota is spawnCounts[difficulty][1] plus 5
	 * per step in the group; stage 4 is difficulty 1, step 1, so it adds 5. Stage 9 gets the base
	 * quota plus the boss. texts[4][0] becomes the stage name, and the fade-in holds play.
	 */
	private void startStage()
	{
		shotCount = 0;
		scrollY = 0;
		spawnCount = 0;
		killCount = 0;
		difficulty = stage / 3;
		stageInStage = stage % 3;
		drawList = new Vector();

		enemyList = new Vector();

		if (stage != 9)
		{
			enemiesLeft = BaseGame.spawnCounts[difficulty][1] + stageInStage * 5;
		}
		else
		{
			enemiesLeft = BaseGame.spawnCounts[difficulty][1];
		}

		spawnDelay = timingTable[0];
		frozen = false;
		waitingPlayer = false;
		stageEnding = false;
		battlePaused = false;
		cannonSprite[21] = 0;
		cursorSprite = renderer.createSprite(0, 0, 17, 2, 0, 0, -1, 0, 1);
		cursorSprite[16] = 2;
		if (stage < 9)
		{
			if (stage < 3)
			{
				setAnimationOnce(mapSprite, 0);
			}
			else if (stage < 6)
			{
				setAnimationOnce(mapSprite, 1);
			}
			else if (stage < 9)
			{
				setAnimationOnce(mapSprite, 2);
			}

			selectTrack(1);
		}
		else
		{
			setAnimationOnce(mapSprite, 2);

			spawnBoss();

			selectTrack(2);

			bossAttackSprite = renderer.createSprite(0, 0, 28, 2, 0, 0, -1, 0, 5);
		}
		renderer.texts[4][0] = renderer.texts[5][stage];

		fadeSprite = renderer.createSprite(0, 0, 32, 0, 1, 0, -1, 0, 5);
		fadeSprite[20] = 1;
		inSubScreen = true;
		resetCannonAnimation();
		playStageMusic();
		renderer.drawSprite(backGraphics, backdropSprite);
	}

	private void showScores()
	{
		infoScreenSprite = renderer.createSprite(0, 0, 20, 4, 2, 0, -1, 0);
		hasScore = false;
		renderer.play(leftSoftKeySprite, 2, 2, 0, -1, 0);
		loadHighScores();
		renderer.setClip(0, 0, 176, 208);

		GameScreen.lastSlot = 7;
	}

	/**
	 * unlockedStage is the highest stage saved at key 30; the selection cannot go past it.
	 */
	private void showStageSelect()
	{
		GameScreen.lastSlot = 4;
		score = 0;
		stageSelectSprite = renderer.createSprite(0, 0, 20, 1, 0, 0, -1, 0);
		arrowLeftSprite = renderer.createSprite(0, 0, 23, 3, 2, 0, -1, 0);
		arrowRightSprite = renderer.createSprite(0, 0, 23, 3, 2, 0, -1, 0);
		// Forces the stage list to be laid out again on its first draw.
		textShown = false;
		scrollStep = 0;
		scrollPos = 0;
		unlockedStage = loadUnlockedStage();
		cameraX = 0;
		cameraY = 0;
		inSubScreen = true;
		scrolling = false;
		textBounds = new int[3][2];
		loadEnemySizes();
		loadLanePositions();
	}

	/**
	 * Without a cached layout, a layout pass is run with no Graphics. Otherwise the cached layout
	 * is reused and its scroll reset.
	 */
	private void showInfo(int marginX, int marginY, String title, String[] lines, int[] layout)
	{
		setPaused(true);
		GameScreen.lastSlot = 2;
		infoScreenSprite = renderer.createSprite(0, 0, 20, 0, 0, 0, -1, 0);
		renderer.texts[4][0] = title;
		dialogLines = lines;
		if (layout != null)
		{
			scrollLines = layout;
		}
		else
			renderer.drawSprite(null, infoScreenSprite, 0, 0, marginX, marginY, 0);

		resetScroll(layout);
		setPaused(false);
	}

	/**
	 * Half of part 0's width and height (fields 3 and 4) for sets 4 to 12.
	 */
	private void loadEnemySizes()
	{
		for (int i = 0; i < enemyHalfSizes.length; ++i)
		{
			enemyHalfSizes[i][0] = (short) (renderer.getField(renderer.getPart(4 + i, 0, 0, 0), 3) / 2);
			enemyHalfSizes[i][1] = (short) (renderer.getField(renderer.getPart(4 + i, 0, 0, 0), 4) / 2);
		}
	}

	/**
	 * Creates the stage sprites, resets per-stage flags, then runs createCannon and startStage. It
	 * relies on showStageSelect having loaded enemy sizes and lane positions, which spawnBoss and
	 * spawnEnemy read.
	 */
	private void loadStage(int stageNumber)
	{
		GameScreen.lastSlot = 5;
		setNumericKeyMode(NUMERIC_KEYS);
		System.gc();

		weaponIndex = 0;

		shotCount = 0;

		bannerTable = 0;
		objectiveDone = new boolean[3];

		for (int idx = 0; idx < objectiveDone.length; ++idx)
		{
			objectiveDone[idx] = true;
		}

		bossSummoning = true;
		shotReady = false;
		stage = stageNumber;

		mapSprite = renderer.createSprite(0, 0, 2, 0, 0, 0, -1, 0);
		renderer.createSprite(0, 0, 25, 0, 0, 0, -1, 0, 4);
		defaultWeaponIcon = renderer.createSprite(0, 0, 27, 6, 0, 0, -1, 0);

		secondWeaponIcon = renderer.createSprite(0, 0, 27, 1, 0, 0, -1, 0);

		thirdWeaponIcon = renderer.createSprite(0, 0, 27, 2, 0, 0, -1, 0);

		fourthWeaponIcon = renderer.createSprite(0, 0, 27, 3, 0, 0, -1, 0);

		fifthWeaponIcon = renderer.createSprite(0, 0, 27, 4, 0, 0, -1, 0);
		windSprite = renderer.createSprite(0, 0, 27, 5, 0, 0, -1, 0, 3);
		windSprite[16] = -1;
		windSprite[17] = 0;
		windSprite[18] = delayTable[1];

		highlightSprite = renderer.createSprite(0, 0, 26, 0, 0, 0, -1, 0);

		windDirectionSprite = renderer.createSprite(0, 0, 28, 0, 2, 0, -1, 0);
		bottomBarSprite = renderer.createSprite(0, 0, 15, 0, 0, 0, -1, 0, 4);
		lifeSprite = renderer.createSprite(0, 0, 14, 0, 0, 0, -1, 0);
		hudSprite = renderer.createSprite(0, 0, 16, 0, 0, 0, -1, 0);
		sparkSprite = renderer.createSprite(0, 0, 18, 0, 0, 0, -1, 0);
		explosionSprite = renderer.createSprite(0, 0, 18, 1, 0, 0, -1, 0);
		stageSprite = renderer.createSprite(0, 0, 31, 1, 1, 0, -1, 0);
		cannonSprite = renderer.createSprite(0, 0, 3, 0, 0, 0, -1, 0);
		carriedBombSprite = renderer.createSprite(0, 0, 12, 1, 0, 0, -1, 0);
		bannerSprite = renderer.createSprite(0, 0, 20, 3, 0, 0, -1, 0, 5);
		bannerSprite[20] = 0;
		particleSprite = renderer.createSprite(0, 0, 13, 0, 0, 0, -1, 0);
		backdropSprite = renderer.createSprite(0, 0, 25, 1, 0, 0, -1, 0);
		groundSprite = renderer.createSprite(0, 0, 25, 2, 0, 0, -1, 0, 4);

		setNumericKeyMode(NUMERIC_KEYS);

		createCannon();
		startStage();
	}

	/**
	 * Valid means exactly 11 characters starting with 1.
	 */
	private static boolean isValidPhone(String number)
	{
		if (number.length() != 11)
		{
			return false;
		}
		else if (!number.startsWith("1"))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	private void handleCreditsInput()
	{
		if (consumeKey(KEY_FIRE))
		{
			showStageSelect();
		}
	}

	/**
	 * Soft-left moves on to name entry for a valid number, else shows error 0. Pound deletes a
	 * digit, and soft-right returns to the menu. A digit is parked in selectedKey for
	 * updateUpload; 0 as the first digit shows error 1 instead.
	 */
	private void handlePhoneInput()
	{
		if (consumeKey(KEY_SOFT_LEFT))
		{
			if (isValidPhone(phoneNumber))
			{
				renderer.play(screenSprite, 1, 2, 0, -1, 0);
			}
			else
				pendingMenu = 0;
		}
		else if (consumeKey(KEY_POUND))
			deleteDigit();
		else if (consumeKey(KEY_SOFT_RIGHT))
			showMenu(inGame);
		else if (consumeKey(0))
		{
			if (phoneNumber.length() != 0)
			{
				selectedKey = 0;
			}
			else
				pendingMenu = 1;
		}
		else if (consumeKey(1))
			selectedKey = 1;
		else if (consumeKey(2))
			selectedKey = 2;
		else if (consumeKey(3))
			selectedKey = 3;
		else if (consumeKey(4))
			selectedKey = 4;
		else if (consumeKey(5))
			selectedKey = 5;
		else if (consumeKey(6))
			selectedKey = 6;
		else if (consumeKey(7))
			selectedKey = 7;
		else if (consumeKey(8))
			selectedKey = 8;
		else if (consumeKey(9))
			selectedKey = 9;
	}

	// multi-tap text entry: repeated presses of a key cycle its characters
	private void readNameKeys()
	{
		// Pressing the same key while a character is pending cycles its row, wrapping to the
		// start. Another key commits the pending character and starts on its own row, and 20
		// updates without a press commit it too. Committed text is upper-cased; nothing is taken
		// once 10 characters are typed. Example: 2 pressed twice pends 'b', and 20 idle updates
		// later "B" is appended.
		int key = readDigitKey();
		if (nameBuffer.length() >= 10)
		{
			charTimer = -1;
		}
		else
		{
			if (key != -1)
			{
				if (key == keyRow && charTimer != -1)
				{
					if (++keyCol >= keyTable[keyRow].length)
						keyCol = 0;

					currentKeyChar = keyTable[keyRow][keyCol];

					charTimer = 20;
				}
				else if (key >= 0)
				{
					if (charTimer != -1)
					{
						String typed = new String(new char[]
						{ currentKeyChar });
						nameBuffer = new StringBuffer().append(nameBuffer).append(typed).toString();
						nameBuffer = nameBuffer.toUpperCase();
					}

					keyCol = 0;
					keyRow = key;
					currentKeyChar = keyTable[keyRow][keyCol];

					charTimer = 20;
				}
			}
			else if (charTimer != -1)
				if (--charTimer <= 0)
				{
					String typed = new String(new char[]
					{ currentKeyChar });
					nameBuffer = new StringBuffer().append(nameBuffer).append(typed).toString();
					nameBuffer = nameBuffer.toUpperCase();
					keyCol = 0;
					charTimer = -1;
				}
		}
	}

	/**
	 * Selection wraps at both ends. Items are matched by their text against renderer.texts[0].
	 */
	private void handleMenuInput()
	{
		if (consumeKey(KEY_UP) || consumeKey(KEY_LEFT))
		{
			if (--menuIndex < 0)
				menuIndex = menuItems.size() - 1;

			refreshMenuLabel();
		}
		else if (consumeKey(KEY_DOWN) || consumeKey(KEY_RIGHT))
		{
			if (++menuIndex >= menuItems.size())
				menuIndex = 0;

			refreshMenuLabel();
		}
		else if (consumeKey(KEY_FIRE) || consumeKey(KEY_SOFT_LEFT))
		{
			String selected = (String) menuItems.elementAt(menuIndex);

			// Sound toggles in place and is saved at key 0 without leaving the menu.
			if (selected.equals(renderer.texts[0][4]))
			{
				setSoundEnabled(!isSoundEnabled());

				saveData = Util.setBool(saveData, 0, isSoundEnabled());

				refreshMenuLabel();

				return;
			}
			else if (selected.equals(renderer.texts[0][3]))
			{
				showScores();

				return;
			}
			else if (selected.equals(renderer.texts[0][8]))
			{
				restart();
				return;
			}
			else if (selected.equals(renderer.texts[0][1]))
			{
				menuIndex = 0;
				Util.saveGameProps(saveData);

				showCredits();

				return;
			}
			else if (selected.equals(renderer.texts[0][2]))
			{
				// Resume returns to the stage as it was, without loadStage. Leaving toggled
				// battlePaused on, so the fight comes back paused.
				menuIndex = 0;
				Util.saveGameProps(saveData);
				inGame = false;
				stopEffect();
				System.gc();

				playStageMusic();

				GameScreen.lastSlot = 5;
				return;
			}
			else if (selected.equals(renderer.texts[0][5]))
			{
				showInfo(20, 0, renderer.texts[0][5], renderer.texts[1], helpPage1Layout);
			}
			else if (selected.equals(renderer.texts[0][6]))
			{
				showInfo(20, 0, renderer.texts[0][6], renderer.texts[2], helpPage2Layout);
			}
			else if (selected.equals("上传信息"))
			{
				showUpload(true);
			}
			else if (selected.equals(renderer.texts[0][7]))
			{
				showInfo(20, 0, renderer.texts[0][7], renderer.texts[3], helpPage3Layout);
			}
		}
	}

	private void handleScoresInput()
	{
		if (consumeKey(KEY_SOFT_RIGHT))
		{
			renderer.play(leftSoftKeySprite, 2, 2, 0, -1, 0);

			showMenu(inGame);
		}
		else if (consumeKey(KEY_SOFT_LEFT))
			showUpload(false);
	}

	/**
	 * Fire or soft-left starts the slide into the selected stage, and no input is read while it
	 * runs. Up and down move the selection within 0 to unlockedStage.
	 */
	private void handleStageSelectInput()
	{
		if (scrolling)
		{
			return;
		}

		if (consumeKey(KEY_FIRE) || consumeKey(KEY_SOFT_LEFT))
		{
			scrolling = true;
			renderer.play(stageSelectSprite, 2, 0, 0, -1, 0);
		}

		if (consumeKey(KEY_SOFT_RIGHT))
		{
			inGame = false;
			// the large font belongs to stage select only
			inSubScreen = false;
			showMenu(inGame);
		}

		if (checkKey(KEY_UP, 2) && scrollStep > 0)
		{
			--scrollStep;
			--scrollPos;
			scrollUpGuarded(scrollLines);
		}

		if (checkKey(KEY_DOWN, 2) && scrollStep < unlockedStage)
		{
			++scrollStep;
			++scrollPos;
			scrollDownGuarded(scrollLines);
		}
	}

	private void handleInfoInput()
	{
		if (consumeKey(KEY_UP))
		{
			scrollUp(scrollLines);
		}
		if (consumeKey(KEY_DOWN))
		{
			scrollDown(scrollLines);
		}
		if (consumeKey(KEY_SOFT_RIGHT))
		{
			showMenu(inGame);
		}
	}

	/**
	 * Soft-right toggles the pause, stopping or restarting the three timers and the music. While
	 * paused, keys are cleared and nothing else is read; during a pickup pause only that toggle
	 * works. Soft-left leaves for the menu with inGame set so resume is offered, saving the stage
	 * as unlocked.
	 */
	private void handleGameInput()
	{
		if (consumeKey(KEY_SOFT_RIGHT))
		{
			battlePaused = !battlePaused;

			renderer.play(stageSprite, 0, 1, 0, -1, 0);

			for (int idx = 0; idx < 3; ++idx)
			{
				if (battlePaused)
					stopTimer(timerKeys[idx]);
				else
					startTimer(timerKeys[idx], true);
			}

			if (battlePaused)
			{
				stopEffect();
			}
			else if (stage < 9)
				selectTrack(1);
			else
				selectTrack(2);
		}

		if (battlePaused)
		{
			clearKeys();
			return;
		}

		if (waitingPlayer)
			return;

		if (consumeKey(KEY_SOFT_LEFT))
		{
			stopEffect();

			battlePaused = !battlePaused;

			inGame = true;

			setAnimationOnce(stageSprite, 0);

			saveUnlockedStage(stage);

			System.gc();

			showMenu(inGame);
		}

		// Fire starts the cannon's fire animation, or dismisses an open banner.
		if (consumeKey(KEY_FIRE))
		{
			if (bannerSprite[20] == 0)
			{
				setAnimationOnce(cannonSprite, 1);
			}
			else
			{
				if (!objectiveDone[1] || !objectiveDone[2])
				{
					waitingPlayer = true;
				}

				bannerSprite[20] = 0;
			}
		}

		if (bannerSprite[20] != 0)
			return;

		// Up and down scroll the view, and left and right step the aim from 0 to 6. Star cycles
		// the weapon from 0 up to the number unlocked.
		if (getKeyState(KEY_UP) != 0)
		{
			if (scrollY < 104)
				scrollY += 4;
		}
		else if (getKeyState(KEY_DOWN) != 0)
		{
			if (scrollY > 0)
				scrollY -= 4;
		}
		else if (checkKey(KEY_LEFT, 2))
		{
			if (cursorSprite[16] > 0)
			{
				cursorSprite[16]--;

				setAimFrame(cursorSprite[16]);
			}
		}
		else if (checkKey(KEY_RIGHT, 2))
		{
			if (cursorSprite[16] < 6)
			{
				cursorSprite[16]++;

				setAimFrame(cursorSprite[16]);
			}
		}
		else if (consumeKey(KEY_STAR))
		{
			if (weaponIndex < cannonSprite[22])
			{
				weaponIndex++;
				redrawStatusBar();
			}
			else
			{
				weaponIndex = 0;
				redrawStatusBar();
			}
		}
		else if (consumeKey(KEY_POUND) && cannonSprite[26] > 0)
		{
			// bomb: clears every enemy on screen
			enemyList.removeAllElements();

			// A bomb clears the screen. In normal stages the enemies on it are taken off
			// enemiesLeft. In stage 9 the boss is put back and the minion count reset.
			// cannonSprite[25] blocks spawning until the bomb blast (animation 12) ends.
			if (stage != 9)
			{
				enemiesLeft -= killCount;
				killCount = 0;
				redrawStatusBar();
			}
			else
			{
				if (playerSprite[23] > 0)
					enemyList.addElement(playerSprite);
				playerSprite[22] = 0;
				killCount = 0;
			}

			--cannonSprite[26];
			cannonSprite[25] = 1;
			cannonSprite[21] = 0;
			short[] effect = renderer.createSprite(0, 0, 19, 12, 1, 0, -1, 1, 6);

			drawList.addElement(effect);
		}
	}

	/**
	 * Picks a tone sequence by stage group, only while BaseGame.running is false.
	 */
	private void playStageMusic()
	{
		if (!BaseGame.running)
		{
			if (stage < 3)
				renderer.playTones(BaseGame.grid[BaseGame.twoIndex]);
			else if (stage < 6)
				renderer.playTones(BaseGame.grid[BaseGame.threeIndex]);
			else if (stage < 9)
				renderer.playTones(BaseGame.grid[BaseGame.fourIndex]);
			else
				renderer.playTones(BaseGame.grid[BaseGame.fiveIndex]);
			if (!BaseGame.finished)
				return;
			if ((cannonSprite[4] == 0) || (cannonSprite[4] == 1))
				renderer.playTones(BaseGame.grid[BaseGame.sevenIndex]);
			else if (cannonSprite[4] == 2)
				renderer.playTones(BaseGame.grid[BaseGame.eightIndex]);
			else
				renderer.playTones(BaseGame.grid[BaseGame.nineIndex]);
		}
	}

	/**
	 * Places the boss at the right edge on the floor, with health levelConfig[difficulty][7][1]
	 * and the summon cooldown started.
	 */
	private void spawnBoss()
	{
		playerSprite = renderer.createSprite(176 - enemyHalfSizes[7][0], (short) (floorY - enemyHalfSizes[7][1]), 11, 0, 2, 0, -1, 0, 10);
		playerSprite[23] = levelConfig[difficulty][7][1];
		comboCount = 0;
		playerSprite[24] = timingTable[4];
		playerSprite[22] = 0;
		playerSprite[20] = 0;
		playerSprite[21] = 0;
		playerSprite[25] = 0;

		enemyList.addElement(playerSprite);
	}

	private void fireShot(int weapon, int aim)
	{
		// The start point is part 4 of set 15 plus the barrel part of set 17 for the aim step,
		// shifted by scrollY. The shell's animation is the weapon, and its velocity comes from
		// shotDirections.
		int startX = renderer.getField(renderer.getPart(15, 0, 0, 4), 1) + renderer.getField(renderer.getPart(17, aim, 0, 1), 1);
		int startY = renderer.getField(renderer.getPart(15, 0, 0, 4), 2) + renderer.getField(renderer.getPart(17, aim, 0, 1), 2) - scrollY;

		short[] shot = renderer.createSprite(startX, startY, 23, weapon, 2, 0, -1, 0, 8);

		shot[21] = shotDirections[0][cursorSprite[16]];
		shot[22] = shotDirections[1][cursorSprite[16]];

		if (cannonSprite[23] > 0)
			shot[20] = (short) (2 * weaponDamage[0][weapon]);
		else
			shot[20] = weaponDamage[0][weapon];

		shot[23] = weaponDamage[1][weapon];

		drawList.addElement(shot);

		spawnMuzzleFlash(startX, startY);
	}

	/**
	 * A falling bomb that reaches the floor becomes a set-12, animation 2 sprite with 1 health in
	 * the same slot. updateEnemies turns it into a walker when that animation ends.
	 */
	private void replaceWithLanded(short[] sprite, int idx)
	{
		short[] landed = renderer.createSprite(sprite[1], sprite[2], 12, 2, 1, 0, -1, 0, 8);

		landed[20] = 0;

		landed[21] = 0;

		landed[23] = 1;

		enemyList.setElementAt(landed, idx);
	}

	/**
	 * While no carrier is out ([21] is 0), [20] counts down; at 0 a type 6 carrier is spawned and
	 * [21] set.
	 */
	private void updateSupplyDrop()
	{
		if (cannonSprite[21] == 0)
		{
			if (cannonSprite[20] <= 0)
			{
				spawnEnemy(6);

				cannonSprite[20] = timingTable[1];
				cannonSprite[21] = 1;
			}
			else
				--cannonSprite[20];
		}
	}

	private void spawnMuzzleFlash(int x, int y)
	{
		short[] flash = renderer.createSprite(x, y, 19, 0, 1, 0, -1, 0, 6);

		drawList.addElement(flash);
	}

	/**
	 * [20] supply countdown, [21] carrier out, [22] weapons unlocked beyond the first, [23] double
	 * damage, [24] freeze, [25] bomb blast running, [26] bombs. There are 2 bombs at the start
	 * when BaseGame.loading is set.
	 */
	private void createCannon()
	{
		cannonSprite = renderer.createSprite(0, 0, 3, 0, 1, 0, -1, 0, 11);

		cannonSprite[20] = timingTable[1];

		cannonSprite[21] = 0;

		cannonSprite[22] = 0;

		cannonSprite[23] = 0;

		cannonSprite[24] = 0;

		cannonSprite[25] = 0;

		if (BaseGame.loading)
			cannonSprite[26] = 2;
		else
			cannonSprite[26] = 0;
	}

	/**
	 * Creates an enemy of set 4 + type with health from levelConfig; [32] is its x speed and [22]
	 * its y speed. Types 1, 2 and 5 walk in from the right on the floor, 6 at rightLimit2, 0, 3
	 * and 4 pick one of three lanes, and 7 and 8 fall. Types 5, 6 and 8 do not count toward the
	 * quota. Type 5 is not appended, because its caller puts it in place of the bomb it replaces.
	 */
	private short[] spawnEnemy(int type)
	{
		int levelIndex = stage / 3;

		short[] data = renderer.createSprite(0, 0, 4 + type, 0, 2, 0, -1, 0, 20);

		data[23] = levelConfig[levelIndex][type][1];

		data[29] = (short) type;

		data[33] = 0;

		data[34] = 0;

		data[26] = 0;

		data[27] = 0;

		data[28] = 0;

		data[20] = 0;

		data[31] = 0;

		data[21] = 0;

		data[35] = 0;

		// From stage 3 every enemy gets data[30], though only set 7 draws and drops a bomb.
		if (stage > 2)
			data[30] = 1;
		else
			data[30] = 0;

		if (type == 1 || type == 2 || type == 5 || type == 6)
		{
			data[32] = levelConfig[levelIndex][type][0];

			data[22] = 0;

			if (type == 1 || type == 2 || type == 5)
			{
				data[1] = 176;
				data[2] = (short) (floorY - enemyHalfSizes[data[29]][1]);
			}
			else
			{
				data[1] = 176;
				data[2] = (short) rightLimit2;
			}
		}
		else if (type == 0 || type == 3 || type == 4)
		{
			int lane = Util.randomInt(3);

			if (stage != 9)
			{
				if (lane == 0)
				{
					data[32] = levelConfig[levelIndex][type][0];

					data[22] = 0;

					data[1] = 176;
					data[2] = (short) rightLimit;
				}
				else if (lane == 1)
				{
					data[22] = levelConfig[levelIndex][type][0];

					data[32] = 0;

					data[1] = (short) leftLimit;

					data[2] = 0;
				}
				else
				{
					data[32] = levelConfig[levelIndex][type][0];

					data[22] = 0;

					data[1] = 176;
					data[2] = (short) rightLimit2;
				}
			}
			else
			{
				// In stage 9 these start past the right edge moving left, and a marker is aimed at
				// rightPos. They become minions that wait off screen for their pass.
				data[32] = (short) -levelConfig[levelIndex][type][0];

				data[22] = 0;

				data[1] = (short) (176 + 2 * enemyHalfSizes[data[29]][0]);

				if (lane == 0)
					data[2] = (short) rightLimit2;
				else if (lane == 1)
					data[2] = (short) topLeftLane;
				else
					data[2] = (short) topRightLane;

				aimBossAttack(data, rightPos, 2);
			}
		}
		else
		{
			data[22] = levelConfig[levelIndex][type][0];

			data[32] = 0;
		}

		if (type != 6 && type != 8 && type != 5)
		{
			++spawnCount;

			++killCount;
			spawnDelay = timingTable[0];
		}

		if (type != 5)
			enemyList.addElement(data);

		return data;
	}

	/**
	 * Example: aim 0 (dy 10) with no wind. The shell rises 9, then 8, down to 1, holds for one
	 * update, then falls faster each update.
	 */
	private void moveShell(short[] sprite)
	{
		sprite[1] += sprite[21] + scrollOffset[0];
		sprite[22]--;
		sprite[2] -= sprite[22] + scrollOffset[1];
	}

	/**
	 * Moves by direction ([21], [22]) times speed [20]. It turns at the side walls half a width in
	 * and at the top and floor half a height in, and each turn adds to [25].
	 */
	private void moveBouncingItem(short[] sprite)
	{
		int nx = sprite[1] + sprite[21] * sprite[20];
		int ny = sprite[2] + sprite[22] * sprite[20];
		if (nx < sprite[24])
		{
			sprite[21] = 1;
			sprite[25]++;
		}
		else if (nx > 176 - sprite[24])
		{
			sprite[21] = -1;

			sprite[25]++;
		}
		if (ny < sprite[23])
		{
			sprite[22] = 1;
			sprite[25]++;
		}
		else if (ny > floorY - sprite[23])
		{
			sprite[22] = -1;
			sprite[25]++;
		}

		sprite[1] += sprite[21] * sprite[20];
		sprite[2] += sprite[22] * sprite[20];
	}

	/**
	 * Falls 10 per update until it reaches floorY - 22, then is removed.
	 */
	private void dropBlast(short[] sprite, int idx)
	{
		if (sprite[21] == 0)
			sprite[21]++;
		if (sprite[2] < floorY - 22)
		{
			sprite[2] += 10;
		}
		else
			drawList.removeElementAt(idx);
	}

	/**
	 * Sets 5, 6 and 9 ignore wind. The others add scrollOffset on each axis where they are already
	 * moving.
	 */
	private void moveEnemy(short[] sprite, int idx)
	{
		int nx;
		int ny;

		if (sprite[3] == 5 || sprite[3] == 6 || sprite[3] == 9)
		{
			nx = sprite[1] + sprite[32];
			ny = sprite[2] + sprite[22];
		}
		else
		{
			nx = sprite[1] + sprite[32] + (sprite[32] != 0 ? scrollOffset[0] : (short) 0);

			ny = sprite[2] + sprite[22] + (sprite[22] != 0 ? scrollOffset[1] : (short) 0);
		}
		if (nx < enemyHalfSizes[sprite[29]][0])
		{
			sprite[32] = (short) Math.abs(sprite[32]);

			sprite[1] += sprite[32];

			// Ground walkers just turn at the left edge. The others play animation 1 and then
			// either end a dive, stopping vertical motion and setting [28], or count a bounce in
			// [33].
			if (sprite[29] == 1 || sprite[29] == 2 || sprite[29] == 6 || sprite[29] == 7 || sprite[29] == 5)
			{
			}
			else
			{
				renderer.play(sprite, 1, 2, 0, -1, 0);
				if (sprite[27] != 0)
				{
					sprite[22] = 0;
					sprite[28] = 1;
					sprite[27] = 0;
				}
				else
				{
					sprite[33]++;
				}
			}
		}
		else if (nx > 176 - enemyHalfSizes[sprite[29]][0])
		{
			sprite[32] = (short) (-Math.abs(sprite[32]));

			sprite[1] += sprite[32];

			if (sprite[4] != 0)
				renderer.play(sprite, 0, 2, 0, -1, 0);
		}
		else
		{
			sprite[1] = (short) nx;
			// After a dive, [28] makes the enemy turn downward at leftLimit with its group's
			// speed.
			if (sprite[28] != 0 && sprite[4] == 0)
			{
				if (sprite[1] <= leftLimit)
				{
					sprite[28] = 0;
					sprite[32] = 0;

					sprite[22] = levelConfig[difficulty][sprite[29]][0];
				}
			}
		}

		if (ny < enemyHalfSizes[sprite[29]][1])
		{
			sprite[22] = (short) Math.abs(sprite[22]);

			sprite[2] += sprite[22];
		}
		else if (ny > floorY - enemyHalfSizes[sprite[29]][1])
		{
			// A falling bomb in animation 0 lands at the floor; other enemies bounce up and count
			// a bounce.
			if (sprite[3] == 12 && sprite[4] == 0)
				replaceWithLanded(sprite, idx);
			else
			{
				sprite[22] = (short) (-Math.abs(sprite[22]));
				sprite[2] += sprite[22];

				sprite[33]++;
			}
		}
		else
			sprite[2] = (short) ny;
	}

	/**
	 * State [35] 1 moves left (the speed is negative) until four widths past the left edge, and
	 * state 2 moves right until four widths past the right edge; both then wait. A waiting minion,
	 * when no marker runs and the token is free, aims a marker at its side and takes the token.
	 */
	private void moveBossMinion(short[] sprite)
	{
		if (sprite[35] == 1)
		{
			if (sprite[1] > -4 * enemyHalfSizes[sprite[29]][0])
				sprite[1] += sprite[32];
			else
			{
				sprite[35] = 0;
				setAnimationLoop(sprite, 1);
			}
		}
		else if (sprite[35] == 2)
		{
			if (sprite[1] < 176 + 4 * enemyHalfSizes[sprite[29]][0])
			{
				sprite[1] -= sprite[32];
			}
			else
			{
				sprite[35] = 0;
				setAnimationLoop(sprite, 0);
			}
		}
		else if (sprite[35] == 0 && SpriteEngine.isStopped(bossAttackSprite) && !shotReady)
		{
			if (sprite[1] <= -2 * enemyHalfSizes[sprite[29]][0])
			{
				aimBossAttack(sprite, leftPos, 3);

				shotReady = true;
			}
			else
			{
				aimBossAttack(sprite, rightPos, 2);
				shotReady = true;
			}
		}
	}

	/**
	 * A win needs enemiesLeft and killCount at 0 and a clear field. The cannon plays animation 2,
	 * leftover shots are cleared and the end animation runs. Once that animation, the cannon and
	 * the music have all finished, the bonus is added and the next stage starts, or the game ends
	 * after stage 9. A cannon in animation 3 is a loss: the score is saved and the upload screen
	 * opens.
	 */
	private void checkStageEnd()
	{
		if (enemiesLeft == 0 && killCount == 0 && isFieldClear())
		{
			if (!stageEnding)
			{
				if (!BaseGame.running && !BaseGame.finished)
					renderer.playTones(BaseGame.grid[BaseGame.eightIndex]);

				setAnimationOnce(cannonSprite, 2);

				drawList.removeAllElements();

				stageEnding = true;

				if (stage != 9)
				{
					startAnimation(stageSprite, 1);
					setPendingTrack(4);
				}
				else
				{
					startAnimation(stageSprite, 3);
					stopEffect();

					setPendingTrack(5);
				}
			}
			else if (SpriteEngine.isStopped(stageSprite) && SpriteEngine.isStopped(cannonSprite))
			{
				if (!isMusicPlaying())
				{
					if (stage != 9)
					{
						++stage;
						// The bonus is computed after stage has been advanced, divided by
						// shotCount, which counts shots fired. Example: reaching stage 3 after 40
						// shots adds 3 * 1000 / 40 = 75.
						score += stage * 1000 / shotCount;
						startStage();
					}
					else
					{
						score += stage * 1000 / shotCount;

						saveUnlockedStage(stage);
						showGameOver();
					}
				}
			}

			return;
		}

		if (cannonSprite[4] == 3)
		{
			if (!stageEnding)
			{
				setPendingTrack(3);

				stageEnding = true;

				startAnimation(stageSprite, 2);
				return;
			}
			else if (SpriteEngine.isStopped(stageSprite))
			{
				if (!isMusicPlaying())
				{
					saveUnlockedStage(stage);
					inGame = false;
					saveHighScore(score);

					showUpload(false);
				}
			}
		}
	}

	/**
	 * Fires once the fire animation (1) has ended; resetCannonAnimation then idles the cannon
	 * later in the same update.
	 */
	private void fireIfReady()
	{
		if (SpriteEngine.isStopped(cannonSprite) && cannonSprite[4] == 1)
		{
			++shotCount;
			fireShot(weaponIndex, cursorSprite[16]);
		}
	}

	/**
	 * Fonts are system face, plain small and bold large (MIDP constants). The large one is used
	 * while inSubScreen. Paint uses the same slot numbers as onUpdate().
	 */
	public final void drawGame(Graphics gfx)
	{
		if (smallFont == null)
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		if (largeFont == null)
			largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

		// The large font is used only on sub screens: during the fade-in and in stage select.
		if (smallFont != null && !inSubScreen)
			gfx.setFont(smallFont);
		if (largeFont != null && inSubScreen)
			gfx.setFont(largeFont);

		if (GameScreen.lastSlot == 1)
		{
			paintMenu(gfx);
		}
		else if (GameScreen.lastSlot == 2)
		{
			paintInfo(gfx);
		}
		else if (GameScreen.lastSlot == 3)
		{
			paintCredits(gfx);
		}
		else if (GameScreen.lastSlot == 4)
		{
			paintStageSelect(gfx);
		}
		else if (GameScreen.lastSlot == 5)
		{
			paintGame(gfx);
		}
		else if (GameScreen.lastSlot == 6)
		{
			paintGameOver(gfx);
		}
		else if (GameScreen.lastSlot == 7)
		{
			paintScores(gfx);
		}
		else if (GameScreen.lastSlot == 8)
		{
			paintUpload(gfx);
		}
	}

	private void paintGameOver(Graphics gfx)
	{
		gfx.setColor(0, 0, 0);
		gfx.fillRect(0, 0, 176, 208);
		renderer.setClip(0, 0, 176, 208);
		renderer.drawSprite(gfx, gameOverSprite);
	}

	private void paintCredits(Graphics gfx)
	{
		gfx.setColor(0, 0, 0);
		gfx.fillRect(0, 0, 176, 208);
		renderer.setClip(0, 0, 176, 208);
		renderer.drawSprite(gfx, creditsSprite);
	}

	private void paintUpload(Graphics gfx)
	{
		renderer.setClip(0, 0, 176, 208);
		renderer.drawSprite(gfx, screenSprite);
	}

	/**
	 * Only draws before onLoadFinished() has created renderer: a black screen with the loading text centred.
	 */
	public final void drawPaused(Graphics gfx)
	{
		if (renderer == null)
		{
			gfx.setClip(0, 0, 176, 208);
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 208);
			gfx.setColor(16777215);
			gfx.drawString("载入中", 88, 104, 65);
		}
	}

	private void paintMenu(Graphics gfx)
	{
		renderer.drawSprite(gfx, menuScreenSprite);
	}

	private void paintScores(Graphics gfx)
	{
		renderer.drawSprite(gfx, infoScreenSprite);
		gfx.setColor(10928);
	}

	private void paintStageSelect(Graphics gfx)
	{
		gfx.setColor(0, 0, 0);
		gfx.fillRect(0, 0, 176, 208);
		renderer.setClip(0, 0, 176, 208);
		renderer.drawSprite(gfx, stageSelectSprite);
	}

	private void paintInfo(Graphics gfx)
	{
		renderer.drawSprite(gfx, infoScreenSprite);
	}

	/**
	 * Draws in this order: map, boss marker, enemies, shots and items, bottom bar, cannon, ground,
	 * then the status bar image in the bottom 20 pixels. The banner, pickup overlay, end and pause
	 * animations and the fade go on top.
	 */
	private void paintGame(Graphics gfx)
	{
		renderer.setClip(0, 0, 176, 208);
		renderer.drawSprite(gfx, mapSprite);

		if (bossAttackSprite != null && !SpriteEngine.isStopped(bossAttackSprite) && shotReady)
		{
			renderer.drawSprite(gfx, bossAttackSprite);
		}

		for (int i = 0; i < enemyList.size(); ++i)
		{
			if ((short[]) enemyList.elementAt(i) != null)
			{
				// Each enemy is drawn with whether its [20] is even, which alternates during the
				// hit cooldown. A second flag is set while frozen or paused, or when [21] is 1.
				renderer.drawSprite(gfx, (short[]) enemyList.elementAt(i), 0, 0, (((short[]) enemyList.elementAt(i))[20] & 1) == 0, frozen || battlePaused || ((short[]) enemyList.elementAt(i))[21] == 1);
			}
		}

		for (int i = 0; i < drawList.size(); ++i)
		{
			renderer.drawSprite(gfx, (short[]) drawList.elementAt(i));
		}

		renderer.drawSprite(gfx, bottomBarSprite);
		renderer.drawSprite(gfx, cannonSprite);
		renderer.drawSprite(gfx, groundSprite);

		gfx.setClip(0, 188, 176, 20);

		gfx.drawImage(backBuffer, 0, 188, 20);

		renderer.setClip(0, 0, 176, 208);

		if (bannerSprite[20] != 0)
		{
			renderer.drawSprite(gfx, bannerSprite);
		}
		if (waitingPlayer)
		{
			renderer.drawSprite(gfx, overlaySprite);
		}
		if (stageEnding)
		{
			renderer.drawSprite(gfx, stageSprite);
		}

		if (battlePaused)
		{
			renderer.drawSprite(gfx, stageSprite);
		}

		if (fadeSprite[20] != 0)
		{
			renderer.drawSprite(gfx, fadeSprite);
		}
	}

	private void startAnimation(short[] sprite, int frame)
	{
		renderer.play(sprite, frame, 1, 0, -1, 0);
	}

	// slides the chosen stage name to the screen center, then starts that stage
	private void animateStageSelect()
	{
		// Moves 6 pixels per update, first vertically until the selected name reaches y 104,
		// snapping the last step. Then it moves sideways until the left arrow's x less cameraX is
		// -6 or below, and starts the stage. Example: a name at y 140 passes 134, 128, 122, 116
		// and 110, then snaps to 104.
		if (textBounds[0][1] > 104)
		{
			if (textBounds[0][1] + (cameraY - 6) > 104)
			{
				cameraY -= 6;
			}
			else
			{
				cameraY = (short) (104 - textBounds[0][1]);
				if (textBounds[1][0] - cameraX > -6)
				{
					cameraX += 6;
				}
				else
				{
					stopEffect();
					loadStage(scrollStep);
				}
			}
		}
		else if (textBounds[0][1] + (cameraY + 6) < 104)
		{
			cameraY += 6;
		}
		else
		{
			cameraY = (short) (104 - textBounds[0][1]);
			if (textBounds[1][0] - cameraX > -6)
			{
				cameraX += 6;
			}
			else
			{
				stopEffect();
				loadStage(scrollStep);
			}
		}
	}

	/**
	 * Splits on newline; the text after the last newline is also a line, so "a\nb\n" gives "a",
	 * "b" and "".
	 */
	private static String[] splitLines(String text)
	{
		Vector lines = new Vector();
		int pos;
		for (pos = text.indexOf("\n"); pos != -1; pos = text.indexOf("\n"))
		{
			lines.addElement(text.substring(0, pos));

			text = text.substring(pos + 1, text.length());
		}

		lines.addElement(text);
		String[] result = new String[lines.size()];

		for (pos = 0; pos < lines.size(); ++pos)
		{
			result[pos] = (String) lines.elementAt(pos);
		}

		return result;
	}

	/**
	 * While cannonSprite[22] is below difficulty + 1, a roll of 4 from Util.randomInt(5) becomes
	 * the next weapon item, 4 + [22]; otherwise the roll is 0 to 3. The item bounces at speed 3 in
	 * a random diagonal, with half sizes from the item's part 0.
	 */
	private void dropItem(short[] sprite)
	{
		int itemType;
		if (cannonSprite[22] < difficulty + 1)
		{
			itemType = Util.randomInt(5);
			if (itemType == 4)
				itemType = 4 + cannonSprite[22];
		}
		else
		{
			itemType = Util.randomInt(4);
		}
		itemSprite = renderer.createSprite(sprite[1], sprite[2], 24, itemType, 2, 0, -1, 0, 10);
		itemSprite[20] = 3;

		itemSprite[21] = randomSign();
		itemSprite[22] = randomSign();

		itemSprite[25] = 0;

		itemSprite[24] = (short) (renderer.getField(renderer.getPart(24, itemType, 0, 0), 3) / 2);

		itemSprite[23] = (short) (renderer.getField(renderer.getPart(24, itemType, 0, 0), 4) / 2);

		drawList.addElement(itemSprite);
	}

	/**
	 * Returns null on any failure, including a missing record.
	 */
	private static String readMessage()
	{
		String message = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;

		try
		{
			byte[] record = Util.loadRecord("MESG");

			byteStream = new ByteArrayInputStream(record);
			dataStream = new DataInputStream(byteStream);
			message = dataStream.readUTF();
			dataStream.close();
			byteStream.close();
		}
		catch (Exception ex)
		{
			return null;
		}

		return message;
	}

	/**
	 * Replaces only the first occurrence of token; text without it comes back unchanged.
	 */
	private static String replaceFirst(String text, String token, String replacement)
	{
		int pos = text.indexOf(token);
		if (pos != -1)
		{
			text = new StringBuffer().append(text.substring(0, pos)).append(replacement).append(text.substring(pos + token.length())).toString();
		}

		return text;
	}

	/**
	 * Animation 3, the lost cannon, is kept so checkStageEnd can see it.
	 */
	private void resetCannonAnimation()
	{
		if (SpriteEngine.isStopped(cannonSprite) && cannonSprite[4] != 3)
			setAnimationOnce(cannonSprite, 0);
	}

	/**
	 * Pairs the value saved at key 30 with reached, orders the pair with Util.sortDescending and
	 * writes entry 0 back to key 30.
	 */
	private static void saveUnlockedStage(int reached)
	{
		int[] values = new int[2];

		for (int i = 0; i < 1; ++i)
		{
			values[i] = Util.getInt(saveData, 30 + i, 0);
		}

		values[1] = reached;
		Util.sortDescending(values);
		values[1] = reached;

		for (int i = 0; i < 1; ++i)
		{
			saveData = Util.setInt(saveData, 30 + i, values[i]);
		}

		Util.saveGameProps(saveData);
	}

	/**
	 * Picks the blast animation from the shell's weapon w: 2w+1 on sets 4, 7, 8 and 10, 11 on a
	 * falling bomb, 2w+2 otherwise. For example, weapon 2 hitting set 7 gives 5.
	 */
	private int getHitType(short[] attacker, short[] target)
	{
		short type = target[3];

		if (type == 4 || type == 7 || type == 8 || type == 10)
		{
			return 2 * attacker[4] + 1;
		}
		else if (type == 12)
		{
			return 11;
		}
		else
		{
			return 2 * attacker[4] + 2;
		}
	}

	private int getGroundHitType(short[] sprite)
	{
		return 2 * sprite[4] + 2;
	}

	/**
	 * Directions 0 and 1 give a y offset of -1 and +1, and 2 and 3 an x offset of -1 and +1.
	 */
	private void setWind(short direction)
	{
		if (direction == 0 || direction == 1)
		{
			scrollOffset[0] = 0;
			scrollOffset[1] = (short) ((direction == 0 ? -1 : 1) * 1);
		}
		else
		{
			scrollOffset[0] = (short) ((direction == 2 ? -1 : 1) * 1);

			scrollOffset[1] = 0;
		}
	}

	/**
	 * Replaces only the first "[SND]": with renderer.texts[0][9] when isSoundEnabled() is true, else
	 * renderer.texts[0][10].
	 */
	private void refreshMenuLabel()
	{
		String label = (String) menuItems.elementAt(menuIndex);

		label = replaceFirst(label, "[SND]", isSoundEnabled() ? renderer.texts[0][9] : renderer.texts[0][10]);

		renderer.texts[0][0] = label;
	}

	/**
	 * Adds newScore as a sixth entry, sorts, and writes the first five to keys 40 to 44. It keeps
	 * newScore as savedScore for the upload, and hasScore marks that one is waiting.
	 */
	private void saveHighScore(int newScore)
	{
		hasScore = true;

		savedScore = newScore;

		int[] scores = new int[6];

		for (int i = 0; i < 5; ++i)
		{
			scores[i] = Util.getInt(saveData, 40 + i, 0);
		}

		scores[5] = newScore;

		Util.sortDescending(scores);

		for (int i = 0; i < 5; ++i)
		{
			saveData = Util.setInt(saveData, 40 + i, scores[i]);
		}

		try
		{
			Util.saveGameProps(saveData);
		}
		catch (Exception ex)
		{
			return;
		}
	}

	/**
	 * Walks backward so removal and in-place replacement at idx do not skip entries. An enemy in
	 * hit cooldown only counts it down, and a dead one is removed. The boss (set 11) is not moved
	 * here.
	 */
	private void updateEnemies()
	{
		for (int idx = enemyList.size() - 1; idx >= 0; --idx)
		{
			short[] sprite = (short[]) enemyList.elementAt(idx);
			if (sprite[20] > 0)
				sprite[20]--;
			else if (!removeIfDead(sprite, idx) && (sprite[3] != 11))
			{
				if (sprite[3] == 12 && sprite[4] == 2)
				{
					if (SpriteEngine.isStopped(sprite))
					{
						short[] landed = spawnEnemy(5);
						landed[1] = sprite[1];
						landed[2] = (short) (floorY - enemyHalfSizes[landed[29]][1]);
						// The walker's speed from levelConfig is positive, so negating it sends
						// the new walker left from where the bomb landed.
						landed[32] = (short) -landed[32];
						enemyList.setElementAt(landed, idx);
					}
				}
				else
				{
					if (!frozen && !waitingPlayer)
					{
						if (stage != 9)
						{
							moveEnemy(sprite, idx);
						}
						else
						{
							if (sprite[3] == 4 || sprite[3] == 7 || sprite[3] == 8)
								moveBossMinion(sprite);
							else
								moveEnemy(sprite, idx);
						}
					}

					maybeDropBomb(sprite);

					if (stage != 9)
						updateDive(sprite);

					checkCannonHit(sprite);
				}
			}
		}
	}

	/**
	 * Spawns a routed enemy when no bomb blast runs, fewer than spawnCounts[difficulty][0] counted
	 * enemies are alive, the quota is not reached, and play is neither frozen nor waiting.
	 * spawnEnemy resets the delay.
	 */
	private void spawnEnemies()
	{
		if (cannonSprite[25] == 0 && killCount < BaseGame.spawnCounts[difficulty][0] && spawnCount < BaseGame.spawnCounts[difficulty][1] + stageInStage * 5 && !frozen && !waitingPlayer)
		{
			if (spawnDelay <= 0)
			{
				this.spawnEnemy(BaseGame.routes[difficulty][Util.randomInt(BaseGame.routes[difficulty].length)]);
			}
			else
				--spawnDelay;
		}
		updateEnemies();
	}

	private int stopTimer(int cacheKey)
	{
		try
		{
			long[] timestamps = (long[]) timers.get(new Integer(cacheKey));
			timestamps[0] = 0;
		}
		catch (Exception ex)
		{
			return -1;
		}

		return 0;
	}

	/**
	 * A gust lasts delayTable[0] plus Util.randomInt(delayTable[2]) updates.
	 */
	private void startWind()
	{
		windSprite[17] = (short) (delayTable[0] + Util.randomInt(delayTable[2]));

		renderer.play(windSprite, 11, 0, 0, -1, 0);

		redrawStatusBar();

		changeWind();
	}

	/**
	 * A calm lasts delayTable[1] plus a roll, and the drift on moving objects is zeroed.
	 */
	private void stopWind()
	{
		windSprite[16] = -1;

		windSprite[18] = (short) (delayTable[1] + Util.randomInt(delayTable[2]));

		renderer.play(windSprite, 5, 0, 0, -1, 0);
		redrawStatusBar();

		scrollOffset[0] = 0;
		scrollOffset[1] = 0;
	}

	/**
	 * Stores the string as UTF in record "MESG", which readMessage reads back for the menu;
	 * failures are dropped.
	 */
	private static void writeMessage(String value)
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);

		try
		{
			dataStream.writeUTF(value);
			Util.saveRecord("MESG", byteStream.toByteArray());
			dataStream.close();
			byteStream.close();
		}
		catch (Exception ex)
		{
			return;
		}
	}
}
