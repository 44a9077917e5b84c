/*
 * Builds app dialogs around an Android Dialog. The base class holds the Dialog, the button and
 * timeout callbacks and the optional views. Each nested subclass sets its own layout, looks up
 * only the views that layout contains and wires its buttons to an onClick that runs a callback and
 * then dismisses. When isTimer is set, as only ProcessDialog does, show starts a one-second Timer
 * whose ticks go through handler, which fires the timeout callback and dismisses once showTime
 * ticks have passed. Construct a subclass, configure it, call show, and call dismiss to stop the
 * timer and drop the Dialog.
 */
package com.garrevan.lib.core;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrevan.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 该类实现了按照文案、按钮回调、GridView、ListView、图片、 超时关闭回调、编辑框 等各种Dialog<br/>
 * 建议通过CloudDialog.NormalDialog(activity); 这种形式的来生成Dialog<br/>
 * 例如:<br/>
 * <code>CloudDialog dialog = new CloudDialog.NormalDialog(activity);<br/>
 * Spanned content = Html.fromHtml("<font color='red'>45°C</font> ");<br/>
 *	dialog.setContent(content);<br/>
 *	dialog.setTitle("你好");<br/>
 *	dialog.setPositiveButton("确定", null);<br/>
 *	dialog.show();</code><br/>
 *
 */
public class CloudDialog {
	/**
	 * 设置按钮的回调接口
	 *
	 */
	public interface DialogCallback {
		public void perform();
	}
	
	/**
	 * Becomes null when a showing dialog is dismissed, after which this instance cannot appear
	 * again.
	 */
	protected Dialog dialog;
	/**
	 * The timeout callback, run by handler just before the automatic dismiss.
	 */
	protected DialogCallback callback;
	/**
	 * Subclass constructors set this, and ProcessDialog is the only one that sets it to true.
	 */
	protected boolean isTimer;   // 是否是计时器
	/**
	 * Ticks once per second while a timed dialog is shown; dismiss cancels and clears it.
	 */
	protected Timer timer;
	/**
	 * 默认30秒后，计时器消失
	 */
	protected int showTime = 30;  // 自动关闭时间
	/**
	 * Counts timer ticks since show. show resets it; dismiss does not.
	 */
	protected int current;    // 当前运行时间
	/**
	 * Used for string resources and the list adapter; it stays null with the no-argument
	 * constructor, so the int-resource setters then throw.
	 */
	private Context context;
	
	/**
	 * 按钮回调
	 */
	protected DialogCallback positiveCallback;
	/**
	 * negativeCallback runs for the cancel button. The view fields below start null, and each
	 * subclass constructor fills only those its layout has. A method touching an unset view
	 * therefore throws NullPointerException, for example setPositiveButton with a non-empty name
	 * on a ProcessDialog.
	 */
	protected DialogCallback negativeCallback;
	/**
	 * 取消按钮
	 */
	protected TextView cancel;     
	/**
	 * 内容
	 */
	protected TextView content;  
	/**
	 * 内容图片
	 */
	protected ImageView contentImg;  
	/**
	 * 内容编辑框
	 */
	protected EditText contentEdit;  
	/**
	 * 内容编辑框2
	 */
	protected EditText contentEdit2;  
	/**
	 * 头
	 */
	protected TextView title;  
	/**
	 * 确定按钮
	 */
	protected TextView positive;
	/**
	 * 取消按钮
	 */
	protected TextView negative;    
	/**
	 * GridView
	 */
	protected GridView gridView;   
	/**
	 * ListView
	 */
	protected ListView listview;   
	/**
	 * 底部布局
	 */
	protected LinearLayout layoutBottom;   
	
	/**
	 * 按钮对话框点击后是否消失
	 */
	protected boolean isDismiss = true;  
	
	/**
	 * 超时检测, 到达showTime后执行超时回调并关闭dialog
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		// new Handler() binds to the Looper of the thread that creates the dialog, so Timer ticks
		// are handled on that thread; constructing on a thread without a Looper throws.
		@Override
		public void handleMessage(Message msg) {
			// A dialog closed some other way, such as by the back key, stops its own timer at the
			// next tick.
			if (dialog == null || !dialog.isShowing()) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				return;
			}
			// current grows by one per tick on the Timer thread, so with the default showTime of
			// 30 the timeout fires roughly 30 seconds after show.
			if (current >= showTime) {
				if (timer != null) {
					// The timer is only cancelled here; dismiss() below clears the field.
					timer.cancel();
				}
				// 超时回调
				if (callback != null) {
					callback.perform();
				}
				if (dialog != null) {
					dismiss();
				}
			}
		}
	};

	/**
	 * Leaves dialog and context null; show, isShowing and dismiss tolerate that, but setters that
	 * touch the Dialog or resources do not.
	 */
	public CloudDialog() {
	    
    }
	
