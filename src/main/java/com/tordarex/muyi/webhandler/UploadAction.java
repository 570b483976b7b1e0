/*
 * Handles a web page's request to take a photo, pick images from the album or pick a video, then
 * either upload the result or hand the images back as Base64. handle checks the camera permission,
 * then showDialog reads the request data and, by the PostData Code, opens the camera/album menu or
 * the video picker. The camera and pickers report back through onActivityResult. Photos go through
 * fetchPhoto, which rotates, resizes and compresses each file on a background thread and then
 * either posts it with uploadData or adds it to sourceImages. Results reach the page through
 * uploadCompleted, uploadFailed or loadImagesCompleted, followed by actionCompleted.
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
import android.provider.Settings;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
 * Fields carry the request limits and the queue of chosen files across the asynchronous steps:
 * from the picker launch, through onActivityResult, to the background and network threads. A new
 * picker result overwrites them.
 */
public class UploadAction extends WebAction {

    public static final String MYUploadActionKey = "Upload";

    /**
     * Request codes that onActivityResult uses to tell the album, video picker and camera results
     * apart.
     */
    private static final int REQUEST_CODE_SELECT_IMAGE = 660;
    private static final int REQUEST_CODE_SELECT_VIDEO = 661;
    private static final int REQUEST_CODE_CAPTURE = 662;
    private static final int REQUEST_CODE_PREVIEW = 670;

    /**
     * Byte limit for each file. A value of zero or less turns off both the compression search and
     * the video size check.
     */
    private Integer maxFileSize;
    /**
     * Width passed to ImageUtils.resizeToMaxWidth before compression.
     */
    private Integer maxWidthSize;
    private String uploadUrl;
    /**
     * Set by takePhoto and read back in onActivityResult after the camera returns.
     */
    private String mFilePath;  //照片地址
    /**
     * Base64 image entries collected when the request has no PostData.
     */
    private JSONArray sourceImages;
    /**
     * Paths still to be processed. fetchPhoto removes each path as it starts, and a null or empty
     * list marks the current file as the last one (IsCompleted 1).
     */
    private List<String> imageItems;

