/*
 * Shows the app's about page in a WebView, loading a URL taken from string resources and falling
 * back to an HTML page held in a field when the page itself fails to load. onCreate finds the
 * views, configures the WebView and attaches a WebViewClient before starting the load, so the
 * client receives the callbacks for the first page. The client shows a shared loading dialog when
 * a page starts and dismisses it when the page finishes. The error callbacks also dismiss it and
 * replace the content with the fallback HTML. onResume sets the localized heading, and the back
 * button closes the activity.
 */
package com.elnovio.wings.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.LoadingDialog;

/**
 * Implements View.OnClickListener itself, so the back button can be given this activity as its
 * listener without a separate listener object.
 */
public class AboutUsActivity extends Activity implements View.OnClickListener {

    /**
     * All three views are null until onCreate assigns them; onResume and the WebView callbacks
     * rely on onCreate having run first, which the activity lifecycle guarantees.
     */
    ImageView backButton;
    TextView headingView;
    WebView webView;

    @Override
    public void onClick(View v) {

        // Only the back button is registered with this listener, so any other id falls through the
        // switch and nothing happens.
        switch (v.getId()) {
            case R.id.back_button:
                // Closes this activity, returning to whatever screen started it.
                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wings_ui_aboutus);

        backButton = findViewById(R.id.back_button);
        headingView = findViewById(R.id.tv_heading);
        webView = findViewById(R.id.webView);

        // Without this registration, taps on the back button would never reach onClick.
        backButton.setOnClickListener(AboutUsActivity.this);

        WebSettings settings = webView.getSettings();

        // Lets scripts in the loaded page run, including the script blocks and the body onload
        // handler written into the fallback HTML.
        settings.setJavaScriptEnabled(true);

        // With this mode, cached resources are used even when they have expired, and the network
        // is used only when nothing is cached, so a page loaded earlier can be shown from the
        // cache.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // The client must be attached before loadUrl below; otherwise the first load would start
        // without the dialog and error handling defined here.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public final void onPageFinished(WebView view, String url) {

                // Closes the dialog opened in onPageStarted, so each started page that finishes
                // leaves no dialog on screen.
                LoadingDialog.dismiss();
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {

                // The message comes from a string resource passed through
                // AppUtils.getLocalizedString; the second argument is passed as true to
                // LoadingDialog.show.
                LoadingDialog.show(AboutUsActivity.this, true, AppUtils.getLocalizedString(AboutUsActivity.this, getString(R.string.string_please_wait)));
            }

            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // The dialog is dismissed before the content is swapped so it does not stay open
                // after a failed load.
                LoadingDialog.dismiss();

                // webView here is the activity's field, since this overload's parameter is named
                // view. Both point at the same WebView whose load failed.
                webView.loadDataWithBaseURL("", errorPageHtml, "text/html", "UTF-8", "");

            }

            // From API 23 the WebView calls this overload for every failed request, including
            // images, scripts and other subresources; only a failure of the page itself replaces
            // it with the fallback page.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {

                // When the check returns early, the loading dialog stays up until onPageFinished
                // dismisses it, and the page keeps whatever did load.
                if (!request.isForMainFrame()) {
                    return;
                }
                LoadingDialog.dismiss();

