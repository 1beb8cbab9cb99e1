/*
 * Immutable pair of source text and language name, which ActivityInputBinding pushes into the
 * editor.
 */
package com.solnelin.quantumprogrammingcompiler;

public class CodeModel {

    private final String code;
    private final String lang;

    public CodeModel(String code, String lang) {
        this.code = code;
        this.lang = lang;
    }

    public String getCode() {
        return code;
    }

    public String getLang() {
        return lang;
    }
}
