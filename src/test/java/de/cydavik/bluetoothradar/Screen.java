/*
 * Test helper: the app started through its launch intent, with Robolectric's Bluetooth adapter
 * switched on and the scan permissions granted, and what a user does and reads on it.
 */
package de.cydavik.bluetoothradar;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

final class Screen {
  static final String[] SCAN_PERMISSIONS = {
      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
  };

  final BluetoothAdapter adapter =
      RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
  final ActivityController<RadarActivity> controller;
  final RadarActivity activity;

  Screen() throws Exception {
    shadowOf(adapter).setEnabled(true);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SCAN_PERMISSIONS);
    controller = RadarLauncher.launch();
    activity = controller.get();
  }

  Set<ScanCallback> scans() {
    return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
  }

  /** Hands every running scan one advertisement; a null name advertises none. */
  void advertise(String address, String name, int rssi) {
    byte[] text = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
    byte[] record = new byte[name == null ? 0 : text.length + 2];
    if (name != null) {
      record[0] = (byte) (text.length + 1);
      record[1] = 0x09;
      System.arraycopy(text, 0, record, 2, text.length);
    }
    ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
    for (ScanCallback callback : scans()) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Moves the clock on, running the app's tick meanwhile. */
  void pass(long millis) {
    ShadowLooper.idleMainLooper(millis, MILLISECONDS);
  }

  /** The shown views of a type, in layout order. */
  <T extends View> List<T> find(Class<T> type) {
    return find(activity.getWindow().getDecorView(), type, new ArrayList<>());
  }

  private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
    }
    return found;
  }

  List<String> shown() {
    List<String> shown = new ArrayList<>();
    for (TextView view : find(TextView.class)) shown.add(view.getText().toString());
    return shown;
  }

  TextView view(String text) {
    for (TextView view : find(TextView.class)) {
      if (view.getText().toString().equals(text)) return view;
    }
    fail("\"" + text + "\" is not shown in " + shown());
    return null;
  }

  void click(String text) {
    view(text).performClick();
  }

  /** A list row's star, body and × as the row shows them, found by the name it shows. */
  ViewGroup row(String name) {
    return (ViewGroup) view(name).getParent().getParent();
  }

  void select(String name) {
    ((View) view(name).getParent()).performClick();
  }

  /** Starts the app, scans, lets one advertiser in and selects its row. */
  static Screen selecting(String address, String name, int rssi) throws Exception {
    Screen screen = new Screen();
    screen.scan();
    screen.advertise(address, name, rssi);
    screen.pass(400);
    screen.select(name);
    return screen;
  }

  /** Presses "Scannen" and lets the first advertisements arrive. */
  void scan() {
    click("Scannen");
    pass(400);
  }
}
