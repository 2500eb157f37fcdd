/*
 * Map marker that also carries its owning map and a camera id, which stays -1 until assigned.
 */
package com.elvalio.ipcam;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

class CamOverlayItem extends OverlayItem{
	final CamMap owner;
	public int camId = -1;
	
	public CamOverlayItem(CamMap owner, GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
		this.owner = owner;
	}
}
