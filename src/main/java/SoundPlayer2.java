/*
 * Sound player contract where addSound returns an id that play and stop take.
 */
import javax.microedition.lcdui.Canvas;

public interface SoundPlayer2
{
	int addSound(byte[] sound, int type);

	void play(int id, int loopCount);

	void stop(int id);

	void release();

	void setFullScreen(Canvas canvas);

	void setVolume(int volume);
}
