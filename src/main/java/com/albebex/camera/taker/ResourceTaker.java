/*
 * Holds app-wide session state in static fields: the signed-in user, the backend root, paging
 * values and locations. It builds backend URLs by appending endpoint paths to HTTP_ROOT and wraps
 * the shared ORMLite DatabaseHelper for the local cache. JSON replies pass through generatePost
 * and generateRestaurant. refreshPosts and loadMorePosts store cards, and the ate, want and
 * comment methods edit those cached rows in place. Friend, pending, recommend and contact rows are
 * scoped by me(), so userInfo must be set first. Messages are stored whole as JSON with three read
 * flags, unpacked into History rows, and deleted once all three flags are set.
 */
package com.albebex.camera.taker;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.albebex.camera.data.Restaurant;
import com.albebex.camera.data.Tag;
import com.albebex.camera.data.UserInfo;
import com.albebex.camera.db.Ate;
import com.albebex.camera.db.City;
import com.albebex.camera.db.Comment;
import com.albebex.camera.db.Contact;
import com.albebex.camera.db.DatabaseHelper;
import com.albebex.camera.db.DiscoverCard;
import com.albebex.camera.db.Friend;
import com.albebex.camera.db.History;
import com.albebex.camera.db.Location;
import com.albebex.camera.db.Message;
import com.albebex.camera.db.PendingFriend;
import com.albebex.camera.db.Photo;
import com.albebex.camera.db.Post;
import com.albebex.camera.db.RecommendFriend;
import com.albebex.camera.db.Social;
import com.albebex.camera.db.Want;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * State the screens share, the backend's URLs, and the local database work behind them: replies
 * turned into posts, restaurants and friends, and the cached rows read back.
 */
public class ResourceTaker {
	/**
	 * While this is null, me() gives 0. Owner-scoped queries then see only rows stored under owner
	 * 0, and getGetCollectionsURL sends an empty token.
	 */
	public static UserInfo userInfo;
	// The push receiver can run before any activity sets these from R.string.url / login_suffix.
	public static String HTTP_ROOT = "http://127.0.0.1:18080/api";
	/**
	 * Only the WeChat login path is a mutable field, and getWeiXinLoginURL appends whatever it
	 * holds to HTTP_ROOT.
	 */
	public static String HTTP_WEIXIN_LOGIN = "/WeiXinLogin";
	public static String UPYUN_KEY;
	public static int PAGE_SIZE = 25;
	public static int CIRCLE_CURRENT_PAGE = 1;
	public static int PAGE_SOCIALS_LINECOUNT = 12;
	/**
	 * Computed once when the class loads from the external storage root. The trailing slash lets
	 * file names be appended directly.
	 */
	public static String PHOTO_ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/DishCamera/";
	/**
	 * This is the same fallback generatePost uses when a card has no city_code.
	 */
	public static String curCityCode = "china";
	public static String wechat_transaction;
	public static boolean IS_LOGGED_OUT, BACK_FROM_LOGIN, DO_LOG_IN, BACK_FROM_LOCATIONSEL;
	/**
	 * volatile, so a contact upload on another thread and the screens that check it see each
	 * other's writes without locking.
	 */
	public static volatile boolean CONTACT_UPLOAD_INPROGRESS;
	public static Location LOCATION, MY_LOCATION, CHECK_LOCATIONA, CHECK_LOCATIONB;

	private DatabaseHelper helper;

	public ResourceTaker(Context context) {
		// OpenHelperManager hands back the process-wide helper, so every ResourceTaker, including
		// the short-lived ones the static removePendingFriend makes, works on the same database.
		helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
	}

