/*
 * Scans for Bluetooth LE advertisers, smooths each one's signal strength, and shows the devices as
 * a list and as dots on a circular radar with log-scaled distance rings. Scan callbacks are posted
 * to the main-thread handler, so the device maps, the selection and all views are only touched on
 * the main thread. A repeating tick refreshes the list and selection; picking a device shows a
 * warmer/colder trend relative to its strength at selection time. An optional camera-based
 * direction search feeds ARCore pose samples and fresh RSSI readings into a bearing estimate drawn
 * on the radar. Aliases, 1 m calibrations and coloured marks persist in the "radar" shared
 * preferences.
 */
package de.cydavik.bluetoothradar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scan runs only while the activity is in the foreground: onPause stops the scan and the
 * camera but keeps the requested and direction flags, so onResume can start both again.
 */
public final class RadarActivity extends Activity {
  private static final int BLE_REQUEST = 11;
  private static final int CAMERA_REQUEST = 12;

  /**
   * Bound to the main looper, so posted scan results and the tick run on the same thread as the UI
   * code that reads the maps.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Insertion order of this map decides the list order of unmarked devices and the radar drawing
   * order.
   */
  private final Map<String, Device> devices = new LinkedHashMap<>();
  /**
   * Marked device ids in the order they were marked; marked devices present in devices are listed
   * first.
   */
  private final Map<String, Mark> marks = new LinkedHashMap<>();
  /**
   * Row views cached by id, so a device keeps its views across list rebuilds.
   */
  private final Map<String, Row> rows = new HashMap<>();
  /**
   * Addresses dismissed with the row's × button; scan results for them are ignored until the scan
   * button starts a new scan.
   */
  private final Set<String> hidden = new HashSet<>();
  /**
   * The id order last laid out in list; refresh rebuilds the rows only when the new order differs.
   */
  private List<String> displayed = new ArrayList<>();
  private BluetoothLeScanner scanner;
  private ScanCallback scanCallback;
  private Device selected;
  private boolean requested;
  private boolean foreground;
  private FrameLayout root;
  private ScrollView scroll;
  private LinearLayout content;
  private LinearLayout list;
  private LinearLayout selection;
  private RadarView radar;
  private TextView status;
  private TextView selectedName;
  private TextView trend;
  private TextView strengthText;
  private TextView directionStatus;
  private TextView count;
  private TextView empty;
  private Button scanButton;
  private Button distanceButton;
  private Button directionButton;
  private Button markManager;
  private SharedPreferences prefs;
  private Session arSession;
  private DirectionCamera camera;
  private boolean direction;
  private boolean installRequested;
  private boolean blePermissionPending;
  private boolean cameraPermissionPending;
  private boolean cameraDenied;
  private String directionMessage = "";
  /**
   * Bearing state; startFx and startFz hold the heading captured with the first recorded sample,
   * and 0,0 means none yet.
   */
  private Bearing bearing = new Bearing();
  private double startFx;
  private double startFz;
  private long lastBearingSample;
  /**
   * Estimated direction of the selected device in radians, or null when there is no estimate; the
   * radar reads it.
   */
  private Double angle;
  private long lastTracking;
  /**
   * Signal percent when the current selection began; the trend is measured against it, and null
   * means it is taken at the next live sample.
   */
  private Integer baseline;
  /**
   * Trend colour, also used by the radar for the selected dot.
   */
  private int focusColor = GREEN;
  /**
   * Set while ARCore availability is still being determined; updateDirection retries
   * beginDirection once nextArCheck has passed.
   */
  private boolean arPending;
  private long nextArCheck;

