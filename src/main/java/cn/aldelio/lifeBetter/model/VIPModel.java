/*
 * Builds static VIP tables once, when the class is first loaded: four JSON arrays of privilege
 * entries, one for each paid level, and VIP_NAME, which maps level numbers 0 to 4 to display
 * names. Each entry holds an id equal to its index in descriptions, an icon resource and a
 * description. The four loops split the descriptions into consecutive index ranges, so every
 * description lands in exactly one list.
 */
package cn.aldelio.lifeBetter.model;

import cn.aldelio.slowHot.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VIP基础数据
 */

public class VIPModel {
    /**
     * Level numbers used as VIP_NAME keys; PersonalFragment looks names up by the server's level
     * value.
     */
    public static final int VIP_0_LEVEL = 0;
    public static final int VIP_1_LEVEL = 1;
    public static final int VIP_2_LEVEL = 2;
    public static final int VIP_3_LEVEL = 3;
    public static final int VIP_4_LEVEL = 4;

    /**
     * Filled only by the static block below: level 1 gets descriptions 0 to 6, level 2 gets 7 to
     * 11, level 3 gets 12 to 15, level 4 gets 16 onward.
     */
    public static final JSONArray VIP_1_PrivilegeList = new JSONArray();
    public static final JSONArray VIP_2_PrivilegeList = new JSONArray();
    public static final JSONArray VIP_3_PrivilegeList = new JSONArray();
    public static final JSONArray VIP_4_PrivilegeList = new JSONArray();

    public static final HashMap<Integer, String> VIP_NAME = new HashMap<>();

    static {
        try {
            JSONObject item = new JSONObject();
            // Every entry takes icons[0], so all privileges show the same drawable.
            int[] icons = new int[] {
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2,
                    R.drawable.ic_vip_2
            };
            // Order matters: the loops slice this array by index, so inserting a line shifts
            // entries between levels and changes their ids.
            String[] descriptions = new String[] {
                    "向心仪的TA发送消息",
                    "查看私密照片",
                    "解锁私密照片",
                    "可上传私密照增加到10张",
                    "查看谁浏览过我",
                    "更容易获得对方的认可",
                    "私密照被浏览可获得奖励",
                    "发送消息数量不限制",
                    "可上传私密照增加到50张",
                    "每天可解锁100张私密照",
                    "私密照奖励每天最高3000次",
                    "全部奖励加成5%",
                    "私密照奖励每天最高10000次",
                    "可上传私密照增加到100张",
                    "每天可解锁1000张私密照",
                    "全部奖励加成8%",
                    "私密照奖励每天最高30000次",
                    "可上传私密照增加到300张",
                    "每天可解锁10000张私密照",
                    "全部奖励加成5%",
                    "专属展示，更显尊贵"
            };

            // Indexes 0 to 6, giving 7 entries for level 1.
            for(int i=0; i<7; i++) {
                item = new JSONObject();
                item.put("id", i);
                item.put("icon", icons[0]);
                item.put("description", descriptions[i]);
                VIP_1_PrivilegeList.put(item);
            }
            // Indexes 7 to 11, giving 5 entries for level 2.
            for(int i=7; i<12; i++) {
                item = new JSONObject();
                item.put("id", i);
                item.put("icon", icons[0]);
                item.put("description", descriptions[i]);
                VIP_2_PrivilegeList.put(item);
            }
            // Indexes 12 to 15, giving 4 entries for level 3.
            for(int i=12; i<16; i++) {
                item = new JSONObject();
                item.put("id", i);
                item.put("icon", icons[0]);
                item.put("description", descriptions[i]);
                VIP_3_PrivilegeList.put(item);
            }
            // The bound is descriptions.length, so with 21 descriptions level 4 gets indexes 16 to
            // 20, 5 entries; descriptions appended at the end join level 4.
            for(int i=16; i<descriptions.length; i++) {
                item = new JSONObject();
                item.put("id", i);
                item.put("icon", icons[0]);
                item.put("description", descriptions[i]);
                VIP_4_PrivilegeList.put(item);
            }

            // Level 0 has a name but no privilege list.
            VIP_NAME.put(VIP_0_LEVEL, "非会员");
            VIP_NAME.put(VIP_1_LEVEL, "基础会员");
            VIP_NAME.put(VIP_2_LEVEL, "中级会员");
            VIP_NAME.put(VIP_3_LEVEL, "高级会员");
            VIP_NAME.put(VIP_4_LEVEL, "殿堂会员");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
