package com.solvonex.memasik.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.solvonex.memasik.R;
import com.solvonex.memasik.fragment.LoginFragment;
import com.solvonex.memasik.fragment.ShopFragment;

/**
 * Hosts a single fragment chosen by the "fragment" intent extra.
 */
public class SingleFragmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        // The value is used both to pick the fragment and as its fragment tag.
        String name = getIntent().getStringExtra("fragment");

        Fragment fragment = null;
        // Any other name leaves fragment null, and the activity closes.
        switch (name) {
            case "signIn":
                try {
                    fragment = LoginFragment.class.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
                break;
            case "shop":
                try {
                    fragment = ShopFragment.class.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
                break;
        }

        if (fragment != null) {
            // All intent extras, including "fragment", are passed on as the fragment's arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.single_fragment_content_frame, fragment, name).commit();
        } else
            finish();
    }

    /**
     * LoginFragment starts the sign-in screen from this host under 132; once signed in, the sign-in
     * host goes back to its caller with RESULT_OK, and the shop drops the login page that its prompt
     * put over it and shows the signed-in account.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 132 || resultCode != RESULT_OK) return;
        if ("signIn".equals(getIntent().getStringExtra("fragment"))) done();
        else {
            Fragment login = getSupportFragmentManager().findFragmentById(R.id.single_fragment_content_frame);
            if (login instanceof LoginFragment) getSupportFragmentManager().beginTransaction().remove(login).commit();
            sendMessage("update_ui");
        }
    }
}