	/**
	 * 获取默认的CloudDialog<br/>
	 * 然后通过{@link #show()}显示
	 * @param context  上下文
	 */
	public CloudDialog(Context context) {
		if(this.dialog != null){
			dialog.dismiss();
		}
		this.context = context;
		// Uses the all_dialog style; touches outside do not close the dialog unless
		// setCanceledOnTouchOutside(true) is called.
		dialog = new Dialog(this.context, R.style.all_dialog); //对话框
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * 获取指定样式的CloudDialog<br/>
	 * 然后通过{@link #show()}显示
	 * @param context  上下文
	 * @param style  样式
	 */
	public CloudDialog(Context context,int style) {
		if(this.dialog != null){
			dialog.dismiss();
		}
		this.context = context;
		dialog = new Dialog(this.context, style); //对话框
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * 超时关闭回调<br/>
	 * 只有当设置了dialog的isTimer(一般为默认的ProcessDialog)为true,才会进入超时回调<br/>
	 * @param time 超时自动回调的时间<br/>
	 * @param dialogCallback 超时后的回调<br/>
	 * 
	 */
	public void setTimeoutCallback(int time,DialogCallback dialogCallback) {
		// Has no effect unless isTimer is true; time counts one-second ticks.
		this.showTime = time;
		callback = dialogCallback;
	}
	
	/**
	 * 设置取消按钮<br/>
	 * @param name 按钮文字<br/>
	 * @param dialogCallback 点击按钮的回调<br/>
	 */
	public void setNegativeButton(String name,DialogCallback dialogCallback) {
		// A null or empty name keeps the layout's text, but the callback is replaced even when it
		// is null.
		if(!TextUtils.isEmpty(name)){
			negative.setText(name);
		}
		negativeCallback=dialogCallback;
	}
	
	/**
	 * 设置确定按钮<br/>
	 * @param name 按钮文字<br/>
	 * @param dialogCallback 点击按钮的回调<br/>
	 */
	public void setPositiveButton(String name,DialogCallback dialogCallback) {
		if(!TextUtils.isEmpty(name)){
			positive.setText(name);
		}
		positiveCallback=dialogCallback;
	}
	
	/**
	 * 设置取消按钮<br/>
	 * @param rid 按钮文字id<br/>
	 * @param dialogCallback 点击按钮的回调<br/>
	 */
	public void setNegativeButton(int rid,DialogCallback dialogCallback) {
		setNegativeButton(context.getResources().getString(rid),dialogCallback);
	}
	
	/**
	 * 设置确定按钮,并修改其回调<br/>
	 * @param rid 按钮文字id<br/>
	 * @param dialogCallback 点击按钮的回调<br/>
	 */
	public void setPositiveButton(int rid,DialogCallback dialogCallback) {
		setPositiveButton(context.getResources().getString(rid),dialogCallback);
	}
	
	/**
	 * 点击按钮是否让Dialog消失<br/>
	 * 默认为true<br/>
	 * @param isDismiss  是否让Dialog消失<br/>
	 */
	public void setClickPositiveButtonDismiss(boolean isDismiss) {
		// Only NormalDialog, ChangeEnvDialog and InputDialog read this, and only for the confirm
		// button; their other button always dismisses.
		this.isDismiss = isDismiss;
	}
	
	/**
	 * 隐藏取消按钮
	 */
	public void hideNegativeButton() {
		// Null-checked because several layouts have no such view.
		if(negative != null) {
			negative.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 隐藏Title
	 */
	public void hideTitle() {
		if(title != null) {
			title.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 隐藏Dialog底部布局(按钮)
	 */
	public void hideBottom() {
		if(layoutBottom != null) {
			layoutBottom.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 是否可以按返回键取消： 默认true
	 * @param flag  boolean
	 */
	public void setCancelable(boolean flag) {
		// Needs a live Dialog, so it throws after the no-argument constructor or after a shown
		// dialog was dismissed.
		dialog.setCancelable(flag);
	}
	
	/**
	 * 点击Dialog之外的地方是否取消
	 * 默认false
	 * @param flag
	 */
	public void setCanceledOnTouchOutside(boolean flag) {
		dialog.setCanceledOnTouchOutside(flag);
	}
	/**
	 * 是否在显示
	 * @return
	 */
	public boolean isShowing() {
		if(dialog != null) {
			return dialog.isShowing();
		}
		return false;
	}
	
	/**
	 * 获取Dialog
	 * @return
	 */
	public Dialog getDialog() {
		return dialog;
	}
	
	/**
	 * 显示CloudDialog<br/>
	 * 当dialog使用计时器计时（超时关闭回调），每秒检查一次是否超时<br/>
	 */
	public void show() {
		// After a dismiss the Dialog is null, so showing again creates a new Timer that handler
		// cancels on its first tick, and nothing appears.
		if(isTimer && timer == null) {
			timer = new Timer();
		}
		//超时关闭回调
		if(isTimer){
		// Resetting current restarts the timeout; the task runs at once and then every 1000 ms.
		current = 0;
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
			    // The timeout check runs on the handler's thread, while the increment stays on the
			    // Timer thread.
			    handler.sendEmptyMessage(0);
			    current++;
			}
		},0,1000);
		}
		if(dialog != null) {
			dialog.show();
		}
	}
	
	/**
	 * 设置超时自动关闭，
	 * @param time
	 */
	public void setShowTime(int time) {
		showTime = time;
	}
	
	
	/**
	 * 保留接口, 无操作
	 * @param time
	 */
	public void setDuration(long time) {
	}
	/**
	 * 销毁CloudDialog<br/>
	 */
	public void dismiss() {
		// The timer is cancelled first, so no tick arrives while the Dialog is going away.
		if(timer != null) {
			timer.cancel();
			timer= null;
		}
		// Only a showing Dialog is dropped; one that was never shown is kept and can still be
		// shown.
		if(dialog != null && dialog.isShowing()) {
		    dialog.dismiss();
			dialog=null;
		}
	}
	
	/**
	 * 设置居中的文本描述
	 * @param contents
	 */
	public void setContent(String contents) {
		// Null or empty text hides the view instead of leaving a blank line.
		if(TextUtils.isEmpty(contents)) {
			content.setVisibility(View.GONE);
		} else {
			content.setVisibility(View.VISIBLE);
			content.setText(contents);
		}
	}
	
	/**
	 * 设置居中的文本描述
	 * @param contents
	 */
	public void setContent(Spanned contents) {
		if(TextUtils.isEmpty(contents)) {
			content.setVisibility(View.GONE);
		} else {
			content.setVisibility(View.VISIBLE);
			content.setText(contents);
		}
	}
	
	/**
	 * 设置顶部文本描述
	 * @param titles
	 */
	public void setTitle(String titles) {
		// Follows the same hiding rule as setContent.
		if(TextUtils.isEmpty(titles)) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(titles);
		}
	}
	
	/**
	 * 设置顶部文本，通常为"提示"
	 * @param rid
	 */
	public void setTitle(int rid) {
		setTitle(context.getResources().getString(rid));
	}
	
	
	/**
	 * listview is found only by ListviewDialog, so other subclasses throw here.
	 */
	public void setListViewAdapter1(BaseAdapter adapter) {
		listview.setAdapter(adapter);
	}

	/**
	 * 直接设置ListView中存在的内容<br/>
	 * listview_item_name为ListView中的options<br/>
	 * @param values ListView中存在的内容<br/>
	 */
	public void setListviewAdapter(String[] values) {
		// values must be non-null. Empty options are skipped, so {"A", "", "B"} gives two rows and
		// row 1 shows "B"; list positions need not match array indexes.
		List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
		for(String option:values) {
			Map<String, String> map = new HashMap<String, String>();
			if(!TextUtils.isEmpty(option)) {
				map.put("listview_item_name", option);
				listItems.add(map);
			}
		}
		
		// The "listview_item_name" key of each map fills R.id.listview_item_name in the
		// listview_item layout.
		SimpleAdapter simpleAdapter = new SimpleAdapter(context, listItems, R.layout.listview_item,
			new String[] {"listview_item_name"},
			new int[] {R.id.listview_item_name});
		listview.setAdapter(simpleAdapter);
	}
	
	/**
	 * 获取dialog中的ListView
	 * 
	 * @return ListView
	 */
	public ListView getListView() {
		return listview;
	}
	
	/**
	 * 获取dialog中的GridView
	 * 
	 * @return GridView
	 */
	public GridView getGridView() {
		return gridView;
	}
	
	/**
	 * 获取dialog中的输入框
	 * 
	 * @return
	 */
	public EditText getContentEdit() {
		return contentEdit;
	}
	
	/**
	 * 输入框2
	 * @return
	 */
	public EditText getContentEdit2() {
		return contentEdit2;
	}
	
	/**
	 * 获取TextView类型的文本显示
	 * @return
	 */
	public TextView getContent() {
		return content;
	}
	
	public ImageView getContentImg() {
		return contentImg;
	}
	
	/**
	 * 带计时的处理中对话框
	 * 默认30秒后dialog自动关闭
	 *
	 */
	public static class ProcessDialog extends CloudDialog{

		
		/**
		 * Sets isTimer and creates its own Timer, so show starts the countdown, 30 seconds by
		 * default. This layout has only title and content, so the button setters throw here.
		 */
		public ProcessDialog(Context context) {
			super(context, R.style.Dialog_Half_Transparent);
			isTimer=true;
			timer=new Timer();
			dialog.setContentView(R.layout.dialogprocess);
			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.content);
		}
		
		public void setlayout(int id){
			dialog.setContentView(id);
		}
		
		@Override
		public void show() {
			super.show();
		}
		
		@Override
		public void dismiss() {
			super.dismiss();
		}
	}
	
	public static class PicDialog extends CloudDialog {

		/**
		 * Has no buttons; a touch outside closes it, and the image is reached through
		 * getContentImg.
		 */
		public PicDialog(Context context) {
			super(context);
			isTimer = false;
			dialog.setContentView(R.layout.pic_dialog);
			dialog.setCanceledOnTouchOutside(true);
			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.content);
			contentImg = (ImageView) dialog.findViewById(R.id.content_img);
		}	
	}
	
	/**
	 * 普通对话框,构造时isEdit为true则变成输入CloudDialog,
	 * eg:<br/>
	 * CloudDialog.NormalDialog dialog = new CloudDialog.NormalDialog(this, true); <br/>
	 * dialog.setContent(sb.toString());
	 *
	 */
	public static class NormalDialog extends CloudDialog implements View.OnClickListener {

		private EditText edit;  // 输入框
		private boolean isEdit;
		

		/**
		 * Plain text mode, the same as passing false.
		 */
		public NormalDialog(Context context) {
			this(context, false);
		}

		public NormalDialog(Context context, boolean isEdit) {
			super(context);
			this.isEdit = isEdit;
			isTimer = false;
			dialog.setContentView(R.layout.dialog);
			layoutBottom = (LinearLayout) dialog.findViewById(R.id.layout_bottom);
			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.content);
			edit = (EditText) dialog.findViewById(R.id.edit);
			negative = (TextView) dialog.findViewById(R.id.cancle);
			positive = (TextView) dialog.findViewById(R.id.confirm);
			negative.setOnClickListener(this);
			positive.setOnClickListener(this);
			// Edit mode swaps the content text for the input field, and setContent then fills the
			// field.
			if(isEdit) {
				content.setVisibility(View.GONE);
				edit.setVisibility(View.VISIBLE);
			}
		}
		
		public EditText getEdit() {
			return edit;
		}
		
		/**
		 * Replaces every existing filter on the field with a single length limit.
		 */
		public void setEditMaxLength(int maxLength) {
			edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		}
		/**
		 * 设置内容,<br/>
		 * 如果是输入框对话框则填入输入框, 否则设置文本<br/>
		 * @param contents 内容
		 */
		@Override
		public void setContent(String contents) {
			// null is ignored; unlike the base method, an empty string is set rather than hiding
			// the view. In edit mode the cursor goes to the end, so "abc" leaves it at index 3.
			if(contents != null) {
				if(isEdit) {
					edit.setText(contents);
			        edit.setSelection(contents.length());
				} else {
					content.setText(contents);
				}
			}
		}

		@Override
		public void onClick(View v) {
			// Any click that is not on confirm is treated as the cancel button, the only other
			// view with this listener.
			if(v.getId() ==  R.id.confirm) {
				//点击回调
				if(positiveCallback != null){
					positiveCallback.perform();
				}
				if(dialog != null && isDismiss) {
					dismiss();
				}
			}else{
				//点击回调
				if(negativeCallback != null){
					negativeCallback.perform();
				}
				if(dialog != null) {
					dismiss();
				}
			}
			
		}
	}
	
	/**
	 * 提示对话框
	 *
	 */
	public static class TipDialog extends CloudDialog implements View.OnClickListener{
		/**
		 * Has a single confirm button that always dismisses, whatever isDismiss holds.
		 */
		public TipDialog(Context context) {
			super(context);
			isTimer = false;
			dialog.setContentView(R.layout.tip_dialog);
			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.content);
			positive = (TextView) dialog.findViewById(R.id.confirm);
			positive.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			if(v.getId() ==  R.id.confirm) {
				//点击回调
				if(positiveCallback != null){
					positiveCallback.perform();
				}
				if(dialog != null) {
					dismiss();
				}
			}
		}
	} 
	
	/**
	 * 更改环境对话框
	 *
	 */
	public static class ChangeEnvDialog extends CloudDialog implements View.OnClickListener {
		/**
		 * Has two input fields and no content view, so setContent throws on this dialog.
		 */
		public ChangeEnvDialog(Context context) {
			super(context);
			isTimer = false;
			dialog.setContentView(R.layout.change_env_dialog);
			title = (TextView) dialog.findViewById(R.id.title);
			contentEdit = (EditText) dialog.findViewById(R.id.content_edit);
			contentEdit2 = (EditText) dialog.findViewById(R.id.content_edit2);
			negative = (TextView) dialog.findViewById(R.id.cancle);
			positive = (TextView) dialog.findViewById(R.id.confirm);
			negative.setOnClickListener(this);
			positive.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.confirm) {
				//点击回调
				if(positiveCallback != null){
					positiveCallback.perform();
				}
				if(dialog != null && isDismiss) {
					dismiss();
				}
			}else{
				//点击回调
				if(negativeCallback != null){
					negativeCallback.perform();
				}
				if(dialog != null) {
					dismiss();
				}
			}
		}
	}
	
