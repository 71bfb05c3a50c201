/*
 * Sets up a MicroEmulator device inside the test JVM, so MIDP classes such as Image and Canvas
 * work without a window. Tests then drive the game by calling its tick and key handlers directly
 * on the test thread. init must run before any game object is built. It is synchronized and
 * guarded by ready, so every test may call it, but only the first call builds the device.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: a MicroEmulator MIDP device in-process, with no window. */
final class Phone {
    private static boolean ready;

    static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        // The display needs the context, and the context returns the display. A one-element array
        // lets the anonymous context hand out a display created after it.
        final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
        final J2SEInputMethod input = new J2SEInputMethod();
        final J2SEFontManager fonts = new J2SEFontManager();
        // repaints from the game thread go nowhere: there is no window
        final DisplayComponent screen = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) { }
            public void removeDisplayRepaintListener(DisplayRepaintListener l) { }
            public MutableImage getDisplayImage() { return null; }
            public void repaintRequest(int x, int y, int w, int h) { }
        };
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources load from this class's class path, so the game's data files must be on the
            // test class path.
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        ready = true;
    }

    /** Runs n ticks of the game without its thread. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.app.tick();
        }
    }

    /** Holds a key for n ticks, then lets it go. */
    static void press(int keyCode, int n) {
        GameCanvas.app.keyPressed(keyCode);
        tick(n);
        GameCanvas.app.keyReleased(keyCode);
        // The extra tick lets the game handle the release before the caller goes on.
        tick(1);
    }
}
