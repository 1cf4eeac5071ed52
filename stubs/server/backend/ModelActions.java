// Part of the backend replacement (see FoxBackend): the model contest (model profiles with part photos,
// flowers, votes, likes of a photo, the current match from seed.json).
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.FoxBackend.Action;
import backend.FoxBackend.Req;
import backend.Store.Model;
import backend.Store.ModelImg;
import backend.Store.User;

import static backend.FoxBackend.fail;
import static backend.FoxBackend.failText;
import static backend.FoxBackend.flag;
import static backend.FoxBackend.list;
import static backend.FoxBackend.map;
import static backend.FoxBackend.obj;
import static backend.FoxBackend.ok;
import static backend.FoxBackend.page;

class ModelActions {

	private final FoxBackend b;
	private final Store s;

	ModelActions(FoxBackend b) {
		this.b = b;
		s = b.store;
	}

	private Map<String, Object> match() {
		return map(s.seed.get("match"));
	}

	/** The contest parts in seed order; the first (life photo) is always chosen. */
	private List<Object> parts() {
		return list(s.seed.get("modelParts"));
	}

	private String partName(int partId) {
		for (Object o : parts()) {
			if (map(o).get("id").equals(partId)) {
				return map(o).get("name").toString();
			}
		}
		return "";
	}

	/** A model's photos in part order. */
	private List<ModelImg> imgs(Model m) {
		List<ModelImg> list = new ArrayList<ModelImg>();
		for (Object o : parts()) {
			for (ModelImg i : m.imgs) {
				if (map(o).get("id").equals(i.partId)) {
					list.add(i);
				}
			}
		}
		return list;
	}

	private String lifeImg(Model m) {
		List<ModelImg> imgs = imgs(m);
		return imgs.isEmpty() ? "" : b.img(imgs.get(0).name);
	}

	private int flowers(int uid) {
		int n = 0;
		for (String f : s.flowers) {
			n += f.split(":")[1].equals(String.valueOf(uid)) ? 1 : 0;
		}
		return n;
	}

	private int votes(int uid) {
		int n = 0;
		for (String v : s.votes) {
			n += v.split(":")[1].equals(String.valueOf(uid)) ? 1 : 0;
		}
		return n;
	}

	/** MODEL_ROW; partInfo counts the photos of each part, in part order. */
	private Map<String, Object> row(User u) {
		Model m = u.model;
		List<Object> partInfo = new ArrayList<Object>();
		for (Object o : parts()) {
			int n = 0;
			for (ModelImg i : m.imgs) {
				n += map(o).get("id").equals(i.partId) ? 1 : 0;
			}
			partInfo.add(obj("p_count", n));
		}
		return obj("id", u.id, "lifeImg", lifeImg(m), "name", m.nick, "height", m.height, "weight", m.weight, "intro", m.intro,
				"flowers", flowers(u.id), "voteNumbers", votes(u.id), "partInfo", partInfo);
	}

	/** Model users (or only players) whose name or nickname holds keyString. */
	private List<User> models(Req r, boolean players) {
		List<User> list = new ArrayList<User>();
		for (User u : s.users.values()) {
			if (u.model != null && (!players || u.model.mcid > 0)
					&& (u.model.nick.contains(r.s("keyString").trim()) || u.model.name.contains(r.s("keyString").trim()))) {
				list.add(u);
			}
		}
		return list;
	}

	/** The MU_* fields, the photos named in imgNames ("a.jpg|partId,...") and, with deleteImgs, photos removed. */
	private void save(User u, Req r) {
		if (u.model == null) {
			u.model = new Model();
		}
		Model m = u.model;
		m.name = r.s("MU_Name");
		m.nick = r.s("MU_NickName");
		m.male = Boolean.parseBoolean(r.s("MU_Sex"));
		m.birthday = r.s("MU_BirthDay");
		m.height = r.s("MU_Height");
		m.weight = r.s("MU_Weight");
		m.qq = r.s("MU_QQ");
		m.tel = r.s("MU_Tel");
		m.intro = r.s("MU_Intro");
		for (String id : r.s("deleteImgs").split(",")) {
			m.imgs.removeIf(i -> String.valueOf(i.id).equals(id.trim()));
		}
		for (String item : r.s("imgNames").split(",")) {
			if (item.contains("|")) {
				ModelImg i = new ModelImg();
				i.id = s.next();
				i.name = item.substring(0, item.indexOf('|')).trim();
				i.partId = Integer.parseInt(item.substring(item.indexOf('|') + 1).trim());
				m.imgs.add(i);
			}
		}
	}

	/** data.user: the model profile plus the whole login reply as a string (the app caches it). */
	private Map<String, Object> userReply(User u) {
		Map<String, Object> user = s.modelUser(u);
		user.put("userLoginInfo", FoxBackend.json(s.login(u)));
		return ok(obj("user", user));
	}

