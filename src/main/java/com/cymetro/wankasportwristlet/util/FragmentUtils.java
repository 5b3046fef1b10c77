/*
 * Lists the fragments held by a FragmentManager. The support variant asks the manager directly.
 * The platform variant reads the private mActive field by reflection and turns it into a List, or
 * returns null when the field can't be read.
 */
package com.cymetro.wankasportwristlet.util;

import android.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment工具类
 */
public class FragmentUtils {
    /**
     * 获得support FragmentManager中的Fragment列表
     */
    public static List<Fragment> getSupportFragments(android.support.v4.app.FragmentManager manager) {
        return manager.getFragments();
    }

    /**
     * 通过反射读取FragmentManager的mActive字段获得Fragment列表，失败时返回null
     */
    public static List<android.app.Fragment> getActiveFragments(FragmentManager manager) {
        try {
            // getDeclaredField looks only at the manager's own runtime class, not its
            // superclasses. A field declared higher up gives NoSuchFieldException and a null
            // result.
            Field mActive = manager.getClass().getDeclaredField("mActive");
            mActive.setAccessible(true);
            Object active = mActive.get(manager);
            // Later Android versions keep mActive as a SparseArray: its values are the fragments.
            if (active instanceof SparseArray) {
                List<android.app.Fragment> fragments = new ArrayList<>();
                for (int i = 0; i < ((SparseArray) active).size(); i++) {
                    fragments.add((android.app.Fragment) ((SparseArray) active).valueAt(i));
                }
                return fragments;
            }
            // Otherwise the field value is cast to List and returned as it is, without building a
            // new list.
            List list = (List) active;
            Log.i("getFragments", "" + list);
            return list;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
