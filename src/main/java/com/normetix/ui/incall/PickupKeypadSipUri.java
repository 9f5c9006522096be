/*
 * Shows a dial keypad whose key presses build a number shown in a text field, and returns that
 * number as a call target to the activity that started it. onCreate wires every key, the clear
 * key, the dial button and the exit and back buttons to this activity's click handlers. On dial,
 * onClick turns the entered text into a SIP URI using the account picked in the chooser, lets a
 * stored account id override that account's id, and puts both into the result intent along with
 * the caller's original extras. Cancel, back, exit or an empty field finish with RESULT_CANCELED.
 */
package com.normetix.ui.incall;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.normetix.api.SipProfile;
import com.normetix.widgets.AccountChooserButton;

import java.util.regex.Pattern;

public class PickupKeypadSipUri extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,View.OnLongClickListener{

	private LinearLayout zeroKey;
	private LinearLayout oneKey;
	private LinearLayout twoKey;
	private LinearLayout threeKey;
	private LinearLayout fourKey;
	private LinearLayout fiveKey;
	private LinearLayout sixKey;
	private LinearLayout sevenKey;
	private LinearLayout eightKey;
	private LinearLayout nineKey;
	private LinearLayout starKey;
	private LinearLayout hashKey;
	private LinearLayout clearButton;
	private ImageView clearIcon;

	private TextView numberField;
	private LinearLayout callButton;
	/**
	 * Text entered so far; appendDigit and the clear key both rewrite it, then copy it into
	 * numberField so the two stay equal.
	 */
	private String dialedNumber="";
	private String pressedDigit;
	/**
	 * Counts appended digits; the clear key only trims while this is above zero, so it cannot run
	 * below zero.
	 */
	private int digitCount;
	private boolean pendingFlag = false;
	private LinearLayout backButton;
	private ImageView dialButtonIcon;
	private LinearLayout exitButton;
	
	private AccountChooserButton accountChooser;


	public PickupKeypadSipUri()
	{
		this.dialedNumber="";
		digitCount=0;
		pendingFlag=false;

	}
	String placeholderText = "";


	/**
	 * Pairs the dial string with an account id, which stays null when no account is selected and
	 * no stored id exists.
	 */
	public final class DialTarget {
		String phoneNumber;
		Long accountId;	

		public DialTarget(Long account, String number){
			accountId = account;
			phoneNumber = number;
		}
	}


	/**
	 * Reads pressedDigit, so the caller must set it first, as each key case in onClick does.
	 */
	private void appendDigit(){
		digitCount++;
		dialedNumber = dialedNumber + pressedDigit;
		numberField.setText(dialedNumber);

	}


