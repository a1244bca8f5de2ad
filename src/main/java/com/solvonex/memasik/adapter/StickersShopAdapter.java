/*
 * Feeds a RecyclerView with a sticker pack's contents as one mixed list: String section headers, a
 * List of usage-example stickers shown as a horizontal strip, single Sticker tiles and Widget
 * merchant-link buttons. getItemViewType picks a view type from each entry's runtime class,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder dispatches on the holder's
 * class to load images through ImageLoader or set text. The list is filled either by the pack
 * constructor or by setPack, and the two place the examples in different spots. Taps go to the
 * inherited event listener when it is set; merchant-link taps also open the link in a browser and
 * log an analytics event.
 */
package com.solvonex.memasik.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.flurry.android.FlurryAgent;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.response.Pack;
import com.solvonex.memasik.api.response.Sticker;
import com.solvonex.memasik.api.response.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.api.mapper.DisplayUtils;
import app.api.mapper.ItemClickListener;
import app.api.mapper.MemeUtils;
import app.api.mapper.ShareUtils;

import com.solvonex.memasik.images.ImageLoader;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;

public class StickersShopAdapter extends BaseAdapter<RecyclerView.ViewHolder, Object> {

    public static final int EXAMPLES = 0;
    public static final int STICKER = 1;
    public static final int HEADER = 2;
    public static final int MERCHANT_LINK = 3;
    public static final int BUTTON = 4;
    private static final int PAGE_SIZE = 30;
    /**
     * When true, sticker tiles load each sticker's preview link instead of its full image link;
     * example stickers ignore this flag.
     */
    private boolean preview;
    /**
     * Set only by setPack; both constructors leave it null, so the merchant-link analytics event
     * is logged only after setPack has run.
     */
    private Pack pack;
    private Activity activity;

    /**
     * Starts with an empty list; content arrives later through setPack or the inherited list
     * setters.
     */
    public StickersShopAdapter(Activity activity, boolean preview) {
        this.preview = preview;
        this.activity = activity;
    }

    public StickersShopAdapter(Activity activity, Pack pack, boolean preview) {
        this.preview = preview;
        this.activity = activity;
        // Examples are looked up by the device's language code. When there are any, the order is
        // header, examples list, second header, then every sticker, so 2 examples and 10 stickers
        // give 13 entries; without examples only the stickers are added, with no header.
        if (pack.getExamples(Locale.getDefault().getLanguage()) != null
                && pack.getExamples(Locale.getDefault().getLanguage()).size() > 0) {
            getList().add(activity.getResources().getString(R.string.Usage_Examples));
            getList().add(pack.getExamples(Locale.getDefault().getLanguage()));
            getList().add(activity.getResources().getString(R.string.Stickers));
        }
        getList().addAll(pack.getStickers());
    }

    /**
     * Copies the stickers into a List<Object> so they fit where the adapter's mixed-type list is
     * expected.
     */
    public static List<Object> generatePhotoList(List<Sticker> images) {
        List<Object> result = new ArrayList<>();
        result.addAll(images);
        return result;
    }

    /**
     * Flattens the list in order: each examples list contributes all its stickers and each Sticker
     * entry adds itself, while headers and widgets are skipped.
     */
    public List<Sticker> getAllStickers() {
        List<Sticker> list = new ArrayList<>();
        for (Object o : getList()) {
            if (o instanceof List) {
                list.addAll((List<Sticker>) o);
            }
            if (o instanceof Sticker) {
                list.add((Sticker) o);
            }
        }
        return list;
    }

    @Override
    public int getItemCount() {
        return getList().size();
    }

