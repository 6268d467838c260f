/*
 * Shows Google Maps dialogs that plot one GPS location or a list of them, let the user pick a
 * marker style, and save or preview a JPEG snapshot of the map. A caller goes through openMap,
 * which checks connectivity and Play services, stores the snapshot file, and opens the preview if
 * that file already exists or the map dialog if it does not. The map dialog gets its map
 * asynchronously into the shared map field, draws markers through drawMarker or drawMarkers, and
 * wires buttons for map type, marker style and snapshots. The marker type dialog writes the shared
 * markerIcon field and redraws on dismiss, so the chosen style also holds for later draws by the
 * same instance.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soldarix.bluelogg.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Dialogs for map operations
 */
public class MapDialogs {

    /**
     * The map delivered by the latest map dialog's async callback. Each map dialog sets it back to
     * null when it opens, so any button handler that needs it returns early or does nothing until
     * the map is ready. Those handlers also pass it on to the marker type dialog.
     */
    private GoogleMap map;
    /**
     * Host for every dialog, toast, layout inflation, settings intent and connectivity lookup in
     * this class, and owner of the fragment manager that holds the map fragment.
     */
    private Activity activity;
    /**
     * Snapshot target stored by openMap. showSnapshot reads it from here instead of taking a
     * parameter, so it must be set before any preview opens.
     */
    private File snapshotFile;
    /**
     * Marker style shared by both marker type dialogs and both draw methods. A value of 0 draws
     * the default pin, -1 draws no markers, and any positive value is a drawable resource id used
     * as the pin icon. It starts at the default pin and keeps its value across dialogs on this
     * instance.
     */
    private int markerIcon = 0;

    /**
     * Constructor
     *
     * @param activity In wich the dialog will be shown
     */
    public MapDialogs( Activity activity )
    {
      // The activity is kept for the life of this object, and every later call builds its dialogs
      // on it.
      this.activity = activity;
    }

    // FOR SINGLE POINT

