// Stands in for Google Maps (com.google.android.gms.maps), which needs Play services these machines
// lack: told when the map of a MapFragment can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
