/*
 * Adds string profile fields to BaseResponseData. For Java deserialization, a non-serializable
 * superclass needs an accessible no-arg constructor.
 */
package com.welrovex.danke.bean;

import com.welrovex.danke.net.BaseResponseData;

import java.io.Serializable;

public class StudentInfo extends BaseResponseData implements Serializable {

    public String no;
    public String nick;
    public String subject;
    public String grade;
    public String years;

    public String agency;

}
