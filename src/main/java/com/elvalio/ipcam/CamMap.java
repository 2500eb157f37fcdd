/*
 * Shows cameras as markers on a Google map or, in mode 2, lets the user pick one map position by
 * long press and hand it back to the caller. onCreate sets up the title buttons for the current
 * mode, places a self pin at the last known location, adds a second overlay for camera markers,
 * fills cams and centers the map. centerMap animates the map and then calls updateMap, which
 * rebuilds the camera markers from the cams inside the visible bounds. Every change to cams
 * happens inside a synchronized block on that list. mode must be set before onCreate runs, because
 * onCreate reads it at every branch.
 */
package com.elvalio.ipcam;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CamMap extends MapActivity
{
    private final String tag = "CamMap";
    
	/**
	 * Always false, since this map never draws a route.
	 */
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	/**
	 * A null point is ignored; updateMap runs only after the animation ends, so it reads the
	 * projection of the new area and not the old one.
	 */
	final void centerMap(GeoPoint geoPoint)
	{
		if(geoPoint != null)
		{
			mapController.animateTo(geoPoint, new Runnable()
		    {
		    	public void run()
		    	{
		    		updateMap();
		    	}
		    });
		}
	}
	
    /**
     * The user's position, set in onCreate from the last known fix or a fixed fallback; the "me"
     * button recenters on it.
     */
    GeoPoint location = null;
    
	/**
	 * Turns the two screen corners into degrees and adds a marker for each cam whose coordinates
	 * fall strictly inside them; an E6 value of 25047795 becomes 25.047795 after dividing by
	 * 1000000.
	 */
	final void updateMap()
	{
		Logger.debug(tag, "updateMap");
		
		if(cams != null)
        {
        	Projection projection = mapView.getProjection();
        	
        	// Pixel (0,0) gives the north-west corner and the last pixel gives the south-east
        	// corner, so top is above bottom and right is east of left.
        	GeoPoint point1 = projection.fromPixels(0, 0);
        	GeoPoint point2 = projection.fromPixels(mapView.getWidth() - 1, mapView.getHeight() - 1);
        	
        	double top = point1.getLatitudeE6() / 1000000.0d;
        	double left = point1.getLongitudeE6() / 1000000.0d;
        	double bottom = point2.getLatitudeE6() / 1000000.0d;
        	double right = point2.getLongitudeE6() / 1000000.0d;
            
        	synchronized (cams)
        	{
        		// Clearing first means markers outside the new area or from the old zoom do not
        		// remain.
        		camOverlay.clearItems();
            	
                int zoomLevel = mapView.getZoomLevel();
        	    
            	for(int i = 0; i < cams.size(); i ++)
            	{
            		Obj_Cam obj = cams.get(i);
            		
            		if(obj.getLatitude().length() != 0 && obj.getLongitude().length() != 0)
            		{
                		// A coordinate that fails to parse stays 0.0, and the zero check below
                		// then skips that cam.
                		double doubleLatitude = 0.0d;
                		double doubleLongitude = 0.0d;
                	
                		try
                		{
	                		doubleLatitude = Double.parseDouble(obj.getLatitude());
	                		doubleLongitude = Double.parseDouble(obj.getLongitude());
                		}
                   		catch (Exception e)
					    {
					    	e.printStackTrace();
					    }
                		
                		// only cams inside the visible area get a marker
                		if(doubleLatitude != 0.0d && doubleLongitude != 0.0d && top > doubleLatitude && left < doubleLongitude && bottom < doubleLatitude && right > doubleLongitude)
                		{
            				// Converts back to E6 integers by truncation, so 25.0477951 becomes
            				// 25047795.
            				GeoPoint point = new GeoPoint((int)(doubleLatitude * 1000000),(int)(doubleLongitude * 1000000));
            		
            				String txt = "";
		
			                // An unnamed cam is labelled with its raw coordinates, such as
			                // "(25.04:121.51)"; a named one is labelled user@host.
			                if((obj.getName().length() == 0))
			                {
			                	txt = "(" + obj.getLatitude() + ":" + obj.getLongitude() + ")";
			                }
			                else
			                	txt = obj.getUser() + "@" + obj.getHost();
			                
			                CamOverlayItem overlayitem = new CamOverlayItem(this, point, obj.getName(), txt);
			                // The marker keeps the cam's index in cams, which points to the right
			                // entry only until the list is cleared or refilled.
			                overlayitem.camId = i;

   	            		    camOverlay.insertItem(overlayitem, zoomLevel);
                		}
            		}
            	}
        	}
        	
    	    // Called outside the lock, so the map redraws with the rebuilt overlay.
    	    mapView.invalidate();
        }
	}

	/**
	 * Holds only the camera markers that updateMap rebuilds; the self pin lives in a separate
	 * overlay.
	 */
	private CamMapOverlay camOverlay;
	private MapController mapController;
    private CustomMapView mapView;
    
	/**
	 * 1 shows all cams; 2 is the position picker that CamMapPos sets before calling
	 * super.onCreate.
	 */
	public int mode = 1;
    /**
     * Replaces the contents of cams with references taken from CamList.cams; outside mode 1 it
     * only empties the list.
     */
    public void loadCams()
    {
     	synchronized (cams)
    	{
			cams.clear();
		
			// The shared list is null until CamList has loaded it, as after the process was killed.
			if(mode == 1 && CamList.cams != null)
			{
		    	Iterator<Obj_Cam> iterator = CamList.cams.iterator();
			     
			    while (iterator.hasNext())
			    {
			    	Obj_Cam obj =iterator.next();
			    	
			    	cams.add(obj);
			    }
			}
    	}
    }
    
    /**
     * In mode 1 this holds a copy of the shared cam list; in mode 2 it holds at most one entry,
     * the chosen position. It is also the lock for every change to it.
     */
    List<Obj_Cam> cams = new ArrayList<Obj_Cam>();
    
    Context context;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Logger.debug(tag, "onCreate.....");

		ActivityHelper.setupActivity(this);
		context = ActivityHelper.resolveContext(this, this);

		// The title bar and the content are inflated separately into the two containers of
		// layout_type.
		setContentView(R.layout.layout_type);

		LayoutInflater inflater = LayoutInflater.from(this);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_title);
	    View view = inflater.inflate(R.layout.layout_title, null);
	    layout.addView(view);
	    
		if(mode == 1)
		{
			TextView textView = (TextView) findViewById(R.id.text_title);
			textView.setText(R.string.str_title_map);	
		}
		
	    // The left title button recenters on the user in mode 1 and cancels the picker in mode 2.
	    TextView button = (TextView)view.findViewById(R.id.btn_left);
	    
	    if(mode == 1)
	    {
		    button.setText(getString(R.string.str_me));
		    button.setTextColor(getResources().getColorStateList(R.drawable.iphone_button_text_color));
		    button.setBackgroundResource(R.drawable.right_button);
		    button.setVisibility(View.VISIBLE);
		    button.setOnClickListener(new android.view.View.OnClickListener()
		    {

				@Override
				public void onClick(View v)
				{
					if(location != null)
						centerMap(location);
				}
			});
	    }
	    else if(mode == 2)
	    {
	    	button.setText(getString(R.string.str_title_device_add));
	    	button.setTextColor(getResources().getColorStateList(R.drawable.iphone_button_text_color));
	    	button.setBackgroundResource(R.drawable.left_button);
	    	button.setVisibility(View.VISIBLE);
	    	button.setOnClickListener(new android.view.View.OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
					setResult(RESULT_CANCELED, null);
					finish();
				}
	        });
	    	
	    	TextView rightButton = (TextView) view.findViewById(R.id.btn_right);
	    	rightButton.setText(getString(R.string.str_ok));
	    	rightButton.setTextColor(getResources().getColorStateList(R.drawable.iphone_button_text_color));
	    	rightButton.setBackgroundResource(R.drawable.right_button);
	    	rightButton.setVisibility(View.VISIBLE);
	    	rightButton.setOnClickListener(new android.view.View.OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
		    		// Returns the single picked or passed-in position; if nothing has been chosen,
		    		// the tap does nothing.
		    		if(cams.size() > 0)
		    		{	    	
						Intent intent = new Intent();
						
						// Obj_Cam is Serializable, so it can travel as an Intent extra.
						intent.putExtra("data", cams.get(0));
					    setResult(RESULT_OK, intent);
					    finish();
		    		}
				}
	        });
	    }
		
		if(mode == 1)
		{
	    	// In mode 1 the right title button opens CamEdit to add a camera.
	    	TextView rightButton = (TextView) view.findViewById(R.id.btn_right);
	    	rightButton.setText(getString(R.string.str_device_btn_add));
	    	rightButton.setTextColor(getResources().getColorStateList(R.drawable.iphone_button_text_color));
	    	rightButton.setBackgroundResource(R.drawable.right_button);
		    rightButton.setVisibility(View.VISIBLE);
		    rightButton.setOnClickListener(new android.view.View.OnClickListener()
		    {
				@Override
				public void onClick(View v)
				{
					ActivityHelper.openActivity(CamMap.this, CamEdit.class, null);
				}
			});
				
		}
		
		RelativeLayout content = (RelativeLayout) findViewById(R.id.layout_content);
	    View contentView = inflater.inflate(R.layout.layout_device_map, null);
	    content.addView(contentView);

	    // Only mode 1 uses the bottom button, which closes the map; in other modes its area is
	    // hidden if the layout has one.
	    if(mode == 1)
	    {
			final Button btnCancel = (Button) findViewById(R.id.btn1_device);
			
	    	btnCancel.setOnClickListener(new View.OnClickListener()
		    {
			    public void onClick(View v)
			    {
					Logger.debug(tag, "onButtonClick.....");
					
				    finish();
			    }
		    });
	    }
	    else
	    {
	    	View btn = findViewById(R.id.btn_area);
	    	if(btn != null)
	    		btn.setVisibility(View.GONE);
	    }
	    
		mapView = (CustomMapView)findViewById(R.id.mapview);
		mapController = mapView.getController();
		
		mapController.setZoom(16);
	    
	    mapView.setBuiltInZoomControls(true);
	    
        int lat = 25047795, lng = 121516900; // Taipei
        location = new GeoPoint(lat, lng);
        
    	try
    	{
            LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
            // The passive provider returns a cached fix without starting a new request and may
            // give null, which keeps the fallback.
            Location myLocation = service.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if(myLocation != null)
            {
                // Converts degrees to E6 integers for GeoPoint.
                location = new GeoPoint((int)(myLocation.getLatitude() * 1E6), (int)(myLocation.getLongitude() * 1E6));
            }
    	}
    	catch (Exception e)
	    {
    		e.printStackTrace();
	    }

	    List<Overlay> mapOverlays = mapView.getOverlays();
	    
	    Drawable drawable = this.getResources().getDrawable(R.drawable.pin_self);
        // This overlay holds only the self pin and is added before the camera overlay.
        CamMapOverlay itemizedoverlay = new CamMapOverlay(this, drawable, this, false);
       
        CamOverlayItem overlayitem = new CamOverlayItem(this, location, "", "");
        itemizedoverlay.addItem(overlayitem);
        mapOverlays.add(itemizedoverlay);
        
        drawable = this.getResources().getDrawable(R.drawable.map_cam);
        camOverlay = new CamMapOverlay(this, drawable, this, true);
	    mapOverlays.add(camOverlay);
	    
	    if(mode == 1)
	    {
		    // Markers are refreshed only when the zoom level changes, since CustomMapView calls
		    // onZoom from dispatchDraw.
		    mapView.setOnPanListener(new PanListener()
		    {
		        public void onZoom()
		        {
		        	Logger.debug(tag, "onZoom");
		            updateMap();
		        }
	
		        public void onPan()
		        {}
		    });
	    }
	    
	    if(mode == 2)
	    {
	    	// The long-press callback runs on a Timer thread, so the change is posted to the UI
	    	// thread before it touches cams and the overlay.
	    	mapView.setOnLongpressListener(new MapTapListener()
    	    {
    	    	@Override
    	    	public void onMapTap(MapView view, final GeoPoint point)
    	    	{
    	    		runOnUiThread(new Runnable()
    	    		{
    	    			public void run()
    	    			{
    			            if(point != null)
    			        	{
    	    		        	synchronized (cams)
    	    		        	{
    	    		        		// Clearing first keeps only the latest pick; a point at
    	    		        		// latitudeE6 25047795 is stored as "25.047795".
    	    		        		cams.clear();
    	    			        	
                                    Obj_Cam obj = new Obj_Cam();
        	        				
    	    	  				    obj.setLatitude("" + point.getLatitudeE6() / 1000000.0d);
        	    	  				obj.setLongitude("" + point.getLongitudeE6() / 1000000.0d);

        	    	  				Logger.debug(tag, "onLongpress:" + obj.getLatitude() + ":" + obj.getLongitude());
        	    	  				
        	  				        cams.add(obj);
    	    	  				
    	    	      				updateMap();
    	    		        	}
    			        	}
    	    			}
    	    		});
    	    	}
    	    });
	    }
        
	    // cams is emptied here so it holds only what this onCreate adds.
	    cams.clear();
	    
	    // The center starts at the user's location and is replaced by the first cam that has both
	    // coordinates.
	    GeoPoint newlocation = location;
	    
	    if(mode == 1)
	    	loadCams();
	    else if(mode == 2)
	    {
	    	try
	    	{
	    		// In mode 2 the caller may pass an existing position as "data", and it is kept
	    		// only when both coordinates are non-empty.
	    		Obj_Cam cam = (Obj_Cam) getIntent().getSerializableExtra("data");
	    		
	    		if(cam != null)
	    		{
	    			if(cam.getLatitude().length() > 0 && cam.getLongitude().length() > 0)
	    				cams.add(cam);
	    		}
	    	}
	    	catch (Exception e)
		    {
	    		e.printStackTrace();
		    }
	    }

	    if(cams.size() > 0)
	    {
	    	// The catch is outside the loop, so one unparsable coordinate ends the search and
	    	// leaves the center at the user's location.
	    	try
            {
	    		Iterator<Obj_Cam> iterator = cams.iterator();
			     
			    while (iterator.hasNext())
			    {
			    	Obj_Cam obj =iterator.next();
			    	
			    	if(obj.getLatitude().length() > 0 && obj.getLongitude().length() > 0)
			    	{
			    		newlocation = new GeoPoint((int)(Float.parseFloat(obj.getLatitude()) * 1E6),(int)(Float.parseFloat(obj.getLongitude()) * 1E6));
			    		
			    		break;
			    	}
			    }
            }
            catch (Exception e)
		    {
            	e.printStackTrace();
		    }
	    }
        
	    // The markers are drawn only once this animation finishes.
	    centerMap(newlocation);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		Logger.debug(tag, "onResume.....");
		
		// The cam list is reloaded and markers redrawn only when CamList.saveChanges returns
		// true.
		if(CamList.saveChanges())
		{
		    loadCams();
		    updateMap();
		}
	}
}
