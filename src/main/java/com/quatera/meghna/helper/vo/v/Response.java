/*
 * Each level of this Gson tree can be null, so code walking request.files.progressive must check
 * every step.
 */
package com.quatera.meghna.helper.vo.v;

/**
 * The JSON answer of a media API, read with Gson: request.files.progressive lists the streams.
 */
public class Response {
    private Request request;

    public Request getRequest() {
        return request;
    }
}
