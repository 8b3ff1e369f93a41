package app.textmessage;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.mepsdk.R;

import core.AppContext;
import binder.filedetail2.FileDetailFragment;
import app.binder.files.AbsFlowDetailsFragment;
import mention.MentionAdapter;
import app.position.PositionCommentFragment;
import todo.TodoDetailsFragment;
import app.util.MemberListUpdater;

public class TextMessageEditFragment extends BaseFragment {
    public final static String TAG = TextMessageEditFragment.class.getSimpleName();
    /**
     * Bound in onViewCreated and filled with the initial text there. submitEdit reads it back.
     */
    private AutoMentionedTextView textInput;

    private int editType = 2;
    /**
     * Borrowed from the target fragment in onCreate and can be null. The mention listeners check
     * for that.
     */
    private MentionAdapter mentionAdapter;

    public TextMessageEditFragment() {
    }

    private int getEditType() {
        // Falls back to 2, the text message detail, when the key is absent.
        return super.getArguments().containsKey("flow_edit_type") ? super.getArguments().getInt("flow_edit_type", 2) : 2;
    }

    private void submitEdit() {
        String newText = textInput.getText().toString();
        // Text that is empty or only whitespace, e.g. "   ", is ignored, and the screen stays
        // open.
        if (TextUtils.isEmpty(newText.trim())) {
            return;
        }
        // When StringUtils.equals holds for the new and initial text, the screen closes without submitting.
        if (org.apache.commons.lang3.StringUtils.equals(newText, getInitialText())) {
            DimenUtil.hideSoftKeyboard(getHostActivity(), textInput);
            onClose();
            return;
        }

        // Each branch casts the target to the type that matches the edit type. A target of another
        // type makes the cast throw.
        if (getEditType() == 3) {
            ((PositionCommentFragment) getTargetFragment()).updatePositionComment(newText);
        } else if (getEditType() == 4) {
            ((FileDetailFragment) getTargetFragment()).sendComment(newText);
        } else if (getEditType() == 5) {
            ((TodoDetailsFragment) getTargetFragment()).submitComment(newText);
        } else {
            ((TextMessageDetailFragment) getTargetFragment()).updateMessageText(newText);
        }

        // The keyboard is hidden before the fragment closes, the same as on the unchanged-text
        // path.
        DimenUtil.hideSoftKeyboard(getHostActivity(), textInput);
        onClose();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the target fragment, so a target that is not an AbsFlowDetailsFragment throws
        // here.
        mentionAdapter = ((AbsFlowDetailsFragment) getTargetFragment()).getMentionAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the items put in by super and the host, so Done is the only action.
        menu.clear();
        inflater.inflate(R.menu.menu_branding_text, menu);
        MenuItem item = menu.findItem(R.id.menu_item_text);

        String resMenu = AppContext.getString(R.string.Done);
        SpannableString spanString = new SpannableString(resMenu);
        // Colors the whole Done label with the theme's colorPrimary. The 0 is the fallback when
        // the attribute is missing.
        spanString.setSpan(new ForegroundColorSpan(MaterialColors.getColor(this.requireContext(), R.attr.colorPrimary, 0)), 0, spanString.length(), 0);
        item.setTitle(spanString);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item  ) {
        if (item.getItemId() == R.id.menu_item_text) {
            // Returns true so the Done selection is not passed on.
            submitEdit();
            return true;
        }
        return super.onOptionsItemSelected(item  );
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        final AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            Toolbar toolbar = root.findViewById(R.id.toolbar_message_flow_edit);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getHostActivity() != null) {
                        // Back leaves the screen without submitting the text.
                        getHostActivity().onBackPressed();
                    }
                }
            });
        }
        textInput = root.findViewById(R.id.et_name);
        // The same text submitEdit compares against, so closing with no change submits nothing.
        textInput.setText(getInitialText());
        //mention
        textInput.setAdapter(mentionAdapter);
        // Each query change filters the member list, and clearing a mention refreshes member names
        // in the adapter.
        textInput.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onQueryChanged(CharSequence query) {
                if (mentionAdapter != null) {
                    mentionAdapter.filterMembers(query.toString());
                }
            }

            @Override
            public void onMentionCleared() {
                if (mentionAdapter != null) {
                    MemberListUpdater.refreshMemberNames(mentionAdapter);
                }
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_message_flow_edit, container, false);
    }

    private String getInitialText() {
        // Defaults to "", so the result is never null.
        String text = super.getArguments().getString("flow_text_message", "");
        return text != null ? text : "";
    }

    protected void onClose() {
        // Closes through the host activity. Both the submit path and the unchanged-text path end
        // here.
        DimenUtil.closeFragment(getHostActivity());
    }
}
