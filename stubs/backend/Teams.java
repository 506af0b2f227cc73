/*
 * Stand-in for the app's backend: teams. Create, search, my teams, apply to join and the review of
 * applications, members, quit, remove a member, edit and disband.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.Req.fail;
import static backend.Req.obj;
import static backend.Server.Kind.L;
import static backend.Server.Kind.S;

final class Teams {

    private Teams() {
    }

    static void routes(Server s) {
        s.on("Api/Versionport/tissueAdd", S, Teams::create);
        s.on("Api/Versionport/soTissue", L, Teams::search);
        s.on("Api/Versionport/tissueMemberIsList", L, Teams::mine);
        s.on("Api/Versionport/tissueMemberAdd", S, Teams::apply);
        s.on("Api/Versionport/tissueMemberJiaruList", L, Teams::applications);
        s.on("Api/Versionport/tissueMemberTy", S, Teams::review);
        s.on("Api/Versionport/tissueMemberIsNum", L, Teams::members);
        s.on("Api/Versionport/tissueMemberDel", S, Teams::quit);
        s.on("Api/Versionport/tissueMemberTichu", S, Teams::kick);
        s.on("Api/Versionport/tissueUp", S, Teams::change);
        s.on("Api/Versionport/tissueDel", S, Teams::disband);
    }

    private static Map<String, Object> row(Store.Team t) {
        return obj("tid", t.tid, "name", t.name, "referral", t.referral, "pic", t.pic);
    }

    private static Store.Team team(Req r) {
        Store.Team t = r.s.teams.get(r.get("tid"));
        if (t == null) throw fail("该团队不存在");
        return t;
    }

    private static Store.Team managed(Req r, Store.User u) {
        Store.Team t = team(r);
        if (!"1".equals(t.members.get(u.id))) throw fail("只有团队管理员可以操作");
        return t;
    }

    private static void uniqueName(Req r, String name) {
        for (Store.Team t : r.s.teams.values()) if (t.name.equals(name)) throw fail("该团队名称已存在");
    }

    private static Object create(Req r) {
        Store.User u = r.user();
        String name = r.need("name", "请填写团队名称");
        String referral = r.need("referral", "请填写团队简介");
        uniqueName(r, name);
        Store.Team t = new Store.Team();
        t.tid = r.s.id();
        t.name = name;
        t.referral = referral;
        t.type = r.get("type");
        t.members.put(u.id, "1");
        r.s.teams.put(t.tid, t);
        r.message = "创建团队成功";
        return "";
    }

    private static Object search(Req r) {
        String key = r.get("sname").trim();
        List<Object> out = new ArrayList<>();
        for (Store.Team t : r.s.teams.values()) if (t.name.contains(key)) out.add(row(t));
        return out;
    }

    private static Object mine(Req r) {
        Store.User u = r.user();
        List<Object> out = new ArrayList<>();
        for (Store.Team t : r.s.teams.values()) if (t.members.containsKey(u.id)) out.add(row(t));
        return out;
    }

    private static Object apply(Req r) {
        Store.User u = r.user();
        Store.Team t = team(r);
        String text = r.need("referral", "请补充留言");
        if (t.members.containsKey(u.id)) throw fail("您已经是该团队的成员");
        for (Store.Apply a : r.s.applies.values())
            if (a.tid.equals(t.tid) && a.uid.equals(u.id)) throw fail("您已申请过，请耐心等待审核结果");
        Store.Apply a = new Store.Apply();
        a.mid = r.s.id();
        a.tid = t.tid;
        a.uid = u.id;
        a.content = text;
        r.s.applies.put(a.mid, a);
        for (Map.Entry<String, String> m : t.members.entrySet())
            if (m.getValue().equals("1"))
                r.s.notify(m.getKey(), "6", "入队申请", u.nickname + "申请加入" + t.name + "：" + text, "", u.id);
        r.message = "申请成功，请耐心等待审核结果";
        return "";
    }

    /** The pending applications to the teams the user manages. */
    private static Object applications(Req r) {
        Store.User u = r.user();
        List<Object> out = new ArrayList<>();
        for (Store.Apply a : r.s.applies.values()) {
            Store.Team t = r.s.teams.get(a.tid);
            if (!"1".equals(t.members.get(u.id))) continue;
            out.add(obj("mid", a.mid, "tishi", r.s.users.get(a.uid).nickname + "申请加入" + t.name, "content", a.content));
        }
        return out;
    }

    private static Object review(Req r) {
        Store.User u = r.user();
        Store.Apply a = r.s.applies.get(r.get("mid"));
        if (a == null) throw fail("该申请不存在");
        Store.Team t = r.s.teams.get(a.tid);
        if (!"1".equals(t.members.get(u.id))) throw fail("只有团队管理员可以操作");
        String ist = r.get("ist");
        if (!ist.matches("[01]")) throw fail("参数错误");
        r.s.applies.remove(a.mid);
        if (ist.equals("1")) t.members.put(a.uid, "3");
        r.s.notify(a.uid, "5", "系统消息", "您加入" + t.name + "的申请" + (ist.equals("1") ? "已通过" : "未通过"), "", u.id);
        r.message = "操作成功";
        return "";
    }

    private static Object members(Req r) {
        r.user();
        Store.Team t = team(r);
        List<Object> out = new ArrayList<>();
        for (String type : new String[]{"1", "3"})
            for (Map.Entry<String, String> m : t.members.entrySet())
                if (m.getValue().equals(type))
                    out.add(obj("uid", m.getKey(), "nickname", r.s.users.get(m.getKey()).nickname, "type", type));
        return out;
    }

    private static Object quit(Req r) {
        Store.User u = r.user();
        Store.Team t = team(r);
        String type = t.members.get(u.id);
        if (type == null) throw fail("您不是该团队的成员");
        if (type.equals("1")) throw fail("管理员不能退出团队，可以解散团队");
        t.members.remove(u.id);
        r.message = "已退出团队";
        return "";
    }

    private static Object kick(Req r) {
        Store.User u = r.user();
        Store.Team t = managed(r, u);
        String uid = r.get("uid");
        if (!"3".equals(t.members.get(uid))) throw fail("该用户不是团队的普通成员");
        t.members.remove(uid);
        r.s.notify(uid, "5", "系统消息", "您已被移出团队" + t.name, "", u.id);
        r.message = "已将该成员移出团队";
        return "";
    }

    private static Object change(Req r) {
        Store.User u = r.user();
        Store.Team t = managed(r, u);
        if (r.p.containsKey("name")) {
            String name = r.need("name", "团队名称不能为空");
            if (!name.equals(t.name)) uniqueName(r, name);
            t.name = name;
        } else if (r.p.containsKey("referral")) {
            t.referral = r.need("referral", "团队简介不能为空");
        } else if (r.p.containsKey("pic")) {
            t.pic = r.need("pic", "请上传团队图片");
        } else {
            throw fail("没有要修改的内容");
        }
        r.message = "修改成功";
        return "";
    }

    private static Object disband(Req r) {
        Store.User u = r.user();
        Store.Team t = managed(r, u);
        r.s.teams.remove(t.tid);
        r.s.applies.values().removeIf(a -> a.tid.equals(t.tid));
        for (String uid : t.members.keySet())
            if (!uid.equals(u.id)) r.s.notify(uid, "5", "系统消息", "团队" + t.name + "已解散", "", u.id);
        r.message = "团队已解散";
        return "";
    }
}
