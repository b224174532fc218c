/**
 * Abstract animated value bound to one Sprite3 owner; subclasses supply update. Fields are read
 * and written through integer term codes: 1 and 0 are the two end values, and changing either
 * makes the owner recompute its bounds. Code 2 is the state, 3 and 4 are further values, and 5
 * reads the kind. Kinds 15 and 16 start both end values at the owner's x or y.
 */
public abstract class Tween {

	protected int valueC;
	protected int valueA;
	private int state = 18;
	protected int mode;
	protected int valueB;
	protected Sprite3 owner;
	protected int kind = 17;

	public Tween(Sprite3 owner, int kind) {
		this.owner = owner;
		this.kind = kind;
		// default values
		switch (kind) {
			case 15: {
				setValue(1, this.owner.position[0]);
				setValue(0, this.owner.position[0]);
			} break;
			case 16: {
				setValue(1, this.owner.position[1]);
				setValue(0, this.owner.position[1]);
			} break;
			default: {
				setValue(1, -1073741824);
				setValue(0, Integer.MAX_VALUE);
			} break;
		}
	}

	public boolean setValue(int term, int value) {
		switch (term) {
			case 1: this.valueA = value;
				if (this.owner != null) {
					owner.updateBounds();
				}
				return true;
			case 0: this.valueC = value;
				if (this.owner != null) {
					owner.updateBounds();
				}
				return true;
			case 2: this.state = value; return true;
			case 3: this.valueB = value; return true;
			case 4: this.mode = value; return true;
		}
		return false;
	}
	public int getValue(int term) {
		switch (term) {
			case 1: return this.valueA;
			case 0: return this.valueC;
			case 2: return this.state;
			case 3: return this.valueB;
			case 4: return this.mode;
			case 5: return this.kind;
		}
		return -1;
	}

	public abstract void update();
	protected final boolean notifyOwner(int state) {
		if (this.owner.listener != null) {
			// Without a listener, notifyOwner reports true.
			return this.owner.listener.onTweenEvent(this.owner, this.kind, state);
		}
		return true;
	}
	public final void invalidate() {
		this.owner = null;
	}
	public final boolean isValid() {
		if (this.owner != null) {
			return true;
		}
		return false;
	}
	public void bind(Sprite3 owner, int kind) {
		this.owner = owner;
		this.kind = kind;
		// bind reuses a tween for another owner, putting state back to 18 as in a new tween.
		this.state = 18;
	}
}
