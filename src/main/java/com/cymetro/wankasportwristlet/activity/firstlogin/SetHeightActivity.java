/*
 * Third step of the first-login profile wizard: it receives sex and weight from the weight step,
 * lets the user pick a height from a vertical picker, and forwards all three values to
 * SetYoungActivity. The picker listener keeps the height field in step with the label, so the
 * value last shown is the one sent. A result code of 3 coming back from the next step is passed
 * upward and closes this screen, so the whole wizard unwinds once the profile is saved. The last
 * button returns 0 instead, which leaves the previous step open.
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

public class SetHeightActivity extends BaseActivity implements View.OnClickListener {
    //选择身高
    private PickerView pickerView;
    private TextView heightText;
    private Button lastButton;
    private Button nextButton;
    private int sex;
    private ImageView imageView;
    private int weight;

    ArrayList<String> heights = new ArrayList<String>();
    /**
     * Default used until the picker fires. The list built in onCreate holds "170" at index 130,
     * the position handed to setData.
     */
    private int height = 170;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_height);

        //获取体重和性别
        sex = getIntent().getIntExtra("sex", 0);
        weight = getIntent().getIntExtra("weight", 50);
        initViews();
        //初始化身高集合
        for (int i = 40; i <= 250; i++) {
            String item = i + "";
            heights.add(item);
        }
        pickerView.setData(heights, 130);
        pickerView.setIshorizontal(false);

        pickerView.setOnChangeListener(new PickerView.OnChangeListener() {
            @Override
            public void onChanged(String text) {
                heightText.setText(text);
                // trim strips surrounding spaces before parsing; the entries added above are plain
                // digit strings.
                height = Integer.parseInt(text.trim());
            }
        });
    }

    private void initViews() {
        pickerView = (PickerView) findViewById(R.id.pickerView);
        heightText = (TextView) findViewById(R.id.height_tv);
        heightText.setText(height + "");
        lastButton = (Button) findViewById(R.id.last_btn);
        nextButton = (Button) findViewById(R.id.next_btn);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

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
                Intent nexIntent = new Intent(SetHeightActivity.this, SetYoungActivity.class);
                nexIntent.putExtra("weight", weight);
                nexIntent.putExtra("sex", sex);
                nexIntent.putExtra("height", height);
                startActivityForResult(nexIntent, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("liu", "resultCode  h=" + resultCode);

        // Only 3 is forwarded. Any other code, such as 0 from the next step's last button, keeps
        // this screen open for another attempt.
        if (resultCode == 3) {
            setResult(3);
            finish();
        }
    }
}
