/*
 * Lets the user edit a post's tags as removable chips, capped at ten, and then sends the tag
 * phrases to the server. The starting tags come from the "post" intent extra, or from a
 * post-details request when that extra carries no tags. Each edit of the input requests
 * suggestions, and typing a trailing space turns the typed word into a tag, as does picking a
 * suggestion. selectedTags holds what gets saved: addChip and removeTag keep it in step with the
 * chips, and updateInputVisibility hides the input whenever ten tags are selected.
 */
package com.solvonex.memasik.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.AutoSuggestAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.request.PostRequest;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.PostN;
import com.solvonex.memasik.api.response.PostTag;
import com.solvonex.memasik.api.response.TagResponseN;

import java.util.ArrayList;

import app.api.mapper.KeyboardUtils;
import mapper.PostResponseParser;

public class EditTagsActivity extends BaseActivity {

    private AutoCompleteTextView tagInput;
    private FlexboxLayout tagLayout;
    private AutoSuggestAdapter suggestAdapter;
    /**
     * Mirrors the chips shown. It is created in onCreate, so addChip cannot run before that point.
     */
    private ArrayList selectedTags;
    private ArrayList<PostTag> suggestedTags;
    /**
     * Tags the screen starts with: set from the intent extra in onCreate, or from getPost's
     * response when the extra had none.
     */
    private ArrayList<PostTag> initialTags;
    private int postId;
    /**
     * Text length just before each edit, set in beforeTextChanged, so onTextChanged can tell a
     * newly typed space from text that was shortened.
     */
    private int previousLength;
    private TextView saveButton;
    private View contentView;

    /**
     * Fetches the post, maps it with the account id through toPostForAuthor, and adds a chip for
     * each of its tags. The content is shown after any successful response, even when mapping
     * yields null; an error only hides the progress.
     */
    private void getPost() {
        if (getRequestManager() != null) {
            showProgress();
            getRequestManager().postDetails(prefs.getAccount().getToken(), postId, new LogListener<PostN>(PostN.class) {
                @Override
                public void response(PostN post) {
                    hideProgress();
                    PostResponseParser mapper = new PostResponseParser(prefs.getAccount().getId());
                    Post postData = mapper.toPostForAuthor(post);
                    if (postData != null) {
                        if (postData.getTags() != null) {
                            initialTags = new ArrayList<>(postData.getTags());
                        }
                        if (initialTags != null) {
                            for (PostTag tag : initialTags) {
                                addChip(tag, tagLayout);
                            }
                        }
                    }
                    contentView.setVisibility(View.VISIBLE);
                }

                @Override
                public void error(VolleyError error, String method) {
                    hideProgress();
                }
            });
        }
    }

    /**
     * Records the tag in selectedTags and then inserts its chip before the layout's current last
     * child, so chips keep their order ahead of that last view. The close icon removes this same
     * tag object and chip.
     */
    private void addChip(PostTag tag, FlexboxLayout flexboxLayout) {
        selectedTags.add(tag);
        final Chip chip = new Chip(this);
        chip.setText("#" + tag.getTagPhrase());
        ChipDrawable chipDrawable = (ChipDrawable) chip.getChipDrawable();
        chip.setChipBackgroundColorResource(R.color.background);
        chip.setCloseIconResource(R.drawable.ic_cross_tag);
        chip.setTextAppearance(this, R.style.ChipTextStyleAppearance);
        chip.setCloseIconVisible(true);
        chip.setClickable(false);
        chip.setCheckable(false);
        flexboxLayout.addView(chip, flexboxLayout.getChildCount() - 1);
        chip.setOnCloseIconClickListener((v) -> {
            removeTag(tag, flexboxLayout, chip, v);
        });
    }

    private void onSuggestionClicked(AdapterView<?> adapterView, View view, int pos, long id) {
        // pos indexes suggestedTags, the list last given to the adapter. A phrase already selected
        // just clears the input and returns early, and at ten tags a click only clears the input.
        if (suggestedTags.size() > 0 && selectedTags.size() < 10) {
            final PostTag tag = suggestedTags.get(pos);
            ArrayList<PostTag> tags = selectedTags;
            for (PostTag postTag : tags) {
                if (postTag.getTagPhrase().equals(tag.getTagPhrase())) {
                    tagInput.setText("");
                    return;
                }
            }
            addChip(suggestedTags.get(pos), tagLayout);
        }
        updateInputVisibility();
        tagInput.setText("");

    }

