/*
 * Displays and speaks either a web page's text or the clipboard text, then closes itself. Each
 * onResume reads a URL from the launching intent's EXTRA_TEXT. With a URL, it fetches the page
 * with getHtml, strips it with stripTags and keeps at most 1000 characters. Without one, it uses
 * the clipboard text. It then builds a fresh TextToSpeech engine, whose init callback sets the
 * default locale and calls showAndSpeak. The text field is shared between onResume and that
 * callback, and the callback reads whatever it holds when init completes.
 */
package com.norvavel.speechweb;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SpeechWebActivity extends Activity {
    private TextToSpeech mTts;
    TextView textView;
    /**
     * Written by onResume and also by stripTags as a side effect, then read later by the
     * asynchronous init callback.
     */
    public String text = "";
    public String cb_text = "";
    private NotificationManager manager;
    /**
     * Speech parameters passed to every speak call; one instance is reused across resumes, and put
     * overwrites the same key.
     */
    public HashMap<String, String> textHash;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        textView = (TextView)findViewById(R.id.textview);
        manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        textHash = new HashMap<String, String>();
    }
    
    /**
     * Runs every time the activity returns to the foreground, so the fetch, engine creation and
     * speech repeat on each resume.
     */
    public void onResume() {
        super.onResume();

        // get URL
        Intent intent = getIntent();
        String url = intent.getStringExtra(Intent.EXTRA_TEXT);

        // get clipboard
        ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        CharSequence clip = cm.getText();
        // A null clipboard becomes an empty string, and an empty one is replaced by a fixed
        // prompt, so speech always has some text.
        cb_text = clip == null ? "" : clip.toString();
        if (cb_text == null || cb_text.equals("")) cb_text = "クリップボードにテキストをコピーしてください。";

        // access URL
        if (url == null) {
            text = cb_text;
        } else {
            // getHtml returns an empty string for a non-200 status or an IOException, and
            // stripTags then yields an empty string too.
            String html = getHtml(url);
            text = stripTags(html);
            // Math.min keeps the end index in range: a 2500-character text is cut to its first
            // 1000 characters, and a 300-character text stays whole.
            text = text.substring(0, Math.min(text.length(), 1000));
        }
        
        // Shut down the engine of an earlier resume before binding a new one.
        if (mTts != null) mTts.shutdown();
        mTts = new TextToSpeech(getApplicationContext(), 
                new TextToSpeech.OnInitListener() {
                    public void onInit(int status) {
                    	// Registered before the status check. It fires only for utterances that
                    	// carry an utterance id, which showAndSpeak sets. It then swaps the text
                    	// notification for an empty one and closes the activity.
                    	mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

							@Override
							public void onUtteranceCompleted(String utteranceId) {
								runOnUiThread(new Runnable() {
									public void run() {
										cancelNotification();
										sendNotification("");
										finish();
									}
								});
							}
                    	});
                        // Any status other than SUCCESS, and any language result meaning missing
                        // data or no support, shows a toast and ends the activity without
                        // speaking.
                        if (status == TextToSpeech.SUCCESS) {
                            int result = mTts.setLanguage(Locale.getDefault());
                            if (result == TextToSpeech.LANG_MISSING_DATA ||
                                result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                appearToast("Language is not available.");
                                finish();
                            } else {
                            	showAndSpeak(text);
                            }
                        } else {
                            appearToast("Could not initialize TextToSpeech.");
                            finish();
                        }
                    }
                });
    }
    
    public void onDestroy() {
        // The engine is null if onResume never ran.
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Id 1 is shared with cancelNotification, so each call replaces the previous notification
     * instead of stacking a new one.
     */
    private void sendNotification(String tickertext) {
	   Notification n = new Notification();
	   n.icon = R.drawable.icon; //通知で表示するアイコン
	   n.tickerText = tickertext; //ステータスバーに流す文章
	   n.when = System.currentTimeMillis();
	   n.setLatestEventInfo(getApplicationContext(), "Speech Clipboard", "Speech the text in your clipboard.", this.pendingIntent());
	   manager.notify(1, n);
    }

    private PendingIntent pendingIntent() {
        Intent intent = new Intent(getApplicationContext(), SpeechWebActivity.class);
        // Tapping the notification relaunches this activity with no URL extra, so it speaks the
        // clipboard.
        return PendingIntent.getActivity(this,0,intent,0);
    }

    private void cancelNotification() {
	   manager.cancel(1);
    }

    private void showAndSpeak(String text) {
    	AdView adView = (AdView)findViewById(R.id.adView);
    	AdRequest adRequest = new AdRequest();
    	adView.loadAd(adRequest);
    	
    	textView.setText(text);
    	cancelNotification();
    	sendNotification(text);
    	textHash.put("utteranceId", "dummy");
        // QUEUE_ADD appends after any speech already queued on this engine rather than
        // interrupting it.
        mTts.speak(text, TextToSpeech.QUEUE_ADD, textHash);
    }
    
    private String stripTags(String html) {
    	// remove some entities and tags, and keep one space between words
    	Pattern pattern = Pattern.compile("&lt;|&gt;|<style(.+?)</style>|<script(.+?)</script>|<.+?>", Pattern.DOTALL|Pattern.MULTILINE);
    	// Tags are removed before whitespace is collapsed. For example, "<p>Hi&nbsp;
    	// <b>you</b></p>" becomes "Hi&nbsp; you" and then "Hi you".
    	text = pattern.matcher(html).replaceAll("").replaceAll("(\\s|&nbsp;)+", " ").trim();

    	return text;	
    }
    
    public void appearToast(String mes) {
        Toast.makeText(this, mes, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Static, so it uses no activity state. It decodes the body as UTF-8 only when the status is
     * exactly 200.
     */
    public static String getHtml(String url) {
        HttpParams httpParameters = new BasicHttpParams();
        HttpUriRequest http = new HttpGet(url);
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);

        String data = "";
        try {
            HttpResponse response = client.execute(http);
            int status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                data = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success, on a non-200 status and after an IOException, so the client's
            // connections are released in every case.
            client.getConnectionManager().shutdown();
        }
        return data;
    }
}
