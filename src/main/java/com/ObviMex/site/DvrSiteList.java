/*
 * Keeps the saved sites in memory and in private SharedPreferences as one JSON string. The
 * constructor parses that string when getInstance first runs. Each mutating method changes the
 * in-memory list or a stored DvrSite, then rewrites the whole array through save. Callers address
 * sites by list position, and GetDVR returns the stored object itself, so changeMac and sha256PW
 * act on that object and then persist it. save and the loader use the same nine keys, so the two
 * must change together.
 */
package com.ObviMex.site;

import android.content.Context;
import android.content.SharedPreferences;

import com.ObviMex.Dlog;
import com.ObviMex.RappManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The process-wide list of sites, kept in the app's private preferences as one JSON array. The
 * list position is the index SiteAddActivity edits by; GetDVR hands out the stored object.
 */
public class DvrSiteList {
    private static final String PREF_NAME = "dvr_site_list";
    private static final String PREF_SITES = "sites";

    private static DvrSiteList mInstance = null;

    private ArrayList<DvrSite> mSites = new ArrayList<DvrSite>();

    private DvrSiteList(Context context) {
        // A missing key yields "[]", so the first run starts with an empty list.
        String json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_SITES, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                DvrSite site = new DvrSite();
                site.m_strName = obj.getString("name");
                site.m_strIP = obj.getString("ip");
                site.m_iPort = obj.getInt("port");
                site.m_strID = obj.getString("id");
                site.m_strPW = obj.getString("pw");
                site.m_Mac = obj.getString("mac");
                site.m_pushEn = obj.getBoolean("push_en");
                site.m_pushSt = obj.getInt("push_st");
                site.m_sha256pw = obj.getBoolean("sha256");
                mSites.add(site);
            }
        } catch (Exception e) {
            // A malformed entry or missing key stops parsing at that point. Sites read before it
            // stay in the list and later ones are dropped. The next save rewrites the preference
            // without the dropped sites.
            Dlog.d("bcwtest", "DvrSiteList load ERROR = " + e.toString());
        }
    }

    /**
     * The first call loads the list; later calls return the same instance, whatever Context they
     * pass.
     */
    public static DvrSiteList getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DvrSiteList(context);
        }
        return mInstance;
    }

    public int GetCount() {
        return mSites.size();
    }

    public DvrSite GetDVR(int index) {
        return mSites.get(index);
    }

    public void AddDVR(DvrSite site, Context context) {
        mSites.add(site);
        save(context);
    }

    // Only the fields of the form change; MAC and push state stay, and so does the hash flag
    // while the password is the stored one.
    public void ModifyDVR(DvrSite site, int index, Context context) {
        DvrSite stored = mSites.get(index);
        // Example: the stored password is a hash with its flag true, and the form returns that
        // same hash with whatever flag it carries. The strings match, so the stored flag stays
        // true.
        if (!site.m_strPW.equals(stored.m_strPW)) {
            stored.m_strPW = site.m_strPW;
            stored.m_sha256pw = site.m_sha256pw;
        }
        stored.m_strName = site.m_strName;
        stored.m_strIP = site.m_strIP;
        stored.m_iPort = site.m_iPort;
        stored.m_strID = site.m_strID;
        stored.m_pushEn = site.m_pushEn;
        save(context);
    }

    public void changeMac(DvrSite site, String mac, Context context) {
        site.m_Mac = mac;
        save(context);
    }

    // A password already hashed is left as it is.
    public void sha256PW(DvrSite site, Context context) {
        if (site.m_sha256pw) {
            return;
        }
        // Replaces the text with RappManager.sha256String of it; setting the flag next is what
        // stops a second call from hashing the hash.
        site.m_strPW = RappManager.sha256String(site.m_strPW);
        site.m_sha256pw = true;
        save(context);
    }

    private void save(Context context) {
        JSONArray array = new JSONArray();
        try {
            // Serialises every site under the loader's keys. A failure on any site returns before
            // the editor runs, so the stored string stays as it was while memory already holds the
            // change.
            for (DvrSite site : mSites) {
                JSONObject obj = new JSONObject();
                obj.put("name", site.m_strName);
                obj.put("ip", site.m_strIP);
                obj.put("port", site.m_iPort);
                obj.put("id", site.m_strID);
                obj.put("pw", site.m_strPW);
                obj.put("mac", site.m_Mac);
                obj.put("push_en", site.m_pushEn);
                obj.put("push_st", site.m_pushSt);
                obj.put("sha256", site.m_sha256pw);
                array.put(obj);
            }
        } catch (Exception e) {
            Dlog.d("bcwtest", "DvrSiteList save ERROR = " + e.toString());
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_SITES, array.toString());
        // commit writes synchronously, so the data is stored when the mutating call returns.
        editor.commit();
    }
}
