/*
 * Binds SortModel rows into adapter_sort items, showing each name with either a letter header or a
 * divider line. initData swaps the whole list and redraws, and taps are passed to the Clickable
 * set by initClickable. Headers depend on the row above, so rows with equal letters must sit
 * together in mData.
 */
package quavatra.qh.com.quavatra.ui.wifi.mysidebar

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.Locale

import quavatra.qh.com.quavatra.R

class ContactSortAdapter : RecyclerView.Adapter<ContactSortAdapter.ContactHolder>() {

    /**
     * Null means no items, but binding and the section lookups expect it to be set.
     */
    var mData:List<SortModel>? = null
    var mClickable:Clickable? = null

    fun initClickable(mClickable: Clickable?){
        Log.e("int","initClickable")
        this.mClickable = mClickable
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactHolder {
        val rootView = View.inflate(parent.context,R.layout.adapter_sort,null)
        return ContactHolder(rootView)
    }

    override fun getItemCount(): Int {
        return mData?.size?:0
    }

    fun initData(mData: List<SortModel>?) {
        this.mData = mData
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ContactHolder, position: Int) {
        holder.bindData(position)
    }


    inner class ContactHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        fun bindData(position: Int) {
            val sortModel = mData!![position]
            itemView.findViewById<TextView>(R.id.name)?.text = sortModel.name
            itemView.tag = position
            // The tag supplies the reported position, while name and code come from the position
            // captured at bind time; both hold the bind position.
            itemView.setOnClickListener {
                val pos = itemView.tag as Int
                if (mClickable != null){
                    val sortModel1 = mData!![position]
                    mClickable!!.click(pos,sortModel1.name,sortModel1.code)
                }
            }
            // Only the first item of each letter group shows the letter header
            val compareSection = compareSection(position)
            if (!compareSection) {
                itemView.findViewById<TextView>(R.id.tv_letter)?.visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_letter)?.text = sortModel.letter
                itemView.findViewById<View>(R.id.line_view)?.visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.tv_letter)?.visibility = View.GONE
                itemView.findViewById<View>(R.id.line_view)?.visibility = View.VISIBLE
            }
        }
    }
    /**
     * True when the row has the same letter as the row above. Row 0 is always false, so it gets a
     * header; letters A, A, B give header, line, header.
     */
    fun compareSection(position: Int):Boolean{
        if (position == 0) return false
        return getSectionForPosition(position) == getSectionForPosition(position - 1)
    }

    /**
     * Compares the letter as stored, without upper-casing.
     */
    fun getSectionForPosition(position: Int): Int {
        return mData!![position].letter[0].code
    }

    /**
     * Upper-cases each letter and returns the first index matching the code, or -1.
     */
    fun getPositionForSection(section: Int): Int {
        val itemCount = itemCount
        for (i in 0 until itemCount) {
            val name = mData!![i].letter.uppercase(Locale.getDefault())
            val firstChar = name[0]
            if (firstChar.code == section) {
                return i
            }
        }
        return -1
    }
    interface Clickable{
        fun click(position: Int,name:String,code:Int)
    }
}
