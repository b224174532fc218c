/*
 * Holds Sprite3 children in a doubly linked list kept in ascending zOrder: firstChild is the head,
 * each child's previous link leads toward the tail, and next leads back toward the head. Painting
 * and ticking walk from the head, so higher zOrder draws on top. dispatchEvent walks from the
 * tail, so the topmost child sees input first; lastChild caches that tail and is reset whenever
 * the list changes. Bounds come from fixed values or from the union of the children's bounds.
 */
import javax.microedition.lcdui.Graphics;

public class UiContainer extends Sprite3 implements Drawable {

	private int [] bounds;
	private int [] fixedBounds;
	private int [] clipBounds;
	private int [] pendingClip;
	private int [] childBounds;
	private int [] background;
	private int [] clipRect = new int [4];
	private int offsetX;
	private int offsetY;
	private byte paintCount;
	private Sprite3 firstChild;
	private Sprite3 lastChild;
	private boolean persistent;
	private boolean initialized = false;
	public static int paintOnce = 1;

	/**
	 * 804001 means no countdown; any other positive value counts down once per unfrozen paint and
	 * stops painting at 0.
	 */
	public int countdown = 804001;
	
	static final int [] EMPTY_BOUNDS = new int [] {0,0,0,0};

	public UiContainer() {
	}

	public UiContainer(int x, int y, int w, int h) {
		super(new Sprite());
		// A container built with a rectangle keeps it as fixed bounds and clip, so adding children
		// does not relayout it.
		this.fixedBounds = new int [] {x,y,w,h};
		this.bounds = new int [] {x,y,w,h};
		this.clipBounds = new int [] {x,y,w,h};
		applyBounds(new int [] {x,y,w,h});
	}

	private void applyBounds(int [] bounds) {
		if (model == Sprite.EMPTY) {
			Renderable listener = this.listener;
			// setModel runs with the listener detached, and the listener is put back afterwards.
			this.listener = null;
			setModel(new Sprite());
			this.listener = listener;
		}
		model.setDrawBounds(bounds);
		model.setHitBounds(bounds);
	}

	public final void setBackground(int [] background) {
		this.background = background;
	}
	public final int [] getBackground() {
		return this.background;
	}
	public int [] getBounds() {
		moveBounds(position[0], position[1]);
		return getRealBounds();
	}
	private int [] getRealBounds() {
		if (this.bounds != null) {
			return this.bounds;
		}
		return EMPTY_BOUNDS;
	}

	public final void addChild(Sprite3 child) {
		insertChild(child, child.zOrder);
	}
	public final void insertChild(Sprite3 child, int order) {
		lastChild = null;
		child.zOrder = order;
		// Walks from the head and places the child just head-side of the first node with a higher
		// zOrder, or on the tail if there is none. Head B3 then A5, inserting D4, gives B3, D4,
		// A5; equal orders go after existing ones.
		if (this.firstChild != null) {
			for (Sprite3 p = this.firstChild; p != null; p = p.previous) {
				if (p.zOrder > order) {
					child.previous = p;
					child.next = p.next;
					if (child.next != null) {
						child.next.previous = child;
					}
					p.next = child;
					
					if (this.firstChild == p) {
						this.firstChild = child;
					}
					break;
				} else if (p.previous == null) {
					p.previous = child;
					child.next = p;
					child.previous = null;
					break;
				}
			}
		} else {
			this.firstChild = child;
			child.previous = null;
			child.next = null;
		}
		if (this.fixedBounds == null) {
			relayout();
		}
		// Flag 2048 is set while a child is linked into a container; removeChild and clear unset
		// it.
		child.flags |= 2048;
	}
	public final void removeChild(Sprite3 child) {
		if (child.next != null) {
			child.next.previous = child.previous;
		}
		if (child.previous != null) {
			child.previous.next = child.next;
		}
		if (this.firstChild == child) {
			// Removing the head makes its tail-side neighbour the new head.
			this.firstChild = child.previous;
		}
		lastChild = null;
		child.next = child.previous = null;
		child.flags &= (~2048);
	}
	final void detach(Renderable listener) {
		super.detach(listener);
		for (Sprite3 p = this.firstChild; p != null; ) {
			// The tail-side link is read before removeChild clears it.
			Sprite3 prev = p.previous;
			p.detach(p.listener);
			removeChild(p);
			p = prev;
		}
	}

