package com.tordarex.muyi.model;

import java.util.LinkedHashMap;

/**
 * The answer handed to a page's callback: Code and Msg first, then whatever keys an action puts.
 */
public class Resp extends LinkedHashMap<String, Object> {

    public static Resp success() {
        Resp resp = new Resp();
        resp.setCode(0);
        resp.setMsg("处理成功");
        return resp;
    }

    public void setCode(int code) {
        put("Code", code);
    }

    public void setMsg(String msg) {
        put("Msg", msg);
    }
}
