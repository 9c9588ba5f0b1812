/*
 * Checks SpeechWebActivity through Launch's helpers: clipboard text being spoken and shown, text
 * taken from pages served by a local HttpServer, closing after speech, the toasts on failed
 * start-up, and where the notification leads. Each check opens a new activity before reading the
 * engine, since the helpers always inspect the most recent TextToSpeech.
 */
package com.norvavel.speechweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeechWebActivityTest {
    @Test
    public void speaksClipboard() {
        SpeechWebActivity activity = Launch.open("こんにちは", null).get();
        assertEquals("こんにちは", Launch.engine().getLastSpokenText());
        assertEquals("こんにちは", ((TextView) activity.findViewById(R.id.textview)).getText().toString());
        assertEquals("こんにちは", Launch.notification().tickerText);
        // An empty clipboard is expected to make the activity speak its fixed Japanese prompt.
        Launch.open("", null);
        assertEquals("クリップボードにテキストをコピーしてください。", Launch.engine().getLastSpokenText());
    }

    @Test
    public void speaksSharedPage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Expecting "Hi b you all" means the style and script contents are dropped, tags are
        // removed, the newline and &nbsp; become single spaces and the ends are trimmed; the
        // escaped &lt;b&gt; leaves only "b".
        serve(server, "/page", 200, "<style>p {}</style><script>go();</script><p id=\"x\">Hi &lt;b&gt;\n you&nbsp;all </p>");
        // 2500 characters are expected to come back as the first 1000, so spoken page text is
        // capped at 1000.
        serve(server, "/long", 200, "a".repeat(2500));
        // A 404 response is expected to produce empty speech.
        serve(server, "/gone", 404, "gone");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        assertEquals("Hi b you all", spokenPage(base + "/page"));
        assertEquals("a".repeat(1000), spokenPage(base + "/long"));
        assertEquals("", spokenPage(base + "/gone"));
        server.stop(0);
    }

    @Test
    public void closesAfterSpeaking() {
        ActivityController<SpeechWebActivity> controller = Launch.open("text", null);
        ShadowTextToSpeech engine = Launch.engine();
        // After the queued work runs, the ticker is expected to be cleared and the activity to be
        // finishing.
        ShadowLooper.idleMainLooper();
        assertEquals("", Launch.notification().tickerText);
        assertTrue(controller.get().isFinishing());
        // Destroying the activity is expected to shut the engine down.
        controller.pause().stop().destroy();
        assertTrue(engine.isShutdown());
    }

    @Test
    public void saysWhenSpeechCannotStart() {
        // SUCCESS without a registered language gives the language toast, while ERROR gives the
        // start-up toast.
        assertToastAndFinish(TextToSpeech.SUCCESS, "Language is not available.");
        assertToastAndFinish(TextToSpeech.ERROR, "Could not initialize TextToSpeech.");
    }

    @Test
    public void notificationOpensActivity() {
        Launch.open("text", null);
        Launch.engine();
        // The notification's content intent is expected to target this activity's class.
        assertEquals(SpeechWebActivity.class.getName(),
                shadowOf(Launch.notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // Without the default locale's language, the engine answers onInit with status.
    private static void assertToastAndFinish(int status, String toast) {
        SpeechWebActivity activity = Launch.open(null, null).get();
        // Launch.engine() is not used here, so no language is registered before onInit.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private static String spokenPage(String url) {
        // A non-null url makes Launch send it as EXTRA_TEXT in an ACTION_SEND intent.
        Launch.open(null, url);
        return Launch.engine().getLastSpokenText();
    }

    private static void serve(HttpServer server, String path, int status, String body) {
        server.createContext(path, exchange -> {
            // The length sent is the character count, which matches the byte count for these ASCII
            // bodies.
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
    }
}
