/*
 * Drives the headless game with key presses to check two actions. Training at the gym raises a
 * stat by an amount that depends on the gap between the player's stat and the master's. A class's
 * special card opens a popup and then leads to its paired place's people menu. Each test begins a
 * new game through Phone, so each one starts from a freshly loaded level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ActionTest
{
    @Test
    public void trainingWithTheMasterRaisesTheStatHeIsBestAt() throws Exception
    {
        Phone.newGame(1);
        Phone.choose(3);                         // the gym
        Phone.choose(7);                         // the master: 90 in stats 5 to 8
        int before = Game.personStats[0][5];
        Phone.choose(6);
        assertEquals(43, Game.gameState);
        Phone.waitFor(20, 20000);
        // (30 - 90) / 30 = -2 from the gap, so 60 / (-2 + 10) = 7, doubled with luck
        int gain = Game.personStats[0][5] - before;
        // Either value passes because the doubling roll is random and the test does not seed it.
        assertTrue("gain " + gain, gain == 7 || gain == 14);
    }

    @Test
    public void aClassesSpecialCardShowsItsPairsText() throws Exception
    {
        Phone.newGame(1);                        // 江南: specialPlaces pairs it with the teahouse
        Phone.choose(2);
        assertEquals(50, Game.gameState);
        assertEquals(0, Game.actionParam);
        assertEquals(Game.titles[1], Game.popupText);
        Phone.press(53);
        Phone.waitFor(20);
        Phone.frames(2);
        assertEquals(1, Game.menuLevel);
        assertEquals("the teahouse's people, then back", 3, Game.optionIds[Game.optionCount - 2]);
    }
}
