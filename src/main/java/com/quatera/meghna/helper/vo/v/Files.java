/*
 * Gson fills progressive from the JSON, and it stays null when the answer has no such array.
 */
package com.quatera.meghna.helper.vo.v;

import java.util.List;

/**
 * The "files" object of a media API answer.
 */
public class Files {
    private List<Progressive> progressive;

    public List<Progressive> getProgressive() {
        return progressive;
    }
}
