package com.igexin.sdk.message;

/** Stand-in for the Getui SDK's notification message (see README): its payload text. */
public class GTNotificationMessage {
  private final String payload;

  public GTNotificationMessage(String payload) {
    this.payload = payload;
  }

  public String getPayload() {
    return payload;
  }
}
