package com.bradedex.xz_cidao.ui.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers of the question page being opened, handed to the page screen through setCurrent.
 */
public class AnswerListHolder {

    private static AnswerListHolder current;

    public List<QuestionAnswer> answers = new ArrayList<>();

    public static void setCurrent(AnswerListHolder holder) {
        current = holder;
    }

    public static AnswerListHolder getCurrent() {
        return current;
    }
}
