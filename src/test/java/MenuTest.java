/*
 * Drives YuGame through the Phone helpers across the opening screens, a new game, each main-menu
 * option and the saved record. Every test shares the one started phone and the game's static
 * fields, so a test sets up what it depends on, such as sound, vibration or difficulty, and
 * several put back what they changed. States are checked by their numbers, with 8 as the main menu
 * that Phone.menu enters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Start, new game, the main menu's options and the saved record. */
public class MenuTest {
    @Test
    public void startShowsLogosSponsorTextAndTitleThenAKeyOpensTheMenu() throws Exception {
        Phone.start();
        Phone.set("logoIndex", Integer.valueOf(0));
        // A pending state of 17 with logoIndex 0 replays the logos from the first one, wherever
        // the one-time start left them.
        YuGame.pendingGameState = 17;
        Phone.frames(1);
        // The grey 100 x 50 placeholder logo on white.
        assertTrue(Phone.shows(0x808080, 5000));
        assertEquals(17, Phone.state());
        // Over 30000 white pixels means the logo sits on a white background, not just beside a
        // white patch.
        assertTrue(Phone.count(0xFFFFFF) > 30000);
        Phone.until(16, 50);
        // Thirty frames without a key must leave the game in state 16, so it waits for a press
        // rather than moving on by itself.
        Phone.frames(30);
        assertEquals(16, Phone.state());
        Phone.key(Phone.FIRE);
        Phone.until(7, 2);
        // The 150 x 50 title placeholder.
        assertTrue(Phone.shows(0xD4A000, 7500));
        Phone.key(Phone.NUM5);
        Phone.until(8, 2);
    }

    @Test
    public void newGameShowsStoryThenLoadsLevelOneWithItsBar() throws Exception {
        Phone.menu();
        Phone.choose("Nueva partida");
        // Story state 14 waits for FIRE, then state 0 loads level one before play state 1.
        Phone.until(14, 2);
        Phone.key(Phone.FIRE);
        Phone.until(0, 2);
        Phone.frames(1);
        // The loading bar's colour is counted after one frame and again three frames later; more
        // pixels mean the bar grew.
        int bar = Phone.count(0xCB0500);
        Phone.frames(3);
        assertTrue(Phone.count(0xCB0500) > bar);
        Phone.until(1, 10);
        assertEquals(1, ((Integer) Phone.get("currentLevel")).intValue());
        Phone.frames(20);
        // The hero's 20 x 39 placeholder.
        assertTrue(Phone.shows(0x3FA0FF, 20 * 39));
    }

    /**
     * Reads the private tracks array by reflection: the player the sound thread last made for id,
     * or null before any play.
     */
    private static Player track(int id) throws Exception {
        java.lang.reflect.Field f = DisplayHost.class.getDeclaredField("tracks");
        f.setAccessible(true);
        return ((Player[]) f.get(null))[id];
    }

    /** Moves in the menu; returns how long the frame that reads the key took, in ms. */
    private static long move(int key) throws Exception {
        Phone.hold(key);
        Phone.release(key);
        // Timing covers only the frame, since hold and release wait on the key thread.
        long start = System.currentTimeMillis();
        Phone.frames(1);
        return System.currentTimeMillis() - start;
    }

    @Test
    public void mainMenuOptions() throws Exception {
        Phone.menu();
        Phone.frames(1);
        Phone.choose("Puntos");
        Phone.until(11, 2);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.until(8, 2);

        // Instructions page forward and back, and stop at the first page.
        Phone.frames(1);
        Phone.choose("Instrucciones");
        Phone.until(13, 2);
        Phone.frames(1);
        Phone.key(Phone.DOWN);
        assertEquals(1, ((Integer) Phone.get("instructionPage")).intValue());
        Phone.key(Phone.UP);
        // From page 0 a second UP stays at 0, so paging stops at the first page.
        Phone.key(Phone.UP);
        assertEquals(0, ((Integer) Phone.get("instructionPage")).intValue());
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        // Three DOWNs from the first page end on page 0 of category 1: paging past a category's
        // last page opens the next one.
        assertEquals(1, ((Integer) Phone.get("instructionCategory")).intValue());
        assertEquals(0, ((Integer) Phone.get("instructionPage")).intValue());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.until(8, 2);

        // Credits that don't fit scroll up after a 2 s pause.
        Phone.frames(1);
        Phone.choose("Credits");
        Phone.until(12, 2);
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < 30; i++) {
            body.append("line\n");
        }
        Phone.call("setCredits", new Class[] {String.class, String.class}, "Credits", body.toString());
        // 41 frames of 50 ms, 2050 ms, still leave the text unscrolled; ten frames more must have
        // moved it up, to a negative scrollPosY.
        Phone.frames(41);
        assertEquals(0, ((Integer) Phone.get("scrollPosY")).intValue());
        Phone.frames(10);
        assertTrue(((Integer) Phone.get("scrollPosY")).intValue() < 0);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.until(8, 2);

