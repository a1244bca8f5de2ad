/*
 * Lists sticker packs in a vertical list for one of three pages chosen by "page_num". Pages 0 and
 * 1 page through server results 40 at a time, and page 2 shows the user's favorites, cached in
 * AppPreferences when present. getPacks is the single loader: it picks the request by page, passes
 * the parsed PacksResponse to a callback that replaces or appends adapter rows, and toggles the
 * loading and no-connection views. Adding a paid pack first offers a memecoin purchase and then
 * adds it to favorites. Add and remove store the account and favorites the server returns, then
 * post "update_pack_list", which onMessageEvent answers by calling updateList.
 */
package com.solvonex.memasik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.StickersActivity;
import com.solvonex.memasik.adapter.StickerPackAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.request.Ids;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.AccountResponseWrapper;
import com.solvonex.memasik.api.response.Pack;
import com.solvonex.memasik.api.response.PacksResponse;
import com.solvonex.memasik.api.response.PurchaseItemResponse;
import com.solvonex.memasik.api.response.Sticker;
import com.solvonex.memasik.data.MessageEvent;

import com.solvonex.memasik.images.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.MemeUtils;
import app.api.mapper.NetworkErrorHandler;
import app.api.mapper.ResponseCallback;
import storage.AppPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StickerPackFragment extends ImagePickerFragment {

    private View loading;
    private View noInternet;
    private StickerPackAdapter adapter;

    /**
     * Page size sent with every server request on pages 0 and 1.
     */
    private int limit = 40;
    /**
     * Set from the adapter's item count before each follow-up request, so the next page continues
     * where the shown list ends.
     */
    private int offset = 0;
    private int pageNum;

    private AppPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_pack, null);
        // getArguments() is not null-checked, so the fragment must be created with arguments. If
        // "page_num" is absent, getInt returns 0 and the first page is loaded.
        pageNum = getArguments().getInt("page_num");
        setupProgress(((RelativeLayout) view));
        prefs = new AppPreferences(getActivity());
        RecyclerView recyclerView = view.findViewById(R.id.sticker_pack_recycler_view);
        loading = view.findViewById(R.id.loading_packs);
        noInternet = view.findViewById(R.id.no_connection);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new StickerPackAdapter();
        recyclerView.setAdapter(adapter);
        // Favorites arrive as one whole list, so the adapter's progress indicator is off from the
        // start. On paged lists it stays on until an empty page comes back.
        if (pageNum == 2) {
            adapter.setShowProgress(false);
        }
        // Tapping the no-connection view retries: it hides itself, shows both progress indicators
        // and repeats the load that failed.
        noInternet.setOnClickListener(v -> {
            noInternet.setVisibility(View.GONE);
            showProgress();
            loading.setVisibility(View.VISIBLE);
            if (pageNum != 2) {
                // Paged lists resume from the current row count and append, so rows already shown
                // are kept.
                offset = adapter.getItemCount();
                getPacks(offset, response -> {
                    adapter.addPacks(response.getPacks());
                    // An empty page means the server has nothing further, so the progress
                    // indicator is switched off.
                    if (response.getPacks().size() == 0) {
                        adapter.setShowProgress(false);
                    }
                });
            } else {
                // Favorites come as one list, so a retry loads it whole again.
                getPacks(0, response -> adapter.setList(response.getPacks()));
            }
        });
        // A non-null pack opens StickersActivity with request code 1. A null pack is treated as a
        // request for the next page, which the favorites page ignores because it has no further
        // pages.
        adapter.setListener((pack, randomColor) -> {
            if (pack != null) {
                startActivityForResult(new Intent(getActivity(), StickersActivity.class).putExtra("pack", (Pack) pack), 1);
            } else {
                if (pageNum != 2) {
                    offset = adapter.getItemCount();
                    getPacks(offset, response -> {
                        adapter.addPacks(response.getPacks());
                        if (response.getPacks().size() == 0) {
                            adapter.setShowProgress(false);
                        }
                    });
                }
            }
        });

        // The pair carries the pack and a flag: true to add it to favorites, false to remove it.
        adapter.setAddListener(packBooleanPair -> {
            if (packBooleanPair.second) { //if add to favorites
                // A pack counts as paid only when its type is set, is neither "free" nor
                // "default", and its id is not yet in the account's bought packs. Only such packs
                // go through the purchase dialog.
                if (packBooleanPair.first.getType() != null && !packBooleanPair.first.getType().equals("free") && !packBooleanPair.first.getType().equals("default") && !prefs.getAccount().getBoughtPacks().contains(packBooleanPair.first.getId())) {//if paid
                    Dialogs.showYesDialog(getActivity(), getString(R.string.Do_you_want_to_buy_stickerpack_for) + " " +
                            packBooleanPair.first.getDisplayPrice() + " " + getString(R.string.Memecoins_str) + " ?", accepted -> {
                        // The balance check uses the locally cached cash before any request. For
                        // example, cash 30 against a price of 50 shows the not-enough toast and
                        // sends nothing.
                        if (prefs.getCash() >= packBooleanPair.first.getPrice()) {
                            showProgress(1);
                            if (getRequestManager() != null) {
                                getRequestManager().buyStickerPack(prefs.getAccount().getToken(), packBooleanPair.first.getId(), new LogResponseListener() {
                                    @Override
                                    public void response(String response) {
                                        AnalyticsLogger.logFragmentEvent(StickerPackFragment.this, "buy_stickerpack");
                                        PurchaseItemResponse response1 = new Gson().fromJson(response, PurchaseItemResponse.class);
                                        // The cash reported by the server is stored whether or not
                                        // the purchase succeeded, keeping the cached balance in
                                        // step.
                                        prefs.setCash(response1.getCash());
                                        if (response1.isPurchased()) {
                                            AccountResponse accountResponse = prefs.getAccount();
                                            // The id is added to the cached account's bought packs
                                            // before the favorites request, so tapping this pack
                                            // again skips the purchase dialog.
                                            accountResponse.getBoughtPacks().add(packBooleanPair.first.getId());
                                            prefs.setAccount(accountResponse);
                                            // Favorites are added only after a confirmed purchase;
                                            // a refused purchase shows a toast and changes nothing
                                            // else.
                                            addToFavorites(packBooleanPair.first.getId());
                                        } else {
                                            if (getActivity() != null)
                                                Toast.makeText(getActivity(), getString(R.string.Problem_uccurred), Toast.LENGTH_LONG).show();
                                        }
                                        EventBus.getDefault().post(new MessageEvent("update_pack_list"));
                                        hideProgress();
                                    }
                                }, new LogErrorListener() {
                                    @Override
                                    protected void onResponse(VolleyError error) {
                                        if (getActivity() != null)
                                            Toast.makeText(getActivity(), getString(R.string.please_check_your_internet), Toast.LENGTH_LONG).show();
                                        hideProgress();
                                    }
                                });
                            }
                        } else {
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), getResources().getString(R.string.not_enough_memecoins), Toast.LENGTH_LONG).show();
                        }
                    }, dismissed -> {
                    });
                } else {
                    addToFavorites(packBooleanPair.first.getId());
                }
            } else {
                removeFromFavorites(packBooleanPair.first.getId());
            }
            // Posted at once, before any of the requests above complete. The list therefore
            // refreshes from cached data now and again when each success callback posts its own
            // event.
            EventBus.getDefault().post(new MessageEvent("update_pack_list"));
        });

        showProgress();
        loading.setVisibility(View.VISIBLE);
        // The first load always starts at offset 0 and replaces the adapter's list instead of
        // appending.
        getPacks(0, response -> adapter.setList(response.getPacks()));

        return view;
    }

    /**
     * The server reply is parsed twice, once as an account wrapper and once as a pack list, so it
     * must carry both the account and the full favorites. Both replace the cached copies.
     */
    private void addToFavorites(int id) {
        showProgress();
        if (getRequestManager() != null) {
            getRequestManager().addFavorites(prefs.getAccount().getToken(), new Ids(id), new LogResponseListener() {
                @Override
                public void response(String response) {
                    AnalyticsLogger.logFragmentEvent(StickerPackFragment.this, "add_to_favorites");
                    prefs.setAccount(new Gson().fromJson(response, AccountResponseWrapper.class).getAccount());
                    PacksResponse packsResponse = new Gson().fromJson(response, PacksResponse.class);
                    prefs.setFavorites(packsResponse);
                    EventBus.getDefault().post(new MessageEvent("update_pack_list"));
                    hideProgress();
                    // The newly added pack is looked up in the returned favorites, and its
                    // stickers are preloaded through ImageLoader. Each sticker is skipped once the
                    // activity is gone or finishing.
                    Pack pack = packsResponse.getById(id);
                    if (pack != null) {

                        for (Sticker sticker : pack.getAllStickers()) {
                            if (!(getActivity() == null || getActivity().isFinishing()))
                                ImageLoader.with(getActivity()).load(MemeUtils.toDisplayUri(sticker.getImageLink())).preload();
                        }
                    }
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                    hideProgress();
                    // Errors are reported only while the fragment is attached, since the toast
                    // needs the activity as its context.
                    if (getActivity() != null)
                        NetworkErrorHandler.showErrorToast(getActivity(), error);
                }
            });
        }
    }

    /**
     * With cached favorites, only page 2 replaces its rows. Other pages just redraw through
     * notifyDataSetChanged at the end.
     */
    private void updateList() {
        if (prefs.getFavorites() != null) {
            if (pageNum == 2) {
                adapter.setList(prefs.getFavorites().getPacks());
            }
        } else {
            // With no cached favorites, the pack ids stored under "local_packs_v2" are sent to the
            // server as favorites in one request. On success the result becomes the cached
            // favorites and the local key is removed, so the upload is not repeated.
            if (prefs.getObject("local_packs_v2", PacksResponse.class) != null) {
                showProgress();
                List<Integer> packIds = new ArrayList<>();
                for (Pack pack : ((PacksResponse) prefs.getObject("local_packs_v2", PacksResponse.class)).getPacks()) {
                    packIds.add(pack.getId());
                }
                if (getRequestManager() != null) {
                    getRequestManager().addFavorites(prefs.getAccount().getToken(), new Ids(packIds),
                            new LogResponseListener() {
                                @Override
                                public void response(String response) {
                                    PacksResponse packsResponse = new Gson().fromJson(response, PacksResponse.class);
                                    prefs.setFavorites(packsResponse);
                                    prefs.getPreferences().edit().remove("local_packs_v2").apply();
                                    hideProgress();
                                }
                            }, new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError error) {
                            hideProgress();
                            if (getActivity() != null) {
                                // A failed upload keeps "local_packs_v2", so the next updateList
                                // call tries again.
                                Dialogs.showMessageDialog(getActivity(), getResources().getString(R.string.cannot_load_memes), result -> {}, false);
                            }
                        }
                    });
                }
            }
        }
        // Runs in every case, including while the upload above is still in progress.
        adapter.notifyDataSetChanged();
    }

    /**
     * offset is used only on pages 0 and 1. Page 2 ignores it and delivers the whole favorites
     * list. Any other pageNum matches no case, so no request is made and the loading view stays
     * visible.
     */
    private void getPacks(int offset, ResponseCallback<PacksResponse> callback) {
        switch (pageNum) {
            case 0:
                if (getRequestManager() != null) {
                    getRequestManager().getImages(limit, offset, new LogResponseListener() {
                        @Override
                        public void response(String response) {
                            try {
                                Log.d("o_O", response);
                                // Parse or callback errors are caught and printed, and the loading
                                // views are hidden after the try block in either case. A malformed
                                // response therefore leaves the list unchanged without a crash.
                                callback.onResponse(new Gson().fromJson(response, PacksResponse.class));
                                EventBus.getDefault().post(new MessageEvent("update_pack_list"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            loading.setVisibility(View.GONE);
                            hideProgress();
                        }
                    }, new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError error) {
                            error.printStackTrace();
                            loading.setVisibility(View.GONE);
                            // A network failure shows the no-connection view, whose click handler
                            // repeats the load.
                            noInternet.setVisibility(View.VISIBLE);
                            hideProgress();
                        }
                    });
                }
                break;
            case 1:
                if (getRequestManager() != null) {
                    getRequestManager().getNew(limit, offset, new LogResponseListener() {
                        @Override
                        public void response(String response) {
                            try {
                                Log.d("o_O", response);
                                PacksResponse packsResponse = new Gson().fromJson(response, PacksResponse.class);
                                // The creation time of the first pack in the reply is saved as the
                                // last seen update time. An empty page leaves the stored time as
                                // it was.
                                if (packsResponse.getPacks().size() > 0)
                                    prefs.setLastSeenUpdateTime(MemeUtils.parseIsoDate(packsResponse.getPacks().get(0).getCreatedAt()));
                                callback.onResponse(packsResponse);
                                EventBus.getDefault().post(new MessageEvent("update_pack_list"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            loading.setVisibility(View.GONE);
                            hideProgress();
                        }
                    }, new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError error) {
                            hideProgress();
                            error.printStackTrace();
                            loading.setVisibility(View.GONE);
                            noInternet.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            case 2:
                // Cached favorites are returned without a request. The server is asked only when
                // the cache is empty, and its answer is cached for later calls.
                if (prefs.getFavorites() != null) {
                    callback.onResponse(prefs.getFavorites());
                    loading.setVisibility(View.GONE);
                    hideProgress();
                } else {
                    if (getRequestManager() != null) {
                        getRequestManager().getFavorites(prefs.getAccount().getToken(), new LogResponseListener() {
                            @Override
                            public void response(String response) {
                                try {
                                    Log.d("o_O", response);
                                    PacksResponse packsResponse = new Gson().fromJson(response, PacksResponse.class);
                                    prefs.setFavorites(packsResponse);
                                    callback.onResponse(packsResponse);
                                    EventBus.getDefault().post(new MessageEvent("update_pack_list"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                loading.setVisibility(View.GONE);
                                hideProgress();
                            }
                        }, new LogErrorListener() {
                            @Override
                            protected void onResponse(VolleyError error) {
                                loading.setVisibility(View.GONE);
                                error.printStackTrace();
                                noInternet.setVisibility(View.VISIBLE);
                                hideProgress();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Mirrors addToFavorites: the reply is parsed as both account and favorites, and both cached
     * copies are replaced. No preloading is needed here.
     */
    private void removeFromFavorites(int id) {
        showProgress();
        if (getRequestManager() != null) {
            getRequestManager().removeFavorites(prefs.getAccount().getToken(), new Ids(id), new LogResponseListener() {
                @Override
                public void response(String response) {
                    AnalyticsLogger.logFragmentEvent(StickerPackFragment.this, "remove_from_favorites");
                    prefs.setAccount(new Gson().fromJson(response, AccountResponseWrapper.class).getAccount());
                    prefs.setFavorites((new Gson().fromJson(response, PacksResponse.class)));
                    EventBus.getDefault().post(new MessageEvent("update_pack_list"));
                    hideProgress();
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                    hideProgress();
                    if (getActivity() != null)
                        NetworkErrorHandler.showErrorToast(getActivity(), error);
                }
            });
        }
    }

    /**
     * Calls updateList on every resume, so favorites cached while the fragment was paused are
     * shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    /**
     * Every MessageEvent triggers updateList regardless of its text, including the
     * "update_pack_list" events this fragment posts itself. ThreadMode.MAIN makes the adapter
     * update run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(MessageEvent messageEvent) {
        updateList();
    }
}
