/*
 * Keeps pushed-back text in one string and serves it before the underlying BufferedReader through
 * read(), read(char[], int, int) and readLine. Each method takes what it returns off the front of
 * that string. Only when the string is empty does a call go straight to the stream.
 */
package edu.jhu.pha.sdss.mirage.votable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A BufferedReader that can take text back: what unread puts back is read again, before the rest
 * of the stream, by readLine and read alike.
 */
public class PushbackBufferedReader extends BufferedReader {
    public PushbackBufferedReader(Reader in) {
        super(in);
    }

    /**
     * Text unread last is read first.
     */
    public void unread(String text) {
        // Prepends, so unread("b") then unread("a") reads back "ab".
        _pushback = text + _pushback;
    }

    public String readLine() throws IOException {
        if (_pushback.length() == 0) {
            return super.readLine();
        }
        // Scans to the first CR or LF in the pushed-back text.
        int end = 0;
        while ((end < _pushback.length()) && (_pushback.charAt(end) != '\n')
               && (_pushback.charAt(end) != '\r')) {
            end++;
        }
        String line = _pushback.substring(0, end);
        if (end == _pushback.length()) {
            // No line break left in the pushed-back text: the line goes on in the stream.
            _pushback = "";
            String rest = super.readLine();
            // Example: pushback "ab" followed by "cd\n" in the stream returns "abcd". At end of
            // stream it returns just "ab".
            return (rest == null) ? line : line + rest;
        }
        boolean crlf = _pushback.startsWith("\r\n", end);
        // A CR LF pair is consumed as one break, and a lone CR or LF as one character, so "x\r\ny"
        // returns "x" and leaves "y".
        _pushback = _pushback.substring(end + (crlf ? 2 : 1));
        return line;
    }

    public int read() throws IOException {
        if (_pushback.length() == 0) {
            return super.read();
        }
        char c = _pushback.charAt(0);
        _pushback = _pushback.substring(1);
        // The value of the pushed-back char is returned, never -1.
        return c;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        if ((_pushback.length() == 0) || (len == 0)) {
            return super.read(cbuf, off, len);
        }
        // Only pushed-back chars are returned, even when fewer than len: pushback "abc" with len
        // 10 gives 3. The stream is never read in the same call.
        int n = Math.min(len, _pushback.length());
        _pushback.getChars(0, n, cbuf, off);
        _pushback = _pushback.substring(n);
        return n;
    }

    protected String _pushback = "";
}
