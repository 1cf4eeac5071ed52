// Part of the backend replacement (see FoxBackend): circles, their topics and replies.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import backend.FoxBackend.Action;
import backend.FoxBackend.Req;
import backend.Store.Circle;
import backend.Store.Reply;
import backend.Store.Topic;
import backend.Store.User;

import static backend.FoxBackend.fail;
import static backend.FoxBackend.flag;
import static backend.FoxBackend.list;
import static backend.FoxBackend.obj;
import static backend.FoxBackend.ok;
import static backend.FoxBackend.page;

/**
 * Registers the circle actions in the shared action map: circle lists, joining and leaving, circle
 * details and tags, topic lists, pinning and marks, topic detail, replies and uploads. Each
 * handler reads its parameters through the request's s() and i(), reads or changes the shared
 * Store's maps (circles, topics, replies, users, files, favourites), and answers with ok or fail.
 * The private helpers group, reply and floor turn store objects into the rows the lists send.
 * Images come in two steps: publishTopic or submitTopicReply records file names, then a later
 * multipart call stores the bytes in the Store's files map under the lowercased name.
 */
class CircleActions {

	private final FoxBackend b;
	private final Store s;

	CircleActions(FoxBackend b) {
		this.b = b;
		s = b.store;
	}

	/** GROUP: what every circle list reads (des for some lists, introduce for others). */
	private Map<String, Object> group(Circle c, int uid) {
		// Counts the circle's topics whose day, as FoxBackend.day gives it, equals today's; three
		// topics with one posted today give topicCount 3 and todayTopic 1.
		int today = 0;
		List<Topic> topics = s.topicsOf(c.id);
		for (Topic t : topics) {
			today += FoxBackend.day(t.date).equals(FoxBackend.day(System.currentTimeMillis())) ? 1 : 0;
		}
		// The introduction is sent twice, as introduce and as des, so both kinds of list find it.
		return obj("id", c.id, "name", c.name, "logo", c.logo, "introduce", c.introduce, "des", c.introduce,
				"userCount", c.members.size(), "topicCount", topics.size(), "todayTopic", today,
				"isJoin", flag(c.members.contains(uid)), "isDefault", flag(c.isDefault), "tags", c.tags);
	}

	/**
	 * Counts the users whose model is set; sent as modelShowUserCount.
	 */
	private int modelCount() {
		int n = 0;
		for (User u : s.users.values()) {
			n += u.model != null ? 1 : 0;
		}
		return n;
	}

	/**
	 * Without a uid parameter the caller counts as user 0 in every member and admin check.
	 */
	private int uid(Req r) {
		return r.has("uid") ? r.i("uid") : 0;
	}

	private Map<String, Object> reply(Reply r) {
		User u = s.users.get(r.uid);
		Topic t = s.topics.get(r.topicId);
		Reply p = s.replies.get(r.parentId);
		// When no parent reply is found, ischild is false and every p_ field is an empty string;
		// fromisQuanZhu checks admin rights in the topic's circle, not in every circle.
		return obj("id", r.id, "uid", u.id, "from", u.nick, "openAccount", u.openAccount, "logo", u.logo, "sex", flag(u.male),
				"floor", floor(r) + "楼", "date", FoxBackend.date(r.date), "content", r.content, "img", b.img(r.img),
				"isvalid", flag(r.valid), "ischild", flag(p != null), "fromisQuanZhu", flag(s.isAdmin(u.id, t.circleId)),
				"p_from", p == null ? "" : s.nick(p.uid), "p_date", p == null ? "" : FoxBackend.date(p.date),
				"p_floor", p == null ? "" : floor(p) + "楼", "p_content", p == null ? "" : p.content);
	}

	/** The topic itself is floor 1, its replies follow from 2. */
	private int floor(Reply r) {
		// Position in the topic's reply list plus 2, so the first reply (index 0) is floor 2,
		// shown as "2楼".
		return s.repliesOf(s.topics.get(r.topicId)).indexOf(r) + 2;
	}

