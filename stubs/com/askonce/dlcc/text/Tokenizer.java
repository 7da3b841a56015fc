/*
 * Stand-in for com.askonce.dlcc.text.Tokenizer of the askOnce clustering library, which no package registry
 * serves: cuts an attribute value into the terms documents are grouped by.
 */
package com.askonce.dlcc.text;

public interface Tokenizer {
    String[] tokenize(String value);
}
