/*
 * Lets the user pick one contact and hands it back to the caller as an activity result. onCreate
 * sets the toolbar title from the invite type, reuses or adds a ContactSelectFragment and
 * registers a listener on it. When a picked contact has a user object, the listener converts it to
 * UserObjectVO, sets RESULT_OK with it and finishes. onCreateOptionsMenu adds a search action that
 * forwards text changes and expand or collapse events to the fragment, and it stores the menu item
 * that the listener later collapses.
 */
package com.belrazo.mepsdk.profile.presence

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.binder.ui.vo.ContactInfo
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import contacts.invite.ContactSelectCallbacks
import contacts.invite.ContactSelectFragment
import org.parceler.Parcels

class SelectUserActivity : BaseActivity2() {

    /**
     * Set in onCreateOptionsMenu; the contact listener reads it to collapse an open search before
     * returning a result.
     */
    private lateinit var mSearchMenuItem: MenuItem
    /**
     * Holds either the restored ContactSelectFragment or a new one; it is typed as Fragment, so
     * each use casts it.
     */
    private lateinit var mSelectContactFragment: Fragment


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_user)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // With no intent or extra the type defaults to 24; any value other than 24 or 25 leaves
        // the title untouched.
        val inviteType = if (intent == null) 24 else intent.getIntExtra("invite_type", 24)
        Log.d("AddBackupUser","onCreate: inviteType=$inviteType")
        // 24 adds a backup user, 25 selects a user
        when (inviteType) {
            24 -> {
                val actionBar1 = supportActionBar
                actionBar1?.title = getString(R.string.Add_backup_user)
            }
            25 -> {
                val actionBar1 = supportActionBar
                actionBar1?.title = getString(R.string.select_user)
            }
        }

        // Defaults to 1 and goes to the fragment together with every launch extra.
        val contactType = if (intent == null) 1 else intent.getIntExtra("contact_type", 1)
        val fm = supportFragmentManager
        val contentId = R.id.layout_fragment
        val f = fm.findFragmentById(contentId)
        // On recreation the fragment manager has already restored the fragment, so it is reused
        // instead of being added twice.
        if (f is ContactSelectFragment) {
            mSelectContactFragment = f
        } else {
            mSelectContactFragment = ContactSelectFragment.newInstanceWithBundle(intent?.extras, 0, contactType)
            if (fm.findFragmentById(contentId) == null) {
                val transaction = fm.beginTransaction()
                transaction.add(contentId, mSelectContactFragment).commit()
            }
        }

        (mSelectContactFragment as ContactSelectFragment).setListener(object : ContactSelectCallbacks.Listener {
            override fun onSelectAllChanged(isSelectAll: Boolean) {
            }

            override fun onContactAdded(contactInfo: ContactInfo<*>?) {
                // Collapsing the action also fires the collapse listener below, which hides the
                // fragment's search view.
                if (this@SelectUserActivity.mSearchMenuItem.isActionViewExpanded) {
                    this@SelectUserActivity.mSearchMenuItem.collapseActionView()
                }
                val userBase = contactInfo?.userObject
                if (userBase != null) {
                    // Copying the launch intent returns invite_type and contact_type along with
                    // the user, which is wrapped with Parcels under the UserObjectVO key; a
                    // contact without a user object leaves the activity open.
                    val data = Intent(intent)
                    val userObjectVO = UserObjectVO.from(userBase)
                    data.putExtra("UserObjectVO", Parcels.wrap(userObjectVO))
                    setResult(RESULT_OK, data)
                    finish()
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        mSearchMenuItem = menu.findItem(R.id.menu_item_search)
        val searchView = MenuItemCompat.getActionView(mSearchMenuItem) as SearchView
        // Clears the background of the SearchView's internal search plate when that view exists.
        val plate = searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
        plate?.background = null

        searchView.queryHint = getString(R.string.Search_)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting does nothing more, since results are already filtered on each text
            // change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (mSelectContactFragment is ContactSelectFragment) {
                    (mSelectContactFragment as ContactSelectFragment).onSearchTextChanged(newText)
                }
                return true
            }
        })
        mSearchMenuItem.isChecked = true
        mSearchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                if (mSelectContactFragment is ContactSelectFragment) {
                    (mSelectContactFragment as ContactSelectFragment).showSearchView(true)
                }
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                if (mSelectContactFragment is ContactSelectFragment) {
                    (mSelectContactFragment as ContactSelectFragment).showSearchView(false)
                }
                return true
            }
        })
        return true
    }

    companion object {

        @JvmStatic
        fun newIntent(context: Context, inviteType: Int, contactType: Int): Intent {
            val ret = Intent(context, SelectUserActivity::class.java)
            ret.putExtra("invite_type", inviteType)
            ret.putExtra("contact_type", contactType)
            return ret
        }
    }
}
