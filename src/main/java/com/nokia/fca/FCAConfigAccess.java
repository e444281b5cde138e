/*
 * Fetches file-connection settings from the FCConfigMirror target and installs them as MIDP system
 * properties. getFCAProperties reserves pooled connection 1, writes a getSystemProperties request
 * header, reads the response header and, unless it reports an error, reads a string array. Any
 * exception yields null, which setSystemProperties treats as nothing to set.
 */
package com.nokia.fca;

import com.nokia.phone.sdk.concept.MIDPConfigAccess;
import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

/*
 * Simple class used by the file connection API to
 * retrieve FCA specific properties and set them as a system properties.
 */

public class FCAConfigAccess {

  private static final String TARGET = "com.nokia.phone.sdk.concept.mirrors.fca.FCConfigMirror";

  private static String[] getFCAProperties() {
    String[] result = null;
    MirrorConnection conn = null;

    try {
      conn = MEMirrorConnectionPool.getInstance().getConnection(1);
      conn.reserve();
      MirrorInputStream in = conn.getMirrorInput();
      MirrorOutputStream out = conn.getMirrorOutput();

      // Write header
      out.write(MirrorOutputStream.mirrorTargetToBytes(TARGET,
                                                       "getSystemProperties",
                                                       false));
      out.flush();

      // Start reading the response

      in.readResponseHeader();

      if (!in.isError()) {
        result = in.readStringArray();
      }
    } catch (Exception e) {
    } finally {
      conn.release();
    }
    return result;
  }

  public static void setSystemProperties() {
    String[] connProp = getFCAProperties();
    MIDPConfigAccess mca = MIDPConfigAccess.getInstance();

    if (connProp != null) {
      // Entries come as name/value pairs, e.g. {"a","1","b","2"} sets a=1 then b=2; a pair whose
      // call throws is skipped and the remaining pairs are still set.
      for (int i = 0; i < connProp.length; i += 2) {
        try {
          mca.setSystemProperty(connProp[i], connProp[i + 1]);
        } catch (Exception e) {}
      }
    }
  }

}
