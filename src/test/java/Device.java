/*
 * Builds a headless MicroEmulator environment for the tests and hands out fresh MIDlets. start
 * wires an EmulatorContext into a Common host. It installs a proxy as the MIDletBridge emulator
 * that records notifyDestroyed in destroyed instead of passing it on, stubs four static GameCanvas
 * methods through Mockito, and then makes the first GameApp. play builds on start by loading the
 * data and installing a running GameScreen with a new game. pixel and shows read back what paint
 * calls drew into an Image.
 */
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.mockito.MockedStatic;

/**
 * A headless MicroEmulator device, set up as org.microemu.app.Headless does, with a memory record
 * store; the host's notifyDestroyed calls are counted. Tests begin behind the protection: the
 * integrity checks answer false, and the clock and resources answer as after the splash.
 */
final class Device
{
    /**
     * Holds the argument of every notifyDestroyed call. It is static and never cleared, so tests
     * count exits as the difference in its size before and after an action.
     */
    static final List<Object> destroyed = new ArrayList<>();
    /**
     * Never closed, so the static stubs stay in force on the thread that called start for the rest
     * of the run.
     */
    static MockedStatic<GameCanvas> protection;

    static GameApp start() throws Exception
    {
        // Each getter returns the one instance built with the context, so the host and display
        // always share the same components.
        EmulatorContext context = new EmulatorContext()
        {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            // J2SEDeviceDisplay takes the context itself, which is why this field is initialised
            // from this.
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Names are handed to Class.getResourceAsStream unchanged, so resources resolve
            // against the test classpath.
            public InputStream getResourceAsStream(String name) { return Device.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common host = new Common(context);
        // The memory record store lets a test read back, with RecordStore in the same JVM, what
        // the game saved, and nothing outlives the run.
        host.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Every call other than notifyDestroyed is forwarded to host by reflection with the same
        // arguments.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {MicroEmulator.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("notifyDestroyed"))
                    {
                        // The add result is discarded and null matches the void return; the host
                        // never sees the call, so the emulator keeps running after a MIDlet asks
                        // to end.
                        return destroyed.add(args[0]) ? null : null;
                    }
                    return method.invoke(host, args);
                }));
        // CALLS_REAL_METHODS keeps every other GameCanvas static running its real code; only the
        // four stubbed below change.
        protection = mockStatic(GameCanvas.class, CALLS_REAL_METHODS);
        protection.when(GameCanvas::checkIntegrity6).thenReturn(false);
        protection.when(GameCanvas::checkIntegrity14).thenReturn(false);
        // Answering with the wall clock makes game timers advance with real time between ticks.
        protection.when(GameCanvas::getTime).thenAnswer(call -> System.currentTimeMillis());
        // The first argument is ignored and the name is resolved relative to GameUtil; a missing
        // resource yields null, as Class.getResourceAsStream gives.
        protection.when(() -> GameCanvas.openResource(any(), anyString()))
                .thenAnswer(call -> GameUtil.class.getResourceAsStream((String) call.getArgument(1)));
        return midlet();
    }

    /** A MIDlet with a context of its own, as the host makes for each MIDlet it starts. */
    static GameApp midlet()
    {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        return new GameApp();
    }

    /** The data loaded and a game screen whose loop the test drives with tick(). */
    static GameScreen play() throws Exception
    {
        start();
        GameUtil.loadData();
        GameApp.listener = new GameScreen();
        // running is set directly because callers drive the loop with tick(). newGame then fills
        // screen.player and GameUtil.actors, which the tests read.
        GameApp.listener.running = true;
        GameApp.listener.newGame();
        return GameApp.listener;
    }

    /**
     * Masks off the alpha byte so results compare against plain 0xRRGGBB values such as 0xFF0000.
     */
    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether any pixel of the area has the colour. */
    static boolean shows(Image image, int x, int y, int w, int h, int color)
    {
        // Coordinates outside the image are skipped rather than read, so an area of 0,0,176,220 is
        // allowed on a smaller image, and a zero or negative width or height yields false.
        for (int i = x; i < x + w; ++i)
        {
            for (int j = y; j < y + h; ++j)
            {
                if (i >= 0 && j >= 0 && i < image.getWidth() && j < image.getHeight() && pixel(image, i, j) == color)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
