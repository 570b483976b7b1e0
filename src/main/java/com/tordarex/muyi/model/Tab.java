/*
 * A plain data holder for one tab, filled by fastjson from the tab JSON through its setters and
 * read through its getters.
 */
package com.tordarex.muyi.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One item of the tab data: title, page URL, icon URLs and the unread count shown on the tab.
 */
public class Tab {
    /**
     * The JSONField names map the capitalised JSON keys Title, Url, Icon, IconSelected and Badge
     * onto these fields.
     */
    @JSONField(name = "Title")
    private String title;
    @JSONField(name = "Url")
    private String url;
    @JSONField(name = "Icon")
    private String icon;
    @JSONField(name = "IconSelected")
    private String iconSelected;
    /**
     * Badge is a primitive int, so a tab whose JSON has no Badge key gets 0, and BottomBarTab
     * hides its count label at 0.
     */
    @JSONField(name = "Badge")
    private int badge;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconSelected() {
        return iconSelected;
    }

    public void setIconSelected(String iconSelected) {
        this.iconSelected = iconSelected;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }
}
