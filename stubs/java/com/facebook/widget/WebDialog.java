/*
 * Stand-in for the Facebook SDK 3.x WebDialog: a sign-in service's dialog. Nothing is shown
 * here; showing it reports on the main thread that it was cancelled.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
		}

		public WebDialog build() {
			return new WebDialog();
		}
	}

	private OnCompleteListener onCompleteListener;

	private WebDialog() {
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		onCompleteListener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (onCompleteListener != null)
					onCompleteListener.onComplete(null,
							new FacebookOperationCanceledException("Facebook dialogs are not available"));
			}
		});
	}

	public void dismiss() {
	}
}
