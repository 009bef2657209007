/*
 * Draws weather overlays on top of a map: lightning strikes, storm cells with motion arcs, flood
 * warning areas, coloured value polygons, tropical storm tracks, animated wind dashes or
 * weather-code cells, observations, measurement bubbles and a selection callout. setUp hands in a
 * MapData that supplies the bounds, projection and data arrays; onDraw then turns each
 * longitude/latitude into pixels with a linear mapping over the visible west/east/north/south box
 * and paints the layers in a fixed order. A Handler reposts small runnables that toggle the blink
 * phase or advance the wind animation and then call invalidate, so drawing keeps refreshing itself
 * while such data is shown. Taps go through select, which either opens a detail activity for a
 * storm, flood, measurement or air pollution item, or stores an info text and position that onDraw
 * renders as a callout. onTouchEvent picks ensemble members from the variant strip whose geometry
 * onDraw stored in fields.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ralsaria.pflotsh.library_a.summary.SummaryUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import androidx.preference.PreferenceManager;

/**
 * Inputs live in fields that setUp and onVisibilityChanged fill in; onDraw reads them directly on
 * each frame, so a change only shows after the next invalidate.
 */
public class StormView extends View {
	
	/**
	 * Current step of the wind dash animation, advanced by animateRunnable; onDraw adds a per-cell
	 * phase to it when it places each dash.
	 */
	private int animationFrame = 0;
	HashMap<String, Bitmap> bitmapCache = new HashMap<>();
	/**
	 * Looks up a drawable by resource name and memoizes the decoded bitmap, including a null
	 * result, so each name is resolved and decoded only once per view. onDraw calls this for every
	 * symbol on every frame, which is why the cache matters.
	 */
	private Bitmap loadBitmap(String filename) {
		if (bitmapCache.containsKey(filename)) return bitmapCache.get(filename);
		int id = getResources().getIdentifier(filename, "drawable", getContext().getPackageName());
		Bitmap b = BitmapFactory.decodeResource(getResources(), id);
		bitmapCache.put(filename, b);
		return b;
	}
	
	/**
	 * A single shared paint for every layer, so each layer sets its own colour, style, stroke
	 * width or alpha before drawing and must restore anything a later layer relies on (as the
	 * observation layer does with alpha).
	 */
	Paint paint; // Haupt-Paint für alles
	/**
	 * These three paints only draw the fading end dashes of the wind animation, each with a lower
	 * alpha and a thinner stroke than the main paint.
	 */
	Paint paintLight;
	Paint paintMedium;
	Paint paintHeavy;
	
 	/**
 	 * Captured from getWidth/getHeight in setUp and used by all projection math in onDraw; setUp
 	 * is the only place that updates them, so a size change needs a new setUp call.
 	 */
 	public int widthPx, heightPx; // Kartenbildgröße
	public float density; // Pixeldichte ... für Scaling

	/**
	 * References to the arrays inside mapData, taken in setUp; onDraw and the find methods read
	 * these fields rather than the ones on mapData.
	 */
	private Lightning[] lightnings;
	private Storm[] storms;
	private Flood[] floods;
	private MapData mapData; //zum Zugriff auf Kartendaten, Koordinatentransformer, ...

	/**
	 * Layer switches read from shared preferences in onVisibilityChanged; hasSelection is set by
	 * select and cleared by clearSelection, and while it is set the next tap clears the selection
	 * instead of making a new one.
	 */
	private boolean showLightnings, showStorms, showFloods, showMeasurements, showAirPollution, hasSelection;
	private boolean showCloudLightningsOnly;
	/**
	 * Index passed to getValue on each measurement or air pollution item to choose which value is
	 * shown and hit-tested; airPollutionType is reset to 0 whenever the view becomes visible.
	 */
	private int measurementType, airPollutionType;

