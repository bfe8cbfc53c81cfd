/*
 * Fetches JSON from server endpoints with HTTP GET or POST and passes the text to DataParser,
 * returning the parsed beans to callers in the same package. getJson and getJsonWithPost open a
 * stream through HttpUtils, log how long that took, read the whole body into one string with
 * getFromInputStream, and close the stream in a finally block. Each endpoint method then checks
 * that string and keeps its own default when there is no body: null for most, an empty list or new
 * object for a few, false, "fail", or true for checkUserSessionId. IOException and JSONException
 * reach the caller, except for parse errors inside sendComment, which reads the stream itself.
 */
package com.veltazo.reader.data;

import android.text.TextUtils;

import com.veltazo.reader.bean.BookCover;
import com.veltazo.reader.bean.BookPersonNearby;
import com.veltazo.reader.bean.BookUpdate;
import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.bean.CommentGroupItem;
import com.veltazo.reader.bean.Feedback;
import com.veltazo.reader.bean.GidTopic;
import com.veltazo.reader.bean.PersonNearbyGroup;
import com.veltazo.reader.bean.PublishResult;
import com.veltazo.reader.bean.Recommend;
import com.veltazo.reader.bean.SearchChapter;
import com.veltazo.reader.bean.SearchResult;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.bean.TopicComment;
import com.veltazo.reader.bean.TopicGroup;
import com.veltazo.reader.bean.TopicListBean;
import com.veltazo.reader.bean.TopicPostResult;
import com.veltazo.reader.bean.User;
import com.veltazo.reader.bean.WebTabs;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.HttpUtils;
import com.veltazo.reader.util.SharedPreferencesUtils;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private, so only classes in com.veltazo.reader.data can call these static methods; no
 * instance state is kept, and every method works only from its arguments and the network response.
 */
class DataNet {

    /**
     * Log tag for the timing lines written by getJson and getJsonWithPost; the "lq" logs further
     * down use their own tag.
     */
    static String TAG = "DataNet";

