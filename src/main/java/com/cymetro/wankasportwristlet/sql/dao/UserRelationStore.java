/*
 * Keeps the user_relation table of the database returned by DeliverDatabase.getDb(). Each row
 * links a userid to a friendid under a numeric type, and most reads and writes are limited to the
 * logged-in user from App.getLoginUserId(). Incoming user lists enter through processMessages,
 * which hands each UserInfo to handleMessage. That method picks insertMessageRelation or
 * insertFullRelation from the user's relation status and stores the user itself through
 * UserInfoDao. Readers such as loadMessages and loadFriendList turn relation rows back into
 * UserInfo objects by looking the friend ids up in UserInfoDao. Inserts made with insertOrThrow
 * catch and log the SQLException, so a rejected row does not stop the caller.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.GroupOrActivity;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户关系表
 */
public class UserRelationStore {

    /**
     * 更新验证信息
     * @param userId
     * @param signature
     */
    private static void updateMessageId(String userId, String signature){

        ContentValues cv = new ContentValues();
        cv.put("messageid",signature);

        // The where clause has no type term, so every relation row between the logged-in user and
        // userId gets the new messageid, not only the type 3 row that handleMessage has just
        // inserted.
        DeliverDatabase.getDb().update("user_relation", cv, "userid = ? and friendid = ?", new String[]{App.getLoginUserId(), userId});

    }

    /**
     * 查询某个关系信息的验证信息
     * @param friendId
     * @return
     */
    public static String findMessageId(String friendId){
        // Only type 3 rows of the logged-in user are read. If several match, the first row
        // returned wins, and the result is null when none match or when the column holds null.
        Cursor cursor = DeliverDatabase.getDb().rawQuery("select messageid from user_relation where userid = ? and friendid = ? and type = ?",new String[]{App.getLoginUserId(),friendId,"3"});
        String messageId = null;
        if(cursor.moveToNext()){
            int colIndex = cursor.getColumnIndex("messageid");
            messageId = cursor.getString(colIndex);
        }
        cursor.close();
        return messageId;
    }


    /**
     * 插入关系到数据库中
     * @param friendId
     * @param type
     */
    public static void insertRelation(String friendId,int type) {

        // Unlike the other insert helpers, this uses plain insert, which reports failure through
        // its return value rather than an exception. It also stores an empty string rather than a
        // time in updatetime.
        ContentValues cv = new ContentValues();

        cv.put("userid", App.getLoginUserId());
        cv.put("friendid", friendId);
        cv.put("updatetime", "");
        cv.put("type", type);
        cv.put("belongtoid", App.getLoginUserId());

        DeliverDatabase.getDb().insert("user_relation", null, cv);


    }

    /**
     * 已是好友的用户把关系状态设为0
     * @param infos
     */
    public static void clearUnreadFlags(List<UserInfo> infos){
        // Runs one hasFriendRelation query per user and changes only the in-memory objects: a user
        // with a type 0 row gets status 0, and every other user keeps its status. For a list of
        // three users where only the second has such a row, only the second is changed.
        for (UserInfo info : infos){
            if(hasFriendRelation(info)){
                info.setRelationStatus(0);
            }
        }
    }

    /**
     * 插入消息关系到本地
     * @param user
     */
    public static void insertMessageRelation(UserInfo user,int type){
        String id = user.getUserId();
        // A user with a null id is skipped without any row or log line.
        if( id == null){
            return;
        }
        ContentValues cv = new ContentValues();

        cv.put("userid", App.getLoginUserId());
        cv.put("friendid", user.getUserId());
        cv.put("updatetime", user.getModifiedTime());
        cv.put("type", type);
        cv.put("belongtoid", App.getLoginUserId());
        // New rows start unread. A type 3 row inserted here adds one to countUnreadMessages until
        // markReadByFriend changes its isreaded value.
        cv.put("isreaded",0);

        try {
            // insertOrThrow, unlike insert, raises SQLException when the insert fails, which is
            // what makes the catch below reachable.
            DeliverDatabase.getDb().insertOrThrow("user_relation", null, cv);
        } catch (SQLException e){
            Log.e("sql","该关系已存在:"+App.getInstance().getUserInfo().getNick()+" >>"+user.getNick()+" :"+type);
        }

    }

