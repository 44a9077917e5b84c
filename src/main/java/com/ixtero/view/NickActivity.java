/*
 * Lets the user edit the nickname, starting from the Global value, and save it with an
 * EditUserInfoTask. The finish button is enabled only while the field is non-empty. Saving trims
 * the text, remembers it as pendingNickname and sends a User holding only the type and nickname.
 * On success handleMsg stores that name in Global, broadcasts PERSON_NICK_CHANGE and closes the
 * screen; on failure it shows the server text and stays open.
 */
package com.ixtero.view;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.garrevan.lib.domain.User;
import com.garrevan.lib.task.EditUserInfoTask;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

/**
 * nickname activity
 */
public class NickActivity extends BaseActivity implements android.view.View.OnClickListener, TextWatcher {

    private View backImg;
    private View finishBtn;
    private EditText nickEdit;
    /**
     * Trimmed nickname of the last request sent; it stays null until the finish button is pressed
     * with the network available.
     */
    private String pendingNickname;


    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
        case ID.UPDATE_USER_INFO_OK:
            // Stores the nickname that was sent with the request, so edits made while the
            // request was running are not stored. A 1005 of another screen's request (the
            // gender on My account) arrives before any send here and stores nothing.
            if (pendingNickname != null) {
                Global.instance().updateNickname(pendingNickname);
            }
            Global.instance().sendMsg(ID.PERSON_NICK_CHANGE);
            this.finish();
            break;
        case ID.UPDATE_USER_INFO_FAIL:
            // A failure with no message object shows nothing and keeps the screen open.
            String errorInfo = (String) msg.obj;
            if(errorInfo != null) {
                Util.showToast(errorInfo);
            }
            break;
        }
    }

    protected void loadViewLayout(){
        this.setContentView(R.layout.activity_nick);
    }

    protected void findViewById() {
        backImg = this.findViewById(R.id.back_img);
        finishBtn = this.findViewById(R.id.nick_finish_btn);
        nickEdit = (EditText) this.findViewById(R.id.nick_edit);
        
        if (Global.instance().getUser().getNickname() != null){
            nickEdit.setText(Global.instance().getUser().getNickname());
            // Places the cursor in the field via Util.setCursorPosition so the prefilled name can
            // be edited right away.
            Util.setCursorPosition(nickEdit);
        }
    }

    protected void setListener() {
        backImg.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
        nickEdit.addTextChangedListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.back_img:
            this.finish();
            break;
        case R.id.nick_finish_btn:
            if (!NetworkUtil.isNetworkAvailable(NickActivity.this)) {
                Util.showToast(NickActivity.this.getString(R.string.tip_network_unavailable));
                return;
            }
            User user = new User();
            user.setUserType(Global.instance().getUser().getUserType());
            // Trimming turns e.g. "  Ann " into "Ann", and that trimmed value is the one stored in
            // Global on success.
            pendingNickname = nickEdit.getText().toString().trim();
            user.setNickname(pendingNickname);
            new EditUserInfoTask().execute(user);
            break;
        
        }
    }

    /**
     * Re-checks the field on every edit, turning the button on or off, so saving is possible only
     * while Util.getText returns non-empty text.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!TextUtils.isEmpty(Util.getText(nickEdit))) {
            finishBtn.setEnabled(true);
        } else {
            finishBtn.setEnabled(false);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void afterTextChanged(Editable s) {

    }

}
