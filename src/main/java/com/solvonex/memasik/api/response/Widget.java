/*
 * Holds one merchant link of a sticker pack: the country and language it applies to, with its text
 * and link, each read by a plain getter.
 */
package com.solvonex.memasik.api.response;

import java.io.Serializable;

/**
 * A merchant link shown with a sticker pack.
 */
public class Widget implements Serializable {
    private String country;
    private String language;
    private String text;
    private String link;

    public String getCountry() { return country; }
    public String getLanguage() { return language; }
    public String getText() { return text; }
    public String getLink() { return link; }
}
