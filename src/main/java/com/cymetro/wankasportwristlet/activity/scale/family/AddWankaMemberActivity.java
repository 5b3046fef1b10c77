/*
 * Offers the ways to add a wristlet member, and each choice opens SearchFriendResultActivity in
 * join-family mode with a FAMILY_SHOW code of 0, 1 or 2 naming the option picked. The contacts
 * option is hidden when App.hasDomesticFeature() returns true.
 */
package com.cymetro.wankasportwristlet.activity.scale.family;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.circle.SearchFriendResultActivity;

/**
 * 添加腕卡成员
 */
public class AddWankaMemberActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_add_wanka_member);
        setTitleBgColor(getResources().getColor(R.color.red_scale));
        setTitle(getString(R.string.tianjiachengyuan));

        findViewById(R.id.add_contacts_layout).setVisibility(App.hasDomesticFeature() ? View.GONE :View.VISIBLE);
    }


    public void onClick(View v) {
        Intent intent = new Intent(this, SearchFriendResultActivity.class).putExtra("isJoinFamilyOrAddFriend", true);
        // An id outside the three cases leaves FAMILY_SHOW unset but still starts the search
        // screen with isJoinFamilyOrAddFriend.
        switch (v.getId()) {
            case R.id.add_by_search_layout:
                intent.putExtra("FAMILY_SHOW", 0);
                break;
            case R.id.add_friend_layout:
                intent.putExtra("FAMILY_SHOW", 1);
                break;
            case R.id.add_contacts_layout:
                intent.putExtra("FAMILY_SHOW", 2);
                break;
        }
        startActivity(intent);
        // The zoom-in entry animation has to be set right after startActivity so that it applies
        // to this transition.
        overridePendingTransition(R.anim.zoom_in, R.anim.no_anim);
    }

}
