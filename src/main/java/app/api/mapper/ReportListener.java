/*
 * Handles the result of a post report sent by submitReport in mode 0. It hides progress on success
 * and on error. Success toasts that the report was submitted, with no callback. On error, the
 * "already_reported" code gets a dedicated toast and other failures go to NetworkErrorHandler,
 * both only while the activity is not finishing.
 */
package app.api.mapper;

import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.BaseMediaActivity;
import com.solvonex.memasik.api.LogListener;

class ReportListener extends LogListener {

    final BaseMediaActivity activity;

    @Override
    public void error(VolleyError error, String code) {

        if(!activity.isFinishing() && error!=null) {
            String errorCode = LogListener.getErrorCode(error);
            if(errorCode!=null){
                if (!errorCode.equals("already_reported")) {
                    NetworkErrorHandler.showErrorToast(activity, error);
                } else {
                    Toast.makeText(activity, R.string.report_error, Toast.LENGTH_LONG).show();
                }
            }else{
                NetworkErrorHandler.showErrorToast(activity, error);
            }
        }
        activity.hideProgress();
    }

    @Override
    public void response(Object response) {
        // The untyped response is cast to String and passed to the typed overload.
        response((String) response);
    }

    public void response(String s) {
        activity.hideProgress();
        if (!activity.isFinishing()) {
            Toast.makeText(activity, activity.getResources().getString(R.string.Report_Submitted), Toast.LENGTH_LONG).show();
        }
    }

    ReportListener(Class cls, BaseMediaActivity activity) {
        super(cls);
        this.activity = activity;
    }
}
