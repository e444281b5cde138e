package com.nokia.phone.sdk.concept.midlet;

import java.util.StringTokenizer;

/**
 * The running MIDlet suite and the permissions granted to it.
 */
public class MIDletSuite {

  /**
   * System property listing the ids of the granted permissions, comma-separated ("23,24" for file
   * read and write). None are granted unless it is set.
   */
  public static final String PERMISSIONS = "com.nokia.phone.sdk.concept.permissions";

  MIDletSuite() {
  }

  /**
   * Returns when the permission is granted, else throws SecurityException. The grants are read
   * at each call.
   */
  public void checkForPermission(int permission, String resource)
      throws SecurityException, InterruptedException {
    StringTokenizer granted = new StringTokenizer(System.getProperty(PERMISSIONS, ""), ", ");
    while (granted.hasMoreTokens()) {
      if (granted.nextToken().equals(String.valueOf(permission))) {
        return;
      }
    }
    throw new SecurityException("Permission " + permission + " is not granted for " + resource);
  }
}
