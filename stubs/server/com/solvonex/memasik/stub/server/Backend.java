package com.solvonex.memasik.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvonex.memasik.stub.server.MemasikServer.Call;
import com.solvonex.memasik.stub.server.MemasikServer.Failure;
import com.solvonex.memasik.stub.server.MemasikServer.Reply;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * The state and rules of the backend stand-in (see MemasikServer): accounts, posts, coins,
 * followers, notifications, dialogs, sticker packs and template assets, all in memory.
 */
final class Backend {

    static final long HOUR = 3600_000L;
    /** Coins that a post over the hourly limit costs. */
    static final int POST_COST = 10;
    /** Level needed to send coins. */
    static final int SEND_COINS_LEVEL = 2;
    static final int REWARDS_PER_DAY = 5;
    static final int NEW_DIALOGS_PER_HOUR = 10;
    static final int PROMOTE_MINIMUM = 10;

    private final Gson gson = new Gson();
    private final MemasikServer server;
    private final JsonObject seed;
    private final Random random = new Random();

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Follow> follows = new ArrayList<>();
    private final List<Notification> notifications = new ArrayList<>();
    private final List<Dialog> dialogs = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    /** Store purchase tokens paid for, with the coins each bought: no store pays here, so only a test's own call puts one in. */
    private final Map<String, Integer> paid = new HashMap<>();
    private int nextId = 1;

    // ---- stored things; the field names are the JSON names ----

    static final class Account {
        int id;
        String token;
        String nickname;
        String old_nickname;
        String firebase_uid;
        String android_push_token;
        String profile_image;
        float cash;
        int rank = 1;
        boolean is_vip;
        boolean is_activated;
        boolean is_deleted;
        boolean is_disabled;
        String ban_until;
        String mute_until;
        String language;
        String country;
        String createdAt;
        String updatedAt;
        List<Subscription> subsciptions = new ArrayList<>();
        List<Integer> bought_packs = new ArrayList<>();
        transient Set<Integer> favourites = new LinkedHashSet<>();
        transient Set<Integer> blocked = new LinkedHashSet<>();
        transient Set<String> favouriteAssets = new LinkedHashSet<>();
        transient List<Long> postTimes = new ArrayList<>();
        transient long nextReward;
        transient String rewardDay = "";
        transient int rewardsToday;
        transient String likesDay = "";
        transient int likesToday;
    }

    static final class Subscription {
        int type;
        long expirity_time_ms;
    }

    static final class Follow {
        int userId;
        int authorId;
        String date;
        boolean hidePosts;
    }

    static final class Vote {
        String date;
        int userId;
    }

    static final class GiftSent {
        int userId;
        String date;
        String giftId;
        int count = 1;
    }

    static final class Attachment {
        String type;
        String src;
    }

    static final class Comment {
        String id = UUID.randomUUID().toString();
        int idOld;
        String text;
        String type;
        int userId;
        String dateCreated;
        String dateUpdated;
        List<Vote> likes = new ArrayList<>();
        List<Vote> dislikes = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
    }

    static final class Participant {
        String date;
        int userId;
    }

    static final class Post {
        String id = UUID.randomUUID().toString();
        int idOld;
        String kind;
        String language;
        String text;
        int userId;
        int views;
        String dateCreated;
        String dateUpdated;
        List<Vote> likes = new ArrayList<>();
        List<Vote> dislikes = new ArrayList<>();
        List<GiftSent> gifts = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        String status;
        JsonObject conditions;
        List<Participant> participants;
        Integer participantsCount;
        List<JsonObject> winners;
        transient String country;
        transient int promoted;
        transient Set<Integer> viewers = new LinkedHashSet<>();

        boolean giveaway() {
            return "giveaway".equals(kind);
        }

        int score() {
            return likes.size() - dislikes.size() + promoted;
        }

        int prize() {
            JsonObject prize = conditions.getAsJsonObject("prize");
            return prize != null && prize.has("amount") ? prize.get("amount").getAsInt() : 0;
        }
    }

    static final class Notification {
        int id;
        float coins;
        int likes;
        int post_id;
        JsonObject from_account;
        boolean doubled;
        String updatedAt;
        int type;
        transient int owner;
    }

    static final class Dialog {
        long id;
        long account_1_id;
        long account_2_id;
        long account_id;
        boolean is_private = true;
        String archived_1_at;
        String archived_2_at;
        String createdAt;
        String updatedAt;
        transient List<Message> messages = new ArrayList<>();
    }

    static final class Message {
        long id;
        long dialog_id;
        long account_id;
        String text;
        String link;
        String createdAt;
        String updatedAt;
    }

    static final class Upload {
        byte[] bytes;
        String type;
    }

