// Stand-in for the NetEase NIM SDK's UserService (com.netease.nimlib.sdk.uinfo, no usable build
// served): own code, written from the project's callers. No IM server: no profile is known and
// fetching one fails through the callback.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.uinfo.model.UserInfo;

import java.util.List;

public class UserService {
    public UserInfo getUserInfo(String account) {
        return null;
    }

    public InvocationFuture<List<UserInfo>> fetchUserInfo(List<String> accounts) {
        return InvocationFuture.failed(InvocationFuture.CODE_NO_SERVER);
    }
}
