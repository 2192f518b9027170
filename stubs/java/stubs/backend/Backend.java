// Stand-in for the app's backend (a server that can't be had): HTTP on 127.0.0.1:80 and HTTPS on :443,
// in memory, answering every request the app sends (shared/API.md) from what it was sent. Seed data only
// for what the app cannot create: attribute lists, places, gift / VIP / hotspot prices, the newest version,
// payStatus and adStatus. VIP rules are read from the app's VIPModel privileges. Its state is public so that
// a test can act as an operator (give a VIP level or hotspot, review a picture, publish a new version).
package stubs.backend;

import android.annotation.SuppressLint;

import cn.aldelio.lifeBetter.model.VIPModel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class Backend {

	public static final String IMAGE_URL = "http://www.app-server.example/SlowHot/ImageService?id=";
	static final long DAY = 24L * 3600 * 1000;

	public static class User {
		public String uid, openid, token, nickname, headimg = "", birthday, whatsup, introduction, stature, likeTa, hobby;
		public String countryID, provinceID, cityID, areaID, alipayName, alipayAccount, pushID;
		public Integer gender;
		public int level, hotspot, money;
		public long vipExpire, created = System.currentTimeMillis(), lastSeen = created;
		public final Map<String, String> attributes = new HashMap<>();
		public final Set<String> concerns = new LinkedHashSet<>();
		public final Map<String, Long> viewers = new LinkedHashMap<>();
		public final Set<Integer> unlocked = new LinkedHashSet<>();
		final Map<String, Integer> today = new HashMap<>();
	}

	public static class Picture {
		public int galleryID, type, status, likeCount, views, bonus, extraBonus, imageID;
		public String owner;
	}

	public static class Record {
		public String uid, kind, stateInfo, code, subject, price, type, name, account;
		public int count, bonus, extraBonus;
		public long time = System.currentTimeMillis();
		public boolean paid;
	}

	public static class Chat {
		public String from, to, content;
		public boolean read;
		public long time = System.currentTimeMillis();
	}

	public static final Map<String, User> users = new LinkedHashMap<>();
	public static final Map<Integer, Picture> pictures = new LinkedHashMap<>();
	public static final List<byte[]> images = new ArrayList<>();
	public static final List<Chat> chats = new ArrayList<>();
	public static final List<Record> records = new ArrayList<>();
	/** Requests (not pictures) that came over plain HTTP, which the app is not to send. */
	public static final List<String> cleartext = Collections.synchronizedList(new ArrayList<>());
	public static String payStatus = "1", adStatus = "1";
	public static int newestVersionCode = 1;
	public static String newestVersionName = "1.0";

	static final String[] ATTRIBUTE_KEYS = { "occupation", "shape", "race", "hairColor", "education", "marriage",
			"lifeStyle", "income", "isSmoke", "isDrink", "requirement", "likeTa", "hobby" };
	static final String[][] ATTRIBUTES = { { "学生", "IT", "金融", "教师", "医生", "自由职业" }, { "苗条", "匀称", "健壮", "丰满" },
			{ "汉族", "回族", "满族", "其他" }, { "黑色", "棕色", "金色" }, { "高中", "大专", "本科", "硕士", "博士" },
			{ "未婚", "离异", "丧偶" }, { "早睡早起", "夜猫子" }, { "5千以下", "5千-1万", "1万-2万", "2万以上" },
			{ "不吸烟", "偶尔吸烟", "经常吸烟" }, { "不喝酒", "偶尔喝酒", "经常喝酒" }, { "交友", "恋爱", "结婚" },
			{ "温柔", "幽默", "成熟", "阳光", "可爱" }, { "旅行", "音乐", "电影", "运动", "美食", "阅读" } };
	static final String[][] PLACES = { { "37", "0", "中国" }, { "1", "0", "美国" }, { "81", "0", "日本" },
			{ "440000", "37", "广东" }, { "110000", "37", "北京" }, { "330000", "37", "浙江" },
			{ "440100", "440000", "广州" }, { "440300", "440000", "深圳" }, { "110100", "110000", "北京市" },
			{ "330100", "330000", "杭州" }, { "440106", "440100", "天河区" }, { "440305", "440300", "南山区" },
			{ "110105", "110100", "朝阳区" }, { "330106", "330100", "西湖区" } };
	static final String[] GIFTS = { "rose", "diamond", "car", "house", "world" };
	static final int[] GIFT_PRICES = { 1000, 10000, 100000, 5000, 50000 };
	static final Map<String, Integer> VIP_PRICES = new HashMap<>(), HOTSPOT_PRICES = new HashMap<>();
	static {
		VIP_PRICES.put("vip1", 30000);
		VIP_PRICES.put("vip2", 98000);
		VIP_PRICES.put("vip3", 298000);
		HOTSPOT_PRICES.put("vip4", 100000);
		HOTSPOT_PRICES.put("hotspot10000", 100000);
		HOTSPOT_PRICES.put("hotspot100000", 1000000);
		HOTSPOT_PRICES.put("hotspot1000000", 10000000);
	}

	private static boolean started = false;

	/**
	 * Starts both servers once per JVM; the keystore is the trust store the JVM was given.
	 */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", Backend::exchange);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r, "backend");
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		}
		started = true;
	}

	public static synchronized void reset() {
		users.clear();
		pictures.clear();
		images.clear();
		chats.clear();
		records.clear();
		cleartext.clear();
		payStatus = "1";
		adStatus = "1";
		newestVersionCode = 1;
		newestVersionName = "1.0";
	}

	static void exchange(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = new HashMap<>();
			parse(exchange.getRequestURI().getRawQuery(), params);
			parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), params);
			byte[] body;
			String type = "application/json; charset=UTF-8";
			if (path.endsWith("/ImageService")) {
				synchronized (Backend.class) {
					int id = Integer.parseInt(params.getOrDefault("id", "-1"));
					body = id >= 0 && id < images.size() ? images.get(id) : null;
				}
				type = "image/jpeg";
			} else {
				if (!(exchange instanceof HttpsExchange)) {
					cleartext.add(path);
				}
				JSONObject reply;
				synchronized (Backend.class) {
					reply = answer(path.substring(path.lastIndexOf('/') + 1), params);
				}
				body = reply.toString().getBytes("UTF-8");
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	static void parse(String form, Map<String, String> into) throws Exception {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	static JSONObject json(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				object.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return object;
	}

	static JSONObject message(String text) {
		return json("result", "fail", "message", text);
	}

	static JSONObject ok(String text, Object... more) {
		JSONObject reply = json(more);
		try {
			reply.put("result", "success").put("message", text);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return reply;
	}

	static JSONObject answer(String service, Map<String, String> p) throws Exception {
		String request = p.getOrDefault("requestType", "");
		if (service.equals("SignIn") && request.equals("update")) {
			// The same fixed reply goes to every caller, because no version of the client is read.
			// If downloadUrl's path is asked of this server, answer() sees the service
			// "slowhot.apk" and returns the JSON asking the caller to sign in, not a file.
			return json("versionCode", newestVersionCode, "versionName", newestVersionName, "updateInfo",
					"新版本" + newestVersionName + "，修复了一些问题", "downloadUrl", "http://www.app-server.example/SlowHot/slowhot.apk");
		}
		if (service.equals("SignIn") && request.equals("WXLogin")) {
			return login(p.get("code"));
		}
		if (service.equals("GetConfig")) {
			return config(request, p);
		}
		User me = users.get(p.getOrDefault("userID", ""));
		if (me == null || !me.token.equals(p.get("token"))) {
			return message("请先登录");
		}
		me.lastSeen = System.currentTimeMillis();
		switch (service) {
		case "UserController":
			return user(me, request, p);
		case "Message":
			return chat(me, request, p);
		case "Order":
			return order(me, request, p);
		case "DrawMoney":
			return money(me, request, p);
		default:
			return message("未知的请求");
		}
	}

	static JSONObject login(String code) throws JSONException {
		if (code == null || code.isEmpty()) {
			return message("登录失败");
		}
		// With WeChat, a code has to be exchanged through its OAuth API to get an openid. Here the
		// openid is cut from the code text itself: "wechat-user.<uuid>" from the WXAPIFactory stub
		// gives "wechat-user". The same account therefore always maps to the same user, and a code
		// with no dot is its own openid.
		String openid = code.contains(".") ? code.substring(0, code.lastIndexOf('.')) : code;
		User user = null;
		for (User each : users.values()) {
			if (openid.equals(each.openid)) {
				user = each;
			}
		}
		if (user == null) {
			user = new User();
			user.uid = String.valueOf(10001 + users.size());
			user.openid = openid;
			user.nickname = openid;
			users.put(user.uid, user);
		}
		user.token = UUID.randomUUID().toString();
		JSONObject reply = ok("登录成功", "userID", user.uid, "token", user.token);
		if (user.gender != null) {
			JSONObject info = info(user, user);
			reply.put("info", info).put("pubPicList", info.get("pubPicList")).put("priPicList", info.get("priPicList"));
		}
		return reply;
	}

	static JSONObject config(String request, Map<String, String> p) throws JSONException {
		JSONArray list = new JSONArray();
		switch (request) {
		case "getBaseConfig":
			return json("payStatus", payStatus, "adStatus", adStatus);
		case "getAttributeList":
			int id = Integer.parseInt(p.getOrDefault("attributeID", "0"));
			if (id < 1 || id > ATTRIBUTES.length) {
				return message("参数错误");
			}
			for (int i = 0; i < ATTRIBUTES[id - 1].length; i++) {
				list.put(json("attributeCode", id + "-" + (i + 1), "attributeName", ATTRIBUTES[id - 1][i]));
			}
			return json("attributeList", list);
		case "getCountryList":
		case "getProvinceList":
		case "getCityList":
		case "getAreaList":
			String parent = request.equals("getCountryList") ? "0" : p.getOrDefault("parentID", "37");
			for (String[] place : PLACES) {
				if (place[1].equals(parent)) {
					list.put(json("id", place[0], "name", place[2]));
				}
			}
			return json("list", list);
		default:
			return message("未知的请求");
		}
	}

	static String place(String id) {
		for (String[] place : PLACES) {
			if (place[0].equals(id)) {
				return place[2];
			}
		}
		return null;
	}

	static String attributeName(String key, String code) {
		int id = Arrays.asList(ATTRIBUTE_KEYS).indexOf(key) + 1;
		String[] parts = code == null ? new String[0] : code.split("-");
		if (id < 1 || parts.length != 2 || !parts[0].equals(String.valueOf(id))) {
			return null;
		}
		int index = Integer.parseInt(parts[1]) - 1;
		return index >= 0 && index < ATTRIBUTES[id - 1].length ? ATTRIBUTES[id - 1][index] : null;
	}

	static int age(String birthday) {
		Calendar born = Calendar.getInstance(), now = Calendar.getInstance();
		try {
			born.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday));
		} catch (Exception e) {
			return 0;
		}
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		return now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? age - 1 : age;
	}

	static String time(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	static String ago(long time) {
		long minutes = (System.currentTimeMillis() - time) / 60000;
		return minutes < 1 ? "刚刚" : minutes < 60 ? minutes + "分钟前" : minutes < 1440 ? minutes / 60 + "小时前" : minutes / 1440 + "天前";
	}

	/**
	 * A user's profile as seen by viewer; the owner also sees pictures under review or refused.
	 */
	static JSONObject info(User user, User viewer) throws JSONException {
		JSONObject info = json("uid", user.uid, "nickname", user.nickname, "headimgurl", user.headimg, "headimg", user.headimg,
				"level", user.level, "dailyBonus", todayBonus(user), "expireTime", String.valueOf(vipDays(user)));
		info.putOpt("gender", user.gender).putOpt("birthday", user.birthday).putOpt("whatsup", user.whatsup)
				.putOpt("introduction", user.introduction).putOpt("stature", user.stature).putOpt("likeTa", user.likeTa)
				.putOpt("hobby", user.hobby);
		if (user.birthday != null) {
			info.put("age", age(user.birthday));
		}
		for (Map.Entry<String, String> attribute : user.attributes.entrySet()) {
			info.put(attribute.getKey(), attributeName(attribute.getKey(), attribute.getValue()));
		}
		String[][] location = { { "country", user.countryID }, { "province", user.provinceID }, { "city", user.cityID },
				{ "area", user.areaID } };
		for (String[] part : location) {
			if (part[1] != null) {
				info.put(part[0], place(part[1])).put(part[0] + "ID", part[1]);
			}
		}
		JSONArray pub = new JSONArray(), pri = new JSONArray();
		for (Picture picture : pictures.values()) {
			if (picture.owner.equals(user.uid) && (viewer == user || picture.status != 2)) {
				JSONObject item = json("galleryID", picture.galleryID, "type", picture.type, "url", IMAGE_URL + picture.imageID,
						"status", picture.status, "likeCount", picture.likeCount);
				if (picture.type == 1) {
					item.put("bonus", picture.bonus).put("extraBonus", picture.extraBonus);
				}
				(picture.type == 0 ? pub : pri).put(item);
			}
		}
		return info.put("pubPicList", pub).put("priPicList", pri);
	}

	static int vipDays(User user) {
		return user.level == 0 ? 0 : (int) Math.ceil((user.vipExpire - System.currentTimeMillis()) / (double) DAY);
	}

	static int todayBonus(User user) {
		int sum = 0;
		for (Record record : records) {
			if ("reward".equals(record.kind) && record.uid.equals(user.uid) && record.time / DAY == System.currentTimeMillis() / DAY) {
				sum += record.count;
			}
		}
		return sum;
	}

	/**
	 * The privileges of all tiers up to the user's level, as VIPModel lists them.
	 */
	static List<String> privileges(User user) {
		JSONArray[] tiers = { VIPModel.VIP_1_PrivilegeList, VIPModel.VIP_2_PrivilegeList, VIPModel.VIP_3_PrivilegeList,
				VIPModel.VIP_4_PrivilegeList };
		List<String> all = new ArrayList<>();
		for (int i = 0; i < Math.min(user.level, tiers.length); i++) {
			for (int j = 0; j < tiers[i].length(); j++) {
				all.add(tiers[i].optJSONObject(j).optString("description"));
			}
		}
		return all;
	}

	/**
	 * The largest number a privilege of the user gives in pattern's group, or otherwise when none does.
	 */
	static int number(User user, String pattern, int otherwise) {
		int best = -1;
		for (String privilege : privileges(user)) {
			Matcher matcher = Pattern.compile(pattern).matcher(privilege);
			if (matcher.matches()) {
				best = Math.max(best, Integer.parseInt(matcher.group(1)));
			}
		}
		return best < 0 ? otherwise : best;
	}

	static int today(User user, String what, int add) {
		String key = (System.currentTimeMillis() / DAY) + what;
		int count = user.today.getOrDefault(key, 0) + add;
		user.today.put(key, count);
		return count;
	}

	static Record reward(User user, String typeInfo, int base) {
		Record record = new Record();
		record.uid = user.uid;
		record.kind = "reward";
		record.stateInfo = typeInfo;
		record.bonus = base;
		record.extraBonus = base * number(user, "全部奖励加成(\\d+)%", 0) / 100;
		record.count = record.bonus + record.extraBonus;
		user.money += record.count;
		records.add(record);
		return record;
	}

	static <T> List<T> page(List<T> list, Map<String, String> p) {
		int now = Integer.parseInt(p.getOrDefault("pageNow", "0")), size = Integer.parseInt(p.getOrDefault("pageSize", "10"));
		return list.subList(Math.min(list.size(), now * size), Math.min(list.size(), (now + 1) * size));
	}

	static JSONObject userItem(User user, String time) throws JSONException {
		JSONObject item = info(user, null);
		int pictureCount = item.getJSONArray("pubPicList").length() + item.getJSONArray("priPicList").length();
		item.remove("pubPicList");
		item.remove("priPicList");
		return item.put("onlineStatus", System.currentTimeMillis() - user.lastSeen < 300000 ? "1" : "0")
				.put("loginTime", ago(user.lastSeen)).put("picCount", pictureCount + "张").put("time", time);
	}

	static Picture picture(Map<String, String> p) {
		return pictures.get(Integer.parseInt(p.getOrDefault("galleryID", "-1")));
	}

	static int store(String imageCode) {
		images.add(Base64.getUrlDecoder().decode(imageCode));
		return images.size() - 1;
	}

	static JSONObject user(User me, String request, Map<String, String> p) throws JSONException {
		User other = users.get(p.getOrDefault(request.equals("follow") || request.equals("unfollow") ? "concernsUID"
				: request.equals("viewHomepage") ? "showerUID" : "viewUID", ""));
		Picture picture = picture(p);
		List<JSONObject> list = new ArrayList<>();
		switch (request) {
		case "userInfo":
			return json("info", info(me, me));
		case "viewUserInfo":
			return other == null ? message("用户不存在") : json("info", info(other, me).put("isFollow", me.concerns.contains(other.uid) ? 1 : 0));
		case "viewHomepage":
			if (other != null && other != me) {
				other.viewers.remove(me.uid);
				other.viewers.put(me.uid, System.currentTimeMillis());
			}
			return ok("");
		case "baseUserInfo":
			return json("info", json("level", me.level, "vipExtraRate", number(me, "全部奖励加成(\\d+)%", 0)));
		case "accountInfo":
			return json("info", json("hotSpot", me.hotspot, "moneyRmb", me.money));
		case "latestUser":
		case "nearByUser":
			List<User> found = new ArrayList<>();
			for (User user : users.values()) {
				if (user != me && user.gender != null) {
					found.add(0, user);
				}
			}
			if (request.equals("nearByUser")) {
				found.sort(Comparator.comparingInt(user -> -nearness(me, user)));
			}
			for (User user : page(found, p)) {
				list.add(userItem(user, ""));
			}
			return json("userList", new JSONArray(list));
		case "getConcernsList":
		case "getFollowerList":
		case "getViewerList":
			if (request.equals("getViewerList") && !privileges(me).contains("查看谁浏览过我")) {
				return message("升级VIP后才能查看谁浏览过我");
			}
			List<String> uids = new ArrayList<>(request.equals("getConcernsList") ? me.concerns
					: request.equals("getViewerList") ? me.viewers.keySet() : Collections.emptyList());
			if (request.equals("getFollowerList")) {
				for (User user : users.values()) {
					if (user.concerns.contains(me.uid)) {
						uids.add(user.uid);
					}
				}
			}
			Collections.reverse(uids);
			for (String uid : page(uids, p)) {
				list.add(userItem(users.get(uid), me.viewers.containsKey(uid) && request.equals("getViewerList") ? ago(me.viewers.get(uid)) : ""));
			}
			return json("userList", new JSONArray(list));
		case "follow":
		case "unfollow":
			if (other == null || other == me) {
				return message("不能关注该用户");
			}
			if (request.equals("follow")) {
				me.concerns.add(other.uid);
				return ok("关注成功", "status", 1);
			}
			me.concerns.remove(other.uid);
			return ok("已取消关注", "status", 0);
		case "imageInfo":
			return picture == null ? message("照片不存在") : json("likeCount", picture.likeCount);
		case "likePic":
			if (picture == null) {
				return message("照片不存在");
			}
			picture.likeCount++;
			return ok("点赞成功", "likeCount", picture.likeCount);
		case "viewImg":
			return viewImage(me, picture);
		case "unlockImg":
			return unlockImage(me, picture);
		case "addPic":
		case "changePic":
			int type = "private".equals(p.get("type")) ? 1 : 0;
			if (p.get("imageCode") == null) {
				return message("未收到照片");
			}
			if (request.equals("changePic")) {
				if (picture == null || !picture.owner.equals(me.uid) || picture.type != type) {
					return message("照片不存在");
				}
				picture.imageID = store(p.get("imageCode"));
				picture.status = 0;
				return ok("照片已更换，等待审核");
			}
			int count = 0, limit = type == 1 ? number(me, "可上传私密照增加到(\\d+)张", 3) : 9;
			for (Picture each : pictures.values()) {
				count += each.owner.equals(me.uid) && each.type == type ? 1 : 0;
			}
			if (count >= limit) {
				return message("最多只能上传" + limit + "张，升级VIP可上传更多");
			}
			Picture added = new Picture();
			added.galleryID = pictures.size() + 1;
			added.owner = me.uid;
			added.type = type;
			added.imageID = store(p.get("imageCode"));
			pictures.put(added.galleryID, added);
			return ok("上传成功，等待审核");
		case "updateHeadImg":
			if (p.get("imageCode") == null) {
				return message("未收到头像");
			}
			me.headimg = IMAGE_URL + store(p.get("imageCode"));
			return ok("头像已更新");
		case "updateInfo":
			return updateInfo(me, p);
		case "updatePushDevice":
			me.pushID = p.get("pushID");
			return ok("", "pushID", me.pushID);
		case "getAlipayInfo":
			return ok(me.alipayName == null ? "请先填写支付宝信息" : "", "name", me.alipayName, "account", me.alipayAccount);
		case "updateAlipayInfo":
			me.alipayName = p.getOrDefault("name", me.alipayName);
			me.alipayAccount = p.getOrDefault("account", me.alipayAccount);
			return ok("修改成功");
		default:
			return message("未知的请求");
		}
	}

	static int nearness(User a, User b) {
		String[][] levels = { { a.areaID, b.areaID }, { a.cityID, b.cityID }, { a.provinceID, b.provinceID }, { a.countryID, b.countryID } };
		for (int i = 0; i < levels.length; i++) {
			if (levels[i][0] != null && levels[i][0].equals(levels[i][1])) {
				return levels.length - i;
			}
		}
		return 0;
	}

	static JSONObject viewImage(User me, Picture picture) {
		if (picture == null) {
			return message("照片不存在");
		}
		boolean own = picture.owner.equals(me.uid);
		if (picture.type == 1 && !own && !me.unlocked.contains(picture.galleryID)) {
			return json("status", -1, "message", "私密照片，解锁后才能查看");
		}
		picture.views++;
		User owner = users.get(picture.owner);
		if (picture.type == 1 && !own && privileges(owner).contains("私密照被浏览可获得奖励")
				&& today(owner, "bonusViews", 0) < number(owner, "私密照奖励每天最高(\\d+)次", 1000)) {
			today(owner, "bonusViews", 1);
			Record record = reward(owner, "私密照被浏览", 100);
			picture.bonus += record.bonus;
			picture.extraBonus += record.extraBonus;
		}
		return json("status", 1, "url", IMAGE_URL + picture.imageID);
	}

	static JSONObject unlockImage(User me, Picture picture) {
		if (picture == null) {
			return message("照片不存在");
		}
		if (!picture.owner.equals(me.uid) && !me.unlocked.contains(picture.galleryID)) {
			if (!privileges(me).contains("解锁私密照片")) {
				return message("升级VIP后才能解锁私密照片");
			}
			if (today(me, "unlock", 0) >= number(me, "每天可解锁(\\d+)张私密照", 10)) {
				return message("今日解锁次数已用完，升级VIP可解锁更多");
			}
			today(me, "unlock", 1);
			me.unlocked.add(picture.galleryID);
		}
		return ok("解锁成功", "url", IMAGE_URL + picture.imageID);
	}

	static JSONObject updateInfo(User me, Map<String, String> p) {
		for (Map.Entry<String, String> entry : p.entrySet()) {
			String key = entry.getKey(), value = entry.getValue().trim();
			int attribute = Arrays.asList(ATTRIBUTE_KEYS).indexOf(key);
			if (key.equals("gender")) {
				if (!value.equals("man") && !value.equals("woman")) {
					return message("性别有误");
				}
				me.gender = value.equals("man") ? 1 : 2;
			} else if (key.equals("birthday")) {
				if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) {
					return message("生日格式有误");
				}
				me.birthday = value;
			} else if (key.equals("nickname") || key.equals("whatsup") || key.equals("introduction") || key.equals("stature")) {
				if (value.isEmpty() || (key.equals("stature") && !value.matches("\\d{2,3}"))) {
					return message("修改内容有误");
				}
				if (key.equals("nickname")) {
					me.nickname = value;
				} else if (key.equals("whatsup")) {
					me.whatsup = value;
				} else if (key.equals("introduction")) {
					me.introduction = value;
				} else {
					me.stature = value;
				}
			} else if (key.equals("likeTa") || key.equals("hobby")) {
				for (String name : value.split("·")) {
					if (!Arrays.asList(ATTRIBUTES[attribute]).contains(name)) {
						return message("选项有误");
					}
				}
				if (key.equals("likeTa")) {
					me.likeTa = value;
				} else {
					me.hobby = value;
				}
			} else if (attribute >= 0) {
				if (attributeName(key, value) == null) {
					return message("选项有误");
				}
				me.attributes.put(key, value);
			} else if (key.equals("country") || key.equals("province") || key.equals("city") || key.equals("area")) {
				String id = value.isEmpty() ? null : value;
				if (id != null && place(id) == null) {
					return message("地区有误");
				}
				if (key.equals("country")) {
					me.countryID = id;
				} else if (key.equals("province")) {
					me.provinceID = id;
				} else if (key.equals("city")) {
					me.cityID = id;
				} else {
					me.areaID = id;
				}
			}
		}
		return ok("修改成功");
	}

	static JSONObject chat(User me, String request, Map<String, String> p) throws JSONException {
		User other = users.get(p.getOrDefault("receiveUID", ""));
		JSONArray list = new JSONArray();
		switch (request) {
		case "messageUser":
			Map<String, Chat> last = new LinkedHashMap<>();
			Set<String> unread = new LinkedHashSet<>();
			for (Chat chat : chats) {
				if (chat.from.equals(me.uid) || chat.to.equals(me.uid)) {
					String with = chat.from.equals(me.uid) ? chat.to : chat.from;
					last.remove(with);
					last.put(with, chat);
					if (!chat.read && chat.to.equals(me.uid)) {
						unread.add(with);
					}
				}
			}
			List<String> withs = new ArrayList<>(last.keySet());
			Collections.reverse(withs);
			for (String with : page(withs, p)) {
				User user = users.get(with);
				list.put(json("receiveUID", with, "nickname", user.nickname, "content", last.get(with).content, "messageTime",
						ago(last.get(with).time), "status", unread.contains(with) ? "0" : "1", "headimgurl", user.headimg));
			}
			return json("messageList", list);
		case "messageList":
			if (other == null) {
				return message("用户不存在");
			}
			List<Chat> between = new ArrayList<>();
			for (Chat chat : chats) {
				if ((chat.from.equals(me.uid) && chat.to.equals(other.uid)) || (chat.from.equals(other.uid) && chat.to.equals(me.uid))) {
					between.add(0, chat);
				}
			}
			List<Chat> shown = new ArrayList<>(page(between, p));
			Collections.reverse(shown);
			for (Chat chat : shown) {
				list.put(json("sUID", chat.from, "rUID", chat.to, "headimg", users.get(chat.from).headimg, "content", chat.content,
						"status", chat.read ? "1" : "0", "cteateTime", time(chat.time)));
				chat.read |= chat.to.equals(me.uid);
			}
			return json("messageList", list);
		case "sentMessage":
			String content = p.getOrDefault("content", "").trim();
			if (other == null || other == me || content.isEmpty() || content.length() > 900) {
				return json("status", -1, "message", "发送失败，消息有误");
			}
			if (!privileges(me).contains("向心仪的TA发送消息")) {
				return json("status", -2, "message", "升级VIP后才能给对方发送消息");
			}
			if (!privileges(me).contains("发送消息数量不限制") && today(me, "sent", 0) >= 20) {
				return json("status", -2, "message", "今日发送数量已用完");
			}
			today(me, "sent", 1);
			send(me, other, content);
			return json("status", 1, "message", "发送成功");
		case "getGiftList":
			JSONObject gifts = new JSONObject();
			for (int i = 0; i < GIFTS.length; i++) {
				gifts.put(String.valueOf(i + 1), json(i < 3 ? "price" : "hotspotPrice", GIFT_PRICES[i]));
			}
			return gifts;
		default:
			return message("未知的请求");
		}
	}

	static void send(User from, User to, String content) {
		Chat chat = new Chat();
		chat.from = from.uid;
		chat.to = to.uid;
		chat.content = content;
		chats.add(chat);
	}

	static JSONObject order(User me, String request, Map<String, String> p) throws JSONException {
		String payType = p.getOrDefault("payType", "");
		String item = request.equals("createVIPOrder") ? p.getOrDefault("upgradeLevel", "")
				: request.equals("createHotSpotOrder") ? p.getOrDefault("hotspotNum", "") : p.getOrDefault("giftKey", "");
		int gift = Arrays.asList(GIFTS).indexOf(item);
		User receiver = users.get(p.getOrDefault("receiveUID", ""));
		int quantity = Math.max(1, Integer.parseInt(p.getOrDefault("quantity", "1")));
		Integer money = request.equals("createGiftOrder") ? (gift >= 0 && gift < 3 ? GIFT_PRICES[gift] * quantity : null) : VIP_PRICES.get(item);
		Integer hotspot = request.equals("createGiftOrder") ? (gift >= 3 ? GIFT_PRICES[gift] * quantity : null)
				: request.equals("createVIPOrder") ? HOTSPOT_PRICES.get(item) : null;
		if (request.equals("createHotSpotOrder")) {
			money = HOTSPOT_PRICES.get(item);
		}
		switch (request) {
		case "payRecord":
			List<JSONObject> list = new ArrayList<>();
			for (Record record : records) {
				if ("order".equals(record.kind) && record.uid.equals(me.uid)) {
					list.add(0, json("stateInfo", record.paid ? "已支付" : "待支付", "price", record.price, "code", record.code,
							"subject", record.subject, "createTime", time(record.time)));
				}
			}
			return json("orderList", new JSONArray(page(list, p)));
		case "createVIPOrder":
		case "createHotSpotOrder":
		case "createGiftOrder":
			if (request.equals("createGiftOrder") && (gift < 0 || receiver == null || receiver == me)) {
				return json("status", -1, "message", "礼物或对方有误");
			}
			if (request.equals("createVIPOrder") && item.matches("vip[1-4]") && me.level >= item.charAt(3) - '0') {
				return json("status", -1, "message", "您已是该等级或更高等级的会员");
			}
			Record order = new Record();
			order.uid = me.uid;
			order.kind = "order";
			order.code = String.valueOf(System.currentTimeMillis()) + (100 + new Random().nextInt(900));
			order.subject = request.equals("createGiftOrder") ? "礼物" + item + "x" + quantity : item;
			if (payType.equals("hotspot") && hotspot != null) {
				if (me.hotspot < hotspot) {
					return json("status", -2, "message", "热点不足，请先充值");
				}
				me.hotspot -= hotspot;
				order.paid = true;
				order.price = "热点" + hotspot;
				records.add(order);
				if (request.equals("createGiftOrder")) {
					send(me, receiver, "@gift~" + item + "~" + quantity + "#");
					return json("status", 1, "message", "赠送成功");
				}
				me.level = item.charAt(3) - '0';
				me.vipExpire = Math.max(me.vipExpire, System.currentTimeMillis()) + 30 * DAY;
				return json("status", 1, "message", "升级成功，您已是" + VIPModel.VIP_NAME.get(me.level));
			}
			if (!payType.equals("alipay") || money == null) {
				return json("status", -1, "message", "不支持的支付方式");
			}
			// Amounts count thousandths of a yuan: vip1's 30000 shows as ￥30.0. The orderInfo
			// below carries only out_trade_no, subject and total_amount, with no app_id,
			// biz_content or sign as an Alipay order string would have. The PayTask stub never
			// reads it.
			order.price = "￥" + money / 1000f;
			// No Alipay notify is handled here, so this record keeps paid false. No level, hotspot
			// or gift follows from it, whatever PayTask answers.
			records.add(order);
			return json("status", 1, "message", "订单已创建", "orderInfo", "out_trade_no=" + order.code + "&subject=" + order.subject
					+ "&total_amount=" + money / 1000f);
		default:
			return message("未知的请求");
		}
	}

	static JSONObject money(User me, String request, Map<String, String> p) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		switch (request) {
		case "withdrawRecord":
		case "rewardRecord":
			String kind = request.equals("withdrawRecord") ? "withdraw" : "reward";
			for (Record record : records) {
				if (kind.equals(record.kind) && record.uid.equals(me.uid)) {
					list.add(0, json("stateInfo", record.stateInfo, "typeInfo", record.stateInfo, "count", record.count, "bonus",
							record.bonus, "extraBonus", record.extraBonus, "code", record.code, "type", record.type, "name",
							record.name, "account", record.account, "createTime", time(record.time)));
				}
			}
			return json(kind.equals("withdraw") ? "drawMoneyList" : "rewardList", new JSONArray(page(list, p)));
		case "drawMoneyAlipay":
			if (me.alipayName == null || me.alipayAccount == null) {
				return message("请先填写支付宝信息");
			}
			if (me.money < 1000) {
				return message("奖励金不足1元，暂不能提现");
			}
			Record record = new Record();
			record.uid = me.uid;
			record.kind = "withdraw";
			// Nothing here ever changes this state or pays the money out; only the user's balance
			// is cleared.
			record.stateInfo = "审核中";
			record.count = me.money;
			record.code = String.valueOf(10000000 + new Random().nextInt(90000000));
			record.type = "支付宝";
			record.name = me.alipayName;
			record.account = me.alipayAccount;
			records.add(record);
			me.money = 0;
			return ok("提现申请已提交，请等待审核");
		case "getShareBonus":
			if (today(me, "share", 1) > 1) {
				return message("今天已领取过分享奖励");
			}
			return ok("分享奖励" + reward(me, "分享奖励", 100).count / 1000f + "元已到账");
		default:
			return message("未知的请求");
		}
	}
}
