/*
 * Stand-in for the app's backend: alerts. Publishing (called from Children's familyChildmessage),
 * the lists (by time, distance band, province; mine; found; followed), the detail, follow and the
 * share reward, edit and close, clues, reports, the guardian density map, the map markers and the
 * "children found" count.
 */
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.Req.fail;
import static backend.Req.obj;
import static backend.Server.Kind.L;
import static backend.Server.Kind.O;
import static backend.Server.Kind.S;

final class Alerts {

    /** Located users this close to a new alert's loss place get a message about it. */
    private static final double NEARBY_METRES = 50000;
    private static final int SHARE_POINTS = 2, CLUE_POINTS = 5;

    private Alerts() {
    }

    static void routes(Server s) {
        s.on("Api/Warning/warningList", L, Alerts::list);
        s.on("Api/Warning/singleWarning", O, r -> detail(r, "1", "2"));
        s.on("Api/Versionport/missingSingle", O, r -> detail(r, "3"));
        s.on("Api/Warning/focusWarning", S, Alerts::follow);
        s.on("Api/Versionport/focusWarningseek", S, Alerts::follow);
        s.on("Api/Warning/focusWarningList", L, Alerts::followed);
        s.on("Api/Warning/myWarning", L, Alerts::mine);
        s.on("Api/Warning/alterwarning", S, Alerts::alter);
        s.on("Api/Warning/closewarning", S, Alerts::close);
        s.on("Api/Versionport/warningReplyWarning", S, Alerts::reply);
        s.on("Api/Warning/replyWlist", L, Alerts::clues);
        s.on("Api/Versionport/personage_warning_reply", L, Alerts::userClues);
        s.on("Three/Htmlapi/instReport", S, Alerts::report);
        s.on("Api/Versionport/guardians", O, Alerts::guardians);
        s.on("Api/Versionport/warningShouye", L, Alerts::markers);
        s.on("Api/Versionport/succeedChild", O, r -> obj("succeed", String.valueOf(count(r.s, "3"))));
        s.on("Api/Versionport/missingSucceed", L, Alerts::found);
    }

    // ---- publishing ----

