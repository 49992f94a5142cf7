/*
 * Drives a tile-based dungeon game on its own thread: run paces frames of about 70 ms, turns the
 * key mask into actor directions and dispatches on state. In state 92 it steps an initialisation
 * sequence, and in state 0 it performs the load named by pendingAction once changePending is set
 * and isBusy reports false. Transition methods such as moveToExit, goToLevel and showGameOver only
 * record pendingAction and start a cover, so the loop does the actual loading. Progress lives in
 * shared fields (levels, keys, per-room bit flags, health, score, weapon) that loadSavedState and
 * saveState read and write in the same fixed order in record 0, and handleAction maps menu choices
 * onto these fields and screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DungeonGame extends GameCore implements Runnable
{
	/**
	 * -1 means no language is chosen yet; it is set from the saved record, the default-lang
	 * application property or the language menu (screen 8), and is shared by every instance
	 * because it is static.
	 */
	private static int langIndex = -1;

	private Thread m_thread;
	private boolean saveFailed = false;
	private boolean m_looping;
	/**
	 * Chooses what the loop does in state 0 when a change is pending: 0 beginRound, 1 enterMap, 2
	 * loadLevelAssets then enterMap, 3 phase 4, 4 phase 61.
	 */
	private int pendingAction;
	/**
	 * Exclusive upper bounds for the four counters on screen 7; handleAction type 3 clamps to
	 * SLOT_MAX - 1, so slot 0 runs from 0 to 7 and slot 3 from 0 to 1.
	 */
	private final static int[] SLOT_MAX = {8, 4, 4, 2};
	/**
	 * Slot 3 acts as the god-mode switch in takeDamage, and on screen 7 a slot's value is used as
	 * a level or sound index.
	 */
	private int[] slotCounts = {0, 0, 0, 0};

	public DungeonGame(AppLoader midlet, Display display)
	{
		super(midlet, display);
		resetState();

		// saveFailed is set only when no record loads and the first save also fails. From then on,
		// saveState never writes.
		if (!loadSavedState() && !saveState())
			saveFailed = true;

		// Starts in the loading state, so the first frames of run step through the initialisation
		// sequence.
		enterScreen(92);
	}

	public final void startLoop()
	{
		// Only one loop thread is started at a time; after stopLoop clears m_thread, a new call
		// can start another.
		if (m_thread == null)
		{
			m_thread = new Thread(this);
			m_thread.start();
		}
	}

	public final void stopLoop()
	{
		stopSound();
		// Ends the while loop in run after the current frame; run then saves progress and destroys
		// the midlet, so stopping the loop ends the application.
		m_looping = false;
		m_thread = null;
	}

	public final void run()
	{
		m_looping = true;

		try
		{
			while (m_looping)
			{
				pollInput();

				long timeNow = System.currentTimeMillis();
				// On the first frame there is no previous tick, so the frame is treated as a full
				// 70 ms and no sleep happens.
				if (m_lastTickMillis == 0)
					frameElapsed = 70;
				else
					frameElapsed = (int)(timeNow - m_lastTickMillis);

				// Pads each frame to 70 ms: a 30 ms frame sleeps 40 ms, and frameDelta is then the
				// real time since the last tick (about 70); a 90 ms frame skips the sleep and
				// frameDelta is 90.
				int sleepTime = 70 - frameElapsed;
				if (sleepTime > 0)
				{
					try { Thread.sleep(sleepTime); } catch (Exception e) {}
					timeNow = System.currentTimeMillis();
					if (m_lastTickMillis > 0)
						frameDelta = (int)(timeNow - m_lastTickMillis);
				}
				else
					frameDelta = frameElapsed;

				m_lastTickMillis = timeNow;
				// timer counts down in real milliseconds and can go below zero by up to one
				// frame's delta.
				if (timer > 0)
					timer -= frameDelta;

				tickLogic();

				if (!m_paused)
				{
					if (state == 0)
					{
						// -1 means no input on that axis; axis 0 takes 3 for left and 2 for right,
						// and axis 1 takes 0 for up and 1 for down.
						int dirX = -1;
						int dirY = -1;
						if ((m_keyMask & KEY_UP) > 0)
							dirY = 0;
						else if ((m_keyMask & KEY_DOWN) > 0)
							dirY = 1;
						if ((m_keyMask & KEY_LEFT) > 0)
							dirX = 3;
						else if ((m_keyMask & KEY_RIGHT) > 0)
							dirX = 2;
						// Key bits 2, 8, 0x80 and 0x200 set both axes at once (left-up, right-up,
						// left-down, right-down); when several are held, the later check wins.
						if ((m_keyMask & 2) > 0)
						{
							dirX = 3;
							dirY = 0;
						}
						if ((m_keyMask & 8) > 0)
						{
							dirX = 2;
							dirY = 0;
						}
						if ((m_keyMask & 0x80) > 0)
						{
							dirX = 3;
							dirY = 1;
						}
						if ((m_keyMask & 0x200) > 0)
						{
							dirX = 2;
							dirY = 1;
						}
						Actor.setInputDir(0, dirX);
						Actor.setInputDir(1, dirY);
					}
					updateScreen();
					updateWeapon();

					// Each case ends with continue, which here continues the outer while loop and
					// starts the next frame.
					switch (state)
					{
						case 0:
							if (!isBusy())
							{
								if (changePending)
								{
									// The load runs only when isBusy reports false, so the change
									// waits until it does.
									switch (pendingAction)
									{
										case 0:
											beginRound();
											continue;
										case 1:
											enterMap();
											continue;
										case 2:
											loadLevelAssets();
											enterMap();
											continue;
										case 3:
											setPhase(4);
											continue;
										case 4:
											setPhase(61);
											continue;
									}
								}
								else
									LevelBoard.updateWorld();
							}
							continue;
						case 1:
							LevelBoard.updateWorld();
							if (justEntered)
								board.executeState();
							continue;
						case 2:
							LevelBoard.updateWorld();
							continue;
						case 60:
							if (justEntered)
								enterLevel(4);
							continue;
						case 61:
							if (justEntered)
							{
								gameLoaded = false;
								openMenu(0);
							}
							continue;
						case 92:
							try
							{
								// One initialisation step runs per frame. The increment after the
								// switch sits inside the try block, so a step that throws is not
								// advanced and is tried again on the next frame.
								switch (initStep)
								{
									default:
										break;
									case 0: // locales, settings and language
										locales = readResource("/locales.bin");
										langs = readResource("/langs.bin");
										loadFont();
										loadSettings();
										// The language is taken first from the saved index, then
										// from the default-lang property, and otherwise locales[0]
										// is used and the language menu is opened when more than
										// one language exists.
										if (locale == null && langIndex == -1)
										{
											String lang = midlet.getAppProperty("default-lang");
											if (lang != null)
												locale = locales[langIndex = Integer.parseInt(lang)];
										}
										if (langIndex != -1 && langs != null)
											locale = locales[langIndex];
										if (locale == null && langs != null)
										{
											locale = locales[0];
											if (langs.length > 1)
												openMenu(8);
										}
										break;
									case 1: // fonts
										loadTexts();
										break;
									case 2: // wait until ready
										// continue skips both the step increment and finishFrame
										// until isReady returns true.
										if (isReady())
											initStep++;
										continue;
									case 3: // loading screen
										showLoadingText = true;
										enterScreen(92);
										break;
									case 4: // graphics and board
										initGraphics();
										Actor.setController(this);
										board = new LevelBoard(this);
										board.setViewSize(m_viewWidth, viewHeight);
										break;
									case 5: // actor frame sets
									case 6:
									case 7:
										// Steps 5 to 7 use RESOURCE_PATHS indices 0 to 2.
										openResource(GameData.RESOURCE_PATHS[initStep - 5]);
										Actor.loadFrameSet(initStep);
										finishLoad();
										break;
									case 8: // done
										startupDone = true;
										break;
								}
								initStep++;
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							finishFrame();

							// After step 8 has run, the main menu opens and gcPending is set.
							if (startupDone)
							{
								gcPending = true;
								openMenu(0);
							}
							continue;
					}
				}
			}
		}
		catch (Exception e) {}
		// Reached when the loop ends or when an exception escapes a frame, so progress is saved
		// before the midlet is destroyed.
		saveState();
		midlet.notifyDestroyed();
	}

	private void resetState()
	{
		unlockedLevels = 0;
		currentLevel = -1;
		// The pre-decrement loop clears indices 4 down to 0, one entry for each of the five
		// levels.
		int level = 5;
		do
		{
			if (--level < 0)
				break;
			keyCounts[level] = 0;
			levelFlags[level] = 0;
		}
		while (true);

		// Clears room flags 99 down to 0.
		int i = 100;
		do
		{
			if (--i < 0)
				break;
			roomFlags[i] = 0;
		}
		while (true);

		score = 0;
		health = 6;
		maxHealth = 6;
		flags = 1;
		powerFlags = 0;
		weaponIndex = 0;
		gameLoaded = false;
	}

	/**
	 * Loads the level at once, without the cover or pendingAction; it is used from state 60 and
	 * startAtLevel.
	 */
	private void enterLevel(int level)
	{
		currentLevel = level;
		setLevelStart();
		loadLevelAssets();
		enterMap();
		setPhase(0);
		gameLoaded = true;
	}

	private void resetToStart()
	{
		setPhase(0);
		pendingAction = 0;
		startCover(-1, -1);
	}

	private void startAtLevel(int level)
	{
		// Grants the items of every earlier level; level 2 ORs in LEVEL_ITEMS[0] and
		// LEVEL_ITEMS[1].
		for (int i = 0; i < level; i++)
			flags |= LEVEL_ITEMS[i];
		enterLevel(level);
	}

	private void enterRoom()
	{
		health = maxHealth;
		posX = ORIGIN_X[currentLevel];
		posY = ORIGIN_Y[currentLevel] + 1;
		roomId = -1;
		startSide = 1;
		startTile = -1;
		loadRoomData();
		// Focuses the board on the restart tile; the third argument is true here, while enterMap
		// passes false.
		board.focusTile(startSide, startTile, true, false);
		pendingAction = 0;
		startCover(-1, startSide);
		setPhase(0);
	}

	private void loadRoomData()
	{
		// A room id of zero or more selects the room by id, and a negative id selects it by the
		// posX and posY coordinates.
		boolean byId = roomId >= 0;
		try
		{
			openResource("/dungeon" + currentLevel + ".bin");
			// Records are read in order: three fields, then 49 bytes and four blocks are skipped.
			// The loop has no end test; it stops at a match or when a read throws, and an
			// exception leaves roomId, position and board unchanged.
			do
			{
				beginRecord();
				int id = readField();
				int px = readField();
				int py = readField();
				boolean match = byId
					? roomId == id
					: px == posX && py == posY;
				if (match)
				{
					roomId = id;
					posX = px;
					posY = py;
					// Bit 31 of a room's flags records that the room was entered, so firstVisit is
					// true only on the first visit.
					firstVisit = !hasRoomFlag(31);
					setRoomFlag(31);
					// The last argument is true only for level 4.
					board.loadLevel(this, currentLevel, currentLevel == 4);
					break;
				}
				skipBytes(49);
				skipBlocks(4);
			}
			while (true);
		}
		catch (Exception ex)
		{
			return;
		}
	}

	private void loadLevelAssets()
	{
		// Level 4 has no assets loaded here; its graphics are loaded per region in enterMap.
		if (currentLevel == 4)
			return;
		try
		{
			openResource("/dungeon.bin");
			Effects.loadForLevel(this, currentLevel);
			finishLoad();
			openResource("/boss" + currentLevel + ".bin");
			Actor.loadLevelFrames(currentLevel);
			finishLoad();
			openResource("/dungeon" + currentLevel + "_map.bin");
			readTable(MAP_TABLE);
			finishLoad();
			openResource("/dungeon" + currentLevel + "_ids.bin");
			readTable(ID_TABLE);
			finishLoad();
			return;
		}
		catch (Exception ex)
		{
			return;
		}
	}

	private void setLevelStart()
	{
		roomId = ROOM_START[currentLevel];
		// Level 4 starts from side -1 and other levels from side 0.
		startSide = currentLevel == 4 ? -1 : 0;
		startTile = -1;
	}

	private void enterMap()
	{
		loadRoomData();
		if (currentLevel == 4)
		{
			// Finds the region of the current room in ROOM_IDS and falls back to region 0 when
			// there is none; load errors are ignored.
			int region = 0;
			int i = ROOM_IDS.length;
			do
			{
				if (--i < 0)
					break;
				if (ROOM_IDS[i] == roomId)
				{
					region = REGION_IDS[i];
					break;
				}
			}
			while (true);

			try
			{
				Actor.unloadFrames();
				openResource("/overworld.bin");
				Effects.loadForRegion(this, region);
				finishLoad();
			}
			catch (Exception e) {}
		}
		board.focusTile(startSide, startTile, false, currentLevel == 4);
		if (Actor.bossPresent)
			stopSound();
		// Sets pendingAction back to 0, so the next pending change in state 0 runs beginRound
		// unless a transition method sets another action. The cover starts with -1 here, while the
		// transition methods pass 1.
		pendingAction = 0;
		startCover(-1, startSide);
	}

	public final void moveToExit(int dir, int tile)
	{
		// Steps the position by the exit direction. The roomId of -1 makes loadRoomData search by
		// coordinates, and pendingAction 1 makes the loop call enterMap.
		posX += DIR_DX[dir];
		posY += DIR_DY[dir];
		roomId = -1;
		startSide = dir;
		startTile = tile;
		pendingAction = 1;
		startCover(1, startSide);
	}

	public final void goToLevel(int level)
	{
		stopSound();
		currentLevel = level;
		setLevelStart();
		pendingAction = 2;
		startCover(1, -1);
	}

	public final void enterFinalLevel()
	{
		stopSound();
		// FINAL_ROOM is indexed by the level being left, so it must be read before currentLevel
		// becomes 4.
		roomId = FINAL_ROOM[currentLevel];
		startSide = -1;
		startTile = -1;
		currentLevel = 4;
		pendingAction = 2;
		startCover(1, -1);
	}

	public final void returnToOverworld()
	{
		stopSound();
		// fromFinal must be computed before currentLevel is overwritten. The first return from
		// level 3 uses action 4 (phase 61, the menu with gameLoaded false); every other return
		// uses action 2.
		boolean fromFinal = currentLevel == 3;
		currentLevel = 4;
		setLevelStart();
		pendingAction = fromFinal && !finalVisited ? 4 : 2;
		if (fromFinal)
			finalVisited = true;
		startCover(1, -1);
	}

	public final boolean hasRoomFlag(int bit)
	{
		// Reads the flag of the current room, so roomId must be a valid index from 0 to 99 here.
		if ((roomFlags[roomId] & 1 << bit) != 0)
			return true;
		return false;
	}

	public final boolean hasRoomFlag(int room, int bit)
	{
		if ((roomFlags[room] & 1 << bit) != 0)
			return true;
		return false;
	}

	public final void setRoomFlag(int bit)
	{
		roomFlags[roomId] |= 1 << bit;
	}

	public final boolean useKey(int doorFlag)
	{
		// Without a key nothing changes and false is returned; with a key, the door flag is set on
		// both sides and one key is used.
		boolean hadKey = keyCounts[currentLevel] > 0;
		if (hadKey)
		{
			setRoomFlag(doorFlag);
			setNeighborFlag(doorFlag);
			keyCounts[currentLevel]--;
		}
		return hadKey;
	}

	public final void setNeighborFlag(int bit)
	{
		// Bits 26 and 27 are opposite sides along x, and 28 and 29 along y. Bit 26 also sets bit
		// 27 in the room at x - 1. Any other bit is set again on the current room.
		setRoomFlag(bit);
		int x = posX;
		int y = posY;
		// mirror the flag onto the matching side of the adjacent room
		switch (bit)
		{
			case 26:
				bit = 27;
				x--;
				break;
			case 27:
				bit = 26;
				x++;
				break;
			case 28:
				bit = 29;
				y++;
				break;
			case 29:
				bit = 28;
				y--;
				break;
			default:
				break;
		}
		// ID_TABLE is laid out in rows of 7, and the & 0xff keeps the room id in 0 to 255.
		int id = ID_TABLE[x + y * 7] & 0xff;
		roomFlags[id] |= 1 << bit;
	}

	public final boolean isToggleSet()
	{
		if ((levelFlags[currentLevel] & 4) > 0)
			return true;
		return false;
	}

	public final void flipToggle()
	{
		boolean was = isToggleSet();
		// Clears bit value 4, then sets it again only if it was clear, which flips it.
		levelFlags[currentLevel] &= 0xfffffffb;
		if (!was)
			levelFlags[currentLevel] |= 4;
	}

	public final boolean hasMask(int mask)
	{
		if ((flags & mask) > 0)
			return true;
		return false;
	}

	public final boolean hasItemBit(int bit)
	{
		if ((levelFlags[currentLevel] & bit) > 0)
			return true;
		return false;
	}

	public final boolean isFirstVisit()
	{
		return firstVisit;
	}

	public final boolean atStartPosition()
	{
		// Only levels 0 to 3 have an origin, so level 4 never counts as the start.
		if (currentLevel < 4
			&& posX == ORIGIN_X[currentLevel]
			&& posY == ORIGIN_Y[currentLevel])
			return true;
		return false;
	}

	public final boolean restoreHealth()
	{
		// Only when hurt does it refill health and clear flag 0x80 and power bit 8; otherwise it
		// returns false and changes nothing.
		boolean hurt = health < maxHealth;
		if (hurt)
		{
			health = maxHealth;
			flags &= 0xffffff7f;
			powerFlags &= 0xfffffff7;
		}
		return hurt;
	}

	public final void applyReward(int reward)
	{
		switch (reward)
		{
			// Raises maxHealth by two and fills health: from 6, health and maxHealth both end at
			// 8.
			case 35:
				health = ++maxHealth;
				maxHealth++;
				health++;
				Actor.requestReset();
				break;
			case 36:
				score += 50;
				break;
			case 37:
				score += 25;
				break;
			case 38:
				keyCounts[currentLevel]++;
				setRoomFlag(23);
				break;
			case 39:
				// Heals 2, capped at maxHealth.
				health++;
				health++;
				if (health > maxHealth)
					health = maxHealth;
				break;
			case 40:
				score++;
				break;
			case 41:
				levelFlags[currentLevel] |= 1;
				break;
			case 43:
				flags |= 2;
				break;
			case 44:
				flags |= 4;
				// Weapon rewards also select that weapon; selectWeapon needs the mask to be in
				// WEAPON_MASKS.
				selectWeapon(4);
				break;
			case 46:
				flags |= 8;
				selectWeapon(8);
				break;
			case 47:
				flags |= 0x10;
				selectWeapon(16);
				break;
			case 48:
				flags |= 0x40;
				selectWeapon(64);
				break;
			case 49:
				flags |= 0x20;
				break;
			case 50:
				flags |= 0x80;
				break;
			case 51:
			case 52:
			case 53:
			case 54:
				levelFlags[currentLevel] |= 2;
				break;
			default:
				break;
		}
	}

	public final void unlockNextLevel()
	{
		playCue(6);
		// After level 1 is cleared, unlockedLevels is 2: isLevelUnlocked accepts levels 0 to 2,
		// and isLevelBefore accepts 0 and 1.
		unlockedLevels = currentLevel + 1;
	}

	public final boolean isLevelUnlocked(int level)
	{
		if (level <= unlockedLevels)
			return true;
		return false;
	}

	public final boolean isLevelBefore(int level)
	{
		if (level < unlockedLevels)
			return true;
		return false;
	}

	public final boolean takeDamage(int amount)
	{
		// With the cheats unlocked and god mode (slot 3) on, damage is ignored and never reported as
		// fatal.
		if (cheatsUnlocked && slotCounts[3] > 0)
			return false;
		// Flag 32 halves damage, rounding down: 3 becomes 1, and 1 becomes 0.
		if (hasMask(32))
			amount >>= 1;
		health -= amount;
		if (health < 0)
			health = 0;
		// Health is clamped at 0, and true means the damage was fatal.
		if (health <= 0)
			return true;
		return false;
	}

	public final void playDefeatCue()
	{
		playCue(7);
	}

	public final void showGameOver()
	{
		pendingAction = 3;
		startCover(1, -1);
	}

	public final void resumePlay()
	{
		Actor.setSuspended(false);
		enterScreen(0);
	}

	public final boolean hasAnyStatus()
	{
		// 0xdc tests bits 4, 8, 0x10, 0x40 and 0x80 together.
		if ((flags & 0xdc) > 0)
			return true;
		return false;
	}

	public final int currentWeapon()
	{
		return WEAPON_KINDS[weaponIndex];
	}

	private void cycleWeapon()
	{
		// Keeps the current weapon when no status bit is set and the weapon is owned. Otherwise it
		// steps through WEAPON_MASKS, wrapping to 0, skips mask 1 while flag 0x40 is set, and
		// stops at the first owned weapon.
		boolean skip = !hasAnyStatus() && (flags & WEAPON_MASKS[weaponIndex]) != 0;
		if (skip)
			return;
		boolean halfOnly = (flags & 0x40) > 0;
		do
		{
			if (++weaponIndex >= WEAPON_MASKS.length)
				weaponIndex = 0;
			int mask = WEAPON_MASKS[weaponIndex];
			if (mask == 1 && halfOnly)
				continue;
			if ((flags & mask) > 0)
				break;
		}
		while (true);
	}

	private void selectWeapon(int mask)
	{
		for (weaponIndex = 0; WEAPON_MASKS[weaponIndex] != mask; weaponIndex++) ;
	}

	public final void ensureWeaponAvailable()
	{
		// Cycles only when the current weapon is no longer owned.
		if ((flags & WEAPON_MASKS[weaponIndex]) == 0)
			cycleWeapon();
	}

	public final void onKeyPressed(int key)
	{
		// In play, fire sets actor input 2 and key 1 cycles the weapon. State 1 confirms the menu,
		// state 3 moves the cursor, and state 91 goes back.
		switch (state)
		{
			case 0:
				if (key == KEY_FIRE)
					Actor.setInputDir(2, 1);
				if (key == 1)
					cycleWeapon();
				break;
			case 1:
				if (key == KEY_FIRE)
					confirmMenu();
				break;
			case 3:
				if (key == KEY_LEFT)
					moveCursor(-1);
				else if (key == KEY_RIGHT)
					moveCursor(1);
				break;
			case 91:
				if (key == KEY_FIRE)
					backMenu();
				break;
		}
	}

	public final boolean pauseIfPlaying()
	{
		// Besides the check, this opens the pause menu (menu 1) in play. States 90 and above, such
		// as loading screen 92, count as not running.
		if (state == 0)
			openMenu(1);
		return state < 90;
	}

	public final void handleAction(int type, int slot)
	{
		// type is the kind of action and slot is the menu entry. Types 2 and 3 step a screen-7
		// counter down or up within 0 to SLOT_MAX - 1, and changing slot 0 stops the sound.
		switch (type)
		{
			default:
				break;

			case 0:
			case 1:
				if (screen == 7)
				{
					stopSound();
					return;
				}
				break;

			case 2:
				if (slot >= 0 && screen == 7)
				{
					slotCounts[slot]--;
					if (slotCounts[slot] < 0)
						slotCounts[slot] = 0;
					if (slot == 0)
						stopSound();
					return;
				}
				break;

			case 3:
				if (slot >= 0 && screen == 7)
				{
					int max = SLOT_MAX[slot] - 1;
					slotCounts[slot]++;
					if (slotCounts[slot] > max)
						slotCounts[slot] = max;
					if (slot == 0)
						stopSound();
					return;
				}
				break;

			case 4:
				return;

			case 5:
				prepareAction();
				// actionArgs[slot] is the argument of the chosen entry, and screen decides which
				// menu it belongs to.
				int arg = actionArgs[slot];
				System.out.println("AZA action " + screen);
				switch (screen)
				{
					case 0:
						switch (arg)
						{
							case 2:
								setPhase(60);
								break;
							case 3:
								// Continuing a saved game with no saved room starts from the level
								// start.
								if (roomId < 0)
									setLevelStart();
								loadLevelAssets();
								enterMap();
								setPhase(0);
								gameLoaded = true;
								break;
							case 4:
								openDialog(2);
								break;
							case 5:
								openMenu(2);
								break;
							case 6:
								openDialog(0);
								break;
							case 7:
								openMenu(7);
								break;
							case 8:
								openMenu(4);
								break;
							case 9:
								resetToStart();
								break;
						}
						break;
					case 1:
						switch (arg)
						{
							case 9:
								resetToStart();
								break;
							case 10:
								openMenu(0);
								break;
						}
						// fall through
					case 2:
						switch (arg)
						{
							case 11:
								openMenu(3);
								break;
							case 12:
								openMenu(8);
								break;
							case 13:
								openMenu(5);
								break;
							case 14:
								openDialog(1);
								break;
						}
						break;
					case 3:
						switch (arg)
						{
							case 15:
								volume = 0;
								soundOff();
								// Each option swaps its entry's argument to the opposite value, so
								// choosing it again flips it back.
								setMenuArg(menuIndex, 16);
								break;

							case 16:
								volume = 100;
								soundOn();
								setMenuArg(menuIndex, 15);
								break;

							case 17:
								vibration = false;
								setMenuArg(menuIndex, 18);
								break;

							case 18:
								vibration = true;
								setMenuArg(menuIndex, 17);
								break;
						}
						break;
					case 4:
						switch (arg)
						{
							case 0:
								stopLoop();
								break;

							case 1:
								openMenu(0);
								break;
						}
						break;
					case 5:
						switch (arg)
						{
							case 0:
								resetState();
								openMenu(0);
								break;
							case 1:
								openMenu(2);
								break;
						}
						break;
					case 6:
						switch (arg)
						{
							case 15:
								volume = 100;
								break;

							case 16:
								volume = 0;
								break;
						}
						enterScreen(92);
						break;
					case 7:
						// The counter of the chosen slot is the sound id or level index: 20 starts
						// at that level with the earlier items, and 21 jumps to its start room
						// with the items of that level.
						int levelId = slotCounts[slot];
						switch (arg)
						{
							case 19:
								playSound(levelId, 1);
								break;
							case 20:
								startAtLevel(levelId);
								return;
							case 21:
								currentLevel = levelId;
								loadLevelAssets();
								flags |= LEVEL_ITEMS[levelId];
								enterRoom();
								gameLoaded = true;
								return;
						}
						// Any other argument only asks for the menu to be redrawn.
						menuRefresh = 1;
						return;
					case 8:
						locale = locales[slot];
						langIndex = slot;
						// The language choice is saved at once. During first start-up,
						// startupDone was set by init step 8, and texts reload for the new
						// locale.
						saveState();
						if (startupDone)
						{
							try
							{
								loadTexts();
							}
							catch (Exception e) {}
							openMenu(2);
							return;
						}
						enterScreen(92);
						return;
				}
				return;

			case 7:
				if (screen == 3)
					openMenu(2);
				else
					openMenu(0);
				return;

			case 12:
				if (choice == 1)
					openMenu(2);
				else
					openMenu(0);
				return;

			case 20:
				cheatsUnlocked = true;
				openMenu(0);
				return;

			case 30:
				// Slot 1 buys a heal for HEAL_COST in state 2, or the selected item in state 3,
				// which sets its power bit and applies its reward. Slot 2 restarts the room when
				// at the level origin, and otherwise returns to the level start with full health.
				switch (slot)
				{
					case 1:
						if (state == 2)
						{
							score -= HEAL_COST;
							health = maxHealth;
							resumePlay();
						}
						else if (state == 3)
						{
							score -= ITEM_COSTS[selectedItem];
							powerFlags |= 1 << selectedItem;
							applyReward(ITEM_REWARDS[selectedItem]);
							finishPurchase();
						}
						break;
					case 2:
						if (atStartPosition())
							enterRoom();
						else
						{
							health = maxHealth;
							setLevelStart();
							enterMap();
							setPhase(0);
						}
						break;
					case 3:
					case 4:
						resumePlay();
						break;
					case 5:
						openMenu(1);
						break;
					case 6:
						cancelMenu();
						break;
					case 7:
						confirmMenu();
						break;
				}
				return;
		}
	}

	public final String getMenuText(int index)
	{
		String text;
		// Screen 8 lists language names instead of texts, and screen 7 fills %n% with the counter
		// of the slot.
		if (screen == 8)
			text = langs[actionArgs[index]];
		else
			text = texts[actionArgs[index]];
		if (screen == 7)
		{
			int value = slotCounts[index];
			text = replaceToken(text, "%n%", value);
			// %b% is filled only for counts 0 and 1, the only indices used with OFF_ON_TEXTS here.
			if (value < 2)
				text = replaceToken(text, "%b%", texts[OFF_ON_TEXTS[value]]);
		}
		return text;
	}

	private boolean loadSavedState()
	{
		// The fields must be read in exactly the order saveState writes them. If a read throws,
		// the fields read so far keep their new values and false is returned.
		boolean restored = false;
		ByteArrayInputStream byteinputstream;
		DataInputStream datainputstream;
		byte[] data;
		if ((data = loadRecord(0)) != null)
		{
			byteinputstream = new ByteArrayInputStream(data);
			datainputstream = new DataInputStream(byteinputstream);
			try
			{
				unlockedLevels = datainputstream.readInt();
				currentLevel = datainputstream.readInt();
				for (int level = 0; level < 5; level++)
				{
					keyCounts[level] = datainputstream.readInt();
					levelFlags[level] = datainputstream.readInt();
				}
				roomId = datainputstream.readInt();
				startSide = datainputstream.readInt();
				startTile = datainputstream.readInt();
				for (int i = 0; i < 100; i++)
					roomFlags[i] = datainputstream.readInt();
				score = datainputstream.readInt();
				health = datainputstream.readInt();
				maxHealth = datainputstream.readInt();
				flags = datainputstream.readInt();
				powerFlags = datainputstream.readInt();
				weaponIndex = datainputstream.readInt();
				finalVisited = datainputstream.readBoolean();
				volume = datainputstream.readInt();
				vibration = datainputstream.readBoolean();
				langIndex = datainputstream.readInt();
				restored = true;
			}
			catch (Exception e) {}
		}
		return restored;
	}

	public final boolean saveState()
	{
		// Once saveFailed is set, nothing is ever written again.
		if (saveFailed)
			return false;
		byte[] data = null;
		ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(byteoutputstream);
		try
		{
			// The record holds 123 ints and 2 booleans, 494 bytes in all.
			dataoutputstream.writeInt(unlockedLevels);
			dataoutputstream.writeInt(currentLevel);
			for (int level = 0; level < 5; level++)
			{
				dataoutputstream.writeInt(keyCounts[level]);
				dataoutputstream.writeInt(levelFlags[level]);
			}
			dataoutputstream.writeInt(roomId);
			dataoutputstream.writeInt(startSide);
			dataoutputstream.writeInt(startTile);
			for (int room = 0; room < 100; room++)
				dataoutputstream.writeInt(roomFlags[room]);
			dataoutputstream.writeInt(score);
			dataoutputstream.writeInt(health);
			dataoutputstream.writeInt(maxHealth);
			dataoutputstream.writeInt(flags);
			dataoutputstream.writeInt(powerFlags);
			dataoutputstream.writeInt(weaponIndex);
			dataoutputstream.writeBoolean(finalVisited);
			dataoutputstream.writeInt(volume);
			dataoutputstream.writeBoolean(vibration);
			dataoutputstream.writeInt(langIndex);
			// The bytes are taken before close; a write that throws leaves data null.
			data = byteoutputstream.toByteArray();
			dataoutputstream.close();
		}
		catch (Exception ex) {}
		return writeRecord(0, data);
	}
}
