/*
 * Holds one course's metadata, its pages and the learner's answers and notes. LearnStatus collects
 * answers and notes in maps while the course is studied. saveAnswers and saveNotes then copy those
 * maps into the Course arrays. A status value of 2 sends answers and page times into the relearn
 * fields instead of the normal ones. Each CoursePage builds its question id list in initQuestions,
 * and checkFinished then checks that list against an answer map.
 */
package com.welrovex.jdxkcompoents.bean;

import com.welrovex.jdxkcompoents.constants.CompoentConstant;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 课程实体类
 */
public class Course implements Serializable {
    /**
     * Changing this value makes Java serialization reject Course instances that were written with
     * the old value.
     */
    private static final long serialVersionUID = 3L;

    public long id;
    public String name;
    public String tags;//课程标签
    public Sail sail;//优惠活动信息

    public boolean hasCollect;//是否收藏
    public boolean hasBought;//是否购买过

    public PageItem[] descJSON;//课程简介
    public Integer[] pages;

    public CoursePage[] coursePages;//课程页
    public CoursePage[] courseSubPages;
    private int currentPage;//当前页码
    private int releanPage;

    /**
     * saveAnswers fills this from the LearnStatus answer map whenever status is not 2.
     */
    public Answer[] answers;
    /**
     * saveAnswers fills this from the LearnStatus question group map whenever status is not 2.
     */
    public Answer[] subAnswers;//答案
    private Answer[] relearnAnswers;
    private Answer[] relearnGroupAnswers;//重学的团题的答案

    public String studyStatus;//学习的历史状态信息
    public String cover;//课程封面
    public String previewCover;
    public String teacherAvatar;//老师头像
    public String author;
    public double averageStar;//平均评分
    public int commentsCount;//评论数
    public int viewCount;
    public int totalStudentNum;

    /**
     * saveNotes rebuilds this from the LearnStatus note keys, each parsed as an int.
     */
    public Integer[] inNotePages;//有笔记的页码

    public int noteCount;//笔记数
    public long orderId;
    public long albumId;
    public long firstPubTime;
    public long createTime;
    public long updateTime;
    public long collectTime;
    public long contentLength;

    public boolean albumHasBought;
    public boolean activity;
    public boolean newCourse;
    public boolean freeStudy;

    public long teacherId;
    public String categoryName;

    public int type;
    public int status;
    public int time;//时间
    public int price;//价格
    public double grade;//课程等级

    // 所花费的时间
    private int costTime;

    public int getCostTime() {
        return costTime;
    }

    public void setCostTime(int costTime) {

        this.costTime = costTime;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * A null field is replaced by an empty array and kept, so this getter never returns null.
     * getRelearnGroupAnswers has no such guard and can return null.
     */
    public Answer[] getRelearnAnswers() {
        if (relearnAnswers == null) {
            relearnAnswers = new Answer[0];
        }
        return relearnAnswers;
    }

    public void setRelearnAnswers(Answer[] relearnAnswers) {
        this.relearnAnswers = relearnAnswers;
    }

    public void setRelearnGroupAnswers(Answer[] relearnGroupAnswers) {
        this.relearnGroupAnswers = relearnGroupAnswers;
    }

    public Answer[] getRelearnGroupAnswers() {
        return relearnGroupAnswers;
    }

    public int getReleanPage() {
        return releanPage;
    }

    public void setReleanPage(int releanPage) {
        this.releanPage = releanPage;
    }

    /**
     * 学习状态
     */
    private LearnStatus learnStatus;

    public LearnStatus getLearnStatus() {
        return learnStatus;
    }

    public void setLearnStatus(LearnStatus learnStatus) {
        this.learnStatus = learnStatus;
    }

    /**
     * 同步answers从learnStatus
     */
    public void saveAnswers(int status) {
        Iterator iterator = learnStatus.getAnswers().entrySet().iterator();
        Answer[] a = new Answer[learnStatus.getAnswers().size()];
        int i = 0;
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            a[i] = (Answer) entry.getValue();
            i++;
        }

        Iterator iterator1 = learnStatus.getQuestionGroupAnswers().entrySet().iterator();
        Answer[] b = new Answer[learnStatus.getQuestionGroupAnswers().size()];
        i = 0;
        while (iterator1.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator1.next();
            b[i] = (Answer) entry.getValue();
            i++;
        }
        if (status == 2) {
            setRelearnGroupAnswers(b);
        } else {
            subAnswers = b;
        }
        if (status == 2) {
            setRelearnAnswers(a);
        } else {
            answers = a;
        }

    }

