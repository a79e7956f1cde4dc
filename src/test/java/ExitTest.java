import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

    /** Exit from the main menu: the question, then "yes", and the MIDlet ends. */
    @Test
    public void exitAnsweredYesEndsTheMidlet() {
        Emulator.toMainMenu();
        Emulator.choose(1026);
        assertEquals(14, Emulator.screen());
        // The cursor starts on "no"; up moves it to "yes".
        Emulator.press(-1);
        assertEquals("yes", 0, Emulator.intField("yesNoCursor"));
        Emulator.press(-5);
        // Ending the MIDlet clears both statics, so a later Emulator.start launches a fresh game.
        Emulator.waitUntil(3000, () -> GloftMUM3.instance == null && GloftMUM3.gameCanvas == null);
    }
}
