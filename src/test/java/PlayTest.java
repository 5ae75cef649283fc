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
}
