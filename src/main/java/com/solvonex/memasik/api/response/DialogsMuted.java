/*
 * Serializable holder for a set of Integer dialog ids, so duplicate ids collapse; the set is null
 * until set.
 */
package com.solvonex.memasik.api.response;

import java.io.Serializable;
import java.util.Set;

public class DialogsMuted implements Serializable {
    private Set<Integer> dialogsIds;

    public Set<Integer> getDialogsIds() {
        return dialogsIds;
    }

    public void setDialogsIds(Set<Integer> dialogsIds) {
        this.dialogsIds = dialogsIds;
    }
}
