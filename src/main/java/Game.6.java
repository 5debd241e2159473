import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Game extends FullCanvas implements Runnable {

   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static int baseValue = 50;
   public static int worldWidth;
   public static int worldHeight;
   public static int worldX;
   public static boolean hintsEnabled = true;
   public static boolean inputEnabled = true;
   public static int worldY;
   public static int worldTimer;

   // Sizes of the five id categories, in order.
   public static byte characterCount;
   public static byte colorB;
   public static byte colorC;
   public static byte colorD;

   public static String[] dateChars;
   public static String[] equipNames;
   public static String[] itemDescriptions;
   public static byte[][] handOrder;
   public static byte[][] cardGroups;
   public static byte[] eventTable;
   public static String[] menuLabelsA;
   public static String[] menuLabelsB;
   public static String[] cardNames;
   public static String[] menuLabelsD;
   public static String[] menuLabelsE;
   public static byte[] bufferA;
   public static byte[] bufferB;
   public static String[] cardDescs;
   public static byte[] bufferC;
   public static int attack;
   public static int defense;
   public static String[] actionNames;
   public static byte[] actionCodes;
   public static int[] damageTable;
   public static byte[] bonusTable;
   public static String[] hintsA;
   public static String[] categoryNames2;
   public static byte[] bufferE;
   public static byte baseIndex;
   public static byte firstId;
   public static byte armorLevel;
   public static String[] pairNames;
   public static byte[] bufferF;
   public static int cursor2;
   public static byte[][] itemRules;
   public static String[][] dialogs;
   public static String[] cityNames;
   public static String[] characterNames;
   public static byte[] bufferI;
   public static byte[][] animFrames2;
   public static byte[] bufferJ;
   public static byte[][][] chowTable;
   public static byte[][][] chowMeta;
   public static byte[] alwaysOptions;
   public static byte[] bufferM;
   public static byte[] bufferN;
   public static byte[] bufferO;
   public static byte[] bufferP;
   public static byte[] bufferQ;
   public static byte[] branchTable;
   public static byte[] bufferS;
   public static byte[] bufferV;
   public static byte[][] bufferW;
   public static byte[][] meldTiles;
   public static int handSize;
   public static SpriteSheet currentSession;
   public static Image backgroundImage;
   public static Graphics gfx;
   public static Vector cachedEntries = new Vector(5, 1);
   public static int[][] pendingWrap = new int[2][];

   // Resource data currently being parsed and the read position in it.
   private static byte[] bufferAp;
   private static int indexOffset;

   // Scores the best meld of the given hand slot and stores the chosen tiles in meldTiles.
   public static int calcBestMeld(int slot) {
      byte[] hand = bufferW[slot];
      // When bufferP[slot] is 0, only the tiles flagged 1 in bufferW[2] are scored, and exactly
      // one or three must be flagged.
      if(bufferP[slot] == 0) {
         if(handSize == 1 || handSize == 3) {
            meldTiles[0] = null;
            byte[] mt = meldTiles[0] = new byte[handSize];
            int j = 0;
            byte lone = -1;
            for(int k = 0; k < hand.length; k++) {
               // The tile is stored before the comparison, so every flagged tile lands in mt, and
               // lone keeps the last unsuited one.
               if(bufferW[2][k] == 1 && (mt[j++] = hand[k]) < colorD) {
                  lone = hand[k];
               }
            }

            if(handSize == 1) {
               if(lone == -1) {
                  return -1;
               }
               if((bufferA[lone] & 16) == 0) {
                  return bufferB[lone] << 24;
               }
               bufferV[4] = lone;
               return 0;
            }

            if(lone != -1) {
               return -1;
            }
            if(bufferV[0] == 26 && bufferV[2] != -1) {
               return (mt[0] - colorD) % 9 + 1 << 18;
            }
            if(mt[0] == mt[1] && mt[1] == mt[2]) {
               return (mt[0] - colorD) % 9 + 1 << 18;
            }
            if(mt[0] + 1 == mt[1] && mt[1] + 1 == mt[2]) {
               return (mt[0] - colorD) % 9 + 1 << 12;
            }
            int i;
            if(mt[0] == mt[1]) {
               i = 2;
            }
            else {
               if(mt[1] != mt[2]) {
                  return (mt[0] - colorD) % 9 + (mt[1] - colorD) % 9 + (mt[2] - colorD) % 9 + 3;
               }
               i = 0;
            }

            return ((mt[1] - colorD) % 9 + 1 << 6) + (mt[i] - colorD) % 9 + 1;
         }
         return -1;
      }
      if(bufferV[slot] == 26 && bufferV[slot + 2] != -1) {
         meldTiles[slot] = new byte[3];
         for(int i = 0; i < hand.length; i++) {
            if(hand[i] >= colorD) {
               pickMeldTiles(slot, i, i + 1, hand.length - 1);
               return hand[hand.length - 1] % 9 + 1 << 18;
            }
         }

      }
      // An unsuited lowest tile is played alone, and bufferW[slot + 2] marks which hand position
      // was used.
      if(hand[0] < colorD) {
         byte lone = hand[0];
         meldTiles[slot] = new byte[]{lone};
         bufferW[slot + 2][0] = 1;
         if((bufferA[lone] & 16) == 0) {
            return bufferB[lone] << 24;
         }
         if(bufferV[slot] == -1) {
            bufferV[slot + 4] = lone;
            return 0;
         }
         int i = 0;
         while(true) {
            i++;
            if(hand[i] >= colorD) {
               break;
            }
            if(i == hand.length - 1 || (bufferA[hand[i]] & 16) == 0) {
               meldTiles[slot][0] = hand[i];
               bufferW[slot + 2][i] = 1;
               bufferW[slot + 2][0] = 0;
               return bufferB[hand[i]] << 24;
            }
         }
      }
      byte[] mt = meldTiles[slot] = new byte[3];
      for(int i = hand.length - 3; i >= 0; i--) {
         if(hand[i] >= colorD && hand[i] == hand[i + 1] && hand[i] == hand[i + 2]) {
            pickMeldTiles(slot, i, i + 1, i + 2);
            return (hand[i] - colorD) % 9 + 1 << 18;
         }
      }

      for(int i = hand.length - 3; i >= 0; i--) {
         if(hand[i] >= colorD && hand[i] + 1 == hand[i + 1] && hand[i + 1] + 1 == hand[i + 2]) {
            pickMeldTiles(slot, i, i + 1, i + 2);
            return (hand[i] - colorD) % 9 + 1 << 12;
         }
      }

      // Matches a, a+1, a+1, a+2 and takes positions i, i+1, i+3, so the duplicate is skipped and
      // a run is still formed.
      for(int i = hand.length - 4; i >= 0; i--) {
         if(hand[i] >= colorD && hand[i] + 1 == hand[i + 1] && hand[i + 1] == hand[i + 2] && hand[i + 2] + 1 == hand[i + 3]) {
            pickMeldTiles(slot, i, i + 1, i + 3);
            return (hand[i] - colorD) % 9 + 1 << 12;
         }
      }

      for(int i = hand.length - 2; i >= 0; i--) {
         if(hand[i] >= colorD && hand[i] == hand[i + 1]) {
            int j;
            // A pair at the very top takes the tile below it as third; otherwise the highest tile
            // is added. j is the position of that third tile among the picked ones.
            if(i == hand.length - 2) {
               pickMeldTiles(slot, i - 1, i, i + 1);
               j = 0;
            }
            else {
               pickMeldTiles(slot, i, i + 1, hand.length - 1);
               j = 2;
            }

            return ((hand[i] - colorD) % 9 + 1 << 6) + (meldTiles[slot][j] - colorD) % 9 + 1;
         }
      }

      int j = hand.length - 3;
      pickMeldTiles(slot, j++, j++, j);
      // With no meld found, the score is the sum of the top three ranks, at most 9 + 9 + 9 = 27.
      // That is always below the smallest pair score, (1 << 6) + 1 = 65.
      return (mt[0] - colorD) % 9 + (mt[1] - colorD) % 9 + (mt[2] - colorD) % 9 + 3;
   }

   /**
    * Ids form five consecutive ranges sized characterCount, colorB, colorC, colorD, and the rest.
    * offsetByCategory and toRelativeIndex convert between global and range-relative ids. With
    * characterCount 10 and colorB 26, category 2 value 3 is id 39.
    */
   public static int categoryOf(int id) {
      if(id < characterCount) {
         return 0;
      }
      int rest;
      if((rest = id - characterCount) < colorB) {
         return 1;
      }
      int sub;
      if((sub = rest - colorB) < colorC) {
         return 2;
      }
      int part;
      if((part = sub - colorC) < colorD) {
         return 3;
      }
      return 4;
   }

   public static int offsetByCategory(int category, int value) {
      if(category > 0) {
         value += characterCount;
      }
      if(category > 1) {
         value += colorB;
      }
      if(category > 2) {
         value += colorC;
      }
      if(category > 3) {
         value += colorD;
      }
      return value;
   }

   public static byte toRelativeIndex(int category, int value) {
      if(category > 0) {
         value -= characterCount;
      }
      if(category > 1) {
         value -= colorB;
      }
      if(category > 2) {
         value -= colorC;
      }
      if(category > 3) {
         value -= colorD;
      }
      return (byte)value;
   }

   public static String getNameByType(int type, int id) {
      switch(type) {

          case 0:
          return itemDescriptions[id] == "" ? equipNames[id] : itemDescriptions[id];
          case 1:
          if(id < 8) {
              return menuLabelsE[id];
          }
          return new StringBuffer().append(menuLabelsA[(id - 8) / 3 + 3]).append("\u7b49\u7ea7").append(dateChars[57].charAt((id - 8) % 3)).toString();
          case 2:
          return hintsA[id];
          case 3:
          return cardDescs[id];
          case 4:
          return pairNames[id * 2 + 1];
          default:
          if(id < characterCount) {
              return equipNames[id];
          }
          int rest;
          if((rest = id - characterCount) < colorB) {
              if(rest < 8) {
                  return menuLabelsB[rest];
              }
              rest -= 8;
              return new StringBuffer().append(menuLabelsA[rest / 3 + 3]).append("\u7b49\u7ea7").append(dateChars[57].charAt(rest % 3)).toString();
          }
          int sub;
          if((sub = rest - colorB) < colorC) {
              return menuLabelsD[sub];
          }
          return cardNames[sub - colorC];
      }
   }

   public static String getName(int id) {
      if(id < characterCount) {
         return equipNames[id];
      }
      int rest;
      // Of the 26 ids in category 1, the first 8 have their own labels. The other 18 form groups
      // of three: id 14 becomes rest 6, giving menuLabelsA[5] and character 0 of dateChars[57].
      if((rest = id - characterCount) < colorB) {
         if(rest < 8) {
            return menuLabelsB[rest];
         }
         rest -= 8;
         return new StringBuffer().append(menuLabelsA[rest / 3 + 3]).append(dateChars[57].charAt(rest % 3)).toString();
      }
      int sub;
      if((sub = rest - colorB) < colorC) {
         return menuLabelsD[sub];
      }
      int part;
      if((part = sub - colorC) < colorD) {
         return cardNames[part];
      }
      // pairNames holds 12 pairs with the name at the even index and the text at the odd one.
      // getNameByType type 4 reads the odd entry.
      return pairNames[(part - colorD) * 2];
   }

   // Reads a string prefixed by its length in characters.
   public static String readString() {
      return readChars(bufferAp[indexOffset++] & 0xff);
   }

   // Reads count big-endian UTF-16 characters.
   public static String readChars(int count) {
      char[] chars = new char[count];
      for(int i = 0; i < count; i++) {
         // The high byte sign-extends, but the char cast keeps only the low 16 bits, so the value
         // is still correct.
         chars[i] = (char)(bufferAp[indexOffset++] << 8 | bufferAp[indexOffset++] & 0xff);
      }

      return new String(chars);
   }

   public static byte readByte() {
      return bufferAp[indexOffset++];
   }

   public static int readUnsignedByte() {
      return bufferAp[indexOffset++] & 0xff;
   }

   public static int readUnsignedShort() {
      return (bufferAp[indexOffset++] & 0xff) << 8 | bufferAp[indexOffset++] & 0xff;
   }

   public static int readInt() {
      return (bufferAp[indexOffset++] & 0xff) << 24 | (bufferAp[indexOffset++] & 0xff) << 16 | (bufferAp[indexOffset++] & 0xff) << 8 | bufferAp[indexOffset++] & 0xff;
   }

   // A length of -1 reads the rest of the buffer.
   public static byte[] readBytes(byte[] out, int length) {
      if(length == -1) {
         length = bufferAp.length - indexOffset;
      }
      if(out == null) {
         out = new byte[length];
      }
      System.arraycopy(bufferAp, indexOffset, out, 0, length);
      indexOffset += length;
      return out;
   }

   public static void loadResource(String name) throws IOException {
      // The first two bytes give the data length as unsigned, so at most 65535 bytes. readFully
      // throws EOFException on shorter data.
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(name));
      bufferAp = null;
      bufferAp = new byte[stream.readShort() & 0xffff];
      stream.readFully(bufferAp);
      indexOffset = 0;
   }

   public static boolean openRecordStore(String name) {
      try {
         // false means the store is not created. A missing store raises
         // RecordStoreNotFoundException, a RecordStoreException, and so yields false.
         RecordStore store = RecordStore.openRecordStore(name, false);
         bufferAp = store.getRecord(1);
         store.closeRecordStore();
         indexOffset = 0;
         return true;
      }
      catch(RecordStoreException ex) {
         return false;
      }
   }

   public static void loadQuestData() throws IOException {
      // Loads only once. Every entry's dialog count comes before any entry data.
      if(itemRules == null) {
         DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/quest.bin"));
         stream.skip(2L);

         int count = stream.readUnsignedByte();
         cursor2 = stream.readUnsignedByte();
         itemRules = new byte[count][];
         dialogs = new String[count][];
         for(int i = 0; i < count; i++) {
            dialogs[i] = new String[stream.readUnsignedByte()];
         }

         for(int i = 0; i < count; i++) {
            int len1 = stream.readUnsignedByte();
            byte[] first = new byte[len1];
            stream.readFully(first);

            int len2 = stream.readUnsignedByte();
            byte[] second = new byte[len2];
            stream.readFully(second);

            // Both blocks are stored length-prefixed one after the other.
            itemRules[i] = new byte[2 + first.length + second.length];
            itemRules[i][0] = (byte)len1;
            System.arraycopy(first, 0, itemRules[i], 1, len1);
            itemRules[i][len1 + 1] = (byte)len2;
            System.arraycopy(second, 0, itemRules[i], len1 + 2, len2);

            for(int j = 0; j < dialogs[i].length; j++) {
               char[] chars = new char[stream.readUnsignedByte()];
               for(int k = 0; k < chars.length; k++) {
                  chars[k] = stream.readChar();
               }
               dialogs[i][j] = new String(chars);
            }
         }

         bufferAp = null;
      }
   }

   public static void loadMainData() throws IOException {
      // Loads only once. The reads must follow the file order exactly, including the ones done
      // inside loadItemTable and loadTitles.
      if(actionNames == null) {
         loadResource("/x.bin");
         bufferE = new byte[9];
         categoryNames2 = new String[9];
         colorC = 0;
         for(int i = 0; i < 9; i++) {
            bufferE[i] = (byte)readUnsignedByte();
            categoryNames2[i] = readChars(2);
            colorC += bufferE[i];
         }

         menuLabelsD = new String[colorC];
         damageTable = new int[colorC];
         bonusTable = new byte[colorC];
         hintsA = new String[colorC];
         for(int i = 0; i < colorC; i++) {
            damageTable[i] = readUnsignedShort();
            menuLabelsD[i] = readString();
            bonusTable[i] = (byte)readUnsignedByte();
            hintsA[i] = readString();
         }

         // These are running totals of the first one, two and three counts. Counts 4, 5, 6 give 4,
         // 9, 15.
         baseIndex = bufferE[0];
         firstId = (byte)(baseIndex + bufferE[1]);
         armorLevel = (byte)(bufferE[0] + bufferE[1] + bufferE[2]);

         loadItemTable();
         colorD = readByte();

         cardNames = new String[colorD];
         cardDescs = new String[colorD];
         bufferA = new byte[colorD];
         bufferB = new byte[colorD];
         bufferC = new byte[colorD];
         for(int i = 0; i < colorD; i++) {
            int packed = readUnsignedByte();
            // Bits 3 to 7 become the flags tested with 16 in calcBestMeld, and bits 0 to 2 plus 1
            // give 1 to 8. For example, 154 gives flags 19 and value 3.
            bufferA[i] = (byte)(packed >> 3 & 31);
            bufferB[i] = (byte)((packed & 7) + 1);

            int packed2 = readUnsignedByte();
            bufferC[i] = (byte)(packed2 & 31);
            // The top three bits give the name length, 0 to 7 characters.
            cardNames[i] = readChars(packed2 >> 5 & 7);
            cardDescs[i] = readString();
         }

         pairNames = new String[24];
         int i = 0;
         while(i < pairNames.length) {
            pairNames[i++] = readChars(4);
            pairNames[i++] = readString();
         }

         menuLabelsA = new String[13];
         for(int j = 0; j < 13; j++) {
            menuLabelsA[j] = readChars(2);
         }

         // Each bufferN record is 3 bytes, and each bufferO record is 2.
         bufferN = readBytes((byte[])null, readUnsignedByte() * 3);
         bufferO = readBytes((byte[])null, readUnsignedByte() << 1);
         alwaysOptions = readBytes((byte[])null, readUnsignedByte());
         bufferM = readBytes((byte[])null, readUnsignedByte());
         cardGroups = new byte[readUnsignedByte()][];
         for(int j = 0; j < cardGroups.length; j++) {
            cardGroups[j] = readBytes((byte[])null, readUnsignedByte());
         }

         eventTable = readBytes((byte[])null, readUnsignedByte() * 3);

         // Fixed at 26, which matches 8 single labels plus 6 groups of three in getName.
         colorB = 26;
         menuLabelsB = new String[8];
         menuLabelsE = new String[8];
         for(int j = 0; j < 8; j++) {
            menuLabelsB[j] = readChars(2);
            menuLabelsE[j] = readString();
         }

         branchTable = readBytes((byte[])null, readUnsignedShort());
         bufferS = readBytes((byte[])null, readUnsignedShort());

         loadTitles();

         bufferF = readBytes((byte[])null, readUnsignedShort());
         bufferQ = readBytes((byte[])null, readUnsignedShort());
         bufferAp = null;
      }
   }

   public static void loadTitles() throws IOException {
      int count = readUnsignedByte();
      actionNames = new String[count];
      actionCodes = new byte[count];

      for(int i = 0; i < count; i++) {
         actionCodes[i] = readByte();
         actionNames[i] = readChars(2);
      }
   }

   public static void loadCityData() throws IOException {
      if(cityNames != null) {
         // Old tables are dropped before reloading so their memory can be reclaimed while the new
         // ones are read.
         cityNames = null;
         bufferJ = null;
         animFrames2 = null;
         chowTable = null;
         chowMeta = null;
      }

      loadResource("/city.bin");

      readCityHeaders();

      readCityGrids();

      bufferAp = null;
   }

   public static void readCityHeaders() throws IOException {
      int count = readUnsignedByte();
      cityNames = new String[count];
      bufferJ = new byte[count * 5];
      animFrames2 = new byte[count][];
      chowTable = new byte[count][][];
      chowMeta = new byte[count][][];

      int k = 0;
      for(int i = 0; i < count; i++) {
         cityNames[i] = readChars(2);
         // Five bytes per city; city i starts at bufferJ[i * 5].
         bufferJ[k++] = readByte();
         bufferJ[k++] = readByte();
         bufferJ[k++] = readByte();
         bufferJ[k++] = readByte();
         bufferJ[k++] = readByte();
      }

      int count2 = readUnsignedByte();
      characterNames = new String[count2];
      bufferI = new byte[count2];
      for(int i = 0; i < count2; i++) {
         // High nibble: name length, low nibble: attribute.
         byte tag = readByte();
         // Masking with 15 removes the sign bits of a negative tag byte, so the length is 0 to 15.
         characterNames[i] = readChars(tag >> 4 & 15);
         bufferI[i] = (byte)(tag & 15);
      }

   }

   /**
    * Four passes in file order: the cell count per city, then one byte per cell, then each cell's
    * entry count, then pairs of entries. The first byte of each pair goes to chowTable and the
    * second to chowMeta.
    */
   public static void readCityGrids() throws IOException {
      int length = cityNames.length;
      int row = 0;
      for(int i = 0; i < length; i++) {
         int cells;
         animFrames2[row] = new byte[cells = readUnsignedByte()];
         chowTable[row] = new byte[cells][];
         chowMeta[row++] = new byte[cells][];
      }

      for(int i = 0; i < length; i++) {
         for(int j = 0; j < animFrames2[i].length; j++) {
            animFrames2[i][j] = (byte)readUnsignedByte();
         }
      }

      for(int i = 0; i < length; i++) {
         for(int j = 0; j < animFrames2[i].length; j++) {
            int cells;
            chowTable[i][j] = new byte[cells = readUnsignedByte()];
            chowMeta[i][j] = new byte[cells];
         }
      }

      for(int i = 0; i < length; i++) {
         for(int j = 0; j < animFrames2[i].length; j++) {
            for(int k = 0; k < chowTable[i][j].length; k++) {
               chowTable[i][j][k] = (byte)readUnsignedByte();
               chowMeta[i][j][k] = (byte)readUnsignedByte();
            }
         }
      }

   }
}
