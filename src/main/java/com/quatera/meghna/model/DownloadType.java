/*
 * Stored rows keep ordinals, so reordering these values would change what existing rows mean.
 */
package com.quatera.meghna.model;

/**
 * Kind of a stored request; the requests table keeps its ordinal in _type (default 0, HTTP).
 */
public enum DownloadType {
    HTTP,
    M3U8
}
