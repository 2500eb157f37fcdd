/*
 * List screen for the saved cameras, held in the static cams list that CamEdit also changes. The
 * list is read from a serialized file in the app's files directory through a ProgressTask, seeded
 * with sample entries when empty, and shown through refreshHandler message 9. Any change sets the
 * static dirty flag, and onResume and onStop write the whole list back. Tapping a row opens
 * CamEdit in edit mode or CamView otherwise.
 */
package com.elvalio.ipcam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CamList extends Scene {
	/**
	 * Set in onCreate; saveCams takes the files directory from it, so a save needs a CamList to
	 * have been created first.
	 */
	public static Context appContext=null;
	private final String tag = "CamList";

	ListView listView;

	private ProgressDialog loadingDialog;
	private static String fileName = "camlist.dat";
	/**
	 * Shared with CamEdit; null means not yet loaded, which is how onResume decides to start a
	 * load.
	 */
	public static List<Obj_Cam> cams = null;
	CamListAdapter adapter=null;
	public boolean editMode = false;
	/**
	 * Set whenever cams differs from the stored file and cleared only after a successful write.
	 */
	public static boolean dirty=false;
	
	/**
	 * Serializes the whole list in one object write; returns false for a null list or on any I/O
	 * error, which is logged.
	 */
	private static boolean saveCams(List<Obj_Cam> myCams) {
		if (myCams != null) {
			try {
				File path = appContext.getFilesDir();
				File file = new File(path, fileName);
				FileOutputStream stream = new FileOutputStream(file);
				try {
					ObjectOutputStream oos = new ObjectOutputStream(stream);
					oos.writeObject(myCams);
					oos.flush();
					oos.close();
				} finally {
					stream.close();
				}
				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns whether a save was attempted, not whether it succeeded; after a failed write dirty
	 * stays set, so a later call tries again.
	 */
	public static boolean saveChanges() {
		if(dirty) {
			if(CamList.saveCams(CamList.cams)) {
				dirty=false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Message 9 creates the adapter on first use, or else notifies the existing one and moves the
	 * selection to the first item; nothing happens while cams is null.
	 */
	Handler refreshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 9:
				if (cams != null) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						listView.setSelectionAfterHeaderView();
					} else {
						adapter = new CamListAdapter(CamList.this, CamList.this, 0, cams);
						listView.setAdapter(adapter);
					}
				}
				break;
			}
		}
	};

	private void initViews() {
		setButton(0, R.tag.button_text_left, R.string.str_edit,R.drawable.title_right);
		setButton(1, R.tag.button_text, R.string.str_device_btn_add, 0);

		titleText.setText(R.string.str_title_device);

	     
		LayoutInflater inflater = LayoutInflater.from(this.getActivityContext());
		contentLayout = (RelativeLayout) this.findViewById(R.id.layout_content);
		View view = inflater.inflate(R.layout.layout_device_detail, null);
		contentLayout.addView(view);

		listView = (ListView) contentLayout.findViewById(R.id.listview);

		loadingDialog = new ProgressDialog(this.getActivityContext());

 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Logger.debug("CamList", "onItemClick.....");
				if (editMode) {
					openEdit(position);
				} else {
					openView(position);
				}
			}
		});
		((Button) this.findViewById(R.id.btn2_device)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debug("CamList", "onButtonClick.....");
				ActivityHelper.openActivity(CamList.this, CamMap.class, null);
			}
		});
		this.start();
	}
	
	private void loadCamsAsync() {
		new ProgressTask(this.getString(R.string.str_loading), this.loadingDialog, new ResultCallback<String>() {
			@Override
			public boolean isReady() {
				// The loading happens here: cams becomes the file's contents, or a new empty list
				// when nothing could be read.
				cams = loadCams();
				if(cams==null) {
					cams=new ArrayList<Obj_Cam>();
				}
				
				// Seed the list with sample cameras when nothing has been saved yet.
				if(cams.size()<1) {
					Logger.logTagged(tag, "No cam list");
					cams.add(new Obj_Cam("stream1","203.0.113.10","80", "554","/stream1", "admin", "PASSWORD_PLACEHOLDER", "",""));
					cams.add(new Obj_Cam("stream2","203.0.113.10","80", "554","/stream1", "admin", "PASSWORD_PLACEHOLDER", "",""));
					cams.add(new Obj_Cam("mobile","203.0.113.10","80", "554","/mobile", "admin", "PASSWORD_PLACEHOLDER", "",""));
				}
				return true;
			}

			@Override
			public boolean onFinish(String result, boolean isSuccess) {
				// Refreshing through the handler builds the adapter only once loading has
				// finished.
				refreshHandler.sendEmptyMessage(9);
				return true;
			}
		}).execute();
	}
	
	/**
	 * Returns null when the file is missing or cannot be read or deserialized; the caller then
	 * starts from an empty list.
	 */
	final List<Obj_Cam> loadCams() {
	    List<Obj_Cam> myCams=null;
		try {
			File path = this.getFilesDir();
			File file = new File(path, fileName);
			if(!file.exists()) {
				myCams=null;
			}
			else {
			    FileInputStream stream = this.openFileInput(this.fileName);
				try {
					ObjectInputStream objectIn = new ObjectInputStream(stream);
					myCams = (List<Obj_Cam>)objectIn.readObject();
					objectIn.close();
				} finally {
					stream.close();
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return myCams;
	}

	@Override
	public void onSceneClick(int id) {
		Logger.debug("CamList", "onSceneClick.....");
		switch (id) {
		case R.tag.button_text:
			openEdit(-1);
			break;
		case R.tag.button_text_left:
			// Toggles edit mode, swaps the button between edit and done, and refreshes the list so
			// rows reflect the new mode.
			this.editMode = !this.editMode;
			if (this.editMode) {
				this.setButton(0, R.tag.button_text_left, R.string.str_done, R.drawable.title_right_1);
			} else {
				this.setButton(0, R.tag.button_text_left, R.string.str_edit, R.drawable.title_right);
			}
			this.refreshHandler.sendEmptyMessage(9);
			break;
		default:
		}
	}
	
	@Override
	public void onSceneEvent(int id, int event, int param) {
		switch (id) {
		case R.tag.confirm_rec_del:
			// The row to delete arrives as the event argument.
			int position = event;
			// Out-of-range positions are ignored; a removal marks the list dirty so it is saved on
			// the next resume or stop.
			if(position>=0 && position<cams.size()) {
				cams.remove(position);
				dirty=true;
				this.refreshHandler.sendEmptyMessage(9);
			}
			break;
		}
	}

	@Override
	public void onButtonClick(int id) {
		Logger.debug("CamList", "onButtonClick.....");
	}
	
	/**
	 * A rowId of -1 makes CamEdit add a new camera; any other index edits that entry.
	 */
	public void openEdit(int rowId) {
		try {
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("rowId", rowId+"");
			ActivityHelper.openActivity(this, CamEdit.class, params);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openView(int rowId) {
		try {
			// Passes the row index plus the cls and reset extras to CamView.
			if(rowId<cams.size()) {
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("rowId", rowId+"");
				params.put("cls", "list");
				params.put("reset","1");
				ActivityHelper.openActivity(this, CamView.class, params);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		Logger.debug("CamList", "onBackPressed");
		// Back asks for confirmation before finishing, instead of closing at once.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.app_name).setMessage(R.string.str_exit)
		.setPositiveButton(this.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				CamList.this.finish();
			}
		}).setNegativeButton(this.getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		appContext=this;
		
				Logger.logTagged(tag, "onCreate => ");
				// Clearing cams and dirty makes the first onResume reload from the file, dropping
				// any in-memory state left in the static fields.
				cams = null;
				dirty=false;
				initViews();
				
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logTagged(tag, "onResume => ");
		// The first resume loads the list. Later resumes, such as returning from CamEdit after a
		// save, either write a dirty list and refresh or just notify the adapter.
		if(cams==null) {
			loadCamsAsync();
			refreshHandler.sendEmptyMessage(9);
		}
		else {
            if(dirty) {
            	if(CamList.saveCams(CamList.cams)) {
					dirty=false;
				}
            	else{
        			// On a failed write dirty stays set, so the next resume or stop tries again.
        			Toast.makeText(this, R.string.str_save_camera_error, Toast.LENGTH_SHORT).show();
            	}
				refreshHandler.sendEmptyMessage(9);
			}
            else if(this.adapter!=null){
            	this.adapter.notifyDataSetChanged();
            }
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// Writes any pending changes when the screen stops.
		CamList.saveChanges();
	}
}
