// Stand-in for the app's server: the JSON-RPC 2.0 methods of the replacement backend.
package ru.dalsanix.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Answers one JSON-RPC request against the store. */
final class RpcMethods {

    /** A JSON-RPC error reply. */
    static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Drivers further than this from the search origin are left out. */
    private static final double RADIUS_KM = 100;
    /** A city direction matches a destination this close to its city. */
    private static final double CITY_KM = 50;

    private final Store store;
    private final ChatServer chat;
    private final int port;

    RpcMethods(Store store, ChatServer chat, int port) {
        this.store = store;
        this.chat = chat;
        this.port = port;
    }

    /** Builds the reply to a request body. */
    String handle(String body) {
        JSONObject reply = new JSONObject();
        Object id = JSONObject.NULL;
        try {
            reply.put("jsonrpc", "2.0");
            JSONObject req;
            try {
                req = new JSONObject(body);
            } catch (JSONException e) {
                return reply.put("error", new JSONObject().put("code", -32700).put("message", "parse error")).put("id", id).toString();
            }
            try {
                id = req.opt("id") == null ? JSONObject.NULL : req.opt("id");
                Object params = req.opt("params");
                if (params == null) params = new JSONArray();
                synchronized (store) {
                    reply.put("result", call(req.getString("method"), params));
                }
            } catch (Fault f) {
                reply.put("error", new JSONObject().put("code", f.code).put("message", f.getMessage()));
            } catch (JSONException | RuntimeException e) {
                reply.put("error", new JSONObject().put("code", -32602).put("message", "invalid request or params: " + e));
            }
            reply.put("id", id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply.toString();
    }

    private Object call(String method, Object p) throws Fault, JSONException {
        switch (method) {
            case "checkVersion": {
                JSONObject v = new JSONObject(read("versions.json"));
                String version = str(p, 0, "version");
                String update = compare(version, v.getString("minimum")) < 0 ? "critical"
                        : compare(version, v.getString("latest")) < 0 ? "uncritical" : "none";
                return new JSONObject().put("update", update);
            }
            case "getNews":
                return news(opt(p, 1, "id"));
            case "getParamsValues":
                return new JSONObject(read("params.json"));
            case "authPhone": {
                String type = type(p);
                String phone = digits(str(p, 0, "number"));
                Store.User u = store.byPhone(type, phone);
                if (u == null) {
                    u = store.create(type, phone);
                    return new JSONObject().put("key", u.key).put("require", "none");
                }
                store.sendCode(phone);
                return new JSONObject().put("key", JSONObject.NULL).put("require", "code");
            }
            case "requestCode": {
                String phone = digits(str(p, 0, "number"));
                store.sendCode(phone);
                return new JSONObject().put("status", "sent");
            }
            case "auth": {
                String phone = digits(str(p, 0, "number"));
                checkCode(phone, str(p, 1, "code"));
                Store.User u = store.byPhone(type(p), phone);
                if (u == null) throw new Fault(-32000, "unknown phone");
                u.verified = true;
                return new JSONObject().put("key", u.key);
            }
            case "verifyPhone": {
                Store.User u = user(str(p, 0, "key"), type(p));
                String phone = digits(str(p, 1, "number"));
                checkCode(phone, str(p, 2, "code"));
                Store.User other = store.byPhone(u.type, phone);
                if (other != null && other != u) other.phone = "";
                u.phone = phone;
                u.verified = true;
                return new JSONObject().put("status", "ok");
            }
            case "getDriverPrivateProfile":
                return privateProfile(user(str(p, 0, "key"), Store.DRIVER));
            case "updateDriverProfile": {
                Store.User u = user(str(p, 0, "key"), Store.DRIVER);
                u.name = str(p, 1, "name");
                String photo = str(p, 2, "photo");
                if (!"null".equals(photo)) {
                    try {
                        u.photo = Base64.getMimeDecoder().decode(photo);
                    } catch (IllegalArgumentException e) {
                        throw new Fault(-32602, "photo is not base64");
                    }
                }
                JSONArray phones = p instanceof JSONArray ? ((JSONArray) p).optJSONArray(3) : null;
                if (phones != null) {
                    u.dispPhones = new JSONArray();
                    for (int i = 0; i < phones.length(); i++) u.dispPhones.put(digits(phones.getString(i)));
                    u.hideMainPhone = ((JSONArray) p).getBoolean(4);
                }
                return ok();
            }
            case "updateCar": {
                Store.User u = user(str(p, 0, "key"), Store.DRIVER);
                JSONObject c = arg(p, 1, "car") instanceof JSONObject ? (JSONObject) arg(p, 1, "car") : new JSONObject();
                JSONObject car = new JSONObject()
                        .put("size", c.getString("size"))
                        .put("awningType", c.optString("awningType", "null"))
                        .put("tonnage", c.getDouble("tonnage"))
                        .put("loadType", c.optString("loadType", "null"))
                        .put("capacity", c.getInt("capacity"))
                        .put("pallets", c.getInt("pallets"))
                        .put("koniki", c.getBoolean("koniki"))
                        .put("adr", c.getBoolean("adr"))
                        .put("tir", c.getBoolean("tir"));
                param("size", car.getString("size"));
                u.car = car;
                return ok();
            }
            case "updateDriverStatus": {
                Store.User u = user(str(p, 0, "key"), Store.DRIVER);
                String status = param("status", str(p, 1, "status"));
                String direction = param("direction", str(p, 2, "direction"));
                JSONObject place = opt(p, 5, "city") instanceof JSONObject ? (JSONObject) opt(p, 5, "city") : null;
                if ("city".equals(direction)) {
                    if (place != null) {
                        // The app re-sends its cached city at 0, 0 (no position, as moveTo reads it): the same city keeps its own.
                        boolean same = u.city != null && place.optDouble("lat", 0) == 0 && place.optDouble("lon", 0) == 0
                                && u.city.getString("name").equals(place.getString("name"));
                        u.city = new JSONObject().put("name", place.getString("name")).put("place_id", place.optString("placeId"))
                                .put("lat", same ? u.city.getDouble("lat") : place.optDouble("lat", 0))
                                .put("lon", same ? u.city.getDouble("lon") : place.optDouble("lon", 0));
                    }
                    if (u.city == null) throw new Fault(-32602, "direction city needs a city");
                }
                u.status = status;
                u.direction = direction;
                moveTo(u, dbl(p, 3, "lat"), dbl(p, 4, "lon"));
                return ok();
            }
            case "updateDriverCoords": {
                Store.User u = user(str(p, 0, "key"), Store.DRIVER);
                moveTo(u, dbl(p, 1, "lat"), dbl(p, 2, "lon"));
                return ok();
            }
            case "getDrivers":
                return new JSONObject().put("drivers", drivers(p instanceof JSONObject ? ((JSONObject) p).optJSONObject("filter") : null));
            case "getDriver": {
                Store.User u = store.byUserId.get(Integer.parseInt(str(p, 0, "userId").trim()));
                if (u == null || !Store.DRIVER.equals(u.type)) throw new Fault(-32000, "no such driver");
                return driver(u);
            }
            case "chatUsersCount":
                return new JSONObject().put("count", chat.onlineUsers());
            case "setPushToken": {
                boolean named = p instanceof JSONObject;
                String key = named ? ((JSONObject) p).getString("key") : str(p, 0, "key");
                Store.User u = user(key, named ? type(p) : Store.DRIVER);
                store.tokens.put(u.key, new JSONObject().put("user_type", u.type).put("userId", u.userId)
                        .put("pushToken", str(p, 1, "pushToken")).put("deviceParams", arg(p, 2, "deviceParams")));
                return ok();
            }
            case "get_private_profile": {
                Store.User u = user(str(p, 0, "key"), Store.ORG);
                JSONArray favs = new JSONArray();
                for (int f : u.favs) favs.put(f);
                return new JSONObject().put("title", u.title).put("phone", u.phone).put("name", u.name)
                        .put("email", u.email).put("user_id", u.userId).put("new_msg_count", store.unread(u.userId))
                        .put("fav_drivers", favs);
            }
            case "set_profile": {
                Store.User u = user(str(p, 0, "key"), Store.ORG);
                JSONObject profile = (JSONObject) arg(p, 1, "profile");
                u.name = profile.optString("name", u.name);
                u.title = profile.optString("title", u.title);
                return ok();
            }
            case "org_add_fav_driver":
            case "org_del_fav_driver": {
                Store.User u = user(str(p, 0, "key"), Store.ORG);
                int driverUserId = Integer.parseInt(str(p, 1, "user_id"));
                Store.User d = store.byUserId.get(driverUserId);
                if (d == null || !Store.DRIVER.equals(d.type)) throw new Fault(-32000, "no such driver");
                if (method.startsWith("org_add")) u.favs.add(driverUserId);
                else u.favs.remove(driverUserId);
                return ok();
            }
            case "incCounter": {
                String name = str(p, 0, "name");
                int driverId = Integer.parseInt(str(p, 2, "id"));
                if (store.driverById(driverId) == null) throw new Fault(-32000, "no such driver");
                Map<Integer, Integer> byDriver = store.counters.get(name);
                if (byDriver == null) store.counters.put(name, byDriver = new HashMap<>());
                Integer n = byDriver.get(driverId);
                byDriver.put(driverId, n = n == null ? 1 : n + 1);
                return new JSONObject().put("count", n);
            }
            default:
                throw new Fault(-32601, "method not found: " + method);
        }
    }

    // --- owners and the search ---

    private JSONObject privateProfile(Store.User u) throws JSONException {
        JSONObject o = new JSONObject().put("has_photo", u.photo != null).put("direction", u.direction);
        if ("city".equals(u.direction))
            o.put("city", new JSONObject().put("name", u.city.getString("name")).put("place_id", u.city.optString("place_id")));
        JSONObject c = u.car;
        return o.put("phone", u.phone).put("disp_phones", u.dispPhones).put("status", u.status).put("name", u.name)
                .put("driver_id", u.driverId).put("hide_main_phone", u.hideMainPhone).put("user_id", u.userId)
                .put("new_msg_count", store.unread(u.userId))
                .put("car", new JSONObject().put("awning_type", c.get("awningType")).put("tonnage", c.get("tonnage"))
                        .put("koniki", c.get("koniki")).put("pallets", c.get("pallets")).put("size", c.get("size"))
                        .put("load_type", c.get("loadType")).put("tir", c.get("tir")).put("capacity", c.get("capacity"))
                        .put("adr", c.get("adr")));
    }

    private JSONObject driver(Store.User u) throws JSONException {
        boolean city = "city".equals(u.direction) && u.city != null;
        return new JSONObject().put("userId", u.userId).put("hasPhoto", u.photo != null).put("direction", u.direction)
                .put("lat", u.lat).put("lon", u.lon).put("toCity", city ? u.city.getString("name") : "null")
                .put("phones", u.hideMainPhone ? new JSONArray() : new JSONArray().put(u.phone))
                .put("dispPhones", u.dispPhones).put("companyIcon", "null").put("status", u.status)
                .put("name", u.name).put("id", u.driverId).put("car", new JSONObject(u.car.toString()));
    }

    /** Activated owners matching the filter (all of them for no filter), nearest to the origin first. */
    private JSONArray drivers(JSONObject f) throws JSONException, Fault {
        final JSONObject from = f == null ? null : point(f.optJSONObject("fromCity"));
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : store.byKey.values())
            if (Store.DRIVER.equals(u.type) && u.verified && (f == null || matches(u, f, from))) found.add(u);
        if (from != null)
            Collections.sort(found, (a, b) -> Double.compare(km(a.lat, a.lon, from), km(b.lat, b.lon, from)));
        JSONArray out = new JSONArray();
        for (Store.User u : found) out.put(driver(u));
        return out;
    }

    private boolean matches(Store.User u, JSONObject f, JSONObject from) throws JSONException, Fault {
        JSONObject car = u.car;
        for (String k : new String[]{"size", "awningType", "loadType"}) {
            String want = f.optString(k, "");
            if (!want.isEmpty() && !want.equals(car.optString(k))) return false;
        }
        for (String k : new String[]{"capacity", "pallets", "tonnage"})
            if (car.optDouble(k, 0) < f.optDouble(k, 0)) return false;
        for (String k : new String[]{"koniki", "adr", "tir"})
            if (f.optBoolean(k) && !car.optBoolean(k)) return false;
        String range = f.optString("tonnageRange", "");
        if (!range.isEmpty()) {
            JSONObject item = item("tonnage", range);
            double t = car.optDouble("tonnage", 0);
            if (t <= item.optDouble("min", 0) || t > item.optDouble("max", Double.MAX_VALUE)) return false;
        }
        if (from != null && km(u.lat, u.lon, from) > RADIUS_KM) return false;
        JSONObject to = point(f.optJSONObject("toCity"));
        return to == null || goesTo(u, to);
    }

    /** Whether the owner's direction leads to the destination. */
    private static boolean goesTo(Store.User u, JSONObject to) {
        switch (u.direction) {
            case "anywhere":
                return true;
            case "city":
                return u.city != null && (u.city.optString("place_id").equals(to.optString("placeId", "-"))
                        || km(u.city.optDouble("lat", 0), u.city.optDouble("lon", 0), to) <= CITY_KM);
            default:
                double lat1 = Math.toRadians(u.lat), lat2 = Math.toRadians(to.optDouble("lat"));
                double dLon = Math.toRadians(to.optDouble("lon") - u.lon);
                double bearing = (Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                        Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon))) + 360) % 360;
                String side = bearing >= 315 || bearing < 45 ? "north" : bearing < 135 ? "east" : bearing < 225 ? "south" : "west";
                return side.equals(u.direction);
        }
    }

    private static JSONObject point(JSONObject o) {
        return o != null && o.has("lat") && o.has("lon") ? o : null;
    }

    private static double km(double lat, double lon, JSONObject to) {
        double lat2 = to.optDouble("lat"), lon2 = to.optDouble("lon");
        double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Coordinates 0, 0 mean the app has no fix yet and leave the position as it was. */
    private static void moveTo(Store.User u, double lat, double lon) {
        if (lat == 0 && lon == 0) return;
        u.lat = lat;
        u.lon = lon;
    }

    // --- news, dictionary, codes ---

    private JSONArray news(Object id) throws JSONException, Fault {
        JSONArray all = new JSONArray(read("news.json"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            String img = n.optString("img", "null");
            if (!"null".equals(img) && !img.startsWith("http")) n.put("img", "http://localhost:" + port + "/" + img);
            if (id != null && n.getString("id").equals(id.toString())) {
                JSONArray first = new JSONArray().put(n);
                for (int j = 0; j < out.length(); j++) first.put(out.get(j));
                out = first;
            } else {
                out.put(n);
            }
        }
        if (id != null && (out.length() == 0 || !out.getJSONObject(0).getString("id").equals(id.toString())))
            throw new Fault(-32000, "no such news: " + id);
        return out;
    }

    private JSONObject item(String type, String slug) throws JSONException, Fault {
        JSONArray items = new JSONObject(read("params.json")).getJSONObject(type).getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString("slug").equals(slug)) return items.getJSONObject(i);
        throw new Fault(-32602, "unknown " + type + ": " + slug);
    }

    private String param(String type, String slug) throws JSONException, Fault {
        item(type, slug);
        return slug;
    }

    private void checkCode(String phone, String code) throws Fault {
        String sent = store.codes.get(phone);
        if (sent == null || !sent.equals(code.replace("-", "").trim())) throw new Fault(-32000, "wrong phone or code");
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        String s = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    // --- params ---

    private Store.User user(String key, String type) throws Fault {
        Store.User u = store.byKey.get(key);
        if (u == null || !u.type.equals(type)) throw new Fault(-32001, "wrong key");
        return u;
    }

    /** Positional params give "driver", named ones their user_type ("org" when absent). */
    private static String type(Object p) {
        return p instanceof JSONObject ? ((JSONObject) p).optString("user_type", Store.ORG) : Store.DRIVER;
    }

    private static Object opt(Object p, int index, String name) {
        Object v = p instanceof JSONArray ? ((JSONArray) p).opt(index) : ((JSONObject) p).opt(name);
        return v == JSONObject.NULL ? null : v;
    }

    private static Object arg(Object p, int index, String name) throws Fault {
        Object v = opt(p, index, name);
        if (v == null) throw new Fault(-32602, "missing param " + name);
        return v;
    }

    private static String str(Object p, int index, String name) throws Fault {
        return arg(p, index, name).toString();
    }

    private static double dbl(Object p, int index, String name) throws Fault {
        try {
            return Double.parseDouble(str(p, index, name));
        } catch (NumberFormatException e) {
            throw new Fault(-32602, "not a number: " + name);
        }
    }

    private static String digits(String phone) {
        return phone.replaceAll("\\D", "");
    }

    private String read(String name) throws Fault {
        try {
            return store.read(name);
        } catch (java.io.IOException e) {
            throw new Fault(-32603, "cannot read " + name);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }
}
