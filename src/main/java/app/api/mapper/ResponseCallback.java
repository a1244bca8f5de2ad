/*
 * Single-method callback that hands one result of type T to its listener.
 */
package app.api.mapper;

public interface ResponseCallback<T> {

  void onResponse(T response);
}
