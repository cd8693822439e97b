/*
 * Carries one photo's metadata: its ids, uploader, filename, two file sizes, view, pin, like and
 * comment counters, official and invisible flags, and thumbnail and full-size URLs. Every field
 * has a getter, and only likes and comments have public setters.
 */
package de.caldero.mapi;

public class NightlifePhoto {
	Integer picId;
	Integer galleryId;
	Integer uploadedBy;
	String filename;
	Integer filesizeSmall;
	Integer filesizeBig;
	Integer views;
	Integer pins;
	Integer	likes;
	Integer comments;
	Boolean official;
	Boolean invisible;
	String urlThumbnail;
	String urlFull;
	
	
	public Integer getPicId() {
		return picId;
	}
	public Integer getGalleryId() {
		return galleryId;
	}
	public String getFilename() {
		return filename;
	}
	public Integer getFilesizeSmall() {
		return filesizeSmall;
	}
	public Integer getFilesizeBig() {
		return filesizeBig;
	}
	public Integer getViews() {
		return views;
	}
	public Integer getPins() {
		return pins;
	}
	public Integer getLikes() {
		return likes;
	}
	/**
	 * The counters are boxed Integers, so an unset count is null rather than 0, and this setter
	 * stores whatever value it is given, null included.
	 */
	public void setLikes(Integer likes) {
		this.likes = likes;
	}
	public Integer getComments() {
		return comments;
	}
	public void setComments(Integer comments) {
		this.comments = comments;
	}
	public Boolean getInvisible() {
		return invisible;
	}
	public Integer getUploadedBy() {
		return uploadedBy;
	}
	public Boolean getOfficial() {
		return official;
	}
	public String getUrlThumbnail() {
		return urlThumbnail;
	}
	public String getUrlFull() {
		return urlFull;
	}
	
	
}
