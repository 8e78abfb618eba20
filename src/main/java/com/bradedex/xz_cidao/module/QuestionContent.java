/*
 * Holds one question record (type, index, score, text, answer, options and hints) and lets Android
 * pass it between components as a Parcelable. writeToParcel and the private Parcel constructor
 * must handle the fields in the same order.
 */
package com.bradedex.xz_cidao.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class QuestionContent implements Parcelable {

	private int type;
	private int index;
	private int score;
	private String question;
	private String answer;
	/**
	 * The getters hand out these list objects themselves, so any change a caller makes is visible
	 * through this instance.
	 */
	private ArrayList<String> options;
	private ArrayList<String> hints;

	public ArrayList<String> getOptions() {
		return options;
	}
	
	public int getScore() {
		return score;
	}
	
	public int getType() {
		return type;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}

	public int getIndex() {
		return index;
	}	
	
	public ArrayList<String> getHints() {
		return hints;
	}

	public void setOptions(ArrayList<String> options) {
		this.options = options;
	}
	
	public void setScore(int score) {
		this.score = score;
	}	

	public void setType(int type) {
		this.type = type;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public void setIndex(int index) {
		this.index = index;
	}	
	
	public void setHints(ArrayList<String> hints) {
		this.hints = hints;
	}	
	
	public QuestionContent() {}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This order is the parcel layout: three ints, then two strings, then two string lists. A null
	 * list is written as a null marker and comes back as null from createStringArrayList.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeInt(index);
		dest.writeInt(score);
		dest.writeString(question);
		dest.writeString(answer);
		dest.writeStringList(options);
		dest.writeStringList(hints);
	}
	
    public static final Parcelable.Creator<QuestionContent> CREATOR = new Parcelable.Creator<QuestionContent>() {
        @Override
        public QuestionContent createFromParcel(Parcel in) {
            return new QuestionContent(in);
        }
 
        @Override
        public QuestionContent[] newArray(int size) {
            return new QuestionContent[size];
        }
    };
    
    /**
     * Reads in exactly the order writeToParcel wrote. Reordering either side shifts every later
     * field.
     */
    private QuestionContent(Parcel in) {  
    	type = in.readInt();
    	index = in.readInt();
    	score = in.readInt();
        question = in.readString();
        answer = in.readString();
        options = in.createStringArrayList();
        hints = in.createStringArrayList();
    }  	
	
}
