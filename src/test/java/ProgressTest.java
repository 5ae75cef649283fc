import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level end, continue, game over and name entry, pause. */
public class ProgressTest {
    @Test
    public void exitFadesToSummaryWhoseBonusIsAddedOnceThenNextLevelLoads() throws Exception {
        Phone.play(1);
        YuGame.score = 100;
        YuGame.player.posX = 610;
        Phone.frames(2);
        assertEquals(2, Phone.state());
        assertTrue(YuGame.isTransitionActive);
        Phone.until(15, 30);
        // Level 1 on Normal: 1 * 500 * 2, no jars, 200 for the unused super power.
        assertEquals(100 + 1000 + 200, YuGame.score);
        Phone.frames(20);
        assertEquals(100 + 1000 + 200, YuGame.score);
        Phone.until(0, 60);
        assertEquals(2, ((Integer) Phone.get("currentLevel")).intValue());
        Phone.until(1, 20);
    }

    @Test
    public void defeatingTheBossOfLevelSevenCompletesTheGame() throws Exception {
        Phone.play(7);
        Enemy boss = PlayTest.enemy(3);
        YuGame.health = 9;
        YuGame.player.posX = 480;
        assertTrue(Phone.frames(60, () -> boss.phase == 1));
        // The super power's flash hits the boss; a boss with one health left dies of it.
        boss.health = 1;
        int score = YuGame.score;
        Phone.key(Phone.POUND);
        assertTrue(Phone.frames(30, () -> boss.phase == 3));
        assertEquals(score + 1000 * 2, YuGame.score);
        Phone.until(15, 200);
        Phone.until(6, 80);
        Phone.frames(5);
        assertEquals(0, ((Integer) Phone.get("slotCurrentLevel")).intValue());
    }

    /** Puts the hero in the pit with one life left and runs until it is out of lives. */
    private static void loseLastLife(int state) throws Exception {
        YuGame.lifeCount = 1;
        YuGame.player.posX = 330;
        Phone.until(state, 80);
    }

    @Test
    public void continueSpendsACreditAndRestartsTheLevelElseTimesOutToGameOver() throws Exception {
        Phone.play(1);
        loseLastLife(3);
        Phone.key(Phone.FIRE);
        assertEquals(8, YuGame.credits);
        assertEquals(3, YuGame.lifeCount);
        Phone.until(5, 2);
        Phone.key(Phone.FIRE);
        Phone.until(0, 2);
        Phone.until(1, 20);
        assertEquals(1, ((Integer) Phone.get("currentLevel")).intValue());

        Phone.frames(20);
        loseLastLife(3);
        Phone.frames(195);
        assertEquals(3, Phone.state());
        Phone.until(4, 10);
    }

    /** Plays level 1 without credits until game over with this score, and leaves it. */
    private static void gameOver(int score) throws Exception {
        Phone.play(1);
        YuGame.credits = 0;
        YuGame.score = score;
        loseLastLife(4);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void gameOverAsksForANameWhenTheScoreReachesTheTable() throws Exception {
        gameOver(20000);
        Phone.until(10, 2);
        // Down turns A into B; three selects finish "BAA".
        Phone.frames(1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.until(11, 2);
        String[] names = (String[]) Phone.get("highScoreNames");
        int slot = ((Integer) Phone.get("highScoreSlot")).intValue();
        assertEquals("BAA", names[slot]);
        assertEquals(20000, YuGame.gameData[590 + slot]);
        Phone.frames(1);
        Phone.key(Phone.FIRE);
        Phone.until(7, 2);

        // A score below the table goes back to the title.
        gameOver(0);
        Phone.until(7, 2);
    }

    @Test
    public void pauseResumesOrSavesAndTheMainMenuContinuesFromTheSave() throws Exception {
        Phone.play(2);
        Phone.hold(Phone.NUM6, 5);
        int x = YuGame.player.posX;
        YuGame.score = 1234;
        Phone.key(Phone.SOFT_RIGHT);
        Phone.until(9, 2);
        Phone.frames(10);
        assertEquals("Continuar", Phone.menuLabel());
        Phone.key(Phone.FIRE);
        Phone.until(1, 2);
        assertEquals(x, YuGame.player.posX);

        Phone.key(Phone.SOFT_RIGHT);
        Phone.until(9, 2);
        Phone.frames(1);
        Phone.choose("Men\u00fa");
        Phone.until(8, 2);
        Phone.frames(1);
        YuGame.score = 0;
        assertEquals("Continuar", Phone.menuLabel());
        Phone.key(Phone.FIRE);
        Phone.until(0, 2);
        assertEquals(2, ((Integer) Phone.get("currentLevel")).intValue());
        assertEquals(1234, YuGame.score);
        Phone.until(1, 20);
    }
}
