/*
 * Runnable that shows a non-cancelable, themed alert with a fixed Korean license notice. Its one
 * confirm button uses ConfirmListener, which reads owner, activity and closeOnConfirm from this
 * object.
 */
package app.config;

import android.app.Activity;
import android.app.AlertDialog;

import app.util2.DeviceUtils;

class NoticeDialog implements Runnable {
	final AppConfigLoader owner;
	final Activity activity;
	final boolean closeOnConfirm;
	
	NoticeDialog(final AppConfigLoader owner, final Activity activity, final boolean closeOnConfirm){
		this.owner = owner;
		this.activity = activity;
		this.closeOnConfirm = closeOnConfirm;
	}
	
	public void run(){
		new  AlertDialog.Builder( DeviceUtils.getTheme(activity) )
		.setCancelable(false)
		.setTitle("알림").setMessage("이 버전은, 교육 목적 또는 개인 학습 목적에 한정하는 라이선스이므로, 상용서비스를 할 수 없습니다.\n 문의 : (주)샘플소프트  / 02-0000-0000")				
		.setPositiveButton("확인", new ConfirmListener(this)).show();		
	}
	
}
