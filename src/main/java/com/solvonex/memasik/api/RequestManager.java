/*
 * Builds and enqueues every HTTP call the app makes to its backend services, as Volley
 * StringRequests on one shared queue. Endpoint methods only shape a path, a query and a JSON body,
 * usually with Gson, and hand them to a few transport methods that pick the host. Relative paths
 * go to BASE_URL. The *WithUrl methods take full URLs, mostly on the posts service. The template
 * methods prefix TEMPLATES_URL, and sessionEvent prefixes BASE_URL_EVENTS. Most transport methods
 * attach the session id from AppPreferences plus a key derived from it; the BASE_URL ones send the
 * token bare, the others as a Bearer token, and results reach callers only through the supplied
 * listeners.
 */
package com.solvonex.memasik.api;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.solvonex.memasik.api.request.Event;
import com.solvonex.memasik.api.request.GiveawayRequestBody;
import com.solvonex.memasik.api.request.Ids;
import com.solvonex.memasik.api.request.LocaleRequest;
import com.solvonex.memasik.api.request.PostRequest;
import com.solvonex.memasik.api.request.Report;
import com.solvonex.memasik.api.request.ReportAccount;
import com.solvonex.memasik.api.request.ReportComment;
import com.solvonex.memasik.api.request.ReportDialog;
import com.solvonex.memasik.api.request.SendCoinsRequest;
import com.solvonex.memasik.api.request.SendGift;
import com.solvonex.memasik.api.request.UserMessage;
import com.solvonex.memasik.api.request.VerifyRequest;
import com.solvonex.memasik.api.response.AccountPromoteResponse;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.AccountStats;
import com.solvonex.memasik.api.response.AssetResponse;
import com.solvonex.memasik.api.response.AvailableReward;
import com.solvonex.memasik.api.response.Comment;
import com.solvonex.memasik.api.response.CommentRequest;
import com.solvonex.memasik.api.response.Configs;
import com.solvonex.memasik.api.response.GiftN;
import com.solvonex.memasik.api.response.LevelCost;
import com.solvonex.memasik.api.response.MessagesDialogResponse;
import com.solvonex.memasik.api.response.MessagesResponse;
import com.solvonex.memasik.api.response.NotificationsResponse;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.PostData;
import com.solvonex.memasik.api.response.PostN;
import com.solvonex.memasik.api.response.PostNRequest;
import com.solvonex.memasik.api.response.PostTag;
import com.solvonex.memasik.api.response.PostsResponse;
import com.solvonex.memasik.api.response.PostsResponseN;
import com.solvonex.memasik.api.response.PostsVisibility;
import com.solvonex.memasik.api.response.Predict;
import com.solvonex.memasik.api.response.PredictResponse;
import com.solvonex.memasik.api.response.SubscribePost;
import com.solvonex.memasik.api.response.SubscriptionData;
import com.solvonex.memasik.api.response.SuggestResponse;
import com.solvonex.memasik.api.response.SuggestionResponse;
import com.solvonex.memasik.api.response.Vote;
import com.solvonex.memasik.api.response.WrappedResponse;
import com.solvonex.memasik.data.GiftsInfo;
import com.solvonex.memasik.data.GiveawayData;
import com.solvonex.memasik.data.GiveawayResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.api.mapper.MemeUtils;

import org.json.JSONException;
import org.json.JSONObject;

import storage.AppPreferences;

import logging.Logger;

/**
 * Holds one lazily created instance per process, so all callers share the same queue, Context and
 * preferences. The Context given to the first getInstance call is the one every later request
 * reads the device id from.
 */
@SuppressWarnings({"unused", "unchecked", "rawtypes"})
public class RequestManager {

    // Set on the first getInstance call and never replaced or cleared afterwards.
    private static RequestManager instance;
    // Built once in the constructor from the application context; every request in this class is
    // added to it through getRequestQueue.
    private RequestQueue requestQueue;
    // Used in the constructor for AppPreferences and inside each getHeaders to read
    // Settings.Secure.ANDROID_ID. That read happens when Volley asks for headers at send time, not
    // when the request object is built.
    private Context context;
    // Source of the session UUID that getSessionAndRequestKey reads before each request is built.
    private AppPreferences prefs;


    public static final String BASE_URL_DEVELOPMENT = "https://dev.sample-app.example/";
    public static final String BASE_URL_LOCALHOST = "http://192.168.0.102:3333/";
    public static final String BASE_URL_PRODUCTION = "https://api.sample-app.example/";
    // Prefix that getAbsoluteUrl puts in front of every relative path, so get, post, patch, put,
    // delete and request all target this host.
    public static final String BASE_URL = "https://api.sample-app.example/";

    // Prefixed only by sessionEvent; the path passed there is appended after the version segment.
    public static final String BASE_URL_EVENTS = "https://events.sample-app.example/v1/";
    // Host and version prefix for the posts service. Several methods write the same prefix as a
    // literal string instead, so changing this constant does not move those calls.
    public static final String BASE_URL_POSTS = "https://posts.sample-app.example/api/v4/";
    public static final String WEBSITE = "https://sample-app.example";
    // Prefix for every template call (getTemplates, getTemplatesLanguage, postTemplates,
    // requestTemplate); callers pass paths without a leading slash because the constant already
    // ends with one.
    public static final String TEMPLATES_URL = "https://assets.sample-app.example/api/v1/";



    // Keeps the given Context for header reads and for AppPreferences, but the queue itself is
    // built from the application context.
    private RequestManager(Context context) {
        this.context = context;
        this.requestQueue = newRequestQueue(context.getApplicationContext());
        prefs = new AppPreferences(context);
    }

    /**
     * A Volley queue. While the system property memasik.server is set (e.g. http://127.0.0.1:8080),
     * every request goes to that server, path and query kept; without it the URLs stay as written.
     */
    public static RequestQueue newRequestQueue(Context context) {
        // HurlStack passes every connection URL through rewriteUrl first, so the override applies
        // to all requests on this queue, whichever method built them.
        return Volley.newRequestQueue(context, new HurlStack(RequestManager::rewriteUrl));
    }

    public static String rewriteUrl(String url) {
        String server = System.getProperty("memasik.server");
        return server == null || server.isEmpty() ? url : server + url.replaceFirst("^[a-z]+://[^/]+", "");
    }


