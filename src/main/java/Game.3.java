import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends FullCanvas implements Runnable {
	public static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	public static int fontHeight = 13;

	public static int screenState = 50;

	public static boolean repaintNeeded;

	public static boolean keyLocked;

	public static int viewX;

	public static int viewY;

	public static int frame;

	public static Random rng = new Random(System.currentTimeMillis());

	public static int timer;

	public static String promptText;

	public static int mode = 0;

	public static int sideMode = 0;

	public static boolean paused;

	public static byte[] dataBuffer;

	public static byte[] extraBuffer;

	public static byte currentByte;

	public static String[] characterNames;

	public static byte[][] stats;

	public static byte[][] characterGroups;

	public static String[] miscNames;

	public static String[] itemNames;

	// Scripts below this index are checked apart from the ones above it
	public static int scriptSplit;

	public static byte[][] scripts;

	public static String[][] scriptTexts;

	public static byte[] scriptFlags;

	public static int[] scriptTimes;

	public static byte[] scriptVars;

	public static boolean conditionResult;

	public static int currentScript;

	public static int scriptPos;

	public static int savedMode;

	public static byte[][] spotTable;

	public static byte[][][] relations;

	public static byte[][][] relationLimits;

	public static boolean traveling = false;

	public static byte[] itemGroups;

	public static int gameTime;

	public static int yearCount;

	public static int limitTime;

	public static int money;

	public static byte playerId = 0;

	public static byte[] characterValues;

	public static byte location;

	public static int spot;

	public static int partnerId;

	public static int triggerValue;

	public static byte spotType;

	public static boolean locationChanged;

	public static byte[] presentIds;

	public static Sheet mainSheet;

	public static Sheet _sheet;

	public static Image backgroundImage;

	public static byte[] backgroundData;

	public static int actionValue;

	public static int[] variables;

	public static Graphics screenGraphics;

	public static byte eventArg;

	public static int sideProgress;

	public static byte sideFrom;

	public static byte sideTo;

	public static byte[] links;

	public static byte[] pathData;

	public static boolean[] visited;

	public static byte[] routeStack;

	public static byte[] bestRoute;

	public static byte routeDepth;

	public static byte bestRouteLength;

	public static boolean zooming = false;

	// Grows the screen from the centre; returns true once the zoom is over
	public static boolean drawZoomTransition(Graphics g) {
		if (frame <= 15 && zooming) {
			fillScreen(0xffffff, g);
			// Frame 8 gives an 88 by 104 window at 44, 52 on the 176 by 208 screen.
			int ww = 176 * frame / 16;
			int hh = 208 * frame / 16;
			int x = (176 - ww) / 2;
			int y = (208 - hh) / 2;
			g.setClip(x, y, ww, hh);
			paintScreen(g);
			g.setClip(0, 0, 176, 208);
			g.setColor(0x8D6437);
			g.drawRect(x, y, ww - 1, hh - 1);
			if (frame == 15) {
				zooming = false;
				screenState = 50;
				return true;
			}
			return false;
		}
		return true;
	}

	public static void setSides(byte sideA, byte sideF) {
		sideFrom = sideA;
		sideTo = sideF;
		// Side 14 at either end selects mode 2.
		sideMode = (sideA != 14 && sideF != 14) ? 1 : 2;
		sideProgress = 0;
	}

	// Each path entry is 4 bytes: x, y, then a length nibble and step direction bits
	public static void drawPath(int a) {
		int d = a * 4;
		int ax = pathData[d++] & 0xff;
		int ay = pathData[d++] & 0xff;
		int alen = (pathData[d] >> 4) & 0x0f;
		int achars = ((int) pathData[d++] << 8) | pathData[d];
		for (int i = 0; i <= alen; i++) {
			screenGraphics.drawLine(ax, ay, ax, ay);
			// Each step takes two bits: bit 0 picks +1 or -1, bit 1 picks x over y. alen + 1
			// points are drawn.
			int c = (achars & 0x01) * 2 - 1;
			int d_ = achars >> 1;
			if (0 == (d_ & 0x01)) {
				ay += c;
			} else {
				ax += c;
			}
			achars = d_ >> 1;
		}
	}

	// Depth-first search keeping the shortest chain of links from sideA to sideF
	public static void findRoute(byte sideA, byte sideF) {
		if (sideA == sideF) {
			// bestRouteLength 0 means nothing found yet; on a tie the first route found stays.
			if (bestRouteLength == 0 || routeDepth < bestRouteLength) {
				System.arraycopy(routeStack, 0, bestRoute, 0,
						(bestRouteLength = routeDepth));
			}
		} else {
			// Marked only along the current path and cleared on return, so other routes may still
			// pass this side.
			visited[sideA] = true;
			for (int i = 0; i < links.length; i += 4) {
				// Link entries are 4 bytes: source in the high nibble of the first byte, target in
				// the low nibble.
				if (((links[i] >> 4) & 0x0f) == sideA
						&& !visited[links[i] & 0x0f]) {
					routeStack[routeDepth++] = (byte) (i >> 2);
					findRoute((byte) (links[i] & 0x0f), sideF);
					routeDepth--;
				}
			}
			visited[sideA] = false;
		}
	}

	/**
	 * Operator codes: 1 <, 2 ==, 3 <=, 4 >, 5 !=, 6 >=; any other code is false.
	 */
	public static boolean compare(int operator, int a, int b) {
		switch (operator) {
		case 2:
			return (a == b);
		case 5:
			return (a != b);
		case 1:
			return (a < b);
		case 3:
			return (a <= b);
		case 4:
			return (a > b);
		case 6:
			return (a >= b);
		}
		return false;
	}

	public static int pickScript(boolean something) {
		// true checks [scriptSplit, length), false checks [0, scriptSplit).
		return triggerScript(
				something ? scriptSplit : 0,
				something ? scripts.length : scriptSplit);
	}

	// Starts the first script in [start, end) whose conditions all hold
	public static int triggerScript(int start, int end) {
		// 12 * 30 * 12 = 4320 game ticks make one top unit of timePart, so this compares yearCount
		// of those units with limitTime; once past it, stat 2 is forced to -1.
		if (yearCount * 12 * 30 * 12 > limitTime) {
			stats[0][2] = -1;
		}
		byte target = 0;
		boolean result = false;
		for (int k = start; k < end; k++) {
			if ((scriptFlags[k] & 0x04) == 0) {
				byte[] script = scripts[k];
				byte len = script[0];
				int pos = 1;
				int len2 = 0;
				while (true) {
					// Conditions fill bytes 1..script[0], so running past them means every
					// condition held.
					if (pos > len) {
						startScript(k);
						return k;
					}
					int code = script[pos] & 0xf0;
					boolean found = true;
					switch (code) {
					case 0x00:
					case 0x10:
						found = (script[pos] & 0x1f) == spot;
						break;
					case 0x20:
						found = (script[pos] & 0x0f) == playerId;
						break;
					case 0x30:
						found = (script[pos] & 0x0f) == location;
						break;
					case 0x40: {
						int z = (script[pos] & 0x0f);
						int b = scriptFlags[script[++pos] & 0xff] & 0x03;
						// z 0: never started; z 3: stopped early; z 1: started and ran to its end.
						// Other z values never match.
						found = (z == 0 && (b & 0x01) == 0)
								|| (z == 3 && (b & 0x02) == 2)
								|| (z == 1 && (b & 0x03) == 1);
						break;
					}
					case 0x50:
						pos++;
						found = checkItem(script[pos] & 0xff, false);
						break;
					case 0x60:
						found = (script[pos] & 0x0f) != playerId;
						break;
					case 0x70:
						found = triggerValue == (script[++pos] & 0xff);
						break;
					case 0x80: {
						int operator = script[pos] & 0x0f;
						pos++;
						byte a = characterValues[resolveId(script[pos])];
						pos++;
						found = compare(operator, a, script[pos] & 0xff);
						break;
					}
					case 0x90: {
						if ((script[pos] & 0x08) == 0) {
							int op = script[pos + 1] & 0xff;
							if (op == 2) {
								// Stat 2 is compared signed so the -1 set above can be tested;
								// other stats compare unsigned.
								int operator = script[pos++] & 0x07;
								byte a = stats[0][op];
								pos++;
								found = compare(operator, a, script[pos] & 0xff);
								break;
							}
							int operator = script[pos++] & 0x07;
							int a = stats[0][op] & 0xff;
							pos++;
							found = compare(operator, a, script[pos] & 0xff);
							break;
						}
						if ((script[pos + 1] & 0x0f) == 0x0f) {
							int operator = script[pos++] & 0x07;
							int a = money;
							// Builds a 20-bit amount: bytes 0x3F 0x12 0x34 give 0x30000 | 0x1234 =
							// 0x31234.
							int b = ((script[pos] & 0xf0) << 12);
							pos++;
							int mid = script[pos] << 8;
							pos++;
							found = compare(operator, a, b | ((mid | script[pos] & 0xff) & 0xffff));
							break;
						}
						int operator = script[pos++] & 0x07;
						int a = variables[script[pos] & 0xff];
						pos++;
						int b = (script[pos] << 8);
						pos++;
						found = compare(operator, a, (b | script[pos] & 0xff) & 0xffff);
						break;
					}
					case 0xa0: {
						int a = timePart((script[pos] & 0x0f) >> 2);
						int tag = script[pos] & 0x03;
						pos++;
						byte b = script[pos];
						if (tag == 0) {
							found = a == b;
						} else if (tag == 1) {
							// b = 0x72 tests a % 7 == 2; a zero high nibble throws
							// ArithmeticException.
							found = a % ((b >> 4) & 0x0f) == (b & 0x0f);
						} else if (tag == 2) {
							found = a > b;
						} else {
							found = a < b;
						}
						break;
					}
					case 0xb0:
						// The next n conditions are joined by "or"
						len2 = (script[pos] & 0x0f) + 1;
						found = false;
						result = false;
						break;
					case 0xc0:
					case 0xd0: {
						// Low nibble of the opcode plus the next byte give a 12-bit tick count;
						// scriptTimes -1 means that script has never started.
						int b = (script[pos] << 8 | script[++pos] & 0xff) & 0x0fff;
						int ii = scriptTimes[script[++pos] & 0xff];
						found = ii != -1 && (code == 0xc0 ? b + ii < gameTime : b + ii > gameTime);
						break;
					}
					case 0xe0: {
						if ((script[pos] & 0xff) == 0xe0) {
							boolean present;
							if (spotType == 1) {
								pos++;
								present = indexOf(presentIds, target = resolveId(script[pos])) != -1;
							} else {
								present = false;
							}
							found = present;
							if (present) {
								scriptVars[0] = target;
							}
							break;
						}
						pos++;
						byte id = resolveId(script[pos]);
						if (found = (spotType == 2 && partnerId == id)) {
							scriptVars[0] = (byte) partnerId;
						}
						break;
					}
					case 0xf0:
						found = scriptVars[script[pos] & 0x0f] == location;
						break;
					default:
						break;
					}
					pos++;
					// The 0xb0 marker uses up one count itself, hence the +1 above; a zero nibble
					// closes the group at once with result false, so the script is rejected.
					if (len2 > 0) {
						result = result || found;
						if (--len2 == 0) {
							if (!result) {
								break;
							}
						}
					} else if (!found) {
						break;
					}
				}
			}
		}
		currentScript = -1;
		return -1;
	}

	public static void startScript(int script) {
		currentScript = script;
		scriptPos = scripts[script][0] + 2;
		// Flag bits: 0x01 has started, 0x02 stopped early, 0x04 disabled. Scripts below the split
		// also get 0x04, so they run once until a 0x70 command clears it.
		scriptFlags[script] |= (script < scriptSplit) ? 5 : 1;
		scriptTimes[currentScript] = gameTime;
		savedMode = mode;
		resetState();
		mode = 22;
	}

	// Values with the high bit set refer to a script variable
	public static byte resolveId(byte data) {
		// The player's own id always maps to slot 0.
		return ((data & 0x80) == 0) ? (data == playerId ? (byte) 0 : data)
				: scriptVars[data & 0x7f];
	}

	public static String readScriptText(boolean a) {
		int script = currentScript;
		if (!a) {
			script = scripts[currentScript][++scriptPos] & 0xff;
		}
		String string = scriptTexts[script][scripts[currentScript][++scriptPos & 0xff]];
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			int type = (ch >> 8) & 0xff;
			int c = ch & 0xff;
			if (type > 0 && type < 4) {
				String name;
				if (type == 1) {
					name = characterNames[resolveId((byte) c)];
				} else if (type == 2) {
					name = (c & 0x80) == 0 ? itemNames[c]
							: itemName(scriptVars[c & 0x7f]);
				} else {
					name = miscNames[c];
				}
				string = string.substring(0, i) + "$" + (char) (type - 1)
						+ name + "$" + (char) 5 +
						string.substring(i + 1);
				// Skips the 4 marker chars and the name (the loop adds the last 1), so inserted
				// names are never rescanned.
				i += 3 + name.length();
			}
		}
		return string;
	}

	public static void runScript() {
		byte[] script = scripts[currentScript];
		scriptLoop:
		while (scriptPos < script.length) {
			// A command that must wait leaves by break commandDone, which steps past it and
			// returns; runScript resumes there on the next call. Commands that continue run at
			// once.
			commandDone: {
				switch (script[scriptPos] & 0xf0) {
				case 0x00:
					if ((script[scriptPos] & 0xf8) == 0) {
						conditionResult = chance(script[++scriptPos] & 0xff);
					} else {
						conditionResult = compare(script[scriptPos++] & 0x07,
								characterValues[scriptVars[0]], script[scriptPos] & 0xff);
					}
					scriptPos++;
					continue;
				case 0x10:
					startEvent((byte) ((script[scriptPos++] & 0x0f | script[scriptPos] >> 3 & 0x10) & 0xff),
							(byte) (script[scriptPos] & 0x7f), (byte) 0, eventArg);
					break commandDone;
				case 0x20: {
					int type = script[scriptPos] & 0x0f;
					if (type == 3) {
						mode = 88;
						promptText = readScriptText(true);
						break commandDone;
					}
					// Low two bits: 0 always, 1 only if conditionResult, 2 only if not; 3 always
					// skips. A skip steps over the operand byte when there is one.
					if ((type & 0x03) != 0 && ((type & 0x03) != 1 || !conditionResult)
							&& ((type & 0x03) != 2 || conditionResult)) {
						scriptPos += type >> 2 == 0 ? 1 : 2;
						continue;
					}
					// Upper bits 0 end the script with scriptPos 0, so flag 0x02 stays set;
					// otherwise the next byte is a jump offset from the body start.
					if (type >> 2 == 0) {
						scriptFlags[currentScript] |= 0x02;
						scriptPos = 0;
						break scriptLoop;
					}
					scriptPos = scripts[currentScript][0] + 2
							+ (script[++scriptPos] & 0xff);
					continue;
				}
				case 0x30:
					adjustStat(script[scriptPos++] & 0x0f,
							script[scriptPos++]);
					continue;
				case 0x40: {
					int type = script[scriptPos++] & 0x0f;
					if (type == 0) {
						startEvent((byte) 3, (byte) 0, (byte) 0, resolveId(script[scriptPos]));
						break commandDone;
					}
					if (type == 1) {
						characterValues[resolveId(script[scriptPos++])] = -1;
						continue;
					}
					if (type == 2) {
						int tag = (script[scriptPos] >> 4) & 0x0f;
						int mobId = 0;
						// Rejects slot 0, the player, the partner and characters marked -1.
						while (mobId == 0 || mobId == playerId || mobId == partnerId
								|| characterValues[mobId] < 0) {
							if (tag == 15) {
								mobId = random(characterNames.length);
								continue;
							}
							byte[] adjs = characterGroups[tag];
							mobId = adjs[random(adjs.length)];
						}
						scriptVars[script[scriptPos++] & 0x0f] = (byte) mobId;
						continue;
					}
					if (type == 3) {
						break;
					}
					int tag = (script[scriptPos] >> 4) & 0x0f;
					int itemId;
					if (tag != 15) {
						int offset = 0;
						// itemGroups holds groups back to back, each a count byte then that many
						// ids: {2,a,b,3,c,d,e} with tag 1 gives offset 3 and picks among c, d, e.
						while (tag-- > 0) {
							offset += itemGroups[offset] + 1;
						}
						itemId = itemGroups[offset + 1 + random(itemGroups[offset])];
					} else {
						itemId = random(itemNames.length);
					}
					scriptVars[script[scriptPos++] & 0x0f] = (byte) encodeId(2, itemId);
					continue;
				}
				case 0x50:
					// 0x50 and 0x40 type 3 reach the item code below by plain break.
					break;
				case 0x60: {
					resetState();
					byte previous = location;
					location = (byte) (script[++scriptPos] >> 4 & 0x0f);
					if (location == 15) {
						location = stats[0][12];
						spot = 0;
						spotType = 2;
					} else {
						int index = script[scriptPos] & 0x0f;
						if (index == 15) {
							spotType = 0;
						} else {
							spotType = 1;
							spot = (byte) (spotTable[location][index] & 0x7f);
						}
					}
					updateView(1);
					// location is put back to the old value; sideFrom and sideTo carry the move
					// into travel mode 30.
					if (previous != location) {
						sideFrom = previous;
						sideTo = location;
						location = previous;
						mode = 30;
						traveling = true;
					}
					locationChanged = true;
					break commandDone;
				}
				case 0x70: {
					int target = script[scriptPos + 1] & 0xff;
					int kind = script[scriptPos++] & 0x0f;
					if (kind == 2) {
						scriptFlags[target] &= ~1;
					} else if (kind == 1) {
						scriptFlags[target] |= 4;
					} else {
						scriptFlags[target] &= ~4;
					}
					scriptPos++;
					continue;
				}
				case 0x80:
					conditionResult = compare(script[scriptPos++] & 0x0f, actionValue,
							script[scriptPos++] & 0xff);
					continue;
				case 0x90: {
					int flag = script[scriptPos] & 0x0f;
					String text = readScriptText(0 == (flag & 0x01));
					if (flag < 2) {
						showMessage(text, true);
						break commandDone;
					}
					showDialog((byte) -1, text);
					break commandDone;
				}
				case 0xa0:
					if ((script[scriptPos] & 0x0f) == 0) {
						startEvent((byte) 3, (byte) 0,
								resolveId(script[++scriptPos]), resolveId(script[++scriptPos]));
						break commandDone;
					}
					conditionResult = compare(script[scriptPos++] & 0x07,
							stats[0][script[scriptPos++] & 0xff], script[scriptPos++] & 0xff);
					continue;
				case 0xb0:
					if ((script[scriptPos++] & 0x0f) == 0) {
						// The first byte is not masked, so the 24-bit amount is signed: 0xFF 0xFF
						// 0x9C gives -100 and the notice shows 10. Zero takes the second text.
						int amount = script[scriptPos++] << 16
								| (script[scriptPos++] & 0xff) << 8
								| script[scriptPos] & 0xff;
						money += amount;
						showNotice("\u91d1\u94b1"
								+ (amount > 0 ? "\u52a0" : "\u51cf")
								+ Math.abs(amount / 10)
								+ "\u4e24", -1);
						break commandDone;
					}
					changeCharacterValue(resolveId(script[scriptPos++]), script[scriptPos++]);
					continue;
				case 0xc0: {
					// Nibble 15 gives 105, capped at 100.
					int min = Math.min(100, (script[scriptPos] & 0x0f) * 7);
					int row = (script[++scriptPos] >> 4) & 0x0f;
					int col = script[scriptPos++] & 0x0f;
					relations[row][col] = adjustByte(relations[row][col],
							resolveId(script[scriptPos++]), false);
					relationLimits[row][col] = adjustByte(relationLimits[row][col],
							(byte) min, false);
					continue;
				}
				case 0xd0:
					runCommand((script[scriptPos] & 0x0f) << 16
							| script[++scriptPos] << 8 & 0xff00
							| script[++scriptPos] & 0xff, 0);
					break commandDone;
				case 0xe0:
					if ((script[scriptPos++] & 0x0f) == 0) {
						// The high bit of a spot entry is a flag; 0x60 masks it off when reading
						// the spot.
						spotTable[script[scriptPos] >> 4 & 0x0f][script[scriptPos] & 0x0f] &= 0x7f;
					} else {
						spotTable[script[scriptPos] >> 4 & 0x0f][script[scriptPos] & 0x0f] |= 0x80;
					}
					scriptPos++;
					continue;
				case 0xf0: {
					int flag = script[scriptPos] & 0x0f;
					showDialog(resolveId(script[++scriptPos]), readScriptText(flag == 0));
					break commandDone;
				}
				default:
					break commandDone;
				}
				// Item commands: check, add or remove
				int item = script[scriptPos + 1] & 0xff;
				if ((script[scriptPos] & 0x08) != 0) {
					item = scriptVars[item];
				}
				// Kind 2 checks, 0 adds, 1 and 3 remove; only the check goes on without waiting.
				int kind = script[scriptPos++] & 0x03;
				if (kind == 2) {
					conditionResult = checkItem(item, false);
					scriptPos++;
					continue;
				}
				if (kind == 0) {
					addItem(item);
				} else {
					removeItem(item);
				}
			}
			scriptPos++;
			return;
		}

		// Only a script that runs off its end loses the stopped-early flag.
		if (scriptPos >= script.length) {
			scriptFlags[currentScript] &= ~0x02;
		}
		if (currentScript == 0) {
			finishMainScript(0);
		}
		int finished = currentScript;
		currentScript = -1;
		mode = savedMode;
		// Keeps looking for a ready script after this one, within the same half.
		triggerScript(finished + 1, finished < scriptSplit ? scriptSplit
				: scripts.length);
	}

	public static int timePart(int kind) {
		if (kind == 0) {
			// 12 ticks per second unit, 30 of those per 360, 12 of those per 4320: gameTime 5000
			// gives 1, 1, 26, 8.
			return gameTime / 4320;
		} else if (kind == 1) {
			return (gameTime / 360) % 12;
		} else if (kind == 2) {
			return (gameTime / 12) % 30;
		} else {
			return gameTime % 12;
		}
	}

	public static void drawBackground() {
		// Decoded once and kept for later calls.
		if (backgroundImage == null) {
			backgroundImage = Image.createImage(backgroundData, 0, backgroundData.length);
		}
		// Anchor 20 is TOP | LEFT.
		drawImage(backgroundImage, 0, 0, 20, screenGraphics);
		_sheet.loadSpan(0, 7, 0);
		_sheet.loadSpan(2, 7, 1);
	}

}
