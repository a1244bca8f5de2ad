/*
 * Sticker pack model with id, name, price, order, merchant link, locale and type, plus lists of
 * Sticker and Widget. Several methods pick content for a locale. getBestWidget scores each widget
 * against Locale.getDefault and the "int" marker. getExamples keeps example stickers in the wanted
 * language or "int" and ranks them with languageSize. getStickers filters to template or untyped
 * stickers, while getAllStickers returns the raw list. getAllOwnedStickers is a static helper that
 * flattens every pack in a PacksResponse into stickers that have a usable image link.
 */
package com.solvonex.memasik.api.response;

import com.solvonex.memasik.data.ImageUrlInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Pack implements Serializable, ImageUrlInterface {

    private String language;
    private String country;
    /**
     * Possible values for the pack type string; no method in this class compares type against
     * them.
     */
    public static final String PREMIUM = "premium";
    public static final String DEFAULT = "default";
    public static final String FREE = "free";
    public String getCountry() {
        return country;
    }
    public String getLanguage() {
        return language;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Keeps the given list itself rather than a copy; the id and every other field stay at their
     * defaults.
     */
    public Pack(List<Sticker> stickerList) {
        stickers = stickerList;
    }

    /**
     * Scores each widget: +1 if its country is "int", +1 if its language is "int", +2 if its
     * language matches the default locale's language ignoring case, and +2 for a matching country.
     * A widget with language "en" and country "int" on an en-US device scores 3. It returns null
     * when widgets is null, and a widget with a null country or language throws.
     */
    public Widget getBestWidget() {
        if(widgets == null) {
            return null;
        }
        int maxInt = 0;
        Widget maxWidget = null;
        for (Widget widget : widgets) {
            int value = 0;
            if (widget.getCountry().equals("int")) {
                value++;
            }
            if (widget.getLanguage().equals("int")) {
                value++;
            }
            if (widget.getLanguage().equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                value += 2;
            }
            if (widget.getCountry().equalsIgnoreCase(Locale.getDefault().getCountry())) {
                value += 2;
            }
            // Because the comparison is strict and maxInt starts at 0, the earliest of equally
            // scored widgets wins, and when every score is 0 the method returns null.
            if (value > maxInt) {
                maxWidget = widget;
                maxInt = value;
            }
        }
        return maxWidget;
    }

    /**
     * Keeps only stickers of type "example" whose language equals the argument or is "int",
     * collected into a new list that is empty when stickers is null. A sticker with a null type or
     * language throws.
     */
    public List<Sticker> getExamples(String language) {
        List<Sticker> examples = new ArrayList<>();
        if (stickers == null) {
            return examples;
        }
        for (Sticker sticker : stickers) {
            if (!sticker.getType().equals("example")) {
                continue;
            }
            if (sticker.getLanguage().equals(language)) {
                examples.add(sticker);
                continue;
            }
            if (sticker.getLanguage().equals("int")) {
                examples.add(sticker);
            }
        }
        // we will sort by size, more means more close to wanted language
        Collections.sort(examples, (o1, o2) -> {
            int size1 = languageSize(o1.getLanguage(), language);
            int size2 = languageSize(o2.getLanguage(), language);
            // Comparing size2 against size1 puts the highest rank first, so exact matches (3) come
            // before "int" ones (2); Collections.sort is stable, so stickers of equal rank keep
            // their pack order.
            return Integer.compare(size2, size1);
        });
        return examples;
    }

    /**
     * Returns 3 when len equals wanted, 2 when len is "int", and 1 otherwise; with wanted "int"
     * and len "int" the result is 3, because equality is checked first. A null wanted throws, and
     * so does a null len when wanted is not null.
     */
    public static int languageSize(String len, String wanted) {
        if (wanted.equals(len)) {
            return 3;
        } else if (len.equals("int")) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Goes through each pack's getStickers, so only template or untyped stickers count, and it
     * skips stickers whose image link is null or the literal "undefined". The result is a new list
     * in pack order.
     */
    public static List<Sticker> getAllOwnedStickers(PacksResponse pack) {
        List<Sticker> allOwnedStickers = new ArrayList<>();
        for (Pack ownedPack : pack.getPacks()) {
            if (ownedPack.getStickers() == null) {
                continue;
            }
            for (Sticker sticker : ownedPack.getStickers()) {
                if (sticker.getImageLink() != null && !sticker.getImageLink().equals("undefined")) {
                    allOwnedStickers.add(sticker);
                }
            }
        }
        return allOwnedStickers;
    }

    /**
     * Returns a new list, never null, holding only stickers whose type is "template" or empty; a
     * sticker with a null type throws.
     */
    public List<Sticker> getStickers() {
        List<Sticker> stickerList = new ArrayList<>();
        if (stickers == null) {
            return stickerList;
        }
        for (Sticker sticker : stickers) {
            if (sticker.getType().equals("template") || sticker.getType().equals("")) {
                stickerList.add(sticker);
            }
        }
        return stickerList;
    }

    /**
     * Returns the stored list itself, unfiltered and possibly null, unlike getStickers.
     */
    public List<Sticker> getAllStickers() {
        return stickers;
    }

    private int id;

    private List<Sticker> stickers;

    private String name;

    private String image_link;

    private String createdAt;

    private String updatedAt;
    private float price;
    /**
     * Boxed, so the order is null until set rather than zero.
     */
    private Integer order;
    private String merchant_link;

    private String merchant_button_text;

    private String type;

    private List<Widget> widgets;

    public Pack(int id) {
        this.id = id;
    }

    public Pack() {
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getOrder() {
        return this.order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * Implements ImageUrlInterface by returning the pack's image_link.
     */
    @Override
    public String getImageLink() {
        return this.image_link;
    }

    public void setImageLink(String image_link) {
        this.image_link = image_link;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public float getPrice() {
        return this.price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /**
     * Reads merchant_link under a shorter name; setLink writes the same field.
     */
    public String getLink() {
        return this.merchant_link;
    }

    public void setLink(String link) {
        this.merchant_link = link;
    }

    public String getMerchant_button_text() {
        return this.merchant_button_text;
    }

    public void setMerchant_button_text(String merchantButtonText) {
        this.merchant_button_text = merchantButtonText;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Widget> getWidgets() {
        return this.widgets;
    }

    public void setWidgets(List<Widget> widgets) {
        this.widgets = widgets;
    }

    public void setStickers(List<Sticker> list) {
        this.stickers = list;
    }

    /**
     * Shows whole prices without a decimal point: 3.0 gives "3" and 2.99 gives "2.99", because the
     * truncated int equals price only when there is no fraction.
     */
    public String getDisplayPrice() {
        int roundPrice = (int) price;
        if (roundPrice == price) {
            return String.valueOf(roundPrice);
        }
        return "" + price;
    }
}
