package com.valvaro.wink.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes message text as it comes over the wire, where characters may travel as \\uXXXX escapes;
 * plain text comes through unchanged.
 */
public class TextCodec {

    private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = ESCAPE.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }
}