    /**
     * 插入全部关系信息
     * @param user
     */
    public static void insertFullRelation(UserInfo user,String groupId,int type){
        // Unlike insertMessageRelation, the userid column here holds groupId. The logged-in user
        // appears only in belongtoid and, depending on type, in friendid or groupid_init.
        String id = user.getUserId();
        if( id == null){
            return;
        }
        ContentValues cv = new ContentValues();
        //userid = 圈子
        cv.put("userid", groupId);
        //基本信息
        switch (type) {
            // Types 9 and 6 give the row the shape updateOrDeleteType matches (userid = group,
            // friendid = logged-in user), and types 7 and 4 give the shape hasRelationOfTypes
            // counts. A type outside these six matches no case, leaving friendid and groupid_init
            // unset. Example: type 5 for user "A" while "B" is logged in stores friendid A and
            // groupid_init B.
            case 9:
            case 6:
                //当前用户在FRIENDID,对方ID在GROUPID_INIT
                cv.put("friendid", App.getLoginUserId());
                cv.put("groupid_init", id);
                break;
            case 8:
            case 5:
                //对方ID在FRIENDID,当前用户在GROUPID_INIT
                cv.put("friendid", id);
                cv.put("groupid_init", App.getLoginUserId());
                break;
            case 7:
            case 4:
                //对方ID在FRIENDID
                cv.put("friendid", id);
                break;
        }

        cv.put("updatetime", user.getModifiedTime());
        cv.put("type", type);
        cv.put("belongtoid", App.getLoginUserId());
        //附加信息
        //验证信息
        cv.put("messageid",user.getSignature());
        // messageid and content1 are filled only by this insert path; insertMessageRelation leaves
        // them unset.
        cv.put("content1",user.getContent());

        try {
            DeliverDatabase.getDb().insertOrThrow("user_relation", null, cv);
        } catch (SQLException e){
            Log.e("sql","该关系已存在:"+App.getInstance().getUserInfo().getNick()+" >>"+groupId+">>"+user.getNick()+" :"+type);
        }
    }

    /**
     * 将信息经过处理保存到数据库中
     *
     * @param users
     */
    public static void processMessages(List<UserInfo> users,Object ...params) {
        // The same params array goes to every user, so params[0] is read as verification text for
        // status 3 users and as a group id for statuses 4 to 9. One call should therefore carry
        // users whose statuses agree with its params.
        for(int i=0;i<users.size();i++){
            UserInfo user = users.get(i);
            handleMessage(user,params);
        }
    }

    /**
     * 为当前用户插入与各群的关系
     * @param groups
     * @param params
     */
    public static void processRequests(ArrayList<GroupOrActivity> groups,Object ...params){
        for(int i=0;i<groups.size();i++){
            GroupOrActivity group = groups.get(i);
            // params[0] must be an Integer, because the cast unboxes it. A missing or differently
            // typed value throws on the first group, so no row is written.
            int type = (int) params[0];
            // Each row is for the logged-in user's own UserInfo, with the group id in userid. If
            // that user has a null id, insertFullRelation returns and nothing is stored.
            insertFullRelation(App.getInstance().getUserInfo(),group.getId(),type);
        }
    }

    /**
     * 判断是否已经是好友
     * @param user
     * @return
     */
    private static boolean hasFriendRelation(UserInfo user){
        // Only the existence of a row matters: a type 0 row from the logged-in user to this user
        // id makes the result true.
        Cursor cursor = DeliverDatabase.getDb().rawQuery("select * from user_relation where userid = ? and type = 0 and friendid = ?",
                new String[]{App.getLoginUserId(),user.getUserId()});
        boolean exists = cursor.moveToNext();
        cursor.close();
        return exists;
    }




    /**
     * 处理来信息
     *
     * @param user
     * @param params
     */
    public static void handleMessage(UserInfo user, Object... params) {
        // Everything runs inside one try, so a wrong or missing params entry or a database error
        // is printed and this user is skipped while processMessages goes on with the next. Status
        // 0 saves the user before inserting its type 0 row, and statuses 5 and 8 insert a row
        // without saving the user. A status outside 0, 3 and 4 to 9 does nothing.
        try {
            //处理信息
            if (user.getRelationStatus() == 0) {
                //添加好友信息
                UserInfoDao.save(user);
                // 插入关系
                insertMessageRelation(user, 0);

            } else if (user.getRelationStatus() == 3) {
                //验证信息
                String apply = (String) params[0];
                //插入关系
                insertMessageRelation(user,3);
                // The type 3 row is inserted before updateMessageId runs, so the update finds a
                // row. If the row already existed, the insert is only logged and the update still
                // replaces its messageid.
                UserInfoDao.save(user);

                //更新关系表中的验证信息
                updateMessageId(user.getUserId(), apply);
            } else if(user.getRelationStatus() == 7 || user.getRelationStatus() == 4){
                // For statuses 4 to 9, params[0] must be the group id as a String; otherwise the
                // cast throws and the outer catch skips this user.
                String groupId = (String) params[0];
                insertFullRelation(user,groupId,user.getRelationStatus());
                //更新缓存信息
                UserInfoDao.save(user);

            } else if(user.getRelationStatus() == 5 || user.getRelationStatus() == 8){
                String groupId = (String) params[0];
                insertFullRelation(user,groupId,user.getRelationStatus());

            } else if(user.getRelationStatus() == 9 || user.getRelationStatus() == 6){
                String groupId = (String) params[0];
                // Here params needs at least two entries. With only one, reading params[1] throws
                // before insertFullRelation runs, and the user is skipped.
                String apply = (String) params[1];
                insertFullRelation(user,groupId,user.getRelationStatus());

                UserInfoDao.save(user);



            }
        } catch (Exception e){
            // The caller gets no sign of the failure beyond the printed stack trace.
            e.printStackTrace();
        }
    }

