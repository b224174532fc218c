/*
 * A focusable button built as a small display tree. The root holds the ring container as its first
 * child, plus focusItem, whose model is swapped between the normal and pressed sprites; the root
 * is then wrapped as this panel's model. Changing either sprite rebuilds the rings from the union
 * of their bounds and shows them again only if the panel is focused. A fire release counts only
 * after a fire press has armed it, and it then reports event code 99 to the handler.
 */
import javax.microedition.lcdui.Canvas;

// Shows the normal sprite; while the panel has the focus, rings are drawn around the normal and pressed bounds.
// Pressing fire shows the pressed sprite; releasing it shows the normal sprite again and notifies the handler.
public final class SelectionPanel extends Sprite3 {
  private static int RING_COUNT=2;
  
  private Sprite3 rings,focusItem;
  private Sprite2 ring;
  private Renderable handler;
  private UiContainer root;
  private Sprite normal,pressed;
  
  public boolean active=true;
  private boolean focused=false;
  private boolean armed=false;
  public final boolean isActive() { return active; }
  public SelectionPanel(Renderable handler,Sprite normal,Sprite pressed) {
    this.normal=normal;
    this.pressed=pressed;
    this.handler=handler;
    root=new UiContainer();
    focusItem=new Sprite3(this.normal);
    root.addChild(focusItem);
    rebuildRings();
    setModel(new Sprite(root));
    Canvas2.register(pressed.getFrameBounds());
  }
  
  private final void rebuildRings() {
    if(rings!=null) {
      rings.remove();
    }
    UiContainer fresh=new UiContainer();
    // each ring lies one pixel further out than the previous one
    for(int i=0;i<RING_COUNT;i++) {
      // Ring i widens the union by i on each side, so a union of (10,20,50,30) gives (10,20,50,30)
      // and then (9,19,52,32).
      int[] bounds=Canvas2.union(normal.getFrameBounds(),pressed.getFrameBounds());
      this.ring=new Sprite2(
        bounds[0]-i,
        bounds[1]-i,
        bounds[2]+(i<<1),
        bounds[3]+(i<<1)
      );
      this.ring.setFillColor(Canvas2.ringColor);
      this.ring.filled=false;
      fresh.addChild(new Sprite3(new Sprite(this.ring)));
    }
    rings=fresh;
    // New rings start hidden; setNormal, setPressed and focus show them.
    rings.hide();
    root.insertChild(rings,0);
  }
  
  public final void setPressed(Sprite pressed) {
    // This is a reference check: the displayed sprite is replaced only if it is the old pressed
    // one, so a panel showing its normal sprite keeps it.
    if(focusItem.model==this.pressed) {
      focusItem.setModel(pressed);
    }
    this.pressed=pressed;
    rebuildRings();
    if(focused) {
      rings.show();
    }
  }
  
  public final void setNormal(Sprite normal) {
    if(focusItem.model==this.normal) {
      focusItem.setModel(normal);
    }
    this.normal=normal;
    rebuildRings();
    if(focused) {
      rings.show();
    }
  }
  public final Sprite getNormal() { return normal; }
  
  public final void focus() {
    rings.show();
    focused=true;
  }
  public final void unfocus() {
    rings.hide();
    // armed stays set, so a fire release after unfocus still notifies the handler.
    focusItem.setModel(normal);
    focused=false;
  }
  
  public final boolean onKeyPressed(int keyCode) {
    switch(Canvas2.config.getGameAction(keyCode)) {
      case Canvas.FIRE: {
          focusItem.setModel(pressed);
          armed=true;
          return true;
      }
      default: return false;
    }
  }
  
  public final boolean onKeyReleased(int keyCode) {
    if(armed==false) return false;
    switch(Canvas2.config.getGameAction(keyCode)) {
      case Canvas.FIRE: {
        focusItem.setModel(normal);
        handler.onEvent(this,99);
        armed=false;
        return true;
      } default: return false;
    }
  }
}
