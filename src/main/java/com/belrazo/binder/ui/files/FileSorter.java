/*
 * Orders the file list's FileItem entries for display by a field and direction chosen through
 * setSort. The one comparator sends each pair to compareByName, compareByType or compareByDate.
 * Each of these first places items by their selected and header flags, and compares the chosen
 * field only between plain items or between two selected items. Two items both flagged selected
 * are first ranked by comparePriority, and name and type comparisons fall back to date when their
 * keys tie or are empty. The field and order are mutable state read on every comparison, so
 * setSort must run before sort for them to apply.
 */
package com.belrazo.binder.ui.files;

import android.text.TextUtils;

import app.fileinfo.FileItem;
import com.belrazo.binder.model.entity.Binder2;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSorter {
    private final Binder2 model;
    private FilesAdapter.SortField sortField;
    private FilesAdapter.SortOrder sortOrder;
    /**
     * A field never set is null and, like DATE and AUTHOR, takes the date branch.
     */
    private Comparator<FileItem> comparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem entity1, FileItem entity2) {
            if (sortField == FilesAdapter.SortField.NAME) {
                return compareByName(entity1, entity2);
            } else if (sortField == FilesAdapter.SortField.TYPE) {
                return compareByType(entity1, entity2);
            } else {
                return compareByDate(entity1, entity2);
            }
        }
    };

    public FileSorter(Binder2 model) {
        this.model = model;
    }

    /**
     * Archived items go first, then pinned ones, then the kind order. Items that share a flag
     * fall through to the next rule.
     */
    private int comparePriority(FileItem m1, FileItem m2, FilesAdapter.SortField sortField) {
        if (m1.isArchived() && !m2.isArchived()) {
            return -1;
        } else if (m2.isArchived() && !m1.isArchived()) {
            return 1;
        } else {
            // compare pinned
            if (m1.isPinned() && !m2.isPinned()) return -1;
            if (m2.isPinned() && !m1.isPinned()) return 1;

            // Neither flag decided, so the kind rank settles it; a 0 from here lets the caller go
            // on to its own branches.
            return compareKindOrder(m1, m2);
        }
    }

    /**
     * DATE compares update times and NAME compares titles case-insensitively with a date fallback
     * on equal titles. TYPE, AUTHOR, or an empty title on either side gives 0. With ASC, times 100
     * and 200 give -1; with DESC or an unset order they give 1.
     */
    private int compareBySortField(FileItem m1, FileItem m2, FilesAdapter.SortField sortField) {
        switch (sortField) {
            case DATE: {
                long t1 = m1.getUpdatedTime();
                long t2 = m2.getUpdatedTime();
                if (t1 < t2) {
                    return sortOrder == FilesAdapter.SortOrder.ASC ? -1 : 1;
                } else if (t1 > t2) {
                    return sortOrder == FilesAdapter.SortOrder.ASC ? 1 : -1;
                }
                break;
            }
            case NAME: {
                String n1 = m1.getTitle();
                String n2 = m2.getTitle();
                if (!TextUtils.isEmpty(n1) && !TextUtils.isEmpty(n2)) {
                    int value = n1.compareToIgnoreCase(n2);
                    if (0 != value) {
                        return sortOrder == FilesAdapter.SortOrder.ASC ? value : -value;
                    } else {
                        return compareByDate(m1, m2);
                    }
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Returns -1 whenever m1 is a note. A page goes after a note and before a selected-flag or
     * folder item, and a folder goes after a page or note and before a selected-flag item. Every
     * other pair gives 0.
     */
    private int compareKindOrder(FileItem m1, FileItem m2) {
        if (m1.isNote()) {
            return -1;
        } else if (m1.isPage()) {
            if (m2.isNote()) {
                return 1;
            } else if (m2.isSelected() || m2.isFolder()) {
                return -1;
            }
        }
        if (m1.isFolder()) {
            if (m2.isPage() || m2.isNote()) {
                return 1;
            } else if (m2.isSelected()) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Only stores the values; the list must be sorted again, for example through
     * FilesAdapter.sortAndRefresh, to apply them.
     */
    public void setSort(FilesAdapter.SortField field, FilesAdapter.SortOrder order) {
        this.sortField = field;
        this.sortOrder = order;
    }

    /**
     * A selected m1 goes before an unselected m2 that is neither folder, note nor page (-1), and
     * after one that is (1). Two such selected items compare by time. A header goes after selected
     * items and before the rest, and two headers tie.
     */
    public int compareByDate(FileItem m1, FileItem m2) {
        if (m1.isSelected() && m2.isSelected()) {
            int rst = comparePriority(m1, m2, FilesAdapter.SortField.DATE);
            if (0 != rst) {
                return rst;
            }
        }
        if (m1.isSelected()) {
            if (!m2.isFolder() && !m2.isNote() && !m2.isPage()) {
                if (m2.isSelected()) {
                    return compareBySortField(m1, m2, FilesAdapter.SortField.DATE);
                }

                return -1;
            } else {
                return 1;
            }
        } else if (m1.isFromName()) {
            if (m2.isSelected()) {
                return 1;
            }
            return m2.isFromName() ? 0 : -1;
        } else {
            if (m2.isSelected() || m2.isFromName()) {
                return 1;
            }

            // ASC puts older update times first; DESC, or an order never set, puts newer ones
            // first, and equal times give 0.
            long t1 = m1.getUpdatedTime();
            long t2 = m2.getUpdatedTime();
            if (t1 < t2) {
                return sortOrder == FilesAdapter.SortOrder.ASC ? -1 : 1;
            } else if (t1 > t2) {
                return sortOrder == FilesAdapter.SortOrder.ASC ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Same grouping as compareByDate, except that a header m1 gives -1 against any unselected m2,
     * another header included.
     */
    public int compareByName(FileItem m1, FileItem m2) {
        if (m1.isSelected() && m2.isSelected()) {
            int rst = comparePriority(m1, m2, FilesAdapter.SortField.NAME);
            if (0 != rst) {
                return rst;
            }
        }
        if (m1.isSelected()) {
            if (!m2.isFolder() && !m2.isNote() && !m2.isPage()) {
                if (m2.isSelected()) {
                    int rst = compareBySortField(m1, m2, FilesAdapter.SortField.NAME);
                    if (0 != rst) {
                        return rst;
                    }
                    return compareBySortField(m1, m2, FilesAdapter.SortField.DATE);
                }
                return -1;
            } else {
                return 1;
            }
        } else if (m1.isFromName()) {
            if (m2.isSelected()) {
                return 1;
            }
            return -1;
        } else {
            if (m2.isSelected() || m2.isFromName()) {
                return 1;
            }
            // Equal, null or empty titles fall to compareByDate, which here reaches its time
            // comparison because neither item is selected or a header.
            String n1 = m1.getTitle();
            String n2 = m2.getTitle();
            if (!TextUtils.isEmpty(n1) && !TextUtils.isEmpty(n2)) {
                int value = n1.compareToIgnoreCase(n2);
                if (0 != value) {
                    return sortOrder == FilesAdapter.SortOrder.ASC ? value : -value;
                }
            }
            return compareByDate(m1, m2);
        }
    }

    /**
     * Two selected plain items go straight to date order, and plain items compare by label instead
     * of title.
     */
    public int compareByType(FileItem m1, FileItem m2) {
        if (m1.isSelected() && m2.isSelected()) {
            int rst = comparePriority(m1, m2, FilesAdapter.SortField.TYPE);
            if (0 != rst) {
                return rst;
            }
        }
        if (m1.isSelected()) {
            if (!m2.isFolder() && !m2.isNote() && !m2.isPage()) {
                if (m2.isSelected()) {
                    return compareByDate(m1, m2);
                }

                return -1;
            } else {
                return 1;
            }
        } else if (m1.isFromName()) {
            if (m2.isSelected()) {
                return 1;
            }
            return -1;
        } else {
            if (m2.isSelected() || m2.isFromName()) {
                return 1;
            }
            String n1 = m1.getLabel();
            String n2 = m2.getLabel();
            if (!TextUtils.isEmpty(n1) && !TextUtils.isEmpty(n2)) {
                int value = n1.compareToIgnoreCase(n2);
                if (0 != value) {
                    return sortOrder == FilesAdapter.SortOrder.ASC ? value : -value;
                }
            }
            return compareByDate(m1, m2);
        }
    }

    public void sort(List<FileItem> items) {
        // Sorts in place; Collections.sort keeps the current relative order of items the
        // comparator calls equal.
        Collections.sort(items, comparator);
    }

}
