package app.api.mapper;

public interface ItemClickListener {

  /**
   * Called with the clicked item's data and its position.
   */
  void onItemClick(Object data, int position);
}
