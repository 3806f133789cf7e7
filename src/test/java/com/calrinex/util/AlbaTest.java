package com.calrinex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import org.junit.Test;

public class AlbaTest {
    private static final String kText = "Stephen \u00e9\u4e2d\uabcd\u0001";

    @Test
    public void teaRoundTripsEveryLengthOfPadding() {
        for (int n = 1; n <= kText.length(); n++) {
            String plain = kText.substring(0, n);
            String dark = Alba.blueToDark(plain, "Tetris10");
            assertEquals(0, dark.length() % 4);
            assertNotEquals(plain, dark.substring(0, n));
            assertEquals(plain, Alba.darkToBlue(dark, "Tetris10"));
            assertNotEquals(plain, Alba.darkToBlue(dark, "Pentix10"));
        }
    }

    @Test
    public void uuEncodingRoundTripsEveryLengthOfPadding() {
        for (int n = 0; n <= kText.length(); n++) {
            String plain = kText.substring(0, n);
            String uu = Alba.uuEncode(plain);
            assertTrue(uu, uu.matches("[0-9A-Za-z.-]*"));
            assertEquals(plain, Alba.uuDecode(uu));
        }
    }

    private static Applet at(String codeBase, String documentBase) throws Exception {
        URL code = new URL(codeBase);
        URL document = new URL(documentBase);
        Applet applet = new Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return document; }
            public URL getCodeBase() { return code; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        return applet;
    }

    @Test
    public void isStephenIsFalseOnlyWhenCodeAndDocumentAreOnTheHost() throws Exception {
        String host = "games.example.org";
        assertFalse(Alba.isStephen(at("http://games.example.org/java/", "http://games.example.org/play.html"), host));
        assertTrue(Alba.isStephen(at("http://games.example.org/java/", "http://localhost/play.html"), host));
        assertTrue(Alba.isStephen(at("http://localhost/java/", "http://games.example.org/play.html"), host));
        assertTrue(Alba.isStephen(at("file:/tmp/", "file:/tmp/play.html"), host));
    }
}
