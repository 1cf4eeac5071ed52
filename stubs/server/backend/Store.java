// Part of the backend replacement (see FoxBackend): everything the app creates, kept in memory, with the
// seed data and the records that several actions answer with.
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import static backend.FoxBackend.flag;
import static backend.FoxBackend.list;
import static backend.FoxBackend.map;
import static backend.FoxBackend.obj;

public class Store {

	public static class User {
		public int id;
		public int type;
		public String account;
		public String password = "";
		public String openId = "";
		public String nick = "";
		public boolean male = true;
		public String logo = "";
		public String openAccount;
		public String openPassword;
		public int coins;
		public List<Integer> tags = new ArrayList<Integer>();
		/** The rest of the profile (updateFoxUserAccount): FUA_Signature, FUA_Birthday, ... */
		public Map<String, Object> profile = obj("FUA_Signature", "", "FUA_Birthday", "", "FUA_Constellation", "", "FUA_Hobby", "",
				"FUA_Tel", "", "FUA_Email", "", "FUA_QQ", "", "FUA_Microblog", "");
		/** The contest profile; null until model_RegisterModelUser. */
		public Model model;
	}

	public static class Model {
		public String name = "";
		public String nick = "";
		public boolean male;
		public String birthday = "";
		public String height = "";
		public String weight = "";
		public String qq = "";
		public String tel = "";
		public String intro = "";
		public List<ModelImg> imgs = new ArrayList<ModelImg>();
		/** Player entry id in the current contest (mcid), 0 when not signed up. */
		public int mcid;
	}

	public static class ModelImg {
		public int id;
		public int partId;
		public String name;
		public Set<Integer> prouds = new HashSet<Integer>();
	}

	public static class Circle {
		public int id;
		public String name;
		public String logo;
		public String introduce;
		public String role;
		public boolean isDefault;
		public boolean recommend;
		public List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
		public Set<Integer> admins = new LinkedHashSet<Integer>();
		public Set<Integer> members = new LinkedHashSet<Integer>();
		public Map<String, Object> seed;
	}

	public static class Topic {
		public int id;
		public int circleId;
		public int uid;
		public int tagId;
		public String title;
		public String content;
		public long date;
		public List<String> imgs = new ArrayList<String>();
		/** recommandType marks: 1 新, 2 热, 3 精. */
		public TreeSet<Integer> marks = new TreeSet<Integer>();
		public boolean top;
	}

	public static class Reply {
		public int id;
		public int topicId;
		public int uid;
		public int toUid;
		/** The reply this one answers, 0 for an answer to the topic. */
		public int parentId;
		public String content;
		public String img = "";
		public long date;
		public boolean valid = true;
	}

	public static class Drip {
		public int id;
		public int uid;
		public String content;
		public double lng;
		public double lat;
		public long date;
		public List<String> imgs = new ArrayList<String>();
		public Set<Integer> favs = new LinkedHashSet<Integer>();
	}

	public static class Comment {
		public int id;
		public int dripId;
		public int from;
		public int to;
		/** The top-level comment this one sits under, 0 for a top-level comment. */
		public int parentId;
		public String content;
		public long date;
	}

	public static class Card {
		public int id;
		public int uid;
		/** Index into seed cardPrizes, decided when the card is given. */
		public int prize;
		public boolean used;
		public long date;
	}

