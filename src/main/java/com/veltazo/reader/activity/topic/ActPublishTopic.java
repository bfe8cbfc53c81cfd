/*
 * Lets a logged-in user write a topic (a title and a body) and post it to a topic group, then
 * hands the posted text back to the calling screen. onCreate finds the views, attaches listeners
 * and reads the group id and book id from the launching intent. A publish click checks the input,
 * requires a login and asks for confirmation; confirmPublish then calls DataService.sendTopic on a
 * worker thread and posts the outcome to mHandler. On the main thread the handler raises the
 * book's topic counts and returns the result, or shows an error. Leaving with text in either field
 * first asks the user to confirm.
 */
package com.veltazo.reader.activity.topic;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.ActivityFrame;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.PublishResult;
import com.veltazo.reader.bean.PublishTopicBean;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.util.SharedPreferencesUtils;
import com.veltazo.reader.view.MyDialog;
import com.pelretor.book.R;

import java.io.IOException;

import org.json.JSONException;

public class ActPublishTopic extends ActivityFrame implements OnClickListener {

    /**
     * Message codes for mHandler, which switches only on msg.what; NEXT travels as the message
     * object but is never read.
     */
    private static final int PUBLISH_FAILD = 1;

    private static final int PUBLISH_SUCCESS = 0;

    private static final int NEXT = 2;

    /**
     * The title's length is checked only in sendTopic, while the body is also capped by the input
     * filter set in initListener.
     */
    private EditText c_title, c_text;

    private ImageView iv_back;

    private TextView publish_view;

    private LoginUtils loginUtils;

    private MyDialog mDialog;

    private MyDialog mLeaveDialog;

    private ProgressDialog progressDialog;

    /**
     * Read from the "topic_group_id" extra, defaulting to 0, and copied into each
     * PublishTopicBean.
     */
    private Long topic_group_id;

    /**
     * Written by the worker thread in confirmPublish and read by mHandler on failure to pick the
     * error text; it stays null when the request threw.
     */
    private PublishResult result;

    private TextView comment_numberwords;

