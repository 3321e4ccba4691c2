package cn.galdarix.haier.tva800.vstoresubclient;

import static cn.galdarix.haier.tva800.vstoresubclient.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Adapter;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import cn.galdarix.haier.tva800.vstoresubclient.db.LoginHistorySqliteHelper;
import cn.galdarix.tv.vstoresubclient.component.AutoCompleteTextViewExt;
import cn.galdarix.tv.vstoresubclient.component.PaymentDialog;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import stubs.Device;
import stubs.StoreServer;

/** Login from the main page's account button; remembered accounts; sign-in on demand from a paid app. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginGreetsKeepsAndShowsTheUser() throws Exception {
		MainActivity main = main(null);
		StoreServer.addAccount("login@example.com", "123456");
		click(main, R.id.main_account);
		LoginActivity login = opened(LoginActivity.class);
		signIn(login, "login@example.com", "123456");

		toast(string(R.string.welcome_come_back_str, "login@example.com"));
		opened(AccountCenterActivity.class);
		assertTrue(UserMgr.getInstance().isLogin());
		assertEquals("login@example.com", UserMgr.getInstance().getAccount());
		assertEquals("login@example.com", new LoginHistorySqliteHelper(login).getNearestLoginHistory()[0]);
		shows(main, R.id.main_account, "login@example.com");
	}

	@Test
	public void rememberedAccountIsSuggestedAndSignsInAtNextStart() throws Exception {
		Device.start();
		StoreServer.addAccount("remember@example.com", "654321");
		new LoginHistorySqliteHelper(RuntimeEnvironment.getApplication()).recordHistory("remember@example.com", "654321");

		MainActivity main = main(null);
		shows(main, R.id.main_account, "remember@example.com");
		assertTrue(UserMgr.getInstance().isLogin());
		UserMgr.getInstance().destory();
		click(main, R.id.main_account);
		Adapter suggestions = ((AutoCompleteTextViewExt) opened(LoginActivity.class).findViewById(R.id.edit_acc)).getAdapter();
		assertEquals(1, suggestions.getCount());
		assertEquals("remember@example.com", suggestions.getItem(0));
	}

	@Test
	public void paidAppAsksForLoginThenGoesOnToThePurchaseCheck() throws Exception {
		main(new Intent().putExtra("pkgName", "com.example.snowracer"));
		StoreServer.addAccount("buyer@example.com", "112233");
		AppDetailActivity detail = opened(AppDetailActivity.class);
		shows(detail, R.id.btn_download_app, string(R.string.buttonStatusBuy));
		click(detail, R.id.btn_download_app);
		final LoginActivity login = opened(LoginActivity.class);
		signIn(login, "buyer@example.com", "112233");
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.isFinishing();
			}
		}));
		// Android hands the login page's result back to the detail page
		Shadows.shadowOf(detail).receiveResult(login.getIntent(), Shadows.shadowOf(login).getResultCode(), null);
		assertTrue(Device.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof PaymentDialog;
			}
		}));
	}
}