	/**
	 * Each getter concatenates at call time, so a later change to HTTP_ROOT reaches every URL
	 * built after it.
	 */
	public static String getGetSMSCodeURL() { return HTTP_ROOT + "/GetSMSCode"; }
	public static String getLoginURL() { return HTTP_ROOT + "/Login"; }
	public static String getWeiXinLoginURL() { return HTTP_ROOT + HTTP_WEIXIN_LOGIN; }
	public static String getUploadPushTokenURL() { return HTTP_ROOT + "/UploadPushToken"; }
	public static String getValidPhoneURL() { return HTTP_ROOT + "/ValidPhone"; }
	public static String getTestValidCodeURL() { return HTTP_ROOT + "/TestValidCode"; }
	public static String getChangePhoneURL() { return HTTP_ROOT + "/ChangePhone"; }
	public static String getSearchFriendByPhoneURL() { return HTTP_ROOT + "/SearchFriendByPhone"; }
	public static String getUpdateProfileURL() { return HTTP_ROOT + "/UpdateProfile"; }
	public static String getLogoutURL() { return HTTP_ROOT + "/Logout"; }
	public static String getAgreementURL() { return HTTP_ROOT + "/Agreement"; }
	public static String getCheckUpdateURL() { return HTTP_ROOT + "/CheckUpdate"; }
	public static String getMessagesURL() { return HTTP_ROOT + "/Messages"; }
	/**
	 * Returns a format pattern rather than a finished URL: the caller fills %s with the auth
	 * token, for example through String.format.
	 */
	public static String getGetContactURL() { return HTTP_ROOT + "/GetContact?auth_token=%s"; }
	public static String getPostDelFriendURL() { return HTTP_ROOT + "/PostDelFriend"; }
	public static String getPostAcceptFriendURL() { return HTTP_ROOT + "/PostAcceptFriend"; }
	public static String getRequestAddFriendURL() { return HTTP_ROOT + "/RequestAddFriend"; }
	public static String getReportURL() { return HTTP_ROOT + "/Report"; }
	public static String getDiaryURL() { return HTTP_ROOT + "/Diary"; }
	public static String getGetCardsURL() { return HTTP_ROOT + "/GetCards"; }
	/**
	 * Unlike getGetContactURL, the token is appended here. With no signed-in user the URL ends in
	 * an empty auth_token= value.
	 */
	public static String getGetCollectionsURL() {
		return HTTP_ROOT + "/GetCollections?auth_token=" + (userInfo == null ? "" : userInfo.authToken);
	}
	public static String getRemarkURL() { return HTTP_ROOT + "/Remark"; }
	public static String getDeleteCardURL() { return HTTP_ROOT + "/DeleteCard"; }
	public static String getGetCardURL() { return HTTP_ROOT + "/GetCard"; }
	public static String getAteCardURL() { return HTTP_ROOT + "/AteCard"; }
	public static String getDesireCardURL() { return HTTP_ROOT + "/DesireCard"; }
	public static String getCommentURL() { return HTTP_ROOT + "/Comment"; }
	public static String getDeleteCommentURL() { return HTTP_ROOT + "/DeleteComment"; }
	public static String getGetCircleURL() { return HTTP_ROOT + "/GetCircle"; }
	public static String getPostCardURL() { return HTTP_ROOT + "/PostCard"; }
	public static String getDiscoverURL() { return HTTP_ROOT + "/Discover"; }
	public static String getDiscoverByPoiURL() { return HTTP_ROOT + "/DiscoverByPoi"; }
	public static String getDiscoverLatestURL() { return HTTP_ROOT + "/DiscoverLatest"; }
	public static String getDiscoverFriendURL() { return HTTP_ROOT + "/DiscoverFriend"; }
	public static String getDiscoverRecommendURL() { return HTTP_ROOT + "/DiscoverRecommend"; }
	public static String getRestaurantURL() { return HTTP_ROOT + "/Restaurant"; }
	public static String getSetRestaurantCollectURL() { return HTTP_ROOT + "/SetRestaurantCollect"; }
	public static String getRemoveRestaurantCollectURL() { return HTTP_ROOT + "/RemoveRestaurantCollect"; }
	public static String getPIOReportURL() { return HTTP_ROOT + "/PIOReport"; }
	public static String getUploadContactsURL() { return HTTP_ROOT + "/UploadContacts"; }
	public static String getFeedbackURL() { return HTTP_ROOT + "/Feedback"; }
	public static String getErrorCorrectURL() { return HTTP_ROOT + "/ErrorCorrect"; }

	/**
	 * SelectArg makes ORMLite bind the value as a statement argument rather than writing it into
	 * the SQL text.
	 */
	private static SelectArg arg(Object value) {
		return new SelectArg(value);
	}

	/**
	 * The owner id for every owner-scoped query and for the viewer checks in generatePost.
	 */
	private static int me() {
		return userInfo == null ? 0 : userInfo.userId;
	}

	// ---- cards and restaurants from replies ----

