/*
 * Declares a lazily created instance holder and a listener Vector with a getter; the Vector is
 * never assigned here, so getListeners returns null, and the register and remove methods have
 * empty bodies.
 */
package com.nokia.fca;

import java.util.Vector;

import javax.microedition.io.file.FileSystemListener;

public class FSListeners {

    private FSListeners INSTANCE    = null;
    private Vector listeners        = null;

    private FSListeners() {
    }

    public FSListeners getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FSListeners();
        }
        return INSTANCE;
    }

    public Vector getListeners() {
        return listeners;
    }

    public void registerListener(FileSystemListener listener) {
    }

    public void removeListener(FileSystemListener listener) {
    }
}
