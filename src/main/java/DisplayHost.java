import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's link to the phone: the full-screen canvas with its keys, an off-screen image that
 * keeps what was drawn between frames, the suite's resources, sound tracks and vibration.
 */
public final class DisplayHost extends Canvas implements Runnable {
    public static DisplayHost canvas;
    /** Draws into the off-screen image, with the origin and clip that setClip last set. */
    public static Graphics graphics;

    public static int clipX;
    public static int clipY;
    public static int width;
    public static int height;
    public static int displayWidth;
    public static int displayHeight;

    private static GameState game;
    private static Display display;
    private static Image screen;

    private static final Player[] tracks = new Player[6];
    private static final String[] trackNames = new String[6];
    private static final String[] queuedSounds = new String[6];
    /** What the sound thread has still to do with each track: 0 nothing, 1 play, 2 stop. */
    private static final int[] requests = new int[6];
    private static Thread soundThread;
    private static boolean soundSupported;
    private static boolean soundOn = true;
    private static boolean vibrationOn = true;

    /**
     * Shows the canvas on the MIDlet's display and makes the off-screen image.
     */
    static void init(final GameState owner) {
        canvas = new DisplayHost();
        canvas.setFullScreenMode(true);
        display = Display.getDisplay(owner);
        display.setCurrent(canvas);
        makeScreen(canvas.getWidth(), canvas.getHeight());
        // Only now may a size change remake the screen: one reported while it was being made
        // would race with it.
        game = owner;
    }

    private static void makeScreen(final int w, final int h) {
        displayWidth = w;
        displayHeight = h;
        screen = Image.createImage(w, h);
        graphics = screen.getGraphics();
        setClip(0, 0, w, h);
    }

    protected void paint(final Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(final int code) {
        GameState.keyPressed(code);
    }

    protected void keyReleased(final int code) {
        GameState.keyReleased(code);
    }

    protected void sizeChanged(final int w, final int h) {
        if (game != null && (w != displayWidth || h != displayHeight)) {
            makeScreen(w, h);
            game.setScreenSize(w, h);
        }
    }

    /**
     * Makes x, y the drawing origin and clips drawing to w × h from there.
     */
    public static void setClip(final int x, final int y, final int w, final int h) {
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
        graphics.setClip(0, 0, w, h);
        clipX = x;
        clipY = y;
        width = w;
        height = h;
    }

    /**
     * Opens the suite's resource "/" + name. Sprite sheets pass true and levels false; both are
     * stored alike in the suite, so the flag changes nothing here.
     */
    public static DataInputStream openStream(final String name, final boolean sheet) throws IOException {
        final InputStream in = DisplayHost.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException("missing resource " + name);
        }
        return new DataInputStream(in);
    }

    /**
     * Group 0 opens a batch of sounds, group 1 loads the sounds queued in it.
     */
    public static void setSoundGroup(final int group) {
        for (int id = 0; id < queuedSounds.length; id++) {
            if (group == 1 && queuedSounds[id] != null) {
                loadTrack(id, queuedSounds[id]);
            }
            queuedSounds[id] = null;
        }
    }

    public static void queueSound(final String name, final int id) {
        queuedSounds[id] = name;
    }

    private static Player createPlayer(final String name) throws Exception {
        final Player p = Manager.createPlayer(openStream(name + ".wav", false), "audio/x-wav");
        p.prefetch();
        return p;
    }

    /**
     * Takes a sound as track id once the phone could make a player for it.
     */
    private static void loadTrack(final int id, final String name) {
        try {
            createPlayer(name).close();
            trackNames[id] = name;
            soundSupported = true;
        } catch (Exception e) {
            // A phone without a sound device plays nothing.
        }
    }

    /**
     * Plays a track from its start when sound is on.
     */
    public static void playTrack(final int id) {
        if (soundOn && trackNames[id] != null) {
            request(id, 1);
        }
    }

    public static void stopTrack(final int id) {
        request(id, 2);
    }

    /**
     * Leaves a track's play (1) or stop (2) to the sound thread, started when none runs: the
     * phone's players can hold their caller for seconds while the phone closes one that ended,
     * and the game's frames must not wait on them. A later request replaces one not yet done.
     */
    private static synchronized void request(final int id, final int what) {
        requests[id] = what;
        if (soundThread == null) {
            soundThread = new Thread(canvas);
            soundThread.start();
        }
    }

    /**
     * Takes a request as id * 3 + what; -1 when none is left, which ends the sound thread.
     */
    private static synchronized int takeRequest() {
        for (int id = 0; id < requests.length; id++) {
            if (requests[id] != 0) {
                final int request = id * 3 + requests[id];
                requests[id] = 0;
                return request;
            }
        }
        soundThread = null;
        return -1;
    }

    /**
     * The sound thread. Each play gets a new player, since a stopped player may be closed by the
     * phone.
     */
    public void run() {
        for (int request; (request = takeRequest()) >= 0;) {
            final int id = request / 3;
            try {
                if (tracks[id] != null) {
                    tracks[id].stop();
                }
                if (request % 3 == 1) {
                    tracks[id] = createPlayer(trackNames[id]);
                    tracks[id].start();
                }
            } catch (Exception e) {
            }
        }
    }

    public static boolean isSoundSupported() {
        return soundSupported;
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void setSoundOn(final boolean on) {
        soundOn = on;
    }

    public static void vibrate(final int millis) {
        if (vibrationOn) {
            display.vibrate(millis);
        }
    }

    /**
     * MIDP 2.0 gives every phone Display.vibrate, so the option is always offered.
     */
    public static boolean isVibrationSupported() {
        return true;
    }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    public static void setVibrationOn(final boolean on) {
        vibrationOn = on;
    }
}
