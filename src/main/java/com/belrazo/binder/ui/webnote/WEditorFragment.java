/*
 * Runs an HTML rich-text editor inside a WebView and returns the edited note to the screen that
 * launched it. The static start methods pack the action type, the initial HTML, the title and
 * optional folder, binder or page objects into fragment arguments. onCreate reads those arguments
 * into htmlContent, and onResume loads that HTML into the WebView, where the injected editor.js
 * runs. Toolbar buttons send commands to mx_editor.execCommand. The script calls back through the
 * HtmlEditor interface to report active formatting, keyboard state and the serialized HTML. When
 * Done is pressed, finishAfterSave makes the next saveHtml callback either write the note to the
 * cache directory and finish with RESULT_OK, or finish as cancelled when nothing changed.
 */
package com.belrazo.binder.ui.webnote;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.callback.ProfileInteractorImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.SafeFileName;
import app.util.FilePathUtils;

import app.board.helpers.FileNameUtils;

import icepick.Icepick;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Node;

import org.parceler.Parcels;

import core.AppContext;
import core.IntentActions;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Implements View.OnClickListener so that every formatting button created in onCreateView routes
 * its clicks to this fragment's onClick.
 */
public class WEditorFragment extends PresenterFragment<WebNotePresenter> implements WebNoteView, View.OnClickListener {
    private static final String TAG = WEditorFragment.class.getSimpleName();

    /**
     * onCreateView looks up each of these ids in fragment_we_editor and uses the result without a
     * null check, so every id listed here must exist in that layout.
     */
    private static final int[] CW_BUTTON_IDS = new int[]{
            R.id.cw_btn_h1, R.id.cw_btn_h2,
            R.id.cw_btn_unordered_list, R.id.cw_btn_ordered_list,
            R.id.cw_btn_fg_color, R.id.cw_btn_bg_color,
            R.id.cw_btn_bold, R.id.cw_btn_italic,
            R.id.cw_btn_strike_through, R.id.cw_btn_underline,
            R.id.cw_btn_hr, R.id.cw_btn_left_align,
            R.id.cw_btn_center_align, R.id.cw_btn_right_align,
            R.id.cw_btn_full_align, R.id.cw_btn_indent,
            R.id.cw_btn_outdent, R.id.cw_btn_link
    };

    /**
     * Commands in this list never get the rounded "active" background in refreshButtonStates, even
     * when the script reports them as active.
     */
    private static List<String> SUPPORTED_COMMANDS = Arrays.asList("h1", "h2", "justifyLeft", "justifyCenter", "justifyRight", "justifyFull");

    /**
     * The existing page being edited, taken from the BinderPageVO argument. It is null when
     * creating a note, and it decides whether setEditorType calls the presenter and where the
     * popup reads its check mark from.
     */
    BinderPage binderPage;

    /**
     * Created in onCreate and attached in onCreateView. It receives insertFile for new notes and
     * updateEditorType for existing pages.
     */
    private WebNotePresenter presenter4;
    private MXWebView webView;

    // when this flag is true, it will automatically exit the page after save content to html file
    // once done is clicked, this flag will be set to true
    private boolean finishAfterSave = false;

    // when this flag is true, it needs wait html to be ready for saving to file
    // it is used for synchronized update model, which waits until html is updated
    private volatile boolean waitingForHtml = false;
    /**
     * LightingColorFilter multiplies RGB by the mul colour and then adds the add colour. A mul
     * with zero RGB turns every pixel into the add colour and keeps its alpha, so icons become one
     * flat tint: this one in the normal state, dimFilter for disabled headings.
     */
    private LightingColorFilter highlightFilter = new LightingColorFilter(0xFF000000, 0x0D6FC7);
    private LightingColorFilter dimFilter = new LightingColorFilter(0xFF000000, 0x888888);

    /**
     * Maps a button id to its button, for direct access to the h1, h2 and list buttons.
     */
    private Map<Integer, ImageButton> buttonsById = new HashMap<>();
    /**
     * Maps a button id to the command name sent to mx_editor.execCommand.
     */
    private Map<Integer, String> commandsById = new HashMap<>();
    /**
     * Maps a reported command name back to its button, used to highlight active formatting. The
     * two list buttons are left out.
     */
    private Map<String, ImageButton> buttonsByCommand = new HashMap<>();

    /**
     * Resolved in onCreateView. Its resourceId is the default background that refreshButtonStates
     * restores before highlighting.
     */
    TypedValue selectableBackground;
    /**
     * The latest HTML known on the Java side. It starts from the action_content argument and is
     * replaced by every saveHtml callback.
     */
    private String htmlContent;
    /**
     * Set by requestHtmlSave so that the next setHtmlContent reloads the WebView once with the
     * returned HTML.
     */
    private boolean htmlLoadPending = false;

    /**
     * The last picked text and highlight colours. A value of 0 counts as "not picked yet", so the
     * picker then starts from black or white.
     */
    private int fgColor;
    private int bgColor;
    /**
     * The id of the last pressed toolbar button. The colour picker's listener reads it to choose
     * between foreColor and hiliteColor, and keyboard handling reads it as well.
     */
    private int clickedButtonId;

