// Part of the backend replacement (see FoxBackend): drips (点滴) with likes and comments, friends, users
// and search.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import backend.FoxBackend.Action;
import backend.Store.Comment;
import backend.Store.Drip;
import backend.Store.Topic;
import backend.Store.User;

import static backend.FoxBackend.fail;
import static backend.FoxBackend.flag;
import static backend.FoxBackend.obj;
import static backend.FoxBackend.ok;
import static backend.FoxBackend.page;

/**
 * Registers the drip, like, comment, friend, user-lookup and search actions in the shared action
 * map. Each handler reads request values through r and reads or changes the Store taken from the
 * backend at construction, the same store the other action classes use. Replies are built with
 * obj, ok, fail and page. Drip lists start from drips(), newest first, and are then filtered,
 * re-sorted or paged.
 */
class DripActions {

	private final FoxBackend b;
	private final Store s;

	DripActions(FoxBackend b) {
		this.b = b;
		s = b.store;
	}

	/** Drips newest first. */
	private List<Drip> drips() {
		// Copies the values so sorting leaves the store's map alone; comparing y before x puts the
		// larger timestamp, the newer drip, first.
		List<Drip> list = new ArrayList<Drip>(s.drips.values());
		list.sort((x, y) -> Long.compare(y.date, x.date));
		return list;
	}

