/*
 * Cards, restaurants and feeds of the app's backend replacement on this machine (see BackendServer), in memory.
 * A repost (an "ate" with forwarding) is a card of its own whose content, ates, wants and comments are the source's.
 */
package com.albebex.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.albebex.server.BackendServer.Refusal;
import com.albebex.server.BackendServer.User;

class Cards {
	static final double RADIUS_KM = 10;
	static final int PAGE = BackendServer.PAGE_SIZE, NEARBY_PAGE = 15, FRIENDS_PAGE = 24;
	static final String[] REST_KEYS = { "area", "business_hours", "price_range", "wifi", "parking_info", "booking_info",
			"card_supported", "delivery_supported", "business_area", "city" };

	static class Card {
		int id, uid, src, kind;
		long at;
		String comment, bizCard, shareId;
		JSONObject rest;
		JSONArray dishes;
		boolean deleted;
		final List<int[]> socials = new ArrayList<int[]>(); // {user id, 1 want / 2 ate}, oldest first
		final List<Comment> comments = new ArrayList<Comment>();
	}

	static class Comment {
		int id, uid, parent;
		String text;
		long at;
	}

	/** A diary entry: kind 1 desire, 2 ate. */
	static class Item {
		int id, uid, kind;
		Card card;
	}

	final BackendServer s;
	final Map<Integer, Card> cards = new LinkedHashMap<Integer, Card>();
	final Map<String, JSONObject> rests = new LinkedHashMap<String, JSONObject>();
	final List<Item> items = new ArrayList<Item>();

	Cards(BackendServer s) {
		this.s = s;
	}

	static double dbl(Map<String, String> p, String key) {
		try {
			return Double.parseDouble(p.get(key));
		} catch (Exception e) {
			return -1;
		}
	}

