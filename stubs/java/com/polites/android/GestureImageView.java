// Stand-in for the GestureImageView library's view (pinch-zoom ImageView): not rebuilt (see
// README). The app only declares a field of this type, so it is a plain ImageView.
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
