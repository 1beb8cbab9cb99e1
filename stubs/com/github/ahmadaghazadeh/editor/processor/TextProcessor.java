/*
 * Stand-in for the text processor of com.github.ahmadaghazadeh.editor, which no registry serves: a real EditText.
 * The editor settings that the app sets beyond EditText's own are taken; the plain EditText has none of them.
 */
package com.github.ahmadaghazadeh.editor.processor;

import android.content.Context;

import androidx.appcompat.widget.AppCompatEditText;

public class TextProcessor extends AppCompatEditText {

    public TextProcessor(Context context) {
        super(context);
    }

    public void setHighlightCurrentLine(boolean highlightCurrentLine) {
    }

    public void setIndentLine(boolean indentLine) {
    }

    public void setCodeCompletion(boolean codeCompletion) {
    }

    public void setInsertBrackets(boolean insertBrackets) {
    }
}
