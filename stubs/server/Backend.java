// Stand-in for the app's backend (the *.example hosts): its state and API endpoints. See the class comment.
package server;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in for the app's backend: the state and the API endpoints (what the app's *.example hosts
 * answer). Users are known by the request's user_id (or the phone they bound); money is kept in
 * cents. Everything a reply holds is computed from the requests seen so far and the catalogue
 * (stubs/server/catalogue.json). Server.java carries it over HTTP/HTTPS.
 */
class Backend {

	static final long DAY = 24L * 3600 * 1000;

	static class Income { long time, cents; String name, icon; }
	static class Withdrawal { long time, cents; int type; }
	static class Task { Map<String, Object> ad; int status; long updated; }
	static class AppSign { int count; long lastDay = -1; }

	static class User {
		String code, phone = "";
		long created, bound, balance, income, withdrawn, lastIncome, lastWithdrawal, contributed;
		User master;
		final List<User> apprentices = new ArrayList<>();
		final List<Income> incomes = new ArrayList<>();
		final List<Withdrawal> withdrawals = new ArrayList<>();
		final Map<String, Task> tasks = new LinkedHashMap<>();
		final Set<Long> signDays = new HashSet<>();
		final Map<String, AppSign> appSigns = new HashMap<>();
		final Map<String, Long> clicks = new HashMap<>();
		final Map<Integer, String[]> accounts = new LinkedHashMap<>();
		String name() { return "用户" + code; }
		String avatar() { return "http://img.app.example/avatar/" + code + ".png"; }
		int doneTasks() {
			int n = 0;
			for (Task t : tasks.values()) n += t.status == 6 ? 1 : 0;
			return n;
		}
	}

	final Map<String, Object> rewards;
	final List<Map<String, Object>> ads;
	final Map<String, User> users = new LinkedHashMap<>(), byCode = new HashMap<>(), byPhone = new HashMap<>();
	final SecureRandom random = new SecureRandom();
	long dayOffset;

	@SuppressWarnings("unchecked")
	Backend(Map<String, Object> catalogue) {
		rewards = (Map<String, Object>) catalogue.get("rewards");
		ads = (List<Map<String, Object>>) catalogue.get("ads");
	}

	long now() { return System.currentTimeMillis() + dayOffset * DAY; }
	long today() { return day(now()); }
	static long day(long t) { return (t + TimeZone.getDefault().getOffset(t)) / DAY; }
	long cents(String rewardKey) { return toCents(rewards.get(rewardKey)); }
	int count(String rewardKey) { return ((Number) rewards.get(rewardKey)).intValue(); }
	static long toCents(Object yuan) { return new BigDecimal(String.valueOf(yuan)).movePointRight(2).longValue(); }
	static BigDecimal yuan(long cents) { return BigDecimal.valueOf(cents, 2); }

	Map<String, Object> ad(String adId) {
		for (Map<String, Object> ad : ads) if (String.valueOf(ad.get("ad_id")).equals(adId)) return ad;
		return null;
	}

