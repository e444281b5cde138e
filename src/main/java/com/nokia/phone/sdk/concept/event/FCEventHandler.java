/*
 * Receives file-connection events and forwards root additions and removals to the listeners held
 * by this package's FSListeners singleton. Construction pushes the mirror-supplied properties into
 * the system properties through FCAConfigAccess. handleEvent reads an int subtype and a UTF root
 * name from every event before dispatching on the event ID, so both values are consumed even for
 * file events, which are then dropped.
 */
package com.nokia.phone.sdk.concept.event;

import com.nokia.fca.FCAConfigAccess;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemListener;

public class FCEventHandler implements EventHandler {

  public static final int ROOT_EVENT = 0;
  public static final int FILE_EVENT = 1;

  public FCEventHandler() {
    FCAConfigAccess.setSystemProperties();
  }

  /**
   *  handle the type of events: memory card events, file events, etc;
   */
  public void handleEvent(Event ev) {
    int eventType = ev.getID();
    int rootEventType = ev.readInt();
    String rootManipulated = ev.readUTF();

    if (eventType == ROOT_EVENT) {
      handleRootEvent(rootEventType, rootManipulated);
    } else if (eventType == FILE_EVENT) {
      handleFileEvent(rootEventType);
    }
  }

  /**
   * EventHandler's defaults
   */
  public void start() {}
  public void stop()  {}
  public void releaseResources() {}

  /**
   * Notify all registered FileSystemListeners that a file system root
   * was added or removed.
   */
  private void handleRootEvent(int eventType, String rootManipulated) {

    if (rootManipulated == null) {
      throw new NullPointerException();
    }

    // The live listener Vector is enumerated directly, so the listeners registered through
    // FileSystemRegistry are the ones notified.
    Vector listeners = FSListeners.getInstance().getListeners();

    if (listeners != null) {
      Enumeration elements = listeners.elements();

      // Any subtype other than ROOT_ADDED or ROOT_REMOVED throws IllegalArgumentException, but
      // only when the listener Vector is non-null.
      if (eventType == FileSystemListener.ROOT_ADDED) {
        while (elements.hasMoreElements()) {
          ((FileSystemListener)elements.nextElement()). rootChanged(
              FileSystemListener.ROOT_ADDED, rootManipulated);
        }
      } else if (eventType == FileSystemListener.ROOT_REMOVED) {
        while (elements.hasMoreElements()) {
          ((FileSystemListener)elements.nextElement()). rootChanged(
              FileSystemListener.ROOT_REMOVED, rootManipulated);
        }
      } else {
        // unknown/unspecified event
        throw new IllegalArgumentException();
      }
    }
  }

  /**
   * File events are currently ignored.
   */
  private void handleFileEvent(int eventType) {
  }
}
