package com.tordarex.muyi.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class FileUtils {
    public static final int SIZETYPE_B = 1;
    public static final int SIZETYPE_KB = 2;
    public static final int SIZETYPE_MB = 3;
    public static final int SIZETYPE_GB = 4;

    public static String formatFileSize(long fileS) {
        // With "#.00" the leading zero is dropped and two decimals are kept. For example, 1536
        // bytes gives "1.50KB" and 512 KB gives ".50MB".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "0B";
        // Zero yields "0B". Negative sizes fall into the bytes branch, so -5 gives "-5.00B".
        if (fileS != 0) {
            if (fileS < 1024) {
                fileSizeString = df.format((double) fileS) + "B";
            } else if (fileS < 1048576) {
                fileSizeString = df.format((double) fileS / 1024) + "KB";
            } else if (fileS < 1073741824) {
                fileSizeString = df.format((double) fileS / 1048576) + "MB";
            } else {
                fileSizeString = df.format((double) fileS / 1073741824) + "GB";
            }
        }
        return fileSizeString;
    }

    public static double formatFileSize(long fileS, int sizeType) {
        // The value is rounded to two decimals by formatting and parsing back, with '.' as the
        // decimal separator whatever the default locale. An unknown sizeType returns 0.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        double fileSize = 0;
        switch (sizeType) {
            case SIZETYPE_B:
                fileSize = Double.valueOf(df.format((double) fileS));
                break;
            case SIZETYPE_KB:
                fileSize = Double.valueOf(df.format((double) fileS / 1024));
                break;
            case SIZETYPE_MB:
                fileSize = Double.valueOf(df.format((double) fileS / 1048576));
                break;
            case SIZETYPE_GB:
                fileSize = Double.valueOf(df.format((double) fileS / 1073741824));
                break;
        }
        return fileSize;
    }

    /**
     * 获取文件扩展名，如果没有扩展名则返回一个空串""。
     *
     * @param filename the filename to retrieve the extension of.
     * @return the extension of the file, a blank string if none exists, or null if the filename is null.
     */
    public static String getExtension(final String filename) {
        if (filename == null) {
            return null;
        }
        final int extensionPos = filename.lastIndexOf(".");
        // Only '/' counts as a separator. "dir.v2/file" gives "", while "a.tar.gz" gives "gz".
        final int lastSeparator = filename.lastIndexOf("/");
        // 点号位于最后一个路径分隔符之前时视为没有扩展名
        final int index = lastSeparator > extensionPos ? -1 : extensionPos;
        return index == -1 ? "" : filename.substring(index + 1);
    }
}
