package com.tordarex.muyi.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * The tab data: the tabs of the bottom bar and the title colours of their two states.
 */
public class Tabs {
    @JSONField(name = "Items")
    private List<Tab> items;
    @JSONField(name = "TextColor")
    private String textColor;
    @JSONField(name = "TextColorSelected")
    private String textColorSelected;

    public List<Tab> getItems() {
        return items;
    }

    public void setItems(List<Tab> items) {
        this.items = items;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getTextColorSelected() {
        return textColorSelected;
    }

    public void setTextColorSelected(String textColorSelected) {
        this.textColorSelected = textColorSelected;
    }
}
