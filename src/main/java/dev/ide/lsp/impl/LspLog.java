package dev.ide.lsp.impl;

import com.intellij.openapi.diagnostic.Logger;

public final class LspLog {
    private final static Logger log = Logger.getInstance(decode("#F\u007foIy\u001ce\u000cvj\u0017"));

    // XORs each character with a position-dependent key to recover the logger category
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 80;
                    break;
                case 4:
                    key = 46;
                    break;
                case 5:
                    key = 89;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (73 ^ key));
        }
        return new String(chars).intern();
    }

    public static final Logger getLog() {
        return log;
    }
}
