package helper;

/**
 * Runs call() on a background thread. An exception thrown by call() is only logged.
 */
public abstract class SafeAsyncTask<ResultT> {

	public abstract ResultT call() throws Exception;

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					call();
				} catch (Exception e) {
					JQuery.e(e);
				}
			}
		}).start();
	}
}
