/*
 * Stand-in for ARCore's Session (the phone's AR tracking and camera, a device). update() answers
 * from the device state that a run sets: the camera's current pose (null: not tracking), and
 * whether the camera is unavailable, which makes update throw.
 */
package com.google.ar.core;

import android.content.Context;
import android.os.SystemClock;

import com.google.ar.core.exceptions.CameraNotAvailableException;

public class Session {
  public static volatile Pose pose;
  public static volatile boolean cameraUnavailable;

  public Session(Context context) {
  }

  public void resume() {
  }

  public void pause() {
  }

  public void close() {
  }

  public void setCameraTextureName(int textureId) {
  }

  public Frame update() throws CameraNotAvailableException {
    if (cameraUnavailable) throw new CameraNotAvailableException();
    return new Frame(new Camera(pose), SystemClock.elapsedRealtimeNanos());
  }
}
