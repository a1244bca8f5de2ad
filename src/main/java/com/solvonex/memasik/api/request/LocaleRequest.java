/*
 * Pairs a language with a country, both stored in private fields only through the constructor.
 */
package com.solvonex.memasik.api.request;

public class LocaleRequest {
    private String language;
    private String country;

    public LocaleRequest(String language, String country) {
        this.language = language;
        this.country = country;
    }
}
