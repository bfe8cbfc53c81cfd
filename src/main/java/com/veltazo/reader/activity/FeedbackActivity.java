/*
 * Shows stored feedback messages as a chat-like list and sends new feedback to the server.
 * onCreate reads the optional gid, nid, sort and gsort extras (-1 when absent), wires the views,
 * and loads stored feedback into mFeedbacks, which is the list behind FeedbackAdapter. Pressing
 * send checks the message length and the contact fields, then builds name-value pairs from device
 * details, the checkbox choices and the extras, and runs SendFeedbackTask. On success the message
 * is appended to the list, saved through LocalDao, and the form is reset. Both loading and sending
 * finish the activity when the network type is "none".
 */
package com.veltazo.reader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltazo.reader.bean.Feedback;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.LocalDao;
import com.veltazo.reader.tasks.BaseAsyncTask;
import com.veltazo.reader.util.DeviceHelper;
import com.pelretor.book.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends Activity implements View.OnClickListener {
    /**
     * Context identifiers from the intent; they are sent as "addition" only when gid, nid and sort
     * are all set.
     */
    private int mGid;
    private int mNid;
    private int mSort;
    private int mGsort;

    private ImageButton mBackbButton;
    private Button mSendButton;
    private EditText mMessageText;
    private EditText mQQEditText;
    private EditText mPhonEditText;
    private CheckBox mRadioButton1;
    private CheckBox mRadioButton2;
    private CheckBox mRadioButton3;
    private ListView mFeedbackListView;

    /**
     * Set in onClick and read in SendFeedbackTask.onPostExecute to build the local record, so a
     * second send before the first completes replaces it.
     */
    private String mMessage;

    /**
     * Backing list of the adapter; it is cleared and refilled in place rather than replaced, so
     * the adapter keeps seeing the same list.
     */
    private ArrayList<Feedback> mFeedbacks = new ArrayList<Feedback>();
    private FeedbackAdapter mFeedbackAdapter;
    /**
     * Used by the adapter to render each feedback's time, given in milliseconds.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private LocalDao mLocalDao;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        Intent mIntent = getIntent();
        //未传入时 gid = -1 [未设置]
        mGid = mIntent.getIntExtra("gid", -1);
        mNid = mIntent.getIntExtra("nid", -1);
        mSort = mIntent.getIntExtra("sort", -1);
        mGsort = mIntent.getIntExtra("gsort", -1);

        mBackbButton = (ImageButton)findViewById(R.id.activity_feedback_back_button);
        mFeedbackListView = (ListView)findViewById(R.id.activity_feedback_main_listview);
        mSendButton = (Button)findViewById(R.id.activity_feedback_send_button);
        mMessageText = (EditText)findViewById(R.id.activity_feedback_message_text);
        mQQEditText = (EditText)findViewById(R.id.activity_feedback_qq_edittext);
        mPhonEditText = (EditText)findViewById(R.id.activity_feedback_phone_edittext);

        mRadioButton1 = (CheckBox)findViewById(R.id.activity_feedback_radiobutton1);
        mRadioButton2 = (CheckBox)findViewById(R.id.activity_feedback_radiobutton2);
        mRadioButton3 = (CheckBox)findViewById(R.id.activity_feedback_radiobutton3);

        mFeedbackAdapter = new FeedbackAdapter(this, R.layout.listitem_feedback_mainlist, mFeedbacks);
        mFeedbackListView.setAdapter(mFeedbackAdapter);

        mSendButton.setOnClickListener(this);
        mBackbButton.setOnClickListener(this);

        mLocalDao = LocalDao.getInstance(this);

        loadFeedbacks();

    }

    /**
     * With no network the screen closes at once. Otherwise stored feedback replaces the list
     * contents. If the DAO returns null, the list is left empty and the adapter is not notified.
     */
    private void loadFeedbacks() {
        if (DeviceHelper.getNetworkType() == "none") {
            Toast.makeText(this, "网络不给力，请检查网络连接", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            mFeedbacks.clear();
            ArrayList<Feedback> localFeedbacks = mLocalDao.getFeedbacks(null, null);
            if (localFeedbacks != null) {
                for (Feedback feedback : localFeedbacks) {
                    mFeedbacks.add(feedback);
                }

                mFeedbackAdapter.notifyDataSetChanged();
                scrollToBottom();
            }
        }
    }

    /**
     * Selects the last row so that the newest message is visible.
     */
    private void scrollToBottom() {
        int bottom = mFeedbackAdapter.getCount() - 1;
        mFeedbackListView.setSelection(bottom);
    }

    /**
     * Joins the checked boxes as labels (isTitle true) or as codes "1", "2", "3". Every item after
     * the first box gets a leading comma.
     */
    private String getCheckedState(boolean isTitle) {
        StringBuilder sb = new StringBuilder();

        if (mRadioButton1.isChecked()) {
            sb.append(isTitle ? "乱码" : "1");
        }

        if (mRadioButton2.isChecked()) {
            sb.append(isTitle ? ",空章" : ",2");
        }

        if (mRadioButton3.isChecked()) {
            sb.append(isTitle ? ",缺字" : ",3");
        }

        // Only a comma at position 0 is stripped; e.g. with boxes 2 and 3 checked, ",2,3" becomes
        // "2,3", with only box 1 the result is "1", and with none it is "".
        if (sb.length() > 0) {
            int f = sb.indexOf(",");
            if (f == 0) {
                sb.replace(0, 1, "");
            }
        }

        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.activity_feedback_back_button:
            finish();
            break;

        case R.id.activity_feedback_send_button:
            mMessage = mMessageText.getText().toString();

            // The length limit applies to the typed text only; an empty message is then replaced
            // by the checked labels, which may themselves be empty.
            if (mMessage.length() > 500) {
                Toast.makeText(this, "亲，反馈内容不要超过500字哦哟", Toast.LENGTH_SHORT).show();
                break;
            }

            if (mMessage.length() == 0) {
                mMessage = getCheckedState(true);
            }

            ArrayList<NameValuePair> sendFeedback = new ArrayList<NameValuePair>();

            String qq = mQQEditText.getText().toString();
            // The QQ number is optional, but an over-long value aborts the whole send; break
            // leaves the switch without sending.
            if (qq.length() > 0) {
                if (qq.length() > 14) {
                    Toast.makeText(this, "QQ号码长度请不要超过14位", Toast.LENGTH_SHORT).show();
                    break;
                }
                else {
                    sendFeedback.add(new BasicNameValuePair("qq", qq));
                }
            }

            String phone = mPhonEditText.getText().toString();
            // Same rule as for QQ: the phone number is optional, and more than 14 characters
            // blocks the send.
            if (phone.length() > 0) {
                if (phone.length() > 14) {
                    Toast.makeText(this, "请输入正确的电话号码", Toast.LENGTH_SHORT).show();
                    break;
                }
                else {
                    sendFeedback.add(new BasicNameValuePair("manual_num", phone));
                }
            }

            // Device details are attached to every send.
            sendFeedback.add(new BasicNameValuePair("imsi", DeviceHelper.getImsi()));
            sendFeedback.add(new BasicNameValuePair("imei", DeviceHelper.getImei()));
            sendFeedback.add(new BasicNameValuePair("model", DeviceHelper.getPhoneModel()));
            sendFeedback.add(new BasicNameValuePair("network", DeviceHelper.getNetworkType()));
            sendFeedback.add(new BasicNameValuePair("auto_num", DeviceHelper.getPhoneNumber()));
            sendFeedback.add(new BasicNameValuePair("content", mMessage));
            // The codes of the checked boxes are sent separately from the content, which may
            // already contain their labels.
            sendFeedback.add(new BasicNameValuePair("chapterempty", getCheckedState(false)));

            // gsort is not checked; e.g. gid 12, nid 3, sort 7 with no gsort gives "12,3,7,-1".
            if (mGid != -1 && mNid != -1 && mSort != -1) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.valueOf(mGid)).append(",")
                    .append(String.valueOf(mNid)).append(",")
                    .append(String.valueOf(mSort)).append(",")
                    .append(String.valueOf(mGsort));
                sendFeedback.add(new BasicNameValuePair("addition", sb.toString()));
            }

            // The network is checked again here because it can drop while the screen is open.
            if (DeviceHelper.getNetworkType() == "none") {
                Toast.makeText(this, "网络不给力，请检查网络连接", Toast.LENGTH_SHORT).show();
                finish();
            }
            else {
                new SendFeedbackTask().execute2(sendFeedback);
            }
            break;
        }
    }

    class SendFeedbackTask extends BaseAsyncTask<ArrayList<NameValuePair>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(ArrayList<NameValuePair>... feedback) {
            if (feedback.length > 0 ) {
                ArrayList<NameValuePair> feedbackParams = feedback[0];
                if (feedbackParams != null) {
                    try {
                        return DataService.sendFeedback(feedbackParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A sent message is stored locally with id -1 and type 0. Any type other than 1 is
            // drawn by the adapter as the user's own gray, right-aligned bubble.
            if (result) {
                Feedback feedback = new Feedback();
                feedback.id = -1;
                feedback.content = mMessage;
                feedback.time = System.currentTimeMillis();
                feedback.type = 0;
                mFeedbacks.add(feedback);
                mFeedbackAdapter.notifyDataSetChanged();

                // Saved after the list shows it; the form is cleared only on success, so a failed
                // send keeps the typed text.
                mLocalDao.insertFeedback(feedback);

                mMessageText.setText("");
                mRadioButton1.setChecked(false);
                mRadioButton2.setChecked(false);
                mRadioButton3.setChecked(false);

                scrollToBottom();

                Toast.makeText(FeedbackActivity.this, "反馈发送成功！", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(FeedbackActivity.this, "反馈发送失败！", Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }


    }

    class FeedbackAdapter extends ArrayAdapter<Feedback> {
        private int resource;
        private LayoutInflater mLayoutInflater;
        Resources mResources;

        public FeedbackAdapter(Context context, int resource, List<Feedback> data) {
            super(context, resource, data);
            this.resource = resource;
            mLayoutInflater = getLayoutInflater();
            mResources = context.getResources();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.listitem_feedback_mainlist, null);
                holder.contentTextView = (TextView)convertView.findViewById(R.id.listitem_feedback_mainlist_content_textview);
                holder.dateTextView = (TextView)convertView.findViewById(R.id.listitem_feedback_mainlist_date_textview);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            Feedback feedback = getItem(position);

            if (null != feedback) {
                holder.contentTextView.setText(feedback.content);

                int backbg;
                ColorStateList textColor;
                // New layout params are built for each row because addRule adds to any rules
                // already set; reusing a recycled row's params could leave both the left and the
                // right alignment set.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Type 1 gets an orange, left-aligned bubble with a 100 px right margin; every
                // other type gets a gray, right-aligned bubble with a 100 px left margin.
                if (feedback.type != 1) {
                    backbg = R.drawable.message_gray;
                    textColor = mResources.getColorStateList(R.color.black);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.setMargins(100, 0, 0, 0);
                }
                else {
                    backbg = R.drawable.message_orange;
                    textColor = mResources.getColorStateList(R.color.white);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.setMargins(0, 0, 100, 0);
                }

                holder.contentTextView.setBackgroundResource(backbg);
                holder.contentTextView.setTextColor(textColor);
                holder.contentTextView.setLayoutParams(params);

                holder.dateTextView.setText(mDateFormat.format(feedback.time));

            }


            return convertView;
        }
    }

    class ViewHolder {
        public TextView contentTextView;
        public TextView dateTextView;
        public ImageView backbgLeftImageView;
        public ImageView backbgRightImageView;
    }

}
