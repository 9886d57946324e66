/*
 * A small round countdown badge that closes the current screen. add2Layout builds the view, sizes
 * it 35 dp square, places it 25 dp from the top and right of a RelativeLayout container, and
 * starts runTimer. runTimer reposts itself on the view's handler to show 3s, 2s, 1s and 0s, one
 * second apart. Reaching 0, or a tap at any time, calls finish, which starts the activity named in
 * the app's PSTART meta-data and finishes the hosting Activity.
 */
package com.alvador.ninjumpmod.j3.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvador.ninjumpmod.j3.utils.DisplayUtils;

public class CountDownView extends TextView {

	private Paint mPaint = new Paint();

	public CountDownView(Context context) {
		super(context);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.LTGRAY);

		setGravity(Gravity.CENTER);
		setTextSize(14);
		setTextColor(getResources().getColor(android.R.color.white));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Painting the circle before super.onDraw puts it under the text. Its radius is half the
		// width, so in this square view it touches all four edges.
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, mPaint);
		canvas.restore();
		super.onDraw(canvas);
	}

	public static final CountDownView add2Layout(Context context, ViewGroup container){
		CountDownView view = new CountDownView(context);
		view.mIndex = 3;
		// A delay of 0 shows 3s on the next message-loop pass. Each later step waits 1000 ms, so
		// 0s appears and finish runs about 3 seconds later.
		view.runTimer(view.mIndex, 0);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dip2px(context, 35), DisplayUtils.dip2px(context, 35));
		layoutParams.rightMargin = DisplayUtils.dip2px(context, 25);
		layoutParams.topMargin = DisplayUtils.dip2px(context, 25);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		container.addView(view, layoutParams);
		
		return view;
		
	}
	
	private int mIndex;
	private void runTimer(final int index, long delayTime) {
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mIndex = index;
				setText(index + "s");
				if (index > 0) {
					runTimer(index - 1, 1000);
				} else {
					finish();
				}
			}
		}, delayTime);
	}
	
	/**
	 * The context must be an Activity, because that Activity is finished after the new one starts.
	 * If the lookup fails, className stays "", which is passed as the class name.
	 */
	private void finish(){
		String className = "";
		try {
			ApplicationInfo appInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
			className = appInfo.metaData.getString("PSTART");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Intent intent=new Intent();
		intent.setClassName(getContext(), className);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		((Activity) getContext()).finish();
	}
}
