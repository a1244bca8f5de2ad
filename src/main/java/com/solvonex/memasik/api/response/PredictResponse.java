package com.solvonex.memasik.api.response;

/**
 * The place in the top feed that a promotion would reach.
 */
public class PredictResponse {
    private int predicted_place;

    public int getPredicted_place() { return predicted_place; }
}
