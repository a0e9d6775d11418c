/*
 * Two public strings for a study list title row, unchecked.
 */
package com.welrovex.danke.bean;

public class StudyTitle {
    //备注
    public String titleDate;
    //副标题
    public String titleIndex;
}
