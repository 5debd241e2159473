/*
 * Checks saving and loading through MicroEmulator's record stores. A save in slot 3 loads back the
 * time, money, date, city and items after they were changed. A save fails when the store reports
 * no space, and loading an empty slot fails. dataReady is read as the success flag of both
 * saveGame and loadGame.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class SaveTest
{
    @Test
    public void aSavedGameLoadsBackFromItsRecordStore() throws Exception
    {
        Phone.newGame(2);
        Phone.hold();
        Game.gainItem(Game.offsetByCategory(2, 1));
        Game.dialogMode = 0;
        Game.addMinutes(500);
        int time = Game.gameTime, money = Game.money;
        String date = Game.dateLabel;
        Game.saveSlot = 3;
        Game.saveGame();
        assertTrue(Game.dataReady);
        // The save fills in the slot screen's texts, with entry 9 holding person 2's name and
        // entry 11 the date.
        assertEquals(Game.personNames[2], Game.slotTexts[9]);
        assertEquals(date, Game.slotTexts[11]);

        // Every saved value is changed here, so the load has to restore each one for the asserts
        // to pass.
        Game.addMinutes(1000);
        Game.useItem((byte) 1);
        Game.currentCity = 6;
        Game.loadGame();
        assertTrue(Game.dataReady);
        assertEquals(time, Game.gameTime);
        assertEquals(money, Game.money);
        assertEquals(date, Game.dateLabel);
        assertEquals(2, Game.currentCity);
        assertEquals(1, Game.itemCounts[1]);
        assertTrue(Game.isBitSet(Game.offsetByCategory(2, 1), false));
        Game.paused = false;
    }

    @Test
    public void aSaveTheStorageCantHoldIsNotReportedAsDone() throws Exception
    {
        Phone.newGame(2);
        Phone.hold();
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = phone.getRecordStoreManager();
        // Swaps in a store manager that reports no space. The finally block puts the old one back
        // so later tests can still save.
        phone.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) { return 0; }   // storage full
        });
        try {
            Game.saveSlot = 1;
            Game.saveGame();
            assertFalse(Game.dataReady);
        } finally {
            phone.setRecordStoreManager(stores);
        }
        Game.paused = false;
    }

    @Test
    public void loadingAnEmptySlotFails() throws Exception
    {
        Phone.start();
        Phone.hold();
        Game.saveSlot = 2;
        Game.loadGame();
        assertFalse(Game.dataReady);
        // A failed load leaves jobState at 120, so it is set back to 0 for later tests.
        assertEquals(120, Game.jobState);
        Game.jobState = 0;
        Game.paused = false;
    }
}
