/*
 * Defines the schema as an ordered list of SQL scripts keyed by consecutive version numbers
 * starting at 0; each key is the version DbTablesCreate writes to sysVersion once that script has
 * run. getTables fills one static LinkedHashMap and returns it, and since insertion order equals
 * key order, callers iterate scripts in ascending version. Because applied versions are compared
 * by key, scripts may only be appended: inserting or removing one shifts every later key and makes
 * existing databases skip or repeat scripts.
 */
package com.torvero.yst.db;

import java.util.LinkedHashMap;

/**
 * @description 初始化表结构，所有表定义在此
 */
public class Yst_InitAllTables {
    
    /**
     * Shared across calls; refilling it with the same keys replaces the values, so it keeps 50
     * entries.
     */
    private final static LinkedHashMap<Integer, String> tables = new LinkedHashMap<Integer, String>();
    
    public static LinkedHashMap<Integer, String> getTables() {

        // Each put takes the current value and then increments it, so the first script gets key 0
        // and the last one 49.
        int versionNo = 0;

        // Keys 0 to 2 create the version table, a unique index on its name and its one row
        // starting at version 0; the later Update statements set versionNo on every row of this
        // table.
        tables.put(versionNo++,
                "Create Table sysVersion(_id INTEGER not null primary key , name NVarchar(200) , versionNo Int , modifyDate DateTime )");
        tables.put(versionNo++,
                "Create unique index uk_sysVersion on sysVersion(name)");
        tables.put(versionNo++,
                "Insert Into sysVersion(name,versionNo) Values('2014-09-01','0')");

        tables.put(versionNo++,
                "Create Table sysParam(key NVarchar(200) not null primary key , value NVarchar(200) , modifyDate DateTime )");
        
        tables.put(versionNo++,
                "Create Table ImagesSendList(_id INTEGER not null primary key , fileName varchar(200) , sendOk int , sendTimes int , modifyDate DateTime )");
        tables.put(versionNo++,
                "Create unique index uk_ImagesSendList on ImagesSendList(fileName)");
        
        // Keys 6 to 8: chat messages, unique per myUID and msgId so the same message cannot be
        // stored twice for one user, plus a lookup index on user, type and both parties.
        tables.put(versionNo++,
                "Create Table ChatMsgList(_id INTEGER not null primary key , myUID Varchar(200), msgId Varchar(200), type int , sendUser Varchar(200) , recUser  Varchar(200) , message varchar(200) , imgSoundType int, sendOK int, hasRec int, hasRead int, diffTime int, soundTime int, sumTime int default 0, modifyDate DateTime )");
        tables.put(versionNo++,
                "Create unique index ind_ChatMsgList_msgid on ChatMsgList(myUID,msgId)");
        tables.put(versionNo++,
                "Create index ind_ChatMsgList on ChatMsgList(myUID,type,sendUser,recUser)");
        
        // Keys 9 to 11: ServiceUsers rows are unique both on (myUID, opID) and on (myUID,
        // openfireId).
        tables.put(versionNo++,
                "Create Table ServiceUsers(_id INTEGER not null primary key , myUID Varchar(200), opID int, openfireId Varchar(200), name Varchar(200), userPhoto Varchar(200), tell Varchar(200), lastMsg Varchar(200), lastMsgDate DateTime, msgCnt int default 0, online int, position Varchar(200), modifyDate DateTime )");
        tables.put(versionNo++,
                "Create unique index ind_ServiceUsers_id on ServiceUsers(myUID,opID)");
        tables.put(versionNo++,
                "Create unique index ind_ServiceUsers_openfireId on ServiceUsers(myUID,openfireId)");
        
        tables.put(versionNo++,
                "Create Table ServiceUsers_bak(_id INTEGER not null primary key , myUID Varchar(200), opID int, openfireId Varchar(200), name Varchar(200), userPhoto Varchar(200), tell Varchar(200), position Varchar(200), lastMsg Varchar(200), lastMsgDate DateTime, msgCnt int default 0, online int, sumTime int, modifyDate DateTime )");
        tables.put(versionNo++,
                "Create unique index ind_ServiceUsers_bak_id on ServiceUsers(myUID,opID)");
        tables.put(versionNo++,
                "Create unique index ind_ServiceUsers_bak_openfireId on ServiceUsers(myUID,openfireId)");
        
        
        tables.put(versionNo++,
                "Create Table UserInfo(_id INTEGER not null primary key , myUID Varchar(200), opID int, openfireId Varchar(200), name Varchar(200), userPhoto Varchar(200), tell Varchar(200), position Varchar(200), qq Varchar(200), email Varchar(200), otherText Varchar(200), modifyDate DateTime )");
        tables.put(versionNo++,
                "Create unique index ind_UserInfo_openfireId on UserInfo(myUID,openfireId)");
        
        
        // Keys 17, 24 and 25 create standalone tables with no index.
        tables.put(versionNo++,
                "Create Table AppConn(_id INTEGER not null primary key , inTime  DateTime, outTime DateTime, diffSecond int , location Varchar(200) , modifyDate DateTime)");
        
        // Keys 18 to 23: goods records and the global and per-goods rules, each indexed with myUID
        // first.
        tables.put(versionNo++,
                "Create Table GoodsInfo(_id INTEGER not null primary key , myUID  Varchar(200), pId int, goodsId Varchar(200) , goodsTitle Varchar(200) , goodsPrice Varchar(200) , goodsImg Varchar(200) , firstTime DateTime , lastTime DateTime , inTime DateTime , outTime DateTime , diffSecond int , sumSecond int , sumTimes int , modifyDate DateTime )");
        tables.put(versionNo++,
                "Create index ind_GoodsInfo on GoodsInfo(myUID,pId)");
        
        
        tables.put(versionNo++,
                "Create Table globalGoodsRule(_id INTEGER not null primary key , myUID  Varchar(200), time int, num  int, img  Varchar(20), text Varchar(20), modifyDate DateTime )");
        tables.put(versionNo++,
                "Create index ind_globalGoodsRule on globalGoodsRule(myUID,time,num)");
        
        
        tables.put(versionNo++,
                "Create Table goodsRule(_id INTEGER not null primary key , myUID  Varchar(200), goodsId Varchar(200) , time int, num  int, img  Varchar(20), text Varchar(20), modifyDate DateTime )");
        tables.put(versionNo++,
                "Create index ind_goodsRule on goodsRule(myUID,goodsId)");
        
        tables.put(versionNo++,
                "Create Table LocalInfo(_id INTEGER not null primary key , lat Varchar(200) , lng Varchar(200) , time bigint , addr Varchar(200) , modifyDate DateTime)");
        
        
        tables.put(versionNo++,
                "Create Table AppStartInfo(_id INTEGER not null primary key , inTime  DateTime, outTime DateTime, diffSecond int , modifyDate DateTime)");
        
        
        // Keys 26 to 28 add columns to tables from keys 20, 22 and 6; an ALTER must come after its
        // table's Create, which the ascending key order guarantees.
        tables.put(versionNo++, "alter table globalGoodsRule add column position int ");
        tables.put(versionNo++, "alter table goodsRule add column position int ");
        
        tables.put(versionNo++, "alter table ChatMsgList add column isGoods int ");
        
        // Keys 29 to 32 and 34 create help and work tables with no index.
        tables.put(versionNo++,
                "Create Table helpTitle(_id INTEGER not null primary key , title  Varchar(200) , modifyDate DateTime)");
        
        tables.put(versionNo++,
                "Create Table helpDtl(_id INTEGER not null primary key , pid int, id int, title    Varchar(200) , content  Varchar(200) , classid  Varchar(200) , modifyDate DateTime)");
        
        tables.put(versionNo++,
                "Create Table workList(_id INTEGER not null primary key , id int, title    Varchar(200) , content  Varchar(200) , aid  Varchar(200) , tel  Varchar(200) , email  Varchar(200) , state int , modifyDate DateTime)");
        
        tables.put(versionNo++,
                "Create Table workReply(_id INTEGER not null primary key , pid int, id int, content  Varchar(200) , ctime    DateTime , modifyDate DateTime)");
        // Key 33 extends workReply right after its Create at key 32; key 35 does the same for
        // workList from key 31.
        tables.put(versionNo++, "alter table workReply add column hasRead int ");
        
        tables.put(versionNo++,
                "Create Table workYesNoCnt(_id INTEGER not null primary key , yes int, no int, modifyDate DateTime)");
        
        tables.put(versionNo++, "alter table workList add column new int ");
        
        // Keys 36 to 38 create ChatUsersList and two indexes, which keys 39 and 40 then drop, so a
        // database that ran all five ends with the table but neither index.
        tables.put(versionNo++,
                "Create Table ChatUsersList(_id INTEGER not null primary key , myUID Varchar(200), opID int, openfireId Varchar(200), name Varchar(200), userPhoto Varchar(200), tell Varchar(200), lastMsg Varchar(200), lastMsgDate DateTime, msgCnt int default 0, online int, position Varchar(200), modifyDate DateTime )");
        
        tables.put(versionNo++,
                "Create index ind_ChatUsersList_id on ChatUsersList(myUID,opID)");
        tables.put(versionNo++,
                "Create unique index ind_ChatUsersList_openfireId on ChatUsersList(myUID,openfireId)");
        
        tables.put(versionNo++,
                "DROP index ind_ChatUsersList_id");
        tables.put(versionNo++,
                "DROP index ind_ChatUsersList_openfireId");
        

        // Keys 41 to 44 add columns to ChatMsgList and ChatUsersList; in SQLite an ALTER that adds
        // an existing column fails, which stops createNewSql at that key.
        tables.put(versionNo++, "alter table ChatMsgList add column fromMD5User Varchar(200) ");      
        tables.put(versionNo++, "alter table ChatMsgList add column toMD5User Varchar(200) ");
        
        tables.put(versionNo++, "alter table ChatUsersList add column myMD5ID Varchar(200) ");
        
        tables.put(versionNo++, "alter table ChatUsersList add column hasDelete int ");
        
        // Key 45 adds setTop and key 46 sets it to 0 on rows already present, since the new column
        // is NULL for them.
        tables.put(versionNo++, "alter table ChatUsersList add column setTop int ");
        tables.put(versionNo++, "update ChatUsersList set setTop=0 ");
        
        // Keys 47 to 49, the newest, extend ServiceUsers; a new script goes after key 49 and gets
        // key 50.
        tables.put(versionNo++, "alter table ServiceUsers add column helloText text");
        tables.put(versionNo++, "alter table ServiceUsers add column o_r_first text");
        tables.put(versionNo++, "alter table ServiceUsers add column o_r_mode int");

        return tables;

    }

}