    /**
     * Erstellen des Views
     * @param context Context
     * @param attrs Attribute
     */
	public StormView(Context context, AttributeSet attrs) {
		// The paints stay null here and setUp creates them; onDraw returns at once while mapData
		// is null, so any draw before setUp paints nothing.
		super(context, attrs);
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Flips the blink phase and redraws; the grid-thinned lightning path reposts it every 500 ms,
     * and strikes with c == 0 are drawn only in the on phase.
     */
    Runnable blinkRunnable = new Runnable() { public void run() {blinkOn = !blinkOn; invalidate();} };
    /**
     * Drops the callout and redraws, but unlike clearSelection it leaves hasSelection, the variant
     * range and the selected tropical storm untouched.
     */
    Runnable clearRunnable = new Runnable() {
        public void run() {
            selectedLatLng = null;
            infoText = null;
            invalidate();
        }
    };
    /**
     * Advances the wind dash animation by one step per call; onDraw reposts it after each grid
     * draw, so it runs only while a wind grid is being painted.
     */
    Runnable animateRunnable = new Runnable() {
        public void run() {
            animationFrame++;
            // The frame cycles through -6..5 so that, together with the per-cell phase in onDraw,
            // every dash position stays within the twelve steps of one cycle.
            if (animationFrame >= 6) animationFrame = -6;
            invalidate();
        }
    };

	/**
	 * Created without a looper argument, so it binds to the looper of the thread that constructs
	 * the view; the posted runnables then call invalidate on that thread.
	 */
	final Handler handler = new Handler();

    /**
     * Zeichnen des Views
     * @param canvas Canvas
     */
	@Override
	protected void onDraw(Canvas canvas) {
		// Covers both the time before setUp and the state after detach, when mapData is set back
		// to null.
		if (mapData == null) return;

		// Defaults for the lightning markers; each later layer overwrites colour, style and stroke
		// width as it needs.
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2.0f * density);
		paint.setStyle(Paint.Style.STROKE);
		if (lightnings != null && showLightnings && lightnings.length != 0) {
			// Fewer than 1500 strikes at zoom above 10 are drawn one by one as bitmaps; any other
			// case goes to the thinned branch below, which keeps one strike per screen cell so
			// large counts stay cheap to draw.
			if (lightnings.length < 1500 && mapData.zoom > 10) {
				for (Lightning l : lightnings) {
					if (l.t==1 || !showCloudLightningsOnly) {
						// Linear map from geographic to screen coordinates over the visible box:
						// with west 10, east 20 and widthPx 1000, lon 12.5 lands at x = 250.
						// Screen y grows downward, hence north minus lat.
						double x = widthPx * (l.lon - mapData.west) / (mapData.east - mapData.west); // karte => screen
						double y = heightPx * (mapData.north - l.lat) / (mapData.north - mapData.south); // karte => screen

						// A 20 px margin keeps symbols whose centre is just off-screen, so their
						// visible half still shows at the edge.
						if (x < -20 || x > widthPx + 20 || y < -20 || y > heightPx + 20)
							continue;

						// Packs type and polarity into one character: t == 1 gives '+' or '-' by
						// the sign of a, every other type gives '.' or ','. The switch below maps
						// each character to its bitmap.
						String sym = l.t == 1 ? (l.a >= 0 ? "+" : "-") : (l.a >= 0 ? "." : ",");

						Bitmap bm = null;
						if (mapData.zoom > 10) {
							switch (sym.charAt(0)) {
								case '+' :
									bm = loadBitmap("erdblitzpos");
									break;
								case '-' :
									bm = loadBitmap("erdblitzneg");
									break;
								case '.' :
									bm = loadBitmap("wolkenblitzpos");
									break;
								case ',' :
									bm = loadBitmap("wolkenblitzneg");
									break;
								default :
							}
							// Half the side of the square symbol in pixels: 20 dp, so at density 2
							// the bitmap is scaled into an 80 × 80 px square centred on the
							// strike.
							final double lightningSize = 20.f * density;
							Rect rBm = new Rect((int)(x - lightningSize),(int)(y - lightningSize), (int)(x + lightningSize),(int)(y + lightningSize));
							canvas.drawBitmap(bm, null, rBm, paint);
						} else {
							if (l.c != 0 || blinkOn) {
								int argb;
								switch (l.c) {
									case 0: argb = 0xffffffff; mapData.hasBlinkingLightning = true; break;
									case 1: argb = 0xfffffd85; break;
									case 2: argb = 0xfffffd38; break;
									case 3: argb = 0xfffed731; break;
									case 4: argb = 0xfffdb12a; break;
									case 5: argb = 0xfffd8c25; break;
									default : argb = 0xffffffff;
								}
								paint.setColor(argb);
								paint.setStyle(Paint.Style.FILL);
								if (l.c == 0) paint.setColor(Color.BLACK);
								else paint.setColor(Color.WHITE);
								paint.setStyle(Paint.Style.STROKE);
								canvas.drawRect(new Rect((int) (x - density * 3), (int) (y - density * 3), (int) (x + density * 3), (int) (y + density * 3)), paint);
								paint.setColor(argb);
								paint.setStyle(Paint.Style.FILL);
								canvas.drawRect(new Rect((int) (x - density * 3), (int) (y - density * 3), (int) (x + density * 3), (int) (y + density * 3)), paint);
							}
						}
					}
				}
			} else {
				// pro Zelle eines 30x30-Rasters nur einen Blitz zeichnen
				Lightning[] newestStrikes = new Lightning[1600];
				// The arrays have 1600 slots, of which the 30 × 30 grid uses 900. Strikes with c
				// == 0 go to newestStrikes and all others to olderStrikes, and each cell keeps the
				// first strike met in array order.
				Lightning[] olderStrikes = new Lightning[1600];

				for (Lightning l : lightnings) {
					if (l.t == 1 || !showCloudLightningsOnly) {
						double x = widthPx * (l.lon - mapData.west) / (mapData.east - mapData.west); // karte => screen
						double y = heightPx * (mapData.north - l.lat) / (mapData.north - mapData.south); // karte => screen
						// The pixel position is stored on the strike itself so the two drawing
						// loops below can use it without projecting again.
						l.x = x;
						l.y = y;

						if (x < -20 || x > widthPx + 20 || y < -20 || y > heightPx + 20)
							continue;

						// In the off phase, strikes with c == 0 are skipped before binning, so
						// they claim no cell and nothing of them is drawn.
						if (l.c != 0 || blinkOn) {
							// Cell index from pixel position: widthPx 900 gives 30 px columns, so
							// x = 455 falls in column 15. Strikes inside the 20 px margin fall
							// outside 0..29 and are clamped into the edge cells.
							int bxi = (int) (x / (widthPx / 30.0));
							int byi = (int) (y / (heightPx / 30.0));
							if (bxi > 29)
								bxi = 29; // Außenstehende mit rechnen ....
							if (byi > 29) byi = 29;
							if (bxi < 0) bxi = 0;
							if (byi < 0) byi = 0;

							if (l.c == 0) {
								int index = bxi + byi * 30;
								if (newestStrikes[index] == null) newestStrikes[index] = l;
							} else {
								int index = bxi + byi * 30;
								if (olderStrikes[index] == null) olderStrikes[index] = l;
							}
						}
					}
				}
				// Newest strikes get a black outline with a white fill; the older strikes are
				// drawn after them, so where markers overlap the older ones end up on top.
				if (blinkOn) {
					for (int i = 0;i<1600;i++) {
						Lightning l = newestStrikes[i];
						if (l != null) {
							paint.setColor(Color.BLACK);
							paint.setStyle(Paint.Style.STROKE);
							canvas.drawRect(new Rect((int) (l.x - density * 3), (int) (l.y - density * 3), (int) (l.x + density * 3), (int) (l.y + density * 3)), paint);
							paint.setColor(Color.WHITE);
							paint.setStyle(Paint.Style.FILL);
							canvas.drawRect(new Rect((int) (l.x - density * 3), (int) (l.y - density * 3), (int) (l.x + density * 3), (int) (l.y + density * 3)), paint);
						}
					}
				}
				// Older strikes are drawn with a white outline and a fill chosen by age class c,
				// going from pale yellow for c == 1 to orange for c == 5.
				for (int i = 0;i<1600;i++) {
					Lightning l = olderStrikes[i];
					if (l != null) {
						paint.setColor(Color.WHITE);
						paint.setStyle(Paint.Style.STROKE);
						canvas.drawRect(new Rect((int) (l.x - density * 3), (int) (l.y - density * 3), (int) (l.x + density * 3), (int) (l.y + density * 3)), paint);
						int argb = 0;
						switch (l.c) {
							case 0: argb = Color.argb(0xff, 0xff, 0xff, 0xff); mapData.hasBlinkingLightning = true; break;
							case 1: argb = Color.argb(0xff, 0xff, 0xfd, 0x85); break;
							case 2: argb = Color.argb(0xff, 0xff, 0xfd, 0x38); break;
							case 3: argb = Color.argb(0xff, 0xfe, 0xd7, 0x31); break;
							case 4: argb = Color.argb(0xff, 0xfd, 0xb1, 0x2a); break;
							case 5: argb = Color.argb(0xff, 0xfd, 0x8c, 0x25); break;
							default : argb = 0xffffffff;
						}
						paint.setColor(argb);
						paint.setStyle(Paint.Style.FILL);
						canvas.drawRect(new Rect((int) (l.x - density * 3), (int) (l.y - density * 3), (int) (l.x + density * 3), (int) (l.y + density * 3)), paint);
					}
				}

				// Removing before posting keeps at most one toggle pending; a redraw that comes
				// before it fires pushes the toggle back by another 500 ms.
				handler.removeCallbacks(blinkRunnable);
				handler.postDelayed(blinkRunnable, 500);

			}
		}

		if (floods != null && showFloods) {
			//warning-areas
			for (Flood flood : floods) {
				FloodPolygon[] fPolys = flood.polygon;
				// Bounding box of the flood polygon's vertices, seeded with values outside any
				// valid longitude or latitude so that the first vertex replaces them.
				double west = 200, east = -200, north = -100, south = 100;
				for (FloodPolygon fp : fPolys) {
					if (fp.lon > east) east = fp.lon;
					if (fp.lon < west) west = fp.lon;
					if (fp.lat > north) north = fp.lat;
					if (fp.lat < south) south = fp.lat;
				}
				// Skips only floods whose box lies wholly outside the view; a box that overlaps
				// the view partly is still drawn.
				if (south > mapData.north || north < mapData.south || east < mapData.west || west > mapData.east) continue;
				int x1 = (int)(widthPx * (west - mapData.west) / (mapData.east - mapData.west));
				int x2 = (int)(widthPx * (east - mapData.west) / (mapData.east - mapData.west));
				int y1 = (int)(heightPx * (mapData.north - north) / (mapData.north - mapData.south));
				int y2 = (int)(heightPx * (mapData.north - south) / (mapData.north - mapData.south));
				// The tile bitmap is chosen by warning level and repeated across the whole
				// bounding box, not clipped to the polygon's outline.
				Bitmap bm = loadBitmap("floodtile_" + flood.warning_level);
				Resources res = getResources();
				BitmapDrawable dr = new BitmapDrawable(res, bm);
				dr.setTargetDensity(res.getDisplayMetrics().densityDpi/8);
				dr.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				// Screen y grows southward, so y1 (north edge) is the top and y2 (south edge), the
				// larger value, is passed as bottom.
				dr.setBounds(x1, y1, x2, y2);
				// Alpha 127 of 255 keeps the tiled pattern about half transparent over the map.
				dr.setAlpha(127);
				dr.draw(canvas);
			}

			//centers
			for (Flood flood : floods) {
				FloodPolygon[] fPolys = flood.polygon;
				double east =-200, west = 200, north = -100, south = 100;
				for (FloodPolygon fp : fPolys) {
					if (fp.lon > east) east = fp.lon;
					if (fp.lon < west) west = fp.lon;
					if (fp.lat > north) north = fp.lat;
					if (fp.lat < south) south = fp.lat;
				}
				if (south > mapData.north || north < mapData.south || east < mapData.west || west > mapData.east) continue;

				int s = (int)(density * 20.0);
                // Centre of the box in pixels, taken as the mean of its left and right edges:
                // edges at 100 and 300 give 200. The same box centre is what findFlood hit-tests.
                final int xCentre = (int)(widthPx * (west - mapData.west) / (mapData.east - mapData.west) + widthPx * (east - mapData.west) / (mapData.east - mapData.west)) / 2;
                final int yCentre = (int)(heightPx * (mapData.north - south) / (mapData.north - mapData.south) + heightPx * (mapData.north - north) / (mapData.north - mapData.south)) / 2;

                Bitmap bm = loadBitmap("floodwarn");
                Rect rBm = new Rect(xCentre - s,yCentre - s, xCentre + s, yCentre + s);
                canvas.drawBitmap(bm, null, rBm, paint);
			}
		}
		
		if (storms != null && showStorms) {
			for (Storm s : storms) {
                // Strict comparisons drop storms that lie exactly on the view border as well as
                // those outside it.
                if (s.lon <= mapData.west || s.lon >= mapData.east || s.lat <= mapData.south || s.lat >= mapData.north) continue;
                final double x = widthPx * (s.lon - mapData.west) / (mapData.east - mapData.west); // karte => screen
                final double y = heightPx * (mapData.north - s.lat) / (mapData.north - mapData.south); // karte => screen

                final double x_p2 = widthPx * (s.lon_p2 - mapData.west) / (mapData.east - mapData.west); // karte => screen
                final double y_p2 = heightPx * (mapData.north - s.lat_p2) / (mapData.north - mapData.south); // karte => screen

                // The circle radius is the pixel distance from the storm position to p2. The storm
                // icon is drawn at p2, and findStorm hit-tests that same point.
                final double r = Math.sqrt((x_p2 - x) * (x_p2 - x) + (y_p2 - y) * (y_p2 - y));

                // Colour from the intensity text: "moderate" is orange, "heavy" is red, and any
                // other value is purple.
                if(s.intensity.equals("moderate")) {
                    paint.setColor(Color.parseColor("#FF8C00")); //orange
                } else if(s.intensity.equals("heavy")) {
                    paint.setColor(Color.RED);
                } else {
                    paint.setColor(Color.parseColor("#800080")); //purple
                }
                paint.setStrokeWidth(3 * density);
                paint.setStyle(Paint.Style.STROKE);

                canvas.drawOval(new RectF((float) (x - r), (float) (y - r), (float) (x + r), (float) (y + r)), paint);

                final double x_forecast = widthPx * (s.forecast_lon - mapData.west) / (mapData.east - mapData.west); // karte => screen
                final double y_forecast = heightPx * (mapData.north - s.forecast_lat) / (mapData.north - mapData.south); // karte => screen

                final double l = 20 * density;
                canvas.drawLine((float) x_p2, (float) y_p2, (float) (x_forecast), (float) (y_forecast), paint);

                // Spacing of the four motion arcs, which sit at radii r + d up to r + 4d; dividing
                // the p2-to-forecast distance by 4.7 keeps the outermost arc short of that full
                // distance.
                double d = Math.sqrt((x_forecast - x_p2) * (x_forecast - x_p2) + (y_forecast - y_p2) * (y_forecast - y_p2)) / 4.7;
                // Heading from the storm centre to the forecast point, in radians in screen
                // coordinates. atan alone only covers the right half-plane, so headings to the
                // left get π added or subtracted.
                double angle = 0;
                if (x_forecast - x >= 0) angle = Math.atan((y_forecast - y) / (x_forecast - x));
                else if (x_forecast == x)
                    if (y_forecast - y >= 0) angle = Math.PI;
                    else angle = -Math.PI;
                else if (y_forecast - y >= 0) angle = Math.atan((y_forecast - y) / (x_forecast - x)) + Math.PI;
                else angle = Math.atan((y_forecast - y) / (x_forecast - x)) - Math.PI;

                // Each arc is centred on the heading: it starts half its sweep before the heading
                // and sweeps twice that half-width. For example, 0.25 rad is 14.32°, giving a
                // 28.64789° sweep; the outer arcs use narrower half-widths of 0.15, 0.1 and 0.07
                // rad.
                canvas.drawArc(new RectF((float) (x - r - d), (float) (y - r - d), (float) (x + r + d), (float) (y + r + d)), (float) ((angle - 0.25d) * 180 / Math.PI), 28.64789f, false, paint);
                canvas.drawArc(new RectF((float) (x - r - 2*d), (float) (y - r - 2*d), (float) (x + r + 2*d), (float) (y + r + 2*d)), (float) ((angle - 0.15f) * 180 / Math.PI), 17.188736f, false, paint);
                canvas.drawArc(new RectF((float) (x - r - 3*d), (float) (y - r - 3*d), (float) (x + r + 3*d), (float) (y + r + 3*d)), (float) ((angle - 0.1f) * 180 / Math.PI), 11.459156f, false, paint);
                canvas.drawArc(new RectF((float) (x - r - 4*d), (float) (y - r - 4*d), (float) (x + r + 4*d), (float) (y + r + 4*d)), (float) ((angle - 0.07f) * 180 / Math.PI), 8.021409f, false, paint);

				// The storm icon goes on top of the circle and arcs at p2, sized 20 dp either way.
				Bitmap sturm = loadBitmap("sturmpflotsch");

                Rect rSturm = new Rect((int)(x_p2-l),(int)(y_p2-l), (int)(x_p2 + l),(int)(y_p2 + l));
				canvas.drawBitmap(sturm, null, rSturm, paint);

				String rotation_level = s.rotation_level_pos;
				// Only the three named levels draw a rotation marker, from the bitmap
				// rotation_<level>_pos at the mean position; a null level or any other value draws
				// nothing.
				if (rotation_level != null && (rotation_level.equals("moderate") || rotation_level.equals("heavy") || rotation_level.equals("extreme"))) {
                    double rotLat = s.rotation_nullrad_pos_meanlat; //karte
                    double rotLon = s.rotation_nullrad_pos_meanlon; //karte

                    final double xR = widthPx * (rotLon - mapData.west) / (mapData.east - mapData.west); // karte => screen
                    final double yR = heightPx * (mapData.north - rotLat) / (mapData.north - mapData.south); // karte => screen

					sturm = loadBitmap("rotation_" + rotation_level + "_pos");
                    // The icon rectangle is reused and simply moved to the rotation position.
                    rSturm.set((int)(xR - 20*density),(int)(yR - 20*density), (int)(xR + 20*density),(int)(yR + 20*density));
					canvas.drawBitmap(sturm, null, rSturm, paint);
				}
				rotation_level = s.rotation_level_neg;
				if (rotation_level != null && (rotation_level.equals("moderate") || rotation_level.equals("heavy") || rotation_level.equals("extreme"))) {
                    double rotLat = s.rotation_nullrad_neg_meanlat; //karte
                    double rotLon = s.rotation_nullrad_neg_meanlon; //karte

                    final double xR = widthPx * (rotLon - mapData.west) / (mapData.east - mapData.west); // karte => screen
                    final double yR = heightPx * (mapData.north - rotLat) / (mapData.north - mapData.south); // karte => screen

					sturm = loadBitmap("rotation_" + rotation_level + "_neg");
                    rSturm.set((int)(xR - 20*density),(int)(yR - 20*density), (int)(xR + 20*density),(int)(yR + 20*density));
					canvas.drawBitmap(sturm, null, rSturm, paint);
				}
			}
		}

		// Filled value polygons; their colour comes either from each polygon's own RGB or from the
		// grey legend mode set up below.
		if (mapData.polygons != null) {
			Path p = new Path();
			paint.setStyle(Paint.Style.FILL);

			// The canvas is never restored within onDraw, so this clip also applies to every layer
			// drawn after it in this frame.
			canvas.clipRect(0,0,widthPx,heightPx);

			// Non-zero only for the listed layer names; those layers are drawn in a single grey
			// whose alpha follows the polygon's value rather than its colour. The preference
			// switches that grey between white (255) and dark grey (76).
			int lightGrey = 0;
			if (mapData.layerName.endsWith("Csfc100") || mapData.layerName.equals("combi1") || mapData.layerName.equals("combi2") || mapData.layerName.equals("combi4")) {
				final boolean dark = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("com.ralsaria.pflotshstorm.maptype", false);
				lightGrey = dark ? 255 : 76;
			}

			for (Polygon poly : mapData.polygons) {
				// Background polygons for the current layer and polygons whose colour is pure
				// black are not drawn.
				if (poly.isBackground(mapData.layerName)) continue;
                if ((poly.red == 0 && poly.green == 0 && poly.blue == 0)) continue;
				if (poly.north<mapData.south || poly.south>mapData.north) continue;
				// Longitude rejection only runs when the view does not cross the date line (east >
				// west); across it, every polygon that passes the latitude test is drawn.
				if (mapData.east>mapData.west && (poly.east < mapData.west || poly.west > mapData.east)) continue;

				if (lightGrey > 0) {
					// The first token of the legend text is the value, and if that is negative the
					// third token is used instead. Alpha scales the value to 120 = full: value 60
					// with polygonAlpha 1 gives alpha 127.
					String[] split = poly.legend.split(" ");
					int value = (int) Double.parseDouble(split[0]);
					if (value < 0) value = (int) Double.parseDouble(split[2]);
					paint.setColor(Color.argb((int) (value * 255.0d / 120.0d * polygonAlpha), lightGrey, lightGrey, lightGrey));
				} else {
                    // Colour components are fractions scaled to 255; alpha is 178.5 ×
                    // polygonAlpha, about 70 % of full opacity when polygonAlpha is 1.
                    paint.setColor(Color.argb((int) (polygonAlpha * 178.49999696016312), (int) (poly.red * 255), (int) (poly.green * 255), (int) (poly.blue * 255)));
                }

				// One Path object is reused for all polygons, so it is reset before each new
				// outline.
				p.reset();
				// Vertices are truncated to whole pixels. The first vertex starts the outline and
				// the last one is always added, and close() then joins it back to the first.
				for (int i = 0; i < poly.lat.length; i++) {
					double x1 = lonToX(poly.lon[i]);
					double y1 = latToY(poly.lat[i]);
					if (i == 0) {
						p.moveTo((int) x1, (int) y1);
					} else if (i == poly.lat.length - 1) {
						// last point
						p.lineTo((int) x1, (int) y1);
					} else {
						// middle points
						if (isOnScreen(lonToX(poly.lon[i]), latToY(poly.lat[i])) ||
								isOnScreen(lonToX(poly.lon[i - 1]), latToY(poly.lat[i - 1])) ||
								!isOnScreen(x1, y1) ||
								isOnScreen(lonToX(poly.lon[i + 1]), latToY(poly.lat[i + 1]))) {
							p.lineTo((int) x1, (int) y1);
						}
					}
				}

				p.close();
				canvas.drawPath(p, paint);
			}
		}

		// Overlay polygons are drawn after the main ones at a fixed 50 % alpha scaled by
		// polygonAlpha, without the grey legend mode.
		if (mapData.overlayPolygons != null) {
			Path p = new Path();
			paint.setStyle(Paint.Style.FILL);
			for (Polygon poly : mapData.overlayPolygons) {
				if (poly.isBackground(mapData.layerName)) continue;
                if ((poly.red == 0 && poly.green == 0 && poly.blue == 0)) continue;
				if (poly.north<mapData.south || poly.south>mapData.north) continue;
				if (mapData.east>mapData.west && (poly.east < mapData.west || poly.west > mapData.east)) continue;
				paint.setColor(Color.argb((int) (polygonAlpha * 127.5), (int) (poly.red * 255), (int) (poly.green * 255), (int) (poly.blue * 255)));
				p.reset();
				for (int i = 0; i < poly.lat.length; i++) {
					double x1 = lonToX(poly.lon[i]);
					double y1 = latToY(poly.lat[i]);
					if (i == 0) {
						p.moveTo((int) x1, (int) y1);
					} else if (i == poly.lat.length - 1) {
						// letzter Punkt
						p.lineTo((int) x1, (int) y1);
					} else {
						// mittlere Punkte
						if (isOnScreen(lonToX(poly.lon[i]), latToY(poly.lat[i])) ||
								isOnScreen(lonToX(poly.lon[i - 1]), latToY(poly.lat[i - 1])) ||
								!isOnScreen(x1, y1) ||
								isOnScreen(lonToX(poly.lon[i + 1]), latToY(poly.lat[i + 1]))) {
							p.lineTo((int) x1, (int) y1);
						}
					}
				}

				p.close();
				canvas.drawPath(p, paint);
			}
		}

		// Outline polygons are stroked in one translucent grey and drawn as open polylines; unlike
		// the filled layers, the path is not closed.
		if (mapData.outlinePolygons != null) {
			Path p = new Path();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.5f * density);
			paint.setColor(Color.argb((int) (0xe5 * polygonAlpha), 0x6a, 0x6a, 0x6a));
			for (Polygon poly : mapData.outlinePolygons) {
				if (poly.north<mapData.south || poly.south>mapData.north) continue;
				if (mapData.east>mapData.west && (poly.east < mapData.west || poly.west > mapData.east)) continue;
				for (int i = 0; i < poly.lat.length; i++) {
					double x1 = lonToX(poly.lon[i]);
					double y1 = latToY(poly.lat[i]);
					if (i == 0) p.moveTo((int) x1, (int) y1);
					else p.lineTo((int) x1, (int) y1);
				}
				canvas.drawPath(p, paint);
			}
		}

