/*
 * Form screen for adding or editing one camera entry in the shared CamList.cams list. onCreate
 * reads a rowId extra. A valid index makes editIndex point at that entry and the form works on a
 * clone of it; otherwise editIndex stays -1 and the defaults in camInfo are used. Each field row
 * opens a text dialog that validates input and writes it back to the row's value view only.
 * saveCam later reads every row back, copies the values into camInfo and stores it in the list,
 * setting CamList.dirty so the list screen persists it. The location row instead opens CamMapPos
 * and receives coordinates through onActivityResult.
 */
package com.elvalio.ipcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CamEdit extends Scene {
	/**
	 * Index into CamList.cams of the entry being edited, or -1 when adding a new camera; saveCam
	 * chooses between replacing and appending based on this.
	 */
	public int editIndex=-1;
	/**
	 * Working copy with defaults for a new camera; when editing, onCreate replaces it with a
	 * clone, so the list entry changes only on save.
	 */
	Obj_Cam camInfo = new Obj_Cam("", "", "80", "554","/mobile","admin","admin","","");
	
	private void initLayout() {
		setButton(0, R.tag.button_back, R.string.str_cancel, 0);
		setButton(1, R.tag.button_text, R.string.str_save, 0);
		titleText.setText(R.string.str_title_device_add);
		mainView.setBackgroundColor(getResources().getColor(R.color.edit_bg));
		LayoutInflater inflater = LayoutInflater.from(this.getActivityContext());
		contentLayout = (RelativeLayout) this.findViewById(R.id.layout_content);
		View view=inflater.inflate(R.layout.layout_cam_edit, null);
		contentLayout.addView(view);

		start();
	}
	
	/**
	 * Fills each field row from camInfo with its localized title, its value and the shared click
	 * listener; rows or inner views that cannot be found are skipped.
	 */
	@Override
	public void onReady() {
		View divContentInfo = this.findViewById(R.id.content_info);
		if (divContentInfo == null)	return;
		
		int infoRows[] = new int[] { 
			R.id.cam_name, 
			R.id.cam_host,
			R.id.cam_http_port,
			R.id.cam_rtsp_port,
			R.id.cam_rtsp_path,
			R.id.cam_user,
			R.id.cam_pwd,
			R.id.cam_location
		};

		for(int rowId : infoRows) {
			View infoRow = this.findViewById(rowId);
			if (infoRow == null)	continue;
			
			TextView itemTitle = (TextView) infoRow.findViewById(R.id.info_list_title);
			TextView itemValue = (TextView) infoRow.findViewById(R.id.info_list_content);

			if (itemTitle == null || itemValue == null)	continue;
			
			infoRow.setOnClickListener(clickListener);
			
			switch (rowId) {
			case R.id.cam_name:
				itemTitle.setText(R.string.str_device_name);
				itemValue.setText(this.camInfo.getName());
				// In edit mode the screen title shows the camera's name instead of the add-device
				// title.
				if(editIndex>=0) {
					titleText.setText(this.camInfo.getName());
				}
	            break;
			case R.id.cam_host:
				itemTitle.setText(R.string.str_device_host);
				itemValue.setText(this.camInfo.getHost());
	            break;
			case R.id.cam_http_port:
				itemTitle.setText(R.string.str_device_host_port);
				itemValue.setText(this.camInfo.getHttpPort());
	            break;
			case R.id.cam_rtsp_port:
				itemTitle.setText(R.string.str_device_rtsp_port);
				itemValue.setText(this.camInfo.getRtspPort());
	            break;
			case R.id.cam_rtsp_path:
				itemTitle.setText(R.string.str_device_rtsp_path);
				itemValue.setText(this.camInfo.getRtspPath());
	            break;
			case R.id.cam_user:
				itemTitle.setText(R.string.str_device_user);
				itemValue.setText(this.camInfo.getUser());
	            break;
			case R.id.cam_pwd:
				itemTitle.setText(R.string.str_device_pwd);
				// The value view uses a password input type so the stored password is masked on
				// screen.
				itemValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				itemValue.setText(this.camInfo.getPwd());
	            break;
			case R.id.cam_location:
				itemTitle.setText(R.string.str_device_location);
				// Location text appears only when both coordinates are non-empty, formatted as
				// (longitude:latitude).
				if(this.camInfo.getLongitude().length()>0 && this.camInfo.getLatitude().length()>0) {
					itemValue.setText(String.format("(%1$s:%2$s)", this.camInfo.getLongitude(), this.camInfo.getLatitude()));
				}
	            break;
			}
			// Hook called once per row after it is filled; empty here, so subclasses can override
			// it.
			this.onFieldClick(rowId, itemValue);
		}
	}
	
	@Override 
	public void onSceneClick(int id) {
		Logger.debug("CamEdit", "onSceneClick.....");
		switch (id) {
		// The Save button runs validation and storage through saveCam.
		case R.tag.button_text:
			this.saveCam();
			break;
		// The location row skips the text dialog and opens the map picker with the working copy;
		// request code 101 is matched in onActivityResult.
		case R.id.cam_location:
	    	Intent intent = new Intent();
	    	intent.putExtra("data", camInfo);
	        intent.setClass(this, CamMapPos.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        startActivityForResult(intent, 101);
			break;
		default:
			// Any other id is treated as a field row id; onCreateDialog builds its editor, or
			// returns null for ids that have none.
			this.showDialog(id);
		}
	}

	@Override
	public void onSceneEvent(int id, int event, int param) {
		Logger.debug("CamEdit", "onCustomDialogConfirm:" + id);
	}
	
	protected void onFieldClick(int rowId, View itemValue) {
	}
	
    @Override
	public void onButtonCheck(View view, boolean isChecked) {
		Logger.debug("CamEdit", "onButtonCheck.....");
	}

    /**
     * Reads the rows back in order and stops at the first invalid one, showing its title and an
     * error while leaving the list untouched. Fields processed before the failure have already
     * been written into camInfo.
     */
    public void saveCam() {
		int[] infoRows = new int[] { 
			R.id.cam_name, 
			R.id.cam_host,
			R.id.cam_http_port,
			R.id.cam_rtsp_port,
			R.id.cam_rtsp_path,
			R.id.cam_user,
			R.id.cam_pwd,
			R.id.cam_location
		};

		for (int rowId : infoRows) {
			int errMsgId = 0;
			View infoRow = this.findViewById(rowId);
			TextView itemTitle = (TextView) infoRow.findViewById(R.id.info_list_title);
			TextView itemValue = (TextView) infoRow.findViewById(R.id.info_list_content);
			
			String val=itemValue.getText().toString().trim();
			boolean emptyVal=val.length()==0;
			boolean validPort=false;
			try {
				// validPort is true only for a positive integer: "554" passes, while "0", "abc" or
				// an empty value leave it false, and parse failures are swallowed.
				if(!emptyVal&&Integer.parseInt(val)>0)validPort=true;
			}
			catch(NumberFormatException ex) {
				
			}
			// cam_location has no case here, so it is never rejected; its coordinates were already
			// put into camInfo by onActivityResult.
			switch (rowId) {
			case R.id.cam_name:
				if(emptyVal) {
					errMsgId=R.string.str_error_input;
				}
				else this.camInfo.setName(val);
	            break;
			case R.id.cam_host:
				if(emptyVal) {
					errMsgId=R.string.str_error_input;
				}
				else this.camInfo.setHost(val);
	            break;
			case R.id.cam_http_port:
				if(!validPort) {
					errMsgId=R.string.str_error_port;
				}
				else this.camInfo.setHttpPort(val);
	            break;
			case R.id.cam_rtsp_port:
				if(!validPort) {
					errMsgId=R.string.str_error_port;
				}
				else this.camInfo.setRtspPort(val);
	            break;
			case R.id.cam_rtsp_path:
				if(emptyVal) {
					errMsgId=R.string.str_error_input;
				}
				else this.camInfo.setRtspPath(val);
	            break;
			case R.id.cam_user:
				if(emptyVal) {
					errMsgId=R.string.str_error_input;
				}
				else this.camInfo.setUser(val);
	            break;
			case R.id.cam_pwd:
				if(emptyVal) {
					errMsgId=R.string.str_error_input;
				}
				else this.camInfo.setPwd(val);
	            break;
			}

			if(errMsgId>0) {
				this.showMessage(itemTitle.getText().toString(), this.getString(errMsgId));
				return;
			}
		}

		// Editing replaces the entry at its index and adding appends; dirty makes CamList write
		// the list to storage on its next resume or stop.
		if(editIndex>=0) {
			CamList.cams.set(editIndex, camInfo);
		}
		else {
			CamList.cams.add(camInfo);
		}
		CamList.dirty=true;

		finish();
    }
    
    @Override
	public void onButtonClick(int id) {
		Logger.debug("CamEdit", "onButtonClick.....");
	}
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the coordinates are copied from the returned Obj_Cam, so other fields edited in
        // this form are kept. Any failure, such as an extra of the wrong type, is logged and
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 101:
            	
            	try {
        	        if (data != null) { 
        	        	Obj_Cam dataCam=(Obj_Cam)data.getSerializableExtra("data");
    	        		if(dataCam!=null) {
    	        			this.camInfo.setLatitude(dataCam.getLatitude());
    	        			this.camInfo.setLongitude(dataCam.getLongitude());
    						View infoRow = this.findViewById(R.id.cam_location);
    						if(infoRow!=null) {
    							TextView itemValue = (TextView) infoRow.findViewById(R.id.info_list_content);
    							if(itemValue!=null) {
									itemValue.setText(String.format("(%1$s:%2$s)", this.camInfo.getLongitude(), this.camInfo.getLatitude()));
    							}
    						}
    	        		}
        	        }
            	}
            	catch(Exception ex) {
            		ex.printStackTrace();
            	}
                break;
            }
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		Logger.debug("CamEdit", "onCreate:"+extras);
		try {
			if (extras != null) {
				// rowId arrives as a string and parseIntOr is given -1 as the fallback; CamList
				// sends "-1" when adding.
				editIndex=ActivityHelper.parseIntOr(extras.getString("rowId"), -1);
				// An index outside the list, for example 5 when it holds 3 cameras, is treated as
				// adding a new camera.
				if(editIndex>=0&&editIndex<CamList.cams.size()) {
					// Edits go to this clone; the list entry is replaced only in saveCam.
					camInfo=(Obj_Cam)CamList.cams.get(editIndex).clone();
				}
				else {
					editIndex=-1;
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		this.initLayout();
	}

	/**
	 * Builds a one-line editor of at most 32 characters, prefilled with the row's current value;
	 * ids without a text editor yield null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.debug("CamEdit", "onCreateDialog:"+id);
		
		View infoRow = this.findViewById(id);
		if(infoRow==null)return null;
		
		TextView itemTitle = (TextView) infoRow.findViewById(R.id.info_list_title);
		TextView itemValue = (TextView) infoRow.findViewById(R.id.info_list_content);
		if(itemTitle==null||itemValue==null)return null;
		
        
        final EditText et=new EditText(this);
        et.setSingleLine();
        ActivityHelper.setMaxLength(et, 32);
		et.setGravity(Gravity.LEFT | Gravity.TOP);
		et.setText(itemValue.getText());
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		String infoMsg="";
		switch (id) {
		case R.id.cam_name:
		case R.id.cam_host:
		case R.id.cam_rtsp_path:
		case R.id.cam_user:
            break;
		case R.id.cam_http_port:
			// Port fields get a numeric keyboard and a message stating the allowed range.
			et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			infoMsg=String.format(this.getString(R.string.str_valid_host_port),80,1025,65534);
            break;
		case R.id.cam_rtsp_port:
			et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			infoMsg=String.format(this.getString(R.string.str_valid_rtsp_port),1,65534);
            break;
		case R.id.cam_pwd:
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            break;
            default:
            return null;
		}

		AlertDialog dialog=new AlertDialog.Builder(getActivityContext())
                .setIcon(R.drawable.ic_menu_more)
			    .setTitle(itemTitle!=null?itemTitle.getText():"")
			    .setView(et)
			    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
     
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
						String content=et.getText().toString().trim();
						int iPort=0;
						boolean validPort=false;
						switch(id) {
						case R.id.cam_name:
							// Renaming also updates the screen title right away.
							CamEdit.this.titleText.setText(content);
							break;
						case R.id.cam_http_port:
							iPort=ActivityHelper.parseIntOr(content, 0);
							// The HTTP port must be 80 or within 1025–65534: 8080 passes, 443
							// fails. An invalid entry shows a toast and returns without touching
							// the row, and the dialog still closes.
							validPort=iPort==80||(iPort>=1025&&iPort<=65534);
							if(!validPort){
								Toast.makeText(CamEdit.this, String.format(CamEdit.this.getString(R.string.str_invalid_host_port),80,1025,65534), Toast.LENGTH_SHORT).show();
								return;
							}
							break;
						case R.id.cam_rtsp_port:
							iPort=ActivityHelper.parseIntOr(content, 0);
							// The RTSP port must be 1–65534; non-numeric text parses to the
							// fallback 0 and fails.
							validPort=iPort>=1&&iPort<=65534;
							if(!validPort){
								Toast.makeText(CamEdit.this, String.format(CamEdit.this.getString(R.string.str_invalid_rtsp_port),1,65534), Toast.LENGTH_SHORT).show();
								return;
							}
							break;
						}
			            // Only the on-screen value changes here; camInfo is updated when saveCam
			            // runs.
			            itemValue.setText(content);
			        }
			    })
			    .setNegativeButton(R.string.str_cancel, null)
			    .create();
		if(infoMsg.length()>0) {
			dialog.setMessage(infoMsg);
		}
		if(dialog != null) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Removing the dialog on dismiss makes showDialog call onCreateDialog again
					// next time, so the editor is rebuilt with the row's current value.
					CamEdit.this.removeDialog(id);
				}
			});
		}
	
		return dialog;
	}	

	@Override
	public void onResume() {
		super.onResume();
	}
}
