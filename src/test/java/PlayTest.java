import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of play on level 1's layout: moving, attacks, enemies, jars, hurt and death. */
public class PlayTest {
    /** The first projectile record of this type, or -1. */
    static int projectile(int type) {
        for (int e = 272; e < 372; e += 10) {
            if (YuGame.gameData[e] == type) {
                return e;
            }
        }
        return -1;
    }

    static Enemy enemy(int type) {
        for (int i = 0; i < YuGame.entities.length; i++) {
            if (YuGame.entities[i].type == type) {
                return YuGame.entities[i];
            }
        }
        return null;
    }

    /** Puts the hero at x, y as if it stood there, and lets the camera settle. */
    static void place(int x, int y) throws Exception {
        YuGame.player.posX = x;
        YuGame.player.posY = y;
        Phone.frames(30);
    }

    @Test
    public void heroWalksJumpsCrouchesRollsAndDropsThroughPlatform() throws Exception {
        Phone.play(1);
        PlayerController p = YuGame.player;
        assertEquals(121, p.posX);
        assertEquals(197, p.posY);

        // Walking right moves the hero and the camera follows.
        int camera = YuGame.cameraLeft;
        Phone.hold(Phone.NUM6, 10);
        assertTrue(p.posX > 140);
        Phone.frames(10);
        assertTrue(YuGame.cameraLeft > camera);

        // Walking left ends at the map's left wall, and the camera stops at the map's edge.
        Phone.hold(Phone.NUM4, 60);
        assertEquals(32, p.posX);
        assertEquals(0, YuGame.cameraLeft);

        // Back under the one-way platform, a jump passes through it from below and lands on it.
        Phone.hold(Phone.NUM6, 23);
        Phone.frames(5);
        assertTrue(p.posX >= 110 && p.posX <= 131);
        Phone.key(Phone.NUM2);
        assertEquals(2, p.animIndex);
        Phone.frames(20);
        assertEquals(153, p.posY);

        // 8 crouches, 20 px tall; 8 again at once drops through the platform to the floor.
        Phone.key(Phone.NUM8);
        assertEquals(5, p.animIndex);
        assertEquals(20, p.getHeight());
        Phone.key(Phone.NUM8);
        Phone.frames(15);
        assertEquals(197, p.posY);

        // 8 held for 1.5 s looks down: the view moves down a third of its height. The hero stays
        // crouched when 8 is let go; standing up brings the view back.
        int top = YuGame.cameraTop;
        Phone.hold(Phone.NUM8, 50);
        assertTrue(YuGame.cameraTop >= top + 176 / 3);
        Phone.hold(Phone.NUM6, 1);
        Phone.frames(30);
        assertEquals(top, YuGame.cameraTop);

        // 9 rolls right, low and faster than walking.
        int x = p.posX;
        Phone.key(Phone.NUM9);
        assertEquals(4, p.animIndex);
        Phone.frames(2);
        assertEquals(x + 18, p.posX);
    }

    @Test
    public void attacksDaggerBombSlashComboAndSuperPower() throws Exception {
        Phone.play(1);
        PlayerController p = YuGame.player;

        // # spends the super power; its flash hits everything in view, so both jars break.
        Phone.key(Phone.POUND);
        assertEquals(4, p.state);
        assertEquals(0, YuGame.superPowerCount);
        Phone.frames(20);
        assertEquals(3, YuGame.gameData[372]);
        assertEquals(3, YuGame.gameData[378]);
        Phone.frames(130);
        assertEquals(0, p.state);
        Phone.frames(40);

        // 5 throws a dagger on the throw's last step; it flies flat at 10 px a frame.
        Phone.key(Phone.NUM5);
        assertEquals(3, p.animIndex);
        Phone.frames(4);
        int e = projectile(2);
        assertTrue(e >= 0);
        int x = YuGame.gameData[e + 5];
        Phone.frames(1);
        assertEquals(x + 10, YuGame.gameData[e + 5]);
        Phone.frames(10);

        // 0 throws a bomb and spends one.
        int bombs = YuGame.bombCount;
        Phone.key(Phone.NUM0);
        Phone.frames(4);
        assertTrue(projectile(1) >= 0);
        assertEquals(bombs - 1, YuGame.bombCount);
        Phone.frames(30);

        // 6 then 6 again while walking slashes forward.
        Phone.hold(Phone.NUM6, 2);
        Phone.hold(Phone.NUM6);
        Phone.frames(1);
        Phone.release(Phone.NUM6);
        assertEquals(9, p.animIndex);
        Phone.frames(10);

        // Before the wall for the combo (cell 7), 2 then 2 again in the air starts the combo.
        while (p.posX < 155) {
            Phone.hold(Phone.NUM6, 1);
        }
        Phone.frames(5);
        Phone.key(Phone.NUM2);
        Phone.frames(3);
        Phone.key(Phone.NUM2);
        assertEquals(11, p.animIndex);
    }

