/*
 * Handles a web request to take a photo or pick album images, turn each into an upright,
 * width-limited JPEG, and deliver it to the page. handle first makes sure camera permission is
 * granted. showDialog then copies the request limits into fields, and chooseImage offers the
 * camera, the album, or both. The camera or picker answers in onActivityResult, which fills
 * imageItems as a queue of paths. fetchPhoto works through that queue one path at a time on a
 * background thread, and uploadData, when used, continues the queue from its HTTP callback, with
 * JS replies posted to the UI thread.
 */
package com.tordarex.muyi.webhandler;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tordarex.muyi.loader.GlideLoader;
import com.tordarex.muyi.model.Resp;
import com.tordarex.muyi.util.AppUtils;
import com.tordarex.muyi.util.DialogUtils;
import com.tordarex.muyi.util.FileUtils;
import com.tordarex.muyi.util.ImageUtils;
import com.tordarex.muyi.util.ToastUtils;
import com.tordarex.muyi.util.URLPath;
import com.lcw.library.imagepicker.ImagePicker;
import com.lcw.library.imagepicker.provider.ImagePickerProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Lets JS pick images from the camera or the album. Without PostData, the images are returned as
 * Base64 JSON in one callback. With PostData, each file is uploaded as multipart and reported one
 * at a time.
 */
public class ChooseImageAction extends WebAction {

    public static final String MYChooseImageActionKey = "ChooseImage";

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * screen is answering.
     */
    private static final int REQUEST_CODE_SELECT_IMAGE = 660;
    private static final int REQUEST_CODE_SELECT_VIDEO = 661;
    private static final int REQUEST_CODE_CAPTURE = 662;
    private static final int REQUEST_CODE_PREVIEW = 670;

    /**
     * Path the camera is told to write to, kept because the captured image is read back from this
     * path in onActivityResult.
     */
    private String mFilePath;

    /**
     * Paths not yet processed. fetchPhoto removes each path as it starts on it, and an empty list
     * means the batch is done.
     */
    private List<String> imageItems;
    private String uploadUrl;

    /**
     * Copied from SizeLimit and WidthLimit. compressImage and the video size check unbox
     * maxFileSize, so SizeLimit must be present when those run.
     */
    private Integer maxFileSize;
    private Integer maxWidthSize;

    /**
     * Base64 image entries gathered across a batch and sent together once the queue empties.
     */
    private JSONArray sourceImages;

