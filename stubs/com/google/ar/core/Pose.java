/*
 * Stand-in for ARCore's Pose: a translation and a rotation quaternion (x, y, z, w).
 */
package com.google.ar.core;

public class Pose {
  private final float[] translation;
  private final float[] rotation;

  public Pose(float[] translation, float[] rotation) {
    this.translation = translation.clone();
    this.rotation = rotation.clone();
  }

  /** Writes the column-major 4×4 matrix of the rotation followed by the translation. */
  public void toMatrix(float[] dest, int offset) {
    float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
    float[] m = {
        1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
        2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
        2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
        translation[0], translation[1], translation[2], 1
    };
    System.arraycopy(m, 0, dest, offset, 16);
  }
}
