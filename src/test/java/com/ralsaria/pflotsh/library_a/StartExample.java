package com.ralsaria.pflotsh.library_a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: the host's part only. It starts the stub radar server, launches the
 * app, grants the location request, runs until the current radar image is shown, saves a
 * screenshot to target/start-screenshot.png and prints what the screen shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestBase {
	@Test
	public void start() throws Exception {
		launch(true);
		// With 31 timeline slots a full start reaches 30 ready images, the count StartTest waits
		// for.
		waitFor(() -> readyImages() >= 30);
		View root = activity.getWindow().getDecorView();
		// The decor view is laid out by now, so its size is the whole window. The NATIVE graphics
		// mode makes draw produce real pixels for the PNG.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// FileOutputStream does not create folders, so target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Drawable overlay = ((ImageView) activity.findViewById(R.id.overlay)).getDrawable();
		System.out.println("Time:     " + ((TextView) activity.findViewById(R.id.timeTextView)).getText());
		System.out.println("Layer:    " + ((TextView) activity.findViewById(R.id.forecastTextView)).getText());
		System.out.println("Timeline: " + readyImages() + " of " + activity.mTimeView.imagesReady.length + " images ready");
		System.out.println("Overlay:  " + overlay.getIntrinsicWidth() + " x " + overlay.getIntrinsicHeight() + " px");
		System.out.println("Screenshot: target/start-screenshot.png");
	}
}
