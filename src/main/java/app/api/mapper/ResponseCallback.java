package app.api.mapper;

public interface ResponseCallback {

  /**
   * MediaScanCallback passes the scanned file path as the response.
   */
  void onResponse(Object response);
}