        // Tropical storm tracks: a dot per point coloured by wind speed, with line segments
        // between consecutive points.
        if (mapData.tropicalStorms != null) {
			for (TropicalStorm s : mapData.tropicalStorms) {
				// While a storm is selected, only tracks whose name starts with the selected
				// name's part before the first underscore are drawn: selecting "X_2" keeps "X",
				// "X_1" and "X_2" visible.
				if (selectedTropicalStorm != null) {
					String[] split = selectedTropicalStorm.stormname.split("_");
					if (!(s.stormname.startsWith(split[0]))) continue;
				}
                int oldX = -1, oldY = -1;
                double oldT = -1;
                for (TropicalStorm.Point p : s.points) {
                    double x1 = lonToX(p.lon);
                    double y1 = latToY(p.lat);

                    final long timeStamp = p.unixtime;

                    // ein Punkt weit außerhalb beendet die Spur
                    if (x1 < -widthPx || x1 > 2*widthPx || y1 < -heightPx || y1 > 2*heightPx) break;

                    // The stored speed is multiplied by 3.6, the m/s to km/h factor, before it is
                    // compared against the colour bands below.
                    final double ws = p.ws10m * 3.6d;
                    // A segment is drawn only when there is a previous point and the two
                    // timestamps are at most 43200 s (12 h) plus 100 s apart; a larger gap leaves
                    // the track broken. The selected storm's segments are red, all others grey.
                    if (oldX != -1 && timeStamp - oldT < 43200 + 100) {
                        if (selectedTropicalStorm == s) paint.setARGB((int) (0xcc * polygonAlpha), 0xff, 0x00, 0x00);
                        else paint.setARGB((int) (0xcc * polygonAlpha), 0xbe, 0xbe, 0xbe);
                        canvas.drawLine(oldX, oldY, (int)x1, (int)y1, paint);
                    }

                    // Colour bands over wind speed in km/h, going from teal below 63 to purple at
                    // 275 and above. For example, 45 m/s is 162 km/h, which falls in the band
                    // below 170 and is drawn yellow.
                    if (ws < 63) paint.setARGB((int) (0xcc * polygonAlpha), 0x05, 0x6b, 0x6f);
                    else if (ws < 82) paint.setARGB((int) (0xcc * polygonAlpha), 0x07, 0x98, 0x33);
                    else if (ws < 100) paint.setARGB((int) (0xcc * polygonAlpha), 0x08, 0xaf, 0x15);
                    else if (ws < 119) paint.setARGB((int) (0xcc * polygonAlpha), 0x40, 0xc4, 0x0c);
                    else if (ws < 131) paint.setARGB((int) (0xcc * polygonAlpha), 0x7d, 0xd7, 0x08);
                    else if (ws < 142) paint.setARGB((int) (0xcc * polygonAlpha), 0x9c, 0xe1, 0x06);
                    else if (ws < 154) paint.setARGB((int) (0xcc * polygonAlpha), 0xbb, 0xea, 0x04);
                    else if (ws < 162) paint.setARGB((int) (0xcc * polygonAlpha), 0xda, 0xf4, 0x02);
                    else if (ws < 170) paint.setARGB((int) (0xcc * polygonAlpha), 0xff, 0xf6, 0x00);
                    else if (ws < 178) paint.setARGB((int) (0xcc * polygonAlpha), 0xff, 0xdc, 0x00);
                    else if (ws < 194) paint.setARGB((int) (0xcc * polygonAlpha), 0xff, 0xae, 0x00);
                    else if (ws < 209) paint.setARGB((int) (0xcc * polygonAlpha), 0xff, 0x63, 0x00);
                    else if (ws < 230) paint.setARGB((int) (0xcc * polygonAlpha), 0xe6, 0x00, 0x14);
                    else if (ws < 251) paint.setARGB((int) (0xcc * polygonAlpha), 0xbc, 0x00, 0x36);
                    else if (ws < 275) paint.setARGB((int) (0xcc * polygonAlpha), 0x92, 0x00, 0x58);
                    else paint.setARGB((int) (0xcc * polygonAlpha), 0x68, 0x00, 0x7a);

                    canvas.drawCircle((float) x1, (float) y1, (float) (density * 5.0), paint);

                    // The current point becomes the start of the next segment.
                    oldT = timeStamp;
                    oldY = (int) y1;
                    oldX = (int) x1;
                }
            }
        }

