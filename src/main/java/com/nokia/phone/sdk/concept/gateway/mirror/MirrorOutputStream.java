package com.nokia.phone.sdk.concept.gateway.mirror;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes requests to the mirrors. A request is kept until flush() sends it whole.
 */
public class MirrorOutputStream extends DataOutputStream {

  public MirrorOutputStream(OutputStream out) {
    super(new BufferedOutputStream(out));
  }

  /**
   * Builds the header that starts a request: the mirror's name, the function to call and a flag.
   */
  public static byte[] mirrorTargetToBytes(String target, String function, boolean flag) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    MirrorOutputStream header = new MirrorOutputStream(bytes);
    try {
      header.writeUTF(target);
      header.writeUTF(function);
      header.writeBoolean(flag);
      header.flush();
    } catch (IOException e) {
      // Writing to memory does not fail, but writeUTF refuses a string over 65535 bytes.
      throw new IllegalArgumentException(e.getMessage());
    }
    return bytes.toByteArray();
  }

  /** Writes the array's length, -1 for null, then its bytes. */
  public void writeByteArray(byte[] b) throws IOException {
    if (b == null) {
      writeInt(-1);
      return;
    }
    writeInt(b.length);
    write(b);
  }
}
