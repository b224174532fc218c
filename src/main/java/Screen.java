/*
 * Declares what every game screen built on UiContainer must provide: init, load (which may throw
 * IOException), unload, activation, pause and cash queries, layout, exit, refresh and back-key
 * handling.
 */
import java.io.IOException;

public abstract class Screen extends UiContainer {
   private static int baseHeight = 240;

   public Screen() {
   }

   public Screen(int width, int height) {
      super(0, 0, width, height);
   }

   public abstract void init();

   public abstract void load() throws IOException;

   public abstract void unload();

   public abstract void setActive(boolean active);

   public abstract boolean isPaused();

   public abstract int getCash();

   public abstract void layout();

   public abstract void onExit();

   public abstract void refresh();

   public abstract boolean onBackKey();
}