    /**
     * Every note key must be a numeric string, or Integer.parseInt throws NumberFormatException.
     * Only keys are read; the Boolean values are ignored. The order follows HashMap iteration.
     */
    public void saveNotes() {
        Integer[] b = new Integer[learnStatus.getNotes().size()];
        int i = 0;
        Iterator iterator1 = learnStatus.getNotes().entrySet().iterator();
        while (iterator1.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator1.next();
            b[i] = Integer.parseInt((String) entry.getKey());
            i++;
        }
        inNotePages = b;
    }

    /**
     * Sets relearnLastTime to "-1.0" on each coursePages entry that has an attr. getLastTime(2)
     * then returns -1, so isTimeOut(2) is false for those pages. courseSubPages is not touched.
     */
    public void clearLimitRelearnTime() {
        if (coursePages != null) {
            for (CoursePage i : coursePages) {
                if (i != null && i.attr != null) {
                    i.attr.setLastTime(-1, 2);
                }
            }
        }
    }

    public static class Sail implements Serializable {
        public long id;
        public int activityType;//活动类型
        public long startTime;//开始时间
        public long endTime;//结束时间
        public int leftCount;//剩余数量
        public long objId;
        public int type;//对象类型
        public long activityId;//活动id
    }

    /**
     * 答案类
     */
    public static class Answer implements Serializable {
        private static final long serialVersionUID = 2L;
        public int type;
        public long questionId;
        public int status;
        public double score;
        public int answer;
        public String[] blankAnswer;
        public boolean[] blankAnswersIsRight;
        public String blankAnswers;
        public String result;
        private int position;
        public boolean isRight;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    public static class PageItem implements Serializable {
        private static final long serialVersionUID = 2L;
        public String type;
        public String content;
        public int[] randomedPos;
    }

    public static class PageAttr implements Serializable {
        public int timeLimit;
        public String lastTime;
        public String relearnLastTime;
        public int version;
        public Long[] slideSplit;

        /**
         * The time is stored as text through string concatenation, for example 12.5f becomes
         * "12.5" and -1 becomes "-1.0".
         */
        public void setLastTime(float sec, int status) {
            if (status == 2) {
                relearnLastTime = "" + sec;
            } else {
                lastTime = "" + sec;
            }
        }

