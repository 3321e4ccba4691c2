/*
 * Signs users in through LoginActivity against accounts added to StoreServer and checks where the
 * login lands: UserMgr's state, LoginHistorySqliteHelper's newest entry, the account text on the
 * main screen, and the suggestions on the login page. The paid-app test follows the detail page
 * sending a signed-out user to the login page and, once the result is handed back, going on to
 * PaymentDialog. The last test calls AndroidApiService's autoLogin directly.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import cn.galdarix.tv.vstoresubclient.api.AndroidApiService;
import cn.galdarix.tv.vstoresubclient.api.ApiInvoker;
import cn.galdarix.tv.vstoresubclient.api.LoginRet;
import cn.galdarix.tv.vstoresubclient.component.AutoCompleteTextViewExt;
import cn.galdarix.tv.vstoresubclient.component.PaymentDialog;
import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import stubs.StoreServer;

/** Login from the main page's account button; remembered accounts; sign-in on demand from a paid app. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Screens {

	@Test
	public void loginGreetsKeepsAndShowsTheUser() throws Exception {
		MainActivity main = main();
		// The account must exist on StoreServer before signIn.
		StoreServer.addAccount("login@example.com", "123456");
		LoginActivity login = loginPage(main);
		signIn(login, "login@example.com", "123456");

		toast(string(R.string.login_success)); // an e-mail account is not verified
		opened(AccountCenterActivity.class);
		assertTrue(UserMgr.getInstance().isLogin());
		assertEquals("login@example.com", UserMgr.getInstance().getAccount());
		// The newest history entry holds the account first.
		assertEquals("login@example.com", new LoginHistorySqliteHelper(login).getNearestLoginHistory()[0]);
		untilText(main, R.id.main_account, "login@example.com");
	}

	@Test
	public void rememberedAccountIsSuggestedAndSignsInAtNextStart() throws Exception {
		MainActivity main = signedIn("remember@example.com", "654321");
		assertTrue(UserMgr.getInstance().isLogin());
		// destory ends the session while the saved history stays, so the suggestions hold exactly
		// that one account.
		UserMgr.getInstance().destory();
		Adapter suggestions = ((AutoCompleteTextViewExt) loginPage(main).findViewById(R.id.edit_acc)).getAdapter();
		assertEquals(1, suggestions.getCount());
		assertEquals("remember@example.com", suggestions.getItem(0));
	}

	@Test
	public void paidAppAsksForLoginThenGoesOnToThePurchaseCheck() throws Exception {
		// The pkgName extra makes the main screen open that app's detail page directly.
		main(MainActivity.class, new Intent().putExtra("pkgName", "com.example.snowracer"));
		StoreServer.addAccount("buyer@example.com", "112233");
		AppDetailActivity detail = opened(AppDetailActivity.class);
		untilText(detail, R.id.btn_download_app, string(R.string.buttonStatusBuy));
		click(detail, R.id.btn_download_app);
		final LoginActivity login = opened(LoginActivity.class);
		signIn(login, "buyer@example.com", "112233");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// Android hands the login page's result back to the detail page
		Shadows.shadowOf(detail).receiveResult(login.getIntent(), Shadows.shadowOf(login).getResultCode(), null);
		until(new Callable<Boolean>() {
			public Boolean call() {
				// A PaymentDialog after login shows the purchase check went on without pressing
				// buy again.
				return ShadowDialog.getLatestDialog() instanceof PaymentDialog;
			}
		});
	}

	@Test
	public void autoLoginAsksTheConfiguredServer() throws Exception {
		ApiInvoker<LoginRet> invoker = AndroidApiService.getInstance(RuntimeEnvironment.getApplication()).autoLogin();
		invoker.invoke();
		// isSuccess on the invoker means a reply came back; getRet().isSuccess is the server's own
		// answer.
		assertTrue(invoker.isSuccess());
		assertFalse(invoker.getRet().isSuccess()); // no token saved: the server knows no member
	}
}
