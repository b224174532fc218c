/*
 * Checks how Sprite models step through their frames, whether Sprite3 instances tick them or
 * advance is called directly. Each frame paints nothing and reports a width of 10, 20 or 30, or 99
 * for the lone face, so getBounds()[2] or getFrameBounds()[2] tells which frame is showing. Ticks
 * pass a running byte frame number, and that number is how a shared model advances only once per
 * frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The animation rules of the Sprite model, as a Sprite3 ticks it. */
public class SpriteTest {
    /** A frame that paints nothing, with its own bounds. */
    private static Drawable frame(final int w) {
        return new Drawable() {
            public boolean paint(Graphics g, int x, int y) {
                return true;
            }

            public int[] getBounds() {
                return new int[]{0, 0, w, 1};
            }
        };
    }

    private static Sprite threeFrames() {
        Sprite s = new Sprite(false);
        s.add(frame(10));
        s.add(frame(20));
        s.add(frame(30));
        return s;
    }

    @Test
    public void oneShotEndsAndTheSprite3MovesOnToTheNextModel() {
        Sprite flip = threeFrames();
        flip.setDuration(2);
        // Play mode 1 plays the model once: its first five ticks all stay on flip and end on the
        // 30-wide last frame.
        flip.setPlayMode(1);
        Sprite face = new Sprite(frame(99));
        flip.setNext(face);
        Sprite3 card = new Sprite3(flip);
        byte tick = 0;
        for (int i = 0; i < 5; i++) {
            assertTrue(card.tick(++tick));
            assertSame(flip, card.model);
        }
        assertEquals(30, card.getBounds()[2]);
        // The sixth tick hands the Sprite3 over to face, the model given to setNext.
        assertTrue(card.tick(++tick));
        assertSame(face, card.model);
        for (int i = 0; i < 10; i++) {
            assertTrue("a looping model keeps its Sprite3 alive", card.tick(++tick));
        }
    }

    @Test
    public void oneShotWithoutNextModelEndsItsSprite3() {
        Sprite s = threeFrames();
        s.setPlayMode(1);
        Sprite3 sprite = new Sprite3(s);
        assertTrue(sprite.tick((byte) 1));
        assertTrue(sprite.tick((byte) 2));
        // With no next model, the third tick, on the last of three frames, returns false and ends
        // the Sprite3.
        assertFalse(sprite.tick((byte) 3));
    }

    @Test
    public void sharedModelAdvancesOncePerFrameAndLoops() {
        Sprite s = threeFrames();
        Sprite3 a = new Sprite3(s);
        Sprite3 b = new Sprite3(s);
        for (byte f = 1; f <= 4; f++) {
            // a and b pass the same frame number, so the shared model moves once per number rather
            // than once per tick.
            a.tick(f);
            b.tick(f);
        }
        assertEquals("4 frames over 3 pictures wrap to the second", 20, s.getFrameBounds()[2]);
    }

    @Test
    public void offsetSequenceAndStop() {
        Sprite s = threeFrames();
        // Offset 2 holds the model through its first two advances on its first sequence entry,
        // frame 2 at 30 wide; the sequence then goes on to frame 0 at 10 wide.
        s.setOffset(2);
        s.setSequence(new int[]{2, 0});
        assertTrue(s.advance((byte) 1));
        assertTrue(s.advance((byte) 2));
        assertEquals("waits before it starts", 30, s.getFrameBounds()[2]);
        s.advance((byte) 3);
        assertEquals(10, s.getFrameBounds()[2]);
        s.stopAnimation();
        s.advance((byte) 4);
        assertEquals("stopped on its frame", 10, s.getFrameBounds()[2]);
        // The copy shares the frames; rewind puts it back at the start of the sequence, so one
        // advance shows frame 2 while s stays stopped on frame 0.
        Sprite copy = s.copy();
        copy.rewind();
        copy.advance((byte) 5);
        assertEquals("a copy shares the frames but keeps its own place", 30, copy.getFrameBounds()[2]);
    }
}