    @Override
    public void handle() {
        // The camera permission is checked for every source, including album and video. If it is
        // missing, the menu is deferred until onRequestPermissionsResult sees request code 518
        // granted.
        if (ContextCompat.checkSelfPermission(AppUtils.getMainFragment().getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Stores the target fragment on the main fragment before the system permission dialog
            // opens.
            AppUtils.getMainFragment().targetFragment = this.getTargetFragment();
            ActivityCompat.requestPermissions(AppUtils.getMainFragment().getActivity(), new String[]{Manifest.permission.CAMERA, }, 518);
        } else {
            showDialog();
        }
    }

    @Override
    public boolean isAutomaticCompletion() {
        return false;
    }

    private void showDialog() {
        // All settings come from the request's data object. PostHeader is read here, but
        // uploadData reads it again from the data.
        String source = this.getData().getString("Source");
        Integer count = this.getData().getInteger("Count");
        Integer sizeLimit = this.getData().getInteger("SizeLimit");
        Integer widthLimit = this.getData().getInteger("WidthLimit");
        String postUrl = this.getData().getString("PostUrl");
        Map postHeader = (Map)this.getData().get("PostHeader");
        Map postData = (Map)this.getData().get("PostData");

        // The limits and the URL are kept in fields because they are used only after the picker or
        // camera returns.
        this.maxFileSize = sizeLimit;
        this.maxWidthSize = widthLimit;
        this.uploadUrl = postUrl;

        // Code picks the media type. A code that matches neither value opens nothing and reports
        // nothing.
        String uploadCode = (String)postData.get("Code");
        if ("sdp_product_Image".equalsIgnoreCase(uploadCode)) {
            this.chooseImage(getTargetFragment(), count, source);
        } else if ("sdp_product_Video".equalsIgnoreCase(uploadCode)) {
            this.chooseVideo(getTargetFragment(), count);
        }
    }

    private void chooseImage(final SupportFragment targetFragment, final int imageCount, String source) {
        List<String> titles = new ArrayList<>();
        // Source "Camera" offers only the photo item, "Album" only the album item, and any other
        // value both.
        if (source.equals("Camera")) {
            titles.add("拍照");
        } else if (source.equals("Album")) {
            titles.add("从相册选择");
        } else {
            titles.add("拍照");
            titles.add("从相册选择");
        }

        new AlertDialog.Builder(targetFragment.getActivity()).setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Items are matched by their label text, so these case labels must stay
                        // identical to the strings added above.
                        switch (titles.get(i)) {
                            case "拍照":
                                takePhoto(targetFragment, imageCount);
                                break;
                            case "从相册选择":
                                getPhotoFromAlbum(targetFragment, imageCount);
                                break;
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the menu without a choice reports code 0 with IsCompleted 1
                        // and ends the action.
                        uploadFailed(0, "用户取消", true);
                        actionCompleted();
                    }
                }).show();
    }

    private void chooseVideo(final SupportFragment targetFragment, final int imageCount) {
        // onActivityResult uploads only the first selected video, even when Count allows more.
        AppUtils.getMainFragment().targetFragment = targetFragment;
        // Applies the shared picker settings first; the call below then overrides the title and
        // limits the picker to videos.
        initImagePicker();
        ImagePicker.getInstance().setTitle("视频").showImage(false).showVideo(true).setMaxCount(imageCount)
                .start(AppUtils.getMainFragment().getActivity(), REQUEST_CODE_SELECT_VIDEO);
    }

    // 拍照
    public void takePhoto(final SupportFragment targetFragment, final int imageCount) {
        // mFilePath names a new file, IMG_<current millis>.jpg, under the external Pictures
        // folder, and the camera writes into it. The path is kept in the field so onActivityResult
        // can find the photo.
        AppUtils.getMainFragment().targetFragment = targetFragment;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");

            //若该文件夹不存在，则创建它
            if (!dir.exists()) {
                dir.mkdir();
            }
            //以系统当前时间作为图片名称，以"jpg"作为后缀名
            mFilePath = dir.getAbsolutePath()+ "/" + "IMG_" + System.currentTimeMillis() + ".jpg";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //获取拍摄的原图的Uri
            Uri originalUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //通过FileProvider创建一个content类型的Uri（处理报错 exposed beyond app through ClipData.Item.getUri()）
                originalUri = FileProvider.getUriForFile(AppUtils.getMainFragment().getActivity(), ImagePickerProvider.getFileProviderName(AppUtils.getMainFragment().getActivity()), new File(mFilePath));
            } else {
                originalUri = Uri.fromFile(new File(mFilePath));
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
            // onActivityResult matches the result by REQUEST_CODE_CAPTURE.
            AppUtils.getMainFragment().getActivity().startActivityForResult(intent, REQUEST_CODE_CAPTURE);

        } catch (ActivityNotFoundException anf) {
            anf.printStackTrace();
            uploadFailed(0, "无法使用相机", true);
            actionCompleted();
        }
    }

    //从相册获取
    public void getPhotoFromAlbum(final SupportFragment targetFragment, final int imageCount) {
        AppUtils.getMainFragment().targetFragment = targetFragment;
        initImagePicker();
        // The picker returns up to imageCount chosen paths in the selectItems extra.
        ImagePicker.getInstance().setTitle("照片").showImage(true).showVideo(false).setMaxCount(imageCount)
                .start(AppUtils.getMainFragment().getActivity(), REQUEST_CODE_SELECT_IMAGE);

    }

    /**
     * Shared picker settings: no camera button, images and videos not mixed, and images drawn with
     * GlideLoader. Callers then set the title and the media type.
     */
    private void initImagePicker() {
        ImagePicker.getInstance().setTitle("标题")//设置标题
                .showCamera(false)//设置是否显示拍照按钮
                .setSingleType(true)//设置图片视频不能同时选择
                .setImageLoader(new GlideLoader());//设置自定义图片加载器
    }

    // Binary search over JPEG quality to land between 90% and 100% of maxFileSize
    private byte[] compressImage(Bitmap img) {
        byte[] compressData = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is used unchanged when there is no limit.
        int quality = 100;
        if (maxFileSize > 0) {
            int lo = 0;
            int hi = 100;
            // The largest encoding below the window so far: sent when no step lands in it.
            byte[] smaller = null;

            // Six halvings narrow the range 0..100 to steps of about two. Example with a limit of
            // 100000 bytes: quality 50 gives 120000, too big, so hi becomes 50. Quality 25 gives
            // 80000, below 90000, so lo becomes 25 and that result is kept. Quality 37 gives
            // 95000, inside the window, and the loop stops.
            for (int i = 0; i < 6; i++) {
                quality = (lo + hi)/2;
                baos.reset();
                img.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                compressData = baos.toByteArray();
                if (compressData.length < 0.9*maxFileSize) {
                    lo = quality;
                    smaller = compressData;
                } else if (compressData.length > maxFileSize) {
                    hi = quality;
                } else {
                    break;
                }
            }
            // If the last step overshot, the best smaller result is used. If no step was ever
            // small enough, the last, oversized encoding is returned.
            if (compressData.length > maxFileSize && smaller != null) {
                compressData = smaller;
            }
        } else {
            img.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            compressData = baos.toByteArray();
        }
        return compressData;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks. read returns -1 at the end of the
     * file, which ends the loop.
     */
    private byte[] readFile(File file) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] b = new byte[1024];
            int len = 0;
            while ((len = in.read(b)) > 0) {
                baos.write(b, 0, len);
            }
        }
        return baos.toByteArray();
    }

    private void fetchPhoto(String path) {
        // Removing the path first leaves imageItems holding only the files still to come, which
        // decides IsCompleted and the next file to fetch.
        imageItems.remove(path);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Rotates by the stored orientation so the photo is upright before resizing.
        int degree = ImageUtils.getImageDegrees(path);
        if (degree != 0) {
            bitmap = ImageUtils.rotateImage(bitmap, degree);
        }
        // The width is limited before compressing, so compressImage searches on the final pixels.
        bitmap = ImageUtils.resizeToMaxWidth(bitmap, maxWidthSize);
        byte[] byteArray = compressImage(bitmap);
        final JSONObject fetchPostData = this.getData().getJSONObject("PostData");
        // With PostData, the image is uploaded and the upload response fetches the next file.
        // Without it, the images are returned to the page as Base64.
        if (fetchPostData != null) {
            uploadData(byteArray);
        } else {
            final String base64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
            final int imageWidth = bitmap.getWidth();
            final int imageHeight = bitmap.getHeight();

            JSONObject imageJson = new JSONObject();
            // Width, Height and Size are sent as strings. Size is the compressed byte count.
            imageJson.put("Base64", base64);
            imageJson.put("Width", String.valueOf(imageWidth));
            imageJson.put("Height", String.valueOf(imageHeight));
            imageJson.put("Extension", ".jpg");
            imageJson.put("Size", String.valueOf(byteArray.length));
            sourceImages.add(imageJson);
            // When no paths remain, all collected images go back in one callback on the UI thread.
            // Otherwise the next file is handled by recursion on this same thread.
            int pathCount = imageItems.size();
            if (pathCount < 1) {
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

    /**
     * Posts one file as multipart form data and reports the server's answer to the page.
     */
    private void uploadData(byte[] byteArray) {
        final JSONObject header = this.getData().getJSONObject("PostHeader");
        final JSONObject postData = this.getData().getJSONObject("PostData");

        String uploadCode = postData.getString("Code");
        final String url = URLPath.getURLPath(this.uploadUrl);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // Every PostData entry becomes a text form field, so each value must be a String for this
        // cast to succeed.
        for (Map.Entry<String, Object> entry : postData.entrySet()) {
            builder.addFormDataPart(entry.getKey(), (String)entry.getValue());
        }

        // The file part is named by the PostData Id. For example, Id 42 gives a part named 42 with
        // file name 42.jpg, or 42.mp4 for a video.
        if ("sdp_product_Image".equalsIgnoreCase(uploadCode)) {
            String fileId = postData.getString("Id");
            String fileName = String.format("%s.jpg", fileId);
            builder.addFormDataPart(fileId, fileName, RequestBody.create(MediaType.parse("image/jpeg"), byteArray));
        } else if ("sdp_product_Video".equalsIgnoreCase(uploadCode)) {
            String fileId = postData.getString("Id");
            String fileName = String.format("%s.mp4", fileId);
            builder.addFormDataPart(fileId, fileName, RequestBody.create(MediaType.parse("video/mpeg"), byteArray));
        }

        RequestBody body = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);
        for (Map.Entry<String, Object> entry : header.entrySet()) {
            requestBuilder.addHeader(entry.getKey(), (String)entry.getValue());
        }

        Request request = requestBuilder.build();
        // A new client is built for each upload, with a 60-second read timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        final Call call = client.newCall(request);
        // OkHttp runs these callbacks on its own thread, so every page callback is posted to the
        // UI thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // 请求失败
                e.printStackTrace();

                AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure stops the batch. IsCompleted is 1 only when no files
                        // remain.
                        uploadFailed(1000, e.getMessage(), imageItems == null || imageItems.size() < 1);
                        actionCompleted();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final int responseCode = response.code();
                // The body is read here, off the UI thread, before posting.
                final String responseString = response.body().string();
                final String responseMessage = response.message();
                AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject responseJson = null;
                        try {
                            responseJson = JSONObject.parseObject(responseString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An empty body, one that is no JSON object, or a success without Data
                        // fails with the HTTP status.
                        if (responseJson == null || responseJson.getIntValue("Code") == 0 && responseJson.getJSONObject("Data") == null) {
                            uploadFailed(responseCode, responseMessage, imageItems == null || imageItems.size() < 1);
                            actionCompleted();
                        } else {
                            // A non-zero Code is a server error, and its Msg is passed on.
                            int code = responseJson.getIntValue("Code");
                            if (code != 0) {
                                uploadFailed(code, responseJson.getString("Msg"), imageItems == null || imageItems.size() < 1);
                                actionCompleted();
                            } else {
                                JSONObject responseData = responseJson.getJSONObject("Data");
                                JSONArray urlArray = new JSONArray();
                                // Each upload reports one Url. IsCompleted is 1 when this was the
                                // last file.
                                urlArray.add(responseData.getString("Url"));
                                uploadCompleted(urlArray, imageItems == null || imageItems.size() < 1);
                                // The next file is fetched on a new thread, so decoding and
                                // compressing do not run on the UI thread.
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
     * Returns all Base64 images in one success response under Images.
     */
    private void loadImagesCompleted(JSONArray images) {
        Resp resp = Resp.success();
        resp.put("Images", images);
        evaluateCallbackWithResp(resp);
    }

    /**
     * IsCompleted is sent as 1 or 0.
     */
    private void uploadCompleted(JSONArray urls, boolean isCompleted) {
        Resp resp = Resp.success();
        resp.put("Urls", urls);
        resp.put("IsCompleted", isCompleted ? 1 : 0);
        evaluateCallbackWithResp(resp);
    }

    /**
     * Failures carry the given code and message, an empty Urls list and the same IsCompleted flag
     * as successes.
     */
    private void uploadFailed(int code, String msg, boolean isCompleted) {
        Resp resp = new Resp();
        resp.setCode(code);
        resp.setMsg(msg);
        resp.put("Urls", new ArrayList<>());
        resp.put("IsCompleted", isCompleted ? 1 : 0);
        evaluateCallbackWithResp(resp);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Clears the target fragment stored before the picker or camera opened.
        AppUtils.getMainFragment().targetFragment = null;
        if (resultCode == Activity.RESULT_OK) { //是否选择，没选择就不会继续
            if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
                // The picker returns file paths in the selectItems extra.
                imageItems = data.getStringArrayListExtra("selectItems"); //得到选择的图片
                sourceImages = new JSONArray(imageItems.size());
                // The first file is started on a background thread, and fetchPhoto works through
                // the rest.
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
                final List<String> videoItems = data.getStringArrayListExtra("selectItems");
                if (videoItems != null && videoItems.size() > 0) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only the first selected video is used.
                                File file = new File(videoItems.get(0));
                                long length = file.length();
                                // A video over the limit is rejected before it is read, and the
                                // message shows the limit formatted by FileUtils.formatFileSize.
                                if (maxFileSize > 0 && length > maxFileSize) {
                                    AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            uploadFailed(1000, "视频大小不能超过" + FileUtils.formatFileSize(maxFileSize), true);
                                            actionCompleted();
                                        }
                                    });
                                } else {
                                    // The whole file is read into memory and uploaded from this
                                    // background thread.
                                    byte[] videoData = readFile(file);
                                    uploadData(videoData);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadFailed(1000, "文件读取失败", true);
                                        actionCompleted();
                                    }
                                });
                            }
                        }
                    });
                    thread.start();
                }
            } else if (requestCode == REQUEST_CODE_CAPTURE) {
                // Asks the media scanner to index the new photo file.
                AppUtils.getMainFragment().getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mFilePath)));
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The photo is made upright, resized and compressed as album images are.
                            imageItems = new ArrayList<>();
                            // A one-item queue makes fetchPhoto treat the photo as the last file.
                            imageItems.add(mFilePath);
                            sourceImages = new JSONArray();
                            fetchPhoto(mFilePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    uploadFailed(1000, "文件读取失败", true);
                                    actionCompleted();
                                }
                            });
                        }
                    }
                });
                thread.start();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) { //用户取消
            // Only this action's own request codes are answered as a user cancel.
            if (requestCode == REQUEST_CODE_SELECT_IMAGE || requestCode == REQUEST_CODE_SELECT_VIDEO || requestCode == REQUEST_CODE_CAPTURE) {
                uploadFailed(0, "用户取消", true);
                actionCompleted();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The result of the camera permission request made in handle.
        if (requestCode == 518) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ToastUtils.show(getTargetFragment().getActivity(), "摄像头权限申请成功", Toast.LENGTH_LONG);
                // Granting continues where handle stopped.
                showDialog();
            } else {
                // Denial shows a dialog that only its buttons can close, offering the app's
                // settings page.
                AlertDialog.Builder builder =  new AlertDialog.Builder(getTargetFragment().getActivity());
                builder.setTitle("摄像头权限不可用");
                builder.setMessage("请在应用设置-权限中开启摄像头权限");
                builder.setCancelable(false);
                builder.setPositiveButton("前往设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getTargetFragment().getActivity().getPackageName(), null);
                        intent.setData(uri);
                        getTargetFragment().getActivity().startActivity(intent);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                // The failure is reported at once, without waiting for the user's choice in the
                // dialog.
                uploadFailed(0, "摄像头权限不可用", true);
                actionCompleted();
            }
        }
    }
}
