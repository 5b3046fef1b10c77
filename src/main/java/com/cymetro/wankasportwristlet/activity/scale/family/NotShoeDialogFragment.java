/*
 * Shows a dialog with a single dismiss button that also closes itself ten seconds after its view
 * is created. show adds at most one instance under a fixed tag; if one is already added, calling
 * show again only restarts the timer. The timer is a Runnable posted on the content view and
 * removed when that view is destroyed.
 */
package com.cymetro.wankasportwristlet.activity.scale.family;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.LogHelper;

public class NotShoeDialogFragment extends DialogFragment {
    private View contentView;

    public static void show(FragmentManager manager) {
        // This tag must match the one used in add below, or the reuse check never finds the
        // existing fragment.
        NotShoeDialogFragment fragment = (NotShoeDialogFragment) manager.findFragmentByTag("NotShoesDialogFragment");
        if (fragment != null && fragment.isAdded()) {
            fragment.scheduleAutoDismiss();
        } else {
            fragment = new NotShoeDialogFragment();
            fragment.setCancelable(true);
            // Allowing state loss lets show run even after the activity has saved its state.
            manager.beginTransaction().
                    add(fragment, "NotShoesDialogFragment").commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.activity_not_shose, container, false);
        contentView.findViewById(R.id.next_one_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // The timer starts each time the view is created.
        scheduleAutoDismiss();

        return contentView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog);
        dialog.getWindow().setWindowAnimations(R.style.windowAnimation_Zoom);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the task here keeps it from dismissing the fragment after its view is gone.
        contentView.removeCallbacks(dismissTask);
    }

    private AutoDismissTask dismissTask;

    private void scheduleAutoDismiss() {
        // One task object is reused so that removeCallbacks can find an earlier post, and removing
        // before posting keeps at most one pending; for example, a second show at 7 s moves the
        // close from 10 s to 17 s.
        if (dismissTask == null) {
            dismissTask = new AutoDismissTask();
        }
        contentView.removeCallbacks(dismissTask);
        contentView.postDelayed(dismissTask, 10000);
    }

    private class AutoDismissTask implements Runnable {
        @Override
        public void run() {
            // dismiss fragment
            LogHelper.pp("8秒后关闭");
            NotShoeDialogFragment.this.dismissAllowingStateLoss();
        }
    }
}
