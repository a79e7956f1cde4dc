/*
 * Drives the pipe puzzle through GameCanvas's private fields and methods in one emulator started
 * with sound on. The tests run in name order, and each carries on from where the previous one left
 * the game: the challenge's first board, its pause menu, a time-out, the last board, then the
 * story puzzle in level 3. The helpers rebuild the solved board from the carved path and test its
 * flow with moveAndCheck. They also turn a solved board one step short, so that a single fire
 * finishes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pipe puzzle: its board rules, the challenge from the main menu, and the story puzzle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {

    @BeforeClass
    public static void reachMainMenu() {
        Emulator.toMainMenu(true);
    }

    private static int cols() {
        return Emulator.intField("boardCols");
    }

    private static byte[] cells() {
        return (byte[]) Emulator.field("boardCells");
    }

    private static byte rotate(int mask, int turns) {
        return (byte) Emulator.call("rotateNibble", mask, turns);
    }

    /** The carved path, cell by cell from the top-left, as initBoard lays it before scrambling. */
    private static byte[] solution() {
        // Direction bits, as the steps below move: 8 right, 2 left, 1 down, 4 up. A cell joins the
        // side it was entered from, rotate(previous, 2), with the side it leaves by; after a right
        // step (8) and then a down step (1), the cell is 2 | 1 = 3.
        byte[] dirs = (byte[]) Emulator.field("pathDirections");
        byte[] solved = cells().clone();
        int x = 0;
        int y = 0;
        for (int i = 1; i < Emulator.intField("pathStepCount"); i++) {
            solved[y * cols() + x] = (byte) (rotate(dirs[i - 1], 2) | dirs[i]);
            x += dirs[i] == 8 ? 1 : dirs[i] == 2 ? -1 : 0;
            y += dirs[i] == 1 ? 1 : dirs[i] == 4 ? -1 : 0;
        }
        return solved;
    }

    private static boolean flowsBottomRightToTopLeft() {
        Emulator.call("clearVisited");
        // clearVisited runs before every check because a_boardRules checks the same board twice in
        // a row; the walk begins at the bottom-right cell.
        return (Boolean) Emulator.call("moveAndCheck", cols() - 1, Emulator.intField("boardRows") - 1, 1, 0, 0, 4);
    }

    /** Fire on the intro texts until the board is in play. */
    private static void toPlay() {
        Emulator.waitUntil(10000, () -> Emulator.screen() == 9);
        // At most ten fires; puzzleState 1 is play, and the assert below reports it if the texts
        // never end.
        for (int i = 0; i < 10 && Emulator.intField("puzzleState") != 1; i++) {
            Emulator.press(-5);
        }
        assertEquals(1, Emulator.intField("puzzleState"));
    }

    /** Lays the solution but turns the last cell once too few, then the player's fire solves it. */
    private static void solveWithOneTurn() {
        byte[] solved = solution();
        int last = solved.length - 1;
        System.arraycopy(solved, 0, cells(), 0, solved.length);
        // Three quarter turns are one short of four, and four give the piece back: solved 3 is
        // stored as 9 (3, 6, 12, 9), and one fire turns 9 into 3.
        cells()[last] = rotate(solved[last], 3);
        Emulator.set("cursorRow", Emulator.intField("boardRows") - 1);
        Emulator.set("cursorCol", cols() - 1);
        Emulator.press(-5);
        assertTrue((Boolean) Emulator.field("puzzleSolved"));
        Emulator.waitUntil(15000, () -> Emulator.intField("puzzleState") >= 4);
    }

    @Test
    public void a_boardRules() {
        // Steps 10 to 17 in turn, so each step's board is built and scrambled fifty times.
        for (int board = 0; board < 400; board++) {
            int step = 10 + board % 8;
            Emulator.set("puzzleStep", step);
            Emulator.call("initBoard");
            for (byte cell : cells()) {
                assertTrue("each piece is a pipe between two of the four sides, step " + step,
                        (Integer) Emulator.call("directionOffset", (int) cell) >= 0);
            }
            System.arraycopy(solution(), 0, cells(), 0, cells().length);
            assertTrue("a carved board is solvable, step " + step, flowsBottomRightToTopLeft());
            // A two-sided piece turned a quarter never joins the same two sides, so cell 0 no
            // longer fits the path.
            cells()[0] = rotate(cells()[0], 1);
            assertFalse("one turned piece breaks the flow", flowsBottomRightToTopLeft());
        }
        assertEquals("vertical turns horizontal", 10, rotate(5, 1));
        assertEquals("down-left turns up-left", 6, rotate(3, 1));
        assertEquals("four turns", 9, rotate(9, 4));
    }

    @Test
    public void b_challengeGoesBoardByBoard() {
        Emulator.choose(1059);
        toPlay();
        assertEquals("4x4 first", 4, cols());
        int col = Emulator.intField("cursorCol");
        Emulator.press(-4);
        assertEquals(col + 1, Emulator.intField("cursorCol"));
        // A tap near the right edge moves the cursor one more column, as the right key did.
        Emulator.tap(220, 185);
        assertEquals(col + 2, Emulator.intField("cursorCol"));
        int index = Emulator.intField("cursorRow") * cols() + col + 2;
        byte cell = cells()[index];
        Emulator.press(-5);
        assertEquals("fire turns the piece", rotate(cell, 1), cells()[index]);
        // The tap turns the same cell, so the cell is now two quarter turns from its first value.
        Emulator.tap(100, 200);
        assertEquals("so does a tap on the board", rotate(cell, 2), cells()[index]);
        long clock = (Long) Emulator.field("puzzleTimeMs");
        Emulator.sleep(300);
        assertTrue("the clock runs", (Long) Emulator.field("puzzleTimeMs") > clock);
        solveWithOneTurn();
        assertEquals("the solved tune", 4, Emulator.intField("currentMusic"));
        Emulator.waitUntil(2000, () -> Emulator.intField("puzzleState") == 7);
        Emulator.press(-6);
        assertEquals(11, Emulator.intField("puzzleStep"));
        assertEquals("5x4 next", 5, cols());
    }

    @Test
    public void c_pauseAndLeaveDuringTheChallenge() {
        // A tap at the bottom left opens the pause menu, screen 18, for which choose reads
        // pauseMenuEntries; 1018 returns to the board.
        Emulator.tap(30, 380);
        assertEquals(18, Emulator.screen());
        Emulator.choose(1023);
        assertEquals(16, Emulator.screen());
        Emulator.press(-7);
        Emulator.choose(1024);
        assertEquals(22, Emulator.screen());
        Emulator.press(-7);
        Emulator.choose(1018);
        assertEquals(9, Emulator.screen());
        // Once another screen has covered the game, showing it again lands on the pause menu, not
        // on the board.
        Emulator.hide();
        Emulator.show();
        assertEquals(18, Emulator.screen());
        Emulator.choose(1018);
        assertEquals(9, Emulator.screen());
    }

    @Test
    public void d_timeOutOffersARestart() {
        // Sets the clock to 49 990 ms; state 6 is the time-out that follows.
        Emulator.set("puzzleTimeMs", 49990L);
        Emulator.waitUntil(15000, () -> Emulator.intField("puzzleState") == 6);
        assertEquals("the time-out tune", 3, Emulator.intField("currentMusic"));
        Emulator.press(-6);
        assertEquals("back to the first board", 10, Emulator.intField("puzzleStep"));
        assertEquals(1, Emulator.intField("puzzleState"));
    }

    @Test
    public void e_lastBoardShowsTheTotalTimeThenBackToTheMenu() {
        // Step 17 is the eighth board counted from 10, so the total adds seven boards after the
        // first: 20 + 105 = 125 s.
        Emulator.set("puzzleStep", 17);
        Emulator.call("initBoard");
        Emulator.call("openDialog", 1);
        Emulator.set("puzzleTimeMs", 20000L);
        solveWithOneTurn();
        Emulator.waitUntil(2000, () -> Emulator.intField("puzzleState") == 8);
        assertEquals("20 s + 15 s for each board after the first", 20 + 15 * 7, Emulator.intField("puzzleSeconds"));
        Emulator.press(-6);
        Emulator.waitUntil(3000, () -> Emulator.screen() == 6);
    }

    @Test
    public void f_storyPuzzleInALevel() {
        // Trigger task 2 in level 3 opens the story puzzle, with challengeMode false.
        Emulator.playLevel(3);
        Sprite start = Emulator.trigger(2);
        Emulator.moveTo(start);
        toPlay();
        assertFalse("not the challenge", (Boolean) Emulator.field("challengeMode"));
        solveWithOneTurn();
        // the result text is read to its end: its tap prompt (hint bar animation 4) is playing
        Sprite hud = GameCanvas.hudSprite;
        Emulator.waitUntil(5000, () -> hud.anim == 4 && hud.frame == 1);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitUntil(5000, () -> Emulator.screen() == 5);
        Emulator.sleep(200);
        assertTrue("the HUD draws its badge", hud.frame < hud.sheet.getFrameCount(hud.anim));

        // Pause, entry 1014 answered yes, and play again at screen 5; the same trigger then starts
        // the puzzle once more, this time to run out of time.
        Emulator.press(-6);
        Emulator.choose(1014);
        Emulator.yes();
        Emulator.waitUntil(3000, () -> Emulator.screen() == 5);
        Emulator.moveTo(start);
        toPlay();
        Emulator.set("puzzleTimeMs", 49990L);
        // In the story, running out of time reaches state 4, the same state a solve reaches, and
        // two fires then lead to screen 8.
        Emulator.waitUntil(15000, () -> Emulator.intField("puzzleState") == 4);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitUntil(5000, () -> Emulator.screen() == 8);
    }
}