  /**
   * Runs every 120 ms while in the foreground. Every third frame (about every 360 ms) it does a
   * full refresh; on the other frames it only updates the selection panel and radar, and only
   * while direction search is active.
   */
  private final Runnable tick = new Runnable() {
    private int frame;

    @Override
    public void run() {
      // Stops the loop after onPause; onResume posts it again.
      if (!foreground) return;
      updateDirection();
      if (++frame % 3 == 0) refresh();
      else if (direction) {
        refreshSelection(SystemClock.elapsedRealtime());
        radar.invalidate();
      }
      handler.postDelayed(this, 120);
    }
  };

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    prefs = getSharedPreferences("radar", MODE_PRIVATE);
    loadMarks();
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);

    root = new FrameLayout(this);
    root.setBackgroundColor(BG);

    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    root.addView(scroll);

    content = column();
    content.setPadding(dp(13), dp(12), dp(13), dp(18));
    scroll.addView(content);

    LinearLayout heading = line();
    heading.addView(text("Bluetooth-Radar", 24, Color.WHITE, true), weight());
    scanButton = control("Scannen", BG);
    scanButton.setBackground(surface(GREEN, 24));
    // Toggles scanning. Stopping also clears all devices and the selection; starting clears the
    // hidden set so dismissed devices can reappear.
    scanButton.setOnClickListener(v -> {
      if (requested) {
        requested = false;
        stopScan();
        devices.clear();
        clearSelection();
        status.setText("Bereit zum Scannen");
      } else {
        hidden.clear();
        requested = true;
        beginScan();
      }
      refresh();
    });
    heading.addView(scanButton);
    content.addView(heading);

    status = text("Bereit zum Scannen", 15, GREY, false);
    content.addView(status);

    radar = new RadarView();
    content.addView(radar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView reading = text("Innen stark · Mitte mittel · Außen schwach\nMeter grob geschätzt", 14, GREY, false);
    reading.setGravity(Gravity.CENTER);
    content.addView(reading);

    selection = column();
    selection.setBackground(surface(PANEL, 16));
    selection.setPadding(dp(12), dp(4), dp(12), dp(8));
    addSpaced(content, selection, 10);

    LinearLayout selectedHeader = line();
    selectedName = text("", 19, Color.WHITE, true);
    selectedName.setMaxLines(2);
    selectedName.setEllipsize(TextUtils.TruncateAt.END);
    selectedHeader.addView(selectedName, weight());
    Button rename = control("Name ändern", GREEN);
    rename.setOnClickListener(v -> renameSelectedDevice());
    selectedHeader.addView(rename);
    Button close = control("×", GREY);
    close.setContentDescription("Gerätesuche schließen");
    close.setOnClickListener(v -> {
      clearSelection();
      refresh();
    });
    selectedHeader.addView(close);
    selection.addView(selectedHeader);

    trend = text("", 24, GREEN, true);
    strengthText = text("", 14, GREY, false);
    selection.addView(trend);
    selection.addView(strengthText);

    LinearLayout tools = line();
    directionButton = control("Richtung suchen", GREEN);
    // Starting only sets the flag and asks beginDirection; it may instead wait for permission,
    // install or availability, reported through directionMessage.
    directionButton.setOnClickListener(v -> {
      if (direction) stopDirection();
      else {
        direction = true;
        beginDirection();
      }
      refreshSelection(SystemClock.elapsedRealtime());
    });
    tools.addView(directionButton, weight());
    distanceButton = control("Distanz", GREEN);
    distanceButton.setOnClickListener(v -> distanceOptions());
    tools.addView(distanceButton);
    selection.addView(tools);

    directionStatus = text("", 14, GREY, false);
    selection.addView(directionStatus);

    LinearLayout header = line();
    count = text("Geräte  0", 18, Color.WHITE, true);
    header.addView(count, weight());
    markManager = control("Markierungen", GREEN);
    markManager.setOnClickListener(v -> manageMarks());
    header.addView(markManager);
    addSpaced(content, header, 8);
    empty = text("", 15, GREY, false);
    content.addView(empty);
    list = column();
    content.addView(list);

    setContentView(root);
    refresh();
  }

  @Override
  public void onResume() {
    super.onResume();
    foreground = true;
    // Resumes a scan or direction search that was active before the pause.
    if (requested) beginScan();
    if (direction) beginDirection();
    handler.post(tick);
  }

  @Override
  public void onPause() {
    foreground = false;
    handler.removeCallbacks(tick);
    // The device map is kept, so entries survive a short pause; refresh drops them later if they
    // are not seen again within 15 s.
    stopScan();
    closeCamera();
    super.onPause();
  }

  private boolean granted(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private void beginScan() {
    // Returns when a scan is already running or a permission dialog is still open, so repeated
    // calls (tick, onResume, the button) start only one scan.
    if (!foreground || scanner != null || blePermissionPending) return;
    List<String> missing = new ArrayList<>();
    // Without fine location, both coarse and fine location are requested together.
    if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
      missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
      missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    // The Bluetooth scan and connect runtime permissions exist only from API 31 on.
    if (Build.VERSION.SDK_INT >= 31) {
      if (!granted(Manifest.permission.BLUETOOTH_SCAN)) missing.add(Manifest.permission.BLUETOOTH_SCAN);
      if (!granted(Manifest.permission.BLUETOOTH_CONNECT)) missing.add(Manifest.permission.BLUETOOTH_CONNECT);
    }
    if (!missing.isEmpty()) {
      status.setText("Bluetooth- und Standortberechtigung für die Suche erlauben.");
      // Blocks further beginScan calls until onRequestPermissionsResult clears the flag and
      // retries.
      blePermissionPending = true;
      requestPermissions(missing.toArray(new String[0]), BLE_REQUEST);
      return;
    }
    try {
      BluetoothManager manager = getSystemService(BluetoothManager.class);
      BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
      if (adapter == null || !adapter.isEnabled()) {
        requested = false;
        status.setText("Bluetooth einschalten und erneut scannen.");
        return;
      }
      scanner = adapter.getBluetoothLeScanner();
      if (scanner == null) {
        requested = false;
        status.setText("Bluetooth-Scan ist auf diesem Gerät nicht verfügbar.");
        return;
      }
      // Results arrive off the UI thread and are posted to the handler; the check scanCallback ==
      // this drops results from a callback that stopScan has already replaced or cleared.
      scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          handler.post(() -> {
            if (scanCallback == this && foreground && requested) RadarActivity.this.accept(result);
          });
        }

        @Override
        public void onScanFailed(int errorCode) {
          handler.post(() -> {
            if (scanCallback == this) {
              stopScan();
              requested = false;
              status.setText("Bluetooth-Scan fehlgeschlagen (" + errorCode + ").");
            }
          });
        }
      };
      // Null filters mean every advertiser is reported; low-latency mode gives the most frequent
      // results.
      scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
      status.setText("Bluetooth-Scan läuft");
    } catch (RuntimeException failure) {
      stopScan();
      requested = false;
      status.setText("Bluetooth-Scan konnte nicht gestartet werden.");
    }
  }

  private void stopScan() {
    // Fields are cleared before stopScan is called, so any result still queued on the handler
    // fails the callback identity check.
    BluetoothLeScanner activeScanner = scanner;
    ScanCallback callback = scanCallback;
    scanner = null;
    scanCallback = null;
    if (activeScanner != null && callback != null) {
      try {
        activeScanner.stopScan(callback);
      } catch (RuntimeException ignored) {
      }
    }
  }

  private void accept(ScanResult result) {
    int rssi = result.getRssi();
    // Only RSSI values from -127 to -1 dBm are accepted; other values are ignored.
    if (rssi < -127 || rssi >= 0) return;
    String address = result.getDevice().getAddress();
    // Hidden addresses are dropped before any state changes, so they do not come back in the list
    // or the radar.
    if (hidden.contains(address)) return;
    Device device = devices.get(address);
    if (device == null) {
      // When the selected device reappears after being pruned, its old object is reused, so
      // smoothing state and the selection stay linked to the same instance.
      device = selected != null && selected.id.equals(address) ? selected : new Device(address);
      devices.put(address, device);
    }
    ScanRecord record = result.getScanRecord();
    String name = record == null ? null : record.getDeviceName();
    if (name == null || name.trim().isEmpty()) {
      try {
        name = result.getDevice().getName();
      } catch (SecurityException ignored) {
      }
    }
    // The advertised name is preferred, then the adapter's cached name; a blank name never
    // overwrites a known one.
    if (name != null && !name.trim().isEmpty()) device.name = name.trim();

    long now = SystemClock.elapsedRealtime();
    long age = now - device.sampled;
    device.seen = now;
    // seen and the name are updated for every result, but strength is sampled at most every 200 ms
    // per device.
    if (device.sampled >= 0 && age < 200) return;
    // Exponential smoothing, weighted by the time since the last sample.
    double blend = device.sampled < 0 || age >= 5_000 ? 1.0 : 1.0 - Math.exp(-age / 900.0);
    device.strength += (rssi - device.strength) * blend;
    device.raw = rssi;
    device.sampled = now;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Pending flags are cleared for every result so a later beginScan or beginDirection can ask
    // again.
    if (requestCode == BLE_REQUEST) blePermissionPending = false;
    if (requestCode == CAMERA_REQUEST) cameraPermissionPending = false;
    if (requestCode == BLE_REQUEST && requested) {
      // An empty result array, as when the dialog is cancelled, counts as denied.
      boolean ready = grantResults.length > 0;
      for (int result : grantResults) ready &= result == PackageManager.PERMISSION_GRANTED;
      if (ready) beginScan();
      else {
        requested = false;
        status.setText("Bluetooth und genauer Standort müssen für die Suche erlaubt sein.");
      }
    } else if (requestCode == CAMERA_REQUEST && direction) {
      // A denial sets cameraDenied so beginDirection does not keep asking while direction search
      // stays on.
      if (granted(Manifest.permission.CAMERA)) beginDirection();
      else {
        cameraDenied = true;
        directionMessage = "Erlaube die Kamera für die Richtungssuche in den Einstellungen.";
      }
    }
    refresh();
  }

  private void refresh() {
    long now = SystemClock.elapsedRealtime();
    Iterator<Device> stale = devices.values().iterator();
    while (stale.hasNext()) if (now - stale.next().seen > 15_000) stale.remove();
    scanButton.setText(requested ? "Stopp" : "Scannen");
    List<String> ordered = new ArrayList<>();
    // Marked devices come first in mark order, then the rest in first-seen order.
    for (String id : marks.keySet()) if (devices.containsKey(id)) ordered.add(id);
    for (String id : devices.keySet()) if (!marks.containsKey(id)) ordered.add(id);
    // Rows are detached and re-added only when order or membership changed; otherwise only their
    // texts are updated, which keeps the list from flickering on every tick.
    if (!ordered.equals(displayed)) {
      list.removeAllViews();
      // Rows of devices that are no longer listed are dropped from the cache; every listed id then
      // has a row, so the get below is non-null.
      rows.keySet().retainAll(ordered);
      for (String id : ordered) {
        Row row = rows.get(id);
        if (row == null) {
          row = new Row(id);
          rows.put(id, row);
        }
        addSpaced(list, row.layout, 7);
      }
      displayed = ordered;
    }
    for (String id : ordered) rows.get(id).update(devices.get(id), now);
    count.setText("Geräte  " + ordered.size());
    markManager.setVisibility(marks.isEmpty() ? View.GONE : View.VISIBLE);
    empty.setVisibility(ordered.isEmpty() ? View.VISIBLE : View.GONE);
    if (ordered.isEmpty()) {
      empty.setText(!requested
          ? "Tippe auf „Scannen“, um Geräte zu suchen."
          : hidden.isEmpty()
          ? "Suche nach Bluetooth-LE-Signalen …"
          : "Ausgeblendete Geräte erscheinen beim nächsten Scan wieder.");
    }
    refreshSelection(now);
    radar.invalidate();
  }

  private void select(Device device) {
    // Switching to a different device ends direction search, since its bearing data belongs to the
    // old target.
    if (selected == null || !selected.id.equals(device.id)) stopDirection();
    selected = device;
    // A stale device gets no baseline yet; refreshSelection sets it from the first live sample.
    baseline = device.fresh(SystemClock.elapsedRealtime()) ? device.percent() : null;
    refresh();
    // Posted so the scroll runs after layout, bringing the radar into view.
    scroll.post(() -> scroll.smoothScrollTo(0, radar.getTop()));
  }

  private void clearSelection() {
    selected = null;
    baseline = null;
    stopDirection();
  }

  private void refreshSelection(long time) {
    selection.setVisibility(selected == null ? View.GONE : View.VISIBLE);
    if (selected == null) return;
    selectedName.setText(displayName(selected.id, selected.name));
    boolean alive = selected.fresh(time) && devices.containsKey(selected.id);
    // When the selected device is alive, its trend compares the current percent with the baseline.
    if (alive && baseline == null) baseline = selected.percent();
    focusColor = GREEN;
    if (alive) {
      // A change of at least 2 percentage points counts as warmer or colder. Example: baseline 40,
      // now 45 gives "+5 Wärmer" in red; 39 gives "0 Etwa gleich".
      int comparison = selected.percent() - baseline;
      if (comparison >= 2) {
        trend.setText("+" + comparison + "  Wärmer");
        focusColor = RED;
      } else if (comparison <= -2) {
        trend.setText("−" + (-comparison) + "  Kälter");
        focusColor = BLUE;
      } else {
        trend.setText("0  Etwa gleich");
      }
      strengthText.setText("Prozentpunkte seit Auswahl · Signal " + selected.percent() + " %");
    } else {
      trend.setText("Warte auf ein Signal");
      strengthText.setText("");
    }
    trend.setTextColor(focusColor);
    directionButton.setText(direction ? "Richtungssuche beenden" : "Richtung suchen");
    directionStatus.setVisibility(direction ? View.VISIBLE : View.GONE);
    if (direction) directionStatus.setText(directionMessage);
  }

  private String displayName(String id, String scanned) {
    // A saved alias wins over the scanned name; without one the scanned name is returned.
    return prefs.getString("alias:" + id, scanned);
  }

  private void renameSelectedDevice() {
    if (selected == null) return;
    Device device = selected;
    String key = "alias:" + device.id;
    String alias = prefs.getString(key, "");
    EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
    input.setHint(device.name);
    input.setContentDescription("Eigener Gerätename");
    input.setText(alias);
    input.setSelectAllOnFocus(true);
    FrameLayout frame = new FrameLayout(this);
    frame.setPadding(dp(20), 0, dp(20), 0);
    frame.addView(input, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle("Gerätename")
        .setView(frame)
        .setPositiveButton("Speichern", (dialog, which) -> {
          String next = input.getText().toString().trim();
          // An empty entry deletes the alias, which falls back to the scanned name.
          if (next.isEmpty()) prefs.edit().remove(key).apply();
          else prefs.edit().putString(key, next).apply();
          refresh();
        })
        .setNegativeButton("Abbrechen", null);
    // Reset is offered only when an alias already exists.
    if (!alias.isEmpty()) builder.setNeutralButton("Zurücksetzen", (dialog, which) -> {
      prefs.edit().remove(key).apply();
      refresh();
    });
    AlertDialog dialog = builder.create();
    input.requestFocus();
    // Keeps the keyboard open as soon as the dialog appears.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    dialog.show();
  }

  private void distanceOptions() {
    if (selected == null) return;
    Device device = selected;
    PopupMenu popup = new PopupMenu(this, distanceButton);
    // Calibration is disabled unless the device was seen within the last 3 s; the click handler
    // checks again, since the menu may stay open.
    popup.getMenu().add(0, 1, 0, "Bei 1 m kalibrieren").setEnabled(device.fresh(SystemClock.elapsedRealtime()));
    // Reverting to the default is offered only when a calibration is stored.
    if (prefs.contains("meter:" + device.id)) {
      popup.getMenu().add(0, 2, 1, "Standardwert verwenden");
    }
    popup.setOnMenuItemClickListener(item -> {
      if (item.getItemId() == 1) {
        if (device.fresh(SystemClock.elapsedRealtime())) {
          // The current smoothed strength becomes this device's 1 m reference, which radius reads
          // in place of -59 dBm.
          prefs.edit().putFloat("meter:" + device.id, (float) device.strength).apply();
        }
      } else {
        // Only item 2 reaches this branch.
        prefs.edit().remove("meter:" + device.id).apply();
      }
      radar.invalidate();
      return true;
    });
    popup.show();
  }

  private double radius(Device device) {
    // Default 1 m reference is -59 dBm unless a calibration is stored.
    double reference = prefs.getFloat("meter:" + device.id, -59f);
    // Log-distance model with factor 22. Example: reference -59, strength -81 gives 10^(22/22) =
    // 10 m.
    double meters = Math.pow(10.0, (reference - device.strength) / 22.0);
    // Linear below 1 m, logarithmic beyond so that the rings sit at 1, 2, 4 and 8 m.
    if (!(meters < 1.0)) meters = Math.log(meters) / Math.log(2.0) + 1.0;
    // Maps to a fraction of the radar radius, one ring per quarter. 1 m gives 0.25, 4 m gives
    // log2(4)+1 = 3 and 0.75, 10 m gives 4.32 and is clamped to 0.98; 0.5 m gives 0.125.
    return Math.max(0.04, Math.min(0.98, meters / 4.0));
  }

  private void loadMarks() {
    try {
      // A parse error stops loading at the bad entry; marks read before it stay loaded.
      JSONArray array = new JSONArray(prefs.getString("marks", "[]"));
      for (int i = 0; i < array.length(); i++) {
        JSONObject item = array.getJSONObject(i);
        int slot = item.getInt("slot");
        // Entries with a negative slot are skipped.
        if (slot >= 0) marks.put(item.getString("id"), new Mark(item.getString("name"), slot));
      }
    } catch (JSONException ignored) {
    }
  }

  private void saveMarks() {
    JSONArray array = new JSONArray();
    for (Map.Entry<String, Mark> entry : marks.entrySet()) {
      JSONObject object = new JSONObject();
      try {
        object.put("id", entry.getKey());
        object.put("name", entry.getValue().name);
        object.put("slot", entry.getValue().slot);
        array.put(object);
      } catch (JSONException ignored) {
      }
    }
    prefs.edit().putString("marks", array.toString()).apply();
    refresh();
  }

  private void toggleMark(String id) {
    if (marks.remove(id) == null) {
      Device device = devices.get(id);
      if (device == null) return;
      int slot = 0;
      // A new mark takes one more than the highest slot in use. Example: slots 0, 1 and 2 with 1
      // removed gives slot 3, so existing colours never change.
      for (Mark mark : marks.values()) slot = Math.max(slot, mark.slot + 1);
      // The mark keeps the scanned name, used in the manager while the device is absent.
      marks.put(id, new Mark(device.name, slot));
    }
    saveMarks();
  }

  private void manageMarks() {
    List<String> ids = new ArrayList<>(marks.keySet());
    String[] names = new String[ids.size()];
    for (int i = 0; i < ids.size(); i++) {
      String id = ids.get(i);
      Device device = devices.get(id);
      // Absent devices are listed by the name stored with their mark, then any alias.
      names[i] = displayName(id, device == null ? marks.get(id).name : device.name);
    }
    new AlertDialog.Builder(this)
        .setTitle("Markierung entfernen")
        .setItems(names, (dialog, which) -> {
          // ids is captured with the names, so the tapped index matches the dialog's order.
          marks.remove(ids.get(which));
          saveMarks();
        })
        .setNegativeButton("Fertig", null)
        .show();
  }

  private void beginDirection() {
    if (!foreground || !direction || arSession != null) return;
    try {
      ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(this);
      // Transient availability means the check has not finished; the tick calls this method again
      // after 700 ms.
      if (availability.isTransient()) {
        arPending = true;
        nextArCheck = SystemClock.elapsedRealtime() + 700;
        directionMessage = "ARCore-Kompatibilität wird geprüft …";
        return;
      }
      arPending = false;
      if (!availability.isSupported()) {
        directionMessage = "Dieses Handy unterstützt die kameragestützte Richtungssuche nicht.";
        return;
      }
      // The permission dialog is shown only once; after a denial nothing more is requested until
      // direction search restarts.
      if (!granted(Manifest.permission.CAMERA)) {
        if (!cameraPermissionPending && !cameraDenied) {
          cameraPermissionPending = true;
          requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
        return;
      }
      // The install prompt may be user-requested only on the first call; on INSTALL_REQUESTED the
      // flow returns and resumes from onResume.
      ArCoreApk.InstallStatus install = ArCoreApk.getInstance().requestInstall(this, !installRequested);
      if (install == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
        installRequested = true;
        directionMessage = "Google Play-Dienste für AR werden benötigt.";
        return;
      }
      // Needs the camera permission and ARCore checks above to have passed.
      arSession = new Session(this);
      arSession.resume();
      camera = new DirectionCamera(this, arSession);
      // The camera view is 1×1 px in the bottom-right corner; it supplies samples without being
      // seen.
      FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(1, 1, Gravity.END | Gravity.BOTTOM);
      root.addView(camera, placement);
      directionMessage = "Kamera wird vorbereitet …";
    } catch (Exception | LinkageError failure) {
      closeCamera();
      directionMessage = "ARCore konnte nicht gestartet werden. Prüfe Google Play-Dienste für AR.";
    }
  }

  private void closeCamera() {
    if (camera != null) {
      camera.onPause();
      root.removeView(camera);
      camera = null;
    }
    if (arSession != null) {
      arSession.pause();
      arSession.close();
      arSession = null;
    }
    // All bearing state is dropped with the session; a new session starts a fresh estimate.
    bearing = new Bearing();
    startFx = 0;
    startFz = 0;
    lastBearingSample = 0;
    lastTracking = 0;
    angle = null;
  }

  private void stopDirection() {
    direction = false;
    arPending = false;
    installRequested = false;
    cameraDenied = false;
    directionMessage = "";
    closeCamera();
  }

  private void updateDirection() {
    if (!direction || selected == null) return;
    long now = SystemClock.elapsedRealtime();
    // Retries the pending ARCore availability check.
    if (arPending && now >= nextArCheck) beginDirection();
    if (camera == null) return;
    angle = null;
    // cameraFailed, set by DirectionCamera, closes the session; it is not reopened until direction
    // search restarts or onResume runs.
    if (camera.cameraFailed) {
      closeCamera();
      directionMessage = "Die Kamera ist gerade nicht verfügbar.";
      return;
    }
    DirectionCamera.Sample sample = camera.sample;
    // Samples older than 750 ms count as lost tracking.
    if (sample == null || now - sample.time > 750) {
      directionMessage = "Richte die Kamera auf einen gut beleuchteten Bereich.";
      return;
    }
    // After a tracking gap of 1 s or more, positions from the old tracking run are discarded with
    // a new Bearing and start heading.
    if (lastTracking > 0 && now - lastTracking >= 1_000) {
      bearing = new Bearing();
      startFx = 0;
      startFz = 0;
    }
    lastTracking = now;
    // lastTracking is set before this check, so holding the phone flat does not count as a
    // tracking gap.
    if (!sample.upright) {
      directionMessage = "Halte das Handy aufrecht, mit der Rückkamera nach vorn.";
      return;
    }
    if (!selected.fresh(now)) {
      directionMessage = "Warte auf ein Bluetooth-Signal.";
      return;
    }

    // Recording is allowed only while the phone faces roughly as it did at the first sample: the
    // dot product of start and current heading must reach 0.72.
    boolean stableAngle = (startFx == 0 && startFz == 0) || startFx * sample.fx + startFz * sample.fz >= 0.72;
    // Each BLE sample is recorded once, and only if it is less than 500 ms old, so a stale reading
    // is not paired with a new position.
    if (stableAngle && now - selected.sampled < 500 && selected.sampled > lastBearingSample) {
      lastBearingSample = selected.sampled;
      if (startFx == 0 && startFz == 0) {
        startFx = sample.fx;
        startFz = sample.fz;
      }
      // The unsmoothed RSSI is paired with the current camera position.
      bearing.record(selected.raw, sample.x, sample.z, selected.sampled);
    }
    // The angle is computed every tick from the current position and heading, even when nothing
    // new was recorded.
    angle = bearing.angle(sample.x, sample.z, sample.fx, sample.fz, now);
    directionMessage = angle != null
        ? "Geschätzte Richtung"
        : stableAngle
        ? "Geh langsam vor und seitwärts. Halte das Handy weiter nach vorn."
        : "Richte das Handy zum Messen wieder ungefähr wie am Start aus.";
  }

  private int dp(int value) {
    // Converts density-independent pixels to pixels with rounding; at density 2.75, 44 dp gives
    // 121 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private LinearLayout line() {
    LinearLayout layout = new LinearLayout(this);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  private LinearLayout.LayoutParams weight() {
    return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
  }

  private void addSpaced(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(topDp);
    parent.addView(child, params);
  }

  private GradientDrawable surface(int color, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    return drawable;
  }

  private TextView text(String value, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
  }

  private Button control(String label, int color) {
    Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
    button.setText(label);
    button.setTextColor(color);
    button.setTextSize(15);
    button.setAllCaps(false);
    // Each minimum is set both on TextView and on View, keeping every button at least 44 dp in
    // both directions.
    button.setMinWidth(dp(44));
    button.setMinimumWidth(dp(44));
    button.setMinHeight(dp(44));
    button.setMinimumHeight(dp(44));
    button.setPadding(dp(7), 0, dp(7), 0);
    return button;
  }

  /**
   * Per-address scan state. strength is the smoothed RSSI in dBm, raw the last sampled reading,
   * sampled the time of that reading, and seen the time of the last result.
   */
  private static final class Device {
    final String id;
    String name;
    double strength;
    int raw;
    /**
     * -1 marks "never sampled", so the first reading is taken without blending.
     */
    long sampled = -1;
    long seen;

    Device(String id) {
      this.id = id;
      // Placeholder built from the last five characters of the address without colons;
      // "AA:BB:CC:DD:EE:FF" gives "Unbekannt · EEFF".
      name = "Unbekannt · " + id.substring(Math.max(0, id.length() - 5)).replace(":", "");
    }

    int percent() {
      // Maps -100 dBm to 0 % and -38 dBm to 100 %, clamped; -69 dBm gives 50 %.
      double ratio = Math.max(0, Math.min(1, (strength + 100) / 62.0));
      return (int) Math.round(ratio * 100);
    }

    boolean fresh(long now) {
      // Fresh means any result within the last 3 s.
      return now - seen <= 3_000;
    }
  }

  private static final class Mark {
    final String name;
    final int slot;

    Mark(String name, int slot) {
      this.name = name;
      this.slot = slot;
    }

    int color() {
      if (slot < MARK_COLORS.length) return MARK_COLORS[slot];
      // Beyond the fixed palette, hues step by 222.49° modulo 360; slot 7 gives 117.43°.
      return Color.HSVToColor(new float[]{(slot * 222.49f) % 360f, 0.62f, 1f});
    }
  }

  /**
   * One list row: star toggles the mark, tapping the body selects, × hides the device until the
   * next scan.
   */
  private final class Row {
    final LinearLayout layout = line();
    final Button star;
    final TextView name;
    final TextView signal;

    Row(String id) {
      layout.setBackground(surface(PANEL, 12));
      star = control("☆", GREY);
      star.setOnClickListener(v -> toggleMark(id));
      layout.addView(star, new LinearLayout.LayoutParams(dp(44), dp(50)));
      LinearLayout body = column();
      body.setPadding(dp(3), dp(7), dp(7), dp(7));
      body.setMinimumHeight(dp(50));
      body.setGravity(Gravity.CENTER_VERTICAL);
      body.setOnClickListener(v -> {
        Device device = devices.get(id);
        if (device != null) select(device);
      });
      body.setFocusable(true);
      name = text("", 15, Color.WHITE, true);
      name.setMaxLines(2);
      name.setEllipsize(TextUtils.TruncateAt.END);
      signal = text("", 13, GREY, false);
      body.addView(name);
      body.addView(signal);
      layout.addView(body, weight());
      Button hide = control("×", GREY);
      hide.setContentDescription("Gerät bis zum nächsten Scan ausblenden");
      hide.setOnClickListener(v -> {
        // Added to hidden before removal so the next scan result does not add it straight back.
        hidden.add(id);
        devices.remove(id);
        if (selected != null && id.equals(selected.id)) clearSelection();
        refresh();
      });
      layout.addView(hide, new LinearLayout.LayoutParams(dp(44), dp(50)));
    }

    void update(Device device, long now) {
      // Takes the device from refresh, which passes only listed ids, so device is non-null.
      boolean currentTarget = selected != null && selected.id.equals(device.id);
      String label = displayName(device.id, device.name);
      name.setText(label);
      name.setTextColor(currentTarget ? GREEN : Color.WHITE);
      // Bands use the smoothed dBm: -60 and above is strong, down to -78 medium, below that weak.
      String band = device.strength >= -60 ? "Stark" : device.strength >= -78 ? "Mittel" : "Schwach";
      String reading = device.fresh(now)
          ? band + " · " + Math.round(device.strength) + " dBm"
          : "Signal gerade nicht aktualisiert";
      // When an alias is shown, the scanned name is prefixed so both stay visible.
      signal.setText(label.equals(device.name) ? reading : device.name + " · " + reading);
      Mark mark = marks.get(device.id);
      star.setText(mark == null ? "☆" : "★");
      star.setTextColor(mark == null ? GREY : mark.color());
      star.setContentDescription(mark == null ? label + " markieren" : "Markierung für " + label + " entfernen");
    }
  }

  /**
   * Draws the radar: gradient disk, spokes, rings at 1, 2, 4 and 8 m, a dot per device at a
   * hash-derived angle, and the selected device with an animated distance.
   */
  private final class RadarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DashPathEffect guide = new DashPathEffect(new float[]{dp(4), dp(4)}, 0);
    private double animatedRadius;
    private String animatedId;
    private long previousFrame;

    RadarView() {
      super(RadarActivity.this);
      setContentDescription("Bluetooth-Radar. Entfernung geschätzt. Ringe bei 1, 2, 4 und 8 Metern.");
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      // Height follows the width, so the radar is always square.
      int size = MeasureSpec.getSize(widthSpec);
      setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float cx = getWidth() / 2f;
      float cy = getHeight() / 2f;
      float radius = Math.min(cx, cy) - dp(7);
      if (radius <= 0) return;

      paint.setStyle(Paint.Style.FILL);
      paint.setShader(new RadialGradient(cx, cy, radius, 0xff13432f, BG, Shader.TileMode.CLAMP));
      canvas.drawCircle(cx, cy, radius, paint);
      paint.setShader(null);

      paint.setStrokeWidth(dp(1));
      paint.setColor(0x2876ffba);
      // Four diameters at 45° steps give eight spokes.
      for (int i = 0; i < 4; i++) {
        double angle = i * Math.PI / 4;
        float dx = (float) Math.cos(angle) * radius;
        float dy = (float) Math.sin(angle) * radius;
        canvas.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, paint);
      }

      for (int i = 1; i <= 4; i++) {
        float ring = radius * i / 4f;
        paint.setColor(i == 4 ? 0x8776ffba : 0x5276ffba);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, ring, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(GREEN);
        paint.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        paint.setTextSize(dp(12));
        paint.setTextAlign(Paint.Align.CENTER);
        // Labels sit at each ring's left edge, centred vertically by half of ascent plus descent.
        canvas.drawText(Integer.toString(1 << (i - 1)), cx - ring,
            cy - (paint.ascent() + paint.descent()) / 2f, paint);
      }

      paint.setColor(GREEN);
      canvas.drawCircle(cx, cy, dp(2), paint);

      long now = SystemClock.elapsedRealtime();
      for (Device device : devices.values()) {
        // The selected device is drawn last with its own marker.
        if (device == selected) continue;
        Mark mark = marks.get(device.id);
        float distance = (float) radius(device) * radius;
        double angle = defaultAngle(device);
        paint.setColor(mark == null ? GREEN : mark.color());
        // Stale devices use alpha 88; with a selection, fresh unmarked devices are dimmed to 92
        // and marked ones stay opaque.
        paint.setAlpha(device.fresh(now) ? selected != null && mark == null ? 92 : 255 : 88);
        canvas.drawCircle(cx + (float) Math.cos(angle) * distance,
            cy + (float) Math.sin(angle) * distance, dp(mark == null ? 3 : 4), paint);
      }

      if (selected != null && devices.containsKey(selected.id)) {
        double target = radius(selected);
        // A newly selected device jumps to its position; afterwards the radius eases toward the
        // target.
        if (!selected.id.equals(animatedId)) {
          animatedRadius = target;
          animatedId = selected.id;
        } else {
          double elapsed = now - previousFrame;
          // Exponential approach with a 115 ms time constant; a 16 ms frame moves 1 - e^(-16/115)
          // ≈ 13 % of the gap.
          animatedRadius += (target - animatedRadius) * (1 - Math.exp(-elapsed / 115.0));
        }
        previousFrame = now;
        // Keeps requesting frames until the animated radius is within 0.001 of the target.
        if (Math.abs(target - animatedRadius) > 0.001) postInvalidateOnAnimation();

        float distance = radius * (float) animatedRadius;
        // In direction mode with no estimate, the marker sits straight up and no guide line is
        // drawn.
        double angle = direction
            ? RadarActivity.this.angle == null ? -Math.PI / 2 : RadarActivity.this.angle
            : defaultAngle(selected);
        float x = cx + (float) Math.cos(angle) * distance;
        float y = cy + (float) Math.sin(angle) * distance;
        int focusAlpha = selected.fresh(now) ? 255 : 88;
        paint.setColor(focusColor);
        if (!direction || RadarActivity.this.angle != null) {
          paint.setAlpha(focusAlpha * 2 / 3);
          paint.setStrokeWidth(dp(2));
          paint.setPathEffect(guide);
          canvas.drawLine(cx, cy, x, y, paint);
          paint.setPathEffect(null);
        }
        paint.setAlpha(focusAlpha / 4);
        canvas.drawCircle(x, y, dp(15), paint);
        paint.setAlpha(focusAlpha);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, dp(15), paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, dp(6), paint);
      } else {
        animatedId = null;
      }
      paint.setAlpha(255);
    }

    /**
     * Stable angle per address: the hash, read as unsigned, is scaled to [0, 2π); hash -1 gives
     * 4294967295 and an angle just under 2π.
     */
    private double defaultAngle(Device device) {
      return Integer.toUnsignedLong(device.id.hashCode()) * Math.PI * 2 / 4_294_967_296.0;
    }
  }

  /**
   * Palette used by views and drawing; each colour is ARGB with full alpha.
   */
  private static final int BG = 0xff05100e;
  private static final int PANEL = 0xff0c201a;
  private static final int GREEN = 0xff76ffba;
  private static final int GREY = 0xffa4b8af;
  private static final int RED = 0xffff646a;
  private static final int BLUE = 0xff68baff;
  /**
   * First seven mark colours by slot; higher slots use generated hues.
   */
  private static final int[] MARK_COLORS = {
      0xffff646a, 0xffffd654, 0xff68baff, 0xffd18cff, 0xffffa04d, 0xff70eae8, 0xffff94cc
  };
}
