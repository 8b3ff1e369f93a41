/*
 * Static helpers for binder files, pages and signature files: display names, icons, collision-free
 * names, time windows, media detection and permission checks. Access to a file takes two layers:
 * canAccessItem (creator or manage permission from the session's binder info) and isPermitted,
 * which runs canAccessAll over a one-element list against feature flags from the session's chat
 * manager and MeetFeatureConfig. Names fall back from the entity's own name to first-page labels
 * from PageHelper. Signature helpers read the file's status, in-progress flag and converted PDFs.
 * The block at the end exposes the same helpers under other names by plain delegation.
 */
package app.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.mepsdk.R;

import app.binder.model.BoardUser;
import app.board.BinderFeatures;
import app.board.SessionManager;
import app.board.helpers.CollectionUtils;
import app.board.helpers.EntityNameUtils;
import app.callback.SessionManager2;
import app.fileinfo.AnnotationSource;
import app.fileinfo.FileItem;
import galdaza.MeetFeatureConfig;
import app.board.helpers.FileNameUtils;
import sharing.ShareManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EntityFileUtil {
    /**
     * A SignatureFile is set as the ShareManager target with the second flag forced to false and
     * mode 2. Any other file passes whether its pages have linked annotation items, with mode 3.
     */
    public static void queueSignatureUpload(AnnotationSource annoSource, BinderFile file, String title) {
        if (file instanceof SignatureFile) {
            ShareManager.getInstance().setTarget((SignatureFile) file);
            ShareManager.getInstance().showShareOptions(true, false, title, 2);
        } else {
            ShareManager.getInstance().setTarget(file);
            ShareManager.getInstance().showShareOptions(true, hasLinkedItems(annoSource, file), title, 3);
        }
    }

    public static boolean canViewSignature(@NonNull SignatureFile file, boolean includingAll) {
        int status = file.getStatus();
        // Statuses 0, 30 and 40 are always viewable. Status 20 is viewable only with includingAll
        // set and a pending next signee who is not the current user. Any other status, or a 20
        // that fails those checks, falls through to false.
        switch (status) {
            case 0:
                return true;
            case 20:
                SignatureRequest request = file.getNextPendingSignee();
                if (request != null && !request.getActor().isMyself() && includingAll) {
                    return true;
                }
                break;
            case 30:
            case 40:
                return true;
        }
        return false;
    }

    /**
     * A null list gives false and an empty list gives true. Any item that fails its check ends the
     * loop with false. When the chat manager is null, each per-type feature check counts as
     * granted, and only canAddFileOverall still limits what is allowed.
     */
    private static boolean canAccessAll(List<BinderFile> items) {
        boolean isAdmin = false;

        if (items != null) {
            BinderFeatures features = SessionManager.getInstance().getChatManager();

            boolean canOverall = MeetFeatureConfig.canAddFileOverall();

            for (BinderFile item : items) {
                // Media files pass if VCF is enabled or files may be added overall. Both must be
                // off to refuse.
                if (isMedia(item)) {
                    isAdmin = true;
                    if (features != null) {
                        isAdmin = features.isVcfEnabled();
                    }

                    if (!isAdmin && !canOverall) {
                        return false;
                    }
                    continue;
                }

                // Page types 0, 90, 20 and 70 each need their own create feature. Type 60 is
                // always accepted. Any other type needs canAddFileOverall.
                BinderPage page = item.getFirstPage();
                if (page != null) {
                    int pageType = page.getPageType();
                    if (pageType == 0) {
                        isAdmin = true;
                        if (features != null) {
                            isAdmin = features.canCreateWhiteboard();
                        }
                        if (!isAdmin) {
                            return false;
                        }
                    } else if (pageType == 90) {
                        isAdmin = true;
                        if (features != null) {
                            isAdmin = features.canCreateLocation();
                        }
                        if (!isAdmin) {
                            return false;
                        }
                    } else if (pageType == 20) {
                        isAdmin = true;
                        if (features != null) {
                            isAdmin = features.canCreateNote();
                        }
                        if (!isAdmin) {
                            return false;
                        }
                    } else if (pageType == 70) {
                        isAdmin = true;
                        if (features != null) {
                            isAdmin = features.canCreateClip();
                        }
                        if (!isAdmin) {
                            return false;
                        }
                    } else if (pageType != 60 && !canOverall) {
                        return false;
                    }
                    continue;
                }

                // Items that are neither media nor have a first page are accepted only when files
                // may be added overall.
                if (!canOverall) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    private static boolean canAccessItem(BinderFile item) {
        if (item == null) {
            return false;
        }

        boolean isOwner = isOwnedByMyself(item);

        // Page Type Based
        BinderPage page = item.getFirstPage();
        if (page != null) {
            int pageType = page.getPageType();
            if (pageType == 20) {
                // For page type 20, an owner without manage permission may access the item only
                // when the page editor type is 0. With manage permission, the general rule below
                // applies.
                if (!SessionManager2.getInstance().getBinderInfo().hasManagePermission() && isOwner) {
                    return page.getEditorType() == 0;
                }
            }
        }

        // Otherwise the creator or anyone with manage permission passes. For example, a non-owner
        // without manage permission is refused.
        return isOwner || (SessionManager2.getInstance().getBinderInfo().hasManagePermission());
    }

    /**
     * The raw name from getName3 is formatted by FileNameUtils. An empty raw name returns ""
     * without formatting.
     */
    public static String getDisplayName(EntityBase entity) {
        String name = getName3(entity);
        if (!TextUtils.isEmpty(name)) {
            return FileNameUtils.formatName(name);
        }

        return "";
    }

    public static String getName3(EntityBase entity) {
        if (entity == null) {
            return "";
        }

        if (entity instanceof BinderPage) {
            return PageHelper.getDisplayName((BinderPage) entity);
        }

        if (entity instanceof BinderFolder) {
            return ((BinderFolder) entity).getName();
        }

        // SignatureFile is a BinderFile, so this check has to come before the BinderFile branch,
        // or signature files would take the plain-file path. A BinderFile with no name and no
        // first page falls through to "".
        if (entity instanceof SignatureFile) {
            return ((SignatureFile) entity).getDisplayName2();
        }

        if (entity instanceof BinderFile) {
            BinderFile file = (BinderFile) entity;
            String name = file.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }

            BinderPage page = file.getFirstPage();
            if (page != null) {
                return PageHelper.getDisplayName(page);
            }
        }

        return "";
    }

    public static String getDisplayTitle(BinderFile file) {
        String title = EntityNameUtils.getName(file);
        // A non-empty name from EntityNameUtils wins, and a null file returns whatever that call
        // gave. After that, signature files try their signature name, and any file still untitled
        // uses its first page's type label.
        if (!TextUtils.isEmpty(title) || file == null) {
            return title;
        }

        if (file instanceof SignatureFile) {
            title = EntityNameUtils.getSignatureName((SignatureFile) file);
        }

        if (TextUtils.isEmpty(title)) {
            title = PageHelper.getPageTypeLabel(file.getFirstPage());
        }

        return title;
    }

    /**
     * Matching ignores case, and a null extension is equal to none of the strings, so it keeps the
     * generic icon. Unlisted extensions also get the generic icon.
     */
    public static int getFileIcon(String extension) {
        int iconId = R.drawable.ic_file_generic;

        if ("wav".equalsIgnoreCase(extension)
                || "mp3".equalsIgnoreCase(extension)
                || "wma".equalsIgnoreCase(extension)
                || "ra".equalsIgnoreCase(extension)
                || "midi".equalsIgnoreCase(extension)
                || "ogg".equalsIgnoreCase(extension)
                || "ape".equalsIgnoreCase(extension)
                || "flac".equalsIgnoreCase(extension)
        ) {
            iconId = R.drawable.ic_file_music;
        } else if ("rar".equalsIgnoreCase(extension)
                || "zip".equalsIgnoreCase(extension)
                || "7z".equalsIgnoreCase(extension)
                || "gz".equalsIgnoreCase(extension)
        ) {
            iconId = R.drawable.ic_file_zip;
        }

        return iconId;
    }

    public static String buildUniqueName(@NonNull String name, List<String> names) {
        // An empty or null list returns the name unchanged, even an empty name. Only after that
        // does an empty name give "".
        if (CollectionUtils.isEmpty(names)) {
            return name;
        }

        if (TextUtils.isEmpty(name)) {
            return "";
        }

        String newName = name;

        // The base name and extension are split at the last dot. A trailing dot, as in "a.",
        // leaves the extension "", so candidates look like "a_1.".
        int index = newName.lastIndexOf(".");
        String extension = "";
        if (index >= 0) {
            newName = name.substring(0, index);
            if (name.length() >= (index + 2)) {
                extension = name.substring(index + 1);
            }
        }

        List<String> matched = new ArrayList<>();
        boolean needUnique = false;
        // Only an exact match forces renaming. Other names that start with the base name are
        // collected as the set a candidate must avoid.
        for (String otherName : names) {
            if (name.equals(otherName)) {
                needUnique = true;
            } else if (otherName.startsWith(newName)) { // names sharing the base name
                matched.add(otherName);
            }
        }

        if (!needUnique) {
            return name;
        }

        // The counter rises until a candidate is not among the collected names. For example,
        // "a.txt" against ["a.txt", "a_1.txt"] skips "a_1.txt" and returns "a_2.txt", and "report"
        // against ["report"] returns "report_1".
        int counter = 1;
        while (true) {
            String prefix;
            if (index >= 0) {
                prefix = newName + "_" + counter + "." + extension;
            } else {
                prefix = name + "_" + counter;
            }

            if (!matched.contains(prefix)) {
                return prefix;
            }
            counter++;
        }
    }

    /**
     * Files being uploaded act as the existing names. An empty or null list returns the name as
     * given.
     */
    public static String buildUniqueNameFrom(@NonNull String name, List<BinderFile> fileToUpload) {
        if (CollectionUtils.isEmpty(fileToUpload)) {
            return name;
        }

        int size = fileToUpload.size();
        List<String> otherNames = new ArrayList<>(size);
        for (BinderFile file : fileToUpload) {
            otherNames.add(file.getName());
        }

        return buildUniqueName(name, otherNames);
    }

    /**
     * Each file is checked against the same names list. Results are not added to that list between
     * files.
     */
    public static List<String> buildUniqueNames(@NonNull List<BinderFile> fileToUpload, List<String> names) {
        List<String> result = new ArrayList<>(fileToUpload.size());
        for (BinderFile file : fileToUpload) {
            result.add(buildUniqueName(file.getName(), names));
        }

        return result;
    }

    /**
     * Falls back to the first page's type name when EntityNameUtils gives an empty name for a
     * non-null file.
     */
    public static String getDisplayFileName(BinderFile binderFile) {
        String name = EntityNameUtils.getName(binderFile);
        if (TextUtils.isEmpty(name) && binderFile != null) {
            name = PageHelper.getPageTypeName(binderFile.getFirstPage());
        }

        return name;
    }

    /**
     * True as soon as any page of the file has at least one linked item in the annotation source.
     * A null source, file or page list gives false.
     */
    public static boolean hasLinkedItems(AnnotationSource annoSource, BinderFile multiFile) {
        if (annoSource == null || multiFile == null) {
            return false;
        }

        List<BinderPage> subPages = multiFile.getPages();
        if (subPages != null) {
            for (BinderPage subPage : subPages) {
                if (annoSource.getLinkedItems(subPage).size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ownership is read through a new Binder2 that carries the file's object id. The result is
     * true only when that binder reports an owner who is the current user.
     */
    private static boolean isOwnedByMe(@NonNull BinderFile file) {
        Binder2 binder = new Binder2();
        binder.setObjectId(file.getObjectId());
        BoardUser owner = binder.getOwner();
        return owner != null && owner.isMyself();
    }

    /**
     * Both the creator/manage rule and the feature rule for the file's type must pass.
     */
    public static boolean canAccessFile(BinderFile file) {
        if (file == null) {
            return false;
        }

        return canAccessItem(file) && isPermitted(file);
    }

    private static boolean isPermitted(BinderFile file) {
        if (file == null) {
            return false;
        }

        List<BinderFile> list = Arrays.asList(file);
        return canAccessAll(list);
    }

    /**
     * Ownership here means the file's creator is the current user. A null creator gives false.
     */
    private static boolean isOwnedByMyself(@NonNull BinderFile file) {
        // Owner
        BoardUser member = file.getCreator();
        return (member != null) && member.isMyself();
    }

    /**
     * Same time-window rule as for messages: -1 means no limit, and the difference from server
     * time is taken in either direction.
     */
    public static boolean isCreatedWithin(BinderFile f, long period) {
        if (f == null) {
            return false;
        }

        boolean result = false;
        long now = SessionManager2.getInstance().getBinderInfo().getServerTime();
        if (period == -1 || Math.abs(now - f.getCreatedTime()) <= period) {
            result = true;
        }
        return result;
    }

    public static boolean isActionCreatedWithin(FileItem f, long period) {
        if (f == null) {
            return false;
        }

        boolean result = false;
        long now = SessionManager2.getInstance().getBinderInfo().getServerTime();
        if (period == -1 || Math.abs(now - f.getCreatedTime()) <= period) {
            result = true;
        }
        return result;
    }

    /**
     * Media detection goes by the extension of the original resource's raw name. A file without an
     * original resource is not media.
     */
    public static boolean isMedia(BinderFile f) {
        ResourceEntity holder = f.getOriginalResource();
        return isMediaHolder(holder);
    }

    public static boolean isMediaHolder(ResourceEntity holder) {
        if (holder != null) {
            String name = holder.getRawName();
            return isMediaName(name);
        }
        return false;
    }

    private static boolean isMediaName(String name) {
        boolean result = false;

        if (name != null) {
            // An empty name gives no extension and so false. The extension is lowercased before
            // FileTypeUtil checks it.
            String ext = !TextUtils.isEmpty(name) ? FileTypeUtil.getExtension(name).toLowerCase() : null;
            if (ext != null) {
                result = FileTypeUtil.isMediaExtension(ext);
            }
        }
        return result;
    }

    /**
     * Editable when either ownership check passes (creator, or binder owner) and the file is not
     * in progress.
     */
    public static boolean isEditableSignature(@NonNull SignatureFile file) {
        return (isOwnedByMyself(file) || isOwnedByMe(file)) && !file.isInProgress();
    }

    /**
     * Needs the file to be in progress and to have a converted PDF with CoC.
     */
    public static boolean hasSignatureA(@NonNull SignatureFile file) {
        return file.isInProgress() && file.getConvertedPdfWithCoc() != null;
    }

    /**
     * Needs the file to be in progress and to have a plain converted PDF.
     */
    public static boolean hasSignatureB(@NonNull SignatureFile file) {
        return file.isInProgress() && file.getConvertedPdf() != null;
    }

    public static boolean hasSignatureAltA(@NonNull SignatureFile file) {
        return file.isInProgress() && file.getConvertedPdfWithCoc() != null;
    }

    public static boolean hasSignatureAltB(@NonNull SignatureFile file) {
        return file.isInProgress() && file.getConvertedPdf() != null;
    }

    // The helpers above under the names callers use.

    public static String getEntityName(EntityBase entity) {
        return getDisplayName(entity);
    }

    public static String getFileExtension(BinderFile file) {
        // The extension comes from the formatted display name, not the raw file name.
        return FileTypeUtil.getExtension(getDisplayName(file));
    }

    public static boolean hasSignActivities(@NonNull SignatureFile file, boolean includingAll) {
        return canViewSignature(file, includingAll);
    }

    /**
     * Sharing needs an in-progress file with a converted PDF that includes the CoC.
     */
    public static boolean canShareSignFile(@NonNull SignatureFile file) {
        return hasSignatureA(file);
    }

    /**
     * Downloading needs an in-progress file with a plain converted PDF.
     */
    public static boolean canDownloadSignFile(@NonNull SignatureFile file) {
        return hasSignatureAltB(file);
    }

    public static boolean hasSignedCopy(@NonNull SignatureFile file) {
        return hasSignatureB(file);
    }

    public static boolean isWithinDeleteTime(BinderFile file, long period) {
        return isCreatedWithin(file, period);
    }

    /**
     * Deletion uses the same two-layer access check as canAccessFile.
     */
    public static boolean isDeletable(BinderFile file) {
        return canAccessFile(file);
    }

    public static String buildUniqueFileName(@NonNull String name, List<String> names) {
        return buildUniqueName(name, names);
    }
}
