/*
 * Holds a snapshot of one native ad in plain fields: its text assets, its icon and first-image
 * URLs, and its media duration, aspect ratio and video flag. NativeAdFactoryExample fills it and
 * stores it by ad id. The constructor takes store and advertiser before body, an order that
 * differs from the fields.
 */
package com.talrato.placey.googleads;

public class NativeAdObject {
  public String headline;
  public String icon;
  public String body;
  public String store;
  public String advertiser;
  public String callToAction;
  public String imageUrl;
  public float duration;
  public float aspectRatio;
  public boolean hasVideoContent;
  NativeAdObject(String headline,
                 String icon,
                 String store,
                 String advertiser,
                 String body,
                 String callToAction,
                 String imageUrl,
                 float duration,
                 float aspectRatio,
                 boolean hasVideoContent){
    this.headline = headline;
    this.icon = icon;
    this.store = store;
    this.advertiser = advertiser;
    this.body = body;
    this.callToAction = callToAction;
    this.imageUrl = imageUrl;
    this.duration = duration;
    this.aspectRatio = aspectRatio;
    this.hasVideoContent = hasVideoContent;
  }
}
