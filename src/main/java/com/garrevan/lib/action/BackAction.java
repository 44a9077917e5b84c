/*
 * Closes the current page when one is open and otherwise does nothing; perform reports success
 * either way, so a back action never fails.
 */
package com.garrevan.lib.action;

import android.content.Context;

import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Global;

/**
 * 返回动作，存在当前页面时关闭该页面
 */
public class BackAction extends BaseAction {

    @Override
    public boolean perform(XmlContainer xmlContainer, Context context, Object... objs) {
        if (Global.instance().getCurrentPage() != null) {
            ActionUtil.closePage();
        }
        return true;
    }

}
