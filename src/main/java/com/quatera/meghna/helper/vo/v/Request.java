/*
 * Gson fills files from the JSON; it is null when the answer has none.
 */
package com.quatera.meghna.helper.vo.v;

/**
 * The "request" object of a media API answer.
 */
public class Request {
    private Files files;

    public Files getFiles() {
        return files;
    }
}
