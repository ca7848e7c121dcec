// Stand-in of the app's compliance server (stubs/server): every request the app sends, done over an
// in-memory store seeded from stubs/server/data.json (or the file named by -Dstub.data) and changed
// by the requests. Lists come from the store, charts and counts are computed from the tasks, files
// are stored and served back. Protocol words come from Text.
package stub.server;

import static stub.server.Text.t;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm", Locale.US);
    private static final Object NULL = JSONObject.NULL;
    private static final int PAGE = 25;
    private static final long IDLE_MS = 30 * 60 * 1000L;
    private static final String[] FREQUENCIES = {"Periodical", "Review", "Flexi Review", "On Occurrence", "One Time", "Event"};

    static final class Session {
        String token, tag, state, otp;
        JSONObject user;
        byte[] key;
        long otpUntil, seen = System.currentTimeMillis();
    }

    static final class Reply {
        JSONArray json;
        String raw;
        int code = 200;
    }

    private static final class Temp {
        int user, ch;
        String name;
        byte[] data;
    }

    private final JSONObject client;
    private final JSONArray users, les, units, domains, divisions, categories, bgs, countries, comps, acs, tasks, messages, statutory, zones;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>(), tags = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final List<Temp> temps = new ArrayList<>();
    private final List<long[]> resets = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final LocalDate seedDay = LocalDate.now();
    private int ids = 1000;

    Api() {
        try {
            JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("stub.data", "stubs/server/data.json"))), StandardCharsets.UTF_8));
            client = d.getJSONObject("client");
            users = d.getJSONArray("users");
            les = d.getJSONArray("legal_entities");
            units = d.getJSONArray("units");
            domains = d.getJSONArray("domains");
            divisions = d.getJSONArray("divisions");
            categories = d.getJSONArray("categories");
            bgs = d.getJSONArray("business_groups");
            countries = d.getJSONArray("countries");
            comps = d.getJSONArray("compliances");
            acs = d.getJSONArray("assignments");
            messages = d.getJSONArray("messages");
            statutory = d.getJSONArray("statutory");
            zones = d.getJSONArray("timezones");
            for (JSONObject u : rows(users)) {
                u.put("history", new JSONArray().put(u.getString("password")));
                u.put("changed", seedDay.plusDays(u.getInt("pwd_days")).toString());
            }
            for (JSONObject m : rows(messages)) m.put("created_on", stamp(m.getInt("day")));
            for (JSONObject m : rows(statutory)) m.put("created_on", stamp(m.getInt("day"))).put("read", new JSONArray());
            JSONObject docs = d.getJSONObject("documents");
            for (String path : names(docs)) files.put(path, pdf(docs.getString(path)));
            tasks = new JSONArray();
            for (JSONObject s : rows(d.getJSONArray("tasks"))) {
                JSONObject ac = byId(acs, "ac_id", s.getInt("ac_id"));
                JSONObject t = newTask(s.getInt("id"), ac, fmt(seedDay.plusDays(s.getInt("start"))),
                        fmt(seedDay.plusDays(s.getInt("due"))));
                String stage = s.getString("stage");
                t.put("na", s.optInt("na"));
                t.put("doc_ref_num", s.optString("ref", ""));
                JSONArray stored = new JSONArray();
                JSONArray names = s.optJSONArray("docs");
                for (int i = 0; names != null && i < names.length(); i++)
                    stored.put(store(t, names.getString(i), pdf(names.getString(i) + " of task " + t.getInt("id"))));
                t.put("docs", stored);
                JSONArray interim = s.optJSONArray("interim");
                for (int i = 0; interim != null && i < interim.length(); i++) {
                    JSONObject e = interim.getJSONObject(i);
                    t.getJSONArray("interim").put(o("remarks", e.get("remarks"), "activity_on", stamp(e.getInt("day")), "documents",
                            new JSONArray().put(store(t, e.getString("doc"), pdf(e.getString("doc") + " of task " + t.getInt("id"))))));
                }
                if (!"open".equals(stage)) {
                    String at = stamp(s.getInt("done"));
                    JSONObject said = s.has("remarks") ? s.getJSONObject("remarks") : new JSONObject();
                    t.put("completion_date", fmt(seedDay.plusDays(s.getInt("done")))).put("stage", stage);
                    hist(t, user(t.getInt("assignee")), "Submitted", said.optString("Submitted"), stored, at);
                    if (t.getInt("concurrer") != 0 && !"submitted".equals(stage)) {
                        t.put("concurrence_status", "1");
                        hist(t, user(t.getInt("concurrer")), "Concurred", said.optString("Concurred"), null, at);
                    }
                    if ("approved".equals(stage)) hist(t, user(t.getInt("approver")), "Approved", said.optString("Approved"), null, at);
                }
                tasks.put(t);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the seed data", e);
        }
    }

    // ---- entry points (StubServer) ----

    synchronized Reply handle(JSONArray env, byte[] key) throws Exception {
        Reply r = new Reply();
        if (env.get(0) instanceof JSONArray) { // Logout: [["Logout", {session_token}], S]
            Session s = sessions.get(env.optString(1));
            if (s != null) s.state = "closed";
            r.raw = "success";
            return r;
        }
        String token = env.getString(0);
        Object second = env.get(1);
        JSONArray req = second instanceof JSONObject ? ((JSONObject) second).getJSONArray(t("object_request")) : (JSONArray) second;
        String n = req.getString(0).replace("_", "").toLowerCase();
        JSONObject p = req.length() > 1 && req.get(1) instanceof JSONObject ? req.getJSONObject(1) : new JSONObject();
        if (second instanceof JSONArray && !n.equals("changepassword")) {
            r.json = preLogin(n, token, p, key);
            return r;
        }
        Session s = live(token);
        if (s == null) {
            if (n.startsWith("download")) {
                r.code = 401;
                r.raw = t("invalid_session");
            } else {
                r.json = reply("invalid_session");
            }
            return r;
        }
        Object out = call(n, s, p);
        if (out instanceof Reply) return (Reply) out;
        r.json = (JSONArray) out;
        return r;
    }

    synchronized Session byForm(String caller) {
        return caller == null || caller.indexOf('-') < 0 ? null : tags.get(caller.substring(0, caller.indexOf('-')));
    }

    synchronized List<byte[]> liveKeys() {
        List<byte[]> keys = new ArrayList<>();
        for (Session s : sessions.values()) keys.add(s.key);
        return keys;
    }

    synchronized String lastOtp(String userName) {
        return otps.get(userName.toLowerCase());
    }

    synchronized byte[] file(String path) {
        return files.get(path);
    }

    /** The multipart temp upload: [{fu_session, fu_unit_id, fu_le, fu_ch}] and the file parts. */
    synchronized String upload(JSONArray meta, Map<String, byte[]> parts) throws Exception {
        JSONObject m = meta.getJSONObject(0);
        Session s = live(m.optString(t("fu_session")));
        if (s == null) return t("invalid_session");
        if (parts.isEmpty()) return "invalid request";
        for (String name : parts.keySet()) if (!allowed(name)) return t("message_unsupported_file");
        for (Map.Entry<String, byte[]> e : parts.entrySet())
            addTemp(s.user.getInt("user_id"), m.optInt(t("fu_ch")), e.getKey(), e.getValue());
        return "success";
    }

    // ---- before login: Login, OTP, VerifyPassword, ConfirmLogin, ForgotPassword ----

    private JSONArray preLogin(String n, String shortName, JSONObject p, byte[] key) throws Exception {
        boolean ours = client.getString("short_name").equalsIgnoreCase(shortName);
        switch (n) {
            case "login": return ours ? login(p, key) : reply("response_login_not_obsanex_user");
            case "forgotpassword": return ours ? forgot(p) : reply("err_invalid_user_name");
            case "confirmlogin": return confirm(p, key);
            case "otp": return otp(p, key);
            case "verifypassword": return verifyPassword(p, key);
            default: return reply("invalid_session_otp");
        }
    }

    private JSONArray login(JSONObject p, byte[] key) throws Exception {
        List<JSONObject> found = find(p.optString("username"), p.optString("sign_in_email"), p.optString("mobile_no"));
        if (found.isEmpty()) return reply("login_failed");
        if (found.size() > 1) return reply("response_login_multiple_user", pickList(found));
        JSONObject u = found.get(0);
        if (u.optBoolean("disabled")) return reply("response_disabled_user");
        if (u.optInt("failures") >= 5) return reply("response_blocked_user");
        // A user picked from a mobile number's list comes back by name without a password: still a mobile (OTP) login
        boolean phone = p.optString("sign_in_email").isEmpty() && (p.optString("username").isEmpty()
                || p.optBoolean("isMultipleUser") && p.optString("pwd").isEmpty());
        if (!phone && !u.getString("password").equals(p.optString("pwd"))) {
            u.put("failures", u.optInt("failures") + 1);
            return reply(u.getInt("failures") >= 5 ? "response_blocked_user" : "login_failed");
        }
        u.put("failures", 0);
        boolean otp = u.optBoolean("otp") || phone;
        Session s = newSession(u, key);
        String conflict = deviceConflict(u, str(p, "device_id"));
        s.state = conflict == null && !otp ? "active" : "pending";
        if (conflict == null && otp) issueOtp(s);
        return reply("response_login_success", profile(s, otp).put(t("device_id"), conflict == null ? NULL : conflict));
    }

    private JSONArray confirm(JSONObject p, byte[] key) throws Exception {
        Session s = pending(p, key);
        if (s == null) return reply("invalid_session_otp");
        String device = str(p, "device_id");
        if (device != null && !device.isEmpty()) {
            for (JSONObject u : rows(users)) if (device.equals(u.optString("device"))) u.remove("device");
            s.user.put("device", device);
        }
        if (p.has("reg_type")) issueOtp(s);
        else s.state = "active";
        return reply("successfully_logged_in", o("label_session_token", s.token));
    }

    private JSONArray otp(JSONObject p, byte[] key) throws Exception {
        String v = p.optString("otp_value");
        JSONObject u = byId(users, "user_id", p.optInt("user_id"));
        if (u == null) return reply("invalid_session_otp");
        if (u.optInt("failures") >= 5) return reply("response_blocked_user");
        String device = str(p, "device_id");
        boolean elsewhere = device != null && !device.isEmpty() && u.has("device") && !device.equals(u.getString("device"));
        if (v.equals("login") || v.equals("password")) {
            boolean login = v.equals("login");
            if (login != u.optBoolean("otp")) return reply(login ? "otp_not_applicable" : "otp_applicable");
            if (elsewhere) return reply("new_device_registry");
            Session s = newSession(u, key);
            s.state = "pending";
            if (login) issueOtp(s);
            return reply(login ? "successfully_logged_in" : "resend_otp_response", o("label_session_token", s.token));
        }
        Session s = pending(p, key);
        if (s == null) return reply("invalid_session_otp");
        if (v.equals("resend")) {
            issueOtp(s);
            return reply("resend_otp_response", o("label_session_token", s.token));
        }
        if (s.otp == null) return reply("invalid_session_otp");
        if (System.currentTimeMillis() > s.otpUntil) return reply("res_otp_expired");
        if (!v.equals(s.otp)) return reply("invalid_otp");
        s.otp = null;
        s.state = "active";
        if (device != null && !device.isEmpty() && !u.has("device")) u.put("device", device);
        return reply("response_otp_success", profile(s, true));
    }

    private JSONArray verifyPassword(JSONObject p, byte[] key) throws Exception {
        Session s = pending(p, key);
        if (s == null) return reply("invalid_session_otp");
        JSONObject u = s.user;
        if (u.optBoolean("otp")) return reply("otp_applicable");
        if (!u.getString("password").equals(p.optString("password"))) {
            u.put("failures", u.optInt("failures") + 1);
            return reply(u.getInt("failures") >= 5 ? "response_blocked_user" : "invalid_current_password");
        }
        u.put("failures", 0);
        s.state = "active";
        return reply("response_password_success", profile(s, false));
    }

    private JSONArray forgot(JSONObject p) throws Exception {
        List<JSONObject> found = find(p.optString("username"), p.optString("sign_in_email"), "");
        if (found.isEmpty()) return reply("err_invalid_user_name");
        if (found.size() > 1) return reply("response_login_multiple_user", pickList(found));
        JSONObject u = found.get(0);
        if (u.optBoolean("sso")) return reply("err_forgot_pwd_due_to_sso");
        long now = System.currentTimeMillis(), recent = 0;
        for (long[] r : resets) if (r[0] == u.getInt("user_id") && now - r[1] < 86_400_000L) recent++;
        if (recent >= 3) return reply("forgot_link_history");
        resets.add(new long[]{u.getInt("user_id"), now});
        return reply("forgot_password_success");
    }

    private List<JSONObject> find(String name, String mail, String mobile) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject u : rows(users)) {
            if (!name.isEmpty() ? name.equalsIgnoreCase(u.getString("username"))
                    : !mail.isEmpty() ? mail.equalsIgnoreCase(u.getString("email"))
                    : !mobile.isEmpty() && mobile.equals(u.getString("mobile"))) found.add(u);
        }
        return found;
    }

    private JSONArray pickList(List<JSONObject> found) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject u : found)
            a.put(o("username", u.get("username"), "u_cat_name", u.get("u_cat_name"), "emp_name", u.get("emp_name")));
        return a;
    }

    private String deviceConflict(JSONObject u, String device) throws Exception {
        if (device == null || device.isEmpty()) return null;
        for (JSONObject v : rows(users))
            if (v != u && device.equals(v.optString("device"))) return "This device is " + t("found_already_registered");
        return u.has("device") && !device.equals(u.getString("device")) ? "This user is already registered on another device" : null;
    }

    private Session newSession(JSONObject u, byte[] key) {
        Session s = new Session();
        s.token = hex(16);
        s.tag = hex(8);
        s.user = u;
        s.key = key;
        sessions.put(s.token, s);
        tags.put(s.tag, s);
        return s;
    }

    private Session pending(JSONObject p, byte[] key) {
        Session s = sessions.get(p.optString("session_token"));
        if (s == null || "closed".equals(s.state) || s.user.optInt("user_id") != p.optInt("user_id")) return null;
        s.key = key;
        return s;
    }

    private Session live(String token) {
        Session s = token == null ? null : sessions.get(token.startsWith("undefined-") ? token.substring(10) : token);
        if (s == null || !"active".equals(s.state)) return null;
        long now = System.currentTimeMillis();
        if (now - s.seen > IDLE_MS) {
            s.state = "closed";
            return null;
        }
        s.seen = now;
        return s;
    }

    private void issueOtp(Session s) throws Exception {
        s.otp = String.format("%06d", random.nextInt(1_000_000));
        s.otpUntil = System.currentTimeMillis() + 5 * 60 * 1000L;
        otps.put(s.user.getString("username").toLowerCase(), s.otp);
        System.out.println("Compliance server stand-in: OTP for " + s.user.getString("username") + " is " + s.otp);
    }

    /** The login profile object (index 1 of the Login, OTP and VerifyPassword success replies). */
    private JSONObject profile(Session s, boolean otp) throws Exception {
        JSONObject u = s.user;
        byte[] access = StubServer.key("access_key");
        JSONArray forms = new JSONArray();
        JSONArray ids = u.getJSONArray("forms");
        for (int i = 0; i < ids.length(); i++)
            forms.put(o("form_id", ids.getInt(i), "form_key", Base64.getEncoder().encodeToString(s.key), "form_url", s.tag + "-" + ids.getInt(i)));
        forms.put(o("mob_user_category", u.getInt("mob_user_category")));
        JSONArray entities = new JSONArray(), tz = new JSONArray(), expiry = new JSONArray();
        for (JSONObject le : userLes(u)) {
            int id = le.getInt("le_id"), count = 0;
            for (JSONObject un : rows(units)) if (un.getInt("le_id") == id && ints(u.getJSONArray("units")).contains(un.getInt("unit_id"))) count++;
            JSONObject bg = byId(bgs, "bg_id", le.optInt("bg_id"));
            entities.put(o("c_id", le.get("c_id"), "u_count", count, "le_name", le.get("le_name"), "le_id", leEnc(id),
                    "bg_name", bg == null ? null : bg.get("bg_name"), "bg_id", bg == null ? null : bg.get("bg_id"),
                    "c_name", byId(countries, "c_id", le.getInt("c_id")).get("c_name")));
            if (le.getInt("expiry") <= ChronoUnit.DAYS.between(seedDay, today()) + 30) expiry.put(new JSONObject().put("le_id", id));
        }
        for (int i = 0; i < zones.length(); i++) tz.put(new JSONObject().put("tz_name", zones.getString(i)));
        long left = 90 - ChronoUnit.DAYS.between(LocalDate.parse(u.getString("changed")), today());
        String applicable = (otp ? "" : "not ") + t("str_applicable");
        return o("sso_elabled", false, "device_id", null,
                "is_otp_applicable", StubServer.b64(StubServer.aes(Cipher.ENCRYPT_MODE, access, applicable.getBytes(StandardCharsets.UTF_8))),
                "usr_id", u.getInt("user_id"), "label_session_token", s.token, "ct_id", client.getInt("ct_id"),
                "emp_name", u.get("emp_name"),
                "access_reference", StubServer.b64(StubServer.aes(Cipher.ENCRYPT_MODE, access, forms.toString().getBytes(StandardCharsets.UTF_8))),
                "country_info", pick(countries, "c_id", null, "c_id", "is_active", "c_name"), "entity_info", entities, "tz_list", tz, "year", String.valueOf(today().getYear()),
                "entity_expiry_info", expiry, "password_expire_days", left);
    }

    // ---- after login ----

    private Object call(String n, Session s, JSONObject p) throws Exception {
        switch (n) {
            case "changepassword": return changePassword(s, p);
            case "getuserprofile": return getProfile(s);
            case "updateuserprofile": return updateProfile(s, p);
            case "getchartfilters": return chartFilters(s, p);
            case "getdatetimebyzone":
                return reply("timezone_success", o("tz_name", LocalDateTime.now(ZoneId.of(p.optString("tz_name", "UTC"))).format(TIME)));
            case "getcompliancestatuschart": case "getcompliancecriticalitystatuschart": return statusChart(s, p, n.contains("criticality"));
            case "getnotcompliedchart": return notComplied(s, p);
            case "getcompliancetrend": return trend(s, p, false);
            case "getcomparativechart": return trend(s, p, true);
            case "getcomplianceapplicabilitystatuschart": case "gettskdistributionstatuschart": return applicability(s, p, n.startsWith("gettsk"));
            case "getcriticalitystatuschart": return criticality(s, p);
            case "getassigneewisecomplianesfilters": return assigneeFilters(s);
            case "getassigneewisecomplianceschart": return assigneeChart(s, p);
            case "getassigneewiseyearwisecompliances": return yearWise(s, p);
            case "getupcomingcompliancedetail": return taskList(s, p, true);
            case "getcurrentcompliancedetail": return taskList(s, p, false);
            case "getcalendarview": return calendar(s, p);
            case "verifypassword":
                return reply(password(s, p) ? "response_valid_password" : "response_invalid_password");
            case "getinterimdetails": return interim(s, p);
            case "tempfilelist": case "gettempfilelist": return tempList(s, p);
            case "uploadcompliancetaskfiletosubmitnew": case "uploadcompliancetaskfiletosave": return commitUpload(s, p, n.endsWith("new"));
            case "savecompliancedetails": return saveInterim(s, p);
            case "updatecompliancedetails": return submit(s, p);
            case "getcomplianceapprovallist": return approvalList(s, p);
            case "approvecompliance": return approve(s, p);
            case "taskrecallfilters": return recallFilters(s, p);
            case "gettaskrecalllist": return recallList(s, p);
            case "updatetaskrecallstatus": return recall(s, p);
            case "getcomplianceremarkshistorydata": return remarks(s, p);
            case "getonoccurrencecompliances": return onOccurrence(s, p);
            case "onoccurrencelasttransaction": return lastTransactions(s, p);
            case "startonoccurrencecompliance": return startOnOccurrence(s, p);
            case "downloadfile": case "downloadinterimfile": case "downloadfiletemp": return download(s, p, n.endsWith("temp"));
            case "getfilesize": {
                JSONObject doc = findDoc(s, p);
                return doc == null ? reply("FileNotFound") : reply("GetFileSizeSuccess", o("file_size", doc.getLong("file_size")));
            }
            case "removefile": case "removefiletemp": return removeFiles(s, p, n.endsWith("temp"));
            case "getnotifications": return messages(s, p);
            case "updatenotificationstatus": return readMessage(s, p);
            case "getstatutorynotifications": return statutory(s, p);
            case "updatestatutorynotificationsstatus": return readStatutory(s, p);
            default: return reply("InvalidRequest");
        }
    }

    private JSONArray changePassword(Session s, JSONObject p) throws Exception {
        JSONObject u = s.user;
        String current = p.optString(t("label_current_password")), fresh = p.optString(t("label_new_password"));
        if (!u.getString("password").equals(current)) return reply("invalid_current_password");
        if (fresh.equals(current)) return reply("same_password");
        JSONArray history = u.getJSONArray("history");
        for (int i = 0; i < history.length(); i++)
            if (history.getString(i).equals(fresh)) return reply("password_matches_last_five");
        history.put(fresh);
        if (history.length() > 5) history.remove(0);
        u.put("password", fresh).put("changed", today().toString());
        return reply("change_password_success");
    }

    private JSONArray getProfile(Session s) throws Exception {
        JSONObject u = s.user;
        return reply("get_user_profile_success", o("user_profile", new JSONArray().put(o("user_id", u.get("user_id"),
                "emp_name", u.get("emp_name"), "emp_code", u.opt("emp_code"), "u_g_name", u.opt("u_g_name"), "email_id", u.get("email"),
                "short_name", client.get("short_name"), "address", u.opt("address"), "user_name", u.get("username"),
                "mob_no", u.opt("mobile"), "con_no", u.opt("con_no")))));
    }

    private JSONArray updateProfile(Session s, JSONObject p) throws Exception {
        JSONObject u = s.user;
        String mail = p.optString("email_id"), mobile = p.optString("mob_no"), phone = p.optString("con_no");
        if (!mobile.matches("\\+?\\d{1,4}-\\d{10}")) return reply("invalid_mobile_no");
        for (JSONObject v : rows(users)) {
            if (v == u) continue;
            if (!mail.equalsIgnoreCase(u.getString("email")) && mail.equalsIgnoreCase(v.getString("email")))
                return reply("email_already_exists");
            if (!mobile.equals(u.optString("mobile")) && mobile.equals(v.optString("mobile")))
                return reply("mobile_no_already_exists");
        }
        u.put("email", mail).put("mobile", mobile).put("con_no", phone.replace("-", "").isEmpty() ? NULL : phone)
                .put("address", p.optString("address")).put("emp_code", p.optString("emp_code")).put("emp_name", p.optString("emp_name"));
        return reply("update_user_profile_success");
    }

    private JSONArray chartFilters(Session s, JSONObject p) throws Exception {
        Set<Integer> asked = leSet(p.optJSONArray("le_ids"));
        JSONArray leInfo = new JSONArray(), us = new JSONArray();
        Set<Integer> leIds = new LinkedHashSet<>(), dIds = new LinkedHashSet<>(), cIds = new LinkedHashSet<>(), bgIds = new LinkedHashSet<>();
        for (JSONObject le : userLes(s.user)) {
            if (!asked.isEmpty() && !asked.contains(le.getInt("le_id"))) continue;
            leIds.add(le.getInt("le_id"));
            cIds.add(le.getInt("c_id"));
            if (!le.isNull("bg_id")) bgIds.add(le.getInt("bg_id"));
            dIds.addAll(ints(le.getJSONArray("d_ids")));
            leInfo.put(o("c_id", le.get("c_id"), "le_id", leEnc(le.getInt("le_id")), "d_ids", le.get("d_ids")));
        }
        for (JSONObject un : rows(units)) if (leIds.contains(un.getInt("le_id")) && mine(s, un)) us.put(unitRow(un, "chart_units"));
        return reply("chart_filter_success", o("countries", pick(countries, "c_id", cIds, "c_id", "c_name", "is_active"), "le_did_infos", leInfo,
                "bg_groups", pick(bgs, "bg_id", bgIds, "bg_name", "bg_id", "d_id", "c_id"),
                "d_info", pick(domains, "d_id", dIds, "d_name", "d_id", "c_id", "month_from", "month_to", "is_active"), "chart_units", us,
                "cat_info", pick(categories, "le_id", leIds, "cat_name", "cat_id", "bg_id", "le_id", "div_id", "c_id"),
                "div_infos", pick(divisions, "le_id", leIds, "div_name", "bg_id", "le_id", "c_id", "div_id"), "g_name", client.get("g_name")));
    }

    /** The rows of a table whose idKey is in ids (all when null), with these keys; le_id encrypted, a missing c_id added. */
    private JSONArray pick(JSONArray table, String idKey, Set<Integer> ids, String... keys) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject x : rows(table)) {
            if (ids != null && !ids.contains(x.getInt(idKey))) continue;
            JSONObject row = new JSONObject();
            for (String k : keys)
                row.put(t(k), k.equals("le_id") ? leEnc(x.getInt(k)) : k.equals("c_id") && !x.has(k) ? country(x.getInt("le_id")) : orNull(x.opt(k)));
            out.put(row);
        }
        return out;
    }

    private JSONObject unitRow(JSONObject un, String kind) throws Exception {
        JSONObject le = byId(les, "le_id", un.getInt("le_id"));
        JSONObject row = o("unit_id", un.get("unit_id"), "unit_name", un.get("unit_name"), "country_id", le.get("c_id"),
                "category_id", un.get("cat_id"), "division_id", un.get("div_id"), "business_group_id", le.get("bg_id"), "d_ids", un.get("d_ids"));
        if (kind.equals("chart_units")) return row.put(t("postal_code"), un.get("postal_code")).put(t("unit_address"), un.get("address")).put(t("le_id"), leEnc(le.getInt("le_id")));
        return row.put("address", un.get("address")).put("is_closed", false).put(t("legal_entity_id"), leEnc(le.getInt("le_id")));
    }

    // ---- charts ----

    /** The tasks a chart request covers: the user's units, le_ids, d_ids, c_ids, the filter and (year != 0) the period. */
    private List<JSONObject> scoped(Session s, JSONObject p, int year) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        String crit = p.optString(t("request_criticality"));
        for (JSONObject t : rows(tasks)) {
            if (!inScope(s, p, unit(t), t.getInt("d_id"))) continue;
            if (year != 0 && !within(day(t.getString("due_date")), period(p, t.getInt("d_id"), year))) continue;
            if (!crit.isEmpty() && !crit.equals(comp(t).getString("criticality"))) continue;
            out.add(t);
        }
        return out;
    }

    private boolean inScope(Session s, JSONObject p, JSONObject un, int d) throws Exception {
        if (!mine(s, un)) return false;
        Set<Integer> le = leSet(p.optJSONArray("le_ids")), ds = ints(p.optJSONArray("d_ids")), cs = ints(p.optJSONArray("c_ids"));
        if (!le.isEmpty() && !le.contains(un.getInt("le_id")) || !ds.isEmpty() && !ds.contains(d)) return false;
        if (!cs.isEmpty() && !cs.contains(country(un.getInt("le_id")))) return false;
        Set<Integer> ids = leSet(p.optJSONArray("filter_ids"));
        String type = p.optString("filter_type").toLowerCase();
        return ids.isEmpty() || !type.matches("businessgroup|legalentity|division|category|unit") || ids.contains(entity(type, un));
    }

    private int entity(String type, JSONObject un) throws Exception {
        JSONObject le = byId(les, "le_id", un.getInt("le_id"));
        switch (type.toLowerCase()) {
            case "businessgroup": return le.optInt("bg_id");
            case "legalentity": return le.getInt("le_id");
            case "division": return un.optInt("div_id");
            case "category": return un.optInt("cat_id");
            case "unit": return un.getInt("unit_id");
            default: return le.getInt("c_id");
        }
    }

    /** The chart period of a domain for a year: the fiscal year that ends in it, or from_date..to_date. */
    private LocalDate[] period(JSONObject p, int d, int year) throws Exception {
        LocalDate from = day(str(p, "from_date")), to = day(str(p, "to_date"));
        if (from != null && to != null) return new LocalDate[]{from, to};
        JSONObject dom = byId(domains, "d_id", d);
        int mf = dom.getInt("month_from"), mt = dom.getInt("month_to");
        return new LocalDate[]{LocalDate.of(mf <= mt ? year : year - 1, mf, 1), YearMonth.of(year, mt).atEndOfMonth()};
    }

    private String yearLabel(int d, int year) throws Exception {
        JSONObject dom = byId(domains, "d_id", d);
        return dom.getInt("month_from") <= dom.getInt("month_to") ? String.valueOf(year) : (year - 1) + "-" + year;
    }

    private int firstDomain(JSONObject p) throws Exception {
        JSONArray cd = p.optJSONArray("country_domains");
        if (cd != null && cd.length() > 0) return cd.getJSONObject(0).getInt("d_id");
        JSONArray ds = p.optJSONArray("d_ids");
        return ds != null && ds.length() > 0 ? ds.getInt(0) : domains.getJSONObject(0).getInt("d_id");
    }

    /** complied, delayed, in progress, not complied, not applicable. */
    private int[] count(List<JSONObject> ts) throws Exception {
        int[] n = new int[5];
        for (JSONObject t : ts) n[index(state(t))]++;
        return n;
    }

    private static int index(String state) {
        return List.of("complied", "delayed", "inprogress", "notcomplied", "na").indexOf(state);
    }

    private JSONArray statusChart(Session s, JSONObject p, boolean byCriticality) throws Exception {
        int year = p.optInt(t("object_chart_year"), today().getYear());
        String type = p.optString("filter_type"), crit = p.optString(t("request_criticality"));
        Map<Integer, Map<String, List<JSONObject>>> groups = new TreeMap<>();
        for (JSONObject t : scoped(s, p, year)) {
            if (t.getInt("na") == 1) continue;
            groups.computeIfAbsent(entity(type, unit(t)), k -> new LinkedHashMap<>())
                    .computeIfAbsent(country(t.getInt("le_id")) + "/" + t.getInt("d_id"), k -> new ArrayList<>()).add(t);
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<Integer, Map<String, List<JSONObject>>> g : groups.entrySet()) {
            JSONArray rows = new JSONArray();
            for (Map.Entry<String, List<JSONObject>> cd : g.getValue().entrySet()) {
                int c = Integer.parseInt(cd.getKey().split("/")[0]), d = Integer.parseInt(cd.getKey().split("/")[1]);
                int[] n = count(cd.getValue());
                JSONObject row = o("c_id", c, "d_id", d, "year", yearLabel(d, year), "complied_count", n[0],
                        "delayed_compliance_count", n[1], "inprogress_compliance_count", n[2], "not_complied_count", n[3]);
                rows.put(crit.isEmpty() ? row : row.put("criticality", crit));
            }
            data.put(o("filter_type_id", g.getKey(), byCriticality ? "compliance_criticality_data" : "c_data", rows));
        }
        return reply(byCriticality ? "load_chart_compliance_criticality_chart_success" : "load_chart_compliance_chart_success",
                o("label_current_date", utcNow(), "chart_data", data));
    }

    private JSONArray notComplied(Session s, JSONObject p) throws Exception {
        int[] n = new int[4];
        for (JSONObject t : scoped(s, p, 0)) {
            if (!state(t).equals("notcomplied")) continue;
            long late = ChronoUnit.DAYS.between(day(t.getString("due_date")), today());
            n[late <= 30 ? 0 : late <= 60 ? 1 : late <= 90 ? 2 : 3]++;
        }
        return reply("not_complied_success", o("label_current_date", utcNow(), "count_0_30", n[0], "count_31_60", n[1],
                "count_61_90", n[2], "count_above_90", n[3]));
    }

    /** GetComplianceTrend, or with comparative GetComparativeChart (one series per filter entity). */
    private JSONArray trend(Session s, JSONObject p, boolean comparative) throws Exception {
        int year = Integer.parseInt(p.optString("year", String.valueOf(today().getYear())).replaceAll("\\D", ""));
        boolean month = "Month".equalsIgnoreCase(p.optString("chart_types"));
        int d0 = firstDomain(p);
        List<JSONObject> all = scoped(s, p, 0);
        List<Object> buckets = new ArrayList<>();
        if (month) {
            LocalDate[] r = period(p, d0, year);
            for (YearMonth m = YearMonth.from(r[0]); !m.isAfter(YearMonth.from(r[1])); m = m.plusMonths(1)) buckets.add(m);
        } else {
            for (int y = year - 4; y <= year; y++) buckets.add(y);
        }
        String type = p.optString("filter_type");
        Set<Integer> entities = new TreeSet<>();
        if (comparative && type.toLowerCase().matches("businessgroup|legalentity|division|category|unit"))
            entities.addAll(leSet(p.optJSONArray("filter_ids")));
        if (comparative && entities.isEmpty()) for (JSONObject t : all) entities.add(entity(type, unit(t)));
        if (!comparative) entities.add(0);
        JSONArray rows = new JSONArray();
        for (int e : entities) {
            for (Object b : buckets) {
                List<JSONObject> in = new ArrayList<>();
                for (JSONObject t : all) {
                    if (comparative && entity(type, unit(t)) != e || t.getInt("na") == 1) continue;
                    LocalDate due = day(t.getString("due_date"));
                    if (b instanceof YearMonth ? YearMonth.from(due).equals(b) : within(due, period(p, t.getInt("d_id"), (Integer) b))) in.add(t);
                }
                int[] n = count(in);
                // month labels as the charts sort them: "MMM yyyy" (comparative), "MMM-yyyy" (trend)
                Object label = b instanceof YearMonth ? ((YearMonth) b).getMonth().getDisplayName(TextStyle.SHORT, Locale.US)
                        + (comparative ? " " : "-") + ((YearMonth) b).getYear() : b;
                rows.put(comparative
                        ? o("complied_compliances_count", n[0], "not_complied_count", n[3], "delayed_count", n[1], "filter_id", e,
                            "total_compliances", in.size(), "object_chart_year", label)
                        : o("not_complied_count", n[3], "complied_count", n[0], "delayed_compliance_count", n[1],
                            month ? "chart_month" : "object_chart_year", label));
            }
        }
        if (!comparative) {
            JSONObject out = o("char_type", month ? "Month" : "Year", "label_current_date", utcNow(), "compliance_data", rows);
            if (month) out.put(t("object_chart_year"), String.valueOf(year)).put(t("years"), yearLabel(d0, year));
            return reply("compliance_trend_success", out);
        }
        Object years;
        if (month) {
            years = yearLabel(d0, year);
        } else {
            JSONObject labels = new JSONObject();
            for (int i = 0; i < buckets.size(); i++) labels.put(String.valueOf(i), String.valueOf(buckets.get(i)));
            years = labels;
        }
        return reply("comparative_chart_success", o("label_current_date", utcNow(), "chart_types", month ? "Month" : "Year",
                "comparitive_data", rows, "comparative_data", rows, "years", years));
    }

    /** GetComplianceApplicabilityStatusChart, or with distribution GetTskDistributionStatusChart. */
    private JSONArray applicability(Session s, JSONObject p, boolean distribution) throws Exception {
        int year = p.optInt(t("object_chart_year"), today().getYear());
        int[] n = count(scoped(s, p, year));
        int notOpted = 0, unassigned = 0, assigned = 0;
        for (JSONObject ac : rows(acs)) {
            JSONObject un = byId(units, "unit_id", ac.getInt("unit_id"));
            if (!inScope(s, p, un, byId(comps, "compliance_id", ac.getInt("compliance_id")).getInt("d_id"))) continue;
            if (ac.isNull("assignee")) unassigned++;
            else if (!ac.optBoolean("opted", true)) notOpted++;
            else assigned++;
        }
        if (distribution)
            return reply("task_distribution_chart_success", o("label_current_date", utcNow(), "tsk_distribution_chart_data_nu",
                    new JSONArray().put(o("not_opted_count", notOpted, "unassign_count", unassigned, "not_applicable_count", n[4],
                            "assigned_count", assigned, "object_chart_year", year))));
        return reply("risk_chart_success", o("label_current_date", utcNow(),
                "risk_chart_data_dn", new JSONArray().put(o("delayed_compliance_count", n[1], "not_complied_count", n[3])),
                "risk_chart_data_nu", new JSONArray().put(o("not_applicable_count", n[4], "not_opted_count", notOpted, "unassign_count", unassigned)),
                "years", new JSONArray().put(yearLabel(firstDomain(p), year))));
    }

    private JSONArray criticality(Session s, JSONObject p) throws Exception {
        int year = p.optInt(t("object_chart_year"), today().getYear());
        int[] n = new int[3];
        for (JSONObject t : scoped(s, p, year)) if (t.getInt("na") == 0) n["ABC".indexOf(comp(t).getString("criticality"))]++;
        return reply("criticality_success", o("label_current_date", utcNow(), "criticality_data",
                new JSONArray().put(o("count_a", n[0], "count_b", n[1], "count_c", n[2], "object_chart_year", year))));
    }

    // ---- assignee-wise ----

    private JSONArray assigneeFilters(Session s) throws Exception {
        JSONArray us = new JSONArray(), un = new JSONArray();
        Set<Integer> mine = new LinkedHashSet<>();
        for (JSONObject le : userLes(s.user)) mine.add(le.getInt("le_id"));
        for (JSONObject v : rows(users))
            for (int le : ints(v.getJSONArray("le_ids")))
                if (mine.contains(le)) us.put(o("employee_code", v.opt("emp_code"), "employee_name", v.get("emp_name"), "is_active", !v.optBoolean("disabled"),
                        "le_id", leEnc(le), "user_id", v.get("user_id")));
        for (JSONObject u : rows(units)) if (mine.contains(u.getInt("le_id")) && mine(s, u)) un.put(unitRow(u, "units"));
        return reply("GetAssigneewiseComplianesFiltersSuccess", o("users", us, "business_groups", pick(bgs, "bg_id", null, "bg_name", "bg_id", "d_id", "c_id"),
                "client_divisions", pick(divisions, "le_id", mine, "div_name", "bg_id", "le_id", "c_id", "div_id"), "units", un,
                "client_categories", pick(categories, "le_id", mine, "cat_name", "cat_id", "c_id", "bg_id", "le_id", "div_id")));
    }

    /** The tasks of the assignee-wise screens: le_ids, c_id, unit_id/u_id, bg_id, div_id, usr_id, d_ids; null or 0 means any. */
    private List<JSONObject> assigneeTasks(Session s, JSONObject p) throws Exception {
        Set<Integer> le = leSet(p.optJSONArray("le_ids")), ds = ints(p.optJSONArray("d_ids"));
        ds.remove(0);
        int c = p.optInt("c_id"), unit = p.optInt("unit_id", p.optInt("u_id")), bg = p.optInt("bg_id"), div = p.optInt("div_id"), user = p.optInt("usr_id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : rows(tasks)) {
            JSONObject un = unit(t), l = byId(les, "le_id", t.getInt("le_id"));
            if (!mine(s, un) || !le.isEmpty() && !le.contains(l.getInt("le_id")) || !ds.isEmpty() && !ds.contains(t.getInt("d_id"))
                    || c != 0 && l.getInt("c_id") != c || unit != 0 && un.getInt("unit_id") != unit || bg != 0 && l.optInt("bg_id") != bg
                    || div != 0 && un.optInt("div_id") != div || user != 0 && t.getInt("assignee") != user || t.getInt("na") == 1) continue;
            out.add(t);
        }
        return out;
    }

    private JSONArray assigneeChart(Session s, JSONObject p) throws Exception {
        Map<Integer, Map<Integer, Map<Integer, int[]>>> tree = new TreeMap<>();
        int year = today().getYear();
        for (JSONObject t : assigneeTasks(s, p)) {
            if (day(t.getString("due_date")).getYear() != year) continue;
            int[] n = tree.computeIfAbsent(t.getInt("unit_id"), k -> new TreeMap<>()).computeIfAbsent(t.getInt("assignee"), k -> new TreeMap<>())
                    .computeIfAbsent(t.getInt("d_id"), k -> new int[6]);
            String st = state(t);
            boolean open = t.getString("stage").equals("open");
            n[0]++;
            if (st.equals("complied")) n[1]++;
            if (st.equals("inprogress")) n[2]++;
            if (st.equals("notcomplied")) n[open ? 4 : 3]++;
            if (st.equals("delayed")) n[5]++; // the screen shows rejected_count as Delayed
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<Integer, Map<Integer, Map<Integer, int[]>>> u : tree.entrySet()) {
            JSONObject un = byId(units, "unit_id", u.getKey());
            JSONArray people = new JSONArray();
            for (Map.Entry<Integer, Map<Integer, int[]>> a : u.getValue().entrySet()) {
                JSONArray doms = new JSONArray();
                for (Map.Entry<Integer, int[]> d : a.getValue().entrySet()) {
                    int[] n = d.getValue();
                    doms.put(o("inprogress_compliance_count", n[2], "inprogress_overdue", n[3], "assigned_count", n[0], "not_complied_count", n[4],
                            "domain_id", d.getKey(), "rejected_count", n[5], "total_compliances", n[0], "reassigned_count", 0, "complied_count", n[1],
                            "domain_name", byId(domains, "d_id", d.getKey()).get("d_name")));
                }
                people.put(o("assignee_name", name(a.getKey()), "user_id", a.getKey(), "domain_wise_details", doms));
            }
            rows.put(o("unit_name", un.get("unit_name"), "unit_id", u.getKey(), "address", un.get("address"), "assignee_wise_details", people));
        }
        return reply("GetAssigneeWiseCompliancesChartSuccess", o("assingee_data", rows));
    }

    private JSONArray yearWise(Session s, JSONObject p) throws Exception {
        int year = today().getYear();
        List<JSONObject> ts = assigneeTasks(s, p);
        JSONArray rows = new JSONArray();
        for (int y = year; y > year - 5; y--) {
            int[] n = new int[6];
            for (JSONObject t : ts) {
                // this year's row is the domain's year that holds today, which for an April-March year may end next year
                int d = t.getInt("d_id"), shift = within(today(), period(new JSONObject(), d, year)) ? 0 : 1;
                if (!within(day(t.getString("due_date")), period(new JSONObject(), d, y + shift))) continue;
                String st = state(t);
                n[index(st)]++;
                if (st.equals("notcomplied") && !t.getString("stage").equals("open")) n[4]++;
                n[5]++;
            }
            rows.put(o("not_complied_count", n[3] - n[4], "complied_count", n[0], "inprogress_compliance_count", n[2],
                    "delayed_compliance_count", n[1], "inprogressoverdue_count", n[4], "total_compliances", n[5], "year", String.valueOf(y)));
        }
        return reply("GetAssigneewiseYearwiseCompliancesSuccess", o("year_wise_data", rows));
    }

    // ---- the assignee's tasks ----

    private JSONArray taskList(Session s, JSONObject p, boolean upcoming) throws Exception {
        int le = le(p.opt("le_id")), me = s.user.getInt("user_id");
        String view = str(p, "cal_view");
        LocalDate on = day(str(p, "cal_date")), now = today();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : rows(tasks)) {
            LocalDate start = day(t.getString("start_date"));
            if (t.getInt("assignee") != me || t.getInt("le_id") != le || !t.getString("stage").equals("open")
                    || start.isAfter(now) != upcoming || view != null && !(view.equals(view(t)[0]) && day(view(t)[1]).equals(on))) continue;
            list.add(t);
        }
        list.sort(Comparator.comparing(t -> day(t.optString(upcoming ? "start_date" : "due_date"))));
        JSONArray items = new JSONArray();
        for (JSONObject t : page(list, p.optInt(upcoming ? "upcoming_start_count" : "current_start_count"), PAGE)) {
            JSONObject c = comp(t), un = unit(t);
            if (!upcoming) { // the keys of the current list beside the common ones; completion_date is the deadline, next_due_date the one after
                items.put(item(t, s).put("frequency", c.get("frequency")).put("division", divisionName(un)).put("category", categoryName(un))
                        .put("statu", act(c)).put("completion_date", t.get("due_date")).put("next_due_date", orNull(nextDue(t)))
                        .put("approver_status", histDate(t, "Recalled") == null ? 0 : 1));
                continue;
            }
            items.put(o("compliance_name", c.get("name"), "response_compliance_description", c.get("description"),
                    "response_start_date", t.get("start_date"), "response_due_date", t.get("due_date"), "assigned_on", t.get("assigned_on"),
                    "response_domain_name", byId(domains, "d_id", t.getInt("d_id")).get("d_name"),
                    "upcoming_format_file_name", c.isNull("format") ? null : new JSONArray().put(c.get("format")),
                    "frequency", c.get("frequency"), "division", divisionName(un), "category", categoryName(un), "statu", act(c),
                    "penal_consequences", c.get("penal"), "unit_name", un.get("unit_name"), "address", un.get("address")));
        }
        return upcoming ? reply("upcoming_compliance_detail_success", o("upcoming_compliances", items, "total_count", list.size()))
                : reply("current_compliance_detail_success", o("current_compliances", items, "total_count", list.size()));
    }

    /** The calendar view of an open task and its day: Upcoming on its start day, the others on its due day. */
    private String[] view(JSONObject t) throws Exception {
        if (day(t.getString("start_date")).isAfter(today())) return new String[]{t("task_upcoming"), t.getString("start_date")};
        String v = histDate(t, "Recalled") != null ? "task_recall" : day(t.getString("due_date")).isBefore(today()) ? "task_overdue"
                : t.getJSONArray("interim").length() > 0 ? "task_inprogress" : "task_duedate";
        return new String[]{t(v), t.getString("due_date")};
    }

    /** GetCalendarView: for each day of cal_date's month, the assignee's open tasks counted by view. */
    private JSONArray calendar(Session s, JSONObject p) throws Exception {
        int le = le(p.opt("le_id")), me = s.user.getInt("user_id");
        LocalDate at = day(str(p, "cal_date"));
        YearMonth month = YearMonth.from(at == null ? today() : at);
        List<String> views = List.of(t("task_duedate"), t("task_inprogress"), t("task_overdue"), t("task_upcoming"), t("task_recall"));
        String[] keys = {"due_count", "inprogress_count", "overdue_count", "upcoming_count", "recall_count"};
        Map<Integer, int[]> days = new TreeMap<>();
        for (JSONObject t : rows(tasks)) {
            if (t.getInt("assignee") != me || t.getInt("le_id") != le || !t.getString("stage").equals("open")) continue;
            String[] v = view(t);
            LocalDate d = day(v[1]);
            if (YearMonth.from(d).equals(month)) days.computeIfAbsent(d.getDayOfMonth(), k -> new int[5])[views.indexOf(v[0])]++;
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, int[]> e : days.entrySet()) {
            JSONObject row = o("day", e.getKey());
            for (int i = 0; i < keys.length; i++) row.put(keys[i], e.getValue()[i]);
            out.put(row);
        }
        return reply("GetCalendarViewSuccess", o("calendar_data", out));
    }

    /** One task row: the keys of the approval list, the recall list and the current-task list. */
    private JSONObject item(JSONObject t, Session s) throws Exception {
        JSONObject c = comp(t), un = unit(t);
        JSONArray paths = new JSONArray(), names = new JSONArray();
        long size = 0;
        JSONArray docs = t.getJSONArray("docs");
        for (JSONObject d : rows(docs)) {
            paths.put(d.get("path"));
            names.put(d.get("file_name"));
            size += d.getLong("file_size");
        }
        LocalDate due = day(t.getString("due_date")), done = day(str(t, "completion_date"));
        long late = ChronoUnit.DAYS.between(due, done != null ? done : today());
        String st = state(t);
        int me = s.user.getInt("user_id");
        boolean concur = t.getString("stage").equals("submitted") && t.getInt("concurrer") != 0;
        return o("compliance_history_id", t.get("id"), "compliance_id", c.get("compliance_id"), "compliance_name", c.get("name"),
                "compliance_description", c.get("description"), "description", c.get("description"), "compliance_task_frequency", c.get("frequency"),
                "compliance_frequency", c.get("frequency"), "statutory", act(c), "penal_consequences", c.get("penal"),
                "unit_id", un.get("unit_id"), "unit_name", un.get("unit_name"), "address", un.get("address"),
                "domain_id", t.get("d_id"), "domain_name", byId(domains, "d_id", t.getInt("d_id")).get("d_name"),
                "division_name", divisionName(un), "category_name", categoryName(un),
                "start_date", t.get("start_date"), "due_date", t.get("due_date"), "assigned_on", t.get("assigned_on"),
                "upload_date", done == null ? "" : t.get("completion_date"), "compliance_completion_date", t.get("completion_date"),
                "validity_date", t.get("validity_date"), "next_due_date", t.get("next_due_date"),
                "delayed_by", late > 0 ? late + " Day(s)" : "", "validity_settings_days", 0, "interim_count", t.getJSONArray("interim").length(),
                "uploaded_documents", docs.length() == 0 ? null : paths, "file_names", docs.length() == 0 ? null : names, "document_size", size,
                "format_file_name", c.isNull("format") ? null : new JSONArray().put(c.get("format")),
                "doc_ref_num", t.optString("doc_ref_num"), "tz_date", null, "tz_name", null, "remarks", t.optString("remarks"),
                "assignee_id", t.get("assignee"), "assignee_name", name(t.getInt("assignee")), "concurrenced_by", name(t.getInt("concurrer")),
                "action", concur ? t("concur") : t("approve"), "concurrence_status", t.get("concurrence_status"),
                "comp_history_count", t.getJSONArray("history").length(), "history_count", t.getJSONArray("history").length(),
                "remarks_count", t.getJSONArray("history").length(), "system_remarks", null, "extended_due_date", null, "is_active", true,
                "occurrence_remarks", t.opt("occurrence_remarks"), "is_ctcy_task", 0, "is_not_applicable", String.valueOf(t.getInt("na")),
                "event_name", null, "event_date", null, "law_url", c.opt("link"),
                "statutory_dates", new JSONArray().put(o("statutory_month", c.get("month"), "statutory_date", c.get("date"),
                        "trigger_before_days", c.get("trigger"), "repeat_by", c.getString("frequency").equals("Periodical") ? "2" : null)),
                "compliance_status", List.of("Complied", "Delayed Compliance", "Inprogress", "Not Complied", "Not Applicable").get(index(st)),
                "ageing", st.equals("notcomplied") ? "Overdue by " + late + " Day(s)" : done == null ? -late + " Day(s) left" : "",
                "duration_type", c.optString("within").contains("Hour") ? 2 : 1,
                "approve_status", t.getString("stage").equals("approved") ? "1" : "0", "recall_status", 0, "recall_remarks", null);
    }

    private JSONArray interim(Session s, JSONObject p) throws Exception {
        JSONObject t = task(s, p.optInt(t("compliance_history_id")));
        JSONArray out = new JSONArray();
        if (t != null)
            for (JSONObject e : rows(t.getJSONArray("interim"))) for (JSONObject d : docRows(e))
                out.put(o("documents", d == null ? null : d.get("file_name"), "remarks", e.get("remarks"), "activity_on", e.get("activity_on"),
                        "document_size", d == null ? 0 : d.getLong("file_size")));
        return reply("response_interim_history_success", out);
    }

    private JSONArray tempList(Session s, JSONObject p) throws Exception {
        JSONArray out = new JSONArray();
        for (Temp tm : temps)
            if (tm.user == s.user.getInt("user_id") && tm.ch == p.optInt(t("compliance_history_id")))
                out.put(o("file_name", tm.name, "file_size", (long) tm.data.length));
        return reply("response_temp_files_success", o("file_info", out));
    }

    private JSONArray commitUpload(Session s, JSONObject p, boolean submit) throws Exception {
        if (submit && p.optBoolean("pwd_validate") && !password(s, p)) return reply("response_invalid_password");
        JSONArray info = p.optJSONArray("selected_task_info");
        for (int i = 0; info != null && i < info.length(); i++) {
            JSONObject sel = info.getJSONObject(i);
            JSONArray fs = sel.optJSONArray(t("file_info"));
            for (int j = 0; fs != null && j < fs.length(); j++) {
                JSONObject f = fs.getJSONObject(j);
                String name = f.optString(t("file_name")), content = str(f, t("file_content"));
                if (!allowed(name)) return reply("response_unsupported_file");
                if (temp(s, sel.optInt(t("compliance_history_id")), name) != null) continue;
                if (content == null) return reply("file_missed_list");
                addTemp(s.user.getInt("user_id"), sel.optInt(t("compliance_history_id")), name, StubServer.unb64(content));
            }
        }
        return reply("file_upload_success");
    }

    private JSONArray saveInterim(Session s, JSONObject p) throws Exception {
        JSONObject t = own(s, p.optInt(t("compliance_history_id")));
        if (t == null) return reply("UnauthorizedAccess");
        JSONArray docs = takeTemps(s, t, p.optJSONArray(t("documents")));
        t.getJSONArray("interim").put(o("remarks", p.optString(t("response_remarks")), "activity_on", LocalDateTime.now().format(TIME), "documents", docs));
        return reply("save_interim_success");
    }

    private JSONArray submit(Session s, JSONObject p) throws Exception {
        JSONObject t = own(s, p.optInt(t("compliance_history_id")));
        if (t == null) return reply("UnauthorizedAccess");
        if (p.optBoolean("pwd_validate") && !password(s, p)) return reply("response_invalid_password");
        removeDocs(t, p.optJSONArray(t("removed_documents")));
        JSONArray fresh = takeTemps(s, t, p.optJSONArray(t("documents")));
        for (int i = 0; i < fresh.length(); i++) t.getJSONArray("docs").put(fresh.get(i));
        String done = str(p, t("compliance_completion_date"));
        t.put("completion_date", done == null ? fmt(today()) : done).put("stage", "submitted").put("concurrence_status", "0")
                .put("validity_date", orNull(p.opt(t("validity_date")))).put("next_due_date", orNull(p.opt(t("next_due_date"))))
                .put("doc_ref_num", p.optString(t("doc_ref_num")).replace("null", "")).put("remarks", p.optString(t("response_remarks")))
                .put("na", p.optInt("is_not_applicable"));
        hist(t, s.user, "Submitted", p.optString(t("response_remarks")), fresh, LocalDateTime.now().format(TIME));
        return reply("compliance_submited_success");
    }

    // ---- approval, recall, remarks ----

    private boolean awaitsMe(JSONObject t, int me) throws Exception {
        String stage = t.getString("stage");
        return stage.equals("submitted") && (t.getInt("concurrer") == me || t.getInt("concurrer") == 0 && t.getInt("approver") == me)
                || stage.equals("concurred") && t.getInt("approver") == me;
    }

    private JSONArray approvalList(Session s, JSONObject p) throws Exception {
        int le = le(p.opt("le_id")), me = s.user.getInt("user_id");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : rows(tasks)) if (t.getInt("le_id") == le && awaitsMe(t, me)) list.add(t);
        list.sort(Comparator.comparing(t -> day(t.optString("due_date"))));
        JSONArray items = new JSONArray();
        for (JSONObject t : page(list, p.optInt("start_count"), PAGE)) items.put(item(t, s));
        return reply("approval_list_success", o("approval_list", items, "total_count", list.size(), "start_counts", null));
    }

    private JSONArray approve(Session s, JSONObject p) throws Exception {
        JSONObject t = task(s, p.optInt(t("compliance_history_id")));
        int me = s.user.getInt("user_id");
        if (t == null || !awaitsMe(t, me)) return reply("UnauthorizedAccess");
        if (p.optBoolean("pwd_validate") && !password(s, p)) return reply("response_invalid_password");
        JSONArray statuses = p.optJSONArray(t("approval_status"));
        String a = statuses == null ? "" : statuses.optString(0).toLowerCase().replaceAll("[^a-z]", "");
        String remarks = p.optString(t("response_remarks")), action;
        boolean concurring = t.getString("stage").equals("submitted") && t.getInt("concurrer") == me;
        if (a.equals(t("concur").toLowerCase()) && concurring) {
            t.put("stage", "concurred").put("concurrence_status", "1");
            action = "Concurred";
        } else if (a.equals(t("approve").toLowerCase()) && !concurring) {
            t.put("stage", "approved").put("validity_date", orNull(p.opt(t("validity_date")))).put("next_due_date", orNull(p.opt(t("next_due_date"))));
            action = "Approved";
        } else if (a.contains("reject") || a.contains("rectif")) {
            boolean reject = a.contains("reject");
            action = concurring ? (reject ? "Concurrence Rejected" : "Rectified") : (reject ? "Approval Rejected" : "RectifyApproval");
            t.put("stage", "open").put("completion_date", NULL).put("concurrence_status", concurring ? "3" : "0");
        } else {
            return reply("InvalidRequest");
        }
        hist(t, s.user, action, remarks, takeTemps(s, t, p.optJSONArray(t("documents"))), LocalDateTime.now().format(TIME));
        return reply("approve_compliance_success");
    }

    private JSONArray recallFilters(Session s, JSONObject p) throws Exception {
        int le = le(p.opt("le_id"));
        JSONArray freq = new JSONArray(), doms = new JSONArray(), us = new JSONArray(), people = new JSONArray(), acts = new JSONArray();
        for (int i = 0; i < FREQUENCIES.length; i++) freq.put(o("frequency_id", i + 1, "frequency_name", FREQUENCIES[i]));
        JSONObject l = byId(les, "le_id", le);
        for (int d : l == null ? Set.<Integer>of() : ints(l.getJSONArray("d_ids"))) doms.put(o("d_id", d, "d_name", byId(domains, "d_id", d).get("d_name")));
        Set<String> seen = new LinkedHashSet<>();
        for (JSONObject un : rows(units)) if (un.getInt("le_id") == le && mine(s, un)) us.put(o("unit_id", un.get("unit_id"), "unit_name", un.get("unit_name"), "d_ids", un.get("d_ids")));
        for (JSONObject ac : rows(acs)) {
            JSONObject un = byId(units, "unit_id", ac.getInt("unit_id")), c = byId(comps, "compliance_id", ac.getInt("compliance_id"));
            if (un.getInt("le_id") != le || !mine(s, un) || ac.isNull("assignee")) continue;
            if (seen.add("u" + un.get("unit_id") + "/" + c.get("d_id") + "/" + ac.get("assignee")))
                people.put(o("unit_id", un.get("unit_id"), "domain_id", c.get("d_id"), "user_id", ac.get("assignee"), "username", name(ac.getInt("assignee"))));
            if (seen.add("a" + un.get("unit_id") + "/" + c.get("d_id") + "/" + c.get("act_id")))
                acts.put(o("unit_id", un.get("unit_id"), "domain_id", c.get("d_id"), "statutory_mapping", c.get("act"), "parent_id", c.get("act_id")));
        }
        return reply("recall_filter_success", o("current_date", fmt(today()), "frequency_list", freq, "domains_list", doms,
                "user_units", us, "assignee_name_list", people, "act_list", acts));
    }

    private JSONArray recallList(Session s, JSONObject p) throws Exception {
        int le = le(p.opt("le_id")), me = s.user.getInt("user_id"), d = p.optInt("d_id"), f = p.optInt("frequency_id");
        int unit = p.optInt("unit_id"), act = p.optInt("parent_id"), user = p.optInt("user_id");
        boolean approverRecall = !"Task Recall".equalsIgnoreCase(p.optString("task_status"));
        YearMonth month = null;
        try {
            month = YearMonth.parse(p.optString("compl_date"), DateTimeFormatter.ofPattern("MMMM-yyyy", Locale.US));
        } catch (Exception ignored) {
            // no month: every month
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : rows(tasks)) {
            JSONObject c = comp(t);
            String stage = t.getString("stage");
            if (t.getInt("le_id") != le || stage.equals("open") || d != 0 && t.getInt("d_id") != d
                    || f != 0 && !FREQUENCIES[f - 1].equals(c.getString("frequency")) || unit != 0 && t.getInt("unit_id") != unit
                    || act != 0 && c.getInt("act_id") != act || user != 0 && t.getInt("assignee") != user
                    || month != null && !month.equals(YearMonth.from(day(t.getString("completion_date"))))) continue;
            if (approverRecall ? stage.equals("approved") && t.getInt("approver") == me : t.getInt("approver") == me || t.getInt("concurrer") == me)
                list.add(t);
        }
        JSONArray items = new JSONArray();
        for (JSONObject t : page(list, p.optInt("start_count"), PAGE)) {
            JSONObject row = item(t, s);
            JSONObject c = comp(t);
            JSONArray hist = t.getJSONArray("history");
            for (Object[] kv : new Object[][]{{"reviwer_newdoc", NULL}, {"interim_docs_size", 0}, {"reviwer_docs_size", 0},
                    {"recall_compliance_id", c.get("compliance_id")}, {"recall_description", c.get("description")},
                    {"recall_document_size", row.get("document_size")}, {"download_url", row.get("file_names")}, {"interm_newdoc", NULL},
                    {"recall_doc_ref_num", row.get("doc_ref_num")}, {"recall_action", ""}, {"recall_remark_count", hist.length()},
                    {"recall_id", t.get("id")}, {"recall_status", t.getString("stage").equals("approved") ? 1 : 0},
                    {"task_status", p.optString("task_status")}, {"assignee_remarks", t.optString("remarks")}, {"extn_due_date", NULL}})
                row.put(t((String) kv[0]), kv[1]);
            items.put(row);
        }
        return reply("recall_comp_list_success", o("count", list.size(), "current_recall_compliance", items));
    }

    private JSONArray recall(Session s, JSONObject p) throws Exception {
        if ("true".equalsIgnoreCase(p.optString("pwd_validate")) && !password(s, p)) return reply("response_invalid_password");
        int action = p.optInt("recall_action"), me = s.user.getInt("user_id");
        JSONArray list = p.optJSONArray("check_list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject t = task(s, list.getJSONObject(i).optInt("compliance_history_id"));
            if (t == null || t.getString("stage").equals("open") || t.getInt("approver") != me && t.getInt("concurrer") != me) continue;
            if (action == 3) {
                t.put("stage", "submitted").put("concurrence_status", "0");
            } else {
                t.put("stage", "open").put("completion_date", NULL).put("concurrence_status", "0");
                if (action == 2) removeDocs(t, null);
            }
            hist(t, s.user, "Recalled", p.optString("remarks"), null, LocalDateTime.now().format(TIME));
        }
        return reply("recall_approval_success");
    }

    private JSONArray remarks(Session s, JSONObject p) throws Exception {
        JSONObject t = task(s, p.optInt("compliance_history_id"));
        JSONArray out = new JSONArray();
        if (t != null)
            for (JSONObject e : rows(t.getJSONArray("history"))) for (JSONObject d : docRows(e))
                out.put(o("user_category_id", e.get("user_category_id"), "action", e.get("action"), "documents", d == null ? null : d.get("file_name"),
                        "document_size", d == null ? null : d.get("file_size"), "activity_on", e.get("activity_on"), "remarks", e.get("remarks")));
        return reply("GetComplianceRemarksHistoryDataSuccess", o("remarks_history", out));
    }

    // ---- on occurrence ----

    private JSONArray onOccurrence(Session s, JSONObject p) throws Exception {
        int le = le(p.opt("le_id")), unit = p.optInt("unit_id"), me = s.user.getInt("user_id");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ac : rows(acs)) {
            JSONObject un = byId(units, "unit_id", ac.getInt("unit_id")), c = byId(comps, "compliance_id", ac.getInt("compliance_id"));
            if (ac.optInt("assignee") == me && ac.optBoolean("opted", true) && un.getInt("le_id") == le && (unit == 0 || un.getInt("unit_id") == unit)
                    && c.getString("frequency").equals("On Occurrence")) list.add(ac);
        }
        String now = LocalDateTime.now().format(TIME);
        JSONObject byUnit = new JSONObject();
        for (JSONObject ac : page(list, p.optInt("start_count"), PAGE)) {
            JSONObject un = byId(units, "unit_id", ac.getInt("unit_id")), c = byId(comps, "compliance_id", ac.getInt("compliance_id"));
            String key = un.getString("unit_name");
            if (!byUnit.has(key)) byUnit.put(key, new JSONArray());
            byUnit.getJSONArray(key).put(o("compliance_name", c.get("name"), "tz_name", zones.getString(0), "description", c.get("description"),
                    "complete_within_days", c.get("within"), "statutory_provision", act(c), "unit_id", un.get("unit_id"), "current_date", now,
                    "compliance_id", c.get("compliance_id"), "ac_id", ac.get("ac_id")));
        }
        return reply("GetOnOccurrenceCompliancesSuccess", o("total_count", list.size(), "current_date", now, "onoccur_compliances", byUnit));
    }

    private JSONArray lastTransactions(Session s, JSONObject p) throws Exception {
        int a = p.optInt("unit_id"), b = p.optInt("compliance_id");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : rows(tasks)) {
            int u = t.getInt("unit_id"), c = t.getInt("compliance_id");
            if (mine(s, unit(t)) && u == a && c == b) list.add(t);
        }
        list.sort(Comparator.comparing((JSONObject t) -> day(t.optString("start_date"))).reversed());
        JSONArray rows = new JSONArray();
        for (JSONObject t : list)
            rows.put(o("compliance_completion_date", t.get("completion_date"), "concurred_on", histDate(t, "Concurred"), "approved_on", histDate(t, "Approved"),
                    "response_start_date", t.get("start_date"), "due_date", t.get("due_date"), "assignee_name", name(t.getInt("assignee")),
                    "concurrer_name", t.getInt("concurrer") == 0 ? null : name(t.getInt("concurrer")), "approver_name", name(t.getInt("approver")),
                    "on_compliance_status", List.of("Complied", "Delayed Compliance", "Inprogress", "Not Complied", "Not Applicable").get(index(state(t)))));
        return reply("onoccurrence_transaction_success", o("onoccurrence_transactions", rows));
    }

    private JSONArray startOnOccurrence(Session s, JSONObject p) throws Exception {
        if (!password(s, p)) return reply("response_invalid_password");
        JSONObject ac = byId(acs, "ac_id", p.optInt("ac_id"));
        if (ac == null || ac.optInt("assignee") != s.user.getInt("user_id")) return reply("UnauthorizedAccess");
        JSONObject t = newTask(++ids, ac, p.optString("start_date"), p.optString("due_date"));
        tasks.put(t.put("occurrence_remarks", p.optString("remarks")));
        return reply("start_on_occurrence_success");
    }

    // ---- files ----

    private Object download(Session s, JSONObject p, boolean temp) throws Exception {
        Temp tm = temp ? temp(s, p.optInt("compliance_history_id"), base(p.optString(t("file_name")))) : null;
        JSONObject doc = tm == null ? findDoc(s, p) : null;
        byte[] data = tm != null ? tm.data : doc == null ? null : files.get(doc.getString("path"));
        Reply r = new Reply();
        r.code = data == null ? 404 : 200;
        r.raw = data == null ? "not found" : Base64.getEncoder().encodeToString(data);
        return r;
    }

    /** A task, interim or remarks document by file name, preferring the asked unit and domain. */
    private JSONObject findDoc(Session s, JSONObject p) throws Exception {
        String name = base(p.optString(t("file_name")));
        int unit = p.optInt(t("u_id")), d = p.optInt(t("d_id"));
        JSONObject best = null;
        for (JSONObject t : rows(tasks)) {
            if (!mine(s, unit(t))) continue;
            List<JSONObject> docs = new ArrayList<>(rows(t.getJSONArray("docs")));
            for (String kind : new String[]{"interim", "history"})
                for (JSONObject e : rows(t.getJSONArray(kind))) for (JSONObject doc : docRows(e)) if (doc != null) docs.add(doc);
            for (JSONObject doc : docs) {
                if (!doc.getString("file_name").equalsIgnoreCase(name)) continue;
                if (t.getInt("unit_id") == unit && t.getInt("d_id") == d) return doc;
                if (best == null) best = doc;
            }
        }
        return best;
    }

    private JSONArray removeFiles(Session s, JSONObject p, boolean temp) throws Exception {
        JSONArray info = p.optJSONArray("selected_task_info");
        for (int i = 0; info != null && i < info.length(); i++) {
            JSONObject sel = info.getJSONObject(i);
            int ch = sel.optInt(t("compliance_history_id"));
            JSONArray fs = sel.optJSONArray(t("file_info"));
            if (!temp) {
                JSONObject t = own(s, ch);
                if (t != null && fs != null) removeDocs(t, fs);
                continue;
            }
            for (int j = 0; fs != null && j < fs.length(); j++) temps.remove(temp(s, ch, fs.getJSONObject(j).optString(t("file_name"))));
        }
        return reply("file_removed_success");
    }

    private void addTemp(int user, int ch, String name, byte[] data) {
        Temp tm = new Temp();
        tm.user = user;
        tm.ch = ch;
        tm.name = name;
        tm.data = data;
        temps.removeIf(x -> x.user == user && x.ch == ch && x.name.equals(name));
        temps.add(tm);
    }

    private Temp temp(Session s, int ch, String name) throws Exception {
        for (Temp tm : temps) if (tm.user == s.user.getInt("user_id") && tm.ch == ch && tm.name.equalsIgnoreCase(name)) return tm;
        return null;
    }

    /** Moves the listed staged files of this user and task into the task's document folder. */
    private JSONArray takeTemps(Session s, JSONObject t, JSONArray list) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            Object e = list.get(i);
            String name = e instanceof JSONObject ? ((JSONObject) e).optString(t("file_name")) : String.valueOf(e);
            Temp tm = temp(s, t.getInt("id"), name);
            if (tm == null) continue;
            temps.remove(tm);
            out.put(store(t, tm.name, tm.data));
        }
        return out;
    }

    private JSONObject store(JSONObject t, String name, byte[] data) throws Exception {
        String path = "/files/" + t.get("le_id") + "/" + t.get("unit_id") + "/" + t.get("id") + "/" + name;
        files.put(path, data);
        return o("file_name", name, "file_size", (long) data.length, "path", path);
    }

    /** Detaches the named documents (names or {file_name} objects) from a task; null detaches all. */
    private void removeDocs(JSONObject t, JSONArray names) throws Exception {
        Set<String> gone = new LinkedHashSet<>();
        for (int i = 0; names != null && i < names.length(); i++) {
            Object e = names.get(i);
            gone.add(base(e instanceof JSONObject ? ((JSONObject) e).optString(t("file_name")) : String.valueOf(e)).toLowerCase());
        }
        JSONArray keep = new JSONArray();
        for (JSONObject d : rows(t.getJSONArray("docs"))) {
            if (names != null && !gone.contains(d.getString("file_name").toLowerCase())) keep.put(d);
            else files.remove(d.getString("path"));
        }
        t.put("docs", keep);
    }

    private static boolean allowed(String name) {
        return name.contains(".") && !name.toLowerCase().matches(".*\\.(exe|apk|bat|cmd|com|sh|js|jar|msi|dll|scr|vbs|ps1)$");
    }

    // ---- notifications ----

    private JSONArray messages(Session s, JSONObject p) throws Exception {
        Set<Integer> le = leSet(p.optJSONArray("le_ids"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : rows(messages))
            if (m.getInt("user_id") == s.user.getInt("user_id") && !m.optBoolean("read") && (le.isEmpty() || le.contains(m.getInt("le_id")))) list.add(m);
        list.sort(Comparator.comparing((JSONObject m) -> m.optInt("day")).reversed());
        int from = p.optInt("start_count");
        JSONArray rows = new JSONArray();
        for (JSONObject m : page(list, from, Math.max(0, p.optInt("end_count", from + 50) - from)))
            rows.put(o("notification_id", m.get("id"), "notification_text", m.get("text"), "created_on", m.get("created_on"),
                    "extra_details", m.isNull("task") ? null : String.valueOf(m.get("task")), "le_id", leEnc(m.getInt("le_id"))));
        return reply("GetMessagesSuccess", o("messages", rows));
    }

    private JSONArray readMessage(Session s, JSONObject p) throws Exception {
        JSONObject m = byId(messages, "id", p.optInt("notification_id"));
        if (m != null && m.getInt("user_id") == s.user.getInt("user_id")) m.put("read", true);
        JSONArray details = new JSONArray();
        String extra = str(p, "extra_details");
        JSONObject t = extra != null && extra.matches("\\d+") ? task(s, Integer.parseInt(extra)) : null;
        if (t != null) {
            long late = ChronoUnit.DAYS.between(day(t.getString("due_date")), today());
            details.put(o("act_name", comp(t).get("act"), "unit", unit(t).get("unit_name"), "compliance_name", comp(t).get("name"),
                    "due_date", t.get("due_date"), "delayed_by", state(t).equals("notcomplied") ? late + " Day(s)" : "",
                    "assignee_name", name(t.getInt("assignee")), "concurrer_name", name(t.getInt("concurrer")), "approver_name", name(t.getInt("approver"))));
        }
        return reply("UpdateNotificationStatusSuccess", o("notification_details", details));
    }

    private JSONArray statutory(Session s, JSONObject p) throws Exception {
        Set<Integer> le = leSet(p.optJSONArray("le_ids"));
        int me = s.user.getInt("user_id");
        JSONArray rows = new JSONArray();
        for (JSONObject m : rows(statutory))
            if (ints(m.getJSONArray("users")).contains(me) && !ints(m.getJSONArray("read")).contains(me) && (le.isEmpty() || le.contains(m.getInt("le_id"))))
                rows.put(o("notification_id", m.get("id"), "notification_text", m.get("text"), "created_on", m.get("created_on"),
                        "user_name", m.get("by"), "compliance_id", String.valueOf(m.get("compliance_id"))));
        return reply("GetStatutorySuccess", o("statutory", rows));
    }

    private JSONArray readStatutory(Session s, JSONObject p) throws Exception {
        JSONObject m = byId(statutory, "id", p.optInt("notification_id"));
        JSONArray details = new JSONArray();
        if (m != null && ints(m.getJSONArray("users")).contains(s.user.getInt("user_id"))) {
            m.getJSONArray("read").put(s.user.getInt("user_id"));
            JSONObject c = byId(comps, "compliance_id", m.getInt("compliance_id"));
            details.put(o("statutory_provision", act(c), "compliance_task", c.get("name"), "compliance_description", c.get("description"),
                    "penal_consequences", c.get("penal"), "freq_name", c.get("frequency"), "summary", m.get("summary"),
                    "reference_link", m.get("link"), "geo_loc", byId(countries, "c_id", country(m.getInt("le_id"))).get("c_name")));
        }
        return reply("StatutoryUpdateNotificationStatusSuccess", o("statutory_notification_details", details));
    }

    // ---- store helpers ----

    private JSONObject newTask(int id, JSONObject ac, String start, String due) throws Exception {
        JSONObject c = byId(comps, "compliance_id", ac.getInt("compliance_id")), un = byId(units, "unit_id", ac.getInt("unit_id"));
        return o("id", id, "ac_id", ac.get("ac_id"), "compliance_id", c.get("compliance_id"), "unit_id", un.get("unit_id"),
                "le_id", un.get("le_id"), "d_id", c.get("d_id"), "assignee", ac.optInt("assignee"), "concurrer", ac.optInt("concurrer"),
                "approver", ac.optInt("approver"), "start_date", start, "due_date", due, "assigned_on", fmt(seedDay.minusDays(365)),
                "completion_date", null, "stage", "open", "concurrence_status", "0", "docs", new JSONArray(), "interim", new JSONArray(),
                "history", new JSONArray(), "remarks", "", "doc_ref_num", "", "validity_date", null, "next_due_date", null, "na", 0);
    }

    private void hist(JSONObject t, JSONObject user, String action, String remarks, JSONArray docs, String on) throws Exception {
        t.getJSONArray("history").put(o("user_category_id", user.get("category"), "action", action, "remarks", remarks,
                "activity_on", on, "documents", docs == null ? new JSONArray() : docs));
        if (remarks != null && !remarks.isEmpty()) t.put("remarks", remarks);
    }

    private Object histDate(JSONObject t, String action) throws Exception {
        Object on = null;
        for (JSONObject e : rows(t.getJSONArray("history"))) if (e.getString("action").equals(action)) on = e.get("activity_on");
        return on;
    }

    /** One entry per document of a history or interim entry, or a single null when it has none. */
    private static List<JSONObject> docRows(JSONObject e) throws Exception {
        List<JSONObject> out = new ArrayList<>(rows(e.getJSONArray("documents")));
        if (out.isEmpty()) out.add(null);
        return out;
    }

    /** complied, delayed, inprogress, notcomplied or na. */
    private String state(JSONObject t) throws Exception {
        if (t.getInt("na") == 1) return "na";
        LocalDate due = day(t.getString("due_date"));
        if (t.getString("stage").equals("approved")) return day(t.getString("completion_date")).isAfter(due) ? "delayed" : "complied";
        return today().isAfter(due) ? "notcomplied" : "inprogress";
    }

    /** The due date after a task's: its due date moved on by its compliance's period (repeat_months), or null without one. */
    private String nextDue(JSONObject t) throws Exception {
        int months = comp(t).optInt("repeat_months");
        return months == 0 ? null : fmt(day(t.getString("due_date")).plusMonths(months));
    }

    /** A task the user takes part in (its unit is one of the user's), or null. */
    private JSONObject task(Session s, int id) throws Exception {
        JSONObject t = byId(tasks, "id", id);
        return t != null && mine(s, unit(t)) ? t : null;
    }

    /** An open task of this assignee, or null. */
    private JSONObject own(Session s, int id) throws Exception {
        JSONObject t = byId(tasks, "id", id);
        return t != null && t.getInt("assignee") == s.user.getInt("user_id") && t.getString("stage").equals("open") ? t : null;
    }

    private boolean password(Session s, JSONObject p) throws Exception {
        return s.user.getString("password").equals(p.optString("password"));
    }

    private boolean mine(Session s, JSONObject un) throws Exception {
        return ints(s.user.getJSONArray("units")).contains(un.getInt("unit_id"));
    }

    private List<JSONObject> userLes(JSONObject u) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int id : ints(u.getJSONArray("le_ids"))) out.add(byId(les, "le_id", id));
        return out;
    }

    private JSONObject comp(JSONObject t) throws Exception {
        return byId(comps, "compliance_id", t.getInt("compliance_id"));
    }

    private JSONObject unit(JSONObject t) throws Exception {
        return byId(units, "unit_id", t.getInt("unit_id"));
    }

    private int country(int le) throws Exception {
        return byId(les, "le_id", le).getInt("c_id");
    }

    private String name(int userId) throws Exception {
        JSONObject u = byId(users, "user_id", userId);
        return u == null ? "" : u.getString("emp_name");
    }

    private String divisionName(JSONObject un) throws Exception {
        JSONObject d = byId(divisions, "div_id", un.optInt("div_id"));
        return d == null ? "" : d.getString("div_name");
    }

    private String categoryName(JSONObject un) throws Exception {
        JSONObject c = byId(categories, "cat_id", un.optInt("cat_id"));
        return c == null ? "" : c.getString("cat_name");
    }

    private static String act(JSONObject c) throws Exception {
        return c.getString("act") + " - " + c.getString("provision");
    }

    // ---- small helpers ----

    private JSONObject user(int id) throws Exception {
        return byId(users, "user_id", id);
    }

    private static Object orNull(Object v) {
        return v == null ? NULL : v;
    }

    private static JSONArray reply(String status) {
        return reply(status, new JSONObject());
    }

    /** [status, payload]; the status is a resource name (see Text) or a literal word. */
    private static JSONArray reply(String status, Object payload) {
        return new JSONArray().put(t(status)).put(payload);
    }

    /** An object from key/value pairs; keys are resource names (see Text), null values become JSON null. */
    private static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put(t((String) kv[i]), kv[i + 1] == null ? NULL : kv[i + 1]);
        return j;
    }

    private static JSONObject byId(JSONArray a, String key, int id) throws Exception {
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optInt(key, -1) == id) return a.getJSONObject(i);
        return null;
    }

    private static List<JSONObject> rows(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static <T> List<T> page(List<T> list, int from, int size) {
        return list.subList(Math.min(Math.max(0, from), list.size()), Math.min(list.size(), Math.max(0, from) + size));
    }

    private static List<String> names(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    private static Set<Integer> ints(JSONArray a) throws Exception {
        Set<Integer> out = new LinkedHashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) if (!a.isNull(i)) out.add(a.getInt(i));
        return out;
    }

    /** Ids that may be plain numbers or legal-entity-key encrypted text. */
    private static Set<Integer> leSet(JSONArray a) throws Exception {
        Set<Integer> out = new LinkedHashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) if (!a.isNull(i)) out.add(le(a.get(i)));
        return out;
    }

    private static int le(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        String s = String.valueOf(v), plain = StubServer.decrypt(StubServer.key("legal_entity_key"), s);
        if (plain != null && plain.trim().matches("\\d+")) return Integer.parseInt(plain.trim());
        return s.trim().matches("\\d+") ? Integer.parseInt(s.trim()) : -1;
    }

    private static String leEnc(int id) {
        return StubServer.encrypt(StubServer.key("legal_entity_key"), String.valueOf(id));
    }

    /** A value as text, or null for JSON null, a missing key, "" or the text "null". */
    private static String str(JSONObject p, String key) {
        Object v = p.opt(key);
        String s = v == null || v == NULL ? null : String.valueOf(v);
        return s == null || s.isEmpty() || s.equals("null") ? null : s;
    }

    private static String base(String name) {
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static LocalDate today() {
        return LocalDate.now();
    }

    private static LocalDate day(String s) {
        try {
            return s == null || s.length() < 11 ? null : LocalDate.parse(s.substring(0, 11), DAY);
        } catch (Exception e) {
            return null;
        }
    }

    private static String fmt(LocalDate d) {
        return d.format(DAY);
    }

    private String stamp(int offset) {
        return seedDay.plusDays(offset).atTime(10, 0).format(TIME);
    }

    private static String utcNow() {
        return LocalDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    private static boolean within(LocalDate d, LocalDate[] r) {
        return d != null && !d.isBefore(r[0]) && !d.isAfter(r[1]);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** A one-page PDF showing the text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 14 Tf 50 740 Td (" + text.replaceAll("([\\\\()])", "\\\\$1") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int at = b.length();
        b.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(at).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
