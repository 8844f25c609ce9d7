/*
 * Hosts a single-page puzzle game in a WebView loaded from the app's assets and gives that page a
 * JavaScript bridge named Android. Through the bridge the page reads screen sizes, saves and
 * restores state in a private SharedPreferences file, picks a photo and talks to a remote server.
 * Photo picking runs load_pictures, then ask_permissions, then the permission callback,
 * select_picture and onActivityResult, which sends the scaled image's pixels back to the page as a
 * string. Sharing and listing photos run on worker threads; each stores its result in a status
 * field and posts a Runnable through m_handler, which calls a JavaScript callback on the main
 * thread. Every string placed into a javascript: URL goes through js_string first.
 */
package com.quarara.photopuzzle8;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    WebView myWebView;
    private static final int req_permissions=0;
    /**
     * Prefix for all server requests; apply_publisher_id and post append a script name to it.
     */
    String base_url="http://puzzle-host.example/photopuzzle8/p/";
    /**
     * Screen size in density-independent pixels minus a margin, kept as text because get_width and
     * get_height hand it straight to the page.
     */
    private String cal_width,cal_height;
    /**
     * Size of the puzzle canvas, set by load_pictures; onActivityResult scales the picked bitmap
     * to exactly these dimensions, so they must be set, and positive, before a picture arrives.
     */
    public int canvas_width, canvas_height;

    /**
     * Results shared between worker threads and the main thread: a worker writes one of these and
     * then posts a Runnable that reads it, so the value sent is whatever the field holds when the
     * Runnable runs, not when it was posted.
     */
    String status,load_list_status,load_web_photo_status;
    /**
     * Created while the activity is constructed on the main thread, so posted Runnables run there,
     * where WebView.loadUrl must be called.
     */
    final Handler m_handler = new Handler();

    Uri selected_pict_location;
    /**
     * Name of the SharedPreferences file that every save_* and get_* bridge method reads or
     * writes.
     */
    public static final String photopuzzle8_status="setup.pref";

    /**
     * Each of these Runnables pushes one status field into a named JavaScript function by loading
     * a javascript: URL; the *_status variants report progress and the others deliver the final
     * answer.
     */
    final Runnable update_status = new Runnable() {
        public void run() {
            myWebView.loadUrl("javascript:show_status_back('" + js_string(status) + "')");
        }
    };

    final Runnable update_load_list_status = new Runnable() {
        public void run() {
            myWebView.loadUrl("javascript:show_load_list_status_back('" + js_string(load_list_status) + "')");
        }
    };

    final Runnable update_load_list= new Runnable() {
        public void run() {
            myWebView.loadUrl("javascript:load_list_back('"+js_string(load_list_status)+"')");
        }
    };

    final Runnable update_load_web_photo_status = new Runnable() {
        public void run() {
            myWebView.loadUrl("javascript:show_load_web_photo_status_back('" + js_string(load_web_photo_status) + "')");
        }
    };

    final Runnable update_load_web_photo= new Runnable() {
        public void run() {
            myWebView.loadUrl("javascript:load_web_photo_back('"+js_string(load_web_photo_status)+"')");
        }
    };

    private static String js_string(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == ':' || ch == '/' || ch == '.' || ch == ',' || ch == '_' || ch == '-') {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        myWebView=findViewById(R.id.webview);
        WebSettings ws=myWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setAllowUniversalAccessFromFileURLs(true);
        // Registers WebAppInterface under the global name Android, so the page calls, for example,
        // Android.get_width().
        myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        DisplayMetrics metrics= new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Converts pixels to dp before subtracting the margin: 1080 pixels at density 2.625 give
        // 411.43 dp, minus 55 gives 356.43, and ceil gives "357.0", since String.valueOf of a
        // double keeps the decimal part.
        cal_width=String.valueOf(Math.ceil((metrics.widthPixels / metrics.density)-55));
        cal_height=String.valueOf(Math.ceil((metrics.heightPixels / metrics.density)-60));

        myWebView.loadUrl("file:///android_asset/photopuzzle8.html");


    }

    protected void onStart() {
        super.onStart();

    }

    public class WebAppInterface {
        Context mContext;
        String str_result;

        WebAppInterface(MainActivity c) {
            mContext = c;
        }

        @JavascriptInterface
        public String get_width() {
            return cal_width;
        }

        @JavascriptInterface
        public String get_height(){
            return cal_height;
        }

        /**
         * Stores the canvas size the picked photo will be scaled to, then starts the permission
         * check that leads to the picker. Both arguments must be integer text, or parseInt throws
         * before the picker opens.
         */
        @JavascriptInterface
        public void load_pictures(String width,String height) {
            canvas_width=Integer.parseInt(width);
            canvas_height=Integer.parseInt(height);

            ask_permissions();

        }

        @JavascriptInterface
        public void exit_game() {
            finish();
        }

        /**
         * Stores one photo's data and comment under fixed keys, replacing any earlier values.
         * apply updates the in-memory preferences at once and writes to disk in the background.
         */
        @JavascriptInterface
        public void save_web_photo_data(String pict_data, String comment) {
            SharedPreferences pref = getSharedPreferences(photopuzzle8_status, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("pict_data", pict_data);
            editor.putString("comment", comment);
            editor.apply();
            show_toast("data saved");
        }

        /**
         * Saves a whole game under fixed keys and marks game_status as "resume"; save_game_status
         * sets it back to "new", which is how a waiting saved game is distinguished.
         */
        @JavascriptInterface
        public void save_data(String level, String filename, String file_data, String cell_data, String pixels_data,String selected_game_type,String puzzle_15_cell,String puzzle_15_x,String puzzle_15_y) {
            SharedPreferences pref = getSharedPreferences(photopuzzle8_status, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("level", level);
            editor.putString("filename", filename);
            editor.putString("file_data", file_data);
            editor.putString("cell_data", cell_data);
            editor.putString("pixels_data", pixels_data);
            editor.putString("game_status", "resume");
            editor.putString("selected_game_type", selected_game_type);
            editor.putString("puzzle_15_cell", puzzle_15_cell);
            editor.putString("puzzle_15_x", puzzle_15_x);
            editor.putString("puzzle_15_y", puzzle_15_y);
            editor.apply();
            show_toast("data saved");
        }

        @JavascriptInterface
        public void save_download_ids(String download_ids) {
            SharedPreferences pref = getSharedPreferences(photopuzzle8_status, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("download_ids", download_ids);
            editor.apply();
        }

        @JavascriptInterface
        public void save_game_status() {
            SharedPreferences pref = getSharedPreferences(photopuzzle8_status, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("game_status", "new");
            editor.apply();
        }


        /**
         * Generic key/value store for the page: any key name can be written, including the fixed
         * ones used by save_data.
         */
        @JavascriptInterface
        public void save_status(String code, String value) {
            SharedPreferences pref = getSharedPreferences(photopuzzle8_status, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString(code, value);
            editor.apply();
        }

        /**
         * Returns the stored text, or "0000" when the key has never been saved, so "0000" stands
         * for a missing key.
         */
        @JavascriptInterface
        public String get_data(String code) {
            SharedPreferences pref = getSharedPreferences(photopuzzle8_status, MODE_PRIVATE);
            if (pref.contains(code)) {
                return  pref.getString(code, "0000");
            }
            return "0000";
        }

        /**
         * Stores the value after passing it through encode_64; get_data_64 with the same key
         * reverses it.
         */
        @JavascriptInterface
        public void save_status_64(String code, String value) {
            SharedPreferences pref = getSharedPreferences(photopuzzle8_status, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString(code, encode_64(value));
            editor.apply();
        }

        /**
         * A missing key returns "0000" as is, without decoding, unlike a stored value.
         */
        @JavascriptInterface
        public String get_data_64(String code) {
            SharedPreferences pref = getSharedPreferences(photopuzzle8_status, MODE_PRIVATE);
            if (pref.contains(code)) {
                return decode_64(pref.getString(code, "0000"));
            }
            return "0000";
        }

        /**
         * Reads a file from the app's private storage and joins its lines with the line breaks
         * removed. Any IOException, including a missing file, comes back as text starting with
         * "load error: " instead of being thrown.
         */
        @JavascriptInterface
        public String load_pict(String temp_filename) {
            String str_load_data;
            try {
                FileInputStream in = openFileInput(temp_filename);
                StringBuffer sb = new StringBuffer();

                DataInputStream in2 = new DataInputStream(in);

                do {
                    str_load_data = in2.readLine();
                    if (str_load_data == null) break;
                    sb.append(str_load_data);
                } while (true);

                in2.close();
                in.close();
                return sb.toString();
            } catch (IOException e) {
                return "load error: " + e.getMessage();
            }

        }

        /**
         * Blocks the bridge thread until the server answers or the 10-second read timeout expires.
         * The id travels as a request header rather than in a body, and any failure returns
         * "::Error::No response".
         */
        @JavascriptInterface
        public String apply_publisher_id(String publisher_id){
            try {
                URL url = new URL(base_url + "apply_publisher_id.php");
                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                client.setRequestMethod("POST");

                client.setReadTimeout(10000);
                client.setRequestProperty("publisher_id",publisher_id);
                client.connect();

                return read_answer(client);

            } catch (Exception e) {
                return "::Error::No response" ;
            }

        }

        /**
         * These three hand the request to a worker thread and return at once; the result reaches
         * the page later through the JavaScript callbacks the workers post.
         */
        @JavascriptInterface
        public void do_share_web_photo(String id,String level,String pict_data,String comment,String to_id){
            init_share_web_photo_thread(id,level,pict_data,comment,to_id);
        }

        @JavascriptInterface
        public void do_load_web_photo_list(String id){
            init_load_web_photo_list_thread(id);
        }

        @JavascriptInterface
        public void do_load_web_photo(String id,String load_id){
            init_load_web_photo_thread(id,load_id);
        }

        /**
         * Returns the same fixed file path on every call.
         */
        @JavascriptInterface
        public String get_url() {
            return "file:///sdcard/image.jpg" ;
        }

        @JavascriptInterface
        public void show_dialog(String msg_text){
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Alert")
                    .setMessage(msg_text)
                    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) { }
                    })
                    .show();
        }

        /**
         * XORs each comma-separated integer with a key stream. tbl maps indexes 0 to 74 onto
         * character codes 48 to 122, and c adds each key character in turn, modulo 75. With key
         * "A" (65) the stream is tbl[65]=113, then tbl[55]=103, so "1,2" becomes 113^1 and 103^2,
         * giving "112,101". Running that result through again with the same key gives back the
         * input. An empty key makes x % 0 throw, and a non-integer item makes parseInt throw.
         */
        @JavascriptInterface
        public String encode_int(String key,String data) {
            int x, c;
            StringBuffer st_buf;

            int[] tbl = new int[75];
            for (x = 48; x < 123; x++) tbl[x - 48] = x;
            int key_ln_x = key.length();
            String[] data_x = data.split(",");
            int x_ln = data_x.length;
            int[] data_new = new int[x_ln];

            data_new[0] = tbl[0];
            c = 0;
            for (x = 0; x < x_ln; x++) {
                c = (c + key.charAt(x % key_ln_x)) % 75;
                data_new[x] = tbl[c];
            }

            st_buf = new StringBuffer(String.valueOf(data_new[0] ^ Integer.parseInt(data_x[0])));

            for (x = 1; x < x_ln; x++) {
                st_buf.append(",");
                st_buf.append(String.valueOf(data_new[x] ^ Integer.parseInt(data_x[x])));
            }
            return new String(st_buf);
        }

        /**
         * Uses the same key stream as encode_int but XORs it with each character of data. The
         * results are truncated to bytes, and the String is built from those bytes with the
         * platform charset.
         */
        @JavascriptInterface
        public String encode(String key,String data) {
            int a, x, c;
            byte[] tbl = new byte[75];
            for (x = 48; x < 123; x++) tbl[x - 48] = (byte) x;
            int key_ln_x = key.length();
            int data_mx_x = data.length();
            byte[] data_new = new byte[data_mx_x];
            byte[] data_new2 = new byte[data_mx_x];

            data_new[0] = tbl[0];
            c = 0;
            for (x = 0; x < data_mx_x; x++) {
                c = (c + key.charAt(x % key_ln_x)) % 75;
                data_new[x] = tbl[c];
            }

            for (a = 0; a < data_mx_x; a++) {
                data_new2[a] = (byte) (data_new[a] ^ data.charAt(a));
            }


            return new String(data_new2);
        }

        @JavascriptInterface
        public void show_toast(String msg_text) {
            Toast.makeText(MainActivity.this, msg_text, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Back steps through the WebView's history first and reaches the default handling only when
     * there is no earlier page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            myWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * The quit item ends the activity, and the call still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.quit_id) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Requests only the storage permissions not yet granted. If all are already held, it opens the
     * picker at once; otherwise the picker waits for onRequestPermissionsResult.
     */
    private void ask_permissions(){
        String[] Permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};

        Set<String> permissionsRequest = new HashSet<String>();
        for (String permission : Permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                permissionsRequest.add(permission);

        if (!permissionsRequest.isEmpty())
            ActivityCompat.requestPermissions(this, permissionsRequest.toArray(new String[permissionsRequest.size()]), req_permissions);
        else
            select_picture();
    }

    /**
     * Opens the picker only when every permission in this request was granted. Any denial just
     * shows a toast, and the page receives no callback.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case req_permissions:

                String permissionsDenied = "";
                for (int i = 0; i < grantResults.length;i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        permissionsDenied += permissions[i] + "\n";
                }

                if (!permissionsDenied.isEmpty())
                    Toast.makeText(this, "Permissions Not Granted" , Toast.LENGTH_SHORT).show();
                else
                    select_picture();

                break;
        }
    }

    /**
     * Posts "sharing..." before the request and the server's answer after it, both through the
     * same callback; level is sent as the remove_id field.
     */
    private void init_share_web_photo_thread(final String id,final String level,final String pict_data,final String comment,final String to_id){
        new Thread(new Runnable() {
            public void run() {
                status="sharing...";
                m_handler.post(update_status);
                status=share_web_photo(id,level,pict_data,comment,to_id);
                m_handler.post(update_status);
            }
        }).start();
    }

    /**
     * Progress goes to the *_status callback and the final answer to load_web_photo_back; the list
     * loader below follows the same pattern.
     */
    private void init_load_web_photo_thread(final String id,final String load_id){
        new Thread(new Runnable() {
            public void run() {
                load_web_photo_status="loading...";
                m_handler.post(update_load_web_photo_status);
                load_web_photo_status=load_web_photo(id,load_id);
                m_handler.post(update_load_web_photo);
            }
        }).start();
    }

    private void init_load_web_photo_list_thread(final String id){
        new Thread(new Runnable() {
            public void run() {
                load_list_status="loading...";
                m_handler.post(update_load_list_status);
                load_list_status=load_web_photo_list(id);
                m_handler.post(update_load_list);
            }
        }).start();
    }

    /**
     * onActivityResult checks for request code 1 to recognise the picker's answer.
     */
    public void select_picture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 1);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            selected_pict_location = data.getData();
            String path = data.getDataString();

            // Splits on the URL-encoded colon "%3A". A URI with a colon part that ends in "jpg" is
            // decoded here; any other URI goes to the page as text.
            String[] folder = path.split("%3A");
            if (folder.length>1 && path.endsWith("jpg")){
                // read through the document's provider: its id is not always a path under primary storage
                Bitmap bmp;
                try (InputStream in = getContentResolver().openInputStream(selected_pict_location)) {
                    bmp = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Toast.makeText(this, "load error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Scaling to the exact canvas size fixes how many pixels the loops below emit, so
                // the page can split rows and pixels back out.
                Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, canvas_width, canvas_height, false);
                int x,y;

                // pixels joined with "::", rows terminated by "//"
                StringBuilder sb = new StringBuilder();
                // Each getPixel value is a signed ARGB int. A 2 by 1 canvas of black then white
                // gives "-16777216::-1:://", which js_string leaves unchanged because digits, '-',
                // ':' and '/' pass through.
                for (y = 0; y < canvas_height; y++) {
                    for (x = 0; x < canvas_width; x++) {
                        sb.append(String.valueOf(bmp2.getPixel(x, y)));
                        sb.append("::");
                    }
                    sb.append("//");
                }
                myWebView.loadUrl("javascript:pict_select_back_1('" + js_string(sb.toString()) + "')");
            }else{
                myWebView.loadUrl("javascript:pict_select_back('" + js_string(path) + "')");
            }
        }

    }

    public void show_dialog(String msg_text){
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Alert")
                .setMessage(msg_text)
                .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) { }
                })
                .show();
    }

    /**
     * The three server calls differ only in script name and fields; each blocks until answered,
     * which is why they run from the worker threads above.
     */
    public String load_web_photo(String false_id,String load_id){
        return post("load_web_photo.php", "false_id", false_id, "load_id", load_id);
    }

    public String load_web_photo_list(String false_id){
        return post("load_web_photo_list.php", "false_id", false_id);
    }

    public String share_web_photo(String false_id,String remove_id,String pict_data,String comment,String to_id){
        return post("share_web_photo.php", "false_id", false_id, "remove_id", remove_id, "pict_data", pict_data,
                "comment", comment, "to_id", to_id);
    }

    // POSTs the name/value pairs form-encoded to base_url + name and gives back the answer's lines
    private String post(String name, String... fields) {
        // Fields come as name, value pairs, so an even count is needed. An odd count makes
        // fields[i + 1] throw, and the catch turns that, like any network error, into "::Error::No
        // response".
        try {
            HttpURLConnection client = (HttpURLConnection) new URL(base_url + name).openConnection();
            client.setRequestMethod("POST");
            client.setReadTimeout(10000);
            client.setDoOutput(true);

            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                if (i > 0) body.append('&');
                // Only values are URL-encoded and names go out as given; for example, fields "a",
                // "1 2", "b", "&" give the body a=1+2&b=%26.
                body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            OutputStream out = client.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            return read_answer(client);
        } catch (Exception e) {
            return "::Error::No response";
        }
    }

    /**
     * Returns every response line followed by "\n", so even a one-line answer ends with a newline.
     * For an HTTP error status getInputStream throws, and the callers turn that into their error
     * text.
     */
    private static String read_answer(HttpURLConnection client) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line ;

        while ((line=br.readLine()) != null) {
            sb.append(line + "\n");
        }

        return sb.toString();
    }

    /**
     * Java-side copy of the bridge's encode_int, with the same key stream and results.
     */
    public String encode_int(String key,String data) {
        int x, c;
        StringBuffer st_buf;

        int[] tbl = new int[75];
        for (x = 48; x < 123; x++) tbl[x - 48] = x;
        int key_ln_x = key.length();
        String[] data_x = data.split(",");
        int x_ln = data_x.length;
        int[] data_new = new int[x_ln];

        data_new[0] = tbl[0];
        c = 0;
        for (x = 0; x < x_ln; x++) {
            c = (c + key.charAt(x % key_ln_x)) % 75;
            data_new[x] = tbl[c];
        }

        st_buf = new StringBuffer(String.valueOf(data_new[0] ^ Integer.parseInt(data_x[0])));

        for (x = 1; x < x_ln; x++) {
            st_buf.append(",");
            st_buf.append(String.valueOf(data_new[x] ^ Integer.parseInt(data_x[x])));
        }
        return new String(st_buf);
    }

    /**
     * Java-side copy of the bridge's encode, with the same key stream and results.
     */
    public String encode(String key,String data) {
        int a, x, c;
        byte[] tbl = new byte[75];
        for (x = 48; x < 123; x++) tbl[x - 48] = (byte) x;
        int key_ln_x = key.length();
        int data_mx_x = data.length();
        byte[] data_new = new byte[data_mx_x];
        byte[] data_new2 = new byte[data_mx_x];

        data_new[0] = tbl[0];
        c = 0;
        for (x = 0; x < data_mx_x; x++) {
            c = (c + key.charAt(x % key_ln_x)) % 75;
            data_new[x] = tbl[c];
        }

        for (a = 0; a < data_mx_x; a++) {
            data_new2[a] = (byte) (data_new[a] ^ data.charAt(a));
        }


        return new String(data_new2);
    }


    // splits every 3 bytes into 4 six-bit values, each shifted by 64
    public String encode_64(String data) {
        // Works on the platform-charset bytes of data. For "abc" (97, 98, 99) the values are
        // 97>>>2=24; the low 2 bits of 97 moved up, combined with 98>>>4, give 16|6=22; the low 4
        // bits of 98 moved up, combined with 99>>>6, give 8|1=9; and the low 6 bits of 99 give 35.
        // Adding 64 gives 88, 86, 73 and 99, the text "XVIc". A pair such as <<30 then >>>26 on an
        // int keeps the low 2 bits and moves them to bits 4 and 5.
        int x, a, c;
        byte[] st_byte = data.getBytes();
        int ln_data = st_byte.length;
        // Three bytes give exactly four values. Other lengths get one more slot so a trailing
        // partial group fits; for example, 4 bytes give 32/6=5 plus one, or 6 slots.
        int new_ln = (ln_data * 8) / 6;
        byte[] new_byte = new byte[new_ln + 1];
        if (ln_data % 3 == 0) new_byte = new byte[new_ln];
        a = 0;

        for (x = 0; x < ln_data; x++) {
            if (x % 3 == 0) {
                new_byte[a] = (byte) (st_byte[x] >>> 2);
                // A final group of one or two bytes stops after writing the values that carry its
                // remaining bits, so no read passes the end.
                if (x + 1 >= ln_data) {
                    new_byte[a + 1] = (byte) ((st_byte[x] << 30) >>> 26);
                    break;
                }
                new_byte[a + 1] = (byte) (((st_byte[x] << 30) >>> 26) | (st_byte[x + 1] >>> 4));
                if (x + 2 >= ln_data) {
                    new_byte[a + 2] = (byte) ((st_byte[x + 1] << 28) >>> 26);
                    break;
                }
                new_byte[a + 2] = (byte) (((st_byte[x + 1] << 28) >>> 26) | (st_byte[x + 2] >>> 6));
                new_byte[a + 3] = (byte) ((st_byte[x + 2] << 26) >>> 26);
                a += 4;
            }
        }
        c = new_byte.length;
        byte[] new_byte2 = new byte[c];
        // Adding 64 moves each 6-bit value into the range 64 to 127.
        for (x = 0; x < c; x++) {
            new_byte2[x] = (byte) (new_byte[x] + 64);
        }

        return new String(new_byte2);
    }

    // reverses encode_64: every 4 six-bit values back into 3 bytes
    public String decode_64(String enc) {
        // For "XVIc", subtracting 64 gives 24, 22, 9 and 35. Then (24<<2)|(22>>>4)=97;
        // (22<<4)|(9>>>2)=354, stored as byte 98; and (9<<6)|35=611, stored as byte 99, giving
        // back "abc". The byte casts drop the bits that belong to neighbouring values.
        int x, a, c;
        byte[] st_byte = enc.getBytes();
        int ln_data = st_byte.length;
        for (x = 0; x < st_byte.length; x++) st_byte[x] -= 64;

        // Four values give exactly three bytes; other lengths get one extra slot, matching
        // encode_64's padding.
        int new_ln = (ln_data * 6) / 8;
        byte[] new_byte = new byte[new_ln + 1];
        if (ln_data % 4 == 0) new_byte = new byte[new_ln];

        a = 0;


        for (x = 0; x < ln_data; x++) {
            if (x % 4 == 0) {
                // A partial final group stops as soon as the next value is missing.
                if (x + 1 >= ln_data) break;
                new_byte[a] = (byte) ((st_byte[x] << 2) | (st_byte[x + 1] >>> 4));
                if (x + 2 >= ln_data) break;
                new_byte[a + 1] = (byte) ((st_byte[x + 1] << 4) | (st_byte[x + 2] >>> 2));
                if (x + 3 >= ln_data) break;
                new_byte[a + 2] = (byte) ((st_byte[x + 2] << 6) | (st_byte[x + 3]));
                a += 3;
            }

        }

        int new_ln2 = new_byte.length;
        byte[] new_byte2 = new byte[new_ln2];
        // Drops the last byte when it is zero, which removes the extra slot a partial group leaves
        // unfilled; for example, the 6 values from 4 input bytes fill 4 of 5 slots and decode back
        // to 4 bytes.
        if (new_byte[new_ln2 - 1] == 0x0) new_byte2 = new byte[new_ln2 - 1];

        for (x = 0; x < new_byte2.length; x++) new_byte2[x] = new_byte[x];

        return new String(new_byte2);
    }

}
