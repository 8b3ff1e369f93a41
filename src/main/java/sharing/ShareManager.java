/*
 * Process-wide singleton that turns a share request for one target object into dialogs and
 * background tasks. Callers set the activity, the annotation source and the target, then call
 * showShareOptions or showExportOptions. A dialog choice leads to shareLink, to openTarget (a
 * single file through ResourceShareTask or DownloadTask) or to processMultiple (pages through
 * PageExportTask). The target's runtime class decides which task runs and which file is logged.
 * This object is passed to the tasks as their DownloadCallback, and cancelTasks clears the
 * activity and cancels any task still held.
 */
package sharing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config2.ConfigManager;
import app.fileinfo.AnnotationSource;
import app.util.EntityFileUtil;
import app.util.PageHelper;
import app.util.PostActivityUtil;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.EsignDownloadDialog;
import com.belrazo.mepsdk.R;

import app.board.helpers.FileNameUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import core.IntentActions;

/**
 * Generic over the target type, but getInstance returns the raw type, so the one shared instance
 * holds whatever target was set last.
 */
public class ShareManager<T> implements DownloadCallback {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ShareManager instance;

    /**
     * Cleared by cancelTasks. The open and dialog methods return early while it is null.
     */
    private Activity activity;
    private T target;

    private PageExportTask multiFileTask;
    private DownloadTask documentTask;
    private ResourceShareTask resourceTask;

    /**
     * Passed to DownloadTask and PageExportTask and queried in showExportOptions. That method
     * dereferences it for a BinderFeed with a first page, so it must be set before that call.
     */
    private AnnotationSource apiService;

    private ShareManager() {}

