/*
 * Loads a stock profile page in a WebView, choosing one of three pages by the "type" argument.
 * When onLazyLoad runs, a background thread downloads the page with Jsoup, rewrites links that
 * carry a tar_cate attribute into calls to an injected openPage script, and passes the HTML to a
 * main-thread Handler. Links tapped in the page reach AndroidForJs, which posts message 1 so the
 * Handler opens WebViewActivity on a URL built from the stock code and the link's parameter.
 * Message 0 shows the page and message 2 shows the error text.
 */
package com.fendarex.market.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendarex.market.R;
import com.fendarex.market.activity.WebViewActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class StockWebFragment extends StickyNavChildFragment{
	
	private String pageUrl = "http://basic.10jqka.com.cn/mobile/";
	private String stockCode;
	private static final String BASE_URL = "http://basic.10jqka.com.cn/mobile/";
	/**
	 * Prepended to the body so each rewritten link can call openPage, which forwards its argument
	 * to the "jsObj" interface registered in onCreateView.
	 */
	private static final String OPEN_PAGE_SCRIPT = "<script type=\"text/javascript\" language=\"javascript\">"
											+ "   \n"
											+ "\tfunction openPage( param ){  \n"
											+ "\twindow.jsObj.HtmlcallJava( param )"
											+ "\n   "
											+ "} \n"
											+ "</script>";
	private WebView webView;
	private TextView errorText;
	private ProgressBar progressBar;
	
	private int type = 0;  //0:简况 1：公司概要 2：财务简述
	private boolean pageLoaded = false;
	
	/**
	 * The type and code are passed as arguments so onCreate can rebuild pageUrl after the fragment
	 * is recreated.
	 */
	public static StockWebFragment newInstance(int type, String code) {
		StockWebFragment fragment = new StockWebFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("code", code);
		fragment.setArguments(args);
        return fragment;
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle args = getArguments();
		stockCode = args.getString("code");
		type = args.getInt("type");
		
		// Appends the stock code, then a page suffix chosen by type; any other type leaves pageUrl
		// ending at the code.
		pageUrl += stockCode;
		
		switch (type) {
		case 0:
			pageUrl += "/pubn.html";   // 简况
			break;
		case 1:
			pageUrl += "/companyn.html";  //公司概要
			break;
		case 2:
			pageUrl += "/financen.html";  //财务简述
			break;
		default:
			break;
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view is inflated and configured only once; later calls return the same rootView and
		// WebView.
		if( rootView == null ){
			rootView = inflater.inflate(R.layout.fragment_stock_web, container, false);
			webView = (WebView) rootView.findViewById(R.id.web_view);
			errorText = (TextView) rootView.findViewById(R.id.tv_error);
			progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loadding);
			
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setSupportZoom(false);
			webSettings.setBuiltInZoomControls(false);
			
			webView.setWebViewClient(webViewClient);
			webView.addJavascriptInterface(new AndroidForJs(), "jsObj");
			
		}
		return rootView;
	}
	

	@Override
	protected void onLazyLoad() {
		// Fetching runs off the main thread because Jsoup.connect().get() performs blocking
		// network I/O, and results return through handler.
		if( !pageLoaded ){
			new Thread(new Runnable() {
				public void run() {
					try {
						
						String toLoad = fetchHtml();
						Message message = handler.obtainMessage();
						message.what = 0;
						message.obj = toLoad;
						handler.sendMessage(message);
					} catch (Exception e) {
						handler.sendEmptyMessage(2);
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Navigation inside the page is loaded in the same WebView instead of leaving the app.
	 */
	private WebViewClient webViewClient = new WebViewClient(){
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			webView.loadUrl(url);
			return true;
		}
	};
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// What 0 carries the rewritten HTML, what 1 a URL to open and any other value signals
			// a failed fetch.
			if (msg.what == 0) {
				String html = (String) msg.obj;
				// The HTML is loaded from a string rather than by URL because it was changed after
				// download.
				webView.loadDataWithBaseURL(null, html, "text/html", "utf-8",
						null);
				progressBar.setVisibility(View.GONE);
				errorText.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);

				// Set only on success, so onLazyLoad skips the fetch only after a page has been
				// shown.
				pageLoaded = true;
			} else if (msg.what == 1) {
				// 打开具体的网页
				Intent intent = new Intent( getActivity(), WebViewActivity.class );
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("url", (String) (msg.obj));
				intent.putExtra("get_title", true);
				getActivity().startActivity(intent);
			} else {
				progressBar.setVisibility(View.GONE);
				errorText.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Rewrites every a element with a tar_cate attribute, so a link with tar_cate="abc" gets href
	 * javascript:openPage("abc"). The first a.gpkh element, if any, is removed before the document
	 * is serialized.
	 */
	private String fetchHtml() throws Exception{
		Document doc = Jsoup.connect(pageUrl).get();
		doc.body().prepend(OPEN_PAGE_SCRIPT);
		
		Elements links = doc.select("a[tar_cate]");
		for (int i = 0; i < links.size(); i++) {
			Element elem = links.get(i);
			elem.attr("href", "javascript:openPage(\""
					+ elem.attr("tar_cate") + "\")");
		}
		
		links = doc.select("a.gpkh");
		Element targetElem = links.first();
		if( targetElem != null ){
			targetElem.remove();
		}
		
		return doc.toString();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	class AndroidForJs {

		@JavascriptInterface
		public void HtmlcallJava(String param) {
			// Called by the page's openPage script, presumably on a non-main thread, so the
			// request is posted to handler. The parameter "abc" becomes BASE_URL + stockCode +
			// "/abc.html".
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = BASE_URL + stockCode + "/" + param + ".html";
			handler.sendMessage(msg);
		}
	}

}
