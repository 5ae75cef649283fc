import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: creates the screen, runs the game loop and keeps the key model
 * that the game reads. YuGame supplies the game itself.
 */
public abstract class GameState extends MIDlet implements Runnable {
    /** Target length of one frame in ms. */
    private static final int FRAME_MILLIS = 50;

    /** The key last pressed, a Canvas key code. */
    public static int keyCode;
    /** Milliseconds since that press; 0 only in the first frame after it. */
    public static int inputTicks = FRAME_MILLIS;
    /** Milliseconds between that press and the one before it. */
    public static int pressInterval;
    /** True while that key is still held. */
    public static boolean keyHeld;

    /** Length of the current frame in ms. */
    public static int frameMillis;
    /** Set to end the MIDlet; the loop then saves through destroyApp and exits. */
    public static boolean exitRequested;

    private static int pressedKey;
    private static boolean pressPending;
    private static long lastFrameTime;

    private Thread loop;
    private boolean started;

    public abstract void constructor();

    public abstract void update(int deltaMillis) throws Exception;

    public abstract void render();

    public abstract void setScreenSize(int width, int height);

    public abstract void refresh();

    protected abstract void destroyApp(boolean unconditional);

    protected final void startApp() {
        if (!started) {
            started = true;
            DisplayHost.init(this);
            constructor();
            setScreenSize(DisplayHost.displayWidth, DisplayHost.displayHeight);
        } else {
            refresh();
        }
        reset();
        loop = new Thread(this);
        loop.start();
    }

    /**
     * Stops the loop after its current frame; startApp starts it again.
     */
    protected final void pauseApp() {
        loop = null;
    }

    public final void run() {
        final Thread self = Thread.currentThread();
        while (loop == self) {
            if (exitRequested) {
                loop = null;
                destroyApp(true);
                notifyDestroyed();
                return;
            }
            final long start = System.currentTimeMillis();
            int elapsed = (int) (start - lastFrameTime);
            lastFrameTime = start;
            try {
                tick(elapsed < 1 ? 1 : elapsed);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Runs one frame of deltaMillis ms: takes the key pressed since the last frame, updates, draws
     * and shows the result.
     */
    final void tick(final int deltaMillis) throws Exception {
        frameMillis = deltaMillis;
        synchronized (GameState.class) {
            if (pressPending) {
                pressPending = false;
                pressInterval = inputTicks + deltaMillis;
                inputTicks = 0;
                keyCode = pressedKey;
            } else {
                inputTicks += deltaMillis;
            }
        }
        update(deltaMillis);
        render();
        DisplayHost.canvas.repaint();
    }

    static synchronized void keyPressed(final int code) {
        pressedKey = code;
        pressPending = true;
        keyHeld = true;
    }

    static synchronized void keyReleased(final int code) {
        if (code == pressedKey) {
            keyHeld = false;
        }
    }

    /**
     * Drops a press not yet read, so the key that changed the state is not seen by the next one.
     */
    public static synchronized void flush() {
        pressPending = false;
    }

    /**
     * Restarts the frame clock, so time spent loading does not count as elapsed game time.
     */
    public static void reset() {
        lastFrameTime = System.currentTimeMillis();
    }
}
