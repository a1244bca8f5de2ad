/*
 * Holds an event's type, asset id and search query as public fields, all set by the constructor.
 */
package com.solvonex.memasik.api.request;

public class Event {
    public Event(String type, String assetId, String query) {
        this.type = type;
        this.assetId = assetId;
        this.query = query;
    }

    public String type;
    public String assetId;
    public String query;
}
