// Stand-in for the push service's local notification (stubs/, see README): it holds what is set.
package com.tencent.android.tpush;

import java.util.HashMap;

public class XGLocalMessage {
    private int type;
    private String title;
    private String content;
    private String date;
    private String hour;
    private String min;
    private long builderId;
    private int actionType;
    private String activity;
    private String url;
    private String intent;
    private int styleId;
    private String ringRaw;
    private HashMap<String, Object> customContent;

    public void setType(int type) { this.type = type; }
    public void setTitle(String title) { this.title = title; }
    public void setContent(String content) { this.content = content; }
    public void setDate(String date) { this.date = date; }
    public void setHour(String hour) { this.hour = hour; }
    public void setMin(String min) { this.min = min; }
    public void setBuilderId(long builderId) { this.builderId = builderId; }
    public void setAction_type(int actionType) { this.actionType = actionType; }
    public void setActivity(String activity) { this.activity = activity; }
    public void setUrl(String url) { this.url = url; }
    public void setIntent(String intent) { this.intent = intent; }
    public void setStyle_id(int styleId) { this.styleId = styleId; }
    public void setRing_raw(String ringRaw) { this.ringRaw = ringRaw; }
    public void setCustomContent(HashMap<String, Object> customContent) { this.customContent = customContent; }
}
