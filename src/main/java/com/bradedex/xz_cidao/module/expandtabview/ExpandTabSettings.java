/*
 * Process-wide singleton holding the selected left and right tab texts, their positions and a sub
 * position, all starting empty or zero. Every caller of getInstance shares and mutates the same
 * object through public fields or setters, which do no locking.
 */
package com.bradedex.xz_cidao.module.expandtabview;

public class ExpandTabSettings {

    public String leftText;
    public String rightText;
    public int leftPosition;
    public int rightPosition;
    public int subPosition;

    /**
     * volatile makes the double-checked creation below publish a fully built instance to other
     * threads.
     */
    private volatile static ExpandTabSettings instance;

    private ExpandTabSettings(){
        leftText = "";
        rightText = "";
        leftPosition = 0;
        rightPosition = 0;
        subPosition = 0;

    }

    /**
     * Locks only while the instance is missing, and the second null check stops two threads that
     * both passed the first check from creating two instances.
     */
    public static ExpandTabSettings getInstance() {
        if(instance == null) {
            synchronized (ExpandTabSettings.class) {
                if(instance == null) {
                    instance = new ExpandTabSettings();
                }
            }
        }
        return instance;
    }

    public String getLeftText() {
        return leftText;
    }

    public int getSubPosition() {
        return subPosition;
    }

    public String getRightText() {
        return rightText;
    }

    public int getLeftPosition() {
        return leftPosition;
    }

    public int getRightPosition() {
        return rightPosition;
    }

    public void setLeftText(String leftText) {
        this.leftText = leftText;
    }

    public void setSubPosition(int subPosition) {
        this.subPosition = subPosition;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    public void setLeftPosition(int leftPosition) {
        this.leftPosition = leftPosition;
    }

    public void setRightPosition(int rightPosition) {
        this.rightPosition = rightPosition;
    }
}
