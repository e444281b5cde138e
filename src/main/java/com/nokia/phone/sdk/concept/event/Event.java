package com.nokia.phone.sdk.concept.event;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An event from the runtime: its id and its data, which the read methods take in order, encoded as
 * DataOutputStream writes them.
 */
public class Event {

  private int id;
  private DataInputStream data;

  public Event(int id, byte[] data) {
    this.id = id;
    this.data = new DataInputStream(new ByteArrayInputStream(data));
  }

  public int getID() {
    return id;
  }

  public int readInt() {
    try {
      return data.readInt();
    } catch (IOException e) {
      throw new IllegalArgumentException("Event data ends before an int.");
    }
  }

  public String readUTF() {
    try {
      return data.readUTF();
    } catch (IOException e) {
      throw new IllegalArgumentException("Event data ends before a string.");
    }
  }
}
