// Stand-in for the app's backend (the URLs DateService names): users, nearby, likes, chats, rooms
// and system settings kept in memory; every answer is computed from that state.
package stubserver;

import static stubserver.StubServer.map;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

final class Backend {

    static final double SEED_LAT = 40.7128;
    static final double SEED_LON = -74.0060;

    /** Error codes: an unknown user or wrong token sends the app to registration; 10010 is a frozen user. */
    static final int UNKNOWN_USER = 10002;
    static final int FROZEN = 10010;
    static final int BAD_PARAM = 10001;

    private final StubServer server;
    private final Map<String, Integer> config = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Like> likes = new HashMap<>();      // "from>to"
    private final Set<String> blocks = new HashSet<>();           // "from>to"
    private final Map<String, Chat> chats = new HashMap<>();      // "low-high"
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Integer> pictureReports = new HashMap<>();
    private int nextUserId = 1;

    private static final class User {
        int id, gender, target, isfee, plat, reports;
        String token, urlBig, urlSmall, pushToken;
        double lat, lon;
        long registerDate, lastLogin, bTime, eTime; // bTime..eTime: frozen

        boolean frozen() {
            return System.currentTimeMillis() < eTime;
        }
    }

    /** status 0 like, 1 dislike. */
    private record Like(int from, int to, int status, long time) {
    }

    /** status 1 match chat, 2 chat opened by initiateChat. */
    private record Chat(int a, int b, int status, long time) {
    }

    /** forceAdd 0 = force add, 1 = not. */
    private record Room(int id, String name, int forceAdd, String createTime, Set<Integer> members) {
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final Object data;

