/*
 * Declares remote calls for accounts, phone and email checks, sharing, comments and likes,
 * exercise and sleep logs, app updates and file transfer. Each method returns either a String or
 * raw bytes, so callers parse the replies. Extending Serializable lets an implementation be passed
 * wherever a Serializable is required.
 */
package com.cymetro.wankasportwristlet.httphessian;

import java.io.Serializable;
import java.util.Map;

public interface BasicAPI extends Serializable{
	
    byte[] getIcon(String icon);

    public String deleteUser(String userId);
    
    String getGroupById(String groupId);

    String getUserInfoWithSubStatus(String id, String obj);

    String getNearByPeople(Map<String, Object> map);

    byte[] getLogChart(String logId);

    String checkAppUpdate(int versionNo, String os);

    String addUserSetting(String id, int s, String k, String v);

    String pwdForgotten(String phone);

    String checkUsernameAndEmail(String phone, String email);

    String bindPhone(String accessToken, String phone, String code);

    String updateUserPhone(String id, String phone);

    String checkPhoneBoundStatus(String phone);

    String checkUsername(String username);

    String searchUsers(Map<String, Object> criteria);

    /**
     * 查询单个活动点赞
     *
     * @param shareId
     * @return 活动点赞信息
     */
    String getShareLogById(String id, long shareId);

    /**
     * 运动记录的详细记录，分页,日期号数查询
     */
    String getExerciseLogDetailByNum(String id, String longByOneDay, int i);

    /**
     * 睡眠记录的详细记录，分页,日期号数查询
     */
    String getSleepLogDetailByNum(String id, String longByOneDay, int i);

    /**
     * 查询活动评论分页
     */
    String getShareComments(long shareId, int pageIndex, int pageSize);

    /**
     * 查询未读评论条数
     */
    String getUnreadCommentsCount(String userId);

    byte[] recvFile(String filename);

    /**
     * Unlike recvFile, this takes a token and a segmentSize along with the file name.
     */
    byte[] downloadBigFile(String token, int segmentSize, String filename);

    String sendFile(byte[] bytes, String filename);

    /**
     * Like sendFile, it sends the whole file as one byte array, and it adds a hasToken flag.
     */
    String uploadSingleBigFile(byte[] bytes, String filename, boolean hasToken);

    String checkPhone(String phone);

    String checkEmail(String email);

    String checkPhoneCode(String phone, String code);

    String getCode(String phone);

    /**
     * Sends registration data as a JSON string plus raw file bytes in a single call.
     */
    String regist(String json, byte[] files);

    /**
     * 点赞
     */
    String praise(long shareId, String userId);
}
