// Stand-in for the NetEase NIM SDK's QueryDirectionEnum (com.netease.nimlib.sdk.msg.model, no
// usable build served): own code, written from the project's callers. Which way a history pull
// goes from its anchor time.
package com.netease.nimlib.sdk.msg.model;

/**
 * The NIM SDK also has QUERY_NEW.
 */
public enum QueryDirectionEnum {
    QUERY_OLD
}
