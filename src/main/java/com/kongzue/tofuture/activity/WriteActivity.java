/*
 * Drives a letter-writing screen. The user writes on an unfolded paper view, then picks a
 * recipient address and a delivery time, and the letter is posted to a server before an envelope
 * animation leads to ReadyActivity. The integer step ties the pieces together: back presses, the
 * fold listener and onPause each branch on it, so it decides whether folding back means leaving or
 * sending and whether the draft is cached. The draft is kept in preferences under
 * "cache"/"sendtext". It is restored in initDatas, rewritten on pause and cleared after a
 * successful send. Delivery time lives in send_time and isSelectTimeBySelf, which are filled
 * either by preset radio buttons or by a date picker.
 */
package com.kongzue.tofuture.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alexvasilkov.foldablelayout.UnfoldableView;
import com.hanks.lineheightedittext.LineHeightEditText;
import com.kongzue.tofuture.R;
import com.kongzue.tofuture.listener.ResponseListener;
import com.kongzue.tofuture.util.BaseActivity;
import com.kongzue.tofuture.util.EmailAddressCheckUtil;
import com.kongzue.tofuture.util.HttpRequest;
import com.kongzue.tofuture.util.Parameter;
import com.kongzue.tofuture.util.Preferences;

import java.util.Calendar;

import org.json.JSONObject;

public class WriteActivity extends BaseActivity {

    /**
     * Set by WXPayEntryActivity once a voice letter has been paid for.
     */
    public static boolean sending = false;
    
    private ImageView btnBack;
    private ImageView btnSend;
    private ImageView btnNext;
    private ImageView imgShadow;
    /**
     * Hosts the paper fold animation: unfold(boxLetter, boxPaper) opens the writing paper,
     * foldBack() closes it, and onFoldedBack decides what happens next.
     */
    private UnfoldableView unfoldableView;
    private RelativeLayout boxLetter;
    private RelativeLayout boxPaper;
    private RelativeLayout boxReady;
    private LinearLayout boxWriter;
    private RelativeLayout boxLetterWithEnvelope;
    private LineHeightEditText editText;
    private EditText editEmailAddress;
    private RadioButton rbTimeHalf;
    private RadioButton rbTimeOne;
    private RadioButton rbTimeTwo;
    private RadioButton rbTimeThree;
    private RadioButton rbTimeFive;
    private RadioButton rbTimeTen;
    private RadioButton rbTimeOther;
    private LinearLayout btnAllowPublic;
    private CheckBox ckbAllowPublic;
    private ProgressBar sendProgress;
    private ImageView imgEnvelopeFog;
    private ImageView imgEnvelopeBkg;
    