		Grid grid = mapData.grid;
		if (grid != null) {
			// One grid cell in pixels, measured from the anchor point to the point one lonres east
			// and one latres south of it.
			double xNW = lonToX(mapData.anchorLon);
			double yNW = latToY(mapData.anchorLat);
			double xSE = lonToX(mapData.anchorLon + grid.lonres);
			double ySE = latToY(mapData.anchorLat - grid.latres);
			paint.setStyle(Paint.Style.FILL);
			// Any layer not in this list is treated as a direction grid and drawn as animated
			// dashes; the listed layers are weather-code grids, drawn as coloured cells in the
			// else branch.
			if (!mapData.layerName.equals("WW_ECMWFinst") && !mapData.layerName.equals("WIWWsfc2") && !mapData.layerName.equals("combi2") && !mapData.layerName.equals("combi4")) {
                // The dash unit is the cell's pixel diagonal divided by 2.5. The stride s doubles
                // until windVisLen × s reaches 10 dp: a 10 px diagonal at density 2 gives
                // windVisLen 4, s becomes 8 (32 ≥ 20), and only every 8th cell in each direction
                // is drawn.
                double windVisLen = Math.sqrt((xSE - xNW) * (xSE - xNW) + (ySE - yNW) * (ySE - yNW)) / 2.5d;
                double s = 1.d;
                while (windVisLen * s < density * 10.0) s *= 2.d;
				// A phase counter from 0 to 11 that moves on with every visited cell, so that
				// neighbouring arrows animate out of step with each other.
				int dashPhase = 0;
                paint.setStrokeWidth(2.0f * density);
				paint.setColor(Color.argb((int)(0xff * polygonAlpha),0x6a,0x6a,0x6a));
                paint.setStrokeCap(Paint.Cap.ROUND);
				paintLight.setColor(Color.argb((int)(0x66 * polygonAlpha),0x6a,0x6a,0x6a));
                paintLight.setStrokeWidth(1.5f * density);
                paintLight.setStrokeCap(Paint.Cap.ROUND);
				paintMedium.setColor(Color.argb((int)(0x99 * polygonAlpha),0x6a,0x6a,0x6a));
                paintMedium.setStrokeWidth(1.6f * density);
                paintMedium.setStrokeCap(Paint.Cap.ROUND);
				paintHeavy.setColor(Color.argb((int)(0xcc * polygonAlpha),0x6a,0x6a,0x6a));
                paintHeavy.setStrokeWidth(1.8f * density);
                paintHeavy.setStrokeCap(Paint.Cap.ROUND);

                // Snaps the start to the grid spacing: grid.north 60, latres 0.5 and view north
                // 55.3 give 60 − 9 × 0.5 = 55.5, the grid row just outside the north edge.
                // lonBegin is found the same way from the west edge.
                double latBegin = mapData.grid.north-((int)((mapData.grid.north-mapData.north)/mapData.grid.latres))*mapData.grid.latres;
                double lonBegin = mapData.grid.west+((int)((mapData.west-mapData.grid.west)/mapData.grid.lonres))*mapData.grid.lonres;

                // When the view crosses the date line (east negative while the start is positive),
                // the start is moved 360° west so that the loop condition lon < east can be met.
                if (lonBegin > 0 && mapData.east < 0) lonBegin -= 360;

                for (double lat = latBegin; lat > mapData.south; lat -= mapData.grid.latres * s) {
                    for (double lon = lonBegin; lon < mapData.east; lon += mapData.grid.lonres * s) {
                        dashPhase++;
                        if (dashPhase >= 12) dashPhase = 0;
                        // Values of −1 or less mean there is no direction at that point, and the
                        // cell's dashes are skipped.
                        double direction = mapData.grid.getVal(lat, lon);
                        if (mapData.grid == null) return;
                        int x = lonToX(lon);
                        int y = latToY(lat);

                        if (direction > -1) {
                            // The value is turned by 180°, wrapped into 0..360° and converted to
                            // radians; sin and −cos then give a screen unit vector in which 0°
                            // points up. For example, 90 becomes 270° and points left.
                            direction = direction + 180;
                            if (direction > 360) direction -= 360;
                            direction = direction * Math.PI / 180;
                            double xAdd = Math.sin(direction);
                            double yAdd = -Math.cos(direction);

							// Position des laufenden Strichs, zyklisch in -6..5
							int pos = animationFrame + dashPhase;
							// frame + phase ranges from −6 to 16, and subtracting 12 brings it
							// back into −6..5: frame 3 with phase 8 gives 11, which becomes −1.
							while (pos >= 6) {
								pos -= 12;
							}

                            // Each dash covers one unit of windVisLen × s / 3 along the direction,
                            // from step pos to pos + 1, so over a full cycle the dash travels from
                            // two units before the cell centre to two units past it.
                            float x1 = (float) (x + pos * xAdd * s * windVisLen / 3);
                            float y1 = (float) (y + pos * yAdd * s * windVisLen / 3);
                            float x2 = (float) (x + (pos + 1) * xAdd * s * windVisLen / 3);
                            float y2 = (float) (y + (pos + 1) * yAdd * s * windVisLen / 3);

							// Dashes at the ends of the travel use the lighter, thinner paints, so
							// a dash fades in and out; steps −3 to 2 use the full paint.
							if (pos == -6 || pos == 5) {
								canvas.drawLine(x1, y1, x2, y2, paintLight);
							} else if (pos == -5 || pos == 4) {
								canvas.drawLine(x1, y1, x2, y2, paintMedium);
							} else if (pos == -4 || pos == 3) {
								canvas.drawLine(x1, y1, x2, y2, paintHeavy);
							} else {
								canvas.drawLine(x1, y1, x2, y2, paint);
							}

							// A second dash runs half a cycle (six steps) ahead of the first, so
							// each arrow always shows two moving dashes.
							int pos2 = animationFrame + 6 + dashPhase;
							while (pos2 >= 6) {
								pos2 -= 12;
							}

                            x1 = (float) (x + pos2 * xAdd * s * windVisLen / 3);
                            y1 = (float) (y + pos2 * yAdd * s * windVisLen / 3);
                            x2 = (float) (x + (pos2 + 1) * xAdd * s * windVisLen / 3);
                            y2 = (float) (y + (pos2 + 1) * yAdd * s * windVisLen / 3);

							if (pos2 == -6 || pos2 == 5) {
								canvas.drawLine(x1, y1, x2, y2, paintLight);
							} else if (pos2 == -5 || pos2 == 4) {
								canvas.drawLine(x1, y1, x2, y2, paintMedium);
							} else if (pos2 == -4 || pos2 == 3) {
								canvas.drawLine(x1, y1, x2, y2, paintHeavy);
							} else {
								canvas.drawLine(x1, y1, x2, y2, paint);
							}
                        }
                    }
                }

				// Reposted every 100 ms, so one twelve-step cycle takes about 1.2 s unless other
				// redraws keep pushing the callback back.
				handler.removeCallbacks(animateRunnable);
				handler.postDelayed(animateRunnable, 100);

			} else {
				// Cell size in pixels, taken from the same anchor points used for the wind grid.
				double cellHeight = ySE - yNW;
				double cellWidth = xSE - xNW;
                if (cellWidth < 0) cellWidth = cellHeight; // bei negativer Breite die Höhe verwenden
				double latBegin = mapData.grid.north-((int)((mapData.grid.north-mapData.north)/mapData.grid.latres))*mapData.grid.latres;
				double lonBegin = mapData.grid.west+((int)((mapData.west-mapData.grid.west)/mapData.grid.lonres))*mapData.grid.lonres;

				if (lonBegin > 0 && mapData.east < 0) lonBegin -= 360;

				for (double lat = latBegin; lat > mapData.south; lat -= mapData.grid.latres) {
					for (double lon = lonBegin; lon < mapData.east; lon += mapData.grid.lonres) {
						if (mapData.grid == null) return;
						double weatherCode = mapData.grid.getVal(lat, lon);
						// Codes are truncated to int; each listed code has its own colour and
						// alpha, and any other code above 0.11 is drawn fully opaque red.
						if (weatherCode > 0.11) { // leere Zellen überspringen
						    switch ((int)weatherCode) {
							    case 1 :
								    paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xfd,0xf5,0x4a));
								    break;
							    case 2 :
								    paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0x6e,0xfa,0x70));
								    break;
							    case 3 :
								    paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0x3c,0xbf,0x3e));
								    break;
							    case 4 :
								    paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0x10,0x81,0x12));
								    break;
							    case 5 :
								    paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xfd,0x8f,0x29));
								    break;
							    case 6 :
								    paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xc6,0x08,0x13));
								    break;
							    case 7 :
								    paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0x52,0xf0,0xfd));
								    break;
							    case 8 :
								    paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0x4b,0xbf,0xfc));
								    break;
							    case 9 :
								    paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0x38,0x6a,0xba));
								    break;
							    case 10 :
								    paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xff,0xd8,0xb8));
								    break;
							    case 11 :
								    paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xfd,0x97,0x45));
								    break;
							    case 12 :
								    paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xf8,0x80,0xf8));
								    break;
								case 13 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xb8,0x28,0xba));
									break;
								case 17 :
									paint.setColor(Color.argb((int)(0x4c * polygonAlpha),0xfd,0x8b,0xfe));
									break;

								case 21 :
									paint.setColor(Color.argb((int)(0x3c * polygonAlpha),0x60,0xff,0x61));
									break;
								case 22 :
									paint.setColor(Color.argb((int)(0x4c * polygonAlpha),0x66,0xbf,0xfc));
									break;
								case 23 :
									paint.setColor(Color.argb((int)(0x5a * polygonAlpha),0xfc,0xdc,0xc1));
									break;
								case 24 :
									paint.setColor(Color.argb((int)(0x5a * polygonAlpha),0xff,0x9f,0xa1));
									break;

								case 45 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xfd,0xf5,0x4a));
									break;
								case 48 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xe4,0xe0,0x8e));
									break;
								case 61 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0x6e,0xfa,0x70));
									break;
								case 63 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0x3c,0xbf,0x3e));
									break;

								case 65 :
									paint.setColor(Color.argb((int)(0x7f * polygonAlpha),0x10,0x81,0x12));
									break;
								case 66 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xf9,0x79,0x7d));
									break;
								case 67 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xc6,0x08,0x13));
									break;
								case 68 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xff,0xd8,0xb8));
									break;
								case 69 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xfd,0x97,0x45));
									break;

								case 71 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0x52,0xf0,0xfd));
									break;
								case 73 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0x4b,0xbf,0xfc));
									break;
								case 75 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0x38,0x6a,0xba));
									break;
								case 95 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xfb,0x66,0xfc));
									break;
								case 97 :
									paint.setColor(Color.argb((int)(0x99 * polygonAlpha),0xb8,0x28,0xba));
									break;
							    default :
									paint.setColor(Color.argb((int)(0xff * polygonAlpha),0xff,0x00,0x00));
							}
							final double x = lonToX(lon);
							final double y = latToY(lat);
							// Each rectangle is inset by 0.5 px on every side, which leaves a
							// hairline gap between neighbouring cells.
							canvas.drawRect((float)(x-cellWidth/2+0.5),(float)(y-cellHeight/2+0.5),(float)(x+cellWidth/2-0.5),(float)(y+cellHeight/2-0.5), paint);
						}
					}
				}
			}
		}

        Observation[] observations = mapData.observations;
        if (observations != null) {
            float s = 20 * density;
            for (Observation observation : observations) {
                String tStr = observation.reported_time;
                // The last five characters of the timestamp are cut off before it is parsed.
                tStr = tStr.substring(0, tStr.length() - 5);
				Calendar reportCal = SummaryUtils.getCalendarFromISOTimeStamp(tStr);

                // Only reports strictly earlier than the map time, and no more than 2 h older than
                // it, are shown.
                if (!mapData.time.after(reportCal)) continue;

                long timeSpan = mapData.time.getTimeInMillis() - reportCal.getTimeInMillis();
                if (timeSpan > 1000 * (3600 * 2)) continue;

                double x = lonToX(observation.longitude);
                double y = latToY(observation.latitude);
                if (observation.report_code.equals("c0") || observation.report_code.equals("c1")) {
					// For codes c0 and c1, an "n" is appended to the observation's own report code
					// when the UTC time of day lies outside the range given by the two getSunHour
					// calls, so the obs_<code>n bitmap is used instead.
					double min = Utils.getSunHour(reportCal, observation.latitude, observation.longitude, true);
					double max = Utils.getSunHour(reportCal, observation.latitude, observation.longitude, false);

					SimpleDateFormat df = new SimpleDateFormat("H:m", Locale.US);
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					String dateString = df.format(new Date(reportCal.getTimeInMillis()));
					String[] split = dateString.split(":");
					// The "H:m" format gives, for example, "9:5" for 09:05, which becomes 9 + 5/60
					// = 9.083 hours.
					float time = Float.parseFloat(split[0]) + (Float.parseFloat(split[1]) / 60.f);

					if (time < min || time > max) {
						observation.report_code += "n";
					}
				}

                Bitmap bitmap = loadBitmap("obs_" + observation.report_code);
                if (bitmap == null) continue;

                // The icon fades over 3 h of age: a report 1 h old gets alpha 1 − 1/3 = 0.67,
                // which is 170 of 255. Reports older than 2 h are already skipped, so alpha stays
                // at or above one third.
                float alpha = 1 - (float) timeSpan / (1000 * 3600 * 3);
                if (alpha > 1) alpha = 1;
                paint.setAlpha((int)(alpha * 255));

				Rect rObservation = new Rect((int)(x - s),(int)(y - s), (int)(x + s),(int)(y + s));
				canvas.drawBitmap(bitmap, null, rObservation, paint);
            }
            // The paint is shared, so its alpha must be reset before the later layers use it.
            paint.setAlpha(255);
        }

		if (showMeasurements && mapData.measurements != null) {
			// Rebuilt on every draw. findMeasurement searches only what gets a cell here, so a tap
			// can only hit bubbles that were actually drawn.
			measurementCells = new Measurement[10000];
			for (Measurement m : mapData.measurements) {
				double x = lonToX(m.lon);
				double y = latToY(m.lat);

				if (m.measurementValues == null) continue;
				if (m.getValue(measurementType) == null) continue;
				if (m.getValue(measurementType).equals("")) continue;

				// A 10 × 10 screen grid in which the first measurement per cell is drawn and later
				// ones are skipped: widthPx 1000 gives 100 px columns. Positions outside the
				// screen are clamped into the edge cells.
				double xRes = widthPx / 10.d;
				double yRes = heightPx / 10.d;

				int xIdx = (int)(x / xRes);
				int yIdx = (int)(y / yRes);
				if (xIdx > 9) xIdx = 9;
				if (yIdx > 9) yIdx = 9;
				if (xIdx < 0) xIdx = 0;
				if (yIdx < 0) yIdx = 0;

				if (measurementCells == null) break;
				int idx = xIdx + yIdx * 10;

				if (measurementCells[idx] != null) continue;
				measurementCells[idx] = m;

				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setTypeface(Typeface.DEFAULT);

				paint.setTextSize(10 * density);
				paint.setStrokeWidth(0.5f * density);
				// A translucent disc, light in day mode and dark grey in night mode, with the
				// value text in the contrasting colour on top.
				paint.setColor(darkMode ? Color.argb(0xe6, 0x64, 0x64, 0x64) : Color.argb(0xe6, 0xff, 0xff, 0xff));

				paint.setTextAlign(Paint.Align.CENTER);

				canvas.drawCircle((float)x,(float)y, 15 * density, paint);

				paint.setColor(darkMode ? Color.WHITE : Color.BLACK);

				// ascent is negative, so subtracting half of ascent + descent moves the baseline
				// down far enough to centre the text vertically on y.
				int yText = (int) (y - (paint.descent() + paint.ascent()) / 2);

				canvas.drawText(m.getValue(measurementType), (float)x, yText, paint);
			}
		}

		if (showAirPollution && mapData.airPollutionMeasurements != null) {
			// Same 10 × 10 thinning as the measurements, kept separately so findAirPollution can
			// search the drawn items.
			airPollutionCells = new AirPollutionMeasurement[10000];
			for (AirPollutionMeasurement m : mapData.airPollutionMeasurements) {
				double x = lonToX(m.lon);
				double y = latToY(m.lat);

				if (m.measurementValues == null) continue;
				if (m.getValue(airPollutionType) == null) continue;
				if (m.getValue(airPollutionType).equals("")) continue;

				double xRes = widthPx / 10.d;
				double yRes = heightPx / 10.d;

				int xIdx = (int)(x / xRes);
				int yIdx = (int)(y / yRes);
				if (xIdx > 9) xIdx = 9;
				if (yIdx > 9) yIdx = 9;
				if (xIdx < 0) xIdx = 0;
				if (yIdx < 0) yIdx = 0;

				int idx = xIdx + yIdx * 10;

				if (airPollutionCells[idx] != null) continue;
				airPollutionCells[idx] = m;

				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setTypeface(Typeface.DEFAULT);

				paint.setTextSize(10 * density);
				paint.setStrokeWidth(0.5f * density);
				paint.setColor(Color.argb(0xff, 0xdc, 0xe1, 0xa6));

				paint.setTextAlign(Paint.Align.CENTER);

				canvas.drawCircle((float)x,(float)y, 15 * density, paint);

				paint.setColor(Color.BLACK);

				int yText = (int) (y - (paint.descent() + paint.ascent()) / 2);

				canvas.drawText(m.getValue(airPollutionType), (float)x, yText, paint);

			}
		}

		if (crosshairLatLng != null) {
			// The crosshair is placed with the map projection rather than the linear mapping used
			// by the other layers, and drawn as a small red X.
			Point cHairPoint = mapData.getProjection().toScreenLocation(crosshairLatLng);
			int s = (int)(density * 3.0);
			paint.setColor(Color.RED);
			paint.setStrokeWidth(2 * density);
			paint.setStyle(Paint.Style.FILL);
            canvas.drawLine(cHairPoint.x - s, cHairPoint.y - s, cHairPoint.x + s, cHairPoint.y + s, paint);
            canvas.drawLine(cHairPoint.x - s, cHairPoint.y + s, cHairPoint.x + s, cHairPoint.y - s, paint);
        }
		
		if(selectedLatLng != null) {
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			selectedPoint = mapData.getProjection().toScreenLocation(selectedLatLng);
			// A selection that projects outside the view is cleared, and the draw ends here, so
			// nothing after it runs this frame; clearSelection then asks for a redraw.
			if(selectedPoint.x < 0 || selectedPoint.y < 0 || selectedPoint.x > getWidth() || selectedPoint.y > getHeight()) {
				clearSelection();
				return;
			}
			// 20 dp unit that sizes the callout caps, the pointer and the vertical offsets.
			final int s = (int)(density * 20.0);

			if(infoText != null) {
                paint.setColor(darkMode ? Color.WHITE : Color.BLACK);
                paint.setTextSize(14 * density);
                paint.setTextAlign(Paint.Align.LEFT);
                Rect bounds = new Rect();
                paint.getTextBounds(infoText, 0, infoText.length(), bounds);
                int dx = bounds.width();

                // Without variants, the callout is a left cap, a stretched centre, a right cap and
                // a pointer below, followed by the text; the method returns after drawing it.
                if (mapData.variants == null) {
                    int left = selectedPoint.x; //nahe am left oder bottom rand
                    // Shifts the callout left when it would overflow the right edge: width 1000, s
                    // 40, dx 300 and x 700 give 700 + 300 + 40 > 1000 with x + s ≤ 1000, so left
                    // becomes 1000 − 300 − 40 = 660.
                    if (left + dx + s > getWidth()) {
                        if (selectedPoint.x + s > getWidth()) left = getWidth() - dx;
                        else left = getWidth() - dx - s;
                    }

                    Bitmap bitmap = loadBitmap("infolinks");
                    canvas.drawBitmap(bitmap, null, new Rect(left-s/2 -s,selectedPoint.y - 3*s,left+s/2,selectedPoint.y - s), paint);

                    bitmap = loadBitmap("infocenter");
                    canvas.drawBitmap(bitmap, null, new Rect(left,selectedPoint.y - 3*s,left + dx,selectedPoint.y - s), paint);

                    bitmap = loadBitmap("inforechts");
                    canvas.drawBitmap(bitmap, null, new Rect(left + dx - s,selectedPoint.y - 3*s,left + dx + s,selectedPoint.y - s), paint);

                    bitmap = loadBitmap("infodown");
                    canvas.drawBitmap(bitmap, null, new Rect(selectedPoint.x-s/2,selectedPoint.y -  s-5,selectedPoint.x+s/2,selectedPoint.y -5), paint);

                    canvas.drawText(infoText, left - s/2, selectedPoint.y - s*7/4, paint);
                    return;
                }

                // With variants, a taller panel (90 dp) is drawn that holds the info text, a
                // min/max scale and one dot per member.
                variantOffset = (int)(density * 90);
                // The panel is the view width minus 70 dp, but once that exceeds 500 dp it is set
                // to 450 dp: at density 2 a 1200 px view gives 1060 > 1000, so 900 px.
                int listWidth = (int)(getWidth() - 70 * density);
                if (listWidth > 500 * density) listWidth = (int)(450 * density);
                // The panel is centred on the point; near the left edge it is pinned to at most 40
                // dp from the left, and near the right edge it ends 30 dp before the border, or at
                // the border when the point itself is within 30 dp of it.
                int left = selectedPoint.x - listWidth/2;
                if (left < 40*density) { //links geht nimi
                    left = selectedPoint.x;
                    if (left >= (int)(40 * density)) left = (int)(40 * density);
                } else if (left + listWidth > getWidth()) { //rechts geht nimi
                    left = getWidth() - listWidth - (int)(30 * density);
                    if (selectedPoint.x > getWidth() - (int)(30 * density)) left += (int)(30 * density);
                }

                Bitmap bitmap = loadBitmap("variantlinks");
                canvas.drawBitmap(bitmap, null, new Rect(left-s/2 -s,selectedPoint.y - variantOffset - s,left+s/2,selectedPoint.y - s), paint);

                bitmap = loadBitmap("variantcenter");
                canvas.drawBitmap(bitmap, null, new Rect(left,selectedPoint.y - variantOffset - s,left + listWidth,selectedPoint.y - s), paint);

                bitmap = loadBitmap("variantrechts");
                canvas.drawBitmap(bitmap, null, new Rect(left + listWidth - s,selectedPoint.y  - variantOffset - s,left + listWidth + s,selectedPoint.y - s), paint);

                bitmap = loadBitmap("infodown");
                canvas.drawBitmap(bitmap, null, new Rect(selectedPoint.x-s/2,selectedPoint.y -  s-5,selectedPoint.x+s/2,selectedPoint.y -5), paint);

                canvas.drawText(infoText, listWidth/2 + left - dx/2, selectedPoint.y - s*7/4, paint);

                Variants variants = mapData.variants;
                if (variants != null && variants.members != null) {
                    // minValue and maxValue only widen across draws; they are reset in
                    // clearSelection and onVisibilityChanged.
                    for (double member : variants.members) {
                        if (member < minValue) minValue = member;
                        if (member > maxValue) maxValue = member;
                    }
                    // The strip geometry is kept in fields so that onTouchEvent and
                    // findVariantMemberIndex can hit-test against the same layout.
                    variantLeft = left;
                    variantRight = left + listWidth - s;
                    variantPad = density * 10;

                    StringBuilder sb = new StringBuilder();
                    Formatter formatter = new Formatter(sb);
                    ArrayList polygons = mapData.polygons;
                    if (polygons != null) {
                        // The min and max labels are the first polygon's getValue results for the
                        // member extremes, formatted to one decimal place.
                        formatter.format("%.1f", ((Polygon) polygons.get(0)).getValue(minValue, mapData.layerName));
                        String minText = sb.toString();
                        sb.setLength(0);
                        formatter.format("%.1f", mapData.polygons.get(0).getValue(maxValue, mapData.layerName));
                        String maxText = sb.toString();
                        paint.setTextSize(density * 10);
                        paint.getTextBounds(maxText, 0, maxText.length(), bounds);
                        int maxTextWidth = bounds.width();

                        // With only one distinct value the scale is 1, so every member sits at
                        // the left end.
                        double scale = maxValue > minValue ? maxValue - minValue : 1;
                        // Members are placed at left + pad + (value − min) / scale × lineWidth:
                        // with min 2, max 6 and lineWidth 400, a value of 5 sits 300 px right of
                        // left + pad.
                        double variantLineWidth = variantRight - variantLeft - variantPad * 2;
                        double chosenPos;
                        if (mapData.variants.chosenMemberIndex != -1) {
                            chosenPos = variantLeft + variantPad + (mapData.variants.members[mapData.variants.chosenMemberIndex] - minValue) / scale * variantLineWidth;
                        } else {
                            chosenPos = -1;
                        }

                        // Min/Max-Beschriftung nur, wenn der gewählte Wert sie nicht überdeckt
                        if (chosenPos == -1) {
                            float halfWidth = maxTextWidth / 2.0f;
                            canvas.drawText(minText, variantLeft + variantPad - halfWidth, selectedPoint.y - variantOffset + variantPad * 0.5f, paint);
                            canvas.drawText(maxText, variantRight - variantPad - halfWidth, selectedPoint.y - variantOffset + variantPad * 0.5f, paint);
                        } else {
                            float textWidth = maxTextWidth;
                            // The min label is hidden when the chosen dot lies within 1.5 label
                            // widths of the left end; the max label is hidden when it lies within
                            // one label width of the right end.
                            if (chosenPos > variantLeft + variantPad + 1.5f * textWidth) {
                                canvas.drawText(minText, variantLeft + variantPad - textWidth / 2.0f, selectedPoint.y - variantOffset + variantPad * 0.5f, paint);
                            }
                            if (chosenPos < variantRight - variantPad - textWidth) {
                                canvas.drawText(maxText, variantRight - variantPad - textWidth / 2.0f, selectedPoint.y - variantOffset + variantPad * 0.5f, paint);
                            }
                        }
                        // The builder is cleared so the chosen value's text below is formatted on
                        // its own.
                        sb.setLength(0);

                        paint.setColor(getContext().getResources().getColor(R.color.variantMember));
                        paint.setStyle(Paint.Style.FILL);
                        // Every member is drawn as a dot of radius pad on a row 2.5 pads below the
                        // panel top.
                        for (int i = 0; i < mapData.variants.members.length; i++) {
                            double memberValue = mapData.variants.members[i];
                            canvas.drawCircle((float) (variantLeft + variantPad + (memberValue - minValue) / scale * variantLineWidth),
                                    selectedPoint.y - variantOffset + 2.5f * variantPad, variantPad, paint);
                        }
                        // The chosen member is drawn again in red on top of its dot, with its
                        // value centred above it.
                        if (mapData.variants.chosenMemberIndex != -1) {
                            paint.setColor(Color.RED);
                            double chosenValue = mapData.variants.members[mapData.variants.chosenMemberIndex];
                            double chosenX = variantLeft + variantPad + (chosenValue - minValue) / scale * variantLineWidth;
                            canvas.drawCircle((float) chosenX, selectedPoint.y - variantOffset + 2.5f * variantPad, variantPad, paint);
                            formatter.format("%.1f", mapData.polygons.get(0).getValue(chosenValue, mapData.layerName));
                            String chosenText = sb.toString();
                            paint.getTextBounds(chosenText, 0, chosenText.length(), bounds);
                            canvas.drawText(chosenText, (float) (chosenX - bounds.width() / 2.0f), selectedPoint.y - variantOffset + variantPad * 0.5f, paint);
                        }
                    }
                }
			}
		}
	}
	
	/**
	 * Read once in setUp from the night-mode bit of the configuration and then kept as it is; it
	 * is still null before setUp has run.
	 */
	Boolean darkMode = null;
	
	LatLng selectedLatLng = null;
	LatLng crosshairLatLng = null;
	String infoText = "";
	Point selectedPoint;
	/**
	 * Factor applied to the alpha of the polygons, the grid and the tropical storm tracks;
	 * setPolygonAlpha changes it and triggers a redraw.
	 */
	double polygonAlpha = 1.d;
	
	String logTag = "pflotshstorm";
	
	boolean blinkOn = true;

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        // Consumes a touch only inside the variant strip, from the panel top down 5 pads and
        // between variantLeft and variantRight; any other touch returns false, so the event is not
        // consumed here.
        if (selectedLatLng != null && mapData != null && mapData.variants != null) {
            final float x = event.getX();
            final float y = event.getY();

            if (!(y < selectedPoint.y - variantOffset || y > selectedPoint.y - variantOffset + variantPad * 5 || x < variantLeft || x > variantRight)) {
                // The index becomes −1 when no member lies within snapping distance, which
                // deselects the member.
                mapData.variants.chosenMemberIndex = findVariantMemberIndex(x, y);
                invalidate();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            // Resets the variant range so the next draw rebuilds it from the current members.
            minValue = 99999.d;
            maxValue = -99999.d;
        
            boolean oldShowLightnings = showLightnings, oldShowCloudLightningsOnly = showCloudLightningsOnly;
        
            // Mode 0 shows all strikes, 1 shows only t == 1 strikes, and 2 hides lightning; any
            // other value leaves both flags as they were.
            int lightningMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("com.ralsaria.pflotshstorm.showwhichlightings", 0);
            if (lightningMode == 0) {showLightnings = true; showCloudLightningsOnly = false;}
            else if (lightningMode == 1) {showLightnings = true; showCloudLightningsOnly = true;}
            else if (lightningMode == 2) {showLightnings = false; showCloudLightningsOnly = false;}
            if (oldShowLightnings != showLightnings || showCloudLightningsOnly != oldShowCloudLightningsOnly) {
                invalidate();
            }

            // The left operand is read before the assignment stores the new preference value, so a
            // redraw is requested only when the value actually changes.
            if (showStorms != (showStorms = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("com.ralsaria.pflotshstorm.showstorms", true))) {
                invalidate();
            }

            if (showFloods != (showFloods = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("com.ralsaria.pflotshstorm.showfloods", true))) {
                invalidate();
            }

            boolean oldShowMeasurements = showMeasurements;
			// The default for showing measurements depends on the application name resource.
			boolean defaultMeasurement = !getContext().getString(R.string.app_name).equals("Pflotsh ECMWF");
            if (oldShowMeasurements != (showMeasurements = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("com.ralsaria.pflotshstorm.showmeasurements", defaultMeasurement))) {
                invalidate();
            }
            
            if (measurementType != (measurementType = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("com.ralsaria.pflotshstorm.showwhichmeasurementpreference", 0))) {
                invalidate();
            }

            if (showAirPollution != (showAirPollution = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("com.ralsaria.pflotshstorm.showairpollutionmeasurements", false))) {
                invalidate();
            }

            airPollutionType = 0;

        }
    }

	TropicalStorm selectedTropicalStorm;

	public void tap(LatLng latlng) {
		select(latlng, true);
	}
	
	public void select(LatLng latlng, boolean tap) {
		// Any new selection removes the crosshair.
		crosshairLatLng = null;

		// A tap while something is already selected only clears it, so tapping twice toggles the
		// callout.
		if(hasSelection && tap) {
			clearSelection();
			return;
		}
		
		infoText = "";
		// Detail screens are checked in this order: storm, flood, measurement, air pollution; the
		// first hit of a tap opens the details and ends the call.
		Storm storm = findStorm(latlng);
		if (storm != null && tap) {
			Log.v(logTag, "Storm found");
			Intent detailIntent = new Intent(getContext(), StormDetailActivity.class);
			detailIntent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", new Gson().toJson(storm));
			getContext().startActivity(detailIntent);
			return;
		}

		Flood flood = findFlood(latlng);
		if (flood != null && tap) {
			Intent detailIntent = new Intent(getContext(), StormDetailActivity.class);
			detailIntent.putExtra("com.ralsaria.pflotsh.floodDetailIntent", new Gson().toJson(flood));
			getContext().startActivity(detailIntent);
			return;
		}

		Measurement measurement = findMeasurement(latlng);
		if (measurement != null && tap) {
			Intent detailIntent = new Intent(getContext(), StormDetailActivity.class);
			detailIntent.putExtra("com.ralsaria.pflotsh.measurementDetailIntent", new Gson().toJson(measurement));
			Calendar obsCal = mapData.time;
			if (obsCal != null) detailIntent.putExtra("com.ralsaria.pflotsh.measurementDetailIntentTimeStamp", obsCal.getTimeInMillis());
			getContext().startActivity(detailIntent);
			return;
		}

		AirPollutionMeasurement airMeasurement = findAirPollution(latlng);
		if (airMeasurement != null && tap) {
			Intent detailIntent = new Intent(getContext(), StormDetailActivity.class);
			detailIntent.putExtra("com.ralsaria.pflotsh.measurementAirPollutionDetailIntent", new Gson().toJson(airMeasurement));
			Calendar obsCal = mapData.time;
			if (obsCal != null) detailIntent.putExtra("com.ralsaria.pflotsh.measurementDetailIntentTimeStamp", obsCal.getTimeInMillis());
			getContext().startActivity(detailIntent);
			return;
		}

		// Lightning takes priority over tropical storms. The item's own position replaces the
		// tapped one, so the callout snaps onto the item.
		Lightning blitz = findLightning(latlng);
		final Object[] tropicalStormSel = findTropicalStorm(latlng);
		if(blitz != null && showLightnings) {
			infoText = describeLightning(blitz);
			latlng = new LatLng(blitz.lat, blitz.lon);
		} else if(tropicalStormSel != null) {
			TropicalStorm s = (TropicalStorm)tropicalStormSel[0];
			TropicalStorm.Point p = (TropicalStorm.Point)tropicalStormSel[1];
			Calendar dt = Calendar.getInstance();
			dt.setTimeInMillis(p.unixtime * 1000L);
			String name = s.stormname;
			// Only the part of the storm name before the first underscore is shown.
			String[] split = name.split("_");
			if(split.length > 0) name = split[0];
			double ws = p.ws10m * 3.6d;

			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			// Metric units print km/h; otherwise knots and mph are printed: 162 km/h shows as 87
			// kts 101 mph.
			if(Utils.metricUnits) {
				formatter.format("%s %.0f km/h %s", name, ws, MapsActivity.formatCalendar(dt));
			} else {
				formatter.format("%s %.0f kts %.0f mph %s", name, ws * 0.539957, ws * 0.621371, MapsActivity.formatCalendar(dt));
			}
			infoText = sb.toString();
			latlng = new LatLng(p.lat, p.lon);
            selectedTropicalStorm = s;
		} else if(mapData != null) {
			// Layers whose name starts with "sat" and the observations category give no callout at
			// all.
			if(mapData.layerName != null && mapData.layerName.startsWith("sat")) {
				selectedLatLng = null;
				infoText = null;
				return;
			}

            if(mapData.category != null && mapData.category.equals("observations")) {
                selectedLatLng = null;
                infoText = null;
                return;
            }
			
			final Point p = mapData.getProjection().toScreenLocation(latlng);
			// An empty value key shows "----"; any other key is looked up as a string resource
			// name and falls back to the key itself.
			if(mapData.usesValueKeys) {
				String valueKey = mapData.getValueKey(latlng);

				if (valueKey.equals("")) infoText = "----";
				else infoText = localize(valueKey);

				// Only for the package name checked here is the tapped location also passed to
				// mapData.selectLocation.
				if (getContext().getString(R.string.package_name).equals("com.ralsaria.pflotsh.ecmwf_a"))
				{
					mapData.selectLocation(latlng.latitude, latlng.longitude);
				}
			} else {
                infoText = mapData.getValueText(p);
            }
		    if(infoText == null) selectedLatLng = null;
		}
		
		// The selection is committed and redrawn only when some info text was produced.
		if(infoText != null) {
			hasSelection = true;
			selectedLatLng = latlng;
			invalidate();
		}
	}

    /**
     * Uses the same position formula as onDraw and returns the member whose dot centre lies
     * nearest to x, but within 2 pads; y is not used. With pad 20, a touch 35 px from the nearest
     * dot still selects it.
     */
    private int findVariantMemberIndex(float x, float y) {
        double scale = maxValue > minValue ? maxValue - minValue : 1;
        final double variantLineWidth = (variantRight-variantLeft - variantPad * 2);
        if(mapData.variants.members == null) return -1; //leere Liste
        int newChosen = -1;
        double currentSnapDistance = 1000.d;
        for(int i = 0;i<mapData.variants.members.length;i++) {
            final double memberValue = mapData.variants.members[i];
            double posInList = variantLeft + variantPad + (memberValue - minValue) / scale * variantLineWidth;
            double snapDistance = Math.abs(posInList - x);
            if(snapDistance < variantPad*2 && snapDistance < currentSnapDistance) {
                newChosen = i;
                currentSnapDistance = Math.abs(posInList - x);
            }
        }
        return newChosen;
    }

    public Lightning findLightning(LatLng latlng) {
    	if (mapData == null) return null;
    	if (lightnings == null) return null;
    	if (!showLightnings) return null;
    	// A 30 px tap radius converted to degrees: a view 10° wide on 1000 px gives a box of
    	// ±0.3°. The first strike in array order inside the box is returned, not the nearest one.
    	final double maxDist = 30;
    	final double xRatio = maxDist * (mapData.east - mapData.west) / getWidth();
    	final double yRatio = maxDist * (mapData.north - mapData.south) / getHeight();

		for (Lightning b : lightnings) {
			if (b.t == 1 || !showCloudLightningsOnly) {
				if (latlng.longitude <= b.lon + xRatio && latlng.longitude >= b.lon - xRatio) {
					if (latlng.latitude <= b.lat + yRatio && latlng.latitude >= b.lat - yRatio) {
						Log.v(logTag, "Lightning found: " + b);
						return b;
					}
				}
			}
		}
		return null;
	}

    /**
     * Returns the storm and the matched point as a pair. When several tracks match, the one with
     * the longest name wins, and among equal lengths the first one found.
     */
    public Object[] findTropicalStorm(LatLng latlng) {
        if (mapData == null) return null;
        if (mapData.tropicalStorms == null) return null;
        final double maxDist = 30;
        final double xRatio = maxDist * (mapData.east - mapData.west) / getWidth();
        final double yRatio = maxDist * (mapData.north - mapData.south) / getHeight();

        TropicalStorm bestTropicalStorm = null;
        TropicalStorm.Point bestTsp = null;
        for (TropicalStorm s : mapData.tropicalStorms) {
		    for (TropicalStorm.Point p : s.points) {
                if (latlng.longitude <= p.lon + xRatio && latlng.longitude >= p.lon - xRatio) {
                    if (latlng.latitude <= p.lat + yRatio && latlng.latitude >= p.lat - yRatio) {
                        Log.v(logTag, "Tropical Storm found: " + s);
						if(bestTropicalStorm == null || s.stormname.length() > bestTropicalStorm.stormname.length()) {
							bestTropicalStorm = s; //wenn mehrere gefunden, nimm den mit längstem Namen
							bestTsp = p;
						}
                    }
                }
            }
        }
        if (bestTropicalStorm != null && bestTsp != null) return new Object[] {bestTropicalStorm, bestTsp};
        else return null;
    }

    public Measurement findMeasurement(LatLng latlng) {
    	if (mapData == null) return null;
		final double maxDist = 30;
		// The tap radius is scaled by mapData.viewWidth and viewHeight here, while findLightning
		// and findTropicalStorm scale by the view's own size.
		final double xRatio = maxDist * (mapData.east - mapData.west) / mapData.viewWidth;
		final double yRatio = maxDist * (mapData.north - mapData.south) / mapData.viewHeight;

		// Only the measurements that received a cell in the last draw are searched, and the first
		// one in cell order inside the box is returned.
		if (measurementCells != null && showMeasurements) {
			for (Measurement m : measurementCells) {
				if (m == null) continue;
				if (m.measurementValues == null) continue;
				if (m.getValue(measurementType) == null) continue;
				if (m.getValue(measurementType).equals("")) continue;
				if (latlng.longitude <= m.lon + xRatio && latlng.longitude >= m.lon - xRatio) {
					if (latlng.latitude <= m.lat + yRatio && latlng.latitude >= m.lat - yRatio) {
						return m;
					}
				}
			}
		}
		return null;
	}

	public AirPollutionMeasurement findAirPollution(LatLng latlng) {
		if (mapData == null) return null;
		final double maxDist = 30;
		final double xRatio = maxDist * (mapData.east - mapData.west) / mapData.viewWidth;
		final double yRatio = maxDist * (mapData.north - mapData.south) / mapData.viewHeight;

		if (airPollutionCells != null && showAirPollution) {
			for (AirPollutionMeasurement m : airPollutionCells) {
				if (m == null) continue;
				if (m.measurementValues == null) continue;
				if (m.getValue(airPollutionType) == null) continue;
				if (m.getValue(airPollutionType).equals("")) continue;
				if (latlng.longitude <= m.lon + xRatio && latlng.longitude >= m.lon - xRatio) {
					if (latlng.latitude <= m.lat + yRatio && latlng.latitude >= m.lat - yRatio) {
						return m;
					}
				}
			}
		}
		return null;
	}

    public Storm findStorm(LatLng latlng) {
    	if (mapData == null) return null;
    	final double maxDist = 30;
    	final double xRatio = maxDist * (mapData.east - mapData.west) / mapData.viewWidth;
    	final double yRatio = maxDist * (mapData.north - mapData.south) / mapData.viewHeight;
    	
    	if(storms == null || !showStorms)return null;
    	
    	for(Storm s : storms) {
    		// The hit test uses p2, the point where onDraw places the storm icon.
    		double storm_lat = s.lat_p2;
    		double storm_lon = s.lon_p2;
			Log.v(logTag, "Checking storm: " + storm_lon);
			if (latlng.longitude <= storm_lon + xRatio && latlng.longitude >= storm_lon - xRatio) {
				if (latlng.latitude <= storm_lat + yRatio && latlng.latitude >= storm_lat - yRatio) {
					return s;
				}
			}
    	}
    	return null;
    }

	public Flood findFlood(LatLng latlng) {
		if (mapData == null) return null;
		final double maxDist = 30;
		final double xRatio = maxDist * (mapData.east - mapData.west) / mapData.viewWidth;
		final double yRatio = maxDist * (mapData.north - mapData.south) / mapData.viewHeight;

		if(floods == null) return null;

		if(!showFloods) return null;

		// Each flood is matched by its bounding-box centre, which is the same point where its
		// warning icon is drawn.
		for (Flood f : floods) {
			FloodPolygon polygon[] = f.polygon;
			double wwest = 200, eeast = -200, nnorth = -100, sssouth = 100;
			for (FloodPolygon fp : polygon) {
				if (fp.lon > eeast) eeast = fp.lon;
				if (fp.lon < wwest) wwest = fp.lon;
				if (fp.lat > nnorth) nnorth = fp.lat;
				if (fp.lat < sssouth) sssouth = fp.lat;
			}

			final double centerLon = (wwest + eeast) / 2;
			final double centerLat = (nnorth + sssouth) / 2;

			if (latlng.longitude <= centerLon + xRatio && latlng.longitude >= centerLon - xRatio) {
				if (latlng.latitude <= centerLat + yRatio && latlng.latitude >= centerLat - yRatio) {
					return f;
				}
			}
		}
		return null;
	}
    
    /**
     * Strength is chosen from the absolute current: −45 kA counts as 45 and reads as strong. The
     * printed kA value keeps its sign.
     */
    public String describeLightning(Lightning l) {    	
    	double ka = l.a;
    	if(ka < 0) ka = -ka;
    	
    	String strength = getContext().getString(R.string.lightningVeryWeak);
    	if(ka >= 100)strength = getContext().getString(R.string.lightningVeryStrong);
    	else if(ka >= 40)strength = getContext().getString(R.string.lightningStrong);
    	else if(ka >= 7)strength = getContext().getString(R.string.lightningModerate);
    	else if(ka >= 3)strength = getContext().getString(R.string.lightningWeak);
    	
    	String kind = l.t == 1 ? getContext().getString(R.string.lightningGround) : getContext().getString(R.string.lightningCloud);

		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		// The timestamp is read by fixed positions: year 0–3, month 4–5, day 6–7, hour 9–10,
		// minute 12–13 and second 15–16; the characters at 8, 11 and 14 are skipped. Calendar
		// months are zero-based, hence month − 1.
		int year = Integer.parseInt(l.d.substring(0,4));
		int month = Integer.parseInt(l.d.substring(4,6));
		int day = Integer.parseInt(l.d.substring(6,8));

		int hour = Integer.parseInt(l.d.substring(9,11));
		int minute = Integer.parseInt(l.d.substring(12,14));
		int second = Integer.parseInt(l.d.substring(15,17));

		c.set(Calendar.YEAR,year);
		c.set(Calendar.MONTH,month-1);
		c.set(Calendar.DATE,day);

		c.set(Calendar.HOUR_OF_DAY,hour);
		c.set(Calendar.MINUTE,minute);
		c.set(Calendar.SECOND,second);

		// No time zone is set on this format, so the UTC instant built above is printed in the
		// device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
		String date = sdf.format(c.getTime());

		return String.format("%s %s %.0fkA (%s)",date,strength,l.a,kind);
	}
    
    /**
     * Uses the key as a string resource name and returns the key itself when no such resource
     * exists.
     */
    public String localize(String key) {
    	final int id = getResources().getIdentifier(key, "string", getContext().getPackageName());
    	if (id == 0) return key;
    	return getContext().getString(id);
    }

	/**
	 * Besides clearing the callout, this resets the variant range and asks the host activity to
	 * delete its variants; the cast requires the view's context to be a MapsActivity.
	 */
	public void clearSelection() {
		minValue = 99999.d;
        maxValue = -99999.d;

		((MapsActivity)getContext()).deleteVariants();
		selectedTropicalStorm = null;
		selectedLatLng = null;
		infoText = null;
		hasSelection = false;
		invalidate();
	}

	public void setPolygonAlpha(double alpha) {
		polygonAlpha = alpha;
		invalidate();
	}

	/**
	 * With mapData set back to null, onDraw draws nothing until setUp is called again.
	 */
	public void detach() {
		mapData = null;
		invalidate();
	}

	/**
	 * Clearing the info text hides the callout in onDraw, while selectedLatLng stays set.
	 */
	public void setCrosshair(LatLng cHair) {
		crosshairLatLng = cHair;
		infoText = null;
		invalidate();
	}

	/**
	 * Variant strip geometry in pixels, stored by onDraw and read back by the touch handling.
	 */
	int variantOffset;
	int variantLeft, variantRight;
	float variantPad;
	/**
	 * Sentinels that the first member read replaces; they are restored whenever the selection is
	 * cleared or the view becomes visible again.
	 */
	double minValue = 99999.d;
	double maxValue = -99999.d;

	/**
	 * Must run after layout, since it captures getWidth and getHeight for all projection math. A
	 * null MapData only sets density, darkMode and the paints. An existing selection is run
	 * through select again with tap = false, so its info text matches the new data without opening
	 * any detail screen.
	 */
	public void setUp(MapData md) {
		if (darkMode == null) darkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		density = getResources().getDisplayMetrics().density;
        if(paint == null) {
        	paint = new Paint();
			paintLight = new Paint();
			paintMedium = new Paint();
			paintHeavy = new Paint();
		}
        if(md == null) return;
		blinkOn = true;
        mapData = md;
        storms = mapData.storms;
		floods = mapData.floods;
        lightnings = mapData.lightnings;
        widthPx = getWidth();
        heightPx = getHeight();
		measurementCells = null;

		if(selectedLatLng != null) select(selectedLatLng, false);
	}
	
	/**
	 * Handles views that cross the date line: with west 170 and east −170, east becomes 190 and
	 * lon −175 becomes 185, so x = width × 15 / 20 = 0.75 × width. Adding 0.5 rounds to the
	 * nearest pixel.
	 */
	private int lonToX(double lon) {
		double adjusted_lon = lon < 0 && mapData.west > 0 ? lon + 360 : lon; //west > 0 and -179 -> +179
		double east = mapData.east;
		if(east < mapData.west) east += 360; // Bereich über die Datumsgrenze
		return (int)(widthPx * (adjusted_lon - mapData.west) / (east - mapData.west) + 0.5);
	}

	/**
	 * The linear row is rounded and then mapped through mapData.yLookup when it falls inside the
	 * table; outside the table the linear value is returned unchanged.
	 */
	private int latToY(double lat) {
		double linearValue = (int)(heightPx * (mapData.north - lat) / (mapData.north - mapData.south) + 0.5);
		if (linearValue < mapData.yLookup.length && linearValue >= 0) {
			return mapData.yLookup[(int)linearValue];
		} else {
		    return (int)(linearValue);
        }
	}

	private boolean isOnScreen(double x, double y) {
		return x >= 0 && x < widthPx
				&& y >= 0 && y < heightPx;
	}

	/**
	 * Filled in onDraw with the items that were actually drawn, per 10 × 10 screen cell; the find
	 * methods use them for hit-testing.
	 */
	Measurement[] measurementCells;
	AirPollutionMeasurement[] airPollutionCells;

}
