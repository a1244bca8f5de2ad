package com.solvonex.memasik.api.response;

/**
 * A post language offered beside the app's own ones.
 */
public class ExtraLanguage {
    private String language;
    private String label;

    public String getLanguage() { return language; }
    public String getLabel() { return label; }
}
