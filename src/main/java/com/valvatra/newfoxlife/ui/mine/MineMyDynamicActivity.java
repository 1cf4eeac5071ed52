/*
 * Shows the dynamic screen of the mine section, with a back button, search and add buttons, and
 * three rows that each open another screen. onCreate inflates the layout, looks up each view and
 * registers the activity itself as their click listener. onClick then tells the views apart by
 * comparing the clicked view's id with each field's id.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.valvatra.newfoxlife.MyCircleActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.ui.logRecord.DribsMyActivity;

public class MineMyDynamicActivity extends FoxBaseActivity implements android.view.View.OnClickListener {
    private ImageButton btnBack;
    private ImageButton btnSearch;
    private ImageButton btnAdd;

    private LinearLayout btnMyCircle;
    private LinearLayout btnMyDribs;
    private LinearLayout btnMyTopic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removing the title bar has to happen before setContentView, because Android rejects
        // window feature requests once content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_my_dynamic_activity);

        btnBack = (ImageButton) findViewById(R.id.imageButton_mine_my_dynamic_back);
        btnBack.setOnClickListener(this);

        btnSearch = (ImageButton) findViewById(R.id.imageButton_mine_my_dynamic_search);
        btnSearch.setOnClickListener(this);
        btnAdd = (ImageButton) findViewById(R.id.imageButton_mine_my_dynamic_add);
        btnAdd.setOnClickListener(this);

        btnMyCircle = (LinearLayout) findViewById(R.id.linearLayout_mine_my_dynamic_my_circle);
        btnMyCircle.setOnClickListener(this);

        btnMyDribs = (LinearLayout) findViewById(R.id.linearLayout_mine_my_dynamic_my_dribs);
        btnMyDribs.setOnClickListener(this);

        btnMyTopic = (LinearLayout) findViewById(R.id.linearLayout_mine_my_dynamic_my_topic);
        btnMyTopic.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The checks are separate ifs rather than else-if, so every comparison runs on each click;
        // this stays correct only while each view has its own id.
        if (v.getId() == btnBack.getId()) {
            this.finish();
        }

        if (v.getId() == btnSearch.getId()) {

        }

        if (v.getId() == btnAdd.getId()) {

        }

        // Each row starts its target activity with an explicit intent and does not finish this
        // one, so it stays on the back stack under the new screen.
        if (v.getId() == btnMyCircle.getId()) {
            Intent intent = new Intent();
            intent.setClass(this, MyCircleActivity.class);
            startActivity(intent);
        }

        if (v.getId() == btnMyDribs.getId()) {
            Intent intent = new Intent();
            intent.setClass(this, DribsMyActivity.class);
            startActivity(intent);
        }

        if (v.getId() == btnMyTopic.getId()) {
            Intent intent = new Intent();
            intent.setClass(this, MyTopicActivity.class);
            startActivity(intent);
        }

    }
}
