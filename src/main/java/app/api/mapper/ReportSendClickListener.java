/*
 * Forwards a tap on the report dialog's send button to Dialogs.submitReportChoice, passing on the
 * seven reason buttons, the free-text field, the dialog, the host screen, the report details and
 * the callback, all fixed when the listener is built.
 */
package app.api.mapper;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.solvonex.memasik.activity.BaseMediaActivity;

/**
 * The report dialog's send button: hands the chosen reason to Dialogs.submitReportChoice.
 */
final class ReportSendClickListener implements View.OnClickListener {
    /**
     * The reason buttons are handed on in the order rb1, rb2, rb3, rb4, rb0, rb5, rb6, the same
     * order the constructor takes them; keep both in step with submitReportChoice's parameters.
     */
    private final RadioButton rb1, rb2, rb3, rb4, rb0, rb5, rb6;
    private final Dialog dialog;
    private final BaseMediaActivity activity;
    private final EditText otherText;
    private final int mode;
    private final String id;
    private final int kind;
    private final ResponseCallback callback;

    ReportSendClickListener(RadioButton rb1, RadioButton rb2, RadioButton rb3, RadioButton rb4, RadioButton rb0,
                            RadioButton rb5, RadioButton rb6, Dialog dialog, BaseMediaActivity activity, EditText otherText,
                            int mode, String id, int kind, ResponseCallback callback) {
        this.rb1 = rb1;
        this.rb2 = rb2;
        this.rb3 = rb3;
        this.rb4 = rb4;
        this.rb0 = rb0;
        this.rb5 = rb5;
        this.rb6 = rb6;
        this.dialog = dialog;
        this.activity = activity;
        this.otherText = otherText;
        this.mode = mode;
        this.id = id;
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // The tapped view goes last, after every value captured at construction.
        Dialogs.submitReportChoice(rb1, rb2, rb3, rb4, rb0, rb5, rb6, dialog, activity, otherText, mode, id, kind, callback, v);
    }
}
