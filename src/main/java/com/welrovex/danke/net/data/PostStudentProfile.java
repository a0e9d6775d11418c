/*
 * Request carrying gender, nick and avatar, each null by default. The reply is read as the login
 * data type from DoLoginData.
 */
package com.welrovex.danke.net.data;

public class PostStudentProfile extends BaseJsonRequestData {

    public String gender = null;
    public String nick = null;
    public String avatar = null;

    @Override
    public Class<?> getResponseDataClass() {
        return DoLoginData.LoginData.class;
    }
}
