/*
 * Opens the app screen that belongs to a notification. The constructor fills a table that maps
 * notification type strings to handler names. handleNotification looks up the type, picks one
 * private handler by comparing the name, and that handler starts an Intent on the stored context.
 * The Intent is built either directly or through IntentFactory.getSocialObject from a SocialObject
 * whose type string and ids come from the notification's data map, its sender or the current user.
 * handleGCMEvent fetches one notification by id, parses the JSON with Gson and passes it on. Types
 * missing from the table are ignored.
 */
package helper;

import android.content.Context;
import android.content.Intent;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import de.caldero.IntentFactory;
import de.caldero.ProfileNavigation;
import de.caldero.mapi.NotificationItem;
import de.caldero.mapi.SocialObject;

import java.util.Hashtable;

import org.json.JSONObject;

public class NotificationHandler {

    Context context;
    /**
     * Supplies the current user's id, used as owner id by the microblog, own-blog, photo comment
     * and photo like handlers, and as the guestbook fallback.
     */
    UserContext userContext;
    /**
     * Maps a notification type to a handler name, and several types share one name. Hashtable.get
     * throws NullPointerException for a null key, so a notification's type must be non-null before
     * lookup.
     */
    Hashtable<String, String> handler;

    private void list() {

    }

    public NotificationHandler(Context context, UserContext userContext) {

        this.context = context;
        this.userContext = userContext;
        this.handler = new Hashtable<String, String>();

        // Keys must equal getType() exactly. A type added here also needs a matching branch in
        // handleNotification; otherwise it passes canHandleNotification but nothing runs.
        handler.put("MESSAGE::NEW", "message");
        handler.put("MAIL::NEW", "mail");
        handler.put("PROFILE::GB::ENTRY", "guestbook");
        handler.put("PROFILE::GB::LIKE", "guestbook");
        handler.put("PROFILE::GB::COMMENT", "guestbook");
        handler.put("MICROBLOG::LIKE", "microblog");
        handler.put("MICROBLOG::COMMENT", "microblog");
        handler.put("PROFILE::CHANGE::COMMENT", "socialObject");
        handler.put("PROFILE::CHANGE::QUOTE", "socialObject");
        handler.put("SOCIALOBJECT::COMMENT_LIKE", "socialObject");
        handler.put("SOCIALOBJECT::COMMENT_ANSWER", "socialObject");
        handler.put("SOCIALOBJECT::MENTIONED_USER", "socialObject");
        handler.put("EVENTPICS::COMMENT", "eventPhoto");
        handler.put("NIGHTLIFE::COMMENT_LINKED", "eventPhoto");
        handler.put("NIGHTLIFE::LINKED_USER", "eventPhoto");
        handler.put("PROFILE::PROFILE_LIKE", "profile");
        handler.put("PROFILE::VISIT", "profile");
        handler.put("PROFILE::FLIRT", "profile");
        handler.put("PROFILE::NEW_FAN", "profile");
        handler.put("FRIENDS::REQUEST", "profile");
        handler.put("FRIENDS::ACCEPT", "profile");
        handler.put("MEMBER::BUDDY_BIRTHDAY", "profile");
        handler.put("MEMBER::BLOG_SUBSCRIPTION", "profile");
        handler.put("EVENTS::INVITATION", "event");
        handler.put("FORUM::QUOTE", "forum");
        handler.put("FORUM::RATE", "forum");
        handler.put("FORUM::COMMENT", "forum");
        handler.put("PROFILE::BLOG::LINK", "blog");
        handler.put("MEMBER::BLOG_POST_ENTRY", "blog");
        handler.put("PROFILE::BLOG::COMMENT", "ownBlog");
        handler.put("PROFILE::BLOG::RATE", "ownBlog");
        handler.put("PROFILE::MEDIA::COMMENT", "photoComment");
        handler.put("PROFILE::MEDIA::PHOTO_LIKE", "photoLike");
        handler.put("PROFILE::MEDIA::LINKED_USER", "photoLink");
        handler.put("PROFILE::MEDIA::COMMENT_LINKED", "photoCommentLinked");

    }

