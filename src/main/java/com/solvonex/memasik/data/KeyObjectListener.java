/*
 * Callback interface that receives a string key and an untyped object.
 */
package com.solvonex.memasik.data;

public interface KeyObjectListener {
    void onMessage(String key, Object object);
}
