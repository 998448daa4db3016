/*
 * Stand-in for the app's REST backend, which can't be had here: a small in-memory server on
 * 127.0.0.1:10010 that answers every call the app makes, from what earlier calls stored. The app's
 * host names reach it through the hosts file stubs/hosts, given to the JVM as jdk.net.hosts.file.
 * Answers are JSON {"error": bool, "message": ..., ...}; a call after login without a valid token
 * (header Authorization) is refused with HTTP 401.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Backend {

    public static final int PORT = 10010;

    /** Thrown to answer {"error": true, "message": ...} with the given HTTP status */
    static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Row extends LinkedHashMap<String, Object> {
        Row with(String key, Object value) {
            put(key, value);
            return this;
        }

        int id(String key) {
            return (Integer) get(key);
        }
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private int nextId = 1;

    private final Map<Integer, Row> users = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** Friend requests as "from:to", and confirmed friendships both ways */
    private final Set<String> requests = new HashSet<>();
    private final Set<String> friends = new HashSet<>();
    private final Map<Integer, Row> lists = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> members = new HashMap<>();
    /** Articles of each list: idArticle -> enable (1 to buy, 0 bought) */
    private final Map<Integer, Map<Integer, Integer>> listItems = new HashMap<>();
    /** Categories keep their owner in idUser, 0 for the default ones */
    private final Map<Integer, Row> categories = new LinkedHashMap<>();
    private final Map<Integer, Row> items = new LinkedHashMap<>();

    private Backend() throws IOException {
        int id = nextId++;
        categories.put(id, new Row().with("idCategory", id).with("name", "General").with("image", "").with("idUser", 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a new, empty backend */
    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer;
        int status = 200;
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> form = form(exchange.getRequestBody());
            answer = route(exchange.getRequestMethod(), path, form, exchange.getRequestHeaders().getFirst("Authorization"));
            answer.put("error", false);
        } catch (Refused refused) {
            status = refused.status;
            answer = new Row().with("error", true).with("message", refused.getMessage());
        } catch (RuntimeException bad) {
            status = 400;
            answer = new Row().with("error", true).with("message", "BAD_REQUEST");
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private Row route(String method, String[] path, Map<String, String> form, String token) throws Refused {
        String call = method + " " + path[0] + (path.length > 2 ? "/" + path[2] : "") + (path.length > 3 ? "/" : "");
        if (call.equals("POST token")) {
            return login(form.get("username"), form.get("password"));
        }
        if (call.equals("POST users")) {
            return register(form);
        }
        Integer caller = token == null ? null : tokens.get(token);
        if (caller == null) {
            throw new Refused(401, "INVALID_TOKEN");
        }
        int id = path.length > 1 ? Integer.parseInt(path[1]) : 0;
        switch (call) {
            case "PUT users":
                return updateUser(own(caller, id), form);
            case "POST users/friends":
                return addFriend(own(caller, id), Integer.parseInt(form.get("idFriend")), "1".equals(form.get("confirmed")));
            case "DELETE users/friends":
                return removeFriend(own(caller, id), Integer.parseInt(form.get("idFriend")));
            case "GET users/friends":
                return new Row().with("users", friendsOf(own(caller, id), true));
            case "GET users/all_users":
                return new Row().with("users", friendsOf(own(caller, id), false));
            case "GET users/lists":
                return new Row().with("lists", listsOf(own(caller, id)));
            case "GET users/categories":
                return new Row().with("categories", categoriesOf(own(caller, id)));
            case "POST lists":
                return createList(own(caller, Integer.parseInt(form.get("idUser"))), form);
            case "PUT lists":
                member(caller, id).with("name", form.get("listName")).with("image", picture(form));
                return new Row();
            case "POST lists/members/":
                return addMember(caller, id, Integer.parseInt(path[3]));
            case "DELETE lists/members/":
                return removeMember(caller, id, Integer.parseInt(path[3]));
            case "GET lists/items":
                member(caller, id);
                return new Row().with("articles", articlesOfList(id));
            case "POST lists/items":
                member(caller, id);
                listItems.get(id).put(item(caller, Integer.parseInt(form.get("idArticle"))).id("idArticle"), 1);
                return new Row();
            case "PUT lists/items/":
                return changeStatus(caller, id, Integer.parseInt(path[3]), Integer.parseInt(form.get("newStatus")));
            case "GET categories/items":
                return new Row().with("articles", itemsOf(caller, category(caller, id, false).id("idCategory")));
            case "POST categories":
                return createCategory(own(caller, Integer.parseInt(form.get("idUser"))), form);
            case "PUT categories":
                category(caller, id, true).with("name", form.get("categoryName")).with("image", picture(form));
                return new Row();
            case "DELETE categories":
                return deleteCategory(caller, id);
            case "POST items":
                return createItem(own(caller, Integer.parseInt(form.get("idUser"))), form);
            case "PUT items":
                category(caller, Integer.parseInt(form.get("idCategory")), false);
                item(caller, id).with("name", form.get("itemName")).with("image", picture(form))
                        .with("idCategory", Integer.parseInt(form.get("idCategory")));
                return new Row();
            case "DELETE items":
                item(caller, id);
                items.remove(id);
                for (Map<Integer, Integer> onList : listItems.values()) {
                    onList.remove(id);
                }
                return new Row();
            default:
                throw new Refused(404, "NOT_FOUND");
        }
    }

    // ---- users and friends

    private Row login(String username, String password) throws Refused {
        for (Row user : users.values()) {
            if (user.get("username").equals(username) && passwords.get(user.id("idUser")).equals(password)) {
                return session(user);
            }
        }
        throw new Refused(200, "INCORRECT_LOGIN");
    }

    private Row register(Map<String, String> form) throws Refused {
        String username = form.get("username");
        if (username == null || username.isEmpty() || taken(username, 0)) {
            throw new Refused(200, "USER_EXISTS");
        }
        int id = nextId++;
        Row user = new Row().with("idUser", id).with("username", username).with("mail", form.get("mail"))
                .with("date", LocalDate.now().toString()).with("image", "").with("pushCode", form.get("pushCode"));
        users.put(id, user);
        passwords.put(id, form.get("password"));
        return session(user);
    }

    private Row session(Row user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.id("idUser"));
        return new Row().with("token", token).with("user", user);
    }

    private boolean taken(String username, int exceptId) {
        for (Row user : users.values()) {
            if (user.get("username").equals(username) && user.id("idUser") != exceptId) {
                return true;
            }
        }
        return false;
    }

    private int own(int caller, int id) throws Refused {
        if (caller != id) {
            throw new Refused(403, "FORBIDDEN");
        }
        return id;
    }

    private Row updateUser(int id, Map<String, String> form) throws Refused {
        if (form.get("username").isEmpty() || taken(form.get("username"), id)) {
            throw new Refused(200, "USER_EXISTS");
        }
        users.get(id).with("username", form.get("username")).with("mail", form.get("mail")).with("image", form.get("image"));
        if (form.containsKey("password")) {
            passwords.put(id, form.get("password"));
        }
        return new Row();
    }

    private Row addFriend(int id, int friend, boolean confirmed) throws Refused {
        if (!users.containsKey(friend) || friend == id) {
            throw new Refused(200, "USER_NOT_FOUND");
        }
        if (!confirmed) {
            requests.add(id + ":" + friend);
        } else if (requests.remove(friend + ":" + id)) {
            friends.add(id + ":" + friend);
            friends.add(friend + ":" + id);
        } else {
            throw new Refused(200, "NO_REQUEST");
        }
        return new Row();
    }

    private Row removeFriend(int id, int friend) {
        friends.remove(id + ":" + friend);
        friends.remove(friend + ":" + id);
        return new Row();
    }

    /** The user's friends, or else the users that are neither friends nor asked either way */
    private List<Row> friendsOf(int id, boolean areFriends) {
        List<Row> found = new ArrayList<>();
        for (Row user : users.values()) {
            int other = user.id("idUser");
            boolean related = friends.contains(id + ":" + other);
            if (!areFriends) {
                related = related || other == id || requests.contains(id + ":" + other) || requests.contains(other + ":" + id);
            }
            if (related == areFriends) {
                found.add(user);
            }
        }
        return found;
    }

    // ---- lists

    private List<Row> listsOf(int id) {
        List<Row> found = new ArrayList<>();
        for (Row list : lists.values()) {
            if (members.get(list.id("idList")).contains(id)) {
                found.add(list);
            }
        }
        return found;
    }

    private Row createList(int owner, Map<String, String> form) {
        int id = nextId++;
        lists.put(id, new Row().with("idList", id).with("name", form.get("listName"))
                .with("date", LocalDate.now().toString()).with("image", picture(form)));
        members.put(id, new HashSet<>(Set.of(owner)));
        listItems.put(id, new LinkedHashMap<>());
        return new Row().with("idList", id);
    }

    private Row member(int caller, int idList) throws Refused {
        if (!lists.containsKey(idList) || !members.get(idList).contains(caller)) {
            throw new Refused(403, "NOT_A_MEMBER");
        }
        return lists.get(idList);
    }

    private Row addMember(int caller, int idList, int user) throws Refused {
        member(caller, idList);
        if (!users.containsKey(user)) {
            throw new Refused(200, "USER_NOT_FOUND");
        }
        members.get(idList).add(user);
        return new Row();
    }

    private Row removeMember(int caller, int idList, int user) throws Refused {
        member(caller, idList);
        members.get(idList).remove(user);
        if (members.get(idList).isEmpty()) {
            lists.remove(idList);
            members.remove(idList);
            listItems.remove(idList);
        }
        return new Row();
    }

    /** The categories that hold the list's articles, each with those articles and their status */
    private List<Row> articlesOfList(int idList) {
        List<Row> found = new ArrayList<>();
        for (Row category : categories.values()) {
            List<Row> articles = new ArrayList<>();
            for (Map.Entry<Integer, Integer> onList : listItems.get(idList).entrySet()) {
                Row item = items.get(onList.getKey());
                if (item.id("idCategory") == category.id("idCategory")) {
                    articles.add(article(item).with("enable", onList.getValue()));
                }
            }
            if (!articles.isEmpty()) {
                found.add(publicCategory(category).with("articles", articles));
            }
        }
        return found;
    }

    private Row changeStatus(int caller, int idList, int idArticle, int status) throws Refused {
        member(caller, idList);
        if (!listItems.get(idList).containsKey(idArticle)) {
            throw new Refused(200, "ARTICLE_NOT_IN_LIST");
        }
        listItems.get(idList).put(idArticle, status);
        return new Row();
    }

    // ---- categories and articles

    private List<Row> categoriesOf(int id) {
        List<Row> found = new ArrayList<>();
        for (Row category : categories.values()) {
            int owner = category.id("idUser");
            if (owner == 0 || owner == id) {
                found.add(publicCategory(category));
            }
        }
        return found;
    }

    private Row publicCategory(Row category) {
        return new Row().with("idCategory", category.get("idCategory")).with("name", category.get("name"))
                .with("image", category.get("image")).with("defaultCategory", category.id("idUser") == 0);
    }

    /** A category the caller sees; one to change must be the caller's own, not a default one */
    private Row category(int caller, int id, boolean toChange) throws Refused {
        Row category = categories.get(id);
        if (category == null) {
            throw new Refused(404, "NOT_FOUND");
        }
        int owner = category.id("idUser");
        if (owner == 0 && toChange) {
            throw new Refused(200, "DEFAULT_CATEGORY");
        }
        if (owner != 0 && owner != caller) {
            throw new Refused(403, "FORBIDDEN");
        }
        return category;
    }

    private Row createCategory(int owner, Map<String, String> form) {
        int id = nextId++;
        categories.put(id, new Row().with("idCategory", id).with("name", form.get("categoryName"))
                .with("image", picture(form)).with("idUser", owner));
        return new Row().with("idCategory", id);
    }

    private Row deleteCategory(int caller, int id) throws Refused {
        category(caller, id, true);
        if (!itemsOf(caller, id).isEmpty()) {
            throw new Refused(200, "HAS_ARTICLES");
        }
        categories.remove(id);
        return new Row();
    }

    private List<Row> itemsOf(int owner, int idCategory) {
        List<Row> found = new ArrayList<>();
        for (Row item : items.values()) {
            if (item.id("idCategory") == idCategory && item.id("idUser") == owner) {
                found.add(article(item));
            }
        }
        return found;
    }

    private Row article(Row item) {
        return new Row().with("idArticle", item.get("idArticle")).with("name", item.get("name"))
                .with("image", item.get("image")).with("idCategory", item.get("idCategory"));
    }

    private Row item(int caller, int id) throws Refused {
        Row item = items.get(id);
        if (item == null || item.id("idUser") != caller) {
            throw new Refused(403, "NOT_FOUND");
        }
        return item;
    }

    private Row createItem(int owner, Map<String, String> form) throws Refused {
        int idCategory = Integer.parseInt(form.get("idCategory"));
        category(owner, idCategory, false);
        int id = nextId++;
        items.put(id, new Row().with("idArticle", id).with("name", form.get("itemName")).with("image", picture(form))
                .with("idCategory", idCategory).with("idUser", owner));
        return new Row().with("item", id);
    }

    private static String picture(Map<String, String> form) {
        return form.getOrDefault("picture", "");
    }
}
