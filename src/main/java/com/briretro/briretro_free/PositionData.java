/*
 * Holds one position: coordinates start at 0.0, and time, speed and bearing stay null until set.
 */
package com.briretro.briretro_free;

public class PositionData {
	public Double dLat = 0.0;
	public Double dLng = 0.0;
	public String sComment = "";
	public Long lTime = null;
	public Float fSpeed = null;
	public Float fBea = null;
}
