package helper;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import de.caldero.mapi.User;

import org.holoeverywhere.app.Application;
import org.holoeverywhere.preference.PreferenceManager;

/**
 * 
 * User-Informationen fuer z.B. den eingeloggten Benutzer
 * 
 */
public class UserContext {

	/**
	 * Singleton-Instanz
	 */
	static UserContext instance;

	/**
	 * Eingeloggter Benutzer
	 */
	private User user;
	

	public void persist() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Application.getLastInstance()
				.getApplicationContext());
		Gson gson = new Gson();
		
		settings.edit()
		.putString("context", gson.toJson(getUser()))
		.commit();
	}

	public static void load() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Application.getLastInstance()
				.getApplicationContext());
		Gson gson = new Gson();
		instance = new UserContext(gson.fromJson(settings.getString("context", ""), User.class));
	}

	public static UserContext getInstance() {
		return instance;
	}

	/**
	 * Erstellt einen neuen UserContext.
	 * 
	 * @param user
	 *            Eingeloggter User
	 */
	public UserContext(User user) {
		this.user = user;
	}



	/**
	 * Liefert die User-Id des eingeloggten Users
	 * 
	 * @return User-Id des eingeloggten Users, 0 wenn keiner eingeloggt ist
	 */
	public Integer getUserId() {
		if(user == null)
			return 0;
		return user.getId();
	}


	/**
	 * Liefert den Usernamen des eingeloggten User
	 * 
	 * @return Username des eingeloggten Users
	 */
	public String getUsername() {
		if(user == null)
			return "";
		return user.getUsername();
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Liefert true, wenn der uebergebene Username am User-Objekt mit dem des
	 * eingeloggten Users uebereinstimmt
	 * 
	 * @param username
	 *            Username
	 * @return True wenn Usernames uebereinstimmen
	 */
	public Boolean isLoggedInUser(String username) {
		if(user == null)
			return false;
		return user.getUsername().equalsIgnoreCase(username);
	}

	/**
	 * Liefert true, wenn die User-Id am User-Objekt mit dem des eingeloggten
	 * Users uebereinstimmt
	 * 
	 * @param userid
	 *            User-Id
	 * @return True wenn User-Ids uebereinstimmen
	 */
	public Boolean isLoggedInUser(Integer userid) {
		if(user == null)
			return false;
		return user.getId().equals(userid);
	}

	public void setUser(User user) {
		this.user = user;
		persist();
	}
	
	public static Boolean hasUserContext() {
		if(instance == null)
			return false;
		if(instance.getUser() == null)
			return false;
		if(instance.getUser().getUsername() == null)
			return false;
		return true;
	}

}
