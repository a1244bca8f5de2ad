/*
 * Report body with a type, a description and a post id; the two-argument constructor leaves
 * post_id at zero.
 */
package com.solvonex.memasik.api.request;

public class Report {
    public int post_id;
    public String type;
    public String description;

    public Report(String type, String description, int post_id) {
        this.type = type;
        this.description = description;
        this.post_id = post_id;
    }

    public Report(String type, String description) {
        this.type = type;
        this.description = description;
    }
}
