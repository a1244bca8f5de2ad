/*
 * Turns a Volley request error into a long toast message. Connection failures and timeouts are
 * matched by exception type first. Other errors are mapped by HTTP status code when a network
 * response is present.
 */
package app.api.mapper;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.solvonex.memasik.R;

public abstract class NetworkErrorHandler {

    public static void showErrorToast(Context context, VolleyError error) {

        if(error != null) {

            // Volley's NoConnectionError extends NetworkError, so it also gets the no-internet
            // message.
            if (error instanceof NetworkError) {
                Toast.makeText(context, context.getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
            }
            else if (error instanceof TimeoutError ) {
                Toast.makeText(context, context.getResources().getString(R.string.Request_timout), Toast.LENGTH_LONG).show();
            }
            else {
                // Status codes other than 403, 500, 408 and 429, and errors without a network
                // response, show no toast at all.
                if(error.networkResponse != null) {

                    switch (error.networkResponse.statusCode) {
                        case 403:
                            Toast.makeText(context, context.getResources().getString(R.string.Access_denied), Toast.LENGTH_LONG).show();
                            break;
                        case 500:
                            Toast.makeText(context, context.getResources().getString(R.string.Server_do_not_response), Toast.LENGTH_LONG).show();
                            break;
                        case 408:
                        case 429:
                            // 408 request timeout
                            // 429 too many requests within too short a time
                            Toast.makeText(context, context.getResources().getString(R.string.Request_timout), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        }
    }
}