    /**
     * Also takes -1 while the screen closes after folding back from step 0, and 3 while a send is
     * in flight. onBackPressed ignores both, and onPause caches the draft only while step is 1 or
     * less.
     */
    private int step;  //0写信,1等待
    /**
     * Sent as the "open" parameter: 1 when the public checkbox is ticked, 0 otherwise, starting at
     * 1.
     */
    private int isOpen;
    /**
     * Sent as the "custom" parameter; selectTime sets 1 for the preset radio buttons and 0 for the
     * date-picker button.
     */
    private int isSelectTimeBySelf = 1;
    /**
     * Holds either a preset number such as "0.5" or "10" from selectTime, or a zero-padded date
     * text from refreshStartDateText.
     */
    private String send_time;
    
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id goes to BaseActivity's two-argument onCreate; the lint warning about the
        // missing plain super call is suppressed for that reason.
        super.onCreate(savedInstanceState, R.layout.activity_write);
    }
    
    @Override
    public void initViews() {
        imgShadow = findViewById(R.id.img_shadow);
        boxLetterWithEnvelope = findViewById(R.id.box_letter_with_envelope);
        imgEnvelopeBkg = findViewById(R.id.img_envelope_bkg);
        boxLetter = findViewById(R.id.box_letter);
        sendProgress = findViewById(R.id.send_progress);
        imgEnvelopeFog = findViewById(R.id.img_envelope_fog);
        boxPaper = findViewById(R.id.box_paper);
        boxWriter = findViewById(R.id.box_writer);
        btnNext = findViewById(R.id.btn_next);
        editText = findViewById(R.id.edit_text);
        boxReady = findViewById(R.id.box_ready);
        editEmailAddress = findViewById(R.id.edit_emailAddress);
        rbTimeHalf = findViewById(R.id.rb_time_half);
        rbTimeOne = findViewById(R.id.rb_time_one);
        rbTimeTwo = findViewById(R.id.rb_time_two);
        rbTimeThree = findViewById(R.id.rb_time_three);
        rbTimeFive = findViewById(R.id.rb_time_five);
        rbTimeTen = findViewById(R.id.rb_time_ten);
        rbTimeOther = findViewById(R.id.rb_time_other);
        btnAllowPublic = findViewById(R.id.btn_allowPublic);
        ckbAllowPublic = findViewById(R.id.ckb_allowPublic);
        btnBack = findViewById(R.id.btn_back);
        btnSend = findViewById(R.id.btn_send);
        unfoldableView = findViewById(R.id.unfoldable_view);
    }
    
    @Override
    public void initStyle() {
        setTranslucentStatus(true, true);
    }
    
    @Override
    public void initDatas() {
        // The date picker opens on these fields, so its default is tomorrow; month stays
        // zero-based as Calendar returns it.
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);// 今天的时间加一天
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        send_time = "0.5";
        isOpen = 1;
        step = 0;
        
        // The paper unfolds 150 ms after setup, and only if the activity is still alive by then,
        // since the delayed runnable can outlive it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    boxPaper.setVisibility(View.VISIBLE);
                    unfoldableView.unfold(boxLetter, boxPaper);
                }
            }
        }, 150);
        // Restores a draft cached by onPause or left over from a failed send; an empty cached
        // value leaves the field as laid out.
        String sendtext = Preferences.getInstance().getPreferencesToString(me, "cache", "sendtext");
        if (!sendtext.isEmpty()) {
            editText.setText(sendtext);
        }
        // With gestures off, the paper folds or unfolds only through the calls in this class,
        // which keeps step in line with what is shown.
        unfoldableView.setGesturesEnabled(false);
    }
    
    @Override
    public void setEvent() {
        addSelectorEvent(rbTimeHalf);
        addSelectorEvent(rbTimeOne);
        addSelectorEvent(rbTimeTwo);
        addSelectorEvent(rbTimeThree);
        addSelectorEvent(rbTimeFive);
        addSelectorEvent(rbTimeTen);
        addSelectorEvent(rbTimeOther);
        ckbAllowPublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    isOpen = 1;
                } else {
                    isOpen = 0;
                }
            }
        });
        unfoldableView.setOnFoldingListener(new UnfoldableView.OnFoldingListener() {
            @Override
            public void onUnfolding(UnfoldableView unfoldableView) {
            }
            
            @Override
            public void onUnfolded(UnfoldableView unfoldableView) {
            
            }
            
            @Override
            public void onFoldingBack(UnfoldableView unfoldableView) {
            
            }
            
            // Fires both when back is pressed on the writing page (step 0) and when btnSend folds
            // the paper before sending (step 1); step tells the two apart.
            @Override
            public void onFoldedBack(UnfoldableView unfoldableView) {
                if (step == 0) {
                    // Setting -1 first stops a second back press from folding again, because
                    // onBackPressed acts only on 0 and 1. The letter then slides off the bottom,
                    // and the activity closes 250 ms later, after the slide.
                    step = -1;
                    boxPaper.setVisibility(View.GONE);
                    moveAnimation(boxLetterWithEnvelope, "y", getDisPlayHeight());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && !isDestroyed()) {
                                finish();
                                if(Integer.valueOf(android.os.Build.VERSION.SDK)> 5)overridePendingTransition(R.anim.hold, R.anim.back);
                            }
                        }
                    }, 250);
                } else {
                    // 3 marks a send in progress; the response handler sets step back to 1 and
                    // unfolds the paper if the send fails.
                    step = 3;
                    boxPaper.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onFoldProgress(UnfoldableView unfoldableView, float v) {
            
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = editText.getText().toString();
                // Whitespace-only text counts as empty.
                if (text.trim().isEmpty()) {
                    toast("\u4e0d\u80fd\u5bc4\u4e00\u5c01\u7a7a\u767d\u7684\u4fe1\u54e6");
                } else {
                    // Only letters shorter than 10 characters are screened against the word list;
                    // longer text goes through whatever it contains.
                    if (text.length() < 10){
                        String[] args={"\u5b9e\u9a8c","\u8bd5\u9a8c","\u8bd5\u4e00\u8bd5","\u5475\u5475","\u8bd5\u8bd5","\u7b2c\u4e00\u5c01\u4fe1","\u6d4b\u8bd5","\u8bd5\u6c34","\u4f60\u597d","\u50bb","test","sb","\u6536\u5230","\u563f","\u54e6","\u6069","\u55ef","\u5566","\u62c9","\u5475","\u554a","\u54c8","\u3002","\uff0c"};
                        // isHave stops at the first listed entry found, in array order, and stores
                        // it in haveStr for the message. The return keeps the user on the writing
                        // page.
                        if (isHave(text, args)){
                            Toast.makeText(me, "\u5185\u5bb9\u8f83\u5c11\uff0c\u4e14\u8bc6\u522b\u5230\u201c"+haveStr+"\u201d\uff0c\u82e5\u53d1\u9001\u65e0\u610f\u4e49\u6d4b\u8bd5\u90ae\u4ef6\uff0c\u5c06\u5173\u8fdb\u5c0f\u9ed1\u5c4b", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // step becomes 1 before the slide. The writer moves off to the left while
                    // boxReady, placed one screen width to the right, slides in to x 0;
                    // onBackPressed reverses both moves.
                    step = 1;
                    moveAnimation(boxWriter, "x", -getDisPlayWidth());
                    boxReady.setVisibility(View.VISIBLE);
                    boxReady.setX(getDisPlayWidth());
                    moveAnimation(boxReady, "x", 0);
                    setIMMStatus(false, editText);
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String address = editEmailAddress.getText().toString();
                // An empty address only shows a toast; the paper stays open and step is unchanged.
                if (address.isEmpty()) {
                    toast("\u4f60\u600e\u4e48\u6fc0\u52a8\u5730\u4fe1\u7bb1\u90fd\u4e0d\u5199");
                } else {
                    // foldBack runs while step is still 1, so onFoldedBack takes its send branch
                    // and sets step to 3 rather than closing the screen.
                    if (EmailAddressCheckUtil.testMail(address)) {
                        unfoldableView.foldBack();
                        sendProgress.setVisibility(View.VISIBLE);
                        sendNow();
                    } else {
                        toast("\u4fe1\u7bb1\u5730\u5740\u4e0d\u5bf9\u5bc4\u4e0d\u51fa\u53bb\u54df");
                    }
                }
            }
        });

        // These checks only warn as the user types and never block sending;
        // EmailAddressCheckUtil.testMail alone gates btnSend.
        editEmailAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both strings come from the same text and differ only when it holds uppercase
                // letters, which is how the second check finds them.
                String aText = editEmailAddress.getText().toString();
                String text = editEmailAddress.getText().toString().toLowerCase();
                // The checks are ordered, so each edit shows at most one warning. For example, an
                // address containing "Example" gets only the first message, because the test runs
                // on the lowercased text before the uppercase check.
                if (text.contains("example")){
                    toast("\u8bc6\u522b\u5230\u4f60\u8f93\u5165\u4e86example\uff0c\u8bf7\u4ed4\u7ec6\u786e\u8ba4\uff0c\u53d1\u9001\u65e0\u6548\u4fe1\u4ef6\u5c06\u4f1a\u88ab\u5173\u8fdb\u5c0f\u9ed1\u5c4b");
                }else if(!aText.equals(text)){
                    toast("\u8bc6\u522b\u5230\u4f60\u8f93\u5165\u4e86\u5927\u5199\u5b57\u6bcd\uff0c\u8bf7\u4ed4\u7ec6\u786e\u8ba4");
                }else if(text.endsWith(".con")){
                    toast("\u8bc6\u522b\u5230\u4f60\u8f93\u5165\u4e86con\uff0c\u8bf7\u4ed4\u7ec6\u786e\u8ba4");
                }else if(text.startsWith("www.")){
                    toast("\u8bc6\u522b\u5230\u4f60\u8f93\u5165\u4e86www\uff0c\u8bf7\u4ed4\u7ec6\u786e\u8ba4");
                }
            }
        });
    }

    private String haveStr;
    /**
     * Returns true on the first element of args that occurs anywhere in text and leaves that
     * element in haveStr. With no match, haveStr keeps its earlier value and false is returned.
     * For example, "hi test" (7 characters) matches "test", assuming no earlier entry occurs in
     * it.
     */
    private boolean isHave(String text, String[] args) {
        boolean flag=false;
        for (String s : args) {
            if (text.contains(s)){
                haveStr=s;
                flag=true;
                break;
            }
        }
        return flag;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // -1 is included, so leaving from the writing page keeps the draft; at step 3 the send
        // handler owns the cache and clears it on success.
        if (step<=1){
            Preferences.getInstance().setPreferences(me, "cache", "sendtext", editText.getText().toString());
        }
    }

    private void sendNow() {
        // The device's ANDROID_ID goes out as the "imei" parameter.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // All values are read when sendNow runs, so the address and text are the ones on screen
        // when btnSend passed its checks.
        HttpRequest.getInstance(me).postRequest("https://api.example/index.php/home/Future/write_envelope", new Parameter()
                        .add("email", editEmailAddress.getText().toString())
                        .add("custom", isSelectTimeBySelf + "")
                        .add("send_time", send_time)
                        .add("open", isOpen + "")
                        .add("imei", androidId)
                        .add("content", editText.getText().toString())
                , new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject main, Exception error) {
                        if (error == null) {
                            try {
                                // A status of 0 is success. Any other value shows the server's msg
                                // and reopens the paper with step back at 1, so the user can
                                // retry.
                                if (main.getInt("status") == 0) {
                                    //成功
                                    Preferences.getInstance().setPreferences(me, "cache", "sendtext", "");
                                    // Success plays in stages. After 1000 ms both envelope images
                                    // start one screen height down and rise to half the screen
                                    // height minus 140 dp. 300 ms later the letter and envelope
                                    // slide up off screen over 500 ms, and after another 500 ms
                                    // ReadyActivity opens and this one finishes. Each stage
                                    // rechecks that the activity is alive.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isDestroyed() && !isFinishing()) {
                                                sendProgress.setVisibility(View.GONE);
                                                imgEnvelopeFog.setY(getDisPlayHeight());
                                                imgEnvelopeBkg.setY(getDisPlayHeight());
                                                imgEnvelopeFog.setVisibility(View.VISIBLE);
                                                imgEnvelopeBkg.setVisibility(View.VISIBLE);
                                                moveAnimation(imgEnvelopeFog, "y", getDisPlayHeight() / 2 - dip2px(me, 140));
                                                moveAnimation(imgEnvelopeBkg, "y", getDisPlayHeight() / 2 - dip2px(me, 140));
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!isDestroyed() && !isFinishing()) {
                                                            moveAnimation(boxLetterWithEnvelope, "y", -getDisPlayHeight(), 500);
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (!isDestroyed() && !isFinishing()) {
                                                                        startActivity(new Intent(me, ReadyActivity.class));
                                                                        finish();
                                                                        if(Integer.valueOf(android.os.Build.VERSION.SDK)> 5)overridePendingTransition(R.anim.fade, R.anim.hold);
                                                                    }
                                                                }
                                                            }, 500);
                                                        }
                                                    }
                                                }, 300);
                                            }
                                        }
                                    }, 1000);
                                    
                                } else {
                                    toast(main.getString("msg"));
                                    step = 1;
                                    boxPaper.setVisibility(View.VISIBLE);
                                    unfoldableView.unfold(boxLetter, boxPaper);
                                }
                            } catch (Exception e) {
                                // Reached when the JSON lacks "status" or "msg", holds them with
                                // the wrong type, or main is null. After a second the user gets
                                // the generic retry message and the paper reopens at step 1.
                                e.printStackTrace();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast("\u9047\u5230\u4e86\u4e00\u4e9b\u6545\u969c\uff0c\u9ebb\u70e6\u91cd\u65b0\u5c1d\u8bd5\u5bc4\u9001");
                                        step = 1;
                                        boxPaper.setVisibility(View.VISIBLE);
                                        unfoldableView.unfold(boxLetter, boxPaper);
                                    }
                                }, 1000);
                            }
                        } else {
                            // A non-null error means there is no response to read; after a
                            // one-second pause the paper reopens at step 1 for another try.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toast("\u627e\u4e0d\u5230\u670d\u52a1\u5668\u4e86\uff0c\u9ebb\u70e6\u91cd\u65b0\u5c1d\u8bd5\u5bc4\u9001");
                                    step = 1;
                                    boxPaper.setVisibility(View.VISIBLE);
                                    unfoldableView.unfold(boxLetter, boxPaper);
                                }
                            }, 1000);
                        }
                    }
                });
    }
    
    /**
     * rb is final so the anonymous click listener can capture it and pass the clicked button to
     * selectTime.
     */
    private void addSelectorEvent(final RadioButton rb) {
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTime(rb);
            }
        });
    }
    
    /**
     * Runs whenever the date picker closes, so even a cancelled or rejected pick writes the stored
     * year, month and day (tomorrow by default) into send_time and the button label.
     */
    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            refreshStartDateText();
        }
    };
    /**
     * Used only in initDatas to compute the picker defaults of tomorrow.
     */
    Calendar calendar;
    int year;
    int month;
    int day;
    
    /**
     * All seven buttons are unchecked by hand and the clicked one is checked, so exactly one of
     * them stays selected.
     */
    private void selectTime(RadioButton rb) {
        rbTimeHalf.setChecked(false);
        rbTimeOne.setChecked(false);
        rbTimeTwo.setChecked(false);
        rbTimeThree.setChecked(false);
        rbTimeFive.setChecked(false);
        rbTimeTen.setChecked(false);
        rbTimeOther.setChecked(false);
        rb.setChecked(true);
        
        // The custom branch leaves send_time untouched until the dialog accepts a date or is
        // dismissed.
        if (rbTimeOther == rb) {
            isSelectTimeBySelf = 0;
            // The picker opens on the last accepted date, or on tomorrow before any date has been
            // accepted.
            DatePickerDialog datePickerDialog = new DatePickerDialog(me, onDateSetListener, year, month, day);
            datePickerDialog.setOnDismissListener(onDismissListener);
            datePickerDialog.show();
        } else {
            isSelectTimeBySelf = 1;
            if (rb == rbTimeHalf) {
                send_time = "0.5";
            }
            if (rb == rbTimeOne) {
                send_time = "1";
            }
            if (rb == rbTimeTwo) {
                send_time = "2";
            }
            if (rb == rbTimeThree) {
                send_time = "3";
            }
            if (rb == rbTimeFive) {
                send_time = "5";
            }
            if (rb == rbTimeTen) {
                send_time = "10";
            }
        }
    }
    
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            
            
            // The picked date keeps the current time of day and is compared with now plus one day.
            // Tomorrow passes because pickedCal is built after timeCal; today or earlier is
            // rejected.
            Calendar timeCal = Calendar.getInstance();
            timeCal.add(Calendar.DAY_OF_YEAR, 1);
            Calendar pickedCal = Calendar.getInstance();
            pickedCal.set(year, monthOfYear, dayOfMonth);
            if (pickedCal.before(timeCal)) {
                toast("\u65e7\u65f6\u5149\u6211\u4eec\u53ef\u9001\u4e0d\u5230");
            } else {
                // Only accepted dates reach these fields; after a rejected one the earlier date
                // stays, and the dismiss listener writes it out again.
                WriteActivity.this.year = year;
                WriteActivity.this.month = monthOfYear;
                WriteActivity.this.day = dayOfMonth;
                
                refreshStartDateText();
            }
        }
    };
    
    /**
     * Builds year-month-day, with the month shifted up from Calendar's zero base and both month
     * and day padded to two digits. For example, month 2 and day 7 give "-03-07" after the year,
     * and month 10 and day 25 give "-11-25".
     */
    private void refreshStartDateText() {
        String dateText;
        if (month + 1 < 10) {
            if (day < 10) {
                dateText = new StringBuffer().append(year).append("-").append("0").append(month + 1).append("-").append("0").append(day).append("").toString();
            } else {
                dateText = new StringBuffer().append(year).append("-").append("0").append(month + 1).append("-").append(day).append("").toString();
            }
        } else {
            if (day < 10) {
                dateText = new StringBuffer().append(year).append("-").append(month + 1).append("-").append("0").append(day).append("").toString();
            } else {
                dateText = new StringBuffer().append(year).append("-").append(month + 1).append("-").append(day).append("").toString();
            }
        }
        // The date text replaces any preset number, so the server receives a date together with
        // custom set to 0.
        this.send_time = dateText;
        rbTimeOther.setText(dateText);
    }
    
    @Override
    public void onBackPressed() {
        // At step 0 the fold-back callback closes the screen. At step 1 the address page slides
        // out and the writer slides back in. Any other step ignores back, so the screen cannot be
        // left mid-send.
        if (this.step == 0) {
            unfoldableView.foldBack();
        } else if (this.step == 1) {
            step = 0;
            moveAnimation(boxWriter, "x", 0);
            moveAnimation(boxReady, "x", getDisPlayWidth());
        }
    }
}
