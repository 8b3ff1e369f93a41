/*
 * Hosts a swipeable pager of page fragments for one binder and serves as the callback target for
 * the annotation and e-sign tools those pages raise. onCreate turns the fragment arguments (or the
 * entity saved by onSaveInstanceState) into a PagerParams and works out whether an attached
 * transaction is editable. onCreateView wires the pager and its PageFragmentAdapter, and
 * onItemsLoaded sorts the loaded items by the configured sort type and ordering. Tool callbacks
 * show popups positioned in window coordinates through toWindowRect. Edits, drag-dropped sign
 * fields and picker results are forwarded to the primary PageFragment. Subclasses supply the
 * layout through getLayoutResId.
 */
package com.belrazo.binder.ui.pageview;

import static android.app.Activity.RESULT_OK;
import static android.view.View.GONE;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import app.esign.SignFieldButton;

import android.content.ClipDescription;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.svg.SignElement2;
import app.sign.SignToolCallbacks;
import app.sign.StringCallback;
import config.AppConfig;
import app.editor.ElementType2;
import app.annotation.TextTagData;
import core.AppContext;
import app.config2.ConfigManager;
import textstyle.TextStyleView;
import app.widgets.OutlinedTextView;
import app.util.BinderUtil2;
import app.util.EntityFileUtil;
import permission.PermissionRequester;
import org.parceler.Parcels;
import todo.CustomButtonDatePickerDialog;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.PageFragmentAdapter;
import com.belrazo.binder.ui.pager.PagerParams;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.vo.TxnFolderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Abstract base whose subclass layout must contain a BinderPager with id R.id.pager. The fragment
 * registers itself as that pager's page-change, container, core-pager and drag listener, and as
 * the callback for the adapter's page fragments.
 */
public abstract class BasePageViewFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        BinderPager.PageContainerListener, View.OnClickListener, PagerView.Listener, SignToolCallbacks, CommonDialog.SaveCallback, View.OnDragListener {
    private static final String TAG = BasePageViewFragment.class.getSimpleName();

    /**
     * Built in onCreate only when arguments are present, so it stays null otherwise; the sort
     * comparators and isSignatureEmpty check for that case.
     */
    protected PagerParams pagerConfig;

    /**
     * Assigned in onCreateView; onConfigurationChanged and onDrag dereference it without a null
     * check.
     */
    protected BinderPager pager;

    protected PageFragmentAdapter pagerAdapter;

    private boolean fullscreen;
    /**
     * Vertical distance subtracted from a drop's y when the drop lands directly on the pager;
     * subclasses are expected to set it.
     */
    protected int pagerTopOffset;
    /**
     * Both flags are written by updateTransactionState during onCreate and keep their false
     * defaults when no qualifying transaction is attached.
     */
    protected boolean hasTransaction = false;
    protected boolean transactionEditable = false;
    private PopupWindow textStylePopup;
    private PopupWindow indicatorPopup;
    private ImageView playIndicatorView;
    /**
     * Top-left window position of the text style popup, shared between startShapeDraw and the
     * popup's drag listener.
     */
    private int touchX;
    private int touchY;
    private com.coderhour.tooltip.a bubbleTextTooltip;
    /**
     * File of the most recently selected page; showPageNameToast compares the new page against it
     * before onPageSelected overwrites it.
     */
    private BinderFile currentFile;
    /**
     * Forwards adapter data changes to onDataChanged; registered in onCreateView and unregistered
     * in onDestroyView.
     */
    private DataSetObserver adapterObserver;
    private BinderFolder folder;
    protected Binder2 binder;
    private Toast toast;
    private View contextMenuView; // Menu shown when an annotation is selected.
    private com.coderhour.tooltip.a contextMenuTooltip; // Tooltip holding the selection menu.
    private View bringToFrontSplit;
    private Button bringToFrontButton;
    private View editSplit;
    private Button editButton;
    private Button editLabelButton;
    /**
     * Lightweight entity rebuilt in onCreate from the saved or argument VO, carrying only its id
     * and object id.
     */
    protected EntityBase pageEntity;
    /**
     * Static, so one callback is shared by every instance and the latest onFontChanged call
     * decides where the picked date is delivered.
     */
    private static StringCallback dateCallback;
    /**
     * Static handler used to post the delayed page-name toast; it is bound to the looper of the
     * thread that loads the class.
     */
    private static Handler handler = new Handler();

    /**
     * Shifts a page-relative rect into screen space by adding the primary page's on-screen y; x
     * stays unchanged. Example: a rect with top 100 and bottom 140 on a page whose screen y is 250
     * becomes 350 to 390.
     */
    public RectF toWindowRect(RectF rect) {
        RectF windowRect = new RectF(rect);
        int[] location = new int[2];
        PageFragment primaryPageFragment = getPrimaryFragment2();
        primaryPageFragment.getLocationOnScreen(location);
        windowRect.top += location[1];
        windowRect.bottom += location[1];
        return windowRect;
    }

    /**
     * Shows or hides an animated play indicator centred on the given page rect. The popup and its
     * ImageView are created once and reused on later calls. Nothing happens when the fragment is
     * not attached, because resources and the host window are needed.
     */
    @Override
    public void updateSignArea(boolean isShow, RectF rectF) {
        Log.d(TAG, "showBubblePlayIndicator() called with: isShow = [" + isShow + "], rectF = [" + rectF + "]");
        if (!isAdded()) {
            return;
        }
        int size = (int) getResources().getDimension(R.dimen.audio_play_indicator_size);
        // The cast further down relies on the audio_play_indicator drawable being an
        // AnimationDrawable; the view is created only here, so hiding before the first show still
        // builds the popup.
        if (indicatorPopup == null) {
            playIndicatorView = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            playIndicatorView.setLayoutParams(lp);
            playIndicatorView.getLayoutParams().height = size;
            playIndicatorView.getLayoutParams().width = size;
            playIndicatorView.setImageResource(R.drawable.audio_play_indicator);
            playIndicatorView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            indicatorPopup = new PopupWindow(playIndicatorView, WRAP_CONTENT, WRAP_CONTENT);
        }
        AnimationDrawable anim = (AnimationDrawable) playIndicatorView.getDrawable();

        if (isShow) {
            // Offsets by half the indicator size so its centre lands on the rect centre. Example:
            // size 48 and a centre at (200, 300) place the popup's top-left at (176, 276).
            int half = size / 2;
            RectF centerRect = toWindowRect(rectF);
            indicatorPopup.showAtLocation(getHostActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, (int) centerRect.centerX() - half, (int) centerRect.centerY() - half);
            anim.start();
        } else {
            anim.stop();
            indicatorPopup.dismiss();
        }
    }

