/*
 * An activity that finishes as soon as it is created, without setting any layout.
 */
package com.obnenor.onnandbup;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}

}
