/*
 * Keeps an in-memory, most-recent-first list of search keywords for the logged-in user, stored in
 * shared preferences as one comma-joined string under a key that includes the uid. getInstance
 * rebuilds the singleton whenever the stored uid differs from the one it loaded, so switching
 * users yields that user's history. Changes reach storage only when saveHistory is called, and at
 * most ten entries are written.
 */
package com.welrovex.danke.manager;

import com.welrovex.danke.util.SharedPrefsStore;

import java.util.ArrayList;

public class SearchHistoryManager {

    private static SearchHistoryManager instance;
    private ArrayList<String> searchHistory = new ArrayList<String>();
    private long uid;

    private SearchHistoryManager() {
        uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1);
        // An empty stored value splits into a single empty string, which the length check below
        // drops. A keyword containing a comma comes back as separate entries after reload.
        String[] history = SharedPrefsStore.getInstance().getString("last_login", "search_history_" + uid, "").split(",");
        if (history != null) {
            for (String h : history) {
                if (h.length() > 0)
                    searchHistory.add(h);
            }
        }
    }

    public static SearchHistoryManager getInstance() {
        if (instance == null
                || instance.uid != SharedPrefsStore.getInstance().getLong("last_login", "uid", -1)) {
            instance = new SearchHistoryManager();
        }
        return instance;
    }

    /**
     * Moves a repeated keyword to the front instead of duplicating it. For example, ["a","b"] plus
     * "b" gives ["b","a"]. An eleventh entry drops the oldest one. The live list is returned, not
     * a copy.
     */
    public ArrayList<String> addKeyword(String keyword) {
        searchHistory.remove(keyword);
        searchHistory.add(0, keyword);
        if (searchHistory.size() > 10)
            searchHistory.remove(searchHistory.size() - 1);
        return searchHistory;
    }

    public void saveHistory() {
        if (searchHistory == null) {
            return;
        }
        // Writes the first ten entries at most, joined by commas, for example "b,a".
        int count = searchHistory.size() > 10 ? 10 : searchHistory.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(",");
            sb.append(searchHistory.get(i));
        }
        // The list is written under the uid it was loaded for.
        SharedPrefsStore.getInstance().putString("last_login", "search_history_" + uid, sb.toString());
    }

    public ArrayList<String> getHistory() {
        return searchHistory;
    }

    public ArrayList<String> clearHistory() {
        if (searchHistory != null)
            searchHistory.clear();
        return searchHistory;
    }
}
