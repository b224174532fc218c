// Shows the selected sprite with rings drawn around the selected and anchor bounds.
// Pressing fire shows the anchor; releasing it shows the selected sprite again and notifies the listener.
public final class SelectionPanel extends Sprite3 {
  private static int RING_COUNT=2;
  
  private Sprite3 rings,focusItem;
  private Sprite2 ring;
  private Renderable handlerList;
  private UiContainer root;
  private Sprite selected,anchor;
  
  public boolean active=true;
  private boolean paused=false;
  private boolean armed=false;
  public final boolean isActive() { return active; }
  public SelectionPanel(Renderable handlerList,Sprite selected,Sprite anchor) {
    this.selected=selected;
    this.anchor=anchor;
    this.handlerList=handlerList;
    root=new UiContainer();
    focusItem=new Sprite3(this.selected);
    root.addChild(focusItem);
    rebuildRings();
    setModel(new Sprite(root));
    Canvas2.register(anchor.getFrameBounds());
  }
  
  private final void rebuildRings() {
    if(rings!=null) {
      rings.remove();
    }
    UiContainer fresh=new UiContainer();
    // each ring lies one pixel further out than the previous one
    for(int i=0;i<RING_COUNT;i++) {
      int[] bounds=Canvas2.union(selected.getFrameBounds(),anchor.getFrameBounds());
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
    rings.stopAnim();
    root.insertChild(rings,0);
  }
  
  public final void setAnchor(Sprite anchor) {
    if(((Sprite3) focusItem).model==this.anchor) {
      ((Sprite3) focusItem).setModel(anchor);
    }
    this.anchor=anchor;
    rebuildRings();
    if(paused) {
      rings.startAnim();
    }
  }
  
  public final void setSelected(Sprite selected) {
    if(((Sprite3) focusItem).model==this.selected) {
      ((Sprite3) focusItem).setModel(selected);
    }
    this.selected=selected;
    rebuildRings();
    if(paused) {
      rings.startAnim();
    }
  }
  public final Sprite getSelected() { return selected; }
  
  public final void freeze() {
    rings.startAnim();
    paused=true;
  }
  public final void thaw() {
    rings.stopAnim();
    ((Sprite3) focusItem).setModel(selected);
    paused=false;
  }
  
  public final boolean onKeyPressed(int keyCode) {
    switch(Canvas2.config.getGameAction(keyCode)) {
      case 8: { // FIRE
          focusItem.setModel(anchor);
          armed=true;
          return true;
      }
      default: return false;
    }
  }
  
  public final boolean onKeyReleased(int keyCode) {
    if(armed==false) return false;
    switch(Canvas2.config.getGameAction(keyCode)) {
      case 8: { // FIRE
        focusItem.setModel(selected);
        handlerList.setValue(this,99);
        armed=false;
        return true;
      } default: return false;
    }
  }
}
