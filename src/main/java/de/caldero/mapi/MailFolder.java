/*
 * Plain holder for one mail folder's names, status, unseen count and total message count.
 */
package de.caldero.mapi;

public class MailFolder {
	public String	name, status, beautyname;
	public int unseen;
	public int messages;
}
