/*
 * Draws a non-negative integer as a row of fixed-width digit frames from one model sprite, where
 * setFrame(n) selects digit n. setValue, setSpacing, setAlignment and setModel change what is
 * shown and drop or rebuild the cached bounds. getBounds rebuilds them on demand, and paintAt
 * walks the digits from the highest place value down. Alignment 0 anchors the left edge at the
 * position, 1 the right edge and 2 the centre.
 */
import javax.microedition.lcdui.Graphics;

public final class NumberDisplay extends Sprite3 {
	private int alignment = 0;
	private int digits;
	private Sprite suffixImage;
	private Sprite3 suffixSprite;
	public int [] bounds;
	private int digitWidth;
	private int maxValue;
	private int value;
	private int spacing;
	public int hideLeadingZeros = 0;
	
	private int WRAP_MODE = 2;
	
	public NumberDisplay(int digits, Sprite model) {
		this(0, 0, digits, model);
	}
	public NumberDisplay(int x, int y, int digits, Sprite model) {
		super(x, y);
		// setModel runs before digits is assigned, so the width it stores is overwritten below.
		setModel(model);
		this.model.stopAnimation();
		this.maxValue = Canvas2.pow(10, digits);
		this.digits = digits;
		this.value = 0;
		this.model.updateFrame();
		this.digitWidth = this.model.getFrameBounds()[2];
		if (this.bounds == null) {
			this.bounds = new int [4];
		}
		this.bounds[2] = this.digitWidth * digits;
		this.bounds[3] = this.model.getFrameBounds()[3];
    
    setFlag(1024, false);
	}
	public final void setModel(Sprite model) {
		super.setModel(model);
		model.updateFrame();
		this.digitWidth = model.getFrameBounds()[2];
		getBounds();
		this.bounds[2] = this.digitWidth * this.digits;
		this.bounds[3] = model.getFrameBounds()[3];
		setSpacing(this.spacing);
	}
	public final void setValue(int value) {
        if(WRAP_MODE==2)
        {
          // Values wrap: with maxValue 1000, 1234 becomes 234, and a negative remainder such as -5
          // is raised to 0 below.
          this.value = value % this.maxValue ;
        }
        else
        {
          this.value = value;
          if(this.value >= this.maxValue)
          {
            // Otherwise values clamp to the largest value that fits, 999 when maxValue is 1000.
            this.value = (this.maxValue)-1;
          }
        }
        if(this.value < 0 )
        {
          this.value=0;
        }
        
		this.bounds = null;
	}
	public final void setSpacing(int spacing) {
		this.bounds = null;
		this.spacing = spacing;
		this.digitWidth = this.model.getFrameBounds()[2];
		// digitWidth includes the spacing, so each digit advances by the frame width plus the
		// spacing.
		this.digitWidth += spacing;
    if( this.suffixImage != null )
    {
      this.suffixSprite = new Sprite3(this.suffixImage);
      this.suffixSprite.setY(getBounds()[1]);
      this.bounds[2] = this.digitWidth * this.digits + this.suffixImage.getFrameBounds()[2];
    }
	}
	public final boolean paintAt(int px, int py, Graphics g) {

		int drawX = px;
			
		int placeValue = this.maxValue/10;
		int rem = this.value;
		int digit = 0;
		Sprite model = this.model;
		
		if (alignment == 2)
		{
			drawX -= getBounds()[2]/2;
			if( this.suffixImage == null )
			{
			   drawX += this.model.getFrameBounds()[2]/2;
			}
		}
		else
		if (alignment == 1)
		{
			drawX -= getBounds()[2];
			if( this.suffixImage == null )
			{
			   drawX += this.model.getFrameBounds()[2]/2;
			}
		}
		
		for (; placeValue >= 1; placeValue /= 10) {
			
			digit = rem / placeValue;
			rem -= (digit * placeValue);
			// With leading zeros hidden, a zero digit is skipped only while no higher digit was
			// non-zero and it is not the units digit. For 405 in three digits the middle 0 still
			// draws, because 405 is not below 100.
			if (hideLeadingZeros != 0 && placeValue != 1 && this.value < (placeValue*10) && digit <= 0 )
					continue;
			
			model.setFrame(digit);
			model.paint(g, drawX, py);
			drawX += this.digitWidth;
		}
		
		if (this.suffixImage != null) {
			this.suffixSprite.setY(getBounds()[1]);
			// suffix frame follows the last digit drawn
			switch (digit) {
				// digit still holds the units digit here, because the loop ends at place value 1.
				case 1: {
					this.suffixImage.setFrame(0);
				} break;
				case 2: {
					this.suffixImage.setFrame(1);
				} break;
				case 3: {
					this.suffixImage.setFrame(2);
				} break;
				default: {
					this.suffixImage.setFrame(3);
				} break;
			}
			// centre the suffix vertically against the digits
			this.suffixImage.paint(g, drawX, py 
					- (this.model.getFrameBounds()[3] - this.suffixImage.getFrameBounds()[3]) / 2);
		}
		return true;
	}
	public final int [] getBounds() {
		if (this.bounds != null) {
			// The cached path refreshes only the origin; width and height stay until bounds is set
			// to null.
			switch (this.alignment) {
				default: this.bounds[0] = this.position[0] + this.model.getFrameBounds()[0]; break;
				case 1: this.bounds[0] = this.position[0] - (this.bounds[2]); break;
				case 2: this.bounds[0] = this.position[0] - (this.bounds[2])/2; break;
			}
			
			this.bounds[1] = this.position[1] + this.model.getFrameBounds()[1];
			return this.bounds;
		}
		    
		this.bounds = new int [4];
		this.bounds[0] = this.position[0] + this.model.getFrameBounds()[0];
		this.bounds[1] = this.position[1] + this.model.getFrameBounds()[1];
		int digitsDisplayed = digits;
		if (this.hideLeadingZeros == 1)
		{
		  int i=1;
		  int rem = this.value;
		  // Counts the digits of value, so 45 gives 2 and 0 gives 1.
		  while (rem >= 10)
		  {
        rem = rem / 10;
        i++;
		  }
		  digitsDisplayed = i;
		}
		
		// The last digit has no trailing spacing, so one spacing is taken off the width.
		this.bounds[2] = digitsDisplayed * this.digitWidth - this.spacing;
		this.bounds[3] = this.model.getFrameBounds()[3];
		
		//center
		if (this.alignment == 2)
			this.bounds[0] = this.position[0] - (this.bounds[2])/2;
		else
		// alignment == 1 -> right
		if (this.alignment == 1)
			this.bounds[0] = this.position[0] - (this.bounds[2]);
		
		return this.bounds;
		
	}
	public final void setAlignment(int alignment) {
		this.alignment = alignment;
		this.bounds = null;
	}

}
