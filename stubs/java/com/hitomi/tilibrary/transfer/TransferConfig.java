/* Stand-in for the image viewer library com.hitomi.tilibrary (not served by any registry):
 * the viewer's settings, made with TransferConfig.build()...create(). */
package com.hitomi.tilibrary.transfer;

import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressBarIndicator;

import java.util.List;

public class TransferConfig {

    List<String> sourceImageList;
    int missPlaceHolder;
    int errorPlaceHolder;
    ProgressBarIndicator progressIndicator;
    NumberIndexIndicator indexIndicator;
    Transferee.OnTransfereeLongClickListener longClickListener;
    int nowThumbnailIndex;

    public static Builder build() {
        return new Builder();
    }

    /** Index in the source list of the image to show. */
    public void setNowThumbnailIndex(int nowThumbnailIndex) {
        this.nowThumbnailIndex = nowThumbnailIndex;
    }

    public static class Builder {
        private final TransferConfig config = new TransferConfig();

        public Builder setSourceImageList(List<String> sourceImageList) {
            config.sourceImageList = sourceImageList;
            return this;
        }

        /** Drawable shown while the image loads (and for an empty url). */
        public Builder setMissPlaceHolder(int resId) {
            config.missPlaceHolder = resId;
            return this;
        }

        /** Drawable shown when the image fails to load. */
        public Builder setErrorPlaceHolder(int resId) {
            config.errorPlaceHolder = resId;
            return this;
        }

        public Builder setProgressIndicator(ProgressBarIndicator indicator) {
            config.progressIndicator = indicator;
            return this;
        }

        public Builder setIndexIndicator(NumberIndexIndicator indicator) {
            config.indexIndicator = indicator;
            return this;
        }

        /** The viewer loads each image as its page is made, so this holds whatever the value. */
        public Builder setJustLoadHitImage(boolean justLoadHitImage) {
            return this;
        }

        public Builder setOnLongClcikListener(Transferee.OnTransfereeLongClickListener listener) {
            config.longClickListener = listener;
            return this;
        }

        public TransferConfig create() {
            return config;
        }
    }
}
