/*
 * Keeps the settings of the app in one row of the xUtils table pref_data_v2, keyed by the @Id
 * column id. It has every column of PrefOldTable, with the same names and defaults, plus three
 * lock screen fields: lockquotasw starts at 1, and lockdisplaypos and lockshowtime start at 0.
 * Because the table names differ, each class reads and writes its own table. Accessors copy values
 * straight through with no range checks.
 */
package com.fendarex.market.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

// 与配置相关的内容
@Table(name = "pref_data_v2")
public class PrefTable {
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

	// 锁屏显示报价
	@Column(column="lockquotasw")
	private int lockquotasw = 1;

	// 锁屏显示的位置
	@Column(column="lockdisplaypos")
	private int lockdisplaypos = 0;

	// 锁屏显示时间
	@Column(column="lockshowtime")
	private int lockshowtime = 0;
	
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
	 * Leaves every field at its declared default, so a new object has the service, notification
	 * and both lock switches on, syncfrequency 10, warnaudio "default" and today "none".
	 */
	public PrefTable () {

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
	 * warnaudioname has no initial value, so its getter returns null until it is set, unlike
	 * warnaudio.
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

	public void setToday(String today) {
		this.today = today;
	}

	public int getLocksw() {
		return locksw;
	}

	public void setLocksw(int locksw) {
		this.locksw = locksw;
	}

	public int getLockquotasw() {
		return lockquotasw;
	}

	/**
	 * Takes any int; the field starts at 1, the same as the other switches that default to on,
	 * such as locksw.
	 */
	public void setLockquotasw(int lockquotasw) {
		this.lockquotasw = lockquotasw;
	}

	public int getLockdisplaypos() {
		return lockdisplaypos;
	}

	/**
	 * lockdisplaypos is an int code starting at 0, and this class gives its numbers no names, so
	 * callers must agree on what each value means.
	 */
	public void setLockdisplaypos(int lockdisplaypos) {
		this.lockdisplaypos = lockdisplaypos;
	}

	public int getLockshowtime() {
		return lockshowtime;
	}

	/**
	 * lockshowtime starts at 0 and is stored as given; this class does not fix its unit.
	 */
	public void setLockshowtime(int lockshowtime) {
		this.lockshowtime = lockshowtime;
	}

}
