/*
 * Wraps a binder entity (a file, folder or page) for list display, and factory methods choose the
 * kind: ofFile and ofBinder hold an entity, while ofName holds only a title for a header row.
 * Getters branch on the entity's runtime type and fall back to 0, null, true or "UNKNOWN" when
 * none matches. Equality and hashing follow the wrapped entity, so two items for equal entities
 * are equal whatever their flags or title.
 */
package app.fileinfo;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.util.EntityFileUtil;

public class FileItem<T extends EntityBase>
{
  private boolean selected;
  private boolean locked;
  private boolean fromName;
  private boolean hidden;
  private boolean pinned;
  private boolean archived;
  private boolean favorite;
  private boolean fileBacked;
  private String title;
  private T entity;
  /**
   * A value of -1 means nothing is cached, so getUpdatedTime reads from the entity.
   */
  private long cachedUpdatedTime = -1;
  private Map<String, FileItem> childItems = new HashMap();
  private FileItem() {
  }
  private FileItem(String title) {
    this.title = title;
  }
  /**
   * Returns null for a null file rather than an empty item, and marks the result as file-backed.
   */
  public static FileItem ofFile(BinderFile file) {
    if (file == null) {
      return null;
    }
    FileItem fileItem = new FileItem();
    fileItem.entity = file;
    fileItem.fileBacked = true;
    return fileItem;
  }
  /**
   * Name items have no entity, so equals and hashCode fall back to identity, and isHeader reports
   * true.
   */
  public static FileItem ofName(String name) {
    FileItem fileItem = new FileItem(name);
    fileItem.fromName = true;
    fileItem.setSelected(false);
    return fileItem;
  }

  /**
   * Folder items start selected, unlike name items, and a null folder gives null.
   */
  public static FileItem ofBinder(BinderFolder folder) {
    if (folder == null) {
      return null;
    }
    FileItem fileItem = new FileItem();
    fileItem.setSelected(true);
    fileItem.entity = folder;
    return fileItem;
  }
  /**
   * A non-empty title wins; entity-backed items have none, so their name comes from
   * EntityFileUtil.getName3.
   */
  public String getTitle() {
    if (!TextUtils.isEmpty(title)) {
      return title;
    }
    return EntityFileUtil.getName3(entity);
  }

  /**
   * BinderFile is tested before PageEntity; any other type, including a null entity, yields 0.
   */
  public long getCreatedTime() {
    if (entity instanceof BinderFile) {
      return ((BinderFile) entity).getCreatedTime();
    } else if (entity instanceof PageEntity) {
      return ((PageEntity) entity).getCreatedTime();
    }
    if (entity instanceof BinderFolder) {
      return ((BinderFolder) entity).getCreatedTime();
    }
    return 0;
  }
  /**
   * Only BinderFile entities can be blocked: server files depend on the convert status, local
   * files must be in state 30, and every other entity counts as editable.
   */
  public boolean isEditable() {
    if (entity instanceof BinderFile) {
      BinderFile file = (BinderFile) entity;
      if (file.isServerFile()) {
        // Convert status 10 or 20 blocks editing
        int status = file.getFileConvertStatus();
        return status != 10 && status != 20;
      }
      return file.getState() == 30;
    }
    return true;
  }

  public boolean isLocked() {
    return locked;
  }

  /**
   * Returns a file's first page, a page as itself, and null for folders or when there is no
   * entity.
   */
  public PageEntity getBinderFile() {
    if (entity instanceof BinderFile) {
      return ((BinderFile) entity).getFirstPage();
    }
    if (entity instanceof PageEntity) {
      return (PageEntity) entity;
    }
    return null;
  }
  public long getSize() {
    if (entity instanceof BinderFile) {
      return ((BinderFile) entity).getSequence();
    }
    if (entity instanceof BinderFolder) {
      return ((BinderFolder) entity).getSequence();
    }
    if (entity instanceof PageEntity) {
      return ((PageEntity) entity).getSequence();
    }
    return 0;
  }
  /**
   * A page whose binder file is null falls through to "UNKNOWN", the same as folders and name
   * items.
   */
  public String getLabel() {
    if (entity instanceof PageEntity) {
      BinderFile file = ((PageEntity) entity).getBinderFile();
      if (file != null) {
        return EntityFileUtil.getDisplayFileName(file);
      }
    } else if (entity instanceof BinderFile) {
      return EntityFileUtil.getDisplayFileName((BinderFile) entity);
    }
    return "UNKNOWN";
  }
  public boolean isNote() {
    return getItemType() == 10;
  }

  public boolean isArchived() {
    return archived;
  }

  /**
   * Unlike equals, an item without an entity never matches, not even against null.
   */
  public boolean matchesEntity(T otherEntity) {
    return entity != null && entity.equals(otherEntity);
  }

  public long getUpdatedTime() {
    if (cachedUpdatedTime != -1) {
      return cachedUpdatedTime;
    }
    // PageEntity and null entities give 0 here, unlike getCreatedTime.
    long updateTime = 0;
    if (entity instanceof BinderFile) {
      updateTime = ((BinderFile) entity).getUpdatedTime();
    } else if (entity instanceof BinderFolder) {
      updateTime = ((BinderFolder) entity).getUpdatedTime();
    }
    return updateTime;
  }

  /**
   * Only folders carry a type; files, pages and name items all report 0, so isNote, isPage and
   * isFolder can be true only for folders.
   */
  public int getItemType() {
    if (entity instanceof BinderFolder) {
      return ((BinderFolder) entity).getFolderType();
    }
    else {
      return 0;
    }
  }

  public boolean isFolder() {
    return getItemType() == 30;
  }
  public boolean isPage() {
    return getItemType() == 20;
  }

  public boolean isPinned() {
    return pinned;
  }

  public T getEntity() {
    return entity;
  }

  public boolean isFavorite() {
    return favorite;
  }
  public boolean isSignatureProtected() {
    if (isSignatureFile()) {
      return ((SignatureFile) entity).isInProgress();
    }
    return false;
  }
  public boolean isFromName() {
    return fromName;
  }

  public boolean isHidden() {
    return hidden;
  }

  public boolean isSelected() {
    return selected;
  }

  public boolean isSignatureFile() {
    return entity instanceof SignatureFile;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * The getClass comparison rejects other classes. Items without an entity compare by identity,
   * and entity-backed items ignore title and flags.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    if (entity == null) {
      return super.equals(o);
    }
    FileItem<?> item = (FileItem<?>) o;
    return entity.equals(item.entity);
  }

  @Override
  public int hashCode() {
    if (entity == null) {
      return super.hashCode();
    }
    return Objects.hash(entity);
  }

  /**
   * The header, footer and create-folder checks reuse the fromName, hidden and archived flags.
   */
  public boolean isHeader() {
    return fromName;
  }

  public boolean isFooter() {
    return hidden;
  }

  public boolean isCreateFolderItem() {
    return archived;
  }

  /**
   * The inverse of isEditable, so folders and pages never count as processing.
   */
  public boolean isProcessing() {
    return !isEditable();
  }

  public String getName() {
    return getTitle();
  }

  public int getType() {
    return getItemType();
  }
}
