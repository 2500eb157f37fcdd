/*
 * Base screen that builds a title bar with left and right buttons and routes user input into
 * overridable hooks. Button clicks go through clickListener, by their tag or view id, to
 * onSceneClick; dialogs built by showDialog send a confirmed action through dispatchButton to
 * onSceneEvent. A main-thread handler dismisses the progress dialog on message 1, shows connection
 * problems on 2 or 4, swallows 8, and passes any other message to onMessage. Subclasses call start
 * to run prepare and then onReady.
 */
package com.elvalio.ipcam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

// 场景页
public class Scene extends BaseActivity {

	/**
	 * Most recently created scene, set in every onCreate.
	 */
	public static Scene instance = null;
	private final String tag = "SCENE";	
	public TextView leftButton = null;
	public TextView rightButton = null;
	public TextView titleText;
	public WebView webView = null;
	public RelativeLayout titleLayout;
	public RelativeLayout contentLayout;
	public View mainView = null;
	public String subTitle = "";
	public boolean connected = false;
	/**
	 * Read by onCreate, so a subclass must change it before onCreate runs; the layout needs the
	 * layout_title and layout_main ids.
	 */
	public int layoutRes = R.layout.layout_type;
	public ProgressDialog progressDialog = null;
	/**
	 * A positive code is used as a string resource id by showConnectStatus.
	 */
	public ErrorState errorState = new ErrorState();

	// 按钮点击事件
	public View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (view.getTag() != null) {
				// A missing or non-Integer tag leaves 0, so the view id is used instead.
				int tag = 0;
				try {
					tag = (Integer)view.getTag();	
				} catch (Exception exception) {}
				
				switch (tag) {
					case R.tag.button_back: {
						onBackPressed();
						return;
					}
						
					// Tagged text buttons report their tag, not their view id, e.g. a right button
					// set up with button_text calls onSceneClick(R.tag.button_text).
					case R.tag.button_left: 
					case R.tag.button_text: 
					case R.tag.button_text_left: 
						onSceneClick(tag);
						return;
				}
			}
			
