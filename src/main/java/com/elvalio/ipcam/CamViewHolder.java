/*
 * Caches one list row's four views so recycled rows are refilled without repeating findViewById
 * lookups.
 */
package com.elvalio.ipcam;

import android.widget.ImageView;
import android.widget.TextView;

// 列表行控件缓存
public class CamViewHolder{
    TextView nameText;
    TextView detailText;
    ImageView arrowImage;
    ImageView deleteImage;
    final CamListAdapter adapter;

    public CamViewHolder(CamListAdapter adapter) {
		super();
		this.adapter = adapter;
	}    
}