	public final boolean canTick(byte time) {
		for (Sprite3 p = this.firstChild; p != null; p = p.previous) {
			// Children's results are ignored; only the container's own result is returned.
			if ((p.flags & 0x100) > 0 && (p.flags & 0x400) > 0) {
				p.canTick(time);
			}
		}
		return super.canTick(time);
	}
	public final boolean tick(byte time) {
		for (Sprite3 p = this.firstChild; p != null; p = p.previous) {
			if ((p.flags & 0x400) > 0) {
				p.tick(time);
			}
		}
		return super.tick(time);
	}

	public boolean paint(Graphics g, int x, int y) {
		this.paintCount++;
		return paintAt(x + position[0], y + position[1], g);
	}

	public void clear() {
		for (Sprite3 p = this.firstChild; p != null; ) {
			Sprite3 child = p;
			p = p.previous;
			child.next = child.previous = null;
			child.flags &= (~2048);
		}
		this.firstChild = null;
		lastChild = null;
	}

	public boolean paintAt(int x, int y, Graphics g) {
		if (!Canvas2.frozen) {
    		if (countdown == 0 && (!this.persistent || !Canvas2.showPersistent)) {
    			// the countdown has run out: this container is no longer painted
    			return true;
    		}
    		if (countdown != 804001 && countdown > 0) {
    			countdown--;
    		}
    	}
		
		// offsetX and offsetY hold the parent's paint origin, which is used to place the
		// background fill.
		this.offsetX = x - position[0];
		this.offsetY = y - position[1];
		int [] backupClip = Canvas2.clip;
		if (this.clipBounds != null) {
			int sx = 0;
			int sy = 0;
			int sw = 0;
			int sh = 0;
			int [] clip;
			// A pending clip serves one paint only: it is copied so the caller's array is not
			// shifted, and it is cleared afterwards.
			if (this.pendingClip == null) {
				// reuse the scratch rectangle, moved to the paint origin
				this.clipRect[0] = this.clipBounds[0] + x;
				this.clipRect[1] = this.clipBounds[1] + y;
				this.clipRect[2] = this.clipBounds[2];
				this.clipRect[3] = this.clipBounds[3];
				clip = this.clipRect;
			} else {
				clip = new int [4];
				System.arraycopy(this.pendingClip, 0, clip, 0, 4);
				clip[0] += x;
				clip[1] += y;
			}
			int [] current = Canvas2.clip;
			// Intersects this clip with the current one and clamps negatives to 0: {10,10,100,50}
			// against {0,0,80,240} gives {10,10,70,50}.
			sx = (clip[0] > current[0] ? clip[0] : current[0]);
			sy = (clip[1] > current[1] ? clip[1] : current[1]);
			sw = (clip[0] + clip[2] < current[0] + current[2] ? clip[0] + clip[2] - sx : current[0] + current[2] - sx);
			sh = (clip[1] + clip[3] < current[1] + current[3] ? clip[1] + clip[3] - sy : current[1] + current[3] - sy);
			clip[0] = (sx > 0 ? sx : 0);
			clip[1] = (sy > 0 ? sy : 0);
			clip[2] = (sw > 0 ? sw : 0);
			clip[3] = (sh > 0 ? sh : 0);
			// Nested containers read Canvas2.clip as the current clip, so it is restored after the
			// children paint.
			Canvas2.clip = clip;
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			this.pendingClip = null;
			if (this.background != null) {
				g.setColor(this.background[0], this.background[1], this.background[2]);
				g.fillRect(clip[0], clip[1], clip[2], clip[3]);
			}
		}
		if (this.background != null && this.bounds != null && this.clipBounds == null) {
			int [] bounds = getBounds();
			g.setColor(this.background[0], this.background[1], this.background[2]);
			g.fillRect(bounds[0] + this.offsetX, bounds[1] + this.offsetY, bounds[2], bounds[3]);
		}
		if (this.model != Sprite.EMPTY) {
			super.paintAt(x, y, g);
		}
		for (Sprite3 p = this.firstChild; p != null; ) {
			Sprite3 prev = p.previous;
			// A child whose paint returns false is deactivated and removed; its tail-side link was
			// saved first.
			boolean keep = p.paint(x, y, g);
			if (!keep) {
				p.deactivate();
				removeChild(p);
			}
			p = prev;
		}
		if (this.clipBounds != null) {
			Canvas2.clip = backupClip;
			g.setClip(backupClip[0], backupClip[1], backupClip[2], backupClip[3]);
		}
		return true;
	}

