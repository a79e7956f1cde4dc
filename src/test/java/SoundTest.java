/*
 * Starts the MIDlet from scratch and answers yes to the sound question on screen 2, then follows
 * the music and effects through the options, the start of a game, hiding, and play. The tests run
 * in name order because each continues from the screen the last one left. Music is read from the
 * Player in field nokiaMusic and effects from sfxPlayer. A null nokiaMusic means the music was
 * stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound answered "yes": the music and effects of the menus and of play (silent in the tests). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    @BeforeClass
    public static void answerYes() {
        Emulator.start();
        Emulator.waitUntil(30000, () -> Emulator.screen() == 2);
        // Pressing -1 then -5 selects yes, and the menu music (track 0) must follow.
        Emulator.press(-1);
        Emulator.press(-5);
        Emulator.waitUntil(5000, () -> Emulator.intField("currentMusic") == 0);
        Emulator.press(53);
    }

    /**
     * Returns the content type of the Player in the named field, so it fails if that field is
     * null.
     */
    private static String playing(String field) {
        return ((Player) Emulator.field(field)).getContentType();
    }

    @Test
    public void a_yesStartsTheMenuMusic() {
        assertEquals(0, Emulator.intField("currentMusic"));
        assertEquals("audio/midi", playing("nokiaMusic"));
    }

    @Test
    public void b_optionsSoundOffStopsTheMusicAndOnPlaysTheEffect() {
        Emulator.choose(1023);
        // Plays effect 2 before the sound toggle; the first select turns sound off, the second
        // turns it on and plays the click.
        Emulator.call("playSound", 2);
        Emulator.press(-5);
        assertNull("off", Emulator.field("nokiaMusic"));
        Emulator.press(-5);
        assertEquals("on: the click", 12, Emulator.intField("currentSfx"));
        assertEquals("audio/x-wav", playing("sfxPlayer"));
        Emulator.press(-7);
    }

    @Test
    public void c_hidingStopsTheMusicAndShowingResumesIt() {
        // Entry 1022 with a select starts a game, which reaches loading screen 1 with track 2
        // playing.
        Emulator.choose(1022);
        Emulator.press(-5);
        Emulator.waitUntil(2000, () -> Emulator.screen() == 1);
        assertEquals("the loading loop", 2, Emulator.intField("currentMusic"));
        Emulator.hide();
        assertNull(Emulator.field("nokiaMusic"));
        Emulator.show();
        assertEquals(2, Emulator.intField("currentMusic"));
        assertEquals("audio/midi", playing("nokiaMusic"));
    }

    @Test
    public void d_levelMusicAndEffectsPlay() {
        // loadStep above 100 means loading is done; select then enters the level, whose music is
        // track 1.
        Emulator.waitUntil(20000, () -> Emulator.intField("loadStep") > 100);
        Emulator.press(-5);
        Emulator.waitUntil(3000, () -> Emulator.intField("currentMusic") == 1);
        // Waits until the level music is no longer in the STARTED state before the pick-up.
        Emulator.waitUntil(5000, () -> ((Player) Emulator.field("nokiaMusic")).getState() != Player.STARTED);
        // Clearing currentSfx to -1 ensures the 12 read afterwards came from the gem.
        Emulator.set("currentSfx", -1);
        Emulator.moveTo(Emulator.find(Sprite.GEM, -1));
        assertEquals("the gem's pick-up sound", 12, Emulator.intField("currentSfx"));
    }
}
