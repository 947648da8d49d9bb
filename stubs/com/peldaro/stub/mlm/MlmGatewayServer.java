/*
 * Stand-in for the company's MLM gateway ("iGateway": members, accounts, wallets, bonuses, prizes
 * and bumps), which can't be had here. A small HTTP server on 127.0.0.1 that keeps its members and
 * accounts in memory and answers the calls of webapi/mlm/BBMLM*API under /iGateway/<name>.php,
 * reading the parameters from the query string (GET, as the app sends them) or a form body (POST),
 * and answering {"return_status": 1 ok / 0 refused, "return_message": text, "data": ...} with every
 * data value as a string except the "bid" and list arrays.
 *
 * Start: new MlmGatewayServer().start(port); the app reaches it through the system property
 * fenvato.mlmUrl ("http://127.0.0.1:<port>/iGateway/"), read when BBConst loads.
 *
 * Rules of this stand-in:
 * - registration.php makes a member and one inactive account (acc_status 1, acc_id = member id).
 * - Packages: 99999998 FacePoint package and 99999997 ValuePoint package (offered to inactive and
 *   active accounts), 99999999 BBCoin (active accounts only, any quantity). A package is paid from
 *   the account's "paying wallet" for it (uWalletType = prod_code): BBCoin pays 99999998 and
 *   99999997, ValuePoint pays 99999999. Activation (inactive account) makes it active (3); purchase
 *   needs an active account. Both are billing: they are refused as unpaid until
 *   setPaymentsAccepted(true); then the member's security PIN (setSecurityPin) and the paying
 *   wallet's balance (creditWallet) must cover price x quantity.
 * - A package gives: 99999998 10 FacePoints each, 99999997 100 ValuePoints each, 99999999 1 BBCoin
 *   each. An activation with optSponsorAcc pays the sponsor's account a Sponsoring Bonus (10% of
 *   the cost) and the sponsor's own sponsor a Group Bonus (level 2, 5%), less a 10% fee, into
 *   their BBCoin wallets. mb_get_bonus_summary.php lists only the types an account holds, in type
 *   order (empty when it has none); a Group Bonus comes only to a sponsor's sponsor, who already
 *   holds a Sponsoring Bonus, so row n is type n, as BBRewardsActivity passes it on.
 * - FacePoints are bump prizes: acc_prize_count = FacePoints, acc_prize_count_balance = whole
 *   FacePoints left.
 * - mb_ps_bump.php (A bumps B, A of memb_code, B of another member; an account is found by its
 *   acc_code or acc_id): a pair counts once per A; again gives result_a 0. The first time, an
 *   active A with a whole FacePoint left wins (result_a 1): one FacePoint is used and A gets 1 point
 *   by the member's prize pay type (1 ValuePoint -> vp_a, 2 BBPoint -> bbc_a, BBCoin wallet), and
 *   each other account of the member 0.5 ValuePoint (subcount_a, sub_vp_a). Otherwise (result_a 2)
 *   A gets 1 HelloPoint (hp_a), and on every 10th such bump also 1 FacePoint (fp_a).
 * - mb_ps_chat.php: the first chat of a day per account wins 1 BBCoin (result 1, cp) and 0.5 for
 *   each other account of the member (subcount, sub_cp); later chats that day give result 0. Every
 *   chat is logged; mb_get_chat_log.php returns the account's latest entry.
 */
