/*
 * Splash screen that shows the app version and opens CamList after a 2000 ms delay, or at once
 * when the image is tapped. The tap sets skipped, so the delayed runnable does not start CamList a
 * second time. goToCamList finishes this activity so Back does not return to it.
 */
package com.elvalio.ipcam;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Logo extends BaseActivity
{
    final String tag = "LOGO";
    
    private ImageView imageView;
    
    private int delayMillis = 2000;
    
    boolean skipped = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Logger.debug(tag, "onCreate.....");

		setContentView(R.layout.layout_logo);
		
		imageView = (ImageView)findViewById(R.id.mainImageView);
		
		TextView txtVersion = (TextView) findViewById(R.id.version);

		if (txtVersion != null) 
		{
			String versionName = "";

			try
			{
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e)
			{

			}
			
			// When the package lookup fails, the text reads "V " followed by an empty name.
			txtVersion.setText(String.format("V %1$s", versionName));
		}
		
		// The Handler is created on the UI thread, so the runnable runs there after the delay.
		new Handler().postDelayed(new Runnable()
		{
		    public void run()
		    {
		    	if(skipped == false)
		    		goToCamList();
		    }
		}, delayMillis);
		
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.debug(tag, "onClick.....");
				
				skipped = true;
				
				goToCamList();
			}
		});
	}

	final void goToCamList()
	{
		Logger.debug(tag, "doStartActivity.....");
		
		startScreen(CamList.class);
		
	    finish();
	}
}