    public static ShareManager getInstance() {
        if (instance == null) {
            synchronized (ShareManager.class) {
                if (instance == null) {
                    instance = new ShareManager();
                }
            }
        }

        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setApiService(AnnotationSource apiService) {
        this.apiService = apiService;
    }

    public void setTarget(T target) {
        this.target = target;
    }

    /**
     * Starts one single-file task for the current target. hasAnnotation becomes either the
     * ResourceShareTask PDF flag or the DownloadTask argument. Branches are tested in order, and
     * SignatureFile comes before BinderFile, which it can be assigned to, so a signature file
     * takes the converted-PDF path. Other target types start nothing.
     */
    private void openTarget(boolean hasAnnotation) {
        if (activity == null || target == null) {
            return;
        }

        if (target instanceof ResourceEntity) {
            resourceTask = new ResourceShareTask(activity, (ResourceEntity) target, hasAnnotation, this);
            resourceTask.execute();

        } else if (target instanceof BinderFeed) {
            PageEntity page = ((BinderFeed)target).getFirstPage();
            if (page != null) {
                documentTask = new DownloadTask(activity, apiService, page, this);
                documentTask.execute(hasAnnotation);
            }

        } else if (target instanceof PageEntity) {
            documentTask = new DownloadTask(activity, apiService, (PageEntity) target, this);
            documentTask.execute(hasAnnotation);

        } else if (target instanceof SignatureFile) {
            // With an alternate signature present, the user chooses in a dialog between
            // getConvertedPdf and getConvertedPdfWithCoc. Both are shared under the display name
            // converted by FileNameUtils, with .pdf appended.
            if (EntityFileUtil.hasSignatureAltA((SignatureFile) target)) {
                EsignDownloadDialog dialog = new EsignDownloadDialog(activity);
                dialog.setListener(new EsignDownloadDialog.DownloadOptionListener() {
                    @Override
                    public void onDocumentDownload() {
                        ResourceEntity resource = ((SignatureFile) target).getConvertedPdf();
                        if (resource != null) {
                            resourceTask = new ResourceShareTask(activity, resource, hasAnnotation, ShareManager.this);
                            resourceTask.setCustomFileName(FileNameUtils.toFileName(((SignatureFile) target).getDisplayName2()) + ".pdf");
                            resourceTask.execute();
                        }

                    }

                    @Override
                    public void onCocDownload() {
                        ResourceEntity resource = ((SignatureFile) target).getConvertedPdfWithCoc();
                        if (resource != null) {
                            resourceTask = new ResourceShareTask(activity, resource, hasAnnotation, ShareManager.this);
                            resourceTask.setCustomFileName(FileNameUtils.toFileName(((SignatureFile) target).getDisplayName2()) + ".pdf");
                            resourceTask.execute();
                        }
                    }
                });
                dialog.show();
            } else {
                // Without it, the converted PDF is shared directly under the same name.
                ResourceEntity resource = ((SignatureFile) target).getConvertedPdf();
                if (resource != null) {
                    resourceTask = new ResourceShareTask(activity, resource, hasAnnotation, this);
                    resourceTask.setCustomFileName(FileNameUtils.toFileName(((SignatureFile) target).getDisplayName2()) + ".pdf");
                    resourceTask.execute();
                }
            }

        } else if (target instanceof BinderFile) {
            // Prefers the original resource and falls back to downloading the first page through
            // DownloadTask.
            ResourceEntity resource = ((BinderFile)target).getOriginalResource();
            if (resource != null) {
                resourceTask = new ResourceShareTask(activity, resource, hasAnnotation, this);
                resourceTask.execute();

            } else {
                PageEntity page = ((BinderFile) target).getFirstPage();
                documentTask = new DownloadTask(activity, apiService, page, this);
                documentTask.execute(hasAnnotation);
            }
        }
    }

    /**
     * Exports every page of the target through PageExportTask. The BinderFile page list is copied
     * into a new ArrayList, and a single PageEntity becomes a one-element fixed-size list. Other
     * target types start nothing.
     */
    private void processMultiple(boolean hasAnnotation) {
        if (activity == null || target == null) {
            return;
        }

        List<PageEntity> pages;
        if (target instanceof BinderFeed) {
            pages = ((BinderFeed)target).getPages();
            multiFileTask = new PageExportTask(activity, apiService, pages);
            multiFileTask.execute(hasAnnotation);

        } else if (target instanceof BinderFile) {
            pages = new ArrayList<>(((BinderFile)target).getPages());
            multiFileTask = new PageExportTask(activity, apiService, pages);
            multiFileTask.execute(hasAnnotation);

        } else if (target instanceof PageEntity) {
            pages = Arrays.asList((PageEntity)target);
            multiFileTask = new PageExportTask(activity, apiService, pages);
            multiFileTask.execute(hasAnnotation);
        }
    }

    /**
     * Empty links are ignored. A config flag chooses plain-text sharing over the link options
     * dialog.
     */
    private void shareLink(String link, int type) {
        if (TextUtils.isEmpty(link)) return;
        if (ConfigManager.getInstance().isEnabled(R.bool.share_as_plain_text_for_public_link)) {
            ShareLinkHelper.shareText(link);
        } else {
            showLinkOptions(link, type);
        }
    }

    /**
     * type chooses the follow-up: 105 exports pages with processMultiple and 106 opens one file
     * with openTarget. Item 103 passes true and item 104 passes false as the annotation flag, so
     * any other type makes both items do nothing.
     */
    private void showOptionsDialog(final int type) {
        if (activity == null) return;
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity, R.style.MXAlertDialog);

        SparseIntArray items = new SparseIntArray();
        items.put(103, R.string.Image_with_Annotation);
        items.put(104, R.string.Image_without_Annotation);

        final ArrayAdapter adapter = UiUtils.createAdapter(activity, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Turns the clicked position into the id the adapter reports, which is then
                // compared with the keys put above.
                int id = (int) adapter.getItemId(which);
                if (id == 103) {
                    if (type == 105) {
                        processMultiple(true);
                    } else if (type == 106) {
                        openTarget(true);
                    }

                } else if (id == 104) {
                    if (type == 105) {
                        processMultiple(false);
                    } else if (type == 106) {
                        openTarget(false);
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void onFinished(boolean isOpen) {
        if (target == null) return;

        BinderFile file = null;
        if (!(target instanceof ResourceEntity)) {
            if (target instanceof BinderFeed) {
                PageEntity page = ((BinderFeed) target).getFirstPage();
                file = page != null ? page.getBinderFile() : null;

            } else if (target instanceof PageEntity) {
                file = ((PageEntity)target).getBinderFile();

            } else if (target instanceof SignatureFile) {
                file = (SignatureFile) target;

            } else if (target instanceof BinderFile) {
                file = (BinderFile) target;
            }
        }

        if (!isOpen) {
            PostActivityUtil.postFileDownloadedLog(file);
        }
    }

    /**
     * Nulling the activity first makes later openTarget, processMultiple and dialog calls return
     * early. cancel(true) lets each running task be interrupted, which for ResourceShareTask ends
     * its polling sleep. The references are then dropped.
     */
    public void cancelTasks() {
        activity = null;

        if (multiFileTask != null) {
            multiFileTask.cancel(true);
            multiFileTask = null;
        }

        if (documentTask != null) {
            documentTask.cancel(true);
            documentTask = null;
        }

        if (resourceTask != null) {
            resourceTask.cancel(true);
            resourceTask = null;
        }
    }

    /**
     * Offers the with- or without-annotation choice only when the target has annotations or linked
     * items; otherwise it exports at once without annotations. A BinderFeed with no first page
     * counts as having none. Other target types do nothing.
     */
    public void showExportOptions() {
        if (target instanceof BinderFeed) {
            PageEntity firstPage = ((BinderFeed) target).getFirstPage();
            boolean hasExtras = firstPage == null ? false : apiService.getAnnotations(firstPage).size() > 0;
            if (hasExtras) {
                showOptionsDialog(105);
            } else {
                processMultiple(false);
            }

        } else if (target instanceof BinderFile) {
            boolean hasLinked = EntityFileUtil.hasLinkedItems(apiService, (BinderFile) target);
            if (hasLinked) {
                showOptionsDialog(105);
            } else {
                processMultiple(false);
            }

        } else if (target instanceof PageEntity) {
            boolean hasAnnotations = PageHelper.hasAnnotations(apiService, (PageEntity) target);
            if (hasAnnotations) {
                showOptionsDialog(105);
            } else {
                processMultiple(false);
            }
        }
    }

    /**
     * Offers copy, email (only when its config flag is on) and a generic text share. The email
     * choice sends nothing itself. It broadcasts ACTION_INVITE locally with the link, its type and
     * invite_type 9 for any registered local receiver.
     */
    public void showLinkOptions(final String link, final int type) {
        if (activity == null) return;
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity, R.style.MXAlertDialog);
        builder.setTitle(R.string.Public_Link);

        SparseIntArray items = new SparseIntArray();
        items.put(107, R.string.Copy);
        if (ConfigManager.getInstance().isEnabled(R.bool.enable_share_by_email)) {
            items.put(108, R.string.Email_Link);
        }
        items.put(109, R.string.More);

        final ArrayAdapter adapter = UiUtils.createAdapter(activity, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int id = (int) adapter.getItemId(which);
                if (id == 107) {
                    ShareLinkHelper.copyLink(link);

                } else if (id == 108) {
                    Intent sendIntent = new Intent(IntentActions.ACTION_INVITE);
                    sendIntent.putExtra("invite_type", 9);
                    sendIntent.putExtra("email_public_link_type", type);
                    sendIntent.putExtra("email_public_link_url", link);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(sendIntent);

                } else if (id == 109) {
                    ShareLinkHelper.shareText(link);
                }
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * A List target can only share a public link. Other targets can also get Open in when openIn
     * is set. With hasTransaction, Open in first asks about annotations (type 106); without it,
     * the file opens without annotations.
     */
    public void showShareOptions(boolean openIn, boolean hasTransaction, final String link, final int type) {
        if (activity == null) return;

        if (target instanceof List) {
            ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity, R.style.MXAlertDialog);
            builder.setTitle(R.string.Share_Options);

            SparseIntArray items = new SparseIntArray();
            if (!TextUtils.isEmpty(link)) {
                items.put(101, R.string.Public_Link);
            }

            final ArrayAdapter adapter = UiUtils.createAdapter(activity, items);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int id = (int) adapter.getItemId(which);
                    if (id == 101) {
                        shareLink(link, type);
                    }
                }
            });

            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Shown only when an item was added, so an empty link leaves a List target with no
            // dialog.
            if (items.size() > 0) {
                builder.show();
            }

        } else {
            ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity, R.style.MXAlertDialog);
            builder.setTitle(R.string.Share_Options);

            SparseIntArray items = new SparseIntArray();
            if (!TextUtils.isEmpty(link)) {
                items.put(101, R.string.Public_Link);
            }
            if (openIn) {
                items.put(102, R.string.Open_in);
            }

            final ArrayAdapter adapter = UiUtils.createAdapter(activity, items);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int id = (int) adapter.getItemId(which);
                    if (id == 101) {
                        shareLink(link, type);

                    } else if (id == 102) {
                        if (hasTransaction) {
                            showOptionsDialog(106);
                        } else {
                            openTarget(false);
                        }
                    }
                }
            });

            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Example: an empty link with openIn false adds no items, so no dialog appears.
            if (items.size() > 0) {
                builder.show();
            }
        }
    }
}