        /**
         * A null or unparsable stored string makes Float.parseFloat throw. The exception is logged
         * and the method falls through to return -1, so -1 means both "cleared" and "missing".
         */
        public float getLastTime(int status) {
            if (status == 2) {
                try {
                    return Float.parseFloat(relearnLastTime);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            } else {
                try {
                    return Float.parseFloat(lastTime);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            return -1;
        }
    }

    public static class CoursePage implements Serializable {
        private static final long serialVersionUID = 2L;
        public long id;
        public String name;
        public long courseId;
        public long teacherId;
        public long createTime;
        public long updateTime;
        public PageItem[] items;
        public PageAttr attr;
        private ArrayList<CoursePage> subPages;//子页面数据
        /**
         * Stays true unless setRight(false) is called; nothing in this class changes it.
         */
        private boolean right = true;//是否答对
        private ArrayList<String> questions;//分页下的所有题目id集合
        private boolean needSupport = false;

        public ArrayList<CoursePage> getPageList() {
            return subPages;
        }

        public void setPageList(ArrayList<CoursePage> list) {
            this.subPages = list;
        }

        /**
         * Returns the slideSplit array from attr, or a new empty array when attr or slideSplit is
         * null, so callers can iterate without null checks.
         */
        public Long[] getSubPages() {
            if (attr != null && attr.slideSplit != null) {
                return attr.slideSplit;
            }
            return new Long[0];
        }

        /**
         * A page without attr reports 0, which isTimeOut treats as having no time limit.
         */
        public int getTimeLimit() {
            if (attr != null) {
                return attr.timeLimit;
            }
            return 0;
        }

        public boolean isNeedSupport() {
            return needSupport;
        }

        public void setNeedSupport(boolean needSupport) {
            this.needSupport = needSupport;
        }

        public boolean isRight() {
            return right;
        }

        public void setRight(boolean right) {
            this.right = right;
        }

        /**
         * Each call replaces the question list. For items of the four question types, the "id" in
         * the JSON content is added as a string, and content that fails to parse is skipped
         * silently. At the first item whose type is neither a question type nor accepted by
         * CompoentConstant.isSupportView, needSupport is set and the loop returns, so later
         * question ids are not collected. needSupport is only ever set to true here, so it stays
         * true on later calls.
         */
        public void initQuestions(HashMap<String, Answer> answers) {
            questions = new ArrayList<String>();
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    PageItem item = items[i];
                    if(item.type.equals("question")||item.type.equals("blank_question")
                            ||item.type.equals("blank_select_question")||item.type.equals("group_question")){
                        try {
                            JSONObject obj = new JSONObject(item.content);
                            long id = obj.getLong("id");
                            questions.add("" + id);
                        } catch (Exception e) {
                        }
                    }else if(!CompoentConstant.isSupportView(item.type)){
                        needSupport=true;
                        return;
                    }
                }
            }

        }

        /**
         * A page flagged needSupport counts as finished. Otherwise every collected id must have a
         * non-null entry in answers. For example, with questions ["101","102"] and only "101"
         * answered, the result is false. If initQuestions was never called, questions is null and
         * the result is true.
         */
        public boolean checkFinished(HashMap<String, Answer> answers) {
            if ( needSupport)
                return true;
            if (questions != null) {
                for (String i : questions) {
                    if (answers.get("" + i) == null) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Example: timeLimit 60 with lastTime "0.0" gives true. A null or unparsable lastTime
         * makes getLastTime return -1, giving false, and timeLimit 0 always gives false.
         */
        public boolean isTimeOut(int status) {
            return attr != null && attr.timeLimit > 0 && attr.getLastTime(status) == 0;
        }
    }

    /**
     * The three maps are created in the constructor and have no setters, so they are never null.
     * Only putAnswer sets needSave; note and group answer puts leave it unchanged.
     */
    public static class LearnStatus implements Serializable {
        private boolean needSave = false;
        private boolean clearRelearn = false;
        private HashMap<String, Boolean> notes;
        private HashMap<String, Answer> answers;
        private HashMap<String, Answer> questionGroupAnswers;

        public LearnStatus() {
            notes = new HashMap<String, Boolean>();
            answers = new HashMap<String, Answer>();
            questionGroupAnswers = new HashMap<String, Answer>();
        }

        public boolean isClearRelearn() {
            return clearRelearn;
        }

        public void setClearRelearn(boolean clearRelearn) {
            this.clearRelearn = clearRelearn;
        }

        public boolean isNeedSave() {
            return needSave;
        }

        public void setNeedSave(boolean needSave) {
            this.needSave = needSave;
        }

        public void putNote(String key) {
            notes.put(key, true);
        }

        /**
         * Checking for null first keeps a missing key from unboxing null, so absent keys read as
         * false.
         */
        public boolean getNote(String key) {
            if (notes.get(key) != null)
                return notes.get(key);
            return false;
        }

        public HashMap<String, Boolean> getNotes() {
            return notes;
        }

        /**
         * Replaces any earlier answer stored under the same key and marks the status as needing a
         * save.
         */
        public void putAnswer(String key, Answer answer) {
            answers.put(key, answer);
            needSave = true;
        }

        public Answer getAnswer(String key) {
            return answers.get(key);
        }

        public HashMap<String, Answer> getAnswers() {
            return answers;
        }

        public void putQuestionGroupAnswers(String key, Answer answer) {
            questionGroupAnswers.put(key, answer);
        }

        /**
         * Merges all entries and overwrites same keys, without touching needSave.
         */
        public void putQuestionGroupAnswers(HashMap<String, Answer> answers) {
            questionGroupAnswers.putAll(answers);
        }

        public Answer getQuestionGroupAnwer(String key) {
            return questionGroupAnswers.get(key);
        }

        public HashMap<String, Answer> getQuestionGroupAnswers() {
            return questionGroupAnswers;
        }
    }


}