	/** A card of a reply as a Post; the viewer's own ate/want marks and friend remark included. */
	public Post generatePost(JSONObject c) throws JSONException {
		Post p = new Post();
		// id and postId both take the card id. The cache lookups below (cachedPosts,
		// removePostComment, deletePost, getMaxPostId) match on id.
		p.id = p.postId = c.getInt("id");
		p.uid = c.getInt("user_id");
		p.nickname = c.getString("nickname");
		p.avatar = c.getString("avatar");
		p.createdUserId = c.getInt("created_user_id");
		p.createdUserAvatar = c.getString("created_user_avatar");
		p.time = c.getLong("post_at");
		p.type = c.getInt("kind");
		// The owner's comment arrives Base64-encoded and is decoded here, unlike the plain-text
		// fields around it.
		p.ownerComment = decode(c.optString("comment"));
		p.restaurantName = c.getString("rest_name");
		p.phone = c.optString("rest_phone");
		p.address = c.optString("address");
		p.poiId = c.optString("poi");
		// A missing city falls back to "china", and missing coordinates become -1 instead of 0.
		p.citycode = c.optString("city_code", "china");
		p.lat = c.optDouble("lat", -1);
		p.lng = c.optDouble("lon", -1);
		p.namecardImage = p.businesscard = c.optString("business_card_url");
		p.shareId = c.optString("share_id");
		// item_id and circle_id are set only when present, so a card without them keeps the Post
		// defaults.
		if (c.has("item_id"))
			p.item_id = c.getInt("item_id");
		if (c.has("circle_id"))
			p.circleId = c.getInt("circle_id");
		// dishes is required: getJSONArray throws when it is absent, and that JSONException ends
		// getPostInList's loop at this card.
		JSONArray a = c.getJSONArray("dishes");
		for (int i = 0; i < a.length(); i++) {
			Photo photo = new Photo();
			// The photo's url is also used as its saveKey.
			photo.url = photo.saveKey = a.getJSONObject(i).getString("url");
			photo.name = a.getJSONObject(i).optString("name");
			p.images.add(photo);
		}
		// wants, ates, socials and comments are optional. A missing array makes the a != null test
		// skip its loop.
		a = c.optJSONArray("wants");
		for (int i = 0; a != null && i < a.length(); i++) {
			Want w = new Want();
			w.id = a.getJSONObject(i).getInt("id");
			w.nickname = a.getJSONObject(i).getString("nickname");
			w.avatar = a.getJSONObject(i).getString("avatar");
			p.wants.add(w);
			// wanted turns true if any entry is the viewer. The |= keeps an earlier match from
			// being reset by later entries.
			p.wanted |= w.id == me();
		}
		a = c.optJSONArray("ates");
		for (int i = 0; a != null && i < a.length(); i++) {
			Ate ate = new Ate();
			ate.id = a.getJSONObject(i).getInt("id");
			ate.nickname = a.getJSONObject(i).getString("nickname");
			ate.avatar = a.getJSONObject(i).getString("avatar");
			p.ates.add(ate);
			p.ate |= ate.id == me();
		}
		// Counts come from the parsed lists rather than from any count field in the reply.
		p.wantCount = p.wants.size();
		p.ateCount = p.ates.size();
		a = c.optJSONArray("socials");
		for (int i = 0; a != null && i < a.length(); i++) {
			Social s = new Social();
			s.id = a.getJSONObject(i).getInt("id");
			s.nickname = a.getJSONObject(i).getString("nickname");
			s.avatar = a.getJSONObject(i).getString("avatar");
			// Each social costs one Friend-table query for the viewer's remark. A card with n
			// socials therefore makes n+1 remark lookups, counting the poster's at the end.
			s.remark = checkUsersRemark(s.id);
			p.socials.add(s);
		}
		a = c.optJSONArray("comments");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Comment m = new Comment();
			m.id = o.getInt("id");
			m.userId = o.getInt("user_id");
			m.userName = o.getString("nickname");
			m.avatar = o.getString("avatar");
			m.comment = decode(o.getString("content"));
			m.time = o.getLong("created_at");
			// parent_id marks a reply to another comment. Without it, targetId and targetName stay
			// unset.
			if (o.has("parent_id")) {
				m.targetId = o.getInt("parent_id");
				m.targetName = o.optString("parent_nickname");
			}
			p.comments.add(m);
		}
		p.remark = checkUsersRemark(p.uid);
		return p;
	}

	private static String decode(String s) {
		// Decodes with Base64.DEFAULT and turns the bytes into a String with the platform default
		// charset.
		return new String(Base64.decode(s, Base64.DEFAULT));
	}

	/** The cards of a list; a card that does not parse ends the list there. */
	public List<Post> getPostInList(JSONArray cards) {
		List<Post> posts = new ArrayList<Post>();
		try {
			for (int i = 0; i < cards.length(); i++)
				posts.add(generatePost(cards.getJSONObject(i)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Cards parsed before a failure are still returned. For example, a bad third card out of
		// five yields a list of two.
		return posts;
	}

	public List<Post> getPostInList(JSONObject reply) {
		// A reply without a cards array gives an empty list instead of a null pointer.
		JSONArray cards = reply.optJSONArray("cards");
		return getPostInList(cards == null ? new JSONArray() : cards);
	}

	/**
	 * Inherits getPostInList's stop-at-first-bad-card rule. images is assigned the Post's own list
	 * object, not a new one.
	 */
	public List<DiscoverCard> generateCardsForDiscover(JSONArray cards) {
		List<DiscoverCard> list = new ArrayList<DiscoverCard>();
		for (Post p : getPostInList(cards)) {
			DiscoverCard d = new DiscoverCard();
			d.id = p.id;
			d.uid = p.uid;
			d.nickname = p.nickname;
			d.avatar = p.avatar;
			d.restaurantName = p.restaurantName;
			d.images = p.images;
			d.time = p.time;
			d.lat = p.lat;
			d.lon = p.lng;
			d.namecardImage = p.namecardImage;
			// The discover card's desire count is the number of parsed wants.
			d.desireCount = p.wantCount;
			list.add(d);
		}
		return list;
	}

	/** The restaurants of a reply; one that does not parse ends the list there. */
	public List<Restaurant> getRestaurantInList(JSONObject reply) {
		List<Restaurant> list = new ArrayList<Restaurant>();
		JSONArray a = reply.optJSONArray("restaurants");
		try {
			for (int i = 0; a != null && i < a.length(); i++)
				list.add(generateRestaurant(a.getJSONObject(i)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Restaurants parsed before the failing one are kept.
		return list;
	}

	private static Restaurant generateRestaurant(JSONObject o) throws JSONException {
		Restaurant r = new Restaurant();
		// poi_id, name, lat and lon are required, because getString and getDouble throw. Every
		// other field falls back through the opt* getters.
		r.poiId = o.getString("poi_id");
		r.name = o.getString("name");
		r.url = o.optString("url");
		r.area = o.optString("area");
		r.businessHours = o.optString("business_hours");
		r.priceRange = o.optString("price_range");
		r.wifi = o.optString("wifi");
		// night_snack means true only when it is 1. A missing key gives optInt's 0, so false.
		r.nightSnack = o.optInt("night_snack") == 1;
		r.parkingInfo = o.optString("parking_info");
		r.bookingInfo = o.optString("booking_info");
		r.cardSupported = o.optString("card_supported");
		r.deliverySupported = o.optString("delivery_supported");
		r.lat = o.getDouble("lat");
		r.lng = o.getDouble("lon");
		r.address = o.optString("address");
		r.phone = o.optString("phone");
		r.businessArea = o.optString("business_area");
		r.city = o.optString("city");
		r.cityCode = o.optString("city_code");
		r.collected = o.optInt("collected");
		JSONArray tags = o.optJSONArray("tags");
		for (int j = 0; tags != null && j < tags.length(); j++) {
			Tag t = new Tag();
			// Each tag needs card_id and desc. A tag missing either throws and drops this
			// restaurant and all later ones.
			t.cardId = tags.getJSONObject(j).getInt("card_id");
			t.desc = tags.getJSONObject(j).getString("desc");
			r.tags.add(t);
		}
		return r;
	}

	// ---- the circle's cached posts (kind 9) ----

	public List<Post> getCurrentPost(int kind) {
		try {
			// Passing false to orderBy sorts circleId descending, so the highest circle id comes
			// first. An SQL failure gives an empty list.
			return helper.getPostsDataDao().queryBuilder().orderBy("circleId", false).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<Post>();
		}
	}

	/** Replaces the cache with the reply's cards. */
	public List<Post> refreshPosts(JSONObject reply) {
		try {
			// Empties the whole post table before storing the new page, so earlier pages leave the
			// cache. A failed delete still goes on to insert.
			helper.getPostsDataDao().deleteBuilder().delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return loadMorePosts(new ArrayList<Post>(), reply);
	}

	/** Adds the reply's cards to the cache and to posts. */
	public List<Post> loadMorePosts(List<Post> posts, JSONObject reply) {
		for (Post p : getPostInList(reply)) {
			try {
				// A failed insert is printed and skipped, but the post is still added to the
				// returned list. The list can therefore hold cards the cache lacks.
				helper.getPostsDataDao().create(p);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			posts.add(p);
		}
		return posts;
	}

	public int getMaxPostId(int kind) {
		try {
			// Descending id order makes the first row the highest id. An empty table or a null id
			// yields 0.
			Post p = helper.getPostsDataDao().queryBuilder().orderBy("id", false).queryForFirst();
			return p == null || p.id == null ? 0 : p.id;
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Selects one card's rows by poster and card id. A forwarded copy stored by updateAte has a
	 * new id and the viewer as poster, so it does not match the original pair.
	 */
	private List<Post> cachedPosts(Integer uid, Integer cardId) throws SQLException {
		return helper.getPostsDataDao().queryBuilder().where().eq("uid", arg(uid)).and().eq("id", arg(cardId)).query();
	}

	/**
	 * Moves the social to the front. Any entry with the same id is removed first, and the break
	 * straight after remove keeps the for-each iterator from failing.
	 */
	private static void putSocial(Post p, Social social) {
		for (Social s : p.socials) {
			if (s.id.equals(social.id)) {
				p.socials.remove(s);
				break;
			}
		}
		p.socials.add(0, social);
	}

	public void updateAte(Integer uid, Integer cardId, Ate ate, Social social) {
		updateAte(uid, cardId, ate, social, false, 0, 0);
	}

	/** Marks the cached card eaten by the viewer; a forwarded one also becomes the viewer's repost (newCardId, circleId). */
	public void updateAte(Integer uid, Integer cardId, Ate ate, Social social, boolean forwarding, int newCardId, int circleId) {
		try {
			// Each matching row is updated in place. forwarding is cleared after the first copy,
			// so even with several matches only one repost row is created.
			for (Post p : cachedPosts(uid, cardId)) {
				p.ates.add(ate);
				p.ateCount = p.ates.size();
				p.ate = true;
				putSocial(p, social);
				helper.getPostsDataDao().update(p);
				if (forwarding) {
					// The same object that was just updated is rewritten as the repost. localId is
					// cleared so create does not reuse the original row's local key.
					p.localId = null;
					p.id = p.postId = newCardId;
					p.circleId = circleId;
					p.uid = me();
					p.nickname = userInfo.nickname;
					p.avatar = userInfo.avatar;
					p.remark = null;
					// The repost is stamped with the device clock in milliseconds.
					p.time = System.currentTimeMillis();
					helper.getPostsDataDao().create(p);
					forwarding = false;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateWant(Integer uid, Integer cardId, Want want, Social social) {
		try {
			// Follows the same steps as updateAte without forwarding: append, recount, set the
			// flag, move the social to the front, then update the row.
			for (Post p : cachedPosts(uid, cardId)) {
				p.wants.add(want);
				p.wantCount = p.wants.size();
				p.wanted = true;
				putSocial(p, social);
				helper.getPostsDataDao().update(p);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Takes the viewer's desire off the cached card. */
	public void removeWant(Integer uid, Integer cardId) {
		try {
			for (Post p : cachedPosts(uid, cardId)) {
				for (Want w : p.wants) {
					// Removes only the viewer's first entry. The break keeps the for-each from
					// failing after the removal.
					if (w.id == me()) {
						p.wants.remove(w);
						break;
					}
				}
				p.wantCount = p.wants.size();
				p.wanted = false;
				// The viewer stays in socials while the card is still marked eaten. Only with
				// neither mark is their social entry removed.
				if (!p.ate) {
					for (Social s : p.socials) {
						if (s.id == me()) {
							p.socials.remove(s);
							break;
						}
					}
				}
				helper.getPostsDataDao().update(p);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void addComment(Integer uid, Integer cardId, Comment comment) {
		try {
			for (Post p : cachedPosts(uid, cardId)) {
				// The comment goes to the end of the list, in order of arrival.
				p.comments.add(comment);
				helper.getPostsDataDao().update(p);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void removePostComment(int cardId, int commentId) {
		try {
			// Matches on card id alone, unlike cachedPosts, so every cached row with that id loses
			// the comment.
			for (Post p : helper.getPostsDataDao().queryBuilder().where().eq("id", arg(cardId)).query()) {
				for (Comment c : p.comments) {
					// Checking for null first keeps unboxing from throwing on a comment that has
					// no id.
					if (c.id != null && c.id == commentId) {
						p.comments.remove(c);
						break;
					}
				}
				helper.getPostsDataDao().update(p);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deletePost(Post post) {
		try {
			DeleteBuilder<Post, Object> db = helper.getPostsDataDao().deleteBuilder();
			// Deletes every cached row carrying the post's id.
			db.where().eq("id", arg(post.id));
			db.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// ---- friends, remarks, pending and recommended friends, contacts ----

	/** The viewer's remark for a user: null when not a friend, "" when none. */
	public String checkUsersRemark(Integer uid) {
		if (uid == null)
			return null;
		try {
			Friend f = helper.getFriendDataDao().queryBuilder().where().eq("userid", arg(uid)).and().eq("ownerid", arg(me())).queryForFirst();
			// A Friend row with a null remark gives "", so generatePost can tell a friend without
			// a remark from a non-friend (null).
			return f == null ? null : f.remark == null ? "" : f.remark;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void editUserRemark(int uid, String remark) {
		try {
			UpdateBuilder<Friend, Object> ub = helper.getFriendDataDao().updateBuilder();
			ub.where().eq("userid", arg(uid)).and().eq("ownerid", arg(me()));
			// remark and note always hold the same value, matching addNewFriend, which fills them
			// together.
			ub.updateColumnValue("remark", arg(remark));
			ub.updateColumnValue("note", arg(remark));
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** The remark shown on the cached cards of that user. */
	public void updatePostRemark(int uid, String remark) {
		try {
			UpdateBuilder<Post, Object> ub = helper.getPostsDataDao().updateBuilder();
			// Updates every cached card posted by that user, with no owner filter.
			ub.where().eq("uid", arg(uid));
			ub.updateColumnValue("remark", arg(remark));
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<Friend> getFriend() {
		try {
			// Only the current owner's friends. Under me() == 0 this means rows stored with owner
			// 0.
			return helper.getFriendDataDao().queryBuilder().where().eq("ownerid", arg(me())).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<Friend>();
		}
	}

	/** Stores a friend of the reply; null when it does not parse. */
	public Friend addNewFriend(JSONObject o) {
		try {
			Friend f = new Friend();
			f.userid = o.getInt("id");
			f.nickname = o.getString("nickname");
			f.avatar = o.getString("avatar");
			f.phone = o.optString("phone");
			f.namepinyin = o.optString("pinyin");
			// remark_name fills both note and remark. A missing key gives optString's "".
			f.note = f.remark = o.optString("remark_name");
			// addFriend overwrites ownerid and decides between insert and update.
			addFriend(f);
			return f;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void addFriend(JSONObject o) {
		// The parsed Friend is discarded here. A parse failure is only printed.
		addNewFriend(o);
	}

	/** Inserts or updates the friend by (userid, owner). */
	public void addFriend(Friend f) {
		try {
			// ownerid is forced to the current user before the lookup, so a Friend passed in is
			// always stored under me().
			f.ownerid = me();
			Friend old = helper.getFriendDataDao().queryBuilder().where().eq("userid", arg(f.userid)).and().eq("ownerid", arg(f.ownerid)).queryForFirst();
			if (old == null) {
				helper.getFriendDataDao().create(f);
			} else {
				// Copying the old primary key makes update overwrite that row, keeping one row per
				// (userid, owner) pair.
				f._id = old._id;
				helper.getFriendDataDao().update(f);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteFriend(int uid) {
		try {
			DeleteBuilder<Friend, Object> db = helper.getFriendDataDao().deleteBuilder();
			db.where().eq("userid", arg(uid)).and().eq("ownerid", arg(me()));
			db.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<PendingFriend> getPendingFriend() {
		try {
			return helper.getPendingDataDao().queryBuilder().where().eq("ownerId", arg(me())).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<PendingFriend>();
		}
	}

	public void addPendingFriend(JSONObject o) {
		try {
			PendingFriend f = new PendingFriend();
			// id is set to req_id, so removePendingFriend(Integer) can delete the request with
			// deleteById using the request id, and createOrUpdate replaces an earlier copy of the
			// same request.
			f.id = f.reqId = o.getInt("req_id");
			f.uid = o.getInt("id");
			f.nickname = o.getString("nickname");
			f.avatar = o.getString("avatar");
			f.phone = o.optString("phone");
			f.pinyin = o.optString("pinyin");
			f.ownerId = me();
			helper.getPendingDataDao().createOrUpdate(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removePendingFriend(Context context, Integer reqId) {
		// Builds a throwaway instance for callers that hold only a Context.
		new ResourceTaker(context).removePendingFriend(reqId);
	}

	public void removePendingFriend(Integer reqId) {
		try {
			helper.getPendingDataDao().deleteById(reqId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void removePendingFriendByUID(int uid) {
		try {
			DeleteBuilder<PendingFriend, Object> db = helper.getPendingDataDao().deleteBuilder();
			// Removes every pending request from that user for the current owner, whatever their
			// request ids.
			db.where().eq("uid", arg(uid)).and().eq("ownerId", arg(me()));
			db.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<RecommendFriend> getRecommendFriends() {
		try {
			return helper.getRecommendsDataDao().queryBuilder().where().eq("ownerId", arg(me())).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<RecommendFriend>();
		}
	}

	public void addRecommendFriend(JSONObject o) {
		try {
			addRecommendFriend(o.getInt("id"), o.getString("avatar"), o.getString("nickname"), o.optString("phone"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Stores a suggested user once per owner. */
	public void addRecommendFriend(int uid, String avatar, String nickname, String phone) {
		try {
			Dao<RecommendFriend, Object> dao = helper.getRecommendsDataDao();
			// An existing (uid, owner) pair returns early, so a user suggested again is not stored
			// twice.
			if (dao.queryBuilder().where().eq("uid", arg(uid)).and().eq("ownerId", arg(me())).countOf() > 0)
				return;
			RecommendFriend r = new RecommendFriend();
			r.uid = uid;
			r.avatar = avatar;
			r.nickname = nickname;
			r.phone = phone;
			r.ownerId = me();
			dao.create(r);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void removeRecommendFriend(Integer uid) {
		try {
			DeleteBuilder<RecommendFriend, Object> db = helper.getRecommendsDataDao().deleteBuilder();
			db.where().eq("uid", arg(uid)).and().eq("ownerId", arg(me()));
			db.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** A friend request went to this user: their contact row shows it. */
	public void updateRequestedContact(Integer uid) {
		try {
			UpdateBuilder<Contact, Object> ub = helper.getContactsDataDao().updateBuilder();
			ub.where().eq("userid", arg(uid)).and().eq("ownerid", arg(me()));
			// Sets the flag only on the current owner's contact row for that user. No row means no
			// change.
			ub.updateColumnValue("requested", arg(true));
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Whether the phone's contacts were imported for this user. */
	public boolean checkContactListImported() {
		try {
			// Any contact row under the current owner counts as imported.
			return helper.getContactsDataDao().queryBuilder().where().eq("ownerid", arg(me())).countOf() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	// ---- messages and their history ----

	/** Stores a Messages reply; a part with nothing in it counts as read. */
	public void addNewMessage(JSONObject o) {
		try {
			Message m = new Message();
			m.time = System.currentTimeMillis();
			// The whole reply is kept as text so updateMessageBoxRead can parse it again later.
			m.json = o.toString();
			// Each flag starts true when its sections are empty. For example, 2 recommend items
			// and no request_add_friend items give isFriendRead and isRecommendRead false.
			// isMessageBoxRead is true when desire, ate and comment are all empty or absent.
			m.isFriendRead = length(o, "request_add_friend") + length(o, "recommend") == 0;
			m.isRecommendRead = length(o, "recommend") == 0;
			m.isMessageBoxRead = length(o, "desire") + length(o, "ate") + length(o, "comment") == 0;
			helper.getMessagesDataDao().create(m);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing key, or a value that is not an array, counts as 0 because optJSONArray returns
	 * null.
	 */
	private static int length(JSONObject o, String key) {
		JSONArray a = o.optJSONArray(key);
		return a == null ? 0 : a.length();
	}

	public List<Message> getMessage() {
		try {
			// Ascending id gives insertion order, oldest first.
			return helper.getMessagesDataDao().queryBuilder().orderBy("id", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<Message>();
		}
	}

	private void setMessagesRead(String column) {
		try {
			UpdateBuilder<Message, Object> ub = helper.getMessagesDataDao().updateBuilder();
			// There is no where clause, so the column is set true on every stored message.
			ub.updateColumnValue(column, arg(true));
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateMessageFriendRead() {
		setMessagesRead("isFriendRead");
	}

	public void updateMessageRecommendRead() {
		setMessagesRead("isRecommendRead");
	}

	/** The message box has shown the unread messages: their desire/ate/comment items go to the history. */
	public void updateMessageBoxRead() {
		// A kind's position plus one becomes the History type: desire 1, ate 2, comment 3.
		String[] kinds = { "desire", "ate", "comment" };
		try {
			// Only messages still unread for the box are unpacked, so a message fully processed
			// once is not turned into history again.
			for (Message m : helper.getMessagesDataDao().queryBuilder().where().eq("isMessageBoxRead", arg(false)).query()) {
				JSONObject o = new JSONObject(m.json);
				for (int k = 0; k < kinds.length; k++) {
					JSONArray a = o.optJSONArray(kinds[k]);
					for (int i = 0; a != null && i < a.length(); i++) {
						JSONObject d = a.getJSONObject(i);
						History h = new History();
						h.type = k + 1;
						// Field names are built from the kind. For example, ate reads ate_user_id,
						// ate_user_nickname and ate_user_avatar.
						h.uid = d.getInt(kinds[k] + "_user_id");
						h.nickname = d.getString(kinds[k] + "_user_nickname");
						h.avatar = d.getString(kinds[k] + "_user_avatar");
						h.postUserId = d.getInt("post_user_id");
						h.cardId = d.getInt("card_id");
						h.time = d.getLong("created_at");
						h.postTime = d.getLong("post_at");
						h.sourcePostTime = d.getLong("source_post_at");
						// Only the first dish's url is kept. An item with an empty dishes array
						// throws.
						h.image = d.getJSONArray("dishes").getJSONObject(0).getString("url");
						if (d.has("comment_parent_user_id")) {
							h.parentId = d.getInt("comment_parent_user_id");
							h.parentNickname = d.getString("comment_parent_user_nickname");
						}
						if (d.has("content"))
							h.comment = decode(d.getString("content"));
						helper.getHistoryDataDao().create(h);
					}
				}
				// A message is marked read only after all its items are stored. Any exception
				// stops the whole pass, leaving that message and the remaining ones unread.
				m.isMessageBoxRead = true;
				helper.getMessagesDataDao().update(m);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Drops the messages that every part of the app has read. */
	public void clearMessages() {
		try {
			DeleteBuilder<Message, Object> db = helper.getMessagesDataDao().deleteBuilder();
			// A message is deleted only when the friend, recommend and message-box flags are all
			// true.
			db.where().eq("isFriendRead", arg(true)).and().eq("isRecommendRead", arg(true)).and().eq("isMessageBoxRead", arg(true));
			db.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<History> getHistory() {
		try {
			// Newest first by event time.
			return helper.getHistoryDataDao().queryBuilder().orderBy("time", false).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<History>();
		}
	}

	public void removeAllHistory() {
		try {
			// Deletes every history row, with no owner filter.
			helper.getHistoryDataDao().deleteBuilder().delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void removeHistory(Integer id) {
		try {
			helper.getHistoryDataDao().deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Removes a history item built from a message (no id yet): the stored row of the same event. */
	public void removeHistory(History h) {
		if (h.id != null) {
			removeHistory(h.id);
			return;
		}
		try {
			DeleteBuilder<History, Object> db = helper.getHistoryDataDao().deleteBuilder();
			// Matches the event by user, card, kind and time, the fields a message-built item
			// shares with its stored row.
			db.where().eq("uid", arg(h.uid)).and().eq("cardId", arg(h.cardId)).and().eq("type", arg(h.type)).and().eq("time", arg(h.time));
			db.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// ---- cities ----

	/** The code of a city by its name, with or without the trailing 市 AMap gives; null when unknown. */
	public String searchCityCode(String cityName) {
		if (cityName == null)
			return null;
		try {
			City c = helper.getCitiesDataDao().queryBuilder().where()
					.in("city_name", arg(cityName), arg(cityName.replaceAll("市$", ""))).queryForFirst();
			return c == null ? null : c.city_code;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The name of a city by its code; "" when unknown. */
	public String getCurrentCityName(String cityCode) {
		if (cityCode == null)
			return "";
		try {
			City c = helper.getCitiesDataDao().queryBuilder().where().eq("city_code", arg(cityCode)).queryForFirst();
			// An unknown code and an SQL failure both give "".
			return c == null ? "" : c.city_name;
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}
}
