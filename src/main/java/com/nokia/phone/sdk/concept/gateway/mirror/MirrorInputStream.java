package com.nokia.phone.sdk.concept.gateway.mirror;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the mirrors' responses. Each starts with a header telling whether the call failed; a
 * failed call names its exception's class and message, a successful one is followed by its result.
 */
public class MirrorInputStream extends DataInputStream {

  private boolean error = false;
  private String errorClassName = null;
  private String errorMsg = null;

  public MirrorInputStream(InputStream in) {
    super(new BufferedInputStream(in));
  }

  public void readResponseHeader() throws IOException {
    error = readBoolean();
    errorClassName = error ? readUTF() : null;
    errorMsg = error ? readUTF() : null;
  }

  public boolean isError() {
    return error;
  }

  public String getErrorClassName() {
    return errorClassName;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  /** Reads a count, -1 for null, then that many strings. */
  public String[] readStringArray() throws IOException {
    int count = readInt();
    if (count < 0) {
      return null;
    }
    String[] result = new String[count];
    for (int i = 0; i < count; i++) {
      result[i] = readUTF();
    }
    return result;
  }

  /** Reads a length, -1 for null, then that many bytes. */
  public byte[] readByteArray() throws IOException {
    int length = readInt();
    if (length < 0) {
      return null;
    }
    byte[] result = new byte[length];
    readFully(result);
    return result;
  }
}
