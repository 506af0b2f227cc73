/*
 * Stand-in for the app's backend: accounts. SMS codes, register, login (phone or QQ/WeChat/Weibo),
 * password reset, session and location, user info and its changes, bindings, contacts, public
 * profiles, likes and flowers, the points ranking, and the shared tables (update, company, areas).
 */
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.Req.fail;
import static backend.Req.obj;
import static backend.Server.Kind.L;
import static backend.Server.Kind.O;
import static backend.Server.Kind.S;

final class Account {

    private static final String MD5_OF_EMPTY = "d41d8cd98f00b204e9800998ecf8427e";
    private static final long CODE_LIFE = 10 * 60 * 1000;

    private Account() {
    }

    static void routes(Server s) {
        s.on("Api/Public/getCode", S, Account::getCode);
        s.on("Api/Versionport/userRegister", S, Account::register);
        s.on("Api/Versionport/userLogin", O, Account::login);
        s.on("Api/Versionport/userfind", O, Account::find);
        s.on("Api/Userinfo/userLonLat", S, Account::lonLat);
        s.on("Api/Userinfo/userMessage", O, r -> info(r.user()));
        s.on("Api/Userinfo/userSet", S, Account::set);
        s.on("Api/Versionport/userAlterUserm", S, Account::alter);
        s.on("Api/Versionport/reviseMobile", L, Account::contacts);
        s.on("Api/Versionport/boundThree", O, Account::boundThree);
        s.on("Api/Versionport/relieveBound", S, Account::relieveBound);
        s.on("Api/Versionport/boundMobile", S, Account::boundMobile);
        s.on("Api/Userinfo/revisemobile", S, Account::changeMobile);
        s.on("Api/Versionport/userpersonal", O, Account::personal);
        s.on("Api/Versionport/guardian_dotflo", S, Account::dotFlower);
        s.on("Api/Versionport/integralRank", L, Account::rank);
        s.on("Api/Update/channelUpdate", O, Account::update);
        s.on("Api/SystemInfo/contactUs", O, r -> r.s.app.get("company"));
        s.on("Api/Userinfo/address", L, Account::address);
    }

    // ---- SMS codes ----

    private static Object getCode(Req r) {
        String mobile = mobile(r, "mobile");
        String type = r.get("type");
        Store.User owner = r.s.userByMobile(mobile);
        switch (type) {
            case "register":
                if (owner != null) throw fail("该手机号已注册");
                break;
            case "find":
                if (owner == null) throw fail("该手机号未注册");
                break;
            case "wxbound":
            case "change":
                if (owner != null) throw fail("该手机号已被其他账号绑定");
                Store.User me = r.userOrNull();
                if (r.has("mobile2") && me != null && !r.get("mobile2").equals(me.mobile)) throw fail("原手机号不正确");
                break;
            default:
                throw fail("验证码类型错误");
        }
        Store.Sms sms = new Store.Sms();
        sms.code = Store.digits(6);
        sms.type = type;
        sms.time = System.currentTimeMillis();
        r.s.sms.put(mobile, sms);
        // No text message is sent here: the code is only stored under the number and printed to
        // standard output, whereas a real SMS gateway would deliver it to the phone.
        System.out.println("[backend] SMS to " + mobile + ": " + sms.code + " (" + type + ")");
        r.message = "验证码已发送";
        return "";
    }

    /** Uses up the code last sent to the number for one of the given purposes. */
    private static void checkCode(Req r, String mobile, String... types) {
        String code = r.need("code", "请输入验证码");
        Store.Sms sms = r.s.sms.get(mobile);
        boolean typeOk = false;
        if (sms != null) for (String t : types) typeOk |= t.equals(sms.type);
        if (sms == null || !typeOk || !sms.code.equals(code)) throw fail("验证码错误");
        if (System.currentTimeMillis() - sms.time > CODE_LIFE) throw fail("验证码已过期，请重新获取");
        r.s.sms.remove(mobile);
    }

    private static String mobile(Req r, String key) {
        String mobile = r.need(key, "请输入手机号");
        if (!mobile.matches("1\\d{10}")) throw fail("手机号格式不正确");
        return mobile;
    }

    private static String password(Req r, String key) {
        String pwd = r.need(key, "请输入密码");
        if (pwd.equalsIgnoreCase(MD5_OF_EMPTY)) throw fail("密码不能为空");
        return pwd.toLowerCase();
    }

    // ---- register, login, reset ----

    private static Object register(Req r) {
        String mobile = mobile(r, "mobile");
        String pwd = password(r, "pwd");
        if (r.s.userByMobile(mobile) != null) throw fail("该手机号已注册");
        checkCode(r, mobile, "register");
        Store.User u = r.s.newUser("用户" + mobile.substring(7));
        u.mobile = mobile;
        u.pwd = pwd;
        r.message = "注册成功";
        return "";
    }

