/*
 * Shows binder files as rows with a type icon, a name and a modified time, and opens a file when
 * its row is tapped. The items list is the only state. addItems, removeItems and setItems change
 * it, and each of them redraws every row. onCreateViewHolder inflates a row, and onBindViewHolder
 * fills it from the file at that position.
 */
package app.sr;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.R;

import app.board.helpers.FileNameUtils;
import core.AppContext;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class SrAttachmentAdapter extends RecyclerView.Adapter<SrAttachmentAdapter.AttachmentViewHolder>{

    /**
     * Kept for the row click, which passes it to BinderNavigator to open the file page.
     */
    private Context context;

    public SrAttachmentAdapter(Context context) {
        this.context = context;
    }

    /**
     * Caches the three views of one row so that binding does not look them up again.
     */
    class AttachmentViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView info;
        private TextView dateTime;
        public AttachmentViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_thumbnail);
            info = itemView.findViewById(R.id.tv_info);
            dateTime = itemView.findViewById(R.id.tv_date_time);
        }
    }


    private List<BinderFile> items = new ArrayList<>();

    /**
     * Appends the files in order and redraws every row; a file already in the list is added a
     * second time.
     */
    public void addItems(List<BinderFile> attachments) {
        items.addAll(attachments);
        notifyDataSetChanged();
    }

    /**
     * Removes every element equal to one in the given list, then redraws all rows.
     */
    public void removeItems(List<BinderFile> attachments) {
        items.removeAll(attachments);
        notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
        BinderFile file = items.get(position);
        holder.thumbnail.setImageResource(FileNameUtils.getFileIconRes(file, false));
        // Rows are recycled, so a missing name is cleared rather than left over from an earlier
        // file.
        if(!TextUtils.isEmpty(file.getName()))
            holder.info.setText(file.getName());
        else
            holder.info.setText("");

        long updateTime = file.getUpdatedTime();
        // A time of zero or below counts as absent and leaves the date line blank.
        if(updateTime > 0){
            StringBuffer s = new StringBuffer();
            String dateStr = AppContext.getString(R.string.Modified, DateUtil.formatTimeOrDate(updateTime));
            s.append(dateStr);
            holder.dateTime.setText(s.toString());
        }else{
            holder.dateTime.setText("");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page view needs a binder, so a bare one is built that carries only the
                // file's board id.
                Binder2 binder2 = new Binder2();
                binder2.setObjectId(file.getBoardId());
                BinderNavigator.navigateToObjectAtPageView(context,
                        binder2, file);
            }
        });
    }

    @NonNull
    @Override
    public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_sr_attachments, parent, false);
        return new AttachmentViewHolder(view);
    }

    /**
     * Null becomes an empty list. Otherwise the given list itself is kept, so later addItems and
     * removeItems calls also change the caller's list.
     */
    public void setItems(List<BinderFile> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
