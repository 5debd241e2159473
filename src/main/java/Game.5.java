import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Game extends FullCanvas implements Runnable {
    // Small font used for menu labels.
    public static final Font smallFont = Font.getFont(0, 0, 8);
    // Height of one character in a vertical label.
    public static int lineHeight = 13;
    public static int baseDelay = 50;
    public static boolean isWaiting;
    // Selected option, counted from the end of the option list.
    public static int cursor;
    public static int fadeFrames;
    public static int pageOffset;
    public static int cardTimer = 0;
    public static int pageStart = 0;
    public static int selectIndex = 0;
    public static int listIndex = 0;
    public static int itemCount;
    public static int lastSelected = -1;
    public static int lastIndex;
    public static boolean hintsEnabled = true;
    public static String[] itemNames;
    public static byte[] flagBytes;
    public static byte[] costTable2;
    public static byte colorB;
    public static byte colorD;
    // Entries 57 and 58 hold the digit and hour characters of the calendar label.
    public static String[] dateChars;
    public static String[] equipNames;
    public static byte[][] cardTable;
    public static byte[][] handOrder;
    public static byte[] bufferA;
    public static byte[] bufferB;
    public static int[] cardScores;
    public static String[] actionNames;
    public static byte[] actionCodes;
    public static byte[] bufferH;
    public static int curScript;
    public static int columns;
    public static String[] cityNames;
    public static String[] characterNames;
    public static byte[][] animFrames2;
    public static byte[][][] chowTable;
    public static byte[][][] chowMeta;
    // Options always offered on the third menu level.
    public static byte[] alwaysOptions;
    // Pairs of character class and card that lead to a special action.
    public static byte[] bufferM;
    // Triples of target, option and minimum value.
    public static byte[] bufferN;
    // Pairs of card and extra option.
    public static byte[] bufferO;
    public static byte actionParam;
    public static boolean gameOver = false;
    public static int frameCount;
    public static byte[] bufferP;
    public static byte[] bufferT;
    public static byte[][] bufferU;
    public static int[] rowIndices;
    /**
     * Slots 0–1 hold each side's active effect, 2–3 its phase counter, 4–5 a pending effect, and
     * 6–7 are cleared each phase.
     */
    public static byte[] bufferV;
    public static int[] chips;
    public static int[] betAmount;
    /**
     * Rows 0–1 are the hands. Rows 2–3 mark slots with 1 for refillPiles to replace.
     */
    public static byte[][] bufferW;
    public static byte[][] meldTiles;
    public static int handSize;
    public static int gold;
    public static int bonusTurns;
    public static int energy;
    // Calendar label built by advanceTime.
    public static String currentMap;
    public static byte difficultyLevel = 0;
    public static byte volume = 100;
    public static byte[] bufferAa;
    public static byte[] bufferAe;
    public static byte playerClass;
    public static int curCard;
    public static int lastPick;
    public static int experience;
    // Current menu level.
    public static byte paramMode;
    public static boolean confirmed;
    // Number of options in the current menu.
    public static byte frame;
    // Option ids of the current menu.
    public static byte[] bufferAf;
    // Option labels parallel to bufferAf.
    public static String[] messages;
    public static SpriteSheet currentSession;
    public static Graphics gfx;
    public static int cursorIndex;
    public static int cursorCount;
    public static byte codeI;
    public static byte altClass;
    public static int lineStart = 0;
    /**
     * The scripted tile ranks used by pickTile while locked.
     */
    public static byte[] costTable = new byte[]{1, 1, 2, 3, 5, 6, 8, 9, 6, 8, 8, 7, 8, 9, 8, 8, 8, 9, 9, 9,5,1,8};
    public static int scrollA = 0;

    public static void updateGame() {
        cycleSelection();
        // The selected option is counted from the end, so cursor = frame - 1 selects option 0.
        int cursor1 = frame - cursor - 1;
        // A back step from level 0 leaves the level at -1. The next update resets it to 0 and
        // rebuilds the menu.
        if (paramMode < 0) {
            paramMode = 0;
            confirmed = true;
        }
        // Finished menu levels fall back to an earlier level
        if (paramMode == 4 || paramMode == 3 && experience != 17 && experience != 16) {
            paramMode = 2;
            if (experience != 2 && curCard != 0) {
                paramMode = 1;
                lastPick = -1;
            }
            experience = -1;
            confirmed = true;
        }
        if (frame > 0) {
            byte cardAtHand = bufferAf[cursor1];
            byte prevParamMode = paramMode;
            byte playerFlag = cardTable[0][2];
            int placeholder = 1;
        }
        if (frame != 0) {
            // Option 25 is the only option while cardTable[0][2] is 0. If the flag became nonzero
            // while it is shown, the menu is only rebuilt.
            if (bufferAf[cursor1] == 25 && paramMode == 0 && cardTable[0][2] != 0) {
                confirmed = true;
            } else if (isKeyDown(5243392)) {
                confirmed = true;
                if (bufferAf[cursor1] == 25 && paramMode == 0) {
                    confirmed = false;
                    experience = 25;
                    pickScript(true);
                    experience = -1;
                } else {
                    // With the flag at 0, any press returns to level 0 and clears every pending
                    // choice.
                    if (cardTable[0][2] == 0) {
                        paramMode = 0;
                        curCard = -1;
                        lastPick = -1;
                        experience = -1;
                    } else if (bufferAf[cursor1] == -127) {
                        // Back option: clear the current level's choice and step up
                        clearPending();
                        if (paramMode > 0) {
                            if (paramMode == 1) {
                                curCard = -1;
                            } else if (paramMode == 2) {
                                lastPick = -1;
                            } else if (paramMode == 3) {
                                experience = -1;
                            }
                        } else {
                            cardTimer = 30;
                            gameOver = false;
                            confirmed = false;
                            hintsEnabled = true;
                        }
                        // From level 0 this gives -1. That case is handled at the top of the next
                        // update.
                        paramMode--;
                    } else if (paramMode == 0) {
                        paramMode++;
                        curCard = bufferAf[cursor1];
                        addMinutes(1);
                        byte slot = 0;
                        while (slot < bufferM.length) {
                            if (playerClass == bufferM[slot]) {
                                if (curCard == bufferM[slot + 1]) {
                                    cardTimer = 50;
                                    // actionParam gets the index of the pair's first byte, so it
                                    // is always even. bufferM must have an even length.
                                    actionParam = slot;
                                    confirmed = false;
                                    break;
                                }
                            }
                            slot += 2;
                        }
                    } else if (paramMode == 1) {
                        if (bufferAf[cursor1] >= 0) {
                            paramMode++;
                            lastPick = bufferH[0] = bufferAf[cursor1];
                            // Choosing the home destination is stored as lastPick 0. That makes
                            // level 2 offer the home action set.
                            if (lastPick == difficultyLevel) {
                                lastPick = 0;
                            }
                        } else {
                            // A negative id encodes an action as -id - 1; for example, -3 starts
                            // action 2.
                            startAction((byte) (-bufferAf[cursor1] - 1), (byte) 0, (byte) 0, (byte) 0);
                            confirmed = false;
                        }
                    } else if (paramMode == 2) {
                        paramMode++;
                        experience = bufferAf[cursor1];
                        if (experience == 2) {
                            cardTimer = 39;
                            confirmed = false;
                        } else if (experience == 4) {
                            cardTimer = 27;
                            confirmed = false;
                        } else if (experience != 16 && experience != 17) {
                            if (experience != 0 && experience != 2 && experience != 5) {
                                // Integer division shrinks the morale gain as bufferAa rises: 0–29
                                // gives 6, 30–59 gives 3, 60–89 gives 2, 90–179 gives 1, and 180
                                // or more gives 0.
                                adjustMorale(lastPick, 6 / (bufferAa[lastPick] / 30 + 1));
                            }
                            pickScript(true);
                            if (curScript == -1) {
                                startAction((byte) experience, (byte) 0, (byte) 0, (byte) lastPick);
                            }
                            confirmed = false;
                        }
                    } else if (paramMode == 3) {
                        paramMode++;
                        if (experience == 17) {
                            codeI = playerClass;
                            // Moving to another city takes the first entry off the old class's row
                            // 1. The home entry, with meta 100, goes on the front of the new
                            // class's row.
                            chowTable[playerClass][1] = dropFirstByte(chowTable[playerClass][1], true);
                            chowMeta[playerClass][1] = dropFirstByte(chowMeta[playerClass][1], true);
                            altClass = cardTable[0][12] = bufferAf[cursor1];
                            chowTable[altClass][1] = prependByte(chowTable[altClass][1], difficultyLevel, true);
                            chowMeta[altClass][1] = prependByte(chowMeta[altClass][1], (byte) 100, true);
                            cardTimer = 30;
                            gameOver = true;
                            addMinutes(actionCodes[17]);
                        } else if (experience == 16) {
                            actionParam = bufferAf[cursor1];
                            cardTimer = 53;
                        }
                        confirmed = false;
                    }
                }
                drawPlacePanelBody(-1, 7, 42, false, gfx);
            }
        }
        if (confirmed) {
            buildOptions();
            fadeFrames = frame;
            // Each rebuilt menu starts on its first option.
            cursor = fadeFrames - 1;
            if (cardTable[0][2] != 0) {
                pickScript(false);
            }
            confirmed = false;
            int remaining = frame - cursor - 1;
        }
    }

    private static void addOption(byte id, String text) {
        bufferAf[frame] = id;
        messages[frame++] = text;
    }

    public static void drawTitle(String text, int x, int y, Graphics graphics) {
        currentSession.drawFrame(7, 0, x, y, 3, graphics);
        y -= 26; // 居中开始竖画
        // The characters spread over 52 pixels centred on the given y. With 4 characters and
        // lineHeight 13, the step is 39 / 3 = 13.
        int step = (52 - lineHeight) / (text.length() - 1);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            graphics.setColor(13153171);
            // Anchor 17 is TOP | HCENTER. The lighter copy, one pixel to the right, is drawn first
            // so the darker one overlaps it.
            graphics.drawChar(ch, x + 2, y, 17);
            graphics.setColor(9927505);
            graphics.drawChar(ch, x + 1, y, 17);
            y += step;
        }
    }

    public static void drawOptions(Graphics graphics) {
        int handIndex = frame - cursor - 1;
        int spacing = frame > 8 ? 17 : 19;
        // Options run right to left, with option 0 at x = 155. With 3 options and spacing 19, the
        // x values are 155, 136 and 117.
        int x = 155 - frame * spacing;
        int idx = frame - 1;
        // The selected option is drawn raised
        while (idx >= 0) {
            x += spacing;
            int y = handIndex == idx ? 165 : 170;
            drawTitle(messages[idx], x, y, graphics);
            idx--;
        }
    }

    public static void buildOptions() {
        frame = 0;
        if (paramMode == 0) {
            if (cardTable[0][2] == 0) {
                // No back option is added on this path.
                addOption((byte) 25, actionNames[25]);
                return;
            }
            for (int i = 0; i < animFrames2[playerClass].length; i++) {
                byte item;
                // Entries with the high bit set are not offered as cards.
                if (((item = animFrames2[playerClass][i]) & 0x80) == 0) {
                    addOption(item, characterNames[item]);
                }
            }
        } else if (paramMode == 1) {
            int idx = animFrames2[playerClass].length - 1;
            while (animFrames2[playerClass][idx] != curCard) {
                if (--idx < 0) {
                    break;
                }
            }
            if (idx >= 0) {
                // At most seven destinations are listed
                for (int j = 0; j < chowTable[playerClass][idx].length && frame < 7; j++) {
                    byte item;
                    if ((item = chowTable[playerClass][idx][j]) >= 0) {
                        // The home destination is offered only for card 0.
                        if (item == difficultyLevel) {
                            if (curCard == 0) {
                                addOption(item, "自宅");
                            }
                        } else if (chance(chowMeta[playerClass][idx][j])) {
                            if (bufferAa[item] >= 0) {
                                addOption(item, equipNames[item]);
                            }
                        }
                    } else {
                        addOption(item, actionNames[-item - 1]);
                    }
                }
            }
        } else if (paramMode == 2) {
            if (lastPick != 0 && lastPick != difficultyLevel) {
                for (int i = 0; i < alwaysOptions.length; i++) {
                    addOption(alwaysOptions[i], actionNames[alwaysOptions[i]]);
                }
                for (int i = 0; i < bufferO.length; i += 2) {
                    if (curCard == bufferO[i]) {
                        addOption(bufferO[i + 1], actionNames[bufferO[i + 1]]);
                    }
                }
                for (int i = 0; i < bufferN.length; i += 3) {
                    if (bufferN[i] == lastPick && bufferAa[lastPick] >= bufferN[i + 2]) {
                        addOption(bufferN[i + 1], actionNames[bufferN[i + 1]]);
                    }
                }
                if (hasAbility(0, 0)) {
                    addOption((byte) 5, actionNames[5]);
                }
            } else {
                addOption((byte) 4, actionNames[4]);
                if (hasAbility(0, 5)) {
                    addOption((byte) 11, actionNames[11]);
                }
                addOption((byte) 15, actionNames[15]);
                addOption((byte) 16, actionNames[16]);
                addOption((byte) 17, actionNames[17]);
            }
        } else if (paramMode == 3) {
            if (experience == 17) {
                for (byte item = 0; item < 8; item++) {
                    addOption(item, cityNames[item]);
                }
            } else if (experience == 16) {
                addOption((byte) 0, "一天");
                addOption((byte) 1, "十天");
                addOption((byte) 2, "一月");
                addOption((byte) 3, "一年");
            }
        }
        // The back option is left out at level 0 for class 14.
        if ((paramMode != 0 || playerClass != 14) && paramMode != -1) {
            // Back option
            addOption((byte) -127, actionNames[0]);
        }
    }

    public static void addMinutes(int minutes) {
        advanceTime(minutes, 100);
    }

    public static void advanceTime(int minutes, int weight) {
        int oldDays = gold / 4320;
        int oldHours = gold / 360;
        gold += minutes;
        int newDays = gold / 4320;
        int newHours = gold / 360;
        bonusTurns += newDays - oldDays;
        // Once bonusTurns reaches 50, each 360-unit boundary crossed costs stat 1 by bonusTurns /
        // 30 + 1 and raises stats 3–8 by (bonusTurns + 40) / 55. At 50 that is -2 and +1; at 70 it
        // is -3 and +2.
        if (bonusTurns >= 50) {
            addStat(1, -(bonusTurns / 30 + 1) * (newHours - oldHours));
            for (int stat = 3; stat <= 8; stat++) {
                addStat(stat, (bonusTurns + 40) / 55 * (newHours - oldHours));
            }
        }
        // lineStart keeps the remainder below 100 between calls, and each whole hundred drains one
        // energy. With weight 100, one minute costs 2 energy. With weight 25, every second minute
        // costs 1.
        lineStart += (minutes << 1) * weight;
        int hundreds = lineStart / 100;
        lineStart -= hundreds * 100;
        energy -= hundreds;
        // Energy stops at 0. The overdraft costs stat 2 at least 1: -5 gives -2, and -1 gives -1.
        if (energy < 0) {
            if (cardTable[0][2] >= 0) {
                addStat(2, Math.min(-1, energy / 2));
            }
            energy = 0;
        }
        int month = getCalendarField(1);
        currentMap = new StringBuffer().append(month == 0 ? "正" : "" + dateChars[57].charAt(month)).append("月").toString();
        int day = getCalendarField(2);
        // The tens character is entry 12 + day / 10, except on days 19 and 29, which use entries 1
        // and 2. The units character is entry day % 10.
        currentMap = new StringBuffer().append(currentMap).append(dateChars[57].charAt(day != 19 && day != 29 ? 12 + day / 10 : (day - 9) / 10)).append("").append(dateChars[57].charAt(day % 10)).toString();
        int hour = getCalendarField(3);
        currentMap = new StringBuffer().append(currentMap).append("").append(dateChars[58].charAt(hour)).toString();
        currentMap = new StringBuffer().append(currentMap).append("时").toString();
    }

    public static void dealHands() {
        int total = 0;
        for (byte slot = 0; slot < 2; slot++) {
            int pick;
            if (bufferP[slot] == 0) {
                pick = 2;
                if (bufferAe[0] >= 0) {
                    pick = findGroupIndex(bufferAe[0]) - 3;
                }
            } else {
                pick = random(4);
                int maxScore = maxByteInRange(cardTable[bufferP[slot]], 5, 4);
                if (maxScore >= 30) {
                    // Keeps rerolling until the picked suit's entry at index pick + 5 is at least
                    // 30.
                    while (cardTable[bufferP[slot]][pick + 5] < 30) {
                        pick = random(4);
                    }
                }
            }
            bufferT[slot] = (byte) pick;
            // Selects the tiles with bit 4 or the suit bit set; pick 2 gives mask 0x14.
            int mask = 0x10 | 1 << bufferT[slot];
            bufferU[slot] = null;
            bufferU[slot] = new byte[0];
            byte[] pool = handOrder[bufferP[slot]];
            // Walking the pool from the end while prepending keeps the tiles in pool order.
            for (int k = pool.length - 1; k >= 0; k--) {
                if ((bufferA[pool[k]] & mask) != 0) {
                    bufferU[slot] = prependByte(bufferU[slot], pool[k], false);
                }
            }
        }
    }

    public static void advancePhases() {
        for (int p = 0; p < 2; p++) {
            if (bufferV[p + 4] != -1) {
                if (bufferV[p + 4] == 29 && bufferV[p] != 29) {
                    // Effect 29 shrinks the opponent's hand by one. Marked slots take the last
                    // tile and its mark. Row 3 - p keeps its length, so it realigns when the hand
                    // regrows.
                    byte[] next = new byte[bufferW[1 - p].length - 1];
                    for (int k = 0; k < next.length; k++) {
                        if (bufferW[3 - p][k] == 1) {
                            next[k] = bufferW[1 - p][next.length];
                            bufferW[3 - p][k] = bufferW[3 - p][next.length];
                        } else {
                            next[k] = bufferW[1 - p][k];
                        }
                    }
                    bufferW[1 - p] = null;
                    bufferW[1 - p] = next;
                    if (bufferP[1 - p] == 0) {
                        cursorCount = next.length;
                        if (cursorIndex >= cursorCount) {
                            cursorIndex = cursorCount - 1;
                        }
                    }
                }
                bufferV[p] = bufferV[p + 4];
                bufferV[p + 2] = 0;
                bufferV[p + 4] = -1;
            } else if (++bufferV[p + 2] >= (bufferV[p] != 22 && bufferV[p] != 27 ? 5 : 3)) {
                if (bufferV[p] == 29) {
                    // When 29 expires, the opponent's hand regains one slot holding 0.
                    byte[] next = new byte[bufferW[1 - p].length + 1];
                    System.arraycopy(bufferW[1 - p], 0, next, 0, next.length - 1);
                    bufferW[1 - p] = next;
                    if (bufferP[1 - p] == 0) {
                        cursorCount = next.length;
                    }
                }
                bufferV[p] = -1;
            }
            byte[] alias = bufferV;
            // Slots 6 and 7 are cleared on every phase.
            bufferV[7] = -1;
            alias[6] = -1;
            if (hasAbility(bufferP[p], 7)) {
                // Integer growth of 5%: 80 becomes 84, and totals below 20 do not grow.
                chips[p] += chips[p] * 5 / 100;
                byte cap = bufferP[p] == 0 ? volume : cardTable[bufferP[p]][2];
                if (chips[p] > cap) {
                    chips[p] = cap;
                }
            }
        }
        lastIndex = 0;
        refillPiles();
        frameCount++;
    }

    public static void computeScores() {
        // On a tie, the previous bet amounts are kept.
        if (rowIndices[0] == rowIndices[1]) {
            return;
        }
        int[] bets = betAmount;
        betAmount[1] = 0;
        bets[0] = 0;
        int leader = rowIndices[0] > rowIndices[1] ? 0 : 1;
        // Example with the leader's stat 1 at 20 and the other's at 10: (90 - 200 + 4100) / 150 =
        // 26.
        int base = (9 * getStatValue(bufferP[leader], 1) / 2 - 40 * getStatValue(bufferP[1 - leader], 1) / 2 + 4100) / 150;
        if (base < 1) {
            base = 1;
        }
        if (meldTiles[leader].length == 1) {
            base += base * bufferB[meldTiles[leader][0]] / 10;
        }
        int bet = (base * 9 + random(base * 2)) / 10;
        byte kind = bufferV[leader];
        if (kind != -1 && bufferV[leader + 2] != -1) {
            if (kind == 25) {
                bufferV[leader + 6] = 0;
                bet += bet >> 1;
            } else if (kind == 27) {
                bufferV[leader + 6] = 0;
                bet <<= 1;
            }
        }
        byte otherKind = bufferV[1 - leader];
        if (otherKind != -1 && bufferV[1 - leader + 2] != -1) {
            // Effect 22, or 23 against a single-tile meld, cancels the bet.
            if (otherKind != 22 && (otherKind != 23 || meldTiles[leader].length != 1)) {
                if (otherKind == 24) {
                    bufferV[-leader + 7] = 12;
                    bet >>= 1;
                } else if (otherKind == 28) {
                    // Effect 28 makes the leader pay too, capped at the leader's chips.
                    betAmount[leader] = bet;
                    if (chips[leader] - bet < 0) {
                        betAmount[leader] = chips[leader];
                    }
                    bufferV[-leader + 7] = 12;
                }
            } else {
                bufferV[-leader + 7] = 12;
                bet = 0;
            }
        }
        betAmount[1 - leader] = bet;
        if (chips[1 - leader] - bet < 0) {
            betAmount[1 - leader] = chips[1 - leader];
        }
        // While locked, the bet is fixed at 10.
        if (isLocked(0)) {
            betAmount[1 - leader] = 10;
        }
    }

    public static byte pickTile(int player, boolean forced) {
        if (player == 0) {
            if (isLocked(0)) {
                // Scripted draws take the next costTable entry as rank 1–9. Each call moves
                // scrollA forward one entry.
                return (byte) (costTable[scrollA++] - 1 + 9 * bufferT[0] + colorD);
            }
        }
        int bits = getStatValue(bufferP[player], 4) << 1;
        if (!forced && chance(bits) && bufferU[player].length > 0) {
            return bufferU[player][random(bufferU[player].length)];
        }
        int level = getStatValue(bufferP[player], 5 + bufferT[player]);
        int low = 30 - level * 3;
        int high = 60 - level * 3;
        int roll = random(90);
        // The tile value is colorD + suit * 9 + rank. Rank bands are 0–2, 3–5 and 6–8. At level 5,
        // rolls below 15 give the low band, and rolls below 45 give the middle band.
        return (byte) ((roll < low ? 0 : roll < high ? 1 : 2) * 3 + random(3) + bufferT[player] * 9 + colorD);
    }

    public static void refillPiles() {
        for (int p = 0; p < 2; p++) {
            for (int k = bufferW[p].length - 1; k >= 0; k--) {
                if (bufferW[p + 2][k] == 1) {
                    bufferW[p][k] = pickTile(p, false);
                    bufferW[p + 2][k] = 0;
                }
            }
            sortBytes(bufferW[p]);
            // For a computer player whose third-from-last tile is below colorD after the sort, the
            // last three tiles are redrawn without the preferred pool.
            if (bufferP[p] != 0 && bufferW[p][bufferW[p].length - 3] < colorD) {
                for (int k = bufferW[p].length - 3; k <= bufferW[p].length - 1; k++) {
                    bufferW[p][k] = pickTile(p, true);
                }
            }
        }
        handSize = 0;
    }

    public static void markMeld(int leftOrRight, int left, int right, int each) {
        meldTiles[leftOrRight][0] = bufferW[leftOrRight][left];
        bufferW[leftOrRight + 2][left] = 1;
        // With right at -1 only one tile is recorded. Entries 1 and 2 of meldTiles keep their old
        // values.
        if (right != -1) {
            meldTiles[leftOrRight][1] = bufferW[leftOrRight][right];
            bufferW[leftOrRight + 2][right] = 1;
            meldTiles[leftOrRight][2] = bufferW[leftOrRight][each];
            bufferW[leftOrRight + 2][each] = 1;
        }
    }
}
