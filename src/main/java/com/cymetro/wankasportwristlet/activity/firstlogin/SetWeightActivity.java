/*
 * Second step of the first-login profile wizard: it takes sex from SetSexActivity, shows a
 * horizontal picker of weights, and passes sex and weight on to SetHeightActivity. The picker
 * listener updates both the label and the weight field, so the value sent is the last one shown.
 * The last button returns code 0 and closes this screen. A code of 3 from a later step is
 * forwarded, so every step finishes.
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
import com.cymetro.wankasportwristlet.view.PickerView;

import java.util.ArrayList;

public class SetWeightActivity extends BaseActivity implements View.OnClickListener {
    private PickerView pickerView;
    private TextView weightText;
    private Button lastButton;
    private Button nextButton;
    private int sex;
    private ImageView imageView;

    ArrayList<String> weights = new ArrayList<String>();
    /**
     * Initial value, also shown in the label before any pick. The list built in onCreate starts at
     * "20", so index 30, the position passed to setData, holds "50".
     */
    private int weight = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_weight);

        //获取性别
        sex = getIntent().getIntExtra("sex", 0);
        initViews();
        //初始化体重集合
        for (int i = 20; i <= 200; i++) {
            String item = i + "";
            weights.add(item);
        }
        pickerView.setData(weights, 30);
        pickerView.setIshorizontal(true);
        pickerView.setOnChangeListener(new PickerView.OnChangeListener() {
            @Override
            public void onChanged(String text) {
                weightText.setText(text);
                // Parses the chosen entry back to an int; the list holds only digit strings from
                // 20 to 200.
                weight = Integer.parseInt(text.trim());

            }
        });
    }

    private void initViews() {
        pickerView = (PickerView) findViewById(R.id.pickerView);
        weightText = (TextView) findViewById(R.id.weight_tv);
        weightText.setText(weight + "");
        lastButton = (Button) findViewById(R.id.last_btn);
        nextButton = (Button) findViewById(R.id.next_btn);
        nextButton.setOnClickListener(this);
        lastButton.setOnClickListener(this);
        imageView = (ImageView)findViewById(R.id.imageView_tupian);
        if (sex == 0)//boy
            imageView.setBackgroundResource(R.drawable.boy);
        else
            imageView.setBackgroundResource(R.drawable.grils);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.last_btn:
                setResult(0);
                finish();
                break;
            case R.id.next_btn:
                //切换到下个界面
                Intent nexIntent = new Intent(SetWeightActivity.this, SetHeightActivity.class);
                nexIntent.putExtra("weight", weight);
                nexIntent.putExtra("sex", sex);
                startActivityForResult(nexIntent, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("liu", "resultCode w=" + resultCode);
        if (resultCode == 3) {
            setResult(3);
            finish();
        }
    }
}
