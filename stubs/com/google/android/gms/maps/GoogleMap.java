// Stands in for Google Maps (com.google.android.gms.maps), which needs Play services these machines
// lack: the map of a MapFragment. It keeps the markers, the camera and the map type, and its view
// (MapSurface) draws them on a plain tiled background; snapshot() renders that view to a bitmap.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole window for a marker, or null for the default frame around getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The contents of the default frame, or null for title and snippet. */
        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    final List<Marker> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    /** A bounds move waits here until the view knows its size. */
    CameraUpdate pendingBounds;
    int mapType = MAP_TYPE_NORMAL;
    OnMarkerDragListener dragListener;
    InfoWindowAdapter infoWindowAdapter;
    Marker selected;
    MapSurface view;
    private int nextId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null)
                view.postInvalidate();
        }
    };

    GoogleMap() {
    }

    public void clear() {
        markers.clear();
        selected = null;
        redraw.run();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, options, markers, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            pendingBounds = update;
            if (view != null)
                view.applyPendingBounds();
        } else {
            pendingBounds = null;
            target = update.target;
            if (!Float.isNaN(update.zoom))
                zoom = Math.max(2, Math.min(21, update.zoom));
        }
        redraw.run();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMapType(int type) {
        mapType = type;
        redraw.run();
    }

    public int getMapType() {
        return mapType;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        dragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        redraw.run();
    }

    /** Renders the map as shown now and hands the bitmap over on the main thread, later. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = view != null ? view.render() : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