	void register(Map<String, Action> a) {
		a.put("model_GetModelAdvs", r -> ok(s.seed.get("modelAdvs")));
		// all model users, most flowers first
		a.put("model_GetHomeRanking", r -> {
			List<User> list = models(r, false);
			list.sort((x, y) -> flowers(y.id) - flowers(x.id));
			List<Object> rows = new ArrayList<Object>();
			for (User u : page(list, r)) {
				rows.add(row(u));
			}
			return ok(obj("Info", rows), list.size());
		});
		a.put("model_GetMatchDetail", r -> ok(obj("introduce", match().get("introduce"), "notices", match().get("notices"))));
		a.put("model_GetFirstMatchAdv", r -> {
			List<Object> steps = new ArrayList<Object>();
			for (Object o : list(match().get("steps"))) {
				steps.add(obj("mid", match().get("id"), "stepName", map(o).get("stepName"), "timeSpace", map(o).get("timeSpace")));
			}
			User u = r.has("uid") ? s.user(r.s("uid")) : null;
			return ok(obj("steps", steps, "currStep", match().get("currStep"), "isFinish", flag(Boolean.TRUE.equals(match().get("isFinish"))),
					"isPlayer", flag(u != null && u.model != null && u.model.mcid > 0)));
		});
		// a model user enters the current match
		a.put("model_DirectApplication", r -> {
			User u = s.user(r.s("BUA_Id"));
			if (u.model == null) {
				return failText("请先填写模特资料");
			}
			if (u.model.mcid == 0) {
				u.model.mcid = s.next();
			}
			return ok();
		});
		// the players of the current match, most votes first
		a.put("model_GetProudList", r -> {
			List<User> list = models(r, true);
			list.sort((x, y) -> votes(y.id) - votes(x.id));
			List<Object> rows = new ArrayList<Object>();
			for (User u : page(list, r)) {
				rows.add(row(u));
			}
			return ok(obj("Info", rows), list.size());
		});
		// the players ranked by votes, with the seed rewards by rank
		a.put("model_GetCompetitionResults", r -> {
			List<User> list = models(r, true);
			list.sort((x, y) -> votes(y.id) - votes(x.id));
			List<Object> rewards = list(match().get("rewards"));
			List<Object> rows = new ArrayList<Object>();
			for (int i = 0; i < list.size(); i++) {
				Model m = list.get(i).model;
				rows.add(obj("id", list.get(i).id, "img_url", lifeImg(m), "nickName", m.nick, "height", m.height, "weight", m.weight,
						"intro", m.intro, "reward", i < rewards.size() ? rewards.get(i) : "", "level", i + 1));
			}
			return ok(obj("data", rows));
		});
		// isChecked is a JSON boolean here
		a.put("model_GetModelPart", r -> {
			List<Object> rows = new ArrayList<Object>();
			for (Object o : parts()) {
				rows.add(obj("id", map(o).get("id"), "name", map(o).get("name"), "isChecked", false));
			}
			return ok(rows);
		});
		// isSignup: also enter the current match
		a.put("model_RegisterModelUser", r -> {
			User u = s.user(r.s("BUA_Id"));
			save(u, r);
			if (Boolean.parseBoolean(r.s("isSignup")) && u.model.mcid == 0) {
				u.model.mcid = s.next();
			}
			return userReply(u);
		});
		a.put("model_UploadPartImgs", r -> {
			s.files.put(r.fileName.toLowerCase(), r.file);
			return ok();
		});
		a.put("model_GetModelUserInfo", r -> {
			User u = s.user(r.s("uid"));
			if (u.model == null) {
				return fail("不是模特用户");
			}
			List<Object> pImgs = new ArrayList<Object>();
			for (Object o : parts()) {
				List<Object> partImgs = new ArrayList<Object>();
				for (ModelImg i : u.model.imgs) {
					if (map(o).get("id").equals(i.partId)) {
						partImgs.add(obj("pId", i.partId, "partName", partName(i.partId), "path", b.img(i.name), "partImgId", i.id));
					}
				}
				pImgs.add(obj("partImgs", partImgs));
			}
			return ok(obj("mcid", u.model.mcid, "result", obj("pImgs", pImgs)));
		});
		a.put("model_EditModelUserInfo", r -> {
			User u = s.user(r.s("BUA_Id"));
			save(u, r);
			return userReply(u);
		});
		// isPlayer: votes, else flowers; canProud per photo for currentUser
		a.put("model_GetPersonnalImgInfo", r -> {
			User u = s.user(r.s("u_id"));
			int me = r.i("currentUser");
			boolean player = Boolean.parseBoolean(r.s("isPlayer"));
			List<Object> imgs = new ArrayList<Object>();
			for (ModelImg i : u.model == null ? new ArrayList<ModelImg>() : imgs(u.model)) {
				imgs.add(obj("img_id", i.id, "img_url", b.img(i.name), "partName", partName(i.partId), "imgProudCounts", i.prouds.size(),
						"canProud", flag(!i.prouds.contains(me))));
			}
			boolean can = player ? !s.votes.contains(me + ":" + u.id) : !s.flowers.contains(me + ":" + u.id + ":" + FoxBackend.day(System.currentTimeMillis()));
			return ok(obj("canSendFlowerOrVote", flag(can), "flowerCounts", player ? votes(u.id) : flowers(u.id), "imgs", imgs));
		});
		// one flower a day from a user to a model
		a.put("model_SaveFlower", r -> {
			String key = r.s("from_id") + ":" + r.s("id") + ":" + FoxBackend.day(System.currentTimeMillis());
			if (s.flowers.contains(key)) {
				return failText("今天已经送过花了");
			}
			s.flowers.add(key);
			return ok();
		});
		// one vote from a user to a player
		a.put("model_VoteTicket", r -> {
			User u = s.user(r.s("id"));
			if (u.model == null || u.model.mcid == 0) {
				return failText("该用户没有参赛");
			}
			if (!s.votes.add(r.s("from_id") + ":" + r.s("id"))) {
				return failText("您已经投过票了");
			}
			return ok();
		});
		// one like from a user to a photo
		a.put("model_SaveProud", r -> {
			for (ModelImg i : s.user(r.s("to_id")).model.imgs) {
				if (i.id == r.i("img_id")) {
					return i.prouds.add(r.i("from_id")) ? ok() : failText("您已经赞过了");
				}
			}
			return failText("照片不存在");
		});
	}
}
