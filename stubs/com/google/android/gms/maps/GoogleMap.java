// Stand-in for the Google Maps Android API (needs Google Play services, absent here): camera, listeners, snapshot.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    View view; // the map view, set by MapFragment
    int mapType = MAP_TYPE_NORMAL;
    MapStyleOptions style;
    boolean myLocationEnabled;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private float minZoom = MIN_ZOOM;
    private float maxZoom = MAX_ZOOM;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        View v = view;
        return new Projection(target, zoom, v == null ? 0 : v.getWidth(), v == null ? 0 : v.getHeight(),
                (v == null ? android.content.res.Resources.getSystem() : v.getResources()).getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        fireMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        if (update.target != null) setTarget(update.target);
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        clampZoom();
        settle();
    }

    public void setMinZoomPreference(float min) {
        minZoom = min;
        maxZoom = Math.max(maxZoom, min);
        clampZoom();
    }

    public void setMaxZoomPreference(float max) {
        maxZoom = max;
        minZoom = Math.min(minZoom, max);
        clampZoom();
    }

    public void resetMinMaxZoomPreference() {
        minZoom = MIN_ZOOM;
        maxZoom = MAX_ZOOM;
        clampZoom();
    }

    /**
     * Any type other than MAP_TYPE_HYBRID is drawn as the plain normal background, whereas Google
     * Maps renders each type with its own imagery.
     */
    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    /**
     * Only checks for null and stores the options, which nothing draws; Google Maps parses the
     * style JSON, applies it and returns false when it cannot be parsed.
     */
    public boolean setMapStyle(MapStyleOptions options) {
        style = options;
        return options != null;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only records the flag: nothing is drawn and no permission check is made, whereas Google Maps
     * throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void snapshot(SnapshotReadyCallback callback) {
        View v = view;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v == null ? 1 : v.getWidth()),
                Math.max(1, v == null ? 1 : v.getHeight()), Bitmap.Config.ARGB_8888);
        if (v != null) v.draw(new Canvas(bitmap));
        main.post(() -> callback.onSnapshotReady(bitmap));
    }

    // --- used by the map view ---

    void fireMoveStarted(int reason) {
        if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(reason);
    }

    /** Pans so the content moves by (dx, dy) px. */
    void panBy(float dx, float dy) {
        Projection p = getProjection();
        setTarget(p.fromScreen(p.width / 2 - dx, p.height / 2 - dy));
        invalidate();
    }

    /** Redraws and reports the camera idle once the main looper runs. */
    void settle() {
        invalidate();
        main.post(() -> {
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }

    void click(float x, float y) {
        if (clickListener != null) clickListener.onMapClick(getProjection().fromScreen(x, y));
    }

    void longClick(float x, float y) {
        if (longClickListener != null) longClickListener.onMapLongClick(getProjection().fromScreen(x, y));
    }

    private void setTarget(LatLng t) {
        double lat = Math.max(-Projection.MAX_LAT, Math.min(Projection.MAX_LAT, t.latitude));
        target = lat == t.latitude ? t : new LatLng(lat, t.longitude);
    }

    private void clampZoom() {
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        invalidate();
    }

    private void invalidate() {
        if (view != null) view.invalidate();
    }
}
