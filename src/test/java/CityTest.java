/*
 * Checks the city's menu levels: cards at level 0, a place's people at level 1, then a person's
 * actions, along with the time and money each step costs. It also checks that resting a month at
 * home moves the date. options copies the live option ids so whole menus can be compared at once,
 * and indexOf finds a byte in an array.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CityTest
{
    @Test
    public void choosingACardAPersonAndAnActionBuildsEachLevelAndSpendsItsTime() throws Exception
    {
        Phone.newGame(2);
        // -127 comes last in every list compared here, and choosing it from the people menu
        // returns to level 0.
        assertArrayEquals(new byte[] { 1, 0, 2, 3, -127 }, options());
        int time = Game.gameTime, money = Game.money;
        Phone.choose(2);                         // the teahouse
        assertEquals(1, Game.menuLevel);
        assertEquals("老张 is always there", 3, Game.optionIds[Game.optionCount - 2]);
        assertEquals(time + 1, Game.gameTime);
        Phone.choose(3);
        assertEquals(3, Game.currentPerson);
        assertArrayEquals("always offered, then personOptions' for him", new byte[] { 1, 2, 3, 14, -127 }, options());
        Phone.choose(14);                        // tea: time cost 2, nothing more
        Phone.waitFor(20);
        Phone.frames(2);
        assertEquals(time + 3, Game.gameTime);
        assertEquals("two tenths of money a tick", money - 6, Game.money);
        assertEquals("back on the teahouse's people", 1, Game.menuLevel);
        Phone.choose(-127);
        assertEquals(0, Game.menuLevel);
    }

    @Test
    public void restingAMonthAtHomeMovesTheDateAMonthAtAQuarterOfTheCost() throws Exception
    {
        Phone.newGame(1);
        Phone.choose(0);                         // the residential card
        Phone.choose(1);                         // the protagonist's own id is home
        assertArrayEquals(new byte[] { 4, 15, 16, 17, -127 }, options());
        Phone.choose(16);
        assertArrayEquals(new byte[] { 0, 1, 2, 3, -127 }, options());
        int time = Game.gameTime, money = Game.money;
        Phone.choose(2);
        Phone.waitFor(20);
        // At the normal rate of 2 money per unit of time, 360 units would cost 720, so the 180
        // charged is a quarter of that.
        assertEquals(time + 360, Game.gameTime);
        assertEquals(money - 180, Game.money);
        assertTrue(Game.dateLabel, Game.dateLabel.startsWith("二月初"));
    }

    static byte[] options()
    {
        // Only the first optionCount entries are copied, since entries past it are not part of the
        // current menu.
        byte[] ids = new byte[Game.optionCount];
        System.arraycopy(Game.optionIds, 0, ids, 0, Game.optionCount);
        return ids;
    }

    static int indexOf(byte[] bytes, int b)
    {
        // A linear scan that returns the first matching index, or -1 when b is absent; each byte
        // is widened before the compare, so pass ids in byte range.
        for (int i = 0; i < bytes.length; i++)
            if (bytes[i] == b)
                return i;
        return -1;
    }
}