        Fail(int code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    Backend(StubServer server) {
        this.server = server;
        config.put("id", 1);
        config.put("distance", 50);          // km a nearby user may be away
        config.put("isreview", 0);
        config.put("user_report_num", 3);    // reports that freeze a user
        config.put("pic_report_num", 3);
        config.put("page_size", 60);         // most nearby users in one answer
        config.put("user_freez_len", 24);    // hours a user stays frozen
        config.put("im_page_size", 20);      // page size of chat and relation lists
        config.put("mode", 0);
        config.put("imflag", 0);
        config.put("active_day", 7);
        seed();
    }

    private void seed() {
        // id = index + 1: gender (1 man, 0 woman, as the app registers them), target, lat/lon offsets from the seed point
        int[][] people = {{1, 1}, {0, 2}, {1, 3}, {0, 0}, {1, 2}, {0, 3}};
        double[][] offsets = {{0.004, 0.003}, {-0.006, 0.002}, {0.010, -0.008}, {-0.012, -0.005}, {0.015, 0.012}, {-0.003, 0.018}};
        Color[] colors = {Color.RED, Color.BLUE, Color.MAGENTA, Color.GREEN, Color.ORANGE, Color.CYAN};
        for (int i = 0; i < people.length; i++) {
            User u = newUser(people[i][0], people[i][1], SEED_LAT + offsets[i][0], SEED_LON + offsets[i][1]);
            u.token = "seed-" + u.id;
            u.urlBig = server.putFile(".png", solidPng(colors[i], 240));
            u.urlSmall = server.putFile(".png", solidPng(colors[i], 80));
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String[] names = {"Welcome Lounge", "New Friends", "Late Night"};
        for (int i = 0; i < names.length; i++) {
            rooms.put(i + 1, new Room(i + 1, names[i], i == 0 ? 0 : 1, now, new HashSet<>()));
        }
    }

    /** Answers the body for a backend path, or null when the path is not the backend's. */
    synchronized String handle(String path, Map<String, String> p, byte[] file) {
        try {
            Object data = switch (path.replaceFirst("^/api/old/[^/]+/", "/api/old/*/")) {
                case "/DatingWeb/user/userLogin_v2.do" -> login(p);
                case "/DatingWeb/user/userRegister_v2.do" -> register(p, file);
                case "/DatingWeb/user/getNearbyUsers_v2.do" -> nearby(p);
                case "/DatingWeb/user/queryUserinfo_v2.do" -> userInfo(p);
                case "/DatingWeb/user/userinfoModify_v2.do" -> modifyPicture(p, file);
                case "/DatingWeb/user/userinfoModifyHookup_v2.do" -> modifyTarget(p);
                case "/DatingWeb/likeaction/likeUser_v2.do" -> like(p);
                case "/DatingWeb/likeaction/cancelMatching_v2.do" -> cancelMatching(p);
                case "/DatingWeb/im/initiateChat_v2.do" -> initiateChat(p);
                case "/DatingWeb/im/querySingleChat_v2.do" -> singleChats(p);
                case "/DatingWeb/im/querySingleChatList_v2.do" -> singleChatList(p);
                case "/DatingWeb/im/queryMessage_v2.do" -> relations(p);
                case "/DatingWeb/im/queryRoominfo_v2.do" -> roomInfo(p);
                case "/DatingWeb/im/turnoverRoom_v2.do" -> turnOverRoom(p);
                case "/DatingWeb/im/upLoadPic_v2.do" -> uploadPicture(p, file);
                case "/DatingWeb/im/reportPic_v2.do" -> reportPicture(p);
                case "/DatingWeb/im/getSendMsgTimeLimit_v2.do" -> map("flag", me(p, "userid", "usertoken").isfee > 0 ? 1 : 0);
                case "/DatingWeb/sys/reportUser_v2.do" -> reportUser(p);
                case "/DatingWeb/sys/blockUser_v2.do" -> block(p);
                case "/DatingWeb/sys/queryBlockUser_v2.do" -> queryBlock(p);
                case "/DatingWeb/sys/getSystemtime_v2.do" -> map("systime", System.currentTimeMillis());
                case "/DatingWeb/sys/getSystemConfigure_v2.do" -> map("SystemConfigure", config);
                case "/DatingWeb/vip/verifyPurchaseForAndriod_v2.do", "/api/old/*/vips/google" -> unpaid();
                case "/api/old/*/users/populars" -> populars(p);
                default -> null;
            };
            return data == null ? null : envelope(0, "ok", data);
        } catch (Fail f) {
            return envelope(f.code, f.getMessage(), f.data == null ? map() : f.data);
        }
    }

    private static String envelope(int code, String message, Object data) {
        return StubServer.json(map("code", code, "message", message, "data", data));
    }

    // ---------------------------------------------------------------- users

    private Object login(Map<String, String> p) {
        User u = users.get(intOr(p.get("userid"), -1));
        if (u == null || !u.token.equals(p.get("usertoken"))) {
            throw new Fail(UNKNOWN_USER, "unknown user", null);
        }
        if (u.frozen()) {
            throw frozen(u);
        }
        u.lastLogin = System.currentTimeMillis();
        return profile(u);
    }

    private Object register(Map<String, String> p, byte[] portrait) {
        int gender = integer(p, "gender");
        int target = p.containsKey("target") ? integer(p, "target") : 0;
        require(gender >= 0 && gender <= 1 && target >= 0 && target <= 3, "bad gender or target");
        User u = newUser(gender, target, decimal(p, "lat", SEED_LAT), decimal(p, "lon", SEED_LON));
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.plat = intOr(p.get("plat"), 2);
        u.pushToken = p.get("pushtoken");
        setPortrait(u, portrait != null ? portrait : solidPng(Color.GRAY, 240));
        return profile(u);
    }

    private User newUser(int gender, int target, double lat, double lon) {
        User u = new User();
        u.id = nextUserId++;
        u.gender = gender;
        u.target = target;
        u.lat = lat;
        u.lon = lon;
        u.plat = 2;
        u.registerDate = System.currentTimeMillis();
        u.lastLogin = u.registerDate;
        users.put(u.id, u);
        return u;
    }

    private Object userInfo(Map<String, String> p) {
        User me = me(p, "userid", "usertoken");
        User other = other(p, "userid2");
        return map("status1", likeState(me, other), "status2", likeState(other, me),
                "user_info", nearbyUser(other, relation(me, other)));
    }

    /** 0 not answered, 1 liked, 2 refused (QueryUserInfoBean's codes). */
    private int likeState(User from, User to) {
        Like l = likes.get(from.id + ">" + to.id);
        return l == null ? 0 : l.status() == 0 ? 1 : 2;
    }

    private Object modifyPicture(Map<String, String> p, byte[] portrait) {
        User me = me(p, "userid", "usertoken");
        me.lat = decimal(p, "lat", me.lat);
        me.lon = decimal(p, "lon", me.lon);
        if (p.get("pushtoken") != null) {
            me.pushToken = p.get("pushtoken");
        }
        if (portrait != null) {
            setPortrait(me, portrait);
        }
        return map("url_big", me.urlBig, "url_small", me.urlSmall);
    }

    private Object modifyTarget(Map<String, String> p) {
        User me = me(p, "userid", "usertoken");
        int target = integer(p, "target");
        require(target >= 0 && target <= 3, "bad target");
        me.target = target;
        return map("target", target);
    }

    // ---------------------------------------------------------------- nearby and popular

    private Object nearby(Map<String, String> p) {
        User me = me(p, "userid", "usertoken");
        me.lat = decimal(p, "lat", me.lat);
        me.lon = decimal(p, "lon", me.lon);
        int target = intOr(p.get("target"), 0);
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u != me && u.gender != me.gender && (target == 0 || u.target == target) && !u.frozen()
                    && relation(me, u) == 0 && !likes.containsKey(me.id + ">" + u.id)
                    && km(me, u) <= config.get("distance")) {
                found.add(u);
            }
        }
        found.sort(Comparator.comparingDouble(u -> km(me, u)));
        List<Object> list = new ArrayList<>();
        for (User u : found.subList(0, Math.min(found.size(), config.get("page_size")))) {
            list.add(nearbyUser(u, 0));
        }
        return map("list", list);
    }

