/*
 * Report body that names a comment by id, with a type and description, all set in the constructor.
 */
package com.solvonex.memasik.api.request;

public class ReportComment {
    public int comment_id;
    public String type;
    public String description;

    public ReportComment(String type, String description, int comment_id) {
        this.type = type;
        this.description = description;
        this.comment_id = comment_id;
    }
}
