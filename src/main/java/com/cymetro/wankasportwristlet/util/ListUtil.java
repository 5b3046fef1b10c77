package com.cymetro.wankasportwristlet.util;

import com.cymetro.wankasportwristlet.model.GroupOrActivity;

import java.util.List;

/**
 * List 的小工具：取首尾元素，按 id 替换元素。
 */
public class ListUtil {

    /**
     * 第一个元素；列表为 null 或为空时返回 null。
     */
    public static <T> T getFirst(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * 最后一个元素；列表为 null 或为空时返回 null。
     */
    public static <T> T getLast(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * 用 item 替换列表中 id 相同的第一个元素。
     *
     * @return 找到并替换时为 true
     */
    public static <T extends GroupOrActivity> boolean replaceById(List<T> list, T item) {
        if (list == null || item == null || item.getId() == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            if (item.getId().equals(list.get(i).getId())) {
                list.set(i, item);
                return true;
            }
        }
        return false;
    }
}
