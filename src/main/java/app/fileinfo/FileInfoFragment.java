/*
 * Shows read-only details of one binder file. onCreate unwraps the file from the "vo" argument and
 * gives it to a new FileInfoPresenterImpl. onViewCreated binds the toolbar and text views, then
 * attaches this fragment as the view. Attaching makes the presenter call showFileInfo straight
 * away, which fills in the name, uploader, type and created time, while the modified-time row
 * stays hidden.
 */
package app.fileinfo;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.mepsdk.R;

import app.util.DateTimeUtils;
import app.util.EntityFileUtil;
import app.util.UserNameUtil;

import org.parceler.Parcels;

public class FileInfoFragment extends PresenterFragment<FileInfoPresenter> implements FileInfoView, View.OnClickListener
{
  private ImageView icon;
  private TextView nameView;
  private TextView uploadedByView;
  private TextView typeView;
  private TextView createdView;
  private TextView modifiedView;

  /**
   * Rebuilds the entity from the Parceler-wrapped BinderFileVO stored under "vo". It returns null
   * when there are no arguments or the VO unwraps to null, and uses the signature-file conversion
   * when the VO reports a sign file.
   */
  private BinderFile loadFile()
  {
    if (getArguments() == null)
    {
      return null;
    }
    Parcelable parcelable = getArguments().getParcelable("vo");
    BinderFileVO vo = (BinderFileVO) Parcels.unwrap(parcelable);
    if (vo != null)
    {
      return vo.isSignFile() ? vo.toSignatureFile() : vo.toBinderFile();
    }
    return null;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    BinderFile binderFile = loadFile();
    // The presenter is created and given its data here, before any view exists, so that attachView
    // in onViewCreated has a file to show.
    presenter = new FileInfoPresenterImpl();
    presenter.setData(binderFile);

  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    Toolbar toolbar = view.findViewById(R.id.toolbar_file_info);
    toolbar.setTitle(R.string.File_info);
    toolbar.setNavigationIcon(R.drawable.ic_close);
    // Navigation clicks pass the host activity to DimenUtil.dismiss.
    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        DimenUtil.dismiss(getHostActivity());
      }
    });
    icon = view.findViewById(R.id.iv_icon);
    nameView = view.findViewById(R.id.tv_name);
    uploadedByView = view.findViewById(R.id.tv_uploaded_by);
    typeView = view.findViewById(R.id.tv_type);
    createdView = view.findViewById(R.id.tv_created);
    modifiedView = view.findViewById(R.id.tv_modified);
    modifiedView.setVisibility(View.GONE);

    // Must stay after every findViewById above, because attachView calls showFileInfo
    // synchronously and that method writes to these fields.
    presenter.attachView(this);
  }

  @Override
  public void showFileInfo(BinderFile file)
  {
    nameView.setText(EntityFileUtil.getName3(file));
    if (file.getCreator() != null)
    {
      Binder2 binder = new Binder2(file.getBoardId());
      // For an ACD creator in a standard-type binder the binder owner's name is shown; otherwise
      // the creator's group name for the event is shown.
      if (file.getCreator().isAcd() && binder.isStandardType())
      {
        uploadedByView.setText(UserNameUtil.getNameOrDefault(binder.getOwner()));
      }
      else
      {
        String nameForEvent = UserNameUtil.getGroupNameForEvent(file.getCreator(), binder);
        uploadedByView.setText(nameForEvent);
      }
    }
    else
    {
      // Cleared so that the row shows nothing when the file has no creator.
      uploadedByView.setText("");
    }
    String type = EntityFileUtil.getDisplayTitle(file);
    // An empty display title falls back to the localized Unknown string.
    if (!TextUtils.isEmpty(type))
    {
      typeView.setText(type);
    }
    else
    {
      typeView.setText(R.string.Unknown);
    }
    createdView.setText(DateTimeUtils.formatDateOrTime(file.getCreatedTime()));
  }


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    mRootView = inflater.inflate(R.layout.fragment_file_info, container, false);
    return mRootView;
  }

  @Override
  public void onClick(View v)
  {

  }
}
