/*
 * Tests MainActivity under Robolectric. Each test starts from a phone prepared by Start.phone and
 * an activity that has been set up and handed a 1080 x 1920 preview surface. It then drives the
 * activity with sensor events, menu items, lifecycle calls or loss of the surface, and checks the
 * camera, the info panel, the overlay's drawn text, the saved preferences and the sensor
 * listeners. The private fields binoculars, camera and orientation are read by reflection, so
 * renaming them in MainActivity breaks these tests.
 */
package com.GarroZa.BinocularsWithAds;

import static com.GarroZa.BinocularsWithAds.Start.accelerometer;
import static com.GarroZa.BinocularsWithAds.Start.magnetometer;
import static com.GarroZa.BinocularsWithAds.Start.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void open() {
		// Must run before setup, which opens the camera and registers the sensors. Without it the
		// camera has no view angles or max-zoom, and there are no sensors to listen to. Each test
		// gets fresh static sensors.
		Start.phone();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Called by hand because Robolectric creates no surface; this starts the camera preview.
		activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
	}

	// Texts the overlay draws on a 1080 x 1920 screen; it also fills the info panel
	private static List<String> drawOverlay(MainActivity activity) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
		((FrameLayout) activity.findViewById(R.id.container)).getChildAt(1).draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		List<String> texts = new ArrayList<>();
		// Keeps every text draw in the order it was made.
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
		return texts;
	}

	private Camera camera() {
		// Reaches through the private binoculars field to its camera.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "binoculars"), "camera");
	}

	private MainActivity.Orientation orientation() {
		return ReflectionHelpers.getField(activity, "orientation");
	}

	@Test
	public void opensMainScreen() {
		FrameLayout container = activity.findViewById(R.id.container);
		assertTrue(container.getChildAt(0) instanceof TextureView);
		assertEquals("OverlayView", container.getChildAt(1).getClass().getSimpleName());
		for (int id : new int[] {R.id.heading, R.id.elevation, R.id.bank, R.id.bank_direction, R.id.adView}) {
			assertTrue(activity.findViewById(id).isShown());
		}
	}

	@Test
	public void previewsZoomedInUntilSurfaceGoes() {
		Camera camera = camera();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		// The preview is zoomed all the way in: 30 is the max-zoom that Start.phone sets.
		assertEquals(30, camera.getParameters().getZoom());

		assertTrue(activity.onSurfaceTextureDestroyed(null));
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void panelShowsFilteredOrientation() {
		// Tilted up by atan(1/2), level, magnetic north to the front right of the screen
		Start.hold(new float[] {0, 2, -1}, new float[] {2, 0, 1});
		// The panel only updates when the overlay draws, so draw before reading it.
		drawOverlay(activity);
		assertEquals("245", text(activity, R.id.heading));
		assertEquals("26", text(activity, R.id.elevation));
		assertEquals("0", text(activity, R.id.bank));
		assertEquals("-", text(activity, R.id.bank_direction));
	}

	@Test
	public void gridDrawsTicksAndLabelsOnlyWhenOn() {
		// The grid starts off, so the overlay draws no text at all.
		assertTrue(drawOverlay(activity).isEmpty());

		ReflectionHelpers.setField(activity, "isGridVisible", true);
		List<String> texts = drawOverlay(activity);
		// Facing north and level: heading labels wrap left of north, N is marked, elevations are signed
		assertTrue(texts.containsAll(List.of("355\u00b0", "0\u00b0", "5\u00b0", "N", "+0\u00b0", "+5\u00b0", "-5\u00b0")));
	}

	@Test
	public void gridItemFlipsAndSavesGrid() {
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_grid));
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("isGridVisible", false));

		// A new activity reads the saved flag when it is created, so the grid text comes back.
		MainActivity next = Robolectric.setupActivity(MainActivity.class);
		next.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
		assertFalse(drawOverlay(next).isEmpty());

		next.onOptionsItemSelected(shadowOf(next).getOptionsMenu().findItem(R.id.action_grid));
		assertTrue(drawOverlay(next).isEmpty());
	}

	@Test
	public void aboutItemOpensAbout() {
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_about));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about_text), text.getText().toString());
	}

	@Test
	public void loadsAdIntoBanner() {
		// loadAd keeps the request as the view's tag, so the tag shows that a request was loaded.
		assertTrue(activity.findViewById(R.id.adView).getTag() instanceof AdRequest);
	}

	@Test
	public void filterStepsFarOnLargeChangesAndLittleOnSmall() {
		Start.send(accelerometer, 3, 4, 0);
		// The first reading (3, 4, 0) normalises to (0.6, 0.8). Both gaps from zero are large, so
		// each moves 0.9 of the way, giving (0.54, 0.72).
		assertArrayEquals(new float[] {0.54f, 0.72f, 0}, orientation().up, 1e-5f);
		// From (0.54, 0.72) toward (0.8, 0.6): 0.26 is a large gap, -0.12 a small one
		Start.send(accelerometer, 4, 3, 0);
		// The gap of 0.26 moves 0.9 of the way (0.54 + 0.234), and the gap of -0.12 moves 0.1
		// (0.72 - 0.012).
		assertArrayEquals(new float[] {0.774f, 0.708f, 0}, orientation().up, 1e-5f);
	}

	@Test
	public void headingWrapsOnlyBelowZero() {
		// Upright, magnetic north to the left: facing east needs no wrap (the panel test wraps -114 to 245)
		Start.hold(new float[] {0, 1, 0}, new float[] {-1, 0, 0});
		drawOverlay(activity);
		assertEquals("90", text(activity, R.id.heading));
	}

	@Test
	public void bankSideShowsLeftOrRight() {
		// -0.2 rad is -11.46°, which shows as 11. The sign picks L, and +0.2 picks R.
		orientation().angles[2] = -0.2f;
		drawOverlay(activity);
		assertEquals("11", text(activity, R.id.bank));
		assertEquals("L", text(activity, R.id.bank_direction));
		orientation().angles[2] = 0.2f;
		drawOverlay(activity);
		assertEquals("R", text(activity, R.id.bank_direction));
	}

	@Test
	public void sensorsListenedToOnlyWhileResumed() {
		MainActivity.Orientation orientation = orientation();
		controller.pause();
		// The Orientation object is the sensor listener; pausing must unregister it from both
		// sensors.
		assertFalse(shadowOf(Start.sensorManager()).hasListener(orientation));
		controller.resume();
		assertTrue(shadowOf(Start.sensorManager()).hasListener(orientation, accelerometer));
		assertTrue(shadowOf(Start.sensorManager()).hasListener(orientation, magnetometer));
	}
}
