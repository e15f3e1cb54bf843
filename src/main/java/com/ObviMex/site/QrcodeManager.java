/*
 * Turns a scanned QR string into a QrcodeData of connection fields, choosing the format by its
 * prefix. RFV01 payloads are unscrambled character by character with a fixed digit key and then
 * split on tabs into NAME=value pairs. KTTQR payloads are read as one JSON object. Fields absent
 * from the payload stay "", and an unknown prefix or unparsable JSON yields null.
 */
package com.ObviMex.site;

import org.json.JSONObject;

public class QrcodeManager {

    /**
     * This is a non-static inner class, so a QrcodeManager instance is needed to create it.
     */
    public class QrcodeData {
        public String domainUrl;    // domain url
        public String p2pUrl;       // p2p url
        public String privateIP;    // private ip address
        public String publicIP;     // public ip address
        public String userID;       // user id
        public String port;         // port info

        public QrcodeData() {
            domainUrl   = "";
            p2pUrl      = "";
            privateIP   = "";
            publicIP    = "";
            userID      = "";
            port        = "";
        }
    }


    public static String   RFV01_KEY       = "4893296715876423";
    public static String   RFV01_NAME      = "RFV01";
    public static String   KTTQR_NAME      = "KTTQR";
    /**
     * Subtracted from each key character, so a digit key gives shifts from -5 ('0', 48) to +4
     * ('9', 57).
     */
    public static byte     RFV01_CHECH_CDDE = 53;
    public static byte     RFV01_MAX_CODE   = 126;
    public static byte     RFV01_MIN_CODE   = 33;


    // Shifts each printable character by the matching key digit, wrapping within [MIN_CODE, MAX_CODE]
    private void  rfv01_decryption(char[] buf_decry, String src) {

        // buf_decry must be at least as long as src. Characters outside 33..126, such as the tab
        // separators, are copied unchanged, and the key repeats every key_len characters.
        int key_len = RFV01_KEY.length();

        char[] src_ch = src.toCharArray();
        char[] passwd_ch = RFV01_KEY.toCharArray();

        for(int i= 0; i < src_ch.length; i++)
        {
            if( RFV01_MIN_CODE > src_ch[i] || RFV01_MAX_CODE < src_ch[i]) {
                buf_decry[i] = src_ch[i];
                continue;
            }

            buf_decry[i] = (char) (src_ch[i] + passwd_ch[i%key_len] - RFV01_CHECH_CDDE);
            // Wrap examples: '~' (126) with key '9' gives 130, then 130+33-126-1 = 36 ('$'). '!'
            // (33) with key '0' gives 28, then 28+126-33+1 = 122 ('z').
            if( buf_decry[i] > RFV01_MAX_CODE )
            {
                buf_decry[i] = (char) ( (buf_decry[i] + RFV01_MIN_CODE) - RFV01_MAX_CODE -1);
            }
            else if( buf_decry[i] < RFV01_MIN_CODE )
            {
                buf_decry[i] = (char) ( (buf_decry[i] + RFV01_MAX_CODE) - RFV01_MIN_CODE +1);
            }
        }
    }

    public QrcodeData qrcodeDecryption(String data)
    {
        if( data.startsWith(RFV01_NAME) )
        {
            String encoded_string = data.substring(RFV01_NAME.length());
            // Sized to the payload after the prefix, which is exactly as many characters as
            // rfv01_decryption writes.
            char[] buf = new char[data.length() - RFV01_NAME.length()];
            rfv01_decryption(buf, encoded_string);

            String ret = new String(buf);
            String[] result = ret.split("\t");

            QrcodeData Qrdata = new QrcodeData();
            for(String str : result) {

                // A limit of 2 keeps any '=' inside the value. Pieces without '=' and unknown keys
                // are skipped, and a repeated key keeps its last value.
                String[] fileinfo = str.split("=", 2);
                if( fileinfo.length != 2 )          continue;

                if( fileinfo[0].equals("IP1") ) {
                    Qrdata.publicIP = fileinfo[1];
                }
                else if( fileinfo[0].equals("IP2") ) {
                    Qrdata.privateIP = fileinfo[1];
                }
                else if( fileinfo[0].equals("HOST") ) {
                    Qrdata.domainUrl = fileinfo[1];
                }
                else if( fileinfo[0].equals("P2P") ) {
                    Qrdata.p2pUrl = fileinfo[1];
                }
                else if( fileinfo[0].equals("PORT") ) {
                    Qrdata.port = fileinfo[1];
                }
                else if( fileinfo[0].equals("ID") ) {
                    Qrdata.userID = fileinfo[1];
                }
            }
            return Qrdata;
        }
        else if( data.startsWith(KTTQR_NAME) )
        {
            // Everything after the prefix must parse as one JSON object. A missing key leaves only
            // its own field at "", and p2pUrl and privateIP are never set in this format.
            String string = data.substring(KTTQR_NAME.length(), data.length());

            QrcodeData Qrdata = new QrcodeData();

            JSONObject jsonobject;
            try {
                jsonobject = new JSONObject(string);
            } catch (Exception e1) {
                return  null;
            }

            try {
                Qrdata.port = jsonobject.getString("port");
            } catch (Exception e1) {}

            try {
                Qrdata.userID = jsonobject.getString("user");
            } catch (Exception e1) {}

            try {
                Qrdata.domainUrl = jsonobject.getString("domain");
            } catch (Exception e1) {}

            try {
                Qrdata.publicIP = jsonobject.getString("publicip");
            } catch (Exception e1) {}

            return Qrdata;
        }

        // Neither prefix matched; the check is case-sensitive and looks only at the start of data.
        return null;
    }
}
