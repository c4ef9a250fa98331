/*
 * Collects a name for a new service and returns it to the activity that started this screen as a
 * "name" extra with RESULT_OK. Cancel finishes without setting a result, so the caller receives
 * Android's default RESULT_CANCELED and no data.
 */
package com.dorvibex.cleanit.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;

public class NewServiceActivity extends Activity {
    protected EditText nameTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_service);

        nameTextView = (EditText)findViewById(R.id.mNameEdit);
        nameTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
        ((Button)findViewById(R.id.mCancelButton)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        ((Button)findViewById(R.id.mCancelButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((Button)findViewById(R.id.mSubmitButton)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        ((Button)findViewById(R.id.mSubmitButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSubmitAction();
            }
        });
    }

    /**
     * An empty name keeps the screen open behind an error dialog. Otherwise the launching intent
     * itself is reused as the result intent, so any extras it already carried are returned along
     * with "name".
     */
    protected void performSubmitAction(){
        String serviceName = nameTextView.getText().toString();
        if (GeneralHelper.validateIsEmpty(serviceName)){
            GeneralHelper.showDialogBox(this, "Error", "Name is empty.", "Ok" );
        }else{
            Intent intent = getIntent();
            Bundle bundle = new Bundle();
            bundle.putString("name", serviceName);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
