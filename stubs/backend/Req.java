/*
 * Stand-in for the app's backend: one API request as a handler sees it (the form fields, the
 * store, the signed-in user) and the failures a handler throws, which become the envelope
 * {"code","message","resultCode"}.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Req {

    /** A non-10000 answer. */
    static final class Fail extends RuntimeException {
        final String code;
        final Object payload;
        final boolean hasPayload;

        Fail(String code, String message) {
            super(message);
            this.code = code;
            this.payload = null;
            this.hasPayload = false;
        }

        Fail(String code, String message, Object payload) {
            super(message);
            this.code = code;
            this.payload = payload;
            this.hasPayload = true;
        }
    }

    final Map<String, String> p;
    final Store s;
    final String base;
    String message = "成功";

    Req(Map<String, String> params, Store store, String base) {
        this.p = params;
        this.s = store;
        this.base = base;
    }

    String get(String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    boolean has(String key) {
        return !get(key).isEmpty();
    }

    /** The field, which must not be blank, else a 20000 answer with the message given. */
    String need(String key, String message) {
        String v = get(key).trim();
        if (v.isEmpty()) throw fail(message);
        return v;
    }

    int num(String key, int otherwise) {
        try {
            return Integer.parseInt(get(key).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    double dbl(String key) {
        try {
            return Double.parseDouble(get(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The user the token (and tokenid, where sent) belongs to; else 40000. */
    Store.User user() {
        Store.User u = s.userByToken(get("token"));
        if (u == null || (has("tokenid") && !get("tokenid").equals(u.tokenid)))
            throw new Fail("40000", "登录状态已过期，请重新登录");
        return u;
    }

    /** The signed-in user, or null when the request carries no valid token. */
    Store.User userOrNull() {
        try {
            return user();
        } catch (Fail f) {
            return null;
        }
    }

    static Fail fail(String message) {
        return new Fail("20000", message);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** One page (p from 1, ps rows) of a list; page 1 may be empty, a later empty page is 20000. */
    <T> List<T> page(List<T> all, int defaultSize) {
        int p = Math.max(num("p", 1), 1), ps = Math.max(num("ps", defaultSize), 1);
        int from = (p - 1) * ps;
        if (from >= all.size()) {
            if (p > 1 || all.isEmpty() && "20000".equals(emptyCode)) throw new Fail("20000", "没有更多数据了");
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + ps)));
    }

    /** What an empty first page answers: "10000" with [] (the default) or "20000". */
    String emptyCode = "10000";
}
