/*
 * Serializable record combining a group's id, name and image with one topic's title, content,
 * times, counts and author; every field starts at its Java default.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;

public class Topic implements Serializable {
    private static final long serialVersionUID = 7754797491116959533L;
    public long topic_group_id;
    public String topic_group_name;
    public String topic_group_image;
    public int post_num;
    public String title;
    public String content;
    public long create_time;
    public long topic_id;
    public int reply_post_num;
    public String nickname;
    public String user_image_url;
    public int increment;
}
