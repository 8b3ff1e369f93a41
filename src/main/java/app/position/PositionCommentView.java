/*
 * Marks the comment screen's view type; it adds nothing to FlowView.
 */
package app.position;

import app.binder.files.FlowView;

public interface PositionCommentView extends FlowView {

}
