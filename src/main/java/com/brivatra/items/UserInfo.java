package com.brivatra.items;

import org.json.JSONObject;

/**
 * The signed-in student: profile of the school API plus the credentials typed at sign-in.
 */
public class UserInfo {
    public int id;
    public String name;
    public String groupTitle;
    public long registerDate;                  // epoch milliseconds
    public long lastvisitDate;                 // epoch milliseconds

    public JSONObject groups;                  // group name -> group id
    public int groupCount;
    public int teacher_group_id;

    public String globaltalk_URL;              // classroom server's record API
    public String globaltalk_key;
    public String globaltalk_domain;
    public String globaltalk_id;
    public String globaltalk_password;

    public String userName;
    public String userPassword;
}
