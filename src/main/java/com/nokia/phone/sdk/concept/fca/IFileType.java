package com.nokia.phone.sdk.concept.fca;

/**
 * File location codes. UNKNOWN (-1) lies outside the 0x00 to 0x03 range of found locations.
 */
public interface IFileType {

  /** File location is unknown, i.e. it could not be found. */
  public static final int UNKNOWN      = -1;

  /** File is located in the system folder. */
  public static final int SYSTEM       = 0x00;

  /** File is located in the public folder. */
  public static final int PUBLIC       = 0x01;

  /** File is located in the private application folder. */
  public static final int APP_PRIVATE  = 0x02;

  /** File is located in the private User folder. */
  public static final int USER_PRIVATE = 0x03;

}
