package com.nokia.phone.sdk.concept.mirrors;

import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.mirrors.fca.FCConfigMirror;
import com.nokia.phone.sdk.concept.mirrors.fca.FCConnectionMirror;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the host side of the gateway, which can't be had here. It listens on the loopback
 * address and serves each connection on its own thread: it reads a request (mirror, function,
 * flag, then the function's arguments), has the mirror do the work, and answers with the error
 * flag, then either the exception's class name and message or the result.
 *
 * Usage: MirrorServer port folder properties-file [removeable-roots]
 * The folder's subfolders are the roots; the properties file holds the system properties of the
 * config mirror; removeable roots are on unless the last argument is false.
 */
public class MirrorServer implements Runnable {

  private ServerSocket server;
  private FCConnectionMirror connectionMirror;
  private FCConfigMirror configMirror;

  public MirrorServer(int port, File folder, File properties, boolean removeableRoots)
      throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    connectionMirror = new FCConnectionMirror(folder);
    configMirror = new FCConfigMirror(folder, properties, removeableRoots);
  }

  public static void main(String[] args) throws IOException {
    MirrorServer host = new MirrorServer(Integer.parseInt(args[0]), new File(args[1]),
        new File(args[2]), args.length < 4 || Boolean.parseBoolean(args[3]));
    System.out.println("Serving " + args[1] + " on port " + host.getPort());
    host.run();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** Accepts connections until the server socket fails. */
  public void run() {
    try {
      while (true) {
        final Socket socket = server.accept();
        Thread thread = new Thread(new Runnable() {
          public void run() {
            serve(socket);
          }
        });
        thread.setDaemon(true);
        thread.start();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void serve(Socket socket) {
    try {
      MirrorInputStream in = new MirrorInputStream(socket.getInputStream());
      MirrorOutputStream out = new MirrorOutputStream(socket.getOutputStream());
      while (true) {
        String target = in.readUTF();
        String function = in.readUTF();
        in.readBoolean();
        Object result;
        try {
          if (target.equals(FCConfigMirror.class.getName())) {
            result = configMirror.call(function);
          } else if (target.equals(FCConnectionMirror.class.getName())) {
            result = connectionMirror.call(function, in);
          } else {
            throw new IOException("Unknown mirror " + target);
          }
        } catch (Exception e) {
          out.writeBoolean(true);
          out.writeUTF(e.getClass().getName());
          out.writeUTF(e.getMessage() == null ? "" : e.getMessage());
          out.flush();
          continue;
        }
        out.writeBoolean(false);
        writeResult(out, result);
        out.flush();
      }
    } catch (IOException e) {
      // the gateway closed the connection
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  /** Writes a result by its type; null, for a call that has none, writes nothing. */
  private static void writeResult(MirrorOutputStream out, Object result) throws IOException {
    if (result instanceof Boolean) {
      out.writeBoolean(((Boolean) result).booleanValue());
    } else if (result instanceof Integer) {
      out.writeInt(((Integer) result).intValue());
    } else if (result instanceof Long) {
      out.writeLong(((Long) result).longValue());
    } else if (result instanceof String) {
      out.writeUTF((String) result);
    } else if (result instanceof byte[]) {
      out.writeByteArray((byte[]) result);
    } else if (result instanceof String[]) {
      String[] strings = (String[]) result;
      out.writeInt(strings.length);
      for (int i = 0; i < strings.length; i++) {
        out.writeUTF(strings[i]);
      }
    }
  }
}