    private static Object login(Req r) {
        Store.User u;
        if (r.has("source") || r.has("three")) {
            String source = r.get("source");
            String openid = r.need("three", "授权失败，请重试");
            if (sourceName(source) == null) throw fail("不支持的登录方式");
            u = r.s.userByThree(source, openid);
            if (u == null) {
                u = r.s.newUser(snsNick(source, openid));
                u.three.put(source, new String[]{openid, u.nickname});
            }
        } else {
            String mobile = mobile(r, "mobile");
            u = r.s.userByMobile(mobile);
            if (u == null) throw fail("该手机号未注册");
            if (u.pwd.isEmpty() || !u.pwd.equalsIgnoreCase(r.get("pwd"))) throw fail("密码错误");
        }
        // one session per account: a new login ends the old one
        r.s.issueToken(u);
        u.hx = r.get("hx");
        r.message = "登录成功";
        return obj("token", u.token, "tokenid", u.tokenid);
    }

    private static Object find(Req r) {
        String mobile = mobile(r, "mobile");
        String pwd = password(r, "pwd1");
        if (!pwd.equalsIgnoreCase(r.get("pwd2"))) throw fail("两次输入的密码不一致");
        Store.User u = r.s.userByMobile(mobile);
        if (u == null) throw fail("该手机号未注册");
        checkCode(r, mobile, "find");
        u.pwd = pwd;
        r.s.issueToken(u);
        r.message = "密码重置成功";
        return obj("token", u.token, "tokenid", u.tokenid);
    }

    /** With lat/lon it records the position (and proves the session); without them it logs out. */
    private static Object lonLat(Req r) {
        Store.User u = r.user();
        if (!r.has("lat") && !r.has("lon")) {
            u.token = "";
            u.tokenid = "";
            r.message = "已退出登录";
            return "";
        }
        double lat = r.dbl("lat"), lon = r.dbl("lon");
        if (lat != 0 || lon != 0) {
            u.lat = lat;
            u.lon = lon;
            u.located = true;
        }
        return "";
    }

    static Map<String, Object> info(Store.User u) {
        return obj("id", u.id, "user_logoy", u.logo, "nickname", u.nickname, "id_authed", u.authed ? "1" : "0",
                "sex", u.sex, "mobile", u.mobile, "ispush", u.ispush, "integral", String.valueOf(u.integral),
                "nicksina", nick(u, "4"), "nickthree", nick(u, "2"), "nickqq", nick(u, "3"),
                "pwd", u.pwd.isEmpty() ? "0" : "1");
    }

    private static String nick(Store.User u, String source) {
        String[] t = u.three.get(source);
        return t == null ? "" : t[1];
    }

    private static Object set(Req r) {
        Store.User u = r.user();
        String ispush = r.get("ispush");
        if (!ispush.matches("[01]")) throw fail("参数错误");
        u.ispush = ispush;
        return "";
    }

    private static Object alter(Req r) {
        Store.User u = r.user();
        if (r.p.containsKey("nickname")) {
            String nick = r.need("nickname", "昵称不能为空");
            if (nick.length() > 20) throw fail("昵称不能超过20个字");
            u.nickname = nick;
        } else if (r.p.containsKey("sex")) {
            if (!r.get("sex").matches("[12]")) throw fail("性别参数错误");
            u.sex = r.get("sex");
        } else if (r.p.containsKey("pic")) {
            u.logo = r.need("pic", "请上传头像");
        } else {
            throw fail("没有要修改的内容");
        }
        r.message = "修改成功";
        return "";
    }

    /** Which of the comma-joined numbers have an account, in the order sent. */
    private static Object contacts(Req r) {
        r.user();
        List<Object> out = new ArrayList<>();
        for (String m : r.get("mobile").split(",")) {
            if (m.trim().isEmpty()) continue;
            out.add(obj("mobile", m.trim(), "isregister", r.s.userByMobile(m.trim()) != null ? "1" : "0"));
        }
        return out;
    }

    // ---- bindings ----

    private static String sourceName(String source) {
        switch (source) {
            case "2": return "微信";
            case "3": return "QQ";
            case "4": return "微博";
            default: return null;
        }
    }

    private static String snsNick(String source, String openid) {
        return sourceName(source) + "用户" + (openid.length() > 4 ? openid.substring(openid.length() - 4) : openid);
    }

    private static Object boundThree(Req r) {
        Store.User u = r.user();
        String source = r.get("source");
        String openid = r.need("three", "授权失败，请重试");
        if (sourceName(source) == null) throw fail("不支持的账号类型");
        Store.User other = r.s.userByThree(source, openid);
        if (other != null && other != u) throw fail("该" + sourceName(source) + "账号已绑定其他用户");
        if (u.three.containsKey(source) && other == null) throw fail("已绑定" + sourceName(source) + "账号，请先解绑");
        u.three.put(source, new String[]{openid, snsNick(source, openid)});
        r.message = "绑定成功";
        return info(u);
    }

