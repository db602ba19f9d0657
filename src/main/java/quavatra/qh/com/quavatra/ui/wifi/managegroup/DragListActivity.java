/*
 * Screen for managing groups: it flattens the application's groups and their devices into one list
 * shown in a DragListView, and turns long-click, drag, delete and rename gestures into HTTP
 * requests. Each request (addGroup, delectGroup, updataGroup, move) sets issend, shows the
 * progress view through showpg, and reports the reply's flag to mHandler as a code pair, x01 for
 * success and x00 for failure. mHandler shows the toast and closes the progress view. On success
 * it also asks the application to reload groups and sets isresetname, so a later message 1
 * rebuilds the list. pgRunnable ticks every second and raises message 4 as a timeout if no reply
 * closes the progress view first.
 */
package quavatra.qh.com.quavatra.ui.wifi.managegroup;

import quavatra.qh.com.quavatra.constant.Contants;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import my.ui.MyActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.data.LightGroup;

import tools.SendThread;

public class DragListActivity extends MyActivity {
	public Context mcontext;
	public MyApplication mMyApplication;
	public Resources mResources;
	private RelativeLayout lin_back, rel_add;
	private RelativeLayout rel_main;
	public RelativeLayout rel_pg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.managegroup_main);
		mResources =getResources();
		mcontext = this;
		mMyApplication = (MyApplication) getApplication();
		// Putting mHandler on the application lets other holders of it post messages to this
		// screen; onDestroy clears it only while it still points at this instance.
		mMyApplication.mDragHandler = mHandler;
		// init must run before any request because showpg uses rel_pg, and initData must fill data
		// before the adapter below is built from it.
		init();
		initData();

		// 2.实例化我们自己继承了的DragListView
		DragListView dragListView = findViewById(R.id.other_drag_list);
		// 3.实例化ListView数据源的适配器
		adapter = new DragListAdapter(this, data, mHandler);
		// 4.给DragListView添加适配器
		dragListView.setAdapter(adapter);
		dragListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
										   int position, long arg3) {
				Log.e("long", "position = " + position);
				// ItemInfos is looked up by list position, so the holder matches the row that was
				// long-pressed.
				ItemInfo infos = adapter.ItemInfos.get(position);
				// Row 0 never gets the delete control, and neither does a row whose MyListData tag
				// has groupId 0; for example, a row at position 4 tagged with groupId 3 shows it.
				if ((position != 0) && (infos != null) && (infos.tx_delete != null)) {
					MyListData data= (MyListData)infos.light_img.getTag();
					if (data !=null){
						if (data.groupId != 0){
							infos.tx_delete.setVisibility(View.VISIBLE);
						}
					}
				}
				return true;
			}
		});
		dragListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long id) {
				Log.e("", "onItemClick = " + position);
				ItemInfo infos = adapter.ItemInfos.get(position);
				// A plain tap hides that row's delete control again, again skipping row 0.
				if ((position != 0) && (infos != null) && (infos.tx_delete != null)) {
						infos.tx_delete.setVisibility(View.GONE);
				}
			}
		});
		dragListView.setDragListChange(new DragListView.DragListChange() {

			@Override
			public void change(MyListData src, MyListData target) {
				Log.e("--", "src.addr = " + src.addr);
				Log.e("--", "src.groupId = " + src.groupId);
				Log.e("--", "src.name = " + src.name);

				Log.e("--", "target.addr = " + target.addr);
				Log.e("--", "target.groupId = " + target.groupId);
				Log.e("--", "target.name = " + target.name);

				// The dragged row's addr is moved into the drop target's groupId, whether the
				// target is a group header or a device row of that group.
				move(target.groupId, src.addr);
			}

			@Override
			public void delect(MyListData data) {
				if (data == null){
					return;
				}
				Log.e("--", ""+data.isGroup);
				Log.e("--", ""+data.groupId);
				Log.e("--", ""+data.name);
				// Deleting a group row removes the group on the server, while deleting a device
				// row only moves the device to group 0.
				if (data.isGroup){
					delectGroup(data.groupId);
				}else{
					move(0, data.addr);
				}

			}

			@Override
			public void resetname(final MyListData data) {
				if (data==null){
					return ;
				}
				final EditText et =new EditText(mcontext);
				et.setText(""+data.name);
				et.selectAll();
				et.setFocusable(true);
				// 可获取焦点
				et.setFocusableInTouchMode(true);
				// 请求获得焦点
				et.requestFocus();
				new AlertDialog.Builder(mcontext)
						.setTitle(""+mcontext.getResources().getString(R.string.Rename))
						.setView(et).setPositiveButton(""+mcontext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					// 为确定按钮添加事件
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						String name =et.getText().toString();
						// An empty name or the reserved my_device label is dropped silently, with
						// no request and no progress view.
						if ("".equals(name)){
							return;
						}
						if (mResources.getString(R.string.my_device).equals(name)){
							return;
						}
						updataGroup(data.groupId,name);
					}
				} ).setNegativeButton(""+mcontext.getResources().getString(R.string.cancel),null).show();

				// The keyboard is requested 1000 ms later, which gives the dialog time to appear
				// and et time to take focus.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager)et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(et, 0);
					}
				}, 1000);



			}
		});
	}
	/**
	 * Set by each successful reply and cleared by message 1, so the list is rebuilt at most once
	 * per success.
	 */
	public boolean isresetname = false;

	@Override
	protected void onDestroy() {
		// A newer screen may have set its own handler already.
		if (mMyApplication.mDragHandler == mHandler) {
			mMyApplication.mDragHandler = null;
		}
		super.onDestroy();
	}

	private void init() {
		rel_pg = findViewById(R.id.rel_pg);
		lin_back = findViewById(R.id.lin_back);
		rel_add = findViewById(R.id.rel_add);
		rel_main = findViewById(R.id.rel_main);

		lin_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// The caller always gets RESULT_OK with extra "result" set to 1, whatever changed
				// on this screen.
				intent.putExtra("result", 1);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		rel_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText et =new EditText(mcontext);
				new AlertDialog.Builder(mcontext)
						.setTitle(""+mcontext.getResources().getString(R.string.add_group))
						.setView(et).setPositiveButton(""+mcontext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					// 为确定按钮添加事件
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						String name =et.getText().toString();
						if ("".equals(name)){
							return;
						}
						if (mResources.getString(R.string.my_device).equals(name)){
							return;
						}
						addGroup(name);
					}
				} ).setNegativeButton(""+mcontext.getResources().getString(R.string.cancel),null).show();
			}
		});

	}
	/**
	 * Rebuilds data in mGroups order: each group's header row comes first, followed by its device
	 * rows from mGroup_device. A group with no map entry or a null list gets only its header, and
	 * the device rows are the same objects held by the application.
	 */
	public void initData(){
		data.clear();
		for (LightGroup lightGroup : mMyApplication.mGroups) {
			MyListData groupRow = new MyListData();
			groupRow.name = lightGroup.gruopname;
			groupRow.isGroup = true;
			groupRow.groupId = lightGroup.groupid;
			// Group rows use addr "0", so code that handles rows, such as delect, tells them apart
			// by isGroup.
			groupRow.addr = "0";
			data.add(groupRow);
			if (mMyApplication.mGroup_device.containsKey(groupRow.groupId)) {
				ArrayList<MyListData> list = mMyApplication.mGroup_device.get(groupRow.groupId);
				if (list != null) {
					for (MyListData deviceRow : list) {
						data.add(deviceRow);
					}
				}
			}
		}
	}

	public void addGroup(String name){
		// issend and the progress view are set even when mUserData is null; in that case nothing
		// is sent, and the progress view stays until pgRunnable's timeout shows the send-error
		// toast.
		issend = true;
		showpg();
		if (mMyApplication.mUserData != null) {
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nameValuePair = new BasicNameValuePair("userId",mMyApplication.mUserData.userId);
			NameValuePair nameValuePair1 = new BasicNameValuePair("groupName",name);
			list.add(nameValuePair);
			list.add(nameValuePair1);
			Log.e("GET_GROUP","GET="+mMyApplication.mUserData.userId+" groupname="+name);
			SendThread mSendThread = new SendThread( Contants.ADD_GROUP,list, new SendThread.HttpResponseInterface() {

				@Override
				public String getResult(String result, boolean b) {
					Log.e("GET_GROUP", "GET_GROUP result=" + result);
					try {
						JSONObject jsonObject =new JSONObject(result);
						String flag =jsonObject.getString("flag");
						// Only flag "1" counts as success. If the reply is not JSON or has no
						// flag, the exception is swallowed, no message is sent, and the timeout
						// ends the progress view.
						if ("1".equals(flag)){
							mHandler.sendEmptyMessage(101);
						}else{
							mHandler.sendEmptyMessage(100);
						}
					}catch (Exception e){

					}
					return result;
				}
			});
			mSendThread.start();
		}
	}

	/**
	 * Deletes a group on the server and reports 201 on success or 200 on failure to mHandler.
	 */
	public void delectGroup(int groupid) {
		issend =true;
		showpg();
		if (mMyApplication.mUserData != null) {
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nameValuePair = new BasicNameValuePair("userId",mMyApplication.mUserData.userId);
			NameValuePair nameValuePair1 = new BasicNameValuePair("groupId",""+groupid);
			list.add(nameValuePair);
			list.add(nameValuePair1);
			Log.e("GET_GROUP","GET="+mMyApplication.mUserData.userId+" groupname=");
			SendThread mSendThread = new SendThread( Contants.DEL_GROUP,list, new SendThread.HttpResponseInterface() {

				@Override
				public String getResult(String result, boolean b) {
					Log.e("GET_GROUP", "GET_GROUP result=" + result);
					try {
						JSONObject jsonObject =new JSONObject(result);
						String flag =jsonObject.getString("flag");
						if ("1".equals(flag)){
							mHandler.sendEmptyMessage(201);
						}else{
							mHandler.sendEmptyMessage(200);
						}
					}catch (Exception e){

					}
					return result;
				}
			});
			mSendThread.start();
		}
	}

	/**
	 * Renames a group on the server and reports 401 on success or 400 on failure.
	 */
	public void updataGroup(int groupid,String groupname) {
		issend =true;
		showpg();
		if (mMyApplication.mUserData != null) {
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nameValuePair = new BasicNameValuePair("userId",mMyApplication.mUserData.userId);
			NameValuePair nameValuePair1 = new BasicNameValuePair("groupId",""+groupid);
			NameValuePair nameValuePair2 = new BasicNameValuePair("groupName",groupname);
			list.add(nameValuePair);
			list.add(nameValuePair1);
			list.add(nameValuePair2);
			Log.e("GET_GROUP","GET="+mMyApplication.mUserData.userId+" groupname=");
			SendThread mSendThread = new SendThread( Contants.UPDATA_GROUP,list, new SendThread.HttpResponseInterface() {

				@Override
				public String getResult(String result, boolean b) {
					Log.e("GET_GROUP", "GET_GROUP result=" + result);
					try {
						JSONObject jsonObject =new JSONObject(result);
						String flag =jsonObject.getString("flag");
						if ("1".equals(flag)){
							mHandler.sendEmptyMessage(401);
						}else{
							mHandler.sendEmptyMessage(400);
						}
					}catch (Exception e){

					}
					return result;
				}
			});
			mSendThread.start();
		}
	}

	/**
	 * Moves the device with this address into groupid; delect passes 0 here. It reports 301 on
	 * success or 300 on failure.
	 */
	public void move(int groupid, String hardwareMacIp) {
		issend =true;
		showpg();
		if (mMyApplication.mUserData != null) {
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nameValuePair = new BasicNameValuePair("userId",mMyApplication.mUserData.userId);
			NameValuePair nameValuePair1 = new BasicNameValuePair("groupId",""+groupid);
			NameValuePair nameValuePair2 = new BasicNameValuePair("hardwareMacIp",hardwareMacIp);
			list.add(nameValuePair);
			list.add(nameValuePair1);
			list.add(nameValuePair2);
			Log.e("--","userId="+mMyApplication.mUserData.userId);
			Log.e("--","groupId="+groupid);
			Log.e("--","hardwareMacIp="+hardwareMacIp);
			SendThread mSendThread = new SendThread( Contants.MOVE_GROUP,list, new SendThread.HttpResponseInterface() {

				@Override
				public String getResult(String result, boolean b) {
					Log.e("GET_GROUP", "GET_GROUP result=" + result);
					try {
						JSONObject jsonObject =new JSONObject(result);
						String flag =jsonObject.getString("flag");
						if ("1".equals(flag)){
							mHandler.sendEmptyMessage(301);
						}else{
							mHandler.sendEmptyMessage(300);
						}
					}catch (Exception e){

					}
					return result;
				}
			});
			mSendThread.start();
		}
	}
	/**
	 * The handler is built while the activity is constructed, so its callback runs on that
	 * thread's looper, and the reply callbacks hand their results to it instead of touching views.
	 */
	public Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Log.e("", "");
			// Message 1 is checked before the switch. It rebuilds and redraws the list only after
			// a successful change, and it clears isresetname so a repeated 1 does nothing.
			if (msg.what ==1){
				if (isresetname){
					initData();
					isresetname =false;
					adapter.setdata(data);
					adapter.notifyDataSetChanged();
				}
			}
			switch (msg.what) {
				case 0:
					Log.e("-", "msg.what="+msg.what);
					// Swaps the adapter's data without notifyDataSetChanged, so the view is not
					// asked to redraw here.
					adapter.setdata(data);
					break;
				case 100:
					//添加失败
					issend =false;
					// A failed add still reloads groups from the application but leaves
					// isresetname unset, so message 1 will not rebuild the list.
					mMyApplication.getGroup(false);
					Toast.makeText(mcontext,mResources.getString(R.string.add_error),Toast.LENGTH_SHORT).show();
					closepg();
					break;
				case 101:
					//添加成功
					issend =false;
					mMyApplication.getGroup(false);
					Toast.makeText(mcontext,mResources.getString(R.string.add_ok),Toast.LENGTH_SHORT).show();
					isresetname =true;
					closepg();
					break;

				case 200:
					//删除失败
					issend =false;
					Toast.makeText(mcontext,mResources.getString(R.string.del_error),Toast.LENGTH_SHORT).show();
					closepg();
					break;
				case 201:
					//删除成功
					issend =false;
					Toast.makeText(mcontext,mResources.getString(R.string.del_ok),Toast.LENGTH_SHORT).show();
					mMyApplication.getGroup(false);
					isresetname =true;
					closepg();
					break;
				case 300:
					//移动失败
					issend =false;
					Toast.makeText(mcontext,mResources.getString(R.string.updata_error),Toast.LENGTH_SHORT).show();
					closepg();
					break;
				case 301:
					//移动成功
					issend =false;
					mMyApplication.getGroup(false);
					Toast.makeText(mcontext,mResources.getString(R.string.updata_ok),Toast.LENGTH_SHORT).show();
					isresetname =true;
					closepg();
					break;
				case 400:
					//修改名字失败
					issend =false;
					Toast.makeText(mcontext,mResources.getString(R.string.updata_groupname_error),Toast.LENGTH_SHORT).show();
					closepg();
					break;
				case 401:
					//修改名字成功
					issend =false;
					mMyApplication.getGroup(false);
					Toast.makeText(mcontext,mResources.getString(R.string.updata_groupname_ok),Toast.LENGTH_SHORT).show();
					isresetname =true;
					closepg();
					break;
				case 4:
					// A reply may already have closed the progress view while a queued 4 was
					// pending. Because closepg cleared issend, that late 4 shows no toast and only
					// schedules the hide again.
					if (issend){
						issend =false;
						//发送超时
						Toast.makeText(mcontext,mResources.getString(R.string.send_error),Toast.LENGTH_SHORT).show();
					}
					closepg();
					break;
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});

	private DragListAdapter adapter = null;
	private ArrayList<MyListData> data = new ArrayList<MyListData>();
	public boolean issend =false;
	/**
	 * Counts pgRunnable ticks since the last showpg; showpg resets it to 0.
	 */
	public int outTime = 0;
	public void showpg(){
		outTime = 0;
		// An earlier request's delayed hide must not hide this one's progress.
		mHandler.removeCallbacksAndMessages(rel_pg);
		rel_pg.setVisibility(View.VISIBLE);
		// The first tick runs right away, and each later tick follows about 1000 ms after the one
		// before.
		pgHandler.post(pgRunnable);
	}
	public void closepg(){
		issend =false;
		// Stops the timeout at once but hides the progress view 2000 ms later, unless showpg
		// starts another request first.
		mHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				rel_pg.setVisibility(View.GONE);
			}
		}, rel_pg, SystemClock.uptimeMillis() + 2000);
		// Stops the pending ticks so no timeout is raised for a request that has already been
		// answered.
		pgHandler.removeCallbacks(pgRunnable);
	}
	/**
	 * Kept separate from mHandler so that removeCallbacks(pgRunnable) cancels only the timeout
	 * ticks, not the delayed hide or the keyboard task.
	 */
	public Handler pgHandler = new Handler();
	public Runnable pgRunnable = new Runnable() {
		@Override
		public void run() {
			// Trace from showpg: ticks at about 0 s to 5 s raise outTime from 0 to 6, so the tick
			// at about 6 s sends message 4. Ticking continues each second until closepg, run by
			// case 4, removes it.
			if (outTime > 5){
				mHandler.sendEmptyMessage(4);
			}
			outTime++;
			pgHandler.postDelayed(pgRunnable, 1000);
		}
	};
}
