/*
 * Exercises the singleton SearchHistoryManager against SharedPrefsStore's "last_login" file.
 * Keywords are kept most recent first, and a repeated keyword moves to the front instead of being
 * stored twice. The list holds at most ten entries, and saveHistory writes it comma-joined under
 * search_history_ plus the uid stored in the same file. Both the singleton and the store outlive a
 * test, which is why the uid is reset to -1 after each one.
 */
package com.welrovex.danke.manager;

import static org.junit.Assert.assertEquals;

import com.welrovex.danke.util.SharedPrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryManagerTest {

    /** The store outlives a test: the next one starts signed out. */
    @After
    public void signOut() {
        SharedPrefsStore.getInstance().putLong("last_login", "uid", -1);
    }

    @Test
    public void keywordsGoToTheFrontWithoutDuplicatesAtMostTenAndAreSavedForTheUser() {
        SearchHistoryManager history = SearchHistoryManager.getInstance();
        // The singleton may still hold keywords from an earlier test, so it is emptied first.
        history.clearHistory();
        for (int i = 1; i <= 11; i++) {
            history.addKeyword("k" + i);
        }
        // After k1..k11 the cap has already dropped k1, leaving k11..k2. Adding k5 again removes
        // it from the middle and puts it first, so the size stays at 10.
        ArrayList<String> list = history.addKeyword("k5");
        assertEquals(10, list.size());
        assertEquals(Arrays.asList("k5", "k11", "k10", "k9", "k8", "k7", "k6", "k4", "k3", "k2"), list);

        history.saveHistory();
        // The uid reads as -1 here, so the key is search_history_-1.
        assertEquals("k5,k11,k10,k9,k8,k7,k6,k4,k3,k2",
                SharedPrefsStore.getInstance().getString("last_login", "search_history_-1", ""));
    }

    @Test
    public void anotherUserSignedInSeesAndSavesOnlyTheirOwnKeywords() {
        // User 7's history is written straight into the store, as an earlier save would have left
        // it.
        SharedPrefsStore.getInstance().putString("last_login", "search_history_7", "seven");
        SharedPrefsStore.getInstance().putLong("last_login", "uid", 8);
        SearchHistoryManager.getInstance().addKeyword("eight");
        SearchHistoryManager.getInstance().saveHistory();

        // Changing the stored uid is enough to make the manager reload: getHistory returns user
        // 7's saved list rather than user 8's keyword that is still in memory.
        SharedPrefsStore.getInstance().putLong("last_login", "uid", 7);
        assertEquals(Arrays.asList("seven"), SearchHistoryManager.getInstance().getHistory());
        SearchHistoryManager.getInstance().saveHistory();
        assertEquals("seven", SharedPrefsStore.getInstance().getString("last_login", "search_history_7", ""));
        // Saving for user 7 left user 8's key untouched.
        assertEquals("eight", SharedPrefsStore.getInstance().getString("last_login", "search_history_8", ""));
    }
}
