/*
 * Gson fills these fields from the JSON, and each stays null when its key is absent. Because
 * height is text, comparing stream heights means parsing it first.
 */
package com.quatera.meghna.helper.vo.v;

/**
 * One progressive (single-file) stream of a media API answer. The height is kept as text.
 */
public class Progressive {
    private String height;
    private String mime;
    private String url;

    public String getHeight() {
        return height;
    }

    public String getMime() {
        return mime;
    }

    public String getUrl() {
        return url;
    }
}
