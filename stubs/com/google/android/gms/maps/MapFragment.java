// Stand-in for the Google Maps Android API (needs Google Play services, absent here): a plain drawn map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation") // the real MapFragment extends the framework Fragment
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext(), map);
        map.view = surface;
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) deliver(view, callback);
        pending.clear();
    }

    /** Calls back on the main thread once the map view exists and is laid out. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check here, unlike Google Maps, which throws IllegalStateException when
        // getMapAsync is called off the main thread.
        View view = getView();
        if (view == null) pending.add(callback);
        else deliver(view, callback);
    }

    private void deliver(View view, OnMapReadyCallback callback) {
        view.post(() -> {
            if (view.isLaidOut()) {
                callback.onMapReady(map);
                return;
            }
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    v.removeOnLayoutChangeListener(this);
                    v.post(() -> callback.onMapReady(map));
                }
            });
        });
    }

    /** The map view: background by map type, a graticule, tap / long-press / drag handling. */
    static final class MapSurface extends View {
        private static final int[] STEPS = {1, 2, 5, 10, 15, 30, 45, 90};
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final int touchSlop;
        private final Runnable longPress = this::onLongPress;
        private float downX;
        private float downY;
        private float lastX;
        private float lastY;
        private boolean dragging;
        private boolean longPressed;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            boolean hybrid = map.mapType == GoogleMap.MAP_TYPE_HYBRID;
            canvas.drawColor(hybrid ? 0xFF3B4A40 : 0xFFF1EEE6);
            Projection p = map.getProjection();
            float density = getResources().getDisplayMetrics().density;
            paint.setColor(hybrid ? 0x55FFFFFF : 0x33000000);
            paint.setStrokeWidth(density);
            double pxPerDeg = p.worldSize / 360.0;
            int step = 90;
            for (int s : STEPS) {
                if (s * pxPerDeg >= 24 * density) {
                    step = s;
                    break;
                }
            }
            double left = p.centerX - p.width / 2; // world px at screen x = 0
            double top = p.height / 2 - p.centerY; // screen y of the world's north edge
            float y0 = (float) Math.max(0, top);
            float y1 = (float) Math.min(p.height, top + p.worldSize);
            for (double lng = Math.ceil((left / pxPerDeg - 180) / step) * step; ; lng += step) {
                float x = (float) ((lng + 180) * pxPerDeg - left);
                if (x > p.width) break;
                canvas.drawLine(x, y0, x, y1, paint);
            }
            for (int lat = -(84 / step) * step; lat <= 84; lat += step) {
                float y = (float) (p.height / 2 + p.worldY(lat) - p.centerY);
                if (y >= 0 && y <= p.height) canvas.drawLine(0, y, (float) p.width, y, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = lastY = y;
                    dragging = false;
                    longPressed = false;
                    handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && !longPressed && Math.hypot(x - downX, y - downY) > touchSlop) {
                        dragging = true;
                        handler.removeCallbacks(longPress);
                        map.fireMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                    }
                    if (dragging) {
                        map.panBy(x - lastX, y - lastY);
                        lastX = x;
                        lastY = y;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(longPress);
                    if (dragging) {
                        map.settle();
                    } else if (!longPressed) {
                        // Fallback for events whose timestamps span the timeout without the looper running.
                        if (e.getEventTime() - e.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                            map.longClick(downX, downY);
                        } else {
                            map.click(x, y);
                        }
                    }
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(longPress);
                    if (dragging) map.settle();
                    dragging = false;
                    return true;
                default:
                    return true;
            }
        }

        private void onLongPress() {
            longPressed = true;
            map.longClick(downX, downY);
        }
    }
}