	public final FoxBackend b;
	public final Map<String, Object> seed;
	/** Names (lower case) of the images seed.json points at; served as generated PNGs. */
	public final Set<String> seedImages = new HashSet<String>();
	/** Uploaded files by lower-case name. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<Integer, Circle> circles = new LinkedHashMap<Integer, Circle>();
	public final Map<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();
	public final Map<Integer, Reply> replies = new LinkedHashMap<Integer, Reply>();
	public final Map<Integer, Drip> drips = new LinkedHashMap<Integer, Drip>();
	public final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
	public final Map<Integer, Card> cards = new LinkedHashMap<Integer, Card>();
	/** Stored topics (storeTopic) per user. */
	public final Map<Integer, Set<Integer>> favourites = new LinkedHashMap<Integer, Set<Integer>>();
	public final Map<Integer, Set<Integer>> friends = new LinkedHashMap<Integer, Set<Integer>>();
	/** Claimed task prizes: "uid:taskId:day" (day empty for one-off tasks). */
	public final Set<String> claims = new HashSet<String>();
	/** Won prizes per user (scratch cards that were opened with a prize), each {prize, date}. */
	public final Map<Integer, List<Map<String, Object>>> won = new LinkedHashMap<Integer, List<Map<String, Object>>>();
	/** Flowers "from:to:day" and votes "from:to". */
	public final List<String> flowers = new ArrayList<String>();
	public final Set<String> votes = new HashSet<String>();
	public final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
	/** Uploaded log files: name to text. */
	public final Map<String, String> logcats = new LinkedHashMap<String, String>();

	private int seq = 100;
	private final SecureRandom random = new SecureRandom();
	/** Makes XMPP account names unique per server run, since prosody keeps its accounts (random, not the clock: Robolectric fakes the clock). */
	private final String run = Integer.toString(random.nextInt(Integer.MAX_VALUE), 36);

	Store(FoxBackend b, Map<String, Object> rawSeed) {
		this.b = b;
		this.seed = map(expand(rawSeed));
		for (Object o : list(seed.get("circles"))) {
			Map<String, Object> m = map(o);
			Circle c = new Circle();
			c.id = (Integer) m.get("id");
			c.name = m.get("name").toString();
			c.logo = m.get("logo").toString();
			c.introduce = m.get("introduce").toString();
			c.role = m.get("role").toString();
			c.isDefault = Boolean.TRUE.equals(m.get("isDefault"));
			c.recommend = Boolean.TRUE.equals(m.get("recommend"));
			for (Object t : list(m.get("tags"))) {
				c.tags.add(map(t));
				seq = Math.max(seq, (Integer) map(t).get("id"));
			}
			c.seed = m;
			circles.put(c.id, c);
		}
		for (Object o : list(seed.get("accounts"))) {
			Map<String, Object> m = map(o);
			User u = newUser(m.get("account").toString(), m.get("password").toString(), m.get("nickName").toString());
			u.male = Boolean.TRUE.equals(m.get("male"));
			for (Object cid : list(m.get("manages"))) {
				Circle c = circles.get(cid);
				c.admins.add(u.id);
				c.members.add(u.id);
			}
		}
	}

	/** Strings "@/path" become http://localhost:<port>/path; /img/ paths are remembered as seed images. */
	private Object expand(Object o) {
		if (o instanceof Map) {
			Map<String, Object> m = map(o);
			for (Map.Entry<String, Object> e : m.entrySet()) {
				e.setValue(expand(e.getValue()));
			}
		} else if (o instanceof List) {
			List<Object> l = list(o);
			for (int i = 0; i < l.size(); i++) {
				l.set(i, expand(l.get(i)));
			}
		} else if (o instanceof String && ((String) o).startsWith("@/")) {
			String path = ((String) o).substring(1);
			if (path.startsWith("/img/")) {
				seedImages.add(path.substring(7).toLowerCase());
			}
			return b.url(path);
		}
		return o;
	}

	int next() {
		return ++seq;
	}

	// ---------------------------------------------------------------- users

	/** A new user with an XMPP account of its own (the app registers it on the chat server); joins the default circles. */
	User newUser(String account, String password, String nick) {
		User u = new User();
		u.id = next();
		u.account = account;
		u.password = password;
		u.nick = nick;
		u.openAccount = "u" + u.id + "x" + run;
		u.openPassword = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		users.put(u.id, u);
		for (Circle c : circles.values()) {
			if (c.isDefault) {
				c.members.add(u.id);
			}
		}
		return u;
	}

	User user(Object id) {
		return users.get(Integer.valueOf(id.toString().trim()));
	}

	User byAccount(String account) {
		for (User u : users.values()) {
			if (account.equals(u.account)) {
				return u;
			}
		}
		return null;
	}

