/*
 * Holds a choice's shown text and the logic key that selects its handling.
 */
package app.chat;

public class Choice {
    public String text;
    public String logic;

    public void setTextAndLogic(String text, String logic) {
        this.text = text;
        this.logic = logic;
    }
}
