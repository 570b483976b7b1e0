/*
 * Connects a WebView page to device features such as image and video picking, camera capture,
 * uploads, album saving, sharing and payment results. handler() accepts a mynet-scheme URL and
 * keeps its Data JSON and Callback name, and later results go back to that callback through
 * evaluateJavascript. Media choices start an activity, and onActivityResult reads, rotates,
 * resizes and compresses the chosen files on worker threads. Those files are then either posted as
 * multipart forms with OkHttp or returned to the page as Base64. Images are handled one at a time:
 * imageItems holds the paths still waiting, and each finished image starts the next. IsCompleted
 * becomes 1 once that list is empty.
 */
package com.tordarex.muyi.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tordarex.muyi.alipay.AuthResult;
import com.tordarex.muyi.alipay.PayResult;
import com.tordarex.muyi.loader.GlideLoader;
import com.tordarex.muyi.model.Resp;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lcw.library.imagepicker.ImagePicker;
import com.lcw.library.imagepicker.provider.ImagePickerProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import me.yokeyword.fragmentation.SupportFragment;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WebHander {

    /**
     * Log tag used when a callback name is rejected and when evaluateJavascript reports the
     * script's return value.
     */
    private static final String TAG = WebHander.class.getSimpleName();

    /**
     * Matches a JavaScript identifier optionally followed by dot-separated identifiers, e.g.
     * "onDone" or "app.upload.done"; a name such as "f(1)" or one with spaces or quotes fails the
     * full match in evaluateJavascript and no script is run.
     */
    private static final Pattern CALLBACK_NAME_PATTERN = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    /**
     * 选择相册
     */
    private static final int REQUEST_CODE_SELECT_IMAGE = 660;

    /**
     * Request code for the video picker; onActivityResult checks the first selected file against
     * maxFileSize before uploading it.
     */
    private static final int REQUEST_CODE_SELECT_VIDEO = 661;

    /**
     * Request code for the system camera started by takePhoto; the result is read from mFilePath,
     * not from the returned Intent.
     */
    private static final int REQUEST_CODE_CAPTURE = 662;

    private static final int REQUEST_CODE_PREVIEW = 670;

    private static final int TAKE_PHOTO = 957;

    private static final int CHOOSE_PHOTO = 110;


    /**
     * Absolute path the camera writes to, set by takePhoto before launch and read back in
     * onActivityResult, so both calls must reach the same instance.
     */
    private String mFilePath;

    private WebView mWebView;

    /**
     * JSON parsed from the Data query parameter of the last mynet URL; fetchPhoto and uploadData
     * read its PostData and PostHeader objects from it.
     */
    private JSONObject data;

    /**
     * Page function that receives every reply; each mynet URL overwrites it, so only the latest
     * request gets results.
     */
    private String mCallback;

    /**
     * Base64 image entries collected by fetchPhoto when no PostData is given; recreated for each
     * image selection and sent whole once imageItems is empty.
     */
    private JSONArray sourceImages;

    /**
     * Paths still waiting to be processed; fetchPhoto removes the one it works on before anything
     * else, so the size is the count left and decides IsCompleted and whether another image
     * follows.
     */
    private List<String> imageItems;

    /**
     * Byte limit used both for the video size check and as the target of compressImage;
     * compression searches for a quality only when it is above zero.
     */
    private Integer maxFileSize;

    /**
     * Width limit handed to ImageUtils.resizeToMaxWidth before compression.
     */
    private Integer maxWidthSize;

    /**
     * URIs gathered by requestShareImage across the whole queue and sent together in one
     * ACTION_SEND_MULTIPLE intent.
     */
    private ArrayList<Uri> shareImages;

    private String uploadUrl;

    /**
     * Returns true only for the mynet scheme, storing the parsed Data JSON and Callback name for
     * later replies; the WebView is stored for every URI, while other schemes leave data and
     * mCallback from the previous request in place.
     */
    public boolean handler(Uri uri, SupportFragment fragment, WebView webView) {
        this.mWebView = webView;
        boolean handled = false;
        // 所有 mynet 协议的链接都视为已处理
        if (uri.getScheme().equals("mynet")) {
            this.data = JSONObject.parseObject(uri.getQueryParameter("Data"));
            this.mCallback = uri.getQueryParameter("Callback");
            handled = true;
        }
        return handled;
    }

    //Activity回调
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** 释放当前碎片对象 */
        AppUtils.getMainFragment().targetFragment = null;
        // Only the three media request codes are answered; on RESULT_OK the file reading, decoding
        // and uploads run on new threads, and failures are posted back with runOnUiThread before
        // touching the WebView.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
                // Only the first path is started here; fetchPhoto walks the rest of imageItems
                // itself, so three selections lead to three fetchPhoto calls.
                imageItems = data.getStringArrayListExtra("selectItems");
                if (imageItems != null && imageItems.size() > 0) {
                    sourceImages = new JSONArray(imageItems.size());
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchPhoto(imageItems.get(0));
                        }
                    });
                    thread.start();
                }
            } else if (requestCode == REQUEST_CODE_SELECT_VIDEO) {
                // Declared final so the worker Runnable below can capture it.
                final List<String> videoItems = data.getStringArrayListExtra("selectItems");
                if (videoItems != null && videoItems.size() > 0) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File file = new File(videoItems.get(0));
                                // Files over maxFileSize bytes fail without being read; e.g. with
                                // a limit of 20971520 a 30 MB video replies with code 1000 and
                                // IsCompleted 1.
                                if (file.length() > maxFileSize) {
                                    AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            uploadFailed(1000, "视频大小不能超过" + FileUtils.formatFileSize(maxFileSize), true);
                                        }
                                    });
                                } else {
                                    // The whole file is held in memory and sent as one multipart
                                    // part.
                                    byte[] data = readFile(file);
                                    uploadData(data);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadFailed(1000, "文件读取失败", true);
                                    }
                                });
                            }
                        }
                    });
                    thread.start();
                }
            } else if (requestCode == REQUEST_CODE_CAPTURE) {
                // The media scanner broadcast makes the new photo appear in the gallery; mFilePath
                // is the path takePhoto gave the camera.
                AppUtils.getMainFragment().getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mFilePath)));
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // mFilePath is read on the worker thread when it runs, so another
                            // takePhoto call before then would change which file is sent.
                            File file = new File(mFilePath);
                            byte[] data = readFile(file);
                            uploadData(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    uploadFailed(1000, "文件读取失败", true);
                                }
                            });
                        }
                    }
                });
                thread.start();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelling any picker or the camera replies with code 0 and an empty Urls list, so
            // the page still receives an answer.
            if (requestCode == REQUEST_CODE_SELECT_IMAGE || requestCode == REQUEST_CODE_SELECT_VIDEO || requestCode == REQUEST_CODE_CAPTURE) {
                uploadFailed(0, "用户取消", true);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        /** 释放当前碎片对象 */
        AppUtils.getMainFragment().targetFragment = null;
        // Only request code 333 is handled, and only the first grant result decides which toast
        // appears; an empty result array shows nothing.
        if (requestCode == 333 && grantResults.length >= 1) {
            int resultFirst = grantResults[0];
            if (resultFirst == PackageManager.PERMISSION_GRANTED) {
                ToastUtils.show(AppUtils.getMainFragment().getActivity(), "权限申请成功", Toast.LENGTH_LONG);
            } else {
                ToastUtils.show(AppUtils.getMainFragment().getActivity(), "权限申请失败", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Success reply with the uploaded URL list; IsCompleted is 1 only when no images remain, e.g.
     * after the second of three uploads it is 0.
     */
    private void uploadCompleted(JSONArray urls, boolean isCompleted) {
        Resp resp = new Resp();
        resp.setCode(0);
        resp.setMsg("处理成功");
        resp.put("Urls", urls);
        resp.put("IsCompleted", isCompleted ? 1 : 0);
        this.evaluateJavascript(mWebView, mCallback, resp);
    }

    /**
     * Failure reply with an empty Urls list, so the page sees the same fields as on success.
     */
    private void uploadFailed(int code, String message, boolean isCompleted) {
        Resp resp = new Resp();
        resp.setCode(code);
        resp.setMsg(message);
        // An empty list serialises as an empty JSON array.
        resp.put("Urls", new ArrayList<>());
        resp.put("IsCompleted", isCompleted ? 1 : 0);
        this.evaluateJavascript(mWebView, mCallback, resp);
    }

    /**
     * Reply used when images are returned inline as Base64 entries instead of uploaded.
     */
    private void loadImagesCompleted(JSONArray images) {
        Resp resp = new Resp();
        resp.setCode(0);
        resp.setMsg("处理成功");
        resp.put("Images", images);
        this.evaluateJavascript(mWebView, mCallback, resp);
    }

    /**
     * Sends a bare success reply with code 0 to the given callback.
     */
    public void evaluateJavascript(WebView webView, String callback) {
        Resp resp = new Resp();
        resp.setCode(0);
        resp.setMsg("处理成功");
        this.evaluateJavascript(webView, callback, resp);
    }

    public void evaluateJavascript(WebView webView, String callback, Resp resp) {
        // A null name or one that fails CALLBACK_NAME_PATTERN is logged and dropped, because the
        // name is placed directly into the script text.
        if (callback == null || !CALLBACK_NAME_PATTERN.matcher(callback).matches()) {
            Log.w(TAG, "evaluateJavascript invalid callback name");
            return;
        }
        // The reply is serialised to JSON and used as the call's argument, so a callback
        // "app.done" runs as app.done({...}).
        String params = JSONObject.toJSONString(resp);
        // evaluateJavascript exists from KitKat on and hands the script's return value to the
        // ValueCallback; older versions run the same call through a javascript: URL and get no
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(String.format("%s(%s)", callback, params), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.i(TAG, "evaluateJavascript receive:" + s);
                }
            });
        } else {
            webView.loadUrl(String.format("javascript:%s(%s)", callback, params));
        }
    }

    /**
     * JPEG-encodes the bitmap; with a positive maxFileSize it searches for a quality whose output
     * lies between 90% and 100% of the limit, otherwise it encodes once at quality 100.
     */
    private byte[] compressImage(Bitmap image) {
        byte[] result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (maxFileSize > 0) {
            // 质量压缩（二分查找合适的压缩质量）
            int options = 100;
            int start = 0, end = 100;
            // Six halving rounds narrow quality within 0..100; e.g. with a 200000-byte limit, 50
            // giving 150000 bytes moves start to 50, 75 giving 230000 moves end to 75, and 62
            // giving 190000 falls in the band and stops. If no round lands in the band, the last
            // encoding tried is returned.
            for (int i = 0; i < 6; ++i) {
                options = (start + end) / 2;
                // Resetting makes each round measure only its own encoding.
                baos.reset();
                image.compress(Bitmap.CompressFormat.JPEG, options, baos);
                result = baos.toByteArray();
                if (result.length < maxFileSize * 0.9) {
                    start = options;
                } else if (result.length > maxFileSize) {
                    end = options;
                } else {
                    break;
                }
            }
        } else {
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            result = baos.toByteArray();
        }
        return result;
    }

    /**
     * Copies the whole file into memory in 1 KB chunks until read reports the end; callers handle
     * the exceptions.
     */
    private byte[] readFile(File file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        byte[] buffer = new byte[1024];
        int length = -1;
        while (true) {
            length = in.read(buffer);
            // read returns -1 at end of file; zero is also treated as the end.
            if (length <= 0) {
                break;
            }
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toByteArray();
    }


    /**
     * Builds the dialog entries from sourceType: "Camera" gives one entry, "Album" gives one, and
     * any other value gives both; dismissing the dialog without choosing replies with code 0.
     */
    private void chooseImage(final SupportFragment targetFragment, final int imageCount, String sourceType) {
        List<String> chooses = new ArrayList<String>();
        if (sourceType.equals("Camera")) {
            chooses.add("拍照");
        } else if (sourceType.equals("Album")) {
            chooses.add("从相册选择");
        } else {
            chooses.add("拍照");
            chooses.add("从相册选择");
        }
        // 选择弹窗处理
        new AlertDialog.Builder(targetFragment.getActivity()).setItems(chooses.toArray(new String[chooses.size()]), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is the position in chooses, not a fixed action.
                switch (which) {
                    case 0:
                        takePhoto(targetFragment, imageCount);
                        break;
                    case 1:
                        getPhotoFromAlbum(targetFragment, imageCount);
                        break;

                    default:
                        break;
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                uploadFailed(0, "用户取消", true);
            }
        }).show();
    }

    /**
     * Opens the shared picker in video-only mode limited to imageCount items; the main fragment's
     * targetFragment is set before the picker starts and reset to null at the start of
     * onActivityResult.
     */
    private void chooseVideo(final SupportFragment targetFragment, final int imageCount) {
        /** 设置当前碎片对象 */
        AppUtils.getMainFragment().targetFragment = targetFragment;
        initImagePicker();
        ImagePicker.getInstance()
                .setTitle("视频")
                .showImage(false)
                .showVideo(true)
                .setMaxCount(imageCount)
                .start(AppUtils.getMainFragment().getActivity(), REQUEST_CODE_SELECT_VIDEO);
    }


    /**
     * 调用系统相机来拍照
     */
    public void takePhoto(SupportFragment targetFragment, final int imageCount) {
        /** 设置当前碎片对象 */
        AppUtils.getMainFragment().targetFragment = targetFragment;
        // The photo path is Pictures under external storage plus IMG_<milliseconds>.jpg, and the
        // directory is created when absent.
        try {
            File parentDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
            if (!parentDir.exists()) {
                parentDir.mkdir();
            }
            mFilePath = parentDir.getAbsolutePath() + "/" + "IMG_" + System.currentTimeMillis() + ".jpg";
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(AppUtils.getMainFragment().getActivity(), ImagePickerProvider.getFileProviderName(AppUtils.getMainFragment().getActivity()), new File(mFilePath));
            } else {
                imageUri = Uri.fromFile(new File(mFilePath));
            }
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Started from the main fragment's activity with REQUEST_CODE_CAPTURE, which
            // onActivityResult matches.
            AppUtils.getMainFragment().getActivity().startActivityForResult(captureIntent, REQUEST_CODE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // Only a missing camera app is caught; it replies with code 0 and IsCompleted 1.
            uploadFailed(0, "无法使用相机", true);
        }
    }

    /**
     * 从相册中获取
     */
    public void getPhotoFromAlbum(SupportFragment targetFragment, final int imageCount) {
        /** 设置当前碎片对象 */
        AppUtils.getMainFragment().targetFragment = targetFragment;
        // initImagePicker sets the common options first, and the chain below then sets the title,
        // image-only mode and count.
        initImagePicker();
        ImagePicker.getInstance()
                .setTitle("照片")
                .showImage(true)
                .showVideo(false)
                .setMaxCount(imageCount)
                .start(AppUtils.getMainFragment().getActivity(), REQUEST_CODE_SELECT_IMAGE);
    }

    /**
     * Configures the shared ImagePicker singleton with no camera button, a single media type and
     * Glide loading; each caller replaces the title afterwards.
     */
    private void initImagePicker() {
        ImagePicker.getInstance()
                .setTitle("标题")//设置标题
                .showCamera(false)//设置是否显示拍照按钮
                .setSingleType(true)
                .setImageLoader(new GlideLoader());//设置图片加载器
    }

    /**
     * Runs on a worker thread. Removing the path first means imageItems.size() afterwards is the
     * number of images still to come.
     */
    private void fetchPhoto(String imagePath) {
        imageItems.remove(imagePath);
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        // 修正图片旋转角度
        int degrees = ImageUtils.getImageDegrees(imagePath);
        // Rotating before resizing makes the width limit apply to the upright image.
        if (degrees != 0) {
            bitmap = ImageUtils.rotateImage(bitmap, degrees);
        }
        // 调整尺寸
        bitmap = ImageUtils.resizeToMaxWidth(bitmap, maxWidthSize);
        // 压缩图片
        byte[] data = compressImage(bitmap);

        // With PostData present each image is uploaded, and the next one starts from uploadData's
        // response; without it images are Base64-encoded back to back on this thread.
        JSONObject postData = this.data.getJSONObject("PostData");
        if (postData != null) {
            uploadData(data);
        } else {
            // Base64.DEFAULT wraps lines every 76 characters. Width, Height and Size are sent as
            // strings, Size being the compressed JPEG length in bytes.
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            JSONObject json = new JSONObject();
            json.put("Base64", base64);
            json.put("Width", String.valueOf(width));
            json.put("Height", String.valueOf(height));
            json.put("Extension", ".jpg");
            json.put("Size", String.valueOf(data.length));
            sourceImages.add(json);
            // After the last path, the collected array is sent on the UI thread, since WebView
            // calls must run there.
            if (imageItems.size() < 1) {
                AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadImagesCompleted(sourceImages);
                        DialogUtils.hideLoading();
                    }
                });
            } else {
                // Recurses for the next path, so n images nest n calls deep on this thread.
                fetchPhoto(imageItems.get(0));
            }
        }
    }

    /**
     * Builds a multipart form from the stored request JSON and posts it asynchronously; every
     * PostData and PostHeader value must be a JSON string, since each is cast to String.
     */
    private void uploadData(byte[] data) {
        JSONObject postHeader = this.data.getJSONObject("PostHeader");
        JSONObject postData = this.data.getJSONObject("PostData");
        String uploadCode = postData.getString("Code");
        String uploadUrl = URLPath.getURLPath(this.uploadUrl);

        RequestBody requestBody = null;
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);
        // Every PostData field, Code and Id included, is sent as a plain form field before any
        // file part.
        Iterator<Map.Entry<String, Object>> rootIterator = postData.entrySet().iterator();
        while (rootIterator.hasNext()) {
            Map.Entry<String, Object> rootEntry = rootIterator.next();
            String key = rootEntry.getKey();
            String value = (String) rootEntry.getValue();
            multipartBodyBuilder.addFormDataPart(key, value);
        }
        // Code picks the file part, compared ignoring case: the image code attaches the bytes as
        // <Id>.jpg with image/jpeg, the video code as <Id>.mp4 with video/mpeg, and any other code
        // sends the form fields only. The part name is the Id value.
        if ("sdp_product_Image".equalsIgnoreCase(uploadCode)) {
            String id = postData.getString("Id");
            String filename = String.format("%s.jpg", id);
            multipartBodyBuilder.addFormDataPart(id, filename, RequestBody.create(MediaType.parse("image/jpeg"), data));
        } else if ("sdp_product_Video".equalsIgnoreCase(uploadCode)) {
            String id = postData.getString("Id");
            String filename = String.format("%s.mp4", id);
            multipartBodyBuilder.addFormDataPart(id, filename, RequestBody.create(MediaType.parse("video/mpeg"), data));
        }
        requestBody = multipartBodyBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(uploadUrl);
        requestBuilder.post(requestBody);
        // 添加请求头
        Iterator<Map.Entry<String, Object>> dataIterator = postHeader.entrySet().iterator();
        while (dataIterator.hasNext()) {
            Map.Entry<String, Object> dataItem = dataIterator.next();
            String key = dataItem.getKey();
            String value = (String) dataItem.getValue();
            requestBuilder.addHeader(key, value);
        }

        Request request = requestBuilder.build();
        // A new client is built for each upload.
        OkHttpClient httpClient = new OkHttpClient();
        Call call = httpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            // Network failures reply with code 1000 and the exception text, with IsCompleted
            // telling whether images remain; no further image is started from here.
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadFailed(1000, e.getMessage(), imageItems == null || imageItems.size() < 1);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread because string() does I/O and can be read
                // only once; only the captured values move to the UI thread.
                final int responseCode = response.code();
                final String responseString = response.body().string();
                final String responseMessage = response.message();
                AppUtils.getMainFragment().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A parse error leaves jsonObject null, which leads to the HTTP-status
                        // failure below.
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = JSONObject.parseObject(responseString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An empty body, one that is no JSON object, or a success without Data
                        // fails with the HTTP status.
                        if (jsonObject == null || jsonObject.getIntValue("Code") == 0 && jsonObject.getJSONObject("Data") == null) {
                            uploadFailed(responseCode, responseMessage, imageItems == null || imageItems.size() < 1);
                        } else {
                            // A non-zero Code is passed on with the server's Msg; Code 0 with Data
                            // sends Data.Url as a one-element Urls array.
                            int code = jsonObject.getIntValue("Code");
                            if (code != 0) {
                                uploadFailed(code, jsonObject.getString("Msg"), imageItems == null || imageItems.size() < 1);
                            } else {
                                JSONObject data = jsonObject.getJSONObject("Data");
                                JSONArray urlList = new JSONArray();
                                urlList.add(data.getString("Url"));
                                uploadCompleted(urlList, imageItems == null || imageItems.size() < 1);
                                // The next image starts on a new thread because fetchPhoto decodes
                                // and compresses bitmaps, which would block the UI thread this
                                // runs on.
                                if (imageItems != null && imageItems.size() >= 1) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetchPhoto(imageItems.get(0));
                                        }
                                    }).start();
                                }
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * Image URLs still to save; requestSaveImage consumes them in order, removing each after it is
     * written.
     */
    private List<String> saveImageQueue;

    /**
     * Loads one image through Glide tied to the fragment's lifecycle and saves it to the album
     * folder. It then calls itself with the head of the queue until the queue is empty, at which
     * point the loading dialog is hidden and a toast is shown. The queue must already contain
     * imageUrl.
     */
    private void requestSaveImage(final String imageUrl, final String album, final SupportFragment targetFragment) {
        Glide.with(targetFragment)
                .asBitmap()
                .load(imageUrl)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // 保存到相册的专辑文件夹中
                        File file = AppUtils.saveImageToAlbum(resource, album);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                        targetFragment.getActivity().sendBroadcast(intent);

                        // Removal by value drops the first equal entry, so a URL listed twice is
                        // saved twice.
                        saveImageQueue.remove(imageUrl);
                        if (saveImageQueue.size() < 1) {
                            DialogUtils.hideLoading();
                            ToastUtils.show(targetFragment.getActivity(), "保存成功");
                        } else {
                            requestSaveImage(saveImageQueue.get(0), album, targetFragment);
                        }
                    }
                });
    }

    /**
     * Downloads the video with OkHttp and streams it into the album folder on the callback thread;
     * only the scan broadcast, dialog and toast move to the UI thread.
     */
    private void requestSaveVideo(String videoUrl, final String album, final SupportFragment targetFragment) {

        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder().url(videoUrl).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                targetFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showMessage(targetFragment.getActivity(), "下载失败", 1500);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    targetFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showMessage(targetFragment.getActivity(), "下载失败", 1500);
                        }
                    });
                } else {
                    // The file name is the URL's last path segment, or empty when the path has
                    // none; for .../media/clip.mp4 it is clip.mp4.
                    List<String> pathList = response.request().url().pathSegments();
                    String filename = "";
                    if (pathList.size() > 0) {
                        filename = pathList.get(pathList.size() - 1);
                    }
                    InputStream inputStream = response.body().byteStream();
                    // 保存到相册的专辑文件夹中
                    File file = AppUtils.saveVideoToAlbum(inputStream, album, filename);
                    inputStream.close();
                    targetFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                            targetFragment.getActivity().sendBroadcast(intent);
                            DialogUtils.hideLoading();
                            ToastUtils.show(targetFragment.getActivity(), "保存成功");
                        }
                    });
                }
            }
        });
    }


    /**
     * Image URLs still to share; entries leave one at a time while shareImages gathers their URIs.
     */
    private List<String> shareImageQueue;

    /**
     * Loads images one after another like requestSaveImage, but turns each saved file into a URI
     * for sharing. After the last one, the text is copied to the clipboard and a dialog offers the
     * share sheet.
     */
    private void requestShareImage(final String imageUrl, final String text, final String album, final SupportFragment targetFragment) {
        Glide.with(targetFragment)
                .asBitmap()
                .load(imageUrl)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // 保存到相册的专辑文件夹中
                        File file = AppUtils.saveImageToAlbum(resource, album);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                        targetFragment.getActivity().sendBroadcast(intent);
                        Uri imageUri = null;
                        // From N on a MediaStore URI is used: a row whose DATA equals the file
                        // path gives the content URI with its _ID, otherwise a new row is inserted
                        // for the path, and a missing file leaves the URI null. Older versions
                        // share the file URI directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String path = file.getAbsolutePath();
                            Cursor cursor = AppUtils.getContext().getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{Media._ID}, Media.DATA + "=? ", new String[]{path}, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
                                imageUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "" + id);
                            } else {
                                if (file.exists()) {
                                    ContentValues values = new ContentValues();
                                    values.put(Media.DATA, path);
                                    imageUri = AppUtils.getContext().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
                                } else {
                                    imageUri = null;
                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        } else {
                            imageUri = Uri.fromFile(file);
                        }
                        shareImages.add(imageUri);
                        // Removal by index takes the first occurrence, and imageUrl must still be
                        // in the queue, since indexOf returns -1 otherwise.
                        int index = shareImageQueue.indexOf(imageUrl);
                        shareImageQueue.remove(index);
                        if (shareImageQueue.size() < 1) {
                            if (StringUtils.isNotEmpty(text)) {
                                ClipData clipData = ClipData.newPlainText("text", text);
                                ClipboardManager clipboardManager = (ClipboardManager) targetFragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboardManager.setPrimaryClip(clipData);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(targetFragment.getActivity());
                            builder.setMessage("√图片已经保存到相册\n√分享文本已经复制到剪贴板\n\n\n请在微信发表朋友圈时：\n①选择相册图片\n②长按文本框粘帖分享文本");
                            // The button sends every collected URI in one ACTION_SEND_MULTIPLE
                            // chooser with the text as subject and body; the loading dialog is
                            // hidden as soon as this dialog appears.
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                    intent.setType("image/*");
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareImages);
                                    intent.putExtra(Intent.EXTRA_SUBJECT, text);
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // The grant flags let the receiving app open the content
                                        // URIs.
                                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    targetFragment.getActivity().startActivity(Intent.createChooser(intent, "分享到"));
                                }
                            });
                            builder.show();
                            DialogUtils.hideLoading();
                        } else {
                            requestShareImage(shareImageQueue.get(0), text, album, targetFragment);
                        }
                    }
                });
    }

    /**
     * Downloads and saves one video like requestSaveVideo. Then, on the UI thread, it resolves a
     * MediaStore video URI the same way requestShareImage does, copies the text to the clipboard
     * and offers an ACTION_SEND chooser through a dialog.
     */
    private void requestShareVideo(String videoUrl, final String text, final String album, final SupportFragment targetFragment) {
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder().url(videoUrl).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                targetFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showMessage(targetFragment.getActivity(), "下载失败", 1500);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    targetFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showMessage(targetFragment.getActivity(), "下载失败", 1500);
                        }
                    });
                } else {
                    List<String> pathList = response.request().url().pathSegments();
                    String filename = "";
                    if (pathList.size() > 0) {
                        filename = pathList.get(pathList.size() - 1);
                    }
                    InputStream inputStream = response.body().byteStream();
                    // 保存到相册的专辑文件夹中
                    File file = AppUtils.saveVideoToAlbum(inputStream, album, filename);
                    inputStream.close();
                    targetFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                            targetFragment.getActivity().sendBroadcast(intent);
                            Uri videoUri = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                String path = file.getAbsolutePath();
                                Cursor cursor = AppUtils.getContext().getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, new String[]{Video.Media._ID}, Video.Media.DATA + "=? ", new String[]{path}, null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    int id = cursor.getInt(cursor.getColumnIndex(Video.Media._ID));
                                    videoUri = Uri.withAppendedPath(Video.Media.EXTERNAL_CONTENT_URI, "" + id);
                                } else {
                                    if (file.exists()) {
                                        ContentValues values = new ContentValues();
                                        values.put(Video.Media.DATA, path);
                                        videoUri = AppUtils.getContext().getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, values);
                                    } else {
                                        videoUri = null;
                                    }
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                            } else {
                                videoUri = Uri.fromFile(file);
                            }

                            if (StringUtils.isNotEmpty(text)) {
                                ClipData clipData = ClipData.newPlainText("text", text);
                                ClipboardManager clipboardManager = (ClipboardManager) targetFragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboardManager.setPrimaryClip(clipData);
                            }
                            // videoUri is reassigned in the branches above, so a final copy is
                            // needed for the click listener to capture it.
                            final Uri shareUri = videoUri;
                            AlertDialog.Builder builder = new AlertDialog.Builder(targetFragment.getActivity());
                            builder.setMessage("√视频已经保存到相册\n√分享文本已经复制到剪贴板\n\n\n请在微信发表朋友圈时：\n①选择相册视频\n②长按文本框粘帖分享文本");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.setType("video/*");
                                    intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                    intent.putExtra(Intent.EXTRA_SUBJECT, text);
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    targetFragment.getActivity().startActivity(Intent.createChooser(intent, "分享到"));
                                }
                            });
                            builder.show();
                            DialogUtils.hideLoading();
                        }
                    });
                }
            }
        });
    }


    /**
     * Message codes for mHandler; both kinds carry a Map<String, String> result in obj.
     */
    private static final int SDK_PAY_FLAG = 1;

    private static final int SDK_AUTH_FLAG = 2;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    int payState;
                    // Resulting PayState: 1 for 9000, 3 for 6001, and 2 for any other status, null
                    // included.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        payState = 1;
                    } else {
                        // resultStatus 为6001表示用户取消，其余视为支付失败
                        if (TextUtils.equals(resultStatus, "6001")) {
                            payState = 3;
                        } else {
                            payState = 2;
                        }
                    }

                    // The reply's own code stays 0 whatever the payment outcome, so the page must
                    // read PayState.
                    Resp resp = new Resp();
                    resp.setCode(0);
                    resp.setMsg("处理成功");
                    resp.put("PayState", payState);

                    evaluateJavascript(mWebView, mCallback, resp);
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // Auth results are only shown as a toast; nothing is sent to the page
                        // callback.
                        Toast.makeText(AppUtils.getMainFragment().getActivity(),
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(AppUtils.getMainFragment().getActivity(),
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
