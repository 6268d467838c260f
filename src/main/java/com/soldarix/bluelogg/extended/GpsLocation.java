package com.soldarix.bluelogg.extended;

/**
 * A named point to show on the map: longitude and latitude in degrees, altitude and accuracy as
 * the texts of a GPS fix.
 */
public class GpsLocation {
	private final String name;
	private final double longitude;
	private final double latitude;
	private final String altitude;
	private final String accuracy;

	public GpsLocation(String name, double longitude, double latitude, String altitude, String accuracy) {
		this.name = name;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
	}

	public String getName() {
		return name;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getAltitude() {
		return altitude;
	}

	public String getAccuracy() {
		return accuracy;
	}
}
