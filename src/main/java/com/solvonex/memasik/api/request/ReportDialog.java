/*
 * Report body that names a dialog by id, with a type and description, all set in the constructor.
 */
package com.solvonex.memasik.api.request;

public class ReportDialog {
    public int dialog_id;
    public String type;
    public String description;

    public ReportDialog(String type, String description, int dialog_id) {
        this.type = type;
        this.description = description;
        this.dialog_id = dialog_id;
    }
}
