import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts YuGame once on MicroEmulator's headless phone, then stops its real-time loop so that a
 * test runs the game's own frames one by one and presses keys through the phone's display.
 */
final class Phone {
    static final int FRAME = 50;
    private static boolean started;

    private Phone() {
    }

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "YuGame"});
            }
        }).start();
        // The loop is running once the first frame has entered the logos.
        for (int i = 0; i < 200 && (YuGame._game == null || state() != 17); i++) {
            Thread.sleep(50);
        }
        YuGame._game.pauseApp();
        Thread.sleep(300);
    }

    /** Runs n frames of FRAME ms. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            YuGame._game.tick(FRAME);
        }
    }

    /** Runs frames until the game is in the given state, at most max frames. */
    static void until(int state, int max) throws Exception {
        for (int i = 0; i < max && state() != state; i++) {
            frames(1);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + " instead of " + state);
        }
    }

    /** Presses and releases a key on the phone, then runs one frame that reads it. */
    static void key(int code) throws Exception {
        hold(code);
        release(code);
        frames(1);
    }

    static void hold(int code) throws Exception {
        MIDletBridge.getMIDletAccess(YuGame._game).getDisplayAccess().keyPressed(code);
        for (int i = 0; i < 100 && !GameState.keysEnabled; i++) {
            Thread.sleep(5);
        }
    }

    static void release(int code) throws Exception {
        MIDletBridge.getMIDletAccess(YuGame._game).getDisplayAccess().keyReleased(code);
        for (int i = 0; i < 100 && GameState.keysEnabled; i++) {
            Thread.sleep(5);
        }
    }

    static int state() throws Exception {
        return ((Integer) get("currentGameState")).intValue();
    }

    static Object get(String field) throws Exception {
        Field f = YuGame.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String field, Object value) throws Exception {
        Field f = YuGame.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** What the phone shows now. */
    static int[] screen() {
        int w = DisplayHost.displayWidth;
        int h = DisplayHost.displayHeight;
        Image img = Image.createImage(w, h);
        DisplayHost.canvas.paint(img.getGraphics());
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
}
