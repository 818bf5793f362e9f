/*
 * Plain holder with one public String field per AD_JOIN_HISTORY column, filled and read by
 * AdJoinHistoryService; even age and the "N"/"Y" completion flag are strings.
 */
package com.jaltabex.ad.android.entity;

public class AdJoinHistory {

    public String  rid;
    public String  packageName;
    public String  userId;
    public String  jaltabexUserId;
    public String  gender;
    public String  age;
    public String  ipAddress;
    public String  adid;
    public String  ga;
    public String  modelName;
    public String  osVersion;
    public String  carrier;
    public String  completeYn;
    public String  widevineId;
    public String  levelInfo;


}
