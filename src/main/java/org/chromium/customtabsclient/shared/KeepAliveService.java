/*
 * Bound service whose onBind returns one shared static Binder, so every bind receives the same
 * object.
 */
package org.chromium.customtabsclient.shared;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {

  public static final Binder sBinder = new Binder();

  @Override
  public IBinder onBind(Intent intent) {
    return sBinder;
  }
}
