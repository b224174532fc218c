import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet {
  private Canvas2 canvas;
  public void startApp() {
    // The static settings are assigned on every call, not only when the canvas is first created.
    Canvas2.pathSeparator="/";
    Canvas2.debug=false;
    Canvas2.screenHeight=348;
    Canvas2.screenWidth=240;
    Canvas2.leftSoftKey=-6;
    Canvas2.rightSoftKey=-7;
    Canvas2.backKey=-8;
    
    if(canvas==null) {
      Canvas2.setMidlet(this);
      
      try {
        canvas=(Canvas2) Class.forName("GameScreen").newInstance();
      } catch(Exception e) {e.printStackTrace();}
      Display.getDisplay(this).setCurrent(canvas);
      canvas.start();
    } else {
      canvas.log+="startApp() ";
      long pauseTime=System.currentTimeMillis();
      // not paused and more than 5 seconds since the last pause: pause instead of resuming
      if(canvas.paused==false && pauseTime-Canvas2.lastPauseTime>5000) {
        // Recording the time makes a second startApp within 5 seconds resume instead of pausing
        // again.
        Canvas2.lastPauseTime=pauseTime;
        canvas.pause();
      } else {
        // The state is saved before the paused flag is cleared and the canvas resumes.
        canvas.saveState();
        // The flag is cleared before resuming, so the guard in pauseApp does not ignore the next
        // pause.
        canvas.paused=false;
        canvas.resume();
      }
    }
  }

  public void pauseApp() {
    // The paused flag keeps a repeated call from pausing twice.
    if(canvas!=null && canvas.paused==false) {
      canvas.log+="pauseApp() ";
      canvas.saveState();
      canvas.paused=true;
      canvas.pause();
    }
  }

  public void destroyApp(boolean unconditional) {
    AppExit.cleanup();
  }
}
