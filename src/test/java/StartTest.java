import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StartTest
{
    @Test
    public void aNewGameFromAnEmptySlotLoadsTheProtagonistsLevel() throws Exception
    {
        Phone.start();
        assertEquals(15, Game.cityNames.length);
        assertEquals("子", Game.dateChars[58].substring(0, 1));
        Phone.press(53);                         // 5 on the first, empty slot
        Phone.press(56);                         // 8: down to the second row of protagonists
        Phone.press(54);                         // 6: and right, to level 4
        Phone.press(53);
        assertEquals(4, Game.protagonist);
        assertFalse("only protagonist 0 plays the prologue", Game.prologue);
        // personNames[0] takes the chosen protagonist's name.
        assertEquals(Game.personNames[4], Game.personNames[0]);
        assertEquals(20, Game.age);       // the age protagonistData gives level 4
        Phone.waitFor(21);                      // the city menu is built, and the welcome speaks
        assertEquals("新的一天开始了。", Game.pendingTexts[1]);
        Phone.press(53);
        Phone.waitFor(20);
        assertEquals("back to the city menu, its cards offered", 5, Game.optionCount);
    }

    @Test
    public void aSheetOfMoreThan127ColumnsOrRowsDrawsItsLastFrames() throws Exception
    {
        Phone.start();
        Phone.hold();
        byte[] map = Game.loadBytes("/map.cng");
        Graphics g = Image.createImage(176, 208).getGraphics();
        // 130 columns or rows exceed 127, so their counts read back negative unless they are read
        // unsigned.
        new SpriteSheet(sheet(map, 130, 1)).drawFrame(129, 0, 88, 104, 3, g);
        SpriteSheet tall = new SpriteSheet(sheet(map, 1, 130));
        tall.drawFrame(0, 129, 88, 104, 3, g);   // frames not cached are built on the draw
        tall.drawFrameFlipped(0, 129, 88, 104, 2, true, 20, g);
        Game.paused = false;
    }

    /** A sheet of the given size, each frame map.cng's first, each row its first palette. */
    static byte[] sheet(byte[] from, int columns, int rows)
    {
        int head = 4 + 12 * from[2], size = SpriteSheet.readShort(from, 8);
        int paletteSize = SpriteSheet.readShort(from, head);
        // For 130 columns and one row this is 4 + 1560 + 3 + one palette.
        int bitmap = 4 + 12 * columns + 3 + rows * paletteSize;
        byte[] to = new byte[bitmap + size];
        System.arraycopy(from, 0, to, 0, 4);
        to[2] = (byte) columns;
        for (int i = 0; i < columns; i++)
        {
            System.arraycopy(from, 4, to, 4 + 12 * i, 12);
            to[6 + 12 * i] = (byte) (bitmap >> 8);
            to[7 + 12 * i] = (byte) bitmap;
        }
        int table = 4 + 12 * columns;
        System.arraycopy(from, head, to, table, 2);
        to[table + 2] = (byte) rows;
        for (int j = 0; j < rows; j++)
            System.arraycopy(from, head + 3, to, table + 3 + j * paletteSize, paletteSize);
        System.arraycopy(from, SpriteSheet.readShort(from, 6), to, bitmap, size);
        return to;
    }
}
