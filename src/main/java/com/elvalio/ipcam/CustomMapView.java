package com.elvalio.ipcam;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * MapView that reports zoom changes through onZoom, a map drag that starts after the map has moved
 * through onPan, and long presses through a MapTapListener.
 */
public class CustomMapView extends MapView
{

    private PanListener panListener;

    private int lastZoom = -1;
    
    private GeoPoint lastTouchCenter = null;

    public void setOnPanListener(PanListener panListener)
    {
        this.panListener = panListener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        int newZoom = getZoomLevel();
        if(newZoom != lastZoom)
        {
        	if(panListener != null)
                panListener.onZoom();
            lastZoom = newZoom;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
    	handleTouch(ev);
    	
        if(ev.getPointerCount() == 1)
        {
            if(ev.getAction() == MotionEvent.ACTION_DOWN)
            {
            	// onPan fires only when the center has moved since the previous touch-down, or on
            	// the first touch.
            	GeoPoint mapCenter = getMapCenter();
            	
            	if(lastTouchCenter == null || (lastTouchCenter.getLatitudeE6() != mapCenter.getLatitudeE6() || lastTouchCenter.getLongitudeE6() != mapCenter.getLongitudeE6()))
            	{
                	if(panListener != null)
                    	panListener.onPan();
            	}
            	
            	lastTouchCenter = getMapCenter();
            }
        }
        return super.onTouchEvent(ev);
    }

    public CustomMapView(Context context, String apiKey)
    {
        super(context, apiKey);
    }
    
    public CustomMapView(Context context, AttributeSet attrs, int defStyle){ super(context,attrs,defStyle); }
    public CustomMapView(Context context, AttributeSet attrs){ super(context, attrs); }
    
    
    /**
     * A cancelled Timer cannot schedule again, so every ACTION_DOWN cancels the last one and
     * creates a new one.
     */
    private Timer longpressTimer = new Timer();
    
    private GeoPoint lastCenter;
    
    // a single finger held for 500 ms without moving the map counts as a long press
    private void handleTouch(final MotionEvent event)
    {
    	if(longpressListener == null)
    		return;
    	
    	if(event.getPointerCount() > 1)
    	{
    		// A second finger, as in a pinch, cancels any pending long press.
    		longpressTimer.cancel();
    		return;
    	}
    	
    	if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
    		longpressTimer.cancel();
    		longpressTimer = new Timer();
    		// The framework recycles the event once it is dispatched, so its coordinates are kept now.
    		final int x = (int) event.getX(), y = (int) event.getY();
            longpressTimer.schedule(new TimerTask()
            {
                public void run()
                {
                    // This runs on the Timer thread, using the coordinates of the down event; the
                    // listener has to hand its work over to the UI thread.
                    GeoPoint point = getProjection().fromPixels(x, y);
                    
                    longpressListener.onMapTap(CustomMapView.this, point);
                }
            }, 500);
            
            lastCenter = getMapCenter();
        }
    	
    	if(event.getAction() == MotionEvent.ACTION_MOVE)
        {
    	    // A small finger jitter that leaves the map center unchanged does not cancel the long
    	    // press.
    	    if(getMapCenter().equals(lastCenter) == false)
    	    {
    	        longpressTimer.cancel();
    	    }
    	    lastCenter = getMapCenter();
        }
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
        	longpressTimer.cancel();
        }
    }

    MapTapListener longpressListener;
    
    public void setOnLongpressListener(MapTapListener listener)
    {
    	longpressListener = listener;
    }
}
