/*
 * Describes one price alert stored as a row of the xUtils table AlertEntity, with each field bound
 * by @Column to a column of the same name. The getters and setters only read and write fields,
 * with no checks, so whatever a caller sets is what gets stored. A new object starts switched on,
 * with open 1, and not yet fired, with alerted 0.
 */
package com.fendarex.market.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "AlertEntity")
public class AlertEntity {
	@Column(column = "id")
	private int id;

	@Column(column = "open")
	private int open = 1;  // 是否打开

	@Column(column = "alerted")
	private int alerted = 0;  // 是否已经提示过了

	@Column(column = "type")
	private int type; // 是什么类型的提醒，最大涨幅 最小涨幅 最大价格 最小价格

	/**
	 * The four type codes run 0 through 3; setType accepts any int, so values outside this range
	 * pass through unchanged.
	 */
	public static final int TYPE_MAXGAINS = 0;  // 最大涨幅
	public static final int TYPE_MINGAINS = 1;  // 最小涨幅
	public static final int TYPE_MAXVALUE = 2;  // 大于X
	public static final int TYPE_MINVALUE = 3;  // 小于X

	/**
	 * limit1 and limit2 both start at 0, and nothing in this class ties either one to a particular
	 * type.
	 */
	@Column(column = "limit1")
	private float limit1; // 限定值1

	@Column(column = "limit2")
	private float limit2; // 限定值2

	@Column(column = "reserve")
	private float reserve; // 备用数据

	// 标的的编码
	@Column(column = "qcode")
	private String qcode;

	/**
	 * time has no initial value, so it reads 0 until setTime is called; this class does not fix
	 * its unit.
	 */
	@Column(column = "time")
	private long time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getOpen() {
		return open;
	}

	public void setOpen(int open) {
		this.open = open;
	}

	public int getAlerted() {
		return alerted;
	}

	public void setAlerted(int alerted) {
		this.alerted = alerted;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public float getLimit1() {
		return limit1;
	}

	public void setLimit1(float limit1) {
		this.limit1 = limit1;
	}

	public float getLimit2() {
		return limit2;
	}

	public void setLimit2(float limit2) {
		this.limit2 = limit2;
	}

	public float getReserve() {
		return reserve;
	}

	public void setReserve(float reserve) {
		this.reserve = reserve;
	}

	public String getQcode() {
		return qcode;
	}

	public void setQcode(String qcode) {
		this.qcode = qcode;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
}
