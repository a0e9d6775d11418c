// Stand-in for the NetEase NIM SDK's UserService (com.netease.nimlib.sdk.uinfo, no usable build
// served): own code, written from the project's callers. No IM server: the users are the accounts
// that have signed in in this process. Fetching keeps their profiles here, where getUserInfo finds
// them; no nicknames are kept, so a profile's name is its account. Fetching only accounts never
// signed in here fails through the callback.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.uinfo.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here; in the NIM SDK, UserService is an interface got through NIMClient.getService.
 */
public class UserService {
    private final Map<String, UserInfo> fetched = new HashMap<>();

    public UserInfo getUserInfo(String account) {
        return fetched.get(account);
    }

    public InvocationFuture<List<UserInfo>> fetchUserInfo(List<String> accounts) {
        List<UserInfo> found = new ArrayList<>();
        for (final String account : accounts) {
            if (NIMClient.getService(AuthService.class).known(account)) {
                UserInfo info = new UserInfo() {
                    @Override
                    public String getName() {
                        return account;
                    }
                };
                fetched.put(account, info);
                found.add(info);
            }
        }
        if (found.isEmpty()) {
            return InvocationFuture.failed(InvocationFuture.CODE_NOT_FOUND);
        }
        return InvocationFuture.succeeded(found);
    }
}
