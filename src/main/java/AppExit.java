/**
 * What the program does on its way out: the music stops and the cash is saved.
 */
public final class AppExit {
    public static void cleanup() {
        if (Canvas2.soundPlayer != null) {
            Canvas2.soundPlayer.release();
        }
        CashStore.save();
    }
}
