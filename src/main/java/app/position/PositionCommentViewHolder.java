/*
 * Binds the header row of the comment screen: a preview of the page with the comment's marker, and
 * beneath it the author's avatar, name, time and comment text. setItem picks the page and point
 * from the arguments when they carry binderId, pageId, x and y, and otherwise from the item's
 * page, so setArgs has to be called first. onBindItem loads the preview later on the UI thread. It
 * uses the page's thumbnail file, fetching the path when it is empty, or a drawn page when no path
 * comes back. Tapping the preview opens the page, and long clicks on the text are passed on to the
 * row.
 */
package app.position;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.R;

import app.binder.files.BinderItemViewHolder;
import app.binder.model.BoardUser;
import app.binder.model.CommentPosition;
import app.util.BinderUtil;
import app.util.DateUtil;
import app.util.PageHelper;
import app.util.UserAvatarUtil;
import app.util.UserNameUtil;

import java.net.MalformedURLException;
import java.net.URL;

import core.AppContext;

public class PositionCommentViewHolder extends BinderItemViewHolder<CommentPosition> {
    private PositionCommentPreview preview;
    /**
     * Page and point for the preview, filled by setItem; posX and posY matter only while the item
     * has no id.
     */
    private BinderPage page;
    private float posX;
    private float posY;

    private RelativeLayout textCommentLayout;
    private MXAvatarImageView avatarView;
    private NameAndTimeTextView nameAndTimeView;
    private FlexibleRichTextView commentView;

    private Bundle args;

    /**
     * An empty thumbnail path is fetched first, and the preview is drawn when the path arrives.
     * Errors and progress are ignored, which leaves the preview blank on failure.
     */
    private void loadPageImage() {
        if (page != null) {
            String path = page.getThumbnailPath();
            if (TextUtils.isEmpty(path)) {
                page.initThumbnailPath(new EntityBase.PropertyListener() {
                    @Override
                    public void onCompleted(String id, String path) {
                        showPagePreview(path);
                    }

                    @Override
                    public void onProgress(String id, long current, long total) {

                    }

                    @Override
                    public void onError(String id, int errCode, String errMessage) {

                    }
                });
            } else {
                showPagePreview(path);
            }
        }
    }

    private void showPagePreview(String pagePath) {
        // A comment without an id is new: it gets index 0 and the point from the arguments. Once
        // it has an id, its own index and point win, so index 3 at (40, 75) is drawn regardless of
        // posX and posY.
        int pageNo = 0;
        int x = (int) posX;
        int y = (int) posY;
        if (!TextUtils.isEmpty(item.getId())) {
            pageNo = item.getPositionCommentIndex();
            x = item.getX();
            y = item.getY();
        }
        // Without a file path, the page is drawn from a drawable built for it; width, height and
        // rotation come from the page either way.
        if (TextUtils.isEmpty(pagePath)) {
            Drawable drawable = PageHelper.createPageDrawable(page);
            preview.showPositionComment(UiUtils.drawableToBitmap(drawable), pageNo,
                    (int)page.getWidth(), (int)page.getHeight(), x, y, page.getRotate());
        } else {
            preview.showPositionCommentFromFile(pagePath, pageNo,
                    (int)page.getWidth(), (int)page.getHeight(), x, y, page.getRotate());
        }
    }

    private void onPreviewClick(View view) {
        // Nothing opens without a binder context. Pages whose file sits in a folder of type 20
        // open through openPageInActivity; all others use openPage.
        if (binderContext != null) {
            Binder2 binder = new Binder2();
            binder.setObjectId(binderContext.getBinderId());

            BinderPage binderPage = item.getPage();
            if (binderPage != null) {
                BinderFile binderFile = binderPage.getFile();
                if (binderFile != null) {
                    BinderFolder folder = binderFile.getFolder();
                    if (folder != null && folder.getType() == 20) {
                        BinderNavigator.openPageInActivity(activity, binder, binderPage, true, true, true);
                        return;
                    }
                }
            }
            BinderNavigator.openPage(context, binder, item.getPage());
        }
    }

