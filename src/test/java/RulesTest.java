/*
 * Checks the rules under play by writing static fields of GameScreen, YuGame and PlayerController
 * and calling single methods. The rules covered are tile probes and snapping, score bonuses, the
 * high-score table, code entry, text wrapping, camera limits, projectile effects and the hero's
 * action table. Each test first sets the fields it reads, then asserts the fields the call leaves
 * behind. Private fields and methods are reached through Phone.get, Phone.set and Phone.call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
    @Test
    public void collisionProbesReadCellsOrOutsideAndBlockedMovesSnapToCells() throws Exception {
        Phone.start();
        // A map 3 cells wide and 2 tall; the six bytes fill it row by row, so row 0 is 1, 2, 0 and
        // row 1 is 4, 8, 16.
        GameScreen.allocateMap(3, 2, 0);
        byte[] cells = {1, 2, 0, 4, 8, 16};
        System.arraycopy(cells, 0, GameScreen.tileData, 0, 6);

        // Columns off either side read 256, a value no byte cell can hold.
        assertEquals(256, GameScreen.getTileAt(-1, 0));
        assertEquals(256, GameScreen.getTileAt(3, 0));
        // Rows above the map read the top row, so column 0 gives its 1 rather than 256.
        assertEquals(1, GameScreen.getTileAt(0, -4));
        // Row 2, just below the map, reads 0, while row 12 reads 256.
        assertEquals(0, GameScreen.getTileAt(1, 2));
        assertEquals(256, GameScreen.getTileAt(0, 12));

        // Taking cells as 22 px, as the camera test's 30 * 22 does, a 65 px span from x 0 covers
        // columns 0 to 2; their flags 1, 2 and 0 are ORed to 3.
        assertEquals(3, GameScreen.getRangeFlagsX(0, 0, 65, 255));
        // The mask is applied after the OR, so mask 2 keeps only the 2.
        assertEquals(2, GameScreen.getRangeFlagsX(0, 0, 65, 2));
        // A span that reaches outside the map gives 256 whatever the mask.
        assertEquals(256, GameScreen.getRangeFlagsX(-5, 0, 10, 255));
        // At x 30 (column 1) a 30 px span down covers rows 0 and 1, so 2 | 8 gives 10.
        assertEquals(10, GameScreen.getRangeFlagsY(30, 0, 30, 255));

        GameScreen.viewLeft = 20;
        GameScreen.viewRight = 40;
        // A move of +10 would take the right edge from 40 to 50, into the cell that starts at 44;
        // the edge stops at 43, and the left edge moves the same 3 px so the width stays 20.
        GameScreen.snapX(10);
        assertEquals(43, GameScreen.viewRight);
        assertEquals(23, GameScreen.viewLeft);
        GameScreen.viewLeft = 30;
        // Moving the left edge from 30 by -10 would reach 20 in column 0; it stops at 22, the
        // first pixel of column 1.
        GameScreen.snapX(-10);
        assertEquals(22, GameScreen.viewLeft);
        GameScreen.viewTop = 0;
        GameScreen.viewBottom = 40;
        // Vertical snapping follows the same rule: the bottom edge stops at 43.
        GameScreen.snapY(10);
        assertEquals(43, GameScreen.viewBottom);
    }

    @Test
    public void addScoreMultipliesCapsAndGivesLivesAndCreditsAtDoublingThresholds() throws Exception {
        Phone.start();
        Phone.set("currentLevelDiff", Integer.valueOf(1));
        Phone.set("nextScoreBonus1", Integer.valueOf(10000));
        Phone.set("nextScoreBonus2", Integer.valueOf(15000));
        YuGame.score = 9990;
        YuGame.lifeCount = 3;
        YuGame.credits = 8;
        // With difficulty 1 and the flag set, the 5 points count double; 10 points take 9990
        // exactly to the 10000 threshold, which gives a life and doubles the threshold.
        YuGame.addScore(5, true);
        assertEquals(10000, YuGame.score);
        assertEquals(4, YuGame.lifeCount);
        assertEquals(20000, ((Integer) Phone.get("nextScoreBonus1")).intValue());
        // Without the flag 5000 adds as it is; 15000 meets the second threshold, which gives a
        // credit.
        YuGame.addScore(5000, false);
        assertEquals(9, YuGame.credits);
        assertEquals(30000, ((Integer) Phone.get("nextScoreBonus2")).intValue());
        // Credits and lives stop at 9 while the thresholds still double.
        YuGame.lifeCount = 9;
        // Reaching 30000 passes both thresholds at once, so both double in one call.
        YuGame.addScore(15000, false);
        assertEquals(9, YuGame.credits);
        assertEquals(9, YuGame.lifeCount);
        assertEquals(60000, ((Integer) Phone.get("nextScoreBonus2")).intValue());
        assertEquals(40000, ((Integer) Phone.get("nextScoreBonus1")).intValue());

        // The score stops at 9999990, and that call gives no bonus.
        YuGame.score = 9999000;
        YuGame.lifeCount = 3;
        // This threshold lies below the capped score, so a given life here would show in
        // lifeCount.
        Phone.set("nextScoreBonus1", Integer.valueOf(9999500));
        YuGame.addScore(5000, false);
        assertEquals(9999990, YuGame.score);
        assertEquals(3, YuGame.lifeCount);
    }

    @Test
    public void highScoresStaySortedWithTiesAboveOlderEntries() throws Exception {
        Phone.start();
        int[] scores = {50000, 30000, 10000, 5000, 1000};
        System.arraycopy(scores, 0, YuGame.gameData, 590, 5);
        Phone.set("highScoreNames", new String[] {"AAA", "BBB", "CCC", "DDD", "EEE"});
        Class[] types = {String.class, int.class};
        // The new 10000 goes above the stored 10000. CCC and DDD and their scores move down one
        // place, and the last entry drops off.
        Phone.call("recordHighScore", types, "NEW", Integer.valueOf(10000));
        assertEquals(2, ((Integer) Phone.get("highScoreSlot")).intValue());
        assertArrayEquals(new String[] {"AAA", "BBB", "NEW", "CCC", "DDD"}, (String[]) Phone.get("highScoreNames"));
        assertEquals(10000, YuGame.gameData[592]);
        assertEquals(10000, YuGame.gameData[593]);
        assertEquals(5000, YuGame.gameData[594]);

        // 4999 is below the lowest entry of 5000, so no slot is taken and the table stays as it
        // was.
        Phone.call("recordHighScore", types, "LOW", Integer.valueOf(4999));
        assertEquals(-1, ((Integer) Phone.get("highScoreSlot")).intValue());
        assertEquals(5000, YuGame.gameData[594]);
    }

    /**
     * Feeds one navigation action to code entry and returns whether entry has finished: 1 moves
     * the letter up, 2 moves it down, and 0 confirms the current place.
     */
    private static boolean code(int navAction) {
        GameScreen.navAction = navAction;
        return GameScreen.updateCodeInput();
    }

    @Test
    public void codeEntryWrapsStepsBackOnLessThanAndFinishesOnTheLastPlace() throws Exception {
        Phone.start();
        GameScreen.resetCode();
        assertEquals("A__", GameScreen.getCodeString());
        // Up from A wraps to '<'; down from '<' wraps to A.
        code(1);
        assertEquals("<__", GameScreen.getCodeString());
        // '<' does nothing in the first place.
        code(0);
        assertEquals("<__", GameScreen.getCodeString());
        code(2);
        // Confirming A in the first place opens the second place, which starts at A.
        code(0);
        assertEquals("AA_", GameScreen.getCodeString());
        // '<' in a later place blanks it and steps back.
        code(1);
        code(0);
        assertEquals("A__", GameScreen.getCodeString());
        // Confirming A again reopens the second place, and down makes it B without finishing.
        code(0);
        assertFalse(code(2));
        // The third place opens at A, and confirming it finishes entry.
        code(0);
        assertTrue(code(0));
        assertEquals("ABA", GameScreen.getCodeString());
        // Once finished, further input no longer changes the code.
        code(2);
        assertEquals("ABA", GameScreen.getCodeString());
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndSpacesWithinTheWidth() throws Exception {
        Phone.start();
        // The clip is 100 px wide, and every wrapped line is checked against that width.
        DisplayHost.setClip(0, 0, 100, 100);
        GameScreen.setFontSize(0);
        assertEquals(2, GameScreen.wrapText("uno\ndos").size());
        assertEquals("dos", GameScreen.wrapText("uno\ndos").elementAt(1));

        String text = "En aquella epoca el espejo cosmico podia otorgar a quien fuera digno el poder";
        Vector lines = GameScreen.wrapText(text);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(GameScreen.stringWidth(line) <= 100);
            // Joining the lines with single spaces rebuilds the text, so each break takes the
            // place of exactly one space and no word is split.
            joined.append(i == 0 ? "" : " ").append(line);
        }
        assertTrue(lines.size() > 2);
        assertEquals(text, joined.toString());

        // A word wider than the screen stands alone on its line.
        Vector wide = GameScreen.wrapText("a WWWWWWWWWWWWWWWWWWWWWWWWW b");
        assertEquals("WWWWWWWWWWWWWWWWWWWWWWWWW", wide.elementAt(1));
        // Null text gives null rather than an empty list.
        assertNull(GameScreen.wrapText(null));
    }

    @Test
    public void cameraStaysInsideTheMap() throws Exception {
        Phone.play(1);
        // Invulnerable, so that the soldier does not push the hero away.
        YuGame.player.applyPickup(5);
        YuGame.player.posX = 560;
        Phone.frames(60);
        // 30 cells of 22 px end at pixel 659, where the view's right edge stops.
        assertEquals(30 * 22 - 1, YuGame.cameraRight);
        // A camera past the map's bottom is brought back to it.
        YuGame.cameraY = 1000;
        Phone.frames(1);
        // Likewise the bottom stops at the last pixel of 15 rows, 329.
        assertEquals(15 * 22 - 1, YuGame.cameraBottom);
    }

    @Test
    public void projectilesTurnIntoEffectsOnWallsFloorsAndHits() throws Exception {
        Phone.play(1);
        // A dagger thrown at the jar at x 77 sparks on it.
        Phone.key(Phone.NUM4);
        Phone.key(Phone.NUM5);
        assertTrue(Phone.frames(10, () -> PlayTest.projectile(5) >= 0));
        // The dagger (type 2) is gone once its spark (type 5) appears, and the jar's record reads
        // 2 after one hit.
        assertEquals(-1, PlayTest.projectile(2));
        assertEquals(2, YuGame.gameData[372]);
        // A bomb explodes where it lands.
        Phone.frames(10);
        Phone.key(Phone.NUM6);
        Phone.key(Phone.NUM0);
        // The bomb (type 1) gives way to an explosion (type 4).
        assertTrue(Phone.frames(30, () -> PlayTest.projectile(4) >= 0));
        assertEquals(-1, PlayTest.projectile(1));
        // A dagger sparks on the block at cell 20.
        Phone.frames(20);
        YuGame.player.posX = 420;
        Phone.frames(30);
        Phone.key(Phone.NUM5);
        assertTrue(Phone.frames(10, () -> PlayTest.projectile(5) >= 0));
        // The spark's x is 439, the last pixel before column 20, where the dagger met the block.
        assertEquals(20 * 22 - 1, YuGame.gameData[PlayTest.projectile(5) + 5]);
    }

    @Test
    public void heroTransitionTableSwitchesAtOnceOrWaitsForTheAnimation() throws Exception {
        Phone.play(1);
        PlayerController p = YuGame.player;
        // Facing right, the table is read mirrored: a jump switches at once.
        p.setAction(0x60);
        p.requestAction(3);
        assertEquals(0x62, p.action);
        // A left walk request from the right-facing stand turns the hero at once.
        p.setAction(0x60);
        p.requestAction(65);
        assertEquals(0x40, p.action);
        // After a throw the stand waits until the throw has played.
        p.setAction(0x43);
        p.requestAction(0);
        assertEquals(0x43, p.action);
        YuGame.gameData[499] = 2;
        // Once gameData[499] reads 2, the same request turns the throw into the stand.
        p.requestAction(0);
        assertEquals(0x40, p.action);

        // 8 then 8 more than 400 ms later does not drop through the platform.
        p.setAction(0x60);
        Phone.frames(2);
        Phone.key(Phone.NUM2);
        Phone.frames(20);
        assertEquals(153, p.posY);
        Phone.key(Phone.NUM8);
        // Nine frames apart, the two presses are too far apart to count as a double press.
        Phone.frames(9);
        Phone.key(Phone.NUM8);
        Phone.frames(10);
        assertEquals(153, p.posY);
    }
}
