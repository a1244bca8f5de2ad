package com.solvonex.memasik.api.response;

/**
 * A nickname check answer: status "available" or "taken".
 */
public class StatusResponse {
    private String status;

    public String getStatus() { return status; }
}
