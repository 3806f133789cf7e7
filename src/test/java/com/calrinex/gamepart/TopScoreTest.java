/*
 * Tests TopScore on its own against a local Top100Handler, with an owner lambda that ignores its
 * callbacks. One test checks that a success reply is parsed into names, scores and formatted
 * dates. The other counts logo repaints to show that the animation runs only while a connection is
 * open.
 */
package com.calrinex.gamepart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrinex.gfx.Cartoon;
import com.calrinex.net.Top100Handler;
import com.calrinex.util.Alba;
import java.awt.Color;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;

public class TopScoreTest {
    private final Top100Handler handler;
    private final AtomicInteger frames = new AtomicInteger();
    private final TopScore top;

    public TopScoreTest() throws Exception {
        handler = new Top100Handler();
        // Repaints are counted instead of drawn, so frames measures the logo's animation steps.
        Cartoon logo = new Cartoon(Toolkit.getDefaultToolkit().getImage("web/logo.gif"), 39, 42, 16, 50) {
            public void repaint() {
                frames.incrementAndGet();
            }
        };
        top = new TopScore((who, what) -> { }, logo, handler.url,
            Color.orange, Color.orange, Color.black, 200, 150);
    }

    @After
    public void stop() {
        top.stop();
        handler.stop();
    }

    private Object field(String name) throws Exception {
        Field f = TopScore.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(top);
    }

    @Test
    public void panelTakesTheListFromTheReply() throws Exception {
        // The reply is a status line, the score returned by getLastScore, then for each entry a
        // score, a time in seconds and a UU-encoded name; the time comes back as a day/month/year
        // string.
        handler.reply = "success\n5000\n9100\n946728000\n" + Alba.uuEncode("Stephen")
            + "\n7200\n978264000\n" + Alba.uuEncode("Ann O'Nymous");
        top.start();
        assertEquals("the first query goes at once, with no body", "", handler.bodies.poll(5, TimeUnit.SECONDS));
        assertTrue(Top100Handler.waitFor(() -> top.getLastScore() == 5000, 2000));
        assertArrayEquals(new String[] {"Stephen", "Ann O'Nymous"}, (String[]) field("fName"));
        assertArrayEquals(new int[] {9100, 7200}, (int[]) field("fScore"));
        assertArrayEquals(new String[] {"1/Jan/2000", "31/Dec/2000"}, (String[]) field("fDate"));
    }

    @Test
    public void logoLoopsWhileAConnectionIsOpenAndStopsAfter() throws Exception {
        handler.reply = "success\n300";
        // The handler holds each reply for 1.5 seconds, keeping the connection open long enough to
        // count frames.
        handler.delay = 1500;
        Thread.sleep(300);
        // Repaints before start form the idle baseline.
        int idle = frames.get();
        top.start();
        handler.bodies.poll(5, TimeUnit.SECONDS);
        Thread.sleep(500);
        // More than four repaints in half a second must happen while the reply is held.
        assertTrue("animated during the connection", frames.get() > idle + 4);

        assertTrue(Top100Handler.waitFor(() -> top.getLastScore() == 300, 3000));
        Thread.sleep(300);
        // After the reply, a short settle and then 500 ms with no new repaint show that the
        // animation has stopped.
        int after = frames.get();
        Thread.sleep(500);
        assertEquals("still after it", after, frames.get());
    }
}
