package com.quarara.photopuzzle8;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PuzzleServer;

@RunWith(RobolectricTestRunner.class)
public class WebPhotoTest {
    PuzzleServer server;
    MainActivity activity;
    WebView webView;
    MainActivity.WebAppInterface bridge;

    @Before
    public void start() throws Exception {
        server = new PuzzleServer(0);
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.base_url = "http://127.0.0.1:" + server.port() + "/";
        webView = activity.findViewById(R.id.webview);
        bridge = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @After
    public void stop() {
        server.stop();
    }

    // waits for the worker thread's answer, past its "...ing..." status, to reach the page's callback
    private String pageGets(String callback) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url.startsWith("javascript:" + callback) && !url.contains("...")) return url;
            Thread.sleep(50);
        }
        throw new AssertionError("no answer reached " + callback);
    }

    private void shareFromAliceToBob() throws InterruptedException {
        bridge.apply_publisher_id("alice");
        bridge.apply_publisher_id("bob");
        bridge.do_share_web_photo("alice", "3", "4,1,-2,3", "a&b=c", "bob");
        assertEquals("javascript:show_status_back('shared\\u000a')", pageGets("show_status_back"));
    }

    @Test
    public void applyPublisherIdRegistersAnId() {
        assertEquals("registered\n", bridge.apply_publisher_id("alice"));
        assertEquals("::Error::No id\n", bridge.apply_publisher_id(""));
    }

    @Test
    public void theListNamesEachPhotoSharedWithMe() throws InterruptedException {
        bridge.do_load_web_photo_list("bob");
        assertEquals("javascript:load_list_back('::Error::No\\u0020photo\\u000a')", pageGets("load_list_back"));
        shareFromAliceToBob();
        bridge.do_load_web_photo_list("bob");
        assertEquals("javascript:load_list_back('1,alice,a\\u0026b\\u003dc\\u000a')", pageGets("load_list_back"));
    }

    @Test
    public void aSharedPhotoLoadsAsItWasSent() throws InterruptedException {
        shareFromAliceToBob();
        bridge.do_load_web_photo("bob", "1");
        assertEquals("javascript:load_web_photo_back('alice\\u000a3\\u000a4,1,-2,3\\u000aa\\u0026b\\u003dc\\u000a')", pageGets("load_web_photo_back"));
    }

    @Test
    public void noServerMeansNoResponse() throws InterruptedException {
        server.stop();
        assertEquals("::Error::No response", bridge.apply_publisher_id("alice"));
        bridge.do_load_web_photo("bob", "1");
        assertEquals("javascript:load_web_photo_back('::Error::No\\u0020response')", pageGets("load_web_photo_back"));
    }
}
