/*
 * Declares one method that returns an image link as a string.
 */
package com.solvonex.memasik.data;

public interface ImageUrlInterface {
    public String getImageLink();
}
