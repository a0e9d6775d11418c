// Stand-in for the NetEase NIM SDK's AuthService (com.netease.nimlib.sdk.auth, no usable build
// served): own code, written from the project's callers. No IM server: this process signs the
// account in when the app hands it an account and a token, as the live-address answer gives them;
// an empty account or token is refused and leaves it signed out. The chat rooms send as the
// account signed in.
package com.netease.nimlib.sdk.auth;

import android.text.TextUtils;

import com.netease.nimlib.sdk.InvocationFuture;

import java.util.HashSet;
import java.util.Set;

public class AuthService {
    private final Set<String> accounts = new HashSet<>();
    private String account;

    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        if (TextUtils.isEmpty(info.getAccount()) || TextUtils.isEmpty(info.getToken())) {
            account = null;
            return InvocationFuture.failed(InvocationFuture.CODE_REFUSED);
        }
        account = info.getAccount();
        accounts.add(account);
        return InvocationFuture.succeeded(info);
    }

    /** The stand-in's own: the account signed in, null before any sign-in. */
    public String signedIn() {
        return account;
    }

    /** The stand-in's own: whether the account has signed in in this process. */
    public boolean known(String account) {
        return accounts.contains(account);
    }
}
