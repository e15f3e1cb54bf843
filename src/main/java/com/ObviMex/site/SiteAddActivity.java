/*
 * Screen for adding a new recorder site or editing an existing one, with the launch intent's
 * "index" extra choosing the mode. A negative index with QRCODE=1 prefills the form from scanned
 * values. onClick sends the save button to ServerAdd and puts the push checkbox behind a
 * confirmation. ServerAdd validates the form, builds a DvrSite and hands it to the shared
 * DvrSiteList before the activity closes with result 1.
 */
package com.ObviMex.site;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.push.DvrPush;

import java.util.regex.Pattern;

public class SiteAddActivity extends Activity implements View.OnClickListener {
    /**
     * Placed in the password box when editing. ServerAdd swaps it back for the stored password
     * kept in the view tag, so typing this exact text on an edited site keeps the old password.
     */
    private static final String CHECK_PW = "*s'*";

    private DvrSiteList mDvrSiteList;
    private RappManager mRappManager;
    /**
     * Index into DvrSiteList of the site being edited, or negative for a new site. It is set once
     * in onCreate and read again in ServerAdd.
     */
    private int selectedIndex;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add);

        mRappManager = RappManager.getInstance();

        //set listeners
        findViewById(R.id.DVR_Add_BtnDVRAdd).setOnClickListener(this);

        // When push is unavailable, the push group is hidden and the checkbox gets no listener.
        // Its checked state is still restored in edit mode and saved by ServerAdd.
        if(DvrPush.getInstance(this).enablePush())
            findViewById(R.id.push_enable).setOnClickListener(this);
        else
            findViewById(R.id.push_group).setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        // The launch intent must carry extras. A missing "index" reads as 0, which opens the first
        // site for editing.
        selectedIndex = extras.getInt("index");

        mDvrSiteList = DvrSiteList.getInstance(this);
        if(selectedIndex >= 0)
        {
            DvrSite site = mDvrSiteList.GetDVR(selectedIndex);

            ((EditText) findViewById(R.id.DVR_Add_EditView_Name)).setText(site.m_strName);
            ((EditText) findViewById(R.id.DVR_Add_EditView_IP)).setText(site.m_strIP);
            ((EditText) findViewById(R.id.DVR_Add_EditView_Port)).setText(Integer.toString(site.m_iPort));
            ((EditText) findViewById(R.id.DVR_Add_EditView_ID)).setText(site.m_strID);

            // Show a placeholder; the stored password is kept in the tag
            EditText et_password = (EditText) findViewById(R.id.DVR_Add_EditView_Password);
            et_password.setText(CHECK_PW);
            et_password.setTag(site.m_strPW);

            CheckBox checkBox =  (CheckBox) findViewById(R.id.push_enable);
            checkBox.setChecked(site.m_pushEn);

            if( site.m_pushEn && site.m_pushSt == 1 )
                checkBox.setText(getText(R.string.push_enable) + "(" + getText(R.string.registered) + ")");
        }
        else{
            if(extras.getInt("QRCODE") == 1)
            {
                ((EditText) findViewById(R.id.DVR_Add_EditView_Name)).setText(extras.getString("IP"));
                EditText ipEdit = (EditText) findViewById(R.id.DVR_Add_EditView_IP);
                ipEdit.setText(extras.getString("IP"));
                // For site type 2 the port is left blank, matching ServerAdd, which requires a
                // port only for other types.
                if( RappManager.getSiteType(ipEdit.getText().toString()) != 2 )
                    ((EditText) findViewById(R.id.DVR_Add_EditView_Port)).setText(extras.getString("PORT"));
                ((EditText) findViewById(R.id.DVR_Add_EditView_ID)).setText(extras.getString("ID"));

                String pw = extras.getString("PW");

                // A null or empty scanned password falls back to 00000, which is announced in a
                // long toast. Focus lands on the password box in both cases.
                if( pw == null || pw.length() == 0) {
                    EditText editText = (EditText) findViewById(R.id.DVR_Add_EditView_Password);
                    editText.setText("00000");
                    Toast.makeText(this, getText(R.string.default_password)+" [ 00000 ]", Toast.LENGTH_LONG).show();
                    editText.requestFocus();
                } else {
                    ((EditText) findViewById(R.id.DVR_Add_EditView_Password)).setText(pw);
                    ((EditText) findViewById(R.id.DVR_Add_EditView_Password)).requestFocus();
                }
            }
        }
    }

    @Override
    public void onStop() {
        // RappManager is notified before super.onStop here, and after super.onStart in onStart.
        RappManager.activityStop(this) ;
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        RappManager.activityStart(this, false);
    }



	public void onClick(View v)
	{
        if(v.getId() == R.id.DVR_Add_BtnDVRAdd)
        {
            // On a failed check ServerAdd has already shown an alert, so the screen stays open;
            // only a saved site sets result 1 and closes.
            if( !ServerAdd() ) return;
            setResult(1);
            finish();
        }
        else if(v.getId() == R.id.push_enable)
        {
            // Unchecking goes through with no prompt. A new check is undone at once and made again
            // only if the user taps Yes, so No leaves the box off.
            if( !((CheckBox) v).isChecked() )
                return;

            // Keep unchecked until the user confirms the push service
            ((CheckBox) findViewById(R.id.push_enable)).setChecked(false);
            AlertDialog.Builder builder = RappManager.makeAlert(this);
            builder.setTitle(R.string.push_enable);
            builder.setMessage(R.string.push_service_msg);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((CheckBox) findViewById(R.id.push_enable)).setChecked(true);
                }});
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }});
            builder.show();
        }
    }

    /**
     * Case-insensitive substring test against the block list: "Cam.OctDvr.net" lowers to a string
     * containing "octdvr" and is refused. Null is refused, while an empty string passes and is
     * left to the empty check in ServerAdd.
     */
    private boolean isAvailableIpAddress(String ip) {
	    String[] arrayBlockDomainName = new String[] {
	            "telecopview",
                "octdvr",
                "octnvr"
        };

	    if(ip == null)
	        return false;

	    String lowerIP =  ip.toLowerCase();

	    for(int i = 0; i < arrayBlockDomainName.length; i++) {
            String string = arrayBlockDomainName[i];
            if(lowerIP.contains(string)) {
                return false;
            }
        }
	    return true;
    }

    /**
     * Reads the form into a fresh DvrSite, so fields not on this screen (MAC, Rinfra, push state,
     * sha256 flag) carry their defaults into the list. Checks run in a fixed order, and the first
     * failure shows one alert and returns false without saving.
     */
    public boolean  ServerAdd()
    {
        DvrSite site = new DvrSite();

        site.m_strName = ((EditText) findViewById(R.id.DVR_Add_EditView_Name)).getText().toString();
        // Apostrophes in the name become dashes, so "Bob's DVR" is saved as "Bob-s DVR".
        site.m_strName = site.m_strName.replace("'","-");
        site.m_strIP = ((EditText) findViewById(R.id.DVR_Add_EditView_IP)).getText().toString();

        // The block-list check runs before the empty-field checks, so a blocked host is reported
        // even when other fields are empty.
        if(!isAvailableIpAddress(site.m_strIP)) {
            showAlert(getString(R.string.domain_warning));
            return false;
        }

        String sPort = ((EditText) findViewById(R.id.DVR_Add_EditView_Port)).getText().toString();
        site.m_strID = ((EditText) findViewById(R.id.DVR_Add_EditView_ID)).getText().toString();

        EditText et_password = (EditText) findViewById(R.id.DVR_Add_EditView_Password);

        // The stored password is used only while the box still holds CHECK_PW and a tag exists. In
        // add mode no tag is set, so the typed text is used as is.
        if( CHECK_PW.equals(et_password.getText().toString()) && et_password.getTag() != null ) {
            site.m_strPW = (String) et_password.getTag();
        }
        else
            site.m_strPW = et_password.getText().toString();

        site.m_pushEn = ((CheckBox) findViewById(R.id.push_enable)).isChecked();

        AlertDialog.Builder builder = null;

        if (site.m_strName.length() == 0)
        {
            builder = RappManager.makeAlert(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.no_site_name);
            builder.setPositiveButton(R.string.yes, null);
            builder.show();
            return false;
        }
        if (site.m_strIP.length() == 0)
        {
            builder = RappManager.makeAlert(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.no_ip_host);
            builder.setPositiveButton(R.string.yes, null);
            builder.show();
            return false;
        }
        // The port may be empty only for site type 2.
        if (RappManager.getSiteType(site.m_strIP) != 2 && sPort.length() == 0)
        {
            builder = RappManager.makeAlert(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.no_port);
            builder.setPositiveButton(R.string.yes, null);
            builder.show();
            return false;
        }
        if (site.m_strID.length() == 0)
        {
            builder = RappManager.makeAlert(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.no_user_name);
            builder.setPositiveButton(R.string.yes, null);
            builder.show();
            return false;
        }
        if (site.m_strPW.length() == 0)
        {
            builder = RappManager.makeAlert(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.no_password);
            builder.setPositiveButton(R.string.yes, null);
            builder.show();
            return false;
        }

        try {
            // An empty port, possible only for type 2, leaves m_iPort at 0. Text such as "80a"
            // makes parseInt throw and shows the port alert.
            if(sPort.length() != 0)
                site.m_iPort = Integer.parseInt(sPort);
        } catch (NumberFormatException e) {
            showAlert(getString(R.string.no_port));
            return false;
        }

        // Editing replaces the entry at selectedIndex; otherwise the site goes to AddDVR.
        if(selectedIndex >= 0)
            mDvrSiteList.ModifyDVR(site, selectedIndex, this);
        else
            mDvrSiteList.AddDVR(site, this);

        return true ;
    }

    private void showAlert(String msg) {
        AlertDialog.Builder builder = RappManager.makeAlert(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.yes, null);
        builder.show();
    }

    /**
     * Accepts an insertion only when the whole inserted text is letters, digits or dots; any other
     * text drops the entire insertion, so pasting "a b" adds nothing. Returning null keeps the
     * text as typed. For a deletion the source is empty and fails the pattern, and returning "" is
     * the same as the deletion.
     */
    protected InputFilter filterAlphaNum = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[a-zA-Z0-9.]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            }
            return null;
        }
    };

    /**
     * Uses the same rule as filterAlphaNum but allows only digits and dots, so "192.168" passes
     * and "1a" is dropped whole.
     */
    protected InputFilter filterAlphaNum2 = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[0-9.]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            }
            return null;
        }
    };
}
