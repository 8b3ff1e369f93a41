// Stand-in for androidx.navigation:navigation-fragment (not served here): the fragment that hosts a
// navigation graph (layout attribute app:navGraph) and shows its fragment destinations in its own
// container. Only what the app's screens use.
package androidx.navigation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavHost;
import androidx.navigation.NavHostController;
import androidx.navigation.Navigation;

public class NavHostFragment extends Fragment implements NavHost {
    private NavHostController navController;
    private int graphId;

    @NonNull
    public static NavController findNavController(@NonNull Fragment fragment) {
        for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
            if (f instanceof NavHostFragment) {
                return ((NavHostFragment) f).getNavController();
            }
        }
        return Navigation.findNavController(fragment.requireView());
    }

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, @Nullable Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("navGraph".equals(attrs.getAttributeName(i))) {
                graphId = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navController = new NavHostController(requireContext());
        navController.setLifecycleOwner(this);
        navController.setOnBackPressedDispatcher(requireActivity().getOnBackPressedDispatcher());
        navController.setViewModelStore(getViewModelStore());
        navController.getNavigatorProvider().addNavigator(
                new FragmentNavigator(requireContext(), getChildFragmentManager(), getContainerId()));
        if (graphId != 0) {
            navController.setGraph(graphId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(getContainerId());
        return frame;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Navigation.setViewNavController(view, navController);
        if (view.getParent() instanceof View && ((View) view.getParent()).getId() == getId()) {
            Navigation.setViewNavController((View) view.getParent(), navController);
        }
    }

    private int getContainerId() {
        return getId() != 0 && getId() != View.NO_ID ? getId() : android.R.id.content + 1;
    }

    @NonNull
    @Override
    public NavController getNavController() {
        return navController;
    }
}
