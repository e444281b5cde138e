/*
 * A lazily created singleton whose one method writes straight into the JVM system properties, so
 * every System.getProperty caller sees the value.
 */
package com.nokia.phone.sdk.concept;

/**
 * Sets the system properties that MIDlets read with System.getProperty.
 */
public class MIDPConfigAccess {

  private static MIDPConfigAccess INSTANCE = null;

  private MIDPConfigAccess() {
  }

  public static synchronized MIDPConfigAccess getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new MIDPConfigAccess();
    }
    return INSTANCE;
  }

  public void setSystemProperty(String name, String value) {
    System.setProperty(name, value);
  }
}
