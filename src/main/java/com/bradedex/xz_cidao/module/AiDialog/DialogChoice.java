package com.bradedex.xz_cidao.module.AiDialog;

/**
 * One option button of the AI dialog: the label shown, the action it stands for and its value.
 */
public class DialogChoice {
    public String label;
    public String action;
    public String value;

    public void init(String label, String action, String value) {
        this.label = label;
        this.action = action;
        this.value = value;
    }

    public void init(String label, String action) {
        init(label, action, "");
    }

    public void setValues(String action, String label) {
        init(label, action, "");
    }
}
