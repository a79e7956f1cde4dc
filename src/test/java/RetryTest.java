/*
 * Checks dying, the death screen and what a retry restores, in name order on one session of level
 * 1. Test a collects one gem before the checkpoint and one after, dies, and retries. Test b starts
 * from the state that retry left, dies again, and quits from the death screen to menu screen 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Dying, the death screen, and the retry from the checkpoint. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RetryTest {

    @BeforeClass
    public static void playLevelOne() {
        Emulator.toMainMenu();
        Emulator.playLevel(1);
    }

    /**
     * Scans the first spriteCount entries of the sprites array and returns null when no object has
     * the id. Test a uses that null to show an object was removed, not just flagged.
     */
    private static Sprite byId(int id) {
        Sprite[] objects = (Sprite[]) Emulator.field("sprites");
        for (int i = 0; i < Emulator.intField("spriteCount"); i++) {
            if (objects[i].id == id) {
                return objects[i];
            }
        }
        return null;
    }

    /** Hits take hp; the player dies at 0, and only then the death screen shows. */
    private static void die() {
        // Each pass takes 25 hp and waits 1.5 s between hits, so full health (100) takes four
        // passes. tries < 10 stops a loop that never kills.
        for (int tries = 0; Sprite.player.hp > 0; tries++) {
            assertEquals("alive: still playing", 5, Emulator.screen());
            Sprite.player.hurt(25);
            Emulator.sleep(1500);
            assertTrue(tries < 10);
        }
        // After hp reaches 0 the death screen is 8, and keys are sent only once its wipe has
        // reached 120 and fadePhase has left 2.
        Emulator.waitUntil(5000, () -> Emulator.screen() == 8);
        Emulator.waitUntil(5000, () -> Emulator.intField("gameOverWipe") >= 120 && Emulator.intField("fadePhase") != 2);
        Emulator.sleep(200);
    }

    @Test
    public void a_retryStartsAgainAtTheCheckpoint() {
        Sprite before = Emulator.find(Sprite.GEM, -1);
        int beforeId = before.id;
        Emulator.moveTo(before);
        Sprite checkpoint = Emulator.find(9, 2);
        Emulator.moveTo(checkpoint);
        Sprite after = Emulator.find(Sprite.GEM, -1);
        int afterId = after.id;
        Emulator.moveTo(after);
        // Both gems counted, one from each side of the checkpoint.
        assertEquals(2, Sprite.player.params[44]);
        die();
        Emulator.press(-5);
        Emulator.waitUntil(3000, () -> Emulator.screen() == 5);
        assertEquals(checkpoint.posX, Sprite.player.posX);
        assertEquals(100, Sprite.player.hp);
        // The retry rolls the counter back to its value at the checkpoint: 2 becomes 1.
        assertEquals("only the gem taken before the checkpoint counts", 1, Sprite.player.params[44]);
        assertNull("taken before the checkpoint: stays taken", byId(beforeId));
        // The gem after the checkpoint is still an object but its taken bit 0x40000 is cleared
        // again.
        assertEquals("taken after it: back", 0, byId(afterId).flags & 0x40000);
        assertEquals("one retry", 1, Emulator.intField("retryCount"));
    }

    @Test
    public void b_quitFromTheDeathScreenGoesToTheMenu() {
        Emulator.moveTo(Sprite.player);
        die();
        // Pressing -2 then -5 chooses quit rather than the retry used in test a.
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitUntil(3000, () -> Emulator.screen() == 6);
    }
}
