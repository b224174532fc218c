import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames and animation of a picture; a Sprite3 shows it at a position.
 */
public class Sprite {
    public static final Sprite DEFAULT = new Sprite(true);
    /**
     * Both names are one locked instance, which clear() leaves alone.
     */
    public static final Sprite EMPTY = DEFAULT;

    /** true: the frames never advance, so a Sprite3 stays on this model */
    public boolean locked;
    /** the model a Sprite3 switches to when a one-shot animation ends */
    public Sprite next;
    /** hit box, never null */
    public int[] defaultBounds = {0, 0, 0, 0};

    private Drawable[] frames = new Drawable[0];
    private int[] sequence;
    private int step;
    private int current;
    private int duration = 1;
    private int ticks;
    private int offset;
    private int wait;
    private int playMode;
    private boolean running = true;
    private boolean finished;
    private boolean ticked;
    private byte lastFrame;
    private int[] drawBounds;

    public Sprite() {
    }

    public Sprite(boolean locked) {
        this.locked = locked;
    }

    public Sprite(Image image) {
        this(new ImageSprite(image));
    }

    public Sprite(Drawable frame) {
        this.add(frame);
    }

    public Sprite(Image sheet, int x, int y, int w, int h, int frames) {
        this(sheet, x, y, w, h, frames, 15, frames);
    }

    /**
     * axis 16 fills columns of perLine frames from top to bottom; any other value fills rows from
     * left to right. Example with perLine 3, frame 5: column order gives (x + w, y + 2h), row
     * order gives (x + 2w, y + h).
     */
    public Sprite(Image sheet, int x, int y, int w, int h, int frames, int axis, int perLine) {
        for (int i = 0; i < frames; i++) {
            int along = i % perLine;
            int across = i / perLine;
            int fx = axis == 16 ? x + across * w : x + along * w;
            int fy = axis == 16 ? y + along * h : y + across * h;
            this.add(new ImageSprite(0, 0, sheet, new int[]{fx, fy, w, h}, null));
        }
    }

    public boolean paint(Graphics g, int x, int y) {
        // With no frames nothing is painted and true is returned.
        return this.frames.length == 0 ? true : this.frames[this.current].paint(g, x, y);
    }

    public int[] getFrameBounds() {
        if (this.frames.length == 0) {
            return this.drawBounds == null ? this.defaultBounds : this.drawBounds;
        }
        return this.frames[this.current].getBounds();
    }

    public final void add(Drawable frame) {
        Drawable[] grown = new Drawable[this.frames.length + 1];
        System.arraycopy(this.frames, 0, grown, 0, this.frames.length);
        grown[this.frames.length] = frame;
        this.frames = grown;
        // Only the first frame sets the hit box, as a copy. arrange() widens it to all frames.
        if (this.frames.length == 1 && frame.getBounds() != null) {
            this.defaultBounds = copyOf(frame.getBounds());
        }
    }

    /** Makes the hit box the union of all frames. */
    public final void arrange() {
        for (int i = 0; i < this.frames.length; i++) {
            int[] b = this.frames[i].getBounds();
            if (b != null) {
                this.defaultBounds = i == 0 ? copyOf(b) : Canvas2.union(this.defaultBounds, b);
            }
        }
    }

    public final Drawable[] getFrames() {
        return this.frames;
    }

    public final Drawable getFrame(int index) {
        return this.frames[index];
    }

    public final Drawable getContent() {
        return this.frames.length == 0 ? null : this.frames[this.current];
    }

    /** A new model that shares the frames and copies the animation settings. */
    public final Sprite copy() {
        // The frames array and sequence are shared and the hit box is copied. The copy's animation
        // starts over at step 0 and waits the full offset.
        Sprite copy = new Sprite(this.locked);
        copy.frames = this.frames;
        copy.sequence = this.sequence;
        copy.duration = this.duration;
        copy.offset = this.offset;
        copy.wait = this.offset;
        copy.playMode = this.playMode;
        copy.running = this.running;
        copy.next = this.next;
        copy.drawBounds = this.drawBounds;
        copy.defaultBounds = copyOf(this.defaultBounds);
        return copy;
    }

    public final void setFrame(int index) {
        this.current = index;
        this.ticks = 0;
    }

    /** Keeps the current frame inside the frame list. */
    public final void updateFrame() {
        // An empty list leaves index 0, which paint, getContent and getFrameBounds never read.
        if (this.current >= this.frames.length) {
            this.current = this.frames.length == 0 ? 0 : this.frames.length - 1;
        }
    }

    public final void setSequence(int[] sequence) {
        // sequence needs at least one entry; its first becomes the current frame.
        this.sequence = sequence;
        this.step = 0;
        this.current = sequence[0];
    }

    public final void setDuration(int ticksPerFrame) {
        this.duration = ticksPerFrame;
    }

    /** Ticks to wait before the animation starts. */
    public final void setOffset(int ticks) {
        this.offset = ticks;
        this.wait = ticks;
    }

    /** 1 plays the frames once, then the Sprite3 moves on to next; 0 loops. */
    public final void setPlayMode(int mode) {
        this.playMode = mode;
    }

    public final void setNext(Sprite next) {
        this.next = next;
    }

    public final void stopAnimation() {
        this.running = false;
    }

    public final void startAnimation() {
        this.running = true;
    }

    public final void rewind() {
        this.step = 0;
        this.current = this.sequence == null ? 0 : this.sequence[0];
        this.ticks = 0;
        this.wait = this.offset;
        this.finished = false;
        this.ticked = false;
    }

    /**
     * Advances the animation once per frame number (a model may be shown by several Sprite3s).
     * @return false when a one-shot animation has finished
     */
    public boolean advance(byte frame) {
        // Later calls with the same frame number return the last result without advancing, so
        // several Sprite3s on one model do not speed it up.
        if (this.ticked && frame == this.lastFrame) {
            return !this.finished;
        }
        this.ticked = true;
        this.lastFrame = frame;
        if (this.finished) {
            return false;
        }
        // The offset counts down even while the animation is stopped.
        if (this.wait > 0) {
            this.wait--;
            return true;
        }
        // The frame changes on every duration-th tick, and a duration of 0 or 1 changes it on
        // every tick. Example: with duration 3, each frame shows for three frame numbers.
        if (!this.running || ++this.ticks < this.duration) {
            return true;
        }
        this.ticks = 0;
        int length = this.sequence == null ? this.frames.length : this.sequence.length;
        if (this.step + 1 < length) {
            this.step++;
        } else if (this.playMode == 1) {
            this.finished = true;
            return false;
        } else {
            this.step = 0;
        }
        this.current = this.sequence == null ? this.step : this.sequence[this.step];
        return true;
    }

    /** Takes the hit box from the current frame again, after its content changed. */
    public final void invalidate() {
        int[] bounds = this.getFrameBounds();
        if (bounds != null) {
            this.defaultBounds = copyOf(bounds);
        }
    }

    /** Lets go of the frames. */
    public final void clear() {
        if (this != EMPTY) {
            this.frames = new Drawable[0];
            this.current = 0;
        }
    }

    public final void onAttach() {
        this.updateFrame();
    }

    public final void setDrawBounds(int[] bounds) {
        this.drawBounds = bounds;
    }

    public final void setHitBounds(int[] bounds) {
        // The array itself is kept, not a copy.
        this.defaultBounds = bounds;
    }

    private static int[] copyOf(int[] r) {
        return Canvas2.createRect(r[0], r[1], r[2], r[3]);
    }
}
