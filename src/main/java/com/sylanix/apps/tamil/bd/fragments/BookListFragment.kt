/*
 * Shows a scrolling list of books passed in through fragment arguments and sends each tap to
 * reading, listening or a detail screen. newInstance packs the book array and shelf flag into a
 * Bundle. onCreate unpacks them, onCreateView inflates the binding, and onStart attaches an
 * adapter whose rows are filled by the inner ViewHolder. setBooks replaces the array later and
 * asks the adapter to redraw, so it needs the view to exist. Row taps go to bookClicked, which
 * checks the application's shelf ids to pick the destination.
 */
package com.sylanix.apps.tamil.bd.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.bd.AudioPlayerActivity
import com.sylanix.apps.tamil.bd.BookApplication
import com.sylanix.apps.tamil.bd.BookDetailActivity
import com.sylanix.apps.tamil.bd.BookReaderActivity
import com.sylanix.apps.tamil.bd.databinding.FragmentBooksListBinding
import com.sylanix.apps.tamil.bd.databinding.ViewBooksListBinding
import com.sylanix.apps.tamil.bd.getSerializable
import com.sylanix.apps.tamil.bd.liteClickAnimation
import com.sylanix.apps.tamil.bd.models.BookData
import com.sylanix.apps.tamil.bd.showImage
import com.sylanix.apps.tamil.bd.showMessage

class BookListFragment : Fragment() {

    /**
     * Set either from the arguments in onCreate or by setBooks; reading it before either has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var books: Array<BookData>
    var isShelf = false
    private var _fragmentBinding: FragmentBooksListBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; at any other time the !! throws
     * NullPointerException.
     */
    private val fragmentBinding: FragmentBooksListBinding get() = _fragmentBinding!!

    fun setBooks(books: Array<BookData>) {
        this.books = books
        // The whole array is replaced, so every row is redrawn; before onStart the adapter is null
        // and the safe call does nothing, and onStart later reads the new array.
        fragmentBinding.booksListRec.adapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            isShelf = it.getBoolean("isShelf")
            books = it.getSerializable("books", Array<BookData>::class.java)
        }
    }

    override fun onStart() {
        super.onStart()
        // A fresh adapter is attached on every start, so coming back to the fragment rebuilds the
        // rows from whatever books holds then.
        fragmentBinding.booksListRec.adapter =
            object : RecyclerView.Adapter<ViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): ViewHolder {
                    // attachToRoot is false because RecyclerView adds the row itself; the root is
                    // passed only so the layout params resolve.
                    return ViewHolder(
                        ViewBooksListBinding.inflate(
                            layoutInflater,
                            fragmentBinding.root, false
                        )
                    )
                }

                override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                    holder.setBook(books[position])
                }

                override fun getItemCount(): Int {
                    return books.size
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _fragmentBinding = FragmentBooksListBinding.inflate(inflater, container, false)
        return fragmentBinding.root

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from holding a destroyed view hierarchy while it
        // sits on the back stack.
        _fragmentBinding = null
    }

    inner class ViewHolder: RecyclerView.ViewHolder {
        private val viewBind: ViewBooksListBinding
        constructor(viewBinding: ViewBooksListBinding): super(viewBinding.root) {
            this.viewBind = viewBinding
        }

        fun setBook(data: BookData) {

            // Handlers are attached only while an activity is present; the read button and the
            // whole row both take the read path, and only the hear button takes the audio path.
            activity?.let { activity ->
                viewBind.btnBookRead.liteClickAnimation(activity) {
                    bookClicked(data, true)
                }
                viewBind.btnBookHear.liteClickAnimation(activity) {
                    bookClicked(data, false)
                }
                viewBind.root.liteClickAnimation(activity) {
                    bookClicked(data, true)
                }
            }
            // The thumbnail address is the fixed prefix, then the book id, then ".png".
            activity?.showImage("https://cdn.bookstore.example/books/store/tamil/"+data.id+".png",
                viewBind.imgBookThumbnail)
            viewBind.txtBookTitle.text = data.title
            viewBind.txtAuthorName.text = data.author
            viewBind.txtBookDesc.text = data.desc

            // The read/hear buttons appear only for books with audio; without them, tapping the
            // row still opens the book for reading.
            viewBind.layoutBookReadHear.visibility = if (data.audio) View.VISIBLE else View.GONE
        }
    }

    fun bookClicked(book: BookData, read: Boolean) {
        // If the fragment has no activity, the cast of null to the non-null BookApplication
        // throws.
        val bookApp = activity?.application as BookApplication

        // Shelf books open straight away; any other book goes to the detail screen with the whole
        // BookData as a serializable extra.
        if (bookApp.getShelfBookIds().contains(book.id)) {
            if (read) {
                // The last opened detail is passed so the reader can resume where the user left
                // off.
                startActivity(BookReaderActivity.intent(requireActivity(), book.id, book.published, bookApp.getLastOpenedDetail(book.id)))
            }
            else {
                // Audio is started only when the device is online; offline, a message is shown
                // with an empty dismiss action.
                if(bookApp.isDeviceOnline) {
                    val audioPlayerIntent = Intent(activity, AudioPlayerActivity::class.java)
                    audioPlayerIntent.putExtra("bookId", book.id)
                    startActivity(audioPlayerIntent)
                }
                else {
                    showMessage("Sorry", "Please Check your internet connection and try again") {}
                }
            }
        } else {
            val intent = Intent(activity, BookDetailActivity::class.java)
            intent.putExtra("book", book)
            startActivity(intent)
        }
    }

    companion object {

        /**
         * Arguments survive fragment recreation, so onCreate can restore the books and the flag
         * after a configuration change.
         */
        fun newInstance(books: Array<BookData>, isShelf: Boolean) =
            BookListFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("isShelf", isShelf)
                    putSerializable("books", books)
                }
            }
    }
}
