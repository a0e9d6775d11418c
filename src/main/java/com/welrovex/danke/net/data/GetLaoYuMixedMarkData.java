package com.welrovex.danke.net.data;

/**
 * GetLaoYuMixedMarkData
 * <p>
 */

public class GetLaoYuMixedMarkData extends GetBookMarkData {
}
