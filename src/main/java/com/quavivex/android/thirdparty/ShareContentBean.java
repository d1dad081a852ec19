/*
 * Carries one piece of share content (id, text, title, image, link, author, share type and an
 * optional callback) as a Parcelable. Callers fill it through chained setters and call share,
 * which opens ThirdShareActivity with the bean as an Intent extra. Android rebuilds it on the
 * other side through CREATOR and the Parcel constructor, so both must keep the same field order.
 */
package com.quavivex.android.thirdparty;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareContentBean implements Parcelable {

  private String shareId;
  private String shareContent;
  private String shareTitle;
  private String shareImageUrl;
  private String shareTargerUrl;
  private String shareAuthor;
  /**
   * ThirdShareActivity treats 1 as "download the image and compose a card bitmap"; any other
   * value, including the default 0, shares text, title, link and image directly.
   */
  private int shareType;
  /**
   * Must itself be Parcelable because it travels in the Intent with the rest of the bean; it may
   * be null, and the share screen checks for that.
   */
  private ShareListener shareListener;


  public ShareContentBean() {
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them; reordering either side would
   * put values into the wrong fields.
   */
  public ShareContentBean(Parcel in) {
    shareId = in.readString();
    shareContent = in.readString();
    shareTitle = in.readString();
    shareImageUrl = in.readString();
    shareTargerUrl = in.readString();
    shareAuthor = in.readString();
    shareType = in.readInt();
    // The listener's class loader is passed so the concrete ShareListener implementation can be
    // found when it is rebuilt.
    shareListener = in.readParcelable(ShareListener.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(shareId);
    dest.writeString(shareContent);
    dest.writeString(shareTitle);
    dest.writeString(shareImageUrl);
    dest.writeString(shareTargerUrl);
    dest.writeString(shareAuthor);
    dest.writeInt(shareType);
    dest.writeParcelable(shareListener, flags);
  }

  /**
   * Android looks up this field by name to rebuild the bean from the Intent extra.
   */
  public static Creator<ShareContentBean> CREATOR = new Creator<ShareContentBean>() {
    @Override
    public ShareContentBean createFromParcel(Parcel in) {
      return readShareContent(in);
    }

    @Override
    public ShareContentBean[] newArray(int size) {
      return newShareContentArray(size);
    }

    public ShareContentBean readShareContent(Parcel in) {
      return new ShareContentBean(in);
    }

    public ShareContentBean[] newShareContentArray(int size) {
      return new ShareContentBean[size];
    }
  };

  public ShareListener getShareListener() {
    return shareListener;
  }

  public String getShareId() {
    return shareId;
  }

  public String getShareContent() {
    return shareContent;
  }


  public String getShareTitle() {
    return shareTitle;
  }

  public String getShareImageUrl() {
    return shareImageUrl;
  }

  public String getShareTargetUrl() {
    return shareTargerUrl;
  }

  public String getShareAuthor() {
    return shareAuthor;
  }

  public int getShareType() {
    return shareType;
  }

  /**
   * Each setter returns this so calls can be chained, for example
   * newShareContent().setShareTitle(t).setShareType(1).share(ctx).
   */
  public ShareContentBean setShareId(String shareId){
    this.shareId = shareId;
    return this;
  }

  public ShareContentBean setShareContent(String shareContent) {
    this.shareContent = shareContent;
    return this;
  }

  public ShareContentBean setShareTitle(String shareTitle) {
    this.shareTitle = shareTitle;
    return this;
  }

  public ShareContentBean setShareImageUrl(String shareImageUrl) {
    this.shareImageUrl = shareImageUrl;
    return this;
  }

  public ShareContentBean setShareTargetUrl(String shareTargerUrl) {
    this.shareTargerUrl = shareTargerUrl;
    return this;
  }

  public ShareContentBean setShareListener(ShareListener shareListener) {
    this.shareListener = shareListener;
    return this;
  }

  public ShareContentBean setShareAuthor(String shareAuthor) {
    this.shareAuthor = shareAuthor;
    return this;
  }

  public ShareContentBean setShareType(int shareType) {
    this.shareType = shareType;
    return this;
  }

  /**
   * Works with any Context, because start builds an explicit Intent to ThirdShareActivity and
   * launches it.
   */
  public void share(Context context){
    ThirdShareActivity.start(context,this);
  }

  /**
   * Called by the share screen only after a successful share, with the bean's shareId and the
   * platform used.
   */
  public interface ShareListener extends Parcelable{
    void onShare(Context context,String shareId,SHARE_MEDIA type);
  }
}