    /**
     * 将验证信息保存到数据库中
     *
     * @param content
     * @param phone
     */
    public static void updateContent2(String content, String phone) {
        ContentValues cv = new ContentValues();
        cv.put("content2", content);

        // The where clause has no userid term, so type 2 rows for this friendid are updated
        // whichever user they belong to.
        DeliverDatabase.getDb().update("user_relation", cv, " friendid = ? and type = ?", new String[]{phone,"2"});
    }

    /**
     * 查询某人的验证信息
     * @param phone
     * @return
     */
    public static String findContent2(String phone){

        String s = null;
        //数据库查询
        Cursor ca = DeliverDatabase.getDb().rawQuery("select content2 from user_relation where  friendid = ? and type = ?", new String[]{phone, "2"});
        if(ca.moveToNext()){
            s = ca.getString(0);
        }
        ca.close();

        return s;
    }



    /**
     * 根据手机号设置已读状态
     *
     * @param
     * @param phone
     */
    public static long markReadByFriend(int flag, String phone) {

        ContentValues values = new ContentValues();
        //修改ISREADED字段
        values.put("isreaded", flag);

        //修改数据库
        long x = DeliverDatabase.getDb().update("user_relation", values, " friendid = ? and type in (?,?)", new String[]{phone,"3","2"});

        return x;
    }

    /**
     * 计算未读数量
     *
     * @return
     */
    public static int countUnreadMessages() {


        //查询数据库
        int num = 0;
        // count(*) always yields exactly one row, so num becomes the count, which is 0 when
        // nothing matches. Only type 3 rows are counted, even though markReadByFriend also changes
        // type 2 rows.
        Cursor cursor = DeliverDatabase.getDb().rawQuery("select count(*) from user_relation where userid = ? and type =? and isreaded = ?", new String[]{App.getLoginUserId(), "3", "0"});
        if (cursor.moveToNext()) {
            num = cursor.getInt(0);
        }

        cursor.close();
        return num;

    }

    /**
     * 加载信息列表
     *
     * @return
     */
    public static ArrayList<UserInfo> loadMessages() {


        // Types 1, 2 and 3 each build a UserInfo differently: type 1 keeps friendid as a phone,
        // while types 2 and 3 treat it as a user id and swap in the stored UserInfo when one
        // exists. Example: a type 2 row with friendid "x" and no stored user yields a new UserInfo
        // with id x, status 2 and content2 as nick. The query has no ORDER BY, so list order is
        // whatever SQLite returns.
        Cursor cursor = DeliverDatabase.getDb().rawQuery("select * from user_relation where userid = ? and type in (?,?,?)", new String[]{App.getLoginUserId(), "3", "2","1"});

        //解析

        ArrayList<UserInfo> messages = new ArrayList<>();
        while (cursor.moveToNext()) {

            //从关系表中读取类型
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            UserInfo user = new UserInfo();
            String phone = cursor.getString(cursor.getColumnIndex("friendid"));
            if(type == 1) {
                user.setPhone(phone);
                user.setRelationStatus(type);
            } else if(type ==2 || type ==3){
                user.setUserId(phone);
                user.setRelationStatus(type);
                if(UserInfoDao.existsById(phone)){

                    user = UserInfoDao.findById(phone);
                    // The stored record carries its own relation status, so the row's type is set
                    // again after the object is replaced.
                    user.setRelationStatus(type);
                }


                if(type == 2) {

                    // After a replacement the id comes from the stored record, which was looked up
                    // by the same friendid.
                    String content2 = findContent2(user.getUserId());
                    user.setNick(content2);
                }

            }
            messages.add(user);
        }


        cursor.close();

        return messages;
    }

    /**
     * 获取好友列表
     *
     * @return
     */
    public static ArrayList<UserInfo> loadFriendList() {

        Log.d("rd62","获取好友列表数开始");
        // Each type 0 row of the logged-in user becomes one list entry from UserInfoDao.findById.
        // The local variable colIndex holds the friend id, not a column index.
        Cursor cursor = DeliverDatabase.getDb().rawQuery("select * from user_relation where userid = ? and type = 0", new String[]{App.getLoginUserId()});

        ArrayList<UserInfo> infos = new ArrayList<UserInfo>();
        while (cursor.moveToNext()) {
            String colIndex = cursor.getString(cursor.getColumnIndex("friendid"));
            UserInfo info = UserInfoDao.findById(colIndex);
            infos.add(info);
        }

        cursor.close();
        Log.d("rd62","获取好友列表数量："+infos.size());
        return infos;
    }


