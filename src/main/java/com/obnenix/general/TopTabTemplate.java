package com.obnenix.general;

import android.os.Bundle;

import java.io.Serializable;

/** One action-bar tab of a bottom tab group. */
public class TopTabTemplate implements Serializable {
    public String code;
    public String title;
    public String url;
    public String icon;
    /** start URL by language id; a Bundle is not Serializable */
    public transient Bundle langUrls;

    public TopTabTemplate(String code, String title, String url, Bundle langUrls) {
        this.code = code;
        this.title = title;
        this.url = url;
        this.langUrls = langUrls;
    }
}
