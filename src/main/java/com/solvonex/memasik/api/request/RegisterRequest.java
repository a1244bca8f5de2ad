/*
 * Holds email addresses in a public list that starts out empty rather than null.
 */
package com.solvonex.memasik.api.request;

import java.util.ArrayList;
import java.util.List;

public class RegisterRequest {
    public List<String> emails;

    public RegisterRequest() {
        emails = new ArrayList<String>();
    }
}
