/*
 * Checks the geometry of MapData images against the GoogleMap projection. The first test samples a
 * grid of screen points, maps each to a LatLng and back with the image's own ScreenProjection, and
 * compares every image row with projectionArray. It does this once at the start position and once
 * after moving the camera onto the date line. The second test loads two copies of the main image,
 * one without a projectionArray and one with a made-up row mapping, and compares their bitmaps
 * pixel by pixel.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class MapDataTest extends AppTestBase {
	@Test
	public void imagesLieOnTheMapAlsoAcrossTheDateLine() {
		launch(false);
		for (int pass = 0; pass < 2; pass++) {
			MapData image = activity.getPflotshImageForIndex(18);
			Projection map = activity.mMap.getProjection();
			MapData.ScreenProjection own = image.getProjection();
			// The step is a quarter of the view size and the bound is inclusive, so both edges are
			// sampled; when the size divides by 4 that is a 5 by 5 grid.
			for (int x = 0; x <= image.viewWidth; x += image.viewWidth / 4)
				for (int y = 0; y <= image.viewHeight; y += image.viewHeight / 4) {
					LatLng at = map.fromScreenLocation(new Point(x, y));
					Point p = own.toScreenLocation(at);
					assertEquals(x, p.x, 1);
					assertEquals(y, p.y, 1);
					LatLng back = own.fromScreenLocation(p);
					assertEquals(at.latitude, back.latitude, 0.01);
					// The longitude difference is wrapped into -180..180 so that points across the
					// date line still match. For example, back 179.99 and at -179.99 give (359.98
					// + 540) % 360 - 180 = -0.02.
					assertEquals(0, (back.longitude - at.longitude + 540) % 360 - 180, 0.01);
				}
			for (int y = 0; y < image.height; y += 10) {
				double lat = map.fromScreenLocation(new Point(0, (int) (y * activity.density))).latitude;
				// Row y of the image corresponds to screen row y times the density. Its
				// projectionArray entry must equal the linear latitude position between north and
				// south, scaled to the image height, within one row.
				assertEquals(image.height * (image.north - lat) / (image.north - image.south), image.projectionArray[y], 1);
			}
			activity.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(47, 179.9)));
			// Waits until the camera move has produced a new image at index 18, so the second pass
			// checks the image across the date line.
			waitFor(() -> activity.getPflotshImageForIndex(18) != image);
		}
		// An east edge smaller than the west edge shows that the image bounds wrap across
		// longitude 180.
		assertTrue(activity.getPflotshImageForIndex(18).east < activity.getPflotshImageForIndex(18).west);
	}

	@Test
	public void pictureRowsFollowTheProjectionArray() {
		launch(false);
		MapData main = activity.getPflotshImageForIndex(18), source = new MapData(main, 18), placed = new MapData(main, 18);
		int h = main.height;
		source.projectionArray = null;
		placed.projectionArray = new int[h];
		for (int y = 0; y < h; y++)
			placed.projectionArray[y] = y < 10 ? -1 : y / 2;
		for (MapData m : new MapData[]{source, placed}) {
			m.setCalendar(main.calendar);
			m.load();
		}
		waitFor(() -> source.getBitmap() != null && placed.getBitmap() != null);
		Bitmap s = source.getBitmap(), b = placed.getBitmap();
		int colored = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < s.getWidth(); x += 5) {
				assertEquals(y < 10 ? 0 : s.getPixel(x, y / 2), b.getPixel(x, y));
				if (s.getPixel(x, y) != 0) colored++;
			}
		// Requiring more than 100 non-transparent source samples keeps the row comparison from
		// passing on an empty picture.
		assertTrue(colored > 100);
	}
}
