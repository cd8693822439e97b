package de.caldero.mapi;

/**
 * A member as the API sends it (login "context", notification "from"/"user", user lists), read
 * with Gson. The fields are those of SearchItem: id, username, age, gender (1 = female), city,
 * thumbnail and onlinestatus.
 */
public class User extends SearchItem {

	public Integer getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public Integer getGender() {
		return gender;
	}

	public Integer getAge() {
		return age;
	}

	public String getCity() {
		return city;
	}

	public String getThumbnail() {
		return thumbnail;
	}
}
