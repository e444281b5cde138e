package com.nokia.phone.sdk.concept;

/**
 * The protection domain of the running MIDlet suite, read from a system property at each call.
 */
public class MIDPDomainInfo {

  /** System property naming the suite's protection domain, untrusted unless set. */
  public static final String DOMAIN = "com.nokia.phone.sdk.concept.domain";

  private static MIDPDomainInfo INSTANCE = null;

  private MIDPDomainInfo() {
  }

  public static synchronized MIDPDomainInfo getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new MIDPDomainInfo();
    }
    return INSTANCE;
  }

  /** True for the manufacturer domain, which may reach every file location. */
  public boolean isManufacturer() {
    return "manufacturer".equals(System.getProperty(DOMAIN, "untrusted"));
  }
}
