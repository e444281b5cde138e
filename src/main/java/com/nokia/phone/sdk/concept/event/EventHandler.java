package com.nokia.phone.sdk.concept.event;

/**
 * Handles the events of one kind that the runtime's event loop hands on.
 */
public interface EventHandler {

  public void handleEvent(Event ev);

  public void start();

  public void stop();

  public void releaseResources();
}
