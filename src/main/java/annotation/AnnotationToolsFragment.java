/*
 * Shows a list of annotation tools with switches and saves the ones the user turned on. onCreate
 * reads an optional bitmask argument and creates a ToolsPresenterImpl with the Context.
 * onViewCreated sets up the toolbar, creates the adapter and attaches the view, and the presenter
 * then pushes the stored tools into setListItems, which filters them by the mask before adding
 * them. Row taps flip each tool's selected flag in memory. The toolbar's Done item collects the
 * selected tools, passes them to the presenter for saving and dismisses the screen.
 */
package annotation;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.common.ArrayListAdapter;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

import core.AppContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnnotationToolsFragment extends BaseListFragment implements AnnotationToolsView {

    protected ToolsAdapter adapter;
    private ToolsPresenter presenter;
    /**
     * Bitmask of allowed tools. -1 means the argument was absent and no filtering happens, and 0
     * makes filterTools return null so the list stays empty.
     */
    private int annotationConfig = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The arguments bundle itself is dereferenced, so the fragment needs one; only the mask
        // key inside it is optional and leaves -1 when missing.
        if (arguments.containsKey("extra_annotation_config")) {
            annotationConfig = arguments.getInt("extra_annotation_config", -1);
        }
        // The presenter gets its Context here, before any view exists; the tools are only read
        // later, when attachView runs.
        this.presenter = new ToolsPresenterImpl();
        this.presenter.setData(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_branding_text, menu);

        MenuItem edit = menu.findItem(R.id.menu_item_text);

        // The Done title is tinted with the theme's colorPrimary, or 0 if the attribute cannot be
        // resolved.
        SpannableString finish_text = new SpannableString(AppContext.getString(R.string.Done));
        finish_text.setSpan(
                new ForegroundColorSpan(
                        MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)),
                0, finish_text.length(), 0);

        edit.setTitle(finish_text);
    }


    @Override
    public void onDestroy() {
        // Clearing the field makes every later presenter call in this fragment, including the one
        // in saveSelection, skip it.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only the view is detached; the presenter and its store stay until onDestroy, so a
        // recreated view can attach again.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        if (adapter != null) {
            // The flip changes the adapter's own object, so it lives only in memory until Done
            // calls saveSelection; notifyDataSetChanged makes bindView redraw the switch.
            AnnotationTool item = adapter.getItem(position);
            if (item != null) {
                item.setSelected(!item.isSelected());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Done saves the selection and closes the screen; any other item goes to the superclass.
        if (id == R.id.menu_item_text) {
            saveSelection();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_tools);

        // The toolbar becomes the action bar only inside an AppCompatActivity; otherwise no
        // options menu is requested and the Done item never appears.
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof AppCompatActivity) {
            AppCompatActivity actCompat = (AppCompatActivity) activity;
            actCompat.setSupportActionBar(toolbar);

            ActionBar actionBar = actCompat.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            setHasOptionsMenu(true);

            // Up navigation is handled as a back press through this listener, not through
            // onOptionsItemSelected.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                }
            });

        }

        // The adapter must be set before attachView, because attachView calls setListItems at once
        // and that method drops the tools while adapter is null.
        createAdapter();
        super.getListView().setAdapter(adapter);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }


    @Override
    public void setListItems(List<AnnotationTool> tools) {
        if (adapter == null) {
            return;
        }
        // filterTools removes entries from this same list or returns null for a mask of 0; in
        // either empty result nothing is added.
        tools = filterTools(tools);
        if (tools != null && !tools.isEmpty()) {
            adapter.addAll(tools);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tools, container, false);
        return rootView;
    }


    protected void createAdapter() {
        adapter = new ToolsAdapter(getActivity());
    }

    // Drops tools whose bit (type + 1) is not set in the annotation configuration mask
    private List<AnnotationTool> filterTools(List<AnnotationTool> tools) {
        int i;
        // Example: with annotationConfig 6 (binary 110), PEN (type 0) tests bit 1 (value 2) and
        // stays, TEXT (type 1) tests bit 2 (value 4) and stays, and SQUARE (type 2) tests bit 3
        // (value 8) and is removed.
        if (tools != null && !tools.isEmpty() && annotationConfig != -1) {
            int annotation_configuration_disable = 0x00000000;
            if (annotationConfig != annotation_configuration_disable) {
                // Removing through the iterator lets the list shrink during the walk without a
                // ConcurrentModificationException, so the list passed in must support remove.
                for (Iterator<AnnotationTool> iterator = tools.iterator(); iterator.hasNext(); ) {
                    AnnotationTool tool = iterator.next();
                    for (i = 1; i < 12; i++) {
                        if ((1 << tool.getType() + 1 & annotationConfig) == 0) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            } else {
                // A mask of 0 disables every tool.
                return null;
            }
        }
        return tools;
    }

    /**
     * Collects the switched-on tools in adapter order and hands them to the presenter if it still
     * exists. DimenUtil.dismiss runs whether or not saving happened.
     */
    private void saveSelection() {
        List<AnnotationTool> selectedList = new ArrayList();
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            AnnotationTool tool = adapter.getItem(i);
            if (tool != null && tool.isSelected()) {
                selectedList.add(tool);
            }
        }

        if (presenter != null) {
            presenter.saveTools(selectedList);
        }

        DimenUtil.dismiss(getActivity());
    }


    /**
     * Row ids are the tool type codes, so two tools of the same type would share one id.
     */
    private static class ToolsAdapter extends ArrayListAdapter<AnnotationTool> {

        public ToolsAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            AnnotationTool app = getItem(position);
            return app.getType();
        }

        /**
         * Inflates a row and stores a ToolViewHolder in its tag, which bindView reads back when
         * the row is bound again.
         */
        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // With a null parent, the layout parameters on the row's XML root are not applied.
            View view = inflater.inflate(R.layout.row_app, null);
            ToolViewHolder holder = new ToolViewHolder(view);
            view.setTag(holder);
            return view;
        }


        @Override
        protected void bindView(View view, Context context, int position) {
            ToolViewHolder holder = (ToolViewHolder) view.getTag();
            AnnotationTool tool = super.getItem(position);
            holder.bind(tool);

        }


        private static class ToolViewHolder {
            public ImageView icon;
            public TextView label;
            public SwitchCompat toggle;

            public ToolViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.icon);
                label = (TextView) view.findViewById(R.id.text);
                toggle = (SwitchCompat) view.findViewById(R.id.switch_app_state);
            }

            /**
             * Maps the type code to an icon drawable and label string. Each constant from 0 to 10
             * has its own case.
             */
            public void bind(AnnotationTool tool) {
                switch (tool.getType()) {
                    case AnnotationTool.TEXT:
                        icon.setImageResource(R.drawable.annotation_text);
                        label.setText(R.string.Text);
                        break;
                    case AnnotationTool.PEN:
                        icon.setImageResource(R.drawable.annotation_pen);
                        label.setText(R.string.Pen);
                        break;
                    case AnnotationTool.SQUARE:
                        icon.setImageResource(R.drawable.annotation_rect);
                        label.setText(R.string.Rectangle);
                        break;
                    case AnnotationTool.ARROW:
                        icon.setImageResource(R.drawable.annotation_arrow);
                        label.setText(R.string.Arrow);
                        break;
                    case AnnotationTool.ERASER:
                        icon.setImageResource(R.drawable.annotation_eraser);
                        label.setText(R.string.Eraser);
                        break;
                    case AnnotationTool.HIGH_LIGHT_PEN:
                        icon.setImageResource(R.drawable.annotation_highlight);
                        label.setText(R.string.Highlight_Pen);
                        break;
                    case AnnotationTool.SPEECH_BUBBLES:
                        icon.setImageResource(R.drawable.annotation_text_speech_bubble);
                        label.setText(R.string.Speech_Bubbles);
                        break;
                    case AnnotationTool.IMAGE:
                        icon.setImageResource(R.drawable.annotation_image);
                        label.setText(R.string.Image);
                        break;
                    case AnnotationTool.OVAL:
                        icon.setImageResource(R.drawable.annotation_oval);
                        label.setText(R.string.Oval);
                        break;
                    case AnnotationTool.LINE:
                        icon.setImageResource(R.drawable.annotation_line);
                        label.setText(R.string.Line);
                        break;
                    case AnnotationTool.SELECT_TOOLS:
                        icon.setImageResource(R.drawable.annotation_selecttool);
                        label.setText(R.string.Select_Tool);
                        break;
                    default:
                        icon.setImageResource(0);
                        label.setText(0);
                }
                // The switch has no listener here; it only mirrors the selected flag, which
                // changes through onListItemClick.
                toggle.setChecked(tool.isSelected());

            }
        }
    }
}
