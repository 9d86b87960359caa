/*
 * Wraps a code, message and payload as JSON and pushes it to Flutter through a static event sink,
 * dropping results while no sink is set.
 */
package com.dravovel.lh_ali_auth.common;

import com.alibaba.fastjson2.JSONObject;

import io.flutter.plugin.common.EventChannel;

public class ResultEvent {
    public static EventChannel.EventSink eventSink;
    public static void showResult(String code, String msg, Object data){
        if(eventSink == null){
            return;
        }
        JSONObject json = resultFormatData(code, msg, data);
        eventSink.success(json);
    }

    public static JSONObject resultFormatData(String code, String msg, Object data){
        JSONObject json = new JSONObject();
        json.put("code", code);
        // Null or empty messages fall back to StatusAll.getName(code).
        json.put("msg", msg == null || msg.isEmpty() ? StatusAll.getName(code): msg);
        json.put("data", data == null ? "": data);
        return json;
    }
}
