/*
 * Shows the details of one bookmark by reading its id from the intent and handing it to a
 * BookmarkDetailsFragment under the same key. A missing or empty id closes the activity before any
 * fragment is created.
 */
package com.velvoza.mobile.bookmark.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.velvoza.mobile.ux.LocalizedActivity
import com.siemens.siveillancevms.R
import app.bookmarks.cameras.BookmarkDetailsFragment

class BookmarkDetailsActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container)

        val bookmarkId: String? = intent?.getStringExtra("BookmarkId")

        if (bookmarkId.isNullOrEmpty()) {
            finish()
            return
        }

        val bundle = Bundle().apply {
            putString("BookmarkId", bookmarkId)
        }

        val fragment: Fragment = BookmarkDetailsFragment().apply {
            setArguments(bundle)
        }

        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        // commitNow runs the replace synchronously, so the fragment is attached before onCreate
        // returns.
        transaction.replace(R.id.fragment_container_root_layout, fragment).commitNow()
    }
}
