/*
 * Shows 24 relay rows of a DVR's external I/O and lets the user toggle or rename each relay. The
 * shared DvrExtIoData decides whether the relays are network or serial. The activity registers
 * itself as that holder's listener in onCreate and clears it in onDestroy. In between, it asks
 * DvrManager for the relay status once a second, and the replies that reach DvrExtIoData come back
 * to refresh the list or show a failure dialog. A toggle appears on screen only after a later
 * status reply changes the stored bitmask.
 */
package com.ObviMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valroro.sdk.DvrManager;
import com.valroro.sdk.Rfnet;

public class DvrNetioActivity extends Activity {
	DvrExtIoData	mExtIoData;
	Handler			mHandler;
	private ListView mListView;
	
	/**
	 * Calls delayProc, which posts this runnable again, forming the one-second polling loop.
	 */
	Runnable mRunnable = new Runnable() {
		public void run() {
			delayProc();
		}
	};

	/**
	 * Refreshes the list only when the reported bitmask differs from the stored one, so repeated
	 * identical polling replies cause no redraw.
	 */
	public void onExtIoRelayStatus(int relayStatus) {
		if (mExtIoData.relayStatus != relayStatus) {
			mExtIoData.relayStatus = relayStatus;
			((CustomAdapter)mListView.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * The reason text is not shown; the message depends only on whether the mode is serial or
	 * network.
	 */
	public void onExtIoRelayCtrlFail(String reason) {
		AlertDialog.Builder aDb = RappManager.makeAlert(DvrNetioActivity.this);
		aDb.setTitle(R.string.notice);
		aDb.setMessage(mExtIoData.isSerialio ? R.string.serial_io_ctrl_fail : R.string.net_io_ctrl_fail);
		aDb.setPositiveButton(R.string.ok, null);
		aDb.show();
	}

	public void onFinishActivity() {
		finish();		
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvr_netio_activity);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// A fresh holder from getInstance has relayNames null and isSerialio false, while getView
		// reads relayNames, so the holder must already be filled through getNewInstance.
		mExtIoData = DvrExtIoData.getInstance();
		mExtIoData.setDvrExtIoDataListener(this);

		CustomAdapter adpt = new CustomAdapter();
		mListView = (ListView)findViewById(R.id.listview);
		mListView.setAdapter(adpt);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The handler must exist before delayProc runs, since delayProc sends the first status
		// request at once and posts the next one 1000 ms later.
		mHandler = new Handler();
		
		if ( mExtIoData.isSerialio == true ) {
			((TextView)findViewById(R.id.activity_title)).setText(R.string.serial_io);
		}
		
		delayProc();
	}

	/**
	 * Finishes the activity whenever it stops being visible; onDestroy then ends the polling loop
	 * and detaches the listener.
	 */
	public void onStop() {
		finish();
		super.onStop();
	}

	protected void onDestroy() {
		// Nulling the handler ends the loop: a runnable already posted still runs once, but
		// delayProc then skips both the request and the repost.
		mHandler = null;
		mExtIoData.setDvrExtIoDataListener(null);
		super.onDestroy();
	}

	/**
	 * Requests the relay status for the current mode and reposts itself 1000 ms later, as long as
	 * mHandler is set.
	 */
	void delayProc() {
		if (mHandler != null) {
			if ( mExtIoData.isSerialio == true ) {
				DvrManager.getInstance().requestSetupGetSerialioRelayStatus();
			} else {
				DvrManager.getInstance().requestSetupGetNetioRelayStatus();
			}
			mHandler.postDelayed(mRunnable, 1000);
		}
	}
	

	/**
	 * Sends the opposite of the button's selected state for relay mIndex, 0 when selected and 1
	 * otherwise; the button itself is left as it is until a status reply arrives.
	 */
	private class NetisRelaySet implements View.OnClickListener {
		int mIndex;
		public NetisRelaySet(int index) {
			mIndex = index;
		}
		public void onClick(View v) {
			if ( mExtIoData.isSerialio == true ) {
				DvrManager.getInstance().requestSetupSetSerialioRelayCtrl(mIndex, v.isSelected() ? 0 : 1);
			} else {
				DvrManager.getInstance().requestSetupSetNetioRelayCtrl(mIndex, v.isSelected() ? 0 : 1);
			}
		}
	}

	private class NetisEdit implements View.OnClickListener {
		private EditText mEditName;
		int mIndex;
		public NetisEdit(int index) {
			mIndex = index;
		}

		/**
		 * Opens a text dialog prefilled with the relay's current name. On OK an empty entry is
		 * ignored. Otherwise the name is stored in the shared array, the whole name array is sent
		 * with the current status for the active mode, and the list is redrawn.
		 */
		public void onClick(View v) {
			LayoutInflater aInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View innerView = aInflater.inflate(R.layout.rinfra_id_search, (ViewGroup)findViewById(R.id.layout_root));
			AlertDialog.Builder aDb = RappManager.makeAlert(DvrNetioActivity.this);
			aDb.setTitle(mExtIoData.isSerialio ? R.string.serial_io_relay_name : R.string.net_io_relay_name);
			aDb.setView(innerView);
			mEditName = (EditText)innerView.findViewById(R.id.edit_id);
			mEditName.setInputType(InputType.TYPE_CLASS_TEXT);
			mEditName.setText(mExtIoData.relayNames[mIndex]);
			aDb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mEditName.getText().toString().length() == 0) return;
					mExtIoData.relayNames[mIndex] = mEditName.getText().toString();
					if ( mExtIoData.isSerialio == true ) {
						Rfnet.RspSerialioRelay rspSerialioRelay = new Rfnet.RspSerialioRelay();
						rspSerialioRelay.relayNames = mExtIoData.relayNames;
						rspSerialioRelay.relayStatus = mExtIoData.relayStatus;
						DvrManager.getInstance().requestSetupSetSerialioRelayNames(rspSerialioRelay);
					} else {
						Rfnet.RspNetioRelay rspNetioRelay = new Rfnet.RspNetioRelay();
						rspNetioRelay.relayNames = mExtIoData.relayNames;
						rspNetioRelay.relayStatus = mExtIoData.relayStatus;
						DvrManager.getInstance().requestSetupSetNetioRelayNames(rspNetioRelay);
					}
					
					((CustomAdapter)mListView.getAdapter()).notifyDataSetChanged();
				}
			});
			aDb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog aD = aDb.create();
			aD.show();
		}
	}
	
	/**
	 *  릴레이 목록을 ListView에 표시하는 어댑터
	 */
	private class CustomAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		//어댑터 생성자
		public CustomAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		//리스트 아이템 개수 리턴
		public int getCount() {
			// Always 24 rows, matching relayCount, so relayNames must hold at least 24 entries or
			// getView fails on the index.
			return 24;
		}
		//position 번째 아이템 리턴
		public Object getItem(int position) {
			return "";
		}
		//position 번째 아이템 ID값 리턴
		public long getItemId(int position) {
			return position;
		}
		//position 번째 아이템 뷰 리턴
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.netio_relay_item, null);
			}
			// Views are recycled, so every field is reset for this position, and new listeners
			// bound to this position replace those of the earlier row.
			view.setBackgroundColor(Color.argb(0, 0, 0, 0));
			
			TextView nameWnd = (TextView)view.findViewById(R.id.item_name);
			Button editWnd = (Button)view.findViewById(R.id.item_edit);
			Button setWnd = (Button)view.findViewById(R.id.item_set);
			
			nameWnd.setText(mExtIoData.relayNames[position]);
			// Bit n of relayStatus is relay n; for example, a status of 5 (binary 101) selects
			// rows 0 and 2 and leaves row 1 unselected.
			if ((mExtIoData.relayStatus & (1 << position)) != 0) {
				setWnd.setSelected(true);
			} else {
				setWnd.setSelected(false);
			}
			nameWnd.setAlpha(0.7f);
			setWnd.setAlpha(0.5f);
			editWnd.setAlpha(0.4f);
			
			setWnd.setOnClickListener(new NetisRelaySet(position));
			editWnd.setOnClickListener(new NetisEdit(position));

			return view;
		}
	}

	/**
	 * Process-wide holder of the relay names, the status bitmask and the mode, shared between this
	 * activity and the code that delivers device replies; it keeps one listener at a time.
	 */
	static class DvrExtIoData {
		private static DvrExtIoData mInstance = null;
		public int relayCount;
		public String[] relayNames;
		public int relayStatus;
		public boolean isSerialio;
		
		public DvrNetioActivity mListener = null;
		public void setDvrExtIoDataListener(DvrNetioActivity listener) {
			mListener = listener;
		}
		
		/**
		 * A null param leaves every field at its default. Otherwise any object that is not an
		 * RspNetioRelay is cast to RspSerialioRelay, and the response's names array is shared by
		 * reference.
		 */
		private DvrExtIoData(Object param) {
			if (param != null) {
				if ( param instanceof Rfnet.RspNetioRelay ) {
					Rfnet.RspNetioRelay rspNetioRelay = (Rfnet.RspNetioRelay)param;
					
					this.relayCount		= 24;
					this.relayNames		= rspNetioRelay.relayNames;
					this.relayStatus	= rspNetioRelay.relayStatus;
					this.isSerialio		= false;
				} else {
					Rfnet.RspSerialioRelay rspSerialioRelay = (Rfnet.RspSerialioRelay)param;
					this.relayCount		= 24;
					this.relayNames		= rspSerialioRelay.relayNames;
					this.relayStatus	= rspSerialioRelay.relayStatus;
					this.isSerialio		= true;					
				}
			}
		}
		public static DvrExtIoData getInstance() {
			if (mInstance == null) {
				return getNewInstance(null);
			}
			else {
				return mInstance;
			}
		}
		/**
		 * Replaces the shared instance; the listener set on the previous instance is not carried
		 * over.
		 */
		public static DvrExtIoData getNewInstance(Object param) {
			mInstance = new DvrExtIoData(param);
			return mInstance;
		}

		/**
		 * Replies for the other mode are dropped, so a network reply cannot change a serial screen
		 * and the reverse; the three methods below use the same check.
		 */
		public void rspNetioRelayStatus(Rfnet.RspNetioRelay rspNetioRelay) {
			if ( isSerialio == true ) return;
			
			if (mListener != null ) {
				mListener.onExtIoRelayStatus(rspNetioRelay.relayStatus);
			}
		}

		public void rspNetioRelayCtrlFail(String reason) {
			if ( isSerialio == true ) return;
			
			if (mListener != null ) {
				mListener.onExtIoRelayCtrlFail(reason);
			}
		}
		
		public void rspSerialioRelayStatus(Rfnet.RspSerialioRelay rspSerialioRelay) {
			if ( isSerialio == false ) return;
			
			if (mListener != null ) {
				mListener.onExtIoRelayStatus(rspSerialioRelay.relayStatus);
			}
		}

		public void rspSerialioRelayCtrlFail(String reason) {
			if ( isSerialio == false ) return;
			
			if (mListener != null ) {
				mListener.onExtIoRelayCtrlFail(reason);
			}
		}
		
		/**
		 * Lets the reply side close the registered screen, if there is one.
		 */
		public void closeCtrlActivity () {
			if (mListener != null ) {
				mListener.onFinishActivity();
			}			
		}

	}
}
