/* Stand-in for the share service cn.sharesdk (not served by any registry): a plain share panel,
 * a dialog titled with the title that lists the text, url and image url. Nothing is sent anywhere. */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;

public class OnekeyShare {

    private String title;
    private String text;
    private String url;
    private String imageUrl;

    /** No platform is signed in to, so there is no SSO to turn off. */
    public void disableSSOWhenAuthorize() {
    }

    /** The panel lists no platforms, so there is none to hide. */
    public void addHiddenPlatform(String platform) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The panel links the title to nothing; the url it lists is the one from setUrl. */
    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The panel lists the image's url; it loads no image. */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void show(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text + "\n" + url + "\n" + imageUrl)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
