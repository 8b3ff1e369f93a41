package app.signing;

import java.util.ArrayList;
import java.util.List;

/**
 * The draft of a new action (to-do, approval, acknowledgement, file request, ...) while the user
 * fills it in. The screens call the text "title"/"name" and "description"/"note" and the date
 * "dueDate"; the request sends them as title, sub_title and expiration_date.
 */
public class TransactionCreateData {
    public int type;
    public String title = "";
    public String subTitle = "";
    public long expirationDate;
    public int nameLimit;
    public int fileLimit;
    public int sequenceLimit;
    public final List<ApprovalDraft> steps = new ArrayList<>();

    public List<ApprovalDraft> getSteps() {
        return steps;
    }

    public String getName() { return title; }
    public void setName(String name) { this.title = name; }
    public String getDescription() { return subTitle; }
    public void setDescription(String description) { this.subTitle = description; }
    public String getNote() { return subTitle; }
    public void setNote(String note) { this.subTitle = note; }
    public long getDueDate() { return expirationDate; }
    public void setDueDate(long dueDate) { this.expirationDate = dueDate; }
    /** The kind of action being drafted (same as type). */
    public int getState() { return type; }

    @Override
    public String toString() {
        return "TransactionCreateData{type=" + type + ", title=" + title + ", subTitle=" + subTitle
                + ", expirationDate=" + expirationDate + ", steps=" + steps + "}";
    }
}