    /**
     * Ten is the cap: at or above it the input is hidden and the keyboard closed, and below it the
     * input is shown again.
     */
    private void updateInputVisibility() {
        if (selectedTags.size() >= 10) {
            tagInput.setVisibility(View.GONE);
            KeyboardUtils.hideSoftInput(tagInput);
        } else {
            tagInput.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exact, case-sensitive comparison against each selected phrase.
     */
    private boolean isTagSelected(String phrase) {
        for (PostTag postTag : (ArrayList<PostTag>) selectedTags) {
            if (postTag.getTagPhrase().equals(phrase)) {
                return true;
            }
        }
        return false;
    }

    private void removeTag(PostTag tag, FlexboxLayout flexboxLayout, Chip chip, View view) {
        // Removes the tag bound to this chip, then re-checks visibility because the count may have
        // dropped below ten.
        selectedTags.remove(tag);
        flexboxLayout.removeView(chip);
        updateInputVisibility();
    }

    /**
     * Sends only the phrases of the selected tags, so ids (including -1 on custom tags) are not
     * sent. Success returns RESULT_OK and closes the screen; a failure hides the progress and
     * keeps the screen open.
     */
    private void saveTags() {
        if (getRequestManager() != null && prefs.getAccount() != null) {
            showProgress();
            ArrayList<String> tags = new ArrayList<>();
            for (PostTag tag : (ArrayList<PostTag>) selectedTags) {
                tags.add(tag.getTagPhrase());
            }
            PostRequest request = new PostRequest();
            request.setTags(tags);
            getRequestManager().updatePostTags(prefs.getAccount().getToken(), postId, request, new LogResponseListener() {
                @Override
                public void response(String response) {
                    hideProgress();
                    setResult(RESULT_OK);
                    finish();
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                    hideProgress();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags);
        contentView = findViewById(R.id.cl_content);
        if (getIntent() != null) {
            Post post = (Post) getIntent().getSerializableExtra("post");
            // The post's tags, when present, become the starting tags, and the content is shown at
            // once without a network fetch.
            if (post != null) {
                postId = post.getId();
                if (post.getTags() != null) {
                    initialTags = new ArrayList<>(post.getTags());
                    contentView.setVisibility(View.VISIBLE);
                }
            }
        }
        tagInput = findViewById(R.id.tv_tags);
        tagLayout = findViewById(R.id.flex_layout);
        saveButton = findViewById(R.id.tv_save);
        ((ImageView) findViewById(R.id.edit_back)).setOnClickListener((view) -> onBackPressed());
        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    String search = s.toString().toLowerCase().trim();
                    // A tag is committed only when the text grew and ends in a space. Typing "cat
                    // " after "cat" gives previousLength 3 and length 4, so search "cat" becomes a
                    // chip if it is new and under the cap. Any other edit takes the suggestion
                    // branch.
                    if (previousLength < s.length() && s.charAt(s.length() - 1) == ' ') {
                        if (!search.isEmpty() && selectedTags.size() < 10 && !isTagSelected(search)) {
                            PostTag tag = new PostTag();
                            tag.setTagPhrase(search);
                            addChip(tag, tagLayout);
                        }
                        updateInputVisibility();
                        // Clearing the field runs this watcher again with empty text. Since
                        // previousLength is now larger, that pass takes the suggestion branch with
                        // an empty search.
                        tagInput.setText("");
                    } else {
                        // Suggestions are requested for every edit, using the language of the
                        // saved post locale.
                        getRequestManager().getTags(prefs.getAccount().getToken(), search, prefs.getPostLocale().getLanguage(), new LogResponseListener() {
                            @Override
                            public void response(String response) {
                                TagResponseN tags = new Gson().fromJson(response, TagResponseN.class);
                                PostResponseParser mapper = new PostResponseParser(prefs.getAccount().getId());
                                ArrayList<PostTag> suggestedData = new ArrayList<>(mapper.toPostTags(tags));
                                suggestedTags.clear();
                                suggestedTags.addAll(suggestedData);
                                // When no suggestion matches the search ignoring case, the typed
                                // text is prepended as a custom tag with id -1. For example, "dog"
                                // against the suggestions "doge" and "dogs" puts "dog" first in
                                // the list.
                                boolean addNew = true;
                                for (PostTag tag : suggestedTags) {
                                    if (tag.getTagPhrase().toLowerCase().equals(search)) {
                                        addNew = false;
                                        break;
                                    }
                                }
                                if (addNew) {
                                    PostTag customTag = new PostTag();
                                    customTag.setTagPhrase(search);
                                    customTag.setId(-1L);
                                    suggestedTags.add(0, customTag);
                                }
                                suggestAdapter.setData(suggestedTags);
                                suggestAdapter.notifyDataSetChanged();
                            }
                        }, new LogErrorListener() {
                            @Override
                            protected void onResponse(VolleyError error) {

                            }
                        });
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Both lists are created only here, after the watcher is attached and just before the
        // initial chips are added, which need selectedTags to exist.
        suggestedTags = new ArrayList<>();
        selectedTags = new ArrayList<PostTag>();
        suggestAdapter = new AutoSuggestAdapter(this, R.layout.item_text);
        // A threshold of 0 lets the dropdown show for input of any length.
        tagInput.setThreshold(0);
        tagInput.setAdapter(suggestAdapter);
        if (initialTags != null) {
            for (PostTag tag : initialTags) {
                addChip(tag, tagLayout);
            }
        }
        tagInput.setOnItemClickListener((adapterView, view, pos, id) -> {
            onSuggestionClicked(adapterView, view, pos, id);
        });
        saveButton.setOnClickListener((view) -> {
            saveTags();
        });
        setupProgress((RelativeLayout) findViewById(R.id.content_frame));
        // Fetches the post only when the intent gave no starting tags.
        if (initialTags == null) {
            getPost();
        }

    }

}
