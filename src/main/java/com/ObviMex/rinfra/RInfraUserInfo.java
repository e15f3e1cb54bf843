package com.ObviMex.rinfra;

/**
 * A device row of the add/edit-user form, filled by RInfraCommon.loadUserDvrList. The checked rows
 * are the devices sent with requestAddUser and requestUpdateUser.
 */
public class RInfraUserInfo {
    public static class DvrItem {
        public String dvrMac;
        public String dvrIP;
        public String dvrName;
        public boolean isChecked = false;
    }
}
