/*
 * Checks the script engine: a whole talk script played through key presses with its effects,
 * reading a text index past 127, the morale cap, compare's operators, and the conditions
 * triggerScript checks before it starts a script. accepts puts a made-up script in the last slot
 * of scripts and asks triggerScript whether it would start. It then restores the slot,
 * currentScript and that slot's flags.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest
{
    @Test
    public void talkingAtTheTeahouseRunsItsScriptToTheEndWithItsEffects() throws Exception
    {
        Phone.newGame(2);
        Phone.choose(2);                         // the teahouse
        Phone.choose(3);                         // 老张
        int money = Game.money, time = Game.gameTime, skill = Game.personStats[0][3];
        Phone.choose(1);                         // talk: script 2 takes over
        Phone.waitFor(21);
        assertEquals(3, Game.pendingSpeakers[0]);    // the person chosen speaks
        // Presses at most 20 times, stopping once the script has ended and the city menu, state
        // 20, is back.
        for (int i = 0; i < 20 && Game.gameState != 20; i++)
        {
            // the answers are shuffled: choiceDefault is the row of the first one listed
            while (Game.dialogMode == 2 && Game.choiceCursor != Game.choiceDefault)
                Phone.press(56);
            Phone.press(53);                     // through speech, the choice (yes), notices, pages
        }
        assertEquals(20, Game.gameState);
        assertTrue("the first answer", Game.conditionResult);
        assertEquals(1, Game.itemCounts[0]);       // 干粮
        assertTrue(Game.isBitSet(Game.offsetByCategory(2, 0), false));
        assertEquals(skill + 5, Game.personStats[0][3]);
        assertTrue("the person, an ability and a title known", Game.isBitSet(3, false)
            && Game.hasAbility(0, 6) && Game.isBitSet(Game.offsetByCategory(4, 0), false));
        assertEquals("a day waited", time + 12, Game.gameTime);
        assertTrue(Game.money > money + 400);   // 500 gained, less the time's cost
        // Bits 0 and 1 of the script's flags must both be set.
        assertEquals("started, and ended by its end command", 3, Game.scriptFlags[2] & 3);
        assertEquals(-1, Game.currentScript);
    }

    @Test
    public void aScriptTextPastIndex127IsRead() throws Exception
    {
        Phone.start();
        Phone.hold();
        byte[][] rules = Game.scripts;
        String[][] texts = Game.dialogs;
        String[] many = new String[200];
        many[199] = "第二百句";
        // Index 199 is stored as the byte -57, so readScriptText has to read it unsigned to reach
        // entry 199.
        Game.scripts = new byte[][] { { 0, (byte) 199 } };
        Game.dialogs = new String[][] { many };
        Game.currentScript = Game.scriptPos = 0;
        try {
            assertEquals("第二百句", Game.readScriptText(true));
        } finally {
            Game.scripts = rules;
            Game.dialogs = texts;
            Game.currentScript = -1;
        }
        Game.paused = false;
    }

    @Test
    public void moraleRaisedPast100StopsAt100() throws Exception
    {
        Phone.newGame(1);
        Phone.hold();
        Game.personMorale[3] = 90;
        Game.adjustMorale(3, 50);                // 140 is past a byte's range
        assertEquals(100, Game.personMorale[3]);
        Game.paused = false;
    }

    @Test
    public void compareKnowsItsSixOperators()
    {
        // Each operator is checked on one pair where it holds and one where it fails; 0 and 7 lie
        // outside the six and give false.
        assertTrue(Game.compare(1, 1, 2) && !Game.compare(1, 2, 2));
        assertTrue(Game.compare(2, 2, 2) && !Game.compare(2, 1, 2));
        assertTrue(Game.compare(3, 2, 2) && !Game.compare(3, 3, 2));
        assertTrue(Game.compare(4, 3, 2) && !Game.compare(4, 2, 2));
        assertTrue(Game.compare(5, 1, 2) && !Game.compare(5, 2, 2));
        assertTrue(Game.compare(6, 2, 2) && !Game.compare(6, 1, 2));
        assertFalse(Game.compare(0, 1, 1));
        assertFalse(Game.compare(7, 1, 1));
    }

    @Test
    public void timeItemAndOrGroupConditionsRejectAScript() throws Exception
    {
        Phone.newGame(1);
        Phone.hold();
        int state = Game.gameState;
        int hour = Game.timePart(3);
        int item = Game.offsetByCategory(2, 1);  // 药丸, not owned
        // 0xa0 | 3 << 2 is 0xac: it accepts the current hour and rejects the next, while 0xae,
        // with 2 added, rejects the current hour as well.
        assertTrue(accepts(0xa0 | 3 << 2, hour));               // the hour is ...
        assertFalse(accepts(0xa0 | 3 << 2, hour + 1));
        assertFalse(accepts(0xa0 | 3 << 2 | 2, hour));          // ... not after it
        // 0x50 checks that the item id after it is owned, so it is rejected before gainItem and
        // accepted after.
        assertFalse(accepts(0x50, item));
        Game.gainItem(item);
        Game.dialogMode = 0;
        assertTrue(accepts(0x50, item));
        // 0xb2 joins the two conditions after it so that either one may hold, and 0x21 holds at
        // level 1. 0xb0, a group of none, rejects even with 0x21 after it.
        assertTrue(accepts(0xb2, 0x60 | 1, 0x20 | 1));          // not level 1, or level 1
        assertFalse(accepts(0xb2, 0x60 | 1, 0x20 | 2));         // neither
        assertFalse(accepts(0xb0, 0x20 | 1));                   // an empty group
        Game.gameState = state;
        Game.paused = false;
    }

    static boolean accepts(int... conditions)
    {
        byte[] script = new byte[conditions.length + 2];
        // script[0] holds the number of condition bytes, and the last byte is left at 0.
        script[0] = (byte) conditions.length;
        for (int i = 0; i < conditions.length; i++)
            script[i + 1] = (byte) conditions[i];
        int last = Game.scripts.length - 1;
        byte[] kept = Game.scripts[last];
        Game.scripts[last] = script;
        // Asks triggerScript over the last slot alone; its return value equals that slot's index
        // only when the script starts.
        boolean started = Game.triggerScript(last, last + 1) == last;
        Game.scripts[last] = kept;
        // Clearing currentScript and the slot's flags keeps the trial start from counting as a
        // running or already started script on the next call.
        Game.currentScript = -1;
        Game.scriptFlags[last] = 0;
        return started;
    }
}
