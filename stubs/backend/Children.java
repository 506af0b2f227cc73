/*
 * Stand-in for the app's backend: children's archives and their guardians. familyChildmessage
 * does five jobs, told apart by its fields: a new child with its alert (warning=1, no cid), an
 * alert for a child on file (cid, warning=1), a new archive (no cid), an archive's edit (cid), and
 * a guardian invited by phone (tla).
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import static backend.Req.fail;
import static backend.Req.obj;
import static backend.Server.Kind.L;
import static backend.Server.Kind.O;
import static backend.Server.Kind.S;

final class Children {

    private Children() {
    }

    static void routes(Server s) {
        s.on("Api/Versionport/familyChildmessage", S, Children::family);
        s.on("Api/Family/chldList", L, Children::list);
        s.on("Api/Family/chldMessage", O, Children::detail);
        s.on("Api/Family/isInviteY", S, Children::answer);
        s.on("Api/Family/moveCustody", S, Children::move);
        s.on("Api/Family/delCustody", S, Children::remove);
        s.on("Api/Family/delChld", S, Children::delete);
    }

    private static Object family(Req r) {
        Store.User u = r.user();
        boolean alert = r.get("warning").equals("1");
        if (r.has("tla")) return invite(r, u, guarded(r, u, r.get("cid")));
        if (r.has("cid")) {
            Store.Child c = guarded(r, u, r.get("cid"));
            if (alert) {
                String isw = isw(r.s, c);
                if (!isw.equals("0")) throw fail("该儿童已经发布过预警");
                Alerts.checkLoss(r);
                Alerts.publish(r, u, c);
                r.message = "发布预警成功";
                return "";
            }
            c.name = r.need("name", "请填写儿童姓名");
            if (r.has("birth")) c.birth = r.get("birth").trim();
            List<String> pics = Store.split(r.get("pic"));
            if (pics.isEmpty()) throw fail("儿童照片不能为空");
            c.pics.clear();
            c.pics.addAll(pics);
            r.message = "修改成功";
            return "";
        }
        String name = r.need("name", "请填写儿童姓名");
        String sex = r.need("sex", "请选择儿童性别");
        if (!sex.matches("[12]")) throw fail("儿童性别不正确");
        String birth = r.need("birth", "请选择儿童出生日期");
        String place = r.get("place").trim();
        if (!alert && place.isEmpty()) throw fail("请选择儿童籍贯");
        if (!place.isEmpty() && r.s.area(place) == null) throw fail("籍贯不正确");
        List<String> pics = Store.split(r.get("pic"));
        if (alert) {
            Alerts.checkLoss(r);
            if (!r.get("fastmobile").trim().matches("1\\d{10}")) throw fail("请填写正确的联系电话");
        }
        if (pics.isEmpty()) throw fail("请上传儿童照片");
        Store.Child c = new Store.Child();
        c.id = r.s.id();
        c.owner = u.id;
        c.name = name;
        c.sex = sex;
        c.birth = birth;
        c.place = place;
        c.pics.addAll(pics);
        c.custody.add(custody(r.s, u.id, true));
        r.s.children.put(c.id, c);
        if (alert) Alerts.publish(r, u, c);
        r.message = alert ? "发布预警成功" : "添加成功";
        return "";
    }

    private static Store.Custody custody(Store s, String uid, boolean agreed) {
        Store.Custody k = new Store.Custody();
        k.id = s.id();
        k.uid = uid;
        k.agreed = agreed;
        return k;
    }

    private static Store.Child child(Req r, String id) {
        Store.Child c = r.s.children.get(id);
        if (c == null) throw fail("该儿童档案不存在");
        return c;
    }

    private static Store.Custody entry(Store.Child c, String uid) {
        for (Store.Custody k : c.custody) if (k.uid.equals(uid)) return k;
        return null;
    }

    /** A child the user is an accepted guardian of. */
    private static Store.Child guarded(Req r, Store.User u, String id) {
        Store.Child c = child(r, id);
        Store.Custody k = entry(c, u.id);
        if (k == null || !k.agreed) throw fail("您不是该儿童的监护人");
        return c;
    }

    /** "1" alerting, "2" under review, "0" neither. */
    private static String isw(Store s, Store.Child c) {
        String isw = "0";
        for (Store.Alert a : s.alerts.values()) {
            if (!c.id.equals(a.cid)) continue;
            if (a.status.equals("1")) return "1";
            if (a.status.equals("2")) isw = "2";
        }
        return isw;
    }

    private static Object invite(Req r, Store.User u, Store.Child c) {
        if (!c.owner.equals(u.id)) throw fail("只有主监护人可以邀请监护人");
        String phone = r.get("tla").trim();
        if (!phone.matches("1\\d{10}")) throw fail("手机号格式不正确");
        Store.User who = r.s.userByMobile(phone);
        if (who == null) throw fail("该手机号未注册");
        if (who == u) throw fail("不能邀请自己");
        if (entry(c, who.id) != null) throw fail("该用户已经是监护人或已被邀请");
        c.custody.add(custody(r.s, who.id, false));
        r.s.notify(who.id, "1", "监护邀请", u.nickname + "邀请您成为" + c.name + "的监护人，请在儿童档案中接受或拒绝", "", u.id);
        r.message = "邀请已发送";
        return "";
    }

    private static Object list(Req r) {
        Store.User u = r.user();
        List<Store.Child> mine = new ArrayList<>();
        for (Store.Child c : r.s.children.values()) if (entry(c, u.id) != null) mine.add(c);
        mine.sort((a, b) -> Integer.parseInt(b.id) - Integer.parseInt(a.id));
        List<Object> out = new ArrayList<>();
        for (Store.Child c : mine)
            out.add(obj("chldid", c.id, "isw", isw(r.s, c), "agree", entry(c, u.id).agreed ? "1" : "0", "name", c.name));
        return out;
    }

    private static Object detail(Req r) {
        Store.User u = r.user();
        Store.Child c = guarded(r, u, r.get("chldid"));
        List<Object> custody = new ArrayList<>();
        for (Store.Custody k : c.custody) {
            Store.User g = r.s.users.get(k.uid);
            custody.add(obj("id", k.id, "chldid", c.id, "name", g.nickname + (k.agreed ? "" : "（待确认）"),
                    "ctype", k.uid.equals(c.owner) ? "1" : "0"));
        }
        return obj("name", c.name, "place", r.s.areaName(c.place), "birth", Store.age(c.birth), "sex", c.sex,
                "picy", c.pics, "custody", custody, "ctype", c.owner.equals(u.id) ? "1" : "0");
    }

    /** Accepts (type 1) or refuses (type 2) an invitation to guard a child. */
    private static Object answer(Req r) {
        Store.User u = r.user();
        Store.Child c = child(r, r.get("chldid"));
        Store.Custody k = entry(c, u.id);
        if (k == null) throw fail("没有该监护邀请");
        String type = r.get("type");
        if (type.equals("1")) {
            k.agreed = true;
            r.s.notify(c.owner, "2", "监护邀请", u.nickname + "已接受您的邀请，成为" + c.name + "的监护人", "", u.id);
            r.message = "已接受邀请";
        } else if (type.equals("2")) {
            if (k.agreed) throw fail("您已经是该儿童的监护人");
            c.custody.remove(k);
            r.s.notify(c.owner, "2", "监护邀请", u.nickname + "拒绝了成为" + c.name + "的监护人的邀请", "", u.id);
            r.message = "已拒绝邀请";
        } else {
            throw fail("参数错误");
        }
        return "";
    }

    private static Store.Custody custodyById(Store.Child c, String id) {
        for (Store.Custody k : c.custody) if (k.id.equals(id)) return k;
        throw fail("该监护人不存在");
    }

    /** Hands the main custody to another accepted guardian. */
    private static Object move(Req r) {
        Store.User u = r.user();
        Store.Child c = guarded(r, u, r.get("chldid"));
        if (!c.owner.equals(u.id)) throw fail("只有主监护人可以移交监护权");
        Store.Custody k = custodyById(c, r.get("uid"));
        if (k.uid.equals(u.id)) throw fail("您已经是主监护人");
        if (!k.agreed) throw fail("对方尚未接受监护邀请");
        c.owner = k.uid;
        r.s.notify(k.uid, "2", "监护权移交", u.nickname + "将" + c.name + "的主监护权移交给了您", "", u.id);
        r.message = "移交监护权成功";
        return "";
    }

    /** The main guardian removes a guardian, or a guardian leaves. */
    private static Object remove(Req r) {
        Store.User u = r.user();
        Store.Child c = child(r, r.get("chldid"));
        Store.Custody k = custodyById(c, r.get("uid"));
        if (k.uid.equals(c.owner)) throw fail("不能删除主监护人");
        if (!c.owner.equals(u.id) && !k.uid.equals(u.id)) throw fail("没有权限");
        c.custody.remove(k);
        if (!k.uid.equals(u.id)) r.s.notify(k.uid, "2", "监护变更", u.nickname + "取消了您对" + c.name + "的监护", "", u.id);
        r.message = "删除成功";
        return "";
    }

    /** The main guardian deletes the archive; any other guardian leaves it. */
    private static Object delete(Req r) {
        Store.User u = r.user();
        Store.Child c = child(r, r.get("chldid"));
        Store.Custody mine = entry(c, u.id);
        if (mine == null) throw fail("您不是该儿童的监护人");
        if (!c.owner.equals(u.id)) {
            c.custody.remove(mine);
            r.message = "删除成功";
            return "";
        }
        if (!isw(r.s, c).equals("0")) throw fail("该儿童正在预警中，不能删除");
        r.s.children.remove(c.id);
        for (Store.Custody k : c.custody) {
            if (!k.uid.equals(u.id)) r.s.notify(k.uid, "2", "档案删除", u.nickname + "删除了" + c.name + "的儿童档案", "", u.id);
        }
        r.message = "删除成功";
        return "";
    }
}