    /**
     * Dismisses the annotation context menu and drops the reference, so the next addShape call
     * builds a fresh tooltip anchored at the new selection rect.
     */
    @Override
    public void hideSignBar() {
        if (contextMenuTooltip != null && contextMenuTooltip.isShowing()) {
            Log.d(TAG, "hideSelectContextMenu()");
            contextMenuTooltip.dismiss();
            contextMenuTooltip = null;
        }
    }

    /**
     * Returns -1 before onCreateView has set up the pager.
     */
    protected int getCurrentPageIndex() {
        return pager != null ? pager.getCurrentItem() : -1;
    }

    /**
     * Looks up the adapter's entity at the pager's current position, or returns null when no
     * adapter exists yet.
     */
    public EntityBase getCurrentPageEntity() {
        int curPage = getCurrentPageIndex();
        return pagerAdapter != null ? pagerAdapter.getPageAt(curPage) : null;
    }

    @Override
    public String formatDate(Date date) {
        return null;
    }

    /**
     * Maps a page to its owning file and returns a file as is; any other type or null gives null.
     */
    protected BinderFile toFileEntity(EntityBase entity) {
        if (entity instanceof BinderPage) {
            BinderPage page = (BinderPage) entity;
            return page.getFile();
        } else if (entity instanceof BinderFile) {
            return (BinderFile) entity;
        }
        return null;
    }

    @Override
    public void showMessage(String msg) {

    }

    @Override
    public void refreshView() {

    }

    /**
     * Closes the floating text style editor opened by startShapeDraw and clears the field, so no
     * stale popup is reused.
     */
    @Override
    public void dismissSignPad() {
        Log.d(TAG, "hideTextStyleSelectView() called with: ");
        if (textStylePopup != null) {
            textStylePopup.dismiss();
            textStylePopup = null;
        }
    }

    @Override
    public void showBubbleTag(BubbleTagData data) {
    }

    /**
     * Display name of the file behind a page or file entity, with the literal "UNKNOWN" when there
     * is no file or the type is unrecognised; compareByTitle sorts on this value.
     */
    public String getEntityTitle(EntityBase entityBase) {
        if (entityBase instanceof BinderPage) {
            BinderPage page = (BinderPage) entityBase;
            BinderFile file = page.getFile();
            return file != null ? EntityFileUtil.getDisplayFileName(file) : "UNKNOWN";
        } else if (entityBase instanceof BinderFile) {
            BinderFile file = (BinderFile) entityBase;
            return EntityFileUtil.getDisplayFileName(file);
        }
        return "UNKNOWN";
    }

    @Override
    public void removeBubbleTag(BubbleTagData data) {
    }

