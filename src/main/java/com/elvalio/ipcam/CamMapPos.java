/*
 * Opens the map as a position picker: mode is set to 2 before super.onCreate reads it.
 */
package com.elvalio.ipcam;

import android.os.Bundle;

public class CamMapPos extends CamMap
{
    private final String tag = "CamMapPos";
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		mode = 2;
		
		super.onCreate(savedInstanceState);
		
		Logger.debug(tag, "onCreate.....");
	}
}
