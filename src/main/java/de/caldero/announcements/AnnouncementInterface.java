/*
 * isValid tells whether an announcement may show now; execute shows it.
 */
package de.caldero.announcements;

public interface AnnouncementInterface {
	
	public String title();

	public boolean isValid();
	
	public String okCaption();
	
	public String cancelCaption();
	
	public void execute();
	
}
