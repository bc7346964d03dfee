/*
 * Names three kinds of change: add, update and delete.
 */
package com.quatera.meghna.bookmarks;

public enum ChangeType {
    ADD,
    UPDATE,
    DELETE
}
