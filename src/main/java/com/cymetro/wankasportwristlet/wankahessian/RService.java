package com.cymetro.wankasportwristlet.wankahessian;

/**
 * Hessian 记录服务（.../spsservice/rservice），由 {@link HessianUtil#getRService()} 创建代理：
 * 运动/睡眠记录的上传与拉取。
 */
public interface RService {

    /**
     * 上传记录。
     *
     * @param type   0 运动记录，1 睡眠，2 运动分段
     * @param data   记录 JSON
     * @param tag    请求标记
     * @param userId 用户 id
     * @return {uploadTime}
     */
    String addLoadData(int type, String data, String tag, String userId);

    /**
     * {uploadType, username, startTime, endTime, uploadTime, count} 分页拉取记录，
     * 回复 {uploadType, data:[...]}
     */
    String getData(String json);

    /**
     * 各时间段的最大上传时间。
     *
     * @param type   记录类型（1 睡眠）
     * @param dates  逗号分隔的起止时间对
     * @param userId 用户 id
     * @return {data:[{startTime, endTime, uploadTime}]}
     */
    String getDataMaxUploadTime(int type, String dates, String userId);
}
