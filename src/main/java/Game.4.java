import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends FullCanvas implements Runnable {

	public static long clockBase;

	public static String[] itemNames;

	public static String[] dateChars;

	public static byte[] flagBytes;

	public static int[] damageTable;

	public static byte[] bufferH;

	public static String[][] dialogs;

	public static byte[] bufferP;

	public static byte[] bufferS;

	public static int lineStart = 0;

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static byte playerClass;

	public static String[] messages;

	public static int[] cardIndexMap;

	public static Graphics gfx;

	public static Vector cachedEntries = new Vector(5, 1);

	public static int choiceCount;

	public static int dialogItem;

	public static byte codeF;

	public static int slotA;

	public static int slotB;

	public static int pendingSlot;

	public static byte[] pendingKeys = { -1, -1 };

	public static String[] pendingTexts = new String[2];

	public static byte codeM = -1;

	public static int[] pageLines;

	private static byte[] bufferAp;
	private static int indexOffset;

	public static boolean cheatAll = false;

	public static void resetState() {
		addMinutes(-gold);
		paramMode = 0;
		lastPick = 0;
		curCard = 0;
		experience = 0;
		curScript = -1;
		cursorIndex = 0;
		cursor = 0;
		handOrder[0] = null;
		// The hand starts as an empty array, not null, so prependByte always has an array.
		handOrder[0] = new byte[0];
		codeN = 0;
		// On the first call the buffers are allocated, sized from equipNames, itemRules and
		// menuLabelsD, which must already be loaded. Later calls only refill them.
		if (bufferY == null) {
			bufferY = new byte[32];
			bufferAa = new byte[equipNames.length];
			bufferG = new byte[itemRules.length];
			colorTable = new int[itemRules.length];
			bufferH = new byte[16];
			bufferAe = new byte[3];
			bufferAb = new byte[menuLabelsD.length];
			bufferAd = new byte[menuLabelsD.length];
			bufferK = new byte[8];
			bufferAo = new byte[8];
			bufferAf = new byte[10];
			messages = new String[10];
		} else {
			fillBytes(bufferY, 0, -1, (byte) 0);
			fillBytes(bufferAa, 0, -1, (byte) 1);
			fillBytes(bufferG, 0, -1, (byte) 0);
			fillBytes(bufferAb, 0, -1, (byte) 0);
			fillBytes(bufferAo, 0, -1, (byte) 0);
		}
		fillBytes(bufferH, 0, -1, (byte) -1);
		cardIndexMap = null;
		cardIndexMap = new int[4];
		bufferH[14] = 0;
		fillBytes(bufferAe, 0, -1, (byte) -1);
		for (int i = colorTable.length - 1; i >= 0; i--) {
			colorTable[i] = -1;
		}
		for (int i = 0; i < bufferAd.length; i++) {
			// Entries whose damageTable value is above 500 start at 0; the rest start at 1.
			bufferAd[i] = (byte) (damageTable[i] > 500 ? 0 : 1);
		}
		codeM = -1;
	}

	public static void resetTurn() {
		cursorIndex = 0;
		cursor = 0;
		confirmed = true;
		equipNames[0] = equipNames[difficultyLevel];
		gameOver = false;
		lineStart = 0;
		frame = 0;
		// Java % keeps the sign, so a negative sum lowers the total. With volume 100, random 20
		// and stat 11 at 40, the sum is 50 + 20 - 10 = 60; 60 % 60 is 0, so the result is 259200.
		enemyHp = 360 * 60 * 12 + (volume / 2 + random(volume)
				- cardTable[0][11] / 4)
				% 60 * 12 * 30;
	}

	public static void loadLevel(byte level) throws IOException {
		difficultyLevel = level;

		bufferAp = bufferS;
		indexOffset = level * 14;
		readBytes(cardTable[0], cardTable[0].length);
		// A class byte of 15 means the class is chosen at random from 0..7 and recorded in that
		// class's chow tables.
		if (cardTable[0][12] == 15) {
			cardTable[0][12] = (byte) random(8);
			byte i = cardTable[0][12];
			chowTable[i][1] = prependByte(chowTable[i][1], difficultyLevel,
					true);
			chowMeta[i][1] = prependByte(chowMeta[i][1], (byte) 100, true);
		}
		cardTable[0][0] = level == 0 ? (byte) 0 : cardTable[level][0];
		playerClass = cardTable[0][12];
		gainItem(offsetByCategory(3, readUnsignedByte()));
		gainItem(offsetByCategory(3, readUnsignedByte()));
		indexOffset = 85 + level;
		bonusTurns = readByte();
		if (difficultyLevel == 0) {
			cardTimer = 13;
			indexOffset = 93;
			byte b = readByte();
			flagBytes = readBytes((byte[]) null, b * 7);
			dateChars = new String[b];
			for (int i = 0; i < b; i++) {
				dateChars[i] = readString();
			}
		} else {
			equipNames[0] = equipNames[level];
			cardTimer = 19;
		}
		bufferAp = null;
		for (int j = 3; j <= 8; j++) {
			int k = cardTable[0][j] / 30;
			for (int l = 1; l <= k; l++) {
				grantItem(offsetByCategory(1, (8 + (j - 3) * 3) + l - 1),
						false);
			}
		}
		finished = level == 0;
		// Each class gets a randomized value derived from field 3 of its 5-byte bufferJ row.
		for (int i1 = 0; i1 < bufferK.length; i1++) {
			bufferK[i1] = (byte) (bufferJ[5 * i1 + 3] * 3 / 4 + random(bufferJ[5
					* i1 + 3] / 2));
		}
		// eventTable is read as triples of (level, npc index, value).
		for (int j1 = 0; j1 < eventTable.length; j1 += 3) {
			if (eventTable[j1] == level) {
				bufferAa[eventTable[j1 + 1]] = eventTable[j1 + 2];
			}
		}
		// volume is also the cap for stat 2 in addStat.
		volume = cardTable[0][2];
		energy = 500;
	}

	public static int getPlayerStat(int idx) {
		return getStatValue(0, idx);
	}

	public static int getStatValue(int i, int j) {
		// Stats are stored as unsigned bytes. Index 1 is kept doubled, 3..8 are kept in units of
		// 30, and 9 is offset by 50. A raw 95 at index 4 reads as 3.
		int i1 = cardTable[i][j] & 0xff;
		if (j == 1) {
			i1 /= 2;
		} else if (j >= 3 && j <= 8) {
			i1 /= 30;
		} else if (j == 9) {
			i1 -= 50;
		}
		return i1;
	}

	public static boolean hasAbility(int i, int j) {
		if (cheatAll && i == 0)return true;
		return 0 != (cardTable[i][10] & 0x1 << j);
	}

	public static void addStat(int statIdx, int delta) {
		// The cap is 200 plus bonus for stat 1, volume for stat 2, and 100 for the rest, with a
		// bonus for stat 4 only from cardTimer 20. Values are clamped to 0..cap before storing.
		int j = 100;
		if (statIdx != 1) {
			if (statIdx != 2) {
				if (statIdx == 4 && bufferAe[1] != -1 && cardTimer >= 20) {
					j += bonusTable[bufferAe[1]];
				}
			} else {
				j = volume;
			}
		} else {
			j = 200;
			if (bufferAe[0] != -1) {
				j += bonusTable[bufferAe[0]];
			}
		}
		int i1 = (cardTable[0][statIdx] & 0xff) + delta;
		if (i1 > j) {
			i1 = j;
		}
		if (i1 < 0) {
			i1 = 0;
		}
		if (statIdx >= 3 && statIdx <= 8) {
			// Every 30 points grants the next of three offsets starting at 8 + (statIdx-3)*3, so
			// 65 grants two. Grants are never taken back when the stat drops.
			int l = i1 / 30;
			for (int j1 = 1; j1 <= l; j1++) {
				grantItem(offsetByCategory(1, (8 + (statIdx - 3) * 3) + j1 - 1),
						false);
			}

		}
		cardTable[0][statIdx] = (byte) i1;
	}

	public static byte findGroupIndex(byte idx) {
		byte b = -1;
		do {
			// bufferE holds group sizes, and sizes are subtracted until idx goes negative. With
			// sizes {3,4} and idx 5, 5-3=2 and 2-4=-2, so the result is group 1.
			idx -= bufferE[++b];
		} while (idx >= 0);
		return b;
	}

	public static byte[] getAvailableIds() {
		byte b = bufferE[2];
		byte[] ret = new byte[b];
		if (partyReady == null) {
			partyReady = new boolean[b];
		}
		for (int k = 0; k < b; k++) {
			int i1 = k * entryStride;
			partyReady[k] = true;
			for (int k1 = 0; k1 < entryStride; k1++) {
				// Every entry is checked against the same bufferAb window starting at baseIndex.
				// partyReady is allocated once at the bufferE[2] size.
				if (bufferAb[baseIndex + k1] < bufferF[i1++]) {
					partyReady[k] = false;
					break;
				}
			}
			ret[k] = (byte) (firstId + k);
		}
		return ret;
	}

	public static byte[] filterGroup(byte groupIdx, byte[] countArr) {
		byte b = 0;
		// b is the first index of the group, the sum of all earlier group sizes. It is a byte, so
		// that sum must stay below 128.
		for (int l = 0; l < groupIdx; l++) {
			b += bufferE[l];
		}
		int j = b + bufferE[groupIdx];
		int l = 0;
		byte idx = b;
		// This counts first so the result array can be sized exactly; the second loop fills it
		// with absolute indices into countArr.
		while (idx < j) {
			if (countArr[idx++] > 0) {
				l++;
			}
		}
		byte r[] = new byte[l];
		int k = 0;
		for (byte i1 = b; i1 < j; i1++) {
			if (countArr[i1] > 0) {
				r[k++] = i1;
			}
		}
		return r;
	}

	public static byte useItem(byte relIdx) {
		// The owned bit in bufferY is cleared only when the count reaches zero. bufferZ keeps the
		// bit set.
		if (--bufferAb[relIdx] <= 0) {
			int j = offsetByCategory(2, relIdx);
			bufferY[j / 8] &= ~(1 << j % 8);
			if (cardTimer == 55 || cardTimer == 26) {
				activeIds = null;
				activeIds = filterGroup(itemTotal, bufferAb);
			}
		}
		return bufferAb[relIdx];
	}

	public static int calcPrice(byte relIdx, boolean selling) {
		boolean flag = false;
		boolean flag2 = false;
		for (int i1 = 0; i1 < 8; i1++) {
			if (bufferJ[5 * i1 + 4] == relIdx) {
				flag = true;
				flag2 = i1 == (int) playerClass;
				if (flag2) {
					break;
				}
			}
		}
		// An item tied to another class divides by 20 instead of 100, giving five times the price.
		// The result is never below 1. With damageTable 50 and bufferK 100, the price is 50 for
		// the own class and 250 for another.
		int k1 = (damageTable[relIdx] * (int) bufferK[playerClass])
				/ (flag && !flag2 ? 20 : 100);
		if (selling) {
			// When selling, the base is doubled. Ability 6 then scales it by (80 - |stat 9|)/80
			// here and by (80 + |stat 9|)/80 when buying.
			k1 = hasAbility(0, 6) ? ((k1 = k1 << 1) * (80 - Math.abs(getPlayerStat(9)))) / 80
					: k1 << 1;
		} else {
			k1 = hasAbility(0, 6) ? (k1 * (80 + Math.abs(getPlayerStat(9)))) / 80
					: k1;
		}
		if (k1 <= 0) {
			k1 = 1;
		}
		return k1;
	}

	// item management
	public static boolean isBitSet(int idx, boolean persistentState) {
		byte[] b = persistentState ? bufferZ : bufferY;
		// Bit idx%8 of byte idx/8, low bit first: idx 10 tests mask 0x04 of byte 1.
		return ((b[idx / 8] & (1 << idx % 8)) != 0);
	}

	public static void gainItem(int absIdx) {
		grantItem(absIdx, true);
	}

	public static void grantItem(int absIdx, boolean notify) {
		// bufferY is 32 bytes, 256 bits, so larger indices are ignored.
		if (absIdx > 255) {
			return;
		}
		bufferY[absIdx / 8] |= 1 << absIdx % 8;
		bufferZ[absIdx / 8] |= 1 << absIdx % 8;
		int cat = categoryOf(absIdx);
		if (cat == 1) {
			// The first 8 category-1 entries after characterCount are ability bits in
			// cardTable[0][10], read by hasAbility.
			if (absIdx - characterCount < 8) {
				cardTable[0][10] |= 1 << absIdx - characterCount;
			}
		} else if (cat == 2) {
			bufferAb[toRelativeIndex(cat, absIdx)]++;
		} else if (cat == 3) {
			handOrder[0] = prependByte(handOrder[0],
					toRelativeIndex(cat, absIdx), false);
		}
		// The notice appears only when notify is set and cardTimer is at least 20 and not 43.
		if (cardTimer >= 20 && cardTimer != 43 && notify) {
			showDialog((new StringBuffer()).append("得到:")
					.append(getName(absIdx)).toString(), absIdx);
		}

	}

	public static void loseItem(int absIdx) {
		// The notice is shown before the loss. A category-2 item loses one unit and its bit is
		// cleared only at zero.
		showDialog((new StringBuffer()).append("失去:").append(getName(absIdx))
				.toString(), absIdx);
		if (2 == categoryOf(absIdx)) {
			useItem(toRelativeIndex(2, absIdx));
		} else {
			bufferY[absIdx / 8] &= ~(1 << absIdx % 8);
		}
	}

	public static void adjustMorale(int npcIndex, int amount) {
		bufferAa[npcIndex] += amount;
		if (bufferAa[npcIndex] < 0) {
			bufferAa[npcIndex] = 0;
		}
		if (bufferAa[npcIndex] > 100) {
			bufferAa[npcIndex] = 100;
		}
		int i = 0;
		int j = characterCount;
		for (int k = 0; k < characterCount; k++) {
			if (bufferAa[k] >= 0) {
				i += bufferAa[k];
			} else {
				j--;
			}
		}
		// last slot holds the average of the non-negative entries
		bufferAa[bufferAa.length - 1] = (byte) (i / j);
	}

	public static void adjustStat(int statIdx, int targetIdx, int numerator1,
			int denominator1, int numerator2, int offsetA, int offsetB) {
		int diff = ((cardTable[0][statIdx] & 0xff) - (cardTable[bufferP[1]][targetIdx] & 0xff))
				/ numerator2;
		addStat(
				statIdx,
				(random(cardTable[0][11]) <= 50 ? 1 : 2)
						* ((modeValue == 100 ? numerator1 : denominator1) / (diff
								+ (modeValue == 100 ? offsetA : offsetB))));
	}

	public static void setSpriteFrame(int frameIdx) {
		byte b = 37;
		int k;
		if (frameIdx < 6) {
			// random(3) is always drawn here
			if ((frameIdx == 0 || frameIdx == 2) & random(3) < 2) {
				b = 40;
				k = 25;
				k -= actionParam / 9;
				animFrames[frameIdx + 9] = b;
				animFrames[frameIdx] = (byte) k;
				return;
			}
			b = 38;
			k = 18;
		} else {
			if (frameIdx == 7 && random(3) == 0) {
				b = 41;
				k = 30;
			} else {
				b = (byte) (random(2) != 0 ? 39 : 37);
				k = 25;
			}
		}
		// animFrames[frameIdx] holds the timing and animFrames[frameIdx+9] holds the frame id.
		// With actionParam 45, a timing of 18 becomes 13.
		k -= actionParam / 9;
		animFrames[frameIdx + 9] = b;
		animFrames[frameIdx] = (byte) k;
	}

	// action dispatcher
	public static void startAction(byte type, byte k, byte a, byte b) {
		actionType = type;
		actionParam = k;
		if (bufferP == null) {
			bufferP = new byte[2];
		}
		bufferP[0] = a;
		bufferP[1] = b;
		if (actionType == 23) {
			cardTimer = 30;
			gameOver = true;
			codeI = playerClass;
			// The alternate class toggles between 3 and 14.
			altClass = (byte) (playerClass == 14 ? 3 : 14);
			addMinutes(actionCodes[actionType]);
		} else if (actionType >= 3) {
			cardTimer = 37 + actionType;
			addMinutes(actionCodes[actionType]);
		}
	}

	// pending state helpers
	public static void clearPending() {
		pendingKeys[0] = pendingKeys[1] = -1;
		pendingSlot = -1;
		pendingTexts[0] = pendingTexts[1] = null;
	}

	public static void showPrompt(byte keyOrIdx, String text) {
		if (keyOrIdx < -1) {
			// Values below -1 are indirect: the low 7 bits index bufferH, so -126 reads
			// bufferH[2].
			keyOrIdx = bufferH[keyOrIdx & 0x7F];
		}
		if (keyOrIdx != 0) {
			codeF = keyOrIdx;
		}
		// Positive keys use slot 0. Zero or negative keys use slot 1.
		pendingSlot = (keyOrIdx <= 0) ? 1 : 0;
		pendingKeys[pendingSlot] = keyOrIdx;
		pendingTexts[pendingSlot] = text;
		pendingWrap[pendingSlot] = wrapText(text, 110);
		slotB = 0;
		slotA = 0;
		charIndex = 0;
		cardTimer = 21;
		lastIndex = 2;
	}

	public static void showDialog(String text, int entityIdx) {
		dialogItem = entityIdx;
		dialogText = text;
		dialogMode = 1;
	}

	public static void showChoices(String entries, boolean randomize) {
		int i1;
		for (int j1 = 0; j1 < entries.length(); j1 = i1 + 1) {
			if ((i1 = entries.indexOf('|', j1)) == -1) {
				i1 = entries.length();
			}
			cachedEntries.addElement(entries.substring(j1, i1));
		}
		choiceDefault = 0;
		// A single entry is a bare question and gets a two-way 是/否 answer, so it is never
		// shuffled. The entries are appended to cachedEntries, which must be empty on entry; it is
		// cleared only when a choice is confirmed.
		if (cachedEntries.size() == 1) {
			cachedEntries.addElement("是");
			cachedEntries.addElement("否");
		} else if (randomize) {
			int j = cachedEntries.size() - 1;
			int moves = random(j);
			choiceDefault = (byte) moves;
			// Each pass moves the last choice to the top, so the first listed choice ends up at
			// row moves, which is recorded in choiceDefault. With [Q,a,b,c] and moves 2 the list
			// becomes [Q,b,c,a], and a sits at row 2.
			while (moves-- > 0) {
				Object obj = cachedEntries.elementAt(j);
				cachedEntries.removeElementAt(j);
				cachedEntries.insertElementAt(obj, 1);
			}

		}
		indexTable = wrapText((String) cachedEntries.elementAt(0), 153);
		choiceCount = (byte) (cachedEntries.size() - 1);
		choiceCursor = 0;
		dialogMode = 2;
	}

	public static void markTile(int tileIdx) {
		bufferAo[tileIdx / 8] |= 1 << tileIdx % 8;
		int marker = -1;
		codeN = 0;
	}

	public static boolean isLocked(int tileIdx) {
		// Tiles can be locked only after finished is set, and marking a tile unlocks it.
		return finished && (bufferAo[tileIdx / 8] & 1 << tileIdx % 8) == 0;
	}

	// returns false once the last page has been confirmed
	public static boolean drawPopup(String text, Graphics graphics) {
		// Text is compared by reference, so a different String with the same content restarts at
		// page 0.
		if (popupText != text) {
			popupWidth = 166;
			popupHeight = lineHeight * 3 + 6;
			popupX = (176 - popupWidth) / 2;
			popupY = (208 - popupHeight) / 2;
			popupText = text;
			pageLines = wrapText(popupText, popupWidth - 8);
			pageOffset = 0;
		}
		drawPanel(popupWidth, popupHeight, graphics);
		graphics.setColor(0);
		drawWrappedText(popupText, popupX + 3, popupY + 3, pageLines,
				pageOffset, 3, graphics);
		// Each confirm advances one page of three lines.
		if (isKeyHit(7542282) && (pageOffset += 3) >= pageLines.length - 1) {
			popupText = null;
			pageLines = null;
			return false;
		}
		return true;
	}

	// returns true when no dialog was open
	public static boolean drawDialog(Graphics graphics) {
		boolean idle = dialogMode == 0;
		switch (dialogMode) {
		case 1: {
			boolean hasIcon = dialogItem != -1;
			int width = smallFont.stringWidth(dialogText) + 20;
			int height = lineHeight + 12 + (hasIcon ? 48 : 0);
			drawPanel(width, height, graphics);
			int left = (176 - width) / 2;
			int top = (208 - height) / 2;
			graphics.translate(left, top);
			if (hasIcon) {
				drawItemIcon(dialogItem, (width - 32) / 2, 3, false, graphics);
			}
			graphics.setColor(8213543);
			drawText(dialogText, width / 2, height - 5, 33, graphics);
			graphics.translate(-left, -top);
			if (isKeyHit(7542282)) {
				dialogMode = 0;
				dialogText = null;
			}
			break;
		}
		case 2: {
			int width = 158;
			updateChoiceCursor();
			// The last wrapText entry is not drawn as a line, hence length - 1.
			int height = (indexTable.length - 1 + choiceCount) * lineHeight
					+ 4 + 4 + 2 + 2;
			drawPanel(width, height, graphics);
			int left = (176 - width) / 2;
			int top = (208 - height) / 2;
			graphics.setColor(8213543);
			int textX = left + 4;
			int textY = top + 4;
			drawWrappedText((String) cachedEntries.elementAt(0), textX, textY,
					indexTable, 0, indexTable.length - 1, graphics);
			int rowY = textY + ((indexTable.length - 1) * lineHeight + 4);
			for (int i = 1; i < cachedEntries.size(); i++) {
				if (i == choiceCursor + 1) {
					graphics.setColor(1118549);
					graphics.fillRect(textX, rowY, width - 8, lineHeight);
					graphics.setColor(16777215);
				} else {
					graphics.setColor(0);
				}
				drawText((String) cachedEntries.elementAt(i), textX, rowY, 20,
						graphics);
				rowY += lineHeight;
			}
			if (isKeyHit(5374464)) {
				dialogMode = 0;
				choiceMatched = choiceDefault == choiceCursor;
				// The picked row is mapped back to its index before shuffling. With 3 choices
				// shuffled by 2 and the cursor on row 0, (0 - 2 + 3) % 3 = 1.
				choiceDefault = (byte) ((choiceCursor - choiceDefault + choiceCount) % choiceCount);
				cachedEntries.removeAllElements();
			}
			break;
		}
		default:
			break;
		}
		return idle;
	}

	public static int curScript;

	public static int[] indexTable;

	public static byte codeN;

	public static int curCard;

	public static boolean[] partyReady;

	public static byte itemTotal;

	public static boolean confirmed;

	public static byte difficultyLevel = 0;

	public static byte volume = 100;

	public static byte[] bufferAd;

	public static String[] equipNames;

	public static int bonusTurns;

	public static byte actionCodes[];

	public static byte[] bonusTable;

	public static boolean[] visited;

	public static byte[] activeIds;

	public static byte[] bufferF;

	public static byte[] animFrames;

	public static byte actionType;

	public static boolean gameOver = false;

	public static byte[][] handOrder;

	public static int energy;

	public static int gold;

	public static int enemyHp;

	public static byte paramMode;

	public static int experience;

	public static byte[] bufferAe;

	public static byte actionParam;
	public static int lastPick;
	public static byte entryStride = 10;
	public static byte baseIndex;
	public static byte firstId;

	public static byte characterCount;

	public static int pageOffset;

	public static byte[] bufferY;
	public static byte[] bufferZ;
	public static byte[] bufferAa;
	public static byte[] bufferAb;

	public static byte frame;
	public static int[] colorTable;
	public static byte[] bufferAf;
	public static int modeValue;

	public static int dialogMode = 0;
	public static String dialogText;
	public static byte codeI;

	public static int fadeStep;
	public static int counter;
	public static int choiceCursor;
	public static int cursorIndex;

	public static byte colorB;
	public static boolean dataReady;

	public static byte colorC;

	public static byte colorD;

	public static int lastIndex = 0;

	public static int[][] pendingWrap = new int[2][];

	public static byte altClass;
	public static boolean choiceMatched;

	public static String[] menuLabelsD;
	public static byte[] bufferG;
	public static byte[] bufferK;
	public static int charIndex;
	public static byte[] bufferAo;
	public static byte[][] itemRules;

	public static String popupText;
	public static int popupX;
	public static int popupY;
	public static int popupWidth;
	public static int popupHeight;
	public static byte choiceDefault;
	public static int counter2;
	public static boolean inputEnabled = true;
	public static int cursor;
	public static int cardTimer = 0;
	public static byte[][][] chowTable;
	public static byte[][][] chowMeta;
	public static boolean finished;
	public static SpriteSheet currentSession;

	public static Image backgroundImage;

	public static byte[][] cardTable;

	public static int rawScore;

	public static int baseScore = 50;

	public static byte[] bufferB;

	public static int lineHeight = 13;

	public static byte[] eventTable;
	public static byte[] bufferJ;
	public static byte[] bufferE;

}