    @Test
    public void archerShootsAndDiesToDaggersDroppingItsItemAndPoints() throws Exception {
        Phone.play(1);
        Enemy archer = enemy(1);
        assertEquals(2, archer.health);
        // Within 88 px the archer turns to its firing pose and shoots arrows at the hero.
        place(200, 197);
        for (int i = 0; i < 60 && projectile(3) < 0; i++) {
            Phone.frames(1);
        }
        int e = projectile(3);
        assertTrue(e >= 0);
        assertEquals(-13, YuGame.gameData[e + 3]);

        // A dagger hits it while it stands to shoot; then a slash up close kills it.
        for (int i = 0; i < 40 && archer.health == 2; i++) {
            Phone.key(Phone.NUM5);
            Phone.frames(3);
        }
        assertEquals(1, archer.health);
        assertEquals(2, archer.phase);
        int score = YuGame.score;
        YuGame.player.posX = 240;
        for (int i = 0; i < 40 && archer.phase != 3; i++) {
            Phone.hold(Phone.NUM6, 2);
            Phone.key(Phone.NUM6);
            Phone.frames(4, () -> archer.phase == 3);
        }
        assertEquals(3, archer.phase);
        assertEquals(score + 30 * 2, YuGame.score);
        // Its drop item 4 falls where it stood.
        assertEquals(4, YuGame.gameData[462]);
        assertEquals(275, YuGame.gameData[463]);
    }

    @Test
    public void soldierPatrolsTurnsAtWallsIsKnockedBackAndKilled() throws Exception {
        Phone.play(1);
        Enemy soldier = enemy(2);
        YuGame.health = 9;
        YuGame.player.posX = 490;
        // Once in the margin around the view it walks at the hero and turns at the block at
        // cell 20, then at the right wall.
        assertTrue(Phone.frames(40, () -> soldier.phase == 1));
        assertEquals(-6, soldier.vx);
        assertTrue(Phone.frames(40, () -> soldier.vx > 0));
        assertTrue(soldier.x < 490);
        assertTrue(Phone.frames(40, () -> soldier.vx < 0));
        assertTrue(soldier.x > 600);

        // Daggers knock it back, then kill it.
        int score = YuGame.score;
        for (int i = 0; i < 40 && soldier.phase == 1; i++) {
            Phone.key(Phone.NUM5);
            Phone.frames(6, () -> soldier.phase != 1);
        }
        assertEquals(2, soldier.phase);
        assertEquals(3, soldier.vx);
        assertEquals(-14, soldier.vy);
        for (int i = 0; i < 40 && soldier.phase != 3; i++) {
            Phone.key(Phone.NUM5);
            Phone.frames(6, () -> soldier.phase == 3);
        }
        assertEquals(3, soldier.phase);
        assertEquals(score + 20 * 2, YuGame.score);
        assertEquals(2, YuGame.gameData[462]);
    }

    @Test
    public void bossAppearsOnLevelSevenAndShootsAtTheHero() throws Exception {
        Phone.play(7);
        Enemy boss = enemy(3);
        assertEquals(8, boss.health);
        YuGame.health = 9;
        YuGame.player.posX = 480;
        assertTrue(Phone.frames(60, () -> boss.phase == 1));
        assertTrue(Phone.frames(60, () -> projectile(6) >= 0));
        int e = projectile(6);
        // The shot flies toward the hero, who stands to its left.
        assertTrue(YuGame.gameData[e + 3] < 0);

        // A hero at the boss's middle when it shoots gets a shot that stays where it starts (the
        // first shot runs out in that frame).
        YuGame.gameData[e + 2] = 1;
        boss.stateTime = 2450;
        boss.x = YuGame.player.posX;
        boss.y = YuGame.player.posY + 42;
        Phone.frames(1);
        e = projectile(6);
        assertEquals(0, YuGame.gameData[e + 3]);
        assertEquals(0, YuGame.gameData[e + 4]);
    }

