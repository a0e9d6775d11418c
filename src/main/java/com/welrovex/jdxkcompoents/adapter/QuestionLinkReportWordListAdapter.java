package com.welrovex.jdxkcompoents.adapter;

public class QuestionLinkReportWordListAdapter {
}
