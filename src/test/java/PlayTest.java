/*
 * Loads level 1 once through the menus and checks its loading, movement, walls, combat and
 * pick-ups. Order is not fixed, so each test that moves the player first puts it where it needs
 * it. The setup stores the state of the opening text and key mask right after loading. It has to
 * take them then, because the level's script soon closes the text and turns keys back on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing level 1, reached through "continue" (level select). */
public class PlayTest {

    /**
     * -1 means no text box in mode 0 was open when the level loaded.
     */
    private static int openingText = -1;
    private static boolean keysOffDuringText;
    private static int startX, startY;

    @BeforeClass
    public static void playLevelOne() {
        Emulator.toMainMenu();
        Emulator.playLevel(1);
        // Read right after playLevel, before the opening-text task ends and the box closes.
        openingText = Emulator.intField("textBoxMode") == 0 ? Emulator.intField("textBoxTextId") : -1;
        // A key mask of 0 means input was off while the text showed.
        keysOffDuringText = LayoutConfig.keyMask == 0;
        startX = Sprite.player.posX;
        startY = Sprite.player.posY;
    }

    @Test
    public void continueLoadsTheChosenLevelWithHudAndOpeningText() {
        assertEquals(1, Emulator.intField("currentLevel"));
        assertNotNull(Sprite.player);
        assertTrue("player HUD on", (GameCanvas.hudFlags & 0xf0000) != 0);
        assertEquals("level text 0 shows at the top", 0, openingText);
        assertTrue(keysOffDuringText);
        // The taskRunning field holds a Boolean, hence the cast, and the test waits up to 10 s for
        // the script to finish.
        Emulator.waitUntil(10000, () -> !(Boolean) Emulator.field("taskRunning"));
        assertEquals("keys back after the text", 294911, LayoutConfig.keyMask);
    }

    /** The level file gives the layers (collision as big as the map), the objects and the scripts. */
    @Test
    public void levelFileFillsLayersObjectsAndScripts() {
        int[] widths = (int[]) Emulator.field("layerCols");
        int[] heights = (int[]) Emulator.field("layerRows");
        // Layer 3 must match layer 0 in size, and the collision map holds one byte per cell of
        // layer 0.
        assertEquals(widths[0], widths[3]);
        assertEquals(heights[0], heights[3]);
        assertEquals("background", 12, widths[2]);
        assertEquals(20, heights[2]);
        assertEquals(widths[0] * heights[0], ((byte[]) Emulator.field("collisionMap")).length);
        assertNotNull(Emulator.find(Sprite.EXIT, -1));
        assertTrue(((byte[]) Emulator.field("taskData")).length > 1);
        assertNotNull("the touch pad image", ((SpriteRenderer) Emulator.field("iconAnimation")).sprites[0]);
    }

    @Test
    public void keysAndTheTouchPadMoveThePlayer() {
        Emulator.moveTo(Sprite.player);
        // The player goes back to where it started, since other tests may have moved it first.
        Sprite.player.posX = startX;
        Sprite.player.posY = startY;
        int x = startX;
        Emulator.hold(-3, 500);
        assertTrue("left key", Sprite.player.posX < x);
        x = Sprite.player.posX;
        // The point 100,320 on screen is the right arrow of the touch pad.
        Emulator.touch(100, 320, 500);
        assertTrue("right arrow of the pad", Sprite.player.posX > x);
    }

    @Test
    public void wallsStopThePlayer() {
        Emulator.moveTo(Sprite.player);
        // an open cell by the left border, searched from the bottom (the exit is at the top)
        int row = GameCanvas.mapRows - 2;
        while (GameCanvas.getCollisionTile(1, row) != 0) {
            row--;
        }
        assertTrue("the border is solid", Sprite.isSolid(GameCanvas.getCollisionTile(0, row)));
        // Positions carry 8 fraction bits and cells are 22 px. For example, row 10 gives posY
        // (10*22+1)<<8 = 56576, one pixel inside that row, and posX 22<<8 is the left edge of
        // column 1.
        Sprite.player.posX = 22 << 8;
        Sprite.player.posY = (row * 22 + 1) << 8;
        Emulator.sleep(200);
        Emulator.hold(-3, 500);
        // An unchanged x shows the solid border in column 0 blocked the left move.
        assertEquals(22 << 8, Sprite.player.posX);
    }

    @Test
    public void attacksHurtEnemiesAndEnemiesHurtThePlayer() {
        Sprite enemy = Emulator.find(9, 1);
        Emulator.moveTo(enemy);
        Emulator.waitUntil(2000, () -> Sprite.player.hp < 100);
        int hp = Sprite.player.hp;
        // Starting from 100 hp, one touch leaves 90.
        assertEquals("normal difficulty: 10 per touch", 90, hp);
        Emulator.sleep(300);
        assertEquals("a moment of safety after a hit", hp, Sprite.player.hp);
        // Places the player 18 px left of the enemy and clears flag bit 0 before the attack.
        Sprite.player.posX = enemy.posX - (18 << 8);
        Sprite.player.flags &= ~1;
        Emulator.press(-5);
        Emulator.sleep(200);
        assertTrue("the sword hit", enemy.hp < 20);
        // Restores full hp so tests that run later are not affected.
        Sprite.player.hp = 100;
    }

    @Test
    public void pickUpsRaiseTheResultCounters() {
        // params[44] counts gems and params[45] counts relics.
        int gems = Sprite.player.params[44];
        Sprite gem = Emulator.find(Sprite.GEM, -1);
        Emulator.moveTo(gem);
        assertEquals(gems + 1, Sprite.player.params[44]);
        // Flag 0x40000 marks an object as taken.
        assertTrue("taken", (gem.flags & 0x40000) != 0);
        Emulator.moveTo(Emulator.find(Sprite.RELIC, -1));
        assertEquals(1, Sprite.player.params[45]);
    }
}
