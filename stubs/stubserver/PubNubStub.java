// Stand-in for the PubNub network as the pubnub 4.6.5 SDK talks to it: time, subscribe (long poll with
// filter expression), publish, history, mobile push registration and presence heartbeat/leave.
package stubserver;

import static stubserver.StubServer.json;
import static stubserver.StubServer.map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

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

    private record Message(String subscribeKey, String channel, long timetoken, JsonElement payload, JsonElement meta,
                           boolean stored, String publisher) {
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
            return push(s[5], s.length > 6, q);
        } else if (path.matches("v2/presence/sub-key/[^/]+/channel/[^/]+/(heartbeat|leave)")) {
            return presence(s[5], s[6].equals("heartbeat"), q.get("uuid"));
        }
        return null;
    }

    /** The timetoken of now, reserved so that later messages get larger ones. Caller holds the lock. */
    private long mark() {
        lastTimetoken = Math.max(lastTimetoken, System.currentTimeMillis() * 10_000L);
        return lastTimetoken;
    }

    private synchronized String publish(String subscribeKey, String channel, String message, Map<String, String> q) {
        JsonElement meta = null;
        try {
            meta = q.containsKey("meta") ? JsonParser.parseString(q.get("meta")) : null;
        } catch (RuntimeException e) {
            // unreadable meta: the message goes out without it
        }
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10_000L);
        messages.add(new Message(subscribeKey, channel, lastTimetoken, JsonParser.parseString(message), meta,
                !"0".equals(q.get("store")), q.getOrDefault("uuid", "")));
        notifyAll();
        return json(Arrays.asList(1, "Sent", String.valueOf(lastTimetoken)));
    }

    /** tt 0 answers the current timetoken at once; otherwise waits up to 10 s for messages newer than tt. */
    private synchronized String subscribe(String channelList, long since, String filter) throws InterruptedException {
        Set<String> channels = new HashSet<>(Arrays.asList(channelList.split(",")));
        long deadline = System.currentTimeMillis() + POLL_MILLIS;
        while (true) {
            List<Object> delivered = new ArrayList<>();
            for (Message m : since == 0 ? new ArrayList<Message>() : messages) {
                if (m.timetoken() > since && channels.contains(m.channel()) && passes(filter, m.meta())) {
                    delivered.add(map("a", "1", "f", "0", "i", m.publisher(), "p", map("t", m.timetoken(), "r", 1),
                            "k", m.subscribeKey(), "c", m.channel(), "d", m.payload(), "u", m.meta(), "b", m.channel()));
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (since == 0 || !delivered.isEmpty() || left <= 0 || stopped) {
                return json(map("t", map("t", mark(), "r", "1"), "m", delivered));
            }
            wait(left);
        }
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

    /**
     * The newest count stored messages with end <= timetoken < start (the oldest with reverse). An empty answer
     * is [[],0,0] as PubNub gives it, which the 4.6.5 SDK reports as an error ("History is disabled").
     */
    private synchronized String history(String channel, Map<String, String> q) {
        int count = (int) Math.max(1, Math.min(100, longOr(q.get("count"), 100)));
        long start = longOr(q.get("start"), Long.MAX_VALUE);
        long end = longOr(q.get("end"), 0);
        List<Message> inRange = new ArrayList<>();
        for (Message m : messages) {
            if (m.stored() && m.channel().equals(channel) && m.timetoken() < start && m.timetoken() >= end) {
                inRange.add(m);
            }
        }
        List<Message> chosen = "true".equals(q.get("reverse"))
                ? inRange.subList(0, Math.min(count, inRange.size()))
                : inRange.subList(Math.max(0, inRange.size() - count), inRange.size());
        List<Object> items = new ArrayList<>();
        for (Message m : chosen) {
            items.add("true".equals(q.get("include_token")) ? map("message", m.payload(), "timetoken", m.timetoken()) : m.payload());
        }
        return json(Arrays.asList(items, chosen.isEmpty() ? 0 : chosen.get(0).timetoken(),
                chosen.isEmpty() ? 0 : chosen.get(chosen.size() - 1).timetoken()));
    }

    private synchronized String push(String device, boolean removeDevice, Map<String, String> q) {
        Set<String> channels = pushChannels.computeIfAbsent(device, k -> new TreeSet<>());
        if (removeDevice) {
            pushChannels.remove(device);
            return json(Arrays.asList(1, "Removed Device"));
        } else if (q.containsKey("add") || q.containsKey("remove")) {
            channels.addAll(split(q.get("add")));
            channels.removeAll(split(q.get("remove")));
            return json(Arrays.asList(1, "Modified Channels"));
        }
        return json(channels);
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
        return json(map("status", 200, "message", "OK", "action", heartbeat ? null : "leave", "service", "Presence"));
    }

    private static List<String> split(String commaList) {
        List<String> out = new ArrayList<>();
        for (String s : commaList == null ? new String[0] : commaList.split(",")) {
            if (!s.isEmpty()) {
                out.add(s);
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