    @Override
    public void onBindItem(int position) {
        super.onBindItem(position);
        // Posted to the preview's message queue, so the image loads after the current bind
        // returns.
        preview.post(new Runnable() {
            @Override
            public void run() {
                loadPageImage();
            }
        });

        // Text is shown when the row is not swipeable or the context status is 0, and the item has
        // an object id. A new comment without an object id keeps the text hidden.
        if ((!swipeable || binderContext.getStatus() == 0) && item != null && !TextUtils.isEmpty(item.getObjectId())) {
            textCommentLayout.setVisibility(View.VISIBLE);

            BoardUser actor = item.getActor();
            if (nameAndTimeView != null) {
                // The name is resolved against a binder built from the item's object id; the time
                // is formatted as a time or a date.
                nameAndTimeView.setNameAndTime(UserNameUtil.getGroupNameForEvent(actor, new Binder2(item.getObjectId())),
                        DateUtil.formatTimeOrDate(item.getCreatedTime()));
            }

            String urlFulled = null;
            if (actor != null) {
                // Without an actor, no avatar text is passed, and the initials are still requested
                // for the null actor.
                urlFulled = UserAvatarUtil.getPrimaryAvatarText(actor);
            }

            if (avatarView != null) {
                avatarView.setAvatar(urlFulled, UserNameUtil.getInitialsForUser(actor));
            }

            if (commentView != null) {
                String msg = BinderUtil.getTitle(item);
                if (item.isModified()) {
                    // Marks the comment as edited
                    msg += "~!@#_EDIT_TAG_~!@#";
                }
                commentView.setText(msg);
            }
        } else {
            textCommentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setItem(CommentPosition item) {
        super.setItem(item);
        // The arguments are used only when all four keys are present. x and y are cut to whole
        // numbers even though the fields are floats: 12.9 becomes 12.
        if (args != null
                && args.containsKey("pageId")
                && args.containsKey("binderId")
                && args.containsKey("x")
                && args.containsKey("y")) {
            String binderId = args.getString("binderId");
            String pageId = args.getString("pageId");
            page = new BinderPage();
            page.setObjectId(binderId);
            page.setId(pageId);
            posX = (int) args.getFloat("x");
            posY = (int) args.getFloat("y");
        } else {
            page = this.item.getPage();
        }
    }

    public PositionCommentViewHolder(Context context, View itemView, BinderItemViewHolder.ItemActionListener actionListener) {
        this(context, itemView, actionListener, false);
    }

    public PositionCommentViewHolder(Context context, View itemView, BinderItemViewHolder.ItemActionListener actionListener, boolean disableClick) {
        super(context, itemView, actionListener, disableClick);
        preview = itemView.findViewById(R.id.page_preview);
        // With disableClick, the preview gets no listener and tapping it does nothing.
        if (!disableClick) {
            preview.setOnClickListener(view -> {
                onPreviewClick(view);
            });
        }

        textCommentLayout = itemView.findViewById(R.id.layout_text_comment);
        // Hidden until onBindItem decides the text can be shown.
        textCommentLayout.setVisibility(View.GONE);

        avatarView = itemView.findViewById(R.id.iv_avatar);
        nameAndTimeView = itemView.findViewById(R.id.tv_name_and_time);
        commentView = itemView.findViewById(R.id.tv_comment);

        commentView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onTextClick(View view) {

            }

            @Override
            public void onImageClick(ImageView imageView) {
                // The image's URL is read from the view's tag; an empty tag opens nothing.
                String imgUrl = (String) imageView.getTag();
                if (!TextUtils.isEmpty(imgUrl)) {
                    URL url = null;
                    try {
                        url = new URL(imgUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    DimenUtil.openUrl(AppContext.getContext(), url);
                }
            }

            @Override
            public boolean onLongClick(View view) {
                // Long presses on the rich text, and on the text view below, are handed to the
                // whole row, so the row's long-click handling runs wherever the user presses.
                itemView.performLongClick();
                return true;
            }

            @Override
            public void onItemClick(View richTextItem) {

            }

            @Override
            public void onClick(View view) {

            }
        });

        commentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                itemView.performLongClick();
                return true;
            }
        });
    }

    /**
     * Has to be called before setItem for the arguments to take effect.
     */
    public void setArgs(Bundle args) {
        this.args = args;
    }
}
