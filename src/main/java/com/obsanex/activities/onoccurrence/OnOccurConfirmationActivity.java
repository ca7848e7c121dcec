/*
 * Shows a dialog-style screen that first asks the user to confirm an action and then asks for a
 * password, which it hands back to the caller as the activity result. The intent extras choose the
 * text: the on-occurrence flow quotes the compliance name, while other flows show a supplied
 * message and hide the tick mark. Yes swaps the confirm section for the password section, and No
 * or close finish without setting a result. Submit returns the password under "m_pwd" with a
 * result code that depends on the flow. The stored theme colors the password container and the
 * submit button.
 */
package com.obsanex.activities.onoccurrence;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.aparajitha.obsanex.R;

import app.request.ObsanexHelper;
import toast.ToastUtil;
import base.BaseActivity;

public class OnOccurConfirmationActivity extends BaseActivity {

    TextView complianceText;
    private RelativeLayout passwordContainer;
    private LinearLayout confirmLayout, passwordSection;
    private ImageView closeButton, tickMark;
    private Button noButton, yesButton, submitButton;
    private EditText passwordField;
    private boolean isOnOccurrence, isApproverRecall;

    @Override
    protected void onCreate( Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_onoccur_confirmation);
        // Slide animations for entry; onPause sets the hold and fade-out pair used when the screen
        // leaves.
        overridePendingTransition(R.anim.slide_down, R.anim.slide_up);

        bindViews();
        readIntentExtras();
        applyBackgroundTheme();
        setupClickListeners();
    }


    private void bindViews(){
        complianceText = findViewById(R.id.tv_compliance);
        confirmLayout = findViewById(R.id.layout_confirm);
        passwordSection = findViewById(R.id.layout_password);
        passwordContainer = findViewById(R.id.passwordLayout);
        tickMark = findViewById(R.id.img_tick_mark);
        closeButton = findViewById(R.id.ic_close);
        noButton = findViewById(R.id.btn_no);
        yesButton = findViewById(R.id.btn_yes);
        yesButton = findViewById(R.id.btn_yes);
        submitButton = findViewById(R.id.btn_submit);
        passwordField = findViewById(R.id.m_password);
        // Touches outside the window are ignored, so only No, close or submit can end the screen.
        setFinishOnTouchOutside(false);

    }

    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            // getBoolean returns false for a missing key, so with neither flag set the submit
            // handler uses code 889.
            isOnOccurrence = getIntent().getExtras().getBoolean("isOnOccurrence");
            isApproverRecall = getIntent().getExtras().getBoolean("isApproverRecall");

            String compliance;
            if(isOnOccurrence) {
                compliance = getIntent().getExtras().getString("compliance");
                complianceText.setText("You want to start the Compliance \"" + compliance + "\"");
            }
            else {
                tickMark.setVisibility(View.GONE);
                String message = getIntent().getExtras().getString("message");
                // Appending an empty string turns the value into text, so a missing message shows
                // as "null".
                complianceText.setText(message+"");
            }
        }
    }

    /**
     * Theme 3 uses colorPrimaryThemeFour rather than a dark variant; any index outside 0 to 3 gets
     * theme one's colors.
     */
    private void applyBackgroundTheme(){
        switch (ObsanexHelper.getInstance().getAppTheme(this)){
            case 0:
                passwordContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkThemeOne));
                setSubmitBackground(R.drawable.button_round_one);
                break;
            case 1:
                passwordContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkThemeTwo));
                setSubmitBackground(R.drawable.button_round_two);
                break;
            case 2:
                passwordContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkThemeThree));
                setSubmitBackground(R.drawable.button_round_three);
                break;
            case 3:
                passwordContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryThemeFour));
                setSubmitBackground(R.drawable.button_round_four);
                break;
            default:
                passwordContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkThemeOne));
                setSubmitBackground(R.drawable.button_round_one);
                break;
        }
    }

    private void setupClickListeners(){
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a zero-length password is rejected; a password of spaces passes.
                if(!isPasswordEmpty()){
                    Intent intent = new Intent();
                    intent.putExtra("m_pwd", passwordField.getText().toString());
                    // Result code tells the caller which flow the password was entered for
                    if(isOnOccurrence)
                        setResult(777, intent);
                    else if(isApproverRecall)
                            setResult(1013, intent);
                    else
                        setResult(889, intent);
                    // setResult has to come before finish for the caller to receive the code and
                    // the password.
                    finish();
                }else{
                    ToastUtil.show( OnOccurConfirmationActivity.this, getString(R.string.password_required), Toast.LENGTH_SHORT, 3);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult gives the caller RESULT_CANCELED with no data.
                finish();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes only switches sections; nothing is returned until submit.
                confirmLayout.setVisibility(View.GONE);
                passwordSection.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Reads the field's current text each time it is called.
     */
    private boolean isPasswordEmpty(){
        return TextUtils.isEmpty(passwordField.getText().toString());
    }

    @Override
    protected void onPause() {
        // Runs after finish() as well, so this pair of animations applies when the screen closes.
        overridePendingTransition(R.anim.hold, R.anim.fadeout);
        super.onPause();
    }

    private void setSubmitBackground(int drawableId){
        submitButton.setBackgroundResource(drawableId);
    }
}
