/*
 * Hosts the game's MIDlet in a headless MicroEmulator for the tests. setUp must run first: it
 * builds one shared Emu on the first call and, on every call, clears the bridge and installs an
 * empty in-memory record store. create then makes the MIDlet under a temporary context and makes
 * it current, start runs startApp, flush waits on the Display's event thread, and destroy ends the
 * MIDlet and joins its game loop thread. Emu's destroyed counter is how tests see that the MIDlet
 * ended itself.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator without a window, set up as org.microemu.app.Headless does, with the large
 * touch device. The MIDlet comes from the test class path.
 */
final class MicroEmu {
    static final class Emu extends Common {
        /**
         * volatile because the MIDlet's thread increments it while a test thread polls it.
         */
        volatile int destroyed;

        Emu(EmulatorContext context) {
            super(context);
        }

        // notifyDestroyed ends here: destroy the MIDlet, but start no launcher.
        protected void startLauncher(MIDletContext context) {
            // A null or launcher context has no game to end.
            if (context == null || context.isLauncher()) {
                return;
            }
            destroyed++;
            try {
                // Any error from destroyApp is swallowed so that ending the MIDlet never throws
                // into the emulator.
                context.getMIDletAccess().destroyApp(true);
            } catch (Throwable ignored) {
            }
        }
    }

    static Emu emu;

    private MicroEmu() {
    }

    /**
     * Builds the emulator once per JVM (its input timer thread never stops), then gives each
     * test an empty record store and no MIDlets.
     */
    static synchronized void setUp() {
        if (emu == null) {
            final NoUiDisplayComponent screen = new NoUiDisplayComponent();
            EmulatorContext context = new EmulatorContext() {
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return screen;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    // Resources come from the current MIDlet's class, so create must have set it
                    // before the game loads anything.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            Emu e = new Emu(context);
            // Record stores live in memory, and the large touch device sets the screen and keys.
            List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--device",
                    "org/microemu/device/large/device.xml"));
            e.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
            emu = e;
        }
        MIDletBridge.clear();
        MIDletBridge.setThreadMIDletContext(null);
        // Reset per test so that a later wait on destroyed cannot see an earlier test's count.
        emu.destroyed = 0;
        // A new store for each test: saves made in one test never reach the next, while quit and
        // relaunch within a test keep them.
        emu.setRecordStoreManager(new MemoryRecordStoreManager());
    }

    // Creates the MIDlet as Common.startMidlet does and makes it current.
    static <M extends MIDlet> M create(Class<M> type) throws Exception {
        // The context is set on this thread only while the constructor runs, so the MIDlet binds
        // to a fresh context; finally clears it even if construction fails.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            M midlet = type.newInstance();
            MIDletBridge.setCurrentMIDlet(midlet);
            return midlet;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    static void start(MIDlet midlet) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    // Waits until the Display's event thread has done what was queued so far.
    static void flush(Display display) throws InterruptedException {
        // Each round only proves that what was queued before it has run; three rounds also cover
        // work that those callbacks queued in turn.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch latch = new CountDownLatch(1);
            display.callSerially(new Runnable() {
                public void run() {
                    latch.countDown();
                }
            });
            // A round not done within 5 seconds fails the test instead of hanging.
            if (!latch.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread stuck");
            }
        }
    }

    /**
     * Ends the MIDlet as the phone does and waits until its loop has saved and ended, so that
     * nothing of it reaches the next MIDlet.
     */
    static void destroy(MIDlet midlet) throws InterruptedException {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null) {
            try {
                context.getMIDletAccess().destroyApp(true);
            } catch (Throwable ignored) {
            }
        }
        // Every thread whose stack is inside DungeonGame.run is joined for up to 5 seconds, so its
        // final save ends before the next MIDlet starts.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("DungeonGame") && frame.getMethodName().equals("run")) {
                    thread.join(5000);
                }
            }
        }
        // Cleared only after the join, so the loop cannot reach the bridge once it is reset.
        MIDletBridge.clear();
        MIDletBridge.setThreadMIDletContext(null);
    }
}
