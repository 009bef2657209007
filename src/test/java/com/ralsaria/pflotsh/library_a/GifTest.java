/*
 * Robolectric tests for the GIF export. chooseGif drives the app: it launches, waits for 30 ready
 * images, opens the GIF view from the drawer, and confirms two timeline positions with OK before a
 * progress dialog appears. The first test reads the chooser intent that the activity starts and
 * checks the shared content URI, its provider row, the file header and the frame count. The second
 * presses the negative button and expects no file and no chooser. The third drives
 * AnimatedGifEncoder directly and decodes the bytes with javax.imageio.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

public class GifTest extends AppTestBase {
	/**
	 * Takes the first registered ImageIO GIF reader and attaches the bytes as an in-memory stream,
	 * so tests can count frames and read sizes and metadata.
	 */
	static ImageReader read(byte[] gif) throws Exception {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
		return reader;
	}

	/** Opens GIF in the drawer and presses OK at both positions. */
	File chooseGif(int first, int second) {
		launch(false);
		waitFor(() -> readyImages() == 30);
		chooseInDrawer(R.string.gif);
		View ok = activity.findViewById(R.id.gifOkView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gifView).getVisibility());
		// The first position selects one end of the stretch and the second the other end. With 20
		// and 16 the stretch covers 16 to 20, which is the five frames the first test expects.
		for (int position : new int[]{first, second}) {
			activity.mTimeView.selectIndexChanged(position, true);
			ok.performClick();
		}
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return new File(activity.getExternalFilesDir(null), "pflotsh.gif");
	}

	/**
	 * Skips any started intents that are not ACTION_CHOOSER and returns null once the queue of
	 * started activities is empty. The cancel test relies on that null.
	 */
	Intent nextChooser() {
		Intent intent = nextStarted();
		while (intent != null && !Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = nextStarted();
		return intent;
	}

	@Test
	public void gifOfTheChosenStretchIsWrittenAndShared() throws Exception {
		File file = chooseGif(20, 16);
		// The chooser is kept in a one-element array because the waitFor lambda can only assign to
		// an effectively final holder.
		Intent[] chooser = new Intent[1];
		waitFor(() -> (chooser[0] = nextChooser()) != null);
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/gif", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.ralsaria.pflotsh.storm_a.provider", uri.getAuthority());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		byte[] gif = Files.readAllBytes(file.toPath());
		// The provider row is read by column index: the first column must hold the file name and
		// the second the size in bytes, matching the file on disk.
		try (Cursor shared = activity.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(shared.moveToFirst());
			assertEquals("pflotsh.gif", shared.getString(0));
			assertEquals(gif.length, shared.getLong(1));
		}
		assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
		ImageReader reader = read(gif);
		assertEquals(5, reader.getNumImages(true));
		View map = activity.mapFragment.getView();
		// Each frame is the map view measured in dp minus one pixel. For example, 960 px at
		// density 3 gives 319.
		assertEquals((int) (map.getMeasuredWidth() / activity.density - 1), reader.getWidth(4));
		assertEquals((int) (map.getMeasuredHeight() / activity.density - 1), reader.getHeight(4));
		// The test ends only after the progress dialog closes.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancelWritesNothing() {
		File file = chooseGif(17, 19);
		Dialog progress = ShadowDialog.getLatestDialog();
		((AlertDialog) progress).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Waits until startGif is reset to -1 as well as for the dialog to close, so the file and
		// chooser checks run after the cancellation is complete.
		waitFor(() -> activity.startGif == -1 && !progress.isShowing());
		assertFalse(file.exists());
		assertNull(nextChooser());
	}

	@Test
	public void encoderFramesDecodeWithTheirColours() throws Exception {
		int w = 300, h = 200;
		int[] colours = new int[w * h];
		// The modulo keeps each value in 0..249, and multiplying by 0x010203 turns it into one
		// colour per value. At most 250 colours fit in a 256-entry palette, so these frames must
		// round-trip exactly.
		for (int i = 0; i < colours.length; i++) colours[i] = 0xFF000000 | ((i * 7919 + i / 97) % 250) * 0x010203;
		Bitmap exact = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		exact.setPixels(colours, 0, w, 0, 0, w, h);
		int[] many = new int[w * h];
		// Red cycles through 64 levels by column and green through 64 levels by row. That gives up
		// to 4096 colours, so this frame forces quantization and is left out of the exact
		// comparison.
		for (int i = 0; i < many.length; i++) many[i] = 0xFF000080 | (i % 64 * 4) << 16 | (i / w % 64 * 4) << 8;
		Bitmap quantized = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		quantized.setPixels(many, 0, w, 0, 0, w, h);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		assertTrue(encoder.start(out));
		encoder.setRepeat(0);
		encoder.setFrameRate(2);
		// the middle frame has more than 256 colours
		assertTrue(encoder.addFrame(exact) && encoder.addFrame(quantized) && encoder.addFrame(exact));
		assertTrue(encoder.finish());
		ImageReader reader = read(out.toByteArray());
		assertEquals(3, reader.getNumImages(true));
		for (int f = 0; f < 3; f++) {
			assertEquals(w, reader.getWidth(f));
			assertEquals(h, reader.getHeight(f));
		}
		// Only frames 0 and 2 are compared pixel by pixel. The quantized middle frame is checked
		// only for its size.
		for (int f : new int[]{0, 2}) {
			int[] decoded = reader.read(f).getRGB(0, 0, w, h, null, 0, w);
			assertTrue(Arrays.equals(colours, decoded));
		}
		IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
		// GIF delay times are in hundredths of a second, so a frame rate of 2 must give 50.
		assertEquals("50", ((IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
	}
}
