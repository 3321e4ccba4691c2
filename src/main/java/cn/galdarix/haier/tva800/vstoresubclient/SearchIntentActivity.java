/*
 * Forwards an incoming intent's data URI, as its full string, to MainActivity in the pkgName extra
 * and finishes at once.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class SearchIntentActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri data = intent.getData();
		// The intent must carry a data URI, and the whole URI text becomes the package name.
		String pkgName = data.toString();
        Log.i("System.out", "pkgNAME===" + pkgName);
        // 跳转到主界面

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("pkgName", pkgName);

        startActivity(mainIntent);
        finish();
    }
}
