/*
 * Replacement of the app's backend for this machine: an in-memory HTTP server on 127.0.0.1 (JDK HttpServer, org.json).
 * The API answers under /api/<Name> (Name = the ResourceTaker getter's name without "get" and "URL"), uploaded files
 * under /files/<name>, the stand-in of WeChat's web API (WeChatApi) under /wechat/. SMS codes are printed on the console
 * in place of an SMS gateway. Cards live in Cards.
 */
package com.albebex.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import android.icu.text.Transliterator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BackendServer implements HttpHandler {
	static final int PAGE_SIZE = 10;
	static final long AGREEMENTS_AT = 1400000000000L;
	static final String ABOUT = "<p>拍下每一道美食，记录吃过和想吃的餐厅，与好友分享。</p>";
	static final String TERMS = "<p>使用条款</p><p>1. 请发布真实的美食照片与餐厅信息。</p><p>2. 请勿发布色情、欺诈、敏感或广告内容，违者卡片将被删除。</p><p>3. 您的手机号仅用于登录与好友查找，可在隐私设置中隐藏。</p>";

	/** Raised by a handler to refuse a request: the reply is {result_code: code, error_msg: msg}. */
	static class Refusal extends Exception {
		final int code;

		Refusal(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static class User {
		int id, gender, openPhone = 1, openPosts = 1;
		String phone = "", nickname = "", avatar = "", push = "", wechat;
		final Set<Integer> friends = new HashSet<Integer>();
		final Map<Integer, String> remarks = new HashMap<Integer, String>();
		final Set<String> collects = new LinkedHashSet<String>(), contacts = new HashSet<String>();
		final Map<String, JSONArray> box = new HashMap<String, JSONArray>();
	}

	HttpServer http;
	String base;
	final File files = new File(System.getProperty("upyun.dir", System.getProperty("java.io.tmpdir") + "/upyun"));
	final Random random = new SecureRandom();
	final String upyunKey = Long.toHexString(random.nextLong());
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, User> tokens = new HashMap<String, User>();
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<Integer, int[]> requests = new HashMap<Integer, int[]>();
	final List<String> notes = new ArrayList<String>();
	final Map<String, Object[]> handlers = new HashMap<String, Object[]>();
	final Cards cards = new Cards(this);
	public final WeChatApi wechat = new WeChatApi();
	Transliterator pinyin;
	int seq;

	public static void main(String[] args) throws IOException {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("Backend listening on " + s.base + "/api (files: " + s.files + " at " + s.base + "/files/)");
	}

	public static BackendServer start(int port) throws IOException {
		BackendServer s = new BackendServer();
		for (Object o : new Object[] { s, s.cards })
			for (Method m : o.getClass().getDeclaredMethods())
				if (Modifier.isPublic(m.getModifiers()) && m.getReturnType() == JSONObject.class)
					s.handlers.put(m.getName().toLowerCase(), new Object[] { o, m });
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s);
		s.http.start();
		s.base = "http://127.0.0.1:" + s.http.getAddress().getPort();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	/** The SMS code last sent to this phone, as the console shows it. */
	public synchronized String code(String phone) {
		return codes.get(phone);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body;
		try {
			if (path.startsWith("/files/")) {
				// A trailing "!name" part, which UpYun reads as an image-processing version such
				// as a thumbnail, is cut off here, so the stored file is always sent exactly as
				// uploaded.
				File f = new File(files, path.substring(7).replaceFirst("![^/]*$", ""));
				if (!f.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator) || !f.isFile())
					throw new IOException("no file " + path);
				String n = f.getName().toLowerCase();
				type = n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg";
				body = Files.readAllBytes(f.toPath());
			} else {
				Map<String, String> p = params(ex.getRequestURI().getRawQuery());
				p.putAll(params(new String(read(ex.getRequestBody()), "UTF-8")));
				Object[] h = path.startsWith("/api/") ? handlers.get(path.substring(5).toLowerCase()) : null;
				if (path.equals("/share") || path.equals("/download")) {
					type = "text/html; charset=UTF-8";
					body = ("<html><head><meta charset=\"UTF-8\"></head><body>" + (path.equals("/share") ? cards.share(p.get("share_id"))
							: "<p>最新版本 " + version() + "</p>") + "</body></html>").getBytes("UTF-8");
				} else if (path.startsWith("/wechat/"))
					body = wechat.answer(path.substring(8), p).toString().getBytes("UTF-8");
				else if (h == null)
					throw new IOException("no endpoint " + path);
				else
					body = call(h, p).toString().getBytes("UTF-8");
			}
		} catch (Exception e) {
			if (!(e instanceof IOException))
				e.printStackTrace();
			status = e instanceof IOException ? 404 : 500;
			type = "text/plain";
			body = String.valueOf(e).getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	synchronized JSONObject call(Object[] h, Map<String, String> p) throws Exception {
		try {
			JSONObject r = (JSONObject) ((Method) h[1]).invoke(h[0], p);
			return r.has("result_code") ? r : r.put("result_code", 1);
		} catch (InvocationTargetException e) {
			if (!(e.getCause() instanceof Refusal))
				throw (Exception) e.getCause();
			return new JSONObject().put("result_code", ((Refusal) e.getCause()).code).put("error_msg", e.getCause().getMessage());
		}
	}

	static Map<String, String> params(String s) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (s != null && s.length() > 0)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return p;
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	static int num(Map<String, String> p, String key, int otherwise) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	static String text(String base64) {
		try {
			return new String(Base64.getMimeDecoder().decode(base64), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** The signed-in user; a missing or unknown auth_token is refused with -1. */
	User me(Map<String, String> p) throws Refusal {
		User u = tokens.get(p.get("auth_token"));
		if (u == null)
			throw new Refusal(-1, "登录已失效，请重新登录");
		return u;
	}

	/** The signed-in user, or null when no auth_token is sent. */
	User viewer(Map<String, String> p) throws Refusal {
		return p.get("auth_token") == null ? null : me(p);
	}

	User user(int id) throws Refusal {
		User u = users.get(id);
		if (u == null)
			throw new Refusal(0, "用户不存在");
		return u;
	}

	User byPhone(String phone) {
		for (User u : users.values())
			if (u.phone.length() > 0 && u.phone.equals(phone))
				return u;
		return null;
	}

	/** An uploaded file named by a URL on another host is served here under /files. */
	void checkCode(String phone, String code) throws Refusal {
		if (phone == null || code == null || !code.equals(codes.get(phone)))
			throw new Refusal(0, "验证码错误");
	}

	void tell(User u, String key, JSONObject item) {
		if (!u.box.containsKey(key))
			u.box.put(key, new JSONArray());
		u.box.get(key).put(item);
	}

	String pinyin(String name) {
		if (pinyin == null)
			pinyin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		String s = pinyin.transliterate(name).replaceAll("\\s", "");
		return s.length() > 0 ? s : "#";
	}

	JSONObject brief(User u) throws Exception {
		return new JSONObject().put("id", u.id).put("nickname", u.nickname).put("avatar", u.avatar)
				.put("phone", u.openPhone == 1 ? u.phone : "");
	}

	JSONObject friend(User owner, User u) throws Exception {
		String remark = owner.remarks.get(u.id);
		return brief(u).put("pinyin", pinyin(u.nickname)).put("remark_name", remark == null ? "" : remark);
	}

	JSONObject session(User u, boolean created) throws Exception {
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(token, u);
		return new JSONObject().put("upyun_key", upyunKey).put("page_size", PAGE_SIZE).put("auth_token", token)
				.put("id", u.id).put("nickname", u.nickname).put("gender", u.gender).put("avatar", u.avatar)
				.put("phone", u.phone).put("is_open_phone", u.openPhone).put("is_open_posts", u.openPosts)
				.put("is_new_user", created);
	}

	User newUser() {
		User u = new User();
		u.id = ++seq;
		users.put(u.id, u);
		return u;
	}

	/** Users who have this user's phone among their contacts are told of him, and he learns of them. */
	JSONArray knownBy(User me) throws Exception {
		JSONArray found = new JSONArray();
		if (me.openPhone == 1 && me.phone.length() > 0)
			for (User u : users.values())
				if (u != me && u.contacts.contains(me.phone) && !u.friends.contains(me.id)) {
					tell(u, "recommend", brief(me));
					found.put(brief(u));
				}
		return found;
	}

	// accounts

	public JSONObject getSMSCode(Map<String, String> p) throws Exception {
		String phone = p.get("phone");
		if (phone == null || !phone.matches("\\d{11}"))
			throw new Refusal(0, "请输入正确的手机号");
		if ("1".equals(p.get("exist_check")) && byPhone(phone) != null)
			throw new Refusal(0, "该手机号已被绑定");
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("SMS to " + phone + ": code " + code);
		return new JSONObject();
	}

	public JSONObject login(Map<String, String> p) throws Exception {
		String phone = p.get("phone");
		checkCode(phone, p.get("valid_code"));
		codes.remove(phone);
		User u = byPhone(phone);
		boolean created = u == null;
		if (created) {
			u = newUser();
			u.phone = phone;
		}
		return session(u, created);
	}

	public JSONObject weiXinLogin(Map<String, String> p) throws Exception {
		String id = p.get("unionid") != null && p.get("unionid").length() > 0 ? p.get("unionid") : p.get("openid");
		if (id == null)
			throw new Refusal(-2, "微信登录失败");
		User u = null;
		for (User v : users.values())
			if (id.equals(v.wechat))
				u = v;
		boolean created = u == null;
		if (created) {
			u = newUser();
			u.wechat = id;
			u.nickname = p.containsKey("nickname") ? p.get("nickname") : "";
			u.gender = num(p, "gender", 0) == 1 ? 1 : 0;
			u.avatar = p.containsKey("avatar") ? p.get("avatar") : "";
		}
		return session(u, created);
	}

	public JSONObject uploadPushToken(Map<String, String> p) throws Exception {
		User me = me(p);
		me.push = p.containsKey("push_token") ? p.get("push_token") : "";
		return new JSONObject();
	}

	public JSONObject logout(Map<String, String> p) throws Exception {
		me(p).push = "";
		tokens.remove(p.get("auth_token"));
		return new JSONObject();
	}

	public JSONObject updateProfile(Map<String, String> p) throws Exception {
		User me = me(p);
		boolean named = me.nickname.length() > 0;
		if (p.containsKey("nickname"))
			me.nickname = p.get("nickname").trim();
		if (p.containsKey("gender"))
			me.gender = num(p, "gender", 0) == 1 ? 1 : 0;
		if (p.containsKey("avatar"))
			me.avatar = p.get("avatar");
		me.openPosts = num(p, "is_open_posts", me.openPosts) == 0 ? 0 : 1;
		me.openPhone = num(p, "is_open_phone", me.openPhone) == 0 ? 0 : 1;
		if (!named && me.nickname.length() > 0)
			knownBy(me);
		return new JSONObject();
	}

	public JSONObject validPhone(Map<String, String> p) throws Exception {
		User me = me(p);
		String phone = p.get("phone");
		checkCode(phone, p.get("valid_code"));
		User other = byPhone(phone);
		if (other != null && other != me)
			throw new Refusal(0, "该手机号已被绑定");
		codes.remove(phone);
		me.phone = phone;
		return new JSONObject().put("new_friends", knownBy(me));
	}

	public JSONObject testValidCode(Map<String, String> p) throws Exception {
		checkCode(me(p).phone, p.get("valid_code"));
		return new JSONObject();
	}

	public JSONObject changePhone(Map<String, String> p) throws Exception {
		User me = me(p);
		String phone = p.get("new_phone");
		checkCode(me.phone, p.get("old_vc"));
		checkCode(phone, p.get("new_vc"));
		if (byPhone(phone) != null)
			throw new Refusal(0, "该手机号已被绑定");
		codes.remove(me.phone);
		codes.remove(phone);
		me.phone = phone;
		knownBy(me);
		return new JSONObject();
	}

	public JSONObject agreement(Map<String, String> p) throws Exception {
		JSONObject r = new JSONObject().put("updated_at", AGREEMENTS_AT);
		long known = Long.parseLong(p.containsKey("updated_at") ? p.get("updated_at") : "0");
		return known < AGREEMENTS_AT ? r.put("content", num(p, "kind", 1) == 2 ? TERMS : ABOUT) : r;
	}

	static String version() {
		return System.getProperty("app.version", "1.0");
	}

	/** The release on offer: system properties app.version (default 1.0, as R.string.app_version), app.url, app.desc, app.must_update. */
	public JSONObject checkUpdate(Map<String, String> p) throws Exception {
		return new JSONObject().put("update_info", new JSONObject()
				.put("version", version())
				.put("url", System.getProperty("app.url", base + "/download"))
				.put("desc", System.getProperty("app.desc", "发现新版本，是否更新？"))
				.put("must_update", Integer.getInteger("app.must_update", 0)));
	}

	public JSONObject messages(Map<String, String> p) throws Exception {
		User me = me(p);
		JSONObject r = new JSONObject().put("result_code", 1).put("latest_card_id", cards.latest(me));
		for (String k : new String[] { "request_add_friend", "pass_add_friend", "delete_friend", "recommend", "desire", "ate", "comment" })
			r.put(k, me.box.containsKey(k) ? me.box.get(k) : new JSONArray());
		me.box.clear();
		return r;
	}

	public JSONObject feedback(Map<String, String> p) throws Exception {
		User me = me(p);
		String content = p.containsKey("content") ? p.get("content").trim() : "";
		if (content.length() == 0)
			throw new Refusal(0, "反馈内容不能为空");
		notes.add("feedback from " + me.id + ": " + content);
		System.out.println(notes.get(notes.size() - 1));
		return new JSONObject();
	}

	// friends

	public JSONObject searchFriendByPhone(Map<String, String> p) throws Exception {
		User me = me(p), u = byPhone(p.get("input"));
		if (u == null || u.openPhone == 0 && !me.friends.contains(u.id))
			throw new Refusal(0, "没有找到该用户");
		return new JSONObject().put("id", u.id).put("nickname", u.nickname).put("is_friend", me.friends.contains(u.id));
	}

	/** Phones from the address book (comma separated): which of them belong to users. */
	public JSONObject uploadContacts(Map<String, String> p) throws Exception {
		User me = me(p);
		JSONArray found = new JSONArray();
		for (String phone : (p.containsKey("phones") ? p.get("phones") : "").split(",")) {
			User u = byPhone(phone);
			me.contacts.add(phone);
			if (u != null && u != me)
				found.put(brief(u).put("phone", phone).put("is_friend", me.friends.contains(u.id)));
		}
		return new JSONObject().put("users", found);
	}

	public JSONObject getContact(Map<String, String> p) throws Exception {
		User me = me(p);
		JSONArray a = new JSONArray();
		for (int id : me.friends)
			a.put(friend(me, users.get(id)));
		return new JSONObject().put("friends", a);
	}

	public JSONObject requestAddFriend(Map<String, String> p) throws Exception {
		User me = me(p), u = user(num(p, "user_id", 0));
		if (u == me || me.friends.contains(u.id))
			throw new Refusal(0, u == me ? "不能添加自己为好友" : "你们已经是好友了");
		requests.put(++seq, new int[] { me.id, u.id });
		tell(u, "request_add_friend", friend(u, me).put("req_id", seq));
		return new JSONObject();
	}

	public JSONObject postAcceptFriend(Map<String, String> p) throws Exception {
		User me = me(p);
		int[] req = requests.get(num(p, "req_id", 0));
		if (req == null || req[1] != me.id)
			throw new Refusal(0, "好友请求已失效");
		requests.remove(num(p, "req_id", 0));
		User u = user(req[0]);
		if (me.friends.add(u.id) | u.friends.add(me.id))
			tell(u, "pass_add_friend", friend(u, me));
		return new JSONObject();
	}

	public JSONObject postDelFriend(Map<String, String> p) throws Exception {
		User me = me(p), u = user(num(p, "delete_user_id", 0));
		if (!me.friends.remove(u.id))
			throw new Refusal(0, "你们还不是好友");
		u.friends.remove(me.id);
		tell(u, "delete_friend", new JSONObject().put("user_id", me.id));
		return new JSONObject();
	}

	public JSONObject remark(Map<String, String> p) throws Exception {
		User me = me(p), u = user(num(p, "friend_id", 0));
		String remark = p.containsKey("remark_name") ? p.get("remark_name").trim() : "";
		if (remark.length() == 0)
			me.remarks.remove(u.id);
		else
			me.remarks.put(u.id, remark);
		return new JSONObject();
	}
}
