/*
 * Recommendation entry whose content is kept as a raw JSONObject.
 */
package com.welrovex.danke.bean.recommend;

import org.json.JSONObject;

public class TextItem extends BaseItem {
    public JSONObject jsonObject;
}
