/*
 * Places and animates one sprite instance over a Sprite model. The model supplies the frames and
 * bounds; this object holds the position, bit flags, timers and optional X and Y tweens. tick
 * counts down the lifetime and event timers, updates tweens, tells the listener, advances the
 * model along its next chain and applies edge rules. paint draws at position plus offset, with
 * optional blinking. Both can end in deactivate or detach, which clear bit 64, drop the tweens and
 * listener, and report to the owner through onRemoved.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite3 {
   /**
    * Slots in use: 0 and 1 are the horizontal and vertical edge modes, 2 is the blink counter, 3
    * the blink period, 5 the last frame given to tick, and 6 the tag sent when timers[1] fires.
    */
   private byte[] animBytes;
   /**
    * Slot 0 is the lifetime countdown, slot 1 the event countdown, and slot 2 the id set by setId.
    */
   public short[] timers;
   public Sprite3 previous;
   public Sprite3 next;
   public Sprite model;
   public Tween tweenX;
   public Tween tweenY;
   /**
    * Bounds widened by updateBounds to cover the whole tween range.
    */
   private int[] paddedBounds;
   /**
    * Anchor point; the model's frame offsets are added to it to get the bounds.
    */
   public final int[] position;
   /**
    * Position copied at the start of each tick; wrapping moves it by the same amount as position.
    */
   private int[] lastPosition;
   private int[] snapshot;
   /**
    * getBounds and getDefaultBounds return these same arrays and overwrite them on every call, so
    * read the values before calling again.
    */
   private int[] screenBounds;
   private int[] frameBounds;
   public int zOrder;
   /**
    * Bits in use: 1 visible, 64 active, 1024 set by remove, 4096 set by show and cleared by hide,
    * 65536 and 131072 allow the X and Y tweens to update.
    */
   int flags;
   public Object userData;
   public Renderable listener;

   public Sprite3() {
      this(0, 0, Sprite.DEFAULT);
   }

   public Sprite3(Sprite model) {
      this(0, 0, model);
   }

   public Sprite3(int x, int y) {
      this(x, y, Sprite.DEFAULT);
   }

   public Sprite3(int x, int y, Sprite model) {
      this.animBytes = new byte[7];
      this.timers = new short[3];
      this.paddedBounds = new int[]{0, 0, 0, 0};
      this.position = new int[]{0, 0};
      this.lastPosition = new int[]{0, 0};
      this.snapshot = new int[2];
      this.screenBounds = new int[]{0, 0, 0, 0};
      this.frameBounds = new int[4];
      this.zOrder = Integer.MAX_VALUE;
      this.flags = 4396353;
      this.position[0] = x;
      this.position[1] = y;
      this.lastPosition[0] = x;
      this.lastPosition[1] = y;
      this.model = model;
      this.tweenX = null;
      this.tweenY = null;
      // Called only after every field is set; a null model throws a NullPointerException here.
      this.model.onAttach();
   }

   /**
    * Unlike the constructor, this does not call onAttach; it only notifies the listener.
    */
   public void setModel(Sprite model) {
      this.model = model;
      if (this.listener != null) {
         this.listener.onModelChanged(this, model);
      }

   }

   public final void setFlag(int mask, boolean enabled) {
      if (enabled) {
         this.flags |= mask;
      } else {
         this.flags &= ~mask;
      }

   }

   public final boolean hasFlag(int mask) {
      return (this.flags & mask) > 0;
   }

   /**
    * Returns false without drawing when bit 64 is clear. A sprite that is hidden but active
    * returns true, and a failed model paint detaches it.
    */
   public final boolean paint(int offsetX, int offsetY, Graphics g) {
      boolean alive = true;
      if ((this.flags & 64) == 0) {
         return false;
      } else {
         // Blinking: toggle visibility every animBytes[3] frames
         if (this.animBytes[3] > 0) {
            ++this.animBytes[2];
            if (this.animBytes[2] % this.animBytes[3] == 0) {
               if ((this.flags & 1) > 0) {
                  this.flags &= -2;
               } else {
                  this.flags |= 1;
               }
            }
         }

         if ((this.flags & 1) > 0) {
            alive = this.paintAt(this.position[0] + offsetX, this.position[1] + offsetY, g);
         }

         if (!alive) {
            this.detach(this.listener);
         }

         return alive;
      }
   }

   /**
    * If the model fails to paint, the sprite is deactivated and false is returned.
    */
   protected boolean paintAt(int x, int y, Graphics g) {
      if (!this.model.paint(g, x, y)) {
         return this.deactivate();
      } else {
         return true;
      }
   }

   boolean tick(byte frame) {
      this.animBytes[5] = frame;
      if ((this.flags & 64) == 0) {
         return false;
      } else {
         // Refreshes frameBounds and records lastPosition before anything in this tick can move
         // the sprite.
         this.getDefaultBounds();
         this.lastPosition[0] = this.position[0];
         this.lastPosition[1] = this.position[1];
         // The countdown runs only while positive. setLifetime(3) survives two ticks and
         // deactivates on the third.
         if (this.timers[0] > 0 && --this.timers[0] <= 0) {
            return this.deactivate();
         } else {
            // Fires once when it reaches 0, passing the tag from animBytes[6]; it counts down only
            // while a listener is set.
            if (this.listener != null && this.timers[1] > 0 && --this.timers[1] <= 0) {
               this.listener.onEvent(this, this.animBytes[6]);
            }

            if (this.tweenX != null && (this.flags & 65536) > 0) {
               this.tweenX.update();
            }

            if (this.tweenY != null && (this.flags & 131072) > 0) {
               this.tweenY.update();
            }

            if (this.listener != null) {
               this.listener.onFrame(this);
            }

            if (!this.isAlive()) {
               return this.deactivate();
            } else {
               // When an unlocked model finishes, the sprite rewinds and switches to model.next;
               // with no next model it deactivates.
               if (!this.model.locked && !this.model.advance(frame)) {
                  Sprite nextModel;
                  if ((nextModel = this.model.next) == null) {
                     return this.deactivate();
                  }

                  nextModel.rewind();
                  this.setModel(nextModel);
               }

               // Horizontal edge handling: 7 wraps, 9 clamps, 19 discards
               switch(this.animBytes[0]) {
               case 7:
                  if (this.position[0] < ((int[])null)[0]) {
                     this.position[0] += ((int[])null)[2] - ((int[])null)[0];
                     this.lastPosition[0] += ((int[])null)[2] - ((int[])null)[0];
                  } else if (this.position[0] > ((int[])null)[2]) {
                     this.position[0] -= ((int[])null)[2] - ((int[])null)[0];
                     this.lastPosition[0] -= ((int[])null)[2] - ((int[])null)[0];
                  }
                  break;
               case 8:
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               case 18:
               default:
                  break;
               case 9:
                  if (this.position[0] < ((int[])null)[0]) {
                     this.position[0] = ((int[])null)[0];
                  } else if (this.position[0] > ((int[])null)[2]) {
                     this.position[0] = ((int[])null)[2];
                  }
                  break;
               case 19:
                  if (this.position[0] < ((int[])null)[0] || this.position[0] > ((int[])null)[2]) {
                     return this.deactivate();
                  }
               }

               // Vertical edge handling: 7 wraps, 9 clamps, 19 discards
               switch(this.animBytes[1]) {
               case 7:
                  if (this.position[1] < ((int[])null)[1]) {
                     this.position[1] += ((int[])null)[3] - ((int[])null)[1];
                     this.lastPosition[1] += ((int[])null)[3] - ((int[])null)[1];
                  } else if (this.position[1] > ((int[])null)[3]) {
                     this.position[1] -= ((int[])null)[3] - ((int[])null)[1];
                     this.lastPosition[1] -= ((int[])null)[3] - ((int[])null)[1];
                  }
                  break;
               case 8:
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               case 18:
               default:
                  break;
               case 9:
                  if (this.position[1] < ((int[])null)[1]) {
                     this.position[1] = ((int[])null)[1];
                  } else if (this.position[1] > ((int[])null)[3]) {
                     this.position[1] = ((int[])null)[3];
                  }
                  break;
               case 19:
                  if (this.position[1] < ((int[])null)[1] || this.position[1] > ((int[])null)[3]) {
                     return this.deactivate();
                  }
               }

               return true;
            }
         }
      }
   }

   /**
    * Always returns false, so callers can return its result directly.
    */
   final boolean deactivate() {
      this.detach(this.listener);
      return false;
   }

   /**
    * Subclasses can override this to end the sprite during tick; the base version keeps it alive.
    */
   public boolean isAlive() {
      return true;
   }

   public final void setTweenX(Tween tween) {
      // Rejects a tween that is no longer valid. The old tween is invalidated before replacement,
      // the new one is applied at once, and null simply clears it.
      if (tween != null && !tween.isValid()) {
         throw new NullPointerException();
      } else {
         if (this.tweenX != null) {
            this.tweenX.invalidate();
         }

         this.tweenX = tween;
         if (this.tweenX != null) {
            this.tweenX.update();
         }

      }
   }

   public final void setTweenY(Tween tween) {
      // Same rules as setTweenX, for the Y axis.
      if (tween != null && !tween.isValid()) {
         throw new NullPointerException();
      } else {
         if (this.tweenY != null) {
            this.tweenY.invalidate();
         }

         this.tweenY = tween;
         if (this.tweenY != null) {
            this.tweenY.update();
         }

      }
   }

   public final void setX(int x) {
      // Moves the sprite so its left bounds edge lands on x. With a frame offset of -8, setX(20)
      // sets the position to 28.
      int offset = this.getBounds()[0] - this.position[0];
      this.position[0] = x - offset;
   }

   public final void setRight(int right) {
      // Keeps the frame offset, so the right edge lands on the given value. With offset -8 and
      // width 16, setRight(0) sets the position to -8.
      int offset = this.getBounds()[0] + this.getBounds()[2] - this.position[0];
      this.position[0] = right - offset;
   }

   public final void setY(int y) {
      int offset = this.getBounds()[1] - this.position[1];
      this.position[1] = y - offset;
   }

   public final void setBottom(int bottom) {
      int offset = this.getBounds()[1] + this.getBounds()[3] - this.position[1];
      this.position[1] = bottom - offset;
   }

   /**
    * Widens the bounds to cover the whole tween range. For example: position 50, bounds 42 to 58
    * and an X tween from 50 to 100 give a left of 42 and a width of 66. An axis with no tween
    * keeps the plain bounds. The position is then saved in snapshot.
    */
   public final void updateBounds() {
      int minX = this.position[0];
      int maxX = this.position[0];
      if (this.tweenX != null) {
         minX = this.tweenX.getValue(1);
         maxX = this.tweenX.getValue(0);
      }

      int minY = this.position[1];
      int maxY = this.position[1];
      if (this.tweenY != null) {
         minY = this.tweenY.getValue(1);
         maxY = this.tweenY.getValue(0);
      }

      int leftInset = this.position[0] - this.getBounds()[0];
      int topInset = this.position[1] - this.getBounds()[1];
      int rightInset = this.getRight() - this.position[0];
      int bottomInset = this.getBottom() - this.position[1];
      this.paddedBounds[0] = minX - leftInset;
      this.paddedBounds[1] = minY - topInset;
      this.paddedBounds[2] = maxX + rightInset - this.paddedBounds[0];
      this.paddedBounds[3] = maxY + bottomInset - this.paddedBounds[1];
      if (this.tweenX == null) {
         this.paddedBounds[0] = this.getBounds()[0];
         this.paddedBounds[2] = this.getBounds()[2];
      }

      if (this.tweenY == null) {
         this.paddedBounds[1] = this.getBounds()[1];
         this.paddedBounds[3] = this.getBounds()[3];
      }

      this.snapshot[0] = this.position[0];
      this.snapshot[1] = this.position[1];
   }

   boolean canTick(byte frame) {
      // Depends only on bit 64; the frame is ignored.
      return (this.flags & 64) == 0 ? false : true;
   }

   /**
    * Takes the owner as a parameter because the listener field is cleared first. onRemoved runs
    * last, after the tweens are dropped and bit 64 is cleared.
    */
   void detach(Renderable owner) {
      this.listener = null;
      if (this.tweenX != null) {
         this.tweenX.invalidate();
         this.tweenX = null;
      }

      if (this.tweenY != null) {
         this.tweenY.invalidate();
         this.tweenY = null;
      }

      this.flags &= -65;
      if (owner != null) {
         owner.onRemoved(this);
      }

   }

   public int[] getBounds() {
      int[] bounds;
      // When the model has no frame bounds, falls back to its default bounds; both results are
      // moved by position.
      if ((bounds = this.model.getFrameBounds()) == null) {
         return this.getDefaultBounds();
      } else {
         this.screenBounds[0] = bounds[0] + this.position[0];
         this.screenBounds[1] = bounds[1] + this.position[1];
         this.screenBounds[2] = bounds[2];
         this.screenBounds[3] = bounds[3];
         return this.screenBounds;
      }
   }

   public final int getLeft() {
      return this.getBounds()[0];
   }

   public final int getRight() {
      return this.getBounds()[0] + this.getBounds()[2];
   }

   public final int getTop() {
      return this.getBounds()[1];
   }

   public final int getBottom() {
      return this.getBounds()[1] + this.getBounds()[3];
   }

   public final int[] getDefaultBounds() {
      int[] bounds = this.model.defaultBounds;
      this.frameBounds[0] = bounds[0] + this.position[0];
      this.frameBounds[1] = bounds[1] + this.position[1];
      this.frameBounds[2] = bounds[2];
      this.frameBounds[3] = bounds[3];
      return this.frameBounds;
   }

   /**
    * Stops any blinking and makes the sprite visible; hide reverses both bits.
    */
   public final void show() {
      this.flags |= 1;
      this.animBytes[3] = 0;
      this.flags |= 4096;
   }

   public final void setBlinkPeriod(int delay) {
      this.animBytes[2] = 0;
      // The value is cast to byte, so 0 or anything that wraps to a negative, such as 200, turns
      // blinking off.
      this.animBytes[3] = (byte)delay;
      this.flags |= 1;
   }

   public final void hide() {
      this.flags &= -2;
      this.animBytes[3] = 0;
      this.flags &= -4097;
   }

   public void remove() {
      this.detach(this.listener);
      // Bit 1024 is set after the detach.
      this.flags |= 1024;
   }

   public final void setId(short value) {
      this.timers[2] = value;
   }

   public void onKeyDown(int keyCode) {
   }

   public void onKeyUp(int keyCode) {
   }

   public final void setLifetime(short value) {
      // A value of 0 becomes 1, so the sprite ends on the next tick; negative values never count
      // down.
      if (value == 0) {
         this.timers[0] = 1;
      } else {
         this.timers[0] = value;
      }
   }

   public final void setTimerAndTag(int ticks, byte tag) {
      // Ticks are cut down to a short; the tag is sent when the countdown reaches 0.
      this.timers[1] = (short)ticks;
      this.animBytes[6] = tag;
   }

   protected boolean dispatchEvent(int event, int x, int y) {
      // Forwards the event only when a listener is set and the point lies inside the default
      // bounds; otherwise returns false.
      return this.listener != null && Canvas2.contains(x, y, this.getDefaultBounds()) ? this.listener.onPointerEvent(this, event, x, y) : false;
   }
}
