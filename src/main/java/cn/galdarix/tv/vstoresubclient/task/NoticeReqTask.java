/*
 * Fetches a server notice in the background and shows it in a dialog with only the confirm button
 * visible. doInBackground reduces missing, failed or blank notices to null. onPostExecute shows
 * the dialog only for a non-null result, and not when the context is a finishing Activity.
 */
package cn.galdarix.tv.vstoresubclient.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.ApiInvoker;
import cn.galdarix.tv.vstoresubclient.api.NoticeRet;
import cn.galdarix.tv.vstoresubclient.component.MyUpAlertDialog;

public class NoticeReqTask extends AsyncTask<Void, Void, NoticeRet> {
    private Context mContext;
    
    public NoticeReqTask(Context ctx){
        this.mContext = ctx;
    }
	@Override
	protected NoticeRet doInBackground(Void... params) {
		AndroidApiService apiSvc = AndroidApiService.getInstance(mContext);
		ApiInvoker<NoticeRet> ai = apiSvc.getNoticeInfo();
		ai.invoke();
		NoticeRet ret = ai.getRet();
		// Blank means empty after trim: a title of "  " counts as no notice, and nothing is shown.
		if (ret == null || !ret.isSuccess()
						|| "".equals(ret.getTitle().trim())
						|| "".equals(ret.getContent().trim())) {
					return null;
				}

		return ret;
	}

	@Override
	protected void onPostExecute(NoticeRet result) {
	    super.onPostExecute(result);
	    if(mContext != null){
            // Only an Activity can be finishing; other contexts go straight to the null check.
            if(mContext instanceof Activity){
                Activity aty = (Activity)mContext;
                if(aty.isFinishing()) return;
            }
            if(result != null) showDialog(result);
        }
	    
	}
	
   private void showDialog(NoticeRet result) {
        MyUpAlertDialog alertDialogExt = new MyUpAlertDialog(this.mContext, new DialogInterface.OnClickListener() {
    
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons do the same thing: they just close the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                }
    
            }
        });
        alertDialogExt.setTitle(result.getTitle());
        alertDialogExt.setMessage(result.getContent());
        alertDialogExt.show();
        // The cancel button is hidden so only the confirm button remains.
        alertDialogExt.setCancelBtnVisible(View.GONE);
        alertDialogExt.setOnKeyListener(new OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int arg1, KeyEvent event) {
                // Back closes the dialog on key-up only, so a single press closes it once.
                // Returning false leaves default key handling in place.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
                {
                    if( event.getAction() == KeyEvent.ACTION_UP)
                        dialog.dismiss();
                    return false;
                }
                return false;
            }
        });
    }

}
