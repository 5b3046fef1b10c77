/*
 * First step of the first-login profile wizard: the user taps the girl or boy image, which
 * recolours both pairs of labels, swaps both images and records sex as 1 or 0. The next button
 * then opens SetWeightActivity with that value. The back key is swallowed, so this screen closes
 * only when a later step reports result code 3 after the profile is saved.
 */
package com.cymetro.wankasportwristlet.activity.firstlogin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;

public class SetSexActivity extends BaseActivity implements View.OnClickListener {
    private Button nextButton;
    private ImageView girlsImage;
    private ImageView boyImage;
    private TextView girlsText1;
    private TextView girlsText2;
    private TextView boyText1;
    private TextView boyText2;

    /**
     * Starts as 1 (girl), so pressing next without tapping either image sends 1, even though
     * initViews sets no highlight for this default.
     */
    private int sex = 1;//1 表示女，0 表示男

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_sex);
        initViews();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Passes only sex; weight and height are added by the following steps, each of which
            // forwards what it received.
            case R.id.next_btn:
                Intent nextIntent = new Intent(SetSexActivity.this, SetWeightActivity.class);
                nextIntent.putExtra("sex", sex);
                startActivityForResult(nextIntent, 1);
                break;
            // Each branch sets all four labels and both images, so exactly one side appears
            // selected whatever the previous state was.
            case R.id.grils_imageVIew:
                girlsText1.setTextColor(getResources().getColor(R.color.red));
                girlsText2.setTextColor(getResources().getColor(R.color.text_frist_touming_red));
                boyText1.setTextColor(getResources().getColor(R.color.text_frist1));
                boyText2.setTextColor(getResources().getColor(R.color.text_frist2));

                girlsImage.setBackgroundResource(R.drawable.grils_select2);
                boyImage.setBackgroundResource(R.drawable.boy_unselect1);
                sex =1;
                break;
            case R.id.boy_imageVIew:
                sex =0;
                boyText1.setTextColor(getResources().getColor(R.color.red));
                boyText2.setTextColor(getResources().getColor(R.color.text_frist_touming_red));
                girlsText1.setTextColor(getResources().getColor(R.color.text_frist1));
                girlsText2.setTextColor(getResources().getColor(R.color.text_frist2));
                girlsImage.setBackgroundResource(R.drawable.grils_unselect1);
                boyImage.setBackgroundResource(R.drawable.boy_select2);
                break;
        }
    }

    private void initViews() {
        girlsImage = (ImageView) this.findViewById(R.id.grils_imageVIew);
        boyImage = (ImageView) this.findViewById(R.id.boy_imageVIew);
        nextButton = (Button) this.findViewById(R.id.next_btn);
        girlsImage.setOnClickListener(this);
        boyImage.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        girlsText1 = (TextView) findViewById(R.id.grils_text1);
        girlsText2 = (TextView) findViewById(R.id.grils_text2);
        boyText1 = (TextView) findViewById(R.id.boy_textView1);
        boyText2 = (TextView) findViewById(R.id.boy_textView2);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("liu", "resultCode  sex=" + resultCode);
        // Code 3 travels up from SetYoungActivity through the height and weight steps, and
        // finishing here completes the unwind.
        if (resultCode == 3) {
            setResult(3);
            finish();
        }
    }
}
