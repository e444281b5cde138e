package com.sun.midp.io;

/**
 * Stand-in for the phone runtime's URL parser, which this module does not ship. It parses the
 * "//authority/path" form that FileUrl hands it: host is the authority ("" for "///c/x") and path
 * runs from the first "/" after it, or stays null when there is none.
 */
public class HttpUrl {

    public String host = null;
    public String path = null;

    public HttpUrl(String url) {
        if (url == null || !url.startsWith("//")) {
            return;
        }
        int slash = url.indexOf('/', 2);
        host = url.substring(2, slash < 0 ? url.length() : slash);
        if (slash >= 0) {
            path = url.substring(slash);
        }
    }
}
