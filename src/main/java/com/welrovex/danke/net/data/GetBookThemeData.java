/*
 * Fetches one book theme by id and decodes the reply straight into BookTheme rather than into a
 * nested response type.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.BookTheme;
import com.welrovex.danke.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class GetBookThemeData extends BaseRequestData
{
    public long themeId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return BookTheme.class;
    }

    @Override
    public String getStringParams()
    {
        // The field themeId is sent under the name id, e.g. "?id=3".
        return "?id=" + themeId;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }
}