    // 文本最大值
    private static final int MAX_TEXT_LENGTH = 500;
    /**
     * The title has no input filter, so this limit is enforced only when publishing.
     */
    private static final int MAX_TITLE_LENGTH = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_topic);

        initView();

        initListener();

        initData();
    }

    /**
     * Book id from the "gid" extra, 0 when absent; it keys both the database lookup and the
     * preference counter via String.valueOf(gid).
     */
    private int gid;

    private BookDaoHelper bookDaoHelper;

    /**
     * Does nothing when gid is 0 or the helper is missing; otherwise it bumps the stored book's
     * topic_num by one and writes the book back, e.g. 4 becomes 5.
     */
    private void updateBookDao() {
        if (gid != 0 && bookDaoHelper != null) {
            Book book = bookDaoHelper.getBook(gid);
            if (book != null) { // 书不在书架上
                book.topic_num++;
                bookDaoHelper.updateBook(book);
                AppLog.e("lq", "publish topic:num:" + book.topic_num);
            }
        }
    }

    private void initListener() {
        iv_back.setOnClickListener(this);
        publish_view.setOnClickListener(this);
        c_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the characters left, e.g. 120 typed gives "380"; the LengthFilter keeps
                // typed text from pushing this below 0.
                comment_numberwords.setText(MAX_TEXT_LENGTH - s.length() + "");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Truncates typed or pasted body text beyond 500 characters.
        InputFilter[] text_filters = {
                new InputFilter.LengthFilter(MAX_TEXT_LENGTH)
        };
        c_text.setFilters(text_filters);
    }

    SharedPreferences preferences;
    SharedPreferencesUtils su;
    private void initData() {
        topic_group_id = getIntent().getLongExtra("topic_group_id", 0);
        gid = getIntent().getIntExtra("gid", 0);

        // Preferences and their wrapper are created only once, on the first call.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        if (su == null) {
            su = new  SharedPreferencesUtils(preferences);
        }

        bookDaoHelper = BookDaoHelper.getInstance(this);
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        c_title = (EditText) findViewById(R.id.c_title);
        c_text = (EditText) findViewById(R.id.c_edit);
        publish_view = (TextView) findViewById(R.id.publish_view);
        comment_numberwords = (TextView) findViewById(R.id.comment_numberwords);
    }

    @Override
    public void onClick(View v) {
        // Back finishes at once only when confirmLeaveDialog showed no dialog; publish records a
        // statistics event and then runs the checks in sendTopic.
        switch (v.getId()) {
        case R.id.iv_back:
            if (!confirmLeaveDialog()) {
                finish();
            }

            break;
        case R.id.publish_view:
            StatService.onEvent(this, "id_post_submit", getString(R.string.and_dot_publish));


            sendTopic();
        }
    }

    /**
     * Built with no Looper argument while the activity is constructed on the main thread, so
     * worker messages are handled on the UI thread, where dialogs and views may be touched.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The progress dialog is cancelable, so the user may already have closed it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            switch (msg.what) {
            case PUBLISH_SUCCESS:
                showToastShort(R.string.publish_topic_success);

                // update book
                updateBookDao();

                // update topic num
                if (su != null) {
                    // Per-book counter in preferences keyed by the gid string, e.g. gid 12 holding
                    // 2 is stored back as 3.
                    int topicCount = su.getInt(String.valueOf(gid));
                    su.putInt(String.valueOf(gid), (topicCount + 1));
                    AppLog.e("lq", "PUBLISH_SUCCESS: " + (topicCount + 1));
                }

                // Reads the fields again here, so the returned title and content are their trimmed
                // text at the moment of success.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("title", c_title.getText().toString().trim());
                bundle.putString("content", c_text.getText().toString().trim());
                bundle.putString("nickname", loginUtils.getNickname());
                bundle.putString("user_image", loginUtils.getUserAvatrUrl());
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case PUBLISH_FAILD:
                // Defaults to the generic failure text; a non-empty server errorlog is mapped by
                // getErrorText instead.
                String error = getString(R.string.publish_post_faild);
                if (result != null && !TextUtils.isEmpty(result.errorlog)) {
                    String errorLog = getErrorText(result.errorlog);
                    if (!TextUtils.isEmpty(errorLog)) {
                        error = errorLog;
                    }
                }
                Toast.makeText(ActPublishTopic.this, error, Toast.LENGTH_SHORT).show();
                break;
            default:

            }
        }

    };

    /**
     * Returns true only when it showed the dialog, so callers then skip finishing; with both
     * fields empty it returns false and the caller leaves directly.
     */
    private boolean confirmLeaveDialog() {
        boolean shown = false;
        if (!(TextUtils.isEmpty(c_title.getText().toString()) && TextUtils.isEmpty(c_text.getText()
                .toString()))) {
            shown = true;

            mLeaveDialog = new MyDialog(this);
            ((TextView) mLeaveDialog.findViewById(R.id.update_version_tv)).setText(R.string.publish_leave_warning);
            ((TextView) mLeaveDialog.findViewById(R.id.update_content_tv)).setText(R.string.publish_leave_detail);

            Button leaveBTN = (Button)mLeaveDialog.findViewById(R.id.update_later_bt);
            leaveBTN.setBackgroundResource(R.drawable.btn_leave_selector);

            Button stayBTN = (Button)mLeaveDialog.findViewById(R.id.update_now_bt);
            stayBTN.setBackgroundResource(R.drawable.btn_staty_selector);

            stayBTN.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    StatService.onEvent(ActPublishTopic.this, "id_leavedialogo_no", getString(R.string.and_dot_leave_cancel));
                    mLeaveDialog.dismiss();
                }
            });
            // Only this button finishes the activity; the stay button just closes the dialog and
            // keeps the text.
            leaveBTN.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    StatService.onEvent(ActPublishTopic.this, "id_leavedialogo_yes", getString(R.string.and_dot_leave_ok));
                    mLeaveDialog.dismiss();
                    finish();
                }
            });
            mLeaveDialog.show();
        }

        return shown;
    }

    private void sendTopic() {
        // A network type of -1 is treated as no connection, and nothing is checked or sent.
        if (NetworkUtils.NETWORK_TYPE == -1) {
            showToastShort(R.string.net_error);
        } else {
            final String title = c_title.getText().toString().trim();
            final String content = c_text.getText().toString().trim();

            // Checks run on trimmed text in this order: title, then title length, then content,
            // then content length. For example, "abc" (3 characters) is rejected and "abcd"
            // passes; a 31-character title is too long.
            if (TextUtils.isEmpty(title) || title.length() <= 3) {
                Toast.makeText(this, R.string.publish_warn_title_lack, Toast.LENGTH_SHORT).show();
            } else if (title.length() > MAX_TITLE_LENGTH) {
                Toast.makeText(this, R.string.publish_warn_title_beyond, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(content) || content.length() <= 3) {
                Toast.makeText(this, R.string.publish_warn_content_lack, Toast.LENGTH_SHORT).show();
            } else if (content.length() > MAX_TEXT_LENGTH) {
                Toast.makeText(this, R.string.publish_warn_content_beyond, Toast.LENGTH_SHORT).show();
            } else {
                // loginUtils is set only here, before confirmPublish or the handler can run, and
                // both of those read it.
                loginUtils = new LoginUtils(this);

                // Without a login, only the login dialog is shown and nothing is posted.
                if (loginUtils.hasLogin()) {
                    mDialog = new MyDialog(this);
                    ((TextView) mDialog.findViewById(R.id.update_version_tv)).setText(R.string.publish_warning);
                    ((TextView) mDialog.findViewById(R.id.update_content_tv)).setText(R.string.publish_warn_detail);

                    Button updateLaterBTN = (Button)mDialog.findViewById(R.id.update_later_bt);
                    updateLaterBTN.setBackgroundResource(R.drawable.btn_dialog_timepicker_nagivite);

                    Button updateNowBTN = (Button)mDialog.findViewById(R.id.update_now_bt);
                    updateNowBTN.setBackgroundResource(R.drawable.btn_publish_selector);
                    updateNowBTN.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            StatService.onEvent(ActPublishTopic.this, "id_post_submit", getString(R.string.and_dot_publish_ok));
                            // Reads the fields again at click time rather than reusing the values
                            // checked above.
                            confirmPublish(c_title.getText().toString().trim(), c_text.getText().toString()
                                    .trim());
                            mDialog.dismiss();
                        }
                    });
                    updateLaterBTN.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // Closing the dialog keeps the text in both fields.
                            StatService.onEvent(ActPublishTopic.this, "id_leavedialogo_yes", "离开内容编辑页-确定");
                            mDialog.dismiss();
                        }
                    });
                    mDialog.show();
                } else {
                    loginUtils.showLoginDialog();
                }
            }

        }
    }

    /**
     * Fills the bean from the session and profile held by loginUtils, which sendTopic must have
     * set. It then shows an indeterminate progress dialog that the user can cancel and sends the
     * request on a new thread.
     */
    private void confirmPublish(final String title, final String content) {
        final PublishTopicBean pBean = new PublishTopicBean();
        pBean.session_id = loginUtils.getSessionId();
        pBean.topic_group_id = topic_group_id;
        pBean.content = content;
        pBean.title = title;
        pBean.nickName = loginUtils.getNickname();
        pBean.user_image = loginUtils.getUserAvatrUrl();

        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_hint),
                true, true);
        new Thread(new Runnable() {
            public void run() {
                // Cleared first, so an exception leaves null and the handler shows the generic
                // message rather than an earlier error.
                result = null;
                try {
                    result = DataService.sendTopic(pBean);
                    // The thread posts one message for a success or a server failure, and a
                    // failure message for each caught IOException or JSONException.
                    if (result.success) {
                        mHandler.obtainMessage(PUBLISH_SUCCESS, NEXT).sendToTarget();
                    } else {
                        mHandler.obtainMessage(PUBLISH_FAILD, NEXT).sendToTarget();
                    }
                } catch (IOException e) {
                    mHandler.obtainMessage(PUBLISH_FAILD, NEXT).sendToTarget();
                    e.printStackTrace();
                } catch (JSONException e) {
                    mHandler.obtainMessage(PUBLISH_FAILD, NEXT).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Maps the server code "4005" to the publish_count_beyond text and any other code to the
     * generic publish_topic_fail text.
     */
    private String getErrorText(String errorLog) {

        String text;
        if (errorLog.equals("4005")) {
            text = getString(R.string.publish_count_beyond);
        } else {
            text = getString(R.string.publish_topic_fail);
        }
        return text;
    }

    @Override
    public void onBackPressed() {
        // Same guard as the back icon: the system back action goes ahead only when no leave dialog
        // was needed.
        if (!confirmLeaveDialog()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
