import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper (not a test): runs a MIDlet in this JVM on MicroEmulator 2.0.4's
 * org.microemu.app.Headless, loaded by the system class loader so that the test
 * sees the same classes and statics as the MIDlet.
 *
 * Record stores are files under {@link #RMS_DIR}/suite-null/NAME.rs: they outlive
 * stop() and the JVM, so call {@link #clearRecordStores()} before a test that needs
 * a fresh store, and start() again after stop() to see what the last run saved.
 */
public final class MidletHarness {

    /** Key codes of MicroEmulator's default and resizable devices. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    /**
     * This one bound covers startApp returning, the event queue draining and every waitFor.
     */
    public static final long TIMEOUT_MS = 10000;

    /** Where the record stores are kept (system property midlet.rms.dir). */
    public static final File RMS_DIR =
            new File(System.getProperty("midlet.rms.dir", "target/midlet-rms")).getAbsoluteFile();

    /** A condition for {@link #waitFor}. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private final MIDlet midlet;
    private boolean stopped;

    private MidletHarness(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet on a 240x348 screen with a file record store. */
    public static MidletHarness start(String midletClass) {
        return start(midletClass, "--resizableDevice", "240", "348");
    }

    /** Starts the MIDlet with MicroEmulator arguments of your own (the class name comes last). */
    public static MidletHarness start(String midletClass, String... args) {
        List<String> argList = new ArrayList<String>();
        argList.add("--usesystemclassloader");
        argList.add("--rms");
        argList.add("file");
        // Caller arguments go after the fixed ones and before the class name, which Headless needs
        // last.
        argList.addAll(Arrays.asList(args));
        argList.add(midletClass);
        final String[] argv = argList.toArray(new String[0]);
        if (System.getProperty("java.awt.headless") == null) {
            // else a DISPLAY set to an X server that is gone fails AWT's first use
            System.setProperty("java.awt.headless", "true");
        }
        // This must run before Headless.main, so the MIDlet opens its record stores under RMS_DIR
        // and not under the user's home.
        setRecordStoreHome();
        // This is remembered so that a MIDlet left current by an earlier start is not taken for
        // this one.
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        // The array lets the starter thread hand a failure back to this thread.
        final Throwable[] failure = new Throwable[1];
        // Headless.main returns once startApp has returned; it runs startApp on this thread.
        Thread starter = new Thread(new Runnable() {
            public void run() {
                try {
                    Headless.main(argv);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        }, "midlet-start");
        starter.start();
        try {
            starter.join(TIMEOUT_MS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (starter.isAlive()) {
            // The starter thread is left running, and with it the hung startApp.
            throw new IllegalStateException(midletClass + ".startApp did not return in " + TIMEOUT_MS + " ms");
        }
        if (failure[0] != null) {
            throw new IllegalStateException("Headless.main failed", failure[0]);
        }
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // A start that failed inside the emulator can leave no new MIDlet current. Checking the
        // current one and its class turns that into an error here.
        if (m == null || m == before || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException(midletClass + " did not start (see the MicroEmulator log above)");
        }
        return new MidletHarness(m);
    }

    /** Starts MenuMIDlet with fresh record stores and waits for its main menu. */
    public static MidletHarness startMenu() {
        clearRecordStores();
        MidletHarness midlet = start("MenuMIDlet");
        midlet.waitForScreen(ScreenHost.class);
        return midlet;
    }

    /** Waits until the host's current screen is of the given class. */
    public void waitForScreen(final Class screen) {
        waitFor(screen.getName(), new Condition() {
            public boolean holds() {
                return screen.isInstance(Canvas2.config.current);
            }
        });
    }

    /** FIRE in the menu (taken once its reel has stopped) until the game in view opens; returns its screen. */
    public Object openGame(final Class screen) {
        waitFor(screen.getName(), new Condition() {
            public boolean holds() throws Exception {
                // FIRE is repeated because the menu ignores it while the reel turns. The 200 ms
                // pause lets a game open before the next FIRE.
                click(FIRE);
                Thread.sleep(200);
                return screen.isInstance(Canvas2.config.current);
            }
        });
        return Canvas2.config.current;
    }

    /** The Display's current Displayable, or null. */
    public Displayable current() {
        DisplayAccess d = displayAccess();
        return d == null ? null : d.getCurrent();
    }

    /** Waits until the Display shows a Canvas, and returns it. */
    public Canvas canvas() {
        waitFor("a current Canvas", new Condition() {
            public boolean holds() {
                if (!isRunning()) {
                    // An Error escapes waitFor at once, which catches only Exception, so a stopped
                    // MIDlet fails here instead of waiting out the timeout.
                    throw new AssertionError("the MIDlet is not running");
                }
                return current() instanceof Canvas;
            }
        });
        return (Canvas) current();
    }

    // ---------------------------------------------------------------- keys and pointer

    /*
     * Input goes through the Display's event queue as the emulator's own keys do, and each
     * call returns when it has been handled (see idle()). Once the MIDlet is no longer
     * running (stop() or its own notifyDestroyed()), input is dropped, as on a phone.
     */

    /** keyPressed(keyCode) on the current Canvas, on the MIDlet's event thread. */
    public void press(int keyCode) {
        DisplayAccess d = target();
        if (d != null) {
            d.keyPressed(keyCode);
            idle();
        }
    }

    public void release(int keyCode) {
        DisplayAccess d = target();
        if (d != null) {
            d.keyReleased(keyCode);
            idle();
        }
    }

    public void click(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** Pointer coordinates are the Canvas's own. */
    public void pointerPress(int x, int y) {
        DisplayAccess d = target();
        if (d != null) {
            d.pointerPressed(x, y);
            idle();
        }
    }

    public void pointerRelease(int x, int y) {
        DisplayAccess d = target();
        if (d != null) {
            d.pointerReleased(x, y);
            idle();
        }
    }

    public void tap(int x, int y) {
        pointerPress(x, y);
        pointerRelease(x, y);
    }

    // ---------------------------------------------------------------- waiting

    /** Waits until every event queued so far (keys, pointer, repaints, callSerially) has run. */
    public void idle() {
        DisplayAccess d = displayAccess();
        if (d == null) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event queued before it, so the latch opening means they
        // have all run.
        d.getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (!done.await(10, TimeUnit.MILLISECONDS)) {
                if (displayAccess() != d) {
                    return; // the MIDlet was destroyed meanwhile: its event thread has stopped
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the event thread is stuck");
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Polls the condition (every 10 ms, letting events run) until it holds; fails after TIMEOUT_MS. */
    public void waitFor(String what, Condition condition) {
        waitFor(what, TIMEOUT_MS, condition);
    }

    public void waitFor(String what, long timeoutMs, Condition condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // This is reset on each false result, so only an exception from the final poll becomes the
        // cause.
        Exception last = null;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
                last = null;
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                AssertionError error = new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
                if (last != null) {
                    error.initCause(last);
                }
                throw error;
            }
            // Draining the queue between polls lets the conditions see the effects of input and
            // repaints.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---------------------------------------------------------------- screen

    /** A copy of the emulated screen as last painted (soft key bar included unless full screen), or null. */
    public BufferedImage screenshot() {
        idle();
        Object image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (!(image instanceof J2SEMutableImage)) {
            return null;
        }
        BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
        // The copy stays fixed while the emulator keeps painting. TYPE_INT_RGB drops any alpha.
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    // ---------------------------------------------------------------- life

    /** Whether the MIDlet is still the running one (false after stop() or its own notifyDestroyed()). */
    public boolean isRunning() {
        // All three checks must hold: not stopped here, still current, and not destroyed by
        // itself.
        return !stopped && MIDletBridge.getCurrentMIDlet() == midlet && MIDletBridge.getMIDletContext(midlet) != null;
    }

    /**
     * Destroys the MIDlet as the emulator does: destroyApp(true) (skipped if it already
     * called notifyDestroyed), then its Display's event thread and timer are stopped.
     * Threads the MIDlet started itself keep running unless destroyApp ends them.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        // This is set before destroyApp, so a second stop, and input after a failing destroyApp,
        // do nothing.
        stopped = true;
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return; // it called notifyDestroyed(): already destroyed
        }
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        try {
            access.destroyApp(true);
        } catch (Exception e) {
            throw new IllegalStateException("destroyApp failed", e);
        }
    }

    /** Deletes every record store; call it while no MIDlet is running. */
    public static void clearRecordStores() {
        delete(RMS_DIR);
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, so this is also where the
        // recursion stops.
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        file.delete();
    }

    /** MicroEmulator keeps record stores under Config.meHome (user.home/.microemulator by default). */
    private static void setRecordStoreHome() {
        try {
            // meHome is private to MicroEmulator, so it is set through reflection. Without this
            // field, every start fails here.
            Field home = Config.class.getDeclaredField("meHome");
            home.setAccessible(true);
            home.set(null, RMS_DIR);
        } catch (Exception e) {
            throw new IllegalStateException("cannot set MicroEmulator's record store folder", e);
        }
    }

    /** The Display to send input to, once it shows a Canvas; null when the MIDlet is not running. */
    private DisplayAccess target() {
        if (!isRunning()) {
            return null;
        }
        // This waits for a Canvas, failing at once if the MIDlet stops meanwhile.
        canvas();
        return displayAccess();
    }

    private DisplayAccess displayAccess() {
        // A null context means the MIDlet is destroyed and its event thread is gone.
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return null;
        }
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }
}
