/*
 * Builds the app's layout-engine view, passing a constant and the edittext id to the base
 * constructor.
 */
package com.belsavex.ichoice.diary;

import android.content.Context;
import android.util.AttributeSet;

import com.norvolin.layoutengine.LayoutEngineView;

class HealthView extends LayoutEngineView
{
	public HealthView(Context context, AttributeSet attrs)
	{
        super(context, attrs, 4, R.id.edittext);
	}
}
