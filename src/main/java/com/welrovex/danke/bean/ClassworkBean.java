/*
 * Serializable classwork exercise with its timing fields, its title and the user's answer, which
 * stays null unless set.
 */
package com.welrovex.danke.bean;

import java.io.Serializable;

public class ClassworkBean implements Serializable {
    public long                id;
    public long                startTime;            // 练习开始时间
    public boolean             hasStarted;           // 是否已经开始了
    public long                correctLimitTime;     // 练习截至时间
    public String              title;                // 练习名称
    public ClassworkAnswerBean answer;
}
