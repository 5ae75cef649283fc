import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One image and the rectangles of its frames, read from a .ts file: u16 frame count, then x, y,
 * width and height of each frame as u16, then the PNG image's length as an int and its bytes.
 */
public final class SpriteSheet {
    private Image image;
    private int[] frameX;
    private int[] frameY;
    private int[] frameW;
    private int[] frameH;
    private boolean[] mirrored;

    /**
     * Reads a sheet. With both tables null the frames are as stored; otherwise frame i is the
     * stored frame frames[i] with transform transforms[i], where 4 mirrors it left-right. Tile
     * sheets and the sheets that animations mirror need nothing else, since frames are cut and
     * mirrored when drawn.
     */
    public static SpriteSheet load(final DataInputStream dis, final byte[] frames, final byte[] transforms,
            final boolean tiles, final boolean mirrorable) throws IOException {
        final int stored = dis.readUnsignedShort();
        final int[] rects = new int[stored * 4];
        for (int i = 0; i < rects.length; i++) {
            rects[i] = dis.readUnsignedShort();
        }
        final byte[] png = new byte[dis.readInt()];
        dis.readFully(png);

        final SpriteSheet sheet = new SpriteSheet();
        sheet.image = Image.createImage(png, 0, png.length);
        final int count = frames == null ? stored : frames.length;
        sheet.frameX = new int[count];
        sheet.frameY = new int[count];
        sheet.frameW = new int[count];
        sheet.frameH = new int[count];
        sheet.mirrored = new boolean[count];
        for (int i = 0; i < count; i++) {
            final int r = (frames == null ? i : frames[i]) * 4;
            sheet.frameX[i] = rects[r];
            sheet.frameY[i] = rects[r + 1];
            sheet.frameW[i] = rects[r + 2];
            sheet.frameH[i] = rects[r + 3];
            sheet.mirrored[i] = transforms != null && (transforms[i] & 4) != 0;
        }
        return sheet;
    }

    public final int frameWidth(final int frame) {
        return frameW[frame];
    }

    public final int frameHeight(final int frame) {
        return frameH[frame];
    }

    /**
     * Draws a frame with its top-left corner at x, y.
     */
    public final void drawFrame(final int frame, final int x, final int y) {
        drawFrame(frame, x, y, 0);
    }

    /**
     * Draws a frame with its top-left corner at x, y; flags 4 mirrors it left-right.
     */
    public final void drawFrame(final int frame, final int x, final int y, final int flags) {
        final boolean mirror = mirrored[frame] != ((flags & 4) != 0);
        DisplayHost.graphics.drawRegion(image, frameX[frame], frameY[frame], frameW[frame], frameH[frame],
                mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
