// Stand-in for the PubNub network as the pubnub 4.6.5 SDK talks to it: time, subscribe (long poll with
// filter expression), publish, history, mobile push registration and presence heartbeat/leave.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PubNubStub {

    private static final long POLL_MILLIS = 10_000;
    private static final Pattern FILTER = Pattern.compile("\\s*(\\w+)\\s*(!=|==)\\s*'([^']*)'\\s*");

    private static final class Message {
        String channel;
        long timetoken;
        JsonElement payload;
        JsonElement meta;
        boolean stored;
        String publisher;
        String subscribeKey;
    }

    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Set<String>> pushChannels = new HashMap<>(); // device token -> channels
    private final Map<String, Set<String>> present = new HashMap<>();      // channel -> uuids
    private long lastTimetoken;
    private boolean stopped;

    synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    /** Answers the body for a PubNub path, or null when the path is not PubNub's. */
    String handle(String method, String rawPath, Map<String, String> q, String body) throws InterruptedException {
        String[] s = rawPath.substring(1).split("/");
        for (int i = 0; i < s.length; i++) {
            s[i] = StubServer.decode(s[i].replace("+", "%2B"));
        }
        String path = String.join("/", s);
        if (path.equals("time/0")) {
            synchronized (this) {
                return "[" + mark() + "]";
            }
        } else if (path.matches("v2/subscribe/[^/]+/[^/]+/0")) {
            return subscribe(s[3], longOr(q.get("tt"), 0), q.get("filter-expr"));
        } else if (s[0].equals("publish") && s.length >= 6 && s[3].equals("0") && s[5].equals("0")) {
            // GET carries the message JSON as the path's last segment, POST as the body
            return publish(s[2], s[4], s.length > 6 ? String.join("/", Arrays.copyOfRange(s, 6, s.length)) : body, q);
        } else if (path.matches("v2/history/sub-key/[^/]+/channel/[^/]+")) {
            return history(s[5], q);
        } else if (path.matches("v1/push/sub-key/[^/]+/devices/[^/]+(/remove)?")) {
            return push(s[4], s.length > 5, q);
        } else if (path.matches("v2/presence/sub-key/[^/]+/channel/[^/]+/(heartbeat|leave)")) {
            return presence(s[4], s[5].equals("heartbeat"), q.get("uuid"));
        }
        return null;
    }

    /** The timetoken of now, reserved so that later messages get larger ones. Caller holds the lock. */
    private long mark() {
        lastTimetoken = Math.max(lastTimetoken, System.currentTimeMillis() * 10_000L);
        return lastTimetoken;
    }

    private String publish(String subscribeKey, String channel, String json, Map<String, String> q) {
        Message m = new Message();
        m.channel = channel;
        m.payload = JsonParser.parseString(json);
        m.meta = q.containsKey("meta") ? parseOrNull(q.get("meta")) : null;
        m.stored = !"0".equals(q.get("store"));
        m.publisher = q.getOrDefault("uuid", "");
        m.subscribeKey = subscribeKey;
        synchronized (this) {
            lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10_000L);
            m.timetoken = lastTimetoken;
            messages.add(m);
            notifyAll();
        }
        return "[1,\"Sent\",\"" + m.timetoken + "\"]";
    }

    private static JsonElement parseOrNull(String json) {
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** tt 0 answers the current timetoken at once; otherwise waits for messages newer than tt. */
    private String subscribe(String channelList, long since, String filter) throws InterruptedException {
        Set<String> channels = new HashSet<>(Arrays.asList(channelList.split(",")));
        long deadline = System.currentTimeMillis() + POLL_MILLIS;
        synchronized (this) {
            while (true) {
                JsonArray delivered = new JsonArray();
                if (since != 0) {
                    for (Message m : messages) {
                        if (m.timetoken > since && channels.contains(m.channel) && passes(filter, m.meta)) {
                            delivered.add(envelope(m));
                        }
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (since == 0 || delivered.size() > 0 || left <= 0 || stopped) {
                    JsonObject t = new JsonObject();
                    t.addProperty("t", mark());
                    t.addProperty("r", "1");
                    JsonObject answer = new JsonObject();
                    answer.add("t", t);
                    answer.add("m", delivered);
                    return answer.toString();
                }
                wait(left);
            }
        }
    }

    private static JsonObject envelope(Message m) {
        JsonObject p = new JsonObject();
        p.addProperty("t", m.timetoken);
        p.addProperty("r", 1);
        JsonObject e = new JsonObject();
        e.addProperty("a", "1");
        e.addProperty("f", "0");
        e.addProperty("i", m.publisher);
        e.add("p", p);
        e.addProperty("k", m.subscribeKey);
        e.addProperty("c", m.channel);
        e.add("d", m.payload);
        if (m.meta != null) {
            e.add("u", m.meta);
        }
        e.addProperty("b", m.channel);
        return e;
    }

    /** Applies `key != 'v'` or `key == 'v'` to the meta, comparing as text; no meta or no filter delivers. */
    private static boolean passes(String filter, JsonElement meta) {
        Matcher f = filter == null ? null : FILTER.matcher(filter);
        if (f == null || !f.matches() || meta == null || !meta.isJsonObject()) {
            return true;
        }
        JsonElement value = meta.getAsJsonObject().get(f.group(1));
        boolean equal = value != null && value.isJsonPrimitive() && value.getAsString().equals(f.group(3));
        return f.group(2).equals("==") == equal;
    }

    private synchronized String history(String channel, Map<String, String> q) {
        int count = Math.max(1, Math.min(100, (int) longOr(q.get("count"), 100)));
        long start = longOr(q.get("start"), Long.MAX_VALUE);
        long end = longOr(q.get("end"), 0);
        boolean withToken = "true".equals(q.get("include_token"));
        List<Message> inRange = new ArrayList<>();
        for (Message m : messages) {
            if (m.stored && m.channel.equals(channel) && m.timetoken < start && m.timetoken >= end) {
                inRange.add(m);
            }
        }
        List<Message> chosen = "true".equals(q.get("reverse"))
                ? inRange.subList(0, Math.min(count, inRange.size()))
                : inRange.subList(Math.max(0, inRange.size() - count), inRange.size());
        JsonArray items = new JsonArray();
        for (Message m : chosen) {
            if (withToken) {
                JsonObject item = new JsonObject();
                item.add("message", m.payload);
                item.addProperty("timetoken", m.timetoken);
                items.add(item);
            } else {
                items.add(m.payload);
            }
        }
        JsonArray answer = new JsonArray();
        answer.add(items);
        answer.add(chosen.isEmpty() ? 0 : chosen.get(0).timetoken);
        answer.add(chosen.isEmpty() ? 0 : chosen.get(chosen.size() - 1).timetoken);
        return answer.toString();
    }

    private synchronized String push(String device, boolean removeDevice, Map<String, String> q) {
        Set<String> channels = pushChannels.computeIfAbsent(device, k -> new TreeSet<>());
        if (removeDevice) {
            pushChannels.remove(device);
            return "[1,\"Removed Device\"]";
        } else if (q.containsKey("add") || q.containsKey("remove")) {
            channels.addAll(split(q.get("add")));
            channels.removeAll(split(q.get("remove")));
            return "[1,\"Modified Channels\"]";
        }
        JsonArray list = new JsonArray();
        channels.forEach(c -> list.add(new JsonPrimitive(c)));
        return list.toString();
    }

    private synchronized String presence(String channelList, boolean heartbeat, String uuid) {
        for (String channel : split(channelList)) {
            Set<String> here = present.computeIfAbsent(channel, k -> new HashSet<>());
            if (heartbeat) {
                here.add(String.valueOf(uuid));
            } else {
                here.remove(String.valueOf(uuid));
            }
        }
        return heartbeat ? "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}"
                : "{\"status\":200,\"message\":\"OK\",\"action\":\"leave\",\"service\":\"Presence\"}";
    }

    private static List<String> split(String commaList) {
        List<String> out = new ArrayList<>();
        if (commaList != null) {
            for (String s : commaList.split(",")) {
                if (!s.isEmpty()) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    private static long longOr(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
