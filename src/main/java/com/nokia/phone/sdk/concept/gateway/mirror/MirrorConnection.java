package com.nokia.phone.sdk.concept.gateway.mirror;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * One socket to the gateway, used by one thread at a time: a caller reserves it, writes a request,
 * reads the response and releases it.
 */
public class MirrorConnection {

  private MirrorInputStream in = null;
  private MirrorOutputStream out = null;
  private Thread holder = null;

  /**
   * Waits until no other thread holds the connection, then holds it. The socket opens here when
   * it is not open yet, at the host and port of the gateway settings.
   */
  public synchronized void reserve() throws IOException {
    while (holder != null && holder != Thread.currentThread()) {
      try {
        wait();
      } catch (InterruptedException e) {
        throw new InterruptedIOException("Interrupted while waiting for the gateway connection");
      }
    }
    holder = Thread.currentThread();
    if (out == null) {
      Socket socket = new Socket(System.getProperty(MEMirrorConnectionPool.HOST, "localhost"),
          Integer.parseInt(System.getProperty(MEMirrorConnectionPool.PORT, "5140")));
      in = new MirrorInputStream(socket.getInputStream());
      out = new MirrorOutputStream(socket.getOutputStream());
    }
  }

  /** Lets the next thread reserve the connection. Does nothing for a thread that does not hold it. */
  public synchronized void release() {
    if (holder == Thread.currentThread()) {
      holder = null;
      notifyAll();
    }
  }

  public MirrorInputStream getMirrorInput() {
    return in;
  }

  public MirrorOutputStream getMirrorOutput() {
    return out;
  }
}
