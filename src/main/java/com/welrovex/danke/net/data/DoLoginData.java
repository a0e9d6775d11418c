/*
 * JSON login request sending phone and password. LoginData, which BindPhoneData and BindOauth2Data
 * also use as their reply, carries ids, a token, profile fields, an int isGuest flag, a balance
 * and study totals.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

/**
 * 登录
 */
public class DoLoginData extends BaseJsonRequestData {
    public String phone;
    public String password;

    @Override
    public Class<?> getResponseDataClass() {
        return DoLoginData.LoginData.class;
    }

    public static class LoginData extends BaseResponseData {
        public String unionId;
        public long uid;
        public String openId;
        public String token;
        public String gender;
        public String avatar;
        public String nick;
        public String uno;
        public String phoneNumber;
        public int isGuest;
        public int balance;
        public long latestStudyTime;
        public int totalStudyHours;
        public boolean hasFootprints;
    }
}
