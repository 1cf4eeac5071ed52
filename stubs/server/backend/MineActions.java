// Part of the backend replacement (see FoxBackend): the Mine tab (coins, tasks, scratch cards and prizes,
// help, about, version, feedback, my topics) and the app's log upload and adverts.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.FoxBackend.Action;
import backend.Store.Card;
import backend.Store.Reply;
import backend.Store.Topic;
import backend.Store.User;

import static backend.FoxBackend.fail;
import static backend.FoxBackend.flag;
import static backend.FoxBackend.list;
import static backend.FoxBackend.map;
import static backend.FoxBackend.obj;
import static backend.FoxBackend.ok;
import static backend.FoxBackend.page;

class MineActions {

	private static final long DAY = 24L * 3600 * 1000;

	private final Store s;

	MineActions(FoxBackend b) {
		s = b.store;
	}

	/** The task list: section titles (strings) each followed by its tasks. */
	private List<Object> tasks(User u) {
		List<Object> rows = new ArrayList<Object>();
		String section = null;
		for (Object o : list(s.seed.get("tasks"))) {
			Map<String, Object> t = map(o);
			if (!t.get("section").equals(section)) {
				section = t.get("section").toString();
				rows.add(section);
			}
			int target = (Integer) t.get("target");
			rows.add(obj("taskitem", obj("taskId", t.get("taskId"), "taskcode", t.get("taskcode"), "taskName", t.get("taskName"),
					"taskSummary", t.get("taskSummary"), "taskDesc", t.get("taskDesc"),
					"schedule", Math.min(s.count(u, t), target) + "/" + target, "tasklogo", t.get("tasklogo"),
					"isFinish", flag(s.finished(u, t)), "isShow", flag(s.claims.contains(s.claimKey(u, t))), "goods", t.get("goods"))));
		}
		return rows;
	}

	private List<Object> prizes() {
		return list(s.seed.get("cardPrizes"));
	}

	private String validTime(long date) {
		return FoxBackend.day(date + (Integer) s.seed.get("prizeDays") * DAY);
	}

	private List<Map<String, Object>> won(int uid) {
		List<Map<String, Object>> list = s.won.get(uid);
		return list == null ? new ArrayList<Map<String, Object>>() : list;
	}

	private List<Object> myTopicRows(List<Topic> topics) {
		List<Object> rows = new ArrayList<Object>();
		for (Topic t : topics) {
			rows.add(s.myTopicRow(t));
		}
		return rows;
	}

