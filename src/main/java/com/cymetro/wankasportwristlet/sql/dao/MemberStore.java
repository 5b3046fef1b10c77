/*
 * Loads, switches, saves and deletes the logged-in user's family members. Each member joins a
 * per-member record with a GpsPoint row from the family member map to form a FamilyMember; the
 * record is a UserInfo for type 0 and a UserProfile for type 1. Every query and delete is scoped
 * by App.getLoginUserId(). The selected member is kept in AppSettings, and getCurrentMember falls
 * back first to the user's own type 0 entry and then to the visitor. replaceMembers rebuilds the
 * current family from device packets, removes the old members through FamilyHelper, and writes
 * each new one with saveMember, which stores both rows in one transaction.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import android.content.Intent;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.model.GoalPacket;
import com.cymetro.wankasportwristlet.model.SendUserInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.sql.greendao.FamilyMemberMapDao;
import com.cymetro.wankasportwristlet.sql.greendao.GpsPoint;
import com.cymetro.wankasportwristlet.sql.greendao.GroupInfo;
import com.cymetro.wankasportwristlet.sql.greendao.NormalMemberDao;
import com.cymetro.wankasportwristlet.sql.greendao.UserProfile;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.ListUtil;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MemberStore {
    /**
     * Name given in replaceMembers to members that arrive in a packet with no local record: it is
     * the UserInfo name for type 0 and the last UserProfile field for type 1.
     */
    public static String unknownMemberName = "未知成员的口号，用它来区分，设备传上来的，没有昵称的成员~~~~~";

    private static NormalMemberDao normalMemberDao(){
        return DeliverDatabase.getDaoSession().getNormalMemberDao();
    }

    private static FamilyMemberMapDao familyMemberMapDao(){
        return DeliverDatabase.getDaoSession().getFamilyMemberMapDao();
    }

    public static GpsPoint findFamilyMember(int type, int userId)
    {
        // Passing -1 as the family id drops the family filter, so the member is found in whichever
        // family holds it.
        return queryFamilyMember(type, userId, -1);
    }

    public static GpsPoint queryFamilyMember(int type, int userId, int familyId)
    {
        de.greenrobot.dao.query.QueryBuilder<GpsPoint> queryBuilder = familyMemberMapDao().queryBuilder();
        de.greenrobot.dao.query.WhereCondition loginCond = FamilyMemberMapDao.Properties.loginId.eq(App.getLoginUserId());
        de.greenrobot.dao.query.WhereCondition typeCond = FamilyMemberMapDao.Properties.memberType.eq(type);
        de.greenrobot.dao.query.WhereCondition memberCond = FamilyMemberMapDao.Properties.memberId.eq(userId);
        de.greenrobot.dao.query.WhereCondition familyCond = FamilyMemberMapDao.Properties.familyId.eq(familyId);

        // a negative family id matches the member in any family
        List<GpsPoint> entities;
        if (familyId >= 0)
            entities = queryBuilder.where(loginCond, memberCond, typeCond, familyCond).list();
        else
            entities = queryBuilder.where(loginCond, memberCond, typeCond).list();

        // Only the first matching row is used; if several families hold the same member, which one
        // comes back depends on the list order.
        return ListUtil.getFirst(entities);
    }

    public static UserProfile findNormalMember(int userId)
    {
        // Only the logged-in user's profile rows are searched, so the same member id under another
        // login is not seen.
        de.greenrobot.dao.query.QueryBuilder<UserProfile> queryBuilder = normalMemberDao().queryBuilder();
        List<UserProfile> normalMembers = queryBuilder.where(NormalMemberDao.Properties.loginId.eq(App.getLoginUserId()),
                NormalMemberDao.Properties.memberId.eq(userId)).list();
        return ListUtil.getFirst(normalMembers);
    }

    public static UserInfo findDeviceMember(int userId){
        // Device members are stored through UserInfoDao keyed by the id as a string, so userId 12
        // is looked up as "12".
        return UserInfoDao.findById(String.valueOf(userId));
    }

    private static FamilyMember buildNormalMember(int userId)
    {
        // A type 1 member needs both its profile row and its map row; if either is missing the
        // result is null rather than a partial member.
        UserProfile normalMember = findNormalMember(userId);
        GpsPoint points = findFamilyMember(1, userId);
        return points != null && normalMember != null?new FamilyMember.RecordMember(normalMember, points):null;
    }

    private static FamilyMember buildDeviceMember(int userId){
        // Same pairing for type 0, with the UserInfo row in place of the profile.
        UserInfo deviceMember = findDeviceMember(userId);
        GpsPoint points = findFamilyMember(0, userId);
        return deviceMember != null && points != null?new FamilyMember.ProfileMember(deviceMember, points):null;
    }

    /**
     * Resolves the member saved in AppSettings. If that member no longer exists, the setting is
     * reset to the logged-in user's own type 0 entry, so later calls stop retrying the stale
     * choice. If that entry is missing too, the visitor is used.
     */
    public static FamilyMember getCurrentMember(){
        FamilyMember member = getMemberByType(AppSettings.getInstance()
                .getFamilyMemberType(), AppSettings.getInstance()
                .getFamilyMemberId());
        if(member == null){
            // Integer.valueOf throws NumberFormatException if the login id is not a decimal
            // number.
            int self = Integer.valueOf(App.getLoginUserId());
            AppSettings.getInstance()
                    .setFamilyMemberCur(0, self);
            member = getMemberByType(0, self);
            if(member == null){
                member = getDefaultMember();
            }
        }

        return member;
    }

    /**
     * Resolves the current member before and after writing the new choice to AppSettings, so the
     * comparison includes any fallback getCurrentMember applies. Returns whether the resolved
     * member changed.
     */
    public static boolean switchMember(int memberType, int memberId, boolean syncDevice){
        FamilyMember lastMember = getCurrentMember();
        AppSettings.getInstance().setFamilyMemberCur(memberType, memberId);
        FamilyMember curMember = getCurrentMember();

        if(syncDevice)
        {
            // A packet goes to the device only when the visitor state flips: visitor to member
            // sends the current family's uid, and member to visitor sends the visitor packet.
            // Switching between two members or between two visitors sends nothing.
            if(lastMember.isVisitor() && !curMember.isVisitor()){
                //设置设备模式 目标发送
                BleManager.getInstance().getDeviceSender().sendFamilyInfo(new GoalPacket(2,0,"" + FamilyHelper.getCurrentFamily().getUid(), "0"));

            }else if(!lastMember.isVisitor() && curMember.isVisitor()){
                //设置设备模式 游客
                BleManager.getInstance().getDeviceSender().sendFamilyInfo(new GoalPacket(0,1, "0", "0"));
            }
        }

        // The broadcast depends only on equals between the two resolved members, and it is sent
        // whether or not syncDevice was set.
        boolean changed = !lastMember.equals(curMember);
        if(changed){
            App.getInstance().sendBroadcast(new Intent("ACTION_FAMILY_CHANGE"));
        }

        return changed;
    }

    /**
     * The visitor is the type 1 member with id 0; when its rows are missing,
     * FamilyHelper.createVisitor builds one for the current family's uid.
     */
    public static FamilyMember getDefaultMember(){
        //访客
        FamilyMember visitor = buildNormalMember(0);
        if(visitor == null){
            GroupInfo family = FamilyHelper.getCurrentFamily();
            visitor = buildNormalMember(0);
            if(visitor == null){
                visitor = FamilyHelper.createVisitor(family.getUid().intValue());
            }
        }

        return visitor;
    }

    /**
     * Type 1 builds a profile-backed member and type 0 a device member; any other type returns
     * null.
     */
    public static FamilyMember getMemberByType(int type, int userId){
        FamilyMember fm = null;
        switch (type){
            case 1:
                fm = buildNormalMember(userId);
                break;
            case 0:
                fm = buildDeviceMember(userId);
                break;
        }

        return fm;
    }

    public static void saveMember(final FamilyMember member){
        // A null member is ignored; saving the visitor also stamps the visitor weight modify time
        // before the write.
        if(member != null){
            if(member.isVisitor()){
                AppSettings.getInstance()
                        .setVisitorWeightModifyTime(System.currentTimeMillis());
            }

            LogHelper.pp("保存成员：", member);
            // The target row and the map row are written in one transaction, so both are stored or
            // neither is. insertOrReplace overwrites a row with the same key. A user type other
            // than 0 or 1 writes the map row only.
            DeliverDatabase.getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    switch (member.getUserType()) {
                        case 0:
                            UserInfoDao.save((UserInfo) member.getTarget());
                            break;
                        case 1:
                            normalMemberDao().insertOrReplace((UserProfile)member.getTarget());
                            break;
                    }

                    familyMemberMapDao().insertOrReplace(member.getEntity());
                }
            });

            // After the transaction, saving the logged-in user drops the cached user and
            // broadcasts ACTION_REFRESH_LOGINER so listeners can reload it.
            if(member.isCurrentUser()){
                App.getInstance().clearCachedUser();
                App.getInstance()
                        .sendBroadcast(new Intent("ACTION_REFRESH_LOGINER"));
            }
        }
    }


    public static void deleteMember(final int memberType, final int memberId){
        // The visitor (type 1, id 0) is never deleted; every other type and id pair is.
        if(memberType != 1 ||
                memberId != 0) {
            DeliverDatabase.getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    // Only type 1 loses its own row here. For type 0 the UserInfo row stays, and
                    // only the map rows and weight records are removed.
                    switch (memberType) {
                        case 1:
                            normalMemberDao().queryBuilder()
                            .where(NormalMemberDao.Properties.loginId.eq(App.getLoginUserId()),
                                    NormalMemberDao.Properties.memberId.eq(memberId))
                            .buildDelete()
                            .executeDeleteWithoutDetachingEntities();
                            break;
                    }
                    // Map rows are removed in every family, since the condition has no family id.
                    familyMemberMapDao().queryBuilder()
                    .where(FamilyMemberMapDao.Properties.loginId.eq(App.getLoginUserId()),
                            FamilyMemberMapDao.Properties.memberType.eq(memberType),
                            FamilyMemberMapDao.Properties.memberId.eq(memberId))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
                    //删除体重记录
                    WeightDao.deleteByUser(memberType, memberId);
                }
            });
        }
    }

    /**
     * Converts each member from FamilyHelper.loadMembers into a SendUserInfo packet, keeping the
     * load order.
     */
    public static List<SendUserInfo> getAllMembers()
    {
        ArrayList infos = new ArrayList();
        Iterator it = FamilyHelper.loadMembers().iterator();
        while (it.hasNext()) {
            FamilyMember member = (FamilyMember)it.next();
            SendUserInfo info = member.toMemberPacket();
            infos.add(info);
        }
        return infos;
    }

    /**
     * Converts every packet first and only then empties the current family, so a conversion that
     * throws leaves the old members in place.
     */
    public static void replaceMembers(List<SendUserInfo> members)
    {
        GroupInfo currentFamily = FamilyHelper.getCurrentFamily();
        List<FamilyMember> fmembers = new ArrayList<>();
        for(SendUserInfo sUserInfo : members)
        {
            FamilyMember fm = null;
            // A map row already held in the current family is reused, so the member keeps its
            // existing map entry.
            GpsPoint point = queryFamilyMember(sUserInfo.getType(), sUserInfo.getUserId(), currentFamily.getUid().intValue());
            if(point == null)
            {
                // A new row's weight label is the midpoint of the packet's limits followed by the
                // kg string: high 70 and low 60 give (70+60)/2.0F = 65.0, so the label is "65.0"
                // plus the unit text.
                point = new GpsPoint(null, App.getLoginUserId(), Integer.valueOf(sUserInfo.getType()),Integer.valueOf(sUserInfo.getUserId()), currentFamily.getUid(), new Date(), (sUserInfo.getWeightHigh()+sUserInfo.getWeightLow())/2.0F+App.getInstance().getString(R.string.kg_member), sUserInfo.getWeightHigh(), sUserInfo.getWeightLow());
            }


            // A packet type other than 0 or 1 leaves fm null, and the packet is skipped.
            switch(sUserInfo.getType())
            {
                case 0:
                    UserInfo ui = findDeviceMember(sUserInfo.getUserId());
                    if(ui == null)
                    {
                        String ms = "" + sUserInfo.getUserId();
                        // A device member missing locally is created with the placeholder name,
                        // the midpoint weight, the id as its string key, and a birthday computed
                        // from the packet age by DateUtils.formatYearsAgo.
                        ui = new UserInfo(unknownMemberName, (sUserInfo.getWeightHigh()+sUserInfo.getWeightLow())/2.0F, sUserInfo.getHeight(), sUserInfo.getSex(), "未知", ms, DateUtils.formatYearsAgo(sUserInfo.getAge()), "");
                    }
                    fm = new FamilyMember.ProfileMember(ui, point);
                    break;
                case 1:
                    UserProfile member = findNormalMember(sUserInfo.getUserId());
                    if(member == null)
                    {
                        // A missing profile is built the same way, with an empty field and the
                        // placeholder name.
                        member = new UserProfile(null, App.getLoginUserId(), Integer.valueOf(sUserInfo.getUserId()), "", DateUtils.formatYearsAgo(sUserInfo.getAge()), (float) sUserInfo.getHeight(), (sUserInfo.getWeightHigh()+sUserInfo.getWeightLow())/2.0F, Integer.valueOf(sUserInfo.getSex()), unknownMemberName);
                    }
                    fm = new FamilyMember.RecordMember(member, point);
                    break;
            }

            // Weight limits, gender, birthday and height from the packet overwrite whatever the reused
            // records held.
            if(fm != null){
                fm.setWeightMax(sUserInfo.getWeightHigh());
                fm.setWeightMin(sUserInfo.getWeightLow());
                fm.setGender(sUserInfo.getSex());
                fm.setAge(sUserInfo.getAge());
                fm.setHeight(sUserInfo.getHeight());

                fmembers.add(fm);
            }
        }

        // The removal and each saveMember run as separate transactions, so a failure partway
        // leaves the family only partly refilled.
        FamilyHelper.removeMembers(currentFamily.getUid().intValue());
        for(FamilyMember fm : fmembers){
            saveMember(fm);
        }
    }
}
