/*
 * Stand-in for ARCore's ArCoreApk (the phone's AR services), which no registry reached here serves.
 * It answers from the availability that a run sets; while that says not installed, requestInstall
 * answers INSTALL_REQUESTED.
 */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

public class ArCoreApk {
  public enum Availability {
    UNKNOWN_CHECKING,
    UNSUPPORTED_DEVICE_NOT_CAPABLE,
    SUPPORTED_NOT_INSTALLED,
    SUPPORTED_INSTALLED;

    public boolean isTransient() {
      return this == UNKNOWN_CHECKING;
    }

    public boolean isSupported() {
      return this == SUPPORTED_NOT_INSTALLED || this == SUPPORTED_INSTALLED;
    }
  }

  public enum InstallStatus {
    INSTALLED,
    INSTALL_REQUESTED
  }

  /** The device's ARCore state. */
  public static volatile Availability availability = Availability.SUPPORTED_INSTALLED;

  private static final ArCoreApk INSTANCE = new ArCoreApk();

  public static ArCoreApk getInstance() {
    return INSTANCE;
  }

  public Availability checkAvailability(Context context) {
    return availability;
  }

  public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
    return availability == Availability.SUPPORTED_NOT_INSTALLED
        ? InstallStatus.INSTALL_REQUESTED : InstallStatus.INSTALLED;
  }
}