package com.peldaro.stub.mlm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class MlmGatewayServer {

	public static final String BASE_PATH = "/iGateway/";

	public static final String WALLET_BBCOIN = "99999999";
	public static final String WALLET_FACEPOINT = "99999998";
	public static final String WALLET_VALUEPOINT = "99999997";
	public static final String WALLET_HELLOPOINT = "99999994";

	private static final int STATUS_INACTIVE = 1;
	private static final int STATUS_ACTIVE = 3;
	private static final int BONUS_SPONSORING = 1;
	private static final int BONUS_GROUP = 2;

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	// =========================================================================================
	// Store
	// =========================================================================================

	private static class Product {
		final String code, id, name, desc, payWallet, giveWallet;
		final float price, givePerUnit;
		final boolean forInactive;

		Product(String code, String id, String name, String desc, float price, String payWallet,
				String giveWallet, float givePerUnit, boolean forInactive) {
			this.code = code;
			this.id = id;
			this.name = name;
			this.desc = desc;
			this.price = price;
			this.payWallet = payWallet;
			this.giveWallet = giveWallet;
			this.givePerUnit = givePerUnit;
			this.forInactive = forInactive;
		}
	}

	private static final List<Product> PRODUCTS = Arrays.asList(
			new Product(WALLET_FACEPOINT, "P01", "FacePoint Package", "10 FacePoints (bump prizes) each",
					50f, WALLET_BBCOIN, WALLET_FACEPOINT, 10f, true),
			new Product(WALLET_VALUEPOINT, "P02", "ValuePoint Package", "100 ValuePoints each",
					100f, WALLET_BBCOIN, WALLET_VALUEPOINT, 100f, true),
			new Product(WALLET_BBCOIN, "P03", "BBCoin", "1 BBCoin each, paid with ValuePoints",
					1f, WALLET_VALUEPOINT, WALLET_BBCOIN, 1f, false));

	private static final Map<String, String> WALLET_NAMES = new LinkedHashMap<>();
	static {
		WALLET_NAMES.put(WALLET_BBCOIN, "BBCoin");
		WALLET_NAMES.put(WALLET_FACEPOINT, "FacePoint");
		WALLET_NAMES.put(WALLET_VALUEPOINT, "ValuePoint");
		WALLET_NAMES.put(WALLET_HELLOPOINT, "HelloPoint");
	}

	private static class Member {
		String code, id, passwordHash, pinHash, firstName, lastName, gender, email, countryId,
				phoneCode, phone;
		String birthDate = "";
		int prizePayType = 1;
		final List<Account> accounts = new ArrayList<>();
	}

	private static class Bonus {
		int type, level;
		String date, fromAccId;
		float amount, fee;
	}

	private static class ChatLog {
		String date, day;
		boolean win;
	}

	private static class Account {
		Member member;
		String code, id, alias;
		long no;
		int status = STATUS_INACTIVE;
		Account sponsor;
		int tryBumps;
		final Map<String, Float> wallets = new LinkedHashMap<>();
		final Set<String> bumpedWith = new HashSet<>();
		final List<Bonus> bonuses = new ArrayList<>();
		final List<ChatLog> chats = new ArrayList<>();

		float wallet(String code) {
			return wallets.get(code);
		}

		void add(String code, float amount) {
			wallets.put(code, wallets.get(code) + amount);
		}
	}

	private final Map<String, Member> mMembersByCode = new HashMap<>();
	private final Map<String, Member> mMembersById = new HashMap<>();
	private final Map<String, Account> mAccountsByCode = new HashMap<>();
	private final Map<String, Account> mAccountsById = new HashMap<>();
	private int mSequence = 0;
	private boolean mPaymentsAccepted = false;

	private HttpServer mServer;

	// =========================================================================================
	// Life cycle and test controls
	// =========================================================================================

	/**
	 * Listen on 127.0.0.1:port (0 = any free port)
	 */
	public synchronized void start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext(BASE_PATH, this::handle);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	/**
	 * Billing switch for activation and purchase; false (unpaid) until a test sets it.
	 */
	public synchronized void setPaymentsAccepted(boolean accepted) {
		mPaymentsAccepted = accepted;
	}

	/**
	 * Set a member's security PIN (the txtPin of activation and purchase); false if no such member.
	 */
	public synchronized boolean setSecurityPin(String membId, String pin) {
		Member m = mMembersById.get(membId);
		if (m == null) {
			return false;
		}
		m.pinHash = hash(pin);
		return true;
	}

	/**
	 * Add an amount to a wallet of an account (code or id); false if no such account or wallet.
	 */
	public synchronized boolean creditWallet(String accCodeOrId, String walletCode, float amount) {
		Account a = findAccount(accCodeOrId);
		if (a == null || !a.wallets.containsKey(walletCode)) {
			return false;
		}
		a.add(walletCode, amount);
		return true;
	}

	// =========================================================================================
	// HTTP
	// =========================================================================================

	private static class Refusal extends Exception {
		Refusal(String message) {
			super(message);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int httpStatus = 200;
		Map<String, Object> body = new LinkedHashMap<>();
		try {
			String name = ex.getRequestURI().getPath().substring(BASE_PATH.length());
			String method = ex.getRequestMethod();
			if (!method.equals("GET") && !method.equals("POST")) {
				httpStatus = 405;
				throw new Refusal("Method not allowed: " + method);
			}
			Map<String, String> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			if (method.equals("POST")) {
				parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
			}
			Object[] result;
			synchronized (this) {
				result = dispatch(name, p);
			}
			if (result == null) {
				httpStatus = 404;
				throw new Refusal("Unknown call: " + name);
			}
			body.put("return_status", 1);
			body.put("return_message", result[0]);
			if (result[1] != null) {
				body.put("data", result[1]);
			}
		} catch (Refusal r) {
			body.put("return_status", 0);
			body.put("return_message", r.getMessage());
		} catch (RuntimeException e) {
			httpStatus = 500;
			body.put("return_status", 0);
			body.put("return_message", "Server error: " + e);
		}
		byte[] out = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(httpStatus, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0; ) {
			buf.write(chunk, 0, n);
		}
		return buf.toByteArray();
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			into.put(key, value);
		}
	}

	/**
	 * {return_message, data} of a call, or null for an unknown call
	 */
	private Object[] dispatch(String name, Map<String, String> p) throws Refusal {
		switch (name) {
			case "registration.php": return register(p);
			case "login.php": return login(p);
			case "mb_get_acc_by_acc_id.php": return accountById(p);
			case "mb_get_acc_by_id.php": return accountsOfMember(p);
			case "mb_get_acc_list.php": return accountList(p);
			case "mb_get_package_list.php": return packageList(p);
			case "mb_get_wallet_by_type.php": return walletsByType(p);
			case "mb_ps_memb_activate_acc.php": return pay(p, true);
			case "mb_ps_memb_purchase_acc.php": return pay(p, false);
			case "mb_get_bonus_summary.php": return bonusSummary(p);
			case "mb_get_bonus_detail.php": return bonusDetail(p);
			case "mb_get_prize_setting_list.php": return prizePayList(p);
			case "mb_get_prize_setting.php": return prizeSetting(p);
			case "mb_ps_prize_setting.php": return setPrizeSetting(p);
			case "mb_ps_bump.php": return bump(p);
			case "mb_ps_chat.php": return chat(p);
			case "mb_get_chat_log.php": return chatLog(p);
			default: return null;
		}
	}

	// =========================================================================================
	// Members and accounts
	// =========================================================================================

	private Object[] register(Map<String, String> p) throws Refusal {
		Member m = new Member();
		m.firstName = required(p, "txtFname");
		m.lastName = required(p, "txtLname");
		m.gender = required(p, "optGender");
		m.id = required(p, "txtId");
		String password = required(p, "txtPassword");
		m.countryId = required(p, "optCountry");
		m.phoneCode = required(p, "txtPhoneMobileCode");
		m.phone = required(p, "txtPhoneMobile");
		m.email = required(p, "txtEmail");
		if (!m.gender.equals("1") && !m.gender.equals("2")) {
			throw new Refusal("Invalid gender");
		}
		if (!m.id.matches("[A-Za-z0-9_.]+")) {
			throw new Refusal("The ID may contain only letters, digits, '_' and '.'");
		}
		if (!m.countryId.matches("[0-9]{1,3}")) { // 0: a country the gateway has no number for
			throw new Refusal("Invalid country");
		}
		if (!m.phoneCode.matches("[0-9]{1,4}") || !m.phone.matches("[0-9]{4,15}")) {
			throw new Refusal("Invalid mobile phone number");
		}
		if (!m.email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Refusal("Invalid email address");
		}
		if (mMembersById.containsKey(m.id) || mAccountsById.containsKey(m.id)) {
			throw new Refusal("The ID " + m.id + " is already registered");
		}
		m.passwordHash = hash(password);
		m.code = String.valueOf(10000000 + ++mSequence);
		mMembersByCode.put(m.code, m);
		mMembersById.put(m.id, m);
		Account a = newAccount(m, m.id);

		Map<String, Object> data = new LinkedHashMap<>();
		data.put("memb_code", m.code);
		data.put("bid", bid(m));
		return new Object[] { "Registration successful. Your account " + a.id + " is inactive until activated.", data };
	}

	private Account newAccount(Member m, String accId) {
		Account a = new Account();
		a.member = m;
		a.code = String.valueOf(20000000 + ++mSequence);
		a.id = accId;
		a.alias = accId;
		a.no = 1000 + mSequence;
		for (String w : WALLET_NAMES.keySet()) {
			a.wallets.put(w, 0f);
		}
		m.accounts.add(a);
		mAccountsByCode.put(a.code, a);
		mAccountsById.put(a.id, a);
		return a;
	}

	private Object[] login(Map<String, String> p) throws Refusal {
		Member m = mMembersById.get(required(p, "txtId"));
		if (m == null || !m.passwordHash.equals(hash(required(p, "txtPassword")))) {
			throw new Refusal("Invalid ID or password");
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("memb_code", m.code);
		data.put("memb_id", m.id);
		data.put("memb_last_name", m.lastName);
		data.put("memb_first_name", m.firstName);
		data.put("memb_gender_type", m.gender);
		data.put("memb_birth_date", m.birthDate);
		data.put("memb_email", m.email);
		data.put("memb_country_id", m.countryId);
		data.put("memb_mobile_phone_code", m.phoneCode);
		data.put("memb_mobile_phone_number", m.phone);
		data.put("bid", bid(m));
		return new Object[] { "Login successful", data };
	}

	private static List<Object> bid(Member m) {
		List<Object> list = new ArrayList<>();
		for (Account a : m.accounts) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("acc_code", a.code);
			item.put("acc_id", a.id);
			list.add(item);
		}
		return list;
	}

	private Object[] accountById(Map<String, String> p) throws Refusal {
		Member m = member(p);
		Account a = mAccountsById.get(required(p, "txtAccId"));
		if (a == null || a.member != m) {
			throw new Refusal("No such account for this member");
		}
		Map<String, Object> data = accountFields(a);
		data.put("acc_alias", a.alias);
		return new Object[] { "OK", data };
	}

	private Object[] accountsOfMember(Map<String, String> p) throws Refusal {
		List<Object> list = new ArrayList<>();
		for (Account a : member(p).accounts) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("acc_code", a.code);
			item.put("acc_id", a.id);
			item.put("acc_alias", a.alias);
			list.add(item);
		}
		return new Object[] { "OK", list };
	}

	private Object[] accountList(Map<String, String> p) throws Refusal {
		List<Object> list = new ArrayList<>();
		for (Account a : member(p).accounts) {
			list.add(accountFields(a));
		}
		return new Object[] { "OK", single("acc_list", list) };
	}

	private static Map<String, Object> accountFields(Account a) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("acc_code", a.code);
		item.put("acc_id", a.id);
		item.put("acc_status", String.valueOf(a.status));
		item.put("acc_no", String.valueOf(a.no));
		item.put("acc_is_palmity", "N");
		return item;
	}

	// =========================================================================================
	// Packages, wallets and payments
	// =========================================================================================

	private Object[] packageList(Map<String, String> p) throws Refusal {
		member(p);
		String type = required(p, "uType");
		if (!type.equals("1") && !type.equals("2")) {
			throw new Refusal("Invalid package type");
		}
		List<Object> list = new ArrayList<>();
		for (Product prod : PRODUCTS) {
			if (type.equals("1") || prod.forInactive) {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("prod_code", prod.code);
				item.put("prod_id", prod.id);
				item.put("ld_prod_name", prod.name);
				item.put("ld_prod_name_ori", prod.name);
				item.put("ld_prod_desc", prod.desc);
				item.put("ld_prod_cm", WALLET_NAMES.get(prod.payWallet));
				item.put("prod_price_amt", amount(prod.price));
				list.add(item);
			}
		}
		return new Object[] { "OK", single("package_list", list) };
	}

	private Object[] walletsByType(Map<String, String> p) throws Refusal {
		Member m = member(p);
		Product prod = product(required(p, "uWalletType"));
		String accCode = p.get("uAccCode");
		if (accCode != null) {
			Account a = account(m, accCode);
			return new Object[] { "OK", walletFields(a, prod) };
		}
		List<Object> list = new ArrayList<>();
		for (Account a : m.accounts) {
			list.add(walletFields(a, prod));
		}
		return new Object[] { "OK", list };
	}

	private static Map<String, Object> walletFields(Account a, Product prod) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("wt_type", prod.code);
		item.put("wt_name", WALLET_NAMES.get(prod.payWallet));
		item.put("wt_code", prod.payWallet);
		item.put("wt_amt", amount(a.wallet(prod.payWallet)));
		item.put("wt_balance", amount(a.wallet(prod.payWallet)));
		item.put("wt_float_amt", amount(0));
		return item;
	}

	/**
	 * Activation (inactive account) or purchase (active account) of a package
	 */
	private Object[] pay(Map<String, String> p, boolean activation) throws Refusal {
		Member m = member(p);
		Account a = account(m, required(p, "uAccCode"));
		Product prod = product(required(p, "radProd"));
		int qty;
		try {
			qty = Integer.parseInt(required(p, "txtProdQty"));
		} catch (NumberFormatException e) {
			throw new Refusal("Invalid quantity");
		}
		if (qty < 1) {
			throw new Refusal("Quantity must be at least 1");
		}
		Account sponsor = null;
		if (activation) {
			if (a.status != STATUS_INACTIVE) {
				throw new Refusal("The account " + a.id + " is already active");
			}
			if (!prod.forInactive) {
				throw new Refusal(prod.name + " can't activate an account");
			}
			String sponsorAcc = p.getOrDefault("optSponsorAcc", "");
			if (!sponsorAcc.isEmpty()) {
				sponsor = findAccount(sponsorAcc);
				if (sponsor == null || sponsor.member == m || sponsor.status != STATUS_ACTIVE) {
					throw new Refusal("Invalid sponsor account");
				}
			}
		} else if (a.status != STATUS_ACTIVE) {
			throw new Refusal("The account " + a.id + " must be activated first");
		}
		String pin = required(p, "txtPin");
		if (!mPaymentsAccepted) {
			throw new Refusal("Payment refused: unpaid. Online payment is not available.");
		}
		if (m.pinHash == null || !m.pinHash.equals(hash(pin))) {
			throw new Refusal("Wrong security PIN");
		}
		float cost = prod.price * qty;
		if (a.wallet(prod.payWallet) < cost) {
			throw new Refusal("Insufficient " + WALLET_NAMES.get(prod.payWallet) + " balance");
		}
		a.add(prod.payWallet, -cost);
		a.add(prod.giveWallet, prod.givePerUnit * qty);
		if (activation) {
			a.status = STATUS_ACTIVE;
			a.sponsor = sponsor;
			if (sponsor != null) {
				addBonus(sponsor, BONUS_SPONSORING, 1, cost * 0.10f, a);
				if (sponsor.sponsor != null) {
					addBonus(sponsor.sponsor, BONUS_GROUP, 2, cost * 0.05f, a);
				}
			}
			return new Object[] { "The account " + a.id + " is activated with " + qty + " x " + prod.name, null };
		}
		return new Object[] { "Purchased " + qty + " x " + prod.name, null };
	}

	// =========================================================================================
	// Bonuses
	// =========================================================================================

	private void addBonus(Account to, int type, int level, float amount, Account from) {
		Bonus b = new Bonus();
		b.type = type;
		b.level = level;
		b.amount = amount;
		b.fee = amount * 0.10f;
		b.date = now();
		b.fromAccId = from.id;
		to.bonuses.add(b);
		to.add(WALLET_BBCOIN, amount - b.fee);
	}

	private Object[] bonusSummary(Map<String, String> p) throws Refusal {
		Account a = account(member(p), required(p, "uAccCode"));
		List<Object> list = new ArrayList<>();
		for (int type : new int[] { BONUS_SPONSORING, BONUS_GROUP }) {
			float accu = 0, today = 0;
			boolean held = false;
			for (Bonus b : a.bonuses) {
				if (b.type == type) {
					held = true;
					accu += b.amount - b.fee;
					if (b.date.startsWith(today())) {
						today += b.amount - b.fee;
					}
				}
			}
			if (!held) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("bonus_type", type == BONUS_SPONSORING ? "Sponsoring Bonus" : "Group Bonus");
			item.put("accu_bonus_amount", amount(accu));
			item.put("today_bonus_amount", amount(today));
			list.add(item);
		}
		return new Object[] { "OK", single("bonus_list", list) };
	}

	private Object[] bonusDetail(Map<String, String> p) throws Refusal {
		Account a = account(member(p), required(p, "uAccCode"));
		String type = required(p, "uBonusType");
		if (!type.equals("1") && !type.equals("2")) {
			throw new Refusal("Invalid bonus type");
		}
		List<Object> list = new ArrayList<>();
		for (Bonus b : a.bonuses) {
			if (b.type != Integer.parseInt(type)) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("bonus_date", b.date);
			item.put("a1_acc_id", b.fromAccId);
			item.put("a2_acc_id", a.id);
			String prefix = b.type == BONUS_SPONSORING ? "sb_" : "lb_";
			if (b.type == BONUS_GROUP) {
				item.put("lb_lvl", String.valueOf(b.level));
			}
			item.put(prefix + "amt", amount(b.amount));
			item.put(prefix + "fee", amount(b.fee));
			item.put(prefix + "net_amt", amount(b.amount - b.fee));
			list.add(item);
		}
		return new Object[] { "OK", single("bonus_list", list) };
	}

	// =========================================================================================
	// Prizes and bumps
	// =========================================================================================

	private Object[] prizePayList(Map<String, String> p) throws Refusal {
		member(p);
		List<Object> list = new ArrayList<>();
		list.add(prizePay("1", "ValuePoint (VP)"));
		list.add(prizePay("2", "BBPoint"));
		return new Object[] { "OK", single("prize_pay_list", list) };
	}

	private static Map<String, Object> prizePay(String type, String title) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("prize_pay_type", type);
		item.put("prize_pay_title", title);
		return item;
	}

	private Object[] prizeSetting(Map<String, String> p) throws Refusal {
		Member m = member(p);
		Account main = m.accounts.get(0);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("memb_prize_pay_type", String.valueOf(m.prizePayType));
		data.put("acc_prize_count", amount(main.wallet(WALLET_FACEPOINT)));
		data.put("acc_prize_count_balance", String.valueOf((int) main.wallet(WALLET_FACEPOINT)));
		return new Object[] { "OK", data };
	}

	private Object[] setPrizeSetting(Map<String, String> p) throws Refusal {
		Member m = member(p);
		String type = required(p, "uPrizePayType");
		if (!type.equals("1") && !type.equals("2")) {
			throw new Refusal("Invalid prize pay type");
		}
		m.prizePayType = Integer.parseInt(type);
		return new Object[] { "Prize setting saved", null };
	}

	private Object[] bump(Map<String, String> p) throws Refusal {
		Member m = member(p, "memb_code");
		Account a = account(m, required(p, "acc_code_a"));
		Account b = findAccount(required(p, "acc_code_b"));
		if (b == null) {
			throw new Refusal("No such account: " + p.get("acc_code_b"));
		}
		if (b.member == m) {
			throw new Refusal("You can't bump with your own account");
		}
		float bbc = 0, vp = 0, hp = 0, fp = 0, subVp = 0;
		int result, subCount = 0;
		String msg;
		if (!a.bumpedWith.add(b.code)) {
			result = 0;
			msg = "You have already bumped with " + b.id;
		} else if (a.status == STATUS_ACTIVE && a.wallet(WALLET_FACEPOINT) >= 1) {
			result = 1;
			a.add(WALLET_FACEPOINT, -1);
			if (m.prizePayType == 2) {
				bbc = 1;
				a.add(WALLET_BBCOIN, bbc);
			} else {
				vp = 1;
				a.add(WALLET_VALUEPOINT, vp);
			}
			for (Account sub : m.accounts) {
				if (sub != a) {
					sub.add(WALLET_VALUEPOINT, 0.5f);
					subCount++;
					subVp += 0.5f;
				}
			}
			msg = "You won a prize";
		} else {
			result = 2;
			hp = 1;
			a.add(WALLET_HELLOPOINT, hp);
			if (++a.tryBumps % 10 == 0) {
				fp = 1;
				a.add(WALLET_FACEPOINT, fp);
			}
			msg = "You got a HelloPoint";
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("result_a", String.valueOf(result));
		data.put("bbc_a", amount(bbc));
		data.put("vp_a", amount(vp));
		data.put("subcount_a", String.valueOf(subCount));
		data.put("sub_vp_a", amount(subVp));
		data.put("hp_a", amount(hp));
		data.put("fp_a", amount(fp));
		data.put("status", String.valueOf(result));
		data.put("msg", msg);
		return new Object[] { msg, data };
	}

	// =========================================================================================
	// Chat points
	// =========================================================================================

	private Object[] chat(Map<String, String> p) throws Refusal {
		Member m = member(p, "memb_code");
		Account a = account(m, required(p, "acc_code"));
		ChatLog log = new ChatLog();
		log.date = now();
		log.day = today();
		log.win = true;
		for (ChatLog earlier : a.chats) {
			if (earlier.win && earlier.day.equals(log.day)) {
				log.win = false;
			}
		}
		a.chats.add(log);
		float cp = 0, subCp = 0;
		int subCount = 0;
		if (log.win) {
			cp = 1;
			a.add(WALLET_BBCOIN, cp);
			for (Account sub : m.accounts) {
				if (sub != a) {
					sub.add(WALLET_BBCOIN, 0.5f);
					subCount++;
					subCp += 0.5f;
				}
			}
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("result", log.win ? "1" : "0");
		data.put("cp", amount(cp));
		data.put("subcount", String.valueOf(subCount));
		data.put("sub_cp", amount(subCp));
		return new Object[] { log.win ? "Chat point rewarded" : "Chat point already rewarded today", data };
	}

	private Object[] chatLog(Map<String, String> p) throws Refusal {
		Account a = findAccount(required(p, "uAccCode"));
		if (a == null) {
			throw new Refusal("No such account");
		}
		if (a.chats.isEmpty()) {
			throw new Refusal("No chat record");
		}
		ChatLog last = a.chats.get(a.chats.size() - 1);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("chat_acc_code", a.code);
		data.put("chat_date", last.date);
		data.put("chat_status", last.win ? "1" : "0");
		return new Object[] { "OK", data };
	}

	// =========================================================================================
	// Helpers
	// =========================================================================================

	private static String required(Map<String, String> p, String name) throws Refusal {
		String value = p.get(name);
		if (value == null || value.trim().isEmpty()) {
			throw new Refusal("Missing " + name);
		}
		return value.trim();
	}

	private Member member(Map<String, String> p) throws Refusal {
		return member(p, "uMembCode");
	}

	private Member member(Map<String, String> p, String param) throws Refusal {
		Member m = mMembersByCode.get(required(p, param));
		if (m == null) {
			throw new Refusal("No such member");
		}
		return m;
	}

	/**
	 * An account of the member, by acc_code or acc_id
	 */
	private Account account(Member m, String codeOrId) throws Refusal {
		Account a = findAccount(codeOrId);
		if (a == null || a.member != m) {
			throw new Refusal("No such account for this member");
		}
		return a;
	}

	private Account findAccount(String codeOrId) {
		Account a = mAccountsByCode.get(codeOrId);
		return a != null ? a : mAccountsById.get(codeOrId);
	}

	private static Product product(String code) throws Refusal {
		for (Product prod : PRODUCTS) {
			if (prod.code.equals(code)) {
				return prod;
			}
		}
		throw new Refusal("No such package: " + code);
	}

	private static Map<String, Object> single(String key, Object value) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(key, value);
		return map;
	}

	private static String amount(float value) {
		return String.format(Locale.US, "%.2f", value);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	private static String today() {
		return now().substring(0, 10);
	}

	private static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte d : digest) {
				hex.append(String.format("%02x", d));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
