/*
 * Describes one media item whose identity is its key: equals, hashCode and the registry's maps all
 * use getKey(), while compareTo orders items by the index the registry assigns. A child item takes
 * its parent's url and title when the parent is set, and setting a title fills a missing url.
 * indexed together with a non-null keyword decides whether DownloadManager2.add records the item
 * for keyword lookup.
 */
package com.quatera.meghna.download.model;

import com.quatera.meghna.util.AppUtils;

public class MediaInfo implements Comparable<MediaInfo> {
    private String key;
    private String url;
    private String path;
    private String name;
    private String title;
    /**
     * Starts as an empty string rather than null, so getTag is non-null unless setTag passes null.
     */
    private String tag = "";
    private MediaInfo parent;
    /**
     * Has no default, so getSize returns null until setSize is called.
     */
    private Integer size;
    /**
     * Boxed but starts at 0, and setIndex takes an int, so compareTo never meets a null index.
     */
    private Integer index = 0;
    private boolean selected = false;
    private String description;
    private boolean expanded = false;
    private boolean indexed = false;
    private String keyword = null;
    private boolean temporary = false;
    private Integer priority = 100;

    public MediaInfo() {
    }

    public MediaInfo(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setParent(MediaInfo parent) {
        this.parent = parent;

        // Copies values instead of linking them: later changes to the parent are not seen, and a
        // null parent leaves url and title as they were.
        if (parent != null) {
            this.url = parent.getUrl();
            this.title = parent.getTitle();
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof MediaInfo) {
            // This item's key must be non-null or this throws NullPointerException; a null key on
            // the other item just yields false.
            return this.getKey().equals(((MediaInfo) other).getKey());
        }
        // Falls back to identity, so the result is false for any object that is not a MediaInfo.
        return super.equals(other);
    }

    public Integer getIndex() {
        return this.index;
    }

    public MediaInfo getParent() {
        return parent;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public int hashCode() {
        // Matches equals; a null key throws, so an item needs its key before going into a
        // hash-based collection.
        return getKey().hashCode();
    }

    public Integer getSize() {
        return this.size;
    }

    public String getUrl() {
        return this.url;
    }

    public String getPath() {
        return path;
    }

    public String getKeyword() {
        return this.keyword;
    }

    public boolean isTemporary() {
        return this.temporary;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public boolean isIndexed() {
        return this.indexed;
    }

    @Override
    public String toString() {
        // A null url makes the StringBuilder constructor throw NullPointerException, while a null
        // key is appended as "null".
        return new StringBuilder(url).append("\n").append(key).toString();
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public String getDescription() {
        return this.description;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTitle(String title) {
        this.title = title;

        // Fills only a missing url; example: with url null, setTitle("clip") sets both title and
        // url to "clip".
        if (this.url == null) {
            this.url = title;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getKey() {
        return this.key;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int compareTo(MediaInfo info) {
        // Ascending by index, so sorted items follow the order in which DownloadManager2.add
        // numbered them.
        return index.compareTo(info.getIndex());
    }

    public String getName() {
        // Any name AppUtils.isBlank rejects comes back as an empty string.
        return AppUtils.isBlank(name) ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
