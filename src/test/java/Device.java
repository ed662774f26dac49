/*
 * Runs the game in MicroEmulator with no window and lets each test step it one frame at a time.
 * start writes a temporary JAD and builds an emulator context whose display blocks host repaints
 * while held is set. It then launches GameMidlet and waits for its canvas. From then on, frames
 * ticks the game and paints the canvas onto an offscreen 240x320 image. key, keys and tap feed
 * input between frames, get, set and call reach private static members by reflection, and release
 * opens or closes the gate on host repaints.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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

/**
 * MicroEmulator's own device, set up as its headless launcher does, with a 240x320 screen. The host
 * starts GameMidlet; its repaints wait while the test holds the frames and gives them itself
 * (MainCanvas's loop: GameMenu.tick, then paint), so that each test runs the same frames every time.
 */
class Device {
    /**
     * Soft keys use the raw codes -6 and -7; the directions and fire are keypad keys 2, 4, 6, 8
     * and 5.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4,
            FIRE = Canvas.KEY_NUM5, RIGHT = Canvas.KEY_NUM6, DOWN = Canvas.KEY_NUM8;
    /**
     * The last URL the game passed to platformRequest; the context stores it and reports success
     * without opening anything.
     */
    static String requestedUrl;
    static MainCanvas canvas;
    static Image screen;
    /**
     * Guards held; waiting and notifyAll on this object gate the host's repaint requests.
     */
    private static final Object lock = new Object();
    /**
     * Starts true, so the host is held from its first repaint on.
     */
    private static boolean held = true;
    /**
     * False until the first frame has been painted, so that frame is painted without a tick.
     */
    private static boolean ready;

    static void start(String... jadLines) throws Exception {
        // The JAD holds a version line followed by the caller's lines, and is deleted when the JVM
        // exits.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Version: 1.0.0\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        final DisplayComponent display = new NoUiDisplayComponent() {
            // Host repaint requests block here while held is true; an interrupt drops the repaint
            // instead of going on.
            public void repaintRequest(int x, int y, int w, int h) {
                synchronized (lock) {
                    while (held) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                super.repaintRequest(x, y, w, h);
            }
        };
        EmulatorContext context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Device.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requestedUrl = url;
                return true;
            }
        };
        Common emulator = new Common(context);
        // Uses an in-memory record store, the system class loader, a resizable 240x320 device and
        // MIDlet properties from the JAD, with GameMidlet as the MIDlet class.
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "GameMidlet"));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // Polls up to 100 times, 50 ms apart, for the MIDlet's current displayable. If none
        // appears, canvas stays null and the first frame fails.
        for (int wait = 0; canvas == null && wait < 100; wait++) {
            Thread.sleep(50);
            canvas = (MainCanvas) Display.getDisplay(GameMidlet.instance).getCurrent();
        }
        // The offscreen target for every frame this class paints; the first frame follows at once.
        screen = Image.createImage(240, 320);
        frames(1);
    }

    /** Starts the game and goes on to the main menu: no sound, then a key. */
    static void mainMenu(String... jadLines) throws Exception {
        start(jadLines);
        frames(50);
        keys(RIGHT_SOFT, FIRE);
    }

    /** Fires through the popups and the panels a mission opens until the park has run 20 quiet frames. */
    static void closePopups() throws Exception {
        // quiet counts frames in a row with no popup and phase 3, and each FIRE resets it to 0.
        // The 2000-frame cap ends the loop if the park never settles.
        for (int i = 0, quiet = 0; quiet < 20 && i < 2000; i++) {
            frames(1);
            if (GameMenu.popupId != -1 || !get(BattleScreen.class, "phase").equals(3)) {
                key(FIRE);
                quiet = 0;
            } else {
                quiet++;
            }
        }
    }

    /** Starts the game and plays on to mission 1's park, its popups closed. */
    static void mission1() throws Exception {
        mainMenu();
        GameMenu.unlockedLevels = 1;
        keys(FIRE, FIRE, FIRE);
        closePopups();
    }

    /** Calls a private BattleScreen method by its name. */
    static Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with that name and argument count. invoke gets a null
        // target, so only static methods can be called. Boxed ints are unboxed for int parameters.
        for (Method method : BattleScreen.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Lets the host's own loop run on (true) or holds it again. */
    static void release(boolean free) {
        // notifyAll wakes the repaint requests waiting in the display; they go on only if held is
        // now false.
        synchronized (lock) {
            held = !free;
            lock.notifyAll();
        }
    }

    static void frames(int n) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++) {
            // Only the very first call paints without a tick; after that each frame ticks before
            // it paints.
            if (ready) {
                GameMenu.tick();
            }
            canvas.paint(g);
            ready = true;
        }
    }

    /**
     * Press and release each get one frame, so each key costs two frames and the game sees the key
     * down for a whole tick.
     */
    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    static void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            key(keyCode);
        }
    }

    /**
     * Same two-frame rhythm as key, for the pointer.
     */
    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frames(1);
        canvas.pointerReleased(x, y);
        frames(1);
    }

    static List<String> menu() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < Engine.itemCount; i++) {
            items.add(ResourceLoader.getString(Engine.menuItems[i]));
        }
        return items;
    }

    /**
     * Reads a static field, private or not; the null receiver rules out instance fields.
     */
    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field the same way get reads one.
     */
    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
