/*
 * Drives SpeechWebActivity under Robolectric by putting text on the clipboard, building the
 * activity from a launcher or Share intent, completing the shadow speech engine's start-up by
 * hand, and reading the notification the activity posts. The run test calls these in that order
 * and prints what was spoken, the text view, the ticker, the finishing state and the latest toast.
 * engine() must follow open(), because it takes the most recently created TextToSpeech.
 */
package com.norvavel.speechweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

// The start: plays Android and the speech engine for SpeechWebActivity.
// mvn -q test -Dtest=Launch [-Dclip=text] [-Durl=http://...]
@RunWith(RobolectricTestRunner.class)
public class Launch {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    // Puts clip on the clipboard, then opens the activity from the launcher, or by Share with url.
    static ActivityController<SpeechWebActivity> open(String clip, String url) {
        // A null clip leaves the clipboard as it was, while an empty string still overwrites it.
        if (clip != null) ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).setText(clip);
        Intent intent = url == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        // setup() takes the activity through create, start and resume, so its start-up work has
        // run before the controller is returned.
        return Robolectric.buildActivity(SpeechWebActivity.class, intent).setup();
    }

    // The engine starts with the default locale's language available.
    static ShadowTextToSpeech engine() {
        // The language is registered before onInit so the activity's language check can succeed;
        // without it the activity shows the language toast.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // onInit is called here with SUCCESS, which lets the activity's listener go on to speak.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    static Notification notification() {
        // Looks up the notification posted under id 1 with no tag.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void run() {
        // Missing system properties give null, so the launcher intent is used and the clipboard is
        // left alone.
        SpeechWebActivity activity = open(System.getProperty("clip"), System.getProperty("url")).get();
        System.out.println("spoken: " + engine().getLastSpokenText());
        System.out.println("text view: " + ((TextView) activity.findViewById(R.id.textview)).getText());
        System.out.println("ticker while speaking: " + notification().tickerText);
        // Runs the tasks queued on the main looper, so the second ticker and the finishing flag
        // show the state after speaking.
        ShadowLooper.idleMainLooper();
        System.out.println("ticker after: " + notification().tickerText);
        System.out.println("finished: " + activity.isFinishing());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
