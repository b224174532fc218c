/*
 * Paints a full-canvas background, then a border rectangle around the given area, then horizontal
 * lines on every second row whose colour moves in fixed point from startRgb toward endRgb, clamped
 * to 0–255. When the configured screen is smaller than the canvas, it also draws a two-pixel
 * bevelled frame. current and step are static, so every instance shares them; each constructor
 * recomputes step and each paint resets current before drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class GradientFrame implements Drawable {
  private static final long maxChannel=FixedMath.toFixed(255);
  private static int[] startRgb={ 0x20,0x10,0x07 };
  private static int[] endRgb={ 0x52,0x14,0x17 };
  private static int[] backgroundRgb={ 0x04,0x13,0x22 };
  private static int[] borderRgb={ 0x2A,0x00,0x00 };
  
  private static long[] current=new long[3];
  /* ^ store the currently drawn RGB values. Will gradually be incremented by step. */
  private static long[] step=new long[3];
    // ^ the amount to add after each line drawn (lines are drawn on every second row), in fixed point.
  
  public int[] getBounds() { return bounds; }  
  private int[] bounds={0,0,Canvas2.width,Canvas2.height};
  
  private static final void computeSteps() {
    for(int i=0;i<3;i++)
      // a line is drawn on every second row, so the change is spread over half the height.
      step[i]=FixedMath.divide(FixedMath.toFixed(endRgb[i]-startRgb[i]),FixedMath.toFixed(Config.height/2));
  }
  private int rect[];
  private int top,left,bottom,right;
  public GradientFrame(int x,int y,int width,int height) {
    rect=new int[]{x,y,width,height};
    top=y;  left=x;
    bottom=y+height;
    right=x+width;
    computeSteps();
  }
  public final boolean paint(Graphics g,int x,int y) {
    g.setColor(backgroundRgb[0],backgroundRgb[1],backgroundRgb[2]);
    g.fillRect(0,0,Canvas2.width,Canvas2.height);
    
    g.setColor(borderRgb[0],borderRgb[1],borderRgb[2]);
    // The border extends 4 pixels beyond the area on the left, right and top, and 12 pixels below
    // it.
    g.fillRect(left-4,top-4,rect[2]+8,rect[3]+4+12);
    
    current[0]=FixedMath.toFixed(startRgb[0]);
    current[1]=FixedMath.toFixed(startRgb[1]);
    current[2]=FixedMath.toFixed(startRgb[2]);
    
    for(int i=0;i<Canvas2.height;i+=2) {
      g.setColor((int)FixedMath.toInt(current[0]),(int)FixedMath.toInt(current[1]),(int)FixedMath.toInt(current[2]));
      g.drawLine(0,i,Canvas2.width,i);
        for(int j=0;j<3;j++) {
          current[j]+=step[j];
          // Clamping keeps toInt within the 0–255 range that setColor takes once the lines run
          // past the point where endRgb is reached.
          if(current[j]<0) {
            current[j]=0;
          } else if(current[j]>maxChannel) {
            current[j]=maxChannel;
          }
        }
    }

    if(Config.screenWidth < Canvas2.width || Config.screenHeight < Canvas2.height) {
      g.setColor(238,197,0);
      // The outer lines sit two pixels outside the area and the inner lines one pixel; the top
      // lines are lighter than the bottom ones.
      g.drawLine(left-2,top-2,right+1,top-2);
      g.setColor(199,153,0);
      g.drawLine(left-1,top-1,right,top-1);
      g.setColor(101,59,0);
      g.drawLine(left-2,bottom+1,right+1,bottom+1);
      g.setColor(127,81,0);
      g.drawLine(left-1,bottom,right,bottom);
      g.setColor(176,128,0);
      g.drawLine(left-2,top-2,left-2,bottom+1);
      g.setColor(113,78,0);
      g.drawLine(left-1,top-1,left-1,bottom);
      g.setColor(176,128,0);
      g.drawLine(right+1,top-2,right+1,bottom+1);
      g.setColor(113,78,0);
      g.drawLine(right,top-1,right,bottom);
    }
    return true;
  }
}