    Backend(MemasikServer server) {
        this.server = server;
        try (InputStream in = MemasikServer.class.getResourceAsStream("seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        accountRoutes();
        coinRoutes();
        postRoutes();
        socialRoutes();
        libraryRoutes();
    }

    Account byToken(String token) {
        if (token == null) return null;
        for (Account account : accounts.values()) {
            if (token.equals(account.token)) return account;
        }
        return null;
    }

    // ---- accounts ----

    private void accountRoutes() {
        server.open("GET", "/configs", c -> seed.get("configs"));
        server.open("POST", "/account/create", c -> {
            JsonObject body = c.json();
            Account account = new Account();
            account.id = nextId++;
            account.token = UUID.randomUUID().toString();
            account.language = text(body, "language");
            account.country = text(body, "country");
            account.createdAt = account.updatedAt = now();
            accounts.put(account.id, account);
            return own(account);
        });
        server.on("POST", "/account/register/firebase/{}", c -> {
            String uid = signInUid(c.param(0));
            Account existing = find(a -> uid.equals(a.firebase_uid));
            JsonObject answer = new JsonObject();
            Account account = existing;
            // The signed-in user gets an account of its own: the guest account stays a guest, and
            // the app goes back to it on logout.
            if (existing == null) {
                account = new Account();
                account.id = nextId++;
                account.token = UUID.randomUUID().toString();
                account.language = c.account.language;
                account.country = c.account.country;
                account.createdAt = account.updatedAt = now();
                accounts.put(account.id, account);
                account.firebase_uid = uid;
                // The sign-in service has checked the e-mail.
                account.is_activated = true;
                float reward = seed.getAsJsonObject("configs").get("registration_reward").getAsFloat();
                account.cash += reward;
                notify(account, null, 2, 0, reward);
            }
            answer.addProperty("registered", true);
            answer.add("account", own(account));
            return answer;
        });
        server.on("GET", "/account/send_confirmation_link/firebase", c -> status("sent"));
        server.on("GET", "/account/me", c -> wrap(c.account));
        server.on("PUT", "/account/update", c -> {
            JsonObject body = c.json();
            Account account = c.account;
            String nickname = text(body, "nickname");
            if (nickname != null && !nickname.equals(account.nickname)) {
                if (byNickname(nickname) != null) throw new Failure(409, "nickname_taken");
                if (account.old_nickname != null) throw new Failure(400, "nickname_change_limit");
                if (account.nickname != null) account.old_nickname = account.nickname;
                account.nickname = nickname;
            }
            if (body.has("profile_image")) account.profile_image = text(body, "profile_image");
            if (body.has("android_push_token")) account.android_push_token = text(body, "android_push_token");
            if (body.has("language")) account.language = text(body, "language");
            account.updatedAt = now();
            return own(account);
        });
        server.on("GET", "/account/nickname/check/{}", c -> status(byNickname(c.param(0)) == null ? "available" : "taken"));
        server.on("PUT", "/account/remove/image", c -> {
            c.account.profile_image = null;
            return own(c.account);
        });
        server.on("POST", "/account/disable/me", c -> {
            c.account.is_disabled = true;
            return own(c.account);
        });
        server.on("POST", "/account/delete/me", c -> {
            c.account.is_deleted = true;
            c.account.nickname = null;
            return own(c.account);
        });
        server.on("GET", "/account/details/by_id/{}", c -> viewed(account(c.intParam(0)), c.account));
        server.on("GET", "/account/details/{}", c -> {
            Account account = byNickname(c.param(0));
            if (account == null) throw new Failure(404, "nickname_not_found");
            return viewed(account, c.account);
        });
        server.on("GET", "/account/ignored", c -> {
            JsonObject answer = new JsonObject();
            answer.add("by", gson.toJsonTree(accounts.values().stream().filter(a -> a.blocked.contains(c.account.id)).map(a -> a.id).collect(Collectors.toList())));
            answer.add("i", gson.toJsonTree(c.account.blocked));
            return answer;
        });
        server.on("POST", "/account/v2/block/{}", c -> {
            c.account.blocked.add(account(c.intParam(0)).id);
            return viewed(account(c.intParam(0)), c.account);
        });
        server.on("POST", "/account/v2/unblock/{}", c -> {
            c.account.blocked.remove(account(c.intParam(0)).id);
            return viewed(account(c.intParam(0)), c.account);
        });
        server.on("GET", "/search/nickname", c -> {
            String q = c.q("q") == null ? "" : c.q("q").toLowerCase(Locale.ROOT);
            return page(accounts.values().stream().filter(a -> a.nickname != null && a.nickname.toLowerCase(Locale.ROOT).contains(q))
                    .map(a -> {
                        JsonObject user = new JsonObject();
                        user.addProperty("id", a.id);
                        user.addProperty("nickname", a.nickname);
                        user.addProperty("profile_image", a.profile_image);
                        user.addProperty("ban_until", a.ban_until);
                        return user;
                    }), c);
        });
        server.on("PUT", "/acct_subscriptions/settings/{}", c -> {
            Follow follow = follow(c.account.id, c.intParam(0));
            if (follow == null) throw new Failure(404, "not_found");
            follow.hidePosts = !c.json().get("subscribe_posts").getAsBoolean();
            return status("ok");
        });
        server.on("GET", "/notifications", c -> {
            JsonObject answer = new JsonObject();
            List<Notification> mine = notifications.stream().filter(n -> n.owner == c.account.id).collect(Collectors.toList());
            java.util.Collections.reverse(mine);
            answer.add("notifications", gson.toJsonTree(page(mine.stream(), c)));
            return answer;
        });
        for (String kind : new String[]{"", "/account", "/comment", "/dialog"}) {
            server.on("POST", "/reports/create" + kind, c -> {
                JsonObject report = c.json();
                report.addProperty("reporter", c.account.id);
                report.addProperty("kind", kind.isEmpty() ? "post" : kind.substring(1));
                reports.add(report);
                return status("ok");
            });
        }
    }

    // ---- coins, levels and the shop ----

    private void coinRoutes() {
        server.on("GET", "/account/reward/available", c -> reward(c.account));
        server.on("POST", "/account/reward", c -> {
            JsonObject available = reward(c.account);
            if (available.get("remaining").getAsInt() == 0) {
                throw new Failure(429, "reward_not_available").with("waitUntil", available.get("waitUntil").getAsString());
            }
            c.account.cash += available.get("amount").getAsInt();
            c.account.rewardsToday++;
            c.account.nextReward = System.currentTimeMillis() + HOUR;
            notify(c.account, null, 7, 0, available.get("amount").getAsInt());
            return own(c.account);
        });
        server.on("POST", "/account/send/coins", c -> {
            JsonObject body = c.json();
            float amount = body.get("amount").getAsFloat();
            if (c.account.rank < SEND_COINS_LEVEL) throw new Failure(403, "low_level");
            Account to = byNickname(text(body, "nickname"));
            if (to == null) throw new Failure(404, "nickname_not_found");
            if (amount <= 0 || to == c.account) throw new Failure(400, "bad_request");
            pay(c.account, amount, "not_enough_coins");
            to.cash += amount;
            notify(to, c.account, 8, 0, amount);
            return own(c.account);
        });
        server.on("GET", "/account/rank/cost", c -> {
            JsonObject cost = new JsonObject();
            int rank = c.account.rank;
            cost.addProperty("current_level", rank);
            cost.addProperty("level_up_cost", levelCost(rank));
            cost.addProperty("current_posts_limit", postsLimit(rank));
            cost.addProperty("next_level", rank + 1);
            cost.addProperty("next_level_post_limit", postsLimit(rank + 1));
            cost.addProperty("level_new_posts_limit", postsLimit(rank + 1));
            return cost;
        });
        server.on("POST", "/account/rank/up", c -> {
            pay(c.account, levelCost(c.account.rank), "not_enough_coins");
            c.account.rank++;
            return own(c.account);
        });
        server.on("GET", "/subscriptions/plans", c -> seed.get("plans"));
        server.on("POST", "/account/subscribe/vip/{}", c -> subscribe(c.account, "VIP", c.param(0)));
        server.on("POST", "/account/subscribe/no-watermark", c -> subscribe(c.account, "NO_WATERMARK", null));
        // Store purchases: no store issued a token that comes here, so each one is refused.
        for (String plan : new String[]{"no-ads", "premium-promo", "premium-year"}) {
            server.on("POST", "/account/subscribe/" + plan, c -> {
                throw new Failure(402, "purchase_not_verified");
            });
        }
        server.on("POST", "/account/replenish", c -> {
            // A paid token is verified once; any other purchase is refused.
            Integer coins = paid.remove(JsonParser.parseString(text(c.json(), "data")).getAsJsonObject().get("purchaseToken").getAsString());
            if (coins != null) c.account.cash += coins;
            JsonObject answer = new JsonObject();
            answer.addProperty("verified", coins != null);
            answer.addProperty("cash", c.account.cash);
            return answer;
        });
        server.on("POST", "/account/buy/pack/{}", c -> {
            JsonObject pack = pack(c.intParam(0));
            if (!c.account.bought_packs.contains(c.intParam(0))) {
                pay(c.account, pack.get("price").getAsFloat(), "not_enough_coins");
                c.account.bought_packs.add(c.intParam(0));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("purchased", true);
            answer.addProperty("cash", c.account.cash);
            answer.add("account", own(c.account));
            return answer;
        });
        server.open("GET", "/posts/extra_languages", c -> seed.get("extra_languages"));
        server.on("POST", "/posts/promote-post/predict", c -> {
            JsonObject body = c.json();
            Post post = post(body.get("post_id").getAsInt());
            JsonObject answer = new JsonObject();
            answer.addProperty("predicted_place", place(post, body.get("coins").getAsInt()));
            return answer;
        });
        server.on("POST", "/posts/promote-post/suggest", c -> {
            Post post = post(c.json().get("post_id").getAsInt());
            int best = posts.stream().filter(p -> !p.giveaway() && p != post).mapToInt(Post::score).max().orElse(0);
            int suggested = Math.max(PROMOTE_MINIMUM, best - post.score() + 1);
            JsonObject answer = new JsonObject();
            answer.addProperty("MINIMUM_COINS", PROMOTE_MINIMUM);
            answer.addProperty("SUGGESTED_COINS", suggested);
            answer.addProperty("suggested_place", place(post, suggested));
            answer.addProperty("current_place", place(post, 0));
            return answer;
        });
        server.on("POST", "/posts/promote-post", c -> {
            JsonObject body = c.json();
            Post post = post(body.get("post_id").getAsInt());
            int coins = body.get("coins").getAsInt();
            if (coins < PROMOTE_MINIMUM) throw new Failure(400, "bad_request");
            pay(c.account, coins, "not_enough_coins");
            post.promoted += coins;
            return wrap(c.account);
        });
    }

    private JsonObject reward(Account account) {
        String today = now().substring(0, 10);
        if (!today.equals(account.rewardDay)) {
            account.rewardDay = today;
            account.rewardsToday = 0;
        }
        JsonObject reward = new JsonObject();
        reward.addProperty("amount", seed.getAsJsonObject("configs").get("watch_ad_reward").getAsInt());
        // While the hour after a reward runs, none is left until waitUntil.
        reward.addProperty("remaining", account.nextReward > System.currentTimeMillis() ? 0 : REWARDS_PER_DAY - account.rewardsToday);
        // With none left today, the next one comes at midnight (UTC).
        long next = account.rewardsToday >= REWARDS_PER_DAY ? parse(today + "T00:00:00.000Z") + 24 * HOUR : account.nextReward;
        reward.addProperty("waitUntil", iso(Math.max(next, System.currentTimeMillis())));
        return reward;
    }

    private JsonObject subscribe(Account account, String typeName, String subtype) {
        JsonObject plan = null;
        for (JsonElement element : seed.getAsJsonArray("plans")) {
            JsonObject candidate = element.getAsJsonObject();
            if (typeName.equals(text(candidate, "type_name")) && (subtype == null || subtype.equals(text(candidate, "subtype")))) {
                plan = candidate;
                break;
            }
        }
        if (plan == null) throw new Failure(404, "not_found");
        int type = "VIP".equals(typeName) ? 1 : 2;
        pay(account, plan.get("price").getAsFloat(), "not_enough_coins");
        Subscription subscription = account.subsciptions.stream().filter(s -> s.type == type).findFirst().orElse(null);
        if (subscription == null) {
            subscription = new Subscription();
            subscription.type = type;
            account.subsciptions.add(subscription);
        }
        subscription.expirity_time_ms = Math.max(subscription.expirity_time_ms, System.currentTimeMillis()) + plan.get("term").getAsLong();
        if (type == 1) account.is_vip = true;
        return wrap(account);
    }

    /** The configs' daily_likes-th like given in a day earns daily_likes_reward. */
    private void dailyLikes(Account account) {
        String today = now().substring(0, 10);
        if (!today.equals(account.likesDay)) {
            account.likesDay = today;
            account.likesToday = 0;
        }
        JsonObject configs = seed.getAsJsonObject("configs");
        if (++account.likesToday == configs.get("daily_likes").getAsInt()) {
            float reward = configs.get("daily_likes_reward").getAsFloat();
            account.cash += reward;
            notify(account, null, 4, 0, reward);
        }
    }

    static int levelCost(int rank) {
        return 100 * rank;
    }

    static int postsLimit(int rank) {
        return rank + 1;
    }

    private int place(Post post, int coins) {
        int score = post.score() + coins;
        return 1 + (int) posts.stream().filter(p -> !p.giveaway() && p != post && p.score() > score).count();
    }

    private void pay(Account account, float amount, String code) {
        if (account.cash < amount) throw new Failure(402, code).with("need", amount);
        account.cash -= amount;
    }

    // ---- posts, comments, gifts, giveaways ----

    private void postRoutes() {
        String api = "/api/v4";
        server.on("GET", api + "/posts/subscriptions", c -> {
            Set<Integer> authors = follows.stream().filter(f -> f.userId == c.account.id && !f.hidePosts).map(f -> f.authorId).collect(Collectors.toSet());
            return feed(c, p -> authors.contains(p.userId));
        });
        server.on("GET", api + "/posts", c -> {
            String tag = c.q("tags[]");
            String user = c.q("userId");
            String status = c.q("status");
            return feed(c, p -> (tag == null || p.tags.contains(tag))
                    && (user == null || p.userId == MemasikServer.number(user))
                    && (status == null || status.equals(p.status)));
        });
        server.on("POST", api + "/posts", c -> {
            JsonObject body = c.json();
            Post post = gson.fromJson(body, Post.class);
            if (post.attachments == null || post.attachments.isEmpty()) throw new Failure(400, "attachment_required");
            if (post.tags == null) post.tags = new ArrayList<>();
            post.country = text(body, "country");
            boolean pay = "true".equals(c.q("pay"));
            if (post.giveaway()) {
                if (post.conditions == null || !post.conditions.has("dateEnd")) throw new Failure(400, "bad_request");
                pay(c.account, post.prize(), "not_enough_memecoins");
                // The end date is kept in this server's form, whatever zone form it came in.
                post.conditions.addProperty("dateEnd", iso(parse(text(post.conditions, "dateEnd"))));
                post.status = "ongoing";
                post.participants = new ArrayList<>();
                post.participantsCount = 0;
            } else {
                post.kind = "meme";
                post.conditions = null;
                long now = System.currentTimeMillis();
                c.account.postTimes.removeIf(t -> t < now - HOUR);
                int limit = postsLimit(c.account.rank);
                if (c.account.postTimes.size() >= limit) {
                    if (!pay) {
                        throw new Failure(429, "hourly_posting_limit").with("need", POST_COST)
                                .with("waitUntil", iso(c.account.postTimes.get(0) + HOUR));
                    }
                    pay(c.account, POST_COST, "not_enough_memecoins");
                }
                c.account.postTimes.add(now);
            }
            post.idOld = nextId++;
            post.userId = c.account.id;
            post.dateCreated = post.dateUpdated = now();
            posts.add(post);
            return c.has("noEmbeds") ? gson.toJsonTree(post) : single(post);
        });
        server.on("GET", api + "/posts/{}", c -> single(post(c.param(0))));
        server.on("DELETE", api + "/posts/{}", c -> {
            Post post = post(c.param(0));
            if (post.userId != c.account.id) throw new Failure(403, "forbidden");
            posts.remove(post);
            return status("ok");
        });
        server.on("POST", api + "/posts/{}/views", c -> {
            Post post = post(c.param(0));
            if (post.viewers.add(c.account.id)) post.views++;
            return new JsonObject();
        });
        server.on("POST", api + "/posts/{}/likes", c -> {
            Post post = post(c.param(0));
            post.dislikes.removeIf(v -> v.userId == c.account.id);
            if (post.likes.stream().noneMatch(v -> v.userId == c.account.id)) {
                post.likes.add(vote(c.account));
                notify(account(post.userId), c.account, 0, post.idOld, 0);
                dailyLikes(c.account);
            }
            return single(post);
        });
        server.on("DELETE", api + "/posts/{}/likes", c -> {
            Post post = post(c.param(0));
            post.likes.removeIf(v -> v.userId == c.account.id);
            return single(post);
        });
        server.on("POST", api + "/posts/{}/comments", c -> {
            Post post = post(c.param(0));
            Comment comment = gson.fromJson(c.json(), Comment.class);
            comment.id = UUID.randomUUID().toString();
            comment.idOld = nextId++;
            comment.userId = c.account.id;
            comment.dateCreated = comment.dateUpdated = now();
            comment.likes = new ArrayList<>();
            comment.dislikes = new ArrayList<>();
            comment.comments = new ArrayList<>();
            if (comment.attachments == null) comment.attachments = new ArrayList<>();
            post.comments.add(comment);
            notify(account(post.userId), c.account, 1, post.idOld, 0);
            return single(post);
        });
        server.on("DELETE", api + "/posts/{}/comments/{}", c -> {
            Post post = post(c.param(0));
            Comment comment = comment(post, c.param(1));
            if (comment.userId != c.account.id && post.userId != c.account.id) throw new Failure(403, "forbidden");
            if (!post.comments.remove(comment)) post.comments.forEach(k -> k.comments.remove(comment));
            return single(post);
        });
        server.on("POST", api + "/posts/{}/comments/{}/replies", c -> {
            Post post = post(c.param(0));
            Comment reply = gson.fromJson(c.json(), Comment.class);
            reply.id = UUID.randomUUID().toString();
            reply.idOld = nextId++;
            reply.userId = c.account.id;
            reply.dateCreated = reply.dateUpdated = now();
            reply.likes = new ArrayList<>();
            reply.dislikes = new ArrayList<>();
            reply.comments = new ArrayList<>();
            if (reply.attachments == null) reply.attachments = new ArrayList<>();
            comment(post, c.param(1)).comments.add(reply);
            notify(account(post.userId), c.account, 1, post.idOld, 0);
            return single(post);
        });
        server.on("PATCH", api + "/posts/{}/comments/{}", c -> {
            Post post = post(c.param(0));
            Comment comment = comment(post, c.param(1));
            if (comment.userId != c.account.id) throw new Failure(403, "forbidden");
            comment.text = text(c.json(), "text");
            comment.dateUpdated = now();
            return single(post);
        });
        server.on("POST", api + "/posts/{}/comments/{}/likes", c -> {
            Post post = post(c.param(0));
            Comment comment = comment(post, c.param(1));
            comment.dislikes.removeIf(v -> v.userId == c.account.id);
            if (comment.likes.stream().noneMatch(v -> v.userId == c.account.id)) comment.likes.add(vote(c.account));
            return single(post);
        });
        server.on("DELETE", api + "/posts/{}/comments/{}/likes", c -> {
            Post post = post(c.param(0));
            comment(post, c.param(1)).likes.removeIf(v -> v.userId == c.account.id);
            return single(post);
        });
        server.on("POST", api + "/posts/{}/reports", c -> {
            JsonObject report = c.json();
            report.addProperty("post", c.param(0));
            report.addProperty("reporter", c.account.id);
            reports.add(report);
            return status("ok");
        });
        server.on("POST", api + "/posts/{}/gifts", c -> {
            Post post = post(c.param(0));
            JsonObject gift = gift(text(c.json(), "giftId"));
            float price = gift.get("price").getAsFloat();
            if (post.userId == c.account.id) throw new Failure(400, "bad_request");
            pay(c.account, price, "not_enough_memecoins");
            account(post.userId).cash += price;
            GiftSent sent = new GiftSent();
            sent.userId = c.account.id;
            sent.date = now();
            sent.giftId = text(gift, "id");
            post.gifts.add(sent);
            notify(account(post.userId), c.account, 8, post.idOld, price);
            return single(post);
        });
        server.on("PUT", api + "/posts/{}/participants/me", c -> {
            Post post = giveaway(c.param(0));
            if (!"ongoing".equals(post.status)) throw new Failure(400, "giveaway_finished");
            if (post.userId == c.account.id) throw new Failure(400, "bad_request");
            if (post.participants.stream().noneMatch(p -> p.userId == c.account.id)) {
                Participant participant = new Participant();
                participant.userId = c.account.id;
                participant.date = now();
                post.participants.add(participant);
                post.participantsCount = post.participants.size();
            }
            return single(post);
        });
        server.on("DELETE", api + "/posts/{}/participants/me", c -> {
            Post post = giveaway(c.param(0));
            post.participants.removeIf(p -> p.userId == c.account.id);
            post.participantsCount = post.participants.size();
            return single(post);
        });
        server.on("GET", api + "/gifts", c -> {
            JsonObject embedded = new JsonObject();
            embedded.add("gifts", seed.get("gifts"));
            JsonObject answer = new JsonObject();
            answer.add("_embedded", embedded);
            return answer;
        });
        server.on("GET", api + "/gifts/{}", c -> gift(c.param(0)));
        server.open("GET", api + "/gifts/{}/image", c -> image(text(gift(c.param(0)), "image")));
        server.on("GET", api + "/tags", c -> {
            String text = c.q("text") == null ? "" : c.q("text").toLowerCase(Locale.ROOT);
            String language = c.q("language");
            Map<String, Integer> uses = new HashMap<>();
            posts.stream().filter(p -> language == null || language.equals(p.language))
                    .forEach(p -> p.tags.forEach(t -> uses.merge(t, 1, Integer::sum)));
            List<JsonObject> tags = uses.entrySet().stream().filter(e -> e.getKey().toLowerCase(Locale.ROOT).startsWith(text))
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                    .limit(c.q("limit", 30)).map(e -> {
                        JsonObject tag = new JsonObject();
                        tag.addProperty("text", e.getKey());
                        return tag;
                    }).collect(Collectors.toList());
            return embedded("tags", tags, tags.size());
        });
        // The legacy API: tags of a post, and who liked it.
        server.on("PUT", "/posts/update/{}", c -> {
            Post post = post(c.intParam(0));
            if (post.userId != c.account.id) throw new Failure(403, "forbidden");
            JsonObject body = c.json();
            if (body.has("tags")) {
                post.tags = new ArrayList<>();
                body.getAsJsonArray("tags").forEach(t -> post.tags.add(t.isJsonObject() ? text(t.getAsJsonObject(), "tag_phrase") : t.getAsString()));
            }
            if (body.has("description")) post.text = text(body, "description");
            post.dateUpdated = now();
            return single(post);
        });
        server.open("GET", "/posts/vote/list/{}", c -> page(post(c.intParam(0)).likes.stream().map(v -> {
            JsonObject vote = new JsonObject();
            vote.add("account", viewed(account(v.userId), null));
            vote.addProperty("createdAt", v.date);
            return vote;
        }), c));
    }

    /** A page of posts, filtered by kind, language and the given test, sorted as asked. */
    private JsonObject feed(Call c, Predicate<Post> test) {
        posts.forEach(this::settle);
        String kind = c.q("kind");
        String language = c.q("language");
        Comparator<Post> newest = Comparator.comparing((Post p) -> p.idOld).reversed();
        Comparator<Post> order = "score".equals(c.q("sort")) ? Comparator.comparing(Post::score).reversed().thenComparing(newest)
                : "prize".equals(c.q("sort")) ? Comparator.comparing(Post::prize).reversed().thenComparing(newest) : newest;
        List<Post> found = posts.stream().filter(p -> (kind == null || kind.equals(p.kind))
                && (language == null || language.equals(p.language)) && test.test(p)).sorted(order).collect(Collectors.toList());
        List<Post> shown = page(found.stream(), c);
        JsonObject embedded = new JsonObject();
        embedded.add("posts", gson.toJsonTree(shown));
        embedded.add("users", users(shown));
        embedded.add("gifts", seed.get("gifts"));
        JsonObject answer = new JsonObject();
        answer.addProperty("count", found.size());
        answer.add("_embedded", embedded);
        return answer;
    }

    /** One post with its users and the gifts. */
    private JsonObject single(Post post) {
        settle(post);
        JsonObject answer = gson.toJsonTree(post).getAsJsonObject();
        JsonObject embedded = new JsonObject();
        embedded.add("users", users(java.util.Collections.singletonList(post)));
        embedded.add("gifts", seed.get("gifts"));
        answer.add("_embedded", embedded);
        return answer;
    }

    /** Ends a giveaway whose end date has passed: one participant, drawn, gets the prize. */
    private void settle(Post post) {
        if (!post.giveaway() || !"ongoing".equals(post.status)
                || text(post.conditions, "dateEnd").compareTo(now()) > 0) return;
        post.status = "finished";
        if (post.participants.isEmpty()) {
            account(post.userId).cash += post.prize();
            return;
        }
        Participant winner = post.participants.get(random.nextInt(post.participants.size()));
        account(winner.userId).cash += post.prize();
        JsonObject won = new JsonObject();
        won.add("prize", post.conditions.get("prize"));
        won.addProperty("userId", winner.userId);
        // With nobody taking part there is no winners list at all.
        post.winners = new ArrayList<>();
        post.winners.add(won);
    }

    /** Every author, commenter, giftor, participant and winner of these posts, as UserN. */
    private JsonArray users(List<Post> shown) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Post post : shown) {
            ids.add(post.userId);
            post.likes.forEach(v -> ids.add(v.userId));
            post.gifts.forEach(g -> ids.add(g.userId));
            post.comments.forEach(k -> {
                ids.add(k.userId);
                k.comments.forEach(r -> ids.add(r.userId));
            });
            if (post.participants != null) post.participants.forEach(p -> ids.add(p.userId));
        }
        JsonArray users = new JsonArray();
        for (int id : ids) {
            Account account = accounts.get(id);
            if (account == null) continue;
            JsonObject user = new JsonObject();
            user.addProperty("id", account.id);
            user.addProperty("nickname", account.nickname);
            user.addProperty("avatar", account.profile_image);
            user.addProperty("rank", account.rank);
            user.addProperty("isVip", vip(account));
            users.add(user);
        }
        return users;
    }

    private Post post(String id) {
        if (id.startsWith("old:")) return post(MemasikServer.number(id));
        return posts.stream().filter(p -> p.id.equals(id)).findFirst().orElseThrow(() -> new Failure(404, "post_not_found"));
    }

    private Post post(int idOld) {
        return posts.stream().filter(p -> p.idOld == idOld).findFirst().orElseThrow(() -> new Failure(404, "post_not_found"));
    }

    /** A comment or reply of the post, by its "old:" id. */
    private Comment comment(Post post, String id) {
        int idOld = MemasikServer.number(id);
        for (Comment comment : post.comments) {
            if (comment.idOld == idOld) return comment;
            for (Comment reply : comment.comments) {
                if (reply.idOld == idOld) return reply;
            }
        }
        throw new Failure(404, "not_found");
    }

    private Post giveaway(String id) {
        Post post = post(id);
        settle(post);
        if (!post.giveaway()) throw new Failure(400, "bad_request");
        return post;
    }

    private JsonObject gift(String id) {
        for (JsonElement gift : seed.getAsJsonArray("gifts")) {
            if (gift.getAsJsonObject().get("id").getAsString().equals(id)) return gift.getAsJsonObject();
        }
        throw new Failure(404, "gift_not_found");
    }

    // ---- followers, stats, dialogs ----

    private void socialRoutes() {
        String api = "/api/v4";
        server.on("GET", api + "/users/{}/subscriptions", c -> subs(c, f -> f.userId == user(c), f -> f.authorId, null));
        // A follower's item names only the follower (userId): its author is the user asked about,
        // and the readers of followers take authorId first.
        server.on("GET", api + "/users/{}/subscribers", c -> subs(c, f -> f.authorId == user(c), f -> f.userId, "authorId"));
        server.on("GET", api + "/users/me/subscriptions/{}", c -> {
            Follow follow = follow(c.account.id, c.intParam(0));
            if (follow == null) throw new Failure(404, "not_found");
            JsonObject answer = new JsonObject();
            answer.addProperty("hidePosts", follow.hidePosts);
            return answer;
        });
        server.on("PUT", api + "/users/me/subscriptions/{}", c -> {
            Account author = account(c.intParam(0));
            if (author == c.account) throw new Failure(400, "bad_request");
            Follow follow = follow(c.account.id, author.id);
            if (follow == null) {
                follow = new Follow();
                follow.userId = c.account.id;
                follow.authorId = author.id;
                follow.date = now();
                follows.add(follow);
            }
            JsonObject body = c.json();
            if (body.has("hidePosts")) follow.hidePosts = body.get("hidePosts").getAsBoolean();
            return gson.toJsonTree(follow);
        });
        server.on("DELETE", api + "/users/me/subscriptions/{}", c -> {
            follows.remove(follow(c.account.id, c.intParam(0)));
            return status("ok");
        });
        server.on("GET", api + "/users/{}/stats", c -> {
            int id = account(c.intParam(0)).id;
            List<Post> own = posts.stream().filter(p -> p.userId == id).collect(Collectors.toList());
            JsonObject stats = new JsonObject();
            stats.addProperty("userId", id);
            stats.addProperty("dateCalculated", now());
            stats.addProperty("posts", own.size());
            stats.addProperty("likes", own.stream().mapToInt(p -> p.likes.size()).sum());
            stats.addProperty("dislikes", own.stream().mapToInt(p -> p.dislikes.size()).sum());
            stats.addProperty("comments", own.stream().mapToInt(p -> p.comments.size()).sum());
            stats.addProperty("views", own.stream().mapToInt(p -> p.views).sum());
            stats.addProperty("gifts", own.stream().mapToInt(p -> p.gifts.size()).sum());
            return stats;
        });
        server.on("GET", "/chat/dialogs", c -> {
            chatter(c.account);
            String q = c.q("q");
            return page(dialogs.stream().filter(d -> d.account_1_id == c.account.id || d.account_2_id == c.account.id)
                    .sorted(Comparator.comparing((Dialog d) -> d.updatedAt).reversed())
                    .filter(d -> q == null || other(d, c.account).nickname != null && other(d, c.account).nickname.contains(q))
                    .map(d -> {
                        JsonObject dialog = dialog(d, d.messages.isEmpty() ? new ArrayList<>() : d.messages.subList(d.messages.size() - 1, d.messages.size()));
                        dialog.add("account_1", viewed(accounts.get((int) d.account_1_id), c.account));
                        dialog.add("account_2", viewed(accounts.get((int) d.account_2_id), c.account));
                        return dialog;
                    }), c);
        });
        server.on("GET", "/chat/dialog/messages", c -> {
            chatter(c.account);
            Dialog found = dialog(c.account.id, c.q("accountId", 0));
            JsonObject answer = new JsonObject();
            if (found != null) {
                List<Message> newest = new ArrayList<>(found.messages);
                java.util.Collections.reverse(newest);
                String q = c.q("q");
                answer.add("dialog", dialog(found, page(newest.stream().filter(m -> q == null || m.text != null && m.text.contains(q)), c)));
            }
            return answer;
        });
        server.on("POST", "/chat/send/message", c -> {
            chatter(c.account);
            Message message = gson.fromJson(c.json(), Message.class);
            Account to = account((int) message.account_id);
            if (to.blocked.contains(c.account.id)) throw new Failure(403, "blocked user");
            Dialog dialog = dialog(c.account.id, to.id);
            if (dialog == null) {
                long hourAgo = System.currentTimeMillis() - HOUR;
                long started = dialogs.stream().filter(d -> d.account_id == c.account.id && parse(d.createdAt) > hourAgo).count();
                if (started >= NEW_DIALOGS_PER_HOUR) throw new Failure(429, "hour_dialogs_limit_exceed");
                dialog = new Dialog();
                dialog.id = nextId++;
                dialog.account_1_id = c.account.id;
                dialog.account_2_id = to.id;
                dialog.account_id = c.account.id;
                dialog.createdAt = now();
                dialogs.add(dialog);
            }
            message.id = nextId++;
            message.dialog_id = dialog.id;
            message.account_id = c.account.id;
            message.createdAt = message.updatedAt = dialog.updatedAt = now();
            dialog.messages.add(message);
            dialog.archived_1_at = dialog.archived_2_at = null;
            return dialog(dialog, java.util.Collections.singletonList(message));
        });
        server.on("PATCH", "/chat/edit/message/{}", c -> {
            Message message = message(c.account, c.intParam(0));
            message.text = text(c.json(), "text");
            message.updatedAt = now();
            // MessagesActivity.editMessage takes this answer, and only this, as done.
            return new Reply(200, "OK", "text/plain; charset=utf-8");
        });
        server.on("DELETE", "/chat/delete/message/{}", c -> {
            Message message = message(c.account, c.intParam(0));
            dialogs.forEach(d -> d.messages.remove(message));
            return status("ok");
        });
        server.on("POST", "/chat/dialog/archive/{}", c -> {
            Dialog dialog = dialogs.stream().filter(d -> d.id == c.intParam(0)).findFirst().orElseThrow(() -> new Failure(404, "not_found"));
            if (dialog.account_1_id == c.account.id) dialog.archived_1_at = now();
            else if (dialog.account_2_id == c.account.id) dialog.archived_2_at = now();
            else throw new Failure(403, "forbidden");
            return wrap(c.account);
        });
    }

    private int user(Call c) {
        return "me".equals(c.param(0)) ? c.account.id : c.intParam(0);
    }

    private JsonObject subs(Call c, Predicate<Follow> test, java.util.function.ToIntFunction<Follow> other, String implied) {
        String nickname = c.q("nickname");
        List<Follow> found = follows.stream().filter(test)
                .filter(f -> nickname == null || String.valueOf(accounts.get(other.applyAsInt(f)).nickname).toLowerCase(Locale.ROOT).startsWith(nickname.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparing((Follow f) -> f.date).reversed()).collect(Collectors.toList());
        List<Follow> shown = page(found.stream(), c);
        JsonObject embedded = new JsonObject();
        JsonArray items = gson.toJsonTree(shown).getAsJsonArray();
        if (implied != null) items.forEach(item -> item.getAsJsonObject().remove(implied));
        embedded.add("subscriptions", items);
        JsonArray users = new JsonArray();
        if (!c.has("noEmbeds")) {
            for (Follow follow : shown) {
                for (int id : new int[]{follow.userId, follow.authorId}) {
                    Account account = accounts.get(id);
                    JsonObject user = new JsonObject();
                    user.addProperty("id", id);
                    user.addProperty("nickname", account.nickname);
                    user.addProperty("avatar", account.profile_image);
                    user.addProperty("rank", account.rank);
                    user.addProperty("isVip", vip(account));
                    if (!users.contains(user)) users.add(user);
                }
            }
        }
        embedded.add("users", users);
        JsonObject answer = new JsonObject();
        answer.addProperty("totalCount", found.size());
        answer.addProperty("count", shown.size());
        answer.add("_embedded", embedded);
        return answer;
    }

    private Follow follow(int userId, int authorId) {
        return follows.stream().filter(f -> f.userId == userId && f.authorId == authorId).findFirst().orElse(null);
    }

    private void chatter(Account account) {
        if (account.nickname == null) throw new Failure(403, "account_nickname_required");
        if (!account.is_activated) throw new Failure(403, "account_not_activated");
    }

    private Dialog dialog(int one, int two) {
        return dialogs.stream().filter(d -> d.account_1_id == one && d.account_2_id == two
                || d.account_1_id == two && d.account_2_id == one).findFirst().orElse(null);
    }

    private JsonObject dialog(Dialog dialog, List<Message> messages) {
        JsonObject answer = gson.toJsonTree(dialog).getAsJsonObject();
        answer.add("messages", gson.toJsonTree(messages));
        return answer;
    }

    private Account other(Dialog dialog, Account me) {
        return accounts.get((int) (dialog.account_1_id == me.id ? dialog.account_2_id : dialog.account_1_id));
    }

    private Message message(Account account, int id) {
        for (Dialog dialog : dialogs) {
            for (Message message : dialog.messages) {
                if (message.id == id) {
                    if (message.account_id != account.id) throw new Failure(403, "forbidden");
                    return message;
                }
            }
        }
        throw new Failure(404, "not_found");
    }

    // ---- sticker packs, template assets, events, images ----

    private void libraryRoutes() {
        server.open("GET", "/packs/list", c -> {
            String language = c.q("language");
            Comparator<JsonObject> order = "new".equals(c.q("sort_by"))
                    ? Comparator.comparing((JsonObject p) -> text(p, "createdAt")).reversed()
                    : Comparator.comparing((JsonObject p) -> language != null && language.equals(text(p, "language")) ? 0 : 1)
                    .thenComparing(p -> p.get("order").getAsInt());
            return packs(page(packs().sorted(order), c));
        });
        server.on("GET", "/packs/byId/{}", c -> pack(c.intParam(0)));
        server.on("GET", "/packs/favourites", c -> packs(c.account.favourites.stream().map(this::pack).collect(Collectors.toList())));
        server.on("POST", "/account/favourites/add", c -> favourites(c, true));
        server.on("POST", "/account/favourites/remove", c -> favourites(c, false));

        String api = "/api/v1";
        server.open("GET", api + "/assets", c -> {
            String q = c.q("q");
            List<JsonObject> found = assets(c.account).filter(a -> q == null || matches(a, q)).collect(Collectors.toList());
            int from = c.q("cursor") == null ? 0 : MemasikServer.number(c.q("cursor"));
            int to = Math.min(found.size(), from + c.q("limit", 20));
            JsonObject answer = embedded("assets", from < to ? found.subList(from, to) : new ArrayList<>(), found.size());
            JsonObject links = new JsonObject();
            links.addProperty("self", "assets?cursor=" + from);
            if (to < found.size()) {
                links.addProperty("next", "assets?cursor=" + to);
                links.addProperty("nextCursor", String.valueOf(to));
            }
            answer.add("_links", links);
            return answer;
        });
        server.open("GET", api + "/assets/suggestions", c -> suggestions(assets(null), c.q("q")));
        server.open("GET", api + "/assets/{}/image", c -> image(text(asset(c.param(0)), "image")));
        server.open("GET", api + "/collections/mine/favorites/assets/suggestions", c ->
                suggestions(assets(c.account).filter(a -> c.account != null && c.account.favouriteAssets.contains(text(a, "id"))), c.q("q")));
        server.on("GET", api + "/collections/mine/favorites/assets", c -> {
            String q = c.q("q");
            List<JsonObject> found = page(assets(c.account).filter(a -> c.account.favouriteAssets.contains(text(a, "id")) && (q == null || matches(a, q))), c);
            return embedded("assets", found, c.account.favouriteAssets.size());
        });
        server.on("PUT", api + "/collections/mine/favorites/assets/{}", c -> {
            c.account.favouriteAssets.add(text(asset(c.param(0)), "id"));
            return status("ok");
        });
        server.on("DELETE", api + "/collections/mine/favorites/assets/{}", c -> {
            c.account.favouriteAssets.remove(c.param(0));
            return status("ok");
        });
        server.open("POST", api + "/events", c -> event(c));
        server.open("POST", "/v1/events", c -> event(c));
        server.on("POST", api + "/profile-images", c -> {
            if (c.body.length == 0) throw new Failure(400, "bad_request");
            Upload upload = new Upload();
            upload.bytes = c.body;
            upload.type = c.contentType == null ? "image/*" : c.contentType;
            String id = UUID.randomUUID().toString();
            uploads.put(id, upload);
            BufferedImage picture;
            try {
                picture = ImageIO.read(new ByteArrayInputStream(c.body));
            } catch (IOException e) {
                picture = null;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("id", id);
            answer.addProperty("format", upload.type.replaceFirst("^image/", ""));
            answer.addProperty("width", picture == null ? 0 : picture.getWidth());
            answer.addProperty("height", picture == null ? 0 : picture.getHeight());
            answer.addProperty("mediaType", upload.type);
            answer.addProperty("size", c.body.length);
            return new Reply(201, answer, "application/json; charset=utf-8");
        });
        server.open("GET", "/profile-images/{}", c -> {
            Upload upload = uploads.get(c.param(0));
            if (upload == null) throw new Failure(404, "not_found");
            return new Reply(200, upload.bytes, upload.type);
        });
        server.open("GET", "/seed/{}", c -> image(c.param(0)));
    }

    private Stream<JsonObject> packs() {
        List<JsonObject> packs = new ArrayList<>();
        seed.getAsJsonArray("packs").forEach(p -> packs.add(links(p.getAsJsonObject().deepCopy())));
        return packs.stream();
    }

    private JsonObject pack(int id) {
        return packs().filter(p -> p.get("id").getAsInt() == id).findFirst().orElseThrow(() -> new Failure(404, "pack_not_found"));
    }

    private JsonObject packs(List<JsonObject> packs) {
        JsonObject answer = new JsonObject();
        answer.add("packs", gson.toJsonTree(packs));
        return answer;
    }

    private JsonObject favourites(Call c, boolean add) {
        for (JsonElement id : c.json().getAsJsonArray("ids")) {
            JsonObject pack = pack(id.getAsInt());
            boolean paid = !"free".equals(text(pack, "type")) && !"default".equals(text(pack, "type"));
            if (add && paid && !c.account.bought_packs.contains(id.getAsInt())) throw new Failure(402, "pack_not_bought");
            if (add) c.account.favourites.add(id.getAsInt());
            else c.account.favourites.remove(id.getAsInt());
        }
        JsonObject answer = packs(c.account.favourites.stream().map(this::pack).collect(Collectors.toList()));
        answer.add("account", own(c.account));
        return answer;
    }

    /** Seed image names in a seed object become links to this server. */
    private JsonObject links(JsonObject object) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive() && value.getAsString().startsWith("/seed/")) {
                entry.setValue(new com.google.gson.JsonPrimitive(server.baseUrl() + value.getAsString()));
            } else if (value.isJsonObject()) {
                links(value.getAsJsonObject());
            } else if (value.isJsonArray()) {
                value.getAsJsonArray().forEach(e -> {
                    if (e.isJsonObject()) links(e.getAsJsonObject());
                });
            }
        }
        return object;
    }

