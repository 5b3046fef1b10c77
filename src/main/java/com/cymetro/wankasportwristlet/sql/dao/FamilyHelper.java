/*
 * Manages the logged-in user's family: a FamilyDao row (GroupInfo) plus member-map rows (GpsPoint)
 * that MemberStore resolves into FamilyMember objects. getCurrentFamily creates a default family
 * and its visitor on first use, so the other methods always have a family to work from.
 * saveFamilyChange compares an incoming family with the stored one. A different uid clears
 * members, weights and the scale screen. The same uid with a larger update count N pushes the
 * member list to the band. It then broadcasts ACTION_FAMILY_CHANGE. importFamilyJson rebuilds the
 * members from a server JSON payload and saves with a forced broadcast.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.Intent;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.ElectronicScaleActivity;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.sql.greendao.FamilyDao;
import com.cymetro.wankasportwristlet.sql.greendao.GpsPoint;
import com.cymetro.wankasportwristlet.sql.greendao.GroupInfo;
import com.cymetro.wankasportwristlet.sql.greendao.FamilyMemberMapDao;
import com.cymetro.wankasportwristlet.sql.greendao.UserProfile;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyHelper {

    private static FamilyDao getFamilyDao(){
        return DeliverDatabase.getDaoSession().getFamilyDao();
    }

    private static FamilyMemberMapDao getMemberMapDao(){
        return DeliverDatabase.getDaoSession().getFamilyMemberMapDao();
    }

    public static GroupInfo getCurrentFamily() {
        // Only the first family of the login is used. With no row, a default family is inserted
        // and a visitor member is created for its uid, so calling this has a write side effect on
        // first use.
        List<GroupInfo> list = getFamilyDao().queryBuilder().where(FamilyDao.Properties.LoginId.eq(App.getLoginUserId())).list();
        GroupInfo family = null;
        if(list!=null && list.size()>0){
            family = list.get(0);
        }else{
            family = createDefaultFamily();
            createVisitor(family.getUid());
        }
        return family;
    }

    public static void deleteFamily(String loginId){
        getFamilyDao().queryBuilder().where(FamilyDao.Properties.LoginId.eq(loginId)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public static List<FamilyMember> loadMembers(){
        List<FamilyMember> result = new ArrayList<>();

        GroupInfo currentFamily = FamilyHelper.getCurrentFamily();
        if(currentFamily != null) {
            int familyId = currentFamily.getUid();

            // Member-map rows are scoped to both the current login and the current family.
            List<GpsPoint> memberMapList = getMemberMapDao().queryBuilder().where(
                    FamilyMemberMapDao.Properties.loginId.eq(App.getLoginUserId()),
                    FamilyMemberMapDao.Properties.familyId.eq(familyId)
            ).list();

            for (int i = 0; i < memberMapList.size(); i++) {
                GpsPoint memberMapTable = memberMapList.get(i);
                FamilyMember member = null;
                // Type 0 is resolved through findDeviceMember and type 1 through findNormalMember.
                // Any other type, or an id with no stored record, leaves member null and the row
                // is skipped.
                switch (memberMapTable.getMemberType()) {
                    case 0:
                        //wk的人
                        UserInfo info = MemberStore.findDeviceMember(memberMapTable.getMemberId());
                        if (info != null) {
                            FamilyMember.ProfileMember deviceMember = new FamilyMember.ProfileMember(info, memberMapTable);
                            member = deviceMember;
                        }
                        break;
                    case 1:
                        //非wk的人
                        UserProfile profileTable = MemberStore.findNormalMember(memberMapTable.getMemberId());
                        if (profileTable != null) {
                            FamilyMember.RecordMember normalMember = new FamilyMember.RecordMember(profileTable, memberMapTable);
                            member = normalMember;
                        }
                        break;
                }
                if(member!=null) {
                    // Visitors are kept in storage but left out of this list.
                    if (!member.isVisitor()) {
                        result.add(member);
                    }
                }
            }
        }
        return result;
    }

    public static long saveFamily(GroupInfo familyTable) {
       // Member sync to the device is enabled, and the broadcast is not forced.
       return saveFamilyChange(familyTable,true,false);
    }

    public static long saveFamilyChange(GroupInfo familyTable, boolean syncMember,boolean forse) {
        // The stored family must be read before the save below, since the comparisons need the old
        // uid, update count N and name.
        GroupInfo currentFamily = FamilyHelper.getCurrentFamily();
        LogHelper.pp("比对N值：","old:" + currentFamily.getUid() + ":" + currentFamily.getUpdateN(),"new:" +  familyTable.getUid() + ":" + familyTable.getUpdateN());
        //先删除人员
        if (!currentFamily.getUid().equals(familyTable.getUid())) {
            //现在选择的和之前的不一样
            ElectronicScaleActivity.reset();
            removeMembers(currentFamily.getUid());
            WeightDao.clearAll();
        }else {
            //ID一样 看看N值
            if(familyTable.getUpdateN()> currentFamily.getUpdateN() && syncMember){
                //N 变大 才需要发送人员列表
                BleManager.getInstance().getDeviceSender().sendUserList(MemberStore.getAllMembers());
            }
        }

        // Writing the new family must come after the comparisons, because they read the stored
        // copy through getCurrentFamily. For example, with a stored uid 7 and N 3, an incoming uid
        // 7 and N 4 sends the user list and broadcasts, while an incoming N 3 with the same name
        // does neither.
        long result = getFamilyDao().insertOrReplace(familyTable);
        // Listeners are notified when forse is set or when the uid, update count N or name differs
        // from the stored family.
        if(forse ||  !(currentFamily.getUid().equals(familyTable.getUid())
                && currentFamily.getUpdateN().equals(familyTable.getUpdateN())
                && currentFamily.getName().equals(familyTable.getName()))) {
            App.getInstance().sendBroadcast(new Intent("ACTION_FAMILY_CHANGE"));
        }
        return result;
    }

    public static GroupInfo createDefaultFamily() {
        GroupInfo familyTable = new GroupInfo(null, App.getLoginUserId(), 0, App.getInstance().getString(R.string.default_family), App.getLoginUserId(), 0, new Date(), App.getInstance().getString(R.string.my_default_family), "", new Date());
        // The null id lets greenDAO assign the row key on insert.
        getFamilyDao().insertOrReplace(familyTable);

        return familyTable;
    }

    public static FamilyMember createVisitor(int visitorId) {
        FamilyMember.RecordMember result = null;
        // The visitor is saved through MemberStore as a record member of the given family.
        GpsPoint memberMapTable = new GpsPoint(null, App.getLoginUserId(),1,0,visitorId,new Date(),App.getInstance().getString(R.string.visitor),51f,49f);

        UserProfile profileTable = new UserProfile(null, App.getLoginUserId(), 0, "", "1991-11-24", 170f, 50f, 0,"ipcjs");
        result = new FamilyMember.RecordMember(profileTable, memberMapTable);

        MemberStore.saveMember(result);
        return result;
    }

    //移除除游客外的所有人员
    public static void removeMembers(final int familyId) {
        // The memberId notEq(0) condition is what keeps those rows. The delete is limited to the
        // current login and the given family.
        getMemberMapDao().queryBuilder().where(
                FamilyMemberMapDao.Properties.loginId.eq(App.getLoginUserId()),
                FamilyMemberMapDao.Properties.familyId.eq(familyId),
                FamilyMemberMapDao.Properties.memberId.notEq(0)
        ).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public static class FamilyMemberMatcher {
        private final List<FamilyMember> members;

        public FamilyMemberMatcher() {
            // Members are captured once at construction, so changes saved later are not seen by
            // this matcher.
            members = FamilyHelper.loadMembers();
        }

        public boolean containsMember(String userId) {
            // The string id must parse as an integer, or Integer.valueOf throws
            // NumberFormatException. Only type 0 members are matched.
            return matchesMember(0, Integer.valueOf(userId));
        }

        public boolean matchesMember(int userType, int userId) {
            // Linear scan that matches on both type and id.
            for (FamilyMember member : members) {
                if (userType == member.getUserType() && userId == member.getUserId()) {
                    return true;
                }
            }
            return false;
        }

    }

    public static void importFamilyJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject info = root.getJSONObject("family_info");
        GroupInfo groupInfo = new GroupInfo(info);
        // The family's members are removed before either list is read. A JSONException on a
        // missing "wk_user_list" or "nwk_user_list" therefore leaves only the members saved up to
        // that point.
        removeMembers(groupInfo.getUid());

        JSONArray jsonArray = root.getJSONArray("wk_user_list");
        for (int i = 0; i < jsonArray.length(); i++) {
            FamilyMember.ProfileMember member = new FamilyMember.ProfileMember(jsonArray.getJSONObject(i),groupInfo.getUid());
            MemberStore.saveMember(member);
        }
        jsonArray = root.getJSONArray("nwk_user_list");
        for (int i = 0; i < jsonArray.length(); i++) {
            FamilyMember.RecordMember member = new FamilyMember.RecordMember(jsonArray.getJSONObject(i),groupInfo.getUid());
            MemberStore.saveMember(member);
        }
        // Forcing the change makes the broadcast fire even when uid, N and name are unchanged.
        // When the uid differs from the stored family, the old family's members and weights are
        // also cleared there.
        saveFamilyChange(groupInfo,true,true);
    }
}
