/*
 * Holds the result of GroupUtils.parse. For a master playlist, url is the variant that was read.
 * items is never empty when parse builds it.
 */
package com.quatera.meghna.model.group;

import java.util.List;

/**
 * A media playlist: its url and its segments in playing order.
 */
public class GroupInfo {
    private final String url;
    private final List<GroupItem> items;

    public GroupInfo(String url, List<GroupItem> items) {
        this.url = url;
        this.items = items;
    }

    public String getUrl() {
        return url;
    }

    public List<GroupItem> getItems() {
        return items;
    }
}
