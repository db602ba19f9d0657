/*
 * Shows a contact list in a RecyclerView with a pinned letter header and a letter side bar, all
 * inflated from contact_list_layout. Callers build rows with sortData, load them with initData and
 * may narrow them with updateData; mData is the list that the header and the side-bar lookups
 * read. Scrolling drives the header: onScrolled slides ll_top_title up as the next section header
 * reaches it and resets its letter when the first visible row changes. Side-bar touches arrive
 * through setLetter, which jumps to the first row of the touched letter.
 */
package quavatra.qh.com.quavatra.ui.wifi.mysidebar

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import java.util.ArrayList
import java.util.Collections
import java.util.Locale

import quavatra.qh.com.quavatra.R

class ContactRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), SideBarView.LetterTouchListener {

    /**
     * Its contents are replaced in place by initData and updateData, so the list object itself is
     * kept.
     */
    var mData: MutableList<SortModel> = mutableListOf()
    var mParser: CharacterParser = CharacterParser.getInstance()
    var tv_letter: TextView? = null
    /**
     * Assigned only in onScrolled, so it stays null until the list has scrolled once.
     */
    var mLayoutManager: LinearLayoutManager? = null
    var ll_top_title: LinearLayout? = null
    /**
     * Adapter position of the first visible row, or -1 when none is known; the header letter is
     * read from mData at this index.
     */
    var mCurrentPosition: Int = 0
    /**
     * Pixel height of the pinned header, read once layout has sized ll_top_title.
     */
    var mLetterHeight: Int = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.contact_list_layout, this)
        ll_top_title = findViewById(R.id.ll_top_title)
        tv_letter = findViewById(R.id.tv_letter)
        val view = findViewById<SideBarView>(R.id.view_sidebar)
        view?.setLetterTouchListener(this)
        findViewById<RecyclerView>(R.id.recycler_view)?.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                mLayoutManager = recyclerView?.layoutManager as LinearLayoutManager
                // Only the row just after the current first row can be a section header pushing
                // into the pinned one.
                val nextPosition = mCurrentPosition + 1
                val childAt = mLayoutManager?.findViewByPosition(nextPosition)
                val textView = childAt?.findViewById<TextView>(R.id.tv_letter)
                // Push the pinned header up while the next section header scrolls into it
                if (childAt != null && childAt.top <= mLetterHeight && textView != null && textView.visibility == View.VISIBLE) {
                    // Example: with a 60 px header and the next header's top at 20 px, y becomes
                    // -40, so the pinned header's bottom meets the incoming one.
                    ll_top_title?.y = -(mLetterHeight - childAt.top).toFloat()
                } else {
                    ll_top_title?.y = 0f
                }
                // A new first visible row ends the push, and the header takes that row's letter.
                if (mCurrentPosition != mLayoutManager?.findFirstVisibleItemPosition()) {
                    ll_top_title?.y = 0f
                    updateLetter()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                mLetterHeight = ll_top_title?.height!!
            }
        })
    }

    fun getRecycler():RecyclerView{
        return findViewById<RecyclerView>(R.id.recycler_view)
    }

    override fun setLetterVisibility(visibility: Int) {
        findViewById<TextView>(R.id.tv_letter_show)?.visibility = visibility
    }

    override fun setLetter(letter: String?) {
        if (letter.isNullOrEmpty()) return
        findViewById<TextView>(R.id.tv_letter_show)?.text = letter
        // Sections are keyed by character code, so "B" gives 66, the key getPositionForSection
        // compares.
        val section = letter[0].toInt()
        val position = getPositionForSection(section)
        if (position != -1) {
            updateLetter()
            mLetterHeight = ll_top_title!!.height
            mLayoutManager?.scrollToPositionWithOffset(position, 0)
        }
    }


    fun updateLetter() {
        // Gives -1 while the layout manager is null, and the bounds check then leaves the header
        // text unchanged.
        mCurrentPosition = mLayoutManager?.findFirstVisibleItemPosition()?:-1
        if (mData.size > 0 && mCurrentPosition > -1 && mCurrentPosition < mData.size) {
            tv_letter?.text = mData[mCurrentPosition].letter
        }
    }

    /**
     * Pairs data[i] with codes[i], so codes needs at least as many items as data. Each letter is
     * the upper-cased first character of getSelling's result, or "#" outside A–Z, and the list is
     * then ordered by PinyinComparator.
     */
    fun sortData(data:List<String>,codes: List<Int>):List<SortModel>{
        val mList = ArrayList<SortModel>()
        val size = data.size
        for (i in 0 until size) {
            val sortModel = SortModel()
            sortModel.name = data[i]
            sortModel.code = codes[i]
            val pinyin = mParser.getSelling(data[i])
            // An empty getSelling result would make substring throw here.
            val sortString = pinyin.substring(0, 1).uppercase(Locale.getDefault())
            if (Regex("[A-Z]").matches(sortString)) {
                sortModel.letter = sortString
            } else {
                sortModel.letter = "#"
            }
            mList.add(sortModel)
        }
        Collections.sort(mList, PinyinComparator())
        return mList
    }

    fun initData(data: List<SortModel>?) {
        mData.clear()
        // A null argument leaves mData empty.
        mData.addAll(data?: arrayListOf())
        updateLetter()
    }

    /**
     * Keeps the rows whose lower-cased name contains the lower-cased filter or whose getSelling
     * result starts with it, so "Ab" keeps "Cabin". The result replaces mData, so a later call
     * searches only what this one kept until initData loads rows again. The returned list is mData
     * itself.
     */
    fun updateData(filterStr:String):MutableList<SortModel>{
        Log.e("filterStr","filterStr=${filterStr.lowercase(Locale.getDefault())}")
        val list = arrayListOf<SortModel>()
        var filterSt = filterStr.lowercase(Locale.getDefault())
        if (mData.size>0){
            if ("" == filterStr){
                list.addAll(mData)
            }else {
                for (sortModel in mData){
                    var name:String? = sortModel.name.lowercase(Locale.getDefault())
                    Log.e("filterStr","name=${name?.lowercase(Locale.getDefault())}")
                    if (name!!.indexOf(filterSt.lowercase(Locale.getDefault())) != -1 ||
                        mParser.getSelling(name).startsWith(filterSt) ||
                        name.lowercase(Locale.getDefault()).contentEquals(StringBuffer(filterSt.lowercase(Locale.getDefault())))
                    ){
                        list.add(sortModel)
                    }
                }
            }
        }
        mData.clear()
        mData.addAll(list)
        updateLetter()
        return mData
    }

    /**
     * Linear scan for the first index whose upper-cased letter has the given code, or -1 if there
     * is none. That index starts the section only when equal letters sit together in mData.
     */
    fun getPositionForSection(section: Int):Int{
        if (mData.size == 0) return -1
        for (i in mData.indices) {
            if (mData[i].letter.uppercase(Locale.getDefault())[0].code == section) {
                return i
            }
        }
        return -1
    }

}
