/*
 * Database row for one stock in the user's list, mapped by xUtils to table custom_stock. The
 * no-argument constructor lets the library build rows when reading. The three-argument constructor
 * fills the code and name fields, leaving status and alarm at 0.
 */
package com.fendarex.market.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

// 自选股
@Table(name = "custom_stock")
public class CustomStock {

    /**
     * Key column. Unlike SynUnit's key it has no NoAutoIncrement mark, so the database assigns the
     * value.
     */
    @Id(column = "id")
    private int id;

    // 代码，如 600000
    @Column(column = "code")
    private String code;

    // 带市场前缀的代码，如 sh600000
    @Column(column = "qcode")
    private String qcode;

    @Column(column = "name")
    private String name;

    // 在列表中的位置
    @Column(column = "status")
    private int status;

    // 1 表示设有预警
    @Column(column = "alarm")
    private int alarm;

    public CustomStock() {
    }

    public CustomStock(String code, String qcode, String name) {
        this.code = code;
        this.qcode = qcode;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getQcode() {
        return qcode;
    }

    public void setQcode(String qcode) {
        this.qcode = qcode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }
}
