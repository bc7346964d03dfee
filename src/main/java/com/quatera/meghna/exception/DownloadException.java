/*
 * Unchecked exception built from a message and an integer code.
 */
package com.quatera.meghna.exception;

public class DownloadException extends RuntimeException{

    public DownloadException(String s, int Code){
        super(s);
    }

}
