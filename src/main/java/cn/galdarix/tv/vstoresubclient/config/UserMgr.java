/*
 * Keeps the current login state in memory as a lazily created singleton. setLoginRet stores the
 * server's login result and derives the login flag from it, while account and password are held
 * alongside it. destory clears only the static reference, so the next getInstance call builds a
 * fresh instance with every field empty.
 */
package cn.galdarix.tv.vstoresubclient.config;

import cn.galdarix.tv.vstoresubclient.api.LoginRet;

/**
 * 当前登录用户，保存在内存中
 *
 */
public class UserMgr {

	private static UserMgr instance;

	private LoginRet loginRet;
	private String account;
	private String password;
	private boolean login;

	private UserMgr() {
	}

	/**
	 * 单例生成实例
	 */
	public static UserMgr getInstance() {
		if (instance == null) {
			instance = new UserMgr();
		}
		return instance;
	}

	public LoginRet getLoginRet() {
		return loginRet;
	}

	/**
	 * 保存登录返回，即为已登录
	 */
	public void setLoginRet(LoginRet loginRet) {
		this.loginRet = loginRet;
		// A null result marks the user as logged out and any non-null result as logged in,
		// overriding an earlier setLogin call.
		login = loginRet != null;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	/**
	 * 显示用的用户名：有昵称显示昵称，否则显示账号
	 */
	public String getConvertNickName() {
		// An empty nickname counts as absent, so the account is shown instead; the account may
		// itself be null.
		if (loginRet != null && loginRet.getNickname() != null && loginRet.getNickname().length() > 0) {
			return loginRet.getNickname();
		}
		return account;
	}

	/**
	 * 单例销毁
	 */
	public void destory() {
		instance = null;
	}
}
