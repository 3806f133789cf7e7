/*
 * Builds a Tetris applet in a visible AWT Frame and acts as both its AppletStub and its
 * AppletContext. It gives tests reflective access to the applet's private fields and methods, and
 * posts AWT 1.0 events to it. Parameters come from a Properties table with four defaults that
 * constructor pairs can override, and the document base and code base are both the working
 * directory. URLs the applet asks to show are recorded in shown, not opened. Tests call halted()
 * before deal() so that only their keys move the piece, and close() disposes every Frame at the
 * end.
 */
package com.calrinex.app.tetris;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

// The tests' applet host: shows the applet in a Frame and runs init() and
// start() on the event thread, as IcedTea-Web does, from this checkout's file: URL.
class AppletHost implements AppletStub, AppletContext {
    /**
     * The only applet; getApplet and getApplets return it whatever name is asked.
     */
    final Tetris applet = new Tetris();
    /**
     * Each URL passed to either showDocument overload, in call order, so tests can assert which
     * link was followed.
     */
    final List<URL> shown = new ArrayList<>();
    private final Properties params = new Properties();
    private final URL base;

    AppletHost(String... nameValues) throws Exception {
        params.setProperty("GAMESTYLE", "Tetris");
        params.setProperty("LOGOFILE", "web/logo.gif");
        params.setProperty("CGIDIRECTORY", "cgi-bin/");
        params.setProperty("DATABASEPATH", "tetris");
        // Arguments are read in pairs, name then value, so a later pair overrides a default or an
        // earlier pair; an odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int k = 0; k < nameValues.length; k += 2)
            params.setProperty(nameValues[k], nameValues[k + 1]);
        // The canonical directory URI ends in a slash, so relative names such as web/logo.gif
        // resolve inside the working directory.
        base = new File(".").getCanonicalFile().toURI().toURL();
        // The stub must be set before init(), because the applet's getParameter and base lookups
        // go through it.
        applet.setStub(this);
        Frame frame = new Frame("Tetris");
        // With no layout manager the applet keeps the explicit 600 by 400 bounds set next.
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, 600, 400);
        frame.setSize(600, 400);
        frame.setVisible(true);
        // invokeAndWait blocks until both calls have run on the event thread, so the game has
        // started when the constructor returns.
        EventQueue.invokeAndWait(() -> { applet.init(); applet.start(); });
    }

    // stops the falling, so that only the test moves the piece
    AppletHost halted() throws Exception {
        applet.stop();
        Thread.sleep(100);
        // Returning this lets a test write new AppletHost().halted().
        return this;
    }

    void close() {
        applet.stop();
        // Disposes every Frame in the JVM, dialogs included, not only the one built here, so no
        // window carries over into the next test.
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    // the piece k of the list becomes the current piece on an empty board
    void deal(int k) throws Exception {
        // Clearing comes first so the board is empty; fPieceNext then selects which entry of the
        // piece list newPiece makes current.
        call(applet, "clearTable");
        set(applet, "fPieceNext", k);
        // newPiece is private and takes a Graphics, so it is looked up by signature; call() finds
        // only no-argument methods.
        Method m = Tetris.class.getDeclaredMethod("newPiece", Graphics.class);
        m.setAccessible(true);
        m.invoke(applet, applet.getGraphics());
    }

    // the occupied cells, as row * 100 + column
    Set<Integer> cells() throws Exception {
        // Empty cells hold -1 and any other value counts as occupied; row 19 column 10 becomes
        // 1910, so the TreeSet lists the top row first.
        int[][] table = (int[][]) get(applet, "fTable");
        Set<Integer> cells = new TreeSet<>();
        for (int r = 0; r < table.length; r++)
            for (int c = 0; c < table[r].length; c++)
                if (table[r][c] != -1)
                    cells.add(r * 100 + c);
        return cells;
    }

    void key(int key) {
        // Keys at or above Event.HOME, such as the arrows, go as KEY_ACTION; the rest, such as the
        // character '5', go as KEY_PRESS.
        int id = (key >= Event.HOME) ? Event.KEY_ACTION : Event.KEY_PRESS;
        // postEvent passes the event to the applet's handleEvent on the calling thread, not
        // through the event queue.
        applet.postEvent(new Event(applet, System.currentTimeMillis(), id, 0, 0, key, 0));
    }

    static void click(Container c, String label) {
        Button b = find(c, Button.class, label);
        // The ACTION_EVENT carries the label as its argument and is posted on the button, so it
        // travels up to whichever container handles it.
        b.postEvent(new Event(b, Event.ACTION_EVENT, label));
    }

    /**
     * Only a displayable Dialogs with exactly this title matches; null means none is open, which
     * tests use to check that a dialog closed or never appeared.
     */
    static Dialogs dialog(String title) {
        for (Frame f : Frame.getFrames())
            if (f instanceof Dialogs && f.isDisplayable() && f.getTitle().equals(title))
                return (Dialogs) f;
        return null;
    }

    // the first component of that type, in c or below it, whose label starts so
    static <T extends Component> T find(Container c, Class<T> type, String label) {
        // Depth first: each component is tested, then searched inside, before the next sibling. A
        // null label matches any component of the type; an unlabelled one compares as "null".
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (label == null || String.valueOf(labelOf(k)).startsWith(label)))
                return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, type, label);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    private static String labelOf(Component k) {
        if (k instanceof Button)
            return ((Button) k).getLabel();
        if (k instanceof Checkbox)
            return ((Checkbox) k).getLabel();
        // Other component types have no label and give null.
        return (k instanceof Label) ? ((Label) k).getText() : null;
    }

    /**
     * get, set and call see only members declared on the object's own class, not inherited ones,
     * and setAccessible lets them reach private members.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // For a primitive field the boxed value is unwrapped, so an Integer can set an int field.
        f.set(o, value);
    }

    static void call(Object o, String name) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(o);
    }

    // AppletStub
    public boolean isActive() { return true; }
    /**
     * Both bases are the working directory, so the applet reads its files from this checkout.
     */
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    /**
     * Names that are neither defaults nor passed in give null.
     */
    public String getParameter(String name) { return params.getProperty(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    /**
     * Images load straight through the default toolkit; audio clips and streams are not provided.
     */
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return applet; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singletonList(applet)); }
    public void showDocument(URL url) { shown.add(url); }
    /**
     * The target frame is ignored; only the URL is recorded.
     */
    public void showDocument(URL url, String target) { shown.add(url); }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
