/*
 * Stand-in for ARCore's CameraNotAvailableException: the camera is in use or failed.
 */
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
