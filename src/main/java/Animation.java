import java.io.DataInputStream;
import java.io.IOException;

/**
 * A row of timed steps on one sprite sheet. Its running state lives in three ints of the caller's
 * buffer, so one animation serves several users: offset + 0 the ms spent in the current step,
 * offset + 1 the current step, offset + 2 whose low four bits become 2 when a play has ended.
 * Zeroing the three restarts it. Mode 1 plays once and stays on the last step; mode 0 loops.
 */
public final class Animation {
    /** Length of one play in ms. */
    public int duration;

    private SpriteSheet sheet;
    private final int mode;
    private int[] stepRecord;
    private int[] recordFrame;
    private int[] recordTime;
    private int[] recordX;
    private int[] recordY;

    /**
     * An animation of steps steps, each pointing at one of frames records that setFrame fills.
     */
    public Animation(final SpriteSheet sheet, final int steps, final int frames, final int mode) {
        this.sheet = sheet;
        this.mode = mode;
        stepRecord = new int[steps];
        recordFrame = new int[frames];
        recordTime = new int[frames];
        recordX = new int[frames];
        recordY = new int[frames];
    }

    /**
     * Reads the named animation from the suite's resource name + ".anim": u8 step count, then for
     * each step the sheet frame (s8), its time in ms (u16) and its x, y offset (s16 each) from the
     * draw position to the frame's top-left corner.
     */
    public static Animation load(final String name, final SpriteSheet sheet, final int mode) {
        try {
            final DataInputStream dis = DisplayHost.openStream(name + ".anim", false);
            final int steps = dis.readUnsignedByte();
            final Animation a = new Animation(sheet, steps, steps, mode);
            for (int k = 0; k < steps; k++) {
                a.setFrame(k, k, dis.readByte(), dis.readUnsignedShort(), dis.readShort(), dis.readShort());
            }
            dis.close();
            return a;
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    public final void setFrame(final int step, final int record, final int frame, final int time, final int x, final int y) {
        stepRecord[step] = record;
        recordFrame[record] = frame;
        recordTime[record] = time;
        recordX[record] = x;
        recordY[record] = y;
        duration += time;
    }

    public final int getFrameCount() {
        return stepRecord.length;
    }

    /**
     * Advances the state at buf[offset] by ms.
     */
    public final void update(final int[] buf, final int offset, final int ms) {
        if ((buf[offset + 2] & 15) == 2 || duration <= 0) {
            return;
        }
        buf[offset] += ms;
        int time;
        while (buf[offset] >= (time = recordTime[stepRecord[buf[offset + 1]]])) {
            if (buf[offset + 1] < stepRecord.length - 1) {
                buf[offset + 1]++;
            } else if (mode == 0) {
                buf[offset + 1] = 0;
            } else {
                buf[offset] = 0;
                buf[offset + 2] = 2;
                return;
            }
            buf[offset] -= time;
        }
    }

    /**
     * Draws the current step at x, y plus the step's offset; flags 4 mirrors it left-right around
     * x.
     */
    public final void draw(final int[] buf, final int offset, final int x, final int y, final int flags) {
        final int r = stepRecord[buf[offset + 1]];
        final int frame = recordFrame[r];
        int dx = recordX[r];
        if ((flags & 4) != 0) {
            dx = -dx - sheet.frameWidth(frame);
        }
        sheet.drawFrame(frame, x + dx, y + recordY[r], flags);
    }

    public final void release() {
        sheet = null;
    }
}
