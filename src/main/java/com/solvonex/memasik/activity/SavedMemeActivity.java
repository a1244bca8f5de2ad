/*
 * Shows saved memes in a ViewPager with an Editor page of saved images and, when the "type" extra
 * is 0, a Post page of favorite posts, and lets the user share or delete the selected item.
 * Selection is read from the pager's fragments, and currentTab, kept current by the page listener,
 * decides which page a button acts on. Deletion depends on the Android version: on 10 and up
 * images are removed through the content resolver on a worker thread, with the user's consent
 * asked through resultLauncher when refused, while older versions confirm in a dialog and delete
 * the file directly. Each successful path ends with a progress spinner and a SAVED_UPDATE message
 * whose value is the deleted item's page index (0 Editor, 1 Post).
 */
package com.solvonex.memasik.activity;

import android.app.RecoverableSecurityException;
import android.content.Intent;
import android.content.IntentSender;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.viewpager.widget.ViewPager;

import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.SavedMemesPagerAdapter;
import com.solvonex.memasik.fragment.SavedPostsFragment;
import com.solvonex.memasik.view.TabView;

import java.io.File;
import java.util.Collections;

import storage.AppPreferences;
import app.api.mapper.Dialogs;

public class SavedMemeActivity extends BaseMediaActivity {
    TabView tabView;
    AppPreferences prefs;
    SavedMemesPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private int currentTab;
    private int type;
    /**
     * Content URI of the image being deleted, kept so onDeleteResult can repeat the delete after
     * the user grants access on Android 10.
     */
    private String pendingUri;
    /**
     * Launches the system consent dialog raised in deleteMediaUri; the user's answer is handled in
     * onDeleteResult.
     */
    private ActivityResultLauncher<IntentSenderRequest> resultLauncher;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When request 5 succeeds and the inherited signInRequestCode is 4312, the post screen is
        // opened again with the currently selected image.
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                if (signInRequestCode == 4312) {
                    openPostWithImage(getSelectedImagePath());
                }
            }
        }

        // Request 342 is the PostActivity started by openPostWithImage; when it succeeds, its
        // result is passed back to this activity's caller and this screen closes.
        if (requestCode == 342) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_meme);
        setupProgress(findViewById(R.id.saved_memes_root));
        View backButton = findViewById(R.id.saved_back);
        View deleteButton = findViewById(R.id.saved_trash);
        tabView = findViewById(R.id.memes_tabview);
        viewPager = findViewById(R.id.memes_view_pager);
        // A missing extra defaults to 0, the two-page mode; any other value gives a single Editor
        // page and hides sharing.
        type = getIntent().getIntExtra("type", 0);
        View shareButton = findViewById(R.id.saved_share);
        prefs = new AppPreferences(this);
        // Registered here because registerForActivityResult must be called before the activity is
        // started.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
            onDeleteResult(result);
        });
        backButton.setOnClickListener(v -> {
            onBackPressed();
        });
        if (type == 0) {
            tabView.setTabs(getString(R.string.Editor), getResources().getString(R.string.Post));
        } else {
            tabView.setTabs(getString(R.string.Editor));
        }
        tabView.selectTab(0);
        tabView.setupPager(viewPager);
        // The page count comes from the tabs just set, so the adapter and the TabView agree for
        // either type.
        pagerAdapter = new SavedMemesPagerAdapter(getSupportFragmentManager(), tabView.getSize(), type);
        viewPager.setAdapter(pagerAdapter);
        // Both callbacks write currentTab; onPageScrolled reports the leftmost visible page, so
        // while swiping from page 1 back to 0 currentTab already reads 0.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float offset, int px) {
                currentTab = position;
            }
        });
        if (type == 1) {
            shareButton.setVisibility(View.GONE);
        }
        shareButton.setOnClickListener(v -> {
            // Page 0 needs a selected image path (empty means none) before opening the post
            // editor; page 1 opens post details only for a positive post id.
            if (currentTab == 0) {
                if (!getSelectedImagePath().equals("")) {
                    openPostWithImage(getSelectedImagePath());
                } else {
                    Toast.makeText(this, getString(R.string.need_select_image), Toast.LENGTH_LONG).show();
                }
            } else if (currentTab == 1 && getSelectedPostId() > 0) {
                startActivity(new Intent(this, PostDetailsActivity.class)
                        .putExtra("post_id", getSelectedPostId()));
            }
        });
        deleteButton.setOnClickListener(v -> {
            onDeleteClicked(v);
        });
    }

    private void openPostWithImage(String path) {
        startActivityForResult(new Intent(this, PostActivity.class)
                .putExtra("image", path), 342);
    }

    private void onDeleteClicked(View v) {
        // On Android 10+ an Editor image is deleted at once through the resolver with no
        // confirmation dialog here, and any system consent dialog comes from deleteMediaUri; posts
        // still get a yes dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (currentTab == 0) {
                if (getSelectedImagePath().isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.Select_one_field), Toast.LENGTH_LONG).show();
                    return;
                }
                pendingUri = getSelectedImagePath();
                deleteUriAsync(getSelectedImagePath());
            } else if (currentTab == 1) {
                Dialogs.showYesDialog(this, getResources().getString(R.string.are_you_sure_to_delete_mem),
                        (v2) -> onDeletePostConfirmed(v2), (v3) -> {
                        });
            }
        } else {
            // Below Android 10 both pages go through the dialog, and onDeleteConfirmed reads
            // currentTab again to choose between file and post deletion.
            Dialogs.showYesDialog(this, getResources().getString(R.string.are_you_sure_to_delete_mem),
                    (v2) -> onDeleteConfirmed(v2), (v3) -> {
                    });
        }

    }

    private void onDeleteResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // Only on Android 10 does consent from a RecoverableSecurityException merely grant
            // access, so the delete has to be repeated; on 11+ approving the createDeleteRequest
            // dialog removes the item itself.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                deleteUriAsync(pendingUri);
            }
            // The Editor page refresh waits 500 ms behind the progress spinner.
            showProgress();
            new Handler().postDelayed(this::notifyEditorDeletedAfterPermission, 500L);
        } else {
            Toast.makeText(this, getResources().getString(R.string.Error_str), Toast.LENGTH_LONG).show();
        }
    }

    private void onDeletePostConfirmed(Boolean v) {
        // A negative id means no post is selected; getSelectedPostId returns -1 when there is no
        // pager.
        if (getSelectedPostId() < 0) {
            Toast.makeText(this, getResources().getString(R.string.Select_one_field), Toast.LENGTH_LONG).show();
        } else {
            // removeFavoritePost reports success as a boolean, and only on success is the Post
            // page refreshed.
            if (prefs.removeFavoritePost(getSelectedPostId())) {
                showProgress();
                new Handler().postDelayed(this::notifyPostDeletedAfterPermission, 500L);
            } else {
                Toast.makeText(this, getResources().getString(R.string.Error_str), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onDeleteConfirmed(Boolean v) {
        if (currentTab == 0) {
            if (getSelectedImagePath().isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.Select_one_field), Toast.LENGTH_LONG).show();
            } else {
                File file = new File(getSelectedImagePath());
                boolean deleted = file.delete();
                // The scan broadcast goes out whether or not the delete succeeded, so the media
                // store re-checks the path either way.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                if (deleted) {
                    showProgress();
                    new Handler().postDelayed(this::notifyEditorDeleted, 500L);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.Error_str), Toast.LENGTH_LONG).show();
                }
            }
        } else if (currentTab == 1) {
            if (getSelectedPostId() < 0) {
                Toast.makeText(this, getResources().getString(R.string.Select_one_field), Toast.LENGTH_LONG).show();
            } else {
                if (prefs.removeFavoritePost(getSelectedPostId())) {
                    showProgress();
                    new Handler().postDelayed(this::notifyPostDeleted, 500L);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.Error_str), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fetches the Post page fragment (index 1) through the adapter and reads its selected id, or
     * returns -1 before the pager is set; the cast requires that page to be a SavedPostsFragment.
     */
    private int getSelectedPostId() {
        if (viewPager == null) return -1;
        return ((SavedPostsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).getSelectedPostId();
    }

    /**
     * Same lookup for the Editor page (index 0), returning its selected path or URI; an empty
     * string means nothing is selected or there is no pager.
     */
    private String getSelectedImagePath() {
        if (viewPager == null) return "";
        return ((SavedPostsFragment) viewPager.getAdapter().instantiateItem(viewPager, 0)).getSelectedUri();
    }

    /**
     * Same steps as notifyPostDeleted: sends SAVED_UPDATE with the Post page index 1 and hides the
     * spinner.
     */
    private void notifyPostDeletedAfterPermission() {
        sendMessage("SAVED_UPDATE", 1);
        hideProgress();
    }

    private void notifyPostDeleted() {
        sendMessage("SAVED_UPDATE", 1);
        hideProgress();
    }

    /**
     * Used after a consent-based delete; sends the Editor page index 0.
     */
    private void notifyEditorDeletedAfterPermission() {
        sendMessage("SAVED_UPDATE", 0);
        hideProgress();
    }

    /**
     * Runs on the worker thread from deleteUriAsync; a delete that goes through refreshes the
     * Editor tab on the UI thread. If the resolver refuses, Android 11+ asks the
     * user through createDeleteRequest and Android 10 through the RecoverableSecurityException's
     * action; both answers arrive in onDeleteResult.
     */
    private void deleteMediaUri(String image) {
        try {
            getContentResolver().delete(Uri.parse(image), null, null);
            runOnUiThread(this::notifyEditorDeleted);
        } catch (SecurityException securityException) {
            // Under scoped storage the user has to confirm deleting media the app does not own
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                IntentSender intentSender = MediaStore
                        .createDeleteRequest(getContentResolver(), Collections.singletonList(Uri.parse(image)))
                        .getIntentSender();
                resultLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (securityException instanceof RecoverableSecurityException) {
                    IntentSender intentSender = ((RecoverableSecurityException) securityException)
                            .getUserAction().getActionIntent().getIntentSender();
                    resultLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
                } else {
                    runOnUiThread(new ErrorRetryTask(this));
                }
            }
        } finally {
            // The finally block runs after success, a consent request or a failure alike, so the
            // media scanner revisits the path on every call.
            MediaScannerConnection.scanFile(this, new String[]{image}, null, null);
        }
    }

    /**
     * The worker thread reaches this only through runOnUiThread, so its UI calls do not run on the
     * worker thread.
     */
    private void notifyEditorDeleted() {
        sendMessage("SAVED_UPDATE", 0);
        hideProgress();
    }

    /**
     * Each call starts its own thread so the resolver delete does not block the UI thread;
     * deleteMediaUri hands its outcome back through runOnUiThread or resultLauncher.
     */
    private void deleteUriAsync(String image) {
        new Thread(() -> deleteMediaUri(image)).start();
    }
}
