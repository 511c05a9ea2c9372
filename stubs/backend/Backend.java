/*
 * Replaces the app's backend, which can't be had here: one HTTPS server on 127.0.0.1:443 that
 * answers, for the four host names that stubs/hosts points at this machine, every path the
 * services and NewsParser call, in the XML their parsers read.
 *
 * Articles, matches and incidents are read from the data files in stubs/data/. Messages, polls and
 * poll comments start from the data files too; what is posted, the votes and the abuse reports
 * are kept in memory. Lists come newest first, "min" skips the first min items, "page" pages the
 * news by PAGE_SIZE. A vote's score counts in iLikeNum for 1, iDislikeNum for -1 and iDontcareNum
 * for 0. The user is the account of the Cookie "account=NAME" that AccountsActivity stores.
 *
 * Run standalone from the project's root, once the build has made target/backend.p12:
 *     java stubs/backend/Backend.java [banished account ...]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    public static final int PAGE_SIZE = 5;
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final List<Map<String, String>> news = read("news");
    private final List<Map<String, String>> matches = read("matches");
    private final List<Map<String, String>> incidents = read("incidents");
    /** What the board, the polls and the comments hold, newest first; a test may add to them. */
    public final List<Map<String, String>> community = read("community");
    public final List<Map<String, String>> polls = read("polls");
    public final List<Map<String, String>> comments = read("comments");
    /** The abuse reports, as "community 3", "poll 2" or "pollcomment 5", each followed by " by ACCOUNT". */
    public final List<String> reports = new ArrayList<>();
    private final List<String> banished;
    private final HttpsServer server;

    public Backend(String... banished) throws Exception {
        this.banished = Arrays.asList(banished);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/backend.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/secure/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new Backend(args);
        System.out.println("Backend replacement listening on https://127.0.0.1:443");
    }

    /** A data file: a header line of tag names, then one tab-separated row an item. */
    private static List<Map<String, String>> read(String name) {
        try {
            List<String> lines = Files.readAllLines(Paths.get("stubs/data/" + name + ".tsv"));
            String[] keys = lines.get(0).split("\t");
            List<Map<String, String>> items = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                String[] cells = line.split("\t", -1);
                Map<String, String> item = new LinkedHashMap<>();
                for (int i = 0; i < keys.length; i++) {
                    item.put(keys[i], cells[i]);
                }
                items.add(item);
            }
            return items;
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data/" + name + ".tsv", e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String account = cookie != null && cookie.startsWith("account=") ? cookie.substring(8) : "";
        String path = exchange.getRequestURI().getPath().substring("/secure/".length());
        String answer;
        int status = 200;
        switch (path) {
            case "getNews":
                int page = Integer.parseInt(q.getOrDefault("page", "1"));
                answer = xml("news", "item", skip(news, (page - 1) * PAGE_SIZE, PAGE_SIZE));
                break;
            case "rencontres":
                answer = xml("matches", "match", matches);
                break;
            case "incidents":
                if (find(matches, "ref", q.get("matchRef")) == null) {
                    status = 404;
                    answer = "no such match";
                } else {
                    answer = xml("incidents", "incident", select(incidents, "matchRef", q.get("matchRef")));
                }
                break;
            case "getCommunity":
                answer = xml("communities", "community", skip(community, min(q), community.size()));
                break;
            case "getPolls":
                answer = xml("polls", "poll", skip(polls, min(q), polls.size()));
                break;
            case "getPollComments":
                if (find(polls, "id", q.get("pollId")) == null) {
                    status = 404;
                    answer = "no such poll";
                } else {
                    List<Map<String, String>> list = select(comments, "pollId", q.get("pollId"));
                    answer = xml("comments", "comment", skip(list, min(q), list.size()));
                }
                break;
            default:
                answer = path.startsWith("add") ? add(path, q, account) : null;
                if (answer == null) {
                    status = 404;
                    answer = "unknown path";
                }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 && answer.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The add calls: the first line of the answer, or null for an unknown path. */
    private String add(String path, Map<String, String> q, String account) {
        if (account.isEmpty()) {
            return "not logged in";
        } else if (banished.contains(account)) {
            return "banish";
        }
        String now = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        switch (path) {
            case "addCommunity":
                if (q.getOrDefault("message", "").isEmpty()) {
                    return "failed: empty message";
                }
                community.add(0, item("id", String.valueOf(community.size() + 1), "user", account,
                        "message", q.get("message"), "date", now, "link", q.getOrDefault("link", "")));
                return "saved";
            case "addPoll":
                if (q.getOrDefault("title", "").isEmpty()) {
                    return "failed: empty title";
                }
                polls.add(0, item("id", String.valueOf(polls.size() + 1), "user", account, "title", q.get("title"),
                        "date", now, "lastComment", "", "iLikeNum", "0", "iDislikeNum", "0", "iDontcareNum", "0", "nbComments", "0"));
                return "saved";
            case "addVote":
                Map<String, String> poll = find(polls, "id", q.get("pollId"));
                String counter = q.get("score") == null ? null
                        : Map.of("1", "iLikeNum", "-1", "iDislikeNum", "0", "iDontcareNum").get(q.get("score"));
                if (poll == null || counter == null) {
                    return "failed: unknown poll or score";
                }
                poll.put(counter, String.valueOf(Integer.parseInt(poll.get(counter)) + 1));
                return "saved";
            case "addPollComment":
                Map<String, String> commented = find(polls, "id", q.get("pollId"));
                if (commented == null || q.getOrDefault("message", "").isEmpty()) {
                    return "failed: unknown poll or empty message";
                }
                comments.add(0, item("id", String.valueOf(comments.size() + 1), "pollId", q.get("pollId"), "user", account,
                        "message", q.get("message"), "date", now, "link", q.getOrDefault("link", "")));
                commented.put("nbComments", String.valueOf(Integer.parseInt(commented.get("nbComments")) + 1));
                commented.put("lastComment", now);
                return "saved";
            case "addAbuse":
                return report(community, "community", q.get("messageId"), account);
            case "addAbusePoll":
                return report(polls, "poll", q.get("pollId"), account);
            case "addAbusePollComment":
                return report(comments, "pollcomment", q.get("pollCommentId"), account);
            default:
                return null;
        }
    }

    private String report(List<Map<String, String>> list, String kind, String id, String account) {
        if (find(list, "id", id) == null) {
            return "failed: unknown id";
        }
        reports.add(kind + " " + id + " by " + account);
        return "saved";
    }

    private static Map<String, String> item(String... keysAndValues) {
        Map<String, String> item = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            item.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return item;
    }

    private static int min(Map<String, String> q) {
        return Integer.parseInt(q.getOrDefault("min", "0"));
    }

    private static List<Map<String, String>> skip(List<Map<String, String>> list, int from, int count) {
        from = Math.min(Math.max(from, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + count));
    }

    private static List<Map<String, String>> select(List<Map<String, String>> list, String key, String value) {
        List<Map<String, String>> selected = new ArrayList<>();
        for (Map<String, String> item : list) {
            if (item.get(key).equals(value)) {
                selected.add(item);
            }
        }
        return selected;
    }

    private static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
        List<Map<String, String>> selected = select(list, key, value);
        return selected.isEmpty() ? null : selected.get(0);
    }

    private static String xml(String root, String tag, List<Map<String, String>> items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n");
        for (Map<String, String> item : items) {
            sb.append("<").append(tag).append(">");
            for (Map.Entry<String, String> e : item.entrySet()) {
                String text = e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                sb.append("<").append(e.getKey()).append(">").append(text).append("</").append(e.getKey()).append(">");
            }
            sb.append("</").append(tag).append(">\n");
        }
        return sb.append("</").append(root).append(">\n").toString();
    }
}