    /**
     * Once set to true, this stays true for the fragment's life, because saveHtml only
     * re-evaluates it while it is false.
     */
    public boolean contentChanged = false;
    /**
     * While true, showIME callbacks are ignored so the keyboard does not pop up during finishing.
     * A failed write sets it back to false.
     */
    public boolean doneClicked = false;

    private BinderFolder binderFolder;

    /**
     * Package-private so the state-saving companion class can read and write it directly.
     */
    int mEditorType = 0;

    /**
     * Launches the editor on existing HTML. Empty or null content returns without starting
     * anything. The arguments echo back to the caller unchanged in the UPDATE result intent.
     */
    public static void startUpdate(
            @NonNull Context context,
            @Nullable Fragment targetFragment,
            int requestCode,
            @Nullable String title,
            @NonNull String htmlContent,
            @Nullable BinderPageVO binderPageVO) {
        if (TextUtils.isEmpty(htmlContent)) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("action_type", "com.belrazo.action.UPDATE_WEB_NOTE");
        args.putString("title", title);
        args.putString("action_content", htmlContent);
        if (binderPageVO != null) {
            args.putParcelable("BinderPageVO", Parcels.wrap(binderPageVO));
        }
        DimenUtil.startFragmentForResult(context, targetFragment, requestCode, BinderNavigator.getActivityClass(10), WEditorFragment.class.getName(), args);
    }

    /**
     * Restores mEditorType before reading the arguments. getArguments() is dereferenced without a
     * check here, so every launch must come through the start methods, which always set arguments.
     */
    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        Icepick.restoreInstanceState(this, savedState);
        String htmlContent = super.getArguments().getString("action_content");
        // htmlLoadPending is still false at this point, so setting the content here only stores
        // it. onResume does the actual WebView load.
        setHtmlContent((htmlContent == null) ? "" : htmlContent);

        BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(super.getArguments().getParcelable("BinderFolderVO"));
        if (binderFolderVO != null) {
            binderFolder = binderFolderVO.toBinderFolder();
        }

        UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        UserBinder userBinder = (userBinderVO == null) ? null : userBinderVO.toUserBinder();

        // The create flows never pass BinderPageVO, so binderPage is null for them.
        binderPage = getBinderPage();