	User user(String id) {
		User u = users.get(id);
		if (u == null) u = byPhone.get(id);
		if (u == null) {
			u = new User();
			u.created = now();
			do {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 6; i++) sb.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
				u.code = sb.toString();
			} while (byCode.containsKey(u.code));
			users.put(id, u);
			byCode.put(u.code, u);
		}
		return u;
	}

	/** Credits the balance and writes an income record; the master gets his share of shared income. */
	void credit(User u, long cents, String name, String icon, boolean shared) {
		Income in = new Income();
		in.time = now();
		in.cents = cents;
		in.name = name;
		in.icon = icon;
		u.incomes.add(in);
		u.balance += cents;
		u.income += cents;
		u.lastIncome = cents;
		long share = yuan(cents).multiply(new BigDecimal(String.valueOf(rewards.get("master_share")))).movePointRight(2).longValue();
		if (shared && u.master != null && share > 0) {
			u.contributed += share;
			credit(u.master, share, "徒弟" + u.name() + "贡献", u.avatar(), false);
		}
	}

	static Map<String, Object> reply(int code, String info) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("code", code);
		if (info != null) m.put("info", info);
		return m;
	}

	static String str(Map<String, Object> req, String key) {
		Object v = req.get(key);
		if (v instanceof BigDecimal) return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		return v == null ? "" : String.valueOf(v);
	}

	static int num(Map<String, Object> req, String key, int def) {
		try {
			return new BigDecimal(str(req, key).trim()).intValue();
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** begin_num is the 1-based first row, end_num the page size; rows come newest first. */
	static <T> List<T> page(List<T> oldestFirst, int begin, int size) {
		List<T> rows = new ArrayList<>(oldestFirst);
		Collections.reverse(rows);
		int from = Math.max(begin, 1) - 1, to = Math.min(rows.size(), from + Math.max(Math.min(size, 100), 1));
		return from >= rows.size() ? new ArrayList<T>() : rows.subList(from, to);
	}

	static final Set<String> PATHS = new HashSet<>(java.util.Arrays.asList("/apiAd/show", "/apiAd/download", "/apiTask/task",
			"/apiTask/status", "/apiSign/join", "/apiTask/click", "/apiUserSign/join", "/apiUserSign/showTips", "/api2/appren_master",
			"/api2/moeny_summary", "/api2/moeny_withdraw", "/api2/moeny_withdraw_list", "/api2/moeny_income_list", "/api2/task_list",
			"/api2/appren_list", "/api2/message_verification", "/api2/rank_income", "/api2/rank_apprentice"));

	/** Answers one API path with the decrypted request; the result is an object or (appren_list) an array. */
	synchronized Object handle(String path, Map<String, Object> req) {
		String userId = str(req, "user_id");
		if (userId.isEmpty()) return reply(401, "未登录");
		User u = user(userId);
		switch (path) {
		case "/apiAd/show": return adList(false, 1, ads.size());
		case "/apiAd/download": return req.containsKey("offset") || req.containsKey("pageSize")
				? adList(true, num(req, "offset", 0) + 1, num(req, "pageSize", 15))
				: adList(true, num(req, "begin_num", 1), num(req, "end_num", 15));
		case "/apiTask/task": return startTask(u, str(req, "task_id"));
		case "/apiTask/status": return taskStatus(u, str(req, "task_id"), num(req, "status", 0));
		case "/apiSign/join": return appSign(u, str(req, "task_id"));
		case "/apiTask/click": return click(u, str(req, "task_id"));
		case "/apiUserSign/join": return userSign(u);
		case "/apiUserSign/showTips": return signTips(u);
		case "/api2/appren_master": return bindMaster(u, str(req, "master_code").trim());
		case "/api2/moeny_summary": return summary(u);
		case "/api2/moeny_withdraw": return withdraw(u, req);
		case "/api2/moeny_withdraw_list": return withdrawList(u, num(req, "begin_num", 1), num(req, "end_num", 10));
		case "/api2/moeny_income_list": return incomeList(u, num(req, "begin_num", 1), num(req, "end_num", 10));
		case "/api2/task_list": return taskList(u, num(req, "begin_num", 1), num(req, "end_num", 10));
		case "/api2/appren_list": return apprenticeList(u, num(req, "begin_num", 1), num(req, "end_num", 10));
		case "/api2/message_verification": return bindPhone(u, str(req, "phone").trim(), str(req, "master_code").trim());
		case "/api2/rank_income": return rank(u, true, num(req, "begin_num", 1), num(req, "end_num", 10));
		case "/api2/rank_apprentice": return rank(u, false, num(req, "begin_num", 1), num(req, "end_num", 10));
		default: throw new IllegalArgumentException(path);
		}
	}

	/** Download tasks (op 1, 2) only for /apiAd/download; all ads for /apiAd/show. */
	Map<String, Object> adList(boolean cpd, int begin, int size) {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> ad : ads) {
			int op = ((Number) ad.get("ad_op_type")).intValue();
			if (cpd && op != 1 && op != 2) continue;
			Map<String, Object> row = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ad.entrySet()) {
				String k = e.getKey();
				if (k.startsWith("file_")) continue;
				boolean encoded = k.equals("ad_adwords") || k.equals("ad_download") || k.equals("ad_name")
						|| k.equals("ad_searchword") || k.equals("ad_sort_name") || k.equals("ad_tip");
				row.put(k, encoded ? Server.urlEncode(String.valueOf(e.getValue())) : e.getValue());
			}
			if (ad.containsKey("file_kb")) row.put("ad_size", String.format("%.1fMB", Server.apk(ad).length / 1048576.0));
			if (ad.containsKey("ad_num")) row.put("ad_remain", String.valueOf(Math.max(0, num(ad, "ad_num", 0) - takers(String.valueOf(ad.get("ad_id"))))));
			Map<String, Object> notify = new LinkedHashMap<>();
			for (String event : new String[] {"show", "click", "download", "install"}) {
				notify.put(event, Collections.singletonList("http://api.tasks.example/track/" + event + "/" + ad.get("ad_id")));
			}
			row.put("notify", notify);
			list.add(row);
		}
		Map<String, Object> r = reply(200, null);
		r.put("list", page(reversed(list), begin, size));
		return r;
	}

	static <T> List<T> reversed(List<T> list) {
		List<T> r = new ArrayList<>(list);
		Collections.reverse(r);
		return r;
	}

	int takers(String adId) {
		int n = 0;
		for (User u : users.values()) n += u.tasks.containsKey(adId) ? 1 : 0;
		return n;
	}

	Map<String, Object> startTask(User u, String adId) {
		Map<String, Object> ad = ad(adId);
		if (ad == null) return reply(404, "任务不存在");
		Task t = u.tasks.get(adId);
		if (t != null && t.status == 6) {
			// a group task (op 8) may be done once a day; the others once
			boolean daily = ((Number) ad.get("ad_op_type")).intValue() == 8;
			if (!daily || day(t.updated) == today()) return reply(400, "任务已完成");
			t.status = 1;
			t.updated = now();
			return reply(200, "任务已领取");
		}
		if (t != null) {
			if (t.status == 4) t.status = 1;
			t.updated = now();
			return reply(200, "任务已领取");
		}
		if (ad.containsKey("ad_num") && takers(adId) >= num(ad, "ad_num", 0)) return reply(400, "任务已被领完");
		t = new Task();
		t.ad = ad;
		t.status = 1;
		t.updated = now();
		u.tasks.put(adId, t);
		credit(u, cents("task_start"), "领取任务 " + ad.get("ad_name"), String.valueOf(ad.get("ad_icon")), true);
		return reply(200, "任务已领取");
	}

	Map<String, Object> taskStatus(User u, String adId, int status) {
		Task t = u.tasks.get(adId);
		if (t == null) return reply(404, "任务未领取");
		if (status < 1 || status > 7) return reply(400, "状态无效");
		if (t.status != 6) {
			t.status = status;
			t.updated = now();
			if (status == 6) credit(u, toCents(t.ad.get("ad_price")), String.valueOf(t.ad.get("ad_name")), String.valueOf(t.ad.get("ad_icon")), true);
		}
		return reply(200, null);
	}

	Map<String, Object> appSign(User u, String adId) {
		Task t = u.tasks.get(adId);
		if (t == null || t.status != 6 || ((Number) t.ad.get("ad_op_type")).intValue() != 2) return reply(400, "请先完成该签到任务的试玩");
		AppSign s = u.appSigns.get(adId);
		if (s == null) u.appSigns.put(adId, s = new AppSign());
		if (s.count >= count("app_sign_days")) return reply(201, "该任务签到已全部完成");
		if (s.lastDay == today()) return reply(201, "今天已签到");
		s.count++;
		s.lastDay = today();
		credit(u, cents("app_sign"), t.ad.get("ad_name") + " 签到", String.valueOf(t.ad.get("ad_icon")), true);
		return reply(200, "签到成功");
	}

	Map<String, Object> click(User u, String clickId) {
		if (clickId.isEmpty() || u.clicks.containsKey(clickId)) return reply(400, "重复提交");
		if (Collections.frequency(u.clicks.values(), today()) >= count("click_daily_limit")) return reply(400, "今日点击任务已达上限");
		u.clicks.put(clickId, today());
		credit(u, cents("click"), "点击任务", "", true);
		Map<String, Object> r = reply(200, "奖励已到账");
		r.put("price", yuan(cents("click")).toPlainString());
		return r;
	}

	Map<String, Object> userSign(User u) {
		if (u.signDays.contains(today())) return reply(201, "今天已签到");
		u.signDays.add(today());
		credit(u, cents("user_sign"), "每日签到", "", true);
		return reply(200, "签到成功");
	}

	Map<String, Object> signTips(User u) {
		boolean signed = u.signDays.contains(today());
		int streak = 0;
		for (long d = signed ? today() : today() - 1; u.signDays.contains(d); d--) streak++;
		int cycle = count("sign_cycle_days");
		Map<String, Object> r = reply(200, null);
		r.put("today", yuan(cents("user_sign")).toPlainString());
		r.put("tomorrow", yuan(cents("user_sign")).toPlainString());
		r.put("info", signed ? "今天已签到，明天再来" : "今天还没有签到");
		r.put("day", streak == 0 ? 0 : (streak - 1) % cycle + 1);
		r.put("total_day", u.signDays.size());
		r.put("status", signed ? 1 : 0);
		return r;
	}

	/** Binds u to the master owning the code; null when it worked, else the refusal text. */
	String link(User u, String code) {
		if (code.isEmpty()) return "邀请码不能为空";
		User m = byCode.get(code.toUpperCase());
		if (m == null) return "邀请码不存在";
		if (m == u) return "不能填写自己的邀请码";
		if (u.master != null) return "已绑定过师傅";
		for (User up = m; up != null; up = up.master) if (up == u) return "不能填写徒弟的邀请码";
		u.master = m;
		u.bound = now();
		m.apprentices.add(u);
		credit(u, cents("bind_master"), "填写邀请码奖励", "", false);
		return null;
	}

	Map<String, Object> bindMaster(User u, String code) {
		String refused = link(u, code);
		if (refused != null) return reply(400, refused);
		Map<String, Object> r = reply(200, "绑定成功");
		r.put("master_name", u.master.name());
		r.put("master_face", u.master.avatar());
		return r;
	}

	Map<String, Object> bindPhone(User u, String phone, String code) {
		if (!phone.matches("1\\d{10}")) return reply(400, "手机号码格式错误");
		User other = byPhone.get(phone);
		if ((other != null && other != u) || (users.containsKey(phone) && users.get(phone) != u)) return reply(400, "该手机号已绑定其他账号");
		if (!code.isEmpty() && u.master == null) {
			String refused = link(u, code);
			if (refused != null) return reply(400, refused);
		}
		if (!u.phone.isEmpty()) byPhone.remove(u.phone);
		u.phone = phone;
		byPhone.put(phone, u);
		Map<String, Object> r = reply(200, "绑定成功");
		r.put("master_code", u.master == null ? "" : u.master.code);
		return r;
	}

	Map<String, Object> summary(User u) {
		Map<String, Object> r = reply(200, null);
		r.put("current_price", yuan(u.balance));
		r.put("cashed_price", yuan(u.withdrawn));
		r.put("total_price", yuan(u.income));
		r.put("last_cashed", yuan(u.lastWithdrawal));
		r.put("last_income", yuan(u.lastIncome));
		r.put("id_card", u.code);
		List<Object> accounts = new ArrayList<>();
		for (Map.Entry<Integer, String[]> e : u.accounts.entrySet()) {
			Map<String, Object> a = new LinkedHashMap<>();
			a.put("type", e.getKey());
			a.put("account", e.getValue()[0]);
			a.put("account_name", e.getValue()[1]);
			accounts.add(a);
		}
		r.put("withdraw_account", accounts);
		return r;
	}

	Map<String, Object> withdraw(User u, Map<String, Object> req) {
		long cents;
		try {
			cents = toCents(str(req, "withdraw_money").trim());
		} catch (NumberFormatException e) {
			cents = 0;
		}
		String account = str(req, "account").trim(), name = str(req, "account_name").trim();
		if (cents <= 0) return reply(400, "提现金额无效");
		if (account.isEmpty() || name.isEmpty()) return reply(400, "请填写提现账号和姓名");
		if (cents > u.balance) return reply(400, "余额不足");
		Withdrawal w = new Withdrawal();
		w.time = now();
		w.cents = cents;
		w.type = num(req, "type", 2);
		u.withdrawals.add(w);
		u.balance -= cents;
		u.withdrawn += cents;
		u.lastWithdrawal = cents;
		u.accounts.put(w.type, new String[] {account, name});
		return reply(200, "提现申请已提交");
	}

	Map<String, Object> withdrawList(User u, int begin, int size) {
		List<Object> rows = new ArrayList<>();
		for (Withdrawal w : page(u.withdrawals, begin, size)) {
			boolean paid = now() - w.time >= count("withdraw_review_seconds") * 1000L;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("item_time", w.time / 1000);
			m.put("item_type", w.type);
			m.put("item_price", yuan(w.cents));
			m.put("item_state", paid ? 2 : 1);
			m.put("item_state_str", paid ? "已到账" : "审核中");
			rows.add(m);
		}
		Map<String, Object> r = reply(200, null);
		r.put("item_detail", rows);
		return r;
	}

	Map<String, Object> incomeList(User u, int begin, int size) {
		List<Object> rows = new ArrayList<>();
		for (Income in : page(u.incomes, begin, size)) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("task_time", in.time / 1000);
			m.put("task_price", yuan(in.cents));
			m.put("task_name", in.name);
			m.put("task_icon", in.icon);
			rows.add(m);
		}
		Map<String, Object> r = reply(200, null);
		r.put("item_detail", rows);
		return r;
	}

	static final String[] STATES = {"", "已领取", "下载中", "已下载", "已超时", "试玩中", "已完成", "进行中"};

	Map<String, Object> taskList(User u, int begin, int size) {
		List<Object> rows = new ArrayList<>();
		List<Task> done = new ArrayList<>();
		for (Task t : u.tasks.values()) if (t.status == 6) done.add(t);
		for (Task t : page(done, begin, size)) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("task_time", t.updated / 1000);
			m.put("task_price", yuan(toCents(t.ad.get("ad_price"))));
			m.put("task_name", t.ad.get("ad_name"));
			m.put("task_icon", t.ad.get("ad_icon"));
			m.put("task_detail", STATES[t.status]);
			rows.add(m);
		}
		Map<String, Object> r = reply(200, null);
		r.put("tasks", rows);
		return r;
	}

	/** The only reply that is a bare array. */
	List<Object> apprenticeList(User u, int begin, int size) {
		List<Object> rows = new ArrayList<>();
		for (User a : page(u.apprentices, begin, size)) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("time", a.bound / 1000);
			m.put("name", a.name());
			m.put("price", yuan(a.contributed));
			m.put("info", "已完成任务" + a.doneTasks() + "个");
			m.put("avatar", a.avatar());
			m.put("state", a.doneTasks() > 0 ? 1 : 0);
			rows.add(m);
		}
		return rows;
	}

	/** Income rank (total income) or apprentice rank (apprentice count), best first, ties by age. */
	Map<String, Object> rank(User me, final boolean income, int begin, int size) {
		List<User> all = new ArrayList<>(users.values());
		Collections.sort(all, new Comparator<User>() {
			public int compare(User a, User b) {
				long x = income ? a.income : a.apprentices.size(), y = income ? b.income : b.apprentices.size();
				return x != y ? Long.compare(y, x) : Long.compare(a.created, b.created);
			}
		});
		String field = income ? "amount" : "count";
		List<Object> rows = new ArrayList<>();
		int from = Math.max(begin, 1);
		for (User u : page(reversed(all), begin, size)) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("rank", from++);
			m.put("name", u.name());
			m.put("avatar", u.avatar());
			m.put(field, income ? yuan(u.income) : (Object) u.apprentices.size());
			rows.add(m);
		}
		Map<String, Object> r = reply(200, null);
		r.put("list", rows);
		r.put("my_rank", all.indexOf(me) + 1);
		r.put("my_" + field, income ? yuan(me.income) : (Object) me.apprentices.size());
		return r;
	}
}
