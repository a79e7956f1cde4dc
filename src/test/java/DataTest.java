import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource container and the sheet record that every data file is made of. */
public class DataTest {

    @BeforeClass
    public static void startEmulator() {
        Emulator.start();
    }

    private static DataInputStream open(String name) {
        return new DataInputStream((InputStream) Emulator.call("openCompressedResource", name));
    }

    /** A container holds its real unpacked size; a missing resource gives null. */
    @Test
    public void containerUnpacksToTheSizeInItsHeader() throws Exception {
        DataInputStream raw = new DataInputStream(GameCanvas.class.getResourceAsStream("/cm"));
        // Header: an int, five skipped bytes, then the size as four little-endian bytes, so 10 00
        // 00 00 gives 16.
        raw.readInt();
        raw.skipBytes(5);
        int size = raw.read() | raw.read() << 8 | raw.read() << 16 | raw.read() << 24;
        // The unpacked stream reports its whole size as available before anything is read.
        assertEquals(size, open("/cm").available());
        assertNull(Emulator.call("openCompressedResource", "/missing"));
    }

    /** Layer.load consumes exactly each record, so the next header follows at once. */
    @Test
    public void sheetRecordsAreReadToTheirExactLength() throws Exception {
        DataInputStream in = open("/cm");
        for (int i = 0; i < 5; i++) {
            // Every sheet block starts with its own length in bytes.
            int length = in.readInt();
            int before = in.available();
            new Layer().load(in);
            assertEquals("block " + i, length, before - in.available());
        }
        // After the five sheet blocks come exactly 91 strings, and then nothing is left.
        String[] texts = (String[]) Emulator.call("readStringArray", in);
        assertEquals(91, texts.length);
        assertEquals(0, in.available());
    }

    /** Text wraps at spaces and at new lines; measureWidth gives the wrapped height. */
    @Test
    public void textWrapsToTheWidth() throws Exception {
        DataInputStream in = open("/cm");
        // Skips the first block whole, so the font is the second sheet.
        in.skipBytes(in.readInt());
        in.readInt();
        Layer font = new Layer();
        font.load(in);
        int line = font.measureHeight("word", 240);
        assertTrue(line > 0);
        assertEquals(line, font.measureHeight("one two three", 240));
        // At width 30 no two of the words fit on one line, so each takes its own line.
        assertEquals(3 * line, font.measureHeight("one two three", 30));
        // A new line breaks even where the width would fit both words.
        assertEquals(2 * line, font.measureHeight("one\ntwo", 240));
        font.wrapText("one two three", 30);
        assertEquals(3, Layer.wrappedLineCount);
    }
}
