package com.nokia.phone.sdk.concept.gateway;

import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;

import java.util.Hashtable;

/**
 * The gateway's connections to the mirrors on the host side. Each numbered connection is made
 * once and kept; its socket opens when it is first reserved.
 */
public class MEMirrorConnectionPool {

  /** System property naming the gateway's host, localhost unless set. */
  public static final String HOST = "com.nokia.phone.sdk.concept.gateway.host";
  /** System property naming the gateway's port, 5140 unless set. */
  public static final String PORT = "com.nokia.phone.sdk.concept.gateway.port";

  private static MEMirrorConnectionPool INSTANCE = null;
  private Hashtable connections = new Hashtable();

  private MEMirrorConnectionPool() {
  }

  public static synchronized MEMirrorConnectionPool getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new MEMirrorConnectionPool();
    }
    return INSTANCE;
  }

  /** Returns connection n, never null. */
  public synchronized MirrorConnection getConnection(int n) {
    Integer key = Integer.valueOf(n);
    MirrorConnection conn = (MirrorConnection) connections.get(key);
    if (conn == null) {
      conn = new MirrorConnection();
      connections.put(key, conn);
    }
    return conn;
  }
}
