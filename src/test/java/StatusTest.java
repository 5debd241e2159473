/*
 * Opens the status screen at home in a new level-1 game. It checks the owned lists loadProtagonist
 * granted and the names they show. It also checks cursor moves over five skills laid out in rows
 * of four and a skill's popup text, then backs out with the * key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StatusTest
{
    @Test
    public void theStatusListsHoldWhatTheNewGameGrantedWithTheirNames() throws Exception
    {
        Phone.newGame(1);
        Phone.choose(0);
        Phone.choose(1);
        Phone.choose(4);                         // status, at home
        Phone.waitFor(27);
        // loadProtagonist granted two cards and, for each skill stat of 30, its first level
        int[] skills = Game.ownedIds(3);
        assertEquals(5, skills.length);
        assertEquals(Game.characterCount + 8, skills[0]);
        assertEquals("拳脚一", Game.getName(skills[0]));
        int[] cards = Game.ownedIds(6);
        assertArrayEquals(new int[] { Game.offsetByCategory(3, 1), Game.offsetByCategory(3, 13) }, cards);
        assertEquals(2, Game.personCards[0].length);
        assertEquals(0, Game.ownedIds(2).length);
        Phone.press(54);
        Phone.press(54);
        Phone.press(54);                         // to 武艺
        Phone.press(53);
        assertEquals(2, Game.screenPhase);
        int[] keys = { 54, 50, 56, 52, 56, 54, 52, 50 };   // among five skills in rows of four
        int[] to = { 1, 1, 1, 0, 4, 4, 4, 0 };
        // With five items in rows of four, starting from 0: right goes to 1, and up and down stay
        // there. Left returns to 0 and down goes to 4. Right and left both stay on 4, and up goes
        // back to 0.
        for (int i = 0; i < keys.length; i++)
        {
            Phone.press(keys[i]);
            assertEquals("key " + keys[i] + " (" + i + ")", to[i], Game.cursorIndex);
        }
        Phone.press(53);
        assertEquals("拳脚一:拳脚等级一", Game.popupText);
        Phone.press(53);
        Phone.press(42);                         // * goes back
        assertEquals(0, Game.screenPhase);
        Phone.press(42);
        Phone.waitFor(20);
    }
}
