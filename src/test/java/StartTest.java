import static org.junit.Assert.*;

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
        assertEquals(4, Game.difficultyLevel);
        assertFalse("only the prologue is finished-locked", Game.finished);
        assertEquals(Game.equipNames[4], Game.equipNames[0]);
        assertEquals(20, Game.bonusTurns);       // the age bufferS gives level 4
        Phone.waitFor(21);                      // the city menu is built, and the welcome speaks
        assertEquals("新的一天开始了。", Game.pendingTexts[1]);
        Phone.press(53);
        Phone.waitFor(20);
        assertEquals("back to the city menu, its cards offered", 5, Game.frame);
    }
}
