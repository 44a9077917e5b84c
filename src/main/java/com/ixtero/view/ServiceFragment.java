/*
 * Shows the service menu and sends each tap to a screen. Scanning and after-sales need a saved
 * login and a connected MessageManager; the smart-scene list needs only a saved login; help always
 * opens. Without a login, each guarded item opens LoginActivity instead. The inflated view is kept
 * in a field and reused across onCreateView calls.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.Util;

public class ServiceFragment extends Fragment implements View.OnClickListener {
	public static final String EXTRA_KEY_FROM_SERVICE = "from_service"; // 是从设备列表还是售后服务进入扫描二维码界面
	private TextView scanTxt, modeTxt, serviceTxt, helpTxt;
	private Activity mActivity;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mActivity = getActivity();
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_service, null);
			findViewById(view);
			setOnClickListener();
		} else {
			// A reused view may still be attached to the container from an earlier creation. A
			// view can have only one parent, so it is detached before it is returned to be added
			// again.
			ViewGroup parent = (ViewGroup) view.getParent();

			if (parent != null) {
				parent.removeView(view);
			}
		}

		return view;
	}

	private void findViewById(View v) {
		modeTxt = (TextView) v.findViewById(R.id.smart_mode_txt);
		scanTxt = (TextView) v.findViewById(R.id.scan_txt);
		serviceTxt = (TextView) v.findViewById(R.id.sailed_service_txt);
		helpTxt = (TextView) v.findViewById(R.id.help_txt);
	}

	private void setOnClickListener() {
		modeTxt.setOnClickListener(this);
		scanTxt.setOnClickListener(this);
		serviceTxt.setOnClickListener(this);
		helpTxt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_txt:
			if (Global.instance().isSaveLogin()) {
				if (MessageManager.instance().isConnected()) {
					Intent scanIntent = new Intent(getActivity(), ScanCodeActivity.class);
					scanIntent.putExtra(EXTRA_KEY_FROM_SERVICE, 1);
					startActivity(scanIntent);
				} else {
					// Logged in but not connected: only a retry toast is shown, and no screen
					// opens.
					Util.showToast(R.string.tip_net_bad_retry);
				}
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.help_txt:
			startActivity(new Intent(getActivity(), HelpActivity.class));
			break;
		case R.id.sailed_service_txt:
			if (Global.instance().isSaveLogin()) {
				if (MessageManager.instance().isConnected()) {
					startActivity(new Intent(getActivity(), SailedServiceActivity.class));
				} else {
					Util.showToast(R.string.tip_net_bad_retry);
				}
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.smart_mode_txt:
			// Smart mode checks only the saved login, not the connection, unlike scanning and
			// after-sales.
			if (Global.instance().isSaveLogin()) {
				Intent modeIntent = new Intent(mActivity, SmartSceneListActivity.class);
				startActivity(modeIntent);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		default:
			break;
		}
	}

}