    private Object populars(Map<String, String> p) {
        User me = users.get(intOr(p.get("userid"), -1));
        if (me == null) {
            throw new Fail(UNKNOWN_USER, "unknown user", null);
        }
        int gender = intOr(p.get("gender"), 1 - me.gender);
        int pageNo = Math.max(1, intOr(p.get("pageNo"), 1));
        int pageSize = Math.max(1, intOr(p.get("pageSize"), 20));
        Map<Integer, Integer> likeCounts = new HashMap<>();
        for (Like l : likes.values()) {
            if (l.status() == 0) {
                likeCounts.merge(l.to(), 1, Integer::sum);
            }
        }
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u != me && u.gender == gender && !u.frozen() && relation(me, u) == 0) {
                found.add(u);
            }
        }
        found.sort(Comparator.comparingInt((User u) -> -likeCounts.getOrDefault(u.id, 0)).thenComparingInt(u -> u.id));
        List<Object> list = new ArrayList<>();
        for (User u : page(found, pageNo, pageSize)) {
            list.add(map("distance", Math.round(km(me, u) * 100) / 100.0, "likeCount", likeCounts.getOrDefault(u.id, 0),
                    "userid", u.id, "urlBig", u.urlBig));
        }
        return map("pages", (found.size() + pageSize - 1) / pageSize, "pageNo", pageNo, "count", found.size(), "list", list);
    }

    // ---------------------------------------------------------------- likes, chats, blocks, reports

    private Object like(Map<String, String> p) {
        User me = me(p, "userid1", "usertoken1");
        User other = other(p, "userid2");
        int status = integer(p, "status");
        require(other != me && (status == 0 || status == 1), "bad like");
        likes.put(me.id + ">" + other.id, new Like(me.id, other.id, status, System.currentTimeMillis()));
        if (status == 1) {
            return map("status", 1);
        }
        Like back = likes.get(other.id + ">" + me.id);
        if (back != null && back.status() == 0) {
            openChat(me, other, 1);
            return map("status", 2);
        }
        return map("status", 0);
    }

    /** Opens the chat of two users, or makes an open one a match chat when status is 1. */
    private Chat openChat(User a, User b, int status) {
        Chat c = chats.get(pair(a, b));
        if (c == null || status == 1) {
            c = new Chat(a.id, b.id, status, c == null ? System.currentTimeMillis() : c.time());
            chats.put(pair(a, b), c);
        }
        return c;
    }

    private Object initiateChat(Map<String, String> p) {
        User me = me(p, "userid", "usertoken");
        User other = other(p, "userid2");
        require(other != me && relation(me, other) == 0, "cannot chat with this user");
        Chat c = openChat(me, other, intOr(p.get("channel"), 2) == 1 ? 1 : 2);
        return map("userid2", other.id, "status", c.status());
    }

    /** My chats that no block stands between, newest first. */
    private List<Object> chatUsers(User me) {
        List<Chat> mine = new ArrayList<>();
        for (Chat c : chats.values()) {
            if ((c.a() == me.id || c.b() == me.id) && relation(me, users.get(c.a() == me.id ? c.b() : c.a())) == 0) {
                mine.add(c);
            }
        }
        mine.sort(Comparator.comparingLong((Chat c) -> -c.time()));
        List<Object> list = new ArrayList<>();
        for (Chat c : mine) {
            list.add(nearbyUser(users.get(c.a() == me.id ? c.b() : c.a()), c.status()));
        }
        return list;
    }

    private Object singleChats(Map<String, String> p) {
        List<Object> list = chatUsers(me(p, "userid", "usertoken"));
        return map("count", list.size(), "list", list);
    }

    private Object singleChatList(Map<String, String> p) {
        List<Object> list = chatUsers(me(p, "userid", "usertoken"));
        return map("list", page(list, intOr(p.get("pageno"), 1), config.get("im_page_size")));
    }

    /** Users who liked me and whom I have not answered, newest first. */
    private Object relations(Map<String, String> p) {
        User me = me(p, "userid", "userToken");
        List<Like> waiting = new ArrayList<>();
        for (Like l : likes.values()) {
            if (l.to() == me.id && l.status() == 0 && !likes.containsKey(me.id + ">" + l.from())
                    && relation(me, users.get(l.from())) == 0) {
                waiting.add(l);
            }
        }
        waiting.sort(Comparator.comparingLong((Like l) -> -l.time()));
        List<Object> list = new ArrayList<>();
        for (Like l : page(waiting, intOr(p.get("pageno"), 1), config.get("im_page_size"))) {
            list.add(nearbyUser(users.get(l.from()), 0));
        }
        return map("list", list);
    }

    private Object cancelMatching(Map<String, String> p) {
        User me = me(p, "userid1", "usertoken1");
        User other = other(p, "userid2");
        return map("removed", chats.remove(pair(me, other)) != null);
    }

    private Object block(Map<String, String> p) {
        User me = me(p, "userid1", "usertoken1");
        User other = other(p, "userid2");
        require(other != me, "cannot block yourself");
        blocks.add(me.id + ">" + other.id);
        return map("flag", relation(me, other));
    }

    private Object queryBlock(Map<String, String> p) {
        User me = me(p, "userid1", "usertoken1");
        return map("flag", relation(me, other(p, "userid2")));
    }

    /** Reaching user_report_num reports freezes the user for user_freez_len hours. */
    private Object reportUser(Map<String, String> p) {
        User me = me(p, "userid1", "usertoken1");
        User other = other(p, "userid2");
        require(other != me, "cannot report yourself");
        if (++other.reports >= config.get("user_report_num")) {
            other.reports = 0;
            other.bTime = System.currentTimeMillis();
            other.eTime = other.bTime + config.get("user_freez_len") * 3600_000L;
        }
        return map("userid2", other.id, "frozen", other.frozen());
    }

    /** 0 none, 1 I blocked the other, 2 the other blocked me, 3 both. */
    private int relation(User me, User other) {
        return (blocks.contains(me.id + ">" + other.id) ? 1 : 0) | (blocks.contains(other.id + ">" + me.id) ? 2 : 0);
    }

    // ---------------------------------------------------------------- rooms and pictures

    private Object roomInfo(Map<String, String> p) {
        User me = me(p, "userid", "usertoken");
        List<Object> all = new ArrayList<>();
        List<Object> joined = new ArrayList<>();
        for (Room r : rooms.values()) {
            Object room = map("id", String.valueOf(r.id()), "room_name", r.name(), "is_force_add", r.forceAdd(),
                    "sortid", r.id(), "create_time", r.createTime());
            all.add(room);
            if (r.members().contains(me.id)) {
                joined.add(room);
            }
        }
        return map("list_all", all, "list_joined", joined);
    }

    private Object turnOverRoom(Map<String, String> p) {
        User me = me(p, "userid", "usertoken");
        Room r = rooms.get(intOr(p.get("roomid"), -1));
        int type = intOr(p.get("type"), 0);
        require(r != null && (type == 1 || type == 2), "bad room or type");
        if (type == 1) {
            r.members().add(me.id);
        } else {
            r.members().remove(me.id);
        }
        return map("roomid", r.id(), "joined", r.members().contains(me.id), "members", r.members().size());
    }

    private Object uploadPicture(Map<String, String> p, byte[] file) {
        me(p, "userid", "usertoken");
        require(file != null && file.length > 0, "no file");
        String[] urls = storePicture(file);
        return map("url_big", urls[0], "url_small", urls[1]);
    }

    private Object reportPicture(Map<String, String> p) {
        me(p, "userid", "usertoken");
        String url = p.get("picurl");
        require(url != null && !url.isEmpty(), "no picurl");
        int count = pictureReports.merge(url, 1, Integer::sum);
        return map("picurl", url, "count", count);
    }

    /** The billing stand-in's receipt check: no purchase is ever paid here. */
    private Object unpaid() {
        return map("result", false);
    }

    private void setPortrait(User u, byte[] image) {
        String[] urls = storePicture(image);
        u.urlBig = urls[0];
        u.urlSmall = urls[1];
    }

    /** Stores a picture and a copy at most 120 px wide; answers {big url, small url}. */
    private String[] storePicture(byte[] image) {
        boolean png = image.length > 4 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        boolean jpeg = image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
        String big = server.putFile(png ? ".png" : jpeg ? ".jpg" : ".bin", image);
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
            if (src != null && src.getWidth() > 120) {
                int h = Math.max(1, src.getHeight() * 120 / src.getWidth());
                BufferedImage small = new BufferedImage(120, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = small.createGraphics();
                g.drawImage(src, 0, 0, 120, h, null);
                g.dispose();
                return new String[] {big, server.putFile(".png", png(small))};
            }
        } catch (IOException e) {
            // not an image ImageIO reads: the small URL is the big one
        }
        return new String[] {big, big};
    }

    private static byte[] solidPng(Color color, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The calling user; a missing user or a token that does not match answers 10002, a frozen one 10010. */
    private User me(Map<String, String> p, String idKey, String tokenKey) {
        User u = users.get(intOr(p.get(idKey), -1));
        String token = p.containsKey(tokenKey) ? p.get(tokenKey) : p.get("usertoken");
        if (u == null || (token != null && !token.equals(u.token))) {
            throw new Fail(UNKNOWN_USER, "unknown user", null);
        }
        if (u.frozen()) {
            throw frozen(u);
        }
        return u;
    }

    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new Fail(BAD_PARAM, message, null);
        }
    }

    private User other(Map<String, String> p, String idKey) {
        User u = users.get(intOr(p.get(idKey), -1));
        require(u != null, "unknown " + idKey);
        return u;
    }

    private Fail frozen(User u) {
        Map<String, Object> data = profile(u);
        data.put("b_time", u.bTime);
        data.put("e_time", u.eTime);
        return new Fail(FROZEN, "user frozen", data);
    }

    private static Map<String, Object> profile(User u) {
        return map("userid", u.id, "usertoken", u.token, "gender", u.gender, "isfee", u.isfee, "target", u.target,
                "url_small", u.urlSmall, "url_big", u.urlBig, "lat", u.lat, "lon", u.lon);
    }

    /** A NearbyUser as the app's gson reads it; status is the block relation or the chat kind. */
    private static Map<String, Object> nearbyUser(User u, int status) {
        return map("userid", u.id, "status", status, "lon", u.lon, "lat", u.lat, "target", u.target, "isfee", u.isfee,
                "gender", u.gender, "last_login_date", u.lastLogin, "plat", u.plat, "register_date", u.registerDate,
                "url_big", u.urlBig, "url_small", u.urlSmall);
    }

    private static <T> List<T> page(List<T> all, int pageNo, int size) {
        int from = Math.max(0, (pageNo - 1) * size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static String pair(User a, User b) {
        return Math.min(a.id, b.id) + "-" + Math.max(a.id, b.id);
    }

    private static double km(User a, User b) {
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    /** A required int param; missing or not a number answers BAD_PARAM. */
    private static int integer(Map<String, String> p, String key) {
        int value = intOr(p.get(key), Integer.MIN_VALUE);
        require(value != Integer.MIN_VALUE, "bad " + key);
        return value;
    }

    private static int intOr(String value, int fallback) {
        return (int) decimalOr(value, fallback);
    }

    private static double decimal(Map<String, String> p, String key, double fallback) {
        return decimalOr(p.get(key), fallback);
    }

    private static double decimalOr(String value, double fallback) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
