/*
 * Stand-in for the app's backend: a user's messages (made by what other users do: clues, replies,
 * guardianship, teams, likes, nearby and closed alerts), the platform news (from news.json) and the
 * web pages that an alert's or a news item's link opens.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.Req.fail;
import static backend.Req.obj;
import static backend.Server.Kind.L;
import static backend.Server.Kind.S;

final class Messages {

    private Messages() {
    }

    static void routes(Server s) {
        s.on("Api/message/messageList", L, Messages::list);
        s.on("Api/message/messageRead", S, Messages::read);
        s.on("Api/message/messageSum", S, Messages::unread);
        s.on("Api/message/messageEmpty", S, Messages::clear);
        s.on("Api/News/newsList", L, Messages::news);
    }

    private static List<Store.Msg> of(Store s, Store.User u) {
        List<Store.Msg> out = new ArrayList<>();
        for (Store.Msg m : s.messages.values()) if (m.uid.equals(u.id)) out.add(m);
        out.sort((a, b) -> Integer.parseInt(b.mid) - Integer.parseInt(a.mid));
        return out;
    }

    private static Object list(Req r) {
        Store.User u = r.user();
        List<Object> out = new ArrayList<>();
        for (Store.Msg m : r.page(of(r.s, u), 10)) {
            Store.User from = r.s.users.get(m.from);
            out.add(obj("mid", m.mid, "wid", m.wid, "type", m.type, "title", m.title, "content", m.content,
                    "time", String.valueOf(m.time), "isread", m.read ? "1" : "0",
                    "user_logoy", from == null ? "" : from.logo));
        }
        return out;
    }

    private static Object read(Req r) {
        Store.User u = r.user();
        Store.Msg m = r.s.messages.get(r.get("mid"));
        if (m == null || !m.uid.equals(u.id)) throw fail("该消息不存在");
        m.read = true;
        return "";
    }

    private static Object unread(Req r) {
        int n = 0;
        for (Store.Msg m : of(r.s, r.user())) if (!m.read) n++;
        return String.valueOf(n);
    }

    private static Object clear(Req r) {
        for (Store.Msg m : of(r.s, r.user())) r.s.messages.remove(m.mid);
        r.message = "已清空";
        return "";
    }

    private static Object news(Req r) {
        r.emptyCode = "20000";
        List<Object> out = new ArrayList<>();
        for (Map<String, String> n : r.page(r.s.news, 5)) {
            String link = n.containsKey("link") ? n.get("link") : r.base + "stub/news/" + n.get("id");
            out.add(obj("title", n.get("title"), "time", n.get("time"), "pic", n.get("pic"), "link", link,
                    "type", n.get("type"), "content", n.get("content")));
        }
        return out;
    }

    /** The page of "news/<id>" or "alert/<wid>" (an alert still out or found), else null. */
    static String page(Store s, String what) {
        String id = what.substring(what.indexOf('/') + 1);
        if (what.startsWith("news/")) {
            for (Map<String, String> n : s.news)
                if (n.get("id").equals(id)) return html(n.get("title"), n.get("time"), n.get("content"));
            return null;
        }
        Store.Alert a = s.alerts.get(id);
        if (a == null || !a.status.equals("1") && !a.status.equals("3")) return null;
        String body = (a.status.equals("3") ? "已找到。" : "") + a.name + "，" + ("1".equals(a.sex) ? "男" : "女") + "，"
                + Store.age(a.birth) + "岁，" + a.losetime + "于" + a.loseress + "走失。" + a.mend
                + (a.fastmobile.isEmpty() ? "" : " 联系电话：" + a.fastmobile);
        StringBuilder pics = new StringBuilder();
        for (String p : a.pics) pics.append("<img src=\"").append(escape(p)).append("\" width=\"100%\">");
        return html("儿童走失预警：" + a.name, a.losetime, body) .replace("</body>", pics + "</body>");
    }

    private static String html(String title, String time, String text) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head><body><h2>").append(escape(title)).append("</h2><p>")
                .append(escape(time)).append("</p>");
        for (String para : text.split("\n")) sb.append("<p>").append(escape(para)).append("</p>");
        return sb.append("</body></html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
