/*
 * Drives the camera-assisted direction search through the screen and checks the Bearing fit
 * directly. The screen tests select a sensor, press "Richtung suchen", then feed DirectionCamera
 * frames by setting Session's static pose and calling onDrawFrame, while Screen delivers
 * advertisements and moves the main looper's clock. The Bearing tests record synthetic walks of
 * readings, each with a strength, an x and z position and a millisecond time, then query angle
 * with a position, a facing vector and a time.
 */
package de.cydavik.bluetoothradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DirectionSearchTest {
  /**
   * The one device every screen test advertises and selects.
   */
  private static final String SENSOR = "AA:BB:CC:DD:EE:01";
  /** Upright, facing -z. */
  private static final float[] FORWARD = {0, 0, 0, 1};
  /** Lying flat, the back camera facing the floor. */
  private static final float[] FLAT = {(float) -Math.sqrt(0.5), 0, 0, (float) Math.sqrt(0.5)};

  @Before
  public void device() {
    // These device fields are static, so each test resets them to a supported, installed device
    // with no pose and a working camera instead of inheriting an earlier test's values.
    ArCoreApk.availability = ArCoreApk.Availability.SUPPORTED_INSTALLED;
    Session.pose = null;
    Session.cameraUnavailable = false;
  }

  /** Scans, selects the sensor and presses "Richtung suchen" with the camera granted. */
  private Screen search() throws Exception {
    Screen screen = Screen.selecting(SENSOR, "Sensor", -70);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    screen.click("Richtung suchen");
    return screen;
  }

  /** The render thread's frame: the camera at (x, z) with the given rotation. */
  private static void frame(DirectionCamera camera, double x, double z, float[] rotation) {
    // Height stays at 1.4 and only x and z vary; Session.update wraps this pose in a tracking
    // Camera, so each draw delivers one tracked frame.
    Session.pose = new Pose(new float[]{(float) x, 1.4f, (float) z}, rotation);
    camera.onDrawFrame(null);
  }

  @Test
  public void walkingWithTheCameraEstimatesTheDirection() throws Exception {
    Screen screen = search();
    DirectionCamera camera = screen.find(DirectionCamera.class).get(0);
    // Called directly, as the render thread would, before the first frame is drawn.
    camera.onSurfaceCreated(null, null);
    walk:
    for (int row = 0; row < 3; row++) {
      for (int column = 0; column < 3; column++) {
        // Grid positions run 0, 0.6 and 1.2 m along x and 0, -0.6 and -1.2 m along z.
        double x = column * 0.6, z = -row * 0.6;
        for (int reading = 0; reading < 5; reading++) {
          frame(camera, x, z, FORWARD);
          // Strength rises 5 dB per metre along x: at x = 1.2 it is -70 + 6 = -64 dBm.
          screen.advertise(SENSOR, "Sensor", (int) Math.round(-70 + 5 * x));
          screen.pass(250);
          // The labelled break ends the whole walk as soon as an estimate shows; the assertion
          // below lists every shown text if none ever did.
          if (screen.shown().contains("Geschätzte Richtung")) break walk;
        }
      }
    }
    assertTrue(screen.shown().toString(), screen.shown().contains("Geschätzte Richtung"));

    // Pausing removes the camera view and resuming brings it back, and ending the search removes
    // it and restores the start button.
    screen.controller.pause();
    assertTrue(screen.find(DirectionCamera.class).isEmpty());
    screen.controller.resume();
    assertFalse(screen.find(DirectionCamera.class).isEmpty());
    screen.click("Richtungssuche beenden");
    assertTrue(screen.find(DirectionCamera.class).isEmpty());
    assertTrue(screen.shown().contains("Richtung suchen"));
  }

  @Test
  public void directionSearchReportsWhatStopsIt() throws Exception {
    ArCoreApk.availability = ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    Screen screen = search();
    // Screen.view fails the test when the text is absent, so each view call is an assertion.
    screen.view("Dieses Handy unterstützt die kameragestützte Richtungssuche nicht.");
    screen.click("Richtungssuche beenden");

    ArCoreApk.availability = ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED;
    screen.click("Richtung suchen");
    screen.view("Google Play-Dienste für AR werden benötigt.");
    screen.click("Richtungssuche beenden");

    ArCoreApk.availability = ArCoreApk.Availability.SUPPORTED_INSTALLED;
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    screen.click("Richtung suchen");
    // With the camera denied, pressing the button requests it; the test answers the request as
    // denied.
    ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[]{PackageManager.PERMISSION_DENIED});
    screen.view("Erlaube die Kamera für die Richtungssuche in den Einstellungen.");
    screen.click("Richtungssuche beenden");

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    screen.click("Richtung suchen");
    DirectionCamera camera = screen.find(DirectionCamera.class).get(0);
    // Session.pose is still null from device(), so this frame's camera reports PAUSED, and after
    // 400 ms the lighting hint shows.
    camera.onDrawFrame(null);
    screen.pass(400);
    screen.view("Richte die Kamera auf einen gut beleuchteten Bereich.");

    // FLAT turns the phone -90° about x, pointing the back camera at the floor, which brings the
    // upright hint.
    frame(camera, 0, 0, FLAT);
    screen.pass(120);
    screen.view("Halte das Handy aufrecht, mit der Rückkamera nach vorn.");

    // Three seconds pass with no frame before the upright one, after which the search waits for a
    // signal.
    screen.pass(3_000);
    frame(camera, 0, 0, FORWARD);
    screen.pass(120);
    screen.view("Warte auf ein Bluetooth-Signal.");

    // Session.update now throws CameraNotAvailableException on the next frame, which shows the
    // camera message and removes the camera view.
    Session.cameraUnavailable = true;
    camera.onDrawFrame(null);
    screen.pass(120);
    screen.view("Die Kamera ist gerade nicht verfügbar.");
    assertTrue(screen.find(DirectionCamera.class).isEmpty());
  }

  /** The trial's walk: a 3×3 grid of 0.6 m steps, strength rising 5 dB a metre along x. */
  private static Bearing walked() {
    Bearing bearing = new Bearing();
    long time = 0;
    for (int row = 0; row < 3; row++) {
      for (int column = 0; column < 3; column++) {
        for (int reading = 0; reading < 5; reading++) {
          bearing.record(-70 + 5 * column * 0.6, column * 0.6, -row * 0.6, time += 250);
        }
      }
    }
    return bearing;
  }

  @Test
  public void bearingPointsTowardRisingStrengthRelativeToTheFacing() {
    Bearing bearing = walked();
    // Queried at the last reading's time: facing (0, -1) gives 0 and facing (1, 0) gives -π/2.
    assertEquals(0, bearing.angle(1.2, -1.2, 0, -1, 11_250), 1e-6);
    assertEquals(-Math.PI / 2, bearing.angle(1.2, -1.2, 1, 0, 11_250), 1e-6);
  }

  @Test
  public void bearingConfirmsOnlyAgreeingFitsOverSpreadSpotsAndLapses() {
    Bearing line = new Bearing();
    long time = 0;
    for (int spot = 0; spot < 8; spot++) {
      for (int reading = 0; reading < 5; reading++) line.record(-70 + 3 * spot * 0.6, spot * 0.6, 0, time += 250);
    }
    // Eight spots along the line z = 0, from 0 to 4.2 m, are not spread across both axes, so no
    // angle is expected.
    assertNull(line.angle(4.2, 0, 0, -1, time));

    Bearing fewer = new Bearing();
    time = 0;
    for (int spot = 0; spot < 5; spot++) {
      for (int reading = 0; reading < 5; reading++) {
        // Integer division spot / 3 gives rows 0 and 1, so the spots are (0, 0), (0.6, 0), (1.2,
        // 0), (0, -1.2) and (0.6, -1.2): five spots, fewer than the walk's nine.
        fewer.record(-70 + 5 * (spot % 3) * 0.6, (spot % 3) * 0.6, -(spot / 3) * 1.2, time += 250);
      }
    }
    assertNull(fewer.angle(0.6, -1.2, 0, -1, time));

    // Seven spots of the walk fit one axis; an eighth, far off and much stronger, fits another.
    Bearing turned = new Bearing();
    time = 0;
    for (int spot = 0; spot < 7; spot++) {
      double x = (spot % 3) * 0.6;
      for (int reading = 0; reading < 5; reading++) turned.record(-70 + 5 * x, x, -(spot / 3) * 0.6, time += 250);
    }
    // The eighth spot at (0.6, -3) reads -50 dBm, far above the -70 to -64 of the others, and the
    // query there expects no angle.
    for (int reading = 0; reading < 5; reading++) turned.record(-50, 0.6, -3, time += 250);
    assertNull(turned.angle(0.6, -3, 0, -1, time));

    Bearing bearing = walked();
    // The last fit confirmed the axis at (1.2, -1.2) at 10.75 s.
    assertNotNull(bearing.angle(1.2, -1.2, 0, -1, 10_750 + 22_000));
    // The angle still holds 22 000 ms after that confirmation and is gone 1 ms later.
    assertNull(bearing.angle(1.2, -1.2, 0, -1, 10_750 + 22_001));
    // (1.2, -0.05) lies 1.15 m from (1.2, -1.2) and still gets an angle; (1.2, 0) lies 1.2 m away
    // and gets none.
    assertNotNull(bearing.angle(1.2, -0.05, 0, -1, 11_250));
    assertNull(bearing.angle(1.2, 0, 0, -1, 11_250));
  }

  @Test
  public void sampleReadsPositionAndFacingFromThePoseMatrix() {
    float[] matrix = new float[16];
    // The quaternion is a quarter turn about y, which turns the -z facing to -x, hence fx = -1 and
    // fz = 0; x and z come from the translation and the height 1.4 is not read.
    new Pose(new float[]{0.5f, 1.4f, -2f}, new float[]{0, (float) Math.sqrt(0.5), 0, (float) Math.sqrt(0.5)}).toMatrix(matrix, 0);
    DirectionCamera.Sample sample = new DirectionCamera.Sample(matrix);
    assertEquals(0.5, sample.x, 1e-6);
    assertEquals(-2, sample.z, 1e-6);
    assertTrue(sample.upright);
    assertEquals(-1, sample.fx, 1e-6);
    assertEquals(0, sample.fz, 1e-6);

    new Pose(new float[3], FLAT).toMatrix(matrix, 0);
    // The FLAT rotation from the screen tests must read as not upright.
    assertFalse(new DirectionCamera.Sample(matrix).upright);
  }
}
