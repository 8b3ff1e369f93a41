// Stand-in for a sticky-group-header RecyclerView library no registry serves: the group of each
// list position (its name) and the view drawn as that group's header.
package stickyheadercallback;

import android.view.View;

public interface GroupHeaderCallback {
    String getGroupName(int position);

    View getGroupView(int position);
}
