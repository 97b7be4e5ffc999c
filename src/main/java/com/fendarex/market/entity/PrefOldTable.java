/*
 * Keeps the settings of the app in one row of the xUtils table pref_data, keyed by the @Id column
 * id, with every other field bound by @Column to a column of the same name. Switches are ints
 * rather than booleans: they start at 1 for the service, notification, lock screen and the four
 * display toggles, and at 0 for quotaids and textstyle. Getters and setters copy values straight
 * through with no range checks.
 */
package com.fendarex.market.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

// 与配置相关的内容
@Table(name = "pref_data")
public class PrefOldTable {
	/**
	 * This int key has no getter or setter in this class.
	 */
	@Id(column="id")
	private int id;

	// 服务总开关
	@Column(column="serviceon")
	private int serviceon = 1;
	
	// 同步频率
	@Column(column="syncfrequency")
	private int syncfrequency = 10;
	
	// 通知显示
	@Column(column="shownotf")
	private int shownotf = 1;
	
	// 锁屏显示
	@Column(column="locksw")
	private int locksw = 1;
	
	// 显示股市
	@Column(column="showstock")
	private int showstock = 1;
	
	// 显示美元
	@Column(column="showusdcny")
	private int showusdcny = 1;
	
	// 显示黄金
	@Column(column="showhfgc")
	private int showhfgc = 1;
	
	// 显示BTC
	@Column(column="showbtc")
	private int showbtc = 1;

	// 预警的报价id
	@Column(column="quotaids")
	private int quotaids = 0;
	
	// 字体风格
	@Column(column="textstyle")
	private int textstyle = 0;
	
	// 预警的声音的名字
	@Column(column="warnaudioname")
	private String warnaudioname;

	// 预警的声音，default为默认
	@Column(column="warnaudio")
	private String warnaudio = "default";
	
	// 今日记录
	@Column(column="today")
	private String today = "none";

	/**
	 * Leaves every field at its declared default, so a new object reads serviceon 1, syncfrequency
	 * 10, warnaudio "default" and today "none".
	 */
	public PrefOldTable() {

	}

	public int getServiceon() {
		return serviceon;
	}

	public void setServiceon(int serviceon) {
		this.serviceon = serviceon;
	}

	public int getSyncfrequency() {
		return syncfrequency;
	}

	/**
	 * Nothing here rejects a zero or negative frequency; the stored value starts at 10.
	 */
	public void setSyncfrequency(int syncfrequency) {
		this.syncfrequency = syncfrequency;
	}

	public int getShownotf() {
		return shownotf;
	}

	public void setShownotf(int shownotf) {
		this.shownotf = shownotf;
	}

	public int getShowstock() {
		return showstock;
	}

	public void setShowstock(int showstock) {
		this.showstock = showstock;
	}

	public int getShowusdcny() {
		return showusdcny;
	}

	public void setShowusdcny(int showusdcny) {
		this.showusdcny = showusdcny;
	}
	
	public int getShowhfgc() {
		return showhfgc;
	}

	public void setShowhfgc(int showhfgc) {
		this.showhfgc = showhfgc;
	}


	public int getShowbtc() {
		return showbtc;
	}

	public void setShowbtc(int showbtc) {
		this.showbtc = showbtc;
	}

	public int getQuotaids() {
		return quotaids;
	}

	public void setQuotaids(int quotaids) {
		this.quotaids = quotaids;
	}

	public int getTextstyle() {
		return textstyle;
	}

	public void setTextstyle(int textstyle) {
		this.textstyle = textstyle;
	}

	public String getWarnaudioname() {
		return warnaudioname;
	}

	/**
	 * warnaudioname has no initial value, so getWarnaudioname returns null until it is set, unlike
	 * warnaudio, which starts as "default".
	 */
	public void setWarnaudioname(String warnaudioname) {
		this.warnaudioname = warnaudioname;
	}

	public String getWarnaudio() {
		return warnaudio;
	}

	public void setWarnaudio(String warnaudio) {
		this.warnaudio = warnaudio;
	}

	public String getToday() {
		return today;
	}

	/**
	 * today starts as the string "none", not null, so a reader can compare against that marker
	 * before any value has been set.
	 */
	public void setToday(String today) {
		this.today = today;
	}

	public int getLocksw() {
		return locksw;
	}

	public void setLocksw(int locksw) {
		this.locksw = locksw;
	}

}
