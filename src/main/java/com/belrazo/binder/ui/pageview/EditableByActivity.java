/*
 * Runs a screen where the user picks who may edit a binder page, with two radio buttons standing
 * for editor type 0 and 10. createIntent packs the page into a parcelable value object under one
 * extra key, and onCreate unpacks it and checks the button matching the page's current type. Each
 * change of the radio selection rebuilds the options menu, and that rebuild enables Save only when
 * the selection differs from the stored type. Save sends the chosen type through a PageController
 * bound to the page. It closes the screen on success and offers a retry dialog on error.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.callback.BinderRequests;
import app.callback.Callback;
import app.callback.PageController;

/**
 * Lets the user choose the editor type of a page.
 */
public class EditableByActivity extends BaseActivity2 {
    private static final String TAG = "EditableByActivity";
    /**
     * createIntent and parsePage must use this same key, or the page arrives as null.
     */
    private static final String EXTRA_BINDER_PAGE = "BinderPageVO";

    private Toolbar toolbar;
    /**
     * Stays null when the intent carries no page; every later step checks for that.
     */
    private PageEntity page;
    private RadioGroup radioGroup;
    private AppCompatRadioButton allRadioButton;
    private AppCompatRadioButton internalOnlyRadioButton;
    private MenuItem saveMenuItem;

    /**
     * Returns null when the extra is missing, so the screen opens with no radio preselected and
     * Save stays disabled.
     */
    private PageEntity parsePage(Intent intent) {
        BinderPageVO vo = (BinderPageVO)Parcels.unwrap(intent.getParcelableExtra(EXTRA_BINDER_PAGE));
        if (vo != null) {
            return vo.toBinderPage();
        }
        return null;
    }

    /**
     * Dismiss only closes the dialog and leaves the screen open; Retry runs the whole save again
     * with the current radio selection.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new ColoredAlertDialogBuilder(this);
        builder.setTitle(R.string.Something_went_wrong)
            .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        builder.setNegativeButton(R.string.Dismiss, null)
            .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performSave();
                }
            }).show();
    }

    @NonNull
    public static Intent createIntent(@NonNull Context context, BinderPage page) {
        Intent intent = new Intent(context, EditableByActivity.class);
        // Starting an activity from a non-activity context such as the Application requires a new
        // task, so the flag is only added in that case.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        BinderPageVO vo = new BinderPageVO();
        vo.copyFrom(page);
        intent.putExtra(EXTRA_BINDER_PAGE, Parcels.wrap(vo));
        return intent;
    }

    private void performSave() {
        Log.d(TAG, "performSave: ");
        // Without a page there is nothing to update, so the screen just closes.
        if (page == null) {
            Log.w(TAG, "performSave: invalid page!");
            finish();
            return;
        }
        BinderRequests ctrl = new PageController();
        ctrl.bindListener(page, null);
        // Any id other than rb_all maps to 10, including -1 when no button is checked.
        int editorType = radioGroup.getCheckedRadioButtonId() == R.id.rb_all ? 0 : 10;
        // The chosen type goes to the controller's deletePage call; the screen finishes only on
        // success, so a failed request leaves the selection in place for Retry.
        ctrl.deletePage(editorType, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "updateEditorType: success");
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "updateEditorType: errorCode={}, message={}",
                    errorCode, errorMessage);
                showErrorDialog();
            }

        });
    }

    /**
     * The menu may not be inflated yet, so the call does nothing while saveMenuItem is null.
     */
    private void updateSaveMenuItem(boolean enabled) {
        if (saveMenuItem != null) {
            SpannableString spannableTitle = new SpannableString(getString(R.string.Save));
            ForegroundColorSpan span;
            if (enabled) {
                // The title is recolored and not just disabled, so the disabled state is visible;
                // a missing theme attribute falls back to transparent.
                int color = MaterialColors.getColor(this, R.attr.colorPrimary, Color.TRANSPARENT);
                span = new ForegroundColorSpan(color);
            } else {
                int color = MaterialColors.getColor(this, R.attr.colorOnDisabled, Color.TRANSPARENT);
                span = new ForegroundColorSpan(color);
            }
            // The span covers the whole title, from 0 to its length.
            spannableTitle.setSpan(span, 0, spannableTitle.length(), 0);
            saveMenuItem.setTitle(spannableTitle);
            saveMenuItem.setEnabled(enabled);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_editable_by);

        // Step 1: set the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Step 2: init the states before constructing the options menu.
        if (getIntent() != null) {
            // The page is parsed before the radio buttons are set, because setting them fires the
            // listener that rebuilds the menu, and that rebuild reads page.
            page = parsePage(getIntent());
        }

        radioGroup = (RadioGroup)findViewById(R.id.group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Forces onCreateOptionsMenu to run again, which recomputes whether Save is
                // enabled for the new selection.
                invalidateOptionsMenu();
            }
        });
        allRadioButton = (AppCompatRadioButton)findViewById(R.id.rb_all);
        internalOnlyRadioButton = (AppCompatRadioButton)findViewById(R.id.rb_internal_only);
        if (page != null) {
            allRadioButton.setChecked(page.getEditorType() == 0);
            internalOnlyRadioButton.setChecked(page.getEditorType() == 10);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // For example, a stored type of 10 with rb_all checked gives changed = true and a
        // primary-colored Save; rechecking rb_internal_only returns it to false.
        boolean changed = false; // enable the save menu only when the editor type is changed.
        if (page != null) {
            int oldEditorType = page.getEditorType();
            int id = radioGroup.getCheckedRadioButtonId();
            if (id == R.id.rb_all) {
                if (oldEditorType != 0) {
                    changed = true;
                }
            } else if (id == R.id.rb_internal_only) {
                if (oldEditorType != 10) {
                    changed = true;
                }
            }
        }
        Log.d(TAG, "onCreateOptionsMenu: changed={}", changed);
        getMenuInflater().inflate(R.menu.menu_editable_by2, menu);
        saveMenuItem = menu.findItem(R.id.mi_save);
        updateSaveMenuItem(changed);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mi_save) {
            performSave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