			onSceneClick(view.getId());
		}
	};
	
	// 选择框事件
	public CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			onButtonCheck(button, checked);
		}
	};
	
	// 控件点击事件
	public View.OnClickListener idClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			onButtonClick( view.getId());
		}
	};
	
	// 消息处理
	public Handler handler = new Handler() {
		
		public void handleMessage(Message message) {
			switch (message.what) {
				case 1: {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					
					break;	
				}
					
				case 2: {
					showConnectStatus();
					break;
				}
					
				case 4: {
					showConnectStatus();
					break;
				}
					
				// Message 8, posted after focus is gained, stops here so it never reaches
				// onMessage.
				case 8: {
		   			break;	
				}
					
				default: {
					onMessage(message);
					break;	
				}
			}
			
			super.handleMessage(message);
		}
	};
	
	// 初始化标题栏
	private void initTitleBar() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		titleLayout = (RelativeLayout)findViewById(R.id.layout_title);
		View titleBar = layoutInflater.inflate(R.layout.layout_title, null);
		
		// The inflated bar is added to the layout_title container, and both buttons share
		// clickListener.
		titleLayout.addView(titleBar);
		leftButton = (TextView)titleBar.findViewById(R.id.btn_left);
		rightButton = (TextView)titleBar.findViewById(R.id.btn_right);
		titleText = (TextView)titleBar.findViewById(R.id.text_title);		
		leftButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);
		mainView = findViewById(R.id.layout_main);
	}
	
	// 创建场景
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(layoutRes);
		instance = this;
		getIntent().getExtras();
		initTitleBar();
	}
	
	// 属性就绪
	public void onReady()  {
		
	}
	
	// 场景点击事件
	public void onSceneClick(int id) {
		Logger.debug(tag, "onSceneClick.....");
	}
	
	// 场景事件处理
	public void onSceneEvent(int event, int param1, int param2) {
		
	}
	
	// 设置按钮属性
	public void setButton(int where, int tag, int text, int image) {
		// where 0 picks the left button and any other value the right one.
		TextView button = where == 0 ? leftButton : rightButton;
		boolean visible = false;
		
		switch (tag) {
			// These two tags drop any custom image and fall through into button_text_left, which
			// shows the text.
			case R.tag.button_text:
			case R.tag.button_left: 
				image = 0;
			
			case R.tag.button_text_left: {
				visible = true;
				button.setText(text);
				break;
			}
				
			// About hides the button, since visible stays false.
			case R.tag.button_about: {
				image = 0;
				break;
			}
				
			case R.tag.button_back: {
				image = 0;
				visible = true;
				button.setText(text > 0 ? text : R.string.str_back);
				break;
			}
				
			// An unknown tag returns before touching visibility, leaving the button as it was.
			default:
				return;
		}
		
		// Only visible buttons get colours, background and tag; the final INVISIBLE state still
		// keeps the button's space in the bar.
		if (visible) {		
			button.setTextColor(getResources().getColorStateList(R.drawable.iphone_button_text_color));
			
			// With no image, the default background follows where: 1 gives right_button, anything
			// else left_button.
			if (image <= 0) {
				image = where == 1 ? R.drawable.right_button : R.drawable.left_button;					
			}
						
			button.setBackgroundResource(image);
			// The tag lets clickListener route this button by its role.
			button.setTag(tag);
		}
	
		// 设置按钮显示
		button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	// 消息调度
	public void onMessage(Message message) {
		
	}
	
	// 按钮勾选
	public void onButtonCheck(View view, boolean check) {
		Logger.debug(tag, "onButtonCheck.....");
	}
	
	// 按钮点击
	public void onButtonClick(int id) {
		Logger.debug(tag, "onButtonClick.....");
	}
	
	// 显示提示
	public void showMessage(String title, String message) {
		showDialog(title, message, R.tag.dialog_info, 0, 0, 0);
	}

	// 显示对话框
	public void showDialog(String title, String message, final int type, final int id, final int param1, final int param2) {	
		Context context = getActivityContext();
		
		// Nothing is shown without a context or while the activity is finishing.
		if (context != null && !isFinishing()) {	
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// For an error-exit dialog, cancelling it, e.g. with back, also closes the
					// screen.
					if (type == R.tag.dialog_err_exit) {						
						finish();				
					}
				}
			})
	    	.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			// 确认
	    			if (type == R.tag.dialog_confirm) {
	    				dispatchButton(id, param1, param2);
	    			} else if (type == R.tag.dialog_err_exit) {	   
	    				finish();				
	    			}
	    			
    				dialog.cancel();
	    		}
	    	});		
			
			// Only confirm dialogs get a cancel button; info and error dialogs have OK alone.
			if (type == R.tag.dialog_confirm) {
				// 显示取消按钮
				builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});					
			}
			
			try {
				builder.show();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}
	
	// 调度点击事件
	public void dispatchButton(int id, int param1, int param2) {
		// confirm_exit is handled here; every other id, with its two params, goes to onSceneEvent.
		switch (id) {
			// 确认退出
			case R.tag.confirm_exit: {
				finish();
				return;
			}
		}
		
		onSceneEvent(id, param1, param2);
	}
	
	// 准备就绪
	public void prepare() {
		
	}
	
	// 准备并启动
	public void start() {
		// prepare always runs before onReady.
		prepare();
		onReady();	
	}
	
	// 获取上下文
	public Context getActivityContext() {
		return ActivityHelper.resolveContext(this, this);
	}
	
	// 显示连接错误
	public void showConnectStatus() {
		// An error code takes priority over the disconnected check; isConnected returns true here,
		// so unless a subclass overrides it only error codes show a message.
		if (errorState.getCode() > 0) {
			showMessage("", getString(errorState.getCode()));	
		} else if (!isConnected()) {
			showMessage("", getString(R.string.str_connect_error));
		}
		
		// Message 1 is sent in every case so the progress dialog is closed.
		handler.sendEmptyMessage(1);
	}
	
	// 是否已连接
	public boolean isConnected() {
		return true;
	}

	// 活动结果
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	// 按下返回键
	@Override
	public void onBackPressed() {
		Logger.debug(tag, "onBackPressed");
		// Finishes directly rather than deferring to the default back handling.
		finish();
	}

	// 通过标签处理点击
	public void onButtonClickByTag(View view) {
		Logger.debug(tag, "onButtonClickByTag.....");
	}
	
	// 窗口焦点变化
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		Logger.debug(tag, "onWindowFocusChanged");
		
		// 获得焦点后延时发送消息
		if (hasFocus) {
			// Every focus gain posts another message 8, delayed 1500 ms, on this thread's looper.
			new Handler().postDelayed(new Runnable() {
			    @Override
			    public void run() {
			         handler.sendEmptyMessage(8);
			    }
			}, 1500);
		}
	}
}
