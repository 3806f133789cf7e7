/*
 * Tests Cgi directly against a local Top100Handler and records each observer callback in seen. One
 * test checks that an urgent query goes out before the periodic one, with form-encoded bodies, and
 * that observers get begin, the reply lines, then end. The other checks that with the server gone
 * they get begin, null and end.
 */
package com.calrinex.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class CgiTest {
    private final Top100Handler handler;
    private final Cgi cgi;
    /**
     * Observers are called from Cgi's own thread while the test reads the list, hence a
     * thread-safe list.
     */
    private final List<Object> seen = new CopyOnWriteArrayList<>();

    public CgiTest() throws Exception {
        handler = new Top100Handler();
        cgi = new Cgi(handler.url);
        cgi.addObserver((who, what) -> seen.add(what));
    }

    @After
    public void stop() {
        cgi.stop();
        handler.stop();
    }

    @Test
    public void urgentQueryGoesBeforeThePeriodicOne() throws Exception {
        handler.reply = "success\n100";
        cgi.setQuery(new String[] {"q", "every second"});
        cgi.setDelay(1000);
        // The urgent query is queued before start and must still go first; bodies are
        // form-encoded, with a space as + and & as %26.
        cgi.sendUrgent(new String[] {"q", "now & then"});
        cgi.start();
        assertEquals("q=now+%26+then", handler.bodies.poll(5, TimeUnit.SECONDS));
        assertEquals("q=every+second", handler.bodies.poll(5, TimeUnit.SECONDS));

        // For one exchange, observers get kBeginConnection, the reply split into lines, then
        // kEndConnection.
        assertTrue(Top100Handler.waitFor(() -> seen.size() >= 3, 2000));
        assertEquals(Cgi.kBeginConnection, seen.get(0));
        assertArrayEquals(new String[] {"success", "100"}, (String[]) seen.get(1));
        assertEquals(Cgi.kEndConnection, seen.get(2));
    }

    @Test
    public void networkErrorHandsObserversNull() throws Exception {
        // With the server stopped, sendSyncron must return null, and observers still see begin and
        // end around a null reply.
        handler.stop();
        assertNull(cgi.sendSyncron(new String[] {"q", "x"}, true));
        assertEquals(3, seen.size());
        assertEquals(Cgi.kBeginConnection, seen.get(0));
        assertNull(seen.get(1));
        assertEquals(Cgi.kEndConnection, seen.get(2));
    }
}
