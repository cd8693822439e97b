/*
 * One user search result with display helpers: getHeader renders the name, a gender sign and the
 * age as HTML, and getText joins a caller-supplied label with the city.
 */
package de.caldero.mapi;

public class SearchItem {
	public int id;
	public String username;
	public int age;
	public int gender;
	public String city;
	public String thumbnail;
	public int onlinestatus;
	
	public String getHeader() {
		if (gender == 1) {
			return "<b><font color=\"#DE570E\">"+username+"</font></b>\u2640<small>, "+age+"</small>";
		} else {
			return "<b><font color=\"#DE570E\">"+username+"</font></b>\u2642<small>, "+age+"</small>";
		}
	}
	
	public String getText(String from) {
		return from + " " + city;
	}
}
