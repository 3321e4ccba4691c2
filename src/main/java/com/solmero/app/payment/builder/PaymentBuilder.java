/*
 * Mutable holder for one payment request, filled by the caller through setters and read by
 * Payment.checkParams, which requires a handler and a channel ID and, depending on the call type,
 * an order ID, a positive amount or user credentials. The nested constant classes list the int
 * values meant for the plugin type and loader mode setters and for the kind of purchase.
 * setPayMoney and setBuyID capture the first value passed as the original and later change only
 * the current value, while the explicit original setters overwrite it directly. callDestroy nulls
 * the reference fields but leaves numbers and flags as they are.
 */
package com.solmero.app.payment.builder;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import org.json.JSONObject;

/**
 * 获取的支付信息
 */
public class PaymentBuilder {

	/**
	 * Values meant for setPluginType; the field defaults to phone (0).
	 */
	public static class Type {
		// 手机平台
		public static final int phone = 0;
		// 智能电视平台
		public static final int smartTV = 1;
		// 游戏掌机
		public static final int monitor = 2;
	}

	/**
	 * Values meant for setLoadPluginIndex; Payment passes the chosen one to
	 * PaymentDexUpdata.setMode.
	 */
	public static class Loader {
		// 在线加载插件,用于拓展渠道(正式服)
		public static final int onLine = 0;
		// 离线加载插件,用于拓展渠道(测试服)
		public static final int offLine = 1;
	}

	public static class Prop {
		// 软件,游戏(请调用callStart方法)
		public static final int soft = 0;
		// 其它付费(请调用callStart方法)
		public static final int other = 1;
		// 虚拟币(请调用callPayVB方法)
		public static final int virtualMoney = 2;
	}

	/**
	 * No range check is made, so any int is stored as given.
	 */
	public void setPluginType(int plugin_type) {
		this.pluginType = plugin_type;
	}

	private int pluginType = Type.phone;

	public int getPluginType() {
		return pluginType;
	}

	// 默认加载在线插件
	private int loadPluginIndex = Loader.onLine;

	public void setLoadPluginIndex(int load_Plugin_Index) {
		this.loadPluginIndex = load_Plugin_Index;
	}

	public int getLoadPluginIndex() {
		return loadPluginIndex;
	}

	/**
	 * -1 means no buy ID has been set yet.
	 */
	private int buyID = -1;

	/**
	 * Only the first call sets originalBuyID: setBuyID(5) then setBuyID(7) leaves the original at
	 * 5 and the buy ID at 7.
	 */
	public void setBuyID(int buyID) {
		// 原始值第一次保存后不能修改
		if (initOriginalBuyID) {
			initOriginalBuyID = false;
			originalBuyID = buyID;
		}
		this.buyID = buyID;
	}

	public int getBuyID() {
		return buyID;
	}

	private int originalBuyID = -1;

	/**
	 * This overwrites the original without clearing initOriginalBuyID, so after
	 * setOriginalBuyID(3) a first setBuyID(5) still replaces the original with 5.
	 */
	public void setOriginalBuyID(int buyID) {
		this.originalBuyID = buyID;
	}

	public int getOriginalBuyID() {
		return originalBuyID;
	}

	private String channelID = null;

	/**
	 * checkParams rejects a null or blank channel ID with code 0004.
	 */
	public void setChannelID(String ChannelID) {
		this.channelID = ChannelID;
	}

	public String getChannelID() {
		return channelID;
	}

	/**
	 * The default 0 fails checkParams for call types 1 and 3, which require an amount above 0.
	 */
	private float payMoney = 0;
	// 计费点原价，初始化
	private float originalMoney = 0;
	// 联动机真实计费点
	private int realMoney = 0;
	// 联动机真实计费点积分
	private int realScore = 0;
	// 第一次保存后不能修改,保存原价
	private boolean initOriginalMoney = true;
	// 第一次保存后不能修改,保存原始buyID
	private boolean initOriginalBuyID = true;

	/**
	 * setPayMoney(6.0f) then setPayMoney(4.5f) leaves originalMoney at 6.0 and payMoney at 4.5.
	 */
	public void setPayMoney(float payMoney) {
		// 原价第一次保存后不能修改
		if (initOriginalMoney) {
			initOriginalMoney = false;
			this.originalMoney = payMoney;
		}
		this.payMoney = payMoney;
	}

	public float getPayMoney() {
		return payMoney;
	}

	/**
	 * Like setOriginalBuyID, this does not clear initOriginalMoney, so the first setPayMoney
	 * afterwards still replaces the value set here.
	 */
	public void setOriginalMoney(float originalMoney) {
		this.originalMoney = originalMoney;
	}

	public float getOriginalMoney() {
		return originalMoney;
	}

	public void setRealMoney(int realMoney) {
		this.realMoney = realMoney;
	}

	public int getRealMoney() {
		return realMoney;
	}

	public void setRealScore(int realScore) {
		this.realScore = realScore;
	}

	public int getRealScore() {
		return realScore;
	}

	private String orderTitle = null;

	public void setOrderTitle(String order_title) {
		this.orderTitle = order_title;
	}

	public final String getOrderTitle() {
		return orderTitle;
	}

	private String orderSource = null;

	public void setOrderSource(String order_source) {
		this.orderSource = order_source;
	}

	public String getOrderSource() {
		return orderSource;
	}

	private JSONObject otherMessage = null;

	/**
	 * Payment reads the "isOpenTest" and "isOpenLog" booleans from this object to switch on
	 * ServerConfig's test URL and logging.
	 */
	public void setOtherMessage(JSONObject other_message) {
		this.otherMessage = other_message;
	}

