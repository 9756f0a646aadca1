/*
 * One unit's picture: animation `frame` of sprite sheet `group`, at step `anim`, drawn from the
 * picture Game.pictures[slot]. The sheet tables are static; loadSheet fills a sheet's rows once
 * from the resource /sprN.bin. A sheet lists cells (rectangles of a picture), frames (an origin, a
 * box and the cells drawn at offsets in it) and animations (a frame and a tick count per step).
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private static final int SHEETS = 32;

    // ── Per sheet, animation and step: the frame shown and how many ticks it stays ──
    public static short[][][] frameLookup   = new short[SHEETS][][];
    public static byte[][][]  animSequences = new byte[SHEETS][][];

    // ── Per sheet and frame ──────────────────────────────────────
    public static byte[][]    originX     = new byte[SHEETS][];
    public static byte[][]    originY     = new byte[SHEETS][];
    public static short[][]   frameWidth  = new short[SHEETS][];
    public static short[][]   frameHeight = new short[SHEETS][];
    public static short[][][] cellIndex   = new short[SHEETS][][];
    public static byte[][][]  cellOffsetX = new byte[SHEETS][][];
    public static byte[][][]  cellOffsetY = new byte[SHEETS][][];

    // ── Per sheet and cell: its size and its place in the picture ─
    public static byte[][] cellWidth  = new byte[SHEETS][];
    public static byte[][] cellHeight = new byte[SHEETS][];
    private static byte[][] cellX     = new byte[SHEETS][];
    private static byte[][] cellY     = new byte[SHEETS][];

    public int x, y;
    /** The animation number; anim is the step in it. */
    public int frame, anim;
    public int group, slot, priority;
    /** Ticks advance waits before the animation clock runs again. */
    public short offset;
    /**
     * A visible sprite plays a steady animation in step with Game.frameClock (walks, idles,
     * effects); one that is not plays its animation from its own start, as one-shots do.
     */
    public boolean visible;
    public boolean loop, detached;
    private int ticks;

    public Sprite(int anim) {
        this.frame = anim;
    }

    public final void loadSheet(int sheet) {
        this.group = sheet;
        if (frameLookup[sheet] != null) return;
        DataInputStream in = new DataInputStream(
            new ByteArrayInputStream(Game.loadResource("/spr" + sheet + ".bin")));
        try {
            int cells = in.readUnsignedByte();
            cellX[sheet] = new byte[cells];
            cellY[sheet] = new byte[cells];
            cellWidth[sheet] = new byte[cells];
            cellHeight[sheet] = new byte[cells];
            for (int c = 0; c < cells; c++) {
                cellX[sheet][c] = in.readByte();
                cellY[sheet][c] = in.readByte();
                cellWidth[sheet][c] = in.readByte();
                cellHeight[sheet][c] = in.readByte();
            }
            int frames = in.readUnsignedByte();
            originX[sheet] = new byte[frames];
            originY[sheet] = new byte[frames];
            frameWidth[sheet] = new short[frames];
            frameHeight[sheet] = new short[frames];
            cellIndex[sheet] = new short[frames][];
            cellOffsetX[sheet] = new byte[frames][];
            cellOffsetY[sheet] = new byte[frames][];
            for (int f = 0; f < frames; f++) {
                originX[sheet][f] = in.readByte();
                originY[sheet][f] = in.readByte();
                frameWidth[sheet][f] = (short) in.readUnsignedByte();
                frameHeight[sheet][f] = (short) in.readUnsignedByte();
                int n = in.readUnsignedByte();
                cellIndex[sheet][f] = new short[n];
                cellOffsetX[sheet][f] = new byte[n];
                cellOffsetY[sheet][f] = new byte[n];
                for (int k = 0; k < n; k++) {
                    cellIndex[sheet][f][k] = (short) in.readUnsignedByte();
                    cellOffsetX[sheet][f][k] = in.readByte();
                    cellOffsetY[sheet][f][k] = in.readByte();
                }
            }
            int anims = in.readUnsignedByte();
            short[][] lookup = new short[anims][];
            animSequences[sheet] = new byte[anims][];
            for (int a = 0; a < anims; a++) {
                int steps = in.readUnsignedByte();
                lookup[a] = new short[steps];
                animSequences[sheet][a] = new byte[steps];
                for (int s = 0; s < steps; s++) {
                    lookup[a][s] = (short) in.readUnsignedByte();
                    animSequences[sheet][a][s] = in.readByte();
                }
            }
            frameLookup[sheet] = lookup;
        } catch (IOException e) {
            throw new RuntimeException("sheet " + sheet + ": " + e);
        }
    }

    public final void setAnim(int anim, int step) {
        this.frame = anim;
        this.anim = step;
        this.ticks = 0;
    }

    public final void advance() {
        if (this.offset > 0) {
            this.offset--;
            return;
        }
        byte[] steps = animSequences[this.group][this.frame];
        if (this.visible) {
            int total = 0;
            for (int s = 0; s < steps.length; s++) total += steps[s];
            int t = (int) (Game.frameClock % total);
            this.anim = 0;
            while (t >= steps[this.anim]) {
                t -= steps[this.anim];
                this.anim++;
            }
            this.ticks = t + 1;
            return;
        }
        int last = steps.length - 1;
        if (this.anim > last) this.anim = last;
        // The end of the last step is held one frame, so isAnimDone can see it before a wrap.
        if (this.anim == last && this.ticks >= steps[last]) {
            if (this.loop) {
                this.anim = 0;
                this.ticks = 0;
            }
            return;
        }
        this.ticks++;
        if (this.ticks >= steps[this.anim] && this.anim < last) {
            this.anim++;
            this.ticks = 0;
        }
    }

    public final boolean isAnimDone() {
        byte[] steps = animSequences[this.group][this.frame];
        return this.anim >= steps.length - 1 && this.ticks >= steps[steps.length - 1];
    }

    /**
     * Draws the cells of the current frame from the n-th on (0 draws them all), loading the slot's
     * picture on first use.
     */
    public final void draw(Graphics g, int n) {
        if (Game.pictures[this.slot] == null) Game.loadPicture(this.slot);
        Image picture = Game.pictures[this.slot];
        int f = frameLookup[this.group][this.frame][this.anim];
        int left = this.x - (originX[this.group][f] & 0xFF) - Game.cameraX;
        int top  = this.y - (originY[this.group][f] & 0xFF) - Game.cameraY;
        for (int k = n; k < cellIndex[this.group][f].length; k++) {
            int c = cellIndex[this.group][f][k];
            g.drawRegion(picture, cellX[this.group][c] & 0xFF, cellY[this.group][c] & 0xFF,
                cellWidth[this.group][c] & 0xFF, cellHeight[this.group][c] & 0xFF, 0,
                left + cellOffsetX[this.group][f][k], top + cellOffsetY[this.group][f][k],
                Graphics.TOP | Graphics.LEFT);
        }
    }
}
