/*
 * Provides an on-screen romaji keyboard that builds Japanese answer text one key at a time and
 * reports each change to a KeyboardViewListener. The constructors inflate the layout and register
 * this view with every key, so key events come back through the KeyboardEventListener methods.
 * onKeyPressStart shows an enlarged letter popup. onLetterInput converts the trailing letters with
 * RomajiConverter and updates the typed text and the hint. onSpecialKeyTap and onBackKey handle
 * deletion and the command keys. A caller must set the listener and an answer with setRightAnswer
 * before input is accepted, because isInputEnabled stays false while the answer is empty and the
 * event methods call the listener without a null check.
 */
package com.bradedex.xz_cidao.module.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.ui.ActivityDirectVideoFullscreen;
import com.bradedex.xz_cidao.ui.ActivityFiftyYin;

import java.util.ArrayList;

/**
 * Keeps typedText, answerRomaji and answerKana as the shared state that every handler reads and
 * rewrites; initViews fills all view references before any handler or setter can run.
 */
public class KeyBoardView extends FrameLayout implements KeyboardEventListener {
    /**
     * Receives button clicks, input changes and clears; it is set through setKeyboardViewListener
     * and called directly, with no null check.
     */
    private KeyboardViewListener keyboardViewListener;
    private RomajiConverter romajiConverter; // 用于处理日语罗马音转化的类

    /**
     * Kept from initViews for color lookups, for the WindowManager lookup in positionLetterLayout
     * and for the disabled-button colors.
     */
    private Context context;
    /**
     * Popup shown above a pressed key; positionLetterLayout places it and onLetterInput hides it
     * again when the letter is committed.
     */
    private RelativeLayout letterLayout;
    /**
     * Shows the pressed key's label enlarged inside the popup.
     */
    private TextView bigInfoTextView;
    /**
     * Shows the part of answerKana not yet typed; it stays hidden until setHintVisible(true).
     */
    private TextView inputHintTextView;
    private TextView inputTextView;

    private KeyboardButton letterA;
    private KeyboardButton letterB;
    private KeyboardButton letterC;
    private KeyboardButton letterD;
    private KeyboardButton letterE;
    private KeyboardButton letterF;
    private KeyboardButton letterG;
    private KeyboardButton letterH;
    private KeyboardButton letterI;
    private KeyboardButton letterJ;
    private KeyboardButton letterK;
    private KeyboardButton letterL;
    private KeyboardButton letterM;
    private KeyboardButton letterN;
    private KeyboardButton letterO;
    private KeyboardButton letterP;
    private KeyboardButton letterQ;
    private KeyboardButton letterR;
    private KeyboardButton letterS;
    private KeyboardButton letterT;
    private KeyboardButton letterU;
    private KeyboardButton letterV;
    private KeyboardButton letterW;
    private KeyboardButton letterX;
    private KeyboardButton letterY;
    private KeyboardButton letterZ;
    private KeyboardButton spaceButton;
    private KeyboardButton enterButton;
    private KeyboardButton languageButton;
    private KeyboardButton backButton;
    private KeyboardButton nineKeyButton;
    private KeyboardButton helpButton;
    private KeyboardButton hideButton;

    /**
     * Passed unchanged as the map arguments of every toKana call in onLetterInput.
     */
    private String primaryKanaMap;
    private String secondaryKanaMap;

    /**
     * Current input exactly as shown in inputTextView: converted text followed by any letters
     * still waiting for conversion; it is always written together with the text view.
     */
    private String typedText = "";
    /**
     * Answer text as passed to setRightAnswer; getRomajiCharAt reads it one character at a time,
     * and while it is empty all input is disabled.
     */
    private String answerRomaji = "";
    /**
     * Answer as produced by toRomaji, or as given directly to the two-argument setRightAnswer; the
     * hint shows its suffix past what has been typed.
     */
    private String answerKana = "";
    private boolean active = true;
    /**
     * Mirrors the last value passed to setHintVisible.
     */
    private boolean hintVisible = false;
    /**
     * Set to false by setKeyboardInteractive to ignore all key events even while an answer is set.
     */
    private boolean keyboardInteractive = true;