    /**
     * True only when the type has an entry. A null type throws rather than returning false, which
     * is why handleGCMEvent checks the type first.
     */
    private boolean canHandleNotification(NotificationItem notification) {

        if (handler.get(notification.getType()) != null) {
            return true;
        } else {
            return false;
        }

    }

    private void handleMessage(NotificationItem notification) {

        // Values from getData are read as String, so the keys read here and below must hold
        // strings.
        Intent intent = IntentFactory.getMessageConversation(context, notification.getFrom().getId().toString(), notification.getData().get("channel"), notification.getFrom());
        context.startActivity(intent);
    }

    private void handleMail(NotificationItem notification) {

        // The mail is addressed by both mailId and folderId from the data map; the sender is
        // passed along as well.
        Intent intent = IntentFactory.getMail(context, notification.getData().get("mailId"), notification.getData().get("folderId"), notification.getFrom());
        context.startActivity(intent);
    }

    private void handleGuestbook(
            NotificationItem notification) {

        // The owner id comes from the data map when present.
        String userId = notification.getData().get("ownerId");

        // Without ownerId, the entry is taken to be in the current user's own guestbook. Example:
        // data {guestbookId: "7"} gives ids {current user id, "7"}.
        if (userId == null)
            userId = userContext.getUserId().toString();

        // Order matters: owner id first, then entry id.
        String[] ids = {
                userId, notification.getData().get("guestbookId")
        };

        SocialObject so = new SocialObject("Profile_Guestbook_Entry", ids);

        openSocialObject(notification, so);
    }

    private void handleMicroblog(NotificationItem notification) {

        // The microblog owner is always the current user; only the entry id comes from the data.
        String[] ids = {
                userContext.getUserId().toString(), notification.getData().get("id")
        };

        SocialObject so = new SocialObject("Microblog", ids);

        openSocialObject(notification, so);
    }

    private void handleSocialObject(NotificationItem notification) {
        // Both the SocialObject type and its single id are taken from the data map, so the
        // notification decides what opens.
        openSocialObject(notification, new SocialObject(notification.getData().get("soType"), notification.getData().get("soId")));
    }

    private void handleEventPhoto(NotificationItem notification) {
        String[] ids = {
                notification.getData().get("galleryId"), notification.getData().get("photoId")
        };

        openSocialObject(notification, new SocialObject("Eventpics", ids));
    }

    private void handleProfile(NotificationItem notification) {

        // Opens the sender's profile by username; the data map is not read here.
        Intent intent = new Intent(context, ProfileNavigation.class);
        intent.putExtra("username", notification.getFrom().getUsername());

        context.startActivity(intent);
    }

    private void handleEvent(NotificationItem notification) {
        openSocialObject(notification, new SocialObject("Event", notification.getData().get("eventId")));
    }

    private void handleForum(NotificationItem item) {
        String[] ids = {
                item.getData().get("threadId"), item.getData().get("postId")
        };

        openSocialObject(item, new SocialObject("Forum_Post", ids));
    }

    private void handleBlog(NotificationItem item) {
        // The blog author is the sender, unlike handleOwnBlog, which uses the current user for the
        // same SocialObject type.
        String[] ids = {
                item.getFrom().getId().toString(), item.getData().get("postId")
        };

        openSocialObject(item, new SocialObject("Profile_Blog_Entry", ids));
    }

    private void handleOwnBlog(NotificationItem item) {
        String[] ids = {
                userContext.getUserId().toString(), item.getData().get("postId")
        };

        openSocialObject(item, new SocialObject("Profile_Blog_Entry", ids));
    }

    private void handlePhotoComment(NotificationItem item) {
        // Comments on one's own photo carry the photo id under "imageId".
        String[] ids = {
                userContext.getUserId().toString(), item.getData().get("imageId")
        };

        openSocialObject(item, new SocialObject("Profile_Photos_Photo", ids));
    }

