/*
 * Shows a searchable, sorted list of countries built from string and int resources, and saves the
 * chosen entry in the application before closing. onCreate sets the layout, then initView attaches
 * the search watcher and initData builds the list, adapter and click handlers. The watcher and
 * initData share mDataList, the full sorted list. A tap on a country or on tv_email calls
 * setcountry and then finishes the activity.
 */
package quavatra.qh.com.quavatra.ui.wifi.mysidebar

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import my.ui.MyActivity

import quavatra.qh.com.quavatra.MyApplication
import quavatra.qh.com.quavatra.R

class ContactViewActivity : MyActivity() {
    var mAdater: ContactSortAdapter? = null
    var countrys_code: IntArray? = null
    private var arrayData: Array<String>?=null
    private var mDataList:List<SortModel>?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sort_recycler)
        // initView runs first, but its watcher only reads mDataList when the text changes, after
        // initData has filled it.
        initView()
        initData()
    }

    fun initView(){
        findViewById<EditText>(R.id.ed_search)?.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var name:String =s.toString()
                // Text made only of spaces counts as empty, so the full list is restored in both
                // the view and the adapter.
                if (TextUtils.isEmpty(name.trim().toString())){
                    findViewById<ContactRecyclerView>(R.id.contact_view)?.initData(mDataList);
                    mAdater?.initData(mDataList);
                }else{
                   // The untrimmed text is passed to updateData, and only the adapter receives the
                   // filtered result.
                   var list = findViewById<ContactRecyclerView>(R.id.contact_view)?.updateData(s.toString())
                    mAdater?.initData(list)
                }
            }
            override fun afterTextChanged(arg0: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    fun initData(){
        arrayData = this.resources.getStringArray(R.array.countrys)
        countrys_code = this.resources.getIntArray(R.array.countrys_code)
        var countrys=ArrayList<String>()
        for (s in arrayData!!) {
            countrys.add(s)
        }
        var counytrys_code=ArrayList<Int>()
        for (code in countrys_code as IntArray){
            counytrys_code.add(code)
        }
        mAdater = ContactSortAdapter()
        // The adapter must exist before it is bound to the inner recycler here and filled below.
        RecyclerViewUtil.initNoDecoration(this,findViewById<ContactRecyclerView>(R.id.contact_view)?.getRecycler(),mAdater)
        mDataList= findViewById<ContactRecyclerView>(R.id.contact_view)?.sortData(countrys,counytrys_code)
        findViewById<ContactRecyclerView>(R.id.contact_view)?.initData(mDataList);
        mAdater?.initData(mDataList);
        mAdater?.initClickable(object :ContactSortAdapter.Clickable{
            override fun click(position: Int, name: String, code: Int) {
                    Log.e("position","position="+position);
                    Log.e("position","countrys="+name);
                    Log.e("position","countrys_code="+code);
                // The tapped position indexes the sorted or filtered list, so the resource index
                // is found again by name. If name equals arrayData[3], pos becomes 3. The last
                // match wins, and pos stays 0 when nothing matches.
                val arrayData=resources.getStringArray(R.array.countrys);
                var pos=0;
                for (s in arrayData.indices){
                    if (name==arrayData[s]){
                        pos=s;
                    }
                }
                setcountry(name,code,pos)
              finish()
            }
        })
        //添加邮箱的监听
        findViewById<TextView>(R.id.tv_email)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // This entry is saved with code 0 and index 0.
                setcountry(resources.getString(R.string.em),0,0);
                finish();
            }
        })
        //添加返回的监听
        findViewById<LinearLayout>(R.id.lin_back)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
               finish();
            }
        })
    }
    fun setcountry(name: String, code: Int, pos: Int) {
        var app=application as MyApplication;
        app.saveCountryCode(name, code,pos);
    }
}
