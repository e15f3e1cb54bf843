package com.ObviMex.rinfra;

/**
 * A row of a subscriber's user list, filled by RInfraCommon.loadUserList.
 */
public class RInfraUserList {
    public static class UserItem {
        public String userName;
        public String userID;
    }
}