    /**
     * Inflates R.layout.keyboard with this view as the parent, so every findViewById lookup must
     * come after the inflate call. Letter keys register with an empty button name, while special
     * keys pass names such as "back" and "finish" that the switch statements in the event methods
     * compare against.
     */
    private void initViews(Context context){
        this.context = context;
        // Shared converter instance used for every conversion and hint computation in this view.
        romajiConverter = RomajiConverter.getInstance();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.keyboard, this);

        this.inputHintTextView = (TextView)findViewById(R.id.inputHintTextTextView);
        this.inputTextView = (TextView)findViewById(R.id.inputTextTextView);
        // Tapping the input field reports "textview" with the current text to the listener.
        this.inputTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardViewListener.onButtonClick("textview", inputTextView.getText().toString());
            }
        });

        letterLayout = (RelativeLayout)findViewById(R.id.keyboard_letter_layout);
        bigInfoTextView = (TextView)findViewById(R.id.big_info_text);

        // Each letter key shows its lowercase letter, the same string that onLetterInput later
        // tests with isRomajiLetter and appends.
        letterA = (KeyboardButton)findViewById(R.id.letter_a);
        letterA.setLetterText("a");
        letterA.setCardOnTouchListener(this,"");
        letterB = (KeyboardButton)findViewById(R.id.letter_b);
        letterB.setLetterText("b");
        letterB.setCardOnTouchListener(this,"");
        letterC = (KeyboardButton)findViewById(R.id.letter_c);
        letterC.setLetterText("c");
        letterC.setCardOnTouchListener(this,"");
        letterD = (KeyboardButton)findViewById(R.id.letter_d);
        letterD.setLetterText("d");
        letterD.setCardOnTouchListener(this,"");
        letterE = (KeyboardButton)findViewById(R.id.letter_e);
        letterE.setLetterText("e");
        letterE.setCardOnTouchListener(this,"");
        letterF = (KeyboardButton)findViewById(R.id.letter_f);
        letterF.setLetterText("f");
        letterF.setCardOnTouchListener(this,"");
        letterG = (KeyboardButton)findViewById(R.id.letter_g);
        letterG.setLetterText("g");
        letterG.setCardOnTouchListener(this,"");
        letterH = (KeyboardButton)findViewById(R.id.letter_h);
        letterH.setLetterText("h");
        letterH.setCardOnTouchListener(this,"");
        letterI = (KeyboardButton)findViewById(R.id.letter_i);
        letterI.setLetterText("i");
        letterI.setCardOnTouchListener(this,"");
        letterJ = (KeyboardButton)findViewById(R.id.letter_j);
        letterJ.setLetterText("j");
        letterJ.setCardOnTouchListener(this,"");
        letterK = (KeyboardButton)findViewById(R.id.letter_k);
        letterK.setLetterText("k");
        letterK.setCardOnTouchListener(this,"");
        letterL = (KeyboardButton)findViewById(R.id.letter_l);
        letterL.setLetterText("l");
        letterL.setCardOnTouchListener(this,"");
        letterM = (KeyboardButton)findViewById(R.id.letter_m);
        letterM.setLetterText("m");
        letterM.setCardOnTouchListener(this,"");
        letterN = (KeyboardButton)findViewById(R.id.letter_n);
        letterN.setLetterText("n");
        letterN.setCardOnTouchListener(this,"");
        letterO = (KeyboardButton)findViewById(R.id.letter_o);
        letterO.setLetterText("o");
        letterO.setCardOnTouchListener(this,"");
        letterP = (KeyboardButton)findViewById(R.id.letter_p);
        letterP.setLetterText("p");
        letterP.setCardOnTouchListener(this,"");
        letterQ = (KeyboardButton)findViewById(R.id.letter_q);
        letterQ.setLetterText("q");
        letterQ.setCardOnTouchListener(this,"");
        letterR = (KeyboardButton)findViewById(R.id.letter_r);
        letterR.setLetterText("r");
        letterR.setCardOnTouchListener(this,"");
        letterS = (KeyboardButton)findViewById(R.id.letter_s);
        letterS.setLetterText("s");
        letterS.setCardOnTouchListener(this,"");
        letterT = (KeyboardButton)findViewById(R.id.letter_t);
        letterT.setLetterText("t");
        letterT.setCardOnTouchListener(this,"");
        letterU = (KeyboardButton)findViewById(R.id.letter_u);
        letterU.setLetterText("u");
        letterU.setCardOnTouchListener(this,"");
        letterV = (KeyboardButton)findViewById(R.id.letter_v);
        letterV.setLetterText("v");
        letterV.setCardOnTouchListener(this,"");
        letterW = (KeyboardButton)findViewById(R.id.letter_w);
        letterW.setLetterText("w");
        letterW.setCardOnTouchListener(this,"");
        letterX = (KeyboardButton)findViewById(R.id.letter_x);
        letterX.setLetterText("x");
        letterX.setCardOnTouchListener(this,"");
        letterY = (KeyboardButton)findViewById(R.id.letter_y);
        letterY.setLetterText("y");
        letterY.setCardOnTouchListener(this,"");
        letterZ = (KeyboardButton)findViewById(R.id.letter_z);
        letterZ.setLetterText("z");
        letterZ.setCardOnTouchListener(this,"");

        // The space key is labelled 发音 and the hide key 隐藏; onLetterInput and onKeyPressStart skip
        // these labels, so they never enter the input or open the popup.
        spaceButton = (KeyboardButton)findViewById(R.id.space);
        spaceButton.setLetterText("发音");
        spaceButton.setCardOnTouchListener(this,"space");
        enterButton = (KeyboardButton)findViewById(R.id.enter);
        enterButton.setLetterText("提交");
        enterButton.setCardOnTouchListener(this,"finish");
        enterButton.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn));
        enterButton.setLetterTextColor(ContextCompat.getColor(context,R.color.keyboard_special_text));
        // The language key carries the long-vowel mark as its label and has no button name;
        // onKeyPressStart skips it, and onLetterInput appends it unchanged if isRomajiLetter
        // rejects it.
        languageButton = (KeyboardButton)findViewById(R.id.language);
        languageButton.setCardViewColor(ContextCompat.getColor(context,R.color.keyboard_special_btn));
        languageButton.setLetterTextColor(ContextCompat.getColor(context,R.color.keyboard_special_text));
        languageButton.setLetterText("ー");
        languageButton.setCardOnTouchListener(this,"");
        // Back shows an icon instead of text; its "back" name triggers one-character deletion in
        // onSpecialKeyTap and full clearing in onBackKey.
        backButton = (KeyboardButton)findViewById(R.id.back);
        backButton.setLetterText("");
        backButton.setCardOnTouchListener(this,"back");
        backButton.setCardViewColor(ContextCompat.getColor(context,R.color.keyboard_special_btn));
        backButton.setImageViewVisibility(true);
        backButton.setCardViewImage(R.drawable.keyboard_delete_icon);
        nineKeyButton =(KeyboardButton)findViewById(R.id.nine_key);
        nineKeyButton.setLetterText("");
        nineKeyButton.setCardOnTouchListener(this,"nine_key");
        nineKeyButton.setImageViewVisibility(true);
        nineKeyButton.setCardViewImage(R.drawable.ic_change_keyboard_romaji);
        nineKeyButton.setCardViewColor(ContextCompat.getColor(context,R.color.keyboard_special_btn));

        helpButton = (KeyboardButton)findViewById(R.id.help);
        helpButton.setLetterText("帮助");
        helpButton.setCardOnTouchListener(this,"help");
        helpButton.setCardViewColor(ContextCompat.getColor(context,R.color.keyboard_special_btn));
        helpButton.setLetterTextColor(ContextCompat.getColor(context,R.color.keyboard_special_text));
        hideButton = (KeyboardButton)findViewById(R.id.hide);
        hideButton.setLetterText("隐藏");
        hideButton.setCardOnTouchListener(this,"hide");
        hideButton.setCardViewColor(ContextCompat.getColor(context,R.color.keyboard_special_btn));
        hideButton.setLetterTextColor(ContextCompat.getColor(context,R.color.keyboard_special_text));

        // The hint starts hidden; callers reveal it with setHintVisible(true).
        setHintVisible(false);
    }

    private void setKeyboardLetter(String text){
        bigInfoTextView.setText(text);
    }

    private boolean isVowelAt(int index){
        String letterString = getRomajiCharAt(index);
        return romajiConverter.isHiragana(letterString);
    }


    /**
     * Returns the single character of answerRomaji at index, or its last character when index is
     * at or past the end, so input longer than the answer is still compared against the answer's
     * final character. For the answer "かき", index 5 gives "き". Needs a non-empty answerRomaji,
     * which isInputEnabled ensures before onLetterInput calls this.
     */
    private String getRomajiCharAt(int index){
        int maxIndex = this.answerRomaji.length();
        String romajiChar = "";
        if(index >= maxIndex){
            romajiChar = this.answerRomaji.substring(answerRomaji.length() - 1);
        }else{
            romajiChar = this.answerRomaji.substring(index, index+1);
        }
        return romajiChar;
    }

    /**
     * Returns the longest suffix of romaji whose characters all pass isRomajiLetter, scanning
     * backwards and stopping at the first rejected character. These are the letters still waiting
     * for conversion. If only the last two of four characters are accepted, endIdx stops at 2 and
     * those two are returned; an empty string, or a rejected last character, gives "".
     */
    private String getTrailingKana(String romaji){
        int endIdx = romaji.length();
        for(int i = romaji.length() - 1; i >= 0; i--){
            String s = romaji.substring(i, i+1);
            if(romajiConverter.isRomajiLetter(s)){
                endIdx = i;
            }else{
                break;
            }
        }
        return romaji.substring(endIdx);
    }

    /**
     * Acts as backspace: drops the last character of typedText, recomputes the hint from the
     * shortened text and stores the result back into typedText. If toRomaji of the remaining text
     * gives "sa" and answerKana is "sakura", the hint becomes "kura". When the text is no longer a
     * prefix of the answer, or already covers it, the hint is cleared. On empty input no character
     * is removed.
     */
    private void refreshInputDisplay(){
        String res = typedText;
        if(!TextUtils.isEmpty(res)){
            res = res.substring(0, res.length() - 1);
        }
        String typedKana = romajiConverter.toRomaji(res);
        if(answerKana.startsWith(typedKana) && answerKana.length() > typedKana.length()){
            inputHintTextView.setText(answerKana.substring(typedKana.length()));
        }else{
            inputHintTextView.setText("");
        }
        inputTextView.setText(res);
        inputTextView.invalidate();
        inputHintTextView.invalidate();

        typedText = res;
    }

    /**
     * Places the letter popup above the touch point using sizes taken from the screen, treating
     * the keyboard as starting at half the screen height, so the top margin is measured from that
     * line. On a 1080 by 1920 pixel screen the popup is 154 wide and 225 tall, left is x - 25, and
     * top is y - 960 - 16 - 225 = y - 1201.
     */
    private void positionLetterLayout(int x, int y) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int clientWidth = displayMetrics.widthPixels;


        int layoutWidth = clientWidth / 7;
        int keypadHeightStartPosition = screenHeight / 2;
        // The division happens before the multiplication, so the height grows in steps of 15
        // pixels for every 128 pixels of screen height.
        int heightOfLetterLayout = (screenHeight / 128) * 15;
        int keyboardViewHeight = screenHeight / 2;
        int layoutAboveKeyboard = keyboardViewHeight;
        Log.i("keyboard", "screenHeight = " + screenHeight + " layoutAboveKeyboard = " + layoutAboveKeyboard +
            " keypadHeightStartPosition = " + keypadHeightStartPosition);

        //x为你所需的View的x位置
        int left = x - (clientWidth / 42) ;
        int top = y - keypadHeightStartPosition - 16 - heightOfLetterLayout; // margin = 16
        int right = left + layoutWidth;
        int bottom = top + heightOfLetterLayout;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, heightOfLetterLayout);
        //设置margin，left、top、right、bottom
        layoutParams.setMargins(left, top, right, bottom);
        letterLayout.setLayoutParams(layoutParams);
    }

    /**
     * Handles named keys: "back" deletes one character before notifying, "finish" changes nothing
     * locally, and any other name falls through to the same listener call with the current
     * typedText.
     */
    @Override
    public void onSpecialKeyTap(String key, String buttonName) {
        // Disabled input returns without notifying the listener.
        if(!isInputEnabled()){
            return;
        }
        switch (buttonName){
            case "finish":{
                break;
            }
            case "back":{
                refreshInputDisplay();
                break;
            }
            default:
                break;
        }
        keyboardViewListener.onButtonClick(buttonName, typedText);
    }

    /**
     * Commits one key press. The new letter is joined with the trailing unconverted letters, and
     * toKana is tried on the last three letters, then the last two, then the last one. The first
     * attempt that changes its input replaces the trailing letters in typedText. Afterwards the
     * hint and the text view are updated and the listener gets onInputChanged.
     */
    @Override
    public void onLetterInput(String text) {
        if(!isInputEnabled()){
            return;
        }
        // The 发音 and 隐藏 labels are ignored here entirely, including the listener call.
        if(!text.equals("发音") && !text.equals("隐藏")) {
            // Hides the popup opened by onKeyPressStart before the letter is committed.
            letterLayout.setVisibility(View.GONE);
            bigInfoTextView.setVisibility(View.GONE);

            String trailingKana = getTrailingKana(typedText);
            String romaji = trailingKana + text; // 可以组成的可能的罗马音组合
            // questionKana is the answer character at the position where the pending letters
            // begin, so conversion can follow the answer's script and spelling. When there are no
            // pending letters, lastIndexOf("") returns the text length, which getRomajiCharAt
            // clamps to the answer's last character.
            String questionKana = getRomajiCharAt(typedText.lastIndexOf(trailingKana));
            // Whether isHiragana accepts the answer character is passed to every toKana call, and
            // it picks between っ and ッ.
            boolean endsWithVowel = romajiConverter.isHiragana(questionKana);
            String result;
            if (romajiConverter.isRomajiLetter(text)) {
                String kanaToReplace;
                // 这里判断输入的片段，是否是没有元音的假名，如果是。那么在这里进行特殊处理
                if (romaji.length() == 4 && (romaji.equals("ltsu") || romaji.equals("xtsu"))) {
                    if(endsWithVowel){
                        kanaToReplace = "っ";
                    }else{
                        kanaToReplace = "ッ";
                    }
                }else if(romaji.length() >= 3) {
                    kanaToReplace = romajiConverter.toKana(romaji.substring(romaji.length() - 3), primaryKanaMap, secondaryKanaMap, endsWithVowel);
                    kanaToReplace = romaji.substring(0, romaji.length() - 3) + kanaToReplace;
                }else{
                    kanaToReplace = romaji;
                }
                // Each shorter attempt runs only while every longer one has left romaji unchanged.
                if(kanaToReplace.equals(romaji) && romaji.length() >= 2){
                    kanaToReplace = romajiConverter.toKana(romaji.substring(romaji.length() - 2), primaryKanaMap, secondaryKanaMap, endsWithVowel);
                    kanaToReplace = romaji.substring(0, romaji.length() - 2) + kanaToReplace;
                }
                if(kanaToReplace.equals(romaji) && romaji.length() >= 1){
                    kanaToReplace = romajiConverter.toKana(romaji.substring(romaji.length() - 1), primaryKanaMap, secondaryKanaMap, endsWithVowel);
                    kanaToReplace = romaji.substring(0, romaji.length() - 1) + kanaToReplace;
                }

                // No suffix was converted, so the letter stays pending at the end of typedText.
                if (kanaToReplace.equals(romaji)) {
                    result = typedText + text;
                } else {
                    // 特殊处理 ji、zu 的输入：答案对应位置是同音的假名时，沿用答案中的假名
                    if(romaji.equals("ji")){
                        switch (questionKana){
                            case "じ":
                            case "ぢ":
                            case "ジ":
                            case "ヂ":{
                                // The answer's character is copied only when it is one of the two
                                // homophone spellings, so typing ji accepts ぢ as well as じ, in the
                                // answer's own script.
                                kanaToReplace = questionKana;
                                break;
                            }
                            default:
                                break;
                        }
                    } else  if(romaji.equals("zu")){
                        switch (questionKana){
                            case "ず":
                            case "づ":
                            case "ズ":
                            case "ヅ":{
                                kanaToReplace = questionKana;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Cuts typedText where the pending letters start and appends the converted
                    // text, which may still begin with prefix letters that the shorter attempts
                    // kept unconverted.
                    result = typedText.substring(0, typedText.lastIndexOf(trailingKana)) + kanaToReplace;
                }
            } else {
                // Text rejected by isRomajiLetter is appended without conversion and without
                // touching the pending letters.
                result = typedText + text;
            }
            // Same hint rule as refreshInputDisplay, applied to the new text.
            String typedKana = romajiConverter.toRomaji(result);
            if(answerKana.startsWith(typedKana) && answerKana.length() > typedKana.length()) {
                inputHintTextView.setText(answerKana.substring(typedKana.length()));
            }else{
                inputHintTextView.setText("");
            }
            inputTextView.setText(result);
            typedText = result;
            inputTextView.invalidate();
            inputHintTextView.invalidate();

            // Sent with the tag "submit" on every accepted key, after typedText already holds the
            // new text.
            keyboardViewListener.onInputChanged("submit", this.typedText);
        }
    }

    /**
     * Shows the popup for a pressed key at its touch coordinates; the long-vowel, 发音 and 隐藏 labels
     * show nothing. The popup stays up until onLetterInput hides it.
     */
    @Override
    public void onKeyPressStart(String text, int x, int y){
        if(!isInputEnabled()){
            return;
        }
        switch (text){
            case "ー":{
                break;
            }
            case "发音":{
                break;
            }
            case "隐藏":{
                break;
            }
            default:{
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                positionLetterLayout(x, y);
                bigInfoTextView.setVisibility(View.VISIBLE);
                letterLayout.setVisibility(View.VISIBLE);
                setKeyboardLetter(text);

                break;
            }
        }
    }

    /**
     * Unlike the "back" case in onSpecialKeyTap, this clears the whole input. The listener can get
     * two calls: onInputChanged from clearInput when there was text, then onInputCleared in every
     * case.
     */
    @Override
    public void onBackKey(String buttonName) {
        if(!isInputEnabled()){
            return;
        }
        switch (buttonName){
            case "back": {
                clearInput();
                keyboardViewListener.onInputCleared(buttonName, typedText);
                break;
            }
            default:
                break;
        }
    }

    public boolean getHintVisible(){
        return hintVisible;
    }

    /**
     * Returns answerKana, the value the hint is built from.
     */
    public String getInputAnswerRomaji(){
        return answerKana;
    }

    /**
     * Does nothing, and sends no notification, when the input is already empty; otherwise it
     * empties typedText and the field and reports onInputChanged with an empty tag. The hint text
     * is left unchanged.
     */
    public void clearInput(){
        if(!TextUtils.isEmpty(typedText)) {
            typedText = "";
            inputTextView.setText(typedText);
            keyboardViewListener.onInputChanged("", typedText);
        }
    }

    public void hideHideKey(){
        hideButton.setVisibility(View.GONE);
    }

    /**
     * Hides only the label; the key stays visible and touchable.
     */
    public void hideHelpKeyText(){
        helpButton.setLetterTextVisible(false);
    }

    public void hideSpaceKeyText(){
        spaceButton.setLetterTextVisible(false);
    }

    /**
     * Same effect as hideHideKey.
     */
    public void hideHideKeyNow(){
        hideButton.setVisibility(View.GONE);
    }

    /**
     * Input stays disabled until an answer is set, so no handler that checks this can read an
     * empty answerRomaji.
     */
    public boolean isInputEnabled() {
        return this.answerRomaji.length() != 0 && keyboardInteractive;
    }

    /**
     * Restores the starting state for the current answer, with empty input and the full answerKana
     * as the hint; unlike clearInput, it does not notify the listener.
     */
    public void resetToAnswer(){
        inputTextView.setText("");
        typedText = "";
        inputHintTextView.setText(answerKana);
        inputTextView.invalidate();
        inputHintTextView.invalidate();
    }

    /**
     * Only "space" is handled and any other key name is ignored; the key is given the unable
     * background color.
     */
    public void setButtonDisable(String key){
        switch (key){
            case "space":{
                spaceButton.setButtonEnable(false, ContextCompat.getColor(context, R.color.keyboard_btn_unable), ContextCompat.getColor(context, R.color.keyboard_special_text));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Changes only the visibility; the hint text keeps updating while hidden, so it is current
     * when shown.
     */
    public void setHintVisible(boolean visible){
        if(visible){
            inputHintTextView.setVisibility(View.VISIBLE);
        }else{
            inputHintTextView.setVisibility(View.GONE);
        }
        hintVisible = visible;
    }

    public void setKeyboardInteractive(boolean canClick){
        keyboardInteractive = canClick;
    }

    public void setKeyboardViewListener(KeyboardViewListener listener){
        this.keyboardViewListener = listener;
    }

    /**
     * Normalizes the answer before storing it: removes ～, ？, · and ・, which the help text says
     * need not be typed, and turns the dash ― into the long-vowel mark that the ー key produces.
     * For "たべる～" the stored answer is "たべる"; answerKana is then toRomaji of the cleaned text, and
     * its full value becomes the hint.
     */
    public void setRightAnswer(String japanese){
        japanese = japanese.replaceAll("[～？·・]", "");
        japanese = japanese.replaceAll("―", "ー");
        answerRomaji = japanese;
        answerKana = romajiConverter.toRomaji(japanese);
        inputHintTextView.setText(answerKana);
    }

    public void setKeyBroadParams(int maxLines){

    }

    /**
     * Opens a list dialog of four help entries: positions 0 and 3 show text dialogs, position 1
     * opens ActivityFiftyYin, and position 2 plays a one-item video play list in
     * ActivityDirectVideoFullscreen.
     */
    public void showHelpDialog(Activity activity){
        new MaterialDialog.Builder(activity)
                .title("罗马音输入帮助")
                .items(new String[]{
                        "输入方法（基本指导）",
                        "假名查询（五十音图）",
                        "知识学习（课程片段）",
                        "外接键盘 （高阶指导）"
                })
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                        switch (position){
                            case 0:{
                                new MaterialDialog.Builder(activity)
                                        .title("罗马音输入方法")
                                        .content("罗马输入练习，可以大大的提高您的背词效率。记得快，记的牢。如果您以前没有学过罗马音，没关系，多练练就会了。不会的时候，点击问号，可以查看正确的输入方法。\n\n" +
                                                "清音浊音拗音的输入方式，直接按五十音图中的标准罗马音输入即可。以下列出的是罗马音输入需要注意的地方。\n\n" +
                                                "拨音输入方法：\n" +
                                                "nn 输入 ん/ン\n\n" +
                                                "促音及小个假名通过 x+ tu/a/i/u/e/o/ya/yu/yo 的方式输入，其中 x 代表 小。具体比如：\n" +
                                                "xa  输入 ぁ/ァ\n" +
                                                "xi  输入 ぃ/ィ\n" +
                                                "xtu 输入 っ/ッ\n" +
                                                "xya 输入 ゃ/ャ\n\n" +
                                                "促音还可以通过连打某个字母的方式输入。输入单词中的促音，推荐用这种方法。具体比如：\n" +
                                                "gakkari 输入 がっかり\n" +
                                                "ssa 输入 っさ\n" +
                                                "rra 输入 っら\n" +
                                                "yya 输入 っや\n\n" +
                                                "长音符号“ー”，直接按左下角的长音键输入即可。键盘上没有的符号，不需要输入。\n\n" +
                                                "日语的送气音和不送气音不好分辨。比如有时候单词中こ和ご就不容易分清。这时候就需要您去课程中具体的学习这其中的区别了。多加练习就能解决。另外，最最日语中99%的单词发音都是准确的真人发音哦。")
                                        .positiveText("知道了")
                                        .show();
                                break;
                            }
                            case 1:{
                                Intent intent = new Intent(activity, ActivityFiftyYin.class);
                                activity.startActivity(intent);
                                break;
                            }
                            case 2:{
                                // Builds a play list with a single item and passes it with zero
                                // values for the type, step index and list position extras.
                                ArrayList<VideoItem> videoItemArrayList = new ArrayList<>();
                                videoItemArrayList.add(new VideoItem("罗马音知识（课程片段）", 2626));
                                VideoPlayList videoPlayList = new VideoPlayList("课程片段", 0, videoItemArrayList);
                                Intent intent = new Intent(activity, ActivityDirectVideoFullscreen.class);
                                intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", videoPlayList);
                                intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 0);
                                intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 0);
                                intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", 0);
                                activity.startActivity(intent);
                                break;
                            }
                            case 3:{
                                new MaterialDialog.Builder(activity)
                                        .title("外接键盘使用指导")
                                        .content("如果您觉得通过手机键盘输入不方便，我们也提供外接键盘（蓝牙、有线）的输入支持。在键盘连接成功后，闯关模式可以支持全程键盘闯关。使用更加方便。\n\n" +
                                                "另外，我们还支持了主流的安卓模拟器，如：网易MuMu等。您可以借助安卓模拟器，使用电脑键盘进行闯关练习。\n\n" +
                                                "关于键盘的一点使用技巧：\n" +
                                                "A、空格与回车键都是提交答案，答对则是进入下一题。\n" +
                                                "B、只有长音符号需要输入，键盘上没有的符号都无需输入。键盘右上方“-”键可输入长音符号。\n" +
                                                "C、遇到选择题时选择可以点击1234或者ABCD进行答题。\n" +
                                                "D、在单词卡片出现时，可按下W播放单词，按下S播放例句。")
                                        .positiveText("知道了")
                                        .show();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * A single-message alternative to showHelpDialog.
     */
    public void showRomajiHelp(Activity activity){
        new MaterialDialog.Builder(activity)
                .title("罗马音输入帮助")
                .content("直接通过键盘输入假名的罗马音即可。（等您学到教材阶段，会有更详细的帮助。）")
                .positiveText("知道了")
                .show();
    }

    /**
     * Stores both values as given, without the symbol stripping or toRomaji conversion of the
     * one-argument overload, so the caller supplies answerKana directly.
     */
    public void setRightAnswer(String japanese, String romajiText){
        answerRomaji = japanese;
        answerKana = romajiText;
        inputHintTextView.setText(answerKana);
    }

    /**
     * Every constructor runs initViews after the superclass constructor, so all child views exist
     * before any setter is called.
     */
    public KeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public KeyBoardView(Context context) {
        super(context);
        initViews(context);
    }

    public KeyBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

}
