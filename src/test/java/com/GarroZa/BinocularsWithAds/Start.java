package com.GarroZa.BinocularsWithAds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;

// The start: runs MainActivity under Robolectric, which plays the phone. Robolectric does the phone's part
// here and no more: the camera's view angles and zoom, the two sensors reporting while the phone is held
// still, and the preview surface. Draws the window to target/screen.png and prints the info panel.
// Run with: mvn -B test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class Start {

	static Sensor accelerometer, magnetometer;

	// The phone's part before the activity opens the camera and the sensors
	static void phone() {
		Camera camera = Camera.open();
		Camera.Parameters p = camera.getParameters();
		p.set("horizontal-view-angle", "60");
		p.set("vertical-view-angle", "45");
		p.set("max-zoom", "30");
		camera.setParameters(p);
		camera.release();

		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensorManager()).addSensor(accelerometer);
		shadowOf(sensorManager()).addSensor(magnetometer);
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static void send(Sensor sensor, float... values) {
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	// The phone held still for a couple of seconds, the sensors reporting steadily
	static void hold(float[] gravity, float[] field) {
		for (int i = 0; i < 30; i++) {
			send(accelerometer, gravity.clone());
			send(magnetometer, field.clone());
		}
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void run() throws Exception {
		phone();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Held up facing east-north-east, tilted a little up and to the left
		hold(new float[] {1.0f, 9.5f, -2.0f}, new float[] {-20f, -40f, 0f});
		View window = activity.getWindow().getDecorView();
		activity.onSurfaceTextureAvailable(new SurfaceTexture(0), window.getWidth(), window.getHeight());

		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("heading " + text(activity, R.id.heading) + ", elevation " + text(activity, R.id.elevation)
				+ ", bank " + text(activity, R.id.bank) + " " + text(activity, R.id.bank_direction)
				+ "; screen in target/screen.png");
	}
}
