/*
 * Stand-in for the app's backend (which can't be had): the in-memory data of the server stand-in.
 * Users, tokens, SMS codes, alerts, clues, children archives and their guardians, messages, teams,
 * uploaded files and eID requests live here; news, the area table, the app version and the company
 * info are read from data files on the class path (backend/*.json, next to these sources).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final class User {
        String id, mobile = "", pwd = "", nickname, logo = "", sex = "1", ispush = "1";
        String token = "", tokenid = "", hx = "";
        int integral, dotlike, flowers;
        boolean authed, located;
        String realname = "", idcard = "";
        double lat, lon;
        /** source ("2" WeChat, "3" QQ, "4" Sina) → {openid, nickname} */
        final Map<String, String[]> three = new HashMap<>();
        final Set<String> shared = new HashSet<>();
    }

    static final class Alert {
        String wid, owner, cid, name, sex, birth, place, losetime, loseress, mend, fastname, fastmobile;
        double lat, lon;
        /** "1" alerting, "2" reviewing, "3" found, "4" closed for another reason */
        String status = "1";
        String outress = "", outtime = "";
        double outlat, outlon;
        long created;
        final List<String> pics = new ArrayList<>();
        final Set<String> followers = new HashSet<>();
        final List<Clue> clues = new ArrayList<>();
    }

    static final class Clue {
        String id, wid, uid, rid, reply, time;
        final List<String> pics = new ArrayList<>();
    }

    static final class Child {
        String id, owner, name, sex, birth, place;
        final List<String> pics = new ArrayList<>();
        final List<Custody> custody = new ArrayList<>();
    }

    static final class Custody {
        String id, uid;
        boolean agreed;
    }

    static final class Msg {
        String mid, uid, type, title, content, wid, from;
        long time;
        boolean read;
    }

    static final class Team {
        String tid, name, referral, pic = "", type;
        /** uid → member type: "1" manager, "3" ordinary */
        final Map<String, String> members = new LinkedHashMap<>();
    }

    static final class Apply {
        String mid, tid, uid, content;
    }

    static final class Sms {
        String code, type;
        long time;
    }

    static final class Blob {
        byte[] data;
        String type, name;
    }

    static final class WalletReq {
        String relationId, uid, carrier, data;
        long created;
        boolean verified;
        int status;
        String message = "验证中";
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Alert> alerts = new LinkedHashMap<>();
    final Map<String, Child> children = new LinkedHashMap<>();
    final Map<String, Msg> messages = new LinkedHashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();
    final Map<String, Apply> applies = new LinkedHashMap<>();
    final Map<String, Sms> sms = new HashMap<>();
    final Map<String, Blob> files = new HashMap<>();
    final Map<String, WalletReq> wallet = new LinkedHashMap<>();
    /** server times handed out by gettime → when */
    final Map<String, Long> times = new HashMap<>();
    final Set<String> usedChallenges = new HashSet<>();
    /** eID card / carrier / ID number → the user it is bound to */
    final Map<String, String> identities = new HashMap<>();
    /** what the eID issuer knows: its cards' certificates (DER), its wallet eIDs' public keys by id carrier (hex) */
    final List<byte[]> cards = new ArrayList<>();
    final Map<String, byte[]> walletKeys = new HashMap<>();
    final List<Map<String, String>> reports = new ArrayList<>();

    final List<Map<String, String>> areas;
    final List<Map<String, String>> news;
    final JsonObject app;

    private int seq;
    private static final SecureRandom RANDOM = new SecureRandom();

    Store() {
        areas = load("area.json", new TypeToken<List<Map<String, String>>>() {});
        news = load("news.json", new TypeToken<List<Map<String, String>>>() {});
        app = load("app.json", new TypeToken<JsonObject>() {});
    }

    private static <T> T load(String name, TypeToken<T> type) {
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream(name), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, type.getType());
        } catch (Exception e) {
            throw new IllegalStateException("backend: can't read data file backend/" + name
                    + " from the class path", e);
        }
    }

    String id() {
        return String.valueOf(++seq);
    }

    static String random(int hexChars) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < hexChars) sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        return sb.toString();
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    // ---- lookups ----

    User userByMobile(String mobile) {
        for (User u : users.values()) if (!mobile.isEmpty() && mobile.equals(u.mobile)) return u;
        return null;
    }

    User userByThree(String source, String openid) {
        for (User u : users.values()) {
            String[] t = u.three.get(source);
            if (t != null && t[0].equals(openid)) return u;
        }
        return null;
    }

    User userByToken(String token) {
        for (User u : users.values()) if (!token.isEmpty() && token.equals(u.token)) return u;
        return null;
    }

    User newUser(String nickname) {
        User u = new User();
        u.id = id();
        u.nickname = nickname;
        users.put(u.id, u);
        return u;
    }

    void issueToken(User u) {
        u.token = random(32);
        u.tokenid = random(16);
    }

    Map<String, String> area(String id) {
        for (Map<String, String> a : areas) if (a.get("id").equals(id)) return a;
        return null;
    }

    /** "广东省广州市" for a city id, "广东省" for a province id, "" when unknown. */
    String areaName(String id) {
        Map<String, String> a = area(id == null ? "" : id);
        if (a == null) return "";
        Map<String, String> parent = area(a.get("pid"));
        return parent == null ? a.get("name") : parent.get("name") + a.get("name");
    }

    /** The province id of an area id (itself for a province). */
    String province(String id) {
        Map<String, String> a = area(id == null ? "" : id);
        if (a == null) return "";
        return "0".equals(a.get("pid")) ? a.get("id") : a.get("pid");
    }

    /** Sends a message to a user: it shows in MESSAGELIST and counts in MESSAGESUM. */
    void notify(String uid, String type, String title, String content, String wid, String from) {
        if (uid == null || !users.containsKey(uid)) return;
        Msg m = new Msg();
        m.mid = id();
        m.uid = uid;
        m.type = type;
        m.title = title;
        m.content = content;
        m.wid = wid == null ? "" : wid;
        m.from = from;
        m.time = System.currentTimeMillis() / 1000;
        messages.put(m.mid, m);
    }

    // ---- value helpers ----

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** Whole years since a "yyyy-MM-dd…" birth date; the text itself when it is not a date. */
    static String age(String birth) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd").parse(birth.length() > 10 ? birth.substring(0, 10) : birth);
            Calendar b = Calendar.getInstance(), n = Calendar.getInstance();
            b.setTime(d);
            int years = n.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            if (n.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) years--;
            return String.valueOf(Math.max(years, 0));
        } catch (Exception e) {
            return birth == null ? "" : birth;
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** "u1,u2," → [u1, u2] */
    static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }
}
