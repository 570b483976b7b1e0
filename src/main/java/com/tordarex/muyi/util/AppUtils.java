/*
 * Holds app-wide state in static fields (app, server config, tabs, ad data, the main fragment,
 * notification params) and offers helpers built on the application context. The save helpers write
 * JPEG bitmaps or copied video streams into a folder under the external storage root or under
 * getCacheDir, naming images by the current millisecond. previewImages shows a full-screen image
 * viewer whose long press saves the image through the MediaStore and broadcasts a media scan. The
 * remaining helpers read the version code and manifest meta-data and start a phone call or dialer.
 */
package com.tordarex.muyi.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.tordarex.muyi.R;
import com.tordarex.muyi.application.MYApplication;
import com.tordarex.muyi.fragment.MainFragment;
import com.tordarex.muyi.model.Ad;
import com.tordarex.muyi.model.App;
import com.tordarex.muyi.model.Cover;
import com.tordarex.muyi.model.Tabs;
import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressBarIndicator;
import com.hitomi.tilibrary.transfer.TransferConfig;
import com.hitomi.tilibrary.transfer.Transferee;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class AppUtils {

    /**
     * Set through setMainFragment; saveImageToAlbum(Bitmap) uses it to find an activity for its
     * toast.
     */
    private static MainFragment MAIN_FRAG;

    /**
     * 应用定义数据
     */
    public static App app;

    /**
     * 应用服务端配置数据
     */
    public static Cover cover;

    /**
     * 应用Tab数据
     */
    public static Tabs tabs;

    /**
     * 应用广告页数据
     */
    public static Ad ad;

    /**
     * 微信Api
     */
    public static IWXAPI WXAPI;

    public static Bundle notificationParams;
    /**
     * 全局上下文
     *
     * @return
     */
    public static Context getContext() {
        // The application context, so helpers can be called without an activity and hold no
        // activity reference.
        return MYApplication.getAppContext();
    }

    public static MainFragment getMainFragment() {
        return MAIN_FRAG;
    }

    public static void setMainFragment(MainFragment mainFragment) {
        MAIN_FRAG = mainFragment;
    }

    public static File saveImageToAlbum(Bitmap bitmap) {
        // insertImage stores the bitmap in the system gallery titled with the current millisecond
        // and returns the new content URI as a string.
        String paths = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, String.valueOf(System.currentTimeMillis()), "");   //系统图库
        // Needs setMainFragment to have been called with a fragment attached to an activity.
        ToastUtils.show(getMainFragment().getActivity(), "保存成功", Toast.LENGTH_SHORT);
        String[] proj = {MediaStore.Images.Media.DATA};
        // The DATA column of the inserted row gives its file path, which is returned as a File.
        Cursor cursor = getContext().getContentResolver().query(Uri.parse(paths), proj, null,
                null, null);
        int columnIndex = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String imagePath = cursor.getString(columnIndex);
        cursor.close();
        return new File(imagePath);
    }

    /**
     * 保存图片到相册
     *
     * @param bitmap
     * @return
     */
    public static File saveImageToAlbum(Bitmap bitmap, String album) {
        // Writes directly under the external storage root; mkdir creates only the last folder, so
        // album must be a single folder name there.
        File destPath = new File(Environment.getExternalStorageDirectory(), album);
        if (!destPath.exists()) {
            destPath.mkdir();
        }
        // A name already taken (two saves within one millisecond) moves on to the next millisecond.
        long time = System.currentTimeMillis();
        while (new File(destPath, time + ".jpg").exists()) {
            time++;
        }
        String imageId = time + ".jpg";     //文件名为当前系统时间+.jpg
        File destFile = new File(destPath, imageId);
        // JPEG at quality 100; the stream closes through try-with-resources.
        try (FileOutputStream out = new FileOutputStream(destFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        // The File is returned whether or not the write succeeded; failures only reach the log.
        return destFile;
    }

    /**
     * 保存图片到指定路径
     *
     * @param bitmap
     * @return
     */
    public static File saveImageToPath(Bitmap bitmap, File destPath) {
        // Unlike the album variant, names by the current millisecond with no collision check, so
        // two saves in the same millisecond write the same file.
        if (!destPath.exists()) {
            destPath.mkdir();
        }
        String imageId = System.currentTimeMillis() + ".jpg";     //文件名为当前系统时间+.jpg
        File destFile = new File(destPath, imageId);
        try (FileOutputStream out = new FileOutputStream(destFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        return destFile;
    }

    /**
     * 保存图片到缓存
     *
     * @param bitmap
     * @return
     */
    public static File saveImageToCache(Bitmap bitmap) {
        // Images go to an "images" folder under getCacheDir, created here, so saveImageToPath's
        // own check finds it present.
        File destPath = new File(getCacheDir(), "images");
        if (!destPath.exists()) {
            destPath.mkdir();
        }
        return saveImageToPath(bitmap, destPath);
    }

    /**
     * 保存视频到视频
     *
     * @param inputStream
     * @return
     */
    public static File saveVideoToAlbum(InputStream inputStream, String album, String fileName) {
        // mkdirs creates any missing parent folders, so album may be a nested path.
        File destPath = new File(Environment.getExternalStorageDirectory(), album);
        if (!destPath.exists()) {
            destPath.mkdirs();
        }
        return saveVideoToPath(inputStream, destPath, fileName);
    }

    /**
     * 保存视频到缓存
     *
     * @param inputStream
     * @return
     */
    public static File saveVideoToCache(InputStream inputStream, String fileName) {
        File destPath = new File(getCacheDir(), "video");
        if (!destPath.exists()) {
            destPath.mkdirs();
        }
        return saveVideoToPath(inputStream, destPath, fileName);
    }

    /**
     * 保存视频到指定路径
     *
     * @param inputStream
     * @param destPath
     * @param fileName
     * @return
     */
    public static File saveVideoToPath(InputStream inputStream, File destPath, String fileName) {
        // Copies the stream to destPath/fileName, replacing a file of that name; the input stream
        // is read to its end but not closed here, so the caller still owns it.
        if (!destPath.exists()) {
            destPath.mkdirs();
        }
        File destFile = new File(destPath, fileName);
        try (FileOutputStream out = new FileOutputStream(destFile)) {
            int len;//保存每次接收的数据
            byte[] bytes = new byte[2048];//初始化一个字节数组
            // `read()`方法是每次读取多少个字节数据到字节数组中,也就是说,一次`read()`方法调用,字节数组bytes中,接受了多少个字节数据
            while ((len = inputStream.read(bytes)) > 0) {//返回字节数组的长度,如果没有读取到数据,就返回-1
                out.write(bytes, 0, len);//通过输出流一直写
            }
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return destFile;
    }

    /**
     * SD卡状态
     *
     * @return
     */
    public static String getExternalStorageState() {
        return Environment.getExternalStorageState();
    }

    /**
     * 缓存目录
     *
     * @return File
     */
    public static File getCacheDir() {
        // External cache when storage is mounted, internal cache otherwise; for example an
        // unmounted card yields the context's internal cache directory.
        return getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? getContext().getExternalCacheDir()
                : getContext().getCacheDir();
    }

    /**
     * 获取版本号
     *
     * @return 当前应用的版本号
     */
    public static int getVersionCode() {
        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            PackageManager packageManager = getContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    getContext().getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            Log.d("TAG", "本软件的版本号:" + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 拨打电话
     *
     * @param activity
     * @param phone
     * @param clickTel
     */
    public static void callPhone(Activity activity, String phone, String clickTel) {
        Intent intent;
        // "1" opens the dialer with the number filled in; any other value, null included, uses
        // ACTION_CALL, which places the call directly and needs the CALL_PHONE permission.
        if ("1".equals(clickTel)) {
            intent = new Intent(Intent.ACTION_DIAL);
        } else {
            intent = new Intent(Intent.ACTION_CALL);
        }
        intent.setData(Uri.parse("tel:" + phone));
        activity.startActivity(intent);
    }

    /**
     * 预览大图
     *
     * @param activity    当前页面
     * @param imageUrls   图片列表
     * @param currentItem 当前位置
     */
    public static void previewImages(Activity activity, List<String> imageUrls, int currentItem) {
        // Each call re-initialises the global ImageLoader with default settings before building
        // the viewer.
        Transferee transferee = Transferee.getDefault(activity);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        TransferConfig config = TransferConfig.build()
                    .setSourceImageList(imageUrls)
                    .setMissPlaceHolder(R.mipmap.ic_empty_photo)
                    .setErrorPlaceHolder(R.mipmap.ic_empty_photo)
                    .setProgressIndicator(new ProgressBarIndicator())
                    .setIndexIndicator(new NumberIndexIndicator())
                    .setJustLoadHitImage(true)
                    .setOnLongClcikListener(new Transferee.OnTransfereeLongClickListener() {
                        @Override
                        public void onLongClick(ImageView imageView, int pos) {
                            //保存到相册
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                    ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                // The shown drawable must be a BitmapDrawable for this cast; the
                                // saved file is then announced to the media scanner so the gallery
                                // lists it.
                                BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
                                File file = AppUtils.saveImageToAlbum(bmpDrawable.getBitmap());
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                                activity.sendBroadcast(intent);
                            } else {
                                // Without permission nothing is saved on this press; the
                                // permission is requested with code 167 and the user must
                                // long-press again.
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 167);
                            }
                        }
                    })
                    .create();
        // Opens the viewer at currentItem, an index into imageUrls.
        config.setNowThumbnailIndex(currentItem);
        transferee.apply(config).show();
        ToastUtils.show(activity, "长按保存图片到相册");
    }


    /**
     * 读取Meta-data
     *
     * @param name
     * @return
     */
    public static String getMetaData(String name) {
        // Returns null when the package lookup fails or the key is absent from the meta-data.
        String value = null;
        try {
            ApplicationInfo appInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }
}
