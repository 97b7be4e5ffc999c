/*
 * One row of syn_unit. code is the primary key with no auto-increment, so saving a code that
 * already exists updates that row, type included, rather than adding a second one.
 */
package com.fendarex.market.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

// 同步单元：0 自选股，1 BTC/LTC，3 美元/人民币，4 黄金，5 指数
@Table(name = "syn_unit")
public class SynUnit {

    @Id(column = "code")
    @NoAutoIncrement
    private String code;

    @Column(column = "type")
    private int type;

    public SynUnit() {
    }

    public SynUnit(int type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