	void register(Map<String, Action> a) {
		a.put("getfubinum", r -> {
			User u = s.user(r.s("id"));
			return ok(obj("foxCoin", u.coins, "canGet", flag(s.canGet(u))));
		});
		a.put("getTaskList", r -> ok(tasks(s.user(r.s("uid")))));
		// takes the prize of a finished task once (coins, or scratch cards) and answers with the task list
		a.put("saveTaskPrize", r -> {
			User u = s.user(r.s("uid"));
			for (Object o : list(s.seed.get("tasks"))) {
				Map<String, Object> t = map(o);
				if (t.get("taskId").equals(r.i("taskid")) && s.finished(u, t) && s.claims.add(s.claimKey(u, t))) {
					for (Object g : list(t.get("goods"))) {
						Map<String, Object> goods = map(g);
						int number = (Integer) goods.get("number");
						if ("true".equals(goods.get("isggcard"))) {
							for (int i = 0; i < number; i++) {
								Card c = new Card();
								c.id = s.next();
								c.uid = u.id;
								c.prize = s.cards.size() % prizes().size();
								c.date = System.currentTimeMillis();
								s.cards.put(c.id, c);
							}
						} else {
							u.coins += number;
						}
					}
				}
			}
			return ok(tasks(u));
		});
		a.put("getRealGoods", r -> {
			List<Object> goods = new ArrayList<Object>();
			for (Map<String, Object> w : won(r.i("id"))) {
				Map<String, Object> prize = map(w.get("prize"));
				if (Boolean.TRUE.equals(prize.get("real"))) {
					long date = (Long) w.get("date");
					goods.add(obj("goodsImg", prize.get("img"), "goodsName", prize.get("name"), "overDate", validTime(date),
							"isReceive", "false", "timeIsOver", flag(System.currentTimeMillis() > date + (Integer) s.seed.get("prizeDays") * DAY)));
				}
			}
			return ok(obj("address", s.seed.get("prizeAddress"), "realGoods", goods));
		});
		// a card carries its prize from the start (name "null" and img "" when it wins nothing)
		a.put("getGuaGuaCardAndOtherVirtualGoods", r -> {
			List<Object> cards = new ArrayList<Object>();
			for (Card c : s.cards.values()) {
				if (c.uid == r.i("id")) {
					Map<String, Object> prize = map(prizes().get(c.prize));
					boolean wins = prize.get("name").toString().length() > 0;
					cards.add(0, obj("id", c.id, "flag", "true", "isUse", flag(c.used), "validTime", validTime(c.date),
							"name", wins ? prize.get("name") : "null", "img", wins ? prize.get("img") : ""));
				}
			}
			List<Object> other = new ArrayList<Object>();
			for (Map<String, Object> w : won(r.i("id"))) {
				Map<String, Object> prize = map(w.get("prize"));
				if (!Boolean.TRUE.equals(prize.get("real"))) {
					other.add(obj("flag", "false", "img", prize.get("img"), "name", prize.get("name"), "validTime", validTime((Long) w.get("date"))));
				}
			}
			return ok(obj("luckyCard", cards, "other", other));
		});
		a.put("saveGuaGuaCardPrize", r -> {
			Card c = s.cards.get(r.i("lrid"));
			if (c == null || c.uid != r.i("uid") || c.used) {
				return fail("刮刮卡已使用");
			}
			c.used = true;
			Map<String, Object> prize = map(prizes().get(c.prize));
			if (prize.get("name").toString().length() > 0) {
				if (!s.won.containsKey(c.uid)) {
					s.won.put(c.uid, new ArrayList<Map<String, Object>>());
				}
				s.won.get(c.uid).add(obj("prize", prize, "date", System.currentTimeMillis()));
			}
			return ok();
		});
		a.put("getGuaGuaCarPrizeInfo", r -> {
			List<Object> rows = new ArrayList<Object>();
			for (Object o : prizes()) {
				if (map(o).get("name").toString().length() > 0) {
					rows.add(obj("goodsImg", map(o).get("img"), "goodsName", map(o).get("name")));
				}
			}
			return ok(rows);
		});
		a.put("getprizeexplain", r -> ok(obj("prizeExplain", s.seed.get("prizeExplain"))));
		a.put("getSysHelp", r -> ok(s.seed.get("help")));
		a.put("aboutUs", r -> ok(s.seed.get("about")));
		// code: the app's versionCode
		a.put("checkVersion", r -> {
			Map<String, Object> v = map(s.seed.get("version"));
			if (r.s("code").matches("[0-9]+") && r.i("code") < (Integer) v.get("code")) {
				return ok(obj("isUpdate", "true", "info", obj("path", v.get("path"), "des", v.get("des"))));
			}
			return ok(obj("isUpdate", "false"));
		});
		a.put("feedback", r -> {
			s.feedback.add(obj("id", r.s("id"), "content", r.s("content"), "qq", r.s("qq"), "tel", r.s("tel"),
					"date", FoxBackend.date(System.currentTimeMillis())));
			return ok();
		});
		// stored topics, last stored first
		a.put("getTopicsCollection", r -> {
			List<Topic> list = new ArrayList<Topic>();
			if (s.favourites.containsKey(r.i("uid"))) {
				for (int tid : s.favourites.get(r.i("uid"))) {
					if (s.topics.containsKey(tid)) {
						list.add(0, s.topics.get(tid));
					}
				}
			}
			return ok(page(myTopicRows(list), r));
		});
		a.put("getPublishTopics", r -> {
			List<Topic> list = new ArrayList<Topic>();
			for (Topic t : s.topics.values()) {
				if (t.uid == r.i("uid")) {
					list.add(0, t);
				}
			}
			return ok(page(myTopicRows(list), r));
		});
		// topics the user replied to, and the user's topics others replied to; latest reply first
		a.put("getTopicsRelationWithMe", r -> {
			int uid = r.i("uid");
			Map<Integer, Topic> seen = new LinkedHashMap<Integer, Topic>();
			List<Reply> all = new ArrayList<Reply>(s.replies.values());
			for (int i = all.size() - 1; i >= 0; i--) {
				Topic t = s.topics.get(all.get(i).topicId);
				if (all.get(i).uid == uid || t.uid == uid) {
					seen.putIfAbsent(t.id, t);
				}
			}
			return ok(page(myTopicRows(new ArrayList<Topic>(seen.values())), r));
		});
		// the app's log files (multipart); the reply has no hasValue
		a.put("SubmitLogcat", r -> {
			s.logcats.put(r.fileName, new String(r.file, StandardCharsets.UTF_8));
			return obj("result", "true", "fileName", r.fileName);
		});
		a.put("getAdvs", r -> {
			List<Object> advs = list(s.seed.get("advs"));
			return ok(obj("advs", advs.subList(0, Math.min(advs.size(), r.has("num") ? r.i("num") : advs.size()))));
		});
	}
}
