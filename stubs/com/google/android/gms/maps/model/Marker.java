// Stands in for Google Maps (com.google.android.gms.maps.model), which needs Play services these
// machines lack: a marker placed on a map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private LatLng position;
    private final Runnable onChange;
    private final java.util.List<Marker> owner;

    /** Made by GoogleMap.addMarker; onChange redraws the map, owner is the map's marker list. */
    public Marker(String id, MarkerOptions options, java.util.List<Marker> owner, Runnable onChange) {
        this.id = id;
        this.options = options;
        this.position = options.getPosition();
        this.owner = owner;
        this.onChange = onChange;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public boolean isDraggable() {
        return options.isDraggable();
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public void remove() {
        owner.remove(this);
        onChange.run();
    }
}