        // The presenter is created here but only gets its view in onCreateView, after the WebView
        // and buttons exist.
        presenter4 = new WebNotePresenterImpl();
        presenter4.setData(userBinder);
    }

    /**
     * Sets up the toolbar as the action bar, with an up arrow and the title argument, falling back
     * to the localized "Note" when the title is empty.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) V1();
        if (activity != null) {
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_edit_note);
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                String title = getTitleArgument();
                actionBar.setTitle(TextUtils.isEmpty(title) ? getString(R.string.Note) : title);
                setHasOptionsMenu(true);
            }

            // The navigation arrow goes through the host's onBackPressed, so tapping it behaves
            // exactly like the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (V1() != null) {
                        V1().onBackPressed();
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Creates a new note. Of the three create actions, only CREATE_WEB_NOTE makes saveWebDocToFile
     * also call presenter.insertFile. The flow and live-meet variants only return the file in the
     * result intent.
     */
    public static void startCreate(
            @NonNull Context context,
            @Nullable Fragment targetFragment,
            int requestCode,
            @Nullable BinderFolder binderFolder,
            @Nullable UserBinder userBinder) {
        startEditor(context, targetFragment,
                "com.belrazo.action.CREATE_WEB_NOTE", requestCode,
                binderFolder, userBinder);
    }

    public static void startCreateForFlow(
            @NonNull Context context,
            @Nullable Fragment targetFragment,
            int requestCode,
            @Nullable BinderFolder binderFolder,
            @Nullable UserBinder userBinder) {
        startEditor(context, targetFragment,
                "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW", requestCode,
                binderFolder, userBinder);
    }

    public static void startCreateForLiveMeet(
            @NonNull Context context,
            @Nullable Fragment targetFragment,
            int requestCode,
            @Nullable BinderFolder binderFolder,
            @Nullable UserBinder userBinder) {
        startEditor(context, targetFragment,
                "com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET", requestCode,
                binderFolder, userBinder);
    }

    /**
     * Shared launcher for the create actions. Content starts empty. Folder and binder are copied
     * into VOs and wrapped so they can travel in a Bundle. A null entity leaves its key absent, so
     * onCreate's unwrap yields null for it.
     */
    private static void startEditor(
            Context context,
            @Nullable Fragment targetFragment,
            @NonNull String actionType,
            int requestCode,
            @Nullable BinderFolder binderFolder,
            @Nullable UserBinder userBinder) {
        Bundle args = new Bundle();
        args.putString("action_content", "");
        args.putString("action_type", actionType);

        if (binderFolder != null) {
            BinderFolderVO binderFolderVO = new BinderFolderVO();
            binderFolderVO.copyFrom(binderFolder);
            args.putParcelable("BinderFolderVO", Parcels.wrap(binderFolderVO));
        }

        if (userBinder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(userBinder);
            args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        }

        DimenUtil.startFragmentForResult(context, targetFragment, requestCode, BinderNavigator.getActivityClass(10), WEditorFragment.class.getName(), args);
    }

    /**
     * The Done item uses a custom action view whose text view consumes taps, so its listener
     * forwards to onOptionsItemSelected with the menu item. The More item is shown only when the
     * profile's binder info enables editor types.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit_note, menu);
        MenuItem doneItem = menu.findItem(R.id.menu_item_done);
        final TextView tvBrandingText
                = (TextView) doneItem.getActionView().findViewById(R.id.tv_menu_branding_text);
        tvBrandingText.setText(R.string.Done);
        tvBrandingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(doneItem);
            }
        });
        MenuItem moreItem = menu.findItem(R.id.menu_item_more);
        boolean isOrginalHasPermission = ProfileInteractorImpl.getInstance().getBinderInfo().isEditorTypeEnabled();
        if(isOrginalHasPermission){
            moreItem.setVisible(true);
        }else{
            moreItem.setVisible(false);
        }

    }

    /**
     * Disables force-dark on API 29+ so the system does not recolour the note's HTML. Then it
     * wires each toolbar button, maps it to an editor command and configures the WebView for the
     * editor script.
     */
    @SuppressWarnings({"SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_we_editor, container, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setForceDarkAllowed(false);
        }
        webView = (MXWebView) view.findViewById(R.id.cw_wv_editor);

        for (int buttonId: CW_BUTTON_IDS) {
            ImageButton imageButton = (ImageButton) view.findViewById(buttonId);
            imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageButton.setColorFilter(highlightFilter);
            ViewGroup.LayoutParams layoutParams = imageButton.getLayoutParams();
            // Every button gets a fixed width of 40dp, converted to pixels for the current screen
            // density.
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            imageButton.requestLayout();
            imageButton.setOnClickListener(this);
            buttonsById.put(buttonId, imageButton);
            if (buttonId == R.id.cw_btn_h1) {
                commandsById.put(buttonId, "h1");
            } else if (buttonId == R.id.cw_btn_h2) {
                commandsById.put(buttonId, "h2");
            } else if (buttonId == R.id.cw_btn_unordered_list) {
                commandsById.put(buttonId, "insertUnorderedList");
            } else if (buttonId == R.id.cw_btn_ordered_list) {
                commandsById.put(buttonId, "insertOrderedList");
            } else if (buttonId == R.id.cw_btn_fg_color) {
                commandsById.put(buttonId, "foreColor");
            } else if (buttonId == R.id.cw_btn_bg_color) {
                commandsById.put(buttonId, "hiliteColor");
            } else if (buttonId == R.id.cw_btn_bold) {
                commandsById.put(buttonId, "bold");
            } else if (buttonId == R.id.cw_btn_italic) {
                commandsById.put(buttonId, "italic");
            } else if (buttonId == R.id.cw_btn_strike_through) {
                commandsById.put(buttonId, "strikeThrough");
            } else if (buttonId == R.id.cw_btn_underline) {
                commandsById.put(buttonId, "underline");
            } else if (buttonId == R.id.cw_btn_hr) {
                commandsById.put(buttonId, "insertHorizontalRule");
            } else if (buttonId == R.id.cw_btn_left_align) {
                commandsById.put(buttonId, "justifyLeft");
            } else if (buttonId == R.id.cw_btn_center_align) {
                commandsById.put(buttonId, "justifyCenter");
            } else if (buttonId == R.id.cw_btn_right_align) {
                commandsById.put(buttonId, "justifyRight");
            } else if (buttonId == R.id.cw_btn_full_align) {
                commandsById.put(buttonId, "justifyFull");
            } else if (buttonId == R.id.cw_btn_indent) {
                commandsById.put(buttonId, "indent");
            } else if (buttonId == R.id.cw_btn_outdent) {
                commandsById.put(buttonId, "outdent");
            } else if (buttonId == R.id.cw_btn_link) {
                // The link button maps to insertHtml, but onClick opens the link dialog for it
                // instead. This mapping only lets a reported insertHtml command highlight the
                // button.
                commandsById.put(buttonId, "insertHtml");
            }
        }

        // The ordered and unordered list buttons are skipped, so they are never highlighted. They
        // still disable the heading buttons through commandsById in refreshButtonStates.
        for (int buttonId: commandsById.keySet()) {
            if (buttonId != R.id.cw_btn_ordered_list && buttonId != R.id.cw_btn_unordered_list) {
                buttonsByCommand.put(commandsById.get(buttonId), buttonsById.get(buttonId));
            }
        }

        WebSettings settings = webView.getSettings();
        // JavaScript is required both for the injected editor.js and for the HtmlEditor bridge
        // that carries HTML and button states back.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLightTouchEnabled(true);

        // The name "HtmlEditor" must match window.HtmlEditor in the scripts built by
        // requestHtmlSave and saveHtmlSync.
        webView.addJavascriptInterface(new CWJavaScriptInterface(V1()), "HtmlEditor");
        webView.setWebViewClient(new EditorWebViewClient());

        selectableBackground = new TypedValue();
        // Passing resolveRefs=true makes resourceId point at the theme's selectable-item drawable,
        // which refreshButtonStates uses as the reset background.
        V1().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

        presenter4.attachView(this);

        return view;
    }

    /* package */ class CWJavaScriptInterface {
        private Context context;

        CWJavaScriptInterface(Context context) {
            this.context = context;
        }

        /**
         * Moves a collapsed caret to the end of the editable text when it sits before
         * contentLength. For example, with text length 20, contentLength 12 and the caret at 5,
         * the caret moves to 20. A range selection is left alone.
         */
        private void checkCursor(int contentLength) {
            if (webView != null && webView.inputConnection != null && webView.inputConnection.getEditable() != null) {
                int len = webView.inputConnection.getEditable().length();
                int pos = Selection.getSelectionStart(webView.inputConnection.getEditable());
                if (pos == Selection.getSelectionEnd(webView.inputConnection.getEditable())) {
                    if (pos < contentLength) {
                        Log.d(TAG, "Adjust the position from {} to {}", pos, len);
                        webView.inputConnection.setSelection(len, len);
                    }
                }
            }
        }

        /**
         * Receives the full serialized document. It decides contentChanged, stores the HTML,
         * releases saveHtmlSync and, after Done, either writes the file or finishes as cancelled.
         */
        @JavascriptInterface
        public void saveHtml(String html) {
            // The comparison uses the stored HTML before it is replaced. Both texts empty means
            // unchanged. A stored HTML that is empty without the marker means changed. Otherwise
            // the note counts as changed only if the new cleaned HTML no longer contains the
            // stored one. For example, stored "<p>a</p>" inside new
            // "<html><body><p>a</p></body></html>" stays unchanged.
            if (!contentChanged && html != null) {
                String editedHtml = removeEditableAttribute(html);
                String htmlContent = removeWebDocMarker(getHtml());

                if (TextUtils.isEmpty(extractText(html)) && TextUtils.isEmpty(extractText(getHtml()))) {
                    contentChanged = false;
                } else if (htmlContent.isEmpty()) {
                    contentChanged = true;
                } else if (!editedHtml.contains(htmlContent)) {
                    contentChanged = true;
                }
            }
            Log.d(TAG, "set html: {}", html);
            setHtmlContent(html);
            // Clearing this flag lets a thread waiting in saveHtmlSync return.
            waitingForHtml = false;
            if (finishAfterSave) {
                if (contentChanged) {
                    saveWebDocToFile();
                } else {
                    finishWithResult(null);
                }
            }
        }

        /**
         * Runs on the UI thread, and does nothing once Done has been pressed, so a focus change in
         * the page cannot reopen the keyboard while the fragment is finishing.
         */
        @JavascriptInterface
        public void showIME(boolean show) {
            final Activity activity = V1();
            if (isDetached() || activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!doneClicked) {
                        handleKeyboardVisibility(show);
                    }
                }
            });
        }

        /**
         * commandsCsv lists the commands that are active at the caret, separated by commas, for
         * example "bold,justifyLeft".
         */
        @JavascriptInterface
        public void updateButtonStatus(String commandsCsv, int contentLength) {
            final Activity activity = V1();
            if (isDetached() || activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshButtonStates(commandsCsv);
                }
            });
        }
    }

    /* package */ static class EditorWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        /**
         * Runs on every page load, including each onResume reload. It reads the editor.js asset,
         * runs it as a javascript: URL, and only then calls mx_editor.init(). If reading the asset
         * fails, init() is still attempted.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Invoke init() from JavaScript when page is loaded.
            InputStream in = null;
            BufferedReader r = null;
            StringBuilder sb = new StringBuilder();
            try {
                in = view.getContext().getAssets().open("editor.js");
                r = new BufferedReader(new InputStreamReader(in));
                String line;
                try {
                    while ((line = r.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }
                    view.loadUrl("javascript:" + sb.toString());
                } catch (IOException e) {
                    Log.e(TAG, "Error when loading editor.js.", e);
                    e.printStackTrace();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error when loading editor.js.", e);
                e.printStackTrace();
            } finally {
                try {
                    if (r != null) {
                        r.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "onPageFinished()", ex);
                }
            }

            view.loadUrl("javascript:mx_editor.init();");
            super.onPageFinished(view, url);
        }

        /**
         * Reports load failures to the user with a short toast showing the WebView's error
         * description.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(view.getContext(), "Error: " + description, Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Done only sets flags and asks the page for its HTML. The save or cancel happens later,
        // in the saveHtml callback.
        if (itemId == R.id.menu_item_done) {
            finishAfterSave = true;
            doneClicked = true;
            requestHtmlSave();
            return true;
        } else if (itemId == R.id.menu_item_more && V1() != null) {
            // The popup is anchored to the More item's view, looked up by its menu id.
            showMoreMenu(V1().findViewById(R.id.menu_item_more));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the "editable by" popup. The adapter's items 10 and 20 are also their ids, so id 10
     * sets editor type 0 and id 20 sets type 10. Matching on id rather than position keeps the
     * header row from shifting the mapping.
     */
    private void showMoreMenu(View more) {
        final ListPopupWindow popoutWindow = new ListPopupWindow(getContext());
        popoutWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id == 10) {
                    setEditorType(0);
                } else if (id == 20) {
                    setEditorType(10);
                }
                popoutWindow.dismiss();
            }
        });
        popoutWindow.setAnchorView(more);
        EditableByAdapter adapter = new EditableByAdapter(getContext());
        popoutWindow.setAdapter(adapter);
        // The height is the tallest row times (count + 1), which leaves room for the header row.
        // For example, 2 rows of 48px give 144px.
        popoutWindow.setHeight(adapter.measureMaxHeight() * (adapter.getCount() + 1));
        popoutWindow.setContentWidth(adapter.measureMaxWidth());
        popoutWindow.setHorizontalOffset(DimenUtil.dipToPixels(this.getContext(), 8));
        popoutWindow.setVerticalOffset(DimenUtil.dipToPixels(this.getContext(), -8));
        popoutWindow.setModal(true);
        popoutWindow.show();
        // ListPopupWindow creates its list view only in show(), so the header can only be added
        // afterwards. It is added as non-selectable.
        popoutWindow.getListView().addHeaderView(View.inflate(this.getContext(), R.layout.menu_title_editable_by, null), null, false);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // Reloads the WebView from htmlContent on every resume, so the snapshot taken in onPause
        // is what the user sees again.
        webView.loadDataWithBaseURL(null, getHtml(), "text/html; charset=UTF-8", "UTF-8", null);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard that the WebView may still be holding when the fragment is
        // destroyed.
        UiUtils.hideSoftKeyboard(V1(), webView);
    }

    /**
     * Logs each script before running it. The callback may be null, and it receives the script's
     * result.
     */
    private void evaluateJavascript(String script, ValueCallback<String> cb) {
        Log.d(TAG, "runJavascriptCode: {}", script);
        webView.evaluateJavascript(script, cb);
    }

    private void runJavascriptCode(String script) {
        evaluateJavascript(script, null);
    }

    @Override
    public void onClick(View v) {
        // The clicked id is stored first because the colour picker's listener and
        // handleKeyboardVisibility read it later. For example, the bold button sends
        // "mx_editor.execCommand('bold');".
        clickedButtonId = v.getId();
        if (clickedButtonId == R.id.cw_btn_fg_color) {
            showColorPicker();
        } else if (clickedButtonId == R.id.cw_btn_bg_color) {
            showColorPicker();
        } else if (clickedButtonId == R.id.cw_btn_link) {
            showLinkDialog();
        } else {
            runJavascriptCode("mx_editor.execCommand('" + commandsById.get(clickedButtonId) + "');");
        }
    }

    private void showColorPicker() {
        AmbilWarnaDialog.OnAmbilWarnaListener listener = new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // Masking with 0xFFFFFF drops alpha, so a picked 0xFF336699 becomes "#336699".
                String colorValue = String.format("#%06X", (0xFFFFFF & color));
                if (clickedButtonId == R.id.cw_btn_fg_color) {
                    fgColor = color;
                    runJavascriptCode("mx_editor.execCommand('foreColor', '" + colorValue + "');");
                } else if (clickedButtonId == R.id.cw_btn_bg_color) {
                    bgColor = color;
                    runJavascriptCode("mx_editor.execCommand('hiliteColor', '" + colorValue + "');");
                }
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        };
        // The picker opens on the last colour chosen for that button, or on white for highlight
        // and black for text when none has been chosen.
        int color = 0;
        if (clickedButtonId == R.id.cw_btn_bg_color) {
            color = (bgColor == 0) ? Color.WHITE : bgColor;
        } else if (clickedButtonId == R.id.cw_btn_fg_color) {
            color = (fgColor == 0) ? Color.BLACK : fgColor;
        }

        AmbilWarnaDialog dialog = new AmbilWarnaDialog(V1(), color, listener);
        dialog.show();
    }

    private void showLinkDialog() {
        FragmentTransaction ft = V1().getSupportFragmentManager().beginTransaction();
        // The link dialog is given this fragment when it is created, then shown under the tag
        // "link_edit_dialog".
        DialogFragment dialog = LinkDialogFragment.newInstance(this);
        dialog.show(ft, "link_edit_dialog");
    }

    /**
     * Finishes like an unchanged Done: RESULT_CANCELED, with the arguments echoed back for UPDATE
     * launches.
     */
    public void cancelEdit() {
        finishWithResult(null);
    }

    private String extractText(String html) {
        // Parses the HTML with Jsoup and returns only its visible text, with tags removed, for
        // emptiness checks and file names.
        return Jsoup.parse(html).text();
    }

    private String removeEditableAttribute(String html) {
        // Only the exact string <body contenteditable="true"> is replaced. A body tag with other
        // attributes or a different order is kept as it is.
        return html.replace("<body contenteditable=\"true\">", "<body>");
    }

    private String removeWebDocMarker(String html) {
        return html.replace("<!--WEBDOCFORMOXTRA-->", "");
    }

    private String wrapWebDoc(String html) {
        // Adds the marker at the start only if it is not already present anywhere, so wrapping
        // twice gives the same result.
        String ret = html;
        if (html.indexOf("<!--WEBDOCFORMOXTRA-->") == -1) {
            ret = "<!--WEBDOCFORMOXTRA-->" + html;
        }
        return ret;
    }

    /**
     * Title argument first: it is sanitized and ".html" is added unless it already ends that way,
     * ignoring case. Otherwise the text of the first body child with non-blank text is trimmed,
     * cut to 50 characters and sanitized. Otherwise a "Note" plus timestamp name is used. For
     * example, "<p> </p><p>Hello</p>" gives "Hello.html".
     */
    private String buildFileName(String html) {
        String fileTitle = getTitleArgument();
        if (!TextUtils.isEmpty(fileTitle)) {
            String safeTitle = SafeFileName.sanitize(fileTitle);
            return safeTitle.toLowerCase().endsWith(".html") ? safeTitle : safeTitle + ".html";
        }

        for (Node e: Jsoup.parse(html).body().childNodes()) {
            if (TextUtils.isEmpty(e.toString())) {
                continue;
            }
            String text = extractText(e.toString());
            if (text == null || TextUtils.isEmpty(text.trim())) {
                continue;
            }

            text = text.trim();
            if (text.length() > 50) {
                text = text.substring(0, 50);
            }
            text = SafeFileName.sanitize(text);
            return text + ".html";
        }

        return "Note" + (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date()) + ".html";
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. It carries the
     * CREATE_WEB_NOTE message from saveWebDocToFile and the toast and reload runnables.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            String action = bundle.getString("action_type");
            String fileName = bundle.getString("path");
            String fileName2 = bundle.getString("file_name");
            // Only CREATE_WEB_NOTE adds the file to the folder through the presenter, passing the
            // cache path, the display name and the current editor type.
            if ("com.belrazo.action.CREATE_WEB_NOTE".equals(action) && presenter4 != null) {
                presenter4.insertFile(binderFolder, fileName, fileName2, 0, 0, null, mEditorType);
            }
        }
    };

    /**
     * Writes the cleaned, marked HTML to the cache dir and finishes with RESULT_OK. If the write
     * fails, the editor stays open and an error is shown.
     */
    private void saveWebDocToFile() {
        // Cleared first so that a later saveHtml callback, such as the one triggered by onPause
        // while finishing, does not write the file a second time.
        finishAfterSave = false;
        File f = new File(AppContext.getContext().getCacheDir(), buildFileName(getHtml()));
        FileOutputStream os = null;
        boolean written = false;
        try {
            os = new FileOutputStream(f);
            // The editable attribute is removed before the marker is added. getBytes() uses the
            // platform default charset.
            os.write(wrapWebDoc(removeEditableAttribute(getHtml())).getBytes());
            written = true;
        } catch (IOException ex) {
            Log.e(TAG, "Error when saveWebDoc", ex);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    // A failed close is treated as a failed write, because the file may be
                    // incomplete.
                    written = false;
                    Log.e(TAG, "Error when saveWebDoc - finally", ex);
                }
            }
            if (!written) {
                // Resetting doneClicked lets the keyboard show again. With finishAfterSave already
                // cleared, the user can press Done again to retry.
                doneClicked = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.Something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return;
            }
            Intent intent = new Intent();
            String actionType = getActionType();
            if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(actionType)) {
                // UPDATE returns the original arguments (title, content and page VO) alongside the
                // file Uri.
                intent.putExtras(super.getArguments());
            } else if ("com.belrazo.action.CREATE_WEB_NOTE".equals(actionType)) {
                String fileName = f.getName();
                Bundle data = new Bundle();
                data.putString("path", f.getAbsolutePath());
                data.putString("file_name", FileNameUtils.toDisplayName(fileName));
                data.putString("action_type", "com.belrazo.action.CREATE_WEB_NOTE");
                Message message = new Message();
                message.setData(data);
                // The message is handled later on the handler's looper, after this method returns,
                // so insertFile runs while the activity is already finishing.
                handler.sendMessage(message);
            }
            if (!TextUtils.isEmpty(actionType)) {
                intent.setAction(actionType);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24+ the result carries a content Uri, so the receiver is granted read and
                // write access to it through these flags.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intent.setData(FilePathUtils.getUriForFile(V1(), f));
            intent.putExtra("file_name", FileNameUtils.toDisplayName(f.getName()));
            finishWithResult(intent);
        }
    }

    /**
     * A non-null intent means a saved file and finishes with RESULT_OK. Null means cancelled, and
     * only UPDATE launches get an intent carrying the original arguments back.
     */
    private void finishWithResult(Intent intent) {
        if (intent != null) {
            DimenUtil.finishActivity(V1(), Activity.RESULT_OK, intent);
        } else {
            if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(getActionType())) {
                intent = new Intent();
                intent.setAction("com.belrazo.action.UPDATE_WEB_NOTE");
                intent.putExtras(super.getArguments());
            }

            DimenUtil.finishActivity(V1(), Activity.RESULT_CANCELED, intent);
        }
    }

    public void insertLink(String url, String name) {
        // An empty name falls back to the URL as the link text. Both values pass through
        // escapeForScript before going into the single-quoted insertHTML argument.
        runJavascriptCode("mx_editor.execCommand('insertHTML', '<a href=\"" + escapeForScript(url) + "\">" + escapeForScript(TextUtils.isEmpty(name) ? url : name) + "</a>');");
    }

    // Escapes a value for use as HTML inside a single-quoted script string.
    private static String escapeForScript(String value) {
        if (value == null) {
            return null;
        }
        // htmlEncode turns quotes, apostrophes, < > and & into entities, so ' cannot end the
        // script string. Backslashes are doubled before newlines are escaped so the added
        // backslashes are not doubled. For example, a newline between a and b becomes the two
        // characters \n.
        return TextUtils.htmlEncode(value).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void showFileError(int errorCode, String errorMsg) {
        if (getContext() != null) {
            UiUtils.showFileErrorDialog(getContext(), errorCode, errorMsg);
        }
    }

    /**
     * Asks the page to send back its whole document wrapped in <html> tags through
     * HtmlEditor.saveHtml. The reply arrives asynchronously, and htmlLoadPending makes that reply
     * reload the WebView.
     */
    public void requestHtmlSave() {
        htmlLoadPending = true;
        evaluateJavascript("window.HtmlEditor.saveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d(TAG, "saveHtml done.");
                    }
                });
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Snapshots the HTML before pausing so onResume can reload the latest content.
        requestHtmlSave();
        super.onPause();
    }

    @Override
    public void onUpdateFailed() {
        AlertDialog.Builder builder = new ColoredAlertDialogBuilder(getContext());
        builder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        builder.setNegativeButton(R.string.Dismiss, null)
               .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // Retry sends the currently stored editor type to the presenter again.
                       setEditorType(mEditorType);
                   }
               })
               .show();
    }

    /**
     * Blocks the calling thread, polling every 50ms, until the saveHtml callback clears
     * waitingForHtml. An interrupt also ends the wait, even if no HTML has arrived.
     */
    public void saveHtmlSync() {
        waitingForHtml = true;
        evaluateJavascript("window.HtmlEditor.saveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');", null);
        while (waitingForHtml) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                waitingForHtml = false;
                Log.e(TAG, "updateModelSync", ex);
            }
        }
    }

    /**
     * Returns null when there are no arguments, so callers compare with the constant on the left.
     */
    private String getActionType() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("action_type");
    }

    /**
     * Returns the page being edited, or null when there are no arguments or no BinderPageVO among
     * them.
     */
    private BinderPage getBinderPage() {
        if (getArguments() == null) {
            return null;
        }
        BinderPageVO pageVO = (BinderPageVO) Parcels.unwrap(getArguments().getParcelable("BinderPageVO"));
        if (pageVO != null) {
            return pageVO.toBinderPage();
        }
        return null;
    }

    private String getTitleArgument() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("title");
    }

    public String getHtml() {
        // Never returns null: missing content reads as an empty string.
        return (htmlContent == null) ? "" : htmlContent;
    }

    /**
     * A pending reload is consumed even when the WebView is not shown, so one request causes at
     * most one reload. The reload is posted so it runs on the handler's looper instead of the
     * JavaScript bridge thread.
     */
    private void setHtmlContent(String content) {
        htmlContent = content;
        if (htmlLoadPending) {
            htmlLoadPending = false;
            if (webView != null && webView.isShown()) {
                handler.post(new Runnable() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void run() {
                        if (WEditorFragment.this.webView != null) {
                            WEditorFragment.this.webView.loadDataWithBaseURL(null, WEditorFragment.this.getHtml(), "text/html; charset=UTF-8", "UTF-8", null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Always records the type locally. Only an existing page is updated through the presenter
     * right away. A new note passes mEditorType to insertFile when it is saved.
     */
    private void setEditorType(int type) {
        Log.d(TAG, "updateEditorType: type={}", type);
        mEditorType = type;
        if (binderPage != null) {
            Log.d(TAG, "updateEditorType: update existing page");
            presenter4.updateEditorType(binderPage, type);
        }
    }

    /**
     * Clears all highlights and re-enables the headings, then goes through each active command. A
     * list command disables and dims h1 and h2. Any other mapped command outside
     * SUPPORTED_COMMANDS gets the rounded background. For example, "bold,insertOrderedList"
     * highlights bold and disables the headings. It then broadcasts ACTION_EDITOR_STATUS_UPDATED
     * locally.
     */
    private void refreshButtonStates(String commandsCsv) {
        Log.d(TAG, commandsCsv);
        String[] commandsArr = commandsCsv.split(",");
        for (ImageButton b: buttonsByCommand.values()) {
            b.setBackgroundResource(selectableBackground.resourceId);
        }
        buttonsById.get(R.id.cw_btn_h1).setEnabled(true);
        buttonsById.get(R.id.cw_btn_h2).setEnabled(true);
        buttonsById.get(R.id.cw_btn_h1).setColorFilter(highlightFilter);
        buttonsById.get(R.id.cw_btn_h2).setColorFilter(highlightFilter);
        for (String c: commandsArr) {
            if (c.equals(commandsById.get(R.id.cw_btn_ordered_list)) || c.equals(commandsById.get(R.id.cw_btn_unordered_list))) {
                buttonsById.get(R.id.cw_btn_h1).setEnabled(false);
                buttonsById.get(R.id.cw_btn_h2).setEnabled(false);
                buttonsById.get(R.id.cw_btn_h1).setColorFilter(dimFilter);
                buttonsById.get(R.id.cw_btn_h2).setColorFilter(dimFilter);
            }
            if (!SUPPORTED_COMMANDS.contains(c)) {
                ImageButton b = buttonsByCommand.get(c);
                if (b != null) {
                    b.setBackgroundResource(R.drawable.we_round_corner_bg);
                }
            }
        }
        Intent iT = new Intent();
        iT.setAction(IntentActions.ACTION_EDITOR_STATUS_UPDATED);
        LocalBroadcastManager.getInstance(V1()).sendBroadcast(iT);
    }

    private void showKeyboard() {
        webView.requestFocusFromTouch();
        // The keyboard is requested 200ms after focusing, giving the WebView time to take focus
        // first.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                UiUtils.showSoftKeyboard(V1(), webView);
            }
        }, 200);
    }

    /**
     * A show request always opens the keyboard. A hide request is overridden only when the last
     * pressed button was a colour button, in which case the keyboard is shown again.
     */
    private void handleKeyboardVisibility(boolean show) {
        if (show) {
            showKeyboard();
            return;
        }

        if (clickedButtonId == R.id.cw_btn_fg_color || clickedButtonId == R.id.cw_btn_bg_color) {
            showKeyboard();
            return;
        }
    }

    /**
     * Lists the two "editable by" options as the Integer items 10 and 20. getItemId returns each
     * item itself, so these values are also the ids checked by the popup's click listener.
     */
    private class EditableByAdapter extends ArrayAdapter<Integer> {
        EditableByAdapter(@NonNull Context context) {
            super(context, R.layout.menu_item_editable_by, android.R.id.text1, new Integer[]{10, 20});
        }

        /**
         * Measures every row with no size limits and returns the tallest height. A row view is
         * reused only while the view type stays the same.
         */
        int measureMaxHeight() {
            // Get the layout to fill the hierarchy from the top.
            ViewGroup measureParent = new FrameLayout(getContext());
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            // Enumerate - note previous view - measure - compute max.
            int maxHeight = 0;
            View measureView = null;
            int prevType = 0;
            for (int i = 0, count = getCount(); i < count; i++) {
                int positionType = super.getItemViewType(i);
                if (positionType != prevType) {
                    measureView = null; // since we do not want unrelated views to interplay in height measurement
                    prevType = positionType;
                }
                measureView = super.getView(i, measureView, measureParent);
                measureView.measure(widthMeasureSpec, heightMeasureSpec);
                int measureViewHeight = measureView.getMeasuredHeight();

                if (measureViewHeight > maxHeight) {
                    maxHeight = measureViewHeight;
                }
            }

            return maxHeight;
        }

        int measureMaxWidth() {
            // Get the layout to fill the hierarchy from the top.
            ViewGroup measureParent = new FrameLayout(getContext());

            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            // Enumerate - note previous view - measure - compute max.
            int maxWidth = 0; // the desired width for all items
            View measureView = null;
            int prevType = 0;
            for (int i = 0, count = getCount(); i < count; i++) {
                int positionType = super.getItemViewType(i);
                if (positionType != prevType) {
                    measureView = null; // since we do not want unrelated views to interplay in width measurement
                    prevType = positionType;
                }

                measureView = super.getView(i, measureView, measureParent);
                measureView.measure(widthMeasureSpec, heightMeasureSpec);
                int measureViewWidth = measureView.getMeasuredWidth();

                if (measureViewWidth > maxWidth) {
                    maxWidth = measureViewWidth;
                }
            }

            return maxWidth;
        }

        /**
         * The check mark comes from the page's editor type when a page exists, and from
         * mEditorType otherwise. Type 0 marks item 10 and type 10 marks item 20. Any other type
         * leaves the icon as the layout defines it.
         */
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            long itemId = getItemId(position);

            View itemView = super.getView(position, convertView, parent);
            TextView textV = (TextView) itemView.findViewById(android.R.id.text1);
            ImageView imageV = (ImageView) itemView.findViewById(android.R.id.icon1);
            if (binderPage != null) {
                if (binderPage.getEditorType() == 0) {
                    imageV.setVisibility((itemId == 10) ? View.VISIBLE : View.GONE);
                } else if (binderPage.getEditorType() == 10) {
                    imageV.setVisibility((itemId == 20) ? View.VISIBLE : View.GONE);
                }
            } else {
                if (mEditorType == 0) {
                    imageV.setVisibility((itemId == 10) ? View.VISIBLE : View.GONE);
                } else if (mEditorType == 10) {
                    imageV.setVisibility((itemId == 20) ? View.VISIBLE : View.GONE);
                }
            }

            if (itemId == 10) {
                textV.setText(R.string.Editable_by_All);
            } else if (itemId == 20) {
                textV.setText(R.string.Editable_by_Internal_Only);
            }

            return itemView;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position);
        }
    }
}