    /**
     * Opens a draggable text style editor for a text annotation near (x, y). Each change in the
     * editor mutates textTagData in place and pushes it to the primary page fragment. Any editor
     * already open is dismissed first, so at most one is referenced.
     */
    @Override
    public void startShapeDraw(TextTagData textTagData, float x, float y) {
        Log.d(TAG, "showTextStyleSelectView() called with: textTagData = [" + textTagData + "], x = [" + x + "], y = [" + y + "]");

        TextStyleView textStyleSelectView = new TextStyleView(getHostActivity());
        textStyleSelectView.setup();
        // Lets the user drag the editor. On touch-down it records the offset between the popup
        // origin and the finger, and each move places the origin at finger plus offset. Example:
        // origin (100, 400) with touch-down at (150, 420) gives offset (-50, -20); moving to (200,
        // 500) puts the origin at (150, 480).
        textStyleSelectView.setOnTouchListener(new View.OnTouchListener() {
            private float mOffsetX;
            private float mOffsetY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventAction = event.getAction();

                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        mOffsetX = touchX - event.getRawX();
                        mOffsetY = touchY - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchX = (int) (event.getRawX() + mOffsetX);
                        touchY = (int) (event.getRawY() + mOffsetY);
                        if (textStylePopup != null) {
                            textStylePopup.update(touchX, touchY, WRAP_CONTENT, WRAP_CONTENT);
                        }
                        break;
                }
                return true;
            }
        });
        textStyleSelectView.setTextTagData(textTagData);
        textStyleSelectView.measure(UNSPECIFIED, UNSPECIFIED);
        // Every callback sends the same mutated textTagData object back through setTextTagData;
        // lock forwards to lockPage instead.
        textStyleSelectView.setListener(new TextStyleView.Listener() {
            @Override
            public void onFontColorChanged(int value) {
                textTagData.fillColor = value;
                getPrimaryFragment2().setTextTagData(textTagData);
            }

            @Override
            public void onTextChanged(String value) {
                textTagData.text = value;
                getPrimaryFragment2().setTextTagData(textTagData);
            }

            @Override
            public void onStrokeColorChanged(int value) {
                textTagData.strokeColor = value;
                getPrimaryFragment2().setTextTagData(textTagData);
            }

            @Override
            public void onFontSizeIncreased() {
                textTagData.fontSize++;
                getPrimaryFragment2().setTextTagData(textTagData);
            }

            @Override
            public void onFontNameChanged(String fontName) {
                textTagData.fontFamily = fontName;
                getPrimaryFragment2().setTextTagData(textTagData);
            }

            @Override
            public void onFontSizeDecreased() {
                textTagData.fontSize--;
                getPrimaryFragment2().setTextTagData(textTagData);
            }

            @Override
            public void onBoldChanged(boolean value) {
                textTagData.bold = value;
                getPrimaryFragment2().setTextTagData(textTagData);
            }

            @Override
            public void onItalicChanged(boolean value) {
                textTagData.italic = value;
                getPrimaryFragment2().setTextTagData(textTagData);
            }

            @Override
            public void onLockChanged() {
                getPrimaryFragment2().lockPage();
            }

        });
        // The measure call above has to run first so these sizes exist. The editor is centred
        // horizontally on x and sits just above y. Example: width 600, height 120 and a point at
        // (500, 800) give an origin of (200, 680).
        touchX = (int) x - textStyleSelectView.getMeasuredWidth() / 2;
        touchY = (int) y - textStyleSelectView.getMeasuredHeight();

        if (textStylePopup != null) {
            textStylePopup.dismiss();
        }
        textStylePopup = new PopupWindow(textStyleSelectView, MATCH_PARENT, WRAP_CONTENT);
        // Touches outside do not close the editor; dismissSignPad, a later startShapeDraw or
        // onDestroy do.
        textStylePopup.setOutsideTouchable(false);
        textStylePopup.showAtLocation(getHostActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, touchX, touchY);
    }

    @Override
    public void setShapeDrawTool(ElementType2 shapeDrawStyle) {
    }

    @Override
    public void clearSignature() {

    }

    @Override
    public void setFontSize(Integer fontSize, float fontSizeF) {
    }

    @Override
    public void setUndoEnabled(boolean isEnable) {

    }

    @Override
    public void setRedoEnabled(boolean isEnable) {

    }

    protected int removeFromPager(EntityBase entity) {
        if (pagerAdapter != null) {
            pagerAdapter.getPagePosition(entity);
        }
        return -1;
    }

    /**
     * Locks the host activity's orientation while fullscreen and unlocks it when leaving.
     */
    protected void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;

        // lock orientation while in full-screen mode
        if (this.fullscreen) {
            UiUtils.lockOrientation(true, getHostActivity());
        } else {
            UiUtils.lockOrientation(false, getHostActivity());
        }
    }

    protected boolean isFullscreen() {
        return fullscreen;
    }

    public EntityBase getPageEntity() {
        return pageEntity;
    }

    protected void onDataChanged() {

    }

    /**
     * Jumps without a scroll animation; does nothing before the pager exists.
     */
    protected void setCurrentPage(int index) {
        if (pager != null) {
            pager.setCurrentItem(index, false);
        }
    }

    /**
     * Layout inflated by onCreateView; it must contain the R.id.pager view.
     */
    protected abstract int getLayoutResId();

    /**
     * Shows the context menu for a selected annotation. Buttons are shown or hidden by element
     * type, by the AppConfig mode and by whether several elements are selected. The menu view is
     * inflated once and reused, and its buttons route to onClick.
     */
    @Override
    public void addShape(RectF rectF, ElementType2 shapeDrawStyle, boolean isMultipleSelect, int degree) {
        // Ignores selections touching or past any pager edge. Example: on a pager 1080 wide, a
        // rect with left 0 or right 1080 is rejected.
        if (rectF.left <= 0 || rectF.right >= pager.getWidth() || rectF.bottom >= pager.getHeight() || rectF.top <= 0) {
            return;
        }
        // In mode 2, a Sign element gets no menu at all.
        if (shapeDrawStyle == ElementType2.Sign) {
            if (AppConfig.getInstance().getMode() == 2) {
                return;
            }
        }

        // Lazy one-time inflation; the button fields below are assigned only here, so later code
        // assumes this block has run.
        if (contextMenuView == null) {
            contextMenuView = LayoutInflater.from(getHostActivity()).inflate(R.layout.popup_annotation_select_context_control, null);
            View deleteView = contextMenuView.findViewById(R.id.btnDelete);
            deleteView.setOnClickListener(this);

            View doneView = contextMenuView.findViewById(R.id.btnDone);
            doneView.setOnClickListener(this);

            bringToFrontSplit = contextMenuView.findViewById(R.id.btnBringToFrontSplit);
            editSplit = contextMenuView.findViewById(R.id.btnEditSplit);
            bringToFrontButton = contextMenuView.findViewById(R.id.btnBringToFront);
            editButton = contextMenuView.findViewById(R.id.btnEdit);

            bringToFrontButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
            editLabelButton = contextMenuView.findViewById(R.id.btn_edit_label);
            editLabelButton.setOnClickListener(this);
        }

        // A menu that is still showing is left untouched, keeping its buttons and anchor until
        // hideSignBar clears it.
        if (contextMenuTooltip != null && contextMenuTooltip.isShowing()) {
            return;
        }

        Log.d(TAG, "showSelectContextMenu called with: rectF = {}, shapeDrawStyle = {}, isMultipleSelect = {}",
                rectF, shapeDrawStyle, isMultipleSelect);

        // Signature, text and audio bubble elements can be brought to front and edited.
        if (shapeDrawStyle == ElementType2.Signature || shapeDrawStyle == ElementType2.Text || shapeDrawStyle == ElementType2.AudioBubble) {
            bringToFrontButton.setVisibility(VISIBLE);
            bringToFrontSplit.setVisibility(VISIBLE);
            editButton.setVisibility(VISIBLE);
            editSplit.setVisibility(VISIBLE);
        } else if (shapeDrawStyle == ElementType2.Sign) {
            bringToFrontButton.setVisibility(GONE);
            bringToFrontSplit.setVisibility(GONE);
            contextMenuView.findViewById(R.id.btnDone).setVisibility(GONE);
            if (AppConfig.getInstance().getMode() == 1) {
                View deleteView = contextMenuView.findViewById(R.id.btnDelete);
                deleteView.setVisibility(VISIBLE);
                ((Button) deleteView).setText(R.string.Remove);
                contextMenuView.findViewById(R.id.btnDeleteSplit).setVisibility(GONE);
                // The label edit button is shown only when the element's degree is exactly 90.
                editLabelButton.setVisibility(degree == 90 ? VISIBLE : GONE);
                editButton.setVisibility(GONE);
                editSplit.setVisibility(GONE);
            } else
            if (AppConfig.getInstance().getMode() == 4) {
                View deleteView = contextMenuView.findViewById(R.id.btnDelete);
                deleteView.setVisibility(VISIBLE);
                ((Button) deleteView).setText(R.string.Remove);
                contextMenuView.findViewById(R.id.btnDeleteSplit).setVisibility(GONE);
                editButton.setVisibility(GONE);
                editSplit.setVisibility(GONE);
                updateEditButtonLabel();
            } else if (AppConfig.getInstance().getMode() == 2) {
                contextMenuView.findViewById(R.id.btnDelete).setVisibility(GONE);
                contextMenuView.findViewById(R.id.btnDeleteSplit).setVisibility(GONE);
                editSplit.setVisibility(GONE);
                editButton.setVisibility(GONE);
                updateEditButtonLabel();
            }
        } else {
            bringToFrontButton.setVisibility(isMultipleSelect ? GONE : VISIBLE);
            bringToFrontSplit.setVisibility(isMultipleSelect ? GONE : VISIBLE);
            editButton.setVisibility(GONE);
            editSplit.setVisibility(GONE);
        }

        // The anchor rect is converted once, when the tooltip is created, and reused until
        // hideSignBar or onDestroy sets the field back to null.
        if (contextMenuTooltip == null) {

            contextMenuTooltip = new com.coderhour.tooltip.a(contextMenuView, WRAP_CONTENT, WRAP_CONTENT)
                    .h(4)
                    .g(toWindowRect(rectF))
                    .d(Color.BLACK);
        }
        contextMenuTooltip.i(getHostActivity().getWindow().getDecorView());
    }

    /**
     * Chooses the edit button's text. When the selected element reports a hit padding of 100, it
     * is cast to SignElement2 and the text shows Uncheck or Check from its checked state;
     * otherwise it shows Edit.
     */
    private void updateEditButtonLabel() {
        if (AppConfig.getInstance().getSelectedElement()!=null&&AppConfig.getInstance().getSelectedElement().getHitPadding()==100) {
            if (((SignElement2)AppConfig.getInstance().getSelectedElement()).isChecked()) {
                this.editButton.setText(R.string.Uncheck);
            } else {
                this.editButton.setText(R.string.Check);
            }
        }else {
            this.editButton.setText(R.string.Edit);
        }
    }



    /**
     * Accepts a MIME type only when it starts with "image/" and exactly matches an entry of the
     * supported-types resource array. Every rejection, including a null type, also shows the
     * unsupported-file alert. Example: "application/pdf" is refused without consulting the list.
     */
    private boolean isSupportedImageType(String mimeType) {
        if (mimeType != null && mimeType.startsWith("image/")) {
            String[] supportedMimeTypes = getSupportedImageMimeTypes();
            boolean supported = false;
            for (String supportedMimeType : supportedMimeTypes) {
                if (TextUtils.equals(supportedMimeType, mimeType)) {
                    supported = true;
                    break;
                }
            }
            if (!supported) {
                showUnsupportedFileDialog();
            }
            return supported;
        }
        showUnsupportedFileDialog();
        return false;
    }

    /**
     * Handles picker results. Request 201 adds an image annotation, 202 and 204 select a sign
     * element by file path, and 203 adds a bubble tag, all on the primary page fragment. Results
     * other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 201 is the image picker started by onImageToolSelected.
        if (requestCode == 201) {
            if (resultCode == RESULT_OK) {
                // The type check runs only when the feature flag is on and the result carries a
                // URI; otherwise the image is saved without validation.
                if (ConfigManager.getInstance().isEnabled(R.bool.enable_check_unsupported_file)) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String type = getContext().getContentResolver().getType(uri);
                        if (!isSupportedImageType(type)) {
                            Log.e(TAG, "The image file is not supported.");
                            return;
                        }
                    }
                }
                // The helper copies the chosen image to a local path; a null path is logged and no
                // annotation is added.
                String imagePath = UiUtils.saveImageFromIntent(getContext(), data);
                if (imagePath != null) {
                    PageFragment fragment = getPrimaryFragment2();
                    if (fragment != null) {
                        fragment.addImage(imagePath);
                    } else {
                        Log.i(TAG, "getPrimaryFragment() is null.");
                    }
                } else {
                    Log.e(TAG, "The image path is null when add image annotation.");
                }
            }
        } else if (requestCode == 202 || requestCode == 204) {
            // Both request codes read the path from the "KEY_SIGN_FILE_PATH" extra; the primary
            // fragment is not null-checked here.
            if (resultCode == RESULT_OK) {
                String filePath = data.getStringExtra("KEY_SIGN_FILE_PATH");
                PageFragment fragment = getPrimaryFragment2();
                fragment.selectElement(filePath);
            }
        } else if (requestCode == 203) {
            // The BubbleTagData extra is added directly as a new bubble tag on the current page.
            if (resultCode == RESULT_OK) {
                BubbleTagData data2 = data.getParcelableExtra("BubbleTagData");
                getPrimaryFragment2().addBubbleTag(data2);
            }
        }
    }

    /**
     * Dispatches the context-menu buttons to the primary page fragment: bring-to-front calls undo,
     * both edit buttons call clearContainer, delete calls clearContent and Done calls
     * refreshContent.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBringToFront) {
            getPrimaryFragment2().undo();
        } else if (view.getId() == R.id.btnEdit) {
             getPrimaryFragment2().clearContainer();
        } else if (view.getId() == R.id.btn_edit_label) {
             getPrimaryFragment2().clearContainer();
        } else if (view.getId() == R.id.btnDelete) {
             getPrimaryFragment2().clearContent();
        } else if (view.getId() == R.id.btnDone) {
             getPrimaryFragment2().refreshContent();
        }
    }

    /**
     * Passes the new configuration on to the pager so its page views can react too.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        pager.dispatchConfigurationChanged(newConfig);
    }

    /**
     * Builds pager configuration from arguments; without arguments only the adapter observer is
     * created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        if (getArguments() != null) {
            pagerConfig = new PagerParams();
            BinderFile currentFile = null;
            Object argEntity = null;
            // A saved "entity" wins over the argument, so after recreation the pager reopens at
            // the page onSaveInstanceState stored instead of the page originally requested.
            if (savedInstanceState != null) {
                argEntity = Parcels.unwrap(savedInstanceState.getParcelable("entity"));
            }
            if (argEntity == null) {
                argEntity = Parcels.unwrap(getArguments().getParcelable("entity"));
            }
            // A page VO becomes a BinderPage and a file VO becomes a BinderFile; any other type
            // leaves pageEntity unset and currentFile null.
            if (argEntity instanceof BinderPageVO) {
                pageEntity = new BinderPage();
                BinderPageVO pageVO = (BinderPageVO) argEntity;
                pageEntity.setId(pageVO.getItemId());
                pageEntity.setObjectId(pageVO.getObjectId());
                currentFile = ((BinderPage) pageEntity).getFile();
            } else if (argEntity instanceof BinderFileVO) {
                pageEntity = new BinderFile();
                BinderFileVO fileVO = (BinderFileVO) argEntity;
                pageEntity.setId(fileVO.getItemId());
                pageEntity.setObjectId(fileVO.getObjectId());
                currentFile = (BinderFile) pageEntity;
            }
            // Folder source order: a binder folder VO, then a transaction folder VO, then the
            // current file's parent folder.
            Object argFolder = Parcels.unwrap(getArguments().getParcelable("folder"));
            if (argFolder instanceof BinderFolderVO) {
                BinderFolderVO folderVO = (BinderFolderVO) argFolder;
                folder = folderVO.toBinderFolder();
            } else if (argFolder instanceof TxnFolderVO) {
                TxnFolderVO txnFolderVO = (TxnFolderVO) argFolder;
                folder = txnFolderVO.toTxnFolder();
            } else if (currentFile != null) {
                folder = currentFile.getParentFolder();
            }
            BinderTransactionVO transactionVO = (BinderTransactionVO) Parcels.unwrap(getArguments().getParcelable("transaction"));
            BinderTransaction transaction = null;
            if (transactionVO != null) {
                transaction = transactionVO.toBinderTransaction();
            }
            boolean justShowThisFile = getArguments().getBoolean("extra_just_show_this_file", false);
            Log.i(TAG, "onCreate: transaction={} justShowThisFile={}", transaction, justShowThisFile);
            BinderTodoVO todoVO = (BinderTodoVO) Parcels.unwrap(getArguments().getParcelable("todo"));
            TaskEntity todo = null;
            if (todoVO != null) {
                todo = todoVO.toBinderTodo();
            }
            Log.i(TAG, "onCreate: todo={}", todo);
            BinderFileVO signatureFileVO = (BinderFileVO) Parcels.unwrap(getArguments().getParcelable("signatureFile"));
            SignatureFile signatureFile = null;
            if (signatureFileVO != null) {
                signatureFile = signatureFileVO.toSignatureFile();
            }
            Log.i(TAG, "onCreate: signatureFile={}", signatureFile);

            // The binder is a new Binder2 holding only the "binderId" argument as its object id.
            binder = new Binder2();
            binder.setObjectId(getArguments().getString("binderId"));
            // A sort type of -1, the default, means onItemsLoaded leaves the items unsorted; sort
            // ordering 0 means ascending.
            pagerConfig.setSortType(getArguments().getInt("sortType", -1));
            pagerConfig.setSortOrdering(getArguments().getInt("sortOrdering", 0));
            pagerConfig.setItem(pageEntity);
            pagerConfig.setFolder(folder);
            pagerConfig.setBinder(binder);
            pagerConfig.setTodo(todo);
            pagerConfig.setSignatureFile(signatureFile);
            pagerConfig.setTransaction(transaction);
            pagerConfig.setReload(justShowThisFile);

            // Called after binder is assigned, because the temporary-binder check reads it.
            updateTransactionState(currentFile);
        }
        // Created even without arguments, so the register and unregister calls in the view
        // lifecycle never receive null.
        adapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                onDataChanged();
            }
        };
    }

    /**
     * Marks the fragment as holding a transaction and decides whether it is editable. It stops
     * early for a missing file, a missing transaction, transaction type 0 or a temporary binder.
     */
    private void updateTransactionState(BinderFile file) {
        if (file == null) {
            return;
        }
        BinderTransaction txn = file.getAttachedTransaction();
        if (txn == null || txn.getType() == 0) {
            return;
        }
        if (binder != null && binder.isTemp()) {
            return;
        }
        hasTransaction = true;
        boolean editable = false;
        // Status 30 is editable outright; otherwise a transaction with a workflow step on a
        // standard binder is editable when the last workflow's access type is 20 or 30.
        if (txn.getStatus() == 30) {
            editable = true;
        }
        if (!editable && txn.getWorkflowStep() != null) {
            if (binder != null && binder.isStandardType()) {
                editable = binder.getLastWorkflow().getAccessType() == 20 || binder.getLastWorkflow().getAccessType() == 30;
            }
        }
        transactionEditable = editable;
    }

    /**
     * Inflates the subclass layout and attaches the adapter. The adapter is created on the child
     * fragment manager, so page fragments live inside this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        mRootView = inflater.inflate(getLayoutResId(), container, false);
        pager = mRootView.findViewById(R.id.pager);

        // Drops of sign fields onto the pager are handled by onDrag.
        pager.setOnDragListener(this);

        pager.setOnCorePagerListener(this);
        pager.setOnPageContainerListener(this);

        if (pager != null) {
            pager.addOnPageChangeListener(this);
        } else {
            throw new IllegalStateException("No pager component found!");
        }

        // A limit of 0 is passed on to the pager as given.
        pager.setOffscreenPageLimit(0);
        // Tagging the pager with the config lets pager-side code read the same PagerParams.
        pager.setTag(pagerConfig);
        pagerAdapter = new PageFragmentAdapter(super.getChildFragmentManager());
        pagerAdapter.setFragmentCallback(this);

        // Page fragments restored by the child manager after recreation are not produced by the
        // new adapter, so they get this fragment as their page control here.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment instanceof PageFragment) {
                    ((PageFragment) fragment).setPageControl(this);
                }
            }
        }
        // The observer is registered before setAdapter so changes from the initial attach reach
        // onDataChanged.
        pagerAdapter.registerDataSetObserver(adapterObserver);
        pager.setAdapter(pagerAdapter);
        return mRootView;
    }

    /**
     * Detaches pager views and the page listener, then closes every popup still showing so none
     * outlives the fragment.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        if (pager != null) {
            pager.removeAllViews();
            pager.removeOnPageChangeListener(this);
        }
        if (contextMenuTooltip != null && contextMenuTooltip.isShowing()) {
            contextMenuTooltip.dismiss();
            contextMenuTooltip = null;
        }
        if (textStylePopup != null && textStylePopup.isShowing()) {
            textStylePopup.dismiss();
            textStylePopup = null;
        }
        if (bubbleTextTooltip != null && bubbleTextTooltip.isShowing()) {
            bubbleTextTooltip.dismiss();
            bubbleTextTooltip = null;
        }
        if (indicatorPopup != null && indicatorPopup.isShowing()) {
            indicatorPopup.dismiss();
            indicatorPopup = null;
        }
    }

    /**
     * Unregisters before super so the adapter stops calling back into a fragment whose view is
     * going away.
     */
    @Override
    public void onDestroyView() {
        if (pagerAdapter != null) {
            pagerAdapter.unregisterDataSetObserver(adapterObserver);
        }
        super.onDestroyView();
    }

    protected boolean isBinderEditable() {
        // Editable exactly when BinderUtil2 reports a large group.
        return BinderUtil2.isLargeGroup(binder);
    }

    /**
     * Orders by the updated time of each entity's file; a page without a file, or any other entity
     * type, counts as 0. Sort ordering 0 puts older items first, and any other value or a null
     * config puts newer items first. Example: times 100 and 200 give -1 with ordering 0 and 1 with
     * ordering 1.
     */
    private int compareByUpdatedTime(EntityBase lhs, EntityBase rhs) {
        long lhsUpdateTime = 0, rhsUpdateTime = 0;
        if (lhs instanceof BinderPage) {
            BinderFile file = ((BinderPage) lhs).getFile();
            lhsUpdateTime = file != null ? file.getUpdatedTime() : 0;
        } else if (lhs instanceof BinderFile) {
            lhsUpdateTime = ((BinderFile) lhs).getUpdatedTime();
        }
        if (rhs instanceof BinderPage) {
            BinderFile file = ((BinderPage) rhs).getFile();
            rhsUpdateTime = file != null ? file.getUpdatedTime() : 0;
        } else if (rhs instanceof BinderFile) {
            rhsUpdateTime = ((BinderFile) rhs).getUpdatedTime();
        }
        // The two branches mirror each other so that a null config is consistently descending.
        if (lhsUpdateTime < rhsUpdateTime) {
            return pagerConfig == null || pagerConfig.getSortOrdering() != 0 ? 1 : -1;
        } else if (lhsUpdateTime > rhsUpdateTime) {
            return pagerConfig != null && pagerConfig.getSortOrdering() == 0 ? 1 : -1;
        } else {
            return 0;
        }
    }

    /**
     * Case-insensitive name order, reversed when the ordering is not 0 or there is no config.
     * Example: "alpha" against "Beta" is negative with ordering 0.
     */
    private int compareByName(EntityBase lhs, EntityBase rhs) {
        String lName = EntityFileUtil.getName3(lhs);
        String rName = EntityFileUtil.getName3(rhs);
        // An empty name on either side, or names that compare equal, fall back to updated-time
        // order.
        if (!TextUtils.isEmpty(lName) && !TextUtils.isEmpty(rName)) {
            int result = lName.compareToIgnoreCase(rName);
            if (result != 0) {
                return pagerConfig == null || pagerConfig.getSortOrdering() != 0 ? -result : result;
            }
        }
        return compareByUpdatedTime(lhs, rhs);
    }

    /**
     * Same scheme as compareByName but on getEntityTitle, so two "UNKNOWN" titles tie and fall
     * through to updated time.
     */
    private int compareByTitle(EntityBase lhs, EntityBase rhs) {
        String lTitle = getEntityTitle(lhs);
        String rTitle = getEntityTitle(rhs);

        // Titles are never empty here in practice because getEntityTitle substitutes "UNKNOWN",
        // though the check still guards the comparison.
        if (!TextUtils.isEmpty(lTitle) && !TextUtils.isEmpty(rTitle)) {
            int result = lTitle.compareToIgnoreCase(rTitle);
            if (result != 0) {
                return pagerConfig == null || pagerConfig.getSortOrdering() != 0 ? -result : result;
            }
        }

        return compareByUpdatedTime(lhs, rhs);
    }

    /**
     * Accepts drags over the pager and, on drop, creates an e-sign field on the primary page. The
     * field's type code, width and position come from the clip label.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            // Returning true on DRAG_STARTED is what keeps later events for this drag, including
            // the drop, coming to this listener.
            case DragEvent.ACTION_DRAG_STARTED:
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                Log.d(TAG, "----ACTION_DRAG_ENTERED----");
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                Log.d(TAG, "----ACTION_DROP----x=" + event.getX() + " ,y=" + event.getY());
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                Log.d(TAG, "----ACTION_DRAG_EXITED----");
                return true;
            case DragEvent.ACTION_DROP:
                Log.d(TAG, "----ACTION_DROP----");
                ClipDescription description = event.getClipDescription();
                Object object = event.getLocalState();
                // Drops whose local state is not a SignFieldButton are consumed without adding
                // anything.
                if (!(object instanceof SignFieldButton)) {
                    return true;
                }
                if (description != null) {
                    // A drop on the pager uses its own y minus pagerTopOffset. A drop on another
                    // view is measured from that view's bottom and mapped onto the pager's bottom,
                    // plus a small dimension. Example: pager height 1600, view height 400 and drop
                    // y 100 give 1300 plus that dimension.
                    int y;
                    if (v instanceof BinderPager) {
                        y = (int) event.getY() - pagerTopOffset;
                    } else {
                        y = pager.getHeight() - (v.getHeight() - (int) event.getY()) + AppContext.getDimensionPixelSize(R.dimen.dimen_6);
                    }
                    // Positions outside the pager's height are discarded.
                    if (y < 0 || y > this.pager.getHeight()) {
                        return true;
                    }
                    // Sizes are multiples of the default field height scaled by AppConfig's scale.
                    // Example: height 40 and scale 1.5 make a signature field 5×40×1.5 = 300 wide
                    // and 60 high, placed with its centre at the drop x.
                    int height = AppContext.getDimensionPixelSize(R.dimen.e_sign_field_default_height);
                    float sacle = AppConfig.getInstance().getScale();
                    Matrix matrix = new Matrix();
                    matrix.setScale(sacle, sacle);
                    // Labels map to type codes: signature 60, ab 70, date 80, text 90 and checkbox
                    // 100. Each code is also passed to setDragHighlight, and an unknown label adds
                    // nothing.
                    String label = description.getLabel().toString();
                    if (TextUtils.equals(label, "signature")) {
                        float[] ponints = new float[]{5 * height, height};
                        matrix.mapPoints(ponints);
                        getPrimaryFragment2().addPoint(60, event.getX() - ponints[0] / 2, (float) y, ponints[0], ponints[1]);
                        setDragHighlight(60);
                    } else if (TextUtils.equals(label, "ab")) {
                        float[] ponints = new float[]{4 * height, height};
                        matrix.mapPoints(ponints);
                        getPrimaryFragment2().addPoint(70, event.getX() - ponints[0] / 2, (float) y, ponints[0], ponints[1]);
                        setDragHighlight(70);
                    } else if (TextUtils.equals(label, "date")) {
                        float[] ponints = new float[]{5 * height, height};
                        matrix.mapPoints(ponints);
                        getPrimaryFragment2().addPoint(80, event.getX() - ponints[0] / 2, (float) y, ponints[0], ponints[1]);
                        setDragHighlight(80);
                    } else if (TextUtils.equals(label, "checkbox")) {
                        // The checkbox and text fields are nudged 2 pixels right of the centred
                        // position.
                        float[] ponints = new float[]{1 * height, height};
                        matrix.mapPoints(ponints);
                        getPrimaryFragment2().addPoint(100, event.getX() - ponints[0] / 2 + 2, (float) y, ponints[0], ponints[1]);
                        setDragHighlight(100);
                    } else if (TextUtils.equals(label, "text")) {
                        float[] ponints = new float[]{4 * height, height};
                        matrix.mapPoints(ponints);
                        getPrimaryFragment2().addPoint(90, event.getX() - ponints[0] / 2 + 2, (float) y, ponints[0], ponints[1]);
                        setDragHighlight(90);
                    }
                }
                return true;
            // Every drag end resets the highlight with 0, whether or not a field was added.
            case DragEvent.ACTION_DRAG_ENDED:
                Log.d(TAG, "----ACTION_DRAG_ENDED----");
                setDragHighlight(0);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Hook that receives the dropped field's type code on a drop and 0 when the drag ends; empty
     * here.
     */
    public void setDragHighlight(int yOffset) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Shows the file name for a second or so after landing on a page of a different file that
     * spans several pages. A neighbouring page belonging to the same file is the multi-page
     * signal, so single-page files get no toast.
     */
    private void showPageNameToast(int curPage) {
        if (pagerAdapter == null) {
            return;
        }
        BinderFile prev = toFileEntity(pagerAdapter.getPageAt(curPage - 1));

        BinderFile next = toFileEntity(pagerAdapter.getPageAt(curPage + 1));

        BinderFile curr = toFileEntity(pagerAdapter.getPageAt(curPage));

        // Staying within the previously selected file cancels any pending name toast. currentFile
        // still holds the old selection here because onPageSelected updates it after this call.
        if (curr == null || curr.equals(currentFile)) {
            if (currentFile != null && currentFile.equals(curr) && toast != null) {
                toast.cancel();
            }
            return;
        }

        // The name is captured now but shown after a 1000 ms delay on the shared handler; one
        // Toast is created with the application context and reused.
        if (prev != null && prev.equals(curr) || next != null && next.equals(curr)) {
            String name = curr.getName();
            if (TextUtils.isEmpty(name)) {
                return;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (toast == null) {
                        toast = Toast.makeText(AppContext.getContext(), name, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    } else {
                        toast.setText(name);
                    }
                    toast.show();
                }
            }, 1000);
        }
    }

    /**
     * Order matters: the toast logic compares against the previous currentFile before it is
     * replaced with the new page's file.
     */
    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected(), position={}", position);
        showPageNameToast(position);
        if (pagerAdapter != null) {
            currentFile = toFileEntity(pagerAdapter.getPageAt(position));
        }
    }

    /**
     * Stores the current page or file as a VO under "entity", which onCreate prefers over the
     * argument on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pager != null) {
            int currentItem = pager.getCurrentItem();
            if (pagerAdapter != null) {
                EntityBase currentEntity = pagerAdapter.getPageAt(currentItem);
                if (currentEntity instanceof BinderPage) {
                    BinderPageVO page = new BinderPageVO();
                    page.copyFrom((BinderPage) currentEntity);
                    outState.putParcelable("entity", Parcels.wrap(page));
                } else if (currentEntity instanceof BinderFile) {
                    BinderFileVO file = new BinderFileVO();
                    file.copyFrom((BinderFile) currentEntity);
                    outState.putParcelable("entity", Parcels.wrap(file));
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Shows read-only outlined text anchored at the zero-size rect (x, y). Page switching on the
     * pager is enabled while the text is visible and disabled again when it is dismissed.
     */
    @Override
    public void addTextBox(String text, float x, float y, Integer fontColor, float fontSize, Integer strokeColor, float strokeWidth, Typeface typeface) {
        Log.d(TAG, "showBubbleText() called with: text = [" + text + "], x = [" + x + "], y = [" + y + "], fontColor = [" + fontColor + "], fontSize = [" + fontSize + "], strokeColor = [" + strokeColor + "], strokeWidth = [" + strokeWidth + "], typeface = [" + typeface + "]");
        LinearLayout ll = new LinearLayout(getHostActivity());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

        ll.setOrientation(LinearLayout.VERTICAL);

        OutlinedTextView textView = new OutlinedTextView(getHostActivity(), fontColor, fontSize, strokeColor, strokeWidth, typeface);
        textView.setText(text);
        ll.addView(textView, p);

        bubbleTextTooltip = new com.coderhour.tooltip.a(ll, WRAP_CONTENT, WRAP_CONTENT)
                .h(4)
                .g(new RectF(x, y, x, y))
                .e(R.color.white)
                .f(true);
        bubbleTextTooltip.i(getHostActivity().getWindow().getDecorView());

        // The dismiss listener set just below restores the locked state once the text goes away.
        pager.setPageSwitchable(true);
        bubbleTextTooltip.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                pager.setPageSwitchable(false);
            }
        });
    }

    /**
     * Requests permission group 20150 and then opens a content picker under request code 201,
     * which onActivityResult handles.
     */
    @Override
    public void onImageToolSelected() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.requestPermissionsById(activity, 20150, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestCode) {
                final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // With the unsupported-file check on, any type may be picked with the supported
                // list offered as EXTRA_MIME_TYPES, and the result is validated afterwards;
                // otherwise the picker is limited to images.
                if (ConfigManager.getInstance().isEnabled(R.bool.enable_check_unsupported_file)) {
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, getSupportedImageMimeTypes());
                } else {
                    intent.setType("image/*");
                }
                startActivityForResult(intent, 201);
            }
        });
    }

    @Override
    public void showUploadProgress(String tittle, long fileSize, long progress) {

    }

    /**
     * Sorts the passed list in place, so the caller sees the new order; sort type -1 leaves it as
     * loaded.
     */
    @Override
    public void onItemsLoaded(List<EntityBase> items) {
        if (pagerConfig != null && pagerConfig.getSortType() != -1) {
            Collections.sort(items, sortComparator);
        }
    }

    /**
     * Supported types come from a resource array, so they can change per build without code edits.
     */
    private String[] getSupportedImageMimeTypes() {
        return getResources().getStringArray(R.array.supported_image_mime_types_for_annotation);
    }

    private void showUnsupportedFileDialog() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_not_support), null);
    }

    // Sort type 0 orders by name, 2 by title, anything else by update time.
    public Comparator<EntityBase> sortComparator = new Comparator<EntityBase>() {
        @Override
        public int compare(EntityBase o1, EntityBase o2) {
            // pagerConfig is read without a null check; in this class the comparator runs from
            // onItemsLoaded, which has already checked it.
            int sortType = pagerConfig.getSortType();
            if (sortType == 0) {
                return compareByName(o1, o2);
            } else if (sortType == 2) {
                return compareByTitle(o1, o2);
            } else {
                return compareByUpdatedTime(o1, o2);
            }
        }
    };

    /**
     * Requires onCreateView to have created the adapter; the cast assumes the primary fragment is
     * a PageFragment.
     */
    public PageFragment getPrimaryFragment2() {
        return (PageFragment) pagerAdapter.getPrimaryFragment();
    }

    @Override
    public void resetTool() {

    }

    @Override
    public boolean isSignatureEmpty() {
        return pagerConfig != null && pagerConfig.getTodo() != null;
    }

    @Override
    public String getSignaturePath() {
        return null;
    }

    /**
     * Shows a confirm dialog using the no-connection strings, with an OK handler that does
     * nothing.
     */
    @Override
    public void onSave() {
        MXAlertDialog.showConfirmDialog(getHostActivity(),
                getString(R.string.No_Internet_Connection),
                getString(R.string.Please_try_again_once_you_have_a_network_connection),
                R.string.OK, new MXAlertDialog.ButtonListener() {
            @Override
            public void onClick() {

            }
        });
    }

    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public void onOpenFile(String filePath, String text) {

    }

    @Override
    public void onDoubleTap(MotionEvent e) {

    }

    @Override
    public void onSingleTapConfirmed(MotionEvent event) {

    }

    @Override
    public void onTextSelected(String text) {

    }

    @Override
    public void onFinished() {

    }

    /**
     * Opens a date picker for a date field and delivers the chosen date as text through the stored
     * callback. An existing value in format is parsed to preselect the date.
     */
    @Override
    public void onFontChanged(StringCallback dateCallback, String format) {
        // Assigning through this still writes the static field shared by all instances.
        this.dateCallback = dateCallback;
        Log.d(TAG, "selectDate");
        CustomButtonDatePickerDialog datePickerDialog = new CustomButtonDatePickerDialog();
        final Calendar minimumCalendar = Calendar.getInstance();
        final Calendar calendar = Calendar.getInstance();
        // English locales parse month/day/year and Chinese locales year/month/day; others use the
        // device's short date format. If parsing throws, date stays at the current time and that
        // becomes the preselected day.
        if(!TextUtils.isEmpty(format)){
            Date date = new Date();
            try {
                if (Locale.getDefault().getLanguage().equals(new Locale("en").getLanguage())) {
                    date = new SimpleDateFormat("MM/dd/yyyy").parse(format);
                } else   if (Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage())) {
                    date = new SimpleDateFormat("yyyy/MM/dd").parse(format);
                }else
                {
                    java.text.DateFormat sdf = DateFormat.getDateFormat(getContext());
                    date = sdf.parse(format);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            calendar.setTimeInMillis(date.getTime());
        }
        datePickerDialog.setOnCustomButtonClickListener(null);
        // The chosen day is formatted with the same locale-based pattern used for parsing, so a
        // value written here can be read back on the next open.
        datePickerDialog.initialize(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                calendar.set(year, monthOfYear, dayOfMonth);
                final Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth);
                if (Locale.getDefault().getLanguage().equals(new Locale("en").getLanguage())) {
                    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                    String formattedDate = df.format(c.getTime());
                    BasePageViewFragment.this.dateCallback.onValue(formattedDate);
                }else if (Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage())) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                    String formattedDate = df.format(c.getTime());
                    BasePageViewFragment.this.dateCallback.onValue(formattedDate);
                }
                else
                {
                    java.text.DateFormat dateFormat = DateFormat.getDateFormat(BasePageViewFragment.this.getContext());
                    String formattedDate = dateFormat.format(c.getTime());
                    BasePageViewFragment.this.dateCallback.onValue(formattedDate);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        // Calendar months are zero-based, so the month argument 1 here selects the second month
        // for this lower bound passed to setMinDate.
        minimumCalendar.set(1970, 1, 1);
        // The dark theme is matched to the system only on Android Q and newer; older versions keep
        // the picker's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(UiUtils.isDarkMode(getContext()));
        }
        datePickerDialog.setMinDate(minimumCalendar);
        datePickerDialog.setAccentColor(MaterialColors.getColor(getContext(), R.attr.colorPrimary, Color.TRANSPARENT));
        UiUtils.showDatePicker(this,datePickerDialog, "selectDate");
    }

    /**
     * Reloads the pager so pages redraw without the cleared signature; no effect before the pager
     * exists.
     */
    @Override
    public void onSignatureCleared() {
        if (pager != null) {
            pager.reload();
        }
    }

    /**
     * Routes the pager's own page change through onPageSelected so the name toast and currentFile
     * stay in step.
     */
    @Override
    public void onPageChanged(int page) {
        onPageSelected(page);
    }

}
