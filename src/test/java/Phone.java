import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int SOFT_RIGHT = -7;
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
        // The loop is running once its first frame has entered the logos.
        for (int i = 0; i < 200 && (YuGame._game == null || state() != 17); i++) {
            Thread.sleep(50);
        }
        YuGame._game.pauseApp();
        Thread.sleep(300);
        // MicroEmulator closes a player when it stops, which holds Java Sound for up to 2 s;
        // only the test of the sound option turns it on.
        DisplayHost.setSoundOn(false);
    }

    /** Runs n frames of FRAME ms. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            YuGame._game.tick(FRAME);
        }
    }

    /** Runs frames until done holds, at most max frames; returns whether it holds. */
    static boolean frames(int max, java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            frames(1);
        }
        return done.getAsBoolean();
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

    /** Presses and releases a key on the phone, then runs the frame that reads it. */
    static void key(int code) throws Exception {
        hold(code);
        release(code);
        frames(1);
    }

    static void hold(int code) throws Exception {
        MIDletBridge.getMIDletAccess(YuGame._game).getDisplayAccess().keyPressed(code);
        for (int i = 0; i < 200 && !GameState.keyHeld; i++) {
            Thread.sleep(5);
        }
    }

    static void release(int code) throws Exception {
        MIDletBridge.getMIDletAccess(YuGame._game).getDisplayAccess().keyReleased(code);
        for (int i = 0; i < 200 && GameState.keyHeld; i++) {
            Thread.sleep(5);
        }
    }

    /** Holds a key for n frames. */
    static void hold(int code, int n) throws Exception {
        hold(code);
        frames(n);
        release(code);
    }

    /** Enters the main menu. */
    static void menu() throws Exception {
        start();
        YuGame.isTransitionActive = false;
        YuGame.pendingGameState = 8;
        frames(1);
    }

    /** In the main or pause menu, moves to the option with this label and selects it. */
    static void choose(String label) throws Exception {
        for (int i = 0; i < 12 && !menuLabel().startsWith(label); i++) {
            key(DOWN);
        }
        if (!menuLabel().startsWith(label)) {
            throw new AssertionError("no option " + label);
        }
        key(FIRE);
    }

    static String menuLabel() throws Exception {
        byte[] options = (byte[]) get("menuOptions");
        return (String) call("menuLabel", new Class[] {int.class}, Integer.valueOf(options[((Integer) get("currentMenu")).intValue()]));
    }

    /** Starts a new game at this level and runs until the hero stands there, faded in. */
    static void play(int level) throws Exception {
        start();
        YuGame.isTransitionActive = false;
        set("currentLevelDiff", Integer.valueOf(1));
        call("resetProgress", new Class[] {int.class}, Integer.valueOf(0));
        set("currentLevel", Integer.valueOf(level));
        YuGame.pendingGameState = 0;
        until(1, 20);
        frames(20);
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

    static Object call(String method, Class[] types, Object... args) throws Exception {
        Method m = YuGame.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * What the phone shows now, as 0xAARRGGBB pixels: the off-screen image that the canvas
     * paints. (Painting it into another image goes through MicroEmulator's background decoding.)
     */
    static int[] screen() throws Exception {
        Field f = DisplayHost.class.getDeclaredField("screen");
        f.setAccessible(true);
        Image img = (Image) f.get(null);
        int w = img.getWidth();
        int[] rgb = new int[w * img.getHeight()];
        img.getRGB(rgb, 0, w, 0, 0, w, img.getHeight());
        return rgb;
    }

    /**
     * Runs frames until the screen has n pixels of this colour, giving MicroEmulator time to
     * decode new images in the background; at most 50 frames.
     */
    static boolean shows(int rgb, int n) throws Exception {
        for (int i = 0; i < 50 && count(rgb) != n; i++) {
            Thread.sleep(20);
            frames(1);
        }
        return count(rgb) == n;
    }

    /** How many pixels of the screen have this colour. */
    static int count(int rgb) throws Exception {
        int n = 0;
        for (int p : screen()) {
            if ((p & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    static final int NUM0 = Canvas.KEY_NUM0;
    static final int NUM2 = Canvas.KEY_NUM2;
    static final int NUM4 = Canvas.KEY_NUM4;
    static final int NUM5 = Canvas.KEY_NUM5;
    static final int NUM6 = Canvas.KEY_NUM6;
    static final int NUM8 = Canvas.KEY_NUM8;
    static final int NUM9 = Canvas.KEY_NUM9;
    static final int POUND = Canvas.KEY_POUND;
}