	public JSONObject getOtherMessage() {
		return otherMessage;
	}

	private Handler handler = null;

	/**
	 * A null handler fails checkParams with code 0003.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}

	private String packageName = null;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	private String propType = null;

	public void setPropType(String propType) {
		this.propType = propType;
	}

	public String getPropType() {
		return propType;
	}

	/**
	 * Defaults to 1 when never set.
	 */
	private int propCounts = 1;

	public void setPropCounts(int prop_counts) {
		this.propCounts = prop_counts;
	}

	public int getPropCounts() {
		return propCounts;
	}

	private String userID = null;

	/**
	 * Required only for callPayVB; a null or blank value fails with code 0007.
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserID() {
		return userID;
	}

	private String userPassword = null;

	/**
	 * Required only for callPayVB; a null or blank value fails with code 0008.
	 */
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserPassword() {
		return userPassword;
	}

	private Drawable orderIcon;

	public final void setOrderIcon(Drawable orderIcon) {
		this.orderIcon = orderIcon;
	}

	public final Drawable getOrderIcon() {
		return orderIcon;
	}

	private String orderIconUrl = null;

	public final void setOrderIconUrl(String orderIconUrl) {
		this.orderIconUrl = orderIconUrl;
	}

	public final String getOrderIconUrl() {
		return orderIconUrl;
	}

	private String orderDesc = null;

	public void setOrderDesc(String orderDesc) {
		this.orderDesc = orderDesc;
	}

	public String getOrderDesc() {
		return orderDesc;
	}

	private String devBackURL = null;

	public void setDevBackURL(String devBackURL) {
		this.devBackURL = devBackURL;
	}

	public String getDevBackURL() {
		return devBackURL;
	}

	private String devOrderID = null;

	/**
	 * Required only for callCheck; a null or blank value fails with code 0006.
	 */
	public void setDevOrderID(String devOrderID) {
		this.devOrderID = devOrderID;
	}

	public String getDevOrderID() {
		return devOrderID;
	}

	/**
	 * This field has a non-null default, but callDestroy nulls it, so after destroy the getter
	 * returns null, not the default.
	 */
	private String caifutongTitle = "欢迎使用财付通";

	public void setCaifutongTitle(String caifutongTitle) {
		this.caifutongTitle = caifutongTitle;
	}

	public String getCaifutongTitle() {
		return caifutongTitle;
	}

	private String kuaiqianCardType = null;

	public void setKuaiqianCardType(String kuaiqianCardType) {
		this.kuaiqianCardType = kuaiqianCardType;
	}

	public String getKuaiqianCardType() {
		return kuaiqianCardType;
	}

	private String kuaiqianCardID = null;

	public void setKuaiqianCardID(String kuaiqianCardID) {
		this.kuaiqianCardID = kuaiqianCardID;
	}

	public String getKuaiqianCardID() {
		return kuaiqianCardID;
	}

	private String kuaiqianCardTypeEx = null;

	public void setKuaiqianCardTypeEx(String kuaiqianCardTypeEx) {
		this.kuaiqianCardTypeEx = kuaiqianCardTypeEx;
	}

	public String getKuaiqianCardTypeEx() {
		return kuaiqianCardTypeEx;
	}

	private int cardMoney = 0;

	public void setCardMoney(int cardMoney) {
		this.cardMoney = cardMoney;
	}

	public int getCardMoney() {
		return cardMoney;
	}

	private String cardCode = null;

	public void setCardCode(String cardCode) {
		this.cardCode = cardCode;
	}

	public String getCardCode() {
		return cardCode;
	}

	private String cardPassword = null;

	public void setCardPassword(String cardPassword) {
		this.cardPassword = cardPassword;
	}

	public String getCardPassword() {
		return cardPassword;
	}

	private String cardTypeCombine = null;

	public void setCardTypeCombine(String cardTypeCombine) {
		this.cardTypeCombine = cardTypeCombine;
	}

	public String getCardTypeCombine() {
		return cardTypeCombine;
	}

	/**
	 * Every reference field is nulled, while buyID, money values, counts and the two init flags
	 * keep their values; since the flags stay false, a reused builder will not capture new
	 * originals. The null checks do not change the outcome.
	 */
	public void callDestroy() {
		if (channelID != null)
			channelID = null;
		if (orderTitle != null)
			orderTitle = null;
		if (orderSource != null)
			orderSource = null;
		if (otherMessage != null)
			otherMessage = null;
		if (handler != null)
			handler = null;
		if (packageName != null)
			packageName = null;
		if (propType != null)
			propType = null;
		if (userID != null)
			userID = null;
		if (userPassword != null)
			userPassword = null;
		if (orderIcon != null)
			orderIcon = null;
		if (orderIconUrl != null)
			orderIconUrl = null;

		if (orderDesc != null)
			orderDesc = null;
		if (devBackURL != null)
			devBackURL = null;
		if (devOrderID != null)
			devOrderID = null;
		if (caifutongTitle != null)
			caifutongTitle = null;
		if (kuaiqianCardType != null)
			kuaiqianCardType = null;
		if (kuaiqianCardID != null)
			kuaiqianCardID = null;
		if (kuaiqianCardTypeEx != null)
			kuaiqianCardTypeEx = null;
		if (cardCode != null)
			cardCode = null;
		if (cardPassword != null)
			cardPassword = null;
		if (cardTypeCombine != null)
			cardTypeCombine = null;
	}
}
