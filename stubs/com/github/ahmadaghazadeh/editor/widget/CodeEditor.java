/*
 * Stand-in for the code editor view of com.github.ahmadaghazadeh.editor, which no registry serves: a frame that holds
 * a real editable TextProcessor, with the members that the app calls. It edits plain text: it has no highlighter, so
 * the language and the syntax highlight switch are taken and change nothing.
 */
package com.github.ahmadaghazadeh.editor.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.github.ahmadaghazadeh.editor.processor.TextProcessor;

public class CodeEditor extends FrameLayout {

    public interface OnTextChange {
        void onTextChange(String text);
    }

    private final TextProcessor textProcessor;
    private OnTextChange onTextChange;

    public CodeEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        textProcessor = new TextProcessor(context);
        textProcessor.setGravity(Gravity.TOP);
        addView(textProcessor, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textProcessor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (onTextChange != null)
                    onTextChange.onTextChange(s.toString());
            }
        });
    }

    public TextProcessor getTextProcessor() {
        return textProcessor;
    }

    public String getText() {
        return textProcessor.getText().toString();
    }

    // flag: the editor's own mode for the new text, which the stand-in does not have
    public void setText(String text, int flag) {
        textProcessor.setText(text);
    }

    public void setOnTextChange(OnTextChange listener) {
        onTextChange = listener;
    }

    public void setLanguage(String language) {
    }

    public void setSyntaxHighlight(boolean syntaxHighlight) {
    }
}