    /**
     * Shows marker type dialog
     * @param map where markers will be shown
     * @param point_to_draw location point
     */
    private void showMarkerTypeDialog( final GoogleMap map, final GpsLocation point_to_draw) {
        // Builds the style picker for a single point. Each of its five buttons only records a
        // style in markerIcon and dismisses; the redraw itself happens in the dismiss listener.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_markers);
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The picker sizes to its buttons, and with dimming cleared the map behind it stays fully
        // visible while the user chooses.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Button btn_tower_big = (Button) dialog.findViewById(R.id.btn_tower_big);
        Button btn_tower_medium = (Button) dialog.findViewById(R.id.btn_tower_medium);
        Button btn_tower_small = (Button) dialog.findViewById(R.id.btn_tower_small);
        Button btn_default_marker = (Button) dialog.findViewById(R.id.btn_marker);
        Button btn_no_markers = (Button) dialog.findViewById(R.id.btn_no_markers);
        btn_tower_big.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three tower buttons set three drawable ids, all positive, so drawMarker uses
                // the chosen one as the pin icon.
                markerIcon = R.drawable.ic_tower;
                dialog.dismiss();
            }
        } );
        btn_tower_medium.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerIcon = R.drawable.ic_tower_m;
                dialog.dismiss();
            }
        } );
        btn_tower_small.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerIcon = R.drawable.ic_tower_s;
                dialog.dismiss();
            }
        } );
        btn_default_marker.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zero selects the default pin: drawMarker skips the icon call but still adds both
                // the pin and the name label.
                markerIcon = 0;
                dialog.dismiss();
            }
        } );
        btn_no_markers.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Minus one suppresses both the pin and the name label, though the point is still
                // added to the bounds builder.
                markerIcon = -1;
                dialog.dismiss();
            }
        });
        // Every dismissal triggers the redraw, including a back-press cancel, which leaves
        // markerIcon at its previous value. Zoom is passed as false so the camera stays where the
        // user left it.
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                drawMarker(map, point_to_draw, false );
            }
        });
        dialog.show();
    }

    /**
     * Draws only one marker for a location point
     *
     * @param map where markers will be shown
     * @param point_to_draw location point
     * @param zoom_to_bounds automatic zoom to present all markers
     */
    private void drawMarker( GoogleMap map, GpsLocation point_to_draw, boolean zoom_to_bounds ) {
        // Redraws one point from scratch. It clears the map, renders the point's name into a label
        // bitmap, and adds a pin and a label marker whose presence and look depend on markerIcon.
        LatLngBounds.Builder mapbuilder = new LatLngBounds.Builder();
        // Clearing first means a redraw after a style change replaces the old markers instead of
        // stacking new ones on top.
        map.clear();
        int markers_drawn = 0;
        // A point whose longitude lies outside -180 to 180 is skipped entirely, so the map stays
        // empty after the clear and the camera does not move.
        if( (point_to_draw.getLongitude() >= -180) & (point_to_draw.getLongitude() <= 180) ) {
            LatLng Latlong = new LatLng(point_to_draw.getLatitude(), point_to_draw.getLongitude());
            Paint paint = new Paint();
            paint.getFontMetrics( new Paint.FontMetrics() );
            paint.setTextSize( 40 );
            Float label_width = paint.measureText(point_to_draw.getName());
            Float label_height =  paint.getTextSize();
            // The bitmap is the measured text width plus 10 by the text size plus 10. For a name
            // that measures 120 px at size 40, the bitmap is 130 by 50, and the text is centred at
            // x = 65 with its baseline at y = 40, leaving 5 px at each side.
            Bitmap bitmap = Bitmap.createBitmap((int) (label_width+10), (int) (label_height+10), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            paint.setTextAlign( Paint.Align.CENTER );
            paint.setAntiAlias( true );
            paint.setFakeBoldText( true );
            // The name is drawn twice at the same spot: first as a 5 px white stroke, then as
            // black fill on top. The result is dark text with a light outline around it.
            paint.setStyle( Paint.Style.STROKE );
            paint.setStrokeWidth(5);
            paint.setColor( Color.WHITE );
            canvas.drawText(point_to_draw.getName(), (label_width/2+5), label_height, paint );
            paint.setStyle( Paint.Style.FILL );
            paint.setStrokeWidth( 0 );
            paint.setColor( Color.BLACK );
            canvas.drawText( point_to_draw.getName(), (label_width/2+5), label_height, paint);
            // Markers are created draggable, and this listener accepts drags without acting on
            // them. A dragged marker moves on screen, but its snippet keeps the original
            // coordinates.
            map.setOnMarkerDragListener( new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {}

                @Override
                public void onMarkerDrag(Marker marker) {}

                @Override
                public void onMarkerDragEnd(Marker marker) {}
            } );
            // Returning null from getInfoWindow keeps the default info window frame and asks
            // getInfoContents for the view inside it.
            map.setInfoWindowAdapter( new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                // Fills the info view with the four lines of the marker description
                @Override
                public View getInfoContents(Marker marker) {
                    // The split depends on the snippet order built below: latitude, longitude,
                    // altitude, accuracy. Changing one side without the other puts values in the
                    // wrong fields.
                    String[] lines = marker.getSnippet().split("\n");
                    View view = activity.getLayoutInflater().inflate(R.layout.infoview, null);
                    ((TextView) view.findViewById(R.id.latitude)).setText(lines[0]);
                    ((TextView) view.findViewById(R.id.longitude)).setText(lines[1]);
                    ((TextView) view.findViewById(R.id.altitude)).setText(lines[2]);
                    ((TextView) view.findViewById(R.id.accuracy)).setText(lines[3]);
                    return view;
                }
            } );
            // The four values are joined with newlines. For example, latitude 45.5, longitude 9.2,
            // altitude 120.0 and accuracy 4.0 become four lines, one per info view field.
            String marker_description = point_to_draw.getLatitude()+"\n"+point_to_draw.getLongitude()+"\n"+point_to_draw.getAltitude()+"\n"+point_to_draw.getAccuracy();
            // The pin carries the name as its title. The label marker added below has no title and
            // is anchored at its top centre (0.5, 0), so the name image hangs just below the
            // point.
            MarkerOptions Option = new MarkerOptions().draggable( true ).title( point_to_draw.getName() ).position( Latlong ).snippet( marker_description );
            // A positive markerIcon replaces the default pin image, while 0 leaves the default in
            // place.
            if( markerIcon > 0 ) Option.icon( BitmapDescriptorFactory.fromResource( markerIcon ) );
            // Minus one skips both markers, yet the point is still included in the bounds below.
            if( markerIcon > -1 ) {
                map.addMarker( Option );
                map.addMarker(new MarkerOptions().position(Latlong).anchor(0.5f, 0f).snippet(marker_description).icon( BitmapDescriptorFactory.fromBitmap(bitmap) ) );
            }
            mapbuilder.include( Latlong );
            // With zoom on, the camera jumps to zoom level 20 centred on the point. The redraw
            // from the style picker passes false, so it leaves the camera alone.
            if( zoom_to_bounds ) map.moveCamera( CameraUpdateFactory.newLatLngZoom( Latlong, 20 ) );
            markers_drawn = 1;
        }
        if( ( markers_drawn > 1 ) & (zoom_to_bounds ) ) {
            LatLngBounds bounds = mapbuilder.build();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds( bounds, 150 ));
        }
    }

    // FOR MULTIPLE POINTS

    /**
     * Shows marker type dialog
     * @param map where markers will be shown
     * @param points_to_draw list of location points
     */
    private void showMarkerTypeDialog( final GoogleMap map, final ArrayList<GpsLocation> points_to_draw) {
        // Same picker as the single-point version, but its dismissal redraws the whole list
        // through drawMarkers.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_markers);
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Button btn_tower_big = (Button) dialog.findViewById(R.id.btn_tower_big);
        Button btn_tower_medium = (Button) dialog.findViewById(R.id.btn_tower_medium);
        Button btn_tower_small = (Button) dialog.findViewById(R.id.btn_tower_small);
        Button btn_default_marker = (Button) dialog.findViewById(R.id.btn_marker);
        Button btn_no_markers = (Button) dialog.findViewById(R.id.btn_no_markers);
        btn_tower_big.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerIcon = R.drawable.ic_tower;
                dialog.dismiss();
            }
        } );
        btn_tower_medium.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerIcon = R.drawable.ic_tower_m;
                dialog.dismiss();
            }
        } );
        btn_tower_small.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerIcon = R.drawable.ic_tower_s;
                dialog.dismiss();
            }
        } );
        btn_default_marker.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerIcon = 0;
                dialog.dismiss();
            }
        } );
        btn_no_markers.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerIcon = -1;
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                drawMarkers(map, points_to_draw, false );
            }
        });
        dialog.show();
    }

    /**
     * Draws a marker for each location point of a list
     *
     * @param map where markers will be shown
     * @param points_to_draw list of location points
     * @param zoom_to_bounds automatic zoom to present all markers
     */
    private void drawMarkers( GoogleMap map, ArrayList<GpsLocation> points_to_draw, boolean zoom_to_bounds ) {
        // Redraws every point in the list after a single clear. For each point it builds the same
        // pin and label pair as drawMarker and adds the drawn position to one bounds builder. An
        // empty list just clears the map.
        LatLngBounds.Builder mapbuilder = new LatLngBounds.Builder();
        map.clear();
        int markers_drawn = 0;
        for (GpsLocation point : points_to_draw ) {
            // Points with a longitude outside -180 to 180 are skipped and not counted, so they get
            // no markers and do not widen the bounds.
            if( (point.getLongitude() >= -180) & (point.getLongitude() <= 180) ) {
                LatLng Latlong = new LatLng(point.getLatitude(), point.getLongitude());
                Paint paint = new Paint();
                paint.getFontMetrics( new Paint.FontMetrics() );
                // Each point gets its own Paint and a bitmap sized to its own name, following the
                // same size arithmetic as drawMarker.
                paint.setTextSize( 40 );
                Float label_width = paint.measureText(point.getName());
                Float label_height =  paint.getTextSize();
                Bitmap bitmap = Bitmap.createBitmap((int) (label_width+10), (int) (label_height+10), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                paint.setTextAlign( Paint.Align.CENTER );
                paint.setAntiAlias( true );
                paint.setFakeBoldText( true );
                paint.setStyle( Paint.Style.STROKE );
                paint.setStrokeWidth(5);
                paint.setColor( Color.WHITE );
                canvas.drawText(point.getName(), (label_width/2+5), label_height, paint );
                paint.setStyle( Paint.Style.FILL );
                paint.setStrokeWidth( 0 );
                paint.setColor( Color.BLACK );
                canvas.drawText( point.getName(), (label_width/2+5), label_height, paint);
                // The drag listener and info window adapter are set again on each iteration. The
                // map keeps only one of each, so the last assignment wins; every copy behaves the
                // same.
                map.setOnMarkerDragListener( new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {}

                    @Override
                    public void onMarkerDrag(Marker marker) {}

                    @Override
                    public void onMarkerDragEnd(Marker marker) {}
                } );
                map.setInfoWindowAdapter( new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    // Fills the info view with the four lines of the marker description
                    @Override
                    public View getInfoContents(Marker marker) {
                        String[] lines = marker.getSnippet().split("\n");
                        View view = activity.getLayoutInflater().inflate(R.layout.infoview, null);
                        ((TextView) view.findViewById(R.id.latitude)).setText(lines[0]);
                        ((TextView) view.findViewById(R.id.longitude)).setText(lines[1]);
                        ((TextView) view.findViewById(R.id.altitude)).setText(lines[2]);
                        ((TextView) view.findViewById(R.id.accuracy)).setText(lines[3]);
                        return view;
                    }
                } );
                // Same four-line snippet as drawMarker, in the order the adapter's split expects.
                String marker_description = point.getLatitude()+"\n"+point.getLongitude()+"\n"+point.getAltitude()+"\n"+point.getAccuracy();
                MarkerOptions Option = new MarkerOptions().draggable( true ).title( point.getName() ).position( Latlong ).snippet( marker_description );
                if( markerIcon > 0 ) Option.icon( BitmapDescriptorFactory.fromResource( markerIcon ) );
                if( markerIcon > -1 ) {
                    map.addMarker( Option );
                    map.addMarker( new MarkerOptions().position( Latlong ).anchor(0.5f, 0f).snippet(marker_description).icon( BitmapDescriptorFactory.fromBitmap(bitmap) ) );
                }
                mapbuilder.include( Latlong );
                // With zoom on, each drawn point first centres the camera on itself at zoom 20.
                // Once two or more points are drawn, the bounds step below overrides that.
                if( zoom_to_bounds ) map.moveCamera( CameraUpdateFactory.newLatLngZoom( Latlong, 20 ) );
                // Counts drawn points only, so skipped points do not advance it.
                markers_drawn++;
            }
            // This check runs inside the loop, so from the second drawn point on, each iteration
            // refits the camera to the bounds gathered so far, with 150 px padding. With three
            // valid points, the last iteration frames all three; with one valid point, the view
            // stays at zoom 20 on it.
            if( ( markers_drawn > 1 ) & (zoom_to_bounds ) ) {
                LatLngBounds bounds = mapbuilder.build();
                map.moveCamera(CameraUpdateFactory.newLatLngBounds( bounds, 150 ));
            }
        }
    }

    /**
     * Show map dialog
     *
     * @param snapshot_image_file snapshot file
     * @param locationList a <{@link ArrayList}> of {@link GpsLocation}
     */
    private void showMapDialog( final File snapshot_image_file, final ArrayList<GpsLocation> locationList ) {
        // List version of the map dialog: full screen over a transparent background, with the map
        // attached asynchronously and all points drawn with zoom on.
        final Dialog dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not cancel the dialog, so the user leaves through the close button or
        // a back-press cancel, and both of those remove the map fragment.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_map);
        if( dialog.getWindow() != null ) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        TextView dlg_title = (TextView) dialog.findViewById(R.id.dlg_title);
        dlg_title.setText(R.string.map);
        ImageView dlg_icon = (ImageView) dialog.findViewById(R.id.dlg_icon);
        dlg_icon.setImageResource(R.drawable.ic_map);
        // One toast is built here, shown once now while the map loads, and shown again on every
        // map type switch.
        final Toast toast = Toast.makeText(this.activity.getApplicationContext(),this.activity.getResources().getString(R.string.wait_map),Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM,0,120);
        toast.show();
        final Button btn_close = (Button) dialog.findViewById(R.id.btn_close);
        final Button btn_hybrid = (Button) dialog.findViewById(R.id.btn_map);
        final Button btn_normal = (Button) dialog.findViewById(R.id.btn_satellite);
        final Button btn_draw_all_markers = (Button) dialog.findViewById(R.id.btn_show_markers);
        final Button btn_take_snapshot = (Button) dialog.findViewById(R.id.btn_snapshot);
        Log.e("MAP", "MAP A");
        // Without this reset, a map left from an earlier dialog would be used by these buttons
        // before this dialog's callback replaces it.
        map = null;
        ((MapFragment) this.activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync( new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap Map)
            {
                // Stores the ready map for the handlers below and draws the list on it with zoom
                // on. Until this runs, the field holds null and the handlers do nothing.
                map = Map;
                drawMarkers( map, locationList, true );
            }
        });
        Log.e("MAP", "MAP B");
        // Writes the map image to the snapshot file as a JPEG at quality 100 and leaves the dialog
        // open. The next press of the snapshot button then finds the file and opens the preview.
        // Any exception is only printed as a stack trace.
        final GoogleMap.SnapshotReadyCallback MapCallback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                try {
                    FileOutputStream fout = new FileOutputStream(snapshot_image_file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                    fout.close();
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        };
        Log.e("MAP", "MAP C");
        // If the file already exists, the preview opens and no new snapshot is taken. Otherwise a
        // snapshot is requested, but only once the map is ready; earlier presses do nothing.
        btn_take_snapshot.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( snapshot_image_file.exists() ) {
                    showSnapshot();
                } else if( map != null ) {
                    map.snapshot(MapCallback);
                }
            }
        } );
        // Opens the style picker for the list. When the picker is dismissed, all points are
        // redrawn without moving the camera.
        btn_draw_all_markers.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 if( map == null ) return;
                 showMarkerTypeDialog( map, locationList );
            }
        } );
        // The two map type buttons work as a toggle: each hides itself, shows the other and sets
        // its own type, so only one of them is visible after any press. This one sets
        // MAP_TYPE_NORMAL, and the other sets MAP_TYPE_SATELLITE.
        btn_hybrid.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( map == null ) return;
                toast.show();
                btn_hybrid.setVisibility(View.GONE);
                btn_normal.setVisibility(View.VISIBLE);
                map.setMapType( GoogleMap.MAP_TYPE_NORMAL );
            }
        } );
        btn_normal.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( map == null ) return;
                toast.show();
                btn_hybrid.setVisibility(View.VISIBLE);
                btn_normal.setVisibility(View.GONE);
                map.setMapType( GoogleMap.MAP_TYPE_SATELLITE );
            }
        } );
        // Closing removes the map fragment from the activity's fragment manager and then
        // dismisses. The cancel listener below does the same, so both exits leave no map fragment
        // behind.
        btn_close.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               activity.getFragmentManager()
                      .beginTransaction()
                      .remove( activity.getFragmentManager().findFragmentById(R.id.map))
                      .commit();
              dialog.dismiss();
            }
        } );
        // With outside touches disabled, a back press is the way this dialog gets cancelled, and
        // it runs the same fragment removal as the close button.
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.getFragmentManager()
                        .beginTransaction()
                        .remove( activity.getFragmentManager().findFragmentById(R.id.map))
                        .commit();
                dialog.dismiss();
            }
        } );
        // The first draw, with zoom on, runs when the dialog appears if the map is ready by
        // then; otherwise the async callback above draws it.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if( map != null ) drawMarkers( map, locationList, true );
            }
        });
      dialog.show();
    }

    /**
     * Try to make all necessary initial checks, like internet connection and Google Play services
     *
     * @return if all checks have been deemed successful
     */
    private boolean checkNetworkAndServices() {
        // The network is checked first, so with no connection only the settings prompt appears and
        // Play services are not queried.
        if( !isNetworkAvailable() ) {
            showNoInternetDialog();
            return false;
        }
        // Any result other than SUCCESS shows the library's own error dialog, with request code 10
        // and an empty cancel listener, and the map is not opened.
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable( activity );
        if( code != ConnectionResult.SUCCESS ) {
            Dialog play_services_error_message = GooglePlayServicesUtil.getErrorDialog( code, activity, 10, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {}
            });
            play_services_error_message.show();
            return false;
        }
        return true;
    }

    /**
     * Previews the saved snapshot named by the snapshotFile field, which openMap sets. Its delete
     * button removes that file, so the next openMap call opens the live map instead of this
     * preview.
     */
    private void showSnapshot(  ) {

        final Dialog dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_snapshot);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        TextView dlg_title = (TextView) dialog.findViewById(R.id.dlg_title);
        dlg_title.setText( this.activity.getString(R.string.snapshot) );
        // The layout's new-picture button is relabelled and reused as the delete control.
        Button btn_delete_snapshot = (Button) dialog.findViewById(R.id.btn_new_picture);
        btn_delete_snapshot.setText(R.string.delete_snapshot);
        btn_delete_snapshot.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete runs only when the file exists. The preview then closes and a centred
                // toast confirms the deletion.
                if( snapshotFile.exists() ) snapshotFile.delete();
                dialog.dismiss();
                Toast snapshot_toast = Toast.makeText( activity.getApplicationContext(), activity.getResources().getString(R.string.snapshot_deleted), Toast.LENGTH_SHORT);
                snapshot_toast.setGravity(Gravity.CENTER,0,0);
                snapshot_toast.show();
            }
        } );
        ImageView snapshot_preview = (ImageView) dialog.findViewById(R.id.img_preview);
        // The file is decoded at its stored size straight into the image view. If decoding fails,
        // decodeFile returns null and the view shows no image.
        snapshot_preview.setImageBitmap( BitmapFactory.decodeFile(snapshotFile.getAbsolutePath()));
        Button dismiss_button = (Button) dialog.findViewById(R.id.btn_close);
        dismiss_button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        } );
        dialog.show();

    }

    /**
     * Show an dialog ask to enable internet when is not available
     */
    private void showNoInternetDialog(){
        // Prompt that checkNetworkAndServices shows when no network is connected. It only offers a
        // way to settings or a close, and nothing reopens the map afterwards.
        final Dialog dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no);
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        TextView dlg_title = (TextView) dialog.findViewById(R.id.dlg_title);
        dlg_title.setText( R.string.no_internet );
        ImageView dialog_icon = (ImageView) dialog.findViewById(R.id.dlg_icon);
        dialog_icon.setImageResource(R.drawable.ic_wifi);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText( R.string.no_internet_message );
        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        btn_yes.setText( R.string.open_settings );
        btn_yes.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SETTINGS opens the top-level system settings screen, and the prompt
                // closes at the same time.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                activity.startActivity( intent );
                dialog.dismiss();
            }
        });
        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
        btn_no.setText( R.string.close );
        btn_no.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Get in hand the needs parameters and Open the map after some basic checkings
     *
     * @param snapshot_image_file snapshot file
     */
    public void openMap( File snapshot_image_file, GpsLocation point_to_show  ) {
        Log.e("MAP", "MAP BEFORE");
        // Nothing opens when a check fails, because the failing check has already shown its own
        // prompt.
        if( checkNetworkAndServices() ) {
            Log.e("MAP", "MAP CHECK BEFORE");
            // Stored before either branch, because showSnapshot reads the field rather than a
            // parameter.
            snapshotFile = snapshot_image_file;
            // An existing snapshot takes priority: the preview opens and the map is not loaded at
            // all until the user deletes that file.
            if( snapshot_image_file.exists() ) {
                showSnapshot();
            } else {
                // Resolves to the public single-point overload, which draws with drawMarker.
                showMapDialog( snapshotFile, point_to_show );
            }
        }
    }

    /**
     * Get in hand the needs parameters and Open the map after some basic checkings
     *
     * @param snapshot_image_file snapshot file
     */
    public void openMap( File snapshot_image_file, ArrayList<GpsLocation> locationList ) {
        Log.e("MAP", "MAP BEFORE");
        // Same flow as the single-point overload, except that the map dialog plots the whole list.
        if( checkNetworkAndServices() ) {
            Log.e("MAP", "MAP CHECK BEFORE");
            snapshotFile = snapshot_image_file;
            if( snapshot_image_file.exists() ) {
                showSnapshot();
            } else {
                // Resolves to the private list overload, which draws with drawMarkers.
                showMapDialog( snapshotFile, locationList );
            }
        }
    }

    /**
     * Check if network is available
     *
     * @return true if the network is available
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Displays the map dialog
     *
     * @param snapshot_image_file snapshot file
     * @param point_to_show location point
     */
    public void showMapDialog( final File snapshot_image_file, final GpsLocation point_to_show ) {
        // Builds the same full-screen map dialog as the list version, but for one point, drawn
        // with drawMarker. It does not set snapshotFile itself, so any preview opened from here
        // shows the file that openMap last stored.
        final Dialog dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_map);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        TextView dlg_title = (TextView) dialog.findViewById(R.id.dlg_title);
        dlg_title.setText(R.string.map);
        ImageView dialog_icon = (ImageView) dialog.findViewById(R.id.dlg_icon);
        dialog_icon.setImageResource(R.drawable.ic_map);
        final Toast toast = Toast.makeText(this.activity.getApplicationContext(), this.activity.getResources().getString(R.string.wait_map),Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM,0,120);
        toast.show();
        final Button btn_close = (Button) dialog.findViewById(R.id.btn_close);
        final Button btn_hybrid = (Button) dialog.findViewById(R.id.btn_map);
        final Button btn_normal = (Button) dialog.findViewById(R.id.btn_satellite);
        final Button btn_draw_all_markers = (Button) dialog.findViewById(R.id.btn_show_markers);
        final Button btn_take_snapshot = (Button) dialog.findViewById(R.id.btn_snapshot);
        // Reset so the buttons wait for this dialog's own map and ignore one left from an earlier
        // dialog.
        map = null;
        ((MapFragment) this.activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync( new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap Map)
            {
                // Stores the ready map and draws the point centred at zoom 20.
                map = Map;
                drawMarker( map, point_to_show, true );
            }
        });
        // Writes the rendered map as a JPEG at quality 100, then removes the map, closes the
        // dialog and opens the preview. A failure is only printed and the map stays open.
        final GoogleMap.SnapshotReadyCallback MapCallback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                try {
                    FileOutputStream fout = new FileOutputStream(snapshot_image_file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                    fout.close();
                    activity.getFragmentManager()
                            .beginTransaction()
                            .remove(activity.getFragmentManager().findFragmentById(R.id.map))
                            .commit();
                    dialog.dismiss();
                    showSnapshot();
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        };
        btn_take_snapshot.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the list version, the dialog closes once the snapshot is written, and the
                // callback then opens the preview.
                if( snapshot_image_file.exists() ) {
                    showSnapshot();
                } else if( map != null ) {
                    map.snapshot(MapCallback);
                }
            }
        } );
        // Opens the single-point style picker, which redraws only this point when dismissed.
        btn_draw_all_markers.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( map == null ) return;
                showMarkerTypeDialog( map, point_to_show );
            }
        } );
        // Same toggle pair as in the list dialog: this button shows the normal map and hands over
        // to the satellite button.
        btn_hybrid.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( map == null ) return;
                toast.show();
                btn_hybrid.setVisibility(View.GONE);
                btn_normal.setVisibility(View.VISIBLE);
                map.setMapType( GoogleMap.MAP_TYPE_NORMAL );
            }
        } );
        btn_normal.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( map == null ) return;
                toast.show();
                btn_hybrid.setVisibility(View.VISIBLE);
                btn_normal.setVisibility(View.GONE);
                map.setMapType( GoogleMap.MAP_TYPE_SATELLITE );
            }
        } );
        // Close and cancel both remove the map fragment before dismissing, as in the list dialog.
        btn_close.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getFragmentManager()
                        .beginTransaction()
                        .remove( activity.getFragmentManager().findFragmentById(R.id.map))
                        .commit();
                dialog.dismiss();
            }
        } );
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.getFragmentManager()
                        .beginTransaction()
                        .remove( activity.getFragmentManager().findFragmentById(R.id.map))
                        .commit();
                dialog.dismiss();
            }
        } );
        // The first draw, with zoom on, runs when the dialog appears if the map is ready by
        // then; otherwise the async callback above draws it.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if( map != null ) drawMarker( map, point_to_show, true );
            }
        });
        dialog.show();
    }
}
