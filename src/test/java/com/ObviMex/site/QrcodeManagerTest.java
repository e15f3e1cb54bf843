/*
 * Tests QrcodeManager.qrcodeDecryption on two accepted formats and two refused inputs. The RFV01
 * format is built here by rfv01 from tab-separated KEY=value text, so the test does not rely on
 * fixed encoded strings. The KTTQR format is the prefix followed by JSON. rfv01 is also used by
 * SiteListActivityTest to feed scans.
 */
package com.ObviMex.site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class QrcodeManagerTest {

    // the inverse of the decoder's shift by the key digits, wrapping within 33..126
    static String rfv01(String plain) {
        String key = QrcodeManager.RFV01_KEY;
        // The output starts with RFV01_NAME, which marks the format for the decoder.
        StringBuilder sb = new StringBuilder(QrcodeManager.RFV01_NAME);
        for (int i = 0; i < plain.length(); i++) {
            int c = plain.charAt(i);
            // Only characters 33..126 are shifted, so tabs and spaces pass unchanged and the field
            // separators survive.
            if (c >= 33 && c <= 126) {
                // A key character of '5' (53) leaves c as it is, and one of '8' (56) moves c down
                // by 3.
                c -= key.charAt(i % key.length()) - 53;
                // The range holds 94 values, so an overshoot folds back: 128 becomes 34 and 30
                // becomes 124.
                c += c > 126 ? -94 : c < 33 ? 94 : 0;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    @Test
    public void decodesRfv01() {
        QrcodeManager.QrcodeData d = new QrcodeManager().qrcodeDecryption(
                rfv01("IP1=127.0.0.1\tHOST=localhost\tP2P=AB12.p2p\tPORT=9000\tID=~admin!"));
        assertEquals("127.0.0.1 localhost AB12.p2p 9000 ~admin!",
                d.publicIP + " " + d.domainUrl + " " + d.p2pUrl + " " + d.port + " " + d.userID);
    }

    @Test
    public void decodesKttqrAndRefusesOthers() {
        QrcodeManager qr = new QrcodeManager();
        QrcodeManager.QrcodeData d = qr.qrcodeDecryption(
                "KTTQR{\"port\":\"9000\",\"user\":\"admin\",\"domain\":\"localhost\",\"publicip\":\"127.0.0.1\"}");
        assertEquals("9000 admin localhost 127.0.0.1", d.port + " " + d.userID + " " + d.domainUrl + " " + d.publicIP);
        // Truncated JSON after the prefix gives null, as does text with an unknown prefix.
        assertNull(qr.qrcodeDecryption("KTTQR{"));
        assertNull(qr.qrcodeDecryption("ABCDE IP1=127.0.0.1"));
    }
}
