package helper;

/**
 * Implementers do their loading in load(); the call passes no data.
 */
public interface PagerActiveListener {

	/**
	 * Wird aufgerufen, wenn ein Objekt geladen werden soll
	 */
	public void load();

}
