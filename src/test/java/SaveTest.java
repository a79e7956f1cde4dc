import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Progress is kept in record 1 of the record store "mum". */
public class SaveTest {

    @BeforeClass
    public static void reachMainMenu() {
        Emulator.toMainMenu();
    }

    /** The levels unlocked so far are read back when the game starts again. */
    @Test
    public void unlockedLevelsSurviveARestart() throws Exception {
        Emulator.set("unlockedLevels", 4);
        Emulator.call("saveGame");
        RecordStore store = RecordStore.openRecordStore("mum", false);
        // Byte 5 of the record holds the unlocked levels.
        assertEquals(4, store.getRecord(1)[5]);
        // a new start reads the store again on the sound question (screen 2)
        Emulator.set("unlockedLevels", 0);
        // Screen 2 reads the store again, which must bring back the 4 saved above.
        Emulator.call("setMenuState", 2);
        assertEquals(4, Emulator.intField("unlockedLevels"));
    }

    /** The 48-byte record: a full load reads all but power and bombs, a level load only those. */
    @Test
    public void recordLayoutAndPartialLoads() throws Exception {
        int[] best = (int[]) Emulator.field("bestScores");
        best[8] = 70000;
        Emulator.set("currentLevel", 5);
        Emulator.set("difficulty", 2);
        Emulator.set("powerLevel", 3);
        Emulator.set("bombCount", 300);
        Emulator.call("saveGame");
        byte[] r = RecordStore.openRecordStore("mum", false).getRecord(1);
        assertEquals(48, r.length);
        assertEquals(5, r[2]);
        assertEquals(2, r[3]);
        // Little-endian: 70000 is 0x00011170, stored as 0x70, 0x11, 0x01, 0x00 in bytes 39 to 42.
        // The top byte is not masked because it carries the sign.
        assertEquals(70000, (r[39] & 0xff) | (r[40] & 0xff) << 8 | (r[41] & 0xff) << 16 | r[42] << 24);
        assertEquals(3, r[43]);
        // Two bytes, low byte first: 300 gives 0x2C, then 0x01.
        assertEquals(300, (r[44] & 0xff) | (r[45] & 0xff) << 8);

        // Cleared after saving, so each load shows which fields it reads back.
        Emulator.set("powerLevel", 0);
        Emulator.set("bombCount", 0);
        Emulator.set("difficulty", 0);
        Emulator.call("loadGame", true);
        assertEquals(3, Emulator.intField("powerLevel"));
        assertEquals(300, Emulator.intField("bombCount"));
        assertEquals("a level load leaves the settings", 0, Emulator.intField("difficulty"));
        // A full load also restores difficulty and level.
        Emulator.call("loadGame", false);
        assertEquals(2, Emulator.intField("difficulty"));
        assertEquals(5, Emulator.intField("currentLevel"));
    }
}
