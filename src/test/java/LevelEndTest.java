import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, the end of a level and its results, and the end of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {

    /** Once the keys are taken again after the exit and the rows are counted up, select leaves. */
    private static void leaveResults() {
        // A press while keyIgnoreTicks is still positive would be dropped, and the rows would not
        // be counted up yet.
        Emulator.waitUntil(5000, () -> Emulator.intField("keyIgnoreTicks") <= 0 && Emulator.intField("resultsTimer") > 20);
        Emulator.press(-5);
    }

    private static void waitForLevel(int level) {
        // Same wait as in Emulator.playLevel, but the level is reached through play, so it is
        // asserted.
        Emulator.waitUntil(20000, () -> Emulator.screen() == 1 && Emulator.intField("loadStep") > 100);
        assertEquals(level, Emulator.intField("currentLevel"));
        Emulator.press(-5);
        Emulator.waitUntil(3000, () -> Emulator.screen() == 5);
    }

    /** New game: difficulty, then level 0, whose end leads straight on to level 1. */
    @Test
    public void a_newGameIntroLeadsToLevelOne() {
        // Each later test starts where the one before left the game; the a_ to d_ prefixes fix
        // that order.
        Emulator.toMainMenu();
        Emulator.playLevel(0);
        assertEquals(0, Emulator.intField("currentLevel"));
        // In level 0, trigger task 2 ends the level.
        Sprite end = Emulator.trigger(2);
        Emulator.moveTo(end);
        waitForLevel(1);
    }

    /** The exit: results with time, counters and score (a new best), then the next level. */
    @Test
    public void b_exitShowsResultsThenTheNextLevel() {
        // The gem and the relic are taken before the exit so that both count in the score.
        Emulator.moveTo(Emulator.find(Sprite.GEM, -1));
        Emulator.moveTo(Emulator.find(Sprite.RELIC, -1));
        Emulator.moveTo(Emulator.find(Sprite.EXIT, -1));
        Emulator.waitUntil(3000, () -> Emulator.screen() == 15);
        int seconds = Emulator.intField("levelSeconds");
        int score = Emulator.intField("levelScore");
        // For example, 40 s give 300 - 40 = 260; past 300 s the score stays at 0.
        assertEquals("200 a relic + 100 a gem - 1 a second", Math.max(0, 300 - seconds), score);
        // The level being left is level 1; its best score is kept at index 0.
        assertEquals(score, ((int[]) Emulator.field("bestScores"))[0]);
        assertTrue("new best score", (Boolean) Emulator.field("newBestScore"));
        assertTrue("level 2 unlocked", Emulator.intField("unlockedLevels") >= 2);
        leaveResults();
        waitForLevel(2);
    }

    /** After level 9 the game is completed, which unlocks the hard difficulty. */
    @Test
    public void c_finishingLevelNineCompletesTheGame() {
        // Leaves the level through pause-menu entry 1015 and its yes/no question, back to the main
        // menu.
        Emulator.press(-6);
        Emulator.choose(1015);
        Emulator.yes();
        Emulator.waitUntil(3000, () -> Emulator.screen() == 6);
        Emulator.playLevel(9);
        Emulator.moveTo(Emulator.find(Sprite.EXIT, -1));
        Emulator.waitUntil(3000, () -> Emulator.screen() == 15);
        leaveResults();
        assertEquals(23, Emulator.screen());
        assertTrue((Boolean) Emulator.field("gameCompleted"));
        // Completing the game turns the difficulty to hard as well.
        assertEquals("hard", 2, Emulator.intField("difficulty"));
    }

    /** Once completed, the completion screen and level 9's results lead to "more games". */
    @Test
    public void d_thenTheGameOffersMoreGames() {
        Emulator.press(-5);
        assertEquals(25, Emulator.screen());
        Emulator.press(-5);
        assertEquals(24, Emulator.screen());
        // Held rather than pressed, as in MenuTest, to leave "more games" (24).
        Emulator.hold(-7, 300);
        Emulator.waitUntil(2000, () -> Emulator.screen() == 6);
        Emulator.playLevel(9);
        Emulator.moveTo(Emulator.find(Sprite.EXIT, -1));
        Emulator.waitUntil(3000, () -> Emulator.screen() == 15);
        leaveResults();
        assertEquals("a second time: straight to more games", 25, Emulator.screen());
    }
}
