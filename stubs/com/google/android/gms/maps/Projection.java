// Stand-in for the Google Maps Android API (needs Google Play services, absent here): Web Mercator projection.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Snapshot of camera and view size: 256-dp tiles, camera target at the view centre. */
public final class Projection {
    static final double MAX_LAT = 85.05112878;
    final double worldSize; // px
    final double centerX;   // world px of the camera target
    final double centerY;
    final double width;     // view px
    final double height;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.worldSize = 256.0 * density * Math.pow(2.0, zoom);
        this.width = width;
        this.height = height;
        this.centerX = worldX(target.longitude);
        this.centerY = worldY(target.latitude);
    }

    double worldX(double lng) {
        return (lng + 180.0) / 360.0 * worldSize;
    }

    double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        dx -= Math.floor(dx / worldSize + 0.5) * worldSize; // nearest copy of the world
        double dy = worldY(location.latitude) - centerY;
        return new Point((int) Math.round(width / 2 + dx), (int) Math.round(height / 2 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double x, double y) {
        double wx = centerX + x - width / 2;
        double wy = centerY + y - height / 2;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
        return new LatLng(lat, wx / worldSize * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreen(0, height), fromScreen(width, 0)));
    }
}
