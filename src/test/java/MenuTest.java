/*
 * Brings one emulator to the main menu (screen 6) before any test. Each test then opens a screen
 * from there and must come back, because all tests share that running game and JUnit does not fix
 * their order. The @Before check makes a test that left the game elsewhere show up at once rather
 * than break the next test. Fire is -5, -2 moves down a list and -7 goes back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start and every menu screen: each opens from the main menu, shows its texts, and goes back. */
public class MenuTest {

    private static final List<Integer> screensSeen = new ArrayList<>();

    @BeforeClass
    public static void reachMainMenu() {
        Emulator.start();
        // Polled every 10 ms; each poll appends the screen id only when it differs from the last
        // one kept, so screensSeen lists the screens in the order they came, once per visit.
        Emulator.waitUntil(30000, () -> {
            int s = Emulator.screen();
            if (screensSeen.isEmpty() || screensSeen.get(screensSeen.size() - 1) != s) {
                screensSeen.add(s);
            }
            return s == 2;
        });
        // Fire answers the sound question on its starting choice, no; key 53 then leaves the title
        // screen.
        Emulator.press(-5);
        Emulator.press(53);
        Emulator.waitUntil(2000, () -> Emulator.screen() == 6);
    }

    @Before
    public void atMainMenu() {
        assertEquals(6, Emulator.screen());
    }

    private static void back() {
        Emulator.press(-7);
        Emulator.waitUntil(2000, () -> Emulator.screen() == 6);
    }

    @Test
    public void startShowsLogosSoundQuestionTitleThenMenuWithTexts() {
        assertEquals("[0, 26, 27, 2]", screensSeen.toString());
        assertNull("sound answered no: nothing plays", Emulator.field("nokiaMusic"));
        short[] entries = (short[]) Emulator.field("menuEntries");
        // The stand-in promotion module is there, so "more games" (1027) is offered; without
        // progress there is no "continue" (1037).
        assertArrayEquals(new short[] {1022, 1059, 1027, 1023, 1024, 1038, 1025, 1026}, entries);
        for (short id : entries) {
            assertFalse(((String) Emulator.call("textFor", id)).isEmpty());
        }
    }

    @Test
    public void levelSelectLocksLevelsNotReached() {
        // Progress is set directly; the round trip through help (1024) and back comes before
        // choose reads menuEntries, so by then the continue entry 1037 must be listed, and it
        // opens level select, screen 12.
        Emulator.set("currentLevel", 1);
        Emulator.set("unlockedLevels", 2);
        Emulator.choose(1024);
        Emulator.press(-7);
        Emulator.choose(1037);
        assertEquals(12, Emulator.screen());
        assertArrayEquals(GameConstants.levelNameIds, (short[]) Emulator.field("menuEntries"));
        // Five downs move the cursor from entry 0 to entry 5, the sixth level, beyond
        // unlockedLevels 2, so fire leaves the screen as it is.
        for (int i = 0; i < 5; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        assertEquals("level 6 is locked", 12, Emulator.screen());
        back();
        // Puts back the no-progress values the first test's entry list (without 1037) needs, again
        // through help and back.
        Emulator.set("currentLevel", -1);
        Emulator.set("unlockedLevels", 0);
        Emulator.choose(1024);
        Emulator.press(-7);
    }

    @Test
    public void newGameStartsWithDifficultyWithHardLocked() {
        Emulator.choose(1022);
        assertEquals(21, Emulator.screen());
        assertArrayEquals(new short[] {1062, 1063, 1064}, (short[]) Emulator.field("menuEntries"));
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals("hard needs the game completed", 21, Emulator.screen());
        back();
    }

    @Test
    public void optionsShowItsEntries() {
        Emulator.choose(1023);
        assertEquals(16, Emulator.screen());
        assertArrayEquals(new short[] {1055, 1056, 1065, 1081}, (short[]) Emulator.field("menuEntries"));
        back();
    }

    @Test
    public void tapOnTheBackArrowLeavesOptions() {
        Emulator.choose(1023);
        assertEquals(16, Emulator.screen());
        Emulator.tap(220, 382);
        Emulator.waitUntil(2000, () -> Emulator.screen() == 6);
    }

    @Test
    public void helpTurnsFourPages() {
        Emulator.choose(1024);
        assertEquals(22, Emulator.screen());
        // Four presses of -4 give the cursor values 1, 2, 3 and then 0, so the pages wrap round.
        for (int page = 1; page <= 4; page++) {
            Emulator.press(-4);
            assertEquals(page % 4, Emulator.intField("menuCursor"));
        }
        back();
    }

    @Test
    public void bestScoresOpen() {
        Emulator.choose(1038);
        assertEquals(20, Emulator.screen());
        back();
    }

    @Test
    public void aboutShowsTheMidletVersion() {
        Emulator.choose(1025);
        assertEquals(13, Emulator.screen());
        String text = (String) Emulator.field("messageText");
        // The version must come from the JAD and must have replaced the placeholder text.
        assertTrue(text, text.contains(GloftMUM3.instance.getAppProperty("MIDlet-Version")));
        assertFalse(text.contains("X.X.X"));
        back();
    }

    @Test
    public void exitQuestionAnsweredNoStays() {
        Emulator.choose(1026);
        assertEquals(14, Emulator.screen());
        assertNotNull(Emulator.call("getString", 1067));
        // Cursor 1 is no and 0 is yes, so fire here must lead back to the main menu.
        assertEquals("the cursor starts on no", 1, Emulator.intField("yesNoCursor"));
        Emulator.press(-5);
        Emulator.waitUntil(2000, () -> Emulator.screen() == 6);
    }

    /** "More games" shows the stand-in page beside its badge, goes back, and is saved as visited. */
    @Test
    public void moreGamesShowsTheStandInPageAndGoesBack() throws Exception {
        Image badge = Image.createImage("/corigp_new");
        assertEquals(30, badge.getWidth());
        Emulator.choose(1027);
        assertEquals(24, Emulator.screen());
        assertTrue((Boolean) Emulator.field("moreGamesVisited"));
        // The flag is stored as the first byte of record 1 in the record store "mum".
        assertEquals("visited, saved", 1, RecordStore.openRecordStore("mum", false).getRecord(1)[0]);
        // The back key is held for 300 ms rather than pressed and released at once; a tap in the
        // middle of the page is then checked as a second way out.
        Emulator.hold(-7, 300);
        Emulator.waitUntil(2000, () -> Emulator.screen() == 6);
        Emulator.choose(1027);
        Emulator.tap(120, 200);
        Emulator.waitUntil(2000, () -> Emulator.screen() == 6);
    }

    @Test
    public void tapOnTheMiddleButtonChoosesTheEntry() {
        // Gives the menu time after the previous test's back; cursor 0 is new game, 1022, and
        // (120, 180) is in the middle of the 240-wide screen.
        Emulator.sleep(300);
        assertEquals(0, Emulator.intField("menuCursor"));
        Emulator.tap(120, 180);
        assertEquals("new game opens the difficulty list", 21, Emulator.screen());
        back();
    }
}
