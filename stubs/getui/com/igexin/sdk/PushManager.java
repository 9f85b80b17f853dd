package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Getui push SDK's PushManager, which no registry here serves (see README).
 * It only records that the app asked for it: no push server is reached and no client id comes back.
 */
public class PushManager {
  private static final PushManager INSTANCE = new PushManager();

  public static PushManager getInstance() {
    return INSTANCE;
  }

  public void preInit(Context context) {
    Log.i("PushManager", "preInit (stand-in)");
  }

  public void initialize(Context context) {
    Log.i("PushManager", "initialize (stand-in)");
  }
}
