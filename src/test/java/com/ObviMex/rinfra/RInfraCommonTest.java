/*
 * Exercises RInfraCommon's request methods against a local infra server loaded from a JSON data
 * file, together with the local state the class keeps: login data, remembered login, user lists
 * and user info. setUp points the singleton at that server over plain HTTP, sets a package number
 * and clears any login. tearDown stops the server, clears the user data and restores the
 * RappManager statics. Every request goes through send, which supplies a callback, checks that the
 * request method returned 0 and runs the main looper until the reply arrives. login also stores
 * the reply as the current login, which the later requests in a test rely on.
 */
package com.ObviMex.rinfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.TestDvr;
import com.ObviMex.site.DvrSite;

import infra.InfraServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** RInfraCommon's requests against the infra server stand-in and its data (stubs/infra.json). */
@RunWith(RobolectricTestRunner.class)
public class RInfraCommonTest {
    /**
     * MAC address of the one device the data gives subscriber1.
     */
    static final String MAC = "0010C6A1B2C3";
    /**
     * Password value the device's site is expected to carry.
     */
    static final String DVR_HASH = "e7042ac7d09c7bc41c8cfa5749e41858f6980643bc0db1a83cc793d3e24d3f77";

    /**
     * Statics are captured when the test object is built so tearDown can put them back after setUp
     * changes them.
     */
    private final int mPackage = RappManager.mPackage;
    private final String mRinfraServer = RappManager.mRinfraServer;
    private InfraServer mServer;
    private final ByteArrayOutputStream mLog = new ByteArrayOutputStream();
    private Context mContext;
    private RInfraCommon mInfra;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, which is read back with getPort.
        mServer = InfraServer.start(0, "stubs/infra.json");
        // The auto-flushing stream makes server output readable at once; otpPasswordReset reads
        // the code from it.
        mServer.log = new PrintStream(mLog, true);
        mContext = RuntimeEnvironment.getApplication();
        // manualNoticeFlags depends on this number: with 112 instead, the login reply has no
        // manual notices.
        RappManager.mPackage = 103;
        RappManager.mRinfraServer = "127.0.0.1";
        // RInfraCommon is a singleton, so anything set on it outlives the test; tearDown clears
        // the user list and user info for that reason.
        mInfra = RInfraCommon.getInstance(mContext);
        mInfra.mHostPort = mServer.getPort();
        mInfra.mHostSSL = 0;
        // Clears any login left from an earlier test, so requests that need one fail until login
        // is called.
        mInfra.setLoginData(null, null, null);
    }

    @After
    public void tearDown() {
        mServer.stop();
        mInfra.setUserListData(null);
        mInfra.setUserInfo(null);
        RappManager.mPackage = mPackage;
        RappManager.mRinfraServer = mRinfraServer;
    }

    /** Sends one request and runs the main looper until its reply reaches the callback. */
    @SuppressWarnings("unchecked")
    static <T> T send(Function<Handler.Callback, Integer> request) {
        Object[] reply = new Object[1];
        assertEquals(0, (int) request.apply(msg -> {
            reply[0] = msg.obj;
            return true;
        }));
        TestDvr.waitFor(() -> reply[0] != null);
        return (T) reply[0];
    }

    /**
     * Asserts success and makes the reply the current login data.
     */
    private RInfraCommon.RspLogin login(String id, String pw) {
        RInfraCommon.RspLogin rsp = send(cb -> mInfra.requestLogin(id, pw, cb));
        assertEquals("success", rsp.returnValue);
        mInfra.setLoginData(id, pw, rsp);
        return rsp;
    }

    /**
     * Leaves the stored login untouched and returns the message loginCheckResult gives for the
     * reply with no activity.
     */
    private String loginMessage(String id, String pw) {
        RInfraCommon.RspLogin rsp = send(cb -> mInfra.requestLogin(id, pw, cb));
        return mInfra.loginCheckResult(null, rsp);
    }

    @Test
    public void loginAndRememberedLogin() throws Exception {
        RInfraCommon.RspLogin rsp = login("subscriber1", "subs1234!");
        assertEquals(5, rsp.user_level);
        assertEquals("Lee Subscriber", rsp.user_name);
        assertTrue(mInfra.isSubscriber());
        assertEquals(MAC, rsp.devices.get(0).mac_address);
        // Notices come newest first.
        assertEquals(2, rsp.notice.get(0).notice_no);

        // Wrong passwords are counted by the server. The 1st gives "incorrect", the 3rd gives
        // "over incorrect", and the 5th locks the account, after which even the right password
        // still reports the lock.
        assertEquals(mContext.getString(R.string.rinfra_incorrect), loginMessage("user1", "wrong"));
        loginMessage("user1", "wrong");
        assertEquals(mContext.getString(R.string.rinfra_overincorrect), loginMessage("user1", "wrong"));
        loginMessage("user1", "wrong");
        assertEquals(mContext.getString(R.string.rinfra_lock), loginMessage("user1", "wrong"));
        assertEquals(mContext.getString(R.string.rinfra_lock), loginMessage("user1", "user1234!"));

        mInfra.setLoginRemember(true, "subscriber1", "subs1234!");
        // The password is stored under "pw1" in a non-empty form that does not contain the plain
        // text, yet getLoginRemember gives the plain text back.
        String stored = mContext.getSharedPreferences("infra", 0).getString("pw1", "");
        assertFalse(stored.isEmpty() || stored.contains("subs1234"));
        RInfraCommon.LoginRemember remember = mInfra.getLoginRemember();
        assertTrue(remember.isCheck);
        assertEquals("subscriber1", remember.userID);
        assertEquals("subs1234!", remember.userPW);
        // Unchecking the option drops the password but keeps the ID.
        mInfra.setLoginRemember(false, "subscriber1", "subs1234!");
        assertEquals("", mInfra.getLoginRemember().userPW);
        assertEquals("subscriber1", mInfra.getLoginRemember().userID);

        // With the server stopped, the failed request must produce the server warning text.
        mServer.stop();
        assertEquals(mContext.getString(R.string.rinfra_server_warning), loginMessage("subscriber1", "subs1234!"));
    }

    @Test
    public void deviceListWithConnectTypes() throws Exception {
        RInfraCommon.RspDeviceItem device = login("subscriber1", "subs1234!").devices.get(0);
        assertEquals(3, device.suportConnectCount);
        device.connect_type = "ii"; // the private path named twice is offered once
        // Setting the login data again recomputes the connect options from the changed
        // connect_type.
        mInfra.setLoginData("subscriber1", "subs1234!", mInfra.getLoginData());
        assertEquals(3, device.suportConnectCount);
        DvrSite site = device.toDvrSite();
        assertEquals("127.0.0.1", site.m_strIP);
        assertEquals(9000, site.m_iPort);
        assertEquals("admin", site.m_strID);
        assertEquals(DVR_HASH, site.m_strPW);
        assertTrue(site.m_sha256pw && site.check_mac && site.rinfra_is_guard);
        assertEquals(MAC, site.m_Mac);
        assertEquals("subscriber1", site.rinfra_user);

        // The saved connect type survives a fresh login. Type 1 connects to localhost, and type 2
        // connects to a .p2p host name that contains the MAC.
        device.saveConnectType(1);
        device = login("subscriber1", "subs1234!").devices.get(0);
        assertEquals(1, device.selectConnect);
        assertEquals("localhost", device.toDvrSite().m_strIP);
        device.saveConnectType(2);
        assertEquals("OBVM0010C6A1B2C3.p2p", device.toDvrSite().m_strIP);

        // A sub-user sees the subscriber's device under its own policy, without the guard.
        device = login("user1", "user1234!").devices.get(0);
        // The sub-user's site carries the policy "lp" and not the guard flag.
        assertEquals(2, device.selectConnect);
        assertEquals("lp", device.toDvrSite().rinfra_policy);
        assertFalse(device.toDvrSite().rinfra_is_guard);
    }

    @Test
    public void ownAccount() throws Exception {
        // Without a login the method returns -1 and no reply ever comes, so send is not used here.
        assertEquals(-1, mInfra.requestGetMyInfo(msg -> true));
        login("subscriber1", "subs1234!");
        RInfraCommon.RspGetMyInfo info = send(cb -> mInfra.requestGetMyInfo(cb));
        assertEquals("subscriber1", info.user_id);
        assertEquals("01022220002", info.user_phone);

        RInfraCommon.RspSetMyInfo set = send(cb -> mInfra.requestSetMyInfo("subs4321!", "Lee", "0109", "lee@example.com", cb));
        assertEquals("success", set.returnValue);
        // The reply's new_pw must be stored as the login password before the next request.
        mInfra.setLoginPW(set.new_pw);
        info = send(cb -> mInfra.requestGetMyInfo(cb));
        assertEquals("Lee", info.user_name);
        assertEquals("lee@example.com", info.user_email);

        // The current password goes in hashed with sha256String and the new one in plain; the
        // login that follows proves the change.
        RInfraCommon.RspSetMyPw pw = send(cb -> mInfra.requestSetMyPw("subscriber1",
                RappManager.sha256String("subs4321!"), "subs0000!", cb));
        assertEquals("success", pw.returnValue);
        assertEquals(5, login("subscriber1", "subs0000!").user_level);
    }

    @Test
    public void subscriberUsers() throws Exception {
        login("subscriber1", "subs1234!");
        Vector<RInfraUserInfo.DvrItem> dvrs = new Vector<>();
        // Fills the list from the logged-in user's devices; only the first is checked for the new
        // user.
        mInfra.loadUserDvrList(dvrs);
        dvrs.get(0).isChecked = true;
        RInfraCommon.RspAddUser added = send(cb -> mInfra.requestAddUser("user2", "user2pw!", "Second", "l", 0, dvrs, cb));
        assertEquals("user2", added.user_id);

        mInfra.setUserListData(send(cb -> mInfra.requestGetUserList(cb)));
        Vector<RInfraUserList.UserItem> users = new Vector<>();
        mInfra.loadUserList(users);
        // The list holds the subscriber's existing user plus the new one, which comes second.
        assertEquals(2, users.size());
        assertEquals("Second", users.get(1).userName);

        RInfraCommon.RspGetUserInfo info = send(cb -> mInfra.requestGetUserInfo("user2", cb));
        mInfra.setUserInfo(info);
        // user2 was added with only the checked device, not all devices.
        assertFalse(mInfra.getUserInfoAllDevice());
        assertEquals(MAC, mInfra.getUserInfoDevices()[0]);

        RInfraCommon.RspRemoveUser removed = send(cb -> mInfra.requestRemoveUser("user2", cb));
        assertEquals("success", removed.returnValue);
        RInfraCommon.RspGetUserList list = send(cb -> mInfra.requestGetUserList(cb));
        // After removal only the original user remains.
        assertEquals(1, list.users.size());
    }

    @Test
    public void managerSubscribers() throws Exception {
        login("manager1", "mana1234!");
        assertTrue(mInfra.isManager(mInfra.getUserLevel()));
        RInfraCommon.RspDeviceList devices = send(cb -> mInfra.requestGetDeviceList(cb));
        // Puts the manager's device list into the login data, which is where the device below is
        // read from.
        mInfra.setManagerDevices(devices.devices);
        RInfraCommon.RspDeviceItem device = mInfra.getLoginData().devices.get(0);
        assertEquals("shop", device.mana_tag);
        assertEquals("lps", device.policy);
        assertEquals(DVR_HASH, device.toDvrSite().m_strPW);

        RInfraCommon.RspRegisterSubscriber registered = send(cb -> mInfra.requestRegisterSubscriber("subscriber2", cb));
        assertEquals("Park Subscriber", registered.user_name);
        RInfraCommon.RspSubscriberList list = send(cb -> mInfra.requestGetSubscriberList(cb));
        // The newly registered subscriber joins the one already present.
        assertEquals(2, list.subscribers.size());
        RInfraCommon.RspSubscriberInfo info = send(cb -> mInfra.requestSubscriberInfo("subscriber1", cb));
        assertEquals(MAC, info.devices.get(0).mac_address);
    }

    @Test
    public void shares() throws Exception {
        login("subscriber1", "subs1234!");
        // A share on the device created with these arguments comes back with policy "l".
        RInfraCommon.RspAddShare added = send(cb -> mInfra.requestAddShare(MAC, 1, "family", 0, "en", cb));
        assertEquals("l", added.shareItem.policy);
        RInfraCommon.RspShareList list = send(cb -> mInfra.requestGetShareList(MAC, cb));
        assertEquals(1, list.shares.size());
        assertEquals("family", list.shares.get(0).share_name);

        // Verifying a share key needs no login. The key alone yields a device site with the
        // share's policy and no guard.
        mInfra.setLoginData(null, null, null);
        RInfraCommon.RspVerifyShareKey shared = send(cb -> mInfra.requestVerifyShareKey(added.shareItem.auth_key, cb));
        DvrSite site = shared.resdevice.toDvrSite();
        assertEquals("localhost", site.m_strIP);
        assertEquals("l", site.rinfra_policy);
        assertFalse(site.rinfra_is_guard);
    }

    @Test
    public void push() throws Exception {
        login("subscriber1", "subs1234!");
        // mRegId is a static token read by requestSetPush, so it is swapped for a known value and
        // restored at the end.
        String regId = RInfraPush.mRegId;
        RInfraPush.mRegId = "token-1";
        RInfraCommon.RspSetPush set = send(cb -> mInfra.requestSetPush(true, cb));
        assertEquals("subscriber1", set.user_id);
        // The next login reply carries the token sent with setPush(true); after setPush(false) it
        // carries "".
        login("subscriber1", "subs1234!");
        assertEquals("token-1", mInfra.getPushToken());
        send(cb -> mInfra.requestSetPush(false, cb));
        login("subscriber1", "subs1234!");
        assertEquals("", mInfra.getPushToken());
        RInfraPush.mRegId = regId;
    }

    @Test
    public void otpPasswordReset() throws Exception {
        // The server logs the SMS text, and the regex takes the code from that output. The code
        // must hash to the reply's otphash, and the change uses the code together with the reply's
        // user_key.
        RInfraCommon.RspOtpPwBegin begin = send(cb -> mInfra.requestOtpPwBegin("user1", "01044440004", cb));
        Matcher sms = Pattern.compile("for user1: OTP (\\d+)").matcher(mLog.toString());
        assertTrue(sms.find());
        String code = sms.group(1);
        assertEquals(begin.otphash, RappManager.sha256String(code));
        RInfraCommon.RspOtpPwChange change = send(cb -> mInfra.requestOtpPwChange("user1", code, begin.user_key, "user5678!", cb));
        assertEquals("success", change.returnValue);
        assertEquals(6, login("user1", "user5678!").user_level);
    }

    @Test
    public void deviceKey() throws Exception {
        // A device key is 32 characters long and stays the same on a repeated request for the same
        // MAC.
        RInfraCommon.RspGetDevKey key = send(cb -> mInfra.requestGetDevKey(MAC, cb));
        assertEquals(0, key.result);
        assertEquals("success", key.returnValue);
        assertEquals(32, key.devKey.length());
        RInfraCommon.RspGetDevKey again = send(cb -> mInfra.requestGetDevKey(MAC, cb));
        assertEquals(key.devKey, again.devKey);
    }

    @Test
    public void manualNoticeFlags() throws Exception {
        RInfraCommon.RspLogin rsp = login("subscriber1", "subs1234!");
        // Logging in with package 103 sets both manual notice flags. The reply maps notices by
        // key, keeps the group image URL and leaves manual_alert_msg_group null.
        assertEquals(RInfraCommon.ManualNoticeOemMasterToID | RInfraCommon.ManualNoticeMasterToGroup,
                RInfraCommon.ManualNoticeStatus);
        assertEquals("Message to your ID", rsp.manualNotice.get("manual_alert_msg_user").manual_alert_msg_user);
        assertNotNull(rsp.manualNotice.get("MANUAL_ALERT_MSG_GROUP"));
        assertTrue(rsp.MANUAL_ALERT_MSG_GROUP_URL.endsWith("/infra/notice/manual.png"));
        assertNull(rsp.manual_alert_msg_group);

        RappManager.mPackage = 112;
        assertTrue(login("subscriber1", "subs1234!").manualNotice.isEmpty());
    }

    @Test
    public void rules() {
        // IDs are letters and digits only, 4 to 30 characters long: "abc" is too short, the
        // 31-character ID is too long, and the underscore is rejected.
        assertTrue(mInfra.isValidID("abc1"));
        assertTrue(mInfra.isValidID("A23456789012345678901234567890"));
        assertFalse(mInfra.isValidID("abc"));
        assertFalse(mInfra.isValidID("A234567890123456789012345678901"));
        assertFalse(mInfra.isValidID("abc_1"));

        // Passwords need at least 8 characters with a letter, a digit and a special character.
        // Each false case lacks one of these, and a tab does not count as special.
        assertTrue(mInfra.isValidPW("abcd123!"));
        assertFalse(mInfra.isValidPW("abc123!"));
        assertFalse(mInfra.isValidPW("abcd1234"));
        assertFalse(mInfra.isValidPW("abcd!!!!"));
        assertFalse(mInfra.isValidPW("1234!!!!"));
        assertFalse(mInfra.isValidPW("abcd123\t"));

        // "a" and "lc" pass the guard check, while "lpbszu" and the empty string do not.
        assertTrue(RInfraCommon.guardPermission("a"));
        assertTrue(RInfraCommon.guardPermission("lc"));
        assertFalse(RInfraCommon.guardPermission("lpbszu"));
        assertFalse(RInfraCommon.guardPermission(""));
    }
}
