/**
 * Moves its owner's x position (kind 15) or y position along one axis in fixed-point units, adding
 * velocity on each update and bouncing between minBound and maxBound. update reloads from the
 * owner, applies acceleration within the speed limits, steps, handles the edges and writes the
 * pixel value back. A false reply from notifyOwner ends the update before anything is written.
 * Once bounces exceed maxBounces, mode picks wrapping (7), stopping (9) or widening the bound to
 * the canvas limit.
 */
public final class BoundedSprite extends Tween{
	private int bounceCount = 0, acceleration, pixelPosition, position, velocity;
	private int minBound, maxBound, maxSpeed = Canvas2.upperLimit, minSpeed = 0, maxBounces = 127;
	
	public BoundedSprite(Sprite3 owner, int property) {
        super(owner, property);
        init(owner, property);
	}
	
	public final void init(Sprite3 owner, int property)	{
		super.bind(owner, property);
		valueB = 0; velocity = 0;
		valueA = Integer.MIN_VALUE; valueC = Integer.MAX_VALUE;
		minBound = Canvas2.lowerLimit; maxBound = Canvas2.upperLimit; mode = 10; maxBounces = 127;
		position = ((property == 15) ? Canvas2.toFixed(owner.position[0]) : Canvas2.toFixed(owner.position[1]));
	}
	
    public final void update() {
    	if (velocity == 0 || owner == null)
    		return;
    	
    	if (kind == 15) {
    		// Reload from the owner only when its pixel position differs from the last write, so
    		// moves made elsewhere are kept.
    		if (pixelPosition != owner.position[0])
    			position = Canvas2.toFixed(owner.position[0]);
    	}
    	else if (pixelPosition != owner.position[1]) {
    		position = Canvas2.toFixed(owner.position[1]);
    	}
        
    	// Acceleration adds to the speed in the direction of travel, then the magnitude is clamped
    	// between minSpeed and maxSpeed; velocity -5, acceleration 2 and maxSpeed 6 give -7,
    	// clamped to -6.
    	if (acceleration != 0) {
			if (velocity >= 0) {
    			velocity += acceleration;
    			if (velocity > maxSpeed)
    				velocity = maxSpeed;
    			else if (velocity < minSpeed)
    				velocity = minSpeed;
    		}
    		else {
    			velocity -= acceleration;
    			if (velocity < 0 - maxSpeed)
    				velocity = 0 - maxSpeed;
    			else if (velocity > 0 - minSpeed)
    				velocity = 0 - minSpeed;
    		}
    	}

    	position += velocity;
    	
    	// a bounce limit of 127 means the sprite keeps bouncing forever
    	if (position <= minBound && velocity < 0) {
    		bounceCount++;
    		if (bounceCount > maxBounces && maxBounces != 127) {
    			switch (mode) {
    			case 7:
    				int edge = minBound;
    				if (!notifyOwner(7)) return;
    				if (velocity < 0)
    					position = maxBound + (position - edge);
    				break;
    			case 9:
    				position = minBound;
    				if (!notifyOwner(9)) return;
    				velocity = 0;
    				break;
    			default:
    				minBound = Canvas2.lowerLimit;
    				if (!notifyOwner(10)) return;
    			}
    		}
    		else {
    			// A plain bounce pins the position to the edge and makes the velocity positive;
    			// the owner is told 1 here and 0 at the top edge.
    			position = minBound;
    			velocity = Math.abs(velocity);
    			if (!notifyOwner(1)) return;
    		}
    	}
    	else if (position >= maxBound && velocity > 0) {
    		bounceCount++;
    		if (bounceCount > maxBounces && maxBounces != 127) {
    			switch (mode) {
    			case 7:
    				int edge = maxBound;
    				if (!notifyOwner(7)) return;
    				if (velocity > 0)
    					position = minBound + (position - edge);
    				break;
    			case 9:
    				position = maxBound;
    				if (!notifyOwner(9)) return;
    				velocity = 0;
    				break;
    			default:
    				maxBound = Canvas2.upperLimit;
    				if (!notifyOwner(10)) return;
    			}
    		}
    		else {
	    		position = maxBound;
	    		velocity = 0 - velocity;
	    		if (!notifyOwner(0)) return;
    		}
    	}
	
    	writePosition();
	}
    
    private final void writePosition() {
    	// pixelPosition records what was written so the next update can detect outside moves.
    	pixelPosition = Canvas2.fromFixed(position);
    	if (getValue(5) == 15)
			owner.position[0] = pixelPosition;
    	else
    		owner.position[1] = pixelPosition;
    }
    
    public final int getValue(int target) {
		switch (target)	{
			case 3: return Canvas2.fromFixed(velocity);
			case 10220220: return velocity;
			case 2212041: return position;
			case 10220222: return maxBounces;
			default: return super.getValue(target);
		}
	}
	
	/**
	 * Keys 0 and 1 take bounds in pixels and key 3 takes a pixel velocity, each converted to fixed
	 * point; the raw keys take fixed-point values; unknown keys go to Tween and still report true.
	 */
	public final boolean setValue(int target, int value) {
		switch (target)	{
			case 0:
				valueC = value;
				maxBound = Canvas2.toFixed(value);
				return true;
			case 1:
				valueA = value;
				minBound = Canvas2.toFixed(value);
				return true;
			case 3:
				velocity = Canvas2.toFixed(value);
				return true;
			case 905071: acceleration = value; return true;
			case 905072: maxSpeed = Math.abs(value); return true;
			case 1110031: minSpeed = Math.abs(value); return true;
			case 10220220: velocity = value; return true;
			case 2212041: position = value; return true;
			case 10220222: maxBounces = value; return true;
			default: super.setValue(target, value); return true;
		}
	}
	
    public final void snapToBound() {
    	// A zero velocity snaps to minBound.
    	if (velocity > 0) {
    		position = maxBound;
    		writePosition();
    	}
    	else {
    		position = minBound;
    		writePosition();
    	}
    }
}
