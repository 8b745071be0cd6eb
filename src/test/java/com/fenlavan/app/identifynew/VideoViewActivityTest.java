/*
 * Starts VideoViewActivity with a path, pathL, an id in param and a url on a local MockWebServer,
 * then checks the skip label's countdown and close, and what a tap on the video does: a web path
 * opens an ACTION_VIEW intent and posts a click log, an mp4 path opens no activity and logs only
 * when pathL is set.
 */
package com.fenlavan.app.identifynew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {
    /**
     * Receives the click log, since the url extra points at its /log path.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // Frees the server after each test.
        server.shutdown();
    }

    private ActivityController<VideoViewActivity> start(String path, String pathL) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
                .putExtra("path", path).putExtra("pathL", pathL).putExtra("param", "ad-7")
                .putExtra("url", server.url("/log").toString());
        return Robolectric.buildActivity(VideoViewActivity.class, intent);
    }

    @Test
    public void labelCountsDownAndCloses() {
        // create() alone is enough for the label to show the full 5s.
        VideoViewActivity activity = start("/sdcard/ad.mp4", "").create().get();
        TextView label = activity.findViewById(R.id.text);
        assertEquals("跳过(5s)", label.getText().toString());
        // idleFor advances the main looper's clock; after 2.1 seconds the label reads 2s, and 3
        // seconds later the countdown has closed the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("跳过(2s)", label.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());

        VideoViewActivity tapped = start("/sdcard/ad.mp4", "").setup().get();
        // A tap on the label closes at once.
        tapped.findViewById(R.id.text).performClick();
        assertTrue(tapped.isFinishing());
    }

    @Test
    public void tapOpensOtherPathsAndLogsTheClick() throws Exception {
        VideoViewActivity activity = start("https://example.com/ad.html", "pages/index").setup().get();
        activity.videoView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/ad.html"), opened.getData());
        // Waits up to 10 seconds, so a log request sent after performClick returns is still
        // caught.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        // Form-encoded body: fixed app fields followed by the param extra as in=ad-7.
        assertEquals("appSign=123456&device=Android&appPackage=com.fenlavan.app.identifynew&version=2.3.5&in=ad-7",
                request.getBody().readUtf8());
    }

    @Test
    public void tapOnMp4OpensMiniProgramOnlyWithPathL() throws Exception {
        VideoViewActivity activity = start("/sdcard/ad.mp4", "").setup().get();
        activity.videoView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // takeRequest returns null after one second with no request, so no log was sent.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));

        activity = start("/sdcard/ad.mp4", "pages/index").setup().get();
        activity.videoView.performClick();
        // With pathL set no activity starts either, but the click is logged at /log.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("/log", server.takeRequest(10, TimeUnit.SECONDS).getPath());
    }
}
