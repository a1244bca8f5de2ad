/*
 * Wraps one MessagesResponse under dialog, which can only be read through its getter.
 */
package com.solvonex.memasik.api.response;

public class MessagesDialogResponse {
    private MessagesResponse dialog;

    public MessagesResponse getDialog() {
        return dialog;
    }
}
