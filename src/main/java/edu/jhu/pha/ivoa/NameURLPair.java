/*
 * Pairs an immutable-by-API display name with a URL; the name later becomes a table label or a
 * local file name.
 */
package edu.jhu.pha.ivoa;

import java.net.URL;

/**
 * A name for a URL: the service title, or a file name, of what the URL gives.
 */
public class NameURLPair {
    public NameURLPair(String name, URL url) {
        _name = name;
        _url = url;
    }

    public String getName() {
        return _name;
    }

    public URL getURL() {
        return _url;
    }

    protected String _name;
    protected URL _url;
}
