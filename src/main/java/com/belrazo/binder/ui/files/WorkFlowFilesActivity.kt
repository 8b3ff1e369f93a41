/*
 * Shows a WorkflowFilesFragment under a toolbar whose navigation button acts as back. The intent
 * extras are passed unchanged as the fragment's arguments, so whatever createIntent writes reaches
 * the fragment. createIntent wraps parcelable copies of the binder and, when one is given, the
 * folder, and it always sets is_from_workflow to true.
 */
package com.belrazo.binder.ui.files

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import app.fileinfo.WorkflowFilesFragment
import org.parceler.Parcels

/**
 * This activity displays the files of a binder.
 */
class WorkFlowFilesActivity : BaseActivity2() {

    private lateinit var mToolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files)

        // set the top toolbar
        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)

        // Config the action bar
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }
        mToolbar.setNavigationOnClickListener({ v -> onBackPressed() })

        val fragMgr = supportFragmentManager
        // The fragment is added only on the first creation, because after recreation the
        // FragmentManager restores it and a second add would duplicate it.
        if (savedInstanceState == null) {
            val fragPage =  WorkflowFilesFragment.newInstance()
            fragPage?.setArguments(intent.getExtras())
            if (fragPage != null) {
                fragMgr.beginTransaction().add(R.id.fragment_container, fragPage).commit()
                // This runs the add at once, so the fragment is attached before onCreate returns.
                fragMgr.executePendingTransactions()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(
                context: Context,
                userBinder: UserBinder,
                folder: BinderFolder?): Intent {
            return createIntent(context, userBinder, folder)
        }

        fun createIntent(
                context: Context,
                userBinder: UserBinder,
                folder: BinderFolder?): Intent {
            val intent = Intent(context, WorkFlowFilesActivity::class.java)
            // An Application context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val vo = UserBinderVO()
            // The entity is copied into a VO, which Parceler wraps for the intent.
            vo.copyFrom(userBinder)
            intent.putExtra("UserBinderVO", Parcels.wrap(vo))
            if (folder != null) {
                val vo2 = BinderFolderVO()
                vo2.copyFrom(folder)
                // When folder is null, the BinderFlowVO extra is simply absent.
                intent.putExtra("BinderFlowVO", Parcels.wrap(vo2))
            }
            intent.putExtra("is_from_workflow",true)
            return intent
        }
    }
}