                // The parameter named webView shadows the activity field, so the field is reached
                // through AboutUsActivity.this. In this call it refers to the same WebView either
                // way.
                AboutUsActivity.this.webView.loadDataWithBaseURL("", errorPageHtml, "text/html", "UTF-8", "");

            }
        });

        // Starts the load that drives the client callbacks above. The address is a string
        // resource, so changing the page needs no code change.
        webView.loadUrl(getString(R.string.about_us_url));

    }

    /**
     * An instance field initializer, so the string is built when the activity is constructed,
     * before onCreate or any WebView callback can read it, even though it is declared below them.
     * It is static markup, loaded as text/html in UTF-8 by each error callback.
     */
    String errorPageHtml = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\n" +
            "\"http://www.w3.org/TR/html4/loose.dtd\">\n" +
            "<html lang=\"en\">\n" +
            "<head>\n" +
            "<meta charset=\"utf-8\">\n" +
            "<!--[if IE]><meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge,chrome=1\"/><![endif]-->\n" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n" +
            "<title> BSNL </title>\n" +

            "<!-- Styling -->\n" +
            "<link href=\"css/bootstrap.min.css?ReqParam=V1.2.1\" rel=\"stylesheet\">\n" +
            "<link href=\"css/style.css?ReqParam=V1.2.1\" rel=\"stylesheet\" type=\"text/css\" />\n" +
            "<link href=\"css/font-awesome.min.css?ReqParam=V1.2.1\" rel=\"stylesheet\" type=\"text/css\" />\n" +
            "<link href=\"css/responsive_bootstrap_carousel_mega_min.css?ReqParam=V1.2.1\" rel=\"stylesheet\" media=\"all\">\n" +

            "<!-- Kendo CSS -->\n" +
            "<link rel=\"stylesheet\" href=\"css/kendo/kendo.common-material.min_helpdesk.css?ReqParam=V1.2.1\" />\n" +
            "<link rel=\"stylesheet\" href=\"css/kendo/kendo.material.min.css?ReqParam=V1.2.1\" />\n" +
            "<link rel=\"stylesheet\" href=\"css/kendo/kendo.dataviz.min.css?ReqParam=V1.2.1\" />\n" +
            "<link rel=\"stylesheet\" href=\"css/kendo/kendo.dataviz.material.min.css?ReqParam=V1.2.1\" />\n" +

            "<!-- Kendo script starts-->\n" +
            "<script src=\"js/kendo/grid_mobile_list.js?ReqParam=V1.2.1\"></script>\n" +
            "<script src=\"js/validation.js?ReqParam=V1.2.1\"></script>\n" +
            "<script src=\"js/common.js?ReqParam=V1.2.1\"></script>\n" +
            "<script src=\"js/encrypt.js?ReqParam=V1.2.1\"></script>\n" +
            "<script src=\"js/jquery.min.js?ReqParam=V1.2.1\"></script>\n" +
            "<script src=\"js/encrypt.js?ReqParam=V1.2.1\"></script>\n" +
            "<script src=\"js/validation.js?ReqParam=V1.2.1\"></script>\n" +
            "<script src=\"js/jquery.countdownTimer.js?ReqParam=V1.2.1\"></script>\n" +
            "<script src=\"js/bootstrap.min.js?ReqParam=V1.2.1\"></script>\n" +
            "<script src=\"js/responsive_bootstrap_carousel.js?ReqParam=V1.2.1\"></script>\n" +
            "<script src=\"js/kendo/kendo.all.min_helpdesk.js?ReqParam=V1.2.1\"></script>\n" +
            "<script src=\"js/login.js?ReqParam=V1.2.1\"></script>\n" +
            "<script >\n" +
            "history.pushState(null, null, location.href);\n" +
            "window.onpopstate = function () {\n" +
            "history.go(1);\n" +
            "};\n" +

            "var serchValue = '';\n" +
            "var circleValue = '';\n" +
            "var otpEmprt=\"Please enter OTP\";\n" +
            "var alretStatesel=\"Please select state\";\n" +
            "var alretNumStrtWth=\"must start with 6,7,8,9 and only numeric are allowed\";\n" +
            "var alretNumsecDigit=\"second digit must start with 6,7,8,9 for 11 digit number\";\n" +
            "var alret11Digit=\"If it is 11 digit mobile number which should start with 0\";\n" +
            "var alretmobnoVal=\"should be 10 or 11 digit mobile number\";\n" +
            "var alretmobnoempty=\"please enter mobile number\";\n" +
            "var alretOnbStatus=\"Already Done Onboarding\";\n" +
            "var alretOnbEnable=\"Not initiated for onboarding\";\n" +
            "var countDownTime=\"30\";\n" +
            "</script>\n" +

            "<style>\n" +
            ".iconBlock{text-align: center;}\n" +
            "</style>\n" +
            "<style>\n" +
            ".k-tabstrip-items .k-state-active {\n" +
            "background-color: #999;\n" +
            "background-image: none;\n" +
            "border-color: #5c6bc0;\n" +
            "}\n" +
            "#toolStripc .k-tabstrip-items {\n" +
            "overflow-x: hidden;\n" +
            "overflow-y: hidden;\n" +
            "white-space: nowrap;\n" +
            "}\n" +
            "</style>\n" +
            "</head>\n" +
            "<body onload=\"loadFMSCircles();\" >\n" +
            "<!--onload=\"encript();\"-->\n" +
            "<!--onload=\"loadFMSCircles();\"-->\n" +
            "<div class=\"header\"><i class=\"logo\"></i></div>\n" +
            "<div class=\"clear\"></div>\n" +
            "<div class=\"row\">\n" +
            "<div id=\"main_class\" class=\"main col-sm-12\">\n" +
            "<div class=\"mask\" style=\"display:none\" id=\"wait\">\n" +
            "<img src=\"images/m-wait.gif?ReqParam=V1.2.1\" />\n" +
            "</div>\n" +
            "<div class=\"col-sm-8 pad10A pad0B\">\n" +
            "<h3 class=\"mrg15L\">Welcome to BSNL Wings</h3>\n" +
            "<p class=\"mrg15L\">BSNL offers Internet Telephony (VOIP) service with brand name “WINGS”. To use the service, customer needs to install a SIP client (soft app) on any of its smart devices (laptop/smart mobile handset/tablet etc.) having internet which will act as SIP phone to make and receive calls from anywhere in India and shortly available to make and receive call anywhere abroad on additional tariff basis. The subscriber uses its parent IMS core and IP access network of any location for the voice service through BSNL “Wings”.\n" +
            "</p>\n" +
            "<div class=\"clear mrg20B\"></div>\n" +
            "<div class=\"row\">\n" +
            "<div class=\"col-md-6\">\n" +
            "<div class=\"panel panel-default\">\n" +
            "<div class=\"panel-heading\">\n" +
            "<h3 class=\"panel-title\"><i class=\"fa fa-user\" aria-hidden=\"true\"></i> New User </h3>\n" +
            "</div>\n" +
            "<div class=\"panel-body pad10A\">\n" +
            "<p>New Connections booking can be done by registering the mobile number. For all circles connection will be made available by Aadhaar OTP based EKYC. For registration and activation, enter Mobile Number and click Verify Mobile Number.\n" +
            "</p>\n" +
            "</div>\n" +
            "</div>\n" +
            "</div>\n" +
            "<div class=\"col-md-6\">\n" +
            "<div class=\"panel panel-default\">\n" +
            "<div class=\"panel-heading\">\n" +
            "<h3 class=\"panel-title\"><i class=\"fa fa-mobile\" aria-hidden=\"true\"></i> Attractive Tariff plan:- </h3>\n" +
            "</div>\n" +
            "<div class=\"panel-body pad10A\">\n" +
            "<p>BSNL is offering unlimited FREE Audio/Video calling for one year at one time activation. Customer has to activate the Services (one time in life) at Rs. 1099/-  + tax as applicable\n" +
            "</p>\n" +
            "<p class=\"redtxt bold pad10T\"></span></p>\n" +
            "</div>\n" +
            "</div>\n" +
            "</div>\n" +
            "</div>\n" +
            "<div class=\"row\">\n" +
            "<div class=\"col-md-12\">\n" +
            "<div class=\"panel panel-default\">\n" +
            "<div class=\"panel-heading\">\n" +
            "<h3 class=\"panel-title\"><i class=\"fa fa-info-circle\" aria-hidden=\"true\"></i> Key offerings of ‘WINGS’ service are:- </h3>\n" +
            "</div>\n" +
            "<div class=\"panel-body pad10A\">\n" +
            "<div class=\"ticklist\">\n" +
            "<ul>\n" +
            "<li>In areas where mobile coverage is not good but internet is available by any means including Wi-Fi. Using Wings service using Internet service of any operator, customer will be active and make/receive calls.</li>\n" +
            "<li>Wings service APP is easily configurable on Smart phone/Laptop/Notebook by simply downloading SIP Client (Soft App).</li>\n" +
            "<li>Wings Customer can make calls using any internet connection like broadband / Wi-Fi / 3G / 4G data network of any operator.</li>\n" +
            "<li>Wings can be provided over Internet Leased Line customer not having normal voice.</li>\n" +
            "<li>Supports Video calling facility (from “Wings” to “Wings”)</li>\n" +
            "<li>Free Mobility on PAN India basis</li>\n" +
            "<li>Customer can use existing address book of Mobile while calling.</li>\n" +
            "</ul>\n" +
            "</div>\n" +
            "</div>\n" +
            "</div>\n" +
            "</div>\n" +
            "</div>\n" +
            "</div>\n" +
            "</body>\n" +
            "</html>";
    @Override
    protected void onResume() {
        // The superclass call must come first; the activity framework throws if onResume returns
        // without calling it.
        super.onResume();
        // Because the heading is set on every resume rather than once in onCreate, the localized
        // text is read again each time the activity returns to the foreground. onCreate always
        // runs before the first onResume, so headingView is already assigned here.
        headingView.setText(AppUtils.getLocalizedString(this,getString(R.string.string_about_us)));
    }
}
