/*
 * Adapts the camera records to list rows, reusing each inflated row through a CamViewHolder stored
 * in its tag. Arrow and delete click listeners are attached only when a row is first inflated,
 * while getView rewrites the row position into both image tags on every call, so a recycled row's
 * buttons always act on the record it currently shows. Arrow clicks call the owning CamList's
 * openEdit, and delete clicks, only in edit mode, ask for confirmation through its showDialog.
 */
package com.elvalio.ipcam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

// 列表适配器
public class CamListAdapter extends ArrayAdapter<Obj_Cam> {

	/**
	 * Owning screen, read for editMode and used to open the editor and the confirmation dialog.
	 */
	final CamList camList;
    
    public CamListAdapter(CamList list, Context context, int resource, List objects) {           
		super(context, resource, objects);
		camList = list;
	}    

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        CamViewHolder holder;
        
        if (convertView == null) { 
            convertView = LayoutInflater.from(getContext()).
                inflate(R.layout.unit_device_list_detail, null);
            holder = new CamViewHolder(this);
            holder.nameText = (TextView) convertView.findViewById(R.id.cam_name);
            holder.detailText = (TextView) convertView.findViewById(R.id.cam_detail);
            holder.arrowImage = (ImageView) convertView.findViewById(R.id.img_arrow);
            
            holder.arrowImage.setOnClickListener(new View.OnClickListener() {	    	
    			// 按钮点击事件
    			public void onClick(View view) {
    				Logger.debug("CamList", "onArrowClick.....");
    				
    				if (view.getTag() != null) {
    					// The -1 stays if the tag is not an Integer, and the check below then
    					// ignores the click.
    					int tag = -1;
    					try {
    						tag = (Integer)view.getTag();	
    					} catch (Exception exception) {}
    					
    					if (tag >= 0) {
    						camList.openEdit(tag);
    					}
    					
    				}
    			}
    	    });  
            
            holder.deleteImage = (ImageView) convertView.findViewById(R.id.img_del);            
            holder.deleteImage.setOnClickListener(new View.OnClickListener() {	    	
    			// 按钮点击事件
    			public void onClick(View view) {
    				Logger.debug("CamList", "onDelClick.....");
    				
    				// 仅在编辑模式下删除
    				if (!camList.editMode) return;
    				
    				if (view.getTag() != null) {
    					int tag = -1;
    					try {
    						tag = (Integer)view.getTag();	
    					} catch (Exception exception) {}
    					
    					// 删除记录
    					if (tag >= 0 && tag < CamList.cams.size()) {
    						try {
    							// Bounds are checked against the static CamList.cams list, not the
    							// adapter, before the record is read for its name.
    							Obj_Cam cam = CamList.cams.get(tag);
    							String message = String.format(camList.getString(R.string.str_is_delete), cam.getName());
    							// The confirm_rec_del action id and the row position travel as the
    							// dialog's id and first parameter, so the deletion itself runs
    							// only after the user confirms.
    							camList.showDialog(camList.getString(R.string.str_title_device), message, R.tag.dialog_confirm, R.tag.confirm_rec_del, tag, 0);
    						} catch (Exception exception) {
    							exception.printStackTrace();
    						}
    					}
    				}
    			}
    	    });
        
            convertView.setTag(holder);
        } else {
            holder = (CamViewHolder) convertView.getTag();
        }

        Obj_Cam item = getItem(position);
        holder.nameText.setText(item.getName());
        // User and host are joined by "@", e.g. user admin on host cam1 shows admin@cam1.
        holder.detailText.setText(item.getUser() + "@" + item.getHost());
        holder.arrowImage.setTag(position);
        holder.deleteImage.setTag(position);
        
        // 是否显示删除记录按钮
        if (camList.editMode) {
        	// Visibility is set on every call because a recycled row may still carry the previous
        	// mode's state.
        	holder.deleteImage.setVisibility(View.VISIBLE);		
    	} else {
    		holder.deleteImage.setVisibility(View.GONE);		
    	}
        
        return convertView;
	}  
}
