// Stands in for Google Maps (com.google.android.gms.maps), which needs Play services these machines
// lack: the plain view a MapFragment shows. It draws a tiled background for the map type, the
// markers at their Web Mercator places around the camera target, and the info window of a tapped
// marker; markers marked draggable can be dragged, the rest of the map pans.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Draws a GoogleMap's markers at their Web Mercator places around the camera target, over a flat
 * colour with tile-edge lines rather than the map imagery Google Maps shows, and adds the selected
 * marker's info window. Touches pan the camera or drag a draggable marker, and drawing applies any
 * waiting bounds move.
 */
class MapSurface extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private Bitmap pin;
    private Marker touched;
    private boolean dragging;
    private float downX, downY, lastX, lastY;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
    }

    /** World size in pixels at the current zoom. */
    private double worldSize() {
        return 256 * density * Math.pow(2, map.zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float screenX(LatLng p) {
        return (float) (getWidth() / 2.0 + (mercatorX(p.longitude) - mercatorX(map.target.longitude)) * worldSize());
    }

    private float screenY(LatLng p) {
        return (float) (getHeight() / 2.0 + (mercatorY(p.latitude) - mercatorY(map.target.latitude)) * worldSize());
    }

    private LatLng fromScreen(float x, float y) {
        double mx = mercatorX(map.target.longitude) + (x - getWidth() / 2.0) / worldSize();
        double my = mercatorY(map.target.latitude) + (y - getHeight() / 2.0) / worldSize();
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitude, mx * 360 - 180);
    }

    /** Fits a waiting bounds move into the view less its padding, once the view has a size. */
    void applyPendingBounds() {
        // In this stub a bounds move made before layout waits here until the view has a size,
        // unlike Google Maps, where a padded newLatLngBounds move throws IllegalStateException if
        // the map has not been laid out.
        CameraUpdate update = map.pendingBounds;
        if (update == null || getWidth() == 0 || getHeight() == 0)
            return;
        map.pendingBounds = null;
        double dx = mercatorX(update.bounds.northeast.longitude) - mercatorX(update.bounds.southwest.longitude);
        double dy = mercatorY(update.bounds.southwest.latitude) - mercatorY(update.bounds.northeast.latitude);
        double fit = Math.min((getWidth() - 2.0 * update.padding) / Math.max(dx, 1e-12),
                (getHeight() - 2.0 * update.padding) / Math.max(dy, 1e-12));
        map.zoom = (float) Math.max(2, Math.min(21, Math.log(fit / (256 * density)) / Math.log(2)));
        double cy = (mercatorY(update.bounds.southwest.latitude) + mercatorY(update.bounds.northeast.latitude)) / 2;
        map.target = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cy)))),
                (update.bounds.southwest.longitude + update.bounds.northeast.longitude) / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        applyPendingBounds();
    }

    /** The map as shown now, at the view's size (a 640 x 480 frame before layout). */
    Bitmap render() {
        int w = getWidth() > 0 ? getWidth() : 640;
        int h = getHeight() > 0 ? getHeight() : 480;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (getWidth() > 0)
            draw(canvas);
        else {
            layout(0, 0, w, h);
            draw(canvas);
            layout(0, 0, 0, 0);
        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        applyPendingBounds();
        boolean photo = map.mapType == GoogleMap.MAP_TYPE_SATELLITE || map.mapType == GoogleMap.MAP_TYPE_HYBRID;
        canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_NONE ? Color.WHITE : photo ? 0xFF35502F : 0xFFECE6D6);
        if (map.mapType != GoogleMap.MAP_TYPE_NONE) {
            // Tile edges, 256 dp apart, move with the camera
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(photo ? 0x40FFFFFF : 0x40000000);
            float tile = 256 * density;
            float startX = (float) (getWidth() / 2.0 - (mercatorX(map.target.longitude) * worldSize()) % tile);
            float startY = (float) (getHeight() / 2.0 - (mercatorY(map.target.latitude) * worldSize()) % tile);
            for (float x = startX % tile; x < getWidth(); x += tile)
                canvas.drawLine(x, 0, x, getHeight(), paint);
            for (float y = startY % tile; y < getHeight(); y += tile)
                canvas.drawLine(0, y, getWidth(), y, paint);
        }
        for (Marker marker : map.markers) {
            Bitmap image = image(marker);
            MarkerOptions o = marker.getOptions();
            canvas.drawBitmap(image, screenX(marker.getPosition()) - o.getAnchorU() * image.getWidth(),
                    screenY(marker.getPosition()) - o.getAnchorV() * image.getHeight(), null);
        }
        if (map.selected != null)
            drawInfoWindow(canvas, map.selected);
    }

    private Bitmap image(Marker marker) {
        if (marker.getOptions().getIcon() != null)
            return marker.getOptions().getIcon().getBitmap(getContext());
        if (pin == null) {
            // The default marker: a red pin with its point at the bottom centre
            int w = (int) (22 * density), h = (int) (36 * density);
            pin = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(pin);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFFE53935);
            Path path = new Path();
            path.moveTo(w / 2f, h);
            path.lineTo(w * 0.1f, w * 0.7f);
            path.lineTo(w * 0.9f, w * 0.7f);
            path.close();
            c.drawPath(path, p);
            c.drawCircle(w / 2f, w / 2f, w / 2f, p);
            p.setColor(0xFF8E0000);
            c.drawCircle(w / 2f, w / 2f, w / 6f, p);
        }
        return pin;
    }

    private void drawInfoWindow(Canvas canvas, Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        View window = adapter != null ? adapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = adapter != null ? adapter.getInfoContents(marker) : null;
            if (contents == null) {
                if (marker.getTitle() == null)
                    return;
                TextView text = new TextView(getContext());
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            LinearLayout frame = new LinearLayout(getContext());
            int pad = (int) (8 * density);
            frame.setPadding(pad, pad, pad, pad);
            frame.setBackgroundColor(Color.WHITE);
            frame.addView(contents);
            window = frame;
        }
        window.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        Bitmap image = image(marker);
        canvas.save();
        canvas.translate(screenX(marker.getPosition()) - window.getMeasuredWidth() / 2f,
                screenY(marker.getPosition()) - marker.getOptions().getAnchorV() * image.getHeight()
                        - window.getMeasuredHeight());
        window.draw(canvas);
        canvas.restore();
    }

    private Marker markerAt(float x, float y) {
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            Bitmap image = image(marker);
            float left = screenX(marker.getPosition()) - marker.getOptions().getAnchorU() * image.getWidth();
            float top = screenY(marker.getPosition()) - marker.getOptions().getAnchorV() * image.getHeight();
            if (new RectF(left, top, left + image.getWidth(), top + image.getHeight()).contains(x, y))
                return marker;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = markerAt(x, y);
                dragging = false;
                downX = lastX = x;
                downY = lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag starts once the finger moves past the touch slop, unlike Google Maps,
                // where a marker drag begins with a long press. Pinch and double-tap zoom are not
                // handled here.
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!dragging && Math.hypot(x - downX, y - downY) > slop) {
                    dragging = true;
                    if (touched != null && touched.isDraggable() && map.dragListener != null)
                        map.dragListener.onMarkerDragStart(touched);
                }
                if (dragging && touched != null && touched.isDraggable()) {
                    touched.setPosition(fromScreen(x, y));
                    if (map.dragListener != null)
                        map.dragListener.onMarkerDrag(touched);
                } else if (dragging) {
                    map.target = fromScreen(getWidth() / 2f - (x - lastX), getHeight() / 2f - (y - lastY));
                    invalidate();
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging && touched != null && touched.isDraggable()) {
                    if (map.dragListener != null)
                        map.dragListener.onMarkerDragEnd(touched);
                } else if (!dragging) {
                    // Here a tap only selects the marker, while Google Maps by default also moves
                    // the camera to a tapped marker.
                    map.selected = touched;
                    invalidate();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
