import javax.microedition.lcdui.Canvas;

public interface SoundPlayer2
{
	int fillBuffer(byte[] sound, int type);

	void playNote(int id, int loopCount);

	void stop(int id);

	void release();

	void attachCanvas(Canvas canvas);

	void setVolume(int volume);
}
