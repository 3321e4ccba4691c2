/*
 * Tests registration from the login page, through the agreement screen, by mail and by phone. The
 * mail test types an account and password. It waits for the success toast and the account center,
 * and checks that the user manager is signed in. It also checks that both the main page and the
 * account center show the new account. The phone test turns mail registration off, asks for a
 * code, and registers with the code the server recorded for that number.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import stubs.StoreServer;

/** Register from the login page through the EULA, by e-mail and (mailRegister false) by phone. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends Screens {

	@Test
	public void registerByMailSignsInAndOpensTheAccountCenter() throws Exception {
		MainActivity main = main();
		// The login page's register button leads to the agreement screen, and accepting it opens
		// the register page.
		click(loginPage(main), R.id.btn_regist);
		click(opened(EulaActivity.class), R.id.agreement);
		RegisterActivity register = opened(RegisterActivity.class);
		type(register, R.id.edit_acc, "new@example.com");
		type(register, R.id.edit_pas, "135790");
		click(register, R.id.btn_regist_sure);

		// The success toast is formatted with the registered account.
		toast(string(R.string.register_success_info_str, "new@example.com"));
		AccountCenterActivity center = opened(AccountCenterActivity.class);
		assertTrue(UserMgr.getInstance().isLogin());
		assertNotNull(UserMgr.getInstance().getLoginRet());
		// The main page's account label changes only after the sign-in that follows registering,
		// so it is waited for.
		untilText(main, R.id.main_account, "new@example.com");
		assertEquals("new@example.com", text(center, R.id.text_account_st));
	}

	@Test
	public void registerByPhoneWithTheCodeSent() throws Exception {
		// The client's switch goes to phone registration here; the base class's @After sets it
		// back to mail.
		mailRegister(false);
		click(loginPage(main()), R.id.btn_regist);
		click(opened(EulaActivity.class), R.id.agreement);
		RegistMobileFragment register = opened(RegistMobileFragment.class);
		type(register, R.id.edit_acc, "13800000001");
		click(register, R.id.send_code_btn);
		toast("验证码已发送");
		// The button becomes a countdown; waiting for the 58 text shows that the timer is running.
		untilText(register, R.id.send_code_btn, string(R.string.down_timer, 58));
		// The code typed is the one the server recorded as sent to that number.
		type(register, R.id.edit_regist_verfy, StoreServer.sentCode("13800000001"));
		type(register, R.id.edit_pas, "246802");
		click(register, R.id.btn_regist_sure);

		toast(string(R.string.regist_success_str));
		opened(AccountCenterActivity.class);
		// After a phone registration, the signed-in account is the phone number itself.
		assertEquals("13800000001", UserMgr.getInstance().getAccount());
		assertTrue(UserMgr.getInstance().isLogin());
	}
}
