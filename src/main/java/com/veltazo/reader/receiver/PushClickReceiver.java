/*
 * Handles a tap on an update push: logs a stat event, calls CheckNovelUpdHelper.delLocalNotify,
 * then scans the running tasks to decide what to open. Only push_type 1, which is also the default
 * when the extra is missing, can launch anything. Nothing is launched while an activity of this
 * package is in front. Otherwise a task rooted in the package has its base activity started again,
 * and with no such task ActFragmentContent is started with the pushed gid.
 */
package com.veltazo.reader.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.ActFragmentContent;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.CheckNovelUpdHelper;

import java.util.List;

public class PushClickReceiver extends BroadcastReceiver{
    private String taskClassName = null;
    
    public final static String action = "com.veltazo.receiver.CLICK_BOOK_UPDATE";

	private String TAG = "PushClickReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.d(TAG, "onReceive --- > ");
		StatService.onEvent(context, "id_push_click", "推送点击");
		CheckNovelUpdHelper.delLocalNotify(context);
		
		boolean findClss = false;
		int taskId = -1;
		if (null != intent){
			int type = intent.getIntExtra("push_type", 1);
			Class<?> cls = null;
			
			ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			//判断ActFragmentContent是否存在
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
            // findClss becomes true when any running task has ActFragmentContent as its root
            // activity.
            for (RunningTaskInfo taskinfo : list) {
                String name = ActFragmentContent.class.getName();
				if (name.equals(taskinfo.baseActivity.getClassName())){
					findClss = true;
					break;
				}
			} 
            //判断当前顶层Activity是否是com.veltazo.reader程序
            boolean isAppTop = false;
            // With no task of the app (its process started for this click) the list is empty.
            List<RunningTaskInfo> runningTasks = am.getRunningTasks(1);
            // This is a substring test on the package name, so any activity class under
            // com.veltazo.reader at the top of the foreground task counts as the app being in
            // front.
            if(!runningTasks.isEmpty() && runningTasks.get(0).topActivity.getClassName().contains("com.veltazo.reader")){
            	isAppTop = true;
            }
			//查找以本程序Activity为根的任务
            for (RunningTaskInfo taskinfof : am.getRunningTasks(Integer.MAX_VALUE)) {
            	String topActivity = null;
            	String baseActivty = null;
				try {
					topActivity = taskinfof.topActivity.getClassName();
					baseActivty = taskinfof.baseActivity.getClassName();
				} catch (Exception e) {e.printStackTrace();}
				AppLog.d(TAG, "topActivity = " + topActivity +" , baseActivity = " + baseActivty);
				// The loop has no break, so when several tasks are rooted in this package, the
				// last one in the list sets both taskId and taskClassName.
				if (null != baseActivty && baseActivty.contains("com.veltazo.reader")) {
					taskId = taskinfof.id;
					taskClassName = baseActivty;
					AppLog.d(TAG, "taskClassName== " + taskClassName);
				}
			}
			
			AppLog.d(TAG, "taskId = " + taskId + " , findClss = " + findClss+" , isAppTop = "+isAppTop);
			if (type ==1) {
				
			} else {
				// Push types other than 1 stop here, after the task scans, and open nothing.
				return;
			}
			
			if (!isAppTop){
			Intent intent2 = new Intent();
			if (taskId!=-1){
				if (null != taskClassName){
					intent2.setClassName(context, taskClassName);
					// A receiver's context is not an activity, so starting an activity from it
					// needs FLAG_ACTIVITY_NEW_TASK.
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						AppLog.d(TAG, "startActivity taskClassName== " + taskClassName);
						context.startActivity(intent2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					

			}else{
				if (!findClss) cls = ActFragmentContent.class;
				if (cls != null){
			    	//推送消息的gid	    	 
			    	int gid = intent.getIntExtra("gid", 0);
					intent2.setClass(context, cls);
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// A gid of 0 means the extra was absent, so neither gid nor the click_push
					// marker is passed on.
					if (gid != 0){
						intent2.putExtra("gid", gid);
						intent2.putExtra("click_push", true);
					}
					context.startActivity(intent2);
				}
			}
			}
		

			
		}
	}
}
