/*
 * Shows article categories as a list and opens ArticleListActivity filtered by the tapped
 * category.
 */
package com.sylanix.apps.tamil.bd.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.sylanix.apps.tamil.bd.ArticleListActivity
import com.sylanix.apps.tamil.bd.listView
import com.sylanix.apps.tamil.bd.models.Articles

class ArticlesMainFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The frame is returned empty at once and gets its list only when Articles.load calls
        // back; if loading fails, it stays empty.
        val frame = FrameLayout(requireContext())
        Articles.load(requireActivity()) { articles ->
            frame.addView(frame.context.listView(articles.categories.map { it.name }) {
                // Only category_id is set, so ArticleListActivity's tag filter keeps its -1
                // default.
                startActivity(Intent(activity, ArticleListActivity::class.java).putExtra("category_id", articles.categories[it].id))
            })
        }
        return frame
    }

    companion object {
        fun newInstance() = ArticlesMainFragment()
    }
}
