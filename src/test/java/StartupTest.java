import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest {

    /** The MIDlet starts in MicroEmulator's headless mode and its canvas thread runs. */
    @Test
    public void midletStartsAndCanvasThreadRuns() {
        Emulator.start();
        assertNotNull(GloftMUM3.gameCanvas);
        Emulator.waitUntil(5000, Emulator::gameThreadRunning);
        // The height is polled for up to 5 s rather than read once. The width is read after it.
        Emulator.waitUntil(5000, () -> GloftMUM3.gameCanvas.getHeight() == 400);
        assertEquals(240, GloftMUM3.gameCanvas.getWidth());
    }
}
