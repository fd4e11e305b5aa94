/*
 * Serves two library screens from one class, chosen by the EBOOKS argument. Without it, a
 * data-bound screen shows either a pager of courses, live sessions and e-books or a header over a
 * filter fragment, depending on the leftSidebar UI flag, and wires its buttons to other
 * activities. With it, a plain layout lists e-books under three tabs, loading pages on a
 * background thread from the server or from local storage and posting them to BookListAdapter2 on
 * the main thread. The adapter receives this fragment, whose public methods expose the paging
 * offset, the next-page trigger and the reader launches.
 */
package app.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.client.ApiClient
import app.adapters.BookListAdapter2
import app.adapters.LibraryPagerAdapter
import app.bindings.LibraryBinding
import app.common.BundleKeys
import app.dialogs.DownloadState
import app.dialogs.FilterFragment
import app.storage.StorageHelper
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.ArchiveCoursesActivity
import com.galridex.reader.activity.FixedFormatReaderActivity
import com.galridex.reader.activity.LibrarySearchActivity
import com.galridex.reader.activity.RedeemCouponActivity
import com.galridex.reader.activity.MainPdfReaderActivity
import com.galridex.reader.activity.ReflowReaderActivity
import com.galridex.reader.activity.StoreBookDetailActivity
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.fragments.BookmarksActivity
import com.google.android.material.tabs.TabLayout
import com.spbmacademy.courses.R
import org.json.JSONObject

class LibraryFragment : BaseFragment() {

    lateinit var searchButton: AppCompatImageButton
    lateinit var redeemButton: AppCompatImageButton
    lateinit var binding: LibraryBinding

    companion object Factory {
        fun newInstance(): LibraryFragment {
            return LibraryFragment()
        }

        /** The argument that makes this the library's e-books page (the left sidebar's eBooks tab). */
        const val EBOOKS = "EBOOKS"
        /**
         * The tab titles also identify the tabs: currentTab is copied from the selected tab's text
         * and compared with these, so a title and its constant must stay equal.
         */
        private const val ALL_BOOKS = "All eBooks"
        private const val RECENT_BOOKS = "Recent"
        private const val DOWNLOADED_BOOKS = "Downloaded"
        /**
         * Items per server page; a response of exactly this many books is taken to mean more may
         * follow.
         */
        private const val PAGE_SIZE = 12
    }

    /** The e-books tab shown: all the user's (paged), the recent ones, or those on this device. */
    @JvmField
    var currentTab = ALL_BOOKS
    /**
     * Offset of the most recent loadBooks call, kept so the next page can start PAGE_SIZE further
     * on.
     */
    private var bookSkip = 0
    private lateinit var bookAdapter: BookListAdapter2
    private lateinit var noBooksText: TextView

    /**
     * False when there are no arguments, so a fragment made by newInstance shows the full library
     * screen.
     */
    private fun isBooksPage() = arguments?.getBoolean(EBOOKS) == true