    @Test
    public void jarsBreakUnderHitsAndDropPickupsThatDoTheirPart() throws Exception {
        Phone.play(1);
        PlayerController p = YuGame.player;
        // Facing left, two daggers break the jar at x 77, whose item 3 is a life.
        Phone.key(Phone.NUM4);
        Phone.frames(3);
        Phone.key(Phone.NUM5);
        assertTrue(Phone.frames(10, () -> YuGame.gameData[372] == 2));
        Phone.frames(5);
        Phone.key(Phone.NUM5);
        assertTrue(Phone.frames(10, () -> YuGame.gameData[372] == 3));
        assertEquals(3, YuGame.gameData[462]);
        int lives = YuGame.lifeCount;
        Phone.hold(Phone.NUM4, 12);
        assertEquals(0, YuGame.gameData[462]);
        assertEquals(lives + 1, YuGame.lifeCount);
        // A broken jar counts for the summary once it is gone.
        Phone.frames(40);
        assertEquals(1, ((Integer) Phone.get("collectedJars")).intValue());

        // Each kind of pickup, dropped at the hero's feet in the open, does its part.
        p.posX = 33;
        Phone.frames(1);
        int[] before = {YuGame.score, YuGame.bombCount, YuGame.lifeCount};
        YuGame.health = 1;
        YuGame.addPickup(6, p.posX, p.posY);
        YuGame.addPickup(1, p.posX, p.posY);
        YuGame.addPickup(3, p.posX, p.posY);
        YuGame.addPickup(4, p.posX, p.posY);
        Phone.frames(3);
        assertEquals(before[0] + 250 * 2, YuGame.score);
        assertEquals(before[1] + 1, YuGame.bombCount);
        assertEquals(before[2] + 1, YuGame.lifeCount);
        assertEquals(2, YuGame.health);
        YuGame.addPickup(2, p.posX, p.posY);
        Phone.frames(3);
        assertEquals(YuGame.getStartHealth(0), YuGame.health);
        YuGame.addPickup(5, p.posX, p.posY);
        Phone.frames(3);
        assertEquals(5, p.state);
        Phone.frames(150);
        assertEquals(5, p.state);
        Phone.frames(20);
        assertEquals(0, p.state);
    }

    @Test
    public void harmfulFloorLongFallAndPitHurtAndKillTheHero() throws Exception {
        Phone.play(1);
        PlayerController p = YuGame.player;
        // The harmful floor at cell 17 costs one health and throws the hero up; landing gives
        // 2 s of blinking invulnerability.
        int health = YuGame.health;
        p.posX = 385;
        Phone.frames(2);
        assertEquals(health - 1, YuGame.health);
        assertEquals(1, p.state);
        assertTrue(p.velY < 0);
        assertTrue(Phone.frames(20, () -> p.state == 5));
        assertTrue(Phone.frames(60, () -> p.state == 0));

        // A fall of 157 px costs two health.
        YuGame.health = 9;
        p.posX = 33;
        p.posY = 40;
        assertTrue(Phone.frames(30, () -> p.state == 5));
        assertEquals(7, YuGame.health);
        assertEquals(197, p.posY);
        Phone.frames(45);

        // Touching the pad at cell 10 makes it the checkpoint; the pit kills, and after 3 s the
        // hero comes back on the pad with a life less and full health.
        p.posX = 230;
        Phone.frames(2);
        assertEquals(0, YuGame.checkpoint);
        int lives = YuGame.lifeCount;
        p.posX = 330;
        assertTrue(Phone.frames(10, () -> p.state == 3));
        assertEquals(lives - 1, YuGame.lifeCount);
        assertTrue(Phone.frames(70, () -> p.state == 0));
        assertEquals(230, p.posX);
        assertEquals(197, p.posY);
        assertEquals(YuGame.getStartHealth(0), YuGame.health);
    }
}
