/* Stand-in for the share service cn.sharesdk (not served by any registry): the name of the
 * WeChat favourites platform, which callers hide from the share panel. */
package cn.sharesdk.wechat.favorite;

public class WechatFavorite {
    public static final String NAME = "WechatFavorite";
}