    private void handlePhotoLike(NotificationItem item) {
        // Likes carry the photo id under "contentId" rather than "imageId".
        String[] ids = {
                userContext.getUserId().toString(), item.getData().get("contentId")
        };

        openSocialObject(item, new SocialObject("Profile_Photos_Photo", ids));
    }

    private void handlePhotoLink(NotificationItem item) {

        // The owner comes only from the data map here; with no "ownerId" the array holds null,
        // unlike handleGuestbook, which falls back to the current user.
        String[] ids = {
                item.getData().get("ownerId"), item.getData().get("contentId")
        };

        openSocialObject(item, new SocialObject("Profile_Photos_Photo", ids));
    }

    private void handlePhotoCommentLinked(NotificationItem item) {
        // The owner key differs again: "contentOwnerId" instead of "ownerId".
        String[] ids = {
                item.getData().get("contentOwnerId"), item.getData().get("imageId")
        };

        openSocialObject(item, new SocialObject("Profile_Photos_Photo", ids));
    }

    private void openSocialObject(NotificationItem notification, SocialObject socialObject) {

        // Every SocialObject-based handler ends here, so the screen shown depends only on the
        // SocialObject's type and ids.
        context.startActivity(IntentFactory.getSocialObject(context, socialObject));
    }

    /**
     * The fetch is asynchronous: this returns at once and the screen opens later from the
     * callback. id must be non-null.
     */
    public void handleGCMEvent(Long id) {

        JQuery aq = new JQuery(context);

        aq.http_get("/notifications/get/" + id.toString(), new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {

                super.callback(url, object, status);

                // A failed or timed-out fetch brings no item: the notification is skipped.
                if (object == null) {
                    return;
                }

                com.google.gson.Gson gson = new com.google.gson.Gson();

                // Gson fills NotificationItem from the JSON field names; fields the JSON lacks
                // stay null.
                NotificationItem item = gson.fromJson(object.toString(),
                        NotificationItem.class);

                // Skipping null types keeps canHandleNotification away from a null Hashtable key.
                if (item.getType() != null) {
                    handleNotification(item);
                }

            }
        });
    }

    /**
     * Example: type "PROFILE::GB::LIKE" maps to "guestbook", so handleGuestbook runs. The public
     * entry point does no null check on the type itself.
     */
    public void handleNotification(NotificationItem notification) {

        if (canHandleNotification(notification)) {
            String handlerName = this.handler.get(notification.getType());

            // A handler name with no matching branch falls through without any action or error.
            if (handlerName.equals("message")) {
                handleMessage(notification);
            } else if (handlerName.equals("mail")) {
                handleMail(notification);
            } else if (handlerName.equals("guestbook")) {
                handleGuestbook(notification);
            } else if (handlerName.equals("microblog")) {
                handleMicroblog(notification);
            } else if (handlerName.equals("socialObject")) {
                handleSocialObject(notification);
            } else if (handlerName.equals("eventPhoto")) {
                handleEventPhoto(notification);
            } else if (handlerName.equals("profile")) {
                handleProfile(notification);
            } else if (handlerName.equals("event")) {
                handleEvent(notification);
            } else if (handlerName.equals("forum")) {
                handleForum(notification);
            } else if (handlerName.equals("blog")) {
                handleBlog(notification);
            } else if (handlerName.equals("ownBlog")) {
                handleOwnBlog(notification);
            } else if (handlerName.equals("photoComment")) {
                handlePhotoComment(notification);
            } else if (handlerName.equals("photoLike")) {
                handlePhotoLike(notification);
            } else if (handlerName.equals("photoLink")) {
                handlePhotoLink(notification);
            } else if (handlerName.equals("photoCommentLinked")) {
                handlePhotoCommentLinked(notification);
            }
        }
    }

}
