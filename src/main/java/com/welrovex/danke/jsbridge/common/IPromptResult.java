/*
 * Callback contract that receives a single string of parameters through confirm.
 */
package com.welrovex.danke.jsbridge.common;

public interface IPromptResult {
    void confirm(String params);
}
