// Stand-in for the NetEase NIM SDK's AuthService (com.netease.nimlib.sdk.auth, no usable build
// served): own code, written from the project's callers. No IM server: signing in fails, so the
// user stays signed out.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.InvocationFuture;

public class AuthService {
    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        return InvocationFuture.failed(InvocationFuture.CODE_NO_SERVER);
    }
}
