/*
 * Shows promoted apps, handed in as a serializable array argument, as a list of title and
 * description lines. A tap opens the Play Store page whose package name is that promotion's id.
 */
package com.sylanix.apps.tamil.bd.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.sylanix.apps.tamil.bd.getSerializable
import com.sylanix.apps.tamil.bd.listView
import com.sylanix.apps.tamil.bd.models.StoreData
import com.sylanix.apps.tamil.bd.openPlayStore

class AppListFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val apps = requireArguments().getSerializable("apps", Array<StoreData.Promotion>::class.java)
        return requireContext().listView(apps.map { it.title + "\n" + it.desc }) { openPlayStore(requireContext(), apps[it].id) }
    }

    companion object {
        /**
         * An array of a Serializable class is itself serializable, so the array goes into the
         * Bundle as it is.
         */
        fun newInstance(apps: Array<StoreData.Promotion>) =
            AppListFragment().apply { arguments = Bundle().apply { putSerializable("apps", apps) } }
    }
}
