/*
 * Keeps one process-wide registry of MediaInfo items keyed by getKey(), split into an active map
 * and a cache map that receives items moved out of the active set. add gives each accepted item
 * the next index and, for indexed items with a keyword, records it in a keyword map that
 * findByKeyword scans by substring. deactivate and deactivateAll move items from active to cache,
 * and adding a non-temporary item empties the cache.
 */
package com.quatera.meghna.download.model;

import com.quatera.meghna.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DownloadManager2 {
    /**
     * Created when the class loads; the private constructor prevents other instances.
     */
    private static DownloadManager2 instance = new DownloadManager2();
    private Map<String, MediaInfo> cachedItems = new HashMap<>();
    private Map<String, MediaInfo> activeItems = new HashMap<>();
    /**
     * Neither clearAll nor clearCache touches this map.
     */
    private Map<String, MediaInfo> keywordMap = new HashMap<>();
    /**
     * Pre-incremented in add, so the first accepted item gets 1; no method resets it.
     */
    private int nextIndex = 0;

    private DownloadManager2() {
    }

    public static DownloadManager2 getInstance() {
        return instance;
    }

    public void clearCache() {
        cachedItems.clear();
    }

    public int getActiveCount() {
        return activeItems.size();
    }

    public synchronized void clearAll() {
        activeItems.clear();
        cachedItems.clear();
    }

    public synchronized void deactivateAll() {
        if (!activeItems.isEmpty()) {
            cachedItems.putAll(activeItems);
            activeItems.clear();
        }
    }

    public Collection<MediaInfo> getActiveItems() {
        // Returns a snapshot list, so later changes to the active map do not show in it.
        return new ArrayList<>(activeItems.values());
    }

    public int getItemCount() {
        return activeItems.size();
    }

    public synchronized boolean deactivate(MediaInfo item) {
        // Only keys present in the active map move; the object stored under that key goes to the
        // cache, which may differ from the argument.
        if (item != null && activeItems.containsKey(item.getKey())) {
            MediaInfo oldItem = activeItems.remove(item.getKey());
            cachedItems.put(oldItem.getKey(), oldItem);
            return true;
        }

        return false;
    }

    public boolean contains(String key) {
        return containsKey(key, true);
    }

    public synchronized boolean add(String title, MediaInfo item) {
        if (item == null) return false;

        // Temporary items are checked only against the active map, so a temporary item whose key
        // sits in the cache can still be added, while a permanent one cannot.
        if (!containsKey(item.getKey(), !item.isTemporary())) {
            if (!item.isTemporary()) {
                clearCache();
            }

            // A blank title is replaced by the last URL segment of the key; if that is blank too,
            // the item is rejected before it takes an index.
            if (AppUtils.isBlank(item.getTitle())) {
                item.setTitle(AppUtils.getUrlLastSegment(item.getKey()));

                if (AppUtils.isBlank(item.getTitle())) {
                    return false;
                }
            }

            // setTitle already fills a null url, so this matters only when the title was set on
            // entry.
            if (item.getUrl() == null) {
                item.setUrl(item.getTitle());
            }

            // Example: with nextIndex at 4 the item gets 5; rejected items consume no number.
            item.setIndex(++nextIndex);
            activeItems.put(item.getKey(), item);

            if (item.isIndexed() && item.getKeyword() != null) {
                keywordMap.put(item.getKeyword(), item);
            }
            return true;
        }

        return false;
    }

    private boolean containsKey(String key, boolean searchCache) {
        return key != null && (activeItems.containsKey(key) ||
                searchCache && cachedItems.containsKey(key));
    }

    public synchronized MediaInfo findByIndex(Integer index) {
        Collection<MediaInfo> items = activeItems.values();
        if (!AppUtils.isCollectionEmpty(items)) {
            for (MediaInfo item : items) {
                // Linear scan of active items using equals, so a null index argument never
                // matches.
                if (item.getIndex().equals(index)) {
                    return item;
                }
            }
        }
        return null;
    }

    public MediaInfo findByKeyword(String descr) {
        Set<String> set = keywordMap.keySet();
        if (set != null) {
            String keyword = null;
            for (String k : set) {
                // The first keyword contained in descr wins, in HashMap iteration order, so with
                // several matching keywords the choice is not fixed; a null descr throws once any
                // keyword exists.
                if (descr.contains(k)) {
                    keyword = k;
                    break;
                }
            }

            if (keyword != null) {
                return keywordMap.get(keyword);
            }
        }

        return null;
    }
}
