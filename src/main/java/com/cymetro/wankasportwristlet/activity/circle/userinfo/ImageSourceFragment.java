/*
 * Shows a slide-up sheet over the host activity with two choices, a backdrop and a cancel control.
 * A choice is passed to the activity as an int through OnSourceSelectListener.onSourceSelected.
 * show() adds the fragment into the window's root view under a named back-stack entry, and
 * dismiss() pops that entry.
 */
package com.cymetro.wankasportwristlet.activity.circle.userinfo;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cymetro.wankasportwristlet.R;

@SuppressLint("NewApi")
public class ImageSourceFragment extends Fragment implements OnClickListener {

	public static void show(Activity activity, boolean needCrop) {
		// The fixed id on the window's root view is the container the transaction adds into.
		View decorView = activity.getWindow().getDecorView();
		decorView.setId(R.id.decor_view);
		Bundle bundle = new Bundle();
		bundle.putBoolean("needCrop", needCrop);
		// The name given to addToBackStack must match the one dismiss() pops.
		activity.getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.from_the_bottom_up,
						R.animator.from_top_to_bottom,
						R.animator.from_the_bottom_up,
						R.animator.from_top_to_bottom)
				.add(R.id.decor_view,
						Fragment.instantiate(activity,
								ImageSourceFragment.class.getName(),
								bundle))
				.addToBackStack("GetImgFragment").commit();

	}

	private ProgressBar progressBar;
	private View container;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_get_sex, container,
				false);
		view.findViewById(R.id.camera_img).setOnClickListener(this);
		view.findViewById(R.id.camera_img);
		view.findViewById(R.id.select_img).setOnClickListener(this);
		view.findViewById(R.id.cance11l).setOnClickListener(this);
		// A tap on the outer backdrop dismisses the sheet.
		view.findViewById(R.id.root_view).setOnClickListener(this);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		this.container = view.findViewById(R.id.container);
		// The panel slides up 200 px into place over 500 ms.
		ObjectAnimator.ofFloat(this.container, "translationY", 200, 0)
				.setDuration(500).start();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		ObjectAnimator.ofFloat(container, "translationY", 0,
				container.getHeight()).setDuration(500).start();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.camera_img) {
			// A tap on camera_img reports source 0, and a tap on select_img reports source 1.
			selectSource(0);
		} else if (v.getId() == R.id.select_img) {
			selectSource(1);
		} else if (v.getId() == R.id.root_view) {
			dismiss();
		} else if (v.getId() == R.id.cance11l) {
			dismiss();
		}

	}

	private void selectSource(int source) {
		// The activity receives the source, and the sheet closes, only when the activity
		// implements the listener.
		if (getActivity() instanceof OnSourceSelectListener) {
			((OnSourceSelectListener) getActivity()).onSourceSelected(source);
			dismiss();
		}
	}

	private void dismiss() {
		// POP_BACK_STACK_INCLUSIVE removes the named entry itself, closing this sheet.
		getFragmentManager().popBackStack("GetImgFragment",
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public interface OnSourceSelectListener {
		void onSourceSelected(int source);
	}
}