	@Override
	public boolean onLongClick(View v) {

		// Returning false leaves the gesture unconsumed, so the click on release still reaches
		// onClick; by then the text is empty and the clear case changes nothing, though digitCount
		// keeps its old value.
		switch (v.getId()) {

		case R.id.ll_clear:
			dialedNumber = "";
			numberField.setText("");
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.dialButton) {

			DialTarget cur;
			Intent i = new Intent();
			String num = numberField.getText().toString();

			if( TextUtils.isEmpty(num) ) {
				cur = null;
			}
			else
			{
				// Strips spaces and tabs, so "10 01" becomes "1001".
				num = num.replaceAll("[ \t]", "");
				SipProfile acc = accountChooser.getSelectedAccount();
				Long accountId = null;
				if(acc != null) {
					accountId = acc.u;
					if (accountId > -1L) {
						// Text that already holds "@" is only prefixed, e.g. "1001@host" becomes
						// "sip:1001@host"; otherwise the account's SIP domain is appended when
						// set, e.g. "1001" with domain "pbx" becomes "sip:1001@pbx".
						if(Pattern.matches(".*@.*", num)){
							num = "sip:"+num;
						}else if(!TextUtils.isEmpty(acc.getSipDomain())){
							num = "sip:"+num+"@"+acc.getSipDomain();
						}else{
							num = "sip:"+num;
						}
					}
				}
				// A stored account id takes precedence over the chosen account
				AppPreferences.getInstance(this);
				String storedAccountId = AppPreferences.getString("acc_acc_id");
				if (storedAccountId.trim().length() > 0 && !storedAccountId.trim().equalsIgnoreCase("null")) {
					// A stored value replaces whatever id the selected account gave, even when no
					// account was selected.
					accountId = Long.parseLong(storedAccountId);
				}
				cur = new PickupKeypadSipUri.DialTarget(accountId, num);
			}
			if( cur != null) {


				Intent currIntent = getIntent();

				// Copies the starting intent's extras first, so the number and "id" put afterwards
				// win over any extras with the same keys.
				if(currIntent != null) {

					Bundle cur_extra = currIntent.getExtras();
					if(cur_extra != null) {
						i.putExtras(cur_extra);
					}
				}

				i.putExtra(Intent.EXTRA_PHONE_NUMBER, cur.phoneNumber);
				i.putExtra("id", cur.accountId);
				// We want the result
				setResult(RESULT_OK, i);
				Toast.makeText(this,"Please wait Calling...",Toast.LENGTH_LONG).show();
			}else {
				// Else don't return any result
				setResult(RESULT_CANCELED);
			}
			finish();
		}
		else if(v.getId() == R.id.cancel || v.getId() == R.id.back || v.getId() == R.id.btn_exit){
			setResult(RESULT_CANCELED);
			finish();
		}
		switch (v.getId()) {
		case R.id.ll_bt1:
			pressedDigit = "1";
			appendDigit();
			break;
		case R.id.ll_bt2:
			pressedDigit = "2";
			appendDigit();
			break;

		case R.id.ll_bt3:
			pressedDigit = "3";
			appendDigit();
			break;

		case R.id.ll_bt4:
			pressedDigit = "4";
			appendDigit();
			break;

		case R.id.ll_bt5:
			pressedDigit = "5";
			appendDigit();
			break;

		case R.id.ll_bt6:
			pressedDigit = "6";
			appendDigit();
			break;

		case R.id.ll_bt7:
			pressedDigit = "7";
			appendDigit();
			break;

		case R.id.ll_bt8:
			pressedDigit = "8";
			appendDigit();
			break;

		case R.id.ll_bt9:
			pressedDigit = "9";
			appendDigit();
			break;

		case R.id.ll_bt0:
			pressedDigit = "0";
			appendDigit();
			break;
		case R.id.ll_bt_star:
			pressedDigit = "*";
			appendDigit();
			break;

		case R.id.ll_bt_hash:
			pressedDigit = "#";
			appendDigit();
			break;

		case R.id.ll_clear:
			// Removes the last character, e.g. "123" becomes "12" and digitCount goes from 3 to 2.
			if (digitCount > 0
					&& dialedNumber != null
					&& dialedNumber.length() > 0) {
				dialedNumber=dialedNumber
						.substring(
								0,
								dialedNumber
										.length() - 1);
				numberField
						.setText(dialedNumber);
				digitCount--;
			}
			break;

		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pickupkeypadview);
		// The status bar colour call is made only on API 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppUtils.setStatusBarColor(this,getResources().getString(R.string.status_bar_color));
		}
		dialButtonIcon = findViewById(R.id.dialButton);
		dialButtonIcon.setOnClickListener(this);
		exitButton = findViewById(R.id.btn_exit);
		exitButton.setOnClickListener(this);
		backButton = findViewById(R.id.back);
		backButton.setOnClickListener(this);
	    
		zeroKey = findViewById(R.id.ll_bt0);
		oneKey = findViewById(R.id.ll_bt1);
		twoKey = findViewById(R.id.ll_bt2);
		threeKey = findViewById(R.id.ll_bt3);
		fourKey = findViewById(R.id.ll_bt4);
		fiveKey = findViewById(R.id.ll_bt5);
		sixKey = findViewById(R.id.ll_bt6);
		sevenKey = findViewById(R.id.ll_bt7);
		eightKey = findViewById(R.id.ll_bt8);
		nineKey = findViewById(R.id.ll_bt9);
		starKey = findViewById(R.id.ll_bt_star);
		hashKey = findViewById(R.id.ll_bt_hash);
        clearIcon=findViewById(R.id.clear);
		numberField = findViewById(R.id.et_number);
		clearButton = findViewById(R.id.ll_clear);
		
		zeroKey.setOnClickListener(this);
		oneKey.setOnClickListener(this);
		twoKey.setOnClickListener(this);
		threeKey.setOnClickListener(this);
		fourKey.setOnClickListener(this);
		fiveKey.setOnClickListener(this);
		sixKey.setOnClickListener(this);
		sevenKey.setOnClickListener(this);
		eightKey.setOnClickListener(this);
		nineKey.setOnClickListener(this);
		starKey.setOnClickListener(this);
		hashKey.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		clearButton.setOnLongClickListener(this);

		callButton = findViewById(R.id.btncall);
		
		// onClick reads the selected account from this chooser only when the dial button is
		// pressed.
		accountChooser = findViewById(R.id.accountChooserButtonText1);
		backButton = findViewById(R.id.back);
		backButton.setOnClickListener(this);
    
		
		
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			
			long id) {
	}

	
			
}