	User byOpenAccount(String openAccount) {
		for (User u : users.values()) {
			if (u.openAccount.equalsIgnoreCase(openAccount.trim())) {
				return u;
			}
		}
		return null;
	}

	Set<Integer> friendsOf(int uid) {
		Set<Integer> set = friends.get(uid);
		if (set == null) {
			set = new LinkedHashSet<Integer>();
			friends.put(uid, set);
		}
		return set;
	}

	String logo(int uid) {
		User u = users.get(uid);
		return u == null ? "" : u.logo;
	}

	String nick(int uid) {
		User u = users.get(uid);
		return u == null ? "" : u.nick;
	}

	Map<String, Object> baseUser(User u) {
		return obj("BUA_Id", u.id, "BUA_Account", u.account == null ? "null" : u.account, "BUA_NickName", u.nick,
				"BUA_OpenAccount", u.openAccount, "BUA_OpenPassword", u.openPassword, "BUA_OpenId", u.openId, "BUA_Type", u.type);
	}

	Map<String, Object> foxUser(User u) {
		Map<String, Object> fox = obj("BUA_Id", u.id, "BUA_Account", u.account == null ? "null" : u.account, "FUA_NickName", u.nick,
				"FUA_Logo", u.logo, "FUA_FoxCoin", u.coins, "FUA_Sex", flag(u.male));
		fox.putAll(u.profile);
		return fox;
	}

	Map<String, Object> modelUser(User u) {
		Model m = u.model;
		if (m == null) {
			return obj();
		}
		return obj("BUA_Id", u.id, "MU_Name", m.name, "MU_NickName", m.nick, "MU_Sex", flag(m.male), "MU_BirthDay", m.birthday,
				"MU_Height", m.height, "MU_Weight", m.weight, "MU_QQ", m.qq, "MU_Tel", m.tel, "MU_Intro", m.intro);
	}

	/** The whole login reply, also cached by the app and embedded by the model actions. */
	Map<String, Object> login(User u) {
		return FoxBackend.ok(obj("baseUser", baseUser(u), "isFoxUser", "true", "foxUser", foxUser(u),
				"isModelUser", flag(u.model != null), "modelUser", modelUser(u), "canGet", flag(canGet(u))));
	}

	// ---------------------------------------------------------------- tasks

	/** What the user did that a task counts, today only for a daily task. */
	int count(User u, Map<String, Object> task) {
		String what = task.get("counts").toString();
		String today = Boolean.TRUE.equals(task.get("daily")) ? FoxBackend.day(System.currentTimeMillis()) : null;
		int n = 0;
		if (what.equals("login")) {
			return 1;
		} else if (what.equals("circles")) {
			for (Circle c : circles.values()) {
				n += c.members.contains(u.id) && !c.isDefault ? 1 : 0;
			}
		} else if (what.equals("friends")) {
			n = friendsOf(u.id).size();
		} else if (what.equals("drips")) {
			for (Drip d : drips.values()) {
				n += d.uid == u.id && (today == null || today.equals(FoxBackend.day(d.date))) ? 1 : 0;
			}
		} else if (what.equals("topics")) {
			for (Topic t : topics.values()) {
				n += t.uid == u.id && (today == null || today.equals(FoxBackend.day(t.date))) ? 1 : 0;
			}
		} else if (what.equals("replies")) {
			for (Reply r : replies.values()) {
				n += r.uid == u.id && (today == null || today.equals(FoxBackend.day(r.date))) ? 1 : 0;
			}
		} else if (what.equals("comments")) {
			for (Comment c : comments.values()) {
				n += c.from == u.id && (today == null || today.equals(FoxBackend.day(c.date))) ? 1 : 0;
			}
		}
		return n;
	}

	boolean finished(User u, Map<String, Object> task) {
		return count(u, task) >= (Integer) task.get("target");
	}

	String claimKey(User u, Map<String, Object> task) {
		String day = Boolean.TRUE.equals(task.get("daily")) ? FoxBackend.day(System.currentTimeMillis()) : "";
		return u.id + ":" + task.get("taskId") + ":" + day;
	}

