package com.nokia.phone.sdk.concept.midlet;

/**
 * Runs the MIDlet suite; there is one scheduler and one running suite.
 */
public class Scheduler {

  private static Scheduler INSTANCE = null;
  private MIDletSuite midletSuite = new MIDletSuite();

  private Scheduler() {
  }

  public static synchronized Scheduler getScheduler() {
    if (INSTANCE == null) {
      INSTANCE = new Scheduler();
    }
    return INSTANCE;
  }

  public MIDletSuite getMIDletSuite() {
    return midletSuite;
  }
}
