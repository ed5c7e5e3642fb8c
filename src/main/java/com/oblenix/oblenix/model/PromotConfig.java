/*
 * Holds promotion display settings as public fields with no accessors or checks: a splash
 * duration, splash texts and image URLs, banner texts and URLs in e_ and h_ variants with two
 * suffixed versions each, and an int hide_logo.
 */
package com.oblenix.oblenix.model;

public class PromotConfig {
    public float splash_duration;

    public String e_splash_text_en;
    public String e_splash_text_zh;
    public String e_splash_img_url_en;
    public String e_splash_img_url_zh;
    public String h_splash_text_en;
    public String h_splash_text_in;
    public String h_splash_img_url_en;
    public String h_splash_img_url_in;
    public String e_banner_text_en;
    public String e_banner_text_zh;
    public String e_banner_url_en;
    public String e_banner_url_zh;
    public String h_banner_text_en;
    public String h_banner_text_in;
    public String h_banner_url_en;
    public String h_banner_url_in;

    public int hide_logo;
}
