/*
 * Base dialog fragment that gives subclasses a JQuery helper and callback types tied to this
 * fragment. onCreate binds aq to the activity, and setRootView then rebinds it to the dialog's
 * view, so setRootView needs onCreate to have run first. Both callback constructors pass in this
 * fragment, its activity and the current aq.
 */
package helper.neu;

import android.os.Bundle;
import android.view.View;

import helper.JQuery;

import org.holoeverywhere.app.DialogFragment;

public abstract class CalderoDialogFragment extends DialogFragment implements CalderoListener {

	protected JQuery aq;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.aq = new JQuery(getActivity());
	}
	
	protected void setRootView(View view) {
		rootView = view;
		// aq is replaced by the result of recycle, so callbacks built before this call keep the
		// earlier reference.
		aq = aq.recycle(rootView);
	}
	
	protected View getRootView() {
	    return rootView;
	}
	
	public abstract class GsonCallback<T> extends JQuery.GsonCallback<T> {
		
		public GsonCallback(Class<T> clazz) {
			super(clazz);
			setFragment(CalderoDialogFragment.this);
			setActivity(CalderoDialogFragment.this.getSupportActivity());
			setjQuery(CalderoDialogFragment.this.aq);
		}
	}
	
	public class JsonCallback extends JQuery.JsonListenerCallback {
    	
    	public JsonCallback(int type) {
			this(type, null);
		}
    	
		public JsonCallback(int type, String payload) {
			super(type, false, payload);
			setActivity(CalderoDialogFragment.this.getSupportActivity());
			setFragment(CalderoDialogFragment.this);
			setjQuery(CalderoDialogFragment.this.aq);
		}
	}

}
