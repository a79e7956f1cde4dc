/*
 * Drives one running level through its pause menu, entry by entry, with the tests sharing a single
 * session started once in the class setup. Methods run in name order because each test depends on
 * the state the previous one leaves. Tests a to c leave the game in play, d leaves it on the main
 * menu, so e loads level 1 again itself. Test e ends the MIDlet last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a level and each of its entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void playLevelOne() {
        Emulator.toMainMenu();
        Emulator.playLevel(1);
        Emulator.moveTo(Sprite.player);
    }

    /**
     * Every test that returns to play goes through this helper: it checks that pause screen 11 is
     * showing, picks entry 1018, and expects play screen 5, so the next test starts from play.
     */
    private static void resume() {
        assertEquals(11, Emulator.screen());
        Emulator.choose(1018);
        assertEquals(5, Emulator.screen());
    }

    @Test
    public void a_leavingAndComingBackShowsThePauseMenu() {
        // Hiding and showing the app must bring up the pause screen, which resume checks.
        Emulator.hide();
        Emulator.show();
        resume();
    }

    @Test
    public void b_leftSoftKeyAndPauseIconPause() {
        Emulator.press(-6);
        resume();
        // The tap at 200,40 is the pause icon named in the test.
        Emulator.tap(200, 40);
        resume();
    }

    @Test
    public void c_optionsHelpAndRestartFromThePause() {
        Emulator.press(-6);
        Emulator.choose(1023);
        assertEquals(16, Emulator.screen());
        Emulator.press(-7);
        Emulator.choose(1024);
        assertEquals(22, Emulator.screen());
        Emulator.press(-7);
        Emulator.choose(1014);
        // Restart asks for confirmation on screen 14 before it acts.
        assertEquals(14, Emulator.screen());
        Emulator.yes();
        Emulator.waitUntil(3000, () -> Emulator.screen() == 5);
        // The expected 1 holds only because no earlier test in this session restarted or retried.
        assertEquals("a restart counts as a retry", 1, Emulator.intField("retryCount"));
    }

    @Test
    public void d_quitToTheMainMenu() {
        Emulator.press(-6);
        Emulator.choose(1015);
        Emulator.yes();
        Emulator.waitUntil(3000, () -> Emulator.screen() == 6);
    }

    @Test
    public void e_exitFromThePauseEndsTheMidlet() {
        Emulator.playLevel(1);
        Emulator.moveTo(Sprite.player);
        Emulator.press(-6);
        Emulator.choose(1026);
        // Exit uses the same confirmation screen 14 as restart.
        assertTrue(Emulator.screen() == 14);
        Emulator.yes();
        // Exit is proved by the MIDlet's static instance being cleared.
        Emulator.waitUntil(3000, () -> GloftMUM3.instance == null);
    }
}