    private static Object relieveBound(Req r) {
        Store.User u = r.user();
        String source = r.get("source");
        if (!u.three.containsKey(source)) throw fail("未绑定该账号");
        int bindings = u.three.size() + (u.mobile.isEmpty() ? 0 : 1);
        if (bindings < 2) throw fail("只有该一个账号，不能解除绑定");
        u.three.remove(source);
        r.message = "解除绑定成功";
        return "";
    }

    /** Binds a phone number (mobile + code), or sets the password (pwd, and pwd2 = the old one). */
    private static Object boundMobile(Req r) {
        Store.User u = r.user();
        if (r.p.containsKey("pwd")) {
            String pwd = password(r, "pwd");
            if (!u.pwd.isEmpty() && !u.pwd.equalsIgnoreCase(r.get("pwd2"))) throw fail("原密码错误");
            u.pwd = pwd;
            r.message = "设置密码成功";
            return "";
        }
        String mobile = mobile(r, "mobile");
        if (!u.mobile.isEmpty()) throw fail("已绑定手机号");
        if (r.s.userByMobile(mobile) != null) throw fail("该手机号已被其他账号绑定");
        checkCode(r, mobile, "wxbound", "change");
        u.mobile = mobile;
        r.message = "手机号绑定成功";
        return "";
    }

    private static Object changeMobile(Req r) {
        Store.User u = r.user();
        String mobile = mobile(r, "mobile");
        if (u.mobile.isEmpty()) throw fail("请先绑定手机号");
        if (r.has("mobile2") && !r.get("mobile2").equals(u.mobile)) throw fail("原手机号不正确");
        if (mobile.equals(u.mobile)) throw fail("新手机号与原手机号相同");
        if (r.s.userByMobile(mobile) != null) throw fail("该手机号已被其他账号绑定");
        checkCode(r, mobile, "change");
        u.mobile = mobile;
        r.message = "手机号修改成功";
        return "";
    }

    // ---- profiles, likes, ranking ----

    private static Store.User target(Req r) {
        Store.User u = r.s.users.get(r.get("uid"));
        if (u == null) throw fail("该用户不存在");
        return u;
    }

    private static Object personal(Req r) {
        Store.User u = target(r);
        return obj("nickname", u.nickname, "sex", u.sex, "user_logoy", u.logo, "integral", String.valueOf(u.integral),
                "dotlike", String.valueOf(u.dotlike), "flowers", String.valueOf(u.flowers));
    }

    private static Object dotFlower(Req r) {
        Store.User me = r.user();
        Store.User u = target(r);
        String type = r.get("type");
        if (!type.matches("[12]")) throw fail("参数错误");
        String what = type.equals("1") ? "点赞" : "送花";
        if (u == me) throw fail("不能给自己" + what);
        if (type.equals("1")) u.dotlike++;
        else u.flowers++;
        r.s.notify(u.id, "5", "系统消息", me.nickname + (type.equals("1") ? "给您点了赞" : "给您送了一朵花"), "", me.id);
        r.message = what + "成功";
        return "";
    }

    private static Object rank(Req r) {
        List<Store.User> ranked = new ArrayList<>();
        for (Store.User u : r.s.users.values()) if (u.integral > 0) ranked.add(u);
        if (ranked.isEmpty()) throw fail("暂无排行数据");
        ranked.sort((a, b) -> b.integral - a.integral);
        List<Object> out = new ArrayList<>();
        for (Store.User u : ranked.subList(0, Math.min(50, ranked.size())))
            out.add(obj("id", u.id, "user_logoy", u.logo, "nickname", u.nickname, "integral", String.valueOf(u.integral)));
        return out;
    }

    // ---- shared tables ----

    /** A newer version than the one sent ("ver") is offered; older than "minver" must update. */
    private static Object update(Req r) {
        JsonObject app = r.s.app;
        int latest = Integer.parseInt(app.get("ver").getAsString());
        int mine = r.num("ver", 0), min = Integer.parseInt(app.get("minver").getAsString());
        if (mine >= latest) throw fail("当前已是最新版本");
        r.message = "发现新版本";
        return obj("link", app.get("link").getAsString(), "force", mine < min ? "1" : "0", "ver", String.valueOf(latest));
    }

    private static Object address(Req r) {
        String pid = r.has("pid") ? r.get("pid") : "0";
        List<Object> out = new ArrayList<>();
        for (Map<String, String> a : r.s.areas)
            if (a.get("pid").equals(pid)) out.add(obj("id", a.get("id"), "name", a.get("name"), "pid", pid));
        return out;
    }
}