    /**
     * 插入联系人到活动邀请圈子信息中，注意区分type 11
     *
     * @param eventId  活动ID
     * @param phone
     */
    public static void insertGroupInvite(String eventId, String phone) {

        ContentValues cv = new ContentValues();

        // userid holds the event id, so these type 11 rows are keyed by event rather than by user;
        // belongtoid records the logged-in user.
        cv.put("userid", eventId);
        cv.put("friendid", phone);
        cv.put("belongtoid", App.getLoginUserId());
        cv.put("type", 11);

        try {
            // SQLite uses the second argument only when the values are empty, which cannot happen
            // here since four columns are set.
            DeliverDatabase.getDb().insertOrThrow("user_relation", "type", cv);
        } catch (SQLException e){
            Log.e("sql","已存在活动邀请圈子的关系："+eventId+":"+phone);
        }
    }

    /**
     * 是否存在关系
     * @param id
     * @param type
     * @return
     */
    public static boolean hasRelation(String id,int type){
        boolean hasRelation;
        // Not limited to the logged-in user: any row with this friendid and type, under any
        // userid, makes the result true.
        Cursor cursor = DeliverDatabase.getDb().rawQuery("select * from user_relation where friendid = ? and type = ?",new String[]{id,String.valueOf(type)});
        hasRelation = cursor.moveToNext();
        cursor.close();
        return hasRelation;
    }

    /**
     * 删除关系
     * @param friendId
     * @param type
     */
    public static void deleteRelation(String friendId,int type){
        // Removes matching rows under every userid; the type is bound as its decimal string.
        DeliverDatabase.getDb().delete("user_relation","friendid=? and type=?",new String[]{friendId,type+""});
    }

    public static void deleteFriendRelation(String userId, String friendId) {
        // Removes every type of row between the two ids.
        DeliverDatabase.getDb().delete("user_relation","userid=? and friendid=?",new String[]{userId,friendId});
    }

    /**
     * 修改或删除类型为9、6的关系
     * @param groupId
     * @param type
     */
    public static void updateOrDeleteType(String groupId,int type,boolean isUpdate){

        // Both branches touch only type 9 and 6 rows of this group whose friendid is the logged-in
        // user, the shape insertFullRelation writes for those types. When isUpdate is true their
        // type is changed to the given value; when false they are deleted.
        if(isUpdate){
            ContentValues cv = new ContentValues();
            cv.put("type",type);
            DeliverDatabase.getDb().update("user_relation", cv, "userid = ? and friendid = ? and type in (?,?)", new String[]{groupId, App.getLoginUserId(), "9", "6"});
        } else {
            DeliverDatabase.getDb().delete("user_relation", "userid = ? and friendid = ? and type in (?,?)", new String[]{groupId, App.getLoginUserId(), "9", "6"});
        }
    }

    /**
     * 是否有申请或者邀请关系
     * @param friendId
     * @param activityId
     * @return
     */
    public static boolean hasRelationOfTypes(String friendId, String activityId){
        boolean flag = false;
        // The first argument is matched against userid, where insertFullRelation stores the group
        // id. The second is matched against friendid, where it stores the other user's id for
        // types 7 and 4.
        Cursor c = DeliverDatabase.getDb().rawQuery("select count(*) from user_relation where userid = ? and friendid = ? and type in (?,?)",new String[]{friendId,activityId,"7","4"});
        if(c.moveToFirst()){
            int count = c.getInt(0);
            if(count>0){
                flag = true;
            }
        }

        c.close();

        return flag;

    }

    /**
     * Deletes the stored UserInfo of every type 0 friend first, and then the type 0 rows. The
     * order matters because the friend ids come from those rows, and deleting the rows first would
     * leave no ids to look up. Any exception is printed and the remaining steps are skipped.
     */
    public static void removeAllFriends() {


        try {

            //获取好友信息
            Cursor c = DeliverDatabase.getDb().rawQuery("select friendid from user_relation where userid = ? and type =?", new String[]{App.getLoginUserId(), "0"});

            while (c.moveToNext()) {
                final String id = c.getString(0);
                //删除用户表里的朋友信息
                UserInfoDao.deleteById(id);
            }
            //删除本地好友关系 好友类型为0
            c.close();
            DeliverDatabase.getDb().delete("user_relation", " type = ? and userid = ?", new String[]{"0", App.getLoginUserId()});

        } catch (Exception e){
            e.printStackTrace();
        }


    }

}
