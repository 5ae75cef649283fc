/*
 * Loads each of the seven levels and checks the map size, the counts of entities, jars and zones,
 * and the hero's frame size. It then steps Animation.update on a three-slot buffer to check frame
 * timing, the end of a play-once animation and the wrap of a loop. Last, it draws plain and
 * mirrored steps and a sheet loaded straight from a stream, and reads pixels back to check where
 * each frame lands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The levels, sprite sheets and animations, through the game's own readers. */
public class SpritesTest {
    @Test
    public void everyLevelLoadsWithItsEnemiesJarsZonesAndSheets() throws Exception {
        for (int level = 1; level <= 7; level++) {
            Phone.play(level);
            assertEquals(30, GameScreen.mapWidth);
            assertEquals(15, GameScreen.mapHeight);
            // Only level 7 has a third entity; the check after the loop reads it from the last
            // level loaded.
            assertEquals(level == 7 ? 3 : 2, YuGame.entities.length);
            assertEquals(2, ((Integer) Phone.get("jarCount")).intValue());
            assertEquals(1, YuGame.triggerZoneCount);
            assertEquals(level == 7 ? 0 : 1, YuGame.markerZoneCount);
            assertNotNull(YuGame.weaponGfx);
            assertEquals(20, YuGame.playerYuGfx.frameWidth(0));
            assertEquals(39, YuGame.playerYuGfx.frameHeight(0));
        }
        assertEquals(3, PlayTest.enemy(3).type);
        assertEquals(84, YuGame.enemyBossGfx.frameHeight(0));
        assertEquals(17, YuGame.enemyBossGfx.frameWidth(7));
    }

    @Test
    public void playOnceAnimationEndsAndSaysSoWhileALoopWraps() throws Exception {
        Phone.play(1);
        Animation once = Animation.load("ythros", YuGame.playerYuGfx, 1);
        assertEquals(3, once.getFrameCount());
        assertEquals(300, once.duration);
        int[] buf = new int[3];
        // After 150 of the 300 ms, slot 1 holds frame 1.
        once.update(buf, 0, 150);
        assertEquals(1, buf[1]);
        once.update(buf, 0, 100);
        assertEquals(2, buf[1]);
        assertEquals(0, buf[2] & 15);
        // At 310 ms the play-once animation has passed its end: it stays on frame 2 and sets 2 in
        // the low bits of slot 2.
        once.update(buf, 0, 60);
        assertEquals(2, buf[1]);
        assertEquals(2, buf[2] & 15);
        once.update(buf, 0, 500);
        assertEquals(2, buf[1]);

        Animation loop = Animation.load("wbomb", YuGame.weaponGfx, 0);
        buf = new int[3];
        // A loop run for 250 ms wraps back to time 50 and frame 0, with no end flag.
        loop.update(buf, 0, 250);
        assertEquals(0, buf[1]);
        assertEquals(50, buf[0]);
        assertEquals(0, buf[2] & 15);
    }

    /** The colour drawn at x, y of the screen. */
    private static int pixel(int x, int y) throws Exception {
        // The screen is read row by row, width displayWidth, and the mask drops the alpha byte.
        return Phone.screen()[y * DisplayHost.displayWidth + x] & 0xFFFFFF;
    }

    @Test
    public void mirroredStepsFlipAroundTheDrawPointAndTranslationTablesPickFrames() throws Exception {
        Phone.play(1);
        DisplayHost.setClip(0, 0, DisplayHost.displayWidth, DisplayHost.displayHeight);
        // The archer's standing step is 18 wide, 8 px left of the draw point.
        Animation shoot = Animation.load("earch1", YuGame.enemyArcherGfx, 1);
        int[] buf = new int[3];
        // MicroEmulator decodes images in the background; draw until the sheet is ready.
        for (int i = 0; i < 50 && pixel(50, 50) != 0x40C040; i++) {
            Thread.sleep(20);
            DisplayHost.graphics.setColor(0);
            DisplayHost.graphics.fillRect(0, 0, 176, 100);
            shoot.draw(buf, 0, 50, 90, 0);
            // Flag 4 draws the same step mirrored at x 120.
            shoot.draw(buf, 0, 120, 90, 4);
        }
        // Unmirrored, the 18 px step runs from 42 to 59 around the draw point at 50.
        assertEquals(0x40C040, pixel(42, 50));
        assertEquals(0x40C040, pixel(59, 50));
        assertEquals(0, pixel(41, 50));
        // Mirrored, the 8 px offset flips to the right of 120, so the step runs from 110 to 127.
        assertEquals(0x40C040, pixel(110, 50));
        assertEquals(0x40C040, pixel(127, 50));
        assertEquals(0, pixel(128, 50));

        SpriteSheet menu = SpriteSheet.load(DisplayHost.openStream("bsplash.tsplash.ts", true), new byte[] {2, 0, 2},
                new byte[] {0, 0, 4}, false, false);
        // The sheet's frames are 8, 150 and 8 px wide.
        assertEquals(8, menu.frameWidth(0));
        assertEquals(150, menu.frameWidth(1));
        assertEquals(8, menu.frameWidth(2));
        for (int i = 0; i < 50 && pixel(12, 12) != 0xFFDD00; i++) {
            Thread.sleep(20);
            menu.drawFrame(2, 10, 10);
        }
        // Frame 2 drawn at x 10 covers pixels 10 to 17, so pixel 18 stays blank.
        assertEquals(0xFFDD00, pixel(17, 17));
        assertEquals(0, pixel(18, 17));
    }
}