    // Creates the instance on first use only. A Context passed on a later call is ignored, so the
    // first caller's Context stays in use for the life of the process.
    public static RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }

        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }


    // Scales to the requested width and lets the height follow: a 1000x500 bitmap with newWidth
    // 250 gives scale 0.25 and a 250x125 result, while newWidth 2000 doubles both sides to
    // 2000x1000.
    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // keeps the aspect ratio: both axes are scaled by the width factor
        float scale = (float) newWidth / width;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The false filter flag selects plain sampling instead of bilinear filtering when the
        // pixels are scaled.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    // Uses the tokenless get overload, so only the version, device and session headers go out, and
    // Volley's default retry policy applies.
    public void configs(final LogListener<Configs> listener) {
        get("configs", listener);

    }

    // Serialises the event with Gson and posts it to the templates service, whose headers include
    // an Accept-Language built from the system locales.
    public void templateEvent(Event event, String token, LogListener<String> listener){
        postTemplates("events", token, new Gson().toJson(event), listener);
    }

    // The notification id is a path segment and the body an empty JSON object; the token goes out
    // bare in Authorization.
    public void doubleCoins(String token, int notificationId, LogListener<WrappedResponse> listener){
        post("notifications/double/" + notificationId, token, "{}", listener);
    }

    // Goes to the main API with the raw token; this class hands the listener the raw response
    // string, whatever its generic type.
    public void subscriptions(String token, final LogListener<SubscriptionData[]> listener){
        get("subscriptions/plans", token, listener);
    }

    // The page argument is sent unchanged as offset; nothing here multiplies it by pageSize, which
    // is the same paging rule every feed and list call in this class follows.
    public void feedPosts(String token, long since, int pageSize, int page, final String language, final LogListener<PostsResponseN> listener){
        String url = BASE_URL_POSTS + "posts/subscriptions?limit=" + pageSize + "&offset=" + page + "&sort=date&kind=meme";

        getWithUrl( url, token, listener, listener);
    }

    public void newPosts(String token, long since, int pageSize, int page, final String language, final LogListener<PostsResponseN> listener){
        String url = BASE_URL_POSTS + "posts?limit=" + pageSize + "&offset=" + page + "&sort=date&kind=meme";
        // A null language or the literal all leaves the filter off; any other value is appended
        // unencoded, so ru adds &language=ru.
        if(language != null && !language.equals("all")) url+="&language=" + language;

        getWithUrl(url, token, listener, listener);
    }

    public void bestPosts(String token, long since, int pageSize, int page, final String language, final LogListener<PostsResponseN> listener){
        // Same query shape as newPosts except sort=score, so both share the paging and language
        // rules.
        String url = BASE_URL_POSTS + "posts?limit=" + pageSize + "&offset=" + page + "&sort=score&kind=meme";
        if(language != null && !language.equals("all")) url+="&language=" + language;

        getWithUrl(url, token, listener, listener);
    }

    public void countryPosts(String token, long since, int pageSize, int page, final String language, final String country, final LogListener<PostsResponse> listener){
        // Unlike the other feeds, this path is relative and goes to BASE_URL. since is sent as
        // start_time and country is appended as given, so a null country is sent as the text null.
        String url = "posts/list?limit=" + pageSize + "&offset=" + page + "&sort_by=new&start_time=" + since + "&country=" +country;
        if(language != null && !language.equals("all")) url+="&language=" + language;

        get(url, token, listener);
    }

    // Posts an empty JSON body with the bare token; success and failure go to separate listeners.
    public void buyStickerPack(String token, int packId, LogResponseListener listener, LogErrorListener errorListener){
        post("account/buy/pack/" + packId, token, "{}", listener, errorListener);
    }



    // One LogListener receives both outcomes here, while deleteAccount below splits success and
    // error into two listeners.
    public void deactivateAccount(String token, LogListener<String> listener){
        post("account/disable/me", token, "{}", listener);
    }

    public void deleteAccount(String token, LogResponseListener listener, LogErrorListener errorListener){
        post("account/delete/me", token, "{}", listener, errorListener);
    }


    // Wraps the Play Billing Purchase in VerifyRequest and sends it as JSON. The overload further
    // down sends data and signature strings in a VerifyRequest to the same path.
    public void replenish(String token, Purchase purchase, LogResponseListener listener, LogErrorListener errorListener){
        post("account/replenish", token, new Gson().toJson(new VerifyRequest(purchase)), listener, errorListener);
    }



    // The boolean is appended to the query as true or false; the body stays an empty JSON object.
    public void buyPremium(String token, boolean showWatermark, LogResponseListener listener, LogErrorListener errorListener){
        post("account/buy/premium?watermark=" + showWatermark, token, "{}", listener, errorListener);
    }

    // plan becomes the last path segment and is not encoded.
    public void subscribeVip(String token, String plan, LogListener<WrappedResponse> listener){
        post("account/subscribe/vip/" + plan, token, "{}", listener);
    }

    public void archiveDialog(String token, long dialogId, LogListener<WrappedResponse> listener){
        post("chat/dialog/archive/" + dialogId, token, "{}", listener);
    }


    public void replenish(String token, String data, String sign, LogResponseListener listener, LogErrorListener errorListener){
        post("account/replenish", token, new Gson().toJson(new VerifyRequest(data, sign)), listener, errorListener);
    }

    public void buyWatermark(String token, LogResponseListener listener, LogErrorListener errorListener){
        post("account/buy/watermark", token, "{}", listener, errorListener);
    }

    public void getFollowing(String token,int user_id,String allowedNames, boolean embeded, int limet,int offset, LogResponseListener listener, LogErrorListener errorListener){
        // allowedNames is URL-encoded; a null is sent
        // as the text "null". embeded true adds an empty noEmbeds flag.
        String url = BASE_URL_POSTS + "users/"+user_id+"/subscriptions?sort=dateDesc&limit="+limet+"&offset="+offset+"&nickname="+Uri.encode(allowedNames);
        if(embeded)url=url+"&noEmbeds=";
        getWithUrl(url, token, listener, errorListener);
    }
    // Differs from getFollowing only in the subscribers path; the nickname encoding and the
    // noEmbeds handling are identical.
    public void getFollowers(String token,int user_id,String allowedNames, boolean embeded, int limet,int offset, LogResponseListener listener, LogErrorListener errorListener){
        String url = BASE_URL_POSTS + "users/"+user_id+"/subscribers?sort=dateDesc&limit="+limet+"&offset="+offset+"&nickname="+Uri.encode(allowedNames);
        if(embeded)url=url+"&noEmbeds=";
        getWithUrl(url, token, listener, errorListener);
    }



    // The two addFavorites overloads reach different services. This one posts an Ids list to the
    // main API, while the String overload PUTs one asset id to the templates favorites collection.
    public void addFavorites(String token, Ids ids, LogResponseListener listener, LogErrorListener errorListener){
        post("account/favourites/add", token, new Gson().toJson(ids), listener, errorListener);
    }

    public void removeFavorites(String token, Ids ids, LogResponseListener listener, LogErrorListener errorListener){
        post("account/favourites/remove", token, new Gson().toJson(ids), listener, errorListener);
    }


    // query is URL-encoded, and no token is sent.
    public void search(String query, int pageSize, int page, LogResponseListener listener, LogErrorListener errorListener){
        get("stickers/search?search_string="+ Uri.encode(query) +"&limit=" + pageSize + "&offset=" + page, listener, errorListener);
    }
    // packId goes into the path, and the request carries the bare token with a 20-second single
    // attempt.
    public void getStickers(String token, int packId, LogResponseListener listener, LogErrorListener errorListener){
        get("packs/byId/"+packId, token, listener, errorListener);
    }

    // No token is sent, and appLang is appended unencoded.
    public void getExtraLanguagees(String appLang, LogResponseListener listener, LogErrorListener errorListener){
        get("posts/extra_languages?app_language="+appLang, listener, errorListener);
    }

    // Language and country come from the default Locale at call time, so a device in en_US sends
    // language=en&country=US; a Locale without a country sends an empty country value.
    public void getPacksList(int pageSize, int page, String sort_by, LogResponseListener listener, LogErrorListener errorListener){
        get("packs/list?limit=" + pageSize + "&offset=" + page + "&sort_by="+sort_by+"&language=" + Locale.getDefault().getLanguage()+ "&country=" + Locale.getDefault().getCountry(), listener, errorListener);
    }

    public void getTags(String token,String text, final String language, LogResponseListener listener, LogErrorListener errorListener){
        // text is URL-encoded, and the limit is fixed at 30.
        String url = BASE_URL_POSTS + "tags?text="+Uri.encode(text)+"&limit=30";
        if(language != null && !language.equals("all")) url+="&language=" + language;
        getWithUrl(url, token, listener, errorListener);
    }

    // historyParam becomes a path segment and is not encoded.
    public void register(String token, String historyParam, LogResponseListener listener, LogErrorListener errorListener){
        post("account/register/firebase/" + historyParam , token, "{}", listener, errorListener);
    }

    // Account creation is tokenless and uses the body-carrying post overload. The request
    // therefore has the session headers and a LocaleRequest JSON body but no Authorization.
    public void createAccount(LogResponseListener listener, String appLanguage, String appLanguageCountry, LogErrorListener errorListener){
        post("account/create" , new Gson().toJson(new LocaleRequest(appLanguage, appLanguageCountry)), listener, errorListener);
    }

    public void getAccount(String token, LogResponseListener listener, LogErrorListener errorListener){
        get("account/me", token, listener, errorListener);
    }

    public void getAccountIgnored(String token, LogResponseListener listener, LogErrorListener errorListener){
        get("account/ignored/", token, listener, errorListener);
    }



    public void getFavorites(String token, LogResponseListener listener, LogErrorListener errorListener){
        get("packs/favourites", token, listener, errorListener);
    }

    // Logs the default language under the tag o_O, then asks getPacksList for packs sorted by
    // language.
    public void getImages(int pageSize, int page, final LogResponseListener listener, LogErrorListener errorListener){
       Log.d("o_O", Locale.getDefault().getLanguage());
        getPacksList(pageSize, page, "language",listener, errorListener);
    }

    public void getNew(int pageSize, int page, final LogResponseListener listener, LogErrorListener errorListener){
        getPacksList(pageSize, page, "new", listener, errorListener);
    }

    // Tokenised GET through the single-listener overload, which sets a 20-second timeout and no
    // retries.
    public void availableRewards(String token, final LogListener<AvailableReward> listener){
        get("account/reward/available", token, listener);
    }

    // Claims the reward with an empty JSON body; the same LogListener receives success and error.
    public void getReward(String token, final LogListener<AccountResponse> listener){
        post("account/reward", token, "{}", listener);
    }

    // Gson serialises nickname, the float amount and type inside SendCoinsRequest; the path keeps
    // its trailing slash.
    public void sendMemecoins(String token, String nickname, float amount, String type, final LogListener<AccountResponse> listener){
        post("account/send/coins/", token, new Gson().toJson(new SendCoinsRequest(nickname, amount, type)), listener);
    }

    public void checkLevelPrice(String token, final LogListener<LevelCost> listener){
        get("account/rank/cost", token, listener);
    }

    public void levelUp(String token, final LogListener<AccountResponse> listener){
        post("account/rank/up", token, "{}", listener);
    }

    // page is sent as the offset value unchanged, matching the other paged calls.
    public void getNotifications(String token, int pageSize, int page, final LogListener<NotificationsResponse> listener){
        get("notifications/?limit=" + pageSize + "&offset=" + page, token, listener);
    }

    // PUTs an empty object into the templates favorites collection; assetId is a path segment and
    // is not encoded.
    public void addFavorites(String token, String assetId, final LogListener<String> listener){
        putTemplate("collections/mine/favorites/assets/" + assetId , token, "{}", listener);
    }

    // The matching DELETE. requestTemplate sends it with an empty JSON body and adds no headers at
    // all when the token is null.
    public void removeFavorites(String token, String assetId, final LogListener<String> listener){
        deleteTemplate("collections/mine/favorites/assets/" + assetId, token, listener);
    }

    // Addresses the post by its numeric id with the old: prefix on the posts service, through a
    // DELETE with an empty JSON body.
    public void removePost(Post post, String token, final LogListener<String> listener){
        deleteWithUrl(BASE_URL_POSTS + "posts/old:"+post.getId(), token, "{}", listener, listener);
    }

    // The three promote calls post the same Predict JSON to sibling paths; they differ only in the
    // endpoint and the listener's result type.
    public void predictPromote(String token, Predict predict, final LogListener<PredictResponse> listener){
        post("posts/promote-post/predict/", token, new Gson().toJson(predict), listener);
    }

    public void promote(String token, Predict predict, final LogListener<AccountPromoteResponse> listener){
        post("posts/promote-post/", token, new Gson().toJson(predict), listener);
    }

    public void suggestPromote(String token, Predict predict, final LogListener<SuggestResponse> listener){
        post("posts/promote-post/suggest/", token, new Gson().toJson(predict), listener);
    }

    // Goes through put and hence request, which drops every header when the token is null.
    public void updateAccountSettings(String token, int id, SubscribePost t, LogResponseListener listener, LogErrorListener errorListener){
        put("acct_subscriptions/settings/" + id, token, new Gson().toJson(t), listener, errorListener);
    }

    // Passes the same LogListener for success and failure.
    public void patch(String url, String token, String json, LogListener logListener){
        patch(url, token, json, logListener, logListener);
    }

    // Sends a PATCH with a JSON body to a BASE_URL-relative path, with the token raw in
    // Authorization.
    public void patch(String url, String token, String json, final Response.Listener responseListener, final Response.ErrorListener errorListener) {
        final String appToken, folder, body;
        appToken = token;
        folder = url;
        body = json;

        // The session id and key are read once, here, when the request is built. The anonymous
        // request captures this array, so a session change after enqueueing does not reach this
        // request.
        String[] sessionAndRequestKey = getSessionAndRequestKey();
        StringRequest postRequest = new StringRequest(Request.Method.PATCH, getAbsoluteUrl(folder),
                responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // A new map is built each time Volley asks for headers, so the device id reflects
                // the value at send time.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", appToken);
                params.put("memasik-v-android", "309");
                // Reads the device id through the saved Context's content resolver on every header
                // build.
                params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("X-Session-ID", sessionAndRequestKey[0]);
                params.put("X-Request-Key", sessionAndRequestKey[1]);
                return params;
            }

            // A null body returns null, and Volley then sends no payload. The catch exists only
            // because getBytes(String) declares the checked exception; UTF-8 is a charset every
            // Java platform must support.
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body == null ? null : body.getBytes("utf-8");
                } catch(UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                // Declares JSON for every body, including the {} that many callers send.
                return "application/json; charset=utf-8";
            }
        };
        // Allows 20 seconds for a single attempt with zero retries, so a timeout goes to the error
        // listener after one try.
        postRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(postRequest);
    }

    // Reuses the one listener for both outcomes.
    public void get(String folder, final LogListener logListener) {
        get(folder, logListener, logListener);
    }

    // Tokenless GET with no Authorization header. No retry policy is set here, so Volley's default
    // timeout and retries govern it.
    public void get(String folder, final Response.Listener responseListener, final Response.ErrorListener errorListener) {
        String[] sessionAndRequestKey = getSessionAndRequestKey();
        StringRequest alertVersion = new StringRequest(Request.Method.GET, getAbsoluteUrl(folder), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("memasik-v-android", "309");
                headers.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                headers.put("X-Session-ID", sessionAndRequestKey[0]);
                headers.put("X-Request-Key", sessionAndRequestKey[1]);

                return headers;
            }
        };
        getRequestQueue().add(alertVersion);
    }
    public void get(String folder, String appToken, final LogListener logListener) {
        get(folder, appToken, logListener, logListener);
    }

    // Tokenised GET on a relative path. The token is sent as given with no Bearer prefix, unlike
    // the *WithUrl and template methods.
    public void get(String folder, String appToken, final Response.Listener responseListener, final Response.ErrorListener errorListener) {
        String[] sessionAndRequestKey = getSessionAndRequestKey();
        StringRequest alertVersion = new StringRequest(Request.Method.GET, getAbsoluteUrl(folder), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", appToken);
                headers.put("memasik-v-android", "309");
                headers.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                headers.put("X-Session-ID", sessionAndRequestKey[0]);
                headers.put("X-Request-Key", sessionAndRequestKey[1]);

                return headers;
            }
        };
        alertVersion.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(alertVersion);
    }

    // Takes a caller-chosen timeout in milliseconds and allows three retries.
    public void get(String folder, String appToken, final Response.Listener responseListener, final Response.ErrorListener errorListener, int timeout) {
        String[] sessionAndRequestKey = getSessionAndRequestKey();
        StringRequest alertVersion = new StringRequest(Request.Method.GET, getAbsoluteUrl(folder), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", appToken);
                headers.put("memasik-v-android", "309");
                headers.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                headers.put("X-Session-ID", sessionAndRequestKey[0]);
                headers.put("X-Request-Key", sessionAndRequestKey[1]);
                return headers;
            }
        };
        // With DEFAULT_BACKOFF_MULT of 1, each retry doubles the previous timeout. A timeout of
        // 5000 gives attempts of 5000, 10000, 20000 and 40000 ms before the error listener runs.
        alertVersion.setRetryPolicy(new DefaultRetryPolicy(timeout,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(alertVersion);
    }

    // POST with neither a body nor a token. StringRequest's own getBody sends no payload, and
    // Volley's default retry policy applies.
    public void post(String folder, final Response.Listener responseListener, final Response.ErrorListener errorListener) {

        String[] sessionAndRequestKey = getSessionAndRequestKey();
        StringRequest postRequest = new StringRequest(Request.Method.POST, getAbsoluteUrl(folder),
                responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("memasik-v-android", "309");
                params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("X-Session-ID", sessionAndRequestKey[0]);
                params.put("X-Request-Key", sessionAndRequestKey[1]);
                return params;
            }

        };
        getRequestQueue().add(postRequest);
    }

    // Tokenless POST with a JSON body, as used by createAccount; it gets the 20-second single
    // attempt.
    public void post(String folder, final String json, final Response.Listener responseListener, final Response.ErrorListener errorListener) {
        final String body = json;

        String[] sessionAndRequestKey = getSessionAndRequestKey();
        StringRequest postRequest = new StringRequest(Request.Method.POST, getAbsoluteUrl(folder),
                responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("memasik-v-android", "309");
                params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("X-Session-ID", sessionAndRequestKey[0]);
                params.put("X-Request-Key", sessionAndRequestKey[1]);
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body == null ? null : body.getBytes("utf-8");
                } catch(UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(postRequest);
    }

    // Funnels into the deprecated five-argument overload, which every tokenised main-API POST in
    // this class goes through.
    public void post(String folder, String token, String json, final LogListener logListener) {
        post(folder, token, json, logListener, logListener);
    }

    // The deprecation mark does not stop use: every tokenised relative POST takes this path. The
    // token, path and body are copied into final locals that the anonymous request captures.
    @Deprecated
    public void post(String folder, String appToken, final String json, final Response.Listener responeListener, final Response.ErrorListener errorListener) {
        final String appTokenInnerVar, folderInnerVar, bodyInnerVar;
        appTokenInnerVar = appToken;
        folderInnerVar = folder;
        bodyInnerVar = json;

        String[] sessionAndRequestKey = getSessionAndRequestKey();
        StringRequest postRequest = new StringRequest(Request.Method.POST, getAbsoluteUrl(folder),
                responeListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", appTokenInnerVar);
                params.put("memasik-v-android", "309");
                params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("X-Session-ID", sessionAndRequestKey[0]);
                params.put("X-Request-Key", sessionAndRequestKey[1]);
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return bodyInnerVar == null ? null : bodyInnerVar.getBytes("utf-8");
                } catch(UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", bodyInnerVar, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(postRequest);
    }

    // Uses the absolute URL as given, apart from rewriteUrl at connection time. The token gets a
    // Bearer prefix, so a null token is sent as Bearer null.
    public void postWithUrl(String url, String token, String json, final Response.Listener listener, final Response.ErrorListener errorListener) {
        final String appToken, folder, body;
        appToken = token;
        folder = url;
        body = json;

        String[] sessionAndRequestKey = getSessionAndRequestKey();

        StringRequest postRequest = new StringRequest(Request.Method.POST, folder,
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("memasik-v-android", "309");
                params.put("Authorization", "Bearer " + appToken);
                params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("X-Session-ID", sessionAndRequestKey[0]);
                params.put("X-Request-Key", sessionAndRequestKey[1]);
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body == null ? null : body.getBytes("utf-8");
                } catch(UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(postRequest);
    }

    // GET counterpart of postWithUrl: a full URL, a Bearer token, the session pair, and a
    // 20-second single attempt.
    public void getWithUrl(String url, String token, final Response.Listener listener, final Response.ErrorListener errorListener) {

        final String appToken, folder;
        appToken = token;
        folder = url;

        String[] sessionAndRequestKey = getSessionAndRequestKey();

        StringRequest request = new StringRequest(Request.Method.GET, folder,
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + appToken);
                params.put("memasik-v-android", "309");
                params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

                params.put("X-Session-ID", sessionAndRequestKey[0]);
                params.put("X-Request-Key", sessionAndRequestKey[1]);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    // session id and the request key derived from it
    private String[] getSessionAndRequestKey() {
        // Read from preferences on every call, so each request carries whatever session UUID is
        // current when it is built.
        String sessionId = prefs.getSessionUuid();
        // MemeUtils.encodeHashBase64 computes the key from the session id; both come from this one
        // read, so the pair always matches.
        String requestKey = MemeUtils.encodeHashBase64(sessionId);

        // Index 0 is the session id and index 1 the key; every caller reads them by these
        // positions.
        return new String[]{sessionId, requestKey};
    }

    // PUT with a full URL and a Bearer token. Follow, visibility changes and giveaway
    // participation use it.
    public void putWithUrl(String url, String token, String json, final Response.Listener listener, final Response.ErrorListener errorListener) {
        final String appToken, folder, body;
        appToken = token;
        folder = url;
        body = json;

        String[] sessionAndRequestKey = getSessionAndRequestKey();

        StringRequest postRequest = new StringRequest(Request.Method.PUT, folder,
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("memasik-v-android", "309");
                params.put("Authorization", "Bearer " + appToken);
                params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

                params.put("X-Session-ID", sessionAndRequestKey[0]);
                params.put("X-Request-Key", sessionAndRequestKey[1]);
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body == null ? null : body.getBytes("utf-8");
                } catch(UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(postRequest);
    }

    // PATCH with a full URL and a Bearer token; editComment uses it on the posts service.
    public void patchWithUrl(String url, String token, String json, final Response.Listener listener, final Response.ErrorListener errorListener) {
        final String appToken, folder, body;
        appToken = token;
        folder = url;
        body = json;

        String[] sessionAndRequestKey = getSessionAndRequestKey();

        StringRequest patchRequest = new StringRequest(Request.Method.PATCH, folder,
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + appToken);
                params.put("memasik-v-android", "309");
                params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

                params.put("X-Session-ID", sessionAndRequestKey[0]);
                params.put("X-Request-Key", sessionAndRequestKey[1]);
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body == null ? null : body.getBytes("utf-8");
                } catch(UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        patchRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(patchRequest);
    }

    // Full-URL DELETE that carries the same Bearer and session headers as the other *WithUrl
    // methods; callers pass {} as the body.
    public void deleteWithUrl(String url, String token, String json, final Response.Listener listener, final Response.ErrorListener errorListener) {
        final String appToken, folder, body;
        appToken = token;
        folder = url;
        body = json;

        String sessionAndKeys[] = getSessionAndRequestKey();

        StringRequest postRequest = new StringRequest(Request.Method.DELETE, folder,
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("memasik-v-android", "309");
                params.put("Authorization", "Bearer " + appToken);
                params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

                params.put("X-Session-ID", sessionAndKeys[0]);
                params.put("X-Request-Key", sessionAndKeys[1]);

                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body == null ? null : body.getBytes("utf-8");
                } catch(UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(postRequest);
    }

    // Generic sender for BASE_URL-relative calls, behind put and delete. With a token it sends the
    // full header set with the token raw; with a null token it sends no headers at all, not even
    // the session pair.
    public void request(int method, String url, String token, String json, final Response.Listener listener, final Response.ErrorListener errorListener) {
        final String appToken, folder, body;
        appToken = token;
        folder = url;
        body = json;

        String sessionAndKeys[] = getSessionAndRequestKey();

        StringRequest postRequest = new StringRequest(method, getAbsoluteUrl(folder),
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Every header, including the version, device and session ones, depends on a
                // non-null token here.
                if(appToken != null) {
                    params.put("Authorization", appToken);
                    params.put("memasik-v-android", "309");
                    params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

                    params.put("X-Session-ID", sessionAndKeys[0]);
                    params.put("X-Request-Key", sessionAndKeys[1]);
                }
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body == null ? null : body.getBytes("utf-8");
                } catch(UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(postRequest);
    }

    // Template-service counterpart of request: TEMPLATES_URL prefix, Bearer token, and headers
    // only when a token is present. It adds no Accept-Language and sets no retry policy, so
    // Volley's default applies.
    public void requestTemplate(int method, String url, String token, String json, final Response.Listener listener, final Response.ErrorListener errorListener) {
        final String appToken, body;
        appToken = token;
        body = json;

        String[] sessionAndRequestKey = getSessionAndRequestKey();

        StringRequest postRequest = new StringRequest(method, TEMPLATES_URL + url,
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                if(appToken != null) {
                    params.put("Authorization", "Bearer " + appToken);
                    params.put("memasik-v-android", "309");
                    params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    params.put("X-Session-ID", sessionAndRequestKey[0]);
                    params.put("X-Request-Key", sessionAndRequestKey[1]);
                }
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body == null ? null : body.getBytes("utf-8");
                } catch(UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        getRequestQueue().add(postRequest);
    }

    public void getTemplates(final String url, String token, final LogListener listener){
        getTemplates(url, token , listener, listener);
    }

    // Unlike requestTemplate, a null token here only drops Authorization; the version, device and
    // session headers are still sent.
    public void getTemplates(final String url, String token , final Response.Listener listener, final Response.ErrorListener errorListener){
        String[] sessionAndRequestKey = getSessionAndRequestKey();
        StringRequest postRequest = new StringRequest(Request.Method.GET, TEMPLATES_URL + url,
                listener, errorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Suggestion lookups such as suggestionFavorites pass null and rely on this branch
                // to leave Authorization out.
                if(token != null) {
                    params.put("Authorization", "Bearer " + token);
                }
                params.put("memasik-v-android", "309");
                params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("X-Session-ID", sessionAndRequestKey[0]);
                params.put("X-Request-Key", sessionAndRequestKey[1]);

                return params;
            }
        };

        getRequestQueue().add(postRequest);
    }

    // Builds an optional q parameter: query cat dog, pageSize 20 and page 40 give
    // assets?q=cat%20dog&limit=20&offset=40 under the favorites path, while a null or empty query
    // gives assets?limit=20&offset=40.
    public void getFavorites(String token, String query, int page, int pageSize, LogListener<AssetResponse> listener){
        getTemplates("collections/mine/favorites/assets?" + (query == null || query.isEmpty() ? "" : "q=" + Uri.encode(query) + "&") + "limit=" + pageSize + "&offset=" + page, token, listener);
    }

    // A null query omits q; otherwise query and cursor are appended without encoding, and a null
    // cursor becomes the text null. Each call asks for randomize=true.
    public void searchTemplates(String query, String token, String cursor, int limit, LogListener<AssetResponse> listener){
        if(query == null){
            getTemplatesLanguage("assets?limit=" + limit + "&cursor=" + cursor + "&randomize=true", token, listener);
        }else{
            getTemplatesLanguage("assets?q=" + query + "&limit=" + limit + "&cursor=" + cursor + "&randomize=true", token, listener);
        }
    }

    // Sends no token, so getTemplates leaves Authorization out. A null query drops the q
    // parameter; any other query is appended unencoded.
    public void suggestionFavorites(String query, LogListener<String> listener){
        if(query == null){
            getTemplates("collections/mine/favorites/assets/suggestions", null, listener);
        }else{
            getTemplates("collections/mine/favorites/assets/suggestions?q=" + query, null, listener);
        }
    }

    // Same shape as suggestionFavorites, but on the assets suggestions path, with a token and the
    // Accept-Language header.
    public void suggestionTemplates(String query, String token, LogListener<SuggestionResponse> listener){
        if(query == null){
            getTemplatesLanguage("assets/suggestions", token, listener);
        }else{
            getTemplatesLanguage("assets/suggestions?q=" + query, token, listener);
        }
    }

    // GET on the templates service that adds an Accept-Language header derived from the system
    // locales, rebuilt each time Volley asks for headers.
    public void getTemplatesLanguage(final String url, String token, final Response.Listener listener, final Response.ErrorListener errorListener){
        String[] sessionAndRequestKey = getSessionAndRequestKey();
        StringRequest postRequest = new StringRequest(Request.Method.GET, TEMPLATES_URL+url,
                listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                if (token != null) {
                    params.put("Authorization", "Bearer " + token);
                }
                params.put("memasik-v-android", "309");
                params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("X-Session-ID", sessionAndRequestKey[0]);
                params.put("X-Request-Key", sessionAndRequestKey[1]);



                // The locale list exists only from API 24; older systems fall to the single legacy
                // locale in the else branch.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // at most four system locales, each with a lower weight
                    StringBuilder acceptLanguage = new StringBuilder();
                    // Caps the header at four locales, however many the system holds.
                    int size = 4;

                    // An empty locale list falls through to the single-locale header below.
                    if(Resources.getSystem().getConfiguration().getLocales().size() > 0) {
                        float q = 0.9f;
                        // With system locales en-US and ru-RU, the first pass adds en-US;q=0.9 and
                        // the second adds ru-RU at about 0.8. Each entry is followed by a comma
                        // and space.
                        for (int i = 0; i < Resources.getSystem().getConfiguration().getLocales().size() && i != size; i++) {

                            Logger.log(Resources.getSystem().getConfiguration().getLocales().get(i).getLanguage());
                            // Skips a locale whose language already appears in the text built so
                            // far, so en-US followed by en-GB keeps only en-US. The separator and
                            // the weight step below still run for the skipped entry.
                            if(!acceptLanguage.toString().contains(Resources.getSystem().getConfiguration().getLocales().get(i).getLanguage())) {
                                acceptLanguage.append(Resources.getSystem().getConfiguration().getLocales().get(i).getLanguage());
                                acceptLanguage.append("-");
                                acceptLanguage.append(Resources.getSystem().getConfiguration().getLocales().get(i).getCountry());
                                acceptLanguage.append(";q=");
                                acceptLanguage.append(q);
                            }
                            // Appended on every pass, so the fixed tail below always follows a
                            // comma and space.
                            acceptLanguage.append(", ");
                            q -= 0.1;
                        }

                        // Closes with fixed low-weight entries for int and any language after the
                        // per-locale entries.
                        acceptLanguage.append("int;q=0.2, *;q=0.2");

                        params.put("Accept-Language", acceptLanguage.toString());
                    } else {
                        // Used when the list is empty: the configuration's single locale, such as
                        // de-DE;q=0.9, followed by the same fixed tail.
                        params.put("Accept-Language", Resources.getSystem().getConfiguration().locale.getLanguage() + "-" + Resources.getSystem().getConfiguration().locale.getCountry()+";q=0.9, int;q=0.2, *;q=0.2");
                    }
                } else {
                    params.put("Accept-Language", Resources.getSystem().getConfiguration().locale.getLanguage() + "-" + Resources.getSystem().getConfiguration().locale.getCountry()+";q=0.9, int;q=0.2, *;q=0.2");
                }

                return params;
            }
        };

        getRequestQueue().add(postRequest);
    }

    public void getTemplatesLanguage(final String url, String token , final LogListener listener){
        getTemplatesLanguage(url, token , listener, listener);
    }

    // POST variant of getTemplatesLanguage with the same header and Accept-Language rules plus a
    // UTF-8 JSON body; templateEvent uses it.
    public void postTemplates(final String url, final String token, final String json, final Response.Listener listener, final Response.ErrorListener errorListener){
        final String body = json;

        String[] sessionAndRequestKey = getSessionAndRequestKey();

        StringRequest postRequest = new StringRequest(Request.Method.POST, TEMPLATES_URL+url,
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                if (token != null) {
                    params.put("Authorization", "Bearer " + token);
                }
                params.put("memasik-v-android", "309");
                params.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("X-Session-ID", sessionAndRequestKey[0]);
                params.put("X-Request-Key", sessionAndRequestKey[1]);

                // Builds the same Accept-Language value as getTemplatesLanguage, with the same
                // four-locale cap and duplicate-language skip.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // at most four system locales, each with a lower weight
                    StringBuilder acceptLanguage = new StringBuilder();
                    int size = 4;

                    if(Resources.getSystem().getConfiguration().getLocales().size() > 0) {
                        float q = 0.9f;
                        for (int i = 0; i < Resources.getSystem().getConfiguration().getLocales().size() && i != size; i++) {

                            Logger.log(Resources.getSystem().getConfiguration().getLocales().get(i).getLanguage());
                            if(!acceptLanguage.toString().contains(Resources.getSystem().getConfiguration().getLocales().get(i).getLanguage())) {
                                acceptLanguage.append(Resources.getSystem().getConfiguration().getLocales().get(i).getLanguage());
                                acceptLanguage.append("-");
                                acceptLanguage.append(Resources.getSystem().getConfiguration().getLocales().get(i).getCountry());
                                acceptLanguage.append(";q=");
                                acceptLanguage.append(q);
                            }
                            acceptLanguage.append(", ");
                            q -= 0.1;
                        }

                        acceptLanguage.append("int;q=0.2, *;q=0.2");

                        params.put("Accept-Language", acceptLanguage.toString());
                    } else {
                        params.put("Accept-Language", Resources.getSystem().getConfiguration().locale.getLanguage() + "-" + Resources.getSystem().getConfiguration().locale.getCountry()+";q=0.9, int;q=0.2, *;q=0.2");
                    }
                } else {
                    params.put("Accept-Language", Resources.getSystem().getConfiguration().locale.getLanguage() + "-" + Resources.getSystem().getConfiguration().locale.getCountry()+";q=0.9, int;q=0.2, *;q=0.2");
                }

                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body == null ? null : body.getBytes("utf-8");
                } catch(UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // No retry policy is set, so Volley's default timeout and retries govern this POST.
        getRequestQueue().add(postRequest);
    }
    public void postTemplates(String url, String token,String json, final LogListener listener){
        postTemplates(url, token, json, listener, listener);
    }

    // Delegates to request, so the path is BASE_URL-relative and a null authorization strips all
    // headers.
    public void put(String folder, String authorization, String json, final Response.Listener listener, final Response.ErrorListener errorListener){
        request(Request.Method.PUT, folder, authorization, json, listener, errorListener);
    }
    public void put(String folder, String authorization, String json, final LogListener listener){
        put(folder, authorization, json, listener, listener);
    }

    // Delegates to requestTemplate with PUT. The single-listener overload below does the same,
    // with one listener for both outcomes.
    public void putTemplate(String folder, String authorization, String json, final Response.Listener listener, final Response.ErrorListener errorListener){
        requestTemplate(Request.Method.PUT, folder, authorization, json, listener, errorListener);
    }
    public void putTemplate(String folder, String authorization, String json, final LogListener listener){
        requestTemplate(Request.Method.PUT, folder, authorization, json, listener, listener);
    }

    // DELETE through request with a fixed empty JSON body.
    public void delete(String folder, String authorization, final LogListener listener){
        request(Request.Method.DELETE, folder, authorization, "{}", listener, listener);
    }

    public void deleteTemplate(String folderz, String authorization, final LogListener listener) {
        requestTemplate(Request.Method.DELETE, folderz, authorization, "{}", listener, listener);
    }
    // Plain concatenation: account/me becomes BASE_URL followed by account/me. A uri with a
    // leading slash yields a double slash, because BASE_URL already ends with one.
    public String getAbsoluteUrl(String uri){
            return BASE_URL + uri;
    }

    // PUTs the whole AccountResponse as Gson JSON; the String overload below sends pre-built JSON
    // unchanged to the same path.
    public void updateAccount(String authorization, AccountResponse account, final LogListener listener){
        put("account/update", authorization, new Gson().toJson(account), listener);
    }

    // Looks an account up by nickname, which is appended unencoded. getAccountDetails below looks
    // it up by numeric id instead.
    public void getAccountNickname(String nickname, String authorizatin, final LogListener<AccountResponse> listener){
        get("account/details/" + nickname, authorizatin, listener);
    }
    public void getAccountDetails(int id, String authorizatin, final LogListener<AccountResponse> listener){
        get("account/details/by_id/" + id, authorizatin, listener);
    }

    // input is URL-encoded.
    public void searchNickname(String appToken, String input, int pageSize, int offset,final LogResponseListener listener, final LogErrorListener errorListener){
        get("search/nickname?&q=" + Uri.encode(input) + "&limit=" + pageSize + "&offset=" + offset,appToken ,listener, errorListener);
    }
    public void updateAccount(String authorization, final String s, final LogListener listener){
        put("account/update", authorization, s, listener);
    }

    // Serialises the PostRequest to JSON and PUTs it to the main API, not to the posts service.
    public void updatePostTags(String token, int postId, PostRequest t, final LogResponseListener listener, final LogErrorListener errorListener){
        put("posts/update/" + postId, token, new Gson().toJson(t), listener, errorListener);
    }

    // userid becomes a path segment on the posts service, sent with a Bearer token.
    public void getAccountStats(String token, final int userid, final LogListener<AccountStats> listener){
        getWithUrl(BASE_URL_POSTS + "users/" + userid + "/stats", token, listener, listener);
    }

    // s is URL-encoded after tags[]; the brackets themselves are not encoded.
    public void getTagPosts(String token, String s, int pageSize, int page, final String language, final LogListener<PostsResponseN> listener){

        // For s funny cats, pageSize 20 and page 0, the query ends &sort=date&tags[]=funny%20cats,
        // followed by &language=... when a language filter applies.
        String url = BASE_URL_POSTS + "posts?limit=" + pageSize + "&offset=" + page + "&sort=date&tags[]=" + Uri.encode(s);
        if(language != null && !language.equals("all")) url+="&language=" + language;
        getWithUrl(url, token, listener, listener);
    }

    public void postDetails(String token, int post_id, LogListener<PostN> listListener){
        // Addresses the post by its numeric id with the old: prefix, as the other posts-service
        // calls here do.
        getWithUrl(BASE_URL_POSTS + "posts/old:"+post_id, token, listListener, listListener);
    }

    public void likeUnlike(String appToken, int post_id, String likes,final LogListener listener){
        final String iFeelUrl = BASE_URL_POSTS + "posts/old:"+post_id+"/likes";

        // Only the exact string likes adds a like, with POST. Any other value removes it with
        // DELETE, and a null likes throws before any request is made.
        if(likes.equals("likes")){
            postWithUrl(iFeelUrl, appToken, "{}", listener, listener);
        }else{
            deleteWithUrl(iFeelUrl, appToken, "{}", listener, listener);
        }
    }

    public void getGifts(String token, final LogListener<GiftsInfo> listener){
        getWithUrl(BASE_URL_POSTS + "gifts", token, listener, listener);
    }

    public void sendGift(String token, int postId, SendGift sendGift, final LogListener<String> listener){
        // Serialises SendGift with Gson and posts it under the post's gifts path.
        postWithUrl(BASE_URL_POSTS + "posts/old:"+postId+"/gifts", token, new Gson().toJson(sendGift), listener, listener);
    }

    public void commentLikeOrDislike(String appToken, int postId ,int commentId, String type, final LogListener listener){
        // type becomes the last path segment, so the caller's string selects the reaction. The
        // matching removal below uses the same URL with DELETE.
        postWithUrl(BASE_URL_POSTS +  "posts/old:" + postId + "/comments/old:" + commentId +"/"+type, appToken, "{}",listener, listener);
    }

    public void commentLikeOrDislikeDelete(String appToken, int postId ,int commentId, String type, final LogListener listener){
        deleteWithUrl(BASE_URL_POSTS +  "posts/old:" + postId + "/comments/old:" + commentId +"/"+type, appToken, "{}",listener, listener);
    }

    public void getCurrentUserInfo(String appToken, int userid, final LogListener<PostsVisibility> visibilityLogListener){
        // Reads the current user's subscription entry for userid, with noEmbeds sent as an empty
        // parameter.
        getWithUrl(BASE_URL_POSTS + "users/me/subscriptions/" + userid + "?noEmbeds=", appToken, visibilityLogListener, visibilityLogListener);
    }

    public void followUser(String appToken, int userid, final LogListener<String> listener){
        // Follow, unfollow and the visibility change all address the same subscription URL. PUT
        // with {} follows, DELETE removes, and PUT with a PostsVisibility body changes visibility.
        putWithUrl(BASE_URL_POSTS + "users/me/subscriptions/" + userid, appToken, "{}", listener, listener);
    }

    public void unfollowUser(String appToken, int userid, final LogListener<String> listener){
        deleteWithUrl(BASE_URL_POSTS + "users/me/subscriptions/" + userid, appToken, "{}", listener, listener);
    }

    public void updateUserPostsVisibility(String appToken, int userid, boolean visible, final LogListener<String> listener){
        putWithUrl(BASE_URL_POSTS + "users/me/subscriptions/" + userid, appToken, new Gson().toJson(new PostsVisibility(visible)), listener, listener);
    }

    public void getMyFollowers(String authorisationToken, int pageSize, int page, final LogResponseListener responseListener,  final LogErrorListener errorListener){
        // Uses the same offset rule as the other paged calls, with sort=dateDesc and noEmbeds as
        // an empty parameter.
        getWithUrl(BASE_URL_POSTS + "users/me/subscribers?sort=dateDesc&limit=" + pageSize + "&offset=" + page + "&noEmbeds=", authorisationToken, responseListener, errorListener);
    }

    public void getMyFollowing(String authorisationToken, int pageSize, int page, final LogResponseListener responseListener,  final LogErrorListener errorListener){
        getWithUrl(BASE_URL_POSTS + "users/me/subscriptions?sort=dateDesc&limit=" + pageSize + "&offset=" + page + "&noEmbeds=", authorisationToken, responseListener, errorListener);
    }

    // Comments are read from the main API's v2 path, while posting, editing and removing comments
    // go to the posts service.
    public void comments(String appToken, int postId, int pageSize, int page, final LogListener<Comment[]> listener){
        get("posts/v2/comments/"+postId+"?limit=" + pageSize + "&offset=" + page, appToken, listener);
    }

    public void subComments(String appToken, int postId, int commentId, int pageSize, int page, final LogListener<Comment[]> listener){
        get("posts/v2/subcomments/"+postId+"/"+commentId+"?limit=" + pageSize + "&offset=" + page, appToken, listener);
    }

    // PATCH with the CommentRequest JSON; both the post id and the comment id use the old: prefix.
    public void editComment(String appToken, CommentRequest commentRequest, int postId, int commentId,final LogListener<String> listener){
        patchWithUrl(BASE_URL_POSTS + "posts/old:"+postId+"/comments/old:"+commentId, appToken, new Gson().toJson(commentRequest), listener, listener);
    }

    public void subscribeNoWatermark(String token, String gplayToken, final LogListener<WrappedResponse> listener){
        // The request body is an empty JSON object.
        post("account/subscribe/no-watermark/", token, "{}", listener);
    }

    public void subscribeNoAds(String token, String gplayToken, final LogListener<WrappedResponse> listener){
        // The Play token goes into a play_store_token field of a JSON object built with org.json.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("play_store_token", gplayToken);
            post("account/subscribe/no-ads", token, jsonObject.toString(), listener);
        } catch (JSONException e) {
            // On a JSONException only the stack trace is printed: no request is queued and the
            // listener is never called.
            e.printStackTrace();
        }
    }

    // Same body shape and error handling as subscribeNoAds, on its own path; subscribePremiumYear
    // below follows the same pattern.
    public void subscribePremiumPromo(String token, String gplayToken, final LogListener<WrappedResponse> listener){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("play_store_token", gplayToken);
            post("account/subscribe/premium-promo", token, jsonObject.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void subscribePremiumYear(String token, String gplayToken, final LogListener<WrappedResponse> listener){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("play_store_token", gplayToken);
            post("account/subscribe/premium-year", token, jsonObject.toString(), listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Sends the Report as JSON to the posts service; report further down sends a Report to the
    // main API instead.
    public void reportPost(String appToken, int postId, Report report, final LogListener<String> listener){
        postWithUrl(BASE_URL_POSTS +  "posts/old:"+postId+"/reports", appToken, new Gson().toJson(report), listener, listener);
    }

    // Posts the CommentRequest JSON under the post's comments. subComment below adds the parent
    // comment id and a replies segment.
    public void comment(String appToken,  CommentRequest commentRequest, int postId, final LogListener<String> listener){
        postWithUrl(BASE_URL_POSTS + "/posts/old:"+postId+"/comments", appToken, new Gson().toJson(commentRequest), listener, listener);
    }

    public void subComment(String appToken, CommentRequest commentRequest, int postId, int commentId, final LogListener<String> listener){
        postWithUrl(BASE_URL_POSTS + "/posts/old:"+postId+"/comments/old:"+commentId+"/replies", appToken, new Gson().toJson(commentRequest), listener, listener);
    }

    public void commentLike(String appToken, int commentId, String timezone, LogListener listener){
        // timezone is appended unencoded after a trailing slash in the path; commentDislike below
        // differs only in the vote direction.
        post("posts/comment/vote/up/" + commentId +"/?timezone=" + timezone, appToken, "{}", listener);
    }
    public void commentDislike(String appToken, int commentId, String timezone, LogListener listener){
        post("posts/comment/vote/down/" + commentId +"/?timezone=" + timezone, appToken, "{}", listener);
    }

    // Tokenless GET, so Volley's default retry policy applies.
    public void getLikes(int postId, int pageSize, int page, final LogListener<Vote[]> listener) {
        get("posts/vote/list/" + postId + "/?limit=" + pageSize + "&offset=" + page, listener);
    }

    public void unlike(String appToken, int postId, String timezone, LogListener listener){
        // POST to the vote down path with the timezone query, the same shape as commentDislike.
        post("posts/vote/down/" + postId +"/?timezone=" + timezone, appToken, "{}", listener);
    }



    // DELETE on the posts service. The arguments come as commentId then postId, while the URL puts
    // the post first.
    public void removeComment(String appToken, int commentId, int postId, LogListener<PostN> listener){
        deleteWithUrl(BASE_URL_POSTS + "posts/old:"+postId+"/comments/old:"+commentId, appToken, "{}", listener, listener);
    }

    // PUT with {} through request, so a null token sends no headers.
    public void removeProfilePhoto(String appToken, LogListener<AccountResponse> listener) {
        put("account/remove/image", appToken, "{}", listener);
    }

    public void report(String app_token, Report report, LogListener<String> listener) {
        post("reports/create", app_token, new Gson().toJson(report), listener);
    }

    // Unblock and block both post an empty body to v2 paths keyed by account id.
    public void unblockUser(String app_token, int uid, LogListener<AccountResponse> listener) {
        post("account/v2/unblock/" + uid, app_token, "{}", listener);
    }

    public void blockUser(String app_token, int uid, LogListener<AccountResponse> listener) {
        post("account/v2/block/" + uid, app_token,"{}", listener);
    }

    // query is appended unencoded, so a null query is sent as the text null.
    public void getDialogs(String token,String query, int pageSize, int page, LogListener<String> listener) {
        get("chat/dialogs?q=" + query + "&limit=" + pageSize + "&offset=" + page, token, listener);
    }

    // Sends the UserMessage as JSON through the tokenised relative post.
    public void sendMessage(String token, UserMessage userMessage, LogListener<MessagesResponse> listener) {
        post("chat/send/message", token, new Gson().toJson(userMessage), listener);
    }

    // accountId, query and paging all go into the query string; query is not encoded here.
    public void getMessages(String token, int accountId, String query, int pageSize, int page, LogListener<MessagesDialogResponse> listener) {
        get("chat/dialog/messages?accountId=" + accountId + "&q=" + query + "&limit=" + pageSize + "&offset=" + page, token, listener);
    }

    public void updateMessage(String token, long userMessageId, UserMessage userMessage, LogListener<String> listener) {
        // Goes through patch, so the path is BASE_URL-relative and the token is raw.
        patch("chat/edit/message/"+ userMessageId, token, new Gson().toJson(userMessage), listener);
    }

    public void reportAccount(String appToken, ReportAccount reportAccount, final LogListener<String> listener) {
        post("reports/create/account", appToken, new Gson().toJson(reportAccount), listener);
    }

    public void reportComment(String appToken, ReportComment reportComment, final LogListener<String> listener) {
        post("reports/create/comment", appToken, new Gson().toJson(reportComment), listener);
    }

    public void reportDialog(String appToken, ReportDialog reportDialog, final LogListener<String> listener) {
        post("reports/create/dialog", appToken, new Gson().toJson(reportDialog), listener);
    }

    // Uses delete, which sends {} through request.
    public void deleteMessage(String appToken, long chatId, final LogListener<String> listener) {
        delete("chat/delete/message/"+chatId, appToken, listener);
    }

    // Takes the session id and request key from the caller instead of preferences. Only those two
    // and a Bearer token are sent, with no version or device header and no retry policy, so
    // Volley's default applies.
    public void sessionEvent(String url, final String authToken, final String hashBase64, final String sessionId,
                                      final String body, Response.Listener listener,
                                      Response.ErrorListener errorListener) {
        url = BASE_URL_EVENTS + url;
        StringRequest gsonRequest = new StringRequest(Request.Method.POST, url,
                listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + authToken);
                params.put("X-Request-Key", hashBase64);
                params.put("X-Session-ID", sessionId);

                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // A null body means no payload; otherwise the body goes out as UTF-8 bytes.
                if (body == null) return null;

                try {
                    return body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

        };
        getRequestQueue().add(gsonRequest);
    }

    // nickname becomes a path segment and is not encoded.
    public void validateNickname(String token, String nickname, LogListener listener){
        get("account/nickname/check/" + nickname, token, listener);
    }

    // language is appended unencoded.
    public void sendEmailVerification(String token,String language,LogListener<String> listener) {
        get("account/send_confirmation_link/firebase?language="+language, token, listener);
    }

    // Same URL as postDetails; only the listener's result type differs.
    public void getPostInfo(String token, int postid, LogListener<PostData> listener) {
        getWithUrl(BASE_URL_POSTS + "posts/old:" + postid, token, listener, listener);
    }

    public void getGiveawayPost(String token, String id, final LogListener<GiveawayData> listener) {
        // Uses the id string directly as a path segment, without the old: prefix. The int overload
        // below uses old: with a numeric id.
        getWithUrl("https://posts.sample-app.example/api/v4/posts/" + id, token, listener, listener);
    }
    public void giveawayPosts(String token, int pageSize, int page, String language, String sort, String status, LogListener<GiveawayResponse> listResponseLogListener){
        // Builds on the posts-service prefix written as a literal. sort and status are appended
        // unencoded, and language follows the same null-or-all rule as the feeds.
        String url = "https://posts.sample-app.example/api/v4/posts?kind=giveaway&limit=" + pageSize + "&offset="+ page +"&sort=" + sort + "&status=" + status;
        if(language != null && !language.equals("all")) url+="&language=" + language;

        getWithUrl(url, token, listResponseLogListener, listResponseLogListener);
    }

    // Join with PUT and leave with DELETE on the same participants/me URL, both with {}.
    public void participateGiveaway(String token, String id, LogListener<String> listener){
        putWithUrl("https://posts.sample-app.example/api/v4/posts/"+id+"/participants/me", token, "{}", listener, listener);
    }

    public void leaveGiveaway(String token, String id, LogListener<String> listener){
        deleteWithUrl("https://posts.sample-app.example/api/v4/posts/"+id+"/participants/me", token, "{}", listener, listener);
    }

    public void getGiveawayPost(String token, int giveawayId, LogListener<GiveawayData> setData){
        getWithUrl("https://posts.sample-app.example/api/v4/posts/old:" + giveawayId, token, setData, setData);
    }
    // s becomes a path segment and is not encoded.
    public void giftInfo(String token, String s, LogListener<GiftN> listener){
        getWithUrl(BASE_URL_POSTS + "gifts/" + s, token, listener, listener);
    }

    // Lists posts filtered by userId only, with no language filter.
    public void accountPosts(String appToken, int limit, int offset, int userId, LogListener listener) {
        getWithUrl("https://posts.sample-app.example/api/v4/posts?limit="+limit+"&offset="+offset+"&userId="+userId, appToken, listener, listener);
    }

    public void createPost(String authorisationToken, PostNRequest postNRequest, boolean pay, LogListener listener) {
        // pay is appended as true or false, and the PostNRequest is the JSON body.
        postWithUrl("https://posts.sample-app.example/api/v4/posts?pay=" + pay, authorisationToken, new Gson().toJson(postNRequest), listener, listener);
    }

    public void addPostView(String authorization, int postId, final LogListener<String> listener){
        // Registers a view with an empty JSON POST.
        postWithUrl("https://posts.sample-app.example/api/v4/posts/old:" + postId + "/views", authorization, "{}" , listener, listener);
    }

    public void createGiveaway(String authorization, GiveawayRequestBody giveawayRequestBody, boolean pay, LogListener listener) {
        // Same endpoint as createPost, with a noEmbeds parameter added and a GiveawayRequestBody
        // as the body.
        postWithUrl("https://posts.sample-app.example/api/v4/posts?pay=" + pay + "&noEmbeds=", authorization, new Gson().toJson(giveawayRequestBody), listener, listener);
    }

    public void createTag(String authorization, PostTag postTag, LogListener<PostTag> listener) {
        // Creates the tag on the main API through the tokenised post, while tag lookups in getTags
        // go to the posts service.
        post("tags/create", authorization, new Gson().toJson(postTag), listener);
    }
}
