/*
 * Exercises RadarActivity through Screen as a user would: scanning with and without permissions or
 * Bluetooth, the device list's strength labels, hiding, marking and ageing out rows, the trend of
 * a selected device, renaming and the one-metre distance reference. Advertisements reach
 * Robolectric's scanner callbacks through Screen.advertise, and Screen.pass moves the main
 * looper's clock so the app's timed refresh runs. Persistent results are read back from the
 * "radar" preferences, keyed "alias:" or "meter:" plus the address, and "marks" holding a JSON
 * array.
 */
package de.cydavik.bluetoothradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.le.ScanSettings;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
  private static final String SENSOR = "AA:BB:CC:DD:EE:01";
  private static final String TAG = "AA:BB:CC:DD:EE:02";

  /**
   * The preferences file in which these tests find the aliases, distance references and marks the
   * app stores.
   */
  private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("radar", 0);

  @Test
  public void startShowsRadarScreen() throws Exception {
    Screen screen = new Screen();
    // shown() holds whole texts, so each must match exactly, including the two spaces in "Geräte
    // 0".
    assertTrue(screen.shown().containsAll(Arrays.asList(
        "Bluetooth-Radar", "Scannen", "Tippe auf „Scannen“, um Geräte zu suchen.", "Geräte  0")));
  }

  @Test
  public void scanAsksForPermissionsListsAdvertisersAndStopClearsThem() throws Exception {
    Screen screen = new Screen();
    // Denying first makes pressing "Scannen" show the rationale and request the permissions.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Screen.SCAN_PERMISSIONS);
    screen.click("Scannen");
    screen.view("Bluetooth- und Standortberechtigung für die Suche erlauben.");
    ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
    assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Screen.SCAN_PERMISSIONS)));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Screen.SCAN_PERMISSIONS);
    // A zero-filled array grants every permission, since PackageManager.PERMISSION_GRANTED is 0.
    int[] granted = new int[request.requestedPermissions.length];
    screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    // The scan started after the grant must use low-latency mode.
    assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY,
        shadowOf(screen.adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanSettings().getScanMode());

    screen.advertise(SENSOR, "Sensor", -55);
    // With no advertised name the row shows "Unbekannt" and the address's last two bytes, here
    // "EE02".
    screen.advertise(TAG, null, -70);
    screen.advertise("AA:BB:CC:DD:EE:03", null, -90);
    // 400 ms lets the app's refresh put the three advertisers on screen.
    screen.pass(400);
    assertTrue(screen.shown().containsAll(Arrays.asList("Bluetooth-Scan läuft", "Stopp", "Geräte  3",
        "Sensor", "Stark · -55 dBm", "Unbekannt · EE02", "Mittel · -70 dBm", "Unbekannt · EE03", "Schwach · -90 dBm")));

    screen.click("Stopp");
    // Stopp ends every scan and empties the list.
    assertTrue(screen.scans().isEmpty());
    assertTrue(screen.shown().containsAll(Arrays.asList("Bereit zum Scannen", "Scannen", "Geräte  0")));
    assertFalse(screen.shown().contains("Sensor"));
  }

  @Test
  public void pauseStopsTheScanAndResumeStartsItAgain() throws Exception {
    Screen screen = new Screen();
    screen.scan();
    screen.controller.pause();
    assertTrue(screen.scans().isEmpty());
    screen.controller.resume();
    assertEquals(1, screen.scans().size());
  }

  @Test
  public void hiddenRowStaysAwayUntilTheNextScan() throws Exception {
    Screen screen = listingSensorAndTag();
    // Child 2 is the row's ×; the hidden device stays away even when it advertises again, until
    // Stopp and a new scan.
    screen.row("Sensor").getChildAt(2).performClick();
    screen.advertise(SENSOR, "Sensor", -60);
    screen.pass(400);
    assertFalse(screen.shown().contains("Sensor"));
    assertTrue(screen.shown().containsAll(Arrays.asList("Tag", "Geräte  1")));

    screen.click("Stopp");
    screen.scan();
    screen.advertise(SENSOR, "Sensor", -60);
    screen.pass(400);
    assertTrue(screen.shown().contains("Sensor"));
  }

  @Test
  public void selectionShowsTrendAgainstTheSignalAtSelection() throws Exception {
    Screen screen = Screen.selecting(SENSOR, "Sensor", -70);
    // Right after selection the trend is 0 against the -70 dBm reading, which shows as 48 %.
    assertTrue(screen.shown().containsAll(Arrays.asList("0  Etwa gleich", "Prozentpunkte seit Auswahl · Signal 48 %")));

    screen.advertise(SENSOR, "Sensor", -50);
    screen.pass(400);
    // At -50 dBm the trend reads +13 and must have the warmer colour.
    assertEquals(0xffff646a, screen.view("+13  Wärmer").getCurrentTextColor());
    // Five -95 dBm readings a second apart turn the trend colder; only the suffix is checked,
    // leaving the number open.
    for (int i = 0; i < 5; i++) {
      screen.advertise(SENSOR, "Sensor", -95);
      screen.pass(1_000);
    }
    assertTrue(screen.shown().toString(), screen.shown().stream().anyMatch(text -> text.endsWith("  Kälter")));

    ArrayList<View> close = new ArrayList<>();
    // The close button is found by its content description; closing hides the selected device's
    // controls.
    screen.activity.getWindow().getDecorView().findViewsWithText(close, "Gerätesuche schließen", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    close.get(0).performClick();
    assertFalse(screen.shown().contains("Name ändern"));
  }

  @Test
  public void renameStoresAnAliasAndEmptyOrResetRemovesIt() throws Exception {
    Screen screen = Screen.selecting(SENSOR, "Sensor", -70);
    rename(screen, "Küche", AlertDialog.BUTTON_POSITIVE);
    assertEquals("Küche", prefs.getString("alias:" + SENSOR, null));
    // The alias becomes the row's title and the advertised name moves into the detail line.
    assertTrue(screen.shown().containsAll(Arrays.asList("Küche", "Sensor · Mittel · -70 dBm")));

    rename(screen, "", AlertDialog.BUTTON_POSITIVE);
    assertFalse(prefs.contains("alias:" + SENSOR));
    assertTrue(screen.shown().contains("Sensor"));

    rename(screen, "Küche", AlertDialog.BUTTON_POSITIVE);
    // The neutral button resets, removing the stored alias even though another name was typed.
    rename(screen, "Flur", AlertDialog.BUTTON_NEUTRAL);
    assertFalse(prefs.contains("alias:" + SENSOR));
  }

  private static void rename(Screen screen, String entry, int button) {
    screen.click("Name ändern");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ArrayList<View> inputs = new ArrayList<>();
    dialog.getWindow().getDecorView().findViewsWithText(inputs, "Eigener Gerätename", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    ((EditText) inputs.get(0)).setText(entry);
    dialog.getButton(button).performClick();
    // Runs the work the click posted before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void distanceMenuStoresAndRemovesTheOneMetreReference() throws Exception {
    Screen screen = Screen.selecting(SENSOR, "Sensor", -70);
    screen.click("Distanz");
    // Item 1 stores the current -70 dBm reading as the one-metre reference;
    // performIdentifierAction returns true when the item is handled.
    assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0));
    assertEquals(-70f, prefs.getFloat("meter:" + SENSOR, 0), 0.01);

    screen.click("Distanz");
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    // Once a reference exists, item 2 offers going back to the default.
    assertEquals("Standardwert verwenden", menu.getMenu().findItem(2).getTitle().toString());
    menu.getMenu().performIdentifierAction(2, 0);
    assertFalse(prefs.contains("meter:" + SENSOR));

    // After 3.1 s with no advertisement, item 1 reports not handled and stores nothing.
    screen.pass(3_100);
    screen.click("Distanz");
    assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0));
    assertFalse(prefs.contains("meter:" + SENSOR));
  }

  @Test
  public void marksListFirstPersistAndAreRemovedInTheManager() throws Exception {
    Screen screen = listingSensorAndTag();
    // Child 0 is the star; marking Tag moves its row above the unmarked Sensor.
    screen.row("Tag").getChildAt(0).performClick();
    assertTrue(listed(screen, "Tag") < listed(screen, "Sensor"));
    // Destroying and relaunching shows that marks and their ordering come back from the
    // preferences.
    screen.controller.pause().stop().destroy();

    Screen next = listingSensorAndTag();
    assertTrue(listed(next, "Tag") < listed(next, "Sensor"));
    assertEquals("★", ((TextView) next.row("Tag").getChildAt(0)).getText().toString());
    next.click("Markierungen");
    // Picking the manager's first item removes that mark, leaving "[]", and the manager button
    // goes once no mark is left.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals("[]", prefs.getString("marks", null));
    assertFalse(next.shown().contains("Markierungen"));
  }

  /** Starts the app and scans, and Sensor and Tag advertise at -60 dBm. */
  private static Screen listingSensorAndTag() throws Exception {
    Screen screen = new Screen();
    screen.scan();
    screen.advertise(SENSOR, "Sensor", -60);
    screen.advertise(TAG, "Tag", -60);
    screen.pass(400);
    return screen;
  }

  private static int listed(Screen screen, String name) {
    ViewGroup row = screen.row(name);
    // The row's index among its siblings; a smaller index is higher in the list.
    return ((ViewGroup) row.getParent()).indexOfChild(row);
  }

  @Test
  public void scanErrorsAreShown() throws Exception {
    Screen screen = new Screen();
    // With Bluetooth off, scanning shows the switch-on message and the scan button again.
    shadowOf(screen.adapter).setEnabled(false);
    screen.scan();
    assertTrue(screen.shown().containsAll(Arrays.asList("Bluetooth einschalten und erneut scannen.", "Scannen")));

    shadowOf(screen.adapter).setEnabled(true);
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Screen.SCAN_PERMISSIONS);
    screen.scan();
    ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
    int[] denied = new int[request.requestedPermissions.length];
    // Filled explicitly, because a zero-filled array would mean granted.
    Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
    screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
    assertTrue(screen.shown().containsAll(Arrays.asList("Bluetooth und genauer Standort müssen für die Suche erlaubt sein.", "Scannen")));

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Screen.SCAN_PERMISSIONS);
    screen.scan();
    // A scan failure with code 2 shows that code in the message and leaves no running scan.
    screen.scans().iterator().next().onScanFailed(2);
    screen.pass(400);
    assertTrue(screen.shown().containsAll(Arrays.asList("Bluetooth-Scan fehlgeschlagen (2).", "Scannen")));
    assertTrue(screen.scans().isEmpty());
  }

  @Test
  public void readingsOutsideTheRangeAreIgnoredAndStrengthIsSampledEvery200ms() throws Exception {
    Screen screen = new Screen();
    screen.scan();
    // 0 and -128 dBm are outside the accepted range, so neither adds a row.
    screen.advertise(SENSOR, "Sensor", 0);
    screen.advertise(SENSOR, "Sensor", -128);
    screen.pass(400);
    assertTrue(screen.shown().contains("Geräte  0"));

    screen.advertise(SENSOR, "Sensor", -60);
    // The -90 reading comes 100 ms after -60, and 300 ms later -60 still shows; only a further -90
    // and 400 ms replace it.
    screen.pass(100);
    screen.advertise(SENSOR, "Sensor", -90);
    screen.pass(300);
    assertTrue(screen.shown().contains("Stark · -60 dBm"));
    screen.advertise(SENSOR, "Sensor", -90);
    screen.pass(400);
    assertFalse(screen.shown().contains("Stark · -60 dBm"));
  }

  @Test
  public void rowsUnseenFor15SecondsDropOut() throws Exception {
    Screen screen = new Screen();
    screen.scan();
    screen.advertise(SENSOR, "Sensor", -60);
    // 14.5 s after its one advertisement the row still shows, marked as not updated; by 15.5 s it
    // is gone.
    screen.pass(14_500);
    assertTrue(screen.shown().containsAll(Arrays.asList("Sensor", "Signal gerade nicht aktualisiert")));
    screen.pass(1_000);
    assertTrue(screen.shown().contains("Geräte  0"));
  }

  @Test
  public void newMarkTakesTheNextSlotAndNegativeSlotsAreSkipped() throws Exception {
    // Writes three stored marks with slots 0, -1 and 2 before the app starts.
    prefs.edit().putString("marks", "[{\"id\":\"" + SENSOR + "\",\"name\":\"Sensor\",\"slot\":0},"
        + "{\"id\":\"AA:BB:CC:DD:EE:09\",\"name\":\"Alt\",\"slot\":-1},"
        + "{\"id\":\"" + TAG + "\",\"name\":\"Tag\",\"slot\":2}]").commit();
    Screen screen = new Screen();
    screen.click("Markierungen");
    // The manager lists only Sensor and Tag, skipping the entry with slot -1.
    assertEquals("[Sensor, Tag]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    ShadowAlertDialog.getLatestAlertDialog().dismiss();

    screen.scan();
    screen.advertise("AA:BB:CC:DD:EE:03", "Neu", -60);
    screen.pass(400);
    screen.row("Neu").getChildAt(0).performClick();
    JSONArray marks = new JSONArray(prefs.getString("marks", null));
    // The new mark gets slot 3, one above the highest stored slot 2.
    assertEquals(3, marks.getJSONObject(2).getInt("slot"));
  }
}
