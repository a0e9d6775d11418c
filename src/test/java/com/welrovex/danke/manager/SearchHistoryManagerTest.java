package com.welrovex.danke.manager;

import static org.junit.Assert.assertEquals;

import com.welrovex.danke.util.SharedPrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryManagerTest {

    @Test
    public void keywordsGoToTheFrontWithoutDuplicatesAtMostTenAndAreSavedForTheUser() {
        SearchHistoryManager history = SearchHistoryManager.getInstance();
        history.clearHistory();
        for (int i = 1; i <= 11; i++) {
            history.addKeyword("k" + i);
        }
        ArrayList<String> list = history.addKeyword("k5");
        assertEquals(10, list.size());
        assertEquals(Arrays.asList("k5", "k11", "k10", "k9", "k8", "k7", "k6", "k4", "k3", "k2"), list);

        history.saveHistory();
        assertEquals("k5,k11,k10,k9,k8,k7,k6,k4,k3,k2",
                SharedPrefsStore.getInstance().getString("last_login", "search_history_-1", ""));
    }
}