    private Stream<JsonObject> assets(Account account) {
        List<JsonObject> assets = new ArrayList<>();
        for (JsonElement element : seed.getAsJsonArray("assets")) {
            JsonObject asset = element.getAsJsonObject().deepCopy();
            JsonArray collections = new JsonArray();
            if (account != null && account.favouriteAssets.contains(text(asset, "id"))) collections.add("favorites");
            asset.add("collections", collections);
            asset.remove("image");
            assets.add(asset);
        }
        return assets.stream();
    }

    private JsonObject asset(String id) {
        for (JsonElement asset : seed.getAsJsonArray("assets")) {
            if (id.equals(text(asset.getAsJsonObject(), "id"))) return asset.getAsJsonObject();
        }
        throw new Failure(404, "asset_not_found");
    }

    private static boolean matches(JsonObject asset, String q) {
        String query = q.toLowerCase(Locale.ROOT);
        if (String.valueOf(text(asset, "title")).toLowerCase(Locale.ROOT).contains(query)) return true;
        for (JsonElement keyword : asset.getAsJsonArray("keywords")) {
            if (keyword.getAsString().toLowerCase(Locale.ROOT).contains(query)) return true;
        }
        return false;
    }

    private JsonObject suggestions(Stream<JsonObject> assets, String q) {
        String query = q == null ? "" : q.toLowerCase(Locale.ROOT);
        Set<String> words = new LinkedHashSet<>();
        assets.forEach(a -> a.getAsJsonArray("keywords").forEach(k -> {
            if (k.getAsString().toLowerCase(Locale.ROOT).startsWith(query)) words.add(k.getAsString());
        }));
        return embedded("suggestions", new ArrayList<>(words), words.size());
    }

