// Stand-in for the NetEase NIM SDK's LoginInfo (com.netease.nimlib.sdk.auth, no usable build
// served): own code, written from the project's callers. The account and token to sign in with.
package com.netease.nimlib.sdk.auth;

public class LoginInfo {
    private final String account;
    private final String token;

    public LoginInfo(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }
}
