/*
 * Resets a forgotten password from the login page's find-password button, first by e-mail, then by
 * phone with mailRegister off. Each flow ends by signing in with the new secret: the code
 * StoreServer records as mailed, or the password set through the phone form's three steps of send
 * code, check code, and submit a confirmed password.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StoreServer;

/** Find password from the login page, by e-mail and (mailRegister false) by phone; the new password logs in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends Screens {

	@Test
	public void findPasswordByMail() throws Exception {
		MainActivity main = main();
		StoreServer.addAccount("forgot@example.com", "111111");
		// The account is added before the login page opens the find-password form.
		click(loginPage(main), R.id.btn_find_pas);
		FindPasswordActivity find = opened(FindPasswordActivity.class);
		type(find, R.id.edit_acc, "forgot@example.com");
		click(find, R.id.btn_regist_sure);

		toast(string(R.string.find_psd_success_info_str, "forgot@example.com"));
		// By e-mail, the code StoreServer records as sent is itself the new password.
		signIn(opened(LoginActivity.class), "forgot@example.com", StoreServer.sentCode("forgot@example.com"));
		toast(string(R.string.login_success)); // an e-mail account is not verified
	}

	@Test
	public void findPasswordByPhone() throws Exception {
		// Off switches the find-password page to the phone flow.
		mailRegister(false);
		MainActivity main = main();
		StoreServer.addAccount("13800000002", "222222");
		click(loginPage(main), R.id.btn_find_pas);
		FindPasWordMobileFragment find = opened(FindPasWordMobileFragment.class);
		type(find, R.id.mobile_find_edit_acc, "13800000002");
		click(find, R.id.btn_send_verify_code);
		toast("验证码已发送");
		// Sending the code reveals the code-check section; checking it reveals the new-password
		// section.
		assertEquals(View.VISIBLE, find.findViewById(R.id.layout_check_verify_code).getVisibility());
		type(find, R.id.verify_code, StoreServer.sentCode("13800000002"));
		click(find, R.id.btn_send_verify_code_next);
		toast("验证成功");
		assertEquals(View.VISIBLE, find.findViewById(R.id.layout_submit_password_code).getVisibility());
		type(find, R.id.edit_set_password_new, "333333");
		type(find, R.id.edit_set_password_seconde, "333333");
		type(find, R.id.edit_set_password_new, "444444"); // no longer the confirmed password: submit is off
		assertFalse(find.findViewById(R.id.btn_set_password).isEnabled());
		type(find, R.id.edit_set_password_new, "333333");
		click(find, R.id.btn_set_password);

		toast(string(R.string.changepwd_success_str));
		signIn(opened(LoginActivity.class), "13800000002", "333333");
		// A phone account is greeted by the welcome-back message, not the e-mail login message.
		toast(string(R.string.welcome_come_back_str, "13800000002"));
	}
}
