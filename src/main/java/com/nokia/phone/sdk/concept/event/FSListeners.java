/*
 * Process-wide registry of FileSystemListener objects kept in one Vector, created on the first
 * getInstance call.
 */
package com.nokia.phone.sdk.concept.event;

import java.util.Vector;

import javax.microedition.io.file.FileSystemListener;

public class FSListeners {

    private Vector listeners = null;
    private static FSListeners INSTANCE = null;

    private FSListeners() {
        listeners = new Vector();
    }

    public static FSListeners getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FSListeners();
        }
        return INSTANCE;
    }

    public Vector getListeners() {
        return listeners;
    }

    /**
     * Always returns true; duplicates are kept, so a listener added twice is notified twice.
     */
    public boolean registerListener(FileSystemListener listener) {
        listeners.addElement(listener);
        return true;
    }

    /**
     * Removes only the first matching entry and returns false if the listener was not present.
     */
    public boolean removeListener(FileSystemListener listener) {
        return (listeners.removeElement(listener));
    }

}
