// Part of the backend replacement (see FoxBackend): sign-in and registration.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.FoxBackend.Action;
import backend.Store.User;

import static backend.FoxBackend.fail;
import static backend.FoxBackend.list;
import static backend.FoxBackend.map;
import static backend.FoxBackend.obj;
import static backend.FoxBackend.ok;

class AccountActions {

	private final FoxBackend b;
	private final Store s;

	AccountActions(FoxBackend b) {
		this.b = b;
		s = b.store;
	}

	void register(Map<String, Action> a) {
		// Phone sign-in (account, password), or QQ / Weibo sign-in (openId, nickName, logoUrl, sex),
		// where an unknown openId becomes a new user.
		a.put("login", r -> {
			User u;
			if (r.has("openId")) {
				u = null;
				for (User x : s.users.values()) {
					if (r.s("openId").equals(x.openId)) {
						u = x;
					}
				}
				if (u == null) {
					u = s.newUser(null, "", r.s("nickName"));
					u.openId = r.s("openId");
					// Weibo ids are digits only, QQ openIds are hex
					u.type = u.openId.matches("[0-9]+") ? 2 : 1;
					u.logo = r.s("logoUrl");
					u.male = Boolean.parseBoolean(r.s("sex"));
				}
			} else {
				u = s.byAccount(r.s("account"));
				if (u == null || !u.password.equals(r.s("password"))) {
					return fail("用户名或密码错误");
				}
			}
			return s.login(u);
		});
		// hasValue "true" means the account is taken
		a.put("isregister", r -> obj("hasValue", FoxBackend.flag(s.byAccount(r.s("account")) != null), "data", obj()));
		a.put("register", r -> {
			if (s.byAccount(r.s("account")) != null) {
				return fail("该账号已被注册");
			}
			User u = s.newUser(r.s("account"), r.s("password"), r.has("nickName") ? r.s("nickName") : r.s("account"));
			return ok(obj("user", s.baseUser(u)));
		});
		a.put("setSex", r -> {
			User u = s.user(r.s("id"));
			u.male = Boolean.parseBoolean(r.s("isMan"));
			return ok(s.foxUser(u));
		});
		a.put("GetTags", r -> {
			List<Object> tags = new ArrayList<Object>();
			for (Object o : list(s.seed.get("userTags"))) {
				Map<String, Object> t = map(o);
				tags.add(obj("id", t.get("id"), "name", t.get("name"), "BT_Icon", t.get("icon")));
			}
			return ok(obj("tags", tags));
		});
		// tagIds as "3, 7, 12"
		a.put("setTags", r -> {
			User u = s.user(r.s("id"));
			u.tags.clear();
			for (String id : r.s("tagIds").split(",")) {
				if (id.trim().length() > 0) {
					u.tags.add(Integer.valueOf(id.trim()));
				}
			}
			return ok();
		});
		// the profile form: FUA_NickName, FUA_Sex and the rest; answers like login
		a.put("updateFoxUserAccount", r -> {
			User u = s.user(r.s("id"));
			u.nick = r.s("FUA_NickName");
			u.male = Boolean.parseBoolean(r.s("FUA_Sex"));
			for (String key : u.profile.keySet()) {
				u.profile.put(key, r.s(key));
			}
			return s.login(u);
		});
		// the head image (multipart, ?id=); answers like login
		a.put("updateFoxUserLogo", r -> {
			User u = s.user(r.s("id"));
			s.files.put(r.fileName.toLowerCase(), r.file);
			u.logo = b.img(r.fileName);
			return s.login(u);
		});
		a.put("updatePassword", r -> {
			User u = s.byAccount(r.s("account"));
			if (u == null) {
				return fail("账号不存在");
			}
			u.password = r.s("password");
			return ok();
		});
	}
}
