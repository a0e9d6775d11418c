/*
 * Plain record that pairs a download url with its target path and a free-form extra string.
 */
package com.welrovex.danke.bean;

public class JDXKDownloadTask {
    public String url;
    public String downloadPath;
    public String extendField;
}
