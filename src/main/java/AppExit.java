/**
 * What the program does on its way out: the frame loop and the music stop and the cash is saved.
 */
public final class AppExit {
    public static void cleanup() {
        if (Canvas2.config != null) {
            Canvas2.config.stop();
        }
        if (Canvas2.soundPlayer != null) {
            Canvas2.soundPlayer.release();
        }
        CashStore.save();
    }
}
