/*
 * Handles control messages for a CamView held weakly, doing nothing once the view is gone. Message
 * 3 calls layoutSurface; 4 and 5 disable the second and third control checkboxes when present; any
 * other message is only logged.
 */
package com.elvalio.ipcam;

import android.os.Message;
import android.widget.CheckBox;

// 视频控件处理
class ControlHandler extends WeakHandler<CamView> {
	public ControlHandler(CamView owner) {
		super(owner);
	}

	@Override
	public void handleMessage(Message msg) {
		CamView view = get();
		
		if (view != null) {
			switch (msg.what) {
				case 3: {
					view.layoutSurface();
					break;
				}
				
				case 4: {
					CheckBox button = ((CheckBox)view.findViewById(R.id.btn_ctrl2));
					if (button != null) button.setEnabled(false);
					break;
				}
				
				case 5: {
					CheckBox button = ((CheckBox)view.findViewById(R.id.btn_ctrl3));
					if (button != null) button.setEnabled(false);
					break;
				}
					
				default: {
					Logger.debug("VideoPlayerHandler", "Event not handled:" + msg);
					break;
				}
			}
		}
	}
}