    /**
     * Any List counts as examples, whatever it holds; an entry that is not a List, Sticker, String
     * or Widget yields -1, for which onCreateViewHolder returns null.
     */
    @Override
    public int getItemViewType(int position) {
        if (getList().get(position) instanceof List) {
            return EXAMPLES;
        } else if (getList().get(position) instanceof Sticker) {
            return STICKER;
        } else if (getList().get(position) instanceof String) {
            return HEADER;
        } else if (getList().get(position) instanceof Widget) {
            return BUTTON;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The holder's class, fixed by onCreateViewHolder from the view type, decides how the
        // entry is cast, so entry and holder must match.
        if (holder instanceof ViewHolder) {
            Sticker item = (Sticker) getList().get(position);
            final ViewHolder holder1 = (ViewHolder) holder;
            // The loading text stays visible until a resource arrives and is left shown on
            // failure; both callbacks return false so ImageLoader still applies the result or
            // error to the view.
            holder1.loading.setVisibility(View.VISIBLE);
            if(preview){
                ImageLoader.with(holder1.image).load(MemeUtils.toDisplayUri(item.getPreviewLink())).centerCrop().listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder1.loading.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(holder1.image);
            } else {
                ImageLoader.with(holder1.image).load(MemeUtils.toDisplayUri(item.getImageLink())).centerCrop().listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder1.loading.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(holder1.image);
            }
            holder1.select.setVisibility(View.GONE);
            holder1.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Reports the position captured at bind time, not the holder's current adapter
            // position.
            holder1.image.setOnClickListener(v -> {
                if (event != null) {
                    event.onItemClick(getList().get(position), position);
                }
            });
        } else if (holder instanceof ExamplesHolder) {
            ExamplesHolder holder1 = (ExamplesHolder) holder;
            List<Sticker> examples = (List<Sticker>) getList().get(position);
            // A fresh BindAdapter is built on every bind, registering ExampleHolder with the
            // example layout for Sticker items.
            holder1.recyclerView.setAdapter(new BindAdapter() {

                @Override
                public ArrayList<Binder> map(ArrayList<Binder> list) {
                    list.add(new Binder(Sticker.class, ExampleHolder.class, R.layout.example_layout));
                    return list;
                }
            });
            // The strip's height is two-thirds of the screen width; on a 1080 px wide screen that
            // is 720 px.
            holder1.recyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (DisplayUtils.getScreenWidth() * 0.666f)));
            ((BindAdapter)holder1.recyclerView.getAdapter()).setList(examples.toArray());
            ((BindAdapter)holder1.recyclerView.getAdapter()).setListener((object, position1) -> {
                if (event != null) {
                    event.onItemClick(object, position1);
                }
            });
        } else if (holder instanceof SearchAdapter.HeaderHolder) {
            ((SearchAdapter.HeaderHolder) holder).text.setText(getList().get(position).toString());
        } else if (holder instanceof MerchantLinkHolder) {
            Widget merchantLink = (Widget) getList().get(position);
            MerchantLinkHolder merchantHolder = (MerchantLinkHolder)holder;
            merchantHolder.text.setText(merchantLink.getText());
            merchantHolder.text.setOnClickListener(v -> {
                if (event != null) {
                    event.onItemClick(merchantLink, position);
                }
                // The browser opens whether or not a listener exists, after the listener has been
                // notified.
                ShareUtils.openUrlInBrowser(activity, merchantLink.getLink());
                if(pack != null) {
                    Map<String, String> packEventParams = new HashMap<>();
                    packEventParams.put("pack_id", "" + pack.getId());
                    FlurryAgent.logEvent("merchant_link_click", packEventParams);
                }
            });
        }
    }

    /**
     * Inflates with a null parent, so the root layout params from the XML are not applied; view
     * types other than the four handled here return null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == EXAMPLES) {
            return new ExamplesHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_examples, null));
        } else if (viewType == STICKER) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_list, null));
        } else if (viewType == HEADER) {
            return new SearchAdapter.HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, null));
        } else if (viewType == BUTTON) {
            return new MerchantLinkHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.merchant_link_button, null));
        }
        return null;
    }

    /**
     * Replaces the whole list with the stickers first, then, only when the device language has
     * examples, a header and the examples list at the end; unlike the constructor, no Stickers
     * header is added. Requires the activity from the constructor for the header string.
     */
    public void setPack(Pack pack) {
        this.pack = pack;
        List list = new ArrayList();
        list.addAll(pack.getStickers());
        if (pack.getExamples(Locale.getDefault().getLanguage()) != null
                && pack.getExamples(Locale.getDefault().getLanguage()).size() > 0) {
            list.add(activity.getResources().getString(R.string.Usage_Examples));
            list.add(pack.getExamples(Locale.getDefault().getLanguage()));
        }
        setList(list);

    }

    /**
     * Holds the text view of the merchant-link button, bound from a Widget entry.
     */
    public static class MerchantLinkHolder extends RecyclerView.ViewHolder {

        TextView text;

        public MerchantLinkHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.merchant_link_text);
        }

    }

    /**
     * Sticker tile whose image and selection overlay share one square size of a third of the
     * screen width, e.g. 360 px on a 1080 px screen.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView loading;

        BitmapFactory.Options options;

        View select;

        public ViewHolder(View itemView) {
            super(itemView);
            loading = itemView.findViewById(R.id.image_loading_text);
            image = itemView.findViewById(R.id.cutout_list_image);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) DisplayUtils.getScreenWidth() / 3, (int) DisplayUtils.getScreenWidth() / 3);
            image.setLayoutParams(layoutParams);
            select = itemView.findViewById(R.id.image_item_select);
            select.setLayoutParams(layoutParams);
        }

    }

    /**
     * Item holder for the horizontal examples strip, created by the BindAdapter set up in
     * onBindViewHolder.
     */
    public static class ExampleHolder extends BindAdapter.BindViewHolder<Sticker> {

        ImageView image;
        View loading;

        public ExampleHolder(View view) {
            super(view);
            image = view.findViewById(R.id.example_image);
            loading = view.findViewById(R.id.example_loading);
        }

        @Override
        public void bind(Sticker image1, final int position, ItemClickListener event, BindAdapter adapter) {
            // Always loads the full image link; the loading view is hidden only once the image is
            // ready.
            loading.setVisibility(View.VISIBLE);
            ImageLoader.with(image).load(MemeUtils.toDisplayUri(image1.getImageLink())).centerCrop().listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    loading.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            }).into(image);
            // Delegates the tap to the base holder's onClick with this sticker and its bind-time
            // position.
            image.setOnClickListener(v -> onClick(image1, position, event));
        }

    }

    /**
     * Plain link and text pair with setters; the adapter binds merchant links from Widget entries
     * instead.
     */
    public static class MerchantLink {
        private String link;
        private String text;

        public MerchantLink(String link, String text) {
            this.link = link;
            this.text = text;
        }

        public String getLink() {
            return link;
        }

        public String getText() {
            return text;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Row holding the examples strip: the horizontal layout manager is set once here, while the
     * strip's adapter is replaced on each bind.
     */
    public class ExamplesHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerView;

        public ExamplesHolder(View view) {
            super(view);
            recyclerView = view.findViewById(R.id.examples_recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false));
        }
    }

}
