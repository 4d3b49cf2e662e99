/*
 * Payment page that shows the amount and the selected country's service providers (SPs). It
 * collects one or two account fields for the chosen SP and hands them to PayManager.pay. A
 * SyncCallback registered on PayManager draws the country and SP list when the config sync
 * answers, and a PayListener added to AriesPay closes the page on onStart or onPayFail. Both hold
 * the page weakly and do nothing once it is finishing. Typed values are mirrored into Analytics
 * statics, and finish() unregisters both callbacks and resets PayManager.
 */
package com.transsion.ariespay.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.transsion.ariespay.AriesPay;
import com.transsion.ariespay.R;
import com.transsion.ariespay.internal.Analytics;
import com.transsion.ariespay.internal.PayLog;
import com.transsion.ariespay.internal.PayManager;
import com.transsion.ariespay.internal.UiUtil;
import com.transsion.ariespay.bean.Country;
import com.transsion.ariespay.bean.SPInfo;
import com.transsion.core.utils.NetUtil;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.core.utils.ToastUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PayActivity extends Activity implements View.OnClickListener {
    private TextView amountText,currencyText,phoneCodeText,spCountView;
    private EditText phoneEdit,emailEdit;
    private TextView accountNameText,anotherNameText;
    private View emailBkg,phoneBkg;
    private ListView spListView;
    private RecyclingImageView countryImage;
    /**
     * Built on the first country tap and reused afterwards; finish() dismisses and drops it.
     */
    private CountryPopup countryPopup;
    private Dialog loadingDialog;
    /**
     * Zero means the extra was missing or zero, and onCreate then closes the page at once.
     */
    private double amount = 0;
    private View emailClearView,phoneClearView,countryMoreView;
    /**
     * Order reference from the launch Intent, passed unchanged to PayManager.pay.
     */
    private String reference = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtil.setStatusBarLightMode(getWindow(),true);
        UiUtil.setStatusBarColor(this,R.color.pay_white);
        setContentView(R.layout.activity_pay);
        // getDoubleExtra falls back to 0, so a launch without an amount is caught by the zero
        // check below.
        amount = getIntent().getDoubleExtra("amount",0);
        reference = getIntent().getStringExtra("reference");
        // Returns before any view lookup or listener registration; onDestroy's null check on the
        // edit fields covers this path.
        if(amount == 0){
            ToastUtil.showToast(R.string.pay_amount_not_zero);
            finish();
            return;
        }
        spListView = findViewById(R.id.list_sp);
        countryImage = findViewById(R.id.imageView_country);
        phoneClearView = findViewById(R.id.iv_account_clear);
        emailClearView = findViewById(R.id.iv_email_clear);
        countryMoreView = findViewById(R.id.imageView_country_more);
        amountText = findViewById(R.id.textView_amount);
        currencyText = findViewById(R.id.textView_currency);
        phoneCodeText = findViewById(R.id.tv_country_number);
        spCountView = findViewById(R.id.textView3);
        phoneBkg = findViewById(R.id.v_phonenumber_bkg);
        emailBkg = findViewById(R.id.v_email_bkg);
        anotherNameText = findViewById(R.id.textView_account2);
        accountNameText = findViewById(R.id.textView_account);
        emailEdit = findViewById(R.id.editText_account);
        // Set in code so the first field always uses the email input type.
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        phoneEdit = findViewById(R.id.editText_account2);
        amountText.setText(UiUtil.formatAmount(amount));
        // A country fixed by startPay hides the chevron; onClick also ignores country taps in that
        // case.
        if(!TextUtils.isEmpty(PayManager.getInstance().getRequestedCountry())){
            countryMoreView.setVisibility(View.GONE);
        }
        // The callback holds only a weak reference, so PayManager keeping it does not keep this
        // page alive; finish() clears it.
        PayManager.getInstance().setSyncListener(new SyncCallback(this));
        String config = SharedPreferencesUtil.getInstance("aries_file").getString("aries_config");
        // With no cached config, a loading dialog covers the page until a SyncCallback method
        // dismisses it.
        if(TextUtils.isEmpty(config)){
            showLoading(getString(R.string.pay_doing_init));
        }
        // Kept in a field so finish() removes this exact instance from the listener list.
        payListener = new PayListener(this);
        AriesPay.addListener(payListener);
        bindListeners();
        Analytics.event().withCommonInfo().setEventName("ar_paymethod_pv").sendPageView(true);
    }

    /**
     * The focus listeners swap the highlight so the field that just gained focus looks selected
     * and the other normal. The touch listeners return false so the edit texts still get the
     * touch.
     */
    private void bindListeners(){
        emailEdit.addTextChangedListener(emailWatcher);
        phoneEdit.addTextChangedListener(phoneWatcher);
        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                }
            }
        });
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                }
            }
        });
        phoneEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_UP is logged, so one tap records one click event rather than one per
                // motion event.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Analytics.event().setEventName("ar_paymethod_main_cl").withCommonInfo().withClickTarget("pnum").sendClick();
                }
                return false;
            }
        });

        emailEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Analytics.event().setEventName("ar_paymethod_main_cl").withCommonInfo().withClickTarget("email").sendClick();
                }
                return false;
            }
        });
    }

    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Reads the field rather than the callback arguments; each change toggles the clear
            // icon and copies the text into Analytics.email for later events.
            String text = emailEdit.getText().toString();
            if(TextUtils.isEmpty(text)){
                emailClearView.setVisibility(View.GONE);
            }else{
                emailClearView.setVisibility(View.VISIBLE);
            }
            Analytics.email = text;
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Same as the email watcher, for the second field, its clear icon and Analytics.phone.
            String text = phoneEdit.getText().toString();
            if(TextUtils.isEmpty(text)){
                phoneClearView.setVisibility(View.GONE);
            }else{
                phoneClearView.setVisibility(View.VISIBLE);
            }
            Analytics.phone = text;
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The views are not bound when onCreate finished early
        if(phoneEdit != null && emailEdit != null){
            phoneEdit.setOnFocusChangeListener(null);
            emailEdit.setOnFocusChangeListener(null);
            emailEdit.removeTextChangedListener(emailWatcher);
            phoneEdit.removeTextChangedListener(phoneWatcher);
        }
        UiUtil.release(this);
    }

    /**
     * The listener is removed last, after reset, so this page gets no further pay callbacks. A
     * page already finishing is left as it is, so its exit is reported once.
     */
    @Override
    public void finish() {
        if(isFinishing()){
            return;
        }
        super.finish();
        // Page-view end and exit events go out once, because a second finish() returns at the
        // isFinishing check above.
        Analytics.event().withCommonInfo().setEventName("ar_paymethod_pv").sendPageView(false);
        Analytics.event().setEventName("ar_paymethod_outpay_ep").withCommonInfo().withSpId().withCountry().withEmail().withPhone().withSelectedCurrency().sendExposure();
        if(countryPopup != null){
            countryPopup.dismiss();
            countryPopup = null;
        }
        dismissLoading();
        PayManager.getInstance().setSyncListener(null);
        PayManager.getInstance().reset();
        AriesPay.removeListener(payListener);
    }

    /**
     * Receives config sync outcomes from PayManager; each method returns early when the page is
     * collected or finishing, so late results never touch dead views.
     */
    private static class SyncCallback implements PayManager.SyncListener{
        WeakReference<PayActivity> activityRef;
        SyncCallback(PayActivity payActivity){
            activityRef = new WeakReference<>(payActivity);
        }
        @Override
        public void onSyncFail() {
            PayActivity payActivity = activityRef.get();
            if(payActivity == null || payActivity.isFinishing()){
                return;
            }
            // On failure the country display is hidden and pay is disabled, so the non-cancelable
            // network dialog is the only way out.
            payActivity.dismissLoading();
            TextView countryView = payActivity.findViewById(R.id.textView_country);
            payActivity.countryImage.setVisibility(View.GONE);
            countryView.setVisibility(View.GONE);
            Button button = payActivity.findViewById(R.id.button_pay);
            button.setEnabled(false);
            payActivity.showNetworkError();
        }

        @Override
        public void onSuccess() {
            PayLog.logger.d("Sync success.");
            PayActivity payActivity = activityRef.get();
            if(payActivity == null || payActivity.isFinishing()){
                return;
            }
            payActivity.dismissLoading();
            payActivity.refreshCountry();
        }

        @Override
        public void onSyncRefresh(boolean isFirst) {
            PayLog.logger.d("Sync onRefresh");
            PayActivity payActivity = activityRef.get();
            if(payActivity == null || payActivity.isFinishing()){
                return;
            }
            payActivity.dismissLoading();
            // Only the first refresh redraws the country and updates an open popup's list; later
            // refreshes only dismiss loading.
            if(isFirst) {
                payActivity.refreshCountry();
                if(payActivity.countryPopup != null){
                    payActivity.countryPopup.setCountries(PayManager.getInstance().getConfig().countries);
                }
            }
        }
    }

    //Shows the current country only when it has changed.
    private void refreshCountry(){
        Country country = PayManager.getInstance().getCurrentCountry();
        // A country without an SP list is skipped. The identity check compares references, so a
        // newly built Country object is redrawn even if it holds equal data.
        if(country != null && country.spInfos != null) {
            if(country != currentCountry) {
                currentCountry = country;
                showCountry(country);
            }
        }
    }

    private void showCountry(Country country){
        PayLog.logger.d("showCountry.");
        TextView countryView = findViewById(R.id.textView_country);
        country.bindImage(countryImage);
        countryView.setText(country.name);
        // The list gets one fixed row height per shown SP so it is never scrolled.
        int height = getResources().getDimensionPixelSize(R.dimen.pay_dimen_60);
        ViewGroup.LayoutParams layoutParams = spListView.getLayoutParams();
        int count = 0;
        // With a requested currency only SPs whose lower-cased currency equals it are counted. For
        // example 4 SPs with 2 matching give a height of 2 rows. Without a request every SP
        // counts.
        if(!TextUtils.isEmpty(PayManager.getInstance().getRequestedCurrency())){
            for(SPInfo spInfo : country.spInfos){
                if(spInfo.currency != null && spInfo.currency.toLowerCase().equals(PayManager.getInstance().getRequestedCurrency())){
                    count++;
                }
            }
        }else{
            count = country.spInfos.size();
        }
        layoutParams.height = height * count;
        spListView.setLayoutParams(layoutParams);
        // The first call creates the adapter and its click listener; later calls only swap the
        // country into the existing adapter.
        if(spAdapter == null){
            spAdapter = new SpListAdapter(this,country);
            spListView.setAdapter(spAdapter);
            spListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // With a single SP there is nothing to switch, so the tap is ignored and not
                    // logged.
                    if(spAdapter.getCount() == 1){
                        return;
                    }
                    SPInfo spInfo = spAdapter.getItem(position);
                    if(spAdapter.getCountry() != null && spAdapter.getCountry().spInfos != null && spInfo != null){
                        // indexOf turns the tapped item into its index in the country's full
                        // spInfos list; curSelect then drives getCurrentSP, and showSp reloads the
                        // fields.
                        spAdapter.getCountry().curSelect = spAdapter.getCountry().spInfos.indexOf(spInfo);
                        spAdapter.notifyDataSetChanged();
                        showSp(spAdapter.getCountry());
                    }
                    Analytics.event().setEventName("ar_paymethod_sp_cl").withCommonInfo().withSpId().withCountry().sendClick();

                }
            });
        }else{
            spAdapter.setCountry(country);
        }
        showSp(country);
        // More than one SP shows the count view and exactly one hides it. Zero shown with a
        // requested currency means no SP offers that currency, so the page closes. Zero without a
        // request leaves the page as it is.
        if(spAdapter.getCount() > 1){
            spCountView.setVisibility(View.VISIBLE);
        }else if(spAdapter.getCount() == 1){
            spCountView.setVisibility(View.GONE);
        }else if(!TextUtils.isEmpty(PayManager.getInstance().getRequestedCurrency())){
            PayLog.logger.d("Please choose the right currency.");
            PayActivity.this.finish();
        }
    }

    /**
     * Fills both fields for the country's current SP and does nothing if there is none.
     */
    private void showSp(Country country){
        SPInfo spInfo = country.getCurrentSP();
        if(spInfo == null){
            return;
        }
        String emailNumber = "";
        String phoneNumber = "";
        // Saved entries are keyed by country name plus SP id and hold the email and phone joined
        // by one tab. A value that does not split into exactly two parts leaves both fields empty.
        String emailPhoneNumber = SharedPreferencesUtil.getInstance("aries_account_file").getString(country.name + spInfo.spId);
        if(!TextUtils.isEmpty(emailPhoneNumber)){
            String[] splits = emailPhoneNumber.split("\t");
            if(splits != null && splits.length == 2){
                emailNumber = splits[0];
                phoneNumber = splits[1];
            }
        }
        String currency = "";
        if(!TextUtils.isEmpty(spInfo.currency)){
            currency = spInfo.currency;
        }
        // An SP without a currency stores an empty string, so PayManager and the label never hold
        // a stale currency from the previous SP.
        PayManager.getInstance().setSelectedCurrency(currency);
        currencyText.setText(currency);
        emailEdit.setText(emailNumber);
        // A null account name hides the first field, and checkInput then accepts it because it is
        // GONE.
        if(spInfo.getAccountName() != null){
            accountNameText.setText(spInfo.getAccountName());
            if(spInfo.getAccountTypeBean() != null){
                emailEdit.setHint(spInfo.getAccountTypeBean().Hint);
            }
            accountNameText.setVisibility(View.VISIBLE);
            emailEdit.setVisibility(View.VISIBLE);
            emailBkg.setVisibility(View.VISIBLE);
            // The cursor goes to the end of the restored text so typing continues after it.
            emailEdit.requestFocus();
            if(!TextUtils.isEmpty(emailNumber)){
                emailEdit.setSelection(emailNumber.length());
            }
        }else{
            accountNameText.setVisibility(View.GONE);
            emailEdit.setVisibility(View.GONE);
            emailBkg.setVisibility(View.GONE);
            emailEdit.clearFocus();
        }
        phoneEdit.setText(phoneNumber);
        if(spInfo.getAnotherName() != null){
            anotherNameText.setText(spInfo.getAnotherName());
            if(spInfo.getAnotherTypeBean() != null){
                phoneEdit.setHint(spInfo.getAnotherTypeBean().Hint);
            }
            anotherNameText.setVisibility(View.VISIBLE);
            phoneEdit.setVisibility(View.VISIBLE);
            // The second field takes focus only when the first is hidden, so the first field keeps
            // priority.
            if(emailEdit.getVisibility() != View.VISIBLE){
                phoneEdit.requestFocus();
                if(!TextUtils.isEmpty(phoneNumber)){
                    phoneEdit.setSelection(phoneNumber.length());
                }
            }
        }else{
            anotherNameText.setVisibility(View.GONE);
            phoneEdit.setVisibility(View.GONE);
            phoneEdit.clearFocus();
        }
        // The phone code is shown with a leading plus; onClick strips it again before joining it
        // to the typed number.
        if(spInfo.anotherType1 != null && !TextUtils.isEmpty(spInfo.anotherType1.phoneCode)){
            phoneCodeText.setText("+" + spInfo.anotherType1.phoneCode);
        }else{
            phoneCodeText.setText("");
        }
        Analytics.spId = spInfo.spId;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.imageView_close){
            showCancelDialog();
            Analytics.event().setEventName("ar_paymethod_main_cl").withCommonInfo().withClickTarget("close").sendClick();
            return;
        }
        if(PayManager.getInstance().getConfig() == null || PayManager.getInstance().getConfig().countries == null){
            PayManager.getInstance().syncConfig();
            return;
        }

        if(view.getId() == R.id.view_country_more_click ||
                view.getId() == R.id.imageView_country ||
                view.getId() == R.id.textView_country ||
                view.getId() == R.id.imageView_country_more){
            Analytics.event().setEventName("ar_paymethod_main_cl").withCommonInfo().withClickTarget("cty").sendClick();
            // The tap is logged, but a country fixed by startPay cannot be changed.
            if(!TextUtils.isEmpty(PayManager.getInstance().getRequestedCountry())){
                return;
            }
            if(countryPopup == null){
                countryPopup = new CountryPopup(this,PayManager.getInstance().getConfig().countries);
            }
            countryPopup.show(countryImage);
        }else if(view.getId() == R.id.button_pay){
            // The same click event carries result 2 for no network, 1 for invalid input and 0 when
            // the pay request went out.
            if(!NetUtil.checkNetworkState()){
                ToastUtil.showLongToast(R.string.pay_check_network);
                Analytics.event().setEventName("ar_paymethod_paybut_cl").withCommonInfo().withCountry().withSpId().withEmail().withPhone().withSelectedCurrency().withResult(2).sendClick();
                return;
            }
            // The account is checked first and && stops there, so when both fields are wrong only
            // the account's tip is shown and recorded as the error field.
            if(checkInput(emailEdit,true) && checkInput(phoneEdit,false)){
                // The second argument is the code without its plus followed by the typed digits,
                // for example "+44" and "7000" give "447000". The raw number is also passed as the
                // last argument.
                PayManager.getInstance().pay(emailEdit.getText().toString(),phoneCodeText.getText().toString().replace("+","") + phoneEdit.getText().toString(),reference,amount,phoneEdit.getText().toString());
                showLoading(getString(R.string.pay_wait));
                Analytics.event().setEventName("ar_paymethod_paybut_cl").withCommonInfo().withCountry().withSpId().withEmail().withPhone().withSelectedCurrency().withResult(0).sendClick();
            }else{
                Analytics.event().setEventName("ar_paymethod_paybut_cl").withCommonInfo().withCountry().withSpId().withEmail().withPhone().withSelectedCurrency().withResult(1).withErrorField().sendClick();
            }
        }else if(view.getId() == R.id.iv_email_clear){
            emailEdit.setText("");
            Analytics.event().setEventName("ar_paymethod_main_cl").withCommonInfo().withClickTarget("cemail").sendClick();
        }else if(view.getId() == R.id.iv_account_clear){
            Analytics.event().setEventName("ar_paymethod_main_cl").withCommonInfo().withClickTarget("cnum").sendClick();
            phoneEdit.setText("");
        }
    }

    private AriesPay.IPayListener payListener;
    /**
     * Only onStart and onPayFail act, closing the page; process and result callbacks are ignored
     * here.
     */
    private static class PayListener implements AriesPay.IPayListener{
        WeakReference<PayActivity> activityRef;
        PayListener(PayActivity payActivity){
            activityRef = new WeakReference<>(payActivity);
        }
        /**
         * Skips a collected or finishing page, so a second callback does not run dismissLoading
         * and finish again.
         */
        private void finishActivity(){
            PayActivity payActivity = activityRef.get();
            if(payActivity == null || payActivity.isFinishing()){
                return;
            }
            payActivity.dismissLoading();
            payActivity.finish();
        }
        @Override
        public void onStart(int errorCode,String referenceId, String errorMsg) {
            finishActivity();
        }

        @Override
        public void onPayProcess(int result, String reference, String url, double amount) {

        }

        @Override
        public void onPayResult(int result, String referenceId, String orderId, double amount) {
        }

        @Override
        public void onPayFail(int errorCode, String errorMsg, String errorType) {
            finishActivity();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the cancel confirmation instead of leaving; returning true consumes the key.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            showCancelDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A hidden field passes. A visible one passes only if its SP type has a non-empty regex that
     * matches the whole text, for example "\d{3}" accepts "123" but not "1234". An empty regex or
     * a mismatch shows the type's tip and records the field label in Analytics.errorField. A
     * missing country, SP or type bean fails without a toast.
     */
    private boolean checkInput(EditText editText, boolean isAccount){
        if(editText.getVisibility() == View.GONE){
            return true;
        }
        String text = editText.getText().toString();
        if(text == null){
            return false;
        }
        Country country = PayManager.getInstance().getCurrentCountry();
        if(country == null){
            return false;
        }
        SPInfo spInfo = country.getCurrentSP();
        if(isAccount){
            if(spInfo == null || spInfo.getAccountTypeBean() == null){
                return false;
            }
            if(!TextUtils.isEmpty(spInfo.getAccountTypeBean().Reg)) {
                Pattern pattern = Pattern.compile(spInfo.getAccountTypeBean().Reg);
                if(pattern.matcher(text).matches()) {
                    return true;
                }
            }
            Analytics.errorField = accountNameText.getText().toString();
            ToastUtil.showToast(spInfo.getAccountTypeBean().Tips);
        }else{
            if(spInfo == null || spInfo.getAnotherTypeBean() == null){
                return false;
            }
            if(!TextUtils.isEmpty(spInfo.getAnotherTypeBean().Reg)) {
                Pattern pattern = Pattern.compile(spInfo.getAnotherTypeBean().Reg);
                if(pattern.matcher(text).matches()) {
                    return true;
                }
            }
            Analytics.errorField = anotherNameText.getText().toString();
            ToastUtil.showToast(spInfo.getAnotherTypeBean().Tips);
        }
        return false;
    }

    /**
     * Last country drawn by showCountry; refreshCountry compares against it by reference.
     */
    private Country currentCountry;
    private SpListAdapter spAdapter;

    private void showCancelDialog(){
        CommonDialog commonDialog = new CommonDialog.DialogBuilder(this)
                .setCancelTextColor(getResources().getColor(R.color.pay_cancel_text))
                .setConfirmTextColor(getResources().getColor(R.color.pay_sure_red_text))
                .setMessage(getString(R.string.pay_cancel_pay))
                .setConfirmButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each registered listener gets onPayFail with -1, the user-cancel code
                        // declared on IPayListener.
                        ArrayList<AriesPay.IPayListener> listeners = PayManager.getInstance().getListeners();
                        if(listeners != null){
                            for(AriesPay.IPayListener listener : listeners){
                                listener.onPayFail(-1,null,"Payment cancelled");
                            }
                        }
                        // If a listener already finished the page, this call returns early at
                        // finish()'s isFinishing check.
                        PayActivity.this.finish();
                    }
                },getString(R.string.pay_ok))
                .setCancelButton(null,getString(R.string.pay_cancel))
                .build();
        commonDialog.show();
    }

    private void showNetworkError(){
        int color = getResources().getColor(R.color.pay_sure_blue_text);
        // Not cancelable, so the confirm button and the back key, both handled here, are the only
        // exits and both finish the page.
        CommonDialog commonDialog = new CommonDialog.DialogBuilder(this)
                .setConfirmTextColor(color)
                .setMessage(getString(R.string.pay_check_network))
                .setCancelable(false)
                .setConfirmButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PayActivity.this.finish();
                    }
                },getString(R.string.pay_ok))
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                            PayActivity.this.finish();
                        }
                        return false;
                    }
                })
                .build();
        commonDialog.show();
    }

    private void showLoading(String msg){
        // Keeps the dialog in the field so dismissLoading, reached from SyncCallback, PayListener
        // and finish(), can close it.
        loadingDialog = UiUtil.createLoadingDialog(this,msg);
        loadingDialog.show();
    }

    private void dismissLoading(){
        // Any exception from dismiss is swallowed so teardown in finish() continues; the field is
        // cleared only when dismiss returns normally.
        try {
            if(loadingDialog != null){
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }catch (Exception e){

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so view inflation for this page passes through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
