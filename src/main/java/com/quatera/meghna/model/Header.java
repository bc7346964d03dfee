/*
 * Name and value are fixed at construction, and the class exposes no accessor for them.
 */
package com.quatera.meghna.model;

/**
 * One HTTP request header stored with a download request.
 */
public class Header {
    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
