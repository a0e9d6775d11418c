/*
 * Picks random queue indices for shuffle play and keeps a history of them. nextIndex draws an
 * index, appends it to both the ordered list and the set, and then trims the oldest half once the
 * list reaches its limit.
 */
package com.welrovex.danke.widget.audio;

import java.util.LinkedList;
import java.util.Random;
import java.util.TreeSet;

/**
 * 随机播放索引选择器,并记录历史选择.
 */
public class ShuffleSelector {

    /** 最大历史播放数量,用于记录历史播放数据. */
    private static final int HISTORY_SIZE = 1000;
    /** 历史记录达到上限时一次清理的数量. */
    private static final int REWIND_AMOUNT = 500;
    /** 上一次选出的索引. */
    private int lastIndex;
    /** 历史播放记录的索引列表. */
    private final LinkedList<Integer> history = new LinkedList<Integer>();
    /** 记录最近播放的随机数. */
    private final TreeSet<Integer> recentIndices = new TreeSet<Integer>();
    /** 随机数生成器. */
    private final Random random = new Random();

    /**
     * 在 [0, bound) 中随机获取下一首歌曲的索引.
     * @param bound 随机范围上限.
     * @return 下一首歌曲的索引.
     */
    public int nextIndex(int bound) {
        int idx;
        do {
            // Random.nextInt throws IllegalArgumentException when bound is 0 or negative.
            idx = random.nextInt(bound);
        } while (idx == lastIndex && bound > 1 && !history.isEmpty());

        lastIndex = idx;
        history.add(lastIndex);
        recentIndices.add(lastIndex);
        trimHistory();
        return idx;
    }

    /**
     * 历史记录到一定数量的时候,清除历史的数量.
     */
    private void trimHistory() {
        // When the list reaches 1000 entries, the 500 oldest are dropped, leaving 500. Each
        // dropped value is also removed from the set.
        if (!history.isEmpty() && history.size() >= ShuffleSelector.HISTORY_SIZE) {
            for (int i = 0; i < Math.max(1, ShuffleSelector.REWIND_AMOUNT); i++) {
                recentIndices.remove(history.removeFirst());
            }
        }
    }

}
