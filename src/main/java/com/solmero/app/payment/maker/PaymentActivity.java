/*
 * Loads com.solmero.app.payment.api.PaymentReal from the jar files named in the Payment passed by
 * intent, and calls it according to the static type: 0 check, 1 start, 2 version code, 3
 * callPayVBReal. type must be set through setType before the activity launches, and it stays
 * shared across instances. If no plugin instance was created, the activity finishes at once. In
 * every case it closes PaymentDexUpdata's progress dialog. When a start succeeds, the Back key is
 * forwarded to the plugin's UI handler as message 100.
 */
package com.solmero.app.payment.maker;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import com.solmero.app.payment.api.Payment;
import com.solmero.app.payment.builder.PaymentBuilder;
import com.solmero.app.payment.conn.PaymentDexUpdata;
import com.solmero.app.payment.listener.PaymentAPIListener;

import dalvik.system.DexClassLoader;

public class PaymentActivity extends Activity {
    /**
     * Static, so the value set before launch is read in onCreate. -1 matches no case, so no plugin
     * method runs and the activity finishes.
     */
    private static int type = -1;
    private Handler handler = null;
    /**
     * Created at most once per activity instance; still null after onCreate means loading failed.
     */
    private PaymentAPIListener listener = null;
    private Payment payment = null;
    public static int getType() {
        return type;
    }

    public static void setType(int type) {
        PaymentActivity.type = type;
    }
    private void loadRealAndStart(PaymentBuilder paymentBuilder) {
        try {
            String dataDir = this.getPackageManager().getApplicationInfo(
                    this.getPackageName(), 0).dataDir;
            Class<?> mDexClass;
            // dexOutputFile is the directory for optimized dex output and dataDir + "/libs/" is
            // the native library path. The parent is this app's class loader, so both sides see
            // the same PaymentAPIListener type and the cast below works.
            ClassLoader mDexClassLoader = new DexClassLoader(
                    payment.dexInputFile.getAbsolutePath(), payment.dexOutputFile.getAbsolutePath(),
                    dataDir + "/libs/", getClassLoader());
            mDexClass = mDexClassLoader
                    .loadClass("com.solmero.app.payment.api.PaymentReal");
            if (listener == null) {
                listener = (PaymentAPIListener) mDexClass.newInstance();
            }
            // handler is set only when callStartReal returns true; otherwise Back sends nothing.
            if(listener.callStartReal(this, paymentBuilder)){
                handler = listener.callUIHandlerReal();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The same loading steps as loadRealAndStart, ending in callPayVBReal.
     */
    private void loadRealAndPayVB(PaymentBuilder paymentBuilder) {
        try {
            String dataDir = this.getPackageManager().getApplicationInfo(
                    this.getPackageName(), 0).dataDir;
            Class<?> mDexClass;
            ClassLoader mDexClassLoader = new DexClassLoader(
                    payment.dexInputFile.getAbsolutePath(), payment.dexOutputFile.getAbsolutePath(),
                    dataDir + "/libs/", getClassLoader());
            mDexClass = mDexClassLoader
                    .loadClass("com.solmero.app.payment.api.PaymentReal");
            if (listener == null) {
                listener = (PaymentAPIListener) mDexClass.newInstance();
            }
            listener.callPayVBReal(this, paymentBuilder);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The same loading steps, ending in callVersionCodeReal.
     */
    private void loadRealAndGetVersionCode(PaymentBuilder paymentBuilder) {
        try {
            String dataDir = this.getPackageManager().getApplicationInfo(
                    this.getPackageName(), 0).dataDir;
            Class<?> mDexClass;
            ClassLoader mDexClassLoader = new DexClassLoader(
                    payment.dexInputFile.getAbsolutePath(), payment.dexOutputFile.getAbsolutePath(),
                    dataDir + "/libs/", getClassLoader());
            mDexClass = mDexClassLoader
                    .loadClass("com.solmero.app.payment.api.PaymentReal");
            if (listener == null) {
                listener = (PaymentAPIListener) mDexClass.newInstance();
            }
            listener.callVersionCodeReal(this, paymentBuilder);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The same loading steps, ending in callCheckReal.
     */
    private void loadRealAndCheck(PaymentBuilder paymentBuilder) {
        try {
            String dataDir = this.getPackageManager().getApplicationInfo(
                    this.getPackageName(), 0).dataDir;
            Class<?> mDexClass;
            ClassLoader mDexClassLoader = new DexClassLoader(
                    payment.dexInputFile.getAbsolutePath(), payment.dexOutputFile.getAbsolutePath(),
                    dataDir + "/libs/", getClassLoader());
            mDexClass = mDexClassLoader
                    .loadClass("com.solmero.app.payment.api.PaymentReal");
            if (listener == null) {
                listener = (PaymentAPIListener) mDexClass.newInstance();
            }
            listener.callCheckReal(this, paymentBuilder);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must be read before the switch, because each loader reads payment's dex paths. The
        // builder passed on is the static Payment.paymentBuilder, not one from the intent.
        payment = (Payment) getIntent().getSerializableExtra("payment");
        switch (type) {
            case 0:
                loadRealAndCheck(Payment.paymentBuilder);
                break;
            case 1:
                loadRealAndStart(Payment.paymentBuilder);
                break;
            case 2:
                loadRealAndGetVersionCode(Payment.paymentBuilder);
                break;
            case 3:
                loadRealAndPayVB(Payment.paymentBuilder);
                break;
            default:
                break;
        }
        /** 插件未能加载时关闭本页 */
        if (listener == null) {
            finish();
        }
        /** 关闭插件加载显示框 */
        PaymentDexUpdata.dismissDialog();
    }
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                if (handler != null) {
                    Message message = handler.obtainMessage();
                    // 100 is the code the plugin's handler receives for Back; the return below
                    // reports every key as not consumed.
                    message.what = 100;
                    handler.sendMessage(message);
                }
        }
        return false;
    }

}
