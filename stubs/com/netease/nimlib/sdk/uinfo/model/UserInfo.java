// Stand-in for the NetEase NIM SDK's UserInfo (com.netease.nimlib.sdk.uinfo.model, no usable build
// served): own code, written from the project's callers. A user's profile as shown in the chat.
package com.netease.nimlib.sdk.uinfo.model;

/**
 * The NIM SDK's UserInfo also has getAccount and getAvatar.
 */
public interface UserInfo {
    String getName();
}
