package com.oblenix.oblenix.model;

/**
 * A user guide of the tutorial page: a title, a header image and a web page, each in English and
 * in Chinese (the _zh fields).
 */
public class Tutorial {
    private String title;
    private String title_zh;
    private String image;
    private String image_zh;
    private String web_url;
    private String web_url_zh;

    public String getTitle() {
        return title;
    }

    public String getTitle_zh() {
        return title_zh;
    }

    public String getImage() {
        return image;
    }

    public String getImage_zh() {
        return image_zh;
    }

    public String getWeb_url() {
        return web_url;
    }

    public String getWeb_url_zh() {
        return web_url_zh;
    }
}
