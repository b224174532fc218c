import javax.microedition.lcdui.Canvas;

public interface SoundPlayer2
{
	int fillBuffer(byte[] buffer, int size);

	void playNote(int pitch, int duration);

	void stop(int track);

	void release();

	void attachCanvas(Canvas canvas);

	void setVolume(int volume);
}
