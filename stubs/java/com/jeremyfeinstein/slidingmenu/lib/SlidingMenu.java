/*
 * Replacement for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib): a menu behind an activity's
 * content. attachToActivity moves the content into this view, on top of the menu. Opening shows
 * the menu and moves the content aside by the menu's width; closing moves it back and hides the
 * menu. There is no animation and no dragging.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	/** Slides the whole window, action bar included. */
	public static final int SLIDING_WINDOW = 0;
	/** Slides only the content below the action bar. */
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	private final FrameLayout behind;
	private View content;
	private int behindWidth;
	private boolean menuShowing;
	private OnOpenedListener onOpenedListener;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(View.INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		behind.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
		if (menuShowing)
			offsetContent(width);
	}

	public void setMenu(View menu) {
		behind.removeAllViews();
		behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	/**
	 * Takes the window's view (SLIDING_WINDOW) or the content view (SLIDING_CONTENT) out of its
	 * parent, holds it above the menu and takes its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent;
		if (slideStyle == SLIDING_WINDOW)
			parent = (ViewGroup) activity.getWindow().getDecorView();
		else
			parent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = parent.getChildAt(0);
		parent.removeView(content);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		if (menuShowing)
			showContent();
		else
			showMenu();
	}

	public void showContent() {
		if (!menuShowing)
			return;
		menuShowing = false;
		offsetContent(0);
		behind.setVisibility(View.INVISIBLE);
	}

	private void showMenu() {
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		offsetContent(behindWidth);
		if (onOpenedListener != null)
			onOpenedListener.onOpened();
	}

	private void offsetContent(int x) {
		if (content != null)
			content.setTranslationX(x);
	}
}