	void register(Map<String, Action> a) {
		a.put("getDefaultJoinGroups", r -> {
			List<Object> groups = new ArrayList<Object>();
			for (Circle c : s.circles.values()) {
				if (c.isDefault) {
					// Default and recommended lists pass uid 0, so their isJoin is the membership
					// of user 0.
					groups.add(group(c, 0));
				}
			}
			return ok(obj("groups", groups, "modelShowUserCount", modelCount()));
		});
		a.put("getMyGroups", r -> {
			List<Object> groups = new ArrayList<Object>();
			for (Circle c : s.circles.values()) {
				if (c.members.contains(uid(r))) {
					groups.add(group(c, uid(r)));
				}
			}
			return ok(obj("groups", groups, "modelShowUserCount", modelCount()));
		});
		a.put("getRecommandGroups", r -> {
			List<Object> groups = new ArrayList<Object>();
			for (Circle c : s.circles.values()) {
				if (c.recommend) {
					groups.add(group(c, 0));
				}
			}
			return ok(obj("groups", groups));
		});
		a.put("getAllGroups", r -> {
			List<Object> groups = new ArrayList<Object>();
			for (Circle c : s.circles.values()) {
				groups.add(group(c, uid(r)));
			}
			return ok(obj("groups", groups));
		});
		a.put("joinGroup", r -> {
			s.circles.get(r.i("id")).members.add(r.i("uid"));
			return ok();
		});
		// the user leaves, or an admin removes member uid
		a.put("exitGroup", r -> {
			s.circles.get(r.i("id")).members.remove(r.i("uid"));
			return ok();
		});
		a.put("getGroupDetail", r -> {
			Circle c = s.circles.get(r.i("id"));
			List<Object> hot = new ArrayList<Object>();
			for (Topic t : s.topicsOf(c.id)) {
				if (t.top) {
					hot.add(obj("id", t.id, "fromId", t.uid, "title", t.title));
				}
			}
			// Advertisements and sites come from the circle's seed data; each hasValue tells
			// whether its list has entries.
			List<Object> advs = list(c.seed.get("advs"));
			List<Object> sites = list(c.seed.get("sites"));
			Map<String, Object> detail = obj("logo", c.logo, "name", c.name, "description", c.introduce,
					"userCount", c.members.size(), "topicCount", s.topicsOf(c.id).size(),
					"isAdmin", flag(c.admins.contains(uid(r))), "isMember", flag(c.members.contains(uid(r))), "tags", c.tags);
			return ok(obj("detail", detail, "advs", obj("hasValue", flag(advs.size() > 0), "advs", advs),
					"sites", obj("hasValue", flag(sites.size() > 0), "sites", sites),
					"hot", obj("hasValue", flag(hot.size() > 0), "topics", hot)));
		});
		// the manager screen's own view of a circle
		a.put("GetGroupDetail", r -> {
			Circle c = s.circles.get(r.i("id"));
			return ok(obj("name", c.name, "intro", c.introduce, "role", c.role, "tags", c.tags));
		});
		a.put("UpdateCircleInfor", r -> {
			Circle c = s.circles.get(r.i("id"));
			c.name = r.s("gname");
			c.introduce = r.s("intro");
			c.role = r.s("role");
			return ok();
		});
		a.put("AddTag", r -> {
			// The new tag takes its id from the Store's shared counter and is sent back so the
			// client learns it.
			Map<String, Object> tag = obj("id", s.next(), "name", r.s("tagName"));
			s.circles.get(r.i("id")).tags.add(tag);
			return ok(tag);
		});
		a.put("DelTag", r -> {
			int tid = r.i("tid");
			// Removes every tag of circle gid whose id equals tid; the int is boxed to Integer for
			// equals.
			s.circles.get(r.i("gid")).tags.removeIf(t -> t.get("id").equals(tid));
			return ok();
		});
		a.put("GetForumInfo", r -> {
			Circle c = s.circles.get(r.i("id"));
			StringBuilder hosts = new StringBuilder();
			for (int id : c.admins) {
				// Admin nicknames are joined with "、" between them, so two admins give "A、B".
				hosts.append(hosts.length() > 0 ? "、" : "").append(s.nick(id));
			}
			int replies = 0;
			for (Topic t : s.topicsOf(c.id)) {
				// replyCount is the sum of replies over all the circle's topics.
				replies += s.repliesOf(t).size();
			}
			return ok(obj("forumName", c.name, "forumHost", hosts.toString(), "replyCount", replies, "roles", c.role));
		});
		a.put("getGroupUsers", r -> {
			List<Object> users = new ArrayList<Object>();
			for (int id : s.circles.get(r.i("id")).members) {
				users.add(obj("id", id, "logo", s.logo(id), "nickName", s.nick(id)));
			}
			// Only one page of members is sent, while the second argument carries the full count.
			return ok(page(users, r), users.size());
		});
		// pinned topics are listed by getTopTopics and getGroupDetail's hot, and left out here; optional
		// filters: recommandType (a mark) and tid (a circle tag)
		a.put("getGroupTopics", r -> {
			List<Object> rows = new ArrayList<Object>();
			for (Topic t : s.topicsOf(r.i("id"))) {
				// A topic is listed only when it is not pinned, and when it carries the requested
				// mark and tag if either parameter is present.
				if (!t.top && (!r.has("recommandType") || t.marks.contains(r.i("recommandType"))) && (!r.has("tid") || t.tagId == r.i("tid"))) {
					rows.add(s.topicRow(t));
				}
			}
			return ok(obj("topics", page(rows, r)), rows.size());
		});
		a.put("getTopTopics", r -> {
			List<Object> rows = new ArrayList<Object>();
			for (Topic t : s.topicsOf(r.i("id"))) {
				if (t.top) {
					rows.add(s.topicRow(t));
				}
			}
			return ok(obj("topics", rows));
		});
		a.put("TopTopic", r -> {
			Topic t = s.topics.get(r.i("id"));
			int tops = 0;
			// Counts the circle's pinned topics: with five already pinned the request fails, even
			// when the topic asked for is one of them.
			for (Topic x : s.topicsOf(t.circleId)) {
				tops += x.top ? 1 : 0;
			}
			if (tops >= 5) {
				return fail("置顶数量超过5条");
			}
			t.top = true;
			return ok();
		});
		a.put("UnTopTopic", r -> {
			s.topics.get(r.i("id")).top = false;
			return ok();
		});
		a.put("DeleteTopic", r -> {
			int id = r.i("id");
			s.topics.remove(id);
			// Its replies go with the topic, so reply() and floor() never look up a topic that is
			// gone.
			s.replies.values().removeIf(x -> x.topicId == id);
			return ok();
		});
		// recId 1 新, 2 热, 3 精; op=删除 takes the mark away
		a.put("TopicManager", r -> {
			Topic t = s.topics.get(r.i("id"));
			// op "删除" takes mark recId away; any other op adds it.
			if (r.s("op").equals("删除")) {
				t.marks.remove(r.i("recId"));
				return ok(obj("msg", "删除成功"));
			}
			t.marks.add(r.i("recId"));
			return ok(obj("msg", "操作成功"));
		});
		a.put("getTopicDetail", r -> {
			Topic t = s.topics.get(r.i("id"));
			// The only lookup in this class that answers fail when the id is unknown.
			if (t == null) {
				return fail("话题不存在");
			}
			User u = s.users.get(t.uid);
			Circle c = s.circles.get(t.circleId);
			List<Object> marks = new ArrayList<Object>();
			for (int mark : t.marks) {
				marks.add(obj("imgPath", s.markImg(mark)));
			}
			List<Object> imgs = new ArrayList<Object>();
			for (String name : t.imgs) {
				imgs.add(obj("path", b.img(name)));
			}
			return ok(obj("title", t.title, "content", t.content, "date", FoxBackend.date(t.date), "nickName", u.nick,
					"lzId", u.id, "lzSex", flag(u.male), "userLogo", u.logo, "openAccount", u.openAccount,
					"isQuanZhu", flag(c.admins.contains(u.id)), "IsInGroup", flag(c.members.contains(uid(r))),
					"groupName", c.name, "replyCount", s.repliesOf(t).size(), "recommandType", marks, "imgs", imgs));
		});
		// lookhost=1: the author's replies only; lookimg=1: replies with an image only
		a.put("getTopicReply", r -> {
			Topic t = s.topics.get(r.i("id"));
			List<Object> rows = new ArrayList<Object>();
			for (Reply x : s.repliesOf(t)) {
				// Both filters are optional and can be combined: lookhost keeps the author's
				// replies, lookimg keeps those with a non-empty img.
				if ((!r.has("lookhost") || x.uid == t.uid) && (!r.has("lookimg") || x.img.length() > 0)) {
					rows.add(reply(x));
				}
			}
			return ok(page(rows, r), rows.size());
		});
		a.put("storeTopic", r -> {
			Integer uid = r.i("uid");
			// The favourites set for a user is created on first use; being a LinkedHashSet it
			// keeps the order of storing and ignores a tid stored twice.
			if (!s.favourites.containsKey(uid)) {
				s.favourites.put(uid, new LinkedHashSet<Integer>());
			}
			s.favourites.get(uid).add(r.i("tid"));
			return ok();
		});
		a.put("submitTopicReply", r -> {
			Reply x = new Reply();
			x.id = s.next();
			x.topicId = r.i("tid");
			x.uid = r.i("fromId");
			// toId and replyTid are optional and default to 0, which makes a top-level reply.
			x.toUid = r.has("toId") ? r.i("toId") : 0;
			x.parentId = r.has("replyTid") ? r.i("replyTid") : 0;
			x.content = r.s("content");
			// The image name is stored as sent; submitTopicReplyImg later replaces it with the
			// uploaded file's name.
			x.img = r.s("imgName");
			x.date = System.currentTimeMillis();
			s.replies.put(x.id, x);
			List<Object> data = new ArrayList<Object>();
			// The answer is a one-element list holding the new reply's row, in the same shape as
			// getTopicReply's rows.
			data.add(reply(x));
			return ok(data);
		});
		// the photo of reply tid (multipart upload)
		a.put("submitTopicReplyImg", r -> {
			Reply x = s.replies.get(r.i("tid"));
			// The bytes are keyed by the lowercased name, while the reply keeps the name in its
			// original case.
			s.files.put(r.fileName.toLowerCase(), r.file);
			x.img = r.fileName;
			List<Object> data = new ArrayList<Object>();
			data.add(reply(x));
			return ok(data);
		});
		a.put("ShieldingTopicReply", r -> {
			s.replies.get(r.i("id")).valid = false;
			return ok();
		});
		// imgNames "a.jpg,b.jpg," name the files that UploadTopicImgs brings next
		a.put("publishTopic", r -> {
			Topic t = new Topic();
			t.id = s.next();
			t.title = r.s("title");
			t.content = r.s("content");
			t.uid = r.i("uid");
			t.circleId = r.i("gid");
			// tags is a single tag id here; without it the topic has tag 0.
			t.tagId = r.has("tags") ? r.i("tags") : 0;
			t.date = System.currentTimeMillis();
			// "a.jpg,b.jpg," splits into "a.jpg" and "b.jpg"; blank names are skipped and the rest
			// are trimmed.
			for (String name : r.s("imgNames").split(",")) {
				if (name.trim().length() > 0) {
					t.imgs.add(name.trim());
				}
			}
			s.topics.put(t.id, t);
			return ok(obj("id", t.id, "uid", t.uid));
		});
		a.put("UploadTopicImgs", r -> {
			// Only stores the bytes; the link to a topic is the name that publishTopic already
			// recorded in its imgs.
			s.files.put(r.fileName.toLowerCase(), r.file);
			return ok();
		});
	}
}
