// Stand-in for Google Maps' Circle: keeps what the app sets on it.
package com.google.android.gms.maps.model;

public class Circle {
    public LatLng center;
    public double radius;
    public int strokeColor;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }
}