	/** A finished task whose prize is not taken yet. */
	boolean canGet(User u) {
		for (Object o : list(seed.get("tasks"))) {
			if (finished(u, map(o)) && !claims.contains(claimKey(u, map(o)))) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- circles and topics

	boolean isAdmin(int uid, int circleId) {
		Circle c = circles.get(circleId);
		return c != null && c.admins.contains(uid);
	}

	List<Reply> repliesOf(Topic t) {
		List<Reply> list = new ArrayList<Reply>();
		for (Reply r : replies.values()) {
			if (r.topicId == t.id) {
				list.add(r);
			}
		}
		return list;
	}

	/** Topics of a circle, newest first. */
	List<Topic> topicsOf(int circleId) {
		List<Topic> list = new ArrayList<Topic>();
		for (Topic t : topics.values()) {
			if (t.circleId == circleId) {
				list.add(0, t);
			}
		}
		return list;
	}

	String markImg(int mark) {
		return map(map(seed.get("marks")).get(String.valueOf(mark))).get("img").toString();
	}

	String markName(int mark) {
		return map(map(seed.get("marks")).get(String.valueOf(mark))).get("name").toString();
	}

	/** The row of a circle's topic lists (TOPIC). */
	Map<String, Object> topicRow(Topic t) {
		User u = users.get(t.uid);
		List<Object> recommend = new ArrayList<Object>();
		for (int mark : t.marks) {
			recommend.add(obj("imgPath", markImg(mark), "imgType", markName(mark)));
		}
		return obj("id", t.id, "title", t.title, "from", u.nick, "fromId", u.id, "fromSex", flag(u.male),
				"FT_CreateDate", FoxBackend.date(t.date), "replyCount", repliesOf(t).size(), "logo", u.logo,
				"isTop", flag(t.top), "recommandType", new ArrayList<Integer>(t.marks), "recommend", recommend);
	}

	/** The row of the three my-topic lists: recommend is a list of URLs. */
	Map<String, Object> myTopicRow(Topic t) {
		List<Object> recommend = new ArrayList<Object>();
		for (int mark : t.marks) {
			recommend.add(markImg(mark));
		}
		return obj("id", t.id, "fromId", t.uid, "logo", logo(t.uid), "title", t.title, "from", nick(t.uid),
				"forumName", circles.get(t.circleId).name, "FT_CreateDate", FoxBackend.date(t.date),
				"replyCount", repliesOf(t).size(), "recommend", recommend);
	}

	// ---------------------------------------------------------------- drips

	/** DRIP_IMGS: hasValue "true" only with at least one image (the lists open the first at once). */
	Map<String, Object> dripImgs(Drip d) {
		List<Object> imgs = new ArrayList<Object>();
		for (int i = 0; i < d.imgs.size(); i++) {
			imgs.add(obj("id", i + 1, "path", b.img(d.imgs.get(i))));
		}
		return obj("hasValue", flag(imgs.size() > 0), "imgs", imgs);
	}

	/** The comments of a drip, each top-level one with its answers as items. */
	List<Object> dripComments(Drip d) {
		List<Object> list = new ArrayList<Object>();
		for (Comment c : comments.values()) {
			if (c.dripId != d.id || c.parentId != 0) {
				continue;
			}
			List<Object> items = new ArrayList<Object>();
			for (Comment i : comments.values()) {
				if (i.parentId == c.id) {
					items.add(comment(i, "cReplyIsvalid"));
				}
			}
			Map<String, Object> row = comment(c, "pReplyIsvalid");
			row.put("replyCount", items.size());
			row.put("items", items);
			list.add(row);
		}
		return list;
	}

	private Map<String, Object> comment(Comment c, String validKey) {
		return obj("id", c.id, "fromId", c.from, "openAccount", users.get(c.from).openAccount, "logo", logo(c.from),
				"from", nick(c.from), "to", nick(c.to), "content", c.content, "date", FoxBackend.date(c.date), validKey, "true");
	}

	int replyCount(Drip d) {
		int n = 0;
		for (Comment c : comments.values()) {
			n += c.dripId == d.id ? 1 : 0;
		}
		return n;
	}
}
