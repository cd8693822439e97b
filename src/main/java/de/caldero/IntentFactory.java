package de.caldero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.caldero.mapi.SocialObject;
import de.caldero.mapi.User;
import de.caldero.messages.Conversation;
import de.caldero.single.FeedSO;
import de.caldero.single.Mail;
import de.caldero.single.PhotoSingle;

/**
 * Builds the intents for the screens that show a social object, a mail or a conversation. A
 * context that is no Activity (a service, the widget) gets FLAG_ACTIVITY_NEW_TASK.
 */
public class IntentFactory {

	/**
	 * Photos open in the photo viewer, every other type in FeedSO.
	 */
	public static Intent getSocialObject(Context context, SocialObject socialObject) {
		if (SocialObject.TYPE_PHOTO.equals(socialObject.getType())) {
			// The id is "<owner>___<photo id>"; the viewer loads it from the album "0" (all
			// photos), as links from the feed do.
			String[] parts = socialObject.getIdentifierParts();
			Intent intent = new Intent(context, PhotoSingle.class);
			intent.putExtra("url", parts[0] + "/photos/show/0/" + parts[1] + "/0?__env=json");
			intent.putExtra("comingFromFeed", true);
			return newTaskIfNeeded(context, intent);
		}
		return getPlainSocialObject(context, socialObject);
	}

	public static Intent getSocialObject(Context context, SocialObject socialObject, int position) {
		return getSocialObject(context, socialObject).putExtra("position", position);
	}

	/**
	 * Always FeedSO, which shows the object with its likes and comments.
	 */
	public static Intent getPlainSocialObject(Context context, SocialObject socialObject) {
		Intent intent = new Intent(context, FeedSO.class);
		intent.putExtra("socialObject_type", socialObject.getType());
		intent.putExtra("socialObject_id", socialObject.getId());
		return newTaskIfNeeded(context, intent);
	}

	public static Intent getMail(Context context, String mailId, String folderId, User from) {
		Intent intent = new Intent(context, Mail.class);
		intent.putExtra("mailid", mailId);
		intent.putExtra("folder", folderId);
		return newTaskIfNeeded(context, intent);
	}

	/**
	 * A conversation that reaches the user lies in the folder "recv".
	 */
	public static Intent getMessageConversation(Context context, String userId, String channel, User from) {
		String folder = "recv";
		Intent intent = new Intent(context, Conversation.class);
		intent.putExtra("msgid", userId);
		intent.putExtra("channel", channel);
		intent.putExtra("folder", folder);
		intent.putExtra("deleteurl", "message/delete/" + folder + "/" + userId + "/" + channel);
		return newTaskIfNeeded(context, intent);
	}

	private static Intent newTaskIfNeeded(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
