package com.igexin.sdk.message;

/** Stand-in for the Getui SDK's transmitted (pass-through) message (see README): its payload bytes. */
public class GTTransmitMessage {
  private final byte[] payload;

  public GTTransmitMessage(byte[] payload) {
    this.payload = payload;
  }

  public byte[] getPayload() {
    return payload;
  }
}
