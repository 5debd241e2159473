import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Game extends FullCanvas implements Runnable  {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = 13;
    public static int baseScore = 50;             // pause between frames in ms
    public static boolean fadeDone;
    public static boolean isWaiting;
    public static int cursor;
    public static int fadeFrames;
    public static int fadeStep;
    public static int cardTimer = 0;
    public static boolean dataReady;
    public static int gold2;
    public static int handCount;
    public static boolean focused = false;
    public static byte characterCount;
    public static byte colorD;
    public static String[] equipNames;
    public static String[] itemDescriptions;
    public static byte[][] cardTable;
    public static byte[][] handOrder;
    public static byte[][] cardGroups;
    public static int bonusCount;
    public static int scrollY;
    public static int hp;
    public static int mp;
    public static int luck;
    public static int cursor2;
    public static byte[] bufferG;
    public static int[] colorTable;
    public static byte[] bufferH;
    public static int curScript;
    public static int offsetY;
    public static int columns;
    public static String[] cityNames;
    public static byte[][] animFrames2;
    public static byte[] bufferK;
    public static byte[][][] chowTable;
    public static byte[][][] chowMeta;
    public static int[] colorPalette = new int[] { 0xDD0000,
                                                  0xBB00, 0xFF, 0xFFFF00, 0xFF0000,
                                                  0x977B51, 0
                                          };
    public static int menuOffset;
    public static int counter;
    public static byte[] bufferM;
    public static int frameX;
    public static int frameY;
    public static int frameCount;
    public static int gold;
    public static int bonusTurns;
    public static int energy;
    public static String currentMap;
    public static byte difficultyLevel = 0;
    public static byte volume = 100;
    public static byte[] bufferY;
    public static byte[] bufferZ;
    public static byte[] bufferAa;
    public static byte[] bufferAb;
    public static byte[] bufferAe;
    public static byte playerClass;
    public static int curCard;
    public static int lastPick;
    public static int experience;
    public static byte paramMode;
    public static SpriteSheet currentSession;
    public static Image backgroundImage;
    public static int[] cardIndexMap;
    public static Graphics gfx;
    public static byte[] itemRarity;
    public static String[] rowText;
    public static Vector cachedEntries = new Vector(5, 1);
    public static int cursorIndex;
    public static int cursorCount;
    public static int columns2;
    public static int choiceCursor;
    public static int choiceCount;
    public static int[][] pendingWrap = new int[2][];
    public static short[] shortTable;
    public static byte[] alphaData;
    public static byte[] bufferAk;
    public static byte[] bufferAl;
    public static boolean[] visited;
    public static byte[] bufferAo;
    public static boolean finished;
    private static byte[] bufferAp;
    // DirectGraphics manipulation values, indexed by transform code
    public static final int[] flagTable = new int[]{0, 16384, 8192, 180, 16474, 270, 90, 8282};
    private static int keysDown, keysHeld, keysJustPressed, prevKeysDown;
    private static int lastKeyCode, repeatCount, pressedBuffer, releasedBuffer;
    private static int tapKeys, tapKeysAlt;


    public static void loadItemTable() throws IOException {
        int i = readUnsignedByte();
        characterCount = (byte)readUnsignedByte();
		equipNames  = new String[i];
        itemDescriptions = new String[i];
        cardTable = new byte[i][11];
        cardTable[0] = null;
        // Entry 0 gets 13 bytes instead of 11. This whole array is what saveGame writes and
        // loadGame reads back, so its length fixes the size of that part of the save.
        cardTable[0] = new byte[13];
        handOrder = new byte[i][];
        for(int j = 0; j < i; j++) {
            // The low 4 bits give the handOrder length (0 to 15), bits 4 to 6 give the name
            // length, and bit 7 is ORed into cardTable[j][0].
            int l = readUnsignedByte();
            equipNames[j] = readChars(7 & l >> 4);
			// The value is doubled and then cast to byte, so source values above 63 turn negative.
			cardTable[j][1] = (byte)(readUnsignedByte() * 2);
            int k1 = readUnsignedByte();
            // The high nibble gives 100 to 130 in steps of 2; for example, 0xA5 gives 100 + 10*2 =
            // 120. Each 2-bit field below gives 0, 30, 60 or 90; for 0xA5 both come out as 30.
            cardTable[j][2] = (byte)(100 + ((k1 >> 4) & 0xf)*2);
            cardTable[j][3] = (byte)(((k1 >> 2) & 3)*30);
            cardTable[j][4] = (byte)(((k1)      & 3)*30);
            int l1 = readUnsignedByte();
            cardTable[j][5] = (byte)(((l1 >> 6) & 3)*30);
            cardTable[j][6] = (byte)(((l1 >> 4) & 3)*30);
            cardTable[j][7] = (byte)(((l1 >> 2)  & 3)*30);
            cardTable[j][8] = (byte)(((l1)       & 3)*30);
            cardTable[j][9] = (byte)readUnsignedByte();
            cardTable[j][10] = (byte)readUnsignedByte();
            handOrder[j] = new byte[(byte)(l & 0xf)];
            for(int i2 = 0; i2 < handOrder[j].length; i2++)
                handOrder[j][i2] = (byte)readByte();

            itemDescriptions[j] = readString();
			// The first characterCount entries store their own index and the rest store byte 10.
			// Bit 7 from l makes the stored byte negative.
			cardTable[j][0] = (byte)((j<characterCount ? j : cardTable[j][10])|(l & 0x80));

        }

    }

    public static void loadMaskData() throws IOException {
        if(bufferAk == null) {
            loadResource("/mask.bin");
            bufferAk = readBytes((byte[])null, readUnsignedByte() * 4);
            bufferAl = readBytes((byte[])null, 30);
            alphaData = readBytes((byte[])null, -1);
			bufferAp = null;
        }
    }

    public static void loadSmallArchive() throws IOException {
        if(currentSession == null)
            currentSession = loadArchive("/small");
    }

    public static SpriteSheet loadArchive(String s) throws IOException {
		loadResource(new StringBuffer().append(s).append(".cng").toString());
        // The sheet is built from bufferAp, so the resource must be loaded first. Clearing it
        // afterwards leaves the sheet as the only holder.
        SpriteSheet tileset = new SpriteSheet(bufferAp);
		tileset.loadRange(-1, -1);
		bufferAp = null;
        return tileset;
    }

    public static void saveRecord(String s, byte abyte0[]) {
		try {
			// Deleting the store first leaves it holding just this one record. A missing store
			// throws, and that is ignored.
			RecordStore.deleteRecordStore(s);
		} catch (RecordStoreException recordstoreexception) { }
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore(s, true);
			recordstore.addRecord(abyte0, 0, abyte0.length);
			recordstore.closeRecordStore();
		} catch (RecordStoreException recordstoreexception1) {}
    }
    /**
     * Fields are read in exactly the order saveGame writes them. An exception part way through is
     * swallowed, which leaves dataReady false and the fields read so far already overwritten.
     */
    public static void loadGame() {
        long l = System.currentTimeMillis() + 1000L;
		dataReady = false;
        try {
            if(openRecordStore(new StringBuffer().append("s").append(gold2).toString())) {
                readBytes(cardTable[0], cardTable[0].length);
                readBytes(bufferY, bufferY.length);
                handOrder[0] = null;
                handOrder[0] = readBytes((byte[])null, readByte());
                readBytes(bufferAb, bufferAb.length);
                readBytes(bufferAe, bufferAe.length);
                readBytes(bufferAa, bufferAa.length);
                readBytes(bufferG, bufferG.length);
                readBytes(bufferAo, bufferAo.length);
                for(int i = 0; i < colorTable.length; i++)
                    colorTable[i] = readInt();

                readBytes(bufferH, bufferH.length);
                for(int j = 0; j < animFrames2.length; j++) {
                    animFrames2[j] = readBytes(animFrames2[j], animFrames2[j].length);
                    for(int j1 = 0; j1 < animFrames2[j].length; j1++) {
                        chowTable[j][j1] = null;
                        chowTable[j][j1] = readBytes((byte[])null, readUnsignedByte());
                        chowMeta[j][j1] = null;
                        chowMeta[j][j1] = readBytes((byte[])null, chowTable[j][j1].length);
                    }

                }

                readBytes(bufferK, bufferK.length);
                readBytes(bufferM, bufferM.length);
                for(int k = 0; k < 4; k++)
                    cardIndexMap[k] = readInt();

                equipNames[0] = null;
                equipNames[0] = readString();
                gold = readInt();
                addMinutes(0);
                energy = readInt();
                paramMode = readByte();
                playerClass = readByte();
                curCard = readByte();
                lastPick = readByte();
                experience = readInt();
                difficultyLevel = readByte();
                bonusTurns = readByte();
                volume = readByte();
                finished = readByte() == 1;
                dataReady = true;
            }

        } catch(Exception _ex) { }

		// The call always takes at least one second, whether or not the load worked; callers must
		// check dataReady.
		while (System.currentTimeMillis() < l)
			Thread.yield();
		handCount = 120;
    }
    /**
     * Fields must be written in exactly the order loadGame reads them, since the record has no
     * tags or offsets; adding or moving a field means changing both methods together.
     */
    public static void saveGame() {
        long l = System.currentTimeMillis() + 1000L;
        dataReady = false;
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.write(cardTable[0]);
			dataoutputstream.write(bufferY);
			// The length goes out as one byte and loadGame reads it back with the signed readByte,
			// so the first hand must hold no more than 127 entries.
			dataoutputstream.writeByte(handOrder[0].length);
			dataoutputstream.write(handOrder[0]);
			dataoutputstream.write(bufferAb);
			dataoutputstream.write(bufferAe);
			dataoutputstream.write(bufferAa);
			dataoutputstream.write(bufferG);
			dataoutputstream.write(bufferAo);
            for(int i = 0; i < colorTable.length; i++)
                dataoutputstream.writeInt(colorTable[i]);

            dataoutputstream.write(bufferH);
            for(int j = 0; j < animFrames2.length; j++) {
                dataoutputstream.write(animFrames2[j]);
                for(int j1 = 0; j1 < animFrames2[j].length; j1++) {
                    // writeByte keeps only the low 8 bits and loadGame reads the length back
                    // unsigned, so each chowTable entry must hold 0 to 255 bytes. Its chowMeta
                    // entry is read back with the same length and must match it.
                    dataoutputstream.writeByte(chowTable[j][j1].length);
                    dataoutputstream.write(chowTable[j][j1]);
                    dataoutputstream.write(chowMeta[j][j1]);
                }

            }

            dataoutputstream.write(bufferK);
            dataoutputstream.write(bufferM);
            for(int k = 0; k < 4; k++)
                dataoutputstream.writeInt(cardIndexMap[k]);

            // The name length is sent as one byte, followed by two bytes per character from
            // writeChars.
            dataoutputstream.writeByte(equipNames[0].length());
            dataoutputstream.writeChars(equipNames[0]);
            dataoutputstream.writeInt(gold);
            dataoutputstream.writeInt(energy);
            dataoutputstream.writeByte(paramMode);
            dataoutputstream.writeByte(playerClass);
            dataoutputstream.writeByte(curCard);
            dataoutputstream.writeByte(lastPick);
            dataoutputstream.writeInt(experience);
            dataoutputstream.writeByte(difficultyLevel);
            dataoutputstream.writeByte(bonusTurns);
            dataoutputstream.writeByte(volume);
            dataoutputstream.writeByte(finished ? 1 : 0);
            dataoutputstream.flush();
            dataoutputstream.close();
            bytearrayoutputstream.close();

            // Each slot has its own store named "s" plus the slot number, while "ss" holds the
            // summary of all four slots.
            saveRecord(new StringBuffer().append("s").append(gold2).toString(), bytearrayoutputstream.toByteArray());
            // This makes sure itemRarity and rowText exist before this slot's entries are updated.
            loadSlotNames();
            // rowText holds three strings per slot (name, city, map), so the slot's entries start
            // at gold2 * 3.
            itemRarity[gold2] = cardTable[0][0];
            rowText[gold2 * 3] = equipNames[0];
            rowText[gold2 * 3 + 1] = cityNames[playerClass];
            rowText[gold2 * 3 + 2] = currentMap;
            ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1);
            dataoutputstream1.write(itemRarity);
            for(int l1 = 0; l1 < rowText.length; l1++) {
				dataoutputstream1.writeByte(rowText[l1].length());
				dataoutputstream1.writeChars(rowText[l1]);
            }

            dataoutputstream1.flush();
            dataoutputstream1.close();
            saveRecord("ss", bytearrayoutputstream1.toByteArray());
            saveSettings();
            dataReady = true;
        } catch(Exception _ex) {
        }
        while (System.currentTimeMillis() < l)
            Thread.yield();
		handCount  = 120;

    }

    public static void loadSlotNames() {
        if(rowText == null) {
            rowText = new String[12];
            if(openRecordStore("ss")) {
                itemRarity = readBytes((byte[])null, 4);
                for(int j = 0; j < rowText.length; j++)
                    rowText[j] = readString();

                bufferAp = null;
            } else {
                itemRarity = new byte[4];
                for(int k = 0; k < rowText.length; k++)
                    rowText[k] = "";

            }
        }
    }
    public static void loadSettings() {
        if(bufferZ == null)
            if(openRecordStore("g")) {
                bufferZ = readBytes((byte[])null, -1);
                bufferAp = null;
            } else {
                // When no settings are stored, 32 zero bytes are used.
                bufferZ = new byte[32];
            }
    }
    public static void saveSettings() {

		try {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.write(bufferZ);
			dataoutputstream.flush();
			dataoutputstream.close();
			bytearrayoutputstream.close();
			saveRecord("g", bytearrayoutputstream.toByteArray());
		} catch(IOException _ex) {
		}


    }
	// 325 = up, left, 2, 4; 5130 = down, right, 6, 8
	public static void cycleSelection() {
		// Adding fadeFrames - 1 instead of subtracting 1 keeps the value non-negative before the
		// modulo, since Java's % can return a negative result. fadeFrames must not be zero.
		if (isKeyDown(325))
			cursor += fadeFrames - 1;
		if (isKeyDown(5130))
			cursor++;
		cursor %= fadeFrames;
	}
    public static void cycleCursor() {
        if(isKeyDown(325))
            cursorIndex += cursorCount - 1;
        if(isKeyDown(5130))
            cursorIndex++;
        cursorIndex %= cursorCount;
    }
    public static void cycleMenu() {
        if(isKeyDown(325))
            choiceCursor += choiceCount - 1;
        if(isKeyDown(5130))
            choiceCursor++;
        choiceCursor %= choiceCount;
    }


	// 65 = up/2, 4098 = down/8, 260 = left/4, 1032 = right/6
	public static void moveCursorGrid() {
		// Up and down wrap within the same column. With columns2 = 3 and cursorCount = 7, up from
		// 0 gives 6, down from 6 gives 0, left from 3 gives 5, and right from 5 gives 3.
		if (isKeyDown(65))
				cursorIndex = (cursorIndex % columns2) +
					((cursorIndex / columns2) == 0 ? columns2 * ((cursorCount - 1) / columns2) : columns2 * ((cursorIndex / columns2) - 1));
		if (isKeyDown(4098))
			cursorIndex = (cursorIndex % columns2) +
				(((cursorIndex / columns2) == (cursorCount - 1) / columns2) ? 0 : columns2 * ((cursorIndex / columns2) + 1));
		if (isKeyDown(260))
			if (cursorIndex % columns2 == 0) {
				cursorIndex += columns2 - 1;
			} else {
				cursorIndex--;
			}
		if (isKeyDown(1032))
			if (cursorIndex % columns2 == columns2 - 1) {
				cursorIndex -= columns2 - 1;
			} else {
				cursorIndex++;
			}
	}

    public static void clearState() { }

    @Override
	public void run() {
		fadeStep = -1;
		cardTimer = 0;
		fadeDone = false;
		for (; !isWaiting;) {
			long curTime = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long waitUntil = curTime + baseScore;
			Thread.yield();
			// The frame period runs from the start of the frame, so the time spent painting counts
			// toward the period.
			for (; waitUntil > System.currentTimeMillis();) {
				Thread.yield();
			}
		}
		// The loop only ends once isWaiting is set, and then the application shuts itself down.
		hotdog.instance.destroyApp(false);
		((MIDlet)hotdog.instance).notifyDestroyed();
    }

    public static final int indexOfByte(byte[] bytes, byte b) {
        // Searches from the end and returns the last matching index, or -1. The array must not be
        // empty.
        int i = bytes.length - 1;
        while(bytes[i] != b && --i >= 0) ;
        return i;
    }

    public static final int indexOfShort(short[] shorts, short s) {
        int i = shorts.length - 1;
        while(shorts[i] != s && --i >= 0) ;
        return i;
    }

    public static final int[] resizeIntArray(int[] ints, int newSize) {
        int[] newints = new int[newSize];
        System.arraycopy(ints, 0, newints, 0, Math.min(newSize, ints.length));
        return newints;
    }

    public static final byte[] dropFirstByte(byte[] bytes, boolean flag) {
        byte[] newbytes = new byte[bytes.length - 1];
        // When flag is true the first byte is dropped, otherwise the last.
        System.arraycopy(bytes, flag ? 1 : 0, newbytes, 0, newbytes.length);
        return newbytes;
    }

    public static final byte[] prependByte(byte[] bytes, byte b, boolean prepend) {
        byte[] newbytes = new byte[bytes.length + 1];
        // When prepend is false the byte is added at the end instead.
        System.arraycopy(bytes, 0, newbytes, prepend ? 1 : 0, bytes.length);
        newbytes[prepend ? 0 : bytes.length] = b;
        return newbytes;
    }

    /**
     * Sorts in ascending signed order, so values with bit 7 set come first.
     */
    public static final void sortBytes(byte[] bytes) {
        for(int i = 0; i < bytes.length; i++) {
            for(int j = i + 1; j < bytes.length; j++)
                if(bytes[i] > bytes[j]) {
                    byte byte0 = bytes[i];
                    bytes[i] = bytes[j];
                    bytes[j] = byte0;
                }

        }

    }

    public static final byte maxByteInRange(byte[] bytes, int i, int j) {
        // j is a count of bytes starting at i, not an end index.
        int k = -1000;
        for(j += i; i < j; i++)
            if(bytes[i] > k)
                k = bytes[i];

        return (byte)k;
    }

    public static final void fillBytes(byte[] bytes, int i, int j, byte b) {
        // When j is -1 the fill runs from i to the end; otherwise it fills j bytes from i.
        for(int k = j != -1 ? j + i : bytes.length; k > i;)
            bytes[--k] = b;

    }

    /**
     * Returns the character offsets where each line starts, ending with the text length; for a
     * wide enough width, "ab\ncd" gives {0, 3, 5}. Lines break at any character, not only at
     * spaces.
     */
    public static final int[] wrapText(String s, int i) {
        int j = 0;
        int k = 0;
        char[] ac = s.toCharArray();
        int l = ac.length;
        int[] ai = new int[5];
        int i1 = 0;
        do {
            if(j > l)
                break;
            if(j >= l) {
                if(ai[i1] >= l)
                    break;
                if(ai.length <= ++i1)
                    ai = resizeIntArray(ai, i1 + 1);
                ai[i1] = l;
                break;
            }
            // A '$' and the colour byte after it take up no width.
            if(ac[j] == '$') {
                j += 2;
                continue;
            }
            int i2 = 0;
            if(ac[j] != '\n') {
                k += i2 = smallFont.charWidth(ac[j]);
				// Once a character overflows the width, the line breaks before it and its width is
				// carried into the new line.
				if (k > i)
            	    ;
            	else
            	{ j++; continue;}

            }
            if(ai.length <= ++i1)
                ai = resizeIntArray(ai, i1 + 4);
            // After a newline, the next line starts just past it.
            ai[i1] = ac[j] != '\n' ? j : 1 + j;
            k = i2;
            j++;
        } while(true);
        if(ai.length > i1 + 1)
            ai = resizeIntArray(ai, i1 + 1);
        return ai;
    }

    public static void drawTransformedImage(Image image, int i, int j, int k, int l, Graphics g) {
        // Transform code 0 draws with no transform through the plain Graphics call.
        if(l == 0)
            drawImage2(image, i, j, k, g);
        else
            DirectUtils.getDirectGraphics(g).drawImage(image, i, j, k, flagTable[l]);
    }
    public static void drawImage2(Image image, int i, int j, int k, Graphics g) {
    	g.drawImage(image, i, j, k);
    }
    public static void drawTextLines(String s, int i, int j, int[] ai, int k, int l, Graphics g) {
        if(s.length() == 0)
            return;
        // k is the first line to draw and l the greatest number of lines, capped so that ai[i1 +
        // 1] stays in range.
        l = Math.min(k + l, ai.length - 1);
        for(int i1 = k; i1 < l; i1++) {
            drawText(s.substring(ai[i1], s.charAt(ai[i1 + 1] - 1) != '\n' ? ai[i1 + 1] : ai[i1 + 1] - 1), i, j, 20, g);
            j += lineHeight;
        }
    }
	public static final void drawShadowText(String s, int x, int y, int i, Graphics g) {
		// The white copy goes one pixel down and right, then the black text is drawn over it.
		g.setColor(0xffffff);
		drawText(s, x + 1, y + 1, i, g);
		g.setColor(0);
		drawText(s, x, y, i, g);
	}

	// '$' followed by a palette index switches the colour for the rest of the text
	public static final void drawText(String s, int i, int j, int k, Graphics g) {
        // VCENTER and HCENTER/RIGHT are turned into TOP/LEFT with the position shifted by hand,
        // because the text is drawn in pieces with x moving forward after each piece.
        if((k & 2) != 0) {
			k = (k & -3) | 16;
			j -= lineHeight / 2;
		}
        if((k & 1) != 0) {
			k = (k & -2) | 4;
			i -= smallFont.stringWidth(s) / 2;
        }
        if((k & 8) != 0) {
        	k = (k & -9) | 4;
        	i -= smallFont.stringWidth(s);
        }
        int l = 0;
        int i1 = -1;
        g.getColor();
        do {
            if((i1 = s.indexOf('$', l)) == -1)
                break;
            if(l < i1) {
                String s1 = s.substring(l, i1);
                g.drawString(s1, i, j, k);
                i += smallFont.stringWidth(s1);
            }
            // A '$' as the last character ends the text.
            if(i1 == s.length() - 1)
                return;
            // The character after '$' is used directly as the index, so it must have a char value
            // from 0 to 6, not a digit like '0'. counter keeps the last colour set.
            g.setColor(counter = colorPalette[s.charAt(i1 + 1)]);
            l = i1 + 2;
        } while(true);
        g.drawString(s.substring(l, s.length()), i, j, k);
    }

    public static final void fillScreen(int i, Graphics g) {
    	g.setColor(i);
    	// The size is fixed at a 176x208 screen.
    	g.fillRect(0, 0, 176, 208);
    }
    
    public void updateKeyState() {
		// keysDown only gathers presses since the previous update and is cleared here, so a bit
		// counts as just pressed when it was not also pressed in the previous frame.
		keysJustPressed = ~prevKeysDown & keysDown;
		prevKeysDown = keysDown;
		// The repeat count restarts once the last key gave no press this frame.
		if ((keysDown & lastKeyCode) == 0)
			repeatCount = 0;
		keysDown = 0;
    }



	// update key state locally
	public void keyPressed(int i) {
		i = mapKeyCode(i);
		keysHeld |= i;
		keysDown |= i;
		pressedBuffer |= i;
		releasedBuffer |= i;
		tapKeys |= i;
		tapKeysAlt |= i;
		repeatCount++;
		if (lastKeyCode != i)
			repeatCount = 0;
		lastKeyCode = i;
	}

	public void keyRepeated(int i) {
		keysHeld |= mapKeyCode(i);
	}

	public void keyReleased(int i) {
		keysHeld &= mapKeyCode(i) ^ 0xffffffff;
	}
    
	// true only for keys newly pressed since the last key state update
    public static boolean isKeyDown(int i)
    {
    	return (keysJustPressed & i) != 0;
    }
	public static boolean isKeyTapped(int i)
	{

    	// If a held key was pressed since the last clear, the first call returns true and clears
    	// releasedBuffer. The next call returns false and clears pressedBuffer, and later calls
    	// return true while the key stays held.
    	boolean flag = (keysJustPressed & i) != 0 || (keysHeld & i) != 0;
		if (flag && (pressedBuffer & i) != 0) {
			if ((releasedBuffer & i) != 0) {
				releasedBuffer &= i ^ 0xffffffff;
			} else {
				pressedBuffer &= i ^ 0xffffffff;
				flag = false;
			}
		}
		return flag;
	}

    // maps raw key codes to bit flags
    private static final int mapKeyCode(int k) {
		switch (k) {
            case -1:
                return 1;
            case 42:
            case -42:
                return 16384;
            case 35:
                return 32768;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 1048576;
            case -6:
                return 131072;
            case -10:
                return 4194304;
            case -7:
                return 65536;
            // digits
            case 48:
                return 16;
			case 49:
                return 32;
			case 50:
                return 64;
			case 51:
                return 128;
			case 52:
                return 256;
			case 53:
                return 512;
			case 54:
                return 1024;
			case 55:
                return 2048;
			case 56:
                return 4096;
			case 57:
                return 8192;
			}
        // Unmapped keys get the top bit so they never overlap a mapped flag.
        return 0x80000000;
    }
}
