/*
 * Lets the user pick one of two voices. It reads the voice names from a string array and marks
 * whichever one matches the cached "voice_select" value. On a tap it stores the chosen name under
 * that key and closes. The image views and mVoiceItems must be set before onClick runs, because it
 * reads both.
 */
package com.ixtero.view;

import android.view.View;
import android.widget.ImageView;

import com.garrevan.lib.service.CacheManager;
import com.garrevan.lib.view.BaseActivity;

public class VoiceSelectActivity extends BaseActivity implements View.OnClickListener{

    private View mBack;
    private View mFemaleSelectLayout;
    private View mMaleSelectLayout;  
    
    private ImageView mFemaleSelectImg;
    private ImageView mMaleSelectImg;
    
    /**
     * These are indexes into the voice_voice array: entry 0 is shown as female and entry 1 as
     * male, so that array needs at least two entries.
     */
    private final int VOICE_FEMALE =0;
    private final int VOICE_MALE =1;
    
    private String[] mVoiceItems;
    
    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_voice_select);
    }

    @Override
    protected void findViewById() {
        mBack = findViewById(R.id.back_img);
        mFemaleSelectLayout = findViewById(R.id.female_select_layout);
        mMaleSelectLayout = findViewById(R.id.male_select_layout);
        
        mFemaleSelectImg = (ImageView) findViewById(R.id.img_select_female);
        mMaleSelectImg = (ImageView) findViewById(R.id.img_select_male);
         
    }

    @Override
    protected void setListener() {
        mBack.setOnClickListener(this);
        mFemaleSelectLayout.setOnClickListener(this);
        mMaleSelectLayout.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        mVoiceItems = this.getResources()
                .getStringArray(R.array.voice_voice);
        // If nothing is cached, or the cached name matches neither entry, both check marks stay
        // hidden.
        if(mVoiceItems!=null){
            if(CacheManager.getString("voice_select", "").equals(mVoiceItems[VOICE_FEMALE])){
                mFemaleSelectImg.setVisibility(View.VISIBLE);
                mMaleSelectImg.setVisibility(View.INVISIBLE);
            }else if(CacheManager.getString("voice_select", "").equals(mVoiceItems[VOICE_MALE])){
                mFemaleSelectImg.setVisibility(View.INVISIBLE);
                mMaleSelectImg.setVisibility(View.VISIBLE);
            }else{
                mFemaleSelectImg.setVisibility(View.INVISIBLE);
                mMaleSelectImg.setVisibility(View.INVISIBLE);
            }
        }        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_img:
            this.finish();
            break;
        case R.id.female_select_layout:
            // The stored value is the displayed name itself, not the index. Renaming an array
            // entry makes an earlier saved choice stop matching, so neither mark shows until the
            // user picks again.
            CacheManager.addCache( new String[] {"voice_select"},
                    new String[] {mVoiceItems[VOICE_FEMALE]});
            mFemaleSelectImg.setVisibility(View.VISIBLE);
            mMaleSelectImg.setVisibility(View.INVISIBLE);
            this.finish();
            break;
        case R.id.male_select_layout:
            CacheManager.addCache( new String[] {"voice_select"},
                    new String[] {mVoiceItems[VOICE_MALE]});
            mFemaleSelectImg.setVisibility(View.INVISIBLE);
            mMaleSelectImg.setVisibility(View.VISIBLE);
            this.finish();
            break;

        default:
            break;
        }
        
    }   
}
