/*
 * Drives the ChooseImage and Upload page actions end to end through the launched app. Each test
 * sends a mynet URL with send, answers the camera-permission request and the source dialog, then
 * feeds a picker or camera result back to MainActivity. It then reads the page callbacks that
 * RecordingWebView records. The photo fixture draws a noisy JPEG, red on the left and blue on the
 * right, so that rotation can be checked by pixel colour. launch empties the recorded scripts
 * before each test, so callback(n) counts from one in every test. Uploaded files are read back
 * from the server at /uploads/ plus the Id and extension, and their size and dimensions are
 * checked.
 */
package com.tordarex.muyi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lcw.library.imagepicker.activity.ImagePickerActivity;
import com.sun.net.httpserver.HttpServer;
import com.tordarex.muyi.activity.MainActivity;
import com.tordarex.muyi.start.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** ChooseImage and Upload: camera permission, the source dialog, the picker, uploads to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UploadActionsTest.RecordingWebView.class)
public class UploadActionsTest {

    /** Keeps every script the app evaluates in a page (ShadowWebView keeps the last one only). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it collects scripts from every WebView in the process; launch clears it and
         * callback reads it by one-based position.
         */
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, so the superclass still keeps its own last-script record
            // and runs the callback.
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * JSON fragment spliced into a Data string: it starts with a comma and leaves PostData open
     * after "Code":, so callers append the code value, any further keys and two closing braces
     * (the first closes PostData, the second the outer object).
     */
    private static final String UPLOAD = ",\"PostUrl\":\"/upload\",\"PostHeader\":{},\"PostData\":{\"Code\":";

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        // A new process starts with FileProvider's path cache empty; Robolectric keeps it between tests.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Backend files are served from target/backend; get() waits until the launched
        // MainActivity is available.
        activity = StartApp.launch(new File("target/backend")).get();
    }

    private void grantCamera() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
    }

    /**
     * Data is URL-encoded as UTF-8 and the callback name is always cb, so every expected script
     * begins with "cb(".
     */
    private void send(String action, String data) throws Exception {
        StartApp.hand(StartApp.visiblePage(),
                "mynet://" + action + "?Data=" + URLEncoder.encode(data, "UTF-8") + "&Callback=cb");
    }

    /** The n-th script that came back to the page (bounded wait). */
    private String callback(int n) throws Exception {
        // Waits for at most 400 single idle steps and stops as soon as n scripts exist; if fewer
        // arrive, get(n - 1) throws, so the test fails instead of hanging.
        for (int i = 0; i < 400 && RecordingWebView.SCRIPTS.size() < n; i++) {
            StartApp.idle(1);
        }
        return RecordingWebView.SCRIPTS.get(n - 1);
    }

    /**
     * The items are read before the click and copied into a String[] (from CharSequence[]) so that
     * assertArrayEquals can compare them with string literals.
     */
    private String[] dialogItemsThenTap(int item) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = dialog.getItems();
        dialog.clickOnItem(item);
        return Arrays.copyOf(items, items.length, String[].class);
    }

    /** Plays the picker's answer to the activity it was started for. */
    private void pick(String... paths) {
        // Takes the next activity started for result and checks that it is the image picker; the
        // picked paths go back under the "selectItems" extra.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selectItems", new ArrayList<>(Arrays.asList(paths))));
    }

    /** A noisy JPEG, red in its left half and blue in its right, with the given EXIF orientation. */
    private String photo(String name, int width, int height, int orientation) throws Exception {
        // The fixed seed gives identical pixels, and so identical JPEG sizes, on every run, which
        // the size-limit tests depend on.
        Random random = new Random(7);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Noise 0..79 keeps the dominant channel at 175..254 and the others below 80, so a
                // channel above 150 shows which half a pixel came from.
                int noise = random.nextInt(80);
                bitmap.setPixel(x, y, x < width / 2 ? Color.rgb(175 + noise, noise, noise) : Color.rgb(noise, noise, 175 + noise));
            }
        }
        File file = new File(activity.getCacheDir(), name);
        OutputStream out = new FileOutputStream(file);
        // Compressed at quality 100 first, then the EXIF orientation is written into the saved
        // file and saveAttributes rewrites it.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file.getPath();
    }

    /**
     * A zero-filled file of exactly size bytes; only its length matters to the tests.
     */
    private String video(String name, int size) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), new byte[size]);
        return file.getPath();
    }

    @Test
    public void chooseImageAsksForTheCameraThenUploadsEachAlbumImageToPostUrlOneByOne() throws Exception {
        String wide = photo("wide.jpg", 300, 200, ExifInterface.ORIENTATION_NORMAL);
        String tall = photo("tall.jpg", 200, 300, ExifInterface.ORIENTATION_NORMAL);
        send("ChooseImage", "{\"Source\":\"All\",\"Count\":2,\"SizeLimit\":0,\"WidthLimit\":0" + UPLOAD + "\"sdp_product_Image\",\"Id\":\"j14\"}}");
        // With Source All and no camera grant, the app asks for the camera before it shows any
        // dialog.
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantCamera();
        // 518 is the request code the test hands back as the permission answer.
        activity.onRequestPermissionsResult(518, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Item 1 is the album entry; item 0 would start the camera.
        assertArrayEquals(new String[]{"拍照", "从相册选择"}, dialogItemsThenTap(1));
        pick(wide, tall);
        // Both images carry Id j14 and so go to the same URL; the second upload replaces the
        // first.
        String url = StartApp.server.url() + "/uploads/j14.jpg";
        // One callback per uploaded image, and IsCompleted stays 0 until the last one.
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"Urls\":[\"" + url + "\"],\"IsCompleted\":0})", callback(1));
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"Urls\":[\"" + url + "\"],\"IsCompleted\":1})", callback(2));
        // Width 200 shows that the file served last is tall.jpg, the second image picked.
        assertEquals(200, BitmapFactory.decodeStream(new URL(url).openStream()).getWidth());
    }

    @Test
    public void uploadSendsTheAlbumImageUprightResizedAndWithinSizeLimitToPostUrl() throws Exception {
        grantCamera();
        // With the camera already granted, no permission request is made and the dialog offers the
        // album alone.
        send("Upload", "{\"Source\":\"Album\",\"Count\":1,\"SizeLimit\":6000,\"WidthLimit\":100" + UPLOAD + "\"sdp_product_Image\",\"Id\":\"j15\"}}");
        assertArrayEquals(new String[]{"从相册选择"}, dialogItemsThenTap(0));
        // 400x200 turned by 90 degrees is 200x400 upright; WidthLimit 100 scales it to 100x200.
        pick(photo("turned.jpg", 400, 200, ExifInterface.ORIENTATION_ROTATE_90));
        String url = StartApp.server.url() + "/uploads/j15.jpg";
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"Urls\":[\"" + url + "\"],\"IsCompleted\":1})", callback(1));
        URLConnection served = new URL(url).openConnection();
        // The upload must fall between 90% of SizeLimit (5400) and the limit itself (6000).
        assertTrue(served.getContentLength() >= 5400 && served.getContentLength() <= 6000);
        Bitmap upright = BitmapFactory.decodeStream(served.getInputStream());
        assertEquals("100x200", upright.getWidth() + "x" + upright.getHeight());
    }

    @Test
    public void uploadSendsThePickedVideoToPostUrl() throws Exception {
        grantCamera();
        send("Upload", "{\"Source\":\"Album\",\"Count\":1,\"SizeLimit\":4096,\"WidthLimit\":0" + UPLOAD + "\"sdp_product_Video\",\"Id\":\"j15\"}}");
        // A 4096-byte video against a 4096 limit is accepted, so a file exactly at the limit
        // passes.
        pick(video("small.mp4", 4096));
        String url = StartApp.server.url() + "/uploads/j15.mp4";
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"Urls\":[\"" + url + "\"],\"IsCompleted\":1})", callback(1));
        assertEquals(4096, new URL(url).openConnection().getContentLength());
    }

    @Test
    public void uploadRefusesAVideoPastSizeLimit() throws Exception {
        grantCamera();
        send("Upload", "{\"Source\":\"Album\",\"Count\":1,\"SizeLimit\":2048,\"WidthLimit\":0" + UPLOAD + "\"sdp_product_Video\",\"Id\":\"big\"}}");
        pick(video("big.mp4", 2049));
        // 2049 bytes is one over the limit of 2048, which the message shows as 2048/1024 = 2.00
        // KB; no URL is returned.
        assertEquals("cb({\"Code\":1000,\"Msg\":\"视频大小不能超过2.00KB\",\"Urls\":[],\"IsCompleted\":1})", callback(1));
    }

    @Test
    public void albumImagesComeBackAsBase64UprightResizedAndCompressedTowardSizeLimit() throws Exception {
        grantCamera();
        // With no PostUrl, nothing is uploaded and all images come back together in one callback
        // as Base64.
        send("ChooseImage", "{\"Source\":\"Album\",\"Count\":2,\"SizeLimit\":6000,\"WidthLimit\":100}");
        assertArrayEquals(new String[]{"从相册选择"}, dialogItemsThenTap(0));
        pick(photo("turned.jpg", 400, 200, ExifInterface.ORIENTATION_ROTATE_90),
                photo("narrow.jpg", 80, 60, ExifInterface.ORIENTATION_NORMAL));
        String js = callback(1);
        // substring(3, length - 1) strips "cb(" and the closing ")" to leave the JSON object.
        JSONArray images = JSONObject.parseObject(js.substring(3, js.length() - 1)).getJSONArray("Images");
        JSONObject turned = images.getJSONObject(0);
        JSONObject narrow = images.getJSONObject(1);
        byte[] jpeg = Base64.decode(turned.getString("Base64"), Base64.DEFAULT);
        // Size is the byte length of the encoded JPEG, not the pixel count.
        assertEquals(String.valueOf(jpeg.length), turned.getString("Size"));
        assertTrue(jpeg.length + " bytes", jpeg.length >= 5400 && jpeg.length <= 6000);
        Bitmap upright = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("100x200", turned.getString("Width") + "x" + turned.getString("Height"));
        assertEquals("100x200", upright.getWidth() + "x" + upright.getHeight());
        // Turned upright, the red left half becomes the top and the blue right half the bottom, so
        // (50,10) is red and (50,190) is blue.
        assertTrue(Color.red(upright.getPixel(50, 10)) > 150 && Color.blue(upright.getPixel(50, 190)) > 150);
        // An 80-wide image already under WidthLimit 100 keeps its 80x60 size and is not enlarged.
        assertEquals("80x60.jpg", narrow.getString("Width") + "x" + narrow.getString("Height") + narrow.getString("Extension"));
    }

    /**
     * Byte size of the bitmap encoded as JPEG at the given quality, used to predict what the app
     * will send.
     */
    private static int jpegSize(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.size();
    }

    @Test
    public void whenNoQualityLandsNearSizeLimitTheLargestImageWithinItIsSent() throws Exception {
        grantCamera();
        String path = photo("steep.jpg", 300, 200, ExifInterface.ORIENTATION_NORMAL);
        // Qualities 50, 75, 87, 93, 96 come out under 90% of the limit and 98 over it
        Bitmap decoded = BitmapFactory.decodeFile(path);
        // One byte under the quality-98 size, so 98 no longer fits and 96 is the largest quality
        // within the limit.
        int limit = jpegSize(decoded, 98) - 1;
        // Confirms that quality 96 stays below 90% of the limit, so no quality lands in the
        // 90%–100% band.
        assertTrue(jpegSize(decoded, 96) < 0.9 * limit);
        send("Upload", "{\"Source\":\"Album\",\"Count\":1,\"SizeLimit\":" + limit + ",\"WidthLimit\":0" + UPLOAD + "\"sdp_product_Image\",\"Id\":\"steep\"}}");
        dialogItemsThenTap(0);
        pick(path);
        callback(1);
        // The upload is the quality-96 encoding; the ChooseImage path below must report the same
        // size.
        assertEquals(jpegSize(decoded, 96), new URL(StartApp.server.url() + "/uploads/steep.jpg").openConnection().getContentLength());
        send("ChooseImage", "{\"Source\":\"Album\",\"Count\":1,\"SizeLimit\":" + limit + ",\"WidthLimit\":0}");
        dialogItemsThenTap(0);
        pick(path);
        String js = callback(2);
        assertEquals(String.valueOf(jpegSize(decoded, 96)), JSONObject.parseObject(js.substring(3, js.length() - 1)).getJSONArray("Images").getJSONObject(0).getString("Size"));
    }

    @Test
    public void anUploadAnswerThatIsNoJsonOrHasNoDataFailsWithTheHttpStatus() throws Exception {
        // Port 0 lets the system choose a free port; /html answers 502 with an HTML body, and any
        // other path answers 200 with JSON that has no data.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().equals("/html");
            byte[] body = (html ? "<html>出错了</html>" : "{\"Code\":0}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(html ? 502 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String at = "\"http://127.0.0.1:" + server.getAddress().getPort();
        grantCamera();
        // PostUrl comes last, so appending the address, a path and "\"}" closes both the string
        // and the object.
        String image = "{\"Source\":\"Album\",\"Count\":1,\"SizeLimit\":0,\"WidthLimit\":0,\"PostHeader\":{},\"PostData\":{\"Code\":\"sdp_product_Image\",\"Id\":\"x\"},\"PostUrl\":";
        send("Upload", image + at + "/html\"}");
        dialogItemsThenTap(0);
        pick(photo("html.jpg", 30, 20, ExifInterface.ORIENTATION_NORMAL));
        // An HTML body fails with the HTTP status as Code and the reason phrase as Msg.
        assertEquals("cb({\"Code\":502,\"Msg\":\"Bad Gateway\",\"Urls\":[],\"IsCompleted\":1})", callback(1));
        send("ChooseImage", image + at + "/nodata\"}");
        dialogItemsThenTap(0);
        pick(photo("nodata.jpg", 30, 20, ExifInterface.ORIENTATION_NORMAL));
        // A 200 answer whose JSON has no data also fails, with Code 200 and Msg OK.
        assertEquals("cb({\"Code\":200,\"Msg\":\"OK\",\"Urls\":[],\"IsCompleted\":1})", callback(2));
        server.stop(0);
    }

    @Test
    public void aCameraPhotoIsUploadedUprightResizedAndWithinSizeLimit() throws Exception {
        grantCamera();
        // WidthLimit 10: a 300x200 shot turned by 90 degrees is 200x300 upright, and scaled to
        // width 10 it becomes 10x15.
        send("ChooseImage", "{\"Source\":\"Camera\",\"Count\":1,\"SizeLimit\":1000,\"WidthLimit\":10" + UPLOAD + "\"sdp_product_Image\",\"Id\":\"shot\"}}");
        assertArrayEquals(new String[]{"拍照"}, dialogItemsThenTap(0));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] taken = Files.readAllBytes(new File(photo("taken.jpg", 300, 200, ExifInterface.ORIENTATION_ROTATE_90)).toPath());
        // Writes the photo to the EXTRA_OUTPUT Uri the way a camera app would; the result Intent
        // is null because the image arrives through that Uri.
        OutputStream out = activity.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        out.write(taken);
        out.close();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        String url = StartApp.server.url() + "/uploads/shot.jpg";
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"Urls\":[\"" + url + "\"],\"IsCompleted\":1})", callback(1));
        URLConnection served = new URL(url).openConnection();
        assertTrue(served.getContentLength() <= 1000);
        Bitmap upright = BitmapFactory.decodeStream(served.getInputStream());
        assertEquals("10x15", upright.getWidth() + "x" + upright.getHeight());
    }

    @Test
    public void cancellingTheDialogOrThePickerOrDenyingTheCameraAnswersCodeZeroAndCompletes() throws Exception {
        String image = ",\"Count\":1,\"SizeLimit\":0,\"WidthLimit\":0}";
        send("ChooseImage", "{\"Source\":\"Album\"" + image);
        // Without a grant, a denied answer ends the action at once with Code 0 and IsCompleted 1,
        // and no dialog is shown.
        activity.onRequestPermissionsResult(518, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("cb({\"Code\":0,\"Msg\":\"摄像头权限不可用\",\"Urls\":[],\"IsCompleted\":1})", callback(1));
        grantCamera();
        send("ChooseImage", "{\"Source\":\"Album\"" + image);
        // Cancelling the source dialog completes with Code 0 and the user-cancel message.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals("cb({\"Code\":0,\"Msg\":\"用户取消\",\"Urls\":[],\"IsCompleted\":1})", callback(2));
        send("ChooseImage", "{\"Source\":\"Album\"" + image);
        dialogItemsThenTap(0);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker result gives the same user-cancel answer as a cancelled dialog.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("cb({\"Code\":0,\"Msg\":\"用户取消\",\"Urls\":[],\"IsCompleted\":1})", callback(3));
    }

    @Test
    public void aServerAnswerWithCodeOtherThanZeroComesBackWithItsCodeAndMsg() throws Exception {
        grantCamera();
        // The product code here has no Id; the server's non-zero Code and its Msg are passed to
        // the page unchanged, with no URLs.
        send("ChooseImage", "{\"Source\":\"Album\",\"Count\":1,\"SizeLimit\":0,\"WidthLimit\":0" + UPLOAD + "\"sdp_product_Other\"}}");
        dialogItemsThenTap(0);
        pick(photo("refused.jpg", 30, 20, ExifInterface.ORIENTATION_NORMAL));
        assertEquals("cb({\"Code\":1,\"Msg\":\"没有文件\",\"Urls\":[],\"IsCompleted\":1})", callback(1));
    }
}
