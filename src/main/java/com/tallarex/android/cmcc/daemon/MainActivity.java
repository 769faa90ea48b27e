/*
 * Shows a layout looked up by name at run time and starts the main background service each time
 * the view named textview1 is tapped.
 */
package com.tallarex.android.cmcc.daemon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getIdentifier returns 0 when no resource has that name, so a missing layout fails here
		// at run time.
		setContentView(getResources().getIdentifier(
				"uudeamonjar_activity_main", "layout", getPackageName()));
		context = this;
		findViewById(
				getResources().getIdentifier("textview1", "id", getPackageName()))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						ServiceStarter.startMainService(context);
					}
				});
	}
}
