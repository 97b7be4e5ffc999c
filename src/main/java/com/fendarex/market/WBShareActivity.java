package com.fendarex.market;

import com.umeng.socialize.media.WBShareCallBackActivity;

/**
 * 接收微博客户端回调的Activity
 */
public class WBShareActivity extends WBShareCallBackActivity {
}
