/*
 * Stores the running Application in a static field during onCreate; getApplication returns null
 * until then.
 */
package com.alrara;

import android.app.Application;

public class AlraRaApplication extends Application {
  private static AlraRaApplication applicationInstance;

  public static AlraRaApplication getApplication() {
    return applicationInstance;
  }

  @Override
  public void onCreate() {
    applicationInstance = this;

    super.onCreate();
  }

}
