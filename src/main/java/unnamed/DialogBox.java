/*
 * Runs event scripts: the constructor reads a table of variable names, loadScript reads a script
 * resource into the shared lines vector, and step hands one line at a time to runLine, which
 * dispatches on the line's numeric type. The static stage field is the run state shared by every
 * caller: 3 lets step run the next line, 4 holds execution while a message, move, scroll or scene
 * is on the canvas (and while loading), and 5 means no script is running. Lines look like
 * x<type>(args) with comma-separated fields. Integer fields may name script variables kept in the
 * parallel arrays varNames and varValues. Most commands write straight into static GameCanvas and
 * BattleScreen fields or into the canvas instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Event script interpreter: loads script lines into memory and runs them one by one
public class DialogBox {

	/**
	 * Run state shared by all instances: 3 runs lines, 4 holds, 5 means finished or nothing
	 * loaded; setStage changes it from inside the class.
	 */
	static int stage;
	/**
	 * Static, so every instance sees one script; it is cleared when a script runs out of lines and
	 * refilled by each loadScript.
	 */
	static Vector lines; // string per line
	/**
	 * TableEntry records, kept unique per (column, row) by setEntry and read back by getEntry.
	 */
	Vector entries = new Vector();
	/**
	 * Script name as passed to loadScript, before the resource folder prefix is added.
	 */
	static String scriptName;
	/**
	 * Index of the line step runs next; step adds 1 after runLine, so any jump inside runLine must
	 * leave it one before the target.
	 */
	int lineNo;
	/**
	 * One past the index of the first type-7 line, or 0 when none was seen; reset by each load and
	 * by the end of a script.
	 */
	int endLine;

	// Variables
	static String[] varNames;
	/**
	 * Number of variables read from the header; index loops over varNames stop here.
	 */
	static int varCount;
	/**
	 * Values parallel to varNames; execute zeroes them all.
	 */
	static int[] varValues;
	/**
	 * When true, finishLoad snaps the followers to the leader and spawn pushes a new sprite off
	 * the leader's cell; finishLoad clears it.
	 */
	boolean fromSave;

	String pendingText = null;
	String defaultText = new String("");;

	GameCanvas canvas;

	/**
	 * Variable names are read at construction so indexOfVar and setVar work before any script
	 * loads.
	 */
	public DialogBox(GameCanvas canvas) {
		this.canvas = canvas;
		loadNames();
	}

	/**
	 * The resource holds an int count followed by that many UTF strings. On any exception the
	 * trace is printed and the arrays may stay null or hold null names; indexOfVar catches the
	 * latter.
	 */
	void loadNames() {
		DataInputStream dis = null;
		try {
			// open the variable name stream
			dis = new DataInputStream(getClass().getResourceAsStream("/script.tbd"));
			// read the number of variables
			varCount = dis.readInt();

			// read the variable names into memory
			varNames = new String[varCount];
			varValues = new int[varCount];
			for (int i = 0; i < varCount; i++) {
				varNames[i] = dis.readUTF();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing sits in finally so the stream is released on both the success and the
			// failure path.
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (IOException ee) {
				ee.printStackTrace();
			}
		}
	}

	/**
	 * Zeroes every variable and swaps in a fresh empty lines vector, then calls step until stage
	 * reaches 5. While stage is 4, step does nothing and the loop keeps spinning until stage
	 * changes.
	 */
	void execute() {
		lines = new Vector(100);
		for (int i = 0; i < varValues.length; i++)
			varValues[i] = 0;

		stage = 3;

		while (stage != 5) {
			step();
		} // Wait till script finishes
	}

	/**
	 * Returns false for a null or blank name or when no bytes come back; stage is set to 4 while
	 * reading, back to 3 on success and to 5 (no script running) when no bytes come back.
	 */
	boolean loadScript(String fileName) {
		stage = 4; // stage=4: reading script to memory
		// Counters are reset first, so even a rejected name leaves lineNo and endLine at 0.
		endLine = lineNo = 0;
		if (fileName == null) return false;
		if (fileName.trim().length() <= 0) return false;

		scriptName = fileName;

		// Scripts live under the /script/ resource folder.
		fileName = "/script/" + fileName;
		InputStream stream = getClass().getResourceAsStream(fileName);
		byte[] data = null;
		try {
			// The raw bytes are passed through Decoder.decode before parsing; an IOException here
			// leaves data null, which ends the script below.
			data = ResourceLoader.readAll(stream);
			data = Decoder.decode(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (data == null) {
			stage = 5;
			return false;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		// Clearing here lets a running script replace itself (type 5) instead of appending to the
		// old lines.
		lines.removeAllElements();
		try {
			// The body is a run of writeUTF strings; EOFException is the normal end. For example,
			// if the first type-7 line is the third string read, endLine becomes 3.
			while (true) {
				String line = dis.readUTF();
				lines.addElement(line);
				// remember the position after the first finish line
				if (lineType(line) == 7 && endLine == 0) endLine = lines.size();
			}
		} catch (EOFException e) {
			// Reading ended
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			dis.close();
			dis = null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached after any read outcome, including a partial read that stopped on an IOException.
		stage = 3;
		return true;
	}

	/**
	 * Runs at most one line per call and only at stage 3. runLine may set stage 4, yet lineNo is
	 * still advanced, so a resumed script continues after the line that paused it. Running out of
	 * lines ends the script: stage 5, lines emptied, endLine reset and the loader cache released.
	 */
	final void step() {
		// Run the current line
		if (stage == 3) {
			if (lineNo < lines.size()) {
				runLine((String) lines.elementAt(lineNo));
				lineNo++;
			}
			// At the end -> jump to finish
			else {
				stage = 5;
				lines.removeAllElements();
				endLine = 0;
				ResourceLoader.releaseCache();
			}
		}
	}

	/**
	 * Reads the number between the leading "x" and the first '(' — "x18(...)" gives 18. Lines
	 * without the "x" give -1, which no case in runLine matches. An "x" line must contain '(' or
	 * substring throws.
	 */
	private int lineType(String line) {
		int type = -1;
		if (line.startsWith("x"))
			type = Integer.parseInt(line.substring(1, line.indexOf('(')));
		return type;
	}

	/**
	 * Takes everything between the first '(' and the last ')', so "x18(\"Hi\",500,true)" gives
	 * "\"Hi\",500,true".
	 */
	private String getArgs(String line) {
		return line.substring(line.indexOf('(') + 1, line.lastIndexOf(')'));
	}

	/**
	 * Lines ending in ':' are skipped outright, and types without a case do nothing, so both act
	 * as plain markers. Type-1 lines are the targets that type 0 searches for.
	 */
	final void runLine(String line) {
		if (line.charAt(line.length() - 1) == ':') return;

		int type = lineType(line);
		String arg = getArgs(line);
		switch (type) {
		// Line type code
		case 34: //wait only
			// A missing field reads as -1, so both a missing and a non-positive duration fall back
			// to 1000.
			int duration = getInt(arg, 1);
			if (duration <= 0) {
				duration = 1000;
			}
			// An empty message is used only for its duration; showMessage sets stage 4, which
			// holds the script.
			showMessage("", duration, false, false, false);
			break;
		case 0: // Go to label if condition is met
			// waitFor is -1 when the second field is missing, which means "skip to the next type-1
			// line".
			int waitFor = getInt(arg, 2);
			if (!evalConditions(getString(arg, 1))) // condition not correct -> go through till $waitFor
				for (int i = lineNo; i < lines.size(); i++) {
					String tLine = (String) lines.elementAt(i);
					if ((waitFor == -1 && lineType(tLine) == 1) // Go to next label
							|| (waitFor >= 0 && lineType(tLine) == 1 && getInt(getArgs(tLine), 1) == waitFor)) // go to $waitFor
					{
						break;
					} else
					// not reached end yet
					{
						lineNo++;
					}
				}
			break;
		case 2: // close
			lineNo = lines.size(); // Go straight to end
			break;
		case 10: // set leader facing
			// Followers get the leader's direction field written directly rather than through
			// setFacing.
			GameCanvas.player.setFacing(toDirection(getString(arg, 1).toLowerCase()));
			for (int i = 1; i < GameCanvas.activeUnits.size(); i++) {
				((Player) GameCanvas.activeUnits.elementAt(i)).direction = GameCanvas.player.direction;
			}
			break;
		case 13: // Set character facing the specified direction
			// The named sprite must exist, because findSprite returns null for an unknown name.
			findSprite(getString(arg, 1)).setFacing(toDirection(getString(arg, 2).toLowerCase()));
			break;
		case 38:// gMapId
			// Also raises canvas.hintActive each time the map id is set.
			canvas.map.mapId = getInt(arg, 1);
			canvas.hintActive = true;
			break;
		case 17: //hien thoai npc
			enterScene(getString(arg, 1), getString(arg, 2), getInt(arg, 3), getBool(arg, 4));
			break;
		case 18: // Show message
			showMessage(getString(arg, 1), getInt(arg, 2), getBool(arg, 3), getBool(arg, 4), getBool(arg, 5));
			break;
		case 29: // give item
			int cardId = getInt(arg, 1);
			int count = getInt(arg, 2);
			boolean announce = getBool(arg, 3);

			// Ids of 0 or below, including -1 from a missing field, are ignored here; giveCard
			// also rejects ids past hpValues.
			if (cardId > 0) {
				giveCard(cardId, count, announce);
			}
			break;
		case 12: // remove sprite
			removeSprite(getString(arg, 1));

			break;
		case 20:
			// Changes only the first sprite with this name; case 22 changes every sprite that
			// shares it.
			findSprite(getString(arg, 1)).kind = (byte) getInt(arg, 2);
			break;
		case 22:
			this.setSpriteKind(getString(arg, 1), getInt(arg, 2));
			break;
		case 49:
			canvas.map.setTile(getInt(arg, 1), getInt(arg, 2), getBool(arg, 3));
			break;
		case 11: // Create new character
			String spName = getString(arg, 1);
			int spType = getInt(arg, 2);
			int spDir = toDirection(getString(arg, 3).toLowerCase());
			int spX = getInt(arg, 4);
			int spY = getInt(arg, 5);
			getInt(arg, 6);
			spawn(spName, spType, spDir, spX, spY);
			break;
		case 62:
			boolean active = getBool(arg, 1);
			// Walks activeSprites from the index equal to the party size up to the end, setting
			// speed 4 and the given active flag.
			for (int j = GameCanvas.activeUnits.size(); j < GameCanvas.activeSprites.size(); j++) {
				Player obj = (Player) GameCanvas.activeSprites.elementAt(j);
				obj.speed = 4;
				obj.active = active;
			}
			break;
		case 40: // set current quest
			String quest = getString(arg, 1);
			// A missing field gives null, which leaves the current quest unchanged.
			if (quest != null) {
				GameCanvas.currentQuest = null;
				GameCanvas.currentQuest = quest;
			}
			break;
		case 5:
			// Replaces the running script in place; if the load fails, stage becomes 5 and the old
			// lines are not run further.
			loadScript(getString(arg, 1));
			lineNo = -1; // start from beginning
			break;
		case 19:
			setEntry(getInt(arg, 1), getInt(arg, 2), getString(arg, 3));
			break;
		case 4: // CharacterToGo
			// Up to 11 groups of 5 fields: name, direction, speed, tiles, wait. Group 2 uses fields
			// 11 to 15.
			int maxActors = 11;
			int fieldsPerActor = 5;
			// The loop stops at the first group without a name and records the previous group's
			// name as currentTask. If all 11 groups are named, currentTask is left as it was. Each
			// moveActor call sets stage 4.
			String[] names = new String[maxActors];
			String[] dir = new String[maxActors];
			int[] speeds = new int[maxActors];
			int[] tiles = new int[maxActors];
			boolean[] waits = new boolean[maxActors];
			int max = 0;
			for (int j = 0; j < maxActors; j++) {
				names[j] = getString(arg, j * fieldsPerActor + 1);
				dir[j] = getString(arg, j * fieldsPerActor + 2);
				speeds[j] = getInt(arg, j * fieldsPerActor + 3);
				tiles[j] = getInt(arg, j * fieldsPerActor + 4);
				waits[j] = getBool(arg, j * fieldsPerActor + 5);
				if (names[j] == null) {
					canvas.currentTask = names[j - 1];
					break;
				} else {
					if (tiles[j] > max) {
						max = tiles[j];
					}
					moveActor(findSprite(names[j]), toDirection(dir[j].toLowerCase()), speeds[j], tiles[j], waits[j], false);
				}
			}
			break;
		case 15: // CharacterToMove
			// The moved sprite's name becomes currentTask; the sixth field decides whether the map
			// scrolls along.
			canvas.currentTask = getString(arg, 1);
			moveActor(findSprite(canvas.currentTask), toDirection(getString(arg, 2).toLowerCase()), getInt(arg, 3), getInt(arg, 4), getBool(arg, 5), getBool(arg, 6));
			break;
		case 14: // MoveLeader
			canvas.currentTask = GameCanvas.player.name;
			moveActor(GameCanvas.player, toDirection(getString(arg, 1).toLowerCase()), getInt(arg, 2), getInt(arg, 3), getBool(arg, 4), false);
			break;
		case 23: // Add new type of equiment
			// CharacterData gets a fixed 0 as its fourth argument; the other five values come from
			// fields 1 to 5.
			GameCanvas.inventory.add(new CharacterData(getInt(arg, 1), getInt(arg, 2), getInt(arg, 3), 0, getInt(arg, 4), getInt(arg, 5)), false);
			// Name the newly added item
			GameCanvas.inventory.get(GameCanvas.inventory.size() - 1).setLabel("Cá Sấu Pha Lê");
			break;
		case 16: // PlayerAttack
			BattleScreen.battleMode = 1;
			canvas.battleScene.hasWon = false;
            // Field 1 is the enemy count n, then n ids, then opponentLevel, name, two keys, gold, exp
            // and item. For n = 2 the ids are fields 2 and 3, opponentLevel is 4 and gold is 8.
            BattleScreen.enemyIds = new int[getInt(arg, 1)];
			for (int j = 0; j < BattleScreen.enemyIds.length; j++) {
				BattleScreen.enemyIds[j] = getInt(arg, j + 2);
			}
            BattleScreen.opponentLevel = getInt(arg, 2 + BattleScreen.enemyIds.length);
			canvas.battleScene.battleName = getString(arg, 3 + BattleScreen.enemyIds.length);
			canvas.battleScene.tutorialKey = getString(arg, 4 + BattleScreen.enemyIds.length);
			canvas.battleScene.rewardKey = getString(arg, 5 + BattleScreen.enemyIds.length);
			canvas.battleScene.gold = getInt(arg, 6 + BattleScreen.enemyIds.length);
			canvas.battleScene.expBonus = getInt(arg, 7 + BattleScreen.enemyIds.length);
			canvas.battleScene.rewardItem = getInt(arg, 8 + BattleScreen.enemyIds.length);
			// Images are loaded before enterBattle(0) starts the fight.
			canvas.battleScene.loadImages();
			canvas.battleScene.enterBattle(0);
			break;
		case 24:
			// Up to 10 name/direction pairs; the loop stops at the first missing name.
			String[] nameToGo = new String[10];
			String[] directionToGo = new String[10];
			for (int j = 0; j < nameToGo.length; j++) {
				nameToGo[j] = getString(arg, j * 2 + 1);
				directionToGo[j] = getString(arg, j * 2 + 2);
				if (nameToGo[j] == null) {
					break;
				} else {
					findSprite(nameToGo[j]).setFacing(toDirection(directionToGo[j].toLowerCase()));
				}
			}
			break;
		case 7: // finish loading
			finishLoad();
			break;
		case 6: // perform a loading screen
			showLoading(getString(arg, 1));
			break;
		case 26:
			BattleScreen.wildLevelLow = getInt(arg, 1);
			BattleScreen.wildLevelHigh = getInt(arg, 2);
			break;
		case 3: // Assign a variable, optionally with arithmetic
			// Handles "name=value" or "name=a<op>b" with one operator. Operators are tried in list
			// order, not text order, so "a=b-c+d" splits at '+'. A leading minus also counts:
			// "a=-3" gives 0 - 3 = -3. Example: money = 10 and "money=money*2" gives left 10,
			// right "2", which is not a variable and parses to 2, so money becomes 20.
			String[] operators = { "+", "-", "*", "/", "%" };
			int opIndex = -1;
			int opPos = 0;
			int target = indexOfVar(getField(arg, 1, "="));
			int eqPos = arg.indexOf('=');
			for (int i = 0; i < operators.length; i++) {
				opPos = arg.indexOf(operators[i]);
				if (opPos >= 0) {
					opIndex = i;
					break;
				}
			}
			if (opIndex >= 0) // arithmetic expression
			{
				String leftText = arg.substring(eqPos + 1, opPos).trim();
				String rightText = arg.substring(opPos + 1, arg.length()).trim();
				int left = lookupVar(leftText);
				// lookupVar returns 0 both for unknown names and for variables holding 0, so a 0
				// is retried as a literal; an unknown name that is not a number still ends up as
				// 0.
				if (left == 0) left = parseNumber(leftText);
				int right = lookupVar(rightText);
				if (right == 0) right = parseNumber(rightText);
				int res = 0;
				switch (opIndex) {
				case 0:
					res = left + right;
					break;
				case 1:
					res = left - right;
					break;
				case 2:
					res = left * right;
					break;
				case 3:
					// Division or remainder by zero leaves the result at 0.
					if (right != 0) res = left / right;
					break;
				case 4:
					if (right != 0) res = left % right;
					break;
				}
				setVar(varNames[target], res);
			}
			// plain assignment
			else {
				String rightText = arg.substring(eqPos + 1, arg.length()).trim();
				// An unknown name on the right parses to 0 when it is not a number.
				if (indexOfVar(rightText) >= 0) setVar(varNames[target], lookupVar(rightText));
				else setVar(varNames[target], parseNumber(rightText));
			}
			break;
		case 39:
			// Loads the closing image, marks it loaded and switches the canvas to state 19.
			GameCanvas.popupImage = GameCanvas.loadImage("ending", 3, null);
			GameCanvas.isLoaded = true;
			GameCanvas.state = 19;
			break;
		case 8: // Enter a new Map
			canvas.enterMap(getString(arg, 1));
			break;
		case 9: // sử dụng nhân vật bố trí
			// Places every party unit on tile (x, y) with the given facing.
			String facing = getString(arg, 1).toLowerCase();
			int x = getInt(arg, 2);
			int y = getInt(arg, 3);
			placeActors(facing, x, y);
			break;
		case 31:
			addGold(getInt(arg, 1), getBool(arg, 2));
			break;

		case 43:
			canvas.setFlag(getInt(arg, 1));

			break;
		case 45:
			int id = getInt(arg, 1);
			reorderUnits(id);
			break;
		case 46:
			int dx = getInt(arg, 1);
			int dy = getInt(arg, 2);
			int speed = getInt(arg, 3);
			setScroll(dx, dy, speed);

			break;
		case 58:
			int tx = getInt(arg, 1);
			int ty = getInt(arg, 2);
			int panSpeed = getInt(arg, 3);
			scrollToScreen(tx, ty, panSpeed);
			break;
		case 48:
			ResourceLoader.setCounter(getInt(arg, 1), getInt(arg, 2));
			break;
		case 60: // Delete an object
			canvas.removeEntryById(getInt(arg, 1));
			break;
		case 42: // SetInputAble
			GameCanvas.inputBlocked = getBool(arg, 1);
			break;
		case 37:
			boolean disableLeader = getBool(arg, 1);
			// true gives the leader kind 4; anything else gives kind 0.
			if (disableLeader == true) {
				GameCanvas.player.kind = (byte) 4;
			} else {
				GameCanvas.player.kind = 0;
			}
			break;
		case 41:
			// The new SpiritEntry is appended to GameCanvas.spiritList.
			SpiritEntry entry = new SpiritEntry(getInt(arg, 1), getString(arg, 2), getString(arg, 3));
			GameCanvas.spiritList.addElement(entry);
			entry = null;
			break;
		case 68:
			setAllKinds(getBool(arg, 1));
			break;
		case 21: // BattleIntensity
			BattleScreen.difficulty = getInt(arg, 1);
			break;
		case 33: // PlayMusic
			String musicName = getString(arg, 1);
			// Music restarts only when the name changes. The name is stored even when volumeIndex
			// is 0 and nothing plays.
			if (!musicName.equals(GameCanvas.mapMusicName)) {
				GameCanvas.mapMusicName = musicName;
				if (GameCanvas.volumeIndex > 0) {
					canvas.playMusic(1, GameCanvas.volumeSteps[GameCanvas.volumeIndex]);
				}
			}
			musicName = null;
			break;
		case 53: // StopMusic
			if (GameCanvas.bgMusic != null) {
				GameCanvas.bgMusic.stop();
				GameCanvas.bgMusic = null;
			}
			break;
		case 55:
			// Starts the canvas effect with a blink counter and effect value taken from the first
			// two fields.
			canvas.blinkCounter = getInt(arg, 1);
			canvas.effectValue = getInt(arg, 2);
			canvas.effectActive = true;
			break;
		case 66:
			BattleScreen.startA = getInt(arg, 1);
			BattleScreen.startB = getInt(arg, 2);
			break;
		case 65:
			// Counts leading fields that read as 0 or more; a missing field reads as -1 and stops
			// the count, and so does any negative value. Example: "3,7" gives enemyIds {3, 7}.
			int idCount = 0;
			boolean moreIds = true;
			while (moreIds) {
				if (getInt(arg, idCount + 1) >= 0) {
					idCount++;
				} else {
					moreIds = false;
				}
			}
			BattleScreen.enemyIds = new int[idCount];
			for (int k = 0; k < idCount; k++) {
				BattleScreen.enemyIds[k] = getInt(arg, k + 1);
			}
			break;
		case 47:
			// Sets both stored stats of every levelStats row to 999.
			for (int j = 0; j < GameCanvas.levelStats.length; j++)
			{
				GameCanvas.levelStats[j][0] = 999;
				GameCanvas.levelStats[j][1] = 999;
			}
			break;
		case 69: // Randomize the mini* variables
			// Ranges: miniMoney 1000 to 30000, miniItem 43 to 58, miniArm 0 to 42 and redrawn
			// while itemTable column 12 exceeds 3, miniBoss 1 to 4.
			setVar("miniMoney", Math.abs(ResourceLoader.random.nextInt()) % 29001 + 1000);
			setVar("miniItem", Math.abs(ResourceLoader.random.nextInt()) % 16 + 43);
			int arm;
			do {
				arm = Math.abs(ResourceLoader.random.nextInt()) % 43;
			} while (GameCanvas.itemTable[arm][12] > 3);
			setVar("miniArm", arm);
			setVar("miniBoss", Math.abs(ResourceLoader.random.nextInt()) % 4 + 1);
			break;
		case 27: // HelpSelect
			// Field 1 names the image. Choice labels run from field 2 until the first missing or
			// empty field, so "pic,A,B" gives labels {A, B}.
			canvas.imageName = getString(arg, 1);
			int labelCount = 0;

			for (boolean moreLabels = true; moreLabels;) {
				if (getString(arg, labelCount + 2) != null && !getString(arg, labelCount + 2).equals("")) {
					labelCount++;
				} else {
					moreLabels = false;
				}
			}
			canvas.choiceLabels = new String[labelCount];
			for (int k = 0; k < labelCount; k++) {
				canvas.choiceLabels[k] = getString(arg, k + 2);
			}
			break;
		case 61:
			// The named sprite must exist; its effectType is set from field 2.
			findSprite(getString(arg, 1)).effectType = getInt(arg, 2);
			break;
		case 32:

			canvas.menuController.open();
			break;
		case 56:
			GameCanvas.inBattle = getBool(arg, 1);
			break;
		case 54:
			canvas.loadMenuImages();
			break;
		case 57:
			// Removes a tenth of column 0 with integer division for each party slot: 55 becomes 50
			// and 9 stays 9.
			for (int j = 0; j < GameCanvas.activeUnits.size(); j++) {
				GameCanvas.levelStats[j][0] -= GameCanvas.levelStats[j][0] / 10;
			}
			break;
		case 72:
			canvas.currentTask = GameCanvas.player.name;
			// The leader steps backwards: 0 and 1 swap, 2 and 3 swap, and any other facing gives
			// 0.
			int backDir = 0;
			switch (GameCanvas.player.direction) {
			case 0:
				backDir = 1;
				break;
			case 1:
				backDir = 0;
				break;
			case 2:
				backDir = 3;
				break;
			case 3:
				backDir = 2;
				break;
			}
			moveActor(GameCanvas.player, backDir, getInt(arg, 1), getInt(arg, 2), getBool(arg, 3), false);
			break;
		case 67:
			// Assigns a script string to every sprite with the given name.
			setScript(getString(arg, 1), getString(arg, 2));

			break;
		}
	}

	/**
	 * Letters and digits map differently: "u"/"0" give 0, "d"/"3" give 1, "l"/"2" give 2, "r"/"1"
	 * give 3, and "4" to "8" give themselves. Anything else, "x" for example, gives 1.
	 */
	int toDirection(String dir) {
		int toReturn = 1;

		if (dir.compareTo("u") == 0 || dir.compareTo("0") == 0) {
			toReturn = 0;
		} else if (dir.compareTo("r") == 0 || dir.compareTo("1") == 0) {
			toReturn = 3;
		} else if (dir.compareTo("l") == 0 || dir.compareTo("2") == 0) {
			toReturn = 2;
		} else if (dir.compareTo("d") == 0 || dir.compareTo("3") == 0) {
			toReturn = 1;
		} else if (dir.compareTo("4") == 0) {
			toReturn = 4;
		} else if (dir.compareTo("5") == 0) {
			toReturn = 5;
		} else if (dir.compareTo("6") == 0) {
			toReturn = 6;
		} else if (dir.compareTo("7") == 0) {
			toReturn = 7;
		} else if (dir.compareTo("8") == 0) {
			toReturn = 8;
		}

		return toReturn;
	}

	/**
	 * Takes the first operator found in list order. '<' or '>' followed by '=' becomes <= or >=,
	 * and "!" is taken as the two-character "!=". Example: "money>=100" finds no '<', finds '>' at
	 * index 5 with '=' after it, so opIndex is 4 and the right side is "100". The left text is not
	 * trimmed and goes through lookupVar, so an unknown name compares as 0. A text without any
	 * operator is false.
	 */
	final boolean evalCondition(String toEval) {
		String rightText; // atomic parsing
		int left = 0;
		String[] operators = { "<", ">", "!", "=", "]", "[" }; // <, >, !=, =, ] (>=), [ (<=)
		int opIndex = -1;
		int opPos = 0;
		int opLength = 1;
		for (int j = 0; j < operators.length; j++) {
			opPos = toEval.indexOf(operators[j]);
			if (opPos >= 0) {
				if (j == 0 && toEval.charAt(opPos + 1) == '=') {
					opIndex = 5;
					opLength = 2;
				} // 5 = <=
				else if (j == 1 && toEval.charAt(opPos + 1) == '=') {
					opIndex = 4;
					opLength = 2;
				} // 4 = >=
				else if (j == 2) {
					opIndex = j;
					opLength = 2;
				} // 2 = !=
				else opIndex = j; // 0 = <, 1 = >, 3 = =, 4 = ], 5 = [
				break;
			}
		}

		if (opPos < 0) return false; // Didnt get <, >, = or []
		left = lookupVar(toEval.substring(0, opPos));
		rightText = toEval.substring(opPos + opLength, toEval.length());

		// Not a known variable (or 0) -> read as a number
		int right = lookupVar(rightText);
		// A right side that is an unknown name or a variable holding 0 is read as a literal;
		// unparsable text gives 0.
		if (lookupVar(rightText) == 0) right = parseNumber(toEval.substring(opPos + opLength, toEval.length()));

		{
			switch (opIndex) {
			case 0: // <
				return left < right;
			case 1: // >
				return left > right;
			case 2: // !=
				return left != right;
			case 3: // =
				return left == right;
			case 4: // >=
				return left >= right;
			case 5: // <=
				return left <= right;
			}
		}

		return true;
	}

	// Return && or || statement
	final boolean evalConditions(String condition) {
		final int and = condition.indexOf("&&");
		final int or = condition.indexOf("||");

		String left = "";
		String right = "";

		// A && B
		if (and > 0) {
			left = condition.substring(0, and).trim();
			right = condition.substring(and + 2, condition.length()).trim();
		}
		// A || B
		if (or > 0) {
			left = condition.substring(0, or).trim();
			right = condition.substring(or + 2, condition.length()).trim();
		}

		// A && B
		if (and > 0) {
			return evalCondition(left) && evalCondition(right);
		}
		// A || B
		else if (or > 0) {
			return evalCondition(left) || evalCondition(right);
		}
		// A, no statement between
		else return evalCondition(condition);
	}

	/**
	 * Case-insensitive linear search returning the index, or -1. A null name in the table throws
	 * inside the try, prints a marker and the search goes on.
	 */
	final static int indexOfVar(String toFind) {
		for (int j = 0; j < varCount; j++) {
			try {
				if (varNames[j].toLowerCase().compareTo(toFind.toLowerCase()) == 0) {
					return j;
				}
			} catch (Exception e) {
				System.out.println("vName");
			}
		}
		return -1;
	}

	// Return name's integer value, or 0 if not found
	static int lookupVar(String name) {
		for (int i = 0; i < varCount; i++) {
			if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) return varValues[i];
		}
		return 0;
	}

	// Get string in script
	final String getString(String arg, int num) {
		try {
			arg = arg.trim();
			if (arg.length() <= 0) {
				return null;
			}
			arg += ",";

			String toReturn = getField(arg, num, ",");
			if (toReturn.charAt(0) == '"'
			) toReturn = toReturn.substring(1, toReturn.length() - 1);
			return toReturn;
		} catch (Exception e) {
			return null;
		}
	}

	// Get bool in func
	final boolean getBool(String arg, int num) {
		try {
			if (getString(arg, num).toLowerCase().compareTo("true") == 0) return true;
		} catch (Exception e) {
			// Beyond range -> false
		}
		return false;
	}

	// Get integer in script
	final int getInt(String arg, int num) {
		try {
			String field = getString(arg, num).trim();
			if (indexOfVar(field) >= 0) {
				return lookupVar(field);
			}

			return parseNumber(getString(arg, num));
		} catch (Exception e) {
			// invalid parameter
		}
		return -1;
	}

	// Set a named variable's value
	static void setVar(String name, int value) {
		// An unknown name makes indexOfVar return -1, which throws ArrayIndexOutOfBoundsException.
		varValues[indexOfVar(name)] = value; // Exception maybe
	}

	// Init default variable values
	void initVars() {
		// Seeds "money" from the canvas coins; the other two variables get fixed starting values.
		setVar("money", canvas.coins);
		setVar("height", 0);
		setVar("LR", 1);
	}

	void setStage(int st) {
		stage = st;
	}

	static String getField(String paragraph, int fieldNo, String separator) {
		return CsvFields.getField(paragraph, fieldNo, separator);
	}

	/**
	 * Any text Integer.valueOf rejects, including null, gives 0.
	 */
	static int parseNumber(String integer) {
		try {
			return Integer.valueOf(integer).intValue();
		} catch (Exception e) {}

		return 0;
	}

	// Functions
	void showLoading(String map) {
		if (GameCanvas.loadingImages == null) {
			GameCanvas.loadingImages = new Image[1];
			GameCanvas.loadingImages[0] = GameCanvas.loadImage("loding", 3, null);
		}
		if (GameCanvas.loadingAnimation == null && GameCanvas.loadingImages != null) {
			GameCanvas.loadingAnimation = AnimatedSprite.load("/action/loding.act", GameCanvas.loadingImages);
		}
		GameCanvas.scrollFrame = 0;
		GameCanvas.scrollY = 220;
		GameCanvas.readTick = 0;

		GameCanvas.scrollX = -160;
		GameCanvas.state = 2;

		GameCanvas.randomIndex = ResourceLoader.nextInt(GameCanvas.storyTexts.length);
		GameCanvas.pageLines = ResourceLoader.wrapText(GameCanvas.storyTexts[GameCanvas.randomIndex], 310, GameCanvas.font);
		canvas.flushScreen();
		GameCanvas.inputBlocked = false;
		if (GameCanvas.player != null) {
			GameCanvas.player.pending = 1;
		}
		canvas.messageText = map;
		GameCanvas.delayTimer = 0;
	}

	/**
	 * Calls release on loadingAnimation, so showLoading (type 6) must have run earlier or this
	 * throws. Ends in canvas state 10 and saves to slot 0 when musicOn is set.
	 */
	void finishLoad() {
		if (fromSave) {
			fromSave = false;
			// Followers and every followerTrail row snap to the leader's position and facing.
			for (int j = 1; j < GameCanvas.activeUnits.size(); j++) {
				((Player) GameCanvas.activeUnits.elementAt(j)).x = GameCanvas.player.x;
				((Player) GameCanvas.activeUnits.elementAt(j)).y = GameCanvas.player.y;
				((Player) GameCanvas.activeUnits.elementAt(j)).direction = GameCanvas.player.direction;
			}
			for (int j = 0; j < canvas.followerTrail.length; j++) {
				canvas.followerTrail[j][0] = GameCanvas.player.x;
				canvas.followerTrail[j][1] = GameCanvas.player.y;
				canvas.followerTrail[j][2] = GameCanvas.player.direction;
			}

		}

		canvas.updateTeamCount();
		canvas.refreshCamera();
		GameCanvas.delayTimer = 0;
		GameCanvas.loadingImages = null;
		GameCanvas.loadingAnimation.release();
		GameCanvas.loadingAnimation = null;
		GameCanvas.state = 10;
		if (GameCanvas.musicOn)
			canvas.saveGame(0);
	}

	/**
	 * Every unit is placed on the same cell; followerTrail is then filled from the leader.
	 */
	void placeActors(String facing, int x, int y) {
		for (int j = 0; j < GameCanvas.activeUnits.size(); j++) {
			((Player) GameCanvas.activeUnits.elementAt(j)).x = x;
			((Player) GameCanvas.activeUnits.elementAt(j)).y = y;
			((Player) GameCanvas.activeUnits.elementAt(j)).direction = (byte) toDirection(facing);
		}
		// The leader is unit 0, already moved above, so every trail row ends up holding the same
		// position and facing.
		for (int j = 0; j < canvas.followerTrail.length; j++) {
			canvas.followerTrail[j][0] = GameCanvas.player.x;
			canvas.followerTrail[j][1] = GameCanvas.player.y;
			canvas.followerTrail[j][2] = GameCanvas.player.direction;
		}
		canvas.refreshCamera();
		// Marks the map dirty after the camera is refreshed.
		canvas.map.dirty = true;
	}

	/**
	 * Negative amounts subtract; the "money" variable is kept equal to canvas.coins. With disp, a
	 * message with a duration of 1000 shows the amount, and showMessage sets stage 4.
	 */
	void addGold(int gold, boolean disp) {
		 canvas.coins= canvas.coins+gold;
		setVar("money",  canvas.coins);
		if (disp) {
			showMessage(("Nhận:"+String.valueOf(gold)) + "xu", 1000, true, false, false);
		}
	}

	/**
	 * Changes every sprite with the given name, unlike case 20, which stops at the first.
	 */
	void setSpriteKind(String name, int kind) {
		for (int i = 0; i < GameCanvas.activeSprites.size(); i++) {
			Player sp = (Player) GameCanvas.activeSprites.elementAt(i);

			if (sp.name.equals(name)) {
				sp.kind = (byte) kind;
			}
		}
	}

	// Create a new Player and add it to the active sprites
	Player spawn(String name, int typeId, int facing, int tX, int tY)
	{
		// Holds the script during setup and sets stage 3 at the end whatever the stage was before
		// the call.
		setStage(4);

		final Player sp = new Player(typeId);
		// Values below 4 are plain facings; larger values go to showAction and leave direction at -1.
		if (facing < 4) {
			sp.direction = (byte) facing;
		} else {
			sp.showAction(facing);
			sp.direction = -1;
		}
		sp.name = name;
		sp.x = tX;
		sp.y = tY;
		sp.kind = Player.types[typeId];

		// Only kinds 1 and 6 record their starting tile.
		if (sp.kind == 1 || sp.kind == 6) {
			sp.startX = sp.x;
			sp.startY = sp.y;
		}
		// The last shift, to the left, is not tested with canMove. With tileHeight 16 the tries
		// are y+16, then y-16, then back to y with x+16, then x-16.
		if (fromSave && sp.collides(GameCanvas.player.x, GameCanvas.player.y, GameCanvas.player.width,
				GameCanvas.player.height)) {
			// Try down 1st, then up, then right and left of the leader's cell
			sp.y += canvas.map.tileHeight;
			if (!canvas.canMove(sp)) {
				sp.y -= 2 * canvas.map.tileHeight;
				if (!canvas.canMove(sp)) {
					sp.y += canvas.map.tileHeight;
					sp.x += canvas.map.tileWidth;
					if (!canvas.canMove(sp)) {
						sp.x -= 2 * canvas.map.tileWidth;
					}
				}
			}
		}

		GameCanvas.activeSprites.addElement(sp);
		// index records the sprite's position in activeSprites at the time it is added.
		sp.index = GameCanvas.activeSprites.size() - 1;
		// Kind 0 sprites also join the party list.
		if (sp.kind == 0) {
			GameCanvas.activeUnits.addElement(sp);
		}
		setStage(3);

		return sp;
	}

	/**
	 * A null script changes nothing; otherwise every sprite with that name gets it.
	 */
	private void setScript(String spName, String script) {
		Player sp = null;
		for (int i = 0; i < GameCanvas.activeSprites.size(); i++) {
			sp = (Player) GameCanvas.activeSprites.elementAt(i);
			if (script != null) if (sp.name.equals(spName)) {
				((Player) GameCanvas.activeSprites.elementAt(i)).script = script;
			}
		}
		sp = null;
	}

	/**
	 * Removes the first sprite with this name. Its cached image is freed only when no remaining
	 * sprite shares its typeId; otherwise the method returns at once.
	 */
	private void removeSprite(String name) {
		canvas.pendingUse = false;

		Player sp = null;
		for (int j = 0; j < GameCanvas.activeSprites.size(); j++) {
			sp = (Player) GameCanvas.activeSprites.elementAt(j);
			if (sp.name.equals(name)) {
				GameCanvas.activeSprites.removeElementAt(j);
				for (int k = 0; k < GameCanvas.activeSprites.size(); k++) {
					Player cp = (Player) GameCanvas.activeSprites.elementAt(k);
					if (sp.typeId == cp.typeId) {
						return;
					}
				}
				// No other sprite uses this type: free its image
				GameCanvas.imageCache.remove(Player.imageNames[sp.typeId]);
				sp.release();
			}
			sp = null;
		}
	}

	/**
	 * Ids outside 0 to hpValues.length - 1 are ignored. With disp, a message with a duration of
	 * 1000 shows the item name and count.
	 */
	void giveCard(final int id, int count, boolean disp) {
		if (id < 0 || id >= GameCanvas.hpValues.length) {
			return;
		}
		GameCanvas.codex.add(id, count);

		if (disp) {
			showMessage("Nhận:" + GameCanvas.itemNames[id] + "X" + count, 1000, true, false, false);
		}
	}

	// Set map moving
	void setScroll(int dx, int dy, int speed) {

		canvas.mapDeltaX = dx;
		canvas.mapDeltaY = dy;
		canvas.moveSteps = speed;
		GameCanvas.state = 11;
		setStage(4);
	}

	/**
	 * Turns a target point into a delta that centres it at (160, 120). Example: cameraX 0 and tx
	 * 200 give mapDeltaX 40.
	 */
	void scrollToScreen(int tx, int ty, int speed) {

		canvas.mapDeltaX = tx - 160 + GameCanvas.cameraX;
		canvas.mapDeltaY = ty - 120 + GameCanvas.cameraY;
		canvas.moveSteps = speed;
		GameCanvas.state = 11;
		setStage(4);
	}

	/**
	 * Returns the first sprite whose name matches exactly, or null.
	 */
	Player findSprite(String name) {
		if (name == null) {
			return null;
		}
		for (int i = 0; i < GameCanvas.activeSprites.size(); i++) {
			if (((Player) GameCanvas.activeSprites.elementAt(i)).name.equals(name)) {
				return (Player) GameCanvas.activeSprites.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Like findSprite, but a first match with typeId above 5 gives null.
	 */
	Player findFighter(String name) {
		if (name != null) {
			for (int i = 0; i < GameCanvas.activeSprites.size(); i++) {
				if (((Player) GameCanvas.activeSprites.elementAt(i)).name.equals(name)) {
					if (((Player) GameCanvas.activeSprites.elementAt(i)).typeId > 5) {
						return null;
					} else {
						return (Player) GameCanvas.activeSprites.elementAt(i);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Leaves the leader at index 0 alone; the followers become kind 0 when party is true and kind
	 * 4 otherwise.
	 */
	void setAllKinds(boolean party) {
		Player sp = null;
		for (int j = 1; j < GameCanvas.activeUnits.size(); j++) {
			sp = (Player) GameCanvas.activeUnits.elementAt(j);
			sp.kind = (party?(byte) 0:(byte) 4);
		}
		sp = null;
	}

	/**
	 * Rebuilds two arrays parallel to the party list, holding each unit's typeId and name.
	 */
	void refreshCards() {
		canvas.cardIds = null;
		canvas.cardIds = new int[GameCanvas.activeUnits.size()];
		canvas.names = null;
		canvas.names = new String[GameCanvas.activeUnits.size()];
		for (int i = 0; i < GameCanvas.activeUnits.size(); i++) {
			Player sp = (Player) GameCanvas.activeUnits.elementAt(i);

			canvas.cardIds[i] = sp.typeId;
			canvas.names[i] = sp.name;
		}
	}

	// change character owner, switch character
	void reorderUnits(int typeId) {

		// Swaps the chosen type with the leader's. Unit types [3, 5, 7] with typeId = 7 give the
		// order [7, 5, 3].
		int count = GameCanvas.activeUnits.size();
		// order[0] is written only when a follower has the requested type, and the rebuild below
		// appends every active sprite whose typeId matches each slot.
		int[] order = new int[count];
		int leaderType = 0;
		for (int i = 0; i < count; i++) {
			Player sp = (Player) GameCanvas.activeUnits.elementAt(i);
			if (i == 0) {
				leaderType = sp.typeId;
			} else if (sp.typeId == typeId) {
				order[0] = sp.typeId;
				order[i] = leaderType;
			} else {
				order[i] = sp.typeId;
			}
		}
		GameCanvas.activeUnits.removeAllElements();
		for (int i = 0; i < count; i++) {
			Player sp;
			for (int j = 0; j < GameCanvas.activeSprites.size(); j++) {
				sp = (Player) GameCanvas.activeSprites.elementAt(j);
				if (order[i] == sp.typeId) {
					GameCanvas.activeUnits.addElement(sp);
				}
			}
		}

		// The card arrays are rebuilt before the leader is reassigned, and index 0 becomes the new
		// leader.
		refreshCards();
		GameCanvas.player = (Player) GameCanvas.activeUnits.elementAt(0);
	}

	/**
	 * One entry per (id, slot): a null or empty text deletes it, other text replaces it, and a
	 * missing pair is appended.
	 */
	public void setEntry(int id, int slot, String entry) {
		boolean exists = false;

		if (entry == null) {
			entry = "";
		}
		for (int j = 0; j < entries.size(); j++) {
			TableEntry e = (TableEntry) entries.elementAt(j);
			if (e.column == id && e.row == slot) {
				exists = true;
				if (entry.length() == 0) {
					entries.removeElementAt(j);
				} else {
					e.script = entry;
				}
				break;
			}
		}

		if (exists == false && entry.length() > 0) {
			entries.addElement(new TableEntry(id, slot, entry));
		}
	}

	/**
	 * Get an entry from the entry table.
	 * 
	 * @param id
	 *            entry id
	 * @param slot
	 *            entry slot
	 * @return entry string or null if not existing
	 */
	public String getEntry(int id, int slot) {
		for (int j = 0; j < entries.size(); j++) {
			TableEntry e = (TableEntry) entries.elementAt(j);
			if (e.column == id && e.row == slot) {
				return e.script;
			}
		}
		return null;
	}

	/**
	 * character must not be null, because equals is called on it. Acts 3, 11 and 12 right-align
	 * the speaker. A positive act loads that action's animation and 0 or less releases the current
	 * one. Text is split at 250 pixels; mustGetInput selects state 9 instead of 7, and stage 4
	 * holds the script.
	 */
	void enterScene(String character, String msg, int act, boolean mustGetInput) {

		// Set text index
		canvas.lineIndex = 0;
		canvas.typingStage = 0;
		canvas.charIndex = 0;
		canvas.lineDone = false;
		// Only reload the speaker animation when the speaker changes
		if (!character.equals(canvas.speakerName)) {
			canvas.speakerName = character;
			GameCanvas.slideInStep = 0;
			if (act == 3 || act == 11 || act == 12) {
				GameCanvas.alignRight = true;
			} else {
				GameCanvas.alignRight = false;
			}
			if (act > 0) {
				GameCanvas.speakerAnim = AnimatedSprite.load("/action/" + ActionNames.actionNames[act] + ".act", new String[] { ActionNames.actionNames[act] }, null);

			} else if (act <= 0 && GameCanvas.speakerAnim != null) {
				GameCanvas.speakerAnim.release();
				GameCanvas.speakerAnim = null;
			}
		}
		GameCanvas.speechLines = GameCanvas.splitText(msg, 250);
		findFighter(character);
		if (GameCanvas.tileImage == null) {
			GameCanvas.tileImage = GameCanvas.loadImage("duihuakuang", 3, null);
		}

		if (!mustGetInput) {
			GameCanvas.state = 7;
		} else {
			GameCanvas.state = 9;
		}

		canvas.screenBusy = false;
		setStage(4);
	}

	void showMessage(String msg, int delayDuration, boolean touchToUnpause, boolean clearBG, boolean hideFrame) {
		if (GameCanvas.tileImage == null) {
			GameCanvas.tileImage = GameCanvas.loadImage("duihuakuang", 3, null);
		}
		// The current state is saved first, so the message can hand control back to it.
		GameCanvas.previousState = GameCanvas.state;
		canvas.cooldown = delayDuration;

		canvas.counterTicks = 0;
		canvas.clearBackground = clearBG;
		GameCanvas.dialogLines = GameCanvas.splitText(msg, 260);
		// Lines are 17 pixels apart; two lines give y = (240 - 34) / 2 = 103.
		canvas.actionMenu = new ListMenu(null, GameCanvas.dialogLines, 8, (240 - GameCanvas.dialogLines.length * 17) / 2,
				GameCanvas.dialogLines.length, 1, (GameCanvas.screenHeight - 50));
		// A duration of 0 disables the menu.
		if (delayDuration == 0) {
			canvas.actionMenu.disabled = true;
		}
		canvas.actionMenu.showFrame = true;

		canvas.actionMenu.hideText = hideFrame;
		canvas.actionMenu.anchorY = 40;
		// Subtraction binds tighter than the shift, so this is (320 - 40) >> 1 = 140.
		canvas.actionMenu.anchorX = 320 - canvas.actionMenu.anchorY >> 1;
		canvas.actionMenu.active = false;
		canvas.actionMenu.transparent = true;
		canvas.actionMenu.makeCurrent();
		canvas.actionMenu.centerVertically();
		canvas.actionMenu.centerHorizontally();
		GameCanvas.state = 8;
		setStage(4);
	}

	/**
	 * Player.holdFlag is static, so each call sets it for all players. With effectiveOnMap the map
	 * scrolls the same distance in the sprite's direction, using tileWidth for vertical moves too:
	 * direction 1 with 3 tiles and tileWidth 16 gives mapDeltaY 48. Directions 4 to 7 share the
	 * axes of 0 to 3. Stage 4 holds the script in every case.
	 */
	void moveActor(Player sp, int direction, int speed, int tiles, boolean waitToStop, boolean effectiveOnMap) {
		sp.moveDirection = (byte) direction;
		sp.moveTick = 0;
		// Ticks of the move: tileWidth 16, 4 tiles at speed 8 gives 8. speed must not be 0.
		sp.moveTickLimit = ((canvas.map.tileWidth) * tiles) / speed;
		sp.active = true;
		sp.wait = waitToStop;
		Player.holdFlag = effectiveOnMap;
		if (effectiveOnMap) {
			switch (direction) {
			case 0:
			case 4:
				canvas.mapDeltaX = 0;
				canvas.mapDeltaY = -tiles * (canvas.map.tileWidth);
				break;
			case 1:
			case 5:
				canvas.mapDeltaX = 0;
				canvas.mapDeltaY = tiles * (canvas.map.tileWidth);
				break;
			case 2:
			case 6:
				canvas.mapDeltaX = -tiles * (canvas.map.tileWidth);
				canvas.mapDeltaY = 0;
				break;
			case 3:
			case 7:
				canvas.mapDeltaX = tiles * (canvas.map.tileWidth);
				canvas.mapDeltaY = 0;
				break;
			}
			canvas.moveSteps = speed;
			GameCanvas.state = 11;
		}
		setStage(4);
	}
}
