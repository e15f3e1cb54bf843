/*
 * Holds the signed-in account state for the rinfra server and runs every request the app makes to
 * it. Each request* method builds a JSON command, usually carrying the login ID and the password
 * passed through RappManager.sha256String. It then starts a worker thread that posts the body over
 * Rfnet and fills a matching Rsp* parser. The parser goes back to the caller's Handler.Callback as
 * Message.obj with what 0. Login results land in setLoginData, and later calls read the cached ID,
 * password, device list and user list from there. Small settings and a remembered, enciphered
 * password live in SharedPreferences, so a context overload of getInstance must run before any
 * method that touches preferences or string resources.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ObviMex.Dlog;
import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.site.DvrSite;
import com.valroro.sdk.Rfnet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class RInfraCommon {
	/**
	 * Keys and provider values shared with the code that handles FirebaseListener results; nothing
	 * in this class reads them itself.
	 */
	public static final String FIREBASE_RESULT_EMAIL = "email";
	public static final String FIREBASE_RESULT_PHONE = "phone";
	public static final String FIREBASE_RESULT_UID = "uid";
	public static final String FIREBASE_RESULT_PROVIDER = "provider";
	public static final String FIREBASE_PROVIDER_GOOGLE = "google";
	public static final String FIREBASE_PROVIDER_PHONE = "phone";
	
	/**
	 * Cached copies of the "infra" preferences, loaded by initContext and changed only through the
	 * matching save methods, which skip the write when the value is unchanged.
	 */
	public String mPref112Msg = "";	
	public String mPrefAutoConnect = "";
	public boolean mPrefDdnsmode = false;
	/**
	 * Preference keys for the remember-me data. KEY_PW holds the enciphered password as a hex
	 * string, not the plain text.
	 */
	static final String KEY_REMEMBER_ID = "remember_id";
	static final String KEY_NAME	= "name";
	static final String KEY_PW	= "pw1";

	/**
	 * Single shared instance, created lazily by getInstance and never replaced, so the listener
	 * given on first creation stays for the life of the process.
	 */
	private static RInfraCommon mInstance = null;
	private Context mContext;
	private String mID;
	private String mPW;
	/**
	 * Last login reply. Its devices list is the one toDvrSite, loadUserDvrList and
	 * setManagerDevices work on; null until setLoginData runs.
	 */
	private RspLogin mLoginData;
	private String mLoginID;
	private String mLoginPW;
	private RspGetUserList mUserList;
	private RspGetUserInfo mUserInfoData;
	private String mPushTokeon;

	/**
	 * Bit flags OR-ed into ManualNoticeStatus while RspLogin parses manual_notice_list. For
	 * example, a user message plus a group message from the two lower-case keys give 0x08 | 0x04 =
	 * 0x0C.
	 */
	public static final int ManualNoticeMasterToGroup = 0x01;
	public static final int ManualNoticeMasterToID = 0x02;
	public static final int ManualNoticeOemMasterToGroup = 0x04;
	public static final int ManualNoticeOemMasterToID = 0x08;
	public static int ManualNoticeStatus = 0;
	
	/**
	 * Letters that can appear in a policy string. guardPermission looks for only POLICY_ALL and
	 * POLICY_SEQURITY.
	 */
	public static final byte POLICY_ALL = 'a';
	public static final byte POLICY_LIVE = 'l';
	public static final byte POLICY_BACKUP = 'b';
	public static final byte POLICY_PLAY = 'p';
	public static final byte POLICY_SETUP = 's';
	public static final byte POLICY_SEQURITY = 'c';
	public static final byte POLICY_PTZ = 'z';
	public static final byte POLICY_UPGRADE = 'u';
	
	public FirebaseListener mFirebaseListener = null;

	/**
	 * Port and SSL flag copied into every Rfnet request by both runnables; a change here affects
	 * requests started afterwards.
	 */
	public int mHostPort = 443;
	public int mHostSSL = 1;

	private RInfraCommon(FirebaseListener firebaseListener) {
		mFirebaseListener = firebaseListener;
	}
	
	/**
	 * Returns the instance without setting a context. If no context overload has run yet, mContext
	 * stays null and any preference or resource access will fail.
	 */
	public static RInfraCommon getInstance() {
		if(mInstance == null) {
			mInstance = new RInfraCommon(null);
		}
		return mInstance;
	}
	
	public static RInfraCommon getInstance(Context context) {
		return getInstance(context, null);
	}
	
	/**
	 * Creates the instance on first use, then runs initContext on every call. A later call
	 * replaces the context and reloads the cached preferences, but a listener passed on a later
	 * call is ignored.
	 */
	public static RInfraCommon getInstance(Context context, FirebaseListener firebaseListener) {
		if(mInstance == null) {
			mInstance = new RInfraCommon(firebaseListener);
		}
		mInstance.initContext(context);
		return mInstance;
	}
	
	/**
	 * Reloads the three cached settings from the "infra" file. The DDNS flag defaults to true only
	 * when RappManager.mRinfraSigmaDdns is 2, and that default applies only until saveDdnsmode
	 * stores a value.
	 */
	private void initContext(Context context) {
		mContext = context;
		SharedPreferences pref = context.getSharedPreferences("infra", 0);
		mPref112Msg = pref.getString("infra_112msg", "");
		mPrefAutoConnect = pref.getString("auto_connect", "");
		// RappManager.getInstance() runs before its static mRinfraSigmaDdns is read on the next
		// line.
		RappManager.getInstance();
		mPrefDdnsmode = pref.getBoolean("ddms_mode", RappManager.mRinfraSigmaDdns == 2);
	}
	
	/**
	 * Writes only on a real change. commit() writes synchronously, so the stored flag matches
	 * mPrefDdnsmode when this returns.
	 */
	public void saveDdnsmode(boolean ddns_mode) {
		if(mPrefDdnsmode == ddns_mode)
			return;
		mPrefDdnsmode = ddns_mode;
        SharedPreferences.Editor edit = mContext.getSharedPreferences("infra", 0).edit();
        edit.putBoolean("ddms_mode", ddns_mode);
        edit.commit();
	}
	
	/**
	 * Uses equals on the cached value, so passing null stores null without throwing, and the next
	 * call then throws on mPref112Msg.equals.
	 */
	public void save112Msg(String msg) {
		if(mPref112Msg.equals(msg))
			return;
		mPref112Msg = msg;
        SharedPreferences.Editor edit = mContext.getSharedPreferences("infra", 0).edit();
        edit.putString("infra_112msg", msg);
        edit.commit();
	}
	
	public void saveAutoConnect(String autoConnect) {
		if(mPrefAutoConnect.equals(autoConnect))
			return;
		mPrefAutoConnect = autoConnect;
        SharedPreferences.Editor edit = mContext.getSharedPreferences("infra", 0).edit();
        edit.putString("auto_connect", autoConnect);
        edit.commit();
	}
	
	public String getLoginID() {
		return mLoginID;
	}
	
	public String getLoginPW() {
		return mLoginPW;
	}
	
	public RspLogin getLoginData() {
		return mLoginData;
	}
	
	/**
	 * Sends the user on after a successful login and returns null, or returns an error text for a
	 * level it cannot route. Levels 5 to 7 open RInfraSiteList and levels 2 to 4 open
	 * RInfraManaMain. nextCode travels as an extra only when it is non-empty. The task is cleared
	 * and fromActivity finishes, so Back does not return to the login screen. Example: level 9
	 * returns the "known" string followed by "\nuserlevel=9".
	 */
	public String gotoAfterLogin(Activity fromActivity, int userlevel, String nextCode) {
        Log.d("bcwtest", "###############################~~~~~~~~~~~~ gotoAfterLogin  nextCode = " + nextCode);
		if(isUser(userlevel)) {
			Intent pageintent = new Intent(fromActivity, RInfraSiteList.class);
			if(nextCode != null && !nextCode.isEmpty()) {
				pageintent.putExtra("nextCode", nextCode);
			}
			pageintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			fromActivity.startActivity(pageintent);
			fromActivity.finish();
		} else if(isManager(userlevel)) {
			Intent pageintent = new Intent(fromActivity, RInfraManaMain.class);
			if(nextCode != null && !nextCode.isEmpty()) {
				pageintent.putExtra("nextCode", nextCode);
			}
			pageintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			fromActivity.startActivity(pageintent);
			fromActivity.finish();
		} else {
			return mContext.getString(R.string.rinfra_known) + "\n" + "userlevel=" + userlevel;
		}		
		return null;
	}
	
	/**
	 * Maps a login reply to a result for the caller: null after navigation, otherwise a message to
	 * show.
	 */
	public String loginCheckResult(Activity fromActivity, RspLogin data) {
		return loginCheckResult(fromActivity, data, null);
	}
	
	public String loginCheckResult(Activity fromActivity, RspLogin data, String nextCode) {
		// A result other than 0 means loadString never parsed a JSON body, for example when no
		// body came back, so returnValue cannot be trusted and a server warning is shown instead.
		if(data.result != 0)
			return mContext.getString(R.string.rinfra_server_warning);
		switch(data.returnValue) {
		case "success":
			return gotoAfterLogin(fromActivity, data.user_level, nextCode);
		case "incorrect":
			return mContext.getString(R.string.rinfra_incorrect);
		case "overincorrect":
			return mContext.getString(R.string.rinfra_overincorrect);
		case "lock":
			return mContext.getString(R.string.rinfra_lock);
		default:
			return mContext.getString(R.string.rinfra_known) + "\n" + data.returnValue;
		}
	}
	
	/**
	 * Caches the credentials and reply from a login. Each device then runs checkConnectType, so
	 * selectConnect reflects the path saved for its MAC before toDvrSite is used. A null reply
	 * clears the login data but keeps the old push token.
	 */
	public void setLoginData(String id, String pw, RspLogin data) {
		mLoginID = id;
		mLoginPW = pw;
		mLoginData = data;
		if(mLoginData != null) {
			mPushTokeon = mLoginData.push_token;
			for(RspDeviceItem item: mLoginData.devices) {
				item.checkConnectType();
			}
		}
	}
	
	/**
	 * Updates the cached password and, only when remember-me is on, re-saves it so a stored copy
	 * does not fall behind the new one.
	 */
	public void setLoginPW(String pw) {
		mLoginPW = pw;
		LoginRemember loginRemember = getLoginRemember();
		if(loginRemember.isCheck) {
			setLoginRemember(loginRemember.isCheck, mLoginID, mLoginPW);
		}
	}
	
	/**
	 * Hex-encodes bytes as two lowercase digits each. For a Byte argument, %x treats negatives as
	 * unsigned, so {0x0A, (byte)0xFF} gives "0aff".
	 */
	String bytes2str(byte[] bytes) {
		String string = "";
	    for (int i=0; i<bytes.length; i++) {
	        string += String.format("%02x", bytes[i]);
	    }
	    return string;
	}
	
	/**
	 * Reverses bytes2str, padding an odd-length string with a leading zero first. For example,
	 * "abc" becomes "0abc", which decodes to {0x0A, 0xBC}.
	 */
	byte[] str2bytes(String string) {
		if(string.length() % 2 != 0) {
			string = "0" + string;
		}
	    int len = string.length();
	    byte[] bytes = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	    	bytes[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4)
	                             | Character.digit(string.charAt(i+1), 16));
	    }
	    return bytes;
	}
	
	/**
	 * The two fixed IDs always count as OTP users. Any other ID is true only after saveOtpUser has
	 * stored it in the "otpuser" preferences.
	 */
	public boolean checkOtpUser(String id) {
		if(id.equals("testdemo1") || id.equals("testdemo")) {
			return true;
		}
        SharedPreferences pref = mContext.getSharedPreferences("otpuser", 0);
        return pref.getBoolean(id, false);
	}
	
	public void saveOtpUser(String id) {
        SharedPreferences.Editor edit = mContext.getSharedPreferences("otpuser", 0).edit();
        edit.putBoolean(id, true);
        edit.commit();
	}
	
	/**
	 * Plain value holder returned by getLoginRemember; userPW is already deciphered.
	 */
	public static class LoginRemember {
		public boolean isCheck = false;
		public String userID = "";
		public String userPW = "";
	}
	
	/**
	 * Reads the remember-me settings. The password is decoded only when the box was checked and a
	 * value exists. The hex text is turned back into bytes, deciphered in place by
	 * RappManager.cipherStringDec, and built into a String with the platform default charset,
	 * mirroring setLoginRemember.
	 */
	public LoginRemember getLoginRemember() {
		LoginRemember res = new LoginRemember();
		SharedPreferences pref = mContext.getSharedPreferences("infra", 0);
		res.isCheck = pref.getBoolean(KEY_REMEMBER_ID, false);
		res.userID = pref.getString(KEY_NAME, "");
		String temptext = pref.getString(KEY_PW, "");
		if(res.isCheck && temptext.length() > 0) {
			byte[] tempbytes = str2bytes(temptext);
			RappManager.cipherStringDec(tempbytes, 0, tempbytes.length);
			res.userPW = new String(tempbytes);
		} else {
			res.userPW = "";
		}
		return res;
	}
	
	/**
	 * Stores the remember-me state. With isCheck set, a non-empty password is turned into
	 * default-charset bytes, enciphered in place and saved as hex. An unchecked box stores an
	 * empty password, while the ID is saved either way.
	 */
	public void setLoginRemember(boolean isCheck, String id, String pw) {
        SharedPreferences.Editor edit = mContext.getSharedPreferences("infra", 0).edit();
        edit.putBoolean(KEY_REMEMBER_ID, isCheck);
        edit.putString(KEY_NAME, id);
        if(isCheck) {
        	if(pw.length() > 0) {
        		byte[] tempbytes = pw.getBytes();
        		RappManager.cipherStringEnc(tempbytes, 0, tempbytes.length);
        		pw = bytes2str(tempbytes);
        	}
        } else{
        	pw = "";
        }
        edit.putString(KEY_PW, pw);
        edit.commit();
	}
	
	/**
	 * Parses the user list reply. Each parse starts a new list, and a bad entry stops the loop but
	 * keeps the users read before it.
	 */
	public class RspGetUserList extends RspData {
		public ArrayList<RspUser> users = new ArrayList<RspUser>();

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if(object == null) {
				return;
			}
			users = new ArrayList<RspUser>();
			try {
				// A missing "user" array or a non-object element throws; the catch leaves users as
				// far as it got.
				JSONArray jarray = object.getJSONArray("user");
				for(int i = 0; i< jarray.length(); i++) {
					RspUser userItem = new RspUser();
					JSONObject subobject = (JSONObject) jarray.get(i);
					userItem.user_name = subobject.getString("user_name");
					userItem.user_id = subobject.getString("user_id");
					users.add(userItem);
				}
			} catch (Exception e) {}
		}
		public class RspUser {
			public String user_name;
			public String user_id;
		}
	}
	
	/**
	 * Unlike RspGetUserList, this never resets subscribers, so parsing twice into one object
	 * appends the second reply to the first.
	 */
	public class RspSubscriberList extends RspData {
		public ArrayList<RspSubscriberItem> subscribers = new ArrayList<RspSubscriberItem>();

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if(object == null) {
				return;
			}
			try {
				JSONArray jarray = object.getJSONArray("user");
				for(int i = 0; i< jarray.length(); i++) {
					RspSubscriberItem userItem = new RspSubscriberItem();
					JSONObject subobject = jarray.getJSONObject(i);
					userItem.user_name = subobject.getString("user_name");
					userItem.user_id = subobject.getString("user_id");
					subscribers.add(userItem);
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Parses the devkey.do reply, which is plain "key=value" lines rather than JSON. result
	 * becomes 0 only when a "return" line is seen. A line whose value itself contains '=' splits
	 * into more than two parts and is skipped. Example: "return=ok\ndevkey=AB12" sets returnValue
	 * "ok" and devKey "AB12".
	 */
	public class RspGetDevKey extends RspData {
		public String devKey = "";

		@Override
		public void responseData(String data) {
			String[] args = data.split("\n");
			for (String arg : args) {
				String[] items = arg.split("=");
				if (items.length == 2) {
					if (items[0].equals("return")) {
						result = 0;
						returnValue = items[1];
					} else if (items[0].equals("devkey")) {
						devKey = items[1];
					}
				}
			}
		}
	}

	/**
	 * Inner class, so it needs an RInfraCommon instance to create. createRspSubscriberList exists
	 * for callers outside this class.
	 */
	public class RspSubscriberItem {
		public String user_name;
		public String user_id;
	}
	
	/**
	 * Device entries here come through managerJson2DeviceList, so each takes its policy from its
	 * own manager_policy field.
	 */
	public class RspSubscriberInfo extends RspData {
		public String user_id;
		public String user_name;
		public ArrayList<RspDeviceItem> devices = new ArrayList<RspDeviceItem>();

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if(object == null) {
				return;
			}
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {}
			try {
				user_name = object.getString("user_name");
			} catch (Exception e) {}
			managerJson2DeviceList(devices, object);
		}
	}

	public class RspGetManagerInfo extends RspData {
		public String manager_id = "";
		public String manager_name = "";
		public String manager_phone = "";
		public String manager_policy = "";

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				manager_id = object.getString("manager_id");
			} catch (Exception e) {
			}
			try {
				manager_name = object.getString("manager_name");
			} catch (Exception e) {
			}
			try {
				manager_phone = object.getString("manager_phone");
			} catch (Exception e) {
			}
			try {
				manager_policy = object.getString("manager_policy");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each field is read in its own try, so a missing user_id does not stop user_name from being
	 * read.
	 */
	public class RspRegisterSubscriber extends RspData {
		public String user_id;
		public String user_name;

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
			try {
				user_name = object.getString("user_name");
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * A missing subscriber becomes "", while a missing mac_address stays null.
	 */
	public class RspRegisterDevice extends RspData {
		public String mac_address;
		public String subscriber;
		
		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				mac_address = object.getString("mac_address");
			} catch (Exception e) {
			}
			try {
				subscriber = object.getString("subscriber");
			} catch (Exception e) {
				subscriber = "";
			}
		}
	}

	public class RspAddDeviceOnMobile extends RspData {
		@Override
		public void responseData(String data) {
			super.loadString(data);
		}
	}

	public class RspAddDeviceByManager extends RspData {
		@Override
		public void responseData(String data) {
			super.loadString(data);
		}
	}

	/**
	 * Inner class: checkConnectType, toDvrSite and saveConnectType reach the outer mContext, login
	 * data and mPref112Msg, so items must be built by an initialised RInfraCommon.
	 */
	public class RspDeviceItem {
		/**
		 * Path indices used by selectConnect and suportConnectType. The array holds at most
		 * CONNECT_TYPE_MAX entries, one per path.
		 */
		static final int CONNECT_TYPE_MAX = 3;
		static final int CONNECT_TYPE_PUBLIC = 0;
		static final int CONNECT_TYPE_PRIVATE = 1;
		static final int CONNECT_TYPE_P2P = 2;
		public String connect_type;
		public String mac_address;
		public String public_ip;
		public String private_ip;
		public int client_port;
		public int web_port;
		public int https_enable;
		public String device_name;
		public String device_hash;
		public String p2p_uid;
		public String mana_tag;
		public String position;
		public String policy;
		public int selectConnect;
		public int[] suportConnectType;
		public int suportConnectCount;

		/**
		 * Empty item with no connect_type; call checkConnectType only after connect_type is set.
		 */
		public RspDeviceItem() {
			selectConnect = 0;
			p2p_uid = "";
			position = "";
			mana_tag = "";
			policy = "";
			suportConnectType = new int[CONNECT_TYPE_MAX];
			suportConnectCount = 0;
		}

		/**
		 * Reads one device object. The fields from connect_type to p2p_uid share one try, so the
		 * first missing key leaves every later field at its default. For example, a missing
		 * private_ip leaves both ports at 0 and device_name null. With manager set, mana_tag and
		 * manager_policy are read from the object, and device_hash only when that policy is
		 * non-empty. Otherwise device_hash is required and the caller's policy is used.
		 */
		public RspDeviceItem(JSONObject object, String policy, boolean manager) {
			super();
			selectConnect = 0;
			p2p_uid = "";
			position = "";
			mana_tag = "";
			this.policy = "";
			suportConnectType = new int[CONNECT_TYPE_MAX];
			suportConnectCount = 0;
			try {
				connect_type = object.getString("connect_type");
				mac_address = object.getString("mac_address");
				public_ip = object.getString("public_ip");
				private_ip = object.getString("private_ip");
				client_port = object.getInt("client_port");
				web_port = object.getInt("web_port");
				https_enable = object.getInt("https_enable");
				device_name = object.getString("device_name");
				p2p_uid = object.getString("p2p_uid");
				if(p2p_uid == null) {
					p2p_uid = "";
				}
				// position is optional and gets its own try, so its absence does not skip the
				// manager fields that follow.
				try {
					position = object.getString("position");
				} catch (Exception e) {
					position = "";
				}
				if(manager) {
					mana_tag = object.getString("mana_tag");
					if(mana_tag == null) {
						mana_tag = "";
					}
					this.policy = object.getString("manager_policy");
					if(this.policy == null) {
						this.policy = "";
					}
					if(this.policy.length() > 0) {
						device_hash = object.getString("device_hash");
					} else {
						device_hash = "";
					}
				} else {
					device_hash = object.getString("device_hash");
					this.policy = policy;					
				}
			} catch (Exception e) {
			}
		}
		
		/**
		 * True only for a non-null, non-empty policy.
		 */
		public boolean existPolicy() {
			return ((policy == null) ? false :  
				policy.length() == 0 ? false : true);
		}
		
		/**
		 * Rebuilds the list of paths this device can be reached by, then picks one. Public is
		 * always entry 0. An 'i' in connect_type adds private, once, and a p2p_uid longer than two
		 * characters adds P2P. The choice saved for this MAC is kept only if it is in that list;
		 * otherwise public is used. With a single entry, public is forced. Example: connect_type
		 * "i", p2p_uid "abc" and a saved 2 give the list {0, 1, 2}, and 2 is kept. This needs
		 * connect_type set, as the JSON constructor sets it first.
		 */
		public void checkConnectType() {
			// Preferences are keyed by MAC address and filled by saveConnectType. A MAC with no
			// saved value starts from public (0).
			selectConnect = mContext.getSharedPreferences("connecttype", 0).getInt(mac_address, 0);
			suportConnectCount = 0;
			suportConnectType[suportConnectCount++] = CONNECT_TYPE_PUBLIC;
			for(byte c : connect_type.getBytes()) {
				if(c == 'i') {
					suportConnectType[suportConnectCount++] = CONNECT_TYPE_PRIVATE;
					break;
				}
			}
			if(p2p_uid != null && p2p_uid.length() > 2) {
				suportConnectType[suportConnectCount++] = CONNECT_TYPE_P2P;
			}
			if(suportConnectCount > 1) {
				int typeid = 0;
				for(int i = 0; i<suportConnectCount; i++) {
					if(suportConnectType[i] == selectConnect) {
						typeid = selectConnect;
						break;
					}
				}
				selectConnect = typeid;
			} else {
				selectConnect = CONNECT_TYPE_PUBLIC;
			}
		}

		public DvrSite toDvrSite() {
			return toDvrSite(policy);
		}
		
		/**
		 * Builds a DvrSite for the chosen path. Any selectConnect other than private or P2P falls
		 * to the public IP. A P2P address is the uid plus ".p2p", so "abc" gives "abc.p2p". The
		 * site logs in as "admin" with device_hash marked as a SHA-256 password. useable is passed
		 * to guardPermission, so it must not be null.
		 */
		public DvrSite toDvrSite(String useable) {
			DvrSite site = new DvrSite();
			switch(selectConnect) {
			default:
				site.m_strIP = public_ip;
				break;
			case CONNECT_TYPE_PRIVATE:
				site.m_strIP = private_ip;
				break;
			case CONNECT_TYPE_P2P:
				site.m_strIP = p2p_uid + ".p2p";
				break;
			}
			site.m_strName = device_name;
			site.m_iPort = client_port;
			site.m_strID = "admin";
			site.m_strPW = device_hash;
			site.m_sha256pw = true;
			if(getLoginData() != null) {
				site.rinfra_image = getLoginData().mana_icon_image;
			}
			site.rinfra_kps112msg = mPref112Msg;
			site.setRinfraSite(useable, mac_address, getLoginID(), guardPermission(useable));
			return site;
		}
		
		/**
		 * Sets the live choice and persists it under the MAC, where checkConnectType will read it
		 * back on the next login.
		 */
		public void saveConnectType(int selectType) {
			selectConnect = selectType;
			SharedPreferences.Editor edit = mContext.getSharedPreferences("connecttype", 0).edit();
			edit.putInt(mac_address, selectType);
			edit.commit();
		}
	}

	/**
	 * The devices list is not cleared first, so a reused object appends.
	 */
	public class RspDeviceList extends RspData {
		public ArrayList<RspDeviceItem> devices = new ArrayList<RspDeviceItem>();

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			managerJson2DeviceList(devices, object);
		}
	}

	public class RspAddUser extends RspData {
		public String user_id;

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
		}
	}

	public class RspUpdateUser extends RspData {
		public String user_id;

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
		}
	}

	public class RspRemoveUser extends RspData {
		public String user_id;

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
		}
	}

	public class RspSignUp extends RspData {
		public String user_id;

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
		}
	}

	public class RspVerifyUserAuth extends RspData {
		public String user_id;
		public String user_pw;

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
			try {
				user_pw = object.getString("user_pw");
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * all_device keeps 0 when the key is missing. devices is rebuilt on each parse, and a bad
	 * element stops the loop while keeping the entries already read.
	 */
	public class RspGetUserInfo extends RspData {
		public String user_id;
		public String user_name;
		public int all_device;
		public String policy;
		public ArrayList<String> devices = new ArrayList<String>();

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
			try {
				user_name = object.getString("user_name");
			} catch (Exception e) {
			}
			try {
				policy = object.getString("policy");
			} catch (Exception e) {
			}
			try {
				all_device = object.getInt("all_device");
			} catch (Exception e) {
			}
			devices = new ArrayList<String>();
			try {
				JSONArray jarray = object.getJSONArray("device");
				for(int i=0; i<jarray.length(); i++) {
					devices.add(jarray.getString(i));
				}
			} catch (Exception e) {
			}
		}
	}
	
	public class RspGetUserAuth extends RspData {
		public String user_id;
		public String auth_type;
		public String user_phone;
		public String user_email;

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
			try {
				auth_type = object.getString("auth_type");
			} catch (Exception e) {
			}
			try {
				user_phone = object.getString("user_phone");
			} catch (Exception e) {
			}
			try {
				user_email = object.getString("user_email");
			} catch (Exception e) {
			}
		}
	}
	
	public class RspOtpSend extends RspData {
		public String otphash;

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}

			try {
				otphash = object.getString("otphash");
			} catch (Exception e) {
			}
		}
	}

	public class RspOtpPwChange extends RspData {
		@Override
		public void responseData(String data) {
			super.loadString(data);
		}
	}

	public class RspOtpPwBegin extends RspData {
		public String otphash;
		public String user_key;
		
		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}

			try {
				otphash = object.getString("otphash");
			} catch (Exception e) {
			}
			try {
				user_key = object.getString("user_key");
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The reply returns only the MAC address. device_name holds the name the request asked for,
	 * set through the String constructor by requestDeviceNameChange, so the callback can apply it.
	 */
	public class RspModifyDevice extends RspData {
		public String mac_address;
		public String device_name = "";

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				mac_address = object.getString("mac_address");
			} catch (Exception e) {
			}
		}
		
		public RspModifyDevice() {
			super();
		}
		
		public RspModifyDevice(String name) {
			super();
			device_name = name;
		}
	}

	/**
	 * Same pattern as RspModifyDevice: mana_tag carries the requested tag to the callback.
	 */
	public class RspModifyManaTag extends RspData {
		public String mac_address;
		public String mana_tag = "";

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				mac_address = object.getString("mac_address");
			} catch (Exception e) {
			}
		}
		
		public RspModifyManaTag() {
			super();
		}
		
		public RspModifyManaTag(String tag) {
			super();
			mana_tag = tag;
		}
	}

	/**
	 * Full login reply: user level, server URL, alert texts, devices, sorted notices and, for some
	 * packages, manual notices. The top-level policy is handed to every device, because devices
	 * are built in user mode (manager false).
	 */
	public class RspLogin extends RspData {
		public int user_level;
		public String user_name;
		public String push_token;
		public String server_url;
		public Bitmap mana_icon_image;
		public String mana_icon_url;
		public String alert_msg;
		public String alert_url;
		public String manual_alert_msg_user;
		public String manual_alert_msg_group;
		public String manual_alert_msg_user_url;
		public String manual_alert_msg_group_url;
		public String MANUAL_ALERT_MSG_USER;
		public String MANUAL_ALERT_MSG_GROUP;
		public String MANUAL_ALERT_MSG_USER_URL;
		public String MANUAL_ALERT_MSG_GROUP_URL;		
		
		public ArrayList<RspDeviceItem> devices = new ArrayList<RInfraCommon.RspDeviceItem>();
		public ArrayList<RspNoticeItem> notice = new ArrayList<RspNoticeItem>();
		public HashMap<String, RspManualNoticeItem> manualNotice = new HashMap<String, RspManualNoticeItem>();

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			
			Log.d("rifa", "login data : " + returnValue);
			
			// The collections are replaced rather than cleared, so references taken from an
			// earlier parse keep their old contents.
			devices = new ArrayList<RInfraCommon.RspDeviceItem>();
			notice = new ArrayList<RspNoticeItem>();
			manualNotice = new HashMap<String, RInfraCommon.RspManualNoticeItem>();
			
			try {
				user_level = object.getInt("user_level");
			} catch (Exception e) {
			}
			try {
				user_name = object.getString("user_name");
			} catch (Exception e) {
			}
			try {
				mana_icon_url = object.getString("mana_icon_url");
			} catch (Exception e) {
			}
			// A missing policy becomes "" so each device gets a non-null policy for
			// guardPermission.
			String policy;
			try {
				policy = object.getString("policy");
			} catch (Exception e1) {
				policy = "";
			}
			try {
				push_token = object.getString("push_token");
			} catch (Exception e) {
			}
			try {
				server_url = object.getString("server_url");
			} catch (Exception e) {
			}
			try {
				alert_msg = object.getString("alert_msg");
			} catch (Exception e) {
			}
			try {
				alert_url = object.getString("alert_url");
			} catch (Exception e) {
			}
			
			// A device that cannot be read ends the loop, but devices added so far stay.
			try {
				JSONArray jarray = object.getJSONArray("device");
				for (int i = 0; i < jarray.length(); i++) {
					RspDeviceItem deviceItem = new RspDeviceItem(
							jarray.getJSONObject(i), policy, false);
					devices.add(deviceItem);
				}
			} catch (Exception e) {
			}
			// A notice missing any of the five keys ends the loop before the sort runs, so the
			// list then keeps the server's order.
			try {
				JSONArray jarray = object.getJSONArray("notice");
				for (int i = 0; i < jarray.length(); i++) {
					RspNoticeItem noticeItem = new RspNoticeItem();
					JSONObject subobject = jarray.getJSONObject(i);
					noticeItem.notice_name = subobject.getString("notice_name");
					noticeItem.body_url = subobject.getString("body_url");
					noticeItem.btn_name = subobject.getString("btn_name");
					noticeItem.btn_url = subobject.getString("btn_url");
					noticeItem.notice_no = subobject.getInt("notice_no");
					notice.add(noticeItem);
				}
				Collections.sort(notice, new noticeComparator());
			} catch (Exception e) {
			}
			
			// Manual notices are read only for these app packages. ManualNoticeStatus is
			// static and is reset only once "manual_notice_list" is found, so a reply without that
			// key keeps the previous flags.
			if(RappManager.mPackage == RappManager.PACKAGE_AURATEC3 || RappManager.mPackage == RappManager.PACKAGE_ACATCH2 || RappManager.mPackage == RappManager.PACKAGE_SAFEALLPRO || RappManager.mPackage == RappManager.PACKAGE_BLUEVISION || 
				RappManager.mPackage == RappManager.PACKAGE_HCN || RappManager.mPackage == RappManager.PACKAGE_DRCCTV || RappManager.mPackage == RappManager.PACKAGE_AONECCTV) {
				try {
					JSONArray jarray = object.getJSONArray("manual_notice_list");
					ManualNoticeStatus = 0;
					// A single entry can carry several of the four keys. It is then stored under
					// each of them as the same object and sets each matching bit. For example, an
					// entry with both manual_alert_msg_user and MANUAL_ALERT_MSG_GROUP sets 0x08 |
					// 0x01 = 0x09. A later entry with the same key overwrites the map value and
					// the matching fields.
					for (int i = 0; i < jarray.length(); i++) {
						RspManualNoticeItem manualnoticeItem = new RspManualNoticeItem();
						JSONObject subobject = jarray.getJSONObject(i);
						manualnoticeItem.notice_name = subobject.getString("notice_name");
						manualnoticeItem.body_url = subobject.getString("body_url");
						manualnoticeItem.btn_name = subobject.getString("btn_name");
						manualnoticeItem.btn_url = subobject.getString("btn_url");
						if(subobject.has("manual_alert_msg_user")) {
							manualnoticeItem.manual_alert_msg_user = subobject.getString("manual_alert_msg_user");
							manual_alert_msg_user = subobject.getString("manual_alert_msg_user");
							Log.d("rifa", "manual_alert_msg_user : " + manual_alert_msg_user);
							manual_alert_msg_user_url = manualnoticeItem.btn_url;
							ManualNoticeStatus |= ManualNoticeOemMasterToID;
							manualNotice.put("manual_alert_msg_user", manualnoticeItem);
						}
						if(subobject.has("manual_alert_msg_group")) {
							manualnoticeItem.manual_alert_msg_group = subobject.getString("manual_alert_msg_group");
							manual_alert_msg_group = subobject.getString("manual_alert_msg_group");
							Log.d("rifa", "manual_alert_msg_group : " + manual_alert_msg_group);
							manual_alert_msg_group_url = manualnoticeItem.btn_url;
							ManualNoticeStatus |= ManualNoticeOemMasterToGroup;
							manualNotice.put("manual_alert_msg_group", manualnoticeItem);
						}
						if(subobject.has("MANUAL_ALERT_MSG_USER")) {
							manualnoticeItem.MANUAL_ALERT_MSG_USER = subobject.getString("MANUAL_ALERT_MSG_USER");
							MANUAL_ALERT_MSG_USER = subobject.getString("MANUAL_ALERT_MSG_USER");
							Log.d("rifa", "MANUAL_ALERT_MSG_USER : " + MANUAL_ALERT_MSG_USER);
							MANUAL_ALERT_MSG_USER_URL = manualnoticeItem.btn_url;
							ManualNoticeStatus |= ManualNoticeMasterToID;
							manualNotice.put("MANUAL_ALERT_MSG_USER", manualnoticeItem);
						}
						if(subobject.has("MANUAL_ALERT_MSG_GROUP")) {
							manualnoticeItem.MANUAL_ALERT_MSG_GROUP = subobject.getString("MANUAL_ALERT_MSG_GROUP");
							MANUAL_ALERT_MSG_GROUP = subobject.getString("MANUAL_ALERT_MSG_GROUP");
							Log.d("rifa", "MANUAL_ALERT_MSG_GROUP : " + MANUAL_ALERT_MSG_GROUP);
							MANUAL_ALERT_MSG_GROUP_URL = manualnoticeItem.btn_url;							
							ManualNoticeStatus |= ManualNoticeMasterToGroup;
							manualNotice.put("MANUAL_ALERT_MSG_GROUP", manualnoticeItem);
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public class RspIdDuplicationCheck extends RspData {
		@Override
		public void responseData(String data) {
			super.loadString(data);
		}
	}

	public class RspGetMyInfo extends RspData {
		public String user_id = "";
		public String user_name = "";
		public String user_phone = "";
		public String user_email = "";
		
		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
			try {
				user_name = object.getString("user_name");
			} catch (Exception e) {
			}
			try {
				user_phone = object.getString("user_phone");
			} catch (Exception e) {
			}
			try {
				user_email = object.getString("user_email");
			} catch (Exception e) {
			}
		}
	}
	
	public class RspSetMyPw extends RspData {
		public String user_id = "";
		
		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * new_pw keeps the new password exactly as passed to requestSetMyInfo, null when unchanged, so
	 * the callback has it after the reply.
	 */
	public class RspSetMyInfo extends RspData {
		public String user_id = "";
		public String new_pw;
		public RspSetMyInfo(String pw) {
			super();
			new_pw = pw;
		}
		
		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
			
		}
	}
	
	public class RspSearchManager extends RspData {
		public String manager_id = "";
		public String manager_name = "";
		public String manager_phone = "";
		public String manager_policy = "";
		
		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			
			try {
				manager_id = object.getString("manager_id");
			} catch (Exception e) {
			}
			try {
				manager_name = object.getString("manager_name");
			} catch (Exception e) {
			}
			try {
				manager_phone = object.getString("manager_phone");
			} catch (Exception e) {
			}
			try {
				manager_policy = object.getString("manager_policy");
			} catch (Exception e) {
			}
		}
	}
	
	public class RspSetManagerPolicy extends RspData {
		
		@Override
		public void responseData(String data) {
			super.loadString(data);
		}
	}

	public class RspSetDevicePosition extends RspData {
		
		@Override
		public void responseData(String data) {
			super.loadString(data);
		}
	}
	
	public class RspAsRemote extends RspData {
		public String mac_address;
		
		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				mac_address = object.getString("mac_address");
			} catch (Exception e) {
			}
		}
	}

	public class RspSetPush extends RspData {
		public String user_id;
		
		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
		}
	}

	public class RspUnregister extends RspData {
		public String user_id;
		public String condition;

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				user_id = object.getString("user_id");
			} catch (Exception e) {
			}
			try {
				condition = object.getString("condition");
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Static nested classes, so these items can be created without an RInfraCommon instance,
	 * unlike the Rsp* response types.
	 */
	public static class RspNoticeItem {
		public int notice_no;
		public String notice_name;
		public String body_url;
		public String btn_name;
		public String btn_url;
	}
	
	public static class RspManualNoticeItem {
		public String notice_name;
		public String body_url;
		public String btn_name;
		public String btn_url;
		public String manual_alert_msg_user;
		public String manual_alert_msg_group;
		public String MANUAL_ALERT_MSG_USER;
		public String MANUAL_ALERT_MSG_GROUP;
	}
	
	// Sorts notices by number, newest first
	public class noticeComparator implements Comparator<RspNoticeItem> {
		@Override
		public int compare(RspNoticeItem lhs, RspNoticeItem rhs) {
			if (lhs.notice_no > rhs.notice_no)
				return -1;
			if (lhs.notice_no < rhs.notice_no)
				return 1;
			// Equal numbers return 0, so Collections.sort, which is stable, keeps their reply
			// order.
			return 0;
		}		
	}

	public class RspShareItem {
		public String url;
		public int share_no;
		public String mac_address;
		public String share_name;
		public int selected_connect;
		public long effective_time;
		public String policy;
		public String auth_key;

		/**
		 * Reads the fields in one try, so the first missing key leaves every later field at its
		 * default; for example, no selected_connect leaves effective_time 0 and policy null.
		 */
		public RspShareItem(JSONObject object) {
			super();
			try {
				url = object.getString("url");
				share_no = object.getInt("share_no");
				mac_address = object.getString("mac_address");
				share_name = object.getString("share_name");
				selected_connect = object.getInt("selected_connect");
				effective_time = object.getLong("effective_time");
				policy = object.getString("policy");
				auth_key = object.getString("auth_key");
			} catch (Exception e) {
			}
		}
		
		public RspShareItem() {
			super();
		}
	}

	public class RspShareList extends RspData {
		public ArrayList<RspShareItem> shares = new ArrayList<RspShareItem>();

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				JSONArray jarray = object.getJSONArray("share");
				for (int i=0; i<jarray.length(); i++) {
					RspShareItem share = new RspShareItem(jarray.getJSONObject(i));
					shares.add(share);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * shareItem starts as an empty item, so it is non-null even when the reply has no "share"
	 * object.
	 */
	public class RspAddShare extends RspData {
		RspShareItem shareItem = new RspShareItem();
		
		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				shareItem = new RspShareItem(object.getJSONObject("share"));
			} catch (Exception e) {
			}
		}
	}

	public class RspModifyShare extends RspData {
		RspShareItem shareItem = new RspShareItem();
		
		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				shareItem = new RspShareItem(object.getJSONObject("share"));
			} catch (Exception e) {
			}
		}
	}

	public class RspDeleteShare extends RspData {
		
		@Override
		public void responseData(String data) {
			super.loadString(data);
		}
	}
	
	/**
	 * Builds the shared device from the key's reply and applies selected_connect directly instead
	 * of through checkConnectType. Private is taken as given, and P2P only when p2p_uid is
	 * non-empty; anything else leaves public. suportConnectType is not filled here.
	 */
	public class RspVerifyShareKey extends RspData {
		
		RspDeviceItem resdevice = new RspDeviceItem();

		@Override
		public void responseData(String data) {
			JSONObject object = super.loadString(data);
			if (object == null) {
				return;
			}
			try {
				String policy = object.getString("policy");
				int type = object.getInt("selected_connect");
				resdevice = new RspDeviceItem(object.getJSONObject("device"), policy, false);
				if(type == RspDeviceItem.CONNECT_TYPE_PRIVATE) {
					resdevice.selectConnect = RspDeviceItem.CONNECT_TYPE_PRIVATE;
				} else if(type == RspDeviceItem.CONNECT_TYPE_P2P) {
					if(resdevice.p2p_uid.length() > 0) {
						resdevice.selectConnect = RspDeviceItem.CONNECT_TYPE_P2P;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Base of every response type. result stays -1 and returnValue "fail" until loadString parses
	 * a JSON body. A reply that never arrives therefore reads as a failure.
	 */
	public class RspData {
		public String command;
		public String returnValue;
		public int result = -1;

		public RspData() {
			command = "NONE";
			result = -1;
			returnValue = "fail";
		}
		
		public void responseData(String data) {
		}
		
		/**
		 * Returns the parsed object, or null when the body is not JSON. command and return are
		 * optional, but result becomes 0 once parsing succeeds. Example: {"return":"success"}
		 * gives result 0 and returnValue "success", while {} gives result 0 and keeps returnValue
		 * "fail".
		 */
		JSONObject loadString(String data) {
			JSONObject object;
			try {
				object = new JSONObject(data);
			} catch (Exception e) {
				return null;
			}
			try {
				command = object.getString("command");
			} catch (Exception e) {
			}
			try {
				returnValue = object.getString("return");
			} catch (Exception e) {
			}
			result = 0;			
			return object;
		}
	}
	
	/**
	 * Posts one JSON command to /infra/rinfra_json_cmd.do over Rfnet on a worker thread. The
	 * Handler is made in the constructor, on the caller's thread, so the caller needs a Looper and
	 * the reply comes back on that thread. With a null callback the response is parsed and
	 * dropped.
	 */
	class HttpRunable implements Runnable {
		Handler mHttpHandler;
		JSONObject mHttpJsonObj;
		RspData mRspData;
		
		public HttpRunable(JSONObject jsonObj, RspData data, Handler.Callback callback) {
			if (callback == null) {
				mHttpHandler = null;
			} else {
				mHttpHandler = new Handler(callback);	
			}			
			mHttpJsonObj = jsonObj;
			mRspData = data;
		}
		
		@Override
		public void run() {
			String strJson = mHttpJsonObj.toString();

			String strhead = "POST " + "/infra/rinfra_json_cmd.do" + " HTTP/1.1\r\n";
			strhead += "Host: " + RappManager.mRinfraServer + "\r\n";
			strhead += "Connection: keep-Alive\r\n";
			strhead += "Content-Type: application/json\r\n";
			// Content-Length counts the body's bytes in the default charset, not its chars, so
			// non-ASCII names in the JSON still give the right length.
			strhead += "Content-Length: " + strJson.getBytes().length + "\r\n\r\n";

			Rfnet.HttpSendData data = new Rfnet.HttpSendData();
			data.str_ip = RappManager.mRinfraServer;
			data.port = mHostPort;
			data.isSSL = mHostSSL;
			data.str_head = strhead;
			data.str_body = strJson;

			Rfnet.getInstance().wgetHttpSend(data);
			
			// With no body, responseData is skipped and the message still goes out carrying an
			// RspData whose result is -1.
			if(data.get_body != null) {
				String resJson = new String(data.get_body);
	            mRspData.responseData(resJson);
			}
			
			if(mHttpHandler != null) {
				Message msg = Message.obtain(mHttpHandler, 0, mRspData);
				mHttpHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Same flow as HttpRunable, but it posts a form-encoded body to /infra/devkey.do and always
	 * sends the message.
	 */
	class HttpInfraGetDevKeyRunable implements Runnable {
		Handler mHttpHandler;
		String mStrBody;
		RspData mRspData;
		
		public HttpInfraGetDevKeyRunable(String strBody, RspData data, Handler.Callback callback) {
			mHttpHandler = new Handler(callback);	
			mStrBody = strBody;
			mRspData = data;
		}
		
		@Override
		public void run() {
			String strhead = "POST " + "/infra/devkey.do" + " HTTP/1.1\r\n";
			strhead += "Host: " + RappManager.mRinfraServer + "\r\n";
			strhead += "Connection: keep-Alive\r\n";
			strhead += "Content-Type: application/x-www-form-urlencoded\r\n";
			strhead += "Content-Length: " + mStrBody.getBytes().length + "\r\n\r\n";

			Rfnet.HttpSendData data = new Rfnet.HttpSendData();
			data.str_ip = RappManager.mRinfraServer;
			data.port = mHostPort;
			data.isSSL = mHostSSL;
			data.str_head = strhead;
			data.str_body = mStrBody;

			Rfnet.getInstance().wgetHttpSend(data);
			
			if(data.get_body != null) {
				String resJson = new String(data.get_body);
	            mRspData.responseData(resJson);
			}
			
			Message msg = Message.obtain(mHttpHandler, 0, mRspData);
			mHttpHandler.sendMessage(msg);
		}
	}

	/**
	 * Each call starts a new thread, so replies can arrive in any order relative to the requests.
	 */
	private void sendHttpThread(JSONObject jsonObj, RspData data, Handler.Callback callback) {
		new Thread(new HttpRunable(jsonObj, data, callback)).start();
	}

	public String getServerUrl() {
		if(mLoginData == null) {
			return null;
		}
		return mLoginData.server_url;
	}
	
	/**
	 * Level 5 only, while isUser accepts 5 to 7.
	 */
	public boolean isSubscriber() {
		if(mLoginData == null) {
			return false;
		}
		return mLoginData.user_level == 5;
	}

	/**
	 * Needs a completed login; mLoginData must not be null here.
	 */
	public int getUserLevel() {
		return mLoginData.user_level;
	}

	public String getPushToken() {
		return mPushTokeon;
	}

	public void setPushToken(String token) {
		mPushTokeon = token;
	}

	/**
	 * Replaces the device list on the cached login reply and re-applies saved connection choices,
	 * so it needs mLoginData set first.
	 */
	public void setManagerDevices(ArrayList<RspDeviceItem> devices) {
		mLoginData.devices = devices;
		for(RspDeviceItem item: mLoginData.devices) {
			item.checkConnectType();
		}
	}

	public void setUserListData(RspGetUserList userList) {
		mUserList = userList;
	}

	public ArrayList<RspSubscriberItem> mManaSubscribers = new ArrayList<RspSubscriberItem>();

	/**
	 * Appends one UserItem per cached user; nothing is added when no list has been stored.
	 */
	public void loadUserList(Vector<RInfraUserList.UserItem> userItems) {
		if(mUserList == null) {
			return;
		}
		for(RspGetUserList.RspUser userRsp: mUserList.users) {
			RInfraUserList.UserItem userItem = new RInfraUserList.UserItem();
			userItem.userName = userRsp.user_name;
			userItem.userID = userRsp.user_id;
			userItems.add(userItem);
		}
	}

	void setUserInfo(RspGetUserInfo data) {
		mUserInfoData = data;
	}

	/**
	 * True when no user info is held, either because setUserInfo got null or was never called; the
	 * getters below then fall back to "" or to defaults.
	 */
	public boolean isUerInfoAdd() {
		return mUserInfoData == null;
	}

	public String getUserInfoID() {
		return mUserInfoData == null ? "" : mUserInfoData.user_id;
	}

	public String getUserInfoName() {
		return mUserInfoData == null ? "" : mUserInfoData.user_name;
	}

	public String getUserInfoPolicy() {
		return mUserInfoData == null ? "" : mUserInfoData.policy;
	}
	
	public boolean monitorPermission() {
		return mLoginData.user_level == 5;
	}
	
	/**
	 * With no user info this reports all devices; otherwise any non-zero all_device counts as
	 * true.
	 */
	public boolean getUserInfoAllDevice() {
		return mUserInfoData == null ? true : (mUserInfoData.all_device == 0) ? false : true;
	}

	public String[] getUserInfoDevices() {
		return mUserInfoData == null ? null :
			mUserInfoData.devices.toArray(new String[mUserInfoData.devices.size()]);
	}

	/**
	 * Accepts 4 to 30 characters, all ASCII letters or digits. Non-ASCII characters encode to
	 * bytes outside those ranges and are rejected. Example: "ab12" passes, "ab_1" fails.
	 */
	public boolean isValidID(String id) {
		if(!(4 <= id.length() && id.length() <= 30))
			return false;

		for(byte c: id.getBytes()) {
			if(!('0'<=c && c<='9') && !('a'<=c && c<='z') && !('A'<=c && c<='Z'))
				return false;
		}
		return true;
	}

	/**
	 * Needs at least 8 characters with a digit, a letter and one other character. Bytes are
	 * signed, so any non-ASCII character turns negative and fails the lower bound. Example:
	 * "abcd1234" fails for lack of another character, while "abcd123!" passes.
	 */
	public boolean isValidPW(String pw) {
		if(pw.length() < 8)
			return false;

		boolean number = false;
		boolean alpha = false;
		boolean other = false;

		byte[] bytes = pw.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] < ' ' || 127 < bytes[i])
				return false;
			if ('0' <= bytes[i] && bytes[i] <= '9') {
				number = true;
			} else if (('a' <= bytes[i] && bytes[i] <= 'z')
					|| ('A' <= bytes[i] && bytes[i] <= 'Z')) {
				alpha = true;
			} else {
				other = true;
			}
		}
		return number && alpha && other;
	}
	
	/**
	 * Renames only the first user whose ID matches.
	 */
	public void updateUserItem(String name, String id) {
		if(mUserList == null) {
			return;
		}
		for(RspGetUserList.RspUser item: mUserList.users) {
			if(id.equals(item.user_id)) {
				item.user_name = name;
				break;
			}
		}
	}

	/**
	 * Appends without checking for an existing ID. mUserList.new is needed because RspUser is an
	 * inner class of RspGetUserList.
	 */
	public void addUserItem(String name, String id) {
		if(mUserList == null) {
			return;
		}
		RspGetUserList.RspUser item = mUserList.new RspUser();
		item.user_id = id;
		item.user_name = name;		
		mUserList.users.add(item);
	}

	/**
	 * Builds a new list without the matching IDs, dropping every match, so code still holding the
	 * old list is not disturbed.
	 */
	public void removeUserItem(String id) {
		if(mUserList == null) {
			return;
		}
		ArrayList<RspGetUserList.RspUser> tempUserItems = mUserList.users;
		mUserList.users = new ArrayList<RspGetUserList.RspUser>();
		for(RspGetUserList.RspUser item: tempUserItems) {
			if(id.equals(item.user_id)) {
				continue;
			}
			mUserList.users.add(item);
		}
	}
	
	/**
	 * Fills the picker from the login reply's devices using the public IP; each item starts
	 * unchecked as far as this method goes.
	 */
	public void loadUserDvrList(Vector<RInfraUserInfo.DvrItem> dvrItems) {
		if(mLoginData == null) {
			return;
		}
		for(RspDeviceItem deviceItem: mLoginData.devices) {
			RInfraUserInfo.DvrItem dvrItem = new RInfraUserInfo.DvrItem();
			dvrItem.dvrMac = deviceItem.mac_address;
			dvrItem.dvrIP = deviceItem.public_ip;
			dvrItem.dvrName = deviceItem.device_name;
			dvrItems.add(dvrItem);
		}
	}

	/**
	 * Like every request* method, 0 means only that the thread started. -1 means building the JSON
	 * threw. The outcome arrives later through the callback.
	 */
	public int requestRegisterSubscriber(String subscriber_info, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_REGISTER_SUBSCRIBER");
			jsonObj.put("manager_id", getLoginID());
			jsonObj.put("manager_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("subscriber", subscriber_info);
			sendHttpThread(jsonObj, new RspRegisterSubscriber(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestUnregister(Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_USER_UNREGISTER_FOR_APP");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jsonObj, new RspUnregister(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestAddDeviceOnMobile(String mac, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_ADD_DEVICE_ON_MOBILE");
			jsonObj.put("subscriber_id", getLoginID());
			jsonObj.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("mac_address", mac);
			sendHttpThread(jsonObj, new RspAddDeviceOnMobile(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestAddDeviceByManager(String mac, String subscriber_id, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_ADD_DEVICE_BY_MANAGER");
			jsonObj.put("manager_id", getLoginID());
			jsonObj.put("manager_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("subscriber_id", subscriber_id);
			jsonObj.put("mac_address", mac);
			sendHttpThread(jsonObj, new RspAddDeviceByManager(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestGetMyInfo(Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_GET_MY_INFO");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jsonObj, new RspGetMyInfo(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	/**
	 * userPw is sent as given, while newPw goes through sha256String; callers must pass userPw in
	 * the form the server expects.
	 */
	public int requestSetMyPw(String userId, String userPw, String newPw, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_SET_MY_PW");
			jsonObj.put("user_id", userId);
			jsonObj.put("user_pw", userPw);
			jsonObj.put("new_pw", RappManager.sha256String(newPw));
			sendHttpThread(jsonObj, new RspSetMyPw(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestSearchManager(String managerId, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_SEARCH_MANAGER");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("manager_id", managerId);
			sendHttpThread(jsonObj, new RspSearchManager(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestSetManagerPolicy(String policy, Handler.Callback callback) {
		try {
			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_SET_MANAGER_POLICY");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("manager_policy", policy);
			sendHttpThread(jsonObj, new RspSetManagerPolicy(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestSetDevicePositon(String position, String macAddr, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_SET_DEVICE_POSITION");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("mac_address", macAddr);
			jsonObj.put("position", position);
			sendHttpThread(jsonObj, new RspSetDevicePosition(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestGetManagerInfo(Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_GET_MANAGER_INFO");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jsonObj, new RspGetManagerInfo(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestGetSubscriberList(Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_GET_SUBSCRIBER_LIST");
			jsonObj.put("manager_id", getLoginID());
			jsonObj.put("manager_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jsonObj, new RspSubscriberList(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestGetDeviceList(Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_GET_DEVICE_LIST");
			jsonObj.put("manager_id", getLoginID());
			jsonObj.put("manager_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jsonObj, new RspDeviceList(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}	

	public int requestAsRemoteRegist(Handler.Callback callback, String mac) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_AS_REMOTE_REGIST");
			jsonObj.put("subscriber_id", getLoginID());
			jsonObj.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("mac_address", mac);
			sendHttpThread(jsonObj, new RspAsRemote(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestAsRemoteUnregist(Handler.Callback callback, String mac) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_AS_REMOTE_UNREGIST");
			jsonObj.put("subscriber_id", getLoginID());
			jsonObj.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("mac_address", mac);
			sendHttpThread(jsonObj, new RspAsRemote(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * Sends the same command as requestAsRemoteRegist but with no mac_address.
	 */
	public int requestCareRemoteRegist(Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_AS_REMOTE_REGIST");
			jsonObj.put("subscriber_id", getLoginID());
			jsonObj.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jsonObj, new RspAsRemote(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestCareRemoteUnregist(Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_AS_REMOTE_UNREGIST");
			jsonObj.put("subscriber_id", getLoginID());
			jsonObj.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jsonObj, new RspAsRemote(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestDeviceNameChange(Handler.Callback callback, String mac, String name) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_MODIFY_DEVICE_NAME");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("mac_address", mac);
			jsonObj.put("device_name", name);
			sendHttpThread(jsonObj, new RspModifyDevice(name), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestManaTagChange(Handler.Callback callback, String mac, String tag) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_MODIFY_MANA_TAG");
			jsonObj.put("manager_id", getLoginID());
			jsonObj.put("manager_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("mac_address", mac);
			jsonObj.put("mana_tag", tag);
			sendHttpThread(jsonObj, new RspModifyManaTag(tag), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * A null new_pw leaves the key out, so only the name, phone and email change.
	 */
	public int requestSetMyInfo(String new_pw, String user_name, String user_phone, String user_email, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_SET_MY_INFO");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			if(new_pw != null)
				jsonObj.put("new_pw", RappManager.sha256String(new_pw));
			jsonObj.put("user_name", user_name);
			jsonObj.put("user_phone", user_phone);
			jsonObj.put("user_email", user_email);
			sendHttpThread(jsonObj, new RspSetMyInfo(new_pw), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestSubscriberInfo(String user_id, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_GET_SUBSCRIBER_INFO");
			jsonObj.put("manager_id", getLoginID());
			jsonObj.put("manager_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("subscriber", user_id);
			sendHttpThread(jsonObj, new RspSubscriberInfo(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestSignUp(String user_name, String user_id, String user_pw,
			String user_phone, String user_email, String auth_type, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_SIGN_UP");
			jsonObj.put("user_name", user_name);
			jsonObj.put("user_id", user_id);
			jsonObj.put("user_pw", RappManager.sha256String(user_pw));
			jsonObj.put("user_phone", user_phone);
			jsonObj.put("user_email", user_email);
			jsonObj.put("auth_type", auth_type);
			sendHttpThread(jsonObj, new RspSignUp(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestIdDuplicationCheck(String user_id, Handler.Callback callback) {
		try {			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_ID_DUPLICATION_CHECK");
			jsonObj.put("user_id", user_id);
			sendHttpThread(jsonObj, new RspIdDuplicationCheck(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestGetUserList(Handler.Callback callback) {
		try {			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_GET_USER_LIST");
			jsonObj.put("subscriber_id", getLoginID());
			jsonObj.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			sendHttpThread(jsonObj, new RspGetUserList(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	/**
	 * The device array is sent only when allDevice is 0 and at least one item is checked. dvrItems
	 * is read only in that case.
	 */
	public int requestAddUser(String userId, String userPw, String userName, String policy, 
			int allDevice, Vector<RInfraUserInfo.DvrItem> dvrItems, Handler.Callback callback) {
		try {			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_ADD_USER");
			jsonObj.put("user_id", userId);
			jsonObj.put("user_pw", RappManager.sha256String(userPw));
			jsonObj.put("subscriber_id", getLoginID());
			jsonObj.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("user_name", userName);
			jsonObj.put("policy", policy);
			jsonObj.put("all_device", allDevice);
			if(allDevice == 0) {
				JSONArray arr = new JSONArray();
				for(RInfraUserInfo.DvrItem dvrItem: dvrItems) {
					if(dvrItem.isChecked) {
						arr.put(dvrItem.dvrMac);
					}
				}
				if(arr.length() > 0) {
					jsonObj.put("device", arr);
				}
			}
			sendHttpThread(jsonObj, new RspAddUser(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	/**
	 * Targets the user held by setUserInfo; with none, user_id is "". A null userPw leaves the
	 * password key out, so the password stays unchanged.
	 */
	public int requestUpdateUser(String userPw, String userName, String policy, 
			int allDevice, Vector<RInfraUserInfo.DvrItem> dvrItems, Handler.Callback callback) {
		try {			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_UPDATE_USER_INFO");
			jsonObj.put("user_id", getUserInfoID());
			if(userPw != null) {
				jsonObj.put("user_pw", RappManager.sha256String(userPw));
			}
			jsonObj.put("subscriber_id", getLoginID());
			jsonObj.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("user_name", userName);
			jsonObj.put("policy", policy);
			jsonObj.put("all_device", allDevice);
			if(allDevice == 0) {
				JSONArray arr = new JSONArray();
				for(RInfraUserInfo.DvrItem dvrItem: dvrItems) {
					if(dvrItem.isChecked) {
						arr.put(dvrItem.dvrMac);
					}
				}
				if(arr.length() > 0) {
					jsonObj.put("device", arr);
				}
			}

			sendHttpThread(jsonObj, new RspUpdateUser(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestGetUserInfo(String userId, Handler.Callback callback) {
		try {			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_GET_USER_INFO");
			jsonObj.put("subscriber_id", getLoginID());
			jsonObj.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("user_id", userId);
			sendHttpThread(jsonObj, new RspGetUserInfo(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestRemoveUser(String userId, Handler.Callback callback) {
		try {			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_REMOVE_USER");
			jsonObj.put("subscriber_id", getLoginID());
			jsonObj.put("subscriber_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("user_id", userId);
			sendHttpThread(jsonObj, new RspRemoveUser(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	/**
	 * Returns -1 without sending unless the package is 112, a user-level login exists and push is
	 * enabled. The reply is parsed into a plain RspData and dropped, because no callback is given.
	 */
	public int requestSyncPush(Context context) {
		if(RappManager.mPackage != 112) {
			return -1;
		}
		if(mLoginData == null) {
			return -1;
		}
		if(!isUser(mLoginData.user_level)) {
			return -1;
		}
		if(!RInfraPush.getInstance(context).enablePush()) {
			return -1;
		}
	
		try {			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_SYNC_PUSH");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("push_token", RInfraPush.mRegId);
			Dlog.d("bcwtest", "send = " + jsonObj.optString("command"));
			sendHttpThread(jsonObj, new RspData(), null);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	/**
	 * Enabling sends the current registration ID with app_type 1. Disabling sends an empty token
	 * with app_type 0.
	 */
	public int requestSetPush(boolean doEnable, Handler.Callback callback) {
		try {			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_SET_PUSH");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("app_no", RappManager.mPackage);
			if(doEnable) {
				jsonObj.put("push_token", RInfraPush.mRegId);
				jsonObj.put("app_type", 1);
			} else {
				jsonObj.put("push_token", "");
				jsonObj.put("app_type", 0);
			}
			sendHttpThread(jsonObj, new RspSetPush(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	/**
	 * The callback gets the RspLogin. The caller then normally runs loginCheckResult and
	 * setLoginData with the same ID and password.
	 */
	public int requestLogin(String userID, String userPW, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_LOGIN");
			jsonObj.put("user_id", userID);
			jsonObj.put("user_pw", RappManager.sha256String(userPW));
			jsonObj.put("app_type", "A");
			jsonObj.put("app_no", RappManager.mPackage);
			sendHttpThread(jsonObj, new RspLogin(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestOtpSend(String userId, String phone, int otp_mode, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_OTP_SEND");
			jsonObj.put("user_id", userId);
			jsonObj.put("phone", phone);
			jsonObj.put("otp_mode", otp_mode);
			sendHttpThread(jsonObj, new RspOtpSend(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestOtpPwChange(String userId, String otpnum, String userKey, String newPw,
			Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_OTP_PW_CHANGE");
			jsonObj.put("user_id", userId);
			jsonObj.put("otpnum", otpnum);
			jsonObj.put("user_key", userKey);
			jsonObj.put("new_pw", RappManager.sha256String(newPw));
			sendHttpThread(jsonObj, new RspOtpPwChange(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestOtpPwBegin(String userId, String phone, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_OTP_PW_BEGIN");
			jsonObj.put("user_id", userId);
			jsonObj.put("phone", phone);
			sendHttpThread(jsonObj, new RspOtpPwBegin(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public int requestVerifyUserAuth(String user_id, String auth_type, String user_email, String user_phone, 
			String user_uid, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_VERIFY_USER_AUTH");
			jsonObj.put("user_id", user_id);
			jsonObj.put("auth_type", auth_type);
			jsonObj.put("user_email", user_email);
			jsonObj.put("user_phone", user_phone);
			jsonObj.put("user_uid", user_uid);
			jsonObj.put("app_no", RappManager.mPackage);
			sendHttpThread(jsonObj, new RspVerifyUserAuth(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestGetUserAuth(String user_id, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_GET_USER_AUTH");
			jsonObj.put("user_id", user_id);
			sendHttpThread(jsonObj, new RspGetUserAuth(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	/**
	 * The MAC goes into the form body without URL encoding, and the method always returns 0 since
	 * nothing here can fail before the thread starts.
	 */
	public int requestGetDevKey(String mac, Handler.Callback callback) {
		String strBody = "mac=" + mac;
		new Thread(new HttpInfraGetDevKeyRunable(strBody, new RspGetDevKey(), callback)).start();
		return 0;
	}

	public int requestAddShare(String mac, int selected_connect, String share_name, long effective_time, String share_lang,
							   Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_ADD_SHARE");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("mac_address", mac);
			jsonObj.put("selected_connect", selected_connect);
			jsonObj.put("app_no", RappManager.mPackage);
			jsonObj.put("share_name", share_name);
			jsonObj.put("effective_time", effective_time);
			jsonObj.put("policy", "l"); // shares grant live view only
			jsonObj.put("share_lang", share_lang);
			sendHttpThread(jsonObj, new RspAddShare(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestGetShareList(String mac, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_GET_SHARE_LIST");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("mac_address", mac);
			sendHttpThread(jsonObj, new RspShareList(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestModifyShare(int share_no, int selected_connect, String share_name, long effective_time,
								  Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_MODIFY_SHARE");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("share_no", share_no);
			jsonObj.put("selected_connect", selected_connect);
			jsonObj.put("share_name", share_name);
			jsonObj.put("effective_time", effective_time);
			sendHttpThread(jsonObj, new RspModifyShare(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestDeleteShare(int share_no, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_DELETE_SHARE");
			jsonObj.put("user_id", getLoginID());
			jsonObj.put("user_pw", RappManager.sha256String(getLoginPW()));
			jsonObj.put("share_no", share_no);
			sendHttpThread(jsonObj, new RspDeleteShare(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	public int requestVerifyShareKey(String share_key, Handler.Callback callback) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "RINFRA_VERIFY_SHARE_KEY");
			jsonObj.put("share_key", share_key);
			sendHttpThread(jsonObj, new RspVerifyShareKey(), callback);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public ArrayList<RspShareItem> mShares = new ArrayList<RspShareItem>();
	public RspSubscriberItem createRspSubscriberList() {
		return new RspSubscriberItem();
	}
	
	/**
	 * True when the policy holds 'a' or 'c' anywhere; "lc" gives true and "lp" false. A null
	 * policy throws.
	 */
	public static boolean guardPermission(String policy) {
		for(byte c : policy.getBytes()) {
			if(c == POLICY_ALL || c == POLICY_SEQURITY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends manager-mode devices, each taking its own manager_policy. A missing array leaves the
	 * list unchanged, and a bad entry stops the loop after the ones already added.
	 */
	public void managerJson2DeviceList(ArrayList<RspDeviceItem> devices,
			JSONObject object) {
		try {
			JSONArray jarray = object.getJSONArray("device");
			for (int i = 0; i < jarray.length(); i++) {
				RspDeviceItem deviceItem = new RspDeviceItem(
						jarray.getJSONObject(i), "", true);
				devices.add(deviceItem);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Levels 2 to 4 are managers and 5 to 7 users; any other level, such as 1 or 8, is neither and
	 * makes gotoAfterLogin return an error.
	 */
	public boolean isManager(int user_level) {
		return 2 <= user_level && user_level <= 4;
	}
	
	public boolean isUser(int user_level) {
		return 5 <= user_level && user_level <= 7;
	}

	/**
	 * Supplied on first getInstance. onFirebaseLogin receives the same level and nextCode that
	 * gotoAfterLogin takes, and onFirebaseResult turns a result code and Intent into an Intent.
	 */
	public static interface FirebaseListener {
		public void onFirebaseLogin(Activity activity, int userLevel, String nextCode);
		public Intent onFirebaseResult(int resultCode, Intent data);
	}
}