	public boolean dispatchEvent(int type, int x, int y) {
		// Children get container-local coordinates, but the fallback to the container itself gets
		// the original ones.
		int rx = (x - position[0]);
		int ry = (y - position[1]);
		if (this.lastChild == null) {
			Sprite3 p = this.firstChild;
			while(p != null && p.previous != null) {
				p = p.previous;
			}
			this.lastChild = p;
		}
		for (Sprite3 p = this.lastChild; p != null; p = p.next) {
			// Children without flag 4194304 are skipped, and the first child that handles the
			// event ends the search.
			if (!p.hasFlag(4194304)) continue;
			if (p.dispatchEvent(type, rx, ry)) {
				return true;
			}
		}
		return super.dispatchEvent(type, x, y);
	}

	public final void flush() {
		for (Sprite3 p = this.firstChild; p != null; p = p.previous) {
			if (p instanceof UiContainer) {
				((UiContainer) p).flush();
			}
			// Nested containers flush their own children before this child's model is cleared.
			p.model.clear();
		}
	}

	public final void setClipRect(int px, int py, int width, int height) {
		this.clipBounds = new int [4];
		this.clipBounds[0] = px;
		this.clipBounds[1] = py;
		this.clipBounds[2] = width;
		this.clipBounds[3] = height;
	}
	public final void setClipBounds(int [] bounds) {
		this.clipBounds = bounds;
	}
	public final int [] getClipBounds() {
		return this.clipBounds;
	}
	public final void setPendingClip(int [] clip) {
		this.pendingClip = clip;
	}

	private void moveBounds(int x, int y) {
		if (this.fixedBounds != null) {
			// Only the origin follows the position; width and height stay as last set.
			this.bounds[0] = this.fixedBounds[0] + x;
			this.bounds[1] = this.fixedBounds[1] + y;
			return;
		}
		if (this.childBounds != null) {
			this.bounds[0] = this.childBounds[0] + x;
			this.bounds[1] = this.childBounds[1] + y;
		}
	}
	public final void relayout() {
		if (this.childBounds == null) {
			this.childBounds = new int [4];
			this.bounds = new int [4];
		}
		Sprite3 p;
		// With no children, the earlier bounds are left as they were.
		if ((p = this.firstChild) == null) {
			return;
		}
		System.arraycopy(p.getBounds(), 0, this.childBounds, 0, 4);
		for (p = p.previous; p != null; p = p.previous) {
			this.childBounds = Canvas2.union(this.childBounds, p.getBounds());
		}
		System.arraycopy(this.childBounds, 0, this.bounds, 0, 4);
		// The union also becomes the model's draw and hit rectangle before moveBounds adds the
		// position.
		applyBounds(Canvas2.createRect(this.childBounds[0], this.childBounds[1], this.childBounds[2], this.childBounds[3]));
		moveBounds(position[0], position[1]);
	}
	
	public final void sortChildren() 
	{
		if( this.firstChild == null )
		{
			return;
		}
		
		Sprite3 sprite = this.firstChild.previous;
		Sprite3 spriteBelow;
		Sprite3 spriteAbove;
		
	
		while( sprite != null )
		{
			// the sprite towards the head has a higher order: move this one towards the head
			if( sprite.next.zOrder > sprite.zOrder )
			{
				spriteBelow = sprite.previous;
				spriteAbove = sprite.next;
				
                // walk towards the head past every sprite with a higher order
				while( spriteAbove != null && spriteAbove.zOrder > sprite.zOrder )
				{
					spriteAbove = spriteAbove.next;
				}
				
				sprite.next.previous = sprite.previous;
                if( sprite.previous != null )
                {
				  sprite.previous.next = sprite.next;
                }
				
				// No node toward the head has a lower or equal zOrder, so the sprite becomes the
				// new head. Head B3, A5, tail C2 ends as C2, B3, A5.
				if( spriteAbove == null )
				{
					sprite.next = null;
					sprite.previous = this.firstChild;
					this.firstChild.next = sprite;
					this.firstChild = sprite;
				}
				else
				{
					sprite.previous = spriteAbove.previous;
					sprite.next = spriteAbove;
					spriteAbove.previous = sprite;
					sprite.previous.next = sprite;
				}
				
				// Resumes from the node that was on the tail side of the moved sprite.
				sprite = spriteBelow;
				
			}
			else
			{
				sprite = sprite.previous;
			}
		}
		
		// The tail may have changed, so the event cache is reset.
		this.lastChild = null;
	}

}
