/*
 * Holds one image item with an id, type, language and image, preview and video links. Through
 * ImageUrlInterface, its getImageLink serves as an image source.
 */
package com.solvonex.memasik.api.response;

import com.solvonex.memasik.data.ImageUrlInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A sticker of a pack, or a saved meme (image or video link).
 */
public class Sticker implements Serializable, ImageUrlInterface {
    private int id;
    private String type;
    private String language;
    private String image_link;
    private String preview_link;
    private String video_link;

    /**
     * Type, language and preview link stay null with this constructor.
     */
    public Sticker(int id, String imageLink, String videoLink) {
        this.id = id;
        this.image_link = imageLink;
        this.video_link = videoLink;
    }

    /** One sticker for each image path, numbered in order. */
    public static List<Sticker> convertToStickers(List<String> links) {
        List<Sticker> stickers = new ArrayList<>();
        // Ids are list indexes, so three paths give stickers 0, 1 and 2, each without a video
        // link. An empty list gives an empty result.
        for (int i = 0; i < links.size(); i++) {
            stickers.add(new Sticker(i, links.get(i), null));
        }
        return stickers;
    }

    public int getId() { return id; }
    public String getType() { return type; }
    public String getLanguage() { return language; }
    @Override
    public String getImageLink() { return image_link; }
    public String getPreviewLink() { return preview_link; }
    public String getVideoLink() { return video_link; }
}
