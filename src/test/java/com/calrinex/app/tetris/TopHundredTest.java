/*
 * Tests the full version's Top100 path. A TopScore built by the test against a local Top100Handler
 * replaces the applet's own, and Dialogs are opened directly or by the replies. The winner test
 * checks that the name, score and levels reach the server encrypted with a seed that is itself
 * sent encrypted. The error test scripts replies and a stopped server to bring up the server,
 * protocol and network error dialogs. The @After hook stops TopScore and the handler and disposes
 * every Frame.
 */
package com.calrinex.app.tetris;

import static com.calrinex.app.tetris.AppletHost.click;
import static com.calrinex.app.tetris.AppletHost.dialog;
import static com.calrinex.app.tetris.AppletHost.find;
import static com.calrinex.app.tetris.AppletHost.get;
import static com.calrinex.net.Top100Handler.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrinex.gamepart.TopScore;
import com.calrinex.gfx.Cartoon;
import com.calrinex.net.Top100Handler;
import com.calrinex.util.Alba;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

// The full version's jobs, behind the licence check: Dialogs and the
// applet's own TopScore, talking to the test's handler.
public class TopHundredTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own local server.
     */
    private final Top100Handler handler;
    private TopScore top;

    public TopHundredTest() throws Exception {
        handler = new Top100Handler();
    }

    @After
    public void stop() {
        if (top != null)
            top.stop();
        handler.stop();
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    private void topScoreFor(Tetris tetris) throws Exception {
        Cartoon logo = new Cartoon(Toolkit.getDefaultToolkit().getImage("web/logo.gif"), 39, 42, 16, 50);
        // Kept in top so the @After hook can stop it, and written into the applet's fTopScore so
        // the applet uses it.
        top = new TopScore(tetris, logo, handler.url, Color.orange, Color.orange, Color.black, 200, 150);
        AppletHost.set(tetris, "fTopScore", top);
        top.start();
    }

    private static void type(TextField field, String text) {
        field.setText(text);
        // setText raises no event, so a KEY_RELEASE is posted to let the dialog react to the text,
        // as with its length limit.
        field.postEvent(new Event(field, Event.KEY_RELEASE, null));
    }

    private static String decrypt(String value, String key) {
        return Alba.darkToBlue(Alba.uuDecode(value), key);
    }

    @Test
    public void winnersScoreReachesTheServerEncrypted() throws Exception {
        Tetris tetris = new Tetris();
        topScoreFor(tetris);
        // Once started, TopScore sends its first query at once with an empty body.
        assertEquals("", handler.bodies.poll(5, TimeUnit.SECONDS));

        // Dialog kind 3 with a default name, score 4321 and levels 5 and 2; the checks below show
        // that 5 goes out as elevel and 2 as slevel.
        Dialogs d = new Dialogs(tetris, 3, "Anonymous", 4321, 5, 2);
        TextField name = find(d, TextField.class, null);
        assertEquals("Anonymous", name.getText());
        type(name, "Stephen");
        // The 26-character name is refused, and the field keeps the last text it accepted.
        type(name, "Stephen Calrinex The Great");
        assertEquals("26 characters are too many", "Stephen", name.getText());
        click(d, "OK");
        assertFalse(d.isDisplayable());

        Map<String, String> fields = Top100Handler.fields(handler.bodies.poll(5, TimeUnit.SECONDS));
        // Each field is UU-decoded and then deciphered; the tool field uses a fixed key and yields
        // an 8-character seed, which then opens every other field.
        String seed = decrypt(fields.get("tool"), "TOOL_KEY_PLACEHOLDER");
        assertEquals(8, seed.length());
        assertEquals("Stephen", decrypt(fields.get("name"), seed));
        assertEquals("4321", decrypt(fields.get("score"), seed));
        assertEquals("2", decrypt(fields.get("slevel"), seed));
        assertEquals("5", decrypt(fields.get("elevel"), seed));
    }

    @Test
    public void looserIsToldTheScoreNeeded() throws Exception {
        // Kind 4 is for a score below the entry threshold; the labels must state the final score
        // and the minimum needed.
        Dialogs d = new Dialogs(new Tetris(), 4, 1200, 5000);
        assertNotNull(find(d, Label.class, "Your final score was: 1200."));
        assertNotNull(find(d, Label.class, "In order to enter in Top100, you need at least 5000 points..."));
        click(d, "OK");
        assertFalse(d.isDisplayable());
    }

    private static Dialogs awaitDialog(String title) throws Exception {
        // The dialogs open from TopScore's own thread, so the test polls for up to 5 seconds.
        assertTrue(title, waitFor(() -> dialog(title) != null, 5000));
        return dialog(title);
    }

    @Test
    public void errorsReachTheAppletAndItsNetworkErrorOption() throws Exception {
        AppletHost host = new AppletHost().halted();
        // A reply whose first line is "error" must show its second line in a "Server error"
        // dialog.
        handler.reply = "error\nThe Top100 is being rebuilt";
        topScoreFor(host.applet);
        Dialogs d = awaitDialog("Server error");
        assertNotNull(find(d, Label.class, "The Top100 is being rebuilt"));
        click(d, "OK");

        // An unknown status line must give a protocol error.
        handler.reply = "hello\nworld";
        top.sendQuery(new String[0], new String[0]);
        d = awaitDialog("Protocol error");
        assertNotNull(find(d, Label.class, "The received message does not follow"));
        click(d, "OK");

        // "success" followed by a time that is not a number must be rejected as a whole, and
        // fScore must stay null rather than hold a partly read list.
        handler.reply = "success\n5000\n9100\nsoon\n" + Alba.uuEncode("Stephen");
        top.sendQuery(new String[0], new String[0]);
        click(awaitDialog("Protocol error"), "OK");
        assertNull("no half-read list to paint", get(top, "fScore"));

        // With the server stopped the query fails; unticking the checkbox must reach the applet's
        // fOptShowNetErr, and the next failure must bring no dialog within 2.5 seconds.
        handler.stop();
        top.sendQuery(new String[0], new String[0]);
        d = awaitDialog("Network error");
        find(d, Checkbox.class, "Show network errors").setState(false);
        click(d, "OK");
        assertFalse(d.isDisplayable());
        assertEquals(false, get(host.applet, "fOptShowNetErr"));

        top.sendQuery(new String[0], new String[0]);
        Thread.sleep(2500);
        assertNull("no dialog with the option off", dialog("Network error"));
    }
}
