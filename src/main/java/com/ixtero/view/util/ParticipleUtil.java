/*
 * Splits text into words with the IK segmenter and joins them, each followed by "|". For example,
 * the words a, b, c give "a|b|c|", and text that yields no words gives an empty result.
 */
package com.ixtero.view.util;

import java.io.IOException;
import java.io.StringReader;

import org.wltea.analyzer.core.IKSegmenter;
import org.wltea.analyzer.core.Lexeme;

public  class ParticipleUtil {
    public static String getParticiple(String keyword) throws IOException {
        String resulet="";
        StringReader re = new StringReader(keyword);
        IKSegmenter ik = new IKSegmenter(re, true);
        Lexeme lex = null;
        while ((lex = ik.next()) != null) {
            resulet += (lex.getLexemeText()+"|");
        }
        return resulet;
    }
}
