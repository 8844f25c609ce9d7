/*
 * Robolectric tests that drive MainActivity through the object it registers on its WebView under
 * the name "Android", calling the bridge methods directly as the page's script would. Each test
 * starts from a freshly created activity made in start(). The page's answers are read back as the
 * last javascript: URL the WebView loaded. Picker and permission results are fed in by hand
 * through the activity's shadow. Storage, dialogs, toasts, the back key, the menu and finishing
 * are checked against the values the bridge returns.
 */
package com.quarara.photopuzzle8;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Native graphics mode makes Bitmap decoding inside the activity yield real pixel colours, which
 * the JPEG test reads and checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    MainActivity activity;
    WebView webView;
    /**
     * The same object the page's script calls; the tests invoke its methods directly on the test
     * thread.
     */
    MainActivity.WebAppInterface bridge;

    @Before
    public void start() {
        // setupActivity runs the activity through create, start and resume, so the WebView has
        // already been told to load its page before any test looks at it.
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webview);
        // Gives null if nothing was added under "Android", which the first test rules out.
        bridge = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /**
     * Builds the result a picker would return: only the chosen URI as data, with no type or
     * extras.
     */
    private Intent pick(String uri) {
        Intent picked = new Intent();
        picked.setData(Uri.parse(uri));
        return picked;
    }

    @Test
    public void startShowsThePageWithTheBridgeAndTheBoardSize() throws Exception {
        assertEquals("file:///android_asset/photopuzzle8.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        // The bridge reports the board size as strings, and the delta of 0 means they must match
        // exactly. For example, 480 px at density 1.5 gives 320 − 55 = 265, and 800 px gives
        // ceil(533.33 − 60) = 474.
        assertEquals(Math.ceil(m.widthPixels / m.density - 55), Double.parseDouble(bridge.get_width()), 0);
        assertEquals(Math.ceil(m.heightPixels / m.density - 60), Double.parseDouble(bridge.get_height()), 0);
        try (InputStream page = activity.getAssets().open("photopuzzle8.html")) {
            // The asset must define the callback that the JPEG path below calls.
            assertTrue(new String(page.readAllBytes()).contains("function pict_select_back_1"));
        }
    }

    @Test
    public void pickingAJpgGivesThePagePixelsAndAnythingElseItsPath() throws Exception {
        // With both permissions already granted, load_pictures goes straight to the picker instead
        // of asking, unlike the denial test.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge.load_pictures("4", "3");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        // A solid 8×6 red image, so every sampled pixel should stay near red whatever the JPEG
        // loss and scaling.
        File jpg = new File(activity.getCacheDir(), "p.jpg");
        BufferedImage red = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 6; y++) for (int x = 0; x < 8; x++) red.setRGB(x, y, Color.RED);
        ImageIO.write(red, "jpg", jpg);
        // a document on an SD card: its id is no path under primary storage
        String picked = "content://com.android.externalstorage.documents/document/1234-5678%3APictures%2Fp.jpg";
        // The shadow resolver hands the file's bytes to whoever opens this URI, which stands in
        // for reading the card.
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(picked), new FileInputStream(jpg));
        shadowOf(activity).receiveResult(picker, MainActivity.RESULT_OK, pick(picked));
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:pict_select_back_1('"));
        // The argument holds rows separated by "//", with the last row also ending in "//", and
        // pixels inside a row separated by "::". Cutting at the last "//" drops that terminator,
        // so load_pictures("4", "3") must yield 3 rows of 4 values.
        String[] rows = url.substring(url.indexOf('\'') + 1, url.lastIndexOf("//")).split("//");
        assertEquals(3, rows.length);
        for (String row : rows) {
            String[] pixels = row.split("::");
            assertEquals(4, pixels.length);
            for (String pixel : pixels) {
                int c = Integer.parseInt(pixel);
                // Pixels are signed ARGB ints, for example -65536 for opaque red. The loose bounds
                // allow for JPEG colour error.
                assertTrue(pixel, Color.red(c) > 240 && Color.green(c) < 16 && Color.blue(c) < 16);
            }
        }

        // A media-store URI gets no pixels: the page is handed the URI string unchanged through
        // pict_select_back.
        bridge.load_pictures("4", "3");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                MainActivity.RESULT_OK, pick("content://media/external/images/media/7"));
        assertEquals("javascript:pict_select_back('content://media/external/images/media/7')",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void deniedPermissionsGiveAToastAndNoPicker() {
        // Without granted permissions, load_pictures starts a permission request rather than the
        // picker.
        bridge.load_pictures("4", "3");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Stands in for the user refusing read access.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions Not Granted", ShadowToast.getTextOfLatestToast());
        // The only intent started was the permission request, taken above, so none is left.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aSavedGameComesBackUntilItIsSolved() {
        // The nine arguments are stored under the keys listed below, in that order, and saving
        // also marks the game as "resume".
        bridge.save_data("4", "f.jpg", "data:x", "1,0,2", "1::2:://", "swap", "0,1", "3", "2");
        String[][] fields = {{"level", "4"}, {"filename", "f.jpg"}, {"file_data", "data:x"}, {"cell_data", "1,0,2"},
                {"pixels_data", "1::2:://"}, {"selected_game_type", "swap"}, {"puzzle_15_cell", "0,1"},
                {"puzzle_15_x", "3"}, {"puzzle_15_y", "2"}, {"game_status", "resume"}};
        for (String[] field : fields) assertEquals(field[1], bridge.get_data(field[0]));
        // Resets only game_status; the other keys are not checked here.
        bridge.save_game_status();
        assertEquals("new", bridge.get_data("game_status"));
    }

    @Test
    public void storedValuesPlainAnd64Encoded() {
        // An unknown key reads as "0000" through both getters.
        assertEquals("0000", bridge.get_data("missing"));
        assertEquals("0000", bridge.get_data_64("missing"));
        bridge.save_status("plain", "a b");
        assertEquals("a b", bridge.get_data("plain"));
        // Lengths 3, 4 and 5 cover each remainder mod 3. For each, the stored form must differ
        // from the value yet read back through get_data_64.
        for (String value : new String[]{"abc", "abcd", "abcde"}) {
            bridge.save_status_64("id", value);
            assertNotEquals(value, bridge.get_data("id"));
            assertEquals(value, bridge.get_data_64("id"));
        }
    }

    @Test
    public void loadPictReadsAStoredFileOrSaysWhyNot() throws Exception {
        // Mode 0 is MODE_PRIVATE, writing to the app's internal files, where load_pict looks them
        // up by name.
        try (FileOutputStream out = activity.openFileOutput("pict.txt", 0)) {
            out.write("1::2:://".getBytes());
        }
        assertEquals("1::2:://", bridge.load_pict("pict.txt"));
        // A missing file comes back as a message string rather than an exception.
        assertTrue(bridge.load_pict("none.txt").startsWith("load error: "));
    }

    @Test
    public void encodingTwiceWithTheSameKeyGivesTheInputBack() {
        // Applying the same key twice must return the input, so one call both encodes and decodes.
        String once = bridge.encode("key", "hello world");
        assertNotEquals("hello world", once);
        assertEquals("hello world", bridge.encode("key", once));
        // The integer variant keeps the comma-separated form and handles negative values as well.
        String ints = bridge.encode_int("me", "4,3,-65536,0,255");
        assertNotEquals("4,3,-65536,0,255", ints);
        assertEquals("4,3,-65536,0,255", bridge.encode_int("me", ints));
    }

    @Test
    public void dialogAndToastShowTheirText() {
        bridge.show_dialog("Solved!");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // AlertDialog shows its message in the platform's android.R.id.message view.
        assertEquals("Solved!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        bridge.show_toast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitFinishesAndBackGoesBackInThePage() {
        // With history available, back must go back in the page and report the key as handled.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // A bare MenuBuilder lets the activity inflate its menu without any app bar, so quit_id
        // can be found and selected.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.quit_id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDefaultPictureIsOnTheSdCard() {
        // With nothing picked, get_url gives this fixed location.
        assertEquals("file:///sdcard/image.jpg", bridge.get_url());
    }

    @Test
    public void theExitButtonFinishes() {
        bridge.exit_game();
        assertTrue(activity.isFinishing());
    }
}