    /** The e-books page: the tabs, and the list of BookListAdapter2 with its download receivers. */
    private fun showBooks(view: View) {
        noBooksText = view.findViewById(R.id.no_books_text)
        // Tapping a book opens its store page by web URL id.
        bookAdapter = BookListAdapter2(requireContext(), ArrayList(), this) { book ->
            startActivity(Intent(requireActivity(), StoreBookDetailActivity::class.java).putExtra("BOOK_WEB_URL", book.webUrlId))
        }
        val list = view.findViewById<RecyclerView>(R.id.book_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = bookAdapter
        // Paired with unregisterReceivers in onDestroyView, which runs only on this page.
        bookAdapter.registerReceivers()
        val tabs = view.findViewById<TabLayout>(R.id.book_tabs)
        // The first tab added becomes selected before the listener below is attached, so no
        // selection callback fires for it; that is why loadBooks(0) is called explicitly at the
        // end.
        for (title in arrayOf(ALL_BOOKS, RECENT_BOOKS, DOWNLOADED_BOOKS)) tabs.addTab(tabs.newTab().setText(title))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentTab = tab.text.toString()
                loadBooks(0)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        loadBooks(0)
    }

    /** A page of the tab's e-books from skip: the server's (v1/users/circleData/get), or the ones kept on this device. */
    private fun loadBooks(skip: Int) {
        // Recorded before the thread starts so setAutoLoad computes the next offset from the page
        // just requested.
        bookSkip = skip
        // A snapshot of the tab, used to tell later whether the user has switched tabs while this
        // request ran.
        val tab = currentTab
        // The application context is handed to the thread so that it does not hold the activity.
        val context = requireContext().applicationContext
        Thread {
            val books = ArrayList<BookEntity>()
            try {
                // The Downloaded tab reads the books kept for this user on the device; an empty
                // store becomes an empty data array, so the list simply shows no books.
                val data = if (tab == DOWNLOADED_BOOKS) JSONObject(StorageHelper.readData(mApp.userId, context).ifEmpty { "{\"data\":[]}" }).getJSONArray("data")
                else JSONObject(ApiClient.get("v1/users/circleData/get", hashMapOf("type" to "books", "skip" to "$skip",
                        "limit" to "$PAGE_SIZE", "sort" to if (tab == RECENT_BOOKS) "recent" else "")).body).getJSONObject("data").getJSONArray("data")
                for (i in 0 until data.length()) books.add(bookOf(data.getJSONObject(i)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // Results are dropped if the fragment is detached or the tab changed meanwhile;
                // for example, a slow All eBooks response arriving after Recent was selected is
                // discarded.
                if (!isAdded || tab != currentTab) return@post
                // Offset 0 starts a fresh list; other offsets append to it.
                if (skip == 0) bookAdapter.clearBooks()
                // Only a full page re-arms auto-loading: 12 books allow another request, while 7
                // leave autoLoadDone as it was, so no further page is fetched.
                if (books.size == PAGE_SIZE) BookListAdapter2.autoLoadDone = false
                bookAdapter.updateBookList(books)
                noBooksText.visibility = if (bookAdapter.itemCount == 0) View.VISIBLE else View.GONE
            }
        }.start()
    }

    /** A book of the library as the server gives it ({_id, "galridex:resource": {id, ...}}), labelled by whether it is on this device. */
    private fun bookOf(entry: JSONObject) = BookEntity().apply {
        val resource = entry.getJSONObject("galridex:resource")
        bookIdExist = resource.getString("id")
        title = resource.optString("galridex:title")
        author = resource.optString("galridex:authors")
        bookType = resource.optString("galridex:bookType")
        webUrlId = resource.optString("galridex:webUrlId")
        bookJsonObject = entry.toString()
        // The label shows the action the button offers, so a book on the device offers Remove.
        donloadStatus = if (bookAdapter.isBookDownloaded(bookIdExist)) "Remove" else "Download"
    }

    /** The offset of the last page asked for; the next loads once the list holds a full page more. */
    fun getPageThreshold() = bookSkip

    /**
     * Pages step by PAGE_SIZE: after the page at 0 the next is at 12, then at 24; false does
     * nothing.
     */
    fun setAutoLoad(load: Boolean) {
        if (load) loadBooks(bookSkip + PAGE_SIZE)
    }

    fun openOfflineBook(book: BookEntity, downloaded: Boolean) = openBook(FixedFormatReaderActivity::class.java, book, downloaded)

    /**
     * PDFs always open as downloaded.
     */
    fun openPdfBook(book: BookEntity) = openBook(MainPdfReaderActivity::class.java, book, true)

    fun openReflowBook(book: BookEntity, downloaded: Boolean) = openBook(ReflowReaderActivity::class.java, book, downloaded)

    private fun openBook(reader: Class<*>, book: BookEntity, downloaded: Boolean) {
        // Every reader receives the same four extras.
        startActivity(Intent(requireActivity(), reader).putExtra("BOOK_ID_EXIST", book.bookIdExist).putExtra("BOOK_TITLE", book.title)
                .putExtra("BOOK_DOWNLOAD_FLAG", downloaded).putExtra("BOOK_WEB_URL", book.webUrlId))
    }

    /**
     * Valid only on the e-books page, where showBooks initialised noBooksText.
     */
    fun showNoBooksView() {
        noBooksText.visibility = View.VISIBLE
    }

    /**
     * Used when the left sidebar is off: it hides the placeholder, shows the content and puts a
     * FilterFragment into the frame container.
     */
    private fun showLibraryContent() {
        binding.titleText.text = ApplicationLevel.getInstance().getLocalizedString(R.string.library, "library")
        binding.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_bottom_library, 0, 0, 0)

        binding.placeholderLayout.visibility = View.GONE
        binding.contentLayout.visibility = View.VISIBLE

        childFragmentManager.beginTransaction().replace(R.id.frame_container, FilterFragment()).commit()
    }

    private fun setupClickListeners() {

        binding.redeemButton.setOnClickListener { startActivity(Intent(requireActivity(), RedeemCouponActivity::class.java)) }

        binding.archiveButton.setOnClickListener { startActivity(Intent(requireActivity(), ArchiveCoursesActivity::class.java)) }

        binding.searchButton.setOnClickListener {
            // The reader of the search screen receives the index of the selected pager tab.
            startActivity(Intent(requireActivity(), LibrarySearchActivity::class.java)
                    .putExtra(BundleKeys.position, binding.tabLayout.selectedTabPosition))
        }

        binding.bookmarksButton.setOnClickListener { startActivity(Intent(requireActivity(), BookmarksActivity::class.java)) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The e-books page inflates a plain layout without data binding, so binding stays
        // uninitialised there and every path that touches it must first check isBooksPage.
        if (isBooksPage()) return inflater.inflate(R.layout.fragment_library_books, container, false)
        binding = DataBindingUtil.inflate<LibraryBinding>(inflater, R.layout.fragment_library, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // A download finished or a book was removed while another screen showed: list them again.
        if (isBooksPage() && DownloadState.refreshNeeded) {
            DownloadState.refreshNeeded = false
            loadBooks(0)
        }
    }

    override fun onDestroyView() {
        // Only the e-books page created the adapter and registered its receivers.
        if (isBooksPage()) bookAdapter.unregisterReceivers()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns before any binding access, since the e-books page has none.
        if (isBooksPage()) return showBooks(view)

        binding.titleText.text = mApp.getLocalizedString(R.string.library, "library")
        searchButton = binding.searchButton
        redeemButton = binding.redeemButton

        // The redeem button is shown unless the session explicitly turns access codes off.
        if (!mSessionUtility.getBoolean("accessCodeSupport", true)) {
            binding.redeemButton.visibility = View.GONE
        }

        // Left sidebar layout shows courses and live sessions as tabs
        if (mSessionUtility.getUiConfigFlag("UIConfig", "leftSidebar", false)) {
            binding.tabsLayout.visibility = View.VISIBLE
            binding.headerLayout.visibility = View.GONE

            val list = ArrayList<String>().apply {
                add(mApp.getLocalizedString(R.string.courses, "courses"))
                add(mApp.getLocalizedString(R.string.live_sessions, "live_sessions"))
                add(mApp.getLocalizedString(R.string.ebooks, "ebooks"))
            }

            // The child fragment manager ties the pager's pages to this fragment's lifecycle.
            val adapter = LibraryPagerAdapter(childFragmentManager, list)
            binding.viewPager.adapter = adapter
            binding.tabLayout.setupWithViewPager(binding.viewPager)

        } else {
            binding.tabsLayout.visibility = View.GONE
            binding.headerLayout.visibility = View.VISIBLE

            showLibraryContent()
        }

        // Runs in both layouts, since every button it wires is part of the shared binding.
        setupClickListeners()
    }
}
