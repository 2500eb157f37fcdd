/*
 * Map layer that draws the camera markers held in its own list and reacts to taps on them. Callers
 * change the list with clearItems or addItem, both of which repopulate the overlay, which then
 * reads markers back through size and createItem. A tap on a marker with no title shows its
 * snippet as a toast; any other marker opens a dialog whose arrow and play icons start the edit or
 * live view screen for the marker's camId. While enabled, a finger lift asks the map to update,
 * and taps are refused between a press and that lift.
 */
package com.elvalio.ipcam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;

// 地图标注
class CamMapOverlay extends ItemizedOverlay<OverlayItem> {
	final CamMap map;
	/**
	 * When false, onTap reports no tap and onTouchEvent skips its work.
	 */
	private boolean enabled;
	private ArrayList<CamOverlayItem> items = new ArrayList<CamOverlayItem>();
	/**
	 * True from ACTION_DOWN until ACTION_UP; onTap refuses taps while it is set.
	 */
	private boolean touching = false;
		
	// 构造函数
	public CamMapOverlay(CamMap map, Drawable drawable, Context context, boolean enabled) {		
		// boundCenterBottom anchors the marker image's bottom centre on its map point.
		super(boundCenterBottom(drawable));
		this.map = map;
		this.enabled = enabled;
		// Populates once with the empty list so the overlay starts in a populated state before any
		// item arrives.
		populate();
	}
	
	// 清空标记点
	public void clearItems() {
		items.clear();
		refresh();	
	}
	
	// 添加标记
	public void addItem(CamOverlayItem item) {
		items.add(item);
		refresh();		
	}
	
	// 插入标注
	public void insertItem(CamOverlayItem item, int location) {
		items.add(item);
		populate();
	}
	
	// 刷新数据
	public void refresh() {		
		// Clears the focus index before repopulating so no focused index survives a change to the
		// list.
		setLastFocusedIndex(-1);
		super.populate();
	}
	
	@Override
    protected OverlayItem createItem(int index) {
	    // Out-of-range indices yield null instead of throwing.
	    return (index < 0 || index >= items.size()) ? null : items.get(index);
    }
	
	// 点击监听
	@Override
	protected boolean onTap(int index) {
		boolean succeed = false;
		Logger.debug("CamMap", "onTap:" + index);
		
		// Holds the map's cams lock for the whole tap, including building the dialog.
		synchronized (map.cams) {		
			if (enabled && !touching && (index >= 0 && index < items.size())) {
				try {
					CamOverlayItem item = items.get(index);
					
					if (item != null) {
						// 显示提示消息
						if (item.getTitle().length() == 0) {
							// A marker with an empty title is message-only: its snippet is shown
							// briefly and no dialog opens.
							Toast.makeText(map, item.getSnippet(), Toast.LENGTH_SHORT).show();
						} else {
							// 弹出控制界面
							LayoutInflater layoutInflater = LayoutInflater.from(map.context);
							View view = layoutInflater.inflate(R.layout.unit_device_map_detail, null);					
							final Dialog dialog = new Dialog(map.context, R.style.myDialogTheme);
							dialog.setContentView(view);
							dialog.setCanceledOnTouchOutside(true);
								
							// 点击窗口关闭
							view.setOnClickListener(new View.OnClickListener() {	
								@Override
								public void onClick(View view) {
									dialog.cancel();
								}
							});
								
							((TextView)view.findViewById(R.id.cam_name)).setText(item.getTitle());
							((TextView)view.findViewById(R.id.cam_detail)).setText(item.getSnippet());						
							ImageView arrowImage = (ImageView) view.findViewById(R.id.img_arrow);
							arrowImage.setTag(item.camId);
							
							arrowImage.setOnClickListener(new View.OnClickListener() {	    	    			
				    			public void onClick(View view) {
				    				try {
				    					if (view.getTag() != null) {
				    						int tag = (Integer)view.getTag();
				    						
				    						// camId starts at -1, so a marker whose id was never
				    						// set opens nothing.
				    						if (tag >= 0) {		
				    							// 启动编辑界面
				    							HashMap params = new HashMap();
				    							// The id goes as a string, e.g. camId 7 gives rowId
				    							// "7".
				    							params.put("rowId", "" + tag);
				    							ActivityHelper.openActivity(map, CamEdit.class, params);
				    							dialog.cancel();
				    						}
				    					}
				    				} catch (Exception exception) {}
				    			}
				    	    });	
							
							ImageView playImage = (ImageView) view.findViewById(R.id.img_play);
							playImage.setTag(item.camId);
							
							playImage.setOnClickListener(new View.OnClickListener() {	    	    			
				    			public void onClick(View view) {
				    				try {
				    					if (view.getTag() != null) {
				    						int tag = (Integer)view.getTag();
				    						
				    						if (tag >= 0) {	
				    							// 启动预览界面
				    							HashMap params = new HashMap();
				    							params.put("rowId", "" + tag);
				    							// Unlike the edit launch, the live view also
				    							// receives cls set to "map".
				    							params.put("cls", "map");
				    							ActivityHelper.openActivity(map, CamView.class, params);
				    							dialog.cancel();
				    						}
				    					}
				    				} catch (Exception exception) {}
				    			}
				    	    });	
							
							dialog.show();
						}
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				
				// The tap counts as handled whenever the guard passed, even if building the dialog
				// threw.
				succeed = true;
			}
		}
		
		return succeed;
    }
	
    // 触摸事件
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (enabled) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// 刷新地图数据
				Logger.debug("CamMap", "onTouchEvent");
				// The map refresh runs on every finger lift, so each drag or tap ends with an
				// update.
				map.updateMap();
				touching = false;
			}else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touching = true;
			}
		}
		
		// Returning false leaves the event to the map view, so panning and zooming still work.
		return (false);
	}
	
	// 记录数
	public int size() {
	    // populate reads this count to know how many times to call createItem.
	    return items.size();
    }
}
