package com.tordarex.muyi;

import static com.tordarex.muyi.start.StartApp.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tordarex.muyi.activity.MainActivity;
import com.tordarex.muyi.activity.ScanActivity;
import com.tordarex.muyi.start.StartApp;
import com.tordarex.muyi.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The media actions through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaActionsTest {

    private static final File ROOT = new File("target/backend");
    /**
     * The exact bytes the video tests serve, and expect back unchanged in the album copy.
     */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
    /**
     * Granted in setup and denied again in the permission test.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private MainActivity activity;
    /**
     * The server URL, put in front of file names to build the image and video URLs.
     */
    private String host;

    /** The host's media store: one row per file, its id the row number. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the tests can read it through the class. onCreate clears it when setup
         * registers the provider, so each test starts with no rows.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            paths.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String path = values.getAsString("_data");
            // The row id is the list size plus one, so ids start at 1 and id n maps to paths.get(n
            // - 1). For example, the first insert returns id 1 for paths.get(0), which pathOf
            // relies on.
            Uri row = ContentUris.withAppendedId(uri, paths.size() + 1);
            // With no _data, the file is placed in external storage and named from _display_name
            // plus ".jpg". The resolver's output stream for the row is registered to that file, so
            // bytes written through openOutputStream(row) land there.
            if (path == null) {
                // insertImage: the image is written through openOutputStream(row)
                path = new File(Environment.getExternalStorageDirectory(), values.getAsString("_display_name") + ".jpg").getPath();
                try {
                    shadowOf(getContext().getContentResolver()).registerOutputStream(row, new FileOutputStream(path));
                } catch (FileNotFoundException e) {
                    // insert cannot throw a checked exception, so the FileNotFoundException is
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            }
            paths.add(path);
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            for (int i = 0; i < paths.size(); i++) {
                // With selection args, the first arg is matched against the stored paths, which is
                // a lookup by file path. Without them, the Uri's last segment is matched against
                // the 1-based row id.
                if (args != null ? paths.get(i).equals(args[0]) : uri.getLastPathSegment().equals("" + (i + 1))) {
                    cursor.addRow(new Object[]{i + 1, paths.get(i)});
                }
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // update reports one row changed and delete reports none; neither touches paths.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Writes a solid-colour JPEG, the given width by 20 pixels, into ROOT. The two sources differ
     * only in width and colour, so a decoded width shows which one was saved.
     */
    private static void writeImage(String name, int width, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(ROOT, name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Before
    public void start() throws Exception {
        ROOT.mkdirs();
        writeImage("media-a.jpg", 40, Color.RED);
        writeImage("media-b.jpg", 60, Color.BLUE);
        Files.write(new File(ROOT, "media-v.mp4").toPath(), VIDEO);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        activity = StartApp.launch(ROOT).get();
        host = StartApp.server.url();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    }

    /** Hands the action to the shown page and lets the loads (Glide, UIL, OkHttp) post back. */
    private void send(String action, String json) throws Exception {
        StartApp.hand(StartApp.visiblePage(), "mynet://" + action + "?Data=" + Uri.encode(json) + "&Callback=cb");
        idle(60);
    }

    /**
     * Turns names into a JSON array of server URLs, for example media-a.jpg becomes [host +
     * "/media-a.jpg"]. Repeated names are kept, which the 80-copy test relies on.
     */
    private String urls(String... names) {
        List<String> list = new ArrayList<>();
        for (String name : names) {
            list.add(host + "/" + name);
        }
        return JSON.toJSONString(list);
    }

    private static List<File> album(String name) {
        // listFiles gives null when the album directory does not exist. The null becomes an empty
        // list, so "nothing saved" reads as empty instead of failing.
        File[] files = new File(Environment.getExternalStorageDirectory(), name).listFiles();
        List<File> list = new ArrayList<>();
        for (File file : files != null ? files : new File[0]) {
            list.add(file);
        }
        return list;
    }

    private static int imageWidth(String path) throws Exception {
        // Decodes the whole file only to read its width, which identifies the source image.
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
    }

    /**
     * A depth-first search of the view tree for a TextView whose text equals the given text. The
     * loop condition stops at once for views that are not ViewGroups.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the media-scanner broadcasts the application has sent. Tests expect one for each file
     * saved and none when nothing is saved.
     */
    private int scanBroadcasts() {
        int n = 0;
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            n += Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private static ViewPager viewerPager() {
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The pager is the first child of the first child of the dialog's content frame, so this
        // follows the viewer's layout exactly.
        return (ViewPager) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** The image of the page the viewer shows: the page laid out where the pager has scrolled to. */
    private static ImageView viewerImage() {
        // The pager keeps neighbouring pages laid out side by side. The child whose left edge
        // equals scrollX is the one on screen, and its first child is the image. The method
        // returns null if no child lines up.
        ViewPager pager = viewerPager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (ImageView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void previewImageStartsAtIndexPagesThroughTheUrlsAndALongPressSavesThePageShown() throws Exception {
        // Index 1 opens on the second URL, so the counter reads "2/2" and the image is 60 wide
        // (media-b).
        send("PreviewImage", "{\"Urls\":" + urls("media-a.jpg", "media-b.jpg") + ",\"Index\":1}");
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shows(viewer, "2/2"));
        assertEquals(60, viewerImage().getDrawable().getIntrinsicWidth());

        // setCurrentItem without smooth scrolling jumps straight to the first page. idle then lets
        // the counter and the image update.
        viewerPager().setCurrentItem(0, false);
        idle(20);
        assertTrue(shows(viewer, "1/2"));
        ImageView image = viewerImage();
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        // A long press saves only the page shown. The result is one provider row whose file
        // decodes to width 40, plus one scan broadcast.
        image.performLongClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MediaStoreProvider.paths.size());
        assertEquals(40, imageWidth(MediaStoreProvider.paths.get(0)));
        assertEquals(1, scanBroadcasts());
    }

    @Test
    public void withoutTheStoragePermissionTheMediaActionsAskForIt() throws Exception {
        // Undoes the grant made in setup.
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        send("SaveToAlbum", "{\"Urls\":" + urls("media-a.jpg") + ",\"Album\":\"无权限\"}");
        // Both SaveToAlbum and ShareImage ask with request code 167 and write nothing into the
        // album.
        assertEquals(167, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(album("无权限").isEmpty());

        send("ShareImage", "{\"Urls\":" + urls("media-a.jpg") + "}");
        assertEquals(167, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(album("商品图片").isEmpty());

        // The preview still opens without the permission; only the long-press save asks for it,
        // and no scan broadcast is sent.
        send("PreviewImage", "{\"Urls\":" + urls("media-a.jpg") + ",\"Index\":0}");
        viewerImage().performLongClick();
        assertArrayEquals(new String[]{STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, scanBroadcasts());
    }

    @Test
    public void saveToAlbumSavesEachImageAsAJpegUnderTheAlbumAndScansIt() throws Exception {
        send("SaveToAlbum", "{\"Urls\":" + urls("media-a.jpg", "media-b.jpg") + ",\"Album\":\"木易相册\"}");
        List<File> saved = album("木易相册");
        assertEquals(2, saved.size());
        // listFiles returns files in no fixed order, so the widths are summed instead of compared
        // by position: 40 + 60 = 100.
        assertEquals(100, imageWidth(saved.get(0).getPath()) + imageWidth(saved.get(1).getPath()));
        assertEquals(2, scanBroadcasts());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveToAlbumKeepsEveryImageWhenCachedLoadsSaveWithinOneMillisecond() throws Exception {
        // Eighty copies of the same URL must become eighty separate files. The saved names
        // therefore must not collide, even when loads finish within the same millisecond.
        String[] same = new String[80];
        Arrays.fill(same, "media-a.jpg");
        send("SaveToAlbum", "{\"Urls\":" + urls(same) + ",\"Album\":\"重复\"}");
        assertEquals(80, album("重复").size());
    }

    @Test
    public void saveToAlbumVideoIsSavedUnderItsUrlNameAndAnHttpErrorShowsDownloadFailed() throws Exception {
        // The video is copied byte for byte and named after the last part of its URL.
        send("SaveToAlbum", "{\"Type\":\"video\",\"Urls\":" + urls("media-v.mp4") + ",\"Album\":\"木易视频\"}");
        assertArrayEquals(VIDEO, Files.readAllBytes(album("木易视频").get(0).toPath()));
        assertEquals("media-v.mp4", album("木易视频").get(0).getName());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        // A URL that does not exist gets an HTTP error from the server. The dialog shows 下载失败, and
        // the album keeps only the earlier file.
        send("SaveToAlbum", "{\"Type\":\"video\",\"Urls\":" + urls("no-such.mp4") + ",\"Album\":\"木易视频\"}");
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "下载失败"));
        assertEquals(1, album("木易视频").size());
    }

    /**
     * Call this only after a ShareImage send. It clicks the positive button of the latest
     * AlertDialog and runs one idle round. It then expects a chooser to start and returns the
     * share intent wrapped inside it.
     */
    private Intent confirmAndShare() throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) AppUtils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String pathOf(Uri uri) {
        // Maps a content Uri from a share intent back to its stored path: id n gives paths.get(n -
        // 1), the reverse of insert's numbering.
        return MediaStoreProvider.paths.get((int) ContentUris.parseId(uri) - 1);
    }

    @Test
    public void shareImageSavesToTheDefaultAlbumCopiesDescAndSharesTheImages() throws Exception {
        // With no Album given, the images go to the album 商品图片 and Desc is copied to the
        // clipboard. The share uses ACTION_SEND_MULTIPLE with the Uris in URL order, which the
        // widths check as 40 then 60.
        send("ShareImage", "{\"Urls\":" + urls("media-a.jpg", "media-b.jpg") + ",\"Desc\":\"好物分享\"}");
        assertEquals(2, album("商品图片").size());
        assertEquals("好物分享", clipboard());

        Intent share = confirmAndShare();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> images = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, images.size());
        assertEquals(40, imageWidth(pathOf(images.get(0))));
        assertEquals(60, imageWidth(pathOf(images.get(1))));
    }

    @Test
    public void shareImageVideoIsSharedAloneWithActionSend() throws Exception {
        // A video is shared alone with ACTION_SEND. Its Uri resolves to the file saved in the
        // named album.
        send("ShareImage", "{\"Type\":\"video\",\"Urls\":" + urls("media-v.mp4") + ",\"Album\":\"分享视频\",\"Desc\":\"视频\"}");
        assertEquals("视频", clipboard());
        Intent share = confirmAndShare();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri video = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(album("分享视频").get(0).getPath(), pathOf(video));
    }

    @Test
    public void anImageThatCannotBeLoadedIsSkippedAndTheOthersAreStillSavedAndShared() throws Exception {
        // no-such.jpg fails to load and is skipped, and the remaining image is still saved. For
        // sharing, the order of the loaded images is kept: media-b then media-a gives widths 60
        // then 40.
        send("SaveToAlbum", "{\"Urls\":" + urls("no-such.jpg", "media-a.jpg") + ",\"Album\":\"跳过\"}");
        assertEquals(1, album("跳过").size());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        send("ShareImage", "{\"Urls\":" + urls("media-b.jpg", "no-such.jpg", "media-a.jpg") + ",\"Album\":\"跳过分享\"}");
        ArrayList<Uri> images = confirmAndShare().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(60, imageWidth(pathOf(images.get(0))));
        assertEquals(40, imageWidth(pathOf(images.get(1))));
    }

    /** An NV21 preview frame of the camera's size; the code (if any) drawn in its luminance plane. */
    private static byte[] frame(Camera camera, BitMatrix code) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full luminance plane of width × height bytes followed by half as many
        // chroma bytes. For example, 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Chroma bytes are left at 128. The loop then overwrites each luminance byte with 0 for a
        // dark module and 255 otherwise, so pixels outside the code, and the whole frame when code
        // is null, stay white.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = code != null && x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void scanCodeAnswersThePageWithTheDecodedText() throws Exception {
        // The camera permission is granted first, so the scanner opens the camera without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebView page = (WebView) StartApp.visiblePage().getView();
        send("ScanCode", "{}");
        // ScanCode starts the scanner for a result. The test builds ScanActivity from that intent
        // itself and later hands its result back by hand.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();

        // The private field camera is read by reflection. The 400×400 QR code is drawn into the
        // top-left corner of the preview frame.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        BitMatrix code = new QRCodeWriter().encode("https://muyi.example/item/7", BarcodeFormat.QR_CODE, 400, 400);
        shadowOf(camera).invokePreviewCallback(frame(camera, code));
        assertTrue(scanner.isFinishing());

        // The scanner's result code and intent are passed to the main activity. The page then gets
        // cb(...) with Result set to the decoded text.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle(5);
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"Result\":\"https://muyi.example/item/7\"})",
                shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void scanActivityAsksForTheCameraAndScansOnlyOnceGrantedUntilAFrameHoldsACode() throws Exception {
        String[] camera = {Manifest.permission.CAMERA};
        // Without the camera permission ScanActivity asks for it during setup, and a denial
        // finishes the activity.
        Activity denied = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertArrayEquals(camera, shadowOf(denied).getLastRequestedPermission().requestedPermissions);
        denied.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        Activity granted = Robolectric.buildActivity(ScanActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(camera);
        // Granting, then delivering a granted result, opens the camera. A blank frame decodes
        // nothing, so the scanner keeps running.
        granted.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        Camera opened = ReflectionHelpers.getField(granted, "camera");
        shadowOf(opened).invokePreviewCallback(frame(opened, null));
        assertFalse(granted.isFinishing());
    }
}
