/*
 * Drives the account center from a signed-in main page through the Screens helpers against
 * StoreServer. One test saves personal info and checks it reappears after reopening; the other
 * changes the password, logs off, and signs in with the new one. Every step waits for a text or a
 * toast before going on, rather than asserting right after a click.
 */
package cn.galdarix.haier.tva800.vstoresubclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.galdarix.tv.vstoresubclient.config.UserMgr;
import cn.galdarix.tv.vstoresubclient.config.UserSharedPreferences;

/** The account center, opened from the main page's account button when signed in (auto-login at start). */
@RunWith(RobolectricTestRunner.class)
public class AccountCenterTest extends Screens {

	/** The account center, showing the phone number from the server. */
	private static AccountCenterActivity center(MainActivity main, String phone) throws Exception {
		click(main, R.id.main_account);
		AccountCenterActivity center = opened(AccountCenterActivity.class);
		// Waiting for the phone number means the profile has loaded before any field is typed into
		// or read.
		untilText(center, R.id.edit_phonenumber, phone);
		return center;
	}

	@Test
	public void personalInfoIsShownEditedAndShownAgain() throws Exception {
		MainActivity main = signedIn("13800000003", "444444");
		AccountCenterActivity center = center(main, "13800000003");
		type(center, R.id.edit_nickname, "Tester");
		type(center, R.id.edit_realname, "Li Lei");
		type(center, R.id.edit_age, "30");
		click(center, R.id.check_female);
		click(center, R.id.btn_save_change);
		toast(string(R.string.modify_personal_info_success_str));
		// The main page's account button switching to the new nickname shows that the edit reached
		// that page.
		untilText(main, R.id.main_account, "Tester");
		center.finish();

		// This is a new activity, so the values checked below must have been stored and loaded
		// again, not left in the old fields.
		center = center(main, "13800000003");
		assertEquals("Tester", text(center, R.id.edit_nickname));
		assertEquals("Li Lei", text(center, R.id.edit_realname));
		assertEquals("30", text(center, R.id.edit_age));
		assertTrue(((CheckBox) center.findViewById(R.id.check_female)).isChecked());
	}

	@Test
	public void changePasswordThenLogOffThenTheNewOneLogsIn() throws Exception {
		MainActivity main = signedIn("13800000004", "555555");
		AccountCenterActivity center = center(main, "13800000004");
		click(center, R.id.btn_change_pass);
		ChangePasswordActivity change = opened(ChangePasswordActivity.class);
		type(change, R.id.edit_pas_now, "555555");
		type(change, R.id.edit_pas_new, "666666");
		type(change, R.id.edit_pas_new_insure, "666666");
		assertTrue(change.findViewById(R.id.btn_regist_sure).isClickable());
		click(change, R.id.btn_regist_sure);
		toast(string(R.string.changepwd_success_str));

		click(center, R.id.btn_exit_account);
		// Logging off asks for confirmation in a dialog, and its date_packer_set button confirms.
		clickDialog(R.id.date_packer_set);
		untilText(main, R.id.main_account, string(R.string.is_not_login));
		assertFalse(UserMgr.getInstance().isLogin());

		main = main(); // started again after log off: signed out, no auto-login
		assertFalse(UserSharedPreferences.getInstance().getAutoLogin(main));
		// The welcome toast for the new password shows that the server kept the change.
		signIn(loginPage(main), "13800000004", "666666");
		toast(string(R.string.welcome_come_back_str, "13800000004"));
	}
}