    private JsonObject event(Call c) {
        JsonObject event = c.json();
        if (c.account != null) event.addProperty("accountId", c.account.id);
        events.add(event);
        return status("ok");
    }

    private Reply image(String name) {
        if (!name.matches("[a-z0-9-]+\\.png")) throw new Failure(404, "not_found");
        try (InputStream in = MemasikServer.class.getResourceAsStream("seed/" + name)) {
            if (in == null) throw new Failure(404, "not_found");
            return new Reply(200, MemasikServer.read(in), "image/png");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    private Account find(Predicate<Account> test) {
        return accounts.values().stream().filter(test).findFirst().orElse(null);
    }

    private Account byNickname(String nickname) {
        return nickname == null ? null : find(a -> nickname.equalsIgnoreCase(a.nickname));
    }

    private Account account(int id) {
        Account account = accounts.get(id);
        if (account == null) throw new Failure(404, "account_not_found");
        return account;
    }

    private static boolean vip(Account account) {
        return account.subsciptions.stream().anyMatch(s -> s.type == 1 && s.expirity_time_ms > System.currentTimeMillis());
    }

    /** The account as its owner sees it, token included. */
    private JsonObject own(Account account) {
        account.is_vip = vip(account);
        JsonObject json = gson.toJsonTree(account).getAsJsonObject();
        json.addProperty("followers", follows.stream().filter(f -> f.authorId == account.id).count());
        json.addProperty("following", follows.stream().filter(f -> f.userId == account.id).count());
        return json;
    }

    /** The account as another account sees it: no token, and whether that one follows or blocks it. */
    private JsonObject viewed(Account account, Account viewer) {
        JsonObject json = own(account);
        json.remove("token");
        json.remove("android_push_token");
        json.addProperty("is_subscribed", viewer != null && follow(viewer.id, account.id) != null);
        json.addProperty("is_blocked_by_you", viewer != null && viewer.blocked.contains(account.id));
        return json;
    }

    private JsonObject wrap(Account account) {
        JsonObject answer = new JsonObject();
        answer.add("account", own(account));
        return answer;
    }

    private void notify(Account to, Account from, int type, int postId, float coins) {
        if (from == to) return;
        Notification notification = new Notification();
        notification.id = nextId++;
        notification.owner = to.id;
        notification.type = type;
        notification.post_id = postId;
        notification.coins = coins;
        notification.likes = type == 0 ? 1 : 0;
        notification.from_account = from == null ? null : viewed(from, to);
        notification.updatedAt = now();
        notifications.add(notification);
    }

    private Vote vote(Account account) {
        Vote vote = new Vote();
        vote.userId = account.id;
        vote.date = now();
        return vote;
    }

    /** The user id in a sign-in id token: the "user_id" or "sub" claim of a JWT, else the token. */
    private static String signInUid(String idToken) {
        String[] parts = idToken.split("\\.");
        if (parts.length == 3) {
            try {
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
                String uid = claims.has("user_id") ? text(claims, "user_id") : text(claims, "sub");
                if (uid != null) return uid;
            } catch (RuntimeException e) {
                // Not a JWT: the token itself names the user.
            }
        }
        return idToken;
    }

    private static JsonObject status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private JsonObject embedded(String key, List<?> items, int count) {
        JsonObject embedded = new JsonObject();
        embedded.add(key, gson.toJsonTree(items));
        JsonObject answer = new JsonObject();
        answer.addProperty("count", count);
        answer.add("_embedded", embedded);
        return answer;
    }

    private static <T> List<T> page(Stream<T> items, Call c) {
        return items.skip(Math.max(0, c.q("offset", 0))).limit(Math.max(0, c.q("limit", 20))).collect(Collectors.toList());
    }

    static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static String now() {
        return iso(System.currentTimeMillis());
    }

    static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** Reads this server's form ("...Z") and the app's ("...+0000"). */
    static long parse(String iso) {
        try {
            return java.time.OffsetDateTime.parse(iso, new java.time.format.DateTimeFormatterBuilder()
                    .append(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME).appendPattern("[XXX][XX][X]").toFormatter()).toInstant().toEpochMilli();
        } catch (java.time.format.DateTimeParseException e) {
            return 0;
        }
    }
}
