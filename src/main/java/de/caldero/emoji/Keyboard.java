package de.caldero.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;
import de.caldero.R;

import java.util.Date;

import org.holoeverywhere.LayoutInflater;

/**
 * Shows an emoticon popup in the space the soft keyboard occupies and inserts chosen emoticons
 * into the bound EditText.
 */
public class Keyboard implements EmoticonsGridAdapter.KeyClickListener {

	// A reference to the context.
	private Context context;

	// The layout of the root view.
	View mParentLayout;

	// The pop up content view.
	private View popUpView;

	// Keyboard height.
	private int keyboardHeight;

	// Whether the keyboard has been visible.
	private boolean isKeyBoardVisible;

	// The popup that will occupy the keyboard place
	// when keyboard is dismissed.
	private PopupWindow popupWindow;

	// The edit text for new messages.
	private EditText content;

	// Time of the last accepted click, used to ignore rapid repeats.
	Date debouncer;
	/**
	 * Last measured gap in pixels between the root view's bottom and the visible window frame.
	 */
	int previousHeightDifference = 0;
	Emoji emoji;

	/**
	 * The view which overlaps the keyboard.
	 */
	private View emoticonsCover;

	public Keyboard(Context context) {
		this.context = context;
		emoji = new Emoji(context);
	}

	/**
	 * Must run before handleOptionsItemClick or dismiss, because popupWindow is created here. With
	 * a null context nothing is set up.
	 */
	public void bind(View trigger, EditText content, View parentLayout, View emoticonsCover) {

		mParentLayout = parentLayout;
		// This must be assigned before changeKeyboardHeight, which sets the cover's minimum
		// height.
		this.emoticonsCover = emoticonsCover;

		this.content = content;

		if (context != null) {

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popUpView = layoutInflater.inflate(R.layout.emoticons_popup, null);

			// Value is in pixels.
			final float popUpheight = context.getResources().getDimension(R.dimen.keyboard_height);
			// The resource height is used until a real keyboard height is measured.
			changeKeyboardHeight((int) popUpheight);

			if (trigger != null) {
				trigger.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handleOptionsItemClick();
					}
				});
			}

			// Hide when the text box gains focus.
			content.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						dismiss();
					}
				}
			});

			// Init 'View' for 'PopupWindow'
			enablePopUpView();

			checkKeyboardHeight(parentLayout);

		}

	}

	public void handleOptionsItemClick() {
		Date now = new Date();
		// Taps less than 200 ms after the last accepted one are ignored, so a double tap cannot
		// show and then dismiss the popup.
		if (debouncer != null && now.getTime() < debouncer.getTime() + 200) { return; }
		debouncer = now;

		if (!popupWindow.isShowing()) {

			// Set the height of the popup and show it.
			popupWindow.setHeight(keyboardHeight);
			// When the keyboard is open, the popup covers it. Otherwise the cover is shown so the
			// layout reserves the popup's height.
			if (isKeyBoardVisible) {
				emoticonsCover.setVisibility(View.GONE);

			} else {
				emoticonsCover.setVisibility(View.VISIBLE);
			}
			popupWindow.showAtLocation(mParentLayout, Gravity.BOTTOM, 0, 0);

		} else {
			// Will hide the emoticons popup
			popupWindow.dismiss();
		}
	}

	/**
	 * Hides the soft keyboard for the given view.
	 */
	void hideKeyboard(TextView editor) {
		editor.clearFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
	}

	public void dismiss() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Checks the height of keyboard every time the parent layout gets a
	 * globalLayout event.
	 */
	private void checkKeyboardHeight(final View parentLayout) {
		ViewTreeObserver observer = parentLayout.getViewTreeObserver();
		if (observer != null) {
			observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					parentLayout.getWindowVisibleDisplayFrame(r);
					int screenHeight = parentLayout.getRootView().getHeight();
					// Example: a root height of 1920 and a visible bottom of 1100 give 820 px
					// taken by the keyboard.
					int heightDifference = screenHeight - r.bottom;

					int diff = (previousHeightDifference - heightDifference);
					// A gap shrinking by more than 50 px means the keyboard closed, so the popup
					// closes with it.
					if (diff > 50) {
						popupWindow.dismiss();
					}

					previousHeightDifference = heightDifference;
					// Gaps of 100 px or less are not counted as a keyboard, and the last real
					// height is kept.
					if (heightDifference > 100) {
						isKeyBoardVisible = true;
						changeKeyboardHeight(heightDifference);
					} else {
						isKeyBoardVisible = false;
					}
				}
			});
		}
	}

	/**
	 * change height of emoticons keyboard according to height of actual
	 * keyboard
	 * 
	 * @param height
	 *            new height; ignored unless it is above 100 pixels
	 */
	private void changeKeyboardHeight(int height) {
		if (height > 100) {
			keyboardHeight = height;
			emoticonsCover.setMinimumHeight(keyboardHeight);
		}
	}

	/**
	 * Defines all components of EmoticonsKeyboard and its related listening
	 * events
	 */
	private void enablePopUpView() {

		// Viewpager for emoticons.
		EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter((FragmentActivity) context, this);

		ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
		// Three pages are kept on each side, so with five sections every page stays alive.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator) popUpView.findViewById(R.id.indicator);
		indicator.setMinimumWidth(20);

		indicator.setViewPager(pager);

		// Creating a pop window for emoticons keyboard
		popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight, false);

		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// The cover is hidden whenever the popup closes, however it was closed.
				emoticonsCover.setVisibility(View.GONE);

			}
		});

	}

	@Override
	public void keyClickedIndex(String id) {

		// Add Emoji to the message view.
		ImageSpan imageSpan = emoji.getImageSpan(id);
		int cursorPosition = content.getSelectionStart();
		Editable text = content.getText();
		if (text != null) {
			// Add the emoticon text first.
			text.insert(cursorPosition, ":" + id + ":");
			// Replace the emoticon text with Image.
			text.setSpan(imageSpan, cursorPosition, cursorPosition + id.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

	}
	
}
