/*
 * Stand-in for the infra server that RInfraCommon talks to, which cannot be had here. One HTTP/1.1
 * listener on the loopback address: JSON commands on /infra/rinfra_json_cmd.do, the device key on
 * /infra/devkey.do (form body, key=value lines), the share links (/infra/share?share_key=...) and
 * plain notice images under /infra/notice/.
 * Accounts, devices and notices come from one JSON file (stubs/infra.json); changes live in memory.
 * Every reply carries Content-Length and the connection is closed after it.
 * Standalone: java stubs/infra/InfraServer.java PORT stubs/infra.json
 * In-process: InfraServer.start(0, "stubs/infra.json"), then getPort() and stop().
 */
package infra;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class InfraServer {
    /** Failed logins in a row before "overincorrect", and before the account locks. */
    static final int OVER_INCORRECT = 3;
    static final int LOCK_INCORRECT = 5;
    static final String[] DEVICE_KEYS = {"connect_type", "mac_address", "public_ip", "private_ip", "client_port",
            "web_port", "https_enable", "device_name", "p2p_uid", "position"};
    static final String[] SHARE_KEYS = {"url", "share_no", "mac_address", "share_name", "selected_connect",
            "effective_time", "policy", "auth_key"};

    /** Where requests and the OTP codes (standing in for the SMS) are written. */
    public volatile PrintStream log = System.out;

    private final HttpServer mServer;
    private final Map<String, Map<String, Object>> mAccounts = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> mDevices = new LinkedHashMap<>();
    private final List<Object> mNotices;
    private final Map<String, Object> mManualNotice;
    private final List<Map<String, Object>> mShares = new ArrayList<>();
    private final Map<String, String[]> mOtps = new HashMap<>();
    private final Map<String, String> mDevKeys = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mLastShareNo = 0;

    static class Fail extends RuntimeException {
        Fail(String word) {
            super(word, null, false, false);
        }
    }

    private InfraServer(int port, String dataFile) throws IOException {
        Map<String, Object> data = map(Json.parse(new String(Files.readAllBytes(Paths.get(dataFile)),
                StandardCharsets.UTF_8)));
        for (Object o : list(data.get("accounts"))) {
            mAccounts.put((String) map(o).get("user_id"), map(o));
        }
        for (Object o : list(data.get("devices"))) {
            mDevices.put((String) map(o).get("mac_address"), map(o));
        }
        mNotices = list(data.get("notices"));
        mManualNotice = map(data.get("manual_notice"));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free port. */
    public static InfraServer start(int port, String dataFile) throws IOException {
        InfraServer server = new InfraServer(port, dataFile);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/infra/InfraServer.java PORT DATA.json");
            System.exit(2);
        }
        InfraServer server = start(Integer.parseInt(args[0]), args[1]);
        server.log.println("[infra] listening on 127.0.0.1:" + server.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = "text/plain";
        int status = 200;
        byte[] out;
        synchronized (this) {
            if (path.equals("/infra/rinfra_json_cmd.do")) {
                type = "application/json";
                out = command(body).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/infra/devkey.do")) {
                out = devKey(body).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/infra/share")) {
                // The link a share hands out: the same answer as RINFRA_VERIFY_SHARE_KEY.
                String query = ex.getRequestURI().getQuery();
                Map<String, Object> req = new LinkedHashMap<>();
                req.put("command", "RINFRA_VERIFY_SHARE_KEY");
                req.put("share_key", query != null && query.startsWith("share_key=") ? query.substring(10) : null);
                type = "application/json";
                out = command(Json.write(req)).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/infra/notice/") && path.endsWith(".png")) {
                type = "image/png";
                out = image(path);
            } else {
                status = 404;
                out = "fail".getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Runs one JSON command. A failure replies with its word only, besides the command. */
    String command(String text) {
        Map<String, Object> rsp = new LinkedHashMap<>();
        try {
            Map<String, Object> req = map(Json.parse(text));
            rsp.put("command", req.get("command"));
            rsp.put("return", "success");
            run(str(req, "command"), req, rsp);
        } catch (Exception e) {
            Object command = rsp.get("command");
            rsp.clear();
            rsp.put("command", command == null ? "" : command);
            rsp.put("return", e instanceof Fail ? e.getMessage() : "fail");
        }
        log.println("[infra] " + rsp.get("command") + " -> " + rsp.get("return"));
        return Json.write(rsp);
    }

    private void run(String cmd, Map<String, Object> req, Map<String, Object> rsp) {
        Map<String, Object> acc;
        Map<String, Object> other;
        String mac;
        switch (cmd) {
        case "RINFRA_LOGIN":
            login(req, rsp);
            break;
        case "RINFRA_GET_DEVICE_LIST":
            acc = auth(req, "manager", 2, 4);
            rsp.put("device", managerDevices(macsOf(acc)));
            break;
        case "RINFRA_SET_DEVICE_POSITION":
            mac = visibleMac(auth(req, "user", 2, 7), req);
            mDevices.get(mac).put("position", str(req, "position"));
            break;
        case "RINFRA_REGISTER_SUBSCRIBER":
            acc = auth(req, "manager", 2, 4);
            other = account(str(req, "subscriber"), 5, 5);
            if (!"".equals(other.getOrDefault("manager", "")) && !acc.get("user_id").equals(other.get("manager"))) {
                throw new Fail("registered");
            }
            other.put("manager", acc.get("user_id"));
            other.putIfAbsent("manager_policy", "");
            copy(other, rsp, "user_id", "user_name");
            break;
        case "RINFRA_USER_UNREGISTER_FOR_APP":
            acc = auth(req, "user", 2, 7);
            removeAccount((String) acc.get("user_id"));
            copy(acc, rsp, "user_id");
            rsp.put("condition", "unregistered");
            break;
        case "RINFRA_ADD_DEVICE_ON_MOBILE":
            addDevice(auth(req, "subscriber", 5, 5), str(req, "mac_address"));
            break;
        case "RINFRA_ADD_DEVICE_BY_MANAGER":
            acc = auth(req, "manager", 2, 4);
            addDevice(subscriberOf(acc, str(req, "subscriber_id")), str(req, "mac_address"));
            break;
        case "RINFRA_GET_MY_INFO":
            acc = auth(req, "user", 2, 7);
            copy(acc, rsp, "user_id", "user_name", "user_phone", "user_email");
            break;
        case "RINFRA_SET_MY_PW":
            // user_pw comes as the caller passed it; it must be the SHA-256 hex of the password.
            acc = mAccounts.get(str(req, "user_id"));
            if (acc == null || Boolean.TRUE.equals(acc.get("locked")) || !str(req, "user_pw").equals(acc.get("user_pw"))) {
                throw new Fail("incorrect");
            }
            acc.put("user_pw", str(req, "new_pw"));
            copy(acc, rsp, "user_id");
            break;
        case "RINFRA_SEARCH_MANAGER":
            acc = owner(auth(req, "user", 5, 7));
            other = account(str(req, "manager_id"), 2, 4);
            copyManager(acc, other, rsp);
            break;
        case "RINFRA_SET_MANAGER_POLICY":
            acc = auth(req, "user", 5, 5);
            manager(acc);
            acc.put("manager_policy", str(req, "manager_policy"));
            break;
        case "RINFRA_GET_MANAGER_INFO":
            acc = owner(auth(req, "user", 5, 7));
            copyManager(acc, manager(acc), rsp);
            break;
        case "RINFRA_GET_SUBSCRIBER_LIST":
            acc = auth(req, "manager", 2, 4);
            rsp.put("user", users("manager", (String) acc.get("user_id")));
            break;
        case "RINFRA_GET_SUBSCRIBER_INFO":
            other = subscriberOf(auth(req, "manager", 2, 4), str(req, "subscriber"));
            copy(other, rsp, "user_id", "user_name");
            rsp.put("device", managerDevices(macsOf(other)));
            break;
        case "RINFRA_AS_REMOTE_REGIST":
        case "RINFRA_AS_REMOTE_UNREGIST":
            asRemote(cmd.endsWith("_REGIST"), auth(req, "subscriber", 5, 5), req, rsp);
            break;
        case "RINFRA_MODIFY_DEVICE_NAME":
            mac = visibleMac(auth(req, "user", 5, 7), req);
            mDevices.get(mac).put("device_name", str(req, "device_name"));
            rsp.put("mac_address", mac);
            break;
        case "RINFRA_MODIFY_MANA_TAG":
            mac = visibleMac(auth(req, "manager", 2, 4), req);
            mDevices.get(mac).put("mana_tag", str(req, "mana_tag"));
            rsp.put("mac_address", mac);
            break;
        case "RINFRA_SET_MY_INFO":
            acc = auth(req, "user", 2, 7);
            String name = str(req, "user_name"), phone = str(req, "user_phone"), email = str(req, "user_email");
            if (req.get("new_pw") != null) {
                acc.put("user_pw", str(req, "new_pw"));
            }
            acc.put("user_name", name);
            acc.put("user_phone", phone);
            acc.put("user_email", email);
            copy(acc, rsp, "user_id");
            break;
        case "RINFRA_SIGN_UP":
            acc = newAccount(req, 5);
            acc.put("user_phone", str(req, "user_phone"));
            acc.put("user_email", str(req, "user_email"));
            acc.put("auth_type", opt(req, "auth_type"));
            acc.put("policy", "a");
            acc.put("manager", "");
            acc.put("manager_policy", "");
            acc.put("device", new ArrayList<Object>());
            mAccounts.put((String) acc.get("user_id"), acc);
            copy(acc, rsp, "user_id");
            break;
        case "RINFRA_ID_DUPLICATION_CHECK":
            if (mAccounts.containsKey(str(req, "user_id"))) {
                throw new Fail("duplicate");
            }
            break;
        case "RINFRA_GET_USER_LIST":
            acc = auth(req, "subscriber", 5, 5);
            rsp.put("user", users("subscriber", (String) acc.get("user_id")));
            break;
        case "RINFRA_ADD_USER":
            acc = auth(req, "subscriber", 5, 5);
            other = newAccount(req, 6);
            other.put("user_phone", "");
            other.put("user_email", "");
            other.put("subscriber", acc.get("user_id"));
            setUser(acc, other, req);
            mAccounts.put((String) other.get("user_id"), other);
            copy(other, rsp, "user_id");
            break;
        case "RINFRA_UPDATE_USER_INFO":
            acc = auth(req, "subscriber", 5, 5);
            other = subUser(acc, req);
            if (req.get("user_pw") != null) {
                other.put("user_pw", str(req, "user_pw"));
            }
            setUser(acc, other, req);
            copy(other, rsp, "user_id");
            break;
        case "RINFRA_GET_USER_INFO":
            other = subUser(auth(req, "subscriber", 5, 5), req);
            copy(other, rsp, "user_id", "user_name", "policy", "all_device", "device");
            break;
        case "RINFRA_REMOVE_USER":
            other = subUser(auth(req, "subscriber", 5, 5), req);
            removeAccount((String) other.get("user_id"));
            copy(other, rsp, "user_id");
            break;
        case "RINFRA_SYNC_PUSH":
        case "RINFRA_SET_PUSH":
            acc = auth(req, "user", 2, 7);
            acc.put("push_token", opt(req, "push_token"));
            if (cmd.equals("RINFRA_SET_PUSH")) {
                copy(acc, rsp, "user_id");
            }
            break;
        case "RINFRA_OTP_SEND":
            num(req, "otp_mode");
            rsp.put("otphash", sendOtp(str(req, "user_id"), str(req, "phone"), ""));
            break;
        case "RINFRA_OTP_PW_BEGIN":
            acc = mAccounts.get(str(req, "user_id"));
            if (acc == null) {
                throw new Fail("notfound");
            }
            if (!digits(str(req, "phone")).equals(digits((String) acc.get("user_phone")))) {
                throw new Fail("incorrect");
            }
            String key = randomHex(16);
            rsp.put("otphash", sendOtp((String) acc.get("user_id"), str(req, "phone"), key));
            rsp.put("user_key", key);
            break;
        case "RINFRA_OTP_PW_CHANGE":
            String[] otp = mOtps.get(str(req, "user_id"));
            acc = mAccounts.get(str(req, "user_id"));
            if (otp == null || acc == null || otp[1].isEmpty() || !otp[0].equals(str(req, "otpnum"))
                    || !otp[1].equals(str(req, "user_key"))) {
                throw new Fail("incorrect");
            }
            mOtps.remove(acc.get("user_id"));
            acc.put("user_pw", str(req, "new_pw"));
            acc.put("fail_count", 0L);
            acc.put("locked", false);
            break;
        case "RINFRA_VERIFY_USER_AUTH":
            verifyUserAuth(req, rsp);
            break;
        case "RINFRA_GET_USER_AUTH":
            acc = account(str(req, "user_id"), 2, 7);
            copy(acc, rsp, "user_id", "auth_type", "user_phone", "user_email");
            break;
        case "RINFRA_ADD_SHARE":
            addShare(auth(req, "user", 5, 7), req, rsp);
            break;
        case "RINFRA_GET_SHARE_LIST":
            acc = auth(req, "user", 5, 7);
            mac = str(req, "mac_address");
            List<Object> shares = new ArrayList<>();
            for (Map<String, Object> share : mShares) {
                if (share.get("owner").equals(acc.get("user_id")) && share.get("mac_address").equals(mac)) {
                    shares.add(pick(share, SHARE_KEYS));
                }
            }
            rsp.put("share", shares);
            break;
        case "RINFRA_MODIFY_SHARE":
            Map<String, Object> share = share(auth(req, "user", 5, 7), req);
            long connect = num(req, "selected_connect"), time = num(req, "effective_time");
            share.put("share_name", str(req, "share_name"));
            share.put("selected_connect", connect);
            share.put("effective_time", time);
            rsp.put("share", pick(share, SHARE_KEYS));
            break;
        case "RINFRA_DELETE_SHARE":
            mShares.remove(share(auth(req, "user", 5, 7), req));
            break;
        case "RINFRA_VERIFY_SHARE_KEY":
            verifyShareKey(str(req, "share_key"), rsp);
            break;
        default:
            throw new Fail("fail");
        }
    }

    /** Wrong passwords count up: incorrect, then overincorrect, then the account locks. */
    private void login(Map<String, Object> req, Map<String, Object> rsp) {
        String pw = str(req, "user_pw");
        Map<String, Object> acc = mAccounts.get(str(req, "user_id"));
        if (acc == null) {
            throw new Fail("incorrect");
        }
        if (Boolean.TRUE.equals(acc.get("locked"))) {
            throw new Fail("lock");
        }
        if (!pw.equals(acc.get("user_pw"))) {
            long count = ((Number) acc.getOrDefault("fail_count", 0L)).longValue() + 1;
            acc.put("fail_count", count);
            if (count >= LOCK_INCORRECT) {
                acc.put("locked", true);
                throw new Fail("lock");
            }
            throw new Fail(count >= OVER_INCORRECT ? "overincorrect" : "incorrect");
        }
        acc.put("fail_count", 0L);
        copy(acc, rsp, "user_level", "user_name", "policy");
        rsp.put("push_token", acc.getOrDefault("push_token", ""));
        rsp.put("server_url", base());
        rsp.put("mana_icon_url", "");
        rsp.put("alert_msg", "");
        rsp.put("alert_url", "");
        // A manager's devices come from RINFRA_GET_DEVICE_LIST, in the manager form.
        List<Object> devices = new ArrayList<>();
        for (String mac : level(acc) >= 5 ? macsOf(acc) : new ArrayList<String>()) {
            devices.add(userDevice(mac));
        }
        rsp.put("device", devices);
        List<Object> notices = new ArrayList<>();
        for (Object notice : mNotices) {
            notices.add(withUrls(map(notice)));
        }
        rsp.put("notice", notices);
        rsp.put("manual_notice_list", new ArrayList<Object>(Arrays.asList(withUrls(mManualNotice))));
    }

    private void asRemote(boolean regist, Map<String, Object> acc, Map<String, Object> req, Map<String, Object> rsp) {
        // Without mac_address the request is for the whole account ("care" remote), kept as "*".
        String mac = req.get("mac_address") == null ? "*" : visibleMac(acc, req);
        List<Object> remote = list(acc.computeIfAbsent("as_remote", k -> new ArrayList<Object>()));
        if (regist) {
            if (!remote.contains(mac)) {
                remote.add(mac);
            }
        } else if (!remote.remove(mac)) {
            throw new Fail("notfound");
        }
        rsp.put("mac_address", mac.equals("*") ? "" : mac);
    }

    /** Finds the account by ID, or by e-mail (google) or phone for its auth type; the uid is its password. */
    private void verifyUserAuth(Map<String, Object> req, Map<String, Object> rsp) {
        String id = opt(req, "user_id");
        String type = str(req, "auth_type"), email = str(req, "user_email"), phone = str(req, "user_phone");
        String uid = str(req, "user_uid");
        for (Map<String, Object> acc : mAccounts.values()) {
            boolean same = id.isEmpty() ? (type.equals("phone") ? !phone.isEmpty() && phone.equals(acc.get("user_phone"))
                    : !email.isEmpty() && email.equals(acc.get("user_email"))) : id.equals(acc.get("user_id"));
            if (same && type.equals(acc.get("auth_type")) && sha256(uid).equals(acc.get("user_pw"))) {
                copy(acc, rsp, "user_id");
                rsp.put("user_pw", uid);
                return;
            }
        }
        throw new Fail("notfound");
    }

    private void addShare(Map<String, Object> acc, Map<String, Object> req, Map<String, Object> rsp) {
        String mac = visibleMac(acc, req);
        Map<String, Object> share = new LinkedHashMap<>();
        String key = randomHex(16);
        share.put("url", base() + "/infra/share?share_key=" + key);
        share.put("share_no", (long) ++mLastShareNo);
        share.put("mac_address", mac);
        share.put("share_name", str(req, "share_name"));
        share.put("selected_connect", num(req, "selected_connect"));
        share.put("effective_time", num(req, "effective_time"));
        share.put("policy", str(req, "policy"));
        share.put("auth_key", key);
        share.put("owner", acc.get("user_id"));
        mShares.add(share);
        rsp.put("share", pick(share, SHARE_KEYS));
    }

    /** effective_time is taken as the end of the share in epoch milliseconds; 0 never ends. */
    private void verifyShareKey(String key, Map<String, Object> rsp) {
        for (Map<String, Object> share : mShares) {
            if (share.get("auth_key").equals(key)) {
                long end = (Long) share.get("effective_time");
                if (end != 0 && end < System.currentTimeMillis()) {
                    throw new Fail("expired");
                }
                if (!mDevices.containsKey(share.get("mac_address"))) {
                    throw new Fail("notfound");
                }
                copy(share, rsp, "policy", "selected_connect");
                rsp.put("device", userDevice((String) share.get("mac_address")));
                return;
            }
        }
        throw new Fail("notfound");
    }

    private String devKey(String body) {
        String mac = body.startsWith("mac=") ? body.substring(4).trim() : "";
        if (!mDevices.containsKey(mac)) {
            log.println("[infra] devkey " + mac + " -> notfound");
            return "return=notfound\n";
        }
        String key = mDevKeys.computeIfAbsent(mac, k -> randomHex(16));
        log.println("[infra] devkey " + mac + " -> success");
        return "return=success\ndevkey=" + key + "\n";
    }

    /** A plain placeholder picture, one solid colour per notice file. */
    private byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x406080 ^ (path.hashCode() & 0x3f3f3f);
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 320; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- accounts and devices

    private Map<String, Object> auth(Map<String, Object> req, String role, int minLevel, int maxLevel) {
        String id = str(req, role + "_id"), pw = str(req, role + "_pw");
        Map<String, Object> acc = mAccounts.get(id);
        if (acc == null || !pw.equals(acc.get("user_pw"))) {
            throw new Fail("incorrect");
        }
        if (Boolean.TRUE.equals(acc.get("locked"))) {
            throw new Fail("lock");
        }
        if (level(acc) < minLevel || level(acc) > maxLevel) {
            throw new Fail("nopermission");
        }
        return acc;
    }

    private Map<String, Object> account(String id, int minLevel, int maxLevel) {
        Map<String, Object> acc = mAccounts.get(id);
        if (acc == null || level(acc) < minLevel || level(acc) > maxLevel) {
            throw new Fail("notfound");
        }
        return acc;
    }

    private Map<String, Object> newAccount(Map<String, Object> req, int level) {
        String id = str(req, "user_id"), pw = str(req, "user_pw"), name = str(req, "user_name");
        if (id.isEmpty() || mAccounts.containsKey(id)) {
            throw new Fail(id.isEmpty() ? "fail" : "duplicate");
        }
        Map<String, Object> acc = new LinkedHashMap<>();
        acc.put("user_id", id);
        acc.put("user_pw", pw);
        acc.put("user_name", name);
        acc.put("user_level", (long) level);
        return acc;
    }

    /** Name, policy and devices of a sub-user; only the subscriber's own devices are kept. */
    private void setUser(Map<String, Object> subscriber, Map<String, Object> user, Map<String, Object> req) {
        String name = str(req, "user_name"), policy = str(req, "policy");
        long all = num(req, "all_device");
        List<Object> macs = new ArrayList<>();
        for (Object mac : req.get("device") == null ? new ArrayList<>() : list(req.get("device"))) {
            if (list(subscriber.get("device")).contains(mac) && !macs.contains(mac)) {
                macs.add(mac);
            }
        }
        user.put("user_name", name);
        user.put("policy", policy);
        user.put("all_device", all);
        user.put("device", macs);
    }

    private Map<String, Object> subUser(Map<String, Object> subscriber, Map<String, Object> req) {
        Map<String, Object> user = mAccounts.get(str(req, "user_id"));
        if (user == null || !subscriber.get("user_id").equals(user.get("subscriber"))) {
            throw new Fail("notfound");
        }
        return user;
    }

    private Map<String, Object> subscriberOf(Map<String, Object> manager, String id) {
        Map<String, Object> sub = account(id, 5, 5);
        if (!manager.get("user_id").equals(sub.get("manager"))) {
            throw new Fail("notfound");
        }
        return sub;
    }

    /** The account that owns the devices: a sub-user's subscriber, else the account itself. */
    private Map<String, Object> owner(Map<String, Object> acc) {
        Map<String, Object> sub = mAccounts.get(acc.get("subscriber"));
        return level(acc) > 5 && sub != null ? sub : acc;
    }

    private Map<String, Object> manager(Map<String, Object> subscriber) {
        Map<String, Object> manager = mAccounts.get(subscriber.get("manager"));
        if (manager == null) {
            throw new Fail("nomanager");
        }
        return manager;
    }

    /** manager_policy is what the subscriber grants, and only to its own manager. */
    private void copyManager(Map<String, Object> subscriber, Map<String, Object> manager, Map<String, Object> rsp) {
        rsp.put("manager_id", manager.get("user_id"));
        rsp.put("manager_name", manager.get("user_name"));
        rsp.put("manager_phone", manager.get("user_phone"));
        rsp.put("manager_policy", manager.get("user_id").equals(subscriber.get("manager"))
                ? subscriber.getOrDefault("manager_policy", "") : "");
    }

    private void removeAccount(String id) {
        mAccounts.remove(id);
        mAccounts.values().removeIf(acc -> id.equals(acc.get("subscriber")));
        for (Map<String, Object> acc : mAccounts.values()) {
            if (id.equals(acc.get("manager"))) {
                acc.put("manager", "");
                acc.put("manager_policy", "");
            }
        }
        mShares.removeIf(share -> !mAccounts.containsKey(share.get("owner")));
    }

    private void addDevice(Map<String, Object> subscriber, String mac) {
        if (!mDevices.containsKey(mac)) {
            throw new Fail("notfound");
        }
        for (Map<String, Object> acc : mAccounts.values()) {
            if (level(acc) == 5 && list(acc.get("device")).contains(mac)) {
                if (acc != subscriber) {
                    throw new Fail("registered");
                }
                return;
            }
        }
        list(subscriber.computeIfAbsent("device", k -> new ArrayList<Object>())).add(mac);
    }

    /** Managers see their subscribers' devices, sub-users all or some of their subscriber's. */
    private List<String> macsOf(Map<String, Object> acc) {
        List<String> macs = new ArrayList<>();
        int level = level(acc);
        if (level <= 4) {
            for (Map<String, Object> sub : mAccounts.values()) {
                if (level(sub) == 5 && acc.get("user_id").equals(sub.get("manager"))) {
                    macs.addAll(strings(sub.get("device")));
                }
            }
        } else if (level == 5) {
            macs.addAll(strings(acc.get("device")));
        } else if (owner(acc) != acc) {
            macs.addAll(strings(owner(acc).get("device")));
            if (((Number) acc.getOrDefault("all_device", 0L)).longValue() == 0) {
                macs.retainAll(strings(acc.get("device")));
            }
        }
        macs.retainAll(mDevices.keySet());
        return macs;
    }

    private String visibleMac(Map<String, Object> acc, Map<String, Object> req) {
        String mac = str(req, "mac_address");
        if (!macsOf(acc).contains(mac)) {
            throw new Fail("nopermission");
        }
        return mac;
    }

    private Map<String, Object> userDevice(String mac) {
        Map<String, Object> device = pick(mDevices.get(mac), DEVICE_KEYS);
        device.put("device_hash", mDevices.get(mac).get("device_hash"));
        return device;
    }

    /** The device hash goes to a manager only when the owner granted it a policy. */
    private List<Object> managerDevices(List<String> macs) {
        List<Object> devices = new ArrayList<>();
        for (String mac : macs) {
            Map<String, Object> device = pick(mDevices.get(mac), DEVICE_KEYS);
            Map<String, Object> owner = null;
            for (Map<String, Object> acc : mAccounts.values()) {
                if (level(acc) == 5 && list(acc.get("device")).contains(mac)) {
                    owner = acc;
                }
            }
            String policy = owner == null ? "" : (String) owner.getOrDefault("manager_policy", "");
            device.put("mana_tag", mDevices.get(mac).getOrDefault("mana_tag", ""));
            device.put("manager_policy", policy);
            if (!policy.isEmpty()) {
                device.put("device_hash", mDevices.get(mac).get("device_hash"));
            }
            devices.add(device);
        }
        return devices;
    }

    private List<Object> users(String relation, String id) {
        List<Object> users = new ArrayList<>();
        for (Map<String, Object> acc : mAccounts.values()) {
            if (id.equals(acc.get(relation))) {
                Map<String, Object> user = new LinkedHashMap<>();
                copy(acc, user, "user_name", "user_id");
                users.add(user);
            }
        }
        return users;
    }

    private Map<String, Object> share(Map<String, Object> acc, Map<String, Object> req) {
        long no = num(req, "share_no");
        for (Map<String, Object> share : mShares) {
            if (((Long) share.get("share_no")) == no && share.get("owner").equals(acc.get("user_id"))) {
                return share;
            }
        }
        throw new Fail("notfound");
    }

    /** The code goes to the log in place of an SMS; only its hash is returned. */
    private String sendOtp(String id, String phone, String userKey) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mOtps.put(id, new String[] {code, userKey});
        log.println("[infra] SMS to " + phone + " for " + id + ": OTP " + code);
        return sha256(code);
    }

    // ---- helpers

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    /** A copy with every URL that is a path on this server made absolute. */
    private Map<String, Object> withUrls(Map<String, Object> notice) {
        Map<String, Object> copy = new LinkedHashMap<>(notice);
        for (String key : new String[] {"body_url", "btn_url"}) {
            if (copy.get(key) instanceof String && ((String) copy.get(key)).startsWith("/")) {
                copy.put(key, base() + copy.get(key));
            }
        }
        return copy;
    }

    private static Map<String, Object> pick(Map<String, Object> from, String[] keys) {
        Map<String, Object> to = new LinkedHashMap<>();
        copy(from, to, keys);
        return to;
    }

    private static void copy(Map<String, Object> from, Map<String, Object> to, String... keys) {
        for (String key : keys) {
            Object value = from.get(key);
            to.put(key, value == null ? "" : value);
        }
    }

    private static String str(Map<String, Object> req, String key) {
        Object value = req.get(key);
        if (value == null || value instanceof Map || value instanceof List) {
            throw new Fail("fail");
        }
        return value.toString();
    }

    private static String opt(Map<String, Object> req, String key) {
        return req.get(key) == null ? "" : str(req, key);
    }

    private static long num(Map<String, Object> req, String key) {
        try {
            return Long.parseLong(str(req, key));
        } catch (NumberFormatException e) {
            throw new Fail("fail");
        }
    }

    private static int level(Map<String, Object> acc) {
        return ((Number) acc.get("user_level")).intValue();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List) {
            for (Object v : list(o)) {
                out.add(String.valueOf(v));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return hex(b);
    }

    /** The same text RappManager.sha256String makes: 64 lowercase hex digits. */
    static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** A small JSON reader and writer: objects keep their key order, integers read as Long. */
    static final class Json {
        private final String mText;
        private int mPos;

        private Json(String text) {
            mText = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.blank();
            if (json.mPos != text.length()) {
                throw new IllegalArgumentException("text after JSON at " + json.mPos);
            }
            return value;
        }

        private void blank() {
            while (mPos < mText.length() && " \t\r\n".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
        }

        private void expect(char c) {
            blank();
            if (mText.charAt(mPos++) != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + (mPos - 1));
            }
        }

        private Object value() {
            blank();
            char c = mText.charAt(mPos);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                mPos++;
                blank();
                if (mText.charAt(mPos) == '}') {
                    mPos++;
                    return object;
                }
                do {
                    blank();
                    String key = string();
                    expect(':');
                    object.put(key, value());
                    blank();
                } while (mText.charAt(mPos++) == ',');
                if (mText.charAt(mPos - 1) != '}') {
                    throw new IllegalArgumentException("'}' expected at " + (mPos - 1));
                }
                return object;
            } else if (c == '[') {
                List<Object> array = new ArrayList<>();
                mPos++;
                blank();
                if (mText.charAt(mPos) == ']') {
                    mPos++;
                    return array;
                }
                do {
                    array.add(value());
                    blank();
                } while (mText.charAt(mPos++) == ',');
                if (mText.charAt(mPos - 1) != ']') {
                    throw new IllegalArgumentException("']' expected at " + (mPos - 1));
                }
                return array;
            } else if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (mText.startsWith(word, mPos)) {
                    mPos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            String number = mText.substring(start, mPos);
            if (number.matches("-?[0-9]+")) {
                return Long.valueOf(number);
            }
            return Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = mText.charAt(mPos++); c != '"'; c = mText.charAt(mPos++)) {
                if (c == '\\') {
                    c = mText.charAt(mPos++);
                    int i = "bfnrtu".indexOf(c);
                    if (i == 5) {
                        c = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
                        mPos += 4;
                    } else if (i >= 0) {
                        c = "\b\f\n\r\t".charAt(i);
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object value) {
            if (value instanceof Map) {
                String sep = "{";
                for (Map.Entry<String, Object> e : map(value).entrySet()) {
                    sb.append(sep);
                    write(sb, e.getKey());
                    sb.append(':');
                    write(sb, e.getValue());
                    sep = ",";
                }
                sb.append(sep.equals("{") ? "{}" : "}");
            } else if (value instanceof List) {
                String sep = "[";
                for (Object v : list(value)) {
                    sb.append(sep);
                    write(sb, v);
                    sep = ",";
                }
                sb.append(sep.equals("[") ? "[]" : "]");
            } else if (value instanceof String) {
                sb.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else {
                sb.append(value);
            }
        }
    }
}