	/** Great-circle distance in km. */
	private static double km(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		// Haversine formula with an Earth radius of 6371 km. For example, one degree of latitude
		// at the same longitude gives 2*6371*asin(sin(0.5°)), about 111.2 km.
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	/** DRIP_DETAIL: what getDaily and replyDaily answer with. */
	private Map<String, Object> detail(Drip d) {
		User u = s.users.get(d.uid);
		List<Object> favs = new ArrayList<Object>();
		for (int id : d.favs) {
			favs.add(obj("id", id, "logo", s.logo(id)));
		}
		List<Object> commons = s.dripComments(d);
		// Wrapped in ok here, so callers return it as the whole reply.
		return ok(obj("uid", u.id, "openAccount", u.openAccount, "nickName", u.nick, "sex", flag(u.male), "logo", u.logo,
				"content", d.content, "time", FoxBackend.date(d.date), "imgs", s.dripImgs(d),
				"favs", obj("hasValue", flag(favs.size() > 0), "favs", favs),
				"comments", obj("hasValue", flag(commons.size() > 0), "commons", commons)));
	}

	private Map<String, Object> userRow(User u) {
		return obj("id", u.id, "uid", u.id, "nickName", u.nick, "openAccount", u.openAccount, "logo", u.logo);
	}

	private List<Object> searchUsers(String key) {
		List<Object> rows = new ArrayList<Object>();
		for (User u : s.users.values()) {
			// Nickname match is a substring match, phone account an exact one; an empty key
			// matches every user, since any nickname contains the empty string.
			if (u.nick.contains(key) || key.equals(u.account)) {
				rows.add(obj("id", u.id, "account", u.nick, "logo", u.logo, "sex", flag(u.male)));
			}
		}
		return rows;
	}

	private List<Object> searchTopics(String key) {
		List<Object> rows = new ArrayList<Object>();
		for (Topic t : s.topics.values()) {
			if (t.title.contains(key) || t.content.contains(key)) {
				// Each match is inserted at the front, so rows come out in the reverse of the
				// topics map's iteration order.
				rows.add(0, obj("topicid", t.id, "id", t.id, "userId", t.uid, "logo", s.logo(t.uid), "topic", t.title,
						"user", s.nick(t.uid), "date", FoxBackend.date(t.date), "replyCount", s.repliesOf(t).size()));
			}
		}
		return rows;
	}

	/** sex is "1" for male here. */
	private List<Object> searchDrips(String key) {
		List<Object> rows = new ArrayList<Object>();
		// drips() gives newest first, so drip search results stay newest first.
		for (Drip d : drips()) {
			if (d.content.contains(key)) {
				User u = s.users.get(d.uid);
				rows.add(obj("id", d.id, "logo", u.logo, "user", u.nick, "content", d.content, "date", FoxBackend.date(d.date),
						"sex", u.male ? "1" : "0"));
			}
		}
		return rows;
	}

	void register(Map<String, Action> a) {
		// nearest first from lng/lat; drips carry no visibility setting (publishDaily sends none), so all are listed
		a.put("getNearbyDaily", r -> {
			double lng = r.d("lng");
			double lat = r.d("lat");
			List<Drip> all = drips();
			// The comparator recomputes both distances on every comparison. The sort is stable, so
			// drips at equal distance keep their newest-first order.
			all.sort((x, y) -> Double.compare(km(lng, lat, x.lng, x.lat), km(lng, lat, y.lng, y.lat)));
			List<Object> rows = new ArrayList<Object>();
			for (Drip d : page(all, r)) {
				User u = s.users.get(d.uid);
				double km = km(lng, lat, d.lng, d.lat);
				rows.add(obj("id", d.id, "uid", u.id, "account", u.nick, "sex", flag(u.male),
						"distance", km < 1 ? Math.round(km * 1000) + "m" : String.format("%.1fkm", km),
						"date", FoxBackend.date(d.date), "replyCount", s.replyCount(d), "content", d.content, "logo", u.logo,
						"imgs", s.dripImgs(d)));
			}
			// The count is of all drips, not of the page, so the app can tell how many pages there
			// are.
			return ok(rows, all.size());
		});
		// date: "今天", else day then month ("2612月": the app shows 2 characters large)
		a.put("getPersonalDailyLog", r -> {
			List<Object> rows = new ArrayList<Object>();
			String today = FoxBackend.day(System.currentTimeMillis());
			for (Drip d : drips()) {
				if (d.uid == r.i("id")) {
					// Dates are compared as day strings from FoxBackend.day, so any drip from
					// today reads "今天". The day is zero-padded, so 5 March gives "053月".
					String date = today.equals(FoxBackend.day(d.date)) ? "今天" : new SimpleDateFormat("ddM月").format(new Date(d.date));
					// Only the first image is sent, as the thumbnail; isPhoto is false and img
					// empty when there are none.
					rows.add(obj("id", d.id, "isPhoto", flag(d.imgs.size() > 0), "img", d.imgs.size() > 0 ? b.img(d.imgs.get(0)) : "",
							"content", d.content, "replyCounts", s.replyCount(d), "date", date));
				}
			}
			return ok(page(rows, r), rows.size());
		});
		// uid: the page owner, id: me
		a.put("getDailyHomeUser", r -> {
			User u = s.user(r.s("uid"));
			// Without id, the viewer is not known and isMyFriend is false.
			boolean friend = r.has("id") && s.friendsOf(r.i("id")).contains(u.id);
			return ok(obj("openAccount", u.openAccount, "logo", u.logo, "nickName", u.nick, "isMyFriend", flag(friend)));
		});
		a.put("getDaily", r -> {
			Drip d = s.drips.get(r.i("id"));
			return d == null ? fail("点滴不存在") : detail(d);
		});
		// one like per user and drip
		a.put("setFavour", r -> {
			Drip d = s.drips.get(r.i("lid"));
			// add returns false when the uid is already among the drip's likes, which becomes the
			// "already liked" failure.
			if (!d.favs.add(r.i("uid"))) {
				return fail("已经赞过了");
			}
			return ok();
		});
		// a comment on the drip, or with replyId an answer under that comment; answers with the whole drip
		a.put("replyDaily", r -> {
			Comment c = new Comment();
			c.id = s.next();
			c.dripId = r.i("lid");
			c.from = r.i("from");
			// Without to, the comment is addressed to the drip's author.
			c.to = r.has("to") ? r.i("to") : s.drips.get(c.dripId).uid;
			if (r.has("replyId")) {
				Comment parent = s.comments.get(r.i("replyId"));
				// Threads are kept one level deep. Under comment 10 (no parent), an answer to 10
				// and an answer to that answer both get parentId 10.
				c.parentId = parent.parentId != 0 ? parent.parentId : parent.id;
			}
			c.content = r.s("content");
			c.date = System.currentTimeMillis();
			s.comments.put(c.id, c);
			return detail(s.drips.get(c.dripId));
		});
		a.put("deleteMyDribs", r -> {
			int id = r.i("id");
			s.drips.remove(id);
			// Removes the drip's comments with it, so no comment points at a drip that is gone.
			s.comments.values().removeIf(c -> c.dripId == id);
			return ok();
		});
		// my drips and my friends'
		a.put("getMyFriendDaily", r -> {
			int me = r.i("id");
			List<Drip> mine = new ArrayList<Drip>();
			for (Drip d : drips()) {
				if (d.uid == me || s.friendsOf(me).contains(d.uid)) {
					mine.add(d);
				}
			}
			List<Object> rows = new ArrayList<Object>();
			for (Drip d : page(mine, r)) {
				User u = s.users.get(d.uid);
				List<Object> commons = s.dripComments(d);
				rows.add(obj("id", d.id, "mfId", u.id, "friendName", u.nick, "friendLogo", u.logo, "sex", flag(u.male),
						"content", d.content, "date", FoxBackend.date(d.date), "imgs", s.dripImgs(d),
						"comments", obj("hasValue", flag(commons.size() > 0), "commons", commons)));
			}
			// The total counts my drips and my friends' drips before paging.
			return ok(rows, mine.size());
		});
		a.put("getDailyReply", r -> ok(s.dripComments(s.drips.get(r.i("id")))));
		// imgNames "a.jpg,b.jpg," name the files that uploadDailyImgs brings next
		a.put("publishDaily", r -> {
			Drip d = new Drip();
			d.id = s.next();
			d.uid = r.i("uid");
			d.content = r.s("content");
			d.lng = r.d("lng");
			d.lat = r.d("lat");
			d.date = System.currentTimeMillis();
			List<Object> imgs = new ArrayList<Object>();
			// Blank names between commas are skipped. The image paths are built from the names
			// alone, before uploadDailyImgs stores the files.
			for (String name : r.s("imgNames").split(",")) {
				if (name.trim().length() > 0) {
					d.imgs.add(name.trim());
					imgs.add(obj("path", b.img(name.trim())));
				}
			}
			s.drips.put(d.id, d);
			return ok(obj("log", obj("DRL_Id", d.id, "DRL_Content", d.content), "imgs", imgs));
		});
		a.put("uploadDailyImgs", r -> {
			// Stored under the lower-cased file name, as updateFoxUserLogo also does.
			s.files.put(r.fileName.toLowerCase(), r.file);
			return ok();
		});

		a.put("get_friend", r -> {
			List<Object> rows = new ArrayList<Object>();
			for (int id : s.friendsOf(r.i("uid"))) {
				rows.add(userRow(s.users.get(id)));
			}
			return ok(rows);
		});
		// openAccounts "a,b,c"
		a.put("getUserInfo", r -> {
			List<Object> rows = new ArrayList<Object>();
			// Accounts with no matching user are left out silently, so the reply can be shorter
			// than the list.
			for (String account : r.s("openAccounts").split(",")) {
				User u = s.byOpenAccount(account);
				if (u != null) {
					rows.add(userRow(u));
				}
			}
			return ok(rows);
		});
		// a friend request accepted over XMPP: id is me, fopenAccount the requester
		a.put("add_friend", r -> {
			User me = s.user(r.s("id"));
			User other = s.byOpenAccount(r.s("fopenAccount"));
			if (other == null) {
				return fail("用户不存在");
			}
			// Added on both sides, so either user's friend list shows the other.
			s.friendsOf(me.id).add(other.id);
			s.friendsOf(other.id).add(me.id);
			return ok();
		});
		a.put("getpersonalInfo", r -> {
			User u = s.user(r.s("id"));
			boolean friend = r.has("myId") && s.friendsOf(r.i("myId")).contains(u.id);
			Map<String, Object> info = s.foxUser(u);
			// Drops the internal keys of the foxUser map and adds account and openAccount. Users
			// without a phone account, such as those made by QQ or Weibo sign-in, get the text
			// "null".
			info.remove("BUA_Id");
			info.remove("BUA_Account");
			info.remove("FUA_FoxCoin");
			info.put("account", u.account == null ? "null" : u.account);
			info.put("openAccount", u.openAccount);
			info.put("isMyFriend", flag(friend));
			return ok(info);
		});
		// users by nickname (or exact phone), topics by title or text, drips by text
		a.put("search", r -> {
			String key = r.s("keyString");
			// The same page values are applied to each of the three lists separately.
			return ok(obj("users", page(searchUsers(key), r), "topics", page(searchTopics(key), r), "logs", page(searchDrips(key), r)));
		});
		a.put("searchUser", r -> {
			List<Object> rows = searchUsers(r.s("keyString"));
			// hasValue reflects all matches, not only those on the requested page.
			return obj("hasValue", flag(rows.size() > 0), "data", page(rows, r));
		});
		a.put("searchTopics", r -> {
			List<Object> rows = searchTopics(r.s("keyString"));
			return obj("hasValue", flag(rows.size() > 0), "data", page(rows, r));
		});
		a.put("searchDailys", r -> {
			List<Object> rows = searchDrips(r.s("keyString"));
			return obj("hasValue", flag(rows.size() > 0), "data", page(rows, r));
		});
	}
}