    @Override
    public void handle() {

        // Camera permission is required before either source is offered, even for album-only
        // requests. Request code 518 is matched in onRequestPermissionsResult, which resumes with
        // showDialog when permission is granted.
        if (ContextCompat.checkSelfPermission(AppUtils.getMainFragment().getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The target fragment is recorded on the main fragment before the request, as it is
            // before each activity launch below, and it is cleared again in onActivityResult.
            AppUtils.getMainFragment().targetFragment = getTargetFragment();
            ActivityCompat.requestPermissions(AppUtils.getMainFragment().getActivity(),
                    new String[]{Manifest.permission.CAMERA}, 518);
        }
        else {
            showDialog();
        }
    }

    /**
     * Returning false leaves completion to the explicit actionCompleted calls, since the result
     * arrives later from another activity or a network callback.
     */
    @Override
    public boolean isAutomaticCompletion() {
        return false;
    }

    private void showDialog() {

        String source = getData().getString("Source");
        Integer count = getData().getInteger("Count");
        Integer sizeLimit = getData().getInteger("SizeLimit");
        Integer widthLimit = getData().getInteger("WidthLimit");

        maxFileSize = sizeLimit;
        maxWidthSize = widthLimit;
        uploadUrl = getData().getString("PostUrl");

        // Count is unboxed into an int here, so a request without Count fails. Source must be
        // non-null because chooseImage calls equals on it.
        chooseImage(getTargetFragment(), count, source);
    }

    private void chooseImage(final SupportFragment targetFragment, final int imageCount, String source) {
        final List<String> items = new ArrayList<>();

        // Source "Camera" offers only the camera and "Album" only the album; any other value
        // offers both.
        if (source.equals("Camera")) {
            items.add("拍照");
        }
        else if (source.equals("Album")) {
            items.add("从相册选择");
        }
        else {
            items.add("拍照");
            items.add("从相册选择");
        }

        new AlertDialog.Builder(targetFragment.getActivity()).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dispatching on the label rather than the index keeps the choice right whichever
                // items were added.
                switch (items.get(which)) {
                    case "拍照":
                        takePhoto(targetFragment, imageCount);
                        break;
                    case "从相册选择":
                        getPhotoFromAlbum(targetFragment, imageCount);
                        break;
                    default:
                        break;
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Dismissing the dialog without choosing reports code 0 with IsCompleted 1 and ends
            // the action.
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                //用户取消事件，通知JS层
                uploadFailed(0, "用户取消", true);
                actionCompleted();
            }
        }).show();
    }

    public void takePhoto(SupportFragment targetFragment, int imageCount) {

        AppUtils.getMainFragment().targetFragment = targetFragment;

        try {
            // Photos go to a Pictures folder on external storage, under a name built from the
            // current time in milliseconds; mkdir creates only that last folder level.
            File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
            if (!dir.exists()) {
                dir.mkdir();
            }

            mFilePath = dir.getAbsolutePath() + "/IMG_" + System.currentTimeMillis() + ".jpg";

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(AppUtils.getMainFragment().getActivity(),
                        ImagePickerProvider.getFileProviderName(AppUtils.getMainFragment().getActivity()),
                        new File(mFilePath));
            } else {
                imageUri = Uri.fromFile(new File(mFilePath));
            }

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            AppUtils.getMainFragment().getActivity().startActivityForResult(cameraIntent, REQUEST_CODE_CAPTURE);
        } catch (ActivityNotFoundException anf) {
            anf.printStackTrace();

            // Without a camera app the launch throws ActivityNotFoundException, which is reported
            // as a failure that ends the action.
            uploadFailed(0, "无法使用相机", true);
            actionCompleted();
        }
    }

    public void getPhotoFromAlbum(SupportFragment targetFragment, int imageCount) {
        AppUtils.getMainFragment().targetFragment = targetFragment;

        // initImagePicker runs first because it sets a placeholder title, which the setTitle call
        // below then overrides. The chosen paths come back in the selectItems extra under
        // REQUEST_CODE_SELECT_IMAGE.
        initImagePicker();
        ImagePicker.getInstance()
                .setTitle("照片")
                .showImage(true)
                .showVideo(false)
                .setMaxCount(imageCount)
                .start(AppUtils.getMainFragment().getActivity(), REQUEST_CODE_SELECT_IMAGE);
    }

    /**
     * Shared picker settings: the camera tile is hidden and thumbnails load through GlideLoader.
     */
    private void initImagePicker() {
        ImagePicker.getInstance()
                .setTitle("标题")
                .showCamera(false)
                .setSingleType(true)
                .setImageLoader(new GlideLoader());
    }


    /**
     * If maxFileSize > 0, a binary search on JPEG quality looks for a size between 90% and 100% of
     * the limit. For example, with a limit of 200000 it accepts 180000..200000 bytes. Qualities
     * tried start at 50, then 25 or 75, and so on, for six steps at most, so the highest reachable
     * is 98. If no step lands in the window and the sixth attempt is too large, the largest attempt
     * below the window is returned (the sixth when none is). maxFileSize must be set, because it
     * is unboxed here.
     */
    private byte[] compressImage(Bitmap bitmap) {
        int quality = 100;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] arr = null;

        if (maxFileSize > 0) {

            // 二分查找质量，使文件大小落在限制的90%到100%之间
            int hi = 100;
            int lo = 0;
            int mid;
            byte[] smaller = null;

            // Each step halves the range between lo and hi. If every attempt is too small, the
            // qualities tried run 50, 75, 87, 93, 96, 98.
            for (int i = 0; i < 6; i++) {

                mid = (hi + lo) / 2;

                quality = mid;

                // The stream is reused, so it must be reset; otherwise each attempt would be
                // appended to the bytes of the previous one.
                baos.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 质量压缩方法，把压缩后的数据存放到baos中

                arr = baos.toByteArray();

                int size = arr.length;

                // Too small: search higher and keep this attempt as the fallback. Inside the
                // window: return at once. Too large: search lower. With a 200000 limit, 150000
                // bytes raises lo, 190000 returns, and 210000 lowers hi.
                if (size < maxFileSize * 0.9) {
                    lo = mid;
                    smaller = arr;
                } else if (size <= maxFileSize) {
                    return arr;
                } else {
                    hi = mid;
                }

            }
            if (arr.length > maxFileSize && smaller != null) {
                arr = smaller;
            }
        } else {
            // With no positive limit the image is written once at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 质量压缩方法，把压缩后的数据存放到baos中
            arr = baos.toByteArray();
        }
        return arr;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks; try-with-resources closes the stream
     * even when a read throws.
     */
    private byte[] readFile(File file) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try (FileInputStream fis = new FileInputStream(file)) {

            byte[] buf = new byte[1024];

            int length;

            while ((length = fis.read(buf)) > 0) {
                baos.write(buf, 0, length);
            }
        }

        return baos.toByteArray();
    }

    /**
     * Processes one queued path: decode it, rotate it by the angle ImageUtils reports, scale it to
     * maxWidthSize and compress it. Without PostData it recurses on the next path in the same
     * thread, so three selected images make three nested calls and one callback with three
     * entries. With PostData, the upload callback starts the next path instead.
     */
    private void fetchPhoto(String path) {
        // Removal comes first so that imageItems.size(), here and in uploadData's callback, counts
        // only the paths not yet started.
        imageItems.remove(path);

        Bitmap image = BitmapFactory.decodeFile(path);

        int degrees = ImageUtils.getImageDegrees(path);

        if (degrees != 0) {
            image = ImageUtils.rotateImage(image, degrees);
        }

        image = ImageUtils.resizeToMaxWidth(image, maxWidthSize);

        byte[] arr = compressImage(image);

        JSONObject postData = getData().getJSONObject("PostData");

        if (postData != null) {
            uploadData(arr);
        }
        else {
            String base64 = Base64.encodeToString(arr, Base64.DEFAULT);

            // Width, Height and Size describe the resized, compressed image and are sent as
            // strings; Size is the JPEG byte count.
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            JSONObject imageJson = new JSONObject();
            imageJson.put("Base64", base64);
            imageJson.put("Width", String.valueOf(imageWidth));
            imageJson.put("Height", String.valueOf(imageHeight));
            imageJson.put("Extension", ".jpg");
            imageJson.put("Size", String.valueOf(arr.length));

            sourceImages.add(imageJson);

            // An empty queue means this was the last image. The reply is posted to the UI thread
            // because this method runs on a worker thread.
            if (imageItems.size() < 1) {

                AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadImagesCompleted(sourceImages);
                        DialogUtils.hideLoading();
                        actionCompleted();
                    }
                });
            } else {
                fetchPhoto(imageItems.get(0));
            }
        }
    }

    private void uploadData(byte[] arr) {
        // PostHeader and PostData must both be present, and every value in them must be a String,
        // because each value is cast before use.
        JSONObject postHeader = getData().getJSONObject("PostHeader");
        JSONObject postData = getData().getJSONObject("PostData");

        String code = postData.getString("Code");

        String uploadPath = URLPath.getURLPath(uploadUrl);

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);

        // Every PostData entry, Code and Id included, is also sent as a plain form field.
        Iterator<Map.Entry<String, Object>> it = postData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            String value = (String) entry.getValue();

            bodyBuilder.addFormDataPart(key, value);
        }

        // Code picks the file part: an image goes as <Id>.jpg with image/jpeg, a video as <Id>.mp4
        // with video/mpeg, and any other code sends only the fields. For example, Id "42" with the
        // image code gives a part named 42 with the file name 42.jpg.
        if ("sdp_product_Image".equalsIgnoreCase(code)) {

            String id = postData.getString("Id");
            String fileName = String.format("%s.jpg", id);

            bodyBuilder.addFormDataPart(id, fileName, RequestBody.create(MediaType.parse("image/jpeg"), arr));
        } else if ("sdp_product_Video".equalsIgnoreCase(code)) {

            String id = postData.getString("Id");
            String fileName = String.format("%s.mp4", id);

            bodyBuilder.addFormDataPart(id, fileName, RequestBody.create(MediaType.parse("video/mpeg"), arr));
        }

        RequestBody reqBody = bodyBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(uploadPath);
        requestBuilder.post(reqBody);

        Iterator<Map.Entry<String, Object>> headerIterator = postHeader.entrySet().iterator();
        while (headerIterator.hasNext()) {
            Map.Entry<String, Object> entry = headerIterator.next();
            String key = entry.getKey();
            String value = (String) entry.getValue();

            requestBuilder.addHeader(key, value);
        }

        Request request = requestBuilder.build();

        // enqueue sends the request on OkHttp's own threads, so both callbacks switch to the UI
        // thread before replying to JS.
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException exception) {
                exception.printStackTrace();

                // A network failure reports code 1000 with the exception message and ends the
                // action. IsCompleted is 0 when paths are still queued, and none of them are
                // fetched on this path.
                AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadFailed(1000, exception.getMessage(), imageItems == null || imageItems.size() < 1);
                        actionCompleted();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Status, body and message are read here, before switching threads, because the
                // body can be read only once and reading it does I/O.
                final int statusCode = response.code();
                final String bodyString = response.body().string();
                final String msg = response.message();

                AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is expected as JSON with Code, Msg and Data.Url. A missing
                        // Code reads as 0 with fastjson's getIntValue and counts as success. An
                        // empty body, one that is no JSON object, or a success without Data fails
                        // with the HTTP status.
                        JSONObject resultJson = null;
                        try {
                            resultJson = JSONObject.parseObject(bodyString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (resultJson == null || resultJson.getIntValue("Code") == 0 && resultJson.getJSONObject("Data") == null) {
                            uploadFailed(statusCode, msg, imageItems == null || imageItems.size() < 1);
                            actionCompleted();
                        } else {
                            // A nonzero server Code is passed on with the server's Msg. Zero
                            // returns Data.Url as a one-element Urls array.
                            int code = resultJson.getIntValue("Code");
                            if (code != 0) {
                                uploadFailed(code, resultJson.getString("Msg"), imageItems == null || imageItems.size() < 1);
                                actionCompleted();
                            } else {

                                JSONObject dataJson = resultJson.getJSONObject("Data");

                                JSONArray images = new JSONArray();
                                images.add(dataJson.getString("Url"));

                                uploadCompleted(images, imageItems == null || imageItems.size() < 1);

                                // Remaining paths are processed on a new thread, which keeps
                                // decoding and compression off the UI thread; the action ends only
                                // after the last upload.
                                if (imageItems != null && imageItems.size() >= 1) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetchPhoto(imageItems.get(0));
                                        }
                                    }).start();
                                } else {
                                    actionCompleted();
                                }
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Failure reply: the given code and message, an empty Urls list, and IsCompleted as 1 or 0 so
     * JS knows whether more replies follow.
     */
    private void uploadFailed(int code, String msg, boolean isCompleted) {
        Resp resp = new Resp();
        resp.setCode(code);
        resp.setMsg(msg);
        resp.put("Urls",new ArrayList<>());
        resp.put("IsCompleted", isCompleted ? 1 : 0);

        evaluateCallbackWithResp(resp);
    }

    /**
     * Reply for one successful upload. When every upload succeeds, a batch of n images produces n
     * of these, and only the last has IsCompleted 1.
     */
    private void uploadCompleted(JSONArray images, boolean isCompleted) {

        Resp resp = Resp.success();

        resp.put("Urls",images);
        resp.put("IsCompleted", isCompleted ? 1 : 0);

        evaluateCallbackWithResp(resp);
    }

    /**
     * Single success reply for the Base64 path, with all images under Images.
     */
    private void loadImagesCompleted(JSONArray images) {

        Resp resp = Resp.success();

        resp.put("Images", images);

        evaluateCallbackWithResp(resp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The target fragment set before launching is cleared whatever the result.
        AppUtils.getMainFragment().targetFragment = null;

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
                // The selected paths become the queue, sourceImages is sized for them, and
                // fetchPhoto starts on a worker thread with the first path.
                imageItems = data.getStringArrayListExtra("selectItems");

                sourceImages = new JSONArray(imageItems.size());

                if (imageItems != null && imageItems.size() > 0) {

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchPhoto(imageItems.get(0));
                        }
                    });

                    thread.start();
                }
            } else if (requestCode == REQUEST_CODE_SELECT_VIDEO) {
                // Only the first selected video is used. It is checked against maxFileSize in
                // bytes, then read whole and uploaded without compression.
                final List<String> videoItems = data.getStringArrayListExtra("selectItems");

                if (videoItems != null && videoItems.size() > 0) {

                    Thread uploadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                final File file = new File(videoItems.get(0));

                                // For example, with SizeLimit 10485760 a 12000000-byte file is
                                // rejected before it is read, and the message shows the limit as
                                // formatted by FileUtils.
                                if (file.length() > maxFileSize) {
                                    AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            uploadFailed(1000, "视频大小不能超过" + FileUtils.formatFileSize(maxFileSize),true);
                                            actionCompleted();

                                        }
                                    });
                                } else {
                                    // uploadData is called from this worker thread; it only builds
                                    // the request and enqueues it.
                                    byte[] arr = readFile(file);

                                    uploadData(arr);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                                AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadFailed(1000, "文件读取失败",true);
                                        actionCompleted();
                                    }
                                });
                            }
                        }
                    });

                    uploadThread.start();
                }
            } else if (requestCode == REQUEST_CODE_CAPTURE) {

                //发送广播通知系统扫描
                AppUtils.getMainFragment().getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mFilePath)));

                // The scan broadcast above asks the system media scanner to index the new photo.
                // The photo is then processed as a one-path queue on a worker thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The captured photo is made upright, resized and compressed as album
                            // images are.
                            imageItems = new ArrayList<>();
                            imageItems.add(mFilePath);
                            sourceImages = new JSONArray();
                            fetchPhoto(mFilePath);

                        } catch (Exception e) {

                            // Any exception thrown while processing the photo, including while
                            // building its upload, is reported as a read failure that ends the
                            // action.
                            e.printStackTrace();

                            AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    uploadFailed(1000, "文件读取失败",true);
                                    actionCompleted();
                                }
                            });
                        }

                    }
                });

                thread.start();
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            // Backing out of the picker or the camera sends the same cancellation as dismissing
            // the choice dialog; other result codes produce no reply.
            if (requestCode == REQUEST_CODE_SELECT_IMAGE || requestCode == REQUEST_CODE_SELECT_VIDEO || requestCode == REQUEST_CODE_CAPTURE) {
                //用户取消事件，通知JS层
                uploadFailed(0, "用户取消", true);
                actionCompleted();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 518) {

            // Granted: continue to the source dialog. Denied: show a dialog that cannot be
            // cancelled and offers this app's settings page, and fail the action at once with code
            // 0 without waiting for the user's choice.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ToastUtils.show(getTargetFragment().getActivity(), "摄像头权限申请成功", Toast.LENGTH_LONG);

                showDialog();
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getTargetFragment().getActivity());
                builder.setTitle("摄像头权限不可用");
                builder.setMessage("请在应用设置-权限中开启摄像头权限");
                builder.setCancelable(false);
                builder.setPositiveButton("前往设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI opens this app's details page in system settings.
                        Uri uri = Uri.fromParts("package", getTargetFragment().getActivity().getPackageName(), null);
                        intent.setData(uri);
                        getTargetFragment().getActivity().startActivity(intent);
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                builder.show();

                uploadFailed(0, "摄像头权限不可用", true);
                actionCompleted();
            }
        }
    }
}
