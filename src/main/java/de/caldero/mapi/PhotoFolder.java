/*
 * Plain holder for an album's id, its description, its picture count as a string, and its display
 * title.
 */
package de.caldero.mapi;

public class PhotoFolder {
	public String albumid;
	public String description;
	public String pics;
	public String title;
}
