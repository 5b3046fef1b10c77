/*
 * Shows a dialog with the more_dialog style and the record_detail layout, sized to the full screen
 * width and to its content's height, which closes itself when the ibutton image button is tapped.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cymetro.wankasportwristlet.R;

public class ActionMenu extends Dialog implements View.OnClickListener{

	private ImageButton closeButton;

	public ActionMenu(Context context) {
		super(context, R.style.more_dialog);
		setContentView(R.layout.record_detail);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setWindowAnimations(R.style.dialog_window_animation);
		closeButton=(ImageButton)findViewById(R.id.ibutton);
		closeButton.setOnClickListener(this);
	}

	/**
	 * Every click routed here closes the dialog, and the close button is the one view registered
	 * with this listener.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
	}

}
