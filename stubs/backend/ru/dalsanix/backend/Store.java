// Stand-in for the app's server: the replacement backend's in-memory state (users, codes, tokens, chats) and data files.
package ru.dalsanix.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** All state of the replacement backend; callers lock on the instance. */
final class Store {

    static final String DRIVER = "driver";
    static final String ORG = "org";

    /** An owner ("driver") or a customer ("org"); user ids are shared by both kinds. */
    static final class User {
        int userId;
        String key;
        String type;
        String phone;
        boolean verified;
        String name = "";
        // customer
        String title = "";
        String email = "";
        final Set<Integer> favs = new LinkedHashSet<>();
        // owner
        int driverId;
        byte[] photo;
        String status = "free";
        String direction = "anywhere";
        JSONObject city;
        double lat;
        double lon;
        JSONArray dispPhones = new JSONArray();
        boolean hideMainPhone;
        JSONObject car = new JSONObject();
    }

    /** One chat message: private (to != 0) or group (group != 0). */
    static final class Msg {
        int id;
        String uuid;
        int from;
        int to;
        int group;
        String text;
        String date;
        String status;
    }

    final File dataDir;
    final Map<String, User> byKey = new LinkedHashMap<>();
    final Map<Integer, User> byUserId = new LinkedHashMap<>();
    /** Last code sent by SMS, by phone digits. */
    final Map<String, String> codes = new HashMap<>();
    /** Push tokens by user key: {user_type, pushToken, deviceParams}. */
    final JSONObject tokens = new JSONObject();
    /** incCounter counts: counter name → listing id → count. */
    final Map<String, Map<Integer, Integer>> counters = new HashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    /** "me:peer" → id of the newest message of that dialog deleted for me. */
    final Map<String, Integer> deleted = new HashMap<>();
    final JSONArray groups;
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1;
    private int nextDriverId = 101;
    private int nextMsgId = 1;

    Store(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        groups = new JSONArray(read("groups.json"));
        JSONArray drivers = new JSONArray(read("drivers.json"));
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject d = drivers.getJSONObject(i);
            User u = new User();
            u.type = DRIVER;
            u.verified = true;
            u.userId = d.getInt("userId");
            u.driverId = d.getInt("driverId");
            u.key = d.getString("key");
            u.phone = d.getString("phone");
            u.name = d.getString("name");
            u.status = d.getString("status");
            u.direction = d.getString("direction");
            u.city = d.optJSONObject("city");
            u.lat = d.getDouble("lat");
            u.lon = d.getDouble("lon");
            u.dispPhones = d.getJSONArray("dispPhones");
            u.hideMainPhone = d.getBoolean("hideMainPhone");
            u.car = d.getJSONObject("car");
            add(u);
        }
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private void add(User u) {
        byKey.put(u.key, u);
        byUserId.put(u.userId, u);
        nextUserId = Math.max(nextUserId, u.userId + 1);
        nextDriverId = Math.max(nextDriverId, u.driverId + 1);
    }

    User create(String type, String phone) throws JSONException {
        User u = new User();
        u.type = type;
        u.phone = phone;
        u.key = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        u.userId = nextUserId;
        if (DRIVER.equals(type)) {
            u.driverId = nextDriverId;
            u.car.put("size", "md").put("awningType", "awning").put("tonnage", 0).put("loadType", "back")
                    .put("capacity", 0).put("pallets", 0).put("koniki", false).put("adr", false).put("tir", false);
        }
        add(u);
        return u;
    }

    User byPhone(String type, String phone) {
        for (User u : byKey.values())
            if (u.type.equals(type) && u.phone.equals(phone)) return u;
        return null;
    }

    User driverById(int driverId) {
        for (User u : byKey.values())
            if (DRIVER.equals(u.type) && u.driverId == driverId) return u;
        return null;
    }

    /** Makes a fresh 4-digit code for the phone and "sends" it. */
    void sendCode(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z").format(new Date());
    }

    Msg addMsg(int from, int to, int group, String uuid, String text, String status) {
        Msg m = new Msg();
        m.id = nextMsgId++;
        m.from = from;
        m.to = to;
        m.group = group;
        m.uuid = uuid;
        m.text = text;
        m.status = status;
        m.date = now();
        msgs.add(m);
        return m;
    }

    /** Whether a private message is in the dialog of me with peer and not deleted by me. */
    boolean inDialog(Msg m, int me, int peer) {
        if (m.group != 0 || !((m.from == me && m.to == peer) || (m.from == peer && m.to == me))) return false;
        Integer gone = deleted.get(me + ":" + peer);
        return gone == null || m.id > gone;
    }

    int unread(int me) {
        int n = 0;
        for (Msg m : msgs)
            if (m.to == me && !"read".equals(m.status) && inDialog(m, me, m.from)) n++;
        return n;
    }

    String nick(User u) {
        if (!u.name.isEmpty()) return u.name;
        return u.title.isEmpty() ? u.phone : u.title;
    }
}
