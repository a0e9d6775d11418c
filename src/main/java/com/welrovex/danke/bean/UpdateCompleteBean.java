/*
 * Serializable record of text plus three flags: last index, next item free, already bought.
 */
package com.welrovex.danke.bean;

import java.io.Serializable;

public class UpdateCompleteBean implements Serializable {
    public String textContent;
    public boolean isLastIndex;
    public boolean nextIsFree;
    public boolean isHasBought;
}
