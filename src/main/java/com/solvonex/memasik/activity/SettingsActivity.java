/*
 * Hosts settings screens in a navigation host fragment and connects the toolbar to its
 * NavController, so up navigation follows the graph. A separate title view, not the toolbar, shows
 * the text passed to setToolbarTitle.
 */
package com.solvonex.memasik.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.solvonex.memasik.R;

public class SettingsActivity extends BaseMediaActivity {

    private TextView titleView;
    private AppBarConfiguration appBarConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        NavController navController =
                ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
        // Built from the whole graph, so only its start destination counts as top level and shows
        // no up arrow.
        appBarConfig = new AppBarConfiguration.Builder(navController.getGraph()).build();
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfig);
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            onBackPressed();
        });
        titleView = findViewById(R.id.title);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController =
                Navigation.findNavController(this, R.id.nav_host_fragment);
        // navigateUp returns false at the top-level destination, and the activity's default up
        // handling runs instead.
        return NavigationUI.navigateUp(navController, appBarConfig) ||
                super.onSupportNavigateUp();
    }

    /**
     * titleView is looked up in onCreate, so this works only after onCreate has run.
     */
    public void setToolbarTitle(String title) {
        titleView.setText(title);
    }

}