	static long time(Map<String, String> p, String key, long otherwise) {
		try {
			return Long.parseLong(p.get(key).trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	Card src(Card c) {
		return cards.get(c.src);
	}

	boolean visible(Card c, User viewer) {
		User owner = s.users.get(c.uid);
		return !c.deleted && !src(c).deleted && (owner.openPosts == 1
				|| viewer != null && (viewer == owner || viewer.friends.contains(owner.id)));
	}

	Card card(Map<String, String> p, User viewer) throws Refusal {
		Card c = cards.get(BackendServer.num(p, "card_id", 0));
		if (c == null || c.deleted || src(c).deleted)
			throw new Refusal(0, "该卡片已被删除");
		if (!visible(c, viewer))
			throw new Refusal(0, "该卡片仅好友可见");
		return c;
	}

	JSONObject user(JSONObject j, String prefix, User u) throws Exception {
		return j.put(prefix + "id", u.id).put(prefix + "nickname", u.nickname).put(prefix + "avatar", u.avatar);
	}

	JSONObject json(Card c) throws Exception {
		Card o = src(c);
		User a = s.users.get(o.uid);
		JSONArray wants = new JSONArray(), ates = new JSONArray(), socials = new JSONArray(), comments = new JSONArray();
		Set<Integer> seen = new LinkedHashSet<Integer>();
		for (int i = o.socials.size() - 1; i >= 0; i--) {
			User u = s.users.get(o.socials.get(i)[0]);
			(o.socials.get(i)[1] == 1 ? wants : ates).put(user(new JSONObject(), "", u));
			if (seen.add(u.id))
				socials.put(user(new JSONObject(), "", u));
		}
		for (Comment m : o.comments) {
			User u = s.users.get(m.uid);
			JSONObject j = new JSONObject().put("id", m.id).put("user_id", u.id).put("nickname", u.nickname).put("avatar", u.avatar)
					.put("content", BackendServer.base64(m.text)).put("created_at", m.at);
			comments.put(m.parent == 0 ? j : j.put("parent_id", m.parent).put("parent_nickname", s.users.get(m.parent).nickname));
		}
		JSONObject r = o.rest;
		User u = s.users.get(c.uid);
		return new JSONObject().put("id", c.id).put("circle_id", c.id).put("user_id", u.id).put("nickname", u.nickname).put("avatar", u.avatar)
				.put("created_user_id", a.id).put("created_user_avatar", a.avatar).put("post_at", c.at).put("kind", o.kind)
				.put("comment", BackendServer.base64(o.comment)).put("rest_name", r.get("name")).put("rest_phone", r.get("phone"))
				.put("address", r.get("address")).put("poi", r.get("poi_id")).put("city_code", r.get("city_code"))
				.put("lat", r.get("lat")).put("lon", r.get("lon")).put("business_card_url", o.bizCard).put("share_id", o.shareId)
				.put("dishes", o.dishes).put("wants", wants).put("ates", ates).put("socials", socials).put("comments", comments);
	}

	JSONObject rest(JSONObject r, User viewer) throws Exception {
		JSONObject j = new JSONObject(r.toString());
		JSONArray tags = new JSONArray();
		Set<String> names = new LinkedHashSet<String>();
		String url = "";
		for (Card c : at(r, viewer)) {
			url = url.length() > 0 ? url : c.dishes.getJSONObject(0).getString("url");
			for (int i = 0; i < c.dishes.length(); i++) {
				String name = c.dishes.getJSONObject(i).optString("name").trim();
				if (name.length() > 0 && names.add(name) && names.size() <= 10)
					tags.put(new JSONObject().put("card_id", c.id).put("desc", name));
			}
		}
		return j.put("url", url).put("tags", tags).put("collected", viewer != null && viewer.collects.contains(r.getString("poi_id")) ? 1 : 0);
	}

	/** Page n (from 1) of a list, newest first; cards and diary items as card JSON, restaurants as restaurant JSON. */
	JSONArray page(List<?> list, int n, int size, User viewer) throws Exception {
		JSONArray a = new JSONArray();
		for (int i = Math.max(0, (n - 1) * size); i < Math.min(list.size(), n * size); i++) {
			Object o = list.get(i);
			a.put(o instanceof Card ? json((Card) o) : o instanceof Item ? json(((Item) o).card).put("item_id", ((Item) o).id) : rest((JSONObject) o, viewer));
		}
		return a;
	}

	JSONObject list(String key, List<?> list, Map<String, String> p, int size, User viewer) throws Exception {
		return new JSONObject().put(key, page(list, BackendServer.num(p, "page", 1), size, viewer)).put("skip_item_count", 0).put("page_size", size);
	}

	/** Cards newer than the first page asked for (id above last_receive_*) are left out, so pages don't shift. */
	List<Card> upTo(List<Card> list, int last) {
		for (Iterator<Card> i = list.iterator(); last > 0 && i.hasNext();)
			if (i.next().id > last)
				i.remove();
		return list;
	}

	List<Card> all(User viewer, boolean sources) {
		List<Card> list = new ArrayList<Card>();
		for (Card c : cards.values())
			if (visible(c, viewer) && (!sources || c.src == c.id))
				list.add(0, c);
		return list;
	}

	List<Card> at(JSONObject r, User viewer) {
		List<Card> list = all(viewer, true);
		for (Iterator<Card> i = list.iterator(); i.hasNext();)
			if (i.next().rest != r)
				i.remove();
		return list;
	}

	List<Card> circle(User me) {
		List<Card> list = all(me, false);
		for (Iterator<Card> i = list.iterator(); i.hasNext();) {
			Card c = i.next();
			if (c.uid != me.id && !me.friends.contains(c.uid))
				i.remove();
		}
		return list;
	}

	int latest(User me) {
		List<Card> list = circle(me);
		return list.isEmpty() ? 0 : list.get(0).id;
	}

	List<Item> items(User u, int kind) {
		List<Item> list = new ArrayList<Item>();
		for (Item i : items)
			if (i.uid == u.id && i.kind == kind && !i.card.deleted && !src(i.card).deleted)
				list.add(0, i);
		return list;
	}

	void item(User u, int kind, Card c) {
		Item i = new Item();
		i.id = ++s.seq;
		i.uid = u.id;
		i.kind = kind;
		i.card = c;
		items.add(i);
	}

	List<JSONObject> near(double lat, double lon) throws Exception {
		final Map<JSONObject, Double> dist = new LinkedHashMap<JSONObject, Double>();
		for (JSONObject r : rests.values()) {
			double d = km(lat, lon, r.getDouble("lat"), r.getDouble("lon"));
			if (r.getDouble("lat") != -1 && d <= RADIUS_KM)
				dist.put(r, d);
		}
		List<JSONObject> list = new ArrayList<JSONObject>(dist.keySet());
		Collections.sort(list, (a, b) -> Double.compare(dist.get(a), dist.get(b)));
		return list;
	}

	List<JSONObject> collected(User u) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String poi : u.collects)
			list.add(0, rests.get(poi));
		return list;
	}

	/** Tells the card's owner, its first author and (for a reply) the user replied to, leaving out the actor. */
	void tell(User me, Card c, String kind, Map<String, String> p, JSONObject e, int... more) throws Exception {
		Card o = src(c);
		user(e, kind + "_user_", me).put("post_user_id", c.uid).put("card_id", c.id).put("created_at", System.currentTimeMillis())
				.put("post_at", time(p, "post_at", c.at)).put("source_post_at", time(p, "source_post_at", o.at)).put("dishes", o.dishes);
		Set<Integer> to = new LinkedHashSet<Integer>(Arrays.asList(c.uid, o.uid));
		for (int id : more)
			to.add(id);
		for (int id : to)
			if (id != me.id && s.users.containsKey(id))
				s.tell(s.users.get(id), kind, e);
	}

	JSONObject restaurant(Map<String, String> p, String name) throws Exception {
		String poi = p.containsKey("poi") ? p.get("poi").trim() : "", address = p.containsKey("address") ? p.get("address").trim() : "";
		for (JSONObject r : rests.values())
			if (poi.length() == 0 && r.getString("name").equals(name) && r.getString("address").equals(address))
				poi = r.getString("poi_id");
		JSONObject r = rests.get(poi);
		if (r == null) {
			r = new JSONObject().put("poi_id", poi.length() > 0 ? poi : "p" + ++s.seq).put("name", name).put("address", address)
					.put("phone", p.containsKey("rest_phone") ? p.get("rest_phone").trim() : "").put("lat", dbl(p, "lat")).put("lon", dbl(p, "lon"))
					.put("city_code", p.containsKey("city_code") ? p.get("city_code") : "china").put("night_snack", 0);
			for (String k : REST_KEYS)
				r.put(k, "");
			rests.put(r.getString("poi_id"), r);
		}
		if (r.getString("phone").length() == 0 && p.containsKey("rest_phone"))
			r.put("phone", p.get("rest_phone").trim());
		return r;
	}

	// posting and acting on cards

	public JSONObject postCard(Map<String, String> p) throws Exception {
		User me = s.me(p);
		JSONArray dishes = new JSONArray(p.containsKey("dishes") ? p.get("dishes") : "[]");
		String name = p.containsKey("rest_name") ? p.get("rest_name").trim() : "";
		if (dishes.length() == 0 || name.length() == 0)
			throw new Refusal(0, dishes.length() == 0 ? "请添加菜品照片" : "请填写餐厅名称");
		for (int i = 0; i < dishes.length(); i++) {
			JSONObject d = dishes.getJSONObject(i);
			d.put("url", d.optString("url")).put("name", d.optString("name"));
		}
		Card c = new Card();
		c.id = c.src = ++s.seq;
		c.uid = me.id;
		c.at = time(p, "post_at", System.currentTimeMillis());
		c.kind = BackendServer.num(p, "kind", -1);
		c.comment = BackendServer.text(p.get("comment"));
		c.bizCard = p.containsKey("business_card_url") ? p.get("business_card_url") : "";
		c.shareId = p.containsKey("share_id") ? p.get("share_id") : "";
		c.dishes = dishes;
		c.rest = restaurant(p, name);
		cards.put(c.id, c);
		item(me, 2, c);
		if ("1".equals(p.get("warning")))
			s.notes.add("card " + c.id + " posted with an unchecked shop: " + c.rest);
		return new JSONObject().put("id", c.id).put("circle_id", c.id);
	}

	public JSONObject getCard(Map<String, String> p) throws Exception {
		User viewer = s.viewer(p);
		Card c = card(p, viewer);
		return new JSONObject().put("card", json(c).put("is_friend", viewer != null && (viewer.id == c.uid || viewer.friends.contains(c.uid)) ? 1 : 0));
	}

	boolean has(Card o, int uid, int kind) {
		for (int[] x : o.socials)
			if (x[0] == uid && x[1] == kind)
				return true;
		return false;
	}

	public JSONObject ateCard(Map<String, String> p) throws Exception {
		User me = s.me(p);
		Card c = card(p, me), o = src(c), made = o;
		if (has(o, me.id, 2) || o.uid == me.id)
			return new JSONObject().put("card_id", c.id).put("circle_id", 0);
		o.socials.add(new int[] { me.id, 2 });
		if (BackendServer.num(p, "forwarding", 1) == 1) {
			made = new Card();
			made.id = ++s.seq;
			made.src = o.id;
			made.uid = me.id;
			made.at = time(p, "post_at", System.currentTimeMillis());
			cards.put(made.id, made);
		}
		item(me, 2, made);
		tell(me, c, "ate", p, new JSONObject());
		return new JSONObject().put("card_id", made.id).put("circle_id", made == o ? 0 : made.id);
	}

	public JSONObject desireCard(Map<String, String> p) throws Exception {
		User me = s.me(p);
		Card c = card(p, me), o = src(c);
		if (!has(o, me.id, 1)) {
			o.socials.add(new int[] { me.id, 1 });
			item(me, 1, o);
			tell(me, c, "desire", p, new JSONObject());
		}
		return new JSONObject();
	}

	public JSONObject comment(Map<String, String> p) throws Exception {
		User me = s.me(p);
		Card c = card(p, me), o = src(c);
		Comment m = new Comment();
		m.id = ++s.seq;
		m.uid = me.id;
		m.parent = s.users.containsKey(BackendServer.num(p, "parent_id", 0)) ? BackendServer.num(p, "parent_id", 0) : 0;
		m.text = BackendServer.text(p.get("content"));
		m.at = System.currentTimeMillis();
		o.comments.add(m);
		JSONObject e = new JSONObject().put("content", BackendServer.base64(m.text));
		if (m.parent != 0)
			e.put("comment_parent_user_id", m.parent).put("comment_parent_user_nickname", s.users.get(m.parent).nickname);
		tell(me, c, "comment", p, e, m.parent);
		return new JSONObject().put("comment_id", m.id);
	}

	public JSONObject deleteComment(Map<String, String> p) throws Exception {
		User me = s.me(p);
		for (Card o : cards.values())
			for (Comment m : o.comments)
				if (m.id == BackendServer.num(p, "comment_id", 0) && (m.uid == me.id || o.uid == me.id)) {
					o.comments.remove(m);
					return new JSONObject();
				}
		throw new Refusal(0, "评论不存在");
	}

	/** kind 1: no longer wanted; kind 2: one's own card or repost is deleted, someone else's card leaves the ate list. */
	public JSONObject deleteCard(Map<String, String> p) throws Exception {
		User me = s.me(p);
		Card c = card(p, me), o = src(c);
		int kind = BackendServer.num(p, "kind", 2);
		boolean done = false;
		if (kind == 2 && c.uid == me.id)
			done = c.deleted = true;
		for (Iterator<int[]> i = o.socials.iterator(); i.hasNext();) {
			int[] x = i.next();
			if (x[0] == me.id && x[1] == kind && (kind == 1 || c != o || o.uid != me.id)) {
				i.remove();
				done = true;
			}
		}
		for (Iterator<Item> i = items.iterator(); i.hasNext();) {
			Item x = i.next();
			if (x.uid == me.id && x.kind == kind && src(x.card) == o)
				i.remove();
		}
		if (!done)
			throw new Refusal(0, "删除失败");
		return new JSONObject();
	}

	public JSONObject report(Map<String, String> p) throws Exception {
		User me = s.me(p);
		Card c = card(p, me);
		s.notes.add("card " + c.id + " reported by " + me.id + ": " + p.get("reason"));
		System.out.println(s.notes.get(s.notes.size() - 1));
		return new JSONObject();
	}

	/** A correction of a card's restaurant details, kept for review. */
	public JSONObject errorCorrect(Map<String, String> p) throws Exception {
		User me = s.me(p);
		Card c = card(p, me);
		String fix = "";
		for (String k : new String[] { "rest_name", "address", "rest_phone", "content" })
			fix += p.containsKey(k) && p.get(k).trim().length() > 0 ? " " + k + "=" + p.get(k).trim() : "";
		if (fix.length() == 0)
			throw new Refusal(0, "请填写纠错内容");
		s.notes.add("correction of " + src(c).rest.getString("poi_id") + " by " + me.id + ":" + fix);
		System.out.println(s.notes.get(s.notes.size() - 1));
		return new JSONObject();
	}

	static String html(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The web page a shared card links to, found by the share_id it was posted with. */
	String share(String shareId) throws Exception {
		synchronized (s) {
			for (Card c : cards.values())
				if (c.src == c.id && !c.deleted && c.shareId.equals(shareId)) {
					String page = "<h2>" + html(c.rest.get("name")) + "</h2><p>" + html(c.rest.get("address")) + " " + html(c.rest.get("phone"))
							+ "</p><p>" + html(s.users.get(c.uid).nickname) + ": " + html(c.comment) + "</p>";
					for (int i = 0; i < c.dishes.length(); i++)
						page += "<p><img src=\"" + html(c.dishes.getJSONObject(i).get("url")) + "\" width=\"100%\"><br>"
								+ html(c.dishes.getJSONObject(i).get("name")) + "</p>";
					return page;
				}
			return "<p>该卡片已被删除</p>";
		}
	}

	// feeds

	public JSONObject getCircle(Map<String, String> p) throws Exception {
		User me = s.viewer(p);
		JSONArray friends = new JSONArray();
		if (me != null)
			for (int id : me.friends)
				friends.put(new JSONObject().put("id", id).put("avatar", s.users.get(id).avatar));
		List<Card> list = me == null ? new ArrayList<Card>() : upTo(circle(me), BackendServer.num(p, "last_receive_circle_id", 0));
		return list("cards", list, p, PAGE, me).put("friends_count", friends.length()).put("friends", friends);
	}

	public JSONObject diary(Map<String, String> p) throws Exception {
		User viewer = s.viewer(p), u = BackendServer.num(p, "user_id", -1) == -1 && viewer != null ? viewer : s.user(BackendServer.num(p, "user_id", 0));
		boolean open = u.openPosts == 1 || viewer != null && (viewer == u || viewer.friends.contains(u.id));
		List<Item> ate = items(u, 2), desire = items(u, 1);
		int pics = 0;
		for (Item i : ate)
			pics += src(i.card).dishes.length();
		JSONObject user = new JSONObject().put("id", u.id).put("nickname", u.nickname).put("gender", u.gender).put("avatar", u.avatar)
				.put("ate_sum", ate.size()).put("pic_sum", pics).put("is_open_posts", u.openPosts);
		if (viewer != null)
			user.put("is_friend", viewer == u || viewer.friends.contains(u.id) ? 1 : 0);
		if (!open)
			ate = desire = new ArrayList<Item>();
		return new JSONObject().put("user", user).put("desire_cards", page(desire, 1, PAGE, viewer)).put("desire_skip_item_count", 0)
				.put("ate_cards", page(ate, 1, PAGE, viewer)).put("ate_skip_item_count", 0).put("page_size", PAGE)
				.put("restaurants", page(collected(u), 1, PAGE, viewer));
	}

	public JSONObject getCards(Map<String, String> p) throws Exception {
		User viewer = s.viewer(p), u = s.user(BackendServer.num(p, "user_id", 0));
		int last = BackendServer.num(p, "last_receive_item_id", 0);
		List<Item> list = new ArrayList<Item>();
		if (u.openPosts == 1 || viewer != null && (viewer == u || viewer.friends.contains(u.id)))
			for (Item i : items(u, BackendServer.num(p, "kind", 2)))
				if (i.id <= last || last <= 0)
					list.add(i);
		return list("cards", list, p, PAGE, viewer);
	}

	public JSONObject getCollections(Map<String, String> p) throws Exception {
		User viewer = s.viewer(p);
		return list("restaurants", collected(s.user(BackendServer.num(p, "user_id", 0))), p, PAGE, viewer);
	}

	public JSONObject discoverRecommend(Map<String, String> p) throws Exception {
		List<Card> list = all(s.viewer(p), true);
		Collections.sort(list, (a, b) -> b.socials.size() + b.comments.size() - a.socials.size() - a.comments.size());
		return list("cards", list, p, PAGE, null).put("page_count", Math.max(1, (list.size() + PAGE - 1) / PAGE));
	}

	public JSONObject discoverLatest(Map<String, String> p) throws Exception {
		return list("cards", all(s.viewer(p), true), p, PAGE, null);
	}

	public JSONObject discoverFriend(Map<String, String> p) throws Exception {
		User me = s.viewer(p);
		final double lat = dbl(p, "lat"), lon = dbl(p, "lon");
		List<Card> list = me == null ? new ArrayList<Card>() : circle(me);
		for (Iterator<Card> i = list.iterator(); i.hasNext();) {
			Card c = i.next();
			if (c.uid == me.id || !src(c).rest.getString("city_code").equals(p.get("city_code")))
				i.remove();
		}
		if ("self".equals(p.get("target")))
			Collections.sort(list, (a, b) -> Double.compare(km(lat, lon, src(a).rest.optDouble("lat"), src(a).rest.optDouble("lon")),
					km(lat, lon, src(b).rest.optDouble("lat"), src(b).rest.optDouble("lon"))));
		return list("cards", list, p, FRIENDS_PAGE, me);
	}

	/** The older discover feed: cards of the given meal kinds (9 = all) in a city, by distance or by heat. */
	public JSONObject discover(Map<String, String> p) throws Exception {
		final double lat = dbl(p, "lat"), lon = dbl(p, "lon");
		List<String> kinds = Arrays.asList(String.valueOf(p.get("kind")).split(","));
		List<Card> list = all(s.viewer(p), true);
		for (Iterator<Card> i = list.iterator(); i.hasNext();) {
			Card c = i.next();
			if (!kinds.contains("9") && !kinds.contains("" + c.kind) || !c.rest.getString("city_code").equals(p.get("city_code")))
				i.remove();
		}
		Collections.sort(list, "distance".equals(p.get("order"))
				? (Comparator<Card>) (a, b) -> Double.compare(km(lat, lon, a.rest.optDouble("lat"), a.rest.optDouble("lon")), km(lat, lon, b.rest.optDouble("lat"), b.rest.optDouble("lon")))
				: (Comparator<Card>) (a, b) -> b.socials.size() + b.comments.size() - a.socials.size() - a.comments.size());
		return list("cards", list, p, FRIENDS_PAGE, null);
	}

	// restaurants

	public JSONObject discoverByPoi(Map<String, String> p) throws Exception {
		return list("restaurants", near(dbl(p, "lat"), dbl(p, "lon")), p, NEARBY_PAGE, s.viewer(p));
	}

	public JSONObject pIOReport(Map<String, String> p) throws Exception {
		s.me(p);
		JSONArray a = new JSONArray();
		List<JSONObject> list = near(dbl(p, "lat"), dbl(p, "lon"));
		for (JSONObject r : list.subList(0, Math.min(list.size(), NEARBY_PAGE)))
			a.put(new JSONObject().put("poi", r.get("poi_id")).put("city_code", r.get("city_code")).put("lon", r.get("lon")).put("lat", r.get("lat"))
					.put("name", r.get("name")).put("city", r.get("city")).put("address", r.get("address")).put("phone", r.get("phone")));
		return new JSONObject().put("cards", a);
	}

	JSONObject rest(Map<String, String> p) throws Refusal {
		JSONObject r = rests.get(p.get("poi_id"));
		if (r == null)
			throw new Refusal(0, "餐厅不存在");
		return r;
	}

	public JSONObject restaurant(Map<String, String> p) throws Exception {
		User viewer = s.viewer(p);
		JSONObject r = rest(p);
		return list("cards", upTo(at(r, viewer), BackendServer.num(p, "last_receive_card_id", 0)), p, PAGE, viewer)
				.put("collected", viewer != null && viewer.collects.contains(r.getString("poi_id")) ? 1 : 0);
	}

	public JSONObject setRestaurantCollect(Map<String, String> p) throws Exception {
		s.me(p).collects.add(rest(p).getString("poi_id"));
		return new JSONObject();
	}

	public JSONObject removeRestaurantCollect(Map<String, String> p) throws Exception {
		if (!s.me(p).collects.remove(rest(p).getString("poi_id")))
			throw new Refusal(0, "尚未收藏该餐厅");
		return new JSONObject();
	}
}
