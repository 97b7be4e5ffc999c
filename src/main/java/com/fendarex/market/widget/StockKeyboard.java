/*
 * Connects a KeyboardView to one EditText. init loads the two keyboards from XML, shows the
 * symbols one first and registers this view as its own key listener, so init must run before any
 * key is pressed. onKey edits the EditText's Editable directly and toggles the layout for the mode
 * key. The other listener callbacks do nothing.
 */
package com.fendarex.market.widget;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.fendarex.market.AppConstants;

/**
 * The search screen's own keyboard. It starts with the symbols (digit) keyboard; the mode key
 * switches between it and the qwerty keyboard and tells the listener which one is shown. Keys type
 * into the EditText at its cursor and the delete key deletes the character before it.
 */
public class StockKeyboard extends KeyboardView implements KeyboardView.OnKeyboardActionListener {

    public interface OnInputTypeChangeListener {
        void onInputTypeChanged(AppConstants.CharacterType type);
    }

    private Keyboard symbolsKeyboard;

    private Keyboard qwertyKeyboard;

    private EditText editText;

    private OnInputTypeChangeListener inputTypeListener;

    public StockKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int symbolsXml, int qwertyXml, EditText editText) {
        this.editText = editText;
        symbolsKeyboard = new Keyboard(getContext(), symbolsXml);
        qwertyKeyboard = new Keyboard(getContext(), qwertyXml);
        setKeyboard(symbolsKeyboard);
        // Key previews are off, so pressed keys show no popup.
        setPreviewEnabled(false);
        setOnKeyboardActionListener(this);
    }

    public void setOnInputTypeChangeListener(OnInputTypeChangeListener listener) {
        inputTypeListener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        Editable editable = editText.getText();
        // getSelectionStart is -1 when the field has no selection. The delete guard and the
        // insert's max(start, 0) both handle that value.
        int start = editText.getSelectionStart();
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            // Nothing is deleted at position 0. Otherwise the one character before the selection
            // start is removed, whatever range is selected.
            if (start > 0) {
                editable.delete(start - 1, start);
            }
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
            AppConstants.CharacterType type;
            // The check compares keyboard objects, so the toggle works between the two keyboards
            // built in init.
            if (getKeyboard() == symbolsKeyboard) {
                setKeyboard(qwertyKeyboard);
                type = AppConstants.CharacterType.Alphabet;
            } else {
                setKeyboard(symbolsKeyboard);
                type = AppConstants.CharacterType.Numeric;
            }
            // The listener hears Alphabet after the switch to qwerty and Numeric after the switch
            // back.
            if (inputTypeListener != null) {
                inputTypeListener.onInputTypeChanged(type);
            }
        } else {
            // Every other code is inserted as a single char at the selection start; selected text
            // is not replaced.
            editable.insert(Math.max(start, 0), Character.toString((char) primaryCode));
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
