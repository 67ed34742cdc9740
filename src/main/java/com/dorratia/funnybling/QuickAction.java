package com.dorratia.funnybling;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup anchored on a view that lists action items, each with its icon and title. Tapping an
 * item reports its position and action id, then the popup dismisses.
 */
public class QuickAction implements PopupWindow.OnDismissListener {
	/** The popup grows from its centre, as a dialog does. */
	public static final int ANIM_GROW_FROM_CENTER = 3;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context mContext;
	private final LinearLayout mTrack;
	private final PopupWindow mWindow;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	public QuickAction(Context context) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(LinearLayout.VERTICAL);
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mWindow.setOnDismissListener(this);
	}

	public void addActionItem(final ActionItem action) {
		final int pos = mTrack.getChildCount();
		TextView item = new TextView(mContext);
		item.setText(action.getTitle());
		item.setTextColor(Color.BLACK);
		item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		item.setCompoundDrawablePadding(16);
		item.setPadding(24, 16, 24, 16);
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				mWindow.dismiss();
			}
		});
		mTrack.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	/** Picks the popup's animation; a style other than ANIM_GROW_FROM_CENTER gets the default one. */
	public void setAnimStyle(int animStyle) {
		mWindow.setAnimationStyle(animStyle == ANIM_GROW_FROM_CENTER ? android.R.style.Animation_Dialog : -1);
		if (mWindow.isShowing())
			mWindow.update();
	}

	@Override
	public void onDismiss() {
		if (mDismissListener != null)
			mDismissListener.onDismiss();
	}
}
