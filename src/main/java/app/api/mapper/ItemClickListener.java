/*
 * Callback receiving a clicked item together with its position.
 */
package app.api.mapper;

public interface ItemClickListener<T> {

  void onItemClick(T data, int position);
}
