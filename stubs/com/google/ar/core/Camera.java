/*
 * Stand-in for ARCore's Camera: tracking while it has a pose.
 */
package com.google.ar.core;

public class Camera {
  private final Pose pose;

  Camera(Pose pose) {
    this.pose = pose;
  }

  public TrackingState getTrackingState() {
    return pose == null ? TrackingState.PAUSED : TrackingState.TRACKING;
  }

  public Pose getPose() {
    return pose;
  }
}
