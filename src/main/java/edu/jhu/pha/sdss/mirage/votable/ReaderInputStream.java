/*
 * Turns a Reader into a UTF-8 byte stream. Characters are read in chunks of up to 2047, or 2048
 * when a surrogate pair is completed, and encoded into a buffer. read() then hands the buffer out
 * byte by byte and refills it once it is used up.
 */
package edu.jhu.pha.sdss.mirage.votable;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The characters of a Reader as a UTF-8 byte stream.
 */
public class ReaderInputStream extends InputStream {
    public ReaderInputStream(Reader reader) {
        _reader = reader;
    }

    public int read() throws IOException {
        if (_pos >= _bytes.length) {
            char[] chars = new char[2048];
            // One slot is left free for the low surrogate added below.
            int n = _reader.read(chars, 0, chars.length - 1);
            if (n == -1) {
                return -1;
            }
            // Keeps a surrogate pair together so it encodes as one character.
            if (Character.isHighSurrogate(chars[n - 1])) {
                int c = _reader.read();
                if (c != -1) {
                    chars[n++] = (char) c;
                }
            }
            _bytes = new String(chars, 0, n).getBytes("UTF-8");
            _pos = 0;
        }
        // The mask returns 0 to 255 as InputStream requires, so the byte -61 comes back as 195.
        return _bytes[_pos++] & 0xff;
    }

    public void close() throws IOException {
        _reader.close();
    }

    protected Reader _reader;
    protected byte[] _bytes = new byte[0];
    protected int _pos = 0;
}
