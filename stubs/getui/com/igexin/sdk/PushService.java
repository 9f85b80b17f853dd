package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Stand-in for the Getui SDK's push service (see README): a service that does nothing. */
public class PushService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
