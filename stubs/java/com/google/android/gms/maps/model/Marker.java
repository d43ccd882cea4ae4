// Stand-in for Google Maps' Marker: keeps what the app sets on it.
package com.google.android.gms.maps.model;

/**
 * Copies its options once; setters only store values.
 */
public class Marker {
    public LatLng position;
    public String title;
    public String snippet;
    public BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
