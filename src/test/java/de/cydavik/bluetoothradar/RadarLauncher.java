/*
 * The app's start under Robolectric: asks the package manager for the launch intent, as a phone's
 * launcher does, runs that activity to resumed and visible, and saves the screen as
 * target/radar.png. Run with `mvn -q test -Dtest=RadarLauncher`; the tests start the app through
 * launch().
 */
package de.cydavik.bluetoothradar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarLauncher {
  @SuppressWarnings("unchecked")
  static ActivityController<RadarActivity> launch() throws ClassNotFoundException {
    String packageName = RuntimeEnvironment.getApplication().getPackageName();
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    return (ActivityController<RadarActivity>) Robolectric.buildActivity(type, intent).setup().visible();
  }

  @Test
  public void start() throws Exception {
    View screen = launch().get().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    File file = new File("target/radar.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen saved as " + file.getAbsolutePath());
  }
}
