/*
 * Bottom-up panel that lists circles or friends in a grid so the user can tick entries and
 * confirm. show() stores the display mode and the caller's item list in static fields, gives the
 * activity's decor view an id, and adds the fragment there on a named back-stack entry with slide
 * animations. onCreateView builds the grid adapter over that same static list, sizes the grid
 * container to the requested height and slides it in. Tapping an item flips its selection flag in
 * place; confirming hands the list to a host activity that implements SelectionListener, and both
 * confirm and a backdrop tap pop the back-stack entry.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.adapter.CreateMovementAdapter;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;

import java.util.ArrayList;

/**
 * 从底部弹出的圈子/好友选择面板
 * 
 */
@SuppressLint("NewApi")
public class MemberPickerFragment extends Fragment implements View.OnClickListener {
    private RelativeLayout rootView;
    private View gridContainer;
    private GridView gridView;
    private TextView titleText;
    /**
     * Set by show() before the fragment exists and read in onCreateView: 1 selects the my_circle
     * title, any other value the my_friend title.
     */
    static int circleMode = 0;
    /**
     * Static so it outlives a single instance; onDestroyView clears it only while it is still the
     * adapter attached to this fragment's grid.
     */
    static CreateMovementAdapter gridAdapter;
    private boolean needCrop = false;
    private Button confirmButton;
    private ProgressBar progressBar;

    public interface SelectionListener {
        void onSelected(ArrayList<Object> list);
    }

    /**
     * The items list is stored by reference, not copied, so toggles made in the grid change the
     * caller's own list and objects.
     */
    public static void show(Activity activity, boolean needCrop, ArrayList items, int height, int circleMode1) {
        circleMode = circleMode1;
        selectedItems = new ArrayList<Object>();
        selectedItems = items;
        // Giving the decor view an id lets the transaction add the fragment over the whole window
        // instead of inside the activity's layout.
        activity.getWindow().getDecorView().setId(R.id.decor_view);
        Bundle bundle = new Bundle();
        bundle.putBoolean("needCrop", needCrop);
        // These bundle keys must match the ones read in onCreateView exactly as spelled.
        bundle.putInt("heith", height);
        // The back-stack name here is the one dismissSelf pops inclusively; the exit animations
        // registered here play on that pop.
        activity.getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.add_from_the_bottom_up, R.animator.add_from_top_to_bottom,
                        R.animator.add_from_the_bottom_up, R.animator.add_from_top_to_bottom)
                .add(R.id.decor_view, Fragment.instantiate(activity, MemberPickerFragment.class.getName(), bundle))
                .addToBackStack("GetImgFragment").commit();

    }

    /**
     * Fallback panel height, replaced by the argument in onCreateView.
     */
    private int height = 200;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_get_member, container, false);
        titleText = (TextView) view.findViewById(R.id.circle_or_friend);
        if (circleMode == 1) {
            titleText.setText(R.string.my_circle);
        } else {
            titleText.setText(R.string.my_friend);
        }
        rootView = (RelativeLayout) view.findViewById(R.id.root_view);
        rootView.setOnClickListener(this);
        confirmButton = (Button) view.findViewById(R.id.add_member_ok);
        confirmButton.setOnClickListener(this);
        gridView = (GridView) view.findViewById(R.id.gridview);
        // The adapter reads the static list, so show() must run before this fragment is created or
        // the list is null.
        gridAdapter = new CreateMovementAdapter(inflater, selectedItems);
        gridView.setAdapter(gridAdapter);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        gridContainer = view.findViewById(R.id.gridview_linearlayout);

        height = getArguments().getInt("heith");
        if (getArguments() != null) {
            needCrop = getArguments().getBoolean("needCrop");
        }
        // Slides the grid container up from 200 px below its resting place over 500 ms.
        ObjectAnimator.ofFloat(gridContainer, "translationY", 200, 0).setDuration(500).start();

        // The container's height is forced to the caller's value so the panel covers only that
        // much of the screen.
        android.view.ViewGroup.LayoutParams foo = gridContainer.getLayoutParams();

        foo.height = height;
        gridContainer.setLayoutParams(foo);

        setupItemClick();

        return view;
    }

    @Override
    public void onDestroyView (){
    	super.onDestroyView();
    	ObjectAnimator.ofFloat(gridContainer, "translationY", 0f, gridContainer.getHeight()).setDuration(500).start();
    	// Clears the static adapter only if it still belongs to this grid, so one created by a
    	// newer instance is not dropped.
    	if (gridAdapter == gridView.getAdapter()) {
    	    gridAdapter = null;
    	}
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("Fragment:" + requestCode + ";" + resultCode + ";" + data);

        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            default:
                break;
        }


    }

    private static ArrayList<Object> selectedItems;

    /**
     * Each tap removes the entry and re-inserts it at the same index after flipping its flag,
     * keeping order; tapping position 2 puts the toggled object back at 2. Objects that are
     * neither type are removed and not put back.
     */
    private void setupItemClick() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = selectedItems.get(position);
                selectedItems.remove(obj);
                if (obj instanceof GroupInfo) {
                    GroupInfo groupInfo = (GroupInfo) obj;
                    if (groupInfo.isSelected()) {
                        groupInfo.setSelected(false);
                    } else {
                        groupInfo.setSelected(true);
                    }
                    selectedItems.add(position,groupInfo);
                } else if (obj instanceof UserInfo) {
                    UserInfo userInfo = (UserInfo) obj;
                    if (userInfo.isHaveCheck()) {
                        userInfo.setHaveCheck(false);
                    } else {
                        userInfo.setHaveCheck(true);
                    }
                    selectedItems.add(position, userInfo);
                }

                gridAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reports only when the host activity implements SelectionListener and the list is non-null;
     * otherwise nothing is sent and the panel is not dismissed here.
     */
    private void notifySelected(ArrayList<Object> list) {
        if (getActivity() instanceof SelectionListener && list != null)

        {
            ((SelectionListener) getActivity()).onSelected(list);
            dismissSelf();

        }


    }

    private void dismissSelf() {
        getFragmentManager().popBackStack("GetImgFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The root view acts as the backdrop: tapping it closes the panel without reporting a
            // selection.
            case R.id.root_view:
                dismissSelf();
                break;
            // Confirm reports the whole list, flags included, and the receiver must check each
            // entry's flag itself.
            case R.id.add_member_ok:
                notifySelected(selectedItems);
                dismissSelf();
                break;
        }

    }

}