    /** Checks the loss details of an alert before anything is stored. */
    static void checkLoss(Req r) {
        String losetime = r.need("losetime", "请选择走失时间");
        r.need("loseress", "请填写走失地点");
        r.need("mend", "请填写补充信息");
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            f.setLenient(false);
            if (f.parse(losetime).getTime() > System.currentTimeMillis() + 5 * 60 * 1000)
                throw fail("走失时间不能晚于当前时间");
        } catch (ParseException e) {
            throw fail("走失时间格式不正确");
        }
    }

    /** Publishes an alert for a child on file, with the loss details of the request. */
    static Store.Alert publish(Req r, Store.User u, Store.Child c) {
        Store.Alert a = new Store.Alert();
        a.wid = r.s.id();
        a.owner = u.id;
        a.cid = c.id;
        a.name = c.name;
        a.sex = c.sex;
        a.birth = c.birth;
        a.place = c.place;
        a.pics.addAll(c.pics);
        a.losetime = r.get("losetime").trim();
        a.loseress = r.get("loseress").trim();
        a.mend = r.get("mend").trim();
        a.lat = r.dbl("loselat");
        a.lon = r.dbl("loselon");
        a.fastname = r.get("fastname").trim();
        a.fastmobile = r.get("fastmobile").trim();
        a.created = System.currentTimeMillis();
        r.s.alerts.put(a.wid, a);
        for (Store.User near : r.s.users.values())
            if (near != u && near.located && (a.lat != 0 || a.lon != 0)
                    && Store.distance(near.lat, near.lon, a.lat, a.lon) <= NEARBY_METRES)
                r.s.notify(near.id, "4", "附近预警", "您附近有儿童走失：" + a.name + "，" + a.losetime + "于" + a.loseress + "走失，请留意",
                        a.wid, u.id);
        return a;
    }

    // ---- lists ----

    private static Map<String, Object> row(Req r, Store.Alert a) {
        String m = "0";
        if (r.has("lat") && r.has("lon")) m = String.valueOf(Math.round(Store.distance(r.dbl("lat"), r.dbl("lon"), a.lat, a.lon)));
        return obj("wid", a.wid, "name", a.name, "status", a.status, "losetime", a.losetime, "picy", a.pics,
                "sex", a.sex, "loseress", a.loseress, "birth", Store.age(a.birth), "mend", a.mend, "m", m);
    }

    private static List<Store.Alert> withStatus(Store s, String... statuses) {
        List<Store.Alert> out = new ArrayList<>();
        for (Store.Alert a : s.alerts.values()) for (String st : statuses) if (st.equals(a.status)) out.add(a);
        return out;
    }

    private static final Comparator<Store.Alert> NEWEST = (a, b) -> {
        int c = b.losetime.compareTo(a.losetime);
        return c != 0 ? c : Long.compare(b.created, a.created);
    };

    /** Active alerts: by distance band (dies/diex metres), else by province (place), newest first. */
    private static Object list(Req r) {
        List<Store.Alert> all = withStatus(r.s, "1");
        List<Object> out = new ArrayList<>();
        if (r.has("dies") || r.has("diex")) {
            double from = r.dbl("dies"), to = r.dbl("diex"), lat = r.dbl("lat"), lon = r.dbl("lon");
            boolean farther = false;
            List<Store.Alert> band = new ArrayList<>();
            for (Store.Alert a : all) {
                double d = Store.distance(lat, lon, a.lat, a.lon);
                if (d >= from && d < to) band.add(a);
                farther |= d >= to;
            }
            if (band.isEmpty() && !farther) throw fail("没有更多数据了");
            band.sort(Comparator.comparingDouble(a -> Store.distance(lat, lon, a.lat, a.lon)));
            for (Store.Alert a : band) out.add(row(r, a));
            return out;
        }
        String place = r.get("place");
        if (!place.isEmpty() && !place.equals("0")) {
            Map<String, String> province = r.s.area(place);
            String shortName = province == null ? null : province.get("name").substring(0, 2);
            List<Store.Alert> in = new ArrayList<>();
            for (Store.Alert a : all)
                if (place.equals(r.s.province(a.place)) || shortName != null && a.loseress.contains(shortName)) in.add(a);
            all = in;
        }
        all.sort(NEWEST);
        for (Store.Alert a : r.page(all, 10)) out.add(row(r, a));
        return out;
    }

    private static Object mine(Req r) {
        // nobody signed in has published nothing (the tab then shows its "log in" view)
        if (!r.has("token")) return new ArrayList<>();
        Store.User u = r.user();
        List<Store.Alert> mine = new ArrayList<>();
        for (Store.Alert a : withStatus(r.s, "1", "2")) if (a.owner.equals(u.id)) mine.add(a);
        mine.sort((a, b) -> Long.compare(b.created, a.created));
        List<Object> out = new ArrayList<>();
        for (Store.Alert a : mine) out.add(row(r, a));
        return out;
    }

    private static Object found(Req r) {
        List<Store.Alert> found = withStatus(r.s, "3");
        found.sort((a, b) -> b.outtime.compareTo(a.outtime));
        List<Object> out = new ArrayList<>();
        for (Store.Alert a : r.page(found, 10)) out.add(row(r, a));
        return out;
    }

    private static Object followed(Req r) {
        Store.User u = r.user();
        List<Object> out = new ArrayList<>();
        List<Store.Alert> all = new ArrayList<>(r.s.alerts.values());
        all.sort((a, b) -> Long.compare(b.created, a.created));
        for (Store.Alert a : all)
            if (a.followers.contains(u.id))
                out.add(obj("wid", a.wid, "name", a.name, "type", a.status.equals("3") ? "1" : a.status.equals("4") ? "2" : "0"));
        return out;
    }

    private static Object markers(Req r) {
        List<Object> out = new ArrayList<>();
        for (Store.Alert a : withStatus(r.s, "1"))
            out.add(obj("wid", a.wid, "loselat", String.valueOf(a.lat), "loselon", String.valueOf(a.lon)));
        return out;
    }

    private static int count(Store s, String status) {
        return withStatus(s, status).size();
    }

    // ---- one alert ----

    private static Store.Alert alert(Req r) {
        Store.Alert a = r.s.alerts.get(r.get("wid"));
        if (a == null) throw fail("该预警不存在或者已关闭");
        return a;
    }

    private static Store.Alert own(Req r, Store.User u) {
        Store.Alert a = alert(r);
        if (!a.owner.equals(u.id)) throw new Req.Fail("20000", "没有权限", "没有权限");
        if (!a.status.equals("1") && !a.status.equals("2")) throw fail("该预警已关闭");
        return a;
    }

    /** The detail of an alert in one of the given states; one under review only for its owner. */
    private static Object detail(Req r, String... statuses) {
        Store.User me = r.userOrNull();
        Store.Alert a = alert(r);
        boolean ok = false;
        for (String st : statuses) ok |= st.equals(a.status);
        if (!ok || a.status.equals("2") && (me == null || !me.id.equals(a.owner))) throw fail("该预警不存在或者已关闭");
        Store.User owner = r.s.users.get(a.owner);
        String place = r.s.areaName(a.place);
        List<String> first = new ArrayList<>(a.pics.subList(0, Math.min(1, a.pics.size())));
        return obj("wid", a.wid, "name", a.name, "sex", a.sex, "birth", Store.age(a.birth), "tall", "", "shape", "",
                "liveplace", place, "pic", first, "picy", a.pics, "fastmobile", a.fastmobile, "mobile", owner.mobile,
                "losetime", a.losetime, "loseress", a.loseress, "mend", a.mend,
                "focus", String.valueOf(a.followers.size()),
                "isfocus", me != null && a.followers.contains(me.id) ? "1" : "0",
                "reply", String.valueOf(a.clues.size()), "place", place, "custody", owner.nickname,
                "ctype", me != null && me.id.equals(a.owner) ? "1" : "0", "link", r.base + "stub/alert/" + a.wid);
    }

    /** Follows or unfollows ("1"/"0"); with v=3 it is the reward for sharing (points won). */
    private static Object follow(Req r) {
        Store.User u = r.user();
        Store.Alert a = alert(r);
        if (r.get("v").equals("3")) {
            if (!a.status.equals("1")) throw fail("该预警已关闭");
            boolean first = u.shared.add(a.wid);
            if (first) u.integral += SHARE_POINTS;
            r.message = first ? "分享成功，获得" + SHARE_POINTS + "积分" : "分享成功";
            return String.valueOf(first ? SHARE_POINTS : 0);
        }
        if (a.status.equals("4")) throw fail("该预警已关闭");
        boolean now = !a.followers.remove(u.id);
        if (now) a.followers.add(u.id);
        r.message = now ? "关注成功" : "已取消关注";
        return now ? "1" : "0";
    }

    private static Object alter(Req r) {
        Store.User u = r.user();
        Store.Alert a = own(r, u);
        String mend = r.get("mend").trim();
        if (mend.isEmpty()) throw new Req.Fail("20000", "补充信息不能为空", "补充信息不能为空");
        a.mend = mend;
        r.message = "修改成功";
        return "";
    }

    private static Object close(Req r) {
        Store.User u = r.user();
        Store.Alert a = own(r, u);
        String type = r.get("type");
        if (type.equals("1")) {
            a.outress = r.need("outress", "请选择找回儿童的地址");
            a.status = "3";
        } else if (type.equals("2")) {
            a.outress = r.get("outress");
            a.status = "4";
        } else {
            throw fail("请选择关闭原因");
        }
        a.outlat = r.dbl("outlat");
        a.outlon = r.dbl("outlon");
        a.outtime = Store.now("yyyy-MM-dd HH:mm:ss");
        String what = type.equals("1") ? "已找到" : "已关闭";
        for (String f : a.followers)
            if (!f.equals(u.id)) r.s.notify(f, "4", "预警" + what, "您关注的预警“" + a.name + "”" + what, a.wid, u.id);
        r.message = "预警" + what;
        return "";
    }

    // ---- clues ----

    private static Object reply(Req r) {
        Store.User u = r.user();
        Store.Alert a = alert(r);
        if (!a.status.equals("1")) throw fail("该预警已关闭");
        String text = r.need("reply", "线索内容不能为空");
        Store.User to = r.has("rid") ? r.s.users.get(r.get("rid")) : null;
        if (r.has("rid") && to == null) throw fail("回复的用户不存在");
        Store.Clue c = new Store.Clue();
        c.id = r.s.id();
        c.wid = a.wid;
        c.uid = u.id;
        c.rid = to == null ? "" : to.id;
        c.reply = text;
        c.time = Store.now("yyyy-MM-dd HH:mm");
        c.pics.addAll(Store.split(r.get("pic")));
        a.clues.add(c);
        u.integral += CLUE_POINTS;
        if (!a.owner.equals(u.id))
            r.s.notify(a.owner, "3", "新线索", u.nickname + "为您的预警“" + a.name + "”提供了线索：" + text, a.wid, u.id);
        if (to != null && to != u && !to.id.equals(a.owner))
            r.s.notify(to.id, "4", "线索回复", u.nickname + "回复了您的线索：" + text, a.wid, u.id);
        r.message = "发布成功";
        return "";
    }

    private static Object clues(Req r) {
        Store.User me = r.userOrNull();
        Store.Alert a = alert(r);
        boolean owner = me != null && me.id.equals(a.owner);
        List<Store.Clue> all = new ArrayList<>(a.clues);
        Collections.reverse(all);
        List<Object> out = new ArrayList<>();
        for (Store.Clue c : r.page(all, 5)) {
            Store.User by = r.s.users.get(c.uid), to = r.s.users.get(c.rid);
            out.add(obj("uid", c.uid, "nickname", by.nickname, "user_logoy", by.logo, "sex", by.sex, "time", c.time,
                    "rnickname", to == null ? "" : to.nickname, "reply", c.reply, "picy", c.pics,
                    "mobile", owner ? by.mobile : ""));
        }
        return out;
    }

    private static Object userClues(Req r) {
        String uid = r.get("uid");
        if (!r.s.users.containsKey(uid)) throw fail("该用户不存在");
        List<Store.Clue> mine = new ArrayList<>();
        for (Store.Alert a : r.s.alerts.values()) for (Store.Clue c : a.clues) if (c.uid.equals(uid)) mine.add(c);
        mine.sort((x, y) -> Integer.parseInt(y.id) - Integer.parseInt(x.id));
        List<Object> out = new ArrayList<>();
        for (Store.Clue c : mine) out.add(obj("content", c.reply, "wid", c.wid));
        return out;
    }

    private static Object report(Req r) {
        alert(r);
        String report = r.need("report", "请填写举报内容");
        if (report.length() > 200) throw fail("举报内容不能超过200字");
        String contact = r.need("mobm", "请填写联系方式");
        Map<String, String> rep = new LinkedHashMap<>();
        rep.put("wid", r.get("wid"));
        rep.put("report", report);
        rep.put("mobm", contact);
        rep.put("time", Store.now("yyyy-MM-dd HH:mm:ss"));
        r.s.reports.add(rep);
        r.message = "举报成功";
        return "";
    }

    // ---- the map ----

    /**
     * Signed-in users' last positions, grouped into cells whose size follows the zoom level (m):
     * about a province, a city or a district; each cell in the visible bounds ("stride":
     * lat,lon,lat,lon) gives its centre of mass and head count. Cells stay the same within a
     * level, so the map can keep the markers it has while the user pans.
     */
    private static Object guardians(Req r) {
        int m = r.num("m", 14);
        String level = m <= 6 ? "province" : m <= 10 ? "city" : "district";
        double cell = m <= 6 ? 2.0 : m <= 10 ? 0.2 : 0.02;
        double[] box = null;
        String[] parts = r.get("stride").split(",");
        if (parts.length == 4) {
            try {
                double a = Double.parseDouble(parts[0]), b = Double.parseDouble(parts[1]);
                double c = Double.parseDouble(parts[2]), d = Double.parseDouble(parts[3]);
                box = new double[]{Math.min(a, c), Math.max(a, c), Math.min(b, d), Math.max(b, d)};
            } catch (NumberFormatException ignored) {
                // no bounds: the whole map
            }
        }
        Map<String, double[]> cells = new LinkedHashMap<>();
        for (Store.User u : r.s.users.values()) {
            if (!u.located) continue;
            double[] sum = cells.computeIfAbsent(Math.floor(u.lat / cell) + ":" + Math.floor(u.lon / cell), k -> new double[3]);
            sum[0] += u.lat;
            sum[1] += u.lon;
            sum[2]++;
        }
        List<Object> list = new ArrayList<>();
        for (double[] sum : cells.values()) {
            double lat = sum[0] / sum[2], lon = sum[1] / sum[2];
            if (box != null && (lat < box[0] || lat > box[1] || lon < box[2] || lon > box[3])) continue;
            list.add(obj("lat", String.format(Locale.US, "%.6f", lat), "lon", String.format(Locale.US, "%.6f", lon),
                    "count", (int) sum[2]));
        }
        List<Object> info = new ArrayList<>();
        info.add(obj("area", level));
        return obj("list", list, "info", info);
    }
}
