/*
 * Keeps mail folders in insertion order, looked up by position, plus the selected folder's name.
 * getFolder throws IndexOutOfBoundsException for a position outside the list.
 */
package de.caldero.mapi;

import java.util.ArrayList;

public class MailHolder {

	private ArrayList<MailFolder> mailfolders = new ArrayList<MailFolder>();
	public String	selected;

	public void addFolder(MailFolder folder) {
		mailfolders.add(folder);
	}

	public MailFolder getFolder(int pos) {
		return mailfolders.get(pos);
	}
}