	/**
	 * 输入框对话框
	 *
	 */
	public static class InputDialog extends CloudDialog implements View.OnClickListener{
		/**
		 * Shows a content text and one input field; read the entry through getContentEdit.
		 */
		public InputDialog(Context context) {
			super(context);
			isTimer = false;
			dialog.setContentView(R.layout.input_dialog);
			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.content);
			contentEdit = (EditText) dialog.findViewById(R.id.content_edit);
			negative = (TextView) dialog.findViewById(R.id.cancle);
			positive = (TextView) dialog.findViewById(R.id.confirm);
			negative.setOnClickListener(this);
			positive.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.confirm) {
				//点击回调
				if(positiveCallback != null){
					positiveCallback.perform();
				}
				if(dialog != null && isDismiss) {
					dismiss();
				}
			}else{
				//点击回调
				if(negativeCallback != null){
					negativeCallback.perform();
				}
				if(dialog != null) {
					dismiss();
				}
			}
		}
	}
	
	/**
	 * 显示listview的对话框
	 *
	 */
	public static class ListviewDialog extends CloudDialog{
		/**
		 * Fill the list with setListviewAdapter or through getListView; a touch outside closes the
		 * dialog.
		 */
		public ListviewDialog(Context context) {
			super(context);
			isTimer = false;
			dialog.setContentView(R.layout.listview_dialog);
			title = (TextView) dialog.findViewById(R.id.title);
			listview = (ListView) dialog.findViewById(R.id.dialog_listview);
			dialog.setCanceledOnTouchOutside(true);
		}
	}
	
	/**
	 * 显示gridview的对话框
	 *
	 */
	public static class GridViewDialog extends CloudDialog {
		/**
		 * The grid is reached through getGridView; title and grid are the only views looked up.
		 */
		public GridViewDialog(Context context) {
			super(context);
			isTimer = false;
			dialog.setContentView(R.layout.grid_view_dialog);
			title = (TextView) dialog.findViewById(R.id.title);
			gridView = (GridView) dialog.findViewById(R.id.dialog_grid_view);
			dialog.setCanceledOnTouchOutside(true);
		}
	}

}
