/*
 * Shows a rear-camera preview zoomed all the way in, with a heading, elevation and bank readout
 * and an optional compass grid drawn over it. Orientation turns accelerometer and magnetometer
 * events into smoothed unit vectors, a rotation matrix and three angles in radians. Binoculars
 * owns the camera and its parameters, which the overlay reads for the view angles. Each new
 * preview frame invalidates OverlayView, whose onDraw reads the latest angles, updates the text
 * views and draws the grid. Sensors and camera are started in onResume or when the texture surface
 * appears, and released in onPause or when it is destroyed.
 */
package com.GarroZa.BinocularsWithAds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class MainActivity extends Activity implements TextureView.SurfaceTextureListener {

	// GUI components
	private TextView headingView;
	private TextView elevationView;
	private TextView bankView;
	private TextView bankDirectionView;
	private OverlayView overlayView;
	private TextureView textureView;

	private Binoculars binoculars = new Binoculars();
	private Orientation orientation;
	
	// grid display
	private final String preferenceGridVisible = "isGridVisible";
	/**
	 * Persisted under preferenceGridVisible; it is read in onCreate and flipped by the grid menu
	 * item.
	 */
	private boolean isGridVisible = false;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// add views for camera preview and overlay
		FrameLayout container = findViewById(R.id.container);
		textureView = new TextureView(this);
		
		// The camera is only opened and released here, so Binoculars.resume can open it again
		// later.
		Camera camera = Camera.open();
		camera.getParameters().getPreviewSize();		
		camera.release();
		
		container.addView(textureView);
		textureView.setSurfaceTextureListener(this);

		overlayView = new OverlayView(this);
		container.addView(overlayView);

		orientation = new Orientation(this);

		// info panel items
		headingView = findViewById(R.id.heading);
		elevationView = findViewById(R.id.elevation);
		bankView = findViewById(R.id.bank);
		bankDirectionView = findViewById(R.id.bank_direction);
		
		// load preferences
		preferences = getPreferences(Context.MODE_PRIVATE);
		// Defaults to hidden when the preference was never saved.
		isGridVisible = preferences.getBoolean(preferenceGridVisible, false);		

		// Ad Mob
		// Look up the AdView as a resource and load a request.
	    AdView adView = this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = false;
		int id = item.getItemId();
		if (id == R.id.action_grid) {
			// Toggles the grid and stores it at once; commit writes synchronously, so the choice
			// survives even if the process dies right after. The overlay picks it up on its next
			// redraw.
			isGridVisible = !isGridVisible;
			
			// save settings
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(preferenceGridVisible, isGridVisible);	
			editor.commit();
			
			status = true;
		} 
		else if (id == R.id.action_about) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			status = true;
		}
		else {
			status = super.onOptionsItemSelected(item);
		}
		return status;
	}

	@Override
	protected void onPause() {
		super.onPause();
		orientation.pause();
		binoculars.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		orientation.resume();
		// The camera too: reopen it on a surface kept while paused
		if (textureView.isAvailable()) binoculars.resume(textureView.getSurfaceTexture());
	}

	// Show camera view when surface available
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		binoculars.resume(surface);
	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// Ignored, camera does all the work for us
	}

	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		binoculars.pause();
		// Returning true tells the TextureView to release the SurfaceTexture itself once the
		// camera has stopped using it.
		return true;
	}

	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Invoked every time there's a new camera preview frame
		overlayView.invalidate();
	}

	public class Orientation implements SensorEventListener {

		// Raw data
		private float[] rawUp = new float[3];
		private float[] rawNorth = new float[3];

		// Filtered data
		public float[] up = new float[3];
		public float[] north = new float[3];

		// Orientation
		public float[] rotation = new float[16]; // Rotation matrix

		// Euler angles (heading, elevation, bank)
		public float[] angles = new float[3];

		// android-specific variables
		private SensorManager sensorManager;
		private Sensor accelerometer;
		private Sensor magnetometer;

		public Orientation(Context context) {
			sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}

		// Low-pass filter: follows large changes quickly, smooths small ones
		private void filter(float[] x, float[] y) {
			for (int i = 0; i < x.length; ++i) {
				float d = x[i] - y[i];
				// Moves y by 90% of a gap above 0.2 and by 10% otherwise. For example, with y = 0
				// and x = 0.5, y becomes 0.45; with x = 0.1, y becomes only 0.01.
				if (Math.abs(d) > 0.2) y[i] += 0.9 * d;
				else y[i] += 0.1 * d;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				rawUp = event.values;
				
				// Normalising to a unit vector keeps the 0.2 filter threshold independent of field
				// strength, for both sensors.
				float norm = (float)Math.sqrt(rawUp[0] * rawUp[0] + rawUp[1] * rawUp[1] + rawUp[2] * rawUp[2]);				
				rawUp[0] = rawUp[0] / norm;
				rawUp[1] = rawUp[1] / norm;
				rawUp[2] = rawUp[2] / norm;						
				
				filter(rawUp, up); 
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				rawNorth = event.values;
				
				norm = (float)Math.sqrt(rawNorth[0] * rawNorth[0] + rawNorth[1] * rawNorth[1] + rawNorth[2] * rawNorth[2]);				
				rawNorth[0] = rawNorth[0] / norm;
				rawNorth[1] = rawNorth[1] / norm;
				rawNorth[2] = rawNorth[2] / norm;	
				
				filter(rawNorth, north); 
				break;
			}
			// Rebuilt after every event from whichever smoothed vector last changed, so up and
			// north are both still zero until each sensor has reported at least once. The
			// 16-element array receives the 4x4 form of the matrix.
			SensorManager.getRotationMatrix(rotation, null, up, north);

			// Extract heading
			angles[0] = (float)Math.atan2(-rotation[4], rotation[0]);
			// Wraps atan2's range of -pi to pi into 0 to 2pi, so heading reads 0 to 359 degrees.
			if (angles[0] < 0) angles[0] += 2.0 * Math.PI;

			// Extract elevation
			angles[1] = (float)(Math.acos(rotation[10]) - 0.5 * Math.PI);

			// Extract bank
			angles[2] = (float)-Math.atan2(rotation[8], rotation[9]);
		}

		public void pause() {
			sensorManager.unregisterListener(this);
		}

		public void resume() {
			// SENSOR_DELAY_UI limits event rates to what the readout needs. pause unregisters both
			// sensors in one call.
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
		}

	}

	private class OverlayView extends View {

		// Graphics variables
		private Paint paint = new Paint();
		private final int TEXT_SIZE = 64;		

		public OverlayView(Context context) {
			super(context);
			paint.setTextSize(TEXT_SIZE);
			paint.setTypeface(Typeface.MONOSPACE);
		}

		public void onDraw(Canvas canvas) {
			// Compute and display main orientation values
			float heading = (float)Math.toDegrees(orientation.angles[0]);
			headingView.setText(Integer.toString((int)heading));
			float elevation = (float)Math.toDegrees(orientation.angles[1]);
			elevationView.setText(Integer.toString((int)elevation));
			
			float bank = (float)Math.toDegrees(orientation.angles[2]);
			// Only the magnitude is shown; the sign becomes L or R in bankDirectionView.
			bankView.setText(Integer.toString((int)Math.abs(bank)));
			if (bank < 0){
				bankDirectionView.setText("L");
			} else if (bank > 0) {
				bankDirectionView.setText("R");
			} else {
				bankDirectionView.setText("-");	
			}

			// Getting screen size
			int w = canvas.getWidth();
			int h = canvas.getHeight();
			// The screen diagonal, for example about 2203 for 1080 by 1920. Lines this long from
			// the centre still reach every edge after the canvas is rotated.
			int d = (int)Math.sqrt(w * w + h * h); // Long enough to span the screen at any bank
			
			// Center of screen
			int cx = w >> 1, cy = h >> 1;

			// Camera is rotated to portrait, so its view angles are swapped
			double horizontal = binoculars.parameters.getVerticalViewAngle();
			// These are the view angles of the camera's full field; any zoom set in
			// Binoculars.resume is not part of this value.
			double vertical = binoculars.parameters.getHorizontalViewAngle();

			// Factors to convert degrees to pixels
			double ch, cv;
			ch = w * 5 / horizontal;
			// Each degree is drawn as five times the unzoomed pixels per degree. For example, w =
			// 1080 and horizontal = 54 give ch = 100 pixels per degree.
			cv = h * 5 / vertical;

			int X, Y; // Pixel coordinates			
			
			int limit1, limit2; // Angle limits

			if(isGridVisible) {
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(8);
				
				// horizontal line
				canvas.drawLine(0, cy, cx - (int)ch, cy, paint);
				// Leaves a gap of one degree, ch pixels, on each side of the centre so the
				// crosshair does not cover the target.
				canvas.drawLine(cx + (int)ch, cy, w, cy, paint);

				// vertical line
				canvas.drawLine(cx, 0, cx, cy - (int)cv, paint);
				canvas.drawLine(cx, cy + (int)cv, cx, h, paint); 
			}
			
			// Rotate for bank
			canvas.rotate(-bank, cx, cy);			

			// Heading
			if(isGridVisible) {
				paint.setColor(Color.GREEN);
				limit1 = (int)Math.floor(heading - horizontal / 2.0);
				// Covers heading plus or minus half the view angle. At ch pixels per degree that
				// spans 2.5 screen widths on each side, well past both edges.
				limit2 = (int)Math.ceil(heading + horizontal / 2.0);			
				for (int i = limit1; i <= limit2; i++) {
					X = cx + (int)((i - heading) * ch);
					if (i % 5 == 0) {
						// Adding 360 maps negative degrees to compass values, for example -5 to
						// 355. Values above 360 wrap the same way.
						canvas.drawText(String.format("%d\u00b0", (i + 360) % 360),  X + 8, cy, paint);
						paint.setStrokeWidth(4); // in pixels
	
						switch (i) {
						case 0:
						case 360:
							paint.setTextSize(3 * TEXT_SIZE);
							canvas.drawText("N", X + 8, cy - TEXT_SIZE, paint);
							paint.setTextSize(TEXT_SIZE); 
							break;
						case 90:
							paint.setTextSize(3 * TEXT_SIZE);
							canvas.drawText("E", X + 8, cy - TEXT_SIZE, paint);
							paint.setTextSize(TEXT_SIZE); 
							break;
						case 180:
							paint.setTextSize(3 * TEXT_SIZE);
							canvas.drawText("S", X + 8, cy - TEXT_SIZE, paint);
							paint.setTextSize(TEXT_SIZE); 
							break;
						case 270:
							paint.setTextSize(3 * TEXT_SIZE);
							canvas.drawText("W", X + 8, cy - TEXT_SIZE, paint);
							paint.setTextSize(TEXT_SIZE); 
							break;
						}
					} else {
						paint.setStrokeWidth(1);
					}
					
					// Every whole degree gets a line: 4 pixels wide on multiples of 5, 1 pixel
					// otherwise.
					canvas.drawLine(X, cy - d, X, cy + d, paint);
				}
	
				// Elevation
				paint.setColor(Color.CYAN);
				limit1 = (int)Math.floor(elevation - vertical / 2.0);
				limit2 = (int)Math.ceil(elevation + vertical / 2.0);
				
				for (int i = limit1; i <= limit2; i++) {
					// Y grows downward, so angles above the current elevation are drawn above the
					// centre.
					Y = cy - (int)((i - elevation) * cv);
					if (i % 5 == 0) {
						canvas.drawText(String.format("%+2d\u00b0", i), cx, Y - 8, paint);
						paint.setStrokeWidth(4); // in pixels
					} else {
						paint.setStrokeWidth(1);
					}
					canvas.drawLine(cx - d, Y, cx + d, Y, paint);
				}
			}

		}

	}
	
	public class Binoculars {

		private Camera camera;
		public Camera.Parameters parameters; 

		public Binoculars() {		
		}

		public void pause() {
			// Lets both onPause and onSurfaceTextureDestroyed call this, in either order.
			if (camera == null) return; // already released, or never opened
			camera.stopPreview();
			camera.release();
			camera = null;
		}

		public void resume(SurfaceTexture surface) {
			camera = Camera.open();

			// Rotate preview to portrait
			camera.setDisplayOrientation(90);
			
			parameters = camera.getParameters();
			int max = parameters.getMaxZoom();

			parameters.set("orientation", "portrait");
			parameters.setRotation(90); 	
			// Zooming fully in is what gives the binocular effect.
			parameters.setZoom(max); // zoom all the way in
			
			// The parameters are kept in the public field so OverlayView can read the view angles
			// while drawing.
			camera.setParameters(parameters);

			try {
				camera.setPreviewTexture(surface);
			} catch (IOException e) {
				Toast.makeText(MainActivity.this, R.string.preview_failed, Toast.LENGTH_LONG).show();
				// The preview is not started if the texture cannot be attached.
				return;
			}
			camera.startPreview();		
		}
	}
}