    /**
     * Swallows and prints any close failure, so closing inside a finally block cannot replace the
     * result or the exception already produced by the try block.
     */
    private static void close(InputStream inputstream) {
        if (inputstream != null) {
            try {
                inputstream.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Reads line by line and appends without separators, so line breaks vanish: a body
     * "{\"a\":1}\n{\"b\":2}\n" becomes "{\"a\":1}{\"b\":2}". The reader uses the platform default
     * charset and does not close the stream; getJson and getJsonWithPost close it.
     */
    static String getFromInputStream(InputStream inputstream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
        StringBuffer buf = new StringBuffer();
        String tmp = "";
        while ((tmp = reader.readLine()) != null) {
            buf.append(tmp);
        }
        return buf.toString();
    }
    /**
     * inputStream转String
     */
    public static String InputStreamTOString(final InputStream in){
        // Copies the stream in 4096-byte chunks into memory and decodes the bytes once at the end
        // with the default charset, so multi-byte characters split across chunks are not broken.
        // On a read error the trace is printed and whatever was read so far is returned. The
        // stream is left open for the caller.
        int BUFFER_SIZE = 4096;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int count = -1;
        try {
            while((count = in.read(data,0,BUFFER_SIZE)) != -1)
            outStream.write(data, 0, count);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  new String(outStream.toByteArray());
    }
    /**
     * A null url returns null without any request. The logged time covers only obtaining the
     * stream, not reading the body, e.g. a 120 ms connect logs "120====>" followed by the url.
     */
    private static String getJson(String url) throws IOException {
        String json = null;
        if (url != null) {
            long start = System.currentTimeMillis();
            InputStream inputstream = HttpUtils.getZIPInputStreamAndThrow(url);
            long end = System.currentTimeMillis();
            AppLog.d(TAG, (end - start) + "====>" + url);
            try {
                // HttpUtils may hand back null instead of throwing; that case leaves json null,
                // which every caller treats as no data.
                if (inputstream != null) {
                    json = getFromInputStream(inputstream);
                }
            } finally {
                close(inputstream);
            }
        }
        return json;
    }

    /**
     * Same flow as getJson, but the form parameters are sent in a POST body through
     * HttpUtils.postZIPOrThrow.
     */
    private static String getJsonWithPost(String url, ArrayList<NameValuePair> formparams) throws IOException {
        String json = null;
        if (url != null) {
            long start = System.currentTimeMillis();
            InputStream inputstream = HttpUtils.postZIPOrThrow(url, formparams);
            long end = System.currentTimeMillis();
            AppLog.d(TAG, (end - start) + "====>" + url);
            try {
                if (inputstream != null) {
                    json = getFromInputStream(inputstream);
                }
            } finally {
                close(inputstream);
            }
        }
        return json;
    }

    static ArrayList<Chapter> getChapterList(String url) throws IOException,
            JSONException {
        ArrayList<Chapter> chapterList = null;
        String json = getJson(url);
        if (json != null) {
            chapterList = DataParser.getChapterList(json);
        }
        return chapterList;
    }

    static ArrayList<BookUpdate> getNovelUpdate(String url, ArrayList<NameValuePair> formparams) throws IOException,
            JSONException {
        ArrayList<BookUpdate> bookUpdateList = null;
        String json = getJsonWithPost(url, formparams);
        if (json != null) {
            bookUpdateList = DataParser.getNovelUpdate(json);
        }
        return bookUpdateList;
    }

    static boolean getUploadBooksResult(String url, ArrayList<NameValuePair> formparams) throws IOException, JSONException {
        boolean result = false;
        String json = getJsonWithPost(url, formparams);
        if (json != null) {
            // getBoolean throws JSONException when "success" is missing or not a boolean, so a
            // malformed reply reaches the caller as an exception rather than false.
            JSONObject obj = new JSONObject(json);
            result = obj.getBoolean("success");
        }
        return result;
    }

    static ArrayList<Chapter> chapterListUpdate(int gid, String url) throws IOException,
            JSONException {
        ArrayList<Chapter> chapterList = null;
        String json = getJson(url);
        if (json != null) {
            // The gid is passed to the parser together with the JSON, so the parsed chapters can
            // be linked to that book id.
            chapterList = DataParser.chapterListUpdate(gid, json);
        }
        return chapterList;
    }

    static ArrayList<SearchChapter> searchChapter(String url) throws IOException,
            JSONException {
        ArrayList<SearchChapter> searchList = null;
        String json = getJson(url);
        if (json != null) {
            searchList = DataParser.searchChapter(json);
        }
        return searchList;
    }

    static ArrayList<SearchChapter> moreChapter(String url) throws IOException,
            JSONException {
        ArrayList<SearchChapter> searchList = null;
        String json = getJson(url);
        if (json != null) {
            searchList = DataParser.moreChapter(json);
        }
        return searchList;
    }

    static BookCover getBookCover(String url) throws IOException, JSONException {
        BookCover bookCover = null;
        String json = getJson(url);
        if (json != null) {
            bookCover = DataParser.getBookCover(json);
        }
        return bookCover;
    }

    static ArrayList<String> getHotWords(String url) throws JSONException,
            IOException {
        ArrayList<String> hotWordList = null;
        String json = getJson(url);
        if (json != null) {
            hotWordList = DataParser.getHotWords(json);
        }
        return hotWordList;
    }

    static ArrayList<Feedback> getFeedbacks(String url) throws JSONException, IOException {
        ArrayList<Feedback> feedbackList = null;
        String json = getJson(url);
        if (json != null) {
            feedbackList = DataParser.getFeedbacks(json);
        }
        return feedbackList;
    }

    static SearchResult search(String url) throws IOException, JSONException {
        SearchResult searchResult = null;
        String json = getJson(url);
        if (json != null) {
            searchResult = DataParser.search(json);
        }
        return searchResult;
    }

    static boolean sendFeedback(String url, ArrayList<NameValuePair> formparams) throws JSONException, IOException {
        String json = getJsonWithPost(url, formparams);
        // A null body gives false without calling the parser.
        return json != null ? DataParser.sendFeedback(json)
                : false;
    }

    static CommentGroupItem getCommentList(String url) throws IOException,
            JSONException {
        CommentGroupItem item = null;
        String json = getJson(url);
        if (json != null) {
            item = DataParser.getCommentList(json);
        }
        return item;
    }

    static String getSitePattern(String url) throws IOException, JSONException {
        String source = null;
        String json = getJson(url);
        if (json != null) {
            source = DataParser.getSitePattern(json);
        }
        return source;
    }

    static ArrayList<Chapter> getChapterBatch(String url, ArrayList<NameValuePair> formparams) throws IOException, JSONException {
        ArrayList<Chapter> chapterList = null;
        String json = getJsonWithPost(url, formparams);
        if (json != null) {
            chapterList = DataParser.getChapterBatch(json);
        }
        return chapterList;
    }

    /**
     * 发送评论
     */
    static boolean sendComment(String url) throws IOException {
        // Unlike the other methods, this parses the stream directly with Gson's JsonReader using
        // Constants.CHARSET, without getJson's timing log. It walks the top-level object, skips
        // every value whose key is not "success", and returns the first "success" boolean. An
        // IOException from opening the stream is thrown before the try and reaches the caller;
        // malformed JSON or a non-boolean "success" is caught, printed, and yields false.
        boolean isSuccess = false;
        InputStream stream = HttpUtils.getZIPInputStreamAndThrow(url);

        try {
            if (stream != null) {
                JsonReader jsonReader = new JsonReader(
                        new InputStreamReader(stream, Constants.CHARSET));
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if ("success".equals(name)) {
                        isSuccess = jsonReader.nextBoolean();
                        // Returning from inside the try still runs the finally block, so the
                        // stream is closed on this early exit too.
                        return isSuccess;
                    } else {
                        jsonReader.skipValue();
                    }
                }
                // Reached only when the object has no "success" key; isSuccess then stays false.
                jsonReader.endObject();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        return isSuccess;
    }

    static ArrayList<WebTabs> getWebTabsNetData(String url) throws IOException, JSONException {
        // Starts with an empty list, so a null body returns an empty list, not null; otherwise the
        // parser's list replaces it.
        ArrayList<WebTabs> itemData = new ArrayList<WebTabs>();
        String json = getJson(url);
        if (json != null) {
            itemData = DataParser.getWebTabsObject(json);
        }
        return itemData;
    }

    public static PersonNearbyGroup getPersonNearby (String url) throws IOException, JSONException {
        PersonNearbyGroup personNearbyGroup = null;
        String json = getJson(url);
        // TextUtils.isEmpty treats both null and "" as no data. An empty body therefore skips the
        // parser here, whereas the null-only checks above would pass "" on and let the parser
        // throw JSONException.
        if (!TextUtils.isEmpty(json)) {
            personNearbyGroup = DataParser.getPersonNearby(json);
        }
        return personNearbyGroup;
    }

    public static String getMyLocationInfo (String url) throws IOException, JSONException {
        String addr = null;
        String json = getJson(url);
        if (!TextUtils.isEmpty(json)) {
            addr = DataParser.getMyLocationInfo(json);
        }
        return addr;
    }

    public static ArrayList<BookPersonNearby> getPersonBooks (String url) throws IOException, JSONException {
        ArrayList<BookPersonNearby> list = null;
        String json = getJson(url);
        if (!TextUtils.isEmpty(json)) {
            list = DataParser.getPersonBooks(json);
        }
        return list;
    }

    static ArrayList<String> getSearchSuggest(String url) throws IOException,
            JSONException {
        ArrayList<String> searchList = null;
        // An empty url skips the request entirely and returns null; getJson alone would only catch
        // null, not "".
        if (!TextUtils.isEmpty(url)) {
            String json = getJson(url);
            if (json != null) {
                searchList = DataParser.getSearchSuggest(json);
            }
        }
        return searchList;
    }

    static ArrayList<Recommend> getRecommend(String url) throws IOException, JSONException {
        ArrayList<Recommend> recommendList = null;
        if (!TextUtils.isEmpty(url)) {
            String json = getJson(url);
            if (json != null) {
                recommendList = DataParser.getRecommend(json);
            }
        }
        return recommendList;
    }

    public static boolean registerUser(String url) throws IOException, JSONException {
        boolean isSuccess = false;
        String json = getJson(url);
        if (!TextUtils.isEmpty(json)) {
            isSuccess = DataParser.registerUser(json);
        }
        return isSuccess;
    }

    public static User snsLogin(String url) throws IOException, JSONException {
        User loginInfo = null;
        String json = getJson(url);
        if (!TextUtils.isEmpty(json)) {
            loginInfo = DataParser.snsLogin(json);
        }
        return loginInfo;
    }

    public static ArrayList<TopicComment> getUserTopicComments(String url) throws
            IOException, JSONException {
        ArrayList<TopicComment> topicCommentList = null;
        String json = getJson(url);
        if (!TextUtils.isEmpty(json)) {
            topicCommentList = DataParser.getUserTopicComments(json);
        }
        return topicCommentList;
    }

    public static ArrayList<Topic> getUserTopics(String url, SharedPreferencesUtils sPUtils)
            throws IOException, JSONException {
        ArrayList<Topic> topicList = null;
        String json = getJson(url);
        if (!TextUtils.isEmpty(json)) {
            // The SharedPreferencesUtils instance is handed to the parser unchanged; this method
            // does not read it.
            topicList = DataParser.getUserTopics(json, sPUtils);
        }
        return topicList;
    }

    public static TopicPostResult getPostList(String url) throws IOException, JSONException {
        TopicPostResult postList = null;
        String json = getJson(url);
        if (!TextUtils.isEmpty(json)) {
            postList = DataParser.getPostList(json);
        }
        return postList;

    }

    public static TopicPostResult getReplyList(String url) throws IOException, JSONException {
        TopicPostResult postList = null;
        String json = getJson(url);
        if (!TextUtils.isEmpty(json)) {
            postList = DataParser.getReplyList(json);
        }
        return postList;
    }


    static TopicGroup getTopicGroupNetData(String url, SharedPreferencesUtils sPUtils) throws IOException, JSONException {
        // Defaults to a new, empty TopicGroup, so callers get a non-null object when the body is
        // null.
        TopicGroup topicGroup = new TopicGroup();
        String json = getJson(url);
        if (json != null) {
            topicGroup = DataParser.getTopicGroupData(json, sPUtils);
        }
        return topicGroup;
    }

    public static TopicListBean getTopicList(String url) throws IOException, JSONException {
        TopicListBean topiclist = null;
        String json = getJson(url);

        // Logs the raw body at error level before the emptiness check, so a missing body logs
        // "topiclist= null".
        AppLog.e("lq", "topiclist= " + json);

        if (!TextUtils.isEmpty(json)) {
            topiclist = DataParser.getTopicList(json);

        }
        return topiclist;
    }

    public static String modifyNickname(String url) throws IOException, JSONException {
        // Stays "fail" when the body is null or empty; otherwise the parser's string is returned
        // as the error code.
        String errorcode = "fail";
        String json = getJson(url);
        if (!TextUtils.isEmpty(json)) {
            errorcode = DataParser.modifyNickname(json);

        }
        return errorcode;
    }

    public static PublishResult publishPost(String url, ArrayList<NameValuePair> formparams) throws IOException, JSONException {
        String json = getJsonWithPost(url, formparams);
        // Logs the raw POST reply at error level, then falls back to a new PublishResult when the
        // reply is null or empty, so callers never get null here.
        AppLog.e("lq", "publishpost=" + json);

        PublishResult result = new PublishResult();
        if (!TextUtils.isEmpty(json)) {
            result = DataParser.publishPost(json);
        }
        return result;
    }

    public static GidTopic getGidTopicList(String url) throws IOException, JSONException {
        GidTopic gidtopic = null;
        String json = getJson(url);
        if (!TextUtils.isEmpty(json)) {
            gidtopic = DataParser.getGidTopicList(json);
        }
        return gidtopic;
    }

    public static boolean checkUserSessionId(String url) throws IOException, JSONException {
        // Defaults to true, so a null or empty reply counts as a valid session and only the parser
        // can report false. A network failure still throws IOException instead of returning a
        // value.
        boolean is_valid = true;
        String json = getJson(url);
        if (!TextUtils.isEmpty(json)) {
            is_valid = DataParser.checkUserSessionId(json);
        }
        return is_valid;
    }
}
