package com.cymetro.wankasportwristlet.wankahessian;

/**
 * Hessian 用户服务（.../spsservice/uservice），由 {@link HessianUtil#getUService()} 创建代理。
 * 参数多为 JSON 字符串，返回服务端的 JSON 字符串（或结果码）。
 * BaseActivity.RequestTask / BaseFragmentActivity.FragmentRequestTask 按方法名反射调用本接口（先于 RService），
 * 因此方法名不可重载。
 */
public interface UService {

    // ---- 家庭成员（体脂秤） ----

    /** {username} -> 家庭及成员列表 */
    String getMyFamily(String json);

    /** 修改家庭信息（如家庭名），icon 为可选的图片字节 */
    String modifyFamily(String json, byte[] icon);

    /** 删除家庭中的本地（非 app 用户）成员 */
    String deleteNwkUserFromFamily(String json);

    /** 修改家庭成员资料，icon 为新头像字节或 null */
    String modifyUserInFamily(String json, byte[] icon);

    /** 添加本地成员到家庭，icon 为头像字节或 null */
    String addNwkUserToFamily(String json, byte[] icon);

    /** {username, family_id, items:[...]} 上传体脂测量记录，回复 {uploadTime} */
    String uploadMeasureItems(String json);

    /** {username, user_type, user_id, start_day, end_day} 按天的体脂详情 */
    String getHealthDayDetail(String json);

    // ---- 账号 ----

    String getLoginInfo(String json);

    String findpswByEmail(String json);

    String findpswBySms(String json);

    String sendSms(String json);

    /** 用户手环设置：userId、设置类型、设置 JSON、请求标记 */
    String addUserSetting(String userId, int type, String setting, String tag);

    String addUserIdea(String json);

    String getAppInfoNew(String json);

    // ---- 好友与消息 ----

    String getFriendByPhone(String json);

    String getFriendInfo(String json);

    String getUsers(String json);

    String sendInvite(String json);

    String getMessageCount(String json);

    String getMessageByUserName(String json);

    String updateUserMessageByID(String json);

    // ---- 圈子与活动 ----

    String getHotGroup(String json);

    String serachGroup(String json);

    String getGroupCount(String json);

    String getMember(String json);

    String getGroupOrActivityUsers(String json);

    String getHotActivity(String json);

    String getActivityByGroupId(String json);

    String getFriendActivity(String json);

    String getActivityCount(String json);

    // ---- 积分排名 ----

    String getPointRanking(String json);

    String getMyPointRanking(String json);

    String getMemberSortByPoint(String json);

    String getRankingGA(String json);

    // ---- 分享 ----

    /** 上传分享截图：JSON 描述（type、suffix、nickname、username 等）与 PNG 字节 */
    String uploadSharePhotoByte(String json, byte[] photo);
}
