/*
 * Shows the add-member screen. On first creation the activity places an AddMemberFragment in the
 * container, and clicks delivered to the activity's onClick are passed on to each visible fragment
 * that is itself a click listener. The fragment inflates the two-option layout. While fewer than 8
 * members are loaded, it opens either the normal-member editor (with isModify false) or the
 * wristlet-member screen; otherwise it shows a toast.
 */
package com.cymetro.wankasportwristlet.activity.scale.family;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.util.FragmentUtils;
import com.cymetro.wankasportwristlet.util.ToastHelper;

import java.util.List;

public class AddMemberActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_top_title);
        setTitle(getResources().getString(R.string.add_member));
        setTitleBgColor(getResources().getColor(R.color.red_scale));
        // A null bundle means first creation, so the fragment is added only then; after recreation
        // the framework restores the existing fragment, and adding again would put a second copy
        // in the container.
        if (savedInstanceState == null){
            AddMemberFragment fragment = new AddMemberFragment();
            getFragmentManager().beginTransaction().add(R.id.container_layout,fragment,"NormalOrWanKaFragment").commit();
        }
    }



    /**
     * 点击事件交给当前可见且实现了OnClickListener的Fragment处理
     * @param v 被点击的View
     */
    @Override
    public void onClick(View v) {
        List<Fragment> fragmentList = FragmentUtils.getActiveFragments(getFragmentManager());
        // A null list or a null entry is skipped, so with no visible listener fragment the click
        // is simply dropped.
        if(fragmentList != null){
            for (Fragment fragment : fragmentList) {
                if(fragment!=null && fragment.isVisible() && fragment instanceof View.OnClickListener){
                    ((View.OnClickListener) fragment).onClick(v);
                }
            }
        }
    }

    public static class AddMemberFragment extends Fragment implements View.OnClickListener{
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_add_member,container,false);
        }

        @Override
        public void onClick(View v) {
            // The limit counts only what loadMembers returns: with 7 members a click proceeds, and
            // with 8 it shows the toast for either option. An id outside the two cases does
            // nothing, since the switch has no default.
            if (FamilyHelper.loadMembers().size() < 8) {
                switch (v.getId()) {
                    case R.id.member_normal_layout:
                        startActivity(new Intent(getActivity(), ModifyMemberInfoActivity.class).putExtra("isModify", false));
                        break;
                    case R.id.member_wanka_layout:
                        startActivity(new Intent(getActivity(), AddWankaMemberActivity.class));
                        break;
                }
            } else {
                ToastHelper.showReplacingToast(R.string.family_member_over_8_no_can_add);
            }
        }
    }
}