        // Difficulty cycles Fácil and Normal, and Experto once the last level was reached.
        Phone.set("finalLevelReached", Boolean.FALSE);
        Phone.frames(1);
        Phone.choose("Dificultad");
        assertEquals("Dificultad: F\u00e1cil", Phone.menuLabel());
        Phone.key(Phone.FIRE);
        assertEquals("Dificultad: Normal", Phone.menuLabel());
        Phone.key(Phone.FIRE);
        assertEquals("Dificultad: F\u00e1cil", Phone.menuLabel());
        Phone.set("finalLevelReached", Boolean.TRUE);
        // With the last level reached, two FIREs from Fácil pass Normal and land on Experto.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals("Dificultad: Experto", Phone.menuLabel());
        Phone.set("currentLevelDiff", Integer.valueOf(1));

        // Sound and vibration labels toggle; the menu's sound plays only while sound is on, and a
        // move that plays it takes no longer than one without, even while the phone closes the
        // player of a sound that ended (which holds Java Sound for up to 2 s).
        DisplayHost.setSoundOn(true);
        Phone.choose("Sonido");
        assertEquals("Sonido: OFF", Phone.menuLabel());
        assertFalse(DisplayHost.isSoundOn());
        // The wait lets the sound thread finish any request made while choosing, so played is the
        // player left after it.
        Thread.sleep(300);
        Player played = track(0);
        long quiet = move(Phone.DOWN);
        Thread.sleep(300);
        // The same player 300 ms after a move with sound off shows that the move asked the sound
        // thread for nothing.
        assertSame(played, track(0));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals("Sonido: ON", Phone.menuLabel());
        Thread.sleep(300);
        long loud = move(Phone.DOWN);
        // A request only records its value and may start the thread, so the frame must not carry
        // the seconds that making or stopping a player can take; 1000 ms is the margin allowed.
        assertTrue(loud + " ms with a sound, " + quiet + " ms without", loud < quiet + 1000);
        // Waits up to 100 × 50 ms, 5 s, for the sound thread to replace the player.
        for (int i = 0; i < 100 && track(0) == played; i++) {
            Thread.sleep(50);
        }
        assertNotSame(played, track(0));
        assertNotNull(track(0));
        DisplayHost.setSoundOn(false);
        DisplayHost.setVibrationOn(true);
        Phone.choose("Vibraci\u00f3n");
        assertEquals("Vibraci\u00f3n: OFF", Phone.menuLabel());
        Phone.key(Phone.FIRE);
        assertEquals("Vibraci\u00f3n: ON", Phone.menuLabel());

        Phone.choose("Salir");
        // The flag is cleared so it does not end the loop of a later test.
        assertTrue(GameState.exitRequested);
        GameState.exitRequested = false;
    }

    @Test
    public void savedRecordSurvivesARestartUnlessItLacksTheSignature() throws Exception {
        Phone.menu();
        DisplayHost.setSoundOn(false);
        DisplayHost.setVibrationOn(false);
        Phone.set("currentLevelDiff", Integer.valueOf(0));
        Phone.set("slotCurrentLevel", Integer.valueOf(4));
        YuGame.gameData[590] = 77777;
        ((String[]) Phone.get("highScoreNames"))[0] = "ZZZ";
        // destroyApp saves the record; every value is then changed in memory, so after constructor
        // the asserts show each came back from the record.
        YuGame._game.destroyApp(true);
        GameState.exitRequested = false;

        DisplayHost.setSoundOn(true);
        DisplayHost.setVibrationOn(true);
        Phone.set("currentLevelDiff", Integer.valueOf(1));
        Phone.set("slotCurrentLevel", Integer.valueOf(0));
        YuGame.gameData[590] = 0;
        YuGame._game.constructor();
        assertFalse(DisplayHost.isSoundOn());
        assertFalse(DisplayHost.isVibrationOn());
        assertEquals(0, ((Integer) Phone.get("currentLevelDiff")).intValue());
        assertEquals(4, ((Integer) Phone.get("slotCurrentLevel")).intValue());
        assertEquals(77777, YuGame.gameData[590]);
        assertEquals("ZZZ", ((String[]) Phone.get("highScoreNames"))[0]);

        // A record without 'YU' resets the table and empties the slot.
        GameScreen.saveRecord(new byte[] {'N', 'O', 0, 0});
        YuGame._game.constructor();
        assertEquals(50000, YuGame.gameData[590]);
        assertEquals("AAA", ((String[]) Phone.get("highScoreNames"))[0]);
        assertEquals(0, ((Integer) Phone.get("slotCurrentLevel")).intValue());
        DisplayHost.setVibrationOn(true);
        Phone.set("currentLevelDiff", Integer.valueOf(1));
    }
}
