/*
 * Holds a date, a label and a UserBinder together. The date and label can be changed after
 * construction, while the binder has no setter and keeps the reference passed to the constructor.
 */
package chat.feed;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.Date;

public class BinderEntry {

    private Date date;
    private String label;
    private UserBinder binder;

    public BinderEntry(Date date, String label, UserBinder binder) {
        this.date = date;
        this.label = label;
        this.binder = binder;
    }

    public Date getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }

    public UserBinder getBinder() {
        return binder;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
