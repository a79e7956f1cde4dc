/*
 * Writes a copy of the JAD with "BLOOD: on" turned to "BLOOD: off", starts the game on it and
 * enters level 7. It then reads the "/spr" pack directly and compares the stored palettes of
 * sheets 0, 8 and 9, one by one, with the palettes GameCanvas holds for the same id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** With the JAD property BLOOD not "on", the sheets 0, 8 and 9 get their tame colours at load. */
public class BloodTest {

    @Test
    public void sheetsZeroEightAndNineAreRewritten() throws Exception {
        Path jad = Paths.get("target", "blood-off.jad");
        Files.write(jad, new String(Files.readAllBytes(Paths.get(System.getProperty("jad", "target/tomb-pipes.jad"))),
                "UTF-8").replace("BLOOD: on", "BLOOD: off").getBytes("UTF-8"));
        System.setProperty("jad", jad.toString());
        Emulator.toMainMenu();
        Emulator.playLevel(7);
        DataInputStream pack = new DataInputStream((InputStream) Emulator.call("openCompressedResource", "/spr"));
        // Each record is an id byte, an int and a Layer record; a negative id ends the pack.
        for (int id = pack.readByte(); id >= 0; id = pack.readByte()) {
            pack.readInt();
            Layer stored = new Layer();
            stored.load(pack);
            if (id != 0 && id != 8 && id != 9) {
                continue;
            }
            int[][] loaded = GameCanvas.drawables[id].palettes;
            for (int p = 0; p < loaded.length; p++) {
                int[] s = stored.palettes[p];
                if (id == 9) {
                    assertEquals(s[1], loaded[p][0]);
                } else {
                    // Were colours 0 and 3 equal, a sheet left unchanged would pass the checks
                    // below as well.
                    assertTrue("the blood colour differs", s[0] != s[3]);
                    assertEquals(s[3], loaded[p][0]);
                    assertEquals(s[4], loaded[p][1]);
                }
            }
        }
    }
}
