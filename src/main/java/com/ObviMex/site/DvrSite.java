/*
 * Holds one recorder site's connection settings (name, host, port, login, MAC) plus push and
 * Rinfra flags, as public mutable fields that callers read and write directly. Both constructors
 * set each String field to "" and the image to null, so string fields start non-null.
 * setRinfraSite then switches an existing object into Rinfra mode.
 */
package com.ObviMex.site;

import android.graphics.Bitmap;

public class DvrSite {

    public String       m_strName;
    public String       m_strIP;
    public int          m_iPort;
    public String       m_strID;
    public String       m_strPW;
    public String       m_Mac;

    /**
     * The add screen treats push state 1 as registered, together with m_pushEn, and adds that word
     * to the checkbox label.
     */
    public int          m_pushSt;
    public boolean      m_pushEn;
    public boolean      m_sha256pw;

    public boolean      check_mac;

    ///////////////////////////////////////////////
    // Rinfra
    public boolean      rinfra_enable;
    public String       rinfra_user;
    public String       rinfra_kps112msg;
    public String       rinfra_policy;
    public boolean      rinfra_is_guard;
    public Bitmap       rinfra_image;


    public DvrSite()
    {
        m_strName             = "";
        m_strIP               = "";
        m_iPort               = 0;
        m_strID               = "";
        m_strPW               = "";
        m_Mac                 = "";

        m_pushSt              = 0;
        m_pushEn              = false;
        m_sha256pw            = false;

        check_mac             = false;

        rinfra_enable         = false;
        rinfra_user           = "";
        rinfra_kps112msg      = "";
        rinfra_policy         = "";
        rinfra_is_guard       = false;
        rinfra_image          = null;
    }

    /**
     * Uses the same defaults as the no-argument constructor except for name and MAC, which are
     * stored as given and may be null.
     */
    public DvrSite(String strName, String strMac)
    {
        m_strName             = strName;
        m_strIP               = "";
        m_iPort               = 0;
        m_strID               = "";
        m_strPW               = "";
        m_Mac                 = strMac;

        m_pushSt              = 0;
        m_pushEn              = false;
        m_sha256pw            = false;

        check_mac             = false;

        rinfra_enable         = false;
        rinfra_user           = "";
        rinfra_kps112msg      = "";
        rinfra_policy         = "";
        rinfra_is_guard       = false;
        rinfra_image          = null;
    }

    /**
     * Turns on MAC checking and Rinfra together and overwrites m_Mac. The image, kps112 message
     * and connection fields keep their current values.
     */
    public void setRinfraSite(String policy, String mac_adds, String user, boolean is_guard)
    {
        check_mac = true;
        rinfra_enable = true;
        rinfra_policy = policy;

        m_Mac = mac_adds;
        rinfra_user = user;
        rinfra_is_guard = is_guard;
    }
}
