/*
 * Checks the account screens' own input rules, the server's refusals and the missing-network case,
 * opening each screen directly with screen() instead of navigating to it. The first asserts show
 * that email accounts are accepted at the start. mailRegister(false) switches the accepted format
 * to phone numbers, and the test switches it back before going on.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import stubs.StoreServer;

/** The checks the account screens make: formats, six digits, confirmation, the server's refusals, no network. */
@RunWith(RobolectricTestRunner.class)
public class AccountChecksTest extends Screens {

	/**
	 * Clickability of the login button stands for "the input passed the checks".
	 */
	private static boolean loginEnabled(String account, String password) throws Exception {
		LoginActivity login = screen(LoginActivity.class);
		type(login, R.id.edit_acc, account);
		type(login, R.id.edit_pas, password);
		return login.findViewById(R.id.btn_login).isClickable();
	}

	@Test
	public void accountFormatFollowsMailRegisterPasswordsHaveSixDigitsAndMustMatch() throws Exception {
		// An email with six digits passes, a phone number fails while mail registration is on, and
		// five digits fail.
		assertTrue(loginEnabled("user@example.com", "123456"));
		assertFalse(loginEnabled("13800000005", "123456"));
		assertFalse(loginEnabled("user@example.com", "12345"));
		RegisterActivity register = screen(RegisterActivity.class);
		// An address without a top-level part shows the account warning and keeps the register
		// button off.
		type(register, R.id.edit_acc, "user@example");
		type(register, R.id.edit_pas, "123456");
		assertEquals(View.VISIBLE, register.findViewById(R.id.tv_warning_acc).getVisibility());
		assertFalse(register.findViewById(R.id.btn_regist_sure).isClickable());

		mailRegister(false);
		assertTrue(loginEnabled("13800000005", "123456"));
		assertFalse(loginEnabled("user@example.com", "123456"));
		mailRegister(true);

		// The stored password is set first so that the current password typed below agrees with
		// it, leaving only the mismatched new pair to fail.
		UserMgr.getInstance().setPassword("123456");
		ChangePasswordActivity change = screen(ChangePasswordActivity.class);
		type(change, R.id.edit_pas_now, "123456");
		type(change, R.id.edit_pas_new, "654321");
		type(change, R.id.edit_pas_new_insure, "654320");
		assertEquals(View.VISIBLE, change.findViewById(R.id.tv_warning_pass_insure).getVisibility());
		assertFalse(change.findViewById(R.id.btn_regist_sure).isClickable());
		// The fragment keeps the same confirmation rule, but it is seen through isEnabled rather
		// than isClickable.
		FindPasWordMobileFragment find = screen(FindPasWordMobileFragment.class);
		type(find, R.id.edit_set_password_new, "654321");
		type(find, R.id.edit_set_password_seconde, "654320");
		assertFalse(find.findViewById(R.id.btn_set_password).isEnabled());
	}

	@Test
	public void theServersRefusalsAreShown() throws Exception {
		// The account exists so the first login fails on the password alone, while the second uses
		// an address never registered.
		StoreServer.addAccount("refused@example.com", "123456");
		LoginActivity login = screen(LoginActivity.class);
		signIn(login, "refused@example.com", "654321");
		toast("密码错误");
		signIn(login, "nobody@example.com", "123456");
		toast("帐号不存在");
		// requestRegister is called directly, bypassing the form, so the request reaches the
		// server's duplicate check.
		screen(RegisterActivity.class).requestRegister("refused@example.com", "123456");
		toast("该帐号已被注册");
		RegistMobileFragment mobile = screen(RegistMobileFragment.class);
		type(mobile, R.id.edit_acc, "13800000006");
		click(mobile, R.id.send_code_btn);
		toast("验证码已发送");
		mobile.requestRegister("13800000006", "123456", "000000");
		toast("验证码错误");
		// None of the refused requests left anyone signed in.
		assertFalse(UserMgr.getInstance().isLogin());
	}

	@Test
	public void withoutNetworkTheScreensSayNetworkError() throws Exception {
		// With no network, each request method is called directly, and last() must hold the
		// network error text after every call.
		network(null);
		screen(LoginActivity.class).requestLogin("user@example.com", "123456");
		assertEquals(string(R.string.network_error_str), last());
		screen(FindPasswordActivity.class).requestFindPwd("user@example.com");
		assertEquals(string(R.string.network_error_str), last());
		screen(RegisterActivity.class).requestRegister("offline@example.com", "123456");
		assertEquals(string(R.string.network_error_str), last());
	}
}
